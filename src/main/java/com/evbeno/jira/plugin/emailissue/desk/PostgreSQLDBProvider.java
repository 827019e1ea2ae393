/*
 * Builds SELECT * statements against AO_54307E_ tables in a schema fixed at construction. Table
 * and column names are double-quoted, so their uppercase spelling is matched exactly. Boolean
 * columns count as true when their text starts with "t".
 */
package com.evbeno.jira.plugin.emailissue.desk;

import java.text.MessageFormat;

import org.apache.commons.lang3.StringUtils;

public class PostgreSQLDBProvider implements DeskDBProvider {

	private final String SELECT;

	public PostgreSQLDBProvider(String schema) {
		// A blank or null schema falls back to public. With schema "jira", the table part becomes
		// jira."AO_54307E_VIEWPORT" for the portal query.
		SELECT = StringUtils.isBlank(schema)
				? "SELECT {0} FROM public.\"AO_54307E_{1}\" WHERE {2}"
				: "SELECT {0} FROM " + schema + ".\"AO_54307E_{1}\" WHERE {2}";
	}

	@Override
	public String getSelectPortalKey(Long projectId) {
		// Produces, for project 5 with a blank schema: SELECT * FROM public."AO_54307E_VIEWPORT"
		// WHERE "PROJECT_ID" = 5.
		return MessageFormat.format(SELECT, "*", "VIEWPORT", "\"PROJECT_ID\" = " + projectId);
	}

	@Override
	public String getSelectCustomerRequestTypeKey(String issueTypeId, String portalId) {
		return MessageFormat.format(SELECT, "*", "VIEWPORTFORM",
				"\"ISSUE_TYPE_ID\" = " + issueTypeId + " AND \"VIEWPORT_ID\" = " + portalId);
	}

	@Override
	public String getSelectServiceDeskDetails(Long projectId) {
		return MessageFormat.format(SELECT, "*", "SERVICEDESK", "\"PROJECT_ID\" = " + projectId);
	}

	@Override
	public String getSelectParticipantSettings(Long deskId) {
		return MessageFormat.format(SELECT, "*", "PARTICIPANTSETTINGS", "\"SERVICE_DESK_ID\" = " + deskId);
	}

	@Override
	public boolean booleanValueOf(String value) {
		// Case-sensitive prefix test: "t" and "true" give true, while "TRUE", "1", "f" and null
		// give false.
		return value != null && value.startsWith("t");
	}

}
