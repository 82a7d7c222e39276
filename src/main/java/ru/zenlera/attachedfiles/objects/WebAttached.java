package ru.zenlera.attachedfiles.objects;

import ru.zenlera.confignew.MainConfig;
import ru.zenlera.git.GitWork;

/**
 * Класс для работы с записью web таблицы
 */
public class WebAttached {
    private String revision;
    private String pathToFile;
    private String sourceCode;


    /**
     * Объект файла в старой Web таблице
     *
     * @param revision   Ревизия, на которой хранится файл
     * @param pathToFile Путь к файлу в репозитории
     */
    public WebAttached(final String revision, final String pathToFile) {
        this.revision = revision;
        this.pathToFile = pathToFile;
        // The file is read through git at construction time, so every new instance costs one
        // repository read.
        this.sourceCode = getSourceCodeFromDeploy();
    }

    /**
     * Получает исходный код файла из ветки master репозитория деплоя
     */
    private String getSourceCodeFromDeploy() {
        // The content is always taken from master of the deploy repository; the stored revision
        // does not select it.
        return new GitWork(MainConfig.CONFIG.getDeployRepoPath())
                .gitGetSourceCode("master", pathToFile);
    }

    public String getRevision() {
        return revision;
    }

    public String getPathToFile() {
        return pathToFile;
    }

    public String getSourceCode() {
        return sourceCode;
    }

}
