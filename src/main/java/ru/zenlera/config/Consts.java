/*
 * Config file paths under a "resources" folder in the working directory, fixed when the class
 * loads.
 */
package ru.zenlera.config;

import java.io.File;

final class Consts {

    static final String configs_folder_path = System.getProperty("user.dir") + File.separator + "resources" + File.separator;
    static final String jira_config_path = configs_folder_path + "jiraconsts.json";

    static final String cities_config_path = configs_folder_path + "cities.json";

    static final String common_config_path = configs_folder_path + "config.ini";

    static final String servers_config_path = Consts.configs_folder_path + "schemas.json";

    /**
     * Must match the pattern Config.getPassword uses to split cipher text from key.
     */
    static final String password_separator = "/-/";
}
