/*
 * Lists the system issue fields the plugin can read or set. Each constant carries an id, a display
 * name, a JQL operator and the name it has in change history. The static lookups scan the
 * constants in declaration order and return the first match or null. toJqlFragment builds a JQL
 * condition on the field from a raw value.
 */
package com.evbeno.jira.plugin.emailissue.action.config;

public enum IssueField {
    AFFECTED_VERSIONS("affectedVersion", "Affected Versions", "=", "Version"),
    ASSIGNEE("assignee", "Assignee", "="),
    ATTACHMENTS("Attachment", "Attachments", null),
    COMMENT("comment", "Comments", "~"),
    COMPONENTS("component", "Components", "=", "Component"),
    DESCRIPTION("description", "Description", "~"),
    DUEDATE("duedate", "Due Date", "="),
    ENVIRONMENT("environment", "Environment", "~"),
    FIX_VERSIONS("fixVersion", "Fix Versions", "=", "Fix Version"),
    ISSUEKEY("key", "Issue Key", "="),
    ISSUETYPE("issueType", "Issue Type", "="),
    LABELS("labels", "Labels", "=", "labels", true),
    ORIGINAL_ESTIMATE("originalEstimate", "Original Estimate", "=", "timeoriginalestimate"),
    PRIORITY("priority", "Priority", "="),
    PROJECT("project", "Project", "="),
    REPORTER("reporter", "Reporter", "="),
    SECURITY_LEVEL("securityLevel", "Security Level", null),
    STATUS("status", "Status", "="),
    SUMMARY("summary", "Summary", "~");

    private String id;
    private String name;
    private String jqlOperator;
    private String changelogFieldName;
    private boolean requiresExistingIssue = false;

    /**
     * When no change history name is given, the field id is used for it; for example, ASSIGNEE is
     * found by the name "assignee".
     */
    private IssueField(String id, String name, String jqlOperator) {
        this(id, name, jqlOperator, id);
    }

    private IssueField(String id, String name, String jqlOperator, String changelogFieldName) {
        this.id = id;
        this.name = name;
        this.jqlOperator = jqlOperator;
        this.changelogFieldName = changelogFieldName;
    }

    private IssueField(String id, String name, String jqlOperator, String changelogFieldName, boolean requiresExistingIssue) {
        this(id, name, jqlOperator, changelogFieldName);
        this.requiresExistingIssue = requiresExistingIssue;
    }


    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public boolean isRequiresExistingIssue() {
        return requiresExistingIssue;
    }

    /**
     * Matching is exact and case-sensitive; a null or unknown id returns null.
     */
    public static IssueField getById(String fieldId) {
        for (IssueField field : values()) {
            if (field.getId().equals(fieldId)) {
                return field;
            }
        }
        return null;
    }

    /**
     * Every constant has a non-null change history name, so for example "timeoriginalestimate"
     * finds ORIGINAL_ESTIMATE and "Fix Version" finds FIX_VERSIONS.
     */
    public static IssueField getByChangelogFieldName(String changelogName) {
        for (IssueField field : values()) {
            if (field.getChangelogFieldName() != null && field.getChangelogFieldName().equals(changelogName)) {
                return field;
            }
        }
        return null;
    }

    public String getJqlOperator() {
        return jqlOperator;
    }

    public String getChangelogFieldName() {
        return changelogFieldName;
    }

    /**
     * For "=" the value is quoted once: a"b becomes summary-style output like assignee = "a\"b".
     * For "~" it is quoted, escaped and quoted again, so a"b on SUMMARY becomes summary ~
     * "\"a\\\"b\"". String.valueOf turns a null value into the text null.
     */
    public String toJqlFragment(String value) {
        // If it has the ~ (CONTAINS operator) then the value must be quoted
        // and escaped quoting
        value = "~".equals(jqlOperator)? "\"" + escapeQuoted("\"" + escapeQuoted(value) + "\"") + "\"" :
                "\"" + escapeQuoted(value) + "\"";

        return String.format("%s %s %s", id, jqlOperator, value);
    }

    private static String escapeQuoted(String s) {
        return String.valueOf(s).replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
