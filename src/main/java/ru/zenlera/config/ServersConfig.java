package ru.zenlera.config;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public enum ServersConfig {
    INSTANCE;

    private List<ServerSettings> servers;

    /**
     * Same loading rules as CitiesConfig: errors are only printed, and the list, created first,
     * stays empty or partial.
     */
    ServersConfig() {
        try {
            servers = new ArrayList<ServerSettings>();
            JsonArray json = ReadSettings(Consts.servers_config_path);

            for (int i = 0; i < json.size(); i++) {
                JsonElement record = json.get(i);

                Gson gson = new Gson();
                // Each record is turned back into JSON text before mapping. The file's top level
                // must be an array.
                ServerSettings s = gson.fromJson(record.toString(), ServerSettings.class);

                this.servers.add(s);
            }
        } catch (Exception e) {
            System.err.println("Can't read servers config:\n");
            e.printStackTrace();
        }

    }

    @SuppressWarnings("deprecation")
    private static JsonArray ReadSettings(String fileName) throws Exception {
        File file = new File(fileName);
        String content = FileUtils.readFileToString(file, "utf-8");


        @SuppressWarnings("deprecation")
        JsonParser parser = new JsonParser();
        return (JsonArray) parser.parse(content);
    }

    /**
     * Метод проверяет, записана ли схема в конфиге
     *
     * @param db Имя искомой схемы
     * @return true, если запись успешно найдена, иначе false (в том числе в случае ошибки)
     */
    public Boolean isDatabaseExists(String db) {
        // Matches db against ServerSettings names, exactly and case-sensitively. An empty or
        // failed load gives false.
        for (ServerSettings s : servers) {
            if (s.getName().equals(db)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Метод получает настройки сервера по заданному имени
     *
     * @param name Имя искомого сервера
     * @return Возвращает настройки сервера или null, если такого нет
     */
    public ServerSettings getByName(String name) {
        for (ServerSettings s : servers) {
            if (s.getName().equals(name)) {
                return s;
            }
        }
        return null;
    }

}
