/*
 * Produces the same SELECT * statements as the default provider: unqualified AO_54307E_ tables and
 * unquoted columns, with ids concatenated into the where clause. Boolean columns are read as 1 or
 * true.
 */
package com.evbeno.jira.plugin.emailissue.desk;

import java.text.MessageFormat;

public class MySQLDBProvider implements DeskDBProvider {

	/**
	 * {0} columns, {1} table suffix, {2} where clause; a pre-built String clause keeps
	 * MessageFormat from adding grouping separators to ids.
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
		// "1", "True" and "true" give true; "0" and null give false.
		return value != null && ( "1".equalsIgnoreCase(value) || Boolean.valueOf(value));
	}


}
