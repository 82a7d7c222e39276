/*
 * Picks the deploy file kind by a case-sensitive path suffix, .sql or .web. The chosen constructor
 * reads and parses the file at once, and any other suffix throws.
 */
package ru.zenlera.deployfiles;

import ru.zenlera.deployfiles.errors.FileExtensionNotSupportedError;

public class DeployFileFactory {

    public static DeployFile getDeployFile (String filePath) {
        if (filePath.endsWith(".sql")) {
            return  new SqlScript(filePath);
        } else if (filePath.endsWith(".web")) {
            return new WebScript(filePath);
        } else {
            throw new FileExtensionNotSupportedError();
        }
    }

}
