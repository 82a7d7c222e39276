package ru.zenlera.config;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

public enum CitiesConfig {
    INSTANCE;

    private ArrayList<CitySettings> cities;

    /**
     * Loaded once, on first use of INSTANCE. Errors are only printed. The list is created before
     * reading, so a missing or malformed file leaves it empty or holding the records read so far.
     */
    CitiesConfig() {
        try {
            cities = new ArrayList<>();
            JsonArray json = ReadSettings(Consts.cities_config_path);

            for (int i = 0; i < json.size(); i++) {
                JsonElement record = json.get(i);

                Gson gson = new Gson();
                CitySettings c = gson.fromJson(record, CitySettings.class);
                this.cities.add(c);
            }
        } catch (Exception e) {
            System.err.println("Can't read cities config:\n");
            e.printStackTrace();
        }
    }

    @SuppressWarnings("deprecation")
    private static JsonArray ReadSettings(String fileName) throws Exception {
        File file = new File(fileName);
        String content = FileUtils.readFileToString(file, "utf-8");


        @SuppressWarnings("deprecation")
        JsonParser parser = new JsonParser();
        // The top level of cities.json must be a JSON array, otherwise the cast throws.
        return (JsonArray) parser.parse(content);
    }

    /**
     * Метод проверяет наличие настройки для города с заданным именем
     * @param cityName Имя сервера (города базы)
     * @return TRUE, если для заданного города существует запись в конфиге
     */
    public Boolean isCityExists(String cityName) {
        // The name match is exact and case-sensitive. A record without a name makes this loop
        // throw.
        for (CitySettings c : cities) {
            if (c.getName().equals(cityName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Метод возвращает настройки сервера по имени
     * @param cityName Имя сервера
     * @return Настройки сервера, заданного по имени, или null, если такого нет
     */
    public CitySettings getByName(String cityName) {
        for (CitySettings city : cities) {
            if (city.getName().equals(cityName)) {
                return city;
            }
        }
        return null;
    }



}
