/*
 * Contract for turning an email definition's recipient fields into addresses and users, and for
 * classifying and looking up single names. PopupGroupPickerSupport relies on isEmailAddress,
 * isExtendedEmailAddress, isUser and isGroup to decide which typed tokens are group names.
 */
package com.evbeno.jira.plugin.emailissue.action;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface UserResolver {

	Set<String> getRecipients(EmailDefinition emailDefinition);
	
	/**
	 * The Authorized variants also receive a RecipientFilterChain, the object that applies the
	 * configured filters and counts what they reject.
	 */
	Set<String> getAuthorizedRecipients(EmailDefinition emailDefinition, RecipientFilterChain filterChain);
	
	Set<String> getCopyRecipients(EmailDefinition emailDefinition);
	
	Set<String> getAuthorizedCopyRecipients(EmailDefinition emailDefinition, RecipientFilterChain filterChain);

	Set<String> getBlindCopyRecipients(EmailDefinition emailDefinition);
	
	Set<String> getAuthorizedBlindCopyRecipients(EmailDefinition emailDefinition, RecipientFilterChain filterChain);
	
	Set<ApplicationUser> getUsers(EmailDefinition emailDefinition);
	
	Set<String> getUnresolvables(String input);

	/**
	 * Overload that takes the To, Cc and Bcc text and the three picker lists as separate
	 * arguments, alongside the definition.
	 */
	Set<String> getExternalRecipients(EmailDefinition emailDefinition, String emailIssueTo, String emailIssueCc, String emailIssueBcc, List<Recipient> tos, List<Recipient> copytos, List<Recipient> blindcopytos);

	Set<String> getExternalRecipients(EmailDefinition emailDefinition);

	boolean isUser(String name);

	boolean isEmailAddress(String text);

	boolean isExtendedEmailAddress(String text);

	String getEmailAddressFromExtendedAddress(String extendedEmailAddress);

	boolean isGroup(String name);

	ApplicationUser getFirstUserForEmailAddress(String emailAddress);

	ApplicationUser getFirstApplicationUserForEmailAddress(String emailAddress);

	ApplicationUser getFirstApplicationUserForFullName(String fullName);

	/**
	 * Splits one recipient field into users and non-user strings. Each method gets both the picker
	 * list and the typed text, plus the filter chain.
	 */
	Set<ApplicationUser> getAuthorizedUserRecipients(EmailDefinition emailDefinition, List<Recipient> recipientObjects, String recipientString, RecipientFilterChain filterChain);

	Set<String> getAuthorizedNonUserRecipients(EmailDefinition emailDefinition, List<Recipient> recipientObjects, String recipientString, RecipientFilterChain filterChain);

	Set<ApplicationUser> getUsersByEmail(String email);

	Collection<Group> getAllUserGroups();

	ApplicationUser getFirstAdminUser();
	
}
