package ru.zenlera.confignew;

import ru.zenlera.config.Config;

/**
 * Settings are kept by Config (resources/config.ini); this enum only names them.
 */
public enum MainConfig {
    CONFIG;

    /**
     * Путь к репозиторию деплоя (настройка DeployRepoPath)
     */
    public String getDeployRepoPath() {
        return Config.INSTANCE.getProperty("deployrepopath");
    }
}
