package ru.zenlera.deployfiles;

import java.io.IOException;
import java.util.List;

/**
 * A file to deploy: its text, its revision and the objects it touches.
 */
public interface DeployFile{

    /**
     * Возвращает содержимое файла на деплоймент
     */
    String getText();

    /**
     * Заполняет поле с перечнем объектов, затрагиваемых при деплойменте данного файла
     */
    void fillAffectedObjects() throws IOException;

    /**
     * Возвращает номер ревизии файла деплоймента
     */
    long getRevision();

    /**
     * Возвращает список объектов, затрагиваемым при деплойменте данного файла
     */
    List<String> getAffectedObjects ();

    /**
     * Получение атрибутов из текста скрипта
     */
    void parseAttributes() throws IOException;

}
