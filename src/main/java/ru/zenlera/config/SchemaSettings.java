package ru.zenlera.config;

/**
 * Настройки одной схемы сервера (элемент ServerSettings.schemas, заполняется Gson из schemas.json)
 */
public final class SchemaSettings {
}
