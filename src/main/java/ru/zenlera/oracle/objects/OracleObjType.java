/*
 * Enumerates Oracle object kinds, each with the lowercase caption Oracle uses for it, and maps
 * captions back to constants through a map filled once when the enum loads.
 */
package ru.zenlera.oracle.objects;

import java.util.HashMap;
import java.util.Map;

public enum OracleObjType {

    OBJECT("object"),
    PACKAGE("package"),
    PACKAGE_BODY("package body"),
    TABLE("table"),
    TRIGGER("trigger"),
    INDEX("index"),
    GRANT("grant"),
    SYNONYM("synonym"),
    PROCEDURE("procedure"),
    FUNCTION("function"),
    TYPE("type"),
    VIEW("view"),
    MATERIALIZED_VIEW("materialized view"),
    SEQUENCE("sequence"),
    ;

    //maps name(string) to oracle object type
    private static final Map<String, OracleObjType> lookup = new HashMap<String , OracleObjType>();
    static {
        for (OracleObjType obj : OracleObjType.values()) {
            lookup.put(obj.getName(), obj);
        }
    }

    /**
     * Exact, case-sensitive match on the caption: "package body" gives PACKAGE_BODY, while
     * "PACKAGE BODY" or an unknown name gives null.
     */
    public static OracleObjType getByName(String code) {
        return lookup.get(code);
    }

    private String caption;

    OracleObjType(String caption){
        this.caption = caption;
    }

    public String getName(){
        return caption;
    }

}
