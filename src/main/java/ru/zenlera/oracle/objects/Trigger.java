/*
 * Trigger object that uses SourceCodeObject's behavior unchanged.
 */
package ru.zenlera.oracle.objects;

public final class Trigger extends SourceCodeObject {

}
