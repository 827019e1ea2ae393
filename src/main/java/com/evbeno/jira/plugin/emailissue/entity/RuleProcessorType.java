/*
 * Two values stored as a notification template's rule processor type.
 */
package com.evbeno.jira.plugin.emailissue.entity;

public enum RuleProcessorType {
    PROCESS_FIRST_MATCHING,
    PROCESS_ALL_MATCHING
}
