package com.evbeno.jira.plugin.emailissue.desk;

/**
 * A field that a request type hides on the customer portal. Nothing in the plug-in reads its
 * details yet, so it carries none.
 */
public class HiddenPortalField {
}
