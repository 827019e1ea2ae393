/*
 * Lists the built-in email themes, each naming one Velocity template file, a display label and a
 * flag marking it as a Service Desk theme. The same file name is looked up under separate subject,
 * html and text folders, so one name supplies all three parts of a message. Each getter call goes
 * through FileUtils.readFile.
 */
package com.evbeno.jira.plugin.emailissue.template;

import com.evbeno.jira.plugin.emailissue.util.FileUtils;

public enum EmailTemplateTheme {
    
    /**
     * DEFAULT shares all-details.vm with ALL_DETAILS, so the two read the same files and differ
     * only in their label.
     */
    DEFAULT("all-details.vm", "Default", false),

    ALL_DETAILS("all-details.vm", "All Details", false),
    ISSUE_COMMENTED("issue-commented.vm", "Issue Commented", false),
    ISSUE_MODIFIED("issue-modified.vm", "Issue Modified", false),
    WORK_LOGGED("work-logged.vm", "Work Logged", false),

    SD_WELCOME("sd-welcome.vm", "Service Desk Customer Invitation", true),
    SD_ACKNOWLEDGE("sd-acknowledge.vm", "Service Desk Auto Acknowledge", true),
    SD_PARTICIPANT_ADDED("sd-participant-added.vm", "Service Desk Request Participant Added Notification", true),
    SD_REQUEST_CREATED("sd-request-created.vm", "Service Desk Request Created", true),
    SD_REQUEST_UPDATED("sd-request-updated.vm", "Service Desk Request Updated", true),
    SD_REQUEST_RESOLVED("sd-request-resolved.vm", "Service Desk Request Resolved", true),
    SD_REQUEST_REOPENED("sd-request-reopened.vm", "Service Desk Request Reopened", true),
    SD_REQUEST_COMMENTED("sd-request-commented.vm", "Service Desk Request Commented", true),
    
    EMPTY("empty.vm", "Empty", true);
    
    private String themeFile;
    private String category;
    private boolean serviceDeskTheme;
    
    EmailTemplateTheme(String themeFile, String category, boolean serviceDeskTheme) {
        this.category = category;
        this.themeFile = themeFile;
        this.serviceDeskTheme = serviceDeskTheme;
    } 
    
    public static EmailTemplateTheme defaultTheme() {
        return DEFAULT;
    }
    
    public String getSubject() {
        return FileUtils.readFile("templates/themes/subject/" + themeFile);
    }
    
    public String getHtmlBody() {
        return FileUtils.readFile("templates/themes/html/" + themeFile);
    }
    
    public String getTextBody() {
        return FileUtils.readFile("templates/themes/text/" + themeFile);
    }

    public String getCategory() {
        return category;
    }

    public boolean isServiceDeskTheme() {
        return serviceDeskTheme;
    }
    
    /**
     * Falls back to defaultValue when name matches no constant (IllegalArgumentException) or is
     * null (NullPointerException). Matching is case-sensitive: valueOf("SD_WELCOME", DEFAULT)
     * gives SD_WELCOME, but valueOf("sd_welcome", DEFAULT) gives DEFAULT.
     */
    public static EmailTemplateTheme valueOf(String name, EmailTemplateTheme defaultValue) {
        try {
            return valueOf(name);
        } catch (IllegalArgumentException | NullPointerException e) {
            return defaultValue;
        }
    }
}
