/*
 * Holds two mutable maps that the getters return directly. JiraConfig fills them after
 * construction, storing field values as text and keying transitions by lower-cased name.
 */
package ru.zenlera.config;

import java.util.HashMap;
import java.util.Map;

import jdk.nashorn.internal.ir.annotations.Immutable;

// Хранит настройки полей и переходов статусов для типа задачи (используется в JiraConfig)
@Immutable
public final class IssueSettings {

    private final Map<String, String> fields;
    private final Map<String, IssueTransition> transitions;

    IssueSettings() {
        fields = new HashMap<String, String>();
        transitions = new HashMap<String, IssueTransition>();
    }

    public Map<String, String> getFields() {
        return fields;
    }

    public Map<String, IssueTransition> getTransitions() {
        return transitions;
    }
}
