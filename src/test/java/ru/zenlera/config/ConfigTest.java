/*
 * Tests the settings singletons on the resources TestEnv copies into the working directory: Config
 * with its encrypted password, JiraConfig's issue types and transitions, and the city and server
 * lookups. The password test rewrites the stored file that the other tests also read.
 */
package ru.zenlera.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;
import ru.zenlera.TestEnv;
import ru.zenlera.security.PasswordEncoder;

public class ConfigTest {

    @BeforeClass
    public static void setUp() throws Exception {
        TestEnv.init();
    }

    /**
     * Reads the raw stored value straight from the file, bypassing Config's decryption.
     */
    private static String storedPassword() throws Exception {
        Properties stored = new Properties();
        try (FileInputStream input = new FileInputStream(Consts.common_config_path)) {
            stored.load(input);
        }
        return stored.getProperty("WebPassword");
    }

    @Test
    public void readsSettingsWithDecryptedPassword() {
        // Property names match regardless of case: WEBUSERNAME, DeployRepoPath and webpassword all
        // resolve.
        assertEquals("deployer", Config.INSTANCE.getProperty("WEBUSERNAME"));
        assertEquals("stubs/deploy", Config.INSTANCE.getProperty("DeployRepoPath"));
        // The file holds cipher text; getProperty returns it decrypted.
        assertEquals("deploy-secret", Config.INSTANCE.getProperty("webpassword"));
    }

    @Test
    public void setPasswordStoresNewCipherThatDecryptsBack() throws Exception {
        String before = storedPassword();
        Config.INSTANCE.setPassword("WebPassword", "deploy-secret");
        String after = storedPassword();

        // Storing the same password again must still change the stored text.
        assertNotEquals(before, after);
        assertFalse(after.contains("deploy-secret"));
        // The stored form is cipher, separator, key, in that order.
        String[] cipherAndKey = after.split(Consts.password_separator);
        assertEquals(2, cipherAndKey.length);
        assertEquals("deploy-secret", PasswordEncoder.decryptPassword(cipherAndKey[0], cipherAndKey[1]));
        assertEquals("deploy-secret", Config.INSTANCE.getProperty("WebPassword"));
    }

    @Test
    public void jiraSettingsAndIssueTypeTransitions() {
        // Setting names ignore case too; the port is the free one TestEnv wrote into
        // jiraconsts.json.
        assertTrue(JiraConfig.INSTANCE.getSetting("RESTAPIURL").startsWith("http://localhost:"));
        // "Dev" finds the type that JiraIssueTest fetches as "DEV"; an unknown type such as "BUG"
        // gives null rather than an exception.
        IssueSettings dev = JiraConfig.INSTANCE.getIssueType("Dev");
        assertEquals("customfield_25811", dev.getFields().get("lastMoved"));
        IssueTransition review = dev.getTransitions().get("codereview");
        // ID 11 is what moveToStep sends when JiraIssueTest uses this transition.
        assertEquals(11, review.getTransitionID());
        assertEquals("Code Review", review.getStatusName());
        assertNull(JiraConfig.INSTANCE.getIssueType("BUG"));
    }

    @Test
    public void citiesAndServersAreFoundByExactName() {
        // Unlike setting names, city and database names must match in case.
        assertTrue(CitiesConfig.INSTANCE.isCityExists("nsk"));
        assertFalse(CitiesConfig.INSTANCE.isCityExists("NSK"));
        assertEquals("STUBDB", CitiesConfig.INSTANCE.getByName("msk").getTns());
        assertNull(CitiesConfig.INSTANCE.getByName("spb"));
        assertTrue(ServersConfig.INSTANCE.isDatabaseExists("STUBDB"));
        assertFalse(ServersConfig.INSTANCE.isDatabaseExists("stubdb"));
        assertEquals("STUBDB", ServersConfig.INSTANCE.getByName("STUBDB").getName());
    }
}
