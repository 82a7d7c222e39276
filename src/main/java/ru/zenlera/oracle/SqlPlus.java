/*
 * Drives an external SQL*Plus process through its standard input. connect starts the process in
 * /nolog mode and sends the connect command. runSql or runDdl then writes the session settings,
 * the script and exit, and reads the merged output until the process ends. Input and output use
 * windows-1251, matching the NLS_LANG given to the process. Because the run methods send exit,
 * each instance runs a single script.
 */
package ru.zenlera.oracle;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

public class SqlPlus {
    private final String user;
    private final String password;
    private final String executablePath;

    private Process sqlPlusProcess;
    private OutputStream stdin;
    private OutputStreamWriter stdinw;
    private BufferedWriter stdinbw;

    public SqlPlus(String user, String password, String executablePath) {
        this.user = user;
        this.password = password;
        this.executablePath = executablePath;
    }

    public void connect(String tns) throws Exception {
        // Credentials are sent on stdin in user/password@tns form, so the process list never shows
        // them.
        String authString = this.user + "/" + this.password + "@" + tns;

        ProcessBuilder pb = new ProcessBuilder(this.executablePath, "/nolog");
        pb.environment().put("NLS_LANG", "RUSSIAN_RUSSIA.CL8MSWIN1251");
        // Merging stderr into stdout lets readOutput show error messages as well. It also keeps a
        // full stderr pipe from stalling the process.
        pb.redirectErrorStream(true);
        sqlPlusProcess = pb.start();
        stdin = sqlPlusProcess.getOutputStream();
        stdinw = new OutputStreamWriter(stdin, Charset.forName("windows-1251"));
        stdinbw = new BufferedWriter(stdinw);
        stdinbw.write("connect " + authString + "\n");
        stdinbw.flush();
    }

    public void readOutput() throws Exception {
        InputStream is = sqlPlusProcess.getInputStream();
        InputStreamReader isr = new InputStreamReader(is, Charset.forName("windows-1251"));

        BufferedReader br = new BufferedReader(isr);

        String line;
        // readLine returns null only once the process closes its output. So this must run after
        // exit has been sent, or it waits forever.
        while ((line = br.readLine()) != null) {
            System.out.println( "| " + line);
        }
    }

    public DeployResult runSql(String scriptPath, String schema) throws Exception {
        String scriptArg = "@" + scriptPath;
        // runSql upper-cases the schema name, while runDdl sends it as given.
        stdinbw.write("alter session set current_schema=" + schema.toUpperCase() + ";");
        stdinbw.write("\n");
        stdinbw.write("exec dbms_session.set_identifier('auto_deployer');");
        stdinbw.write("\n");
        stdinbw.flush();
        // Turning define off keeps SQL*Plus from treating & in the script as a substitution
        // variable.
        stdinbw.write("set define off;");
        stdinbw.write("\n");
        stdinbw.flush();
        stdinbw.write(scriptArg);
        stdinbw.write("\n");
        stdinbw.flush();
        stdinbw.write("exit;" + "\n");
        stdinbw.flush();
        this.readOutput();
        sqlPlusProcess.waitFor();
        this.exit();
        // SUCCESS is always returned whatever the script printed; only exceptions signal failure.
        return DeployResult.SUCCESS;
    }

    public DeployResult runDdl(String scriptPath, String schema) throws Exception {
        String scriptArg = "@" + scriptPath;
        stdinbw.write("alter session set current_schema=" + schema + ";");
        stdinbw.write("\n");
        stdinbw.flush();
        stdinbw.write("set define off;");
        stdinbw.write("\n");
        stdinbw.flush();
        stdinbw.write(scriptArg);
        stdinbw.write("\n");
        stdinbw.flush();
        stdinbw.write("exit;" + "\n");
        stdinbw.flush();
        this.readOutput();
        // Unlike runSql, this does not call exit, because the process has already ended after
        // waitFor.
        sqlPlusProcess.waitFor();
        return DeployResult.SUCCESS;
    }

    public void exit() {
        sqlPlusProcess.destroy();
    }
}
