/*
 * Models a database object deployed from a single piece of source text, and talks to the database
 * through stored functions and a dictionary query to fetch its compilation errors, current source,
 * revision and type. Each database call checks the connection first, binds owner, name and object
 * type, and prints any SQLException instead of throwing it. deploy sends the source as one
 * statement; backup saves the current database source to a temporary file, and rollback later
 * replays that saved text. Objects are filled through the generic Builder, which subclasses extend
 * so that chained setters keep returning the subclass builder.
 */
package ru.zenlera.oracle.objects;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import ru.zenlera.oracle.DeployResult;
import ru.zenlera.oracle.OracleConnection;
import ru.zenlera.oracle.Utils;

public class SourceCodeObject extends AbstractOracleObject {

    /**
     * Each call statement takes the return value as parameter 1 and owner, name and type caption
     * as parameters 2 to 4.
     */
    protected final static String GET_COMPILATION_ERROR_SQL = "{ ? = call rias.rias_utl_recomp.get_error_text(?, ?, ?)}";
    protected final static String GET_SOURCE_CODE_SQL = "{ ? = call rias.rias_metadata.get_object_clob(?, ?, ?)}";
    /**
     * Uses LIKE, so any % or _ in the bound name or owner acts as a wildcard.
     */
    protected final static String GET_OBJECT_TYPE_SQL = "select o.object_type from all_objects o " +
            "where o.object_name like ? " +
            "and o.owner like ?";
    protected final static String GET_DB_REVISION_SQL = "{ ? = call rias.rias_catalog_util.get_database_obj_revision(?, ?, ?)}";

    protected String vcsRevision;
    protected String vcsPath;


    protected String revision;
    protected ObjectBackup backup;
    protected String source;

    protected SourceCodeObject(){
    }

    protected SourceCodeObject(String name, String owner) {
        this.name = name;
        this.owner = owner;
    }

    public static Builder<? extends SourceCodeObject, ? extends Builder> newBuilder(String name, String owner) {
        return new Builder(new SourceCodeObject(name, owner));
    }

    public String getRevision() {
        return revision;
    }

    public ObjectBackup getBackup() {
        return backup;
    }

    public void setBackup(ObjectBackup backup) {
        this.backup = backup;
    }

    public String getVcspath() {
        return vcsPath;
    }

    public String getVcsRevision() {
        return vcsRevision;
    }

    @Override
    public DeployResult deploy(OracleConnection oracleConnection) {
        try {
            if (equalsToDbVersion())
                return DeployResult.SKIPPED;
            oracleConnection.commandToOracleNonQuery(source);
        } catch (SQLException e) {
            Utils.printSQLException(e);
            return DeployResult.FAIL;
        }
        return DeployResult.SUCCESS;
    }

    /**
     * After a SQLException it returns a message naming the object in place of the error text, so
     * callers get a string rather than an exception.
     */
    public String getCompilationError(OracleConnection oracleConnection) {
        try {
            oracleConnection.checkConnection();
            CallableStatement cStmnt = oracleConnection.getConnection().prepareCall(GET_COMPILATION_ERROR_SQL);
            cStmnt.registerOutParameter(1, Types.CLOB);
            cStmnt.setString(2, owner);
            cStmnt.setString(3, name);
            cStmnt.setString(4, getObjType(oracleConnection).getName());
            cStmnt.execute();
            String error = Utils.clobToSting(cStmnt.getClob(1));
            cStmnt.close();
            return error;
        } catch (SQLException e) {
            Utils.printSQLException(e);
        }
        return String.format("Can't get an error for object %s in schema %s!", name, owner);
    }

    protected boolean equalsToDbVersion(){
        return false;
    }

    protected String getSourceFromDB(OracleConnection oracleConnection) {
        try {
            oracleConnection.checkConnection();
            CallableStatement cStmnt = oracleConnection.getConnection().prepareCall(GET_SOURCE_CODE_SQL);
            cStmnt.registerOutParameter(1, Types.CLOB);
            cStmnt.setString(2, owner);
            cStmnt.setString(3, name);
            cStmnt.setString(4, getObjType(oracleConnection).getName());
            cStmnt.execute();
            String source = Utils.clobToSting(cStmnt.getClob(1));
            cStmnt.close();
            // Prefixed so the text can be run again as DDL, as backup and rollback do; an empty
            // result stays empty.
            if (!source.isEmpty()) source = "CREATE OR REPLACE " + source;
            return source;
        } catch (SQLException e) {
            Utils.printSQLException(e);
            return null;
        }
    }

