/*
 * Loads config.ini once into an enum singleton and builds a lower-cased key map. Path entries are
 * checked for existence, and password entries are decrypted from their "cipher/-/key" form.
 * getProperty reads that map. setPassword encrypts a new value with a fresh key, rewrites the file
 * through saveConfigProperty, then updates the map. A load error is printed, and settings keeps
 * whatever was read before it.
 */
package ru.zenlera.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.zenlera.security.PasswordEncoder;

public enum Config {
    INSTANCE;
    /**
     * Lower-cased key to value, with passwords held decrypted; written only by the constructor and
     * setPassword.
     */
    private Map<String, String> settings = new HashMap<>();
    /**
     * Raw file properties; saveConfigProperty swaps in a freshly loaded instance on each save.
     */
    private PropertiesIgnoreCase config = new PropertiesIgnoreCase();
    /**
     * Keys are stored lower-cased. A key containing "path" must name an existing file, and this
     * check runs before the password rule. A key that fails the check is printed and left absent.
     */
    Config() {
        try {
            InputStream input = new FileInputStream(Consts.common_config_path);
            config.load(input);
            input.close();
            for (Object key : config.keySet()) {
                String value = config.getPropertyIgnoreCase(key.toString());
                if (key.toString().toLowerCase().contains("path")) {
                    if (new File(value).exists()) {
                        settings.put(key.toString().toLowerCase(), value);
                    } else
                        System.err.println("Config read exception:\nFile binded to property " + value + " does not exist");
                }
                else {
                    // A bad password value stores "" or null here instead of stopping the load.
                    if (key.toString().toLowerCase().contains("password") && !key.toString().toLowerCase().contains("keyword")) {
                        settings.put(key.toString().toLowerCase(), getPassword(value));
                    }
                    else settings.put(key.toString().toLowerCase(), value);
                }

            }

        } catch (Exception e) {
            System.err.println("Config read exception:\n");
            e.printStackTrace();
        }
    }

    private static String getPassword(String passwordKeyCombination) {
        try {
            // The greedy groups split at the last separator: "a/-/b/-/k" gives password "a/-/b"
            // and key "k".
            Pattern keyCheck = Pattern.compile("(?<password>.+)/-/(?<key>.+)", Pattern.CASE_INSENSITIVE);
            Matcher keyMatcher = keyCheck.matcher(passwordKeyCombination);
            // Stays empty when nothing matches, so a value without the separator yields "".
            String decryptedPassword = "";
            // Each match overwrites the result, so if several occur the last one wins.
            while (keyMatcher.find()) {
                String password = keyMatcher.group("password");
                String key = keyMatcher.group("key");

                decryptedPassword = PasswordEncoder.decryptPassword(password, key);
            }
            return decryptedPassword;
        } catch (Exception e) {
            System.out.println("Error when decoding password: " + e.getMessage());
            // The caller stores this null as the setting's value.
            return null;
        }

    }
    /**
     * Writes the encrypted form to config.ini but keeps the plain value in memory, only once the
     * write succeeded. replace only updates a key that was loaded at startup.
     */
    public void setPassword(String passwordPropertyName, String newPassword) {
        try {

            // A fresh key on each call, so every saved password carries its own key after the
            // separator.
            String secretKey = PasswordEncoder.generateKey();
            String password =  PasswordEncoder.encryptPassword(newPassword, secretKey) +
                    Consts.password_separator + secretKey;

            saveConfigProperty(passwordPropertyName, password);
            settings.replace(passwordPropertyName.toLowerCase(), newPassword);

        } catch (Exception e){
            // Failures are only printed; the caller gets no signal and the in-memory value stays
            // unchanged.
            System.err.println("Can't change password property" + passwordPropertyName +":\n" + e);

        }
    }

    /**
     * Lookup is case-insensitive through lower-casing. It returns null for unknown keys and for
     * path keys dropped at load.
     */
    public String getProperty(String propertyName){
        return settings.get(propertyName.toLowerCase());
    }

    private void saveConfigProperty(String propertyName, String value) throws IOException {
        // Re-reading the file first means only this key changes. Properties.store still drops the
        // file's original comments and adds its own header.
        config = new PropertiesIgnoreCase();
        try {
            InputStream input = new FileInputStream(Consts.common_config_path);
            config.load(input);
            input.close();
            config.setProperty(propertyName, value);
            FileOutputStream fos = new FileOutputStream(Consts.common_config_path);
            config.store(fos, "");
            fos.close();
        } catch (Exception e)
        {
            System.err.println("Error setting " + propertyName + ": \n" + e);
            // Rethrown so that setPassword skips updating memory after a failed write.
            throw e;
        }
    }
}
