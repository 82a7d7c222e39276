package ru.zenlera.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with a Base64 key. Key and cipher text are Base64, which has no "-", so neither can hold
 * the "/-/" separator that Config splits them at.
 */
public final class PasswordEncoder {

    private static final String ALGORITHM = "AES";

    private PasswordEncoder() {
    }

    /**
     * Генерирует новый ключ шифрования
     * @return Ключ в Base64
     */
    public static String generateKey() throws GeneralSecurityException {
        KeyGenerator generator = KeyGenerator.getInstance(ALGORITHM);
        generator.init(128);
        return Base64.getEncoder().encodeToString(generator.generateKey().getEncoded());
    }

    /**
     * Шифрует пароль заданным ключом
     * @return Зашифрованный пароль в Base64
     */
    public static String encryptPassword(String password, String key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(key), ALGORITHM));
        return Base64.getEncoder().encodeToString(cipher.doFinal(password.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Расшифровывает пароль, зашифрованный {@link #encryptPassword}
     */
    public static String decryptPassword(String encrypted, String key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(key), ALGORITHM));
        return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
    }
}
