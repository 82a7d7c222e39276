/*
 * Holds one city's settings, which Gson fills from cities.json in CitiesConfig. There is no
 * constructor or setter, so each field keeps its JSON value, or the Java default when the key is
 * absent. Two settings objects are equal when their names match.
 */
package ru.zenlera.config;

import java.util.ArrayList;

import ru.zenlera.oracle.objects.Package;

/**
 * Класс хранит настройки курируемого города
 */
public final class CitySettings {
    private String name;
    private String displayName;
    private String tns;
    private String schemaPostfix;
    private int timeZone;
    private int cityId;
    private boolean testing;
    private boolean main;
    private String parentCity;
    private boolean subBilling;
    private boolean webServer;
    /**
     * Stays null when the JSON record has no such key; the getter hands out this same list.
     */
    private ArrayList<Package> backupPackages;

    @Override
    public boolean equals(Object object) {
        // Compares exact classes rather than using instanceof.
        if (object == null || object.getClass() != getClass()) {
            return false;
        }
        CitySettings aCity = (CitySettings) object;
        // Only name counts, so two records with the same name but other differing fields are
        // equal. A null name here throws NullPointerException.
        return name.equals(aCity.name);
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getTns() {
        return tns;
    }

    public String getSchemaPostfix() {
        return schemaPostfix;
    }

    public int getTimeZone() {
        return timeZone;
    }

    public int getCityId() {
        return cityId;
    }

    public boolean isTesting() {
        return testing;
    }

    public boolean isMain() {
        return main;
    }

    public String getParentCity() {
        return parentCity;
    }

    public boolean isSubBilling() {
        return subBilling;
    }

    public boolean isWebServer() {
        return webServer;
    }

    public ArrayList<Package> getBackupPackages() {
        return backupPackages;
    }
}
