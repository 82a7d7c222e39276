/*
 * Represents an Oracle package whose source text holds both the spec and the body, and deploys the
 * two as separate statements. Each part is cut out of the source by a case-insensitive regular
 * expression, and two flags set through the builder decide whether each part is sent. The type is
 * fixed to PACKAGE at construction, so the database is never asked for it.
 */
package ru.zenlera.oracle.objects;

import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.zenlera.oracle.DeployResult;
import ru.zenlera.oracle.OracleConnection;
import ru.zenlera.oracle.Utils;

public final class Package extends SourceCodeObject {

    /**
     * Greedy middle: the match runs up to the last "end <word>" anywhere in the source and ends on
     * that word, before any semicolon that follows it.
     */
    public static final String PACKAGE_BODY_REGEXP = "create(\\s|\\t|\\r)+or(\\s|\\t|\\r)+replace(\\s|\\t|\\r)+(?<type>\\w+)(\\s|\\t|\\r)+body(\\s|\\t|\\r)+(?<pckgname>\\w+)(\\s|\\t|\\r)+(.|\\s|\\t|\\r)*end(\\s|\\t|\\r)+\\w+";
    /**
     * Same shape without the "body" keyword. The lazy middle stops at the spec's own "end <name>",
     * so a body that follows is left out.
     */
    public static final String PACKAGE_SPEC_REGEXP = "create(\\s|\\t|\\r)+or(\\s|\\t|\\r)+replace(\\s|\\t|\\r)+(?<type>\\w+)(\\s|\\t|\\r)+(?<pckgname>\\w+)(\\s|\\t|\\r)+(.|\\s|\\t|\\r)*?end(\\s|\\t|\\r)+\\k<pckgname>\\b";

    private Boolean deploySpec = true;
    private Boolean deployBody = true;

    private Package(String name, String owner) {
        super(name, owner);
        this.type = OracleObjType.PACKAGE;
    }

    public static Package.Builder newBuilder(String name, String owner) {
        return new Package.Builder(new Package(name, owner));
    }

    /**
     * Example: for "create or replace package p is ... end p; create or replace package body p is
     * ... end p;" find returns the first match, from the start through "end p" without the
     * semicolon; when nothing matches the result is empty.
     */
    public String getSpec(){
        Pattern pattern = Pattern.compile(PACKAGE_SPEC_REGEXP, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(source);
        if (matcher.find()) {
            return matcher.group();
        }
        return "";
    }

    public String getBody(){
        Pattern pattern = Pattern.compile(PACKAGE_BODY_REGEXP, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(source);
        if (matcher.find()) {
            return matcher.group();
        }
        return "";
    }

    /**
     * The spec runs before the body because Oracle compiles a package body against its spec. A part
     * whose deploy flag is false is not sent and counts as SKIPPED. The first SQLException skips the
     * remaining statement and yields FAIL.
     */
    @Override
    public DeployResult deploy(OracleConnection oracleConnection) {
        DeployResult result = DeployResult.SUCCESS;
        try {
            if (!deploySpec || specEqualsToDbVersion(oracleConnection))
                result = DeployResult.SKIPPED;
            else
                oracleConnection.commandToOracleNonQuery(getSpec());
            // The result is overwritten rather than combined: with deploySpec false and deployBody
            // true the body is still sent, yet the method returns SKIPPED.
            if (!deployBody || bodyEqualsTodbVersion(oracleConnection))
                result = DeployResult.SKIPPED;
            else
                oracleConnection.commandToOracleNonQuery(getBody());
        } catch (SQLException e){
            Utils.printSQLException(e);
            result = DeployResult.FAIL;
        }
        return result;
    }

    private boolean specEqualsToDbVersion(OracleConnection oracleConnection){
        return false;
    }

    private boolean bodyEqualsTodbVersion(OracleConnection oracleConnection){
        return false;
    }

    public static final class Builder extends SourceCodeObject.Builder<Package, Builder> {
        private final Package aPackage;

        public Builder(Package aPackage) {
            super(aPackage);
            this.aPackage = aPackage;
        }

        public Builder setDeploySpec(Boolean deploySpec){
            this.aPackage.deploySpec = deploySpec;
            return this;
        }

        public Builder setDeployBody(Boolean deployBody){
            this.aPackage.deployBody = deployBody;
            return this;
        }

        @Override
        public Package build() {
            return aPackage;
        }

    }

}
