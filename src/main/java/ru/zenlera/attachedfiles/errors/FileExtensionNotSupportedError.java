/*
 * Unchecked exception type that adds no fields, message or constructors of its own.
 */
package ru.zenlera.attachedfiles.errors;

public class FileExtensionNotSupportedError extends RuntimeException {
}
