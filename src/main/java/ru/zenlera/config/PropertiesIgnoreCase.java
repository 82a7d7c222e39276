/*
 * Properties lookup that first tries the exact key, then scans every name comparing lower-cased
 * forms. For example, stored "DB_Path" is found by "db_path". When names differ only by case, the
 * first one in enumeration order wins.
 */
package ru.zenlera.config;

import java.util.Enumeration;
import java.util.Objects;
import java.util.Properties;

class PropertiesIgnoreCase extends Properties {
    String getPropertyIgnoreCase( String key ) {
        return getPropertyIgnoreCase( key, null );
    }

    String getPropertyIgnoreCase( String key, String defaultValue ) {
        String value = getProperty( key );
        if( null != value ) {
            return value;
        }

        Enumeration<?> e = propertyNames();
        while( e.hasMoreElements() ) {
            String name = (String) e.nextElement();
            if( Objects.equals( name.toLowerCase(), key.toLowerCase() ) ) {
                return getProperty( name );
            }
        }
        // Reached only when neither exact nor case-folded lookup found a name.
        return defaultValue;
    }

}
