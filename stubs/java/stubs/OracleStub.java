// Stand-in for an Oracle database with the team's rias procedures, at the JDBC level: a
// java.sql.Driver for jdbc:oracle:thin:@<tns> URLs whose TNS name oracle-data.json lists
// (stubs/resources). Its objects and sessions are kept in memory, shared by all connections, and
// every answer is worked out from them and the statements run. It takes only the statements that
// this project sends; PL/SQL it does not know is not run.
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.rowset.serial.SerialClob;

public final class OracleStub implements Driver {
    private static final String URL_PREFIX = "jdbc:oracle:thin:@";
    private static final Pattern CALL = Pattern.compile("(?is)\\{?\\s*(\\?\\s*=\\s*)?call\\s+([\\w.$]+)\\s*\\((.*)\\)\\s*}?\\s*");
    private static final Pattern CREATE = Pattern.compile(
            "(?is)\\s*create\\s+or\\s+replace\\s+((package|type)\\s+body|\\w+)\\s+(?:(\\w+)\\.)?(\\w+)");
    private static final Pattern BLOCK_STEP = Pattern.compile("(?is)dbms_output\\.(enable)\\b"
            + "|dbms_output\\.put_line\\s*\\(\\s*'((?:[^']|'')*)'\\s*\\)"
            + "|dbms_output\\.get_line\\s*\\(\\s*\\?\\s*,\\s*\\?\\s*\\)"
            + "|(?:\\w+\\.)?([\\w$#]+)\\s*:=\\s*(\\d+)");

    private static final List<String> databases = new ArrayList<>();
    private static final Map<String, String> users = new HashMap<>();
    private static final List<DbObject> objects = new ArrayList<>();
    private static final List<DbSession> sessions = new ArrayList<>();
    private static int nextSid = 500;
    private static int openCursors;

    /** One schema object; error is null while it is valid. */
    private static final class DbObject {
        String owner;
        String name;
        String type;
        String source;
        String error;
        Integer revision;
    }

    /** One row of v$session, with the per-session state of this stand-in. */
    private static final class DbSession {
        int sid;
        int serial;
        String module;
        String action;
        String terminal;
        String program;
        String osuser;
        String username;
        String clientIdentifier;
        Integer blocks;
        /** Still rolling back a long transaction: a kill only marks it, and it keeps blocking. */
        boolean rollingBack;
        int cursors;
        String currentSchema;
        boolean outputEnabled;
        final LinkedList<String> output = new LinkedList<>();
        final Map<String, Integer> variables = new HashMap<>();
    }

    static {
        try {
            JsonNode data = new ObjectMapper().readTree(OracleStub.class.getResourceAsStream("/oracle-data.json"));
            openCursors = data.get("openCursors").asInt();
            data.get("databases").forEach(db -> databases.add(db.asText().toUpperCase()));
            data.get("users").fields().forEachRemaining(u -> users.put(u.getKey().toUpperCase(), u.getValue().asText()));
            for (JsonNode o : data.get("objects")) {
                DbObject object = new DbObject();
                object.owner = o.get("owner").asText();
                object.name = o.get("name").asText();
                object.type = o.get("type").asText();
                object.source = o.get("source").asText();
                object.revision = o.has("revision") ? o.get("revision").asInt() : null;
                objects.add(object);
                object.error = o.path("valid").asBoolean(true) ? null : "ORA-04063: " + object.type + " has errors";
            }
            for (JsonNode s : data.get("sessions")) {
                DbSession session = new DbSession();
                session.sid = s.get("sid").asInt();
                session.serial = s.get("serial").asInt();
                session.module = s.path("module").asText(null);
                session.action = s.path("action").asText(null);
                session.terminal = s.path("terminal").asText(null);
                session.program = s.path("program").asText(null);
                session.osuser = s.path("osuser").asText(null);
                session.username = s.path("username").asText(null);
                session.clientIdentifier = s.path("clientIdentifier").asText(null);
                session.blocks = s.has("blocks") ? s.get("blocks").asInt() : null;
                session.rollingBack = s.path("rollingBack").asBoolean();
                sessions.add(session);
            }
            DriverManager.registerDriver(new OracleStub());
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        // Only the TNS names listed in oracle-data.json are accepted; the Oracle driver accepts
        // any jdbc:oracle: URL and reports an unknown service only when connecting.
        return url != null && url.startsWith(URL_PREFIX) && databases.contains(url.substring(URL_PREFIX.length()).toUpperCase());
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        // Only the user and password properties are read; other connection properties that the
        // Oracle driver takes, such as timeouts, are ignored.
        String user = info.getProperty("user", "").toUpperCase();
        synchronized (OracleStub.class) {
            if (!info.getProperty("password", "").equals(users.get(user))) {
                throw new SQLException("ORA-01017: invalid username/password; logon denied", "72000", 1017);
            }
            DbSession session = new DbSession();
            session.sid = nextSid++;
            session.serial = 1;
            session.program = "JDBC Thin Client";
            session.osuser = System.getProperty("user.name");
            session.username = user;
            session.currentSchema = user;
            sessions.add(session);
            return proxy(Connection.class, new StatementHandler(session, null));
        }
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        // A fixed version, 1.0, not the release of an Oracle driver.
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        // Answers false, where the Oracle driver reports itself JDBC compliant.
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(OracleStub.class.getClassLoader(), new Class<?>[]{type}, handler));
    }

