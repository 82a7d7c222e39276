/*
 * Drives SqlPlus against the sqlplus executable in TestEnv.STUBS and checks, from the console text
 * that TestEnv.out captures, which session statements are printed ahead of the script. After
 * connect, a sqlplus child process must be running with /nolog. runSql is expected to print the
 * given schema upper-cased in alter session, while runDdl prints "dwh" as given.
 */
package ru.zenlera.oracle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import ru.zenlera.TestEnv;

public class SqlPlusTest {

    @Test
    public void scriptsRunInTheGivenSchema() throws Exception {
        File script = new File("scripts/grant.sql");
        FileUtils.writeStringToFile(script, "grant select on orders to reports;\n", StandardCharsets.UTF_8);
        String sqlPlus = new File(TestEnv.STUBS, "sqlplus").getAbsolutePath();

        SqlPlus sql = new SqlPlus("excellent", "excellent", sqlPlus);
        sql.connect("STUBDB");
        // The command line is read from this JVM's child processes; if none contains sqlplus, an
        // empty string is used and the assertion message shows it.
        String commandLine = ProcessHandle.current().children().map(p -> p.info().commandLine().orElse(""))
                .filter(c -> c.contains("sqlplus")).findFirst().orElse("");
        assertTrue(commandLine, commandLine.endsWith("sqlplus /nolog"));
        String printed = TestEnv.out(() -> assertEquals(DeployResult.SUCCESS, sql.runSql(script.getAbsolutePath(), "excellent")));
        assertTrue(printed.startsWith("| Connected to STUBDB as excellent"));
        assertTrue(printed.contains("| SQL> alter session set current_schema=EXCELLENT;\n"));
        assertTrue(printed.contains("| SQL> exec dbms_session.set_identifier('auto_deployer');\n"));
        assertTrue(printed.contains("| grant select on orders to reports;\n| SQL> exit;"));

        SqlPlus ddl = new SqlPlus("excellent", "excellent", sqlPlus);
        ddl.connect("STUBDB");
        printed = TestEnv.out(() -> assertEquals(DeployResult.SUCCESS, ddl.runDdl(script.getAbsolutePath(), "dwh")));
        assertTrue(printed.contains("| SQL> alter session set current_schema=dwh;\n"));
        assertTrue(printed.contains("| grant select on orders to reports;\n"));
    }
}
