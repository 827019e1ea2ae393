/*
 * Builds SELECT * statements for a portal, a request type, desk details and participant settings.
 * It fills a template with the table suffix after the AO_54307E_ prefix and an unquoted where
 * clause, and reads boolean columns stored as 1 or true.
 */
package com.evbeno.jira.plugin.emailissue.desk;

import java.text.MessageFormat;

public class DefaultDBProvider implements DeskDBProvider {

	/**
	 * {0} is the column list, {1} the table suffix and {2} the where clause. Each where clause is
	 * concatenated into a String first, so MessageFormat inserts the id as is, with no number
	 * grouping such as "10,100".
	 */
	private static final String SELECT = "select {0} from AO_54307E_{1} where {2}";

	@Override
	public String getSelectPortalKey(Long projectId) {
		return MessageFormat.format(SELECT, "*", "VIEWPORT", "PROJECT_ID = " + projectId);
	}

	@Override
	public String getSelectCustomerRequestTypeKey(String issueTypeId, String portalId) {
		return MessageFormat.format(SELECT, "*", "VIEWPORTFORM", "ISSUE_TYPE_ID = " + issueTypeId
				+ " AND VIEWPORT_ID = " + portalId);
	}

	@Override
	public String getSelectServiceDeskDetails(Long projectId) {
		return MessageFormat.format(SELECT, "*", "SERVICEDESK", "PROJECT_ID = " + projectId);
	}

	@Override
	public String getSelectParticipantSettings(Long deskId) {
		return MessageFormat.format(SELECT, "*", "PARTICIPANTSETTINGS", "SERVICE_DESK_ID = " + deskId);
	}

	@Override
	public boolean booleanValueOf(String value) {
		// "1", "true" and "TRUE" give true; "0", "yes" and null give false.
		return value != null && ( "1".equalsIgnoreCase(value) || Boolean.valueOf(value));
	}


}