    /**
     * Connection, statements and their out values: a statement made by the connection shares its
     * session and holds one of its cursors until closed. Index 1 holds a function's return value.
     */
    private static final class StatementHandler implements InvocationHandler {
        private final DbSession session;
        private final String sql;
        private final Map<Integer, Object> params = new HashMap<>();
        private Map<Integer, Object> outs = new HashMap<>();
        private boolean closed;

        StatementHandler(DbSession session, String sql) {
            this.session = session;
            this.sql = sql;
        }

        @Override
        public Object invoke(Object self, Method method, Object[] args) throws Throwable {
            switch (method.getName()) {
                case "createStatement":
                    openCursor();
                    return proxy(java.sql.Statement.class, new StatementHandler(session, null));
                case "prepareStatement":
                case "prepareCall":
                    openCursor();
                    return proxy(CallableStatement.class, new StatementHandler(session, (String) args[0]));
                case "isValid":
                    return !closed && sessions.contains(session);
                case "close":
                    synchronized (OracleStub.class) {
                        if (self instanceof Connection) {
                            sessions.remove(session);
                        } else if (!closed) {
                            session.cursors--;
                        }
                    }
                    closed = true;
                    return null;
                case "setString":
                case "setInt":
                    params.put((Integer) args[0], args[1]);
                    return null;
                case "registerOutParameter":
                    // The declared out type is ignored: any getter reads whatever value run left
                    // at that index, with none of the type checks the Oracle driver makes.
                    return null;
                case "execute":
                case "executeQuery":
                    synchronized (OracleStub.class) {
                        outs = run(session, args == null ? sql : (String) args[0], params);
                    }
                    return method.getName().equals("execute") ? outs.containsKey(0) : outs.get(0);
                case "getString":
                    return outs.get(args[0]) == null ? null : outs.get(args[0]).toString();
                case "getInt":
                    return outs.get(args[0]) == null ? 0 : ((Number) outs.get(args[0])).intValue();
                case "getObject":
                    return outs.get(args[0]);
                case "getClob":
                    return outs.get(args[0]) == null ? null : new SerialClob(outs.get(args[0]).toString().toCharArray());
                case "toString":
                    return "stand-in " + (sql == null ? "session " + session.sid : sql);
                case "hashCode":
                    return System.identityHashCode(self);
                case "equals":
                    return self == args[0];
                default:
                    // Any other JDBC method, such as commit, setAutoCommit, setNull or setObject,
                    // throws here, although the Oracle driver supports them.
                    throw new SQLFeatureNotSupportedException("Not in the Oracle stand-in: " + method.getName());
            }
        }

        private void openCursor() throws SQLException {
            synchronized (OracleStub.class) {
                if (session.cursors >= openCursors) {
                    throw new SQLException("ORA-01000: maximum open cursors exceeded", "72000", 1000);
                }
                session.cursors++;
            }
        }
    }

    /**
     * Rows of a query: column names upper-cased.
     */
    private static ResultSet resultSet(List<Map<String, Object>> rows) {
        return proxy(ResultSet.class, new InvocationHandler() {
            private int row = -1;

            @Override
            public Object invoke(Object self, Method method, Object[] args) throws SQLException {
                switch (method.getName()) {
                    case "next":
                        return ++row < rows.size();
                    case "getString":
                        // A column is found only by name; an index such as getString(1) becomes
                        // the key "1" and gives null, unlike JDBC, where it reads the first
                        // column.
                        Object value = rows.get(row).get(args[0].toString().toUpperCase());
                        return value == null ? null : value.toString();
                    case "close":
                        return null;
                    default:
                        throw new SQLFeatureNotSupportedException("Not in the Oracle stand-in: " + method.getName());
                }
            }
        });
    }

