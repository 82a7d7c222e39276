package ru.zenlera.oracle.objects;

import java.io.IOException;
import java.sql.SQLException;

import ru.zenlera.oracle.DeployResult;
import ru.zenlera.oracle.OracleConnection;

/**
 * Base for all object kinds. Subclasses override only the operations they support; the others
 * throw UnsupportedOperationException.
 */
public abstract class AbstractOracleObject implements OracleObject{

    /**
     * Set through subclass constructors and passed as bind values to the dictionary calls. A type
     * left unset is read from the database by SourceCodeObject.
     */
    protected String name;
    protected String owner;
    protected OracleObjType type;

    @Override
    public DeployResult deploy(OracleConnection oracleConnection) {
        throw new UnsupportedOperationException("This type of oracle object can not be deployed!");
    }

    @Override
    public void rollback(OracleConnection oracleConnection) throws SQLException {
        throw new UnsupportedOperationException("This type of oracle object can not be rolled back!");
    }

    @Override
    public void backup(OracleConnection oracleConnection) throws IOException {
        throw new UnsupportedOperationException("This type of oracle object can not be backed up!");
    }

}
