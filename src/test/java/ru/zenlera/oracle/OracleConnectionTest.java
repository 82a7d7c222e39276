/*
 * Runs OracleConnection and the deployable objects against database STUBDB as EXCELLENT, over one
 * connection opened before the class and closed after it. Tests share that connection and the
 * schema's state: objects deployed or rolled back stay for later tests, and within a method each
 * step depends on the ones before it.
 */
package ru.zenlera.oracle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.sql.SQLException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import ru.zenlera.TestEnv;
import ru.zenlera.oracle.objects.Package;
import ru.zenlera.oracle.objects.SourceCodeObject;

public class OracleConnectionTest {
    /**
     * Stored without terminators; newsPackage adds ";\n/\n" after each part, and getSpec and
     * getBody must strip them again.
     */
    private static final String SPEC = "create or replace package news_pkg is\n  procedure publish;\nend news_pkg";
    private static final String BODY = "create or replace package body news_pkg is\n  procedure publish is\n  begin\n"
            + "    null;\n  end publish;\nend news_pkg";
    private static OracleConnection connection;

    @BeforeClass
    public static void connect() {
        connection = new OracleConnection("EXCELLENT", "excellent");
        connection.connect("STUBDB");
        // connect reports failure by leaving getConnection null, as ignoredSqlStates shows, so
        // failing here fails every test of the class.
        assertNotNull(connection.getConnection());
    }

    @AfterClass
    public static void disconnect() {
        connection.disconnect();
    }

    /**
     * Fails the test rather than hanging if a kill call blocks.
     */
    @Test(timeout = 10000)
    public void blockingSessionsAreCountedAndKilled() {
        // Five blocking sessions before any kill; each of the next three calls removes one,
        // leaving the two the comment below names.
        assertEquals(5, connection.getBlocksCount());
        // killDWH kills only DWH's session, given as sid,serial 102,4412.
        assertTrue(connection.killDWH("DWH").contains("killed 102,4412"));
        // The raw form lists each killed session's sid, serial, module, action, program and
        // terminal, then a total.
        assertEquals("Killed session (sid:101|serial:4411|module:SQL Developer|action:edit orders|program:sqldeveloper.exe|terminal:WS-17)\n"
                + "Total sessions killed: 1", connection.killBlocksRaw());
        assertTrue(connection.killBlocks().contains("killed 104,4414"));
        // the SYS session is never killed, and the one rolling back keeps blocking after its kill
        assertEquals(2, connection.getBlocksCount());
        // Though two sessions still count as blocking, killBlocks finds none it kills and says so.
        assertEquals("No blocking sessions", connection.killBlocks());
    }

    @Test
    public void controlExampleShowsDbmsOutput() throws Exception {
        // The returned status line and the DBMS_OUTPUT lines printed during the call are checked
        // separately.
        String printed = TestEnv.out(() -> assertEquals("Package ORDERS_PKG in schema EXCELLENT: valid",
                connection.controlExample("orders_pkg")));
        assertTrue(printed.contains("control_example_check_deps: checked Package ORDERS_PKG"));
        // The doubled quote is SQL's escape, so the printed line is "it's done".
        assertTrue(TestEnv.out(() -> connection.commandToOracleNonQuery("begin dbms_output.put_line('it''s done'); end;"))
                .contains("it's done\n"));
    }

    @Test
    public void packageDeployFollowsFlagsAndValidation() {
        assertEquals(SPEC, newsPackage().build().getSpec());
        assertEquals(BODY, newsPackage().build().getBody());

        // Deploying only the body gives SKIPPED and leaves NEWS_PKG invalid.
        assertEquals(DeployResult.SKIPPED, newsPackage().setDeploySpec(false).build().deploy(connection));
        assertTrue(connection.getInvalidObjects("EXCELLENT").contains("NEWS_PKG"));

        // Spec only also gives SKIPPED; once validateSchema returns true, NEWS_PKG is no longer
        // listed invalid.
        assertEquals(DeployResult.SKIPPED, newsPackage().setDeployBody(false).build().deploy(connection));
        assertTrue(connection.validateSchema("EXCELLENT"));
        assertFalse(connection.getInvalidObjects("EXCELLENT").contains("NEWS_PKG"));
        // Deploying both parts gives SUCCESS and keeps the package valid.
        assertEquals(DeployResult.SUCCESS, newsPackage().build().deploy(connection));
        assertFalse(connection.getInvalidObjects("EXCELLENT").contains("NEWS_PKG"));
    }