    private static Map<Integer, Object> run(DbSession session, String sql, Map<Integer, Object> params) throws SQLException {
        Map<Integer, Object> outs = new HashMap<>();
        String text = sql.trim();
        String lower = text.toLowerCase();
        Matcher call = CALL.matcher(text);
        if (call.matches()) {
            List<Object> args = new ArrayList<>();
            int index = call.group(1) == null ? 1 : 2;
            for (String arg : call.group(3).trim().isEmpty() ? new String[0] : call.group(3).split(",")) {
                args.add(arg.trim().equals("?") ? params.get(index++) : arg.trim().replaceAll("^'|'$", ""));
            }
            outs.put(1, function(session, call.group(2).toLowerCase(), args));
        } else if (lower.matches("(?s)alter\\s+session\\s+set\\s+current_schema\\s*=.*")) {
            String schema = text.substring(text.indexOf('=') + 1).trim().toUpperCase();
            if (!users.containsKey(schema)) {
                throw new SQLException("ORA-01435: user does not exist", "42000", 1435);
            }
            session.currentSchema = schema;
        } else if (lower.startsWith("select") && lower.contains("v$session")) {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (DbSession blocker : blockers()) {
                DbSession blocked = find(blocker.blocks);
                if (blocked.clientIdentifier != null && blocked.clientIdentifier.toLowerCase().contains("auto_deployer")
                        && !"oracle".equals(blocker.osuser) && !"SYS".equals(blocker.username)) {
                    Map<String, Object> row = new HashMap<>();
                    row.put("SID", blocker.sid);
                    row.put("SERIAL#", blocker.serial);
                    row.put("MODULE", blocker.module);
                    row.put("ACTION", blocker.action);
                    row.put("TERMINAL", blocker.terminal);
                    row.put("PROGRAM", blocker.program);
                    rows.add(row);
                }
            }
            outs.put(0, resultSet(rows));
        } else if (lower.startsWith("select") && lower.contains("all_objects")) {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (DbObject object : objects) {
                if (object.name.matches(like(params.get(1))) && object.owner.matches(like(params.get(2)))) {
                    rows.add(Map.of("OBJECT_TYPE", object.type));
                }
            }
            outs.put(0, resultSet(rows));
        } else if (CREATE.matcher(text).lookingAt()) {
            create(session, text);
        } else if (lower.startsWith("begin") || lower.startsWith("declare")) {
            runBlock(session, text, params, outs);
        } else {
            // Any other statement, plain DML or other DDL included, fails with ORA-00900 here,
            // whereas Oracle would run it.
            throw new SQLException("ORA-00900: invalid SQL statement", "42000", 900);
        }
        return outs;
    }

    /**
     * The steps of an anonymous block that the stand-in knows, in their order; a "?" of get_line
     * takes the next out index.
     */
    private static void runBlock(DbSession session, String block, Map<Integer, Object> params, Map<Integer, Object> outs) {
        Matcher step = BLOCK_STEP.matcher(block);
        int index = 1;
        while (step.find()) {
            if (step.group(1) != null) {
                session.outputEnabled = true;
            } else if (step.group(2) != null) {
                putLine(session, step.group(2).replace("''", "'"));
            } else if (step.group(3) != null) {
                session.variables.put(step.group(3).toLowerCase(), Integer.valueOf(step.group(4)));
            } else {
                String line = session.output.poll();
                outs.put(index++, line);
                outs.put(index++, line == null ? 1 : 0);
            }
        }
    }

    private static void putLine(DbSession session, String line) {
        if (session.outputEnabled) {
            session.output.add(line);
        }
    }

