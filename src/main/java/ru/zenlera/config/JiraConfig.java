package ru.zenlera.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public enum JiraConfig {
    INSTANCE;

    private final Map<String, IssueSettings> issueTypes;
    private final Map<String, String> settings;

    /**
     * Expects top-level "issueTypes" and "settings" objects. Errors are only printed. The maps are
     * created first, so a failure leaves them empty or partly filled.
     */
    JiraConfig() {
        issueTypes = new HashMap<String, IssueSettings>();
        settings = new HashMap<String, String>();
        try {
            JsonObject json = ReadSettings(Consts.jira_config_path);
            JsonObject issueTypesJson = json.get("issueTypes").getAsJsonObject();
            JsonObject settingsJson = json.get("settings").getAsJsonObject();

            for (Map.Entry entry : issueTypesJson.entrySet()) {
                JsonObject fieldsJson = ((JsonObject) entry.getValue()).get("fields").getAsJsonObject();
                JsonObject transitionsJson = ((JsonObject) entry.getValue()).get("transitions").getAsJsonObject();
                IssueSettings issueSettings = new IssueSettings();
                for (Map.Entry field : fieldsJson.entrySet()) {
                    issueSettings.getFields().put(field.getKey().toString(),
                            ((JsonPrimitive) field.getValue()).getAsString());
                }
                for (Map.Entry transition : transitionsJson.entrySet()) {
                    JsonObject transitionJson = (JsonObject) transition.getValue();
                    IssueTransition transitionObj = new IssueTransition(
                            transitionJson.get("transitionID").getAsInt(),
                            transitionJson.get("statusName").getAsString()
                    );
                    // Issue type and transition names are lower-cased here and in lookups, so
                    // config keys are case-insensitive. Keys that differ only in case overwrite
                    // each other.
                    issueSettings.getTransitions().put(transition.getKey().toString().toLowerCase(), transitionObj);
                }
                issueTypes.put(entry.getKey().toString().toLowerCase(), issueSettings);
            }
            for (Map.Entry<String, JsonElement> entry : settingsJson.entrySet()) {
                // Strings and numbers are stored as their plain text: "url": "x" becomes x. A nested
                // value is kept as JSON text with its quotes removed.
                settings.put(entry.getKey().toLowerCase(), entry.getValue().isJsonPrimitive() ? entry.getValue().getAsString()
                        : entry.getValue().toString().replace("\"",""));
            }

        } catch (Exception e) {
            System.err.println("Can't read Jira settings:\n");
            e.printStackTrace();
        }
    }

    @SuppressWarnings("deprecation")
    private static JsonObject ReadSettings(String fileName) throws Exception {
        File file = new File(fileName);

        String content = FileUtils.readFileToString(file, "utf-8");

        @SuppressWarnings("deprecation")
        JsonParser parser = new JsonParser();
        return (JsonObject) parser.parse(content);
    }

    /**
     * Метод возвращает настройки возможных переходов для заданного типа задачи и прочих констант, описанных в конфиге
     * @param key Тип задачи
     * @return Настройки переходов + доп. информация о них
     */
    public IssueSettings getIssueType(String key) {
        // Returns null for an unknown type; a null key throws.
        return issueTypes.get(key.toLowerCase());
    }

    /**
     * Метод для получения значения по ключу из общей таблицы настроек
     * @param key Имя необходимой настройки
     * @return Значение заданной настройки
     */
    public String getSetting(String key) {
        return settings.get(key.toLowerCase());
    }



}
