/*
 * Defines what each database object offers: deploy through a connection and report a result, roll
 * back the last change, and back up its current state.
 */
package ru.zenlera.oracle.objects;

import java.io.IOException;
import java.sql.SQLException;

import ru.zenlera.oracle.DeployResult;
import ru.zenlera.oracle.OracleConnection;

public interface OracleObject {

    /**
     * Разворачивает объект в БД
     */
    DeployResult deploy(OracleConnection oracleConnection);

    /**
     * Откатывает последнее изменение
     */
    void rollback(OracleConnection oracleConnection) throws SQLException;

    /**
     * Бэкапит объект
     */
    void backup(OracleConnection oracleConnection) throws IOException;

}
