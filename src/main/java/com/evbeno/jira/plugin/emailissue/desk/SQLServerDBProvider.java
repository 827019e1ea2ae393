/*
 * Builds SELECT * statements against AO_54307E_ tables, qualified with a schema when one is given
 * at construction, using unquoted column names. Boolean columns are read as 1 or true.
 */
package com.evbeno.jira.plugin.emailissue.desk;

import java.text.MessageFormat;

import org.apache.commons.lang3.StringUtils;

public class SQLServerDBProvider implements DeskDBProvider {

	private final String SELECT;

	public SQLServerDBProvider(String schema) {
		// A blank or null schema leaves the table unqualified, as in select * from
		// AO_54307E_SERVICEDESK. A schema "dbo" gives dbo.AO_54307E_SERVICEDESK.
		SELECT = StringUtils.isBlank(schema)
				? "select {0} from AO_54307E_{1} where {2}"
				: "select {0} from " + schema + ".AO_54307E_{1} where {2}";
	}

	@Override
	public String getSelectPortalKey(Long projectId) {
		return MessageFormat.format(SELECT, "*", "VIEWPORT", "PROJECT_ID = " + projectId);
	}

	@Override
	public String getSelectCustomerRequestTypeKey(String issueTypeId, String portalId) {
		// Both ids are concatenated as given, so issue type "10001" and portal "3" give where
		// ISSUE_TYPE_ID = 10001 AND VIEWPORT_ID = 3.
		return MessageFormat.format(SELECT, "*", "VIEWPORTFORM",
				"ISSUE_TYPE_ID = " + issueTypeId + " AND VIEWPORT_ID = " + portalId);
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
		return value != null && ("1".equalsIgnoreCase(value) || Boolean.valueOf(value));
	}

}