    private static Object function(DbSession session, String name, List<Object> args) throws SQLException {
        switch (name) {
            case "dbms_session.set_identifier":
                session.clientIdentifier = (String) args.get(0);
                return null;
            case "control_example_start.control_example_check_deps":
                DbObject checked = object(session.currentSchema, (String) args.get(0), "PACKAGE");
                String result = "Package " + args.get(0).toString().toUpperCase() + " in schema " + session.currentSchema
                        + (checked == null ? ": not found" : checked.error == null ? ": valid" : ": invalid");
                if (Integer.valueOf(1).equals(session.variables.get("dbms_out$i"))) {
                    putLine(session, "control_example_check_deps: checked " + result);
                }
                return result;
            case "rias.autodeployer_support.get_blocks_cnt_new":
                return blockers().size();
            case "rias.autodeployer_support.kill_blocks":
                return kill(null);
            case "rias.autodeployer_support.kill_7_stream_blocks":
                return kill(args.get(0).toString().toUpperCase());
            case "rias.rias_kill_session":
                DbSession victim = find(Integer.valueOf(args.get(0).toString()));
                if (victim == null || victim.serial != Integer.parseInt(args.get(1).toString())) {
                    throw new SQLException("ORA-00030: User session ID does not exist.", "72000", 30);
                }
                if (victim.rollingBack) {
                    throw new SQLException("ORA-00031: session marked for kill", "72000", 31);
                }
                sessions.remove(victim);
                return null;
            case "rias.rias_utl_recomp.validate_schema":
                for (DbObject object : objects) {
                    if (object.owner.equalsIgnoreCase((String) args.get(0)) && object.error != null) {
                        object.error = compile(object);
                    }
                }
                return null;
            case "rias.rias_utl_recomp.get_invalid_obj_errors":
                List<Map<String, Object>> rows = new ArrayList<>();
                for (DbObject object : objects) {
                    if (object.owner.equalsIgnoreCase((String) args.get(0)) && object.error != null) {
                        rows.add(Map.of("OBJECT_NAME", object.name));
                    }
                }
                return resultSet(rows);
            case "rias.rias_utl_recomp.get_error_text":
                DbObject failed = object((String) args.get(0), (String) args.get(1), (String) args.get(2));
                return failed == null ? null : failed.error;
            case "rias.rias_metadata.get_object_clob":
                DbObject stored = object((String) args.get(0), (String) args.get(1), (String) args.get(2));
                return stored == null ? null : stored.source;
            case "rias.rias_catalog_util.get_database_obj_revision":
                DbObject known = object((String) args.get(0), (String) args.get(1), (String) args.get(2));
                return known == null ? null : known.revision;
            default:
                throw new SQLException("ORA-06550: PLS-00201: identifier '" + name.toUpperCase() + "' must be declared",
                        "65000", 6550);
        }
    }

    /**
     * Stores the object in its schema and compiles it as far as a stand-in can.
     */
    private static void create(DbSession session, String statement) {
        Matcher header = CREATE.matcher(statement);
        header.lookingAt();
        String owner = header.group(3) == null ? session.currentSchema : header.group(3).toUpperCase();
        String type = header.group(1).toUpperCase().replaceAll("\\s+", " ");
        DbObject object = object(owner, header.group(4), type);
        if (object == null) {
            object = new DbObject();
            object.owner = owner;
            object.name = header.group(4).toUpperCase();
            object.type = type;
            objects.add(object);
        }
        object.source = statement.trim().replaceFirst("(?is)^create\\s+or\\s+replace\\s+", "");
        object.error = compile(object);
    }

    /**
     * @return the compiler's error text, or null when the object compiles
     */
    private static String compile(DbObject object) {
        Matcher second = CREATE.matcher(object.source);
        if (second.find()) {
            return "PLS-00103: Encountered the symbol \"CREATE\" at offset " + second.start();
        }
        if (object.type.endsWith(" BODY") && object(object.owner, object.name, object.type.replace(" BODY", "")) == null) {
            return "PLS-00304: cannot compile body of '" + object.name + "' without its specification";
        }
        return null;
    }

    private static DbObject object(String owner, String name, String type) {
        for (DbObject object : objects) {
            if (object.owner.equalsIgnoreCase(owner) && object.name.equalsIgnoreCase(name) && object.type.equalsIgnoreCase(type)) {
                return object;
            }
        }
        return null;
    }

    private static DbSession find(Integer sid) {
        for (DbSession session : sessions) {
            if (sid != null && session.sid == sid) {
                return session;
            }
        }
        return null;
    }

    /**
     * Sessions that block another live session.
     */
    private static List<DbSession> blockers() {
        List<DbSession> blockers = new ArrayList<>();
        for (DbSession session : sessions) {
            if (find(session.blocks) != null) {
                blockers.add(session);
            }
        }
        return blockers;
    }

    /**
     * Kills the blocking sessions of the given user (of every user but SYS and OS user oracle when
     * null); one that is rolling back stays.
     */
    private static String kill(String username) {
        StringBuilder killed = new StringBuilder();
        int count = 0;
        for (DbSession blocker : blockers()) {
            boolean chosen = username == null ? !"SYS".equals(blocker.username) && !"oracle".equals(blocker.osuser)
                    : username.equals(blocker.username);
            if (chosen && !blocker.rollingBack) {
                sessions.remove(blocker);
                killed.append(String.format("killed %d,%d (%s, %s); ", blocker.sid, blocker.serial, blocker.username, blocker.program));
                count++;
            }
        }
        return count == 0 ? "No blocking sessions" : killed + "total " + count;
    }

    private static String like(Object pattern) {
        return Pattern.quote(String.valueOf(pattern)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
    }
}
