/*
 * Lists the parts of an email, each with a display label.
 */
package com.evbeno.jira.plugin.emailissue.action.config;

public enum EmailField {

    SUBJECT("Subject"),
    BODY("Body"),
    RECIPIENTS("Recipient Email Addresses"),
    SENDER("Sender Email Address"),
    SENDER_NAME("Sender Name"),
    HEADER("Header");

    private String name;

    EmailField(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Matches constant names, not labels: valueOf("BODY", SUBJECT) gives BODY, while "Body" or
     * null gives SUBJECT.
     */
    public static EmailField valueOf(String name, EmailField defaultValue) {
        try {
            return valueOf(name);
        } catch (Exception e) {
            return defaultValue;
        }
    }

}
