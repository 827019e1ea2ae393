package com.evbeno.jira.plugin.emailissue.data;

/**
 * Shared email definition methods.
 */
public interface EmailParameters {
}
