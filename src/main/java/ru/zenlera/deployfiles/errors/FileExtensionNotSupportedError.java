/*
 * Unchecked, so getDeployFile callers need not declare or catch it.
 */
package ru.zenlera.deployfiles.errors;

public class FileExtensionNotSupportedError extends RuntimeException {
}
