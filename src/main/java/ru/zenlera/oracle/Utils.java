package ru.zenlera.oracle;

import java.sql.Clob;
import java.sql.SQLException;

/**
 * Helpers shared by the Oracle classes.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * Prints state, error code and message of each exception in the chain, skipping those whose
     * state {@link OracleConnection#ignoreSQLException} says to ignore.
     */
    public static void printSQLException(SQLException ex) {
        for (Throwable e : ex) {
            if (e instanceof SQLException && !OracleConnection.ignoreSQLException(((SQLException) e).getSQLState())) {
                System.err.println("SQLState: " + ((SQLException) e).getSQLState());
                System.err.println("Error Code: " + ((SQLException) e).getErrorCode());
                System.err.println("Message: " + e.getMessage());
            }
        }
    }

    /**
     * SQL NULL gives an empty string.
     */
    public static String clobToSting(Clob clob) throws SQLException {
        if (clob == null) {
            return "";
        }
        return clob.getSubString(1, (int) clob.length());
    }
}