    protected String getRevisionFromDB(OracleConnection oracleConnection) {
        try {
            oracleConnection.checkConnection();
            CallableStatement cStmnt = oracleConnection.getConnection().prepareCall(GET_DB_REVISION_SQL);
            cStmnt.registerOutParameter(1, Types.INTEGER);
            // Unlike the source and error calls, this one upper-cases owner, name and type, so
            // "package body" is sent as "PACKAGE BODY".
            cStmnt.setString(2, owner.toUpperCase());
            cStmnt.setString(3, name.toUpperCase());
            cStmnt.setString(4, getObjType(oracleConnection).getName().toUpperCase());
            cStmnt.execute();
            // JDBC getInt returns 0 for a SQL NULL, so a missing revision comes back as "0".
            int rev = cStmnt.getInt(1);
            cStmnt.close();
            return String.valueOf(rev);
        } catch (SQLException e) {
            Utils.printSQLException(e);
            return null;
        }

    }

    /**
     * A type not set by the subclass is read from the database on first need. An object the
     * database does not know yet counts as OBJECT until it does.
     */
    private OracleObjType getObjType(OracleConnection oracleConnection) {
        // While type stays null, every call queries the dictionary again. Example: "PACKAGE BODY"
        // lower-cases to "package body" and resolves to PACKAGE_BODY; an empty answer or getType's
        // error message resolves to null.
        if (type == null)
            type = OracleObjType.getByName(getType(oracleConnection).toLowerCase());
        return type == null ? OracleObjType.OBJECT : type;
    }

    protected String getType(OracleConnection oracleConnection) {
        try {
            oracleConnection.checkConnection();
            PreparedStatement stmnt = oracleConnection.getConnection().prepareStatement(GET_OBJECT_TYPE_SQL);
            stmnt.setString(1, name);
            stmnt.setString(2, owner);
            ResultSet result = stmnt.executeQuery();
            String type = "";
            // With several matching rows the last one read wins; with none, the empty string is
            // returned.
            while (result.next()) {
                type = result.getString("object_type");
            }
            result.close();
            stmnt.close();
            return type;
        } catch (SQLException e) {
            Utils.printSQLException(e);
        }
        // Reached only after a SQLException; getObjType finds no constant for this text and falls
        // back to OBJECT.
        return String.format("Can not get type for object %s in schema %s", name, owner);
    }

    @Override
    public void backup(OracleConnection oracleConnection) throws IOException {
        String backupRevision = null;
        if (backupRevision == null) {
            // The file name starts with the object name plus "_bck", and its path is recorded as a
            // FILE backup, which rollback reads back.
            File backUpFileTemp = File.createTempFile(String.format("%s_bck", this.name), ".sql");
            try (BufferedWriter bw = new BufferedWriter(new FileWriter(backUpFileTemp))) {
                bw.write(getSourceFromDB(oracleConnection));
            }
            backup = ObjectBackup.newWithFile(backUpFileTemp.getAbsolutePath());
        } else {
            backup = ObjectBackup.newWithRevision(backupRevision, this.revision);
        }

    }

    @Override
    public void rollback(OracleConnection oracleConnection) throws SQLException {
        try {
            // Needs backup set first, by backup() or setBackup; a backup not of FILE type gives
            // empty text, which is still sent.
            String backUpSource = backup.getSource();
            oracleConnection.commandToOracleNonQuery(backUpSource);
        } catch (SQLException e) {
            Utils.printSQLException(e);
            // Rethrown after printing so the caller learns that the rollback failed.
            throw e;
        }
    }

    /**
     * B is the concrete builder type, so setters cast this to B, and chains on a subclass builder
     * keep its own methods, such as Package.Builder.setDeployBody.
     */
    public static class Builder<R extends SourceCodeObject, B extends Builder<R, B>> {
        private final R sourceCodeObject;

        /**
         * Setters write straight into the wrapped object and build returns that same instance, so
         * later setter calls still change an object already built.
         */
        protected Builder(R sourceCodeObject) {
            this.sourceCodeObject = sourceCodeObject;
        }

        public B setVcsRevision(String vcsRevision) {
            this.sourceCodeObject.vcsRevision = vcsRevision;
            return (B) this;
        }

        public B setVcsPath(String vcsPath) {
            this.sourceCodeObject.vcsPath = vcsPath;
            return (B) this;
        }

        public B setRevision(String revision) {
            this.sourceCodeObject.revision = revision;
            return (B) this;
        }

        public B setBackup(ObjectBackup backup) {
            this.sourceCodeObject.backup = backup;
            return (B) this;
        }

        public B setSource(String source) {
            this.sourceCodeObject.source = source;
            return (B) this;
        }

        public R build() {
            return this.sourceCodeObject;
        }

    }

}
