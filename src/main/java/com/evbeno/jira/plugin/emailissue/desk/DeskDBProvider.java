/*
 * Supplies the SQL text for desk table lookups and the rule for reading boolean column values, per
 * database dialect.
 */
package com.evbeno.jira.plugin.emailissue.desk;

public interface DeskDBProvider {
	String getSelectPortalKey(Long projectId);

	String getSelectCustomerRequestTypeKey(String issueTypeId, String portalId);

	String getSelectServiceDeskDetails(Long projectId);

	String getSelectParticipantSettings(Long deskId);

	boolean booleanValueOf(String value);
}
