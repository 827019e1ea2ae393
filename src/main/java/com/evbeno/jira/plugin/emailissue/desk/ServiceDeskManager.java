package com.evbeno.jira.plugin.emailissue.desk;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

/**
 * The interface to the Service Desk plugin.
 */
public interface ServiceDeskManager {
	/**
	 * These are the entity names and property keys for the service desk's comment and issue
	 * properties. Implementations and callers must use exactly these strings.
	 */
	String SD_COMMENT_ENTITY_NAME_2 = "CommentProperty";
	String SD_COMMENT_ENTITY_NAME = "sd.comment.property";
	/**
	 * This key sits under the comment entities above and holds the public or internal setting of a
	 * comment.
	 */
	String SD_COMMENT_INTERNAL_PROPERTY_KEY = "sd.public.comment";
	String SD_ISSUE_ENTITY_NAME = "IssueProperty";
	/**
	 * This key is under the issue entity and holds a request's channel type.
	 */
	String SD_ISSUE_CHANNEL_TYPE_PROPERTY_KEY = "request.channel.type";

	/**
	 * Checks whether an Service Desk add-on exists.
	 * 
	 * @return true if Service Desk is installed, false otherwise
	 */
	boolean isServiceDeskAddOnEnabled();

	/**
	 * Checks whether a project is a Service Desk.
	 * 
	 * @param projectId ID of the project
	 * @return true if it is a Service Desk project, false otherwise
	 */
	boolean isServiceDeskProject(Long projectId);

	/**
	 * Get the Customer Portal request type for an issue.
	 * 
	 * @param issue the request
	 * @return the id of the request type.
	 */
	String getCustomerRequestTypeForIssue(Issue issue);

	/**
	 * Get the Customer Portal request types for an issue.
	 * 
	 * @param issue
	 */
	Collection<CustomerRequestType> getCustomerRequestTypesForIssue(Issue issue);

	/**
	 * Get the customer portals for a project and issue type.
	 * 
	 * @param projectId
	 * @param issueTypeId
	 * @return the portals accepting the issue type for a project.
	 */
	Collection<CustomerRequestType> getCustomerRequestTypes(long projectId, String issueTypeId);

	/**
	 * Check whether the user has access to the customer portal of a project.
	 * 
	 * @param user
	 * @param project
	 * @return true if the user can view the project.
	 */
	boolean userHasPortalAccess(ApplicationUser user, Project project, ServiceDeskDetails sd);

	/**
	 * Get the details for a Service Desk project.
	 * 
	 * @param projectId
	 * @return a detailed domain object.
	 */
	ServiceDeskDetails getServiceDeskDetails(Long projectId);

	/**
	 * Create a new Service Desk customer given a project and service desk.
	 * 
	 * @param emailAddress
	 * @param projectId
	 * @param serviceDeskId
	 * @return the new Service Desk customer.
	 */
	ApplicationUser createNewCustomer(String emailAddress, Long projectId, Long serviceDeskId);

	/**
	 * Add particpants to a request given a service desk definition.
	 *
	 * @param issue
	 * @param sd
	 * @param participants
	 * @param currentSdUser
	 * @param reporterId
	 * @return the added participants
	 */
	Collection<ApplicationUser> addParticipantsInIssue(MutableIssue issue, ServiceDeskDetails sd,
			Collection<String> participants, ApplicationUser currentSdUser, Long reporterId);

	/**
	 * Send an email to the new participants for a request given an service desk.
	 * 
	 * @param issue
	 * @param sd
	 * @param participants
	 * @param currentSdUser
	 * @param reporterId
	 * 
	 */
	void sendParticipantAddedEmail(Issue issue, ServiceDeskDetails sd, Collection<ApplicationUser> participants,
			ApplicationUser currentSdUser, Long reporterId);

	/**
	 * Answer true if a comment is internal.
	 *
	 * @param comment
	 */
	boolean isInternalComment(Comment comment);

	/**
	 * Update a comment as internal or public.
	 *
	 * @param comment
	 * @param currentSdUser
	 * @param internal
	 */
	void makeCommentInternalOrPublic(Comment comment, ApplicationUser currentSdUser, boolean internal);

	/**
	 * Check if the user can be treated as an agent.
	 * 
	 * @param currentSdUser the user interacting with the email interface.
	 * @param project the project of the issue
	 * @return true if the user is an agent on the project.
	 */
	boolean isUserAgent(ApplicationUser currentSdUser, Project project);

	/**
	 * Check if the user is a collaborator on a project.
	 * 
	 * @param currentSdUser the user interacting with the email interface.
	 * @param project the project of the issue
	 * @return true if the agent is a collaborator on the project.
	 */
	boolean isUserCollaborator(ApplicationUser currentSdUser, Project project);

	/**
	 * Sets the channel type on an issue to email.
	 * 
	 * @param newIssue the created issue for the request
	 * @param emailAuthor the remote user supplying the message
	 */
	void setChannelType(Issue newIssue, ApplicationUser emailAuthor);

	/**
	 * Get the deep link to a service desk customer portal.
	 * 
	 * @param serviceDeskDetails service desk settings from AO service desk plugin
	 */
	String getLinkToCustomerPortal(ServiceDeskDetails serviceDeskDetails);

	/**
	 * Get the deep link to an issue via the customer portal.
	 * 
	 * @param issue
	 * @param serviceDeskDetails service desk settings from AO service desk plugin
	 */
	String getLinkToIssueInCustomerPortal(ServiceDeskDetails serviceDeskDetails, Issue issue);

	/**
	 * Is the user a participant and is it enabled in the service desk.
	 * 
	 * @param user
	 * @param issue
	 * @param sd
	 */
	boolean isUserParticipantAndParticipantsEnabled(ApplicationUser user, Issue issue, ServiceDeskDetails sd);

	/**
	 * Is the user a customer or reporter.
	 * 
	 * @param user
	 * @param issue
	 * @param sd
	 */
	boolean isUserCustomerAndReporter(ApplicationUser user, Issue issue, ServiceDeskDetails sd);

	/**
	 * Is the request shared with the user.
	 * 
	 * @param user
	 * @param issue
	 * @param sd
	 */
	boolean isRequestSharedWithUserInCustomerPortal(ApplicationUser user, Issue issue, ServiceDeskDetails sd);

	/**
	 * Get the hidden fields when displaying the customer portal.
	 * 
	 * @param customReuqestType request type with context and hidden fields.
	 * @return the fields that are hidden.
	 */
	Collection<HiddenPortalField> getHiddenFieldsFromPortal(CustomerRequestType customReuqestType);
}
