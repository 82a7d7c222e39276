/*
 * Wraps one JDBC connection to an Oracle database, opened by connect from a TNS alias and tagged
 * with the client identifier auto_deployer. The blocking-session query looks for sessions that
 * block connections carrying that tag. The query and kill methods first call checkConnection,
 * which reconnects with the last alias when the connection is missing or invalid, so connect must
 * have run once before them. Most of them catch SQLException, print it through Utils and return
 * null, false or 0; commandToOracleNonQuery lets it reach the caller. Blocking sessions are either
 * killed one by one as Session objects or handed to stored functions.
 */
package ru.zenlera.oracle;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;

import oracle.jdbc.OracleTypes;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class OracleConnection {
    public static final String CONTROL_EXAMPLE_ALTER_SESSION = "ALTER SESSION SET current_schema = EXCELLENT";
    public static final String CONTROL_EXAMPLE_DBMS_OUT = "declare begin Control_example_core_packs.dbms_out$i:=1; end;";
    public static final String DBMS_OUTPUT_ENABLE_1000 = "begin dbms_output.enable(1000); end;";
    public static final String CONTROL_EXAMPLE_SQL = "{? = call control_example_start.control_example_check_deps(?)}";
    private static final String KILL_7_STREAM_BLOCKS_SQL = "{ ? = call rias.autodeployer_support.kill_7_stream_blocks(?)}";
    private static final String GET_BLOCKS_COUNT_SQL = "{? = call rias.autodeployer_support.get_blocks_cnt_new()}";
    /**
     * Selects each session that blocks some session whose client identifier contains
     * auto_deployer, which is the identifier setSessionParam sets. The group by lists a blocker
     * once even when it blocks several sessions, and sessions of OS user oracle or user SYS are
     * excluded.
     */
    private static final String GET_BLOCKS_QUERY = "select s.sid, s.serial#, s.module, s.action, s.terminal, s.program from v$session s " +
            "where s.sid in (select ss.blocking_session from v$session ss where ss.blocking_session is not null and lower(ss.client_identifier) like '%auto_deployer%' group by ss.blocking_session) "
            + "and osuser not in ('oracle') and username <> 'SYS' " ;
    private static final String KILL_BLOCKS_SQL = "{ ? = call rias.autodeployer_support.kill_blocks()}";
    private static final String VALIDATE_SCHEMA_SQL = "call RIAS.RIAS_UTL_RECOMP.validate_schema(?)";
    private static final String GET_INVALID_OBJECTS_SQL = "{ ? = call rias.rias_utl_recomp.get_invalid_obj_errors(?)}";
    private static final String SET_SESSION_PARAM_SQL = "{ call dbms_session.set_identifier(?)}";

    private static Logger log = LogManager.getLogger(OracleConnection.class);

    private final String username;
    private final String password;
    /**
     * Null until a connect succeeds; after disconnect it keeps the closed connection, which
     * checkConnection treats as invalid.
     */
    private Connection connection = null;
    /**
     * Remembered by connect so that checkConnection can reconnect to the same alias; null before
     * the first connect.
     */
    private String tnsString;

    public OracleConnection(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * Returns true only for SQL states X0Y32 and 42Y55, compared ignoring case. Any other state
     * returns false, and so does null, which is also reported on stdout and in the log.
     */
    public static boolean ignoreSQLException(String sqlState) {
        if (sqlState == null) {
            System.out.println("The SQL: state is not defined!");
            log.error("The SQL: state is not defined!");
            return false;
        }


        if (sqlState.equalsIgnoreCase("X0Y32")) {
            return true;
        }

        return sqlState.equalsIgnoreCase("42Y55");
    }

    public void checkConnection() throws SQLException {
        // A timeout of 0 makes isValid wait with no time limit. connect only logs its failures, so
        // after this returns the connection can still be null or closed.
        if (connection == null || !connection.isValid(0)) {
            log.info("Connection lost, reconnecting...");
            connect(tnsString);
        }
    }

    public Connection getConnection() {
        return this.connection;
    }

    public void connect(String tns) {
        // The thin driver resolves TNS aliases through the tnsnames.ora found in the directory
        // named by this property, so it must be set before connecting.
        System.setProperty("oracle.net.tns_admin", "D:/Ora/");
        tnsString = tns;
        // For example, the alias ORCL gives jdbc:oracle:thin:@ORCL.
        String connString = "jdbc:oracle:thin:@" + tns;

        log.info("------------------OracleConnection JDBC Connection------------------");
        try {
            Class.forName("oracle.jdbc.driver.OracleDriver");
        } catch (ClassNotFoundException e) {
            log.error("OracleConnection JDBC driver not found!");
            e.printStackTrace();
            return;
        }
        log.info("OracleConnection JDBC driver registred");

        try {
            connection = DriverManager.getConnection(connString, username, password);

        } catch (SQLException e) {
            log.error("Connection failed!");
            e.printStackTrace();
            return;
        }

        if (connection != null) {
            try {
                // The identifier must be set right after connecting because the blocking-session
                // query matches on it. If it cannot be set, the connection is closed rather than
                // used untagged.
                setSessionParam();
                log.info("Connected.");
            } catch (SQLException e) {
                disconnect();
                log.error("Failed to set required session parameters!");
            }
        } else {
            log.error("Failed to connect!");
        }
    }

    /**
     * Tags the current session with the client identifier auto_deployer through
     * dbms_session.set_identifier. Unlike the other calls, it does not check the connection first
     * and throws SQLException to the caller.
     */
    public void setSessionParam() throws SQLException {
        CallableStatement cStmnt = this.connection.prepareCall(SET_SESSION_PARAM_SQL);
        cStmnt.setString(1, "auto_deployer");
        cStmnt.execute();
        cStmnt.close();
    }

    public void disconnect() {
        try {
            if (connection != null)
                connection.close();
        } catch (SQLException e) {
            Utils.printSQLException(e);
        }
    }

    /**
     * The stored function returns a ref cursor in parameter 1, and the OBJECT_NAME column of each
     * row is collected. An empty list means no rows came back, while null means the call failed.
     */
    public ArrayList<String> getInvalidObjects(String schema)
    {
        try {
            checkConnection();
            ArrayList<String> invalidObjects = new ArrayList<>();
            CallableStatement cStmnt = connection.prepareCall(GET_INVALID_OBJECTS_SQL);
            cStmnt.registerOutParameter(1, OracleTypes.CURSOR);
            cStmnt.setString(2, schema);
            cStmnt.execute();

            // For an out parameter registered as OracleTypes.CURSOR, getObject yields the cursor
            // as a ResultSet.
            ResultSet result = (ResultSet) cStmnt.getObject(1);
            while (result.next()) {
                invalidObjects.add(result.getString("OBJECT_NAME"));
            }
            result.close();
            cStmnt.close();
            return invalidObjects;
        } catch (SQLException e) {
            Utils.printSQLException(e);
            return null;
        }
    }

    /**
     * Returns true once the procedure call completes and false when it raised an SQLException.
     */
    public boolean validateSchema(String schemaName) {
        try {
            checkConnection();
            CallableStatement cStmnt = connection.prepareCall(VALIDATE_SCHEMA_SQL);
            cStmnt.setString(1,schemaName);
            cStmnt.execute();
            cStmnt.close();
            return true;
        } catch (SQLException e) {
            Utils.printSQLException(e);
            return false;
        }
    }

    /**
     * Returns the VARCHAR that the stored function reports, or null when the call failed.
     */
    public String killBlocks() {
        try {
            checkConnection();
            CallableStatement cStmnt = connection.prepareCall(KILL_BLOCKS_SQL);
            cStmnt.registerOutParameter(1, Types.VARCHAR);
            cStmnt.execute();
            String result = cStmnt.getString(1);
            cStmnt.close();
            return result;
        } catch (SQLException e) {
            Utils.printSQLException(e);
            return null;
        }
    }

    /**
     * Re-reads the blocking sessions after each pass and stops when the query returns no session
     * that was not tried already, so one that cannot be killed is tried once. Any exception,
     * including a failed re-query that returns null, makes the whole result null.
     */
    public String killBlocksRaw() {
        try {
            checkConnection();
            ArrayList<Session> blockingSessions = getBlocks();
            ArrayList<Session> killedSessions = new ArrayList<>();
            // Sessions are remembered as sid,serial strings because each re-query builds new
            // Session objects, and Session does not override equals. For example, sid 123 with
            // serial 45 is stored as 123,45.
            ArrayList<String> triedSessions = new ArrayList<>();
            // Keep killing until no blocking sessions remain that were not tried
            while (blockingSessions.size() > 0) {
                for (Session bs : blockingSessions) {
                    triedSessions.add(bs.sid + "," + bs.serial);
                    if (bs.rawKill(connection)) {
                        killedSessions.add(bs);
                    }
                }
                blockingSessions = getBlocks();
                blockingSessions.removeIf(bs -> triedSessions.contains(bs.sid + "," + bs.serial));
            }

            StringBuilder resultBuilder = new StringBuilder();
            // Each killed session gets one line. Two kills give two lines followed by Total
            // sessions killed: 2, and no kills give only Total sessions killed: 0.
            for (Session bs : killedSessions) {
                resultBuilder.append(String.format("Killed session (sid:%s|serial:%s|module:%s|action:%s|program:%s|terminal:%s)\n", bs.sid, bs.serial, bs.module, bs.action, bs.program, bs.terminal));
            }
            String result = resultBuilder.toString();
            result += String.format("Total sessions killed: %d", killedSessions.size());
            return result;


        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Passes the schema as parameter 2 and returns the VARCHAR result of the stored function, or
     * null on SQLException.
     */
    public String killDWH(String schema) {
        try {
            checkConnection();
            CallableStatement cStmnt = connection.prepareCall(KILL_7_STREAM_BLOCKS_SQL);
            cStmnt.registerOutParameter(1, Types.VARCHAR);
            cStmnt.setString(2, schema);
            cStmnt.execute();
            String result = cStmnt.getString(1);
            cStmnt.close();
            return result;
        } catch (SQLException e) {
            Utils.printSQLException(e);
            return null;
        }
    }

    /**
     * Returns 0 on SQLException as well, which callers cannot tell apart from no blocking
     * sessions.
     */
    public int getBlocksCount() {
        try {
            checkConnection();
            CallableStatement cStmnt = connection.prepareCall(GET_BLOCKS_COUNT_SQL);
            cStmnt.registerOutParameter(1, Types.INTEGER);
            cStmnt.execute();
            int count = cStmnt.getInt(1);
            cStmnt.close();
            return count;
        } catch (SQLException e) {
            Utils.printSQLException(e);
            return 0;
        }
    }

    /**
     * Builds one Session per row of the blocking-session query, keeping every column as a string.
     * Returns null on SQLException, which makes the loop in killBlocksRaw fail.
     */
    private ArrayList<Session> getBlocks() {
        try {
            checkConnection();
            ArrayList<Session> blockingSessions = new ArrayList<Session>();
            Statement stmnt = connection.createStatement();
            ResultSet result = stmnt.executeQuery(GET_BLOCKS_QUERY);
            while (result.next()) {
                String sid = result.getString("sid");
                String serial = result.getString("serial#");
                String module = result.getString("module");
                String action = result.getString("action");
                String terminal = result.getString("terminal");
                String program = result.getString("program");
                blockingSessions.add(new Session(sid, serial, module, action, terminal, program));
            }
            result.close();
            stmnt.close();
            return blockingSessions;
        } catch (SQLException e) {
            Utils.printSQLException(e);
            return null;
        }
    }

    public String controlExample(String packageName) {
        try {
            // The three statements must run in this order before the call. Changing current_schema
            // makes the unqualified package names in the next statement and in the function call
            // resolve in that schema. The change lasts for the whole session, so later calls on
            // this shared connection also see it. dbms_output.enable(1000) turns on the server
            // output buffer with a 1000-byte size.
            checkConnection();
            DbmsOutput dbmsOutput = new DbmsOutput(connection);

            Statement stmnt = connection.createStatement();
            stmnt.execute(CONTROL_EXAMPLE_ALTER_SESSION);
            stmnt.execute(CONTROL_EXAMPLE_DBMS_OUT);
            stmnt.execute(DBMS_OUTPUT_ENABLE_1000);

            CallableStatement cStmnt = connection.prepareCall(CONTROL_EXAMPLE_SQL);
            // Parameter 2 carries the package name and parameter 1 receives the VARCHAR result.
            cStmnt.setString(2, packageName);
            cStmnt.registerOutParameter(1, Types.VARCHAR);
            cStmnt.execute();
            String result = cStmnt.getString(1);

            stmnt.close();
            cStmnt.close();
            dbmsOutput.show();
            dbmsOutput.close();
            return result;
        } catch (SQLException e) {
            Utils.printSQLException(e);
            return null;
        }
    }

    /**
     * An SQLException of the command reaches the caller, after the statement is closed and the
     * buffered output shown.
     */
    public void commandToOracleNonQuery(String commandString) throws SQLException {
        checkConnection();
        DbmsOutput dbmsOutput = new DbmsOutput(connection);
        Statement stmt = connection.createStatement();
        try {
            // The command text runs as given, with no bind parameters.
            stmt.execute(commandString);
        } finally {
            stmt.close();

            dbmsOutput.show();
            dbmsOutput.close();
        }
    }
}
