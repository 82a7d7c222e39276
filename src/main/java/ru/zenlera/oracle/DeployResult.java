/*
 * Outcomes a deployment step can report: success, failure or skipped.
 */
package ru.zenlera.oracle;

public enum DeployResult {
    SUCCESS,
    FAIL,
    SKIPPED
}
