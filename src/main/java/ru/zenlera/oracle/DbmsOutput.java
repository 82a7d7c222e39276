/*
 * Wraps two prepared calls on one connection: the constructor turns on the session's DBMS_OUTPUT
 * buffer, show drains it to System.out, and close releases both statements while leaving the
 * connection open. Only output produced on that connection after construction is buffered and
 * shown.
 */
package ru.zenlera.oracle;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Turns on DBMS_OUTPUT buffering for the session and prints the buffered lines.
 */
public class DbmsOutput {
    private static final String ENABLE_SQL = "begin dbms_output.enable(?); end;";
    private static final String GET_LINE_SQL = "begin dbms_output.get_line(?, ?); end;";
    /**
     * Buffer size in bytes passed to dbms_output.enable.
     */
    private static final int BUFFER_SIZE = 1000000;

    private final CallableStatement enableStmnt;
    private final CallableStatement getLineStmnt;

    public DbmsOutput(Connection connection) throws SQLException {
        enableStmnt = connection.prepareCall(ENABLE_SQL);
        getLineStmnt = connection.prepareCall(GET_LINE_SQL);
        enableStmnt.setInt(1, BUFFER_SIZE);
        enableStmnt.execute();
    }

    /**
     * Reads the buffered lines one by one until get_line reports none is left (status 1).
     */
    public void show() throws SQLException {
        // Registered on every call, so show can run again once more output is buffered.
        getLineStmnt.registerOutParameter(1, Types.VARCHAR);
        getLineStmnt.registerOutParameter(2, Types.INTEGER);
        while (true) {
            getLineStmnt.execute();
            if (getLineStmnt.getInt(2) != 0) {
                break;
            }
            // get_line removes the line from the buffer, so each line is printed once.
            System.out.println(getLineStmnt.getString(1));
        }
    }

    public void close() throws SQLException {
        enableStmnt.close();
        getLineStmnt.close();
    }
}
