/*
 * Tests the DeployFile that DeployFileFactory picks by file extension: the revision read from a
 * script's attributes and the object names it lists. It uses the sample files under stubs/deploy
 * and small scripts written on the fly into scripts/.
 */
package ru.zenlera.deployfiles;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import ru.zenlera.TestEnv;
import ru.zenlera.deployfiles.errors.FileExtensionNotSupportedError;

public class DeployFileTest {

    @BeforeClass
    public static void setUp() throws Exception {
        TestEnv.init();
    }

    /**
     * Writes under scripts/ in the working directory and passes the relative path, the same way
     * the samples are passed.
     */
    private static DeployFile write(String name, String text) throws Exception {
        File file = new File("scripts", name);
        FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
        return DeployFileFactory.getDeployFile(file.getPath());
    }

    @Test
    public void sqlScriptGivesRevisionAndTables() {
        // Relative to the working directory, where TestEnv copied the samples.
        DeployFile script = DeployFileFactory.getDeployFile("stubs/deploy/DEV-1/01_orders.sql");
        assertEquals(120, script.getRevision());
        // dual and names holding "tmp" are left out
        assertEquals(Arrays.asList("orders", "clients"), script.getAffectedObjects());
    }

    @Test
    public void ociScriptGivesPackagesOfItsRepositoryFiles() {
        DeployFile script = DeployFileFactory.getDeployFile("stubs/deploy/DEV-1/02_orders_pkg.sql");
        assertEquals(121, script.getRevision());
        assertEquals(Collections.singletonList("orders_pkg"), script.getAffectedObjects());
    }

    @Test
    public void sqlAttributeNamesAndTableRules() throws Exception {
        // The result is 14 from revision=14, not 12 from RE_VISION=12.
        DeployFile script = write("rules.sql", "-- RE_VISION=12 Type=ddl\n-- revision=14\n"
                + "truncate table logs;\ninsert into logs select * from orders;\nupdate clients set a = 1;\n");
        assertEquals(14, script.getRevision());
        // With type ddl, the truncated table and both tables of insert ... select are listed, logs
        // only once; the update target clients is not.
        assertEquals(Arrays.asList("logs", "orders"), script.getAffectedObjects());
        // The same kind of insert under type plsql lists no tables.
        assertEquals(Collections.emptyList(), write("other.sql", "-- type=plsql\ninsert into logs values (1);\n").getAffectedObjects());
        // no type attribute, and spaces around "="
        DeployFile untyped = write("untyped.sql", "-- revision = 16\ninsert into logs values (1);\n");
        assertEquals(16, untyped.getRevision());
        assertEquals(Collections.emptyList(), untyped.getAffectedObjects());
    }

    @Test
    public void webScriptGivesObjectsAndRevisionFile() throws Exception {
        DeployFile script = DeployFileFactory.getDeployFile("stubs/deploy/DEV-2/site_r7.web");
        assertEquals(Arrays.asList("img/logo.png", "js/orders.js"), script.getAffectedObjects());
        assertEquals(207, script.getRevision());
        // Three lines give one object: the repeated "/index.html" collapses, its leading slash
        // drops and index.css is not listed; with no revision file in scripts/, the revision is 0.
        DeployFile noRevisionFile = write("page_r8.web", "/index.html\n/index.html\nindex.css\n");
        assertEquals(0, noRevisionFile.getRevision());
        assertEquals(Collections.singletonList("index.html"), noRevisionFile.getAffectedObjects());
    }

    @Test(expected = FileExtensionNotSupportedError.class)
    public void otherExtensionsAreNotSupported() {
        // A name with no extension is rejected with FileExtensionNotSupportedError, even inside a
        // deploy folder.
        DeployFileFactory.getDeployFile("stubs/deploy/DEV-2/r7_revision");
    }
}
