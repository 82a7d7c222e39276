/*
 * Kinds of ObjectBackup: a database revision or a saved file.
 */
package ru.zenlera.oracle.objects;

public enum BackupType {
    REVISION,
    FILE,
    ;
}
