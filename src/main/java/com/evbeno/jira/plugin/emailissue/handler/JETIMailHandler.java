/*
 * Empty marker interface with no methods to implement.
 */
package com.evbeno.jira.plugin.emailissue.handler;

public interface JETIMailHandler {
}
