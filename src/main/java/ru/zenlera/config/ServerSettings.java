package ru.zenlera.config;

import java.util.ArrayList;

/**
 * Класс хранит настройки сервера. Эти настройки хранят в себе общую информацию о сервере и массив параметров каждой
 * из схем, расположенных на данном сервере.
 */
public final class ServerSettings {
    private final String name;
    private ArrayList<SchemaSettings> schemas;

    /**
     * Gson builds instances without this constructor, so the fields come straight from JSON.
     * schemas is null if the record has no "schemas" key, and addSchema then throws.
     */
    private ServerSettings(final String name, final ArrayList<SchemaSettings> schemas) {
        this.name = name;
        this.schemas = schemas;
    }

    /**
     * Метод позволяет получить имя сервера
     * @return Имя заданного сервера
     */
    public String getName() {
        return name;
    }

    /**
     * Добавляет новый набор настроек схемы в конфиг.
     * @param schema Настройки новой добавляемой схемы
     */
    protected void addSchema(final SchemaSettings schema) {
        schemas.add(schema);
    }
}