    private static Package.Builder newsPackage() {
        // Each part ends with ";" and a "/" line, the separators the builder splits spec and body
        // at.
        return Package.newBuilder("NEWS_PKG", "EXCELLENT").setSource(SPEC + ";\n/\n" + BODY + ";\n/\n");
    }

    @Test
    public void rollbackRestoresBackedUpSource() throws Exception {
        SourceCodeObject report = SourceCodeObject.newBuilder("CLIENTS_REPORT", "EXCELLENT")
                .setSource("create or replace procedure clients_report is begin dbms_output.put_line('v2'); end clients_report;")
                .build();
        // backup reads the procedure's current source from the database before anything changes.
        report.backup(connection);
        String backedUp = report.getBackup().getSource();
        // The stored text begins with "CREATE OR REPLACE" in capitals, then keeps the original
        // wording.
        assertTrue(backedUp.startsWith("CREATE OR REPLACE procedure clients_report"));

        assertEquals(DeployResult.SUCCESS, report.deploy(connection));
        // A builder with no source serves only to read back what the database now holds.
        SourceCodeObject deployed = SourceCodeObject.newBuilder("CLIENTS_REPORT", "EXCELLENT").build();
        deployed.backup(connection);
        assertTrue(deployed.getBackup().getSource().contains("'v2'"));

        // rollback redeploys the backed-up text, so a fresh backup equals it exactly.
        report.rollback(connection);
        deployed.backup(connection);
        assertEquals(backedUp, deployed.getBackup().getSource());

        SourceCodeObject created = SourceCodeObject.newBuilder("NEW_PROC", "EXCELLENT").build();
        created.backup(connection);
        // An object that doesn't exist yet backs up as "", and rolling that back throws
        // SQLException.
        assertEquals("", created.getBackup().getSource());
        assertThrows(SQLException.class, () -> created.rollback(connection));
    }

    @Test
    public void failedCompilationHasItsError() {
        SourceCodeObject broken = SourceCodeObject.newBuilder("BROKEN_PROC", "EXCELLENT")
                .setSource("create or replace procedure broken_proc is begin null; end broken_proc;\n"
                        + "create or replace procedure other_proc is begin null; end other_proc;").build();
        // Two statements in one source leave BROKEN_PROC failing to compile; deploy's result is
        // not checked here.
        broken.deploy(connection);
        assertTrue(connection.getInvalidObjects("EXCELLENT").contains("BROKEN_PROC"));
        // more calls than the stand-in's open_cursors
        for (int i = 0; i < 50; i++) {
            SourceCodeObject compiled = SourceCodeObject.newBuilder("BROKEN_PROC", "EXCELLENT").build();
            // Each call must release what it opens, or the loop would run out of cursors.
            assertTrue(compiled.getCompilationError(connection).startsWith("PLS-00103"));
        }
        // An object that compiled gives an empty error text.
        assertEquals("", SourceCodeObject.newBuilder("CLIENTS_REPORT", "EXCELLENT").build().getCompilationError(connection));
        // A misspelt keyword in the source gives FAIL.
        assertEquals(DeployResult.FAIL, SourceCodeObject.newBuilder("TYPO_PROC", "EXCELLENT")
                .setSource("create or replce procedure typo_proc is begin null; end typo_proc;").build().deploy(connection));
    }

    @Test
    public void ignoredSqlStates() {
        // States match regardless of case, so "42y55" counts, while null is never ignored.
        assertTrue(OracleConnection.ignoreSQLException("X0Y32"));
        assertTrue(OracleConnection.ignoreSQLException("42y55"));
        assertFalse(OracleConnection.ignoreSQLException("42000"));
        assertFalse(OracleConnection.ignoreSQLException(null));
        // A wrong password doesn't throw from connect: getConnection stays null, and disconnect
        // must still run without error.
        OracleConnection wrongPassword = new OracleConnection("EXCELLENT", "wrong");
        wrongPassword.connect("STUBDB");
        assertNull(wrongPassword.getConnection());
        wrongPassword.disconnect();
    }
}
