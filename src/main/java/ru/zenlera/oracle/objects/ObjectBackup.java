/*
 * Holds one backup of a database object, either as a pair of database revisions or as the path of
 * a file with saved source. Each static factory sets only its own fields plus the matching type,
 * leaving the others null. Callers read the fields back, print the backup through toString, or
 * fetch the file's text with getSource for a rollback.
 */
package ru.zenlera.oracle.objects;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class ObjectBackup {

    private String backupDbRevision;
    private String currentDbRevision;
    private String backupFilePath;
    private BackupType type;

    /**
     * Package-private, so code outside the package goes through the factories, which set type.
     */
    ObjectBackup() {
    }

    public static ObjectBackup newWithRevision(String backupDbRevision, String currentDbRevision){
        ObjectBackup objectBackup = new ObjectBackup();
        objectBackup.backupDbRevision = backupDbRevision;
        objectBackup.currentDbRevision = currentDbRevision;
        objectBackup.type = BackupType.REVISION;
        return objectBackup;
    }

    public static ObjectBackup newWithFile(String backupFilePath){
        ObjectBackup objectBackup = new ObjectBackup();
        objectBackup.backupFilePath = backupFilePath;
        objectBackup.type = BackupType.FILE;
        return objectBackup;
    }

    public String getBackupDbRevision() {
        return backupDbRevision;
    }

    public String getCurrentDbRevision() {
        return currentDbRevision;
    }

    public String getBackupFilePath() {
        return backupFilePath;
    }

    public BackupType getType() {
        return type;
    }

    @Override
    public String toString(){
        switch (type){
            case FILE:
                return backupFilePath;
            case REVISION:
                return backupDbRevision;
            default:
                return super.toString();
        }
    }

    /**
     * For a FILE backup, the text of the backup file; otherwise empty.
     */
    public String getSource(){
        if (type != BackupType.FILE)
            return "";
        try {
            // Bytes are decoded with the platform default charset.
            return new String(Files.readAllBytes(Paths.get(backupFilePath)));
        } catch (IOException e) {
            System.err.println("Can't read backup file " + backupFilePath + ":\n" + e);
            return "";
        }
    }


}
