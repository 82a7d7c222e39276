/*
 * Holds one blocking session read by OracleConnection.getBlocks and kills it through a stored
 * procedure on the connection passed in.
 */
package ru.zenlera.oracle;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

public class Session {
    /**
     * The sid and serial stay as the strings read from the query and are passed to the procedure
     * unchanged.
     */
    final String sid;
    final String serial;
    final String module;
    final String action;
    final String terminal;
    final String program;
    boolean active;

    public Session(String sid, String serial, String module, String action, String terminal, String program) {
        this.sid = sid;
        this.serial = serial;
        this.module = module;
        this.action = action;
        this.terminal = terminal;
        this.program = program;

        this.active = true;
    }

    /**
     * Returns true and clears active when the call completes. On SQLException it prints the error
     * and returns false, leaving active true.
     */
    public boolean rawKill(Connection connection) {
        try {
            CallableStatement cStmnt = connection.prepareCall("{ call rias.rias_kill_session(?,?,?)}");
            cStmnt.setString(1, this.sid);
            cStmnt.setString(2, this.serial);
            cStmnt.setString(3, "0");
            cStmnt.execute();
            cStmnt.close();
            this.active = false;
            return true;
        } catch (SQLException e) {
            Utils.printSQLException(e);
            return false;
        }
    }
}
