package ru.zenlera.config;

/**
 * Класс для хранения настроек перехода в нужный статус
 */
public final class IssueTransition {
    /**
     * Set from the "transitionID" and "statusName" keys of one transition in jiraconsts.json.
     */
    private final int transitionID;
    private final String statusName;

    /**
     * Конструктор объекта перехода
     * @param transitionID id перехода, соответствубщее статусу в конфиге Jira
     * @param statusName Имя статуса в Jira, на который нужно перевести задачу
     */
    IssueTransition(final int transitionID, final String statusName) {
        this.transitionID = transitionID;
        this.statusName = statusName;
    }

    public int getTransitionID() {
        return transitionID;
    }

    public String getStatusName() {
        return statusName;
    }
}
