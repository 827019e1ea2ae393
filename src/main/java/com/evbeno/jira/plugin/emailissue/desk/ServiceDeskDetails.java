package com.evbeno.jira.plugin.emailissue.desk;

/**
 * The settings of one Service Desk project as read from the Service Desk tables: the desk, its
 * customer portal and its participant settings.
 */
public class ServiceDeskDetails {

	private final Long id;
	private final Long projectId;
	private final Long portalId;
	private final String portalKey;
	private final boolean openCustomerAccess;
	private final boolean openForPublicSignup;
	private final boolean participantsEnabled;

	public ServiceDeskDetails(Long id, Long projectId, Long portalId, String portalKey, boolean openCustomerAccess,
			boolean openForPublicSignup, boolean participantsEnabled) {
		this.id = id;
		this.projectId = projectId;
		this.portalId = portalId;
		this.portalKey = portalKey;
		this.openCustomerAccess = openCustomerAccess;
		this.openForPublicSignup = openForPublicSignup;
		this.participantsEnabled = participantsEnabled;
	}

	/**
	 * The id of the service desk, not of the project.
	 */
	public Long getId() {
		return id;
	}

	public Long getProjectId() {
		return projectId;
	}

	/**
	 * Null when the project has no customer portal.
	 */
	public Long getPortalId() {
		return portalId;
	}

	public String getPortalKey() {
		return portalKey;
	}

	/**
	 * True when any logged-in user may raise requests on the portal.
	 */
	public boolean isOpenCustomerAccess() {
		return openCustomerAccess;
	}

	/**
	 * True when people may sign up as customers themselves, so an unknown sender may be made a
	 * customer.
	 */
	public boolean isOpenForPublicSignup() {
		return openForPublicSignup;
	}

	/**
	 * True when requests may be shared with participants.
	 */
	public boolean isParticipantsEnabled() {
		return participantsEnabled;
	}

	@Override
	public String toString() {
		return "ServiceDeskDetails[id=" + id + ", projectId=" + projectId + ", portalId=" + portalId + ", portalKey="
				+ portalKey + ", openCustomerAccess=" + openCustomerAccess + ", openForPublicSignup="
				+ openForPublicSignup + ", participantsEnabled=" + participantsEnabled + "]";
	}
}
