package com.evbeno.jira.plugin.emailissue.action;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.group.search.GroupPickerSearchService;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.CalculatedCFType;
import com.atlassian.jira.issue.customfields.impl.MultiGroupCFType;
import com.atlassian.jira.issue.customfields.impl.MultiSelectCFType;
import com.atlassian.jira.issue.customfields.impl.MultiUserCFType;
import com.atlassian.jira.issue.customfields.impl.RenderableTextCFType;
import com.atlassian.jira.issue.customfields.impl.SelectCFType;
import com.atlassian.jira.issue.customfields.impl.UserCFType;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.watchers.WatcherManager;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleActors;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.evbeno.jira.plugin.emailissue.config.ConfigurationManager;
import com.evbeno.jira.plugin.emailissue.operation.PermissionChecker;
import com.evbeno.jira.plugin.emailissue.util.CustomFieldUtil;
import com.evbeno.jira.plugin.emailissue.util.ObjectFactory;
import com.evbeno.jira.plugin.emailissue.util.UserCompatibilityHelper;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class UserResolverImpl implements UserResolver {

    public static final String EMAIL_REGEXP = "[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?\\.)+[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?";

    private WatcherManager watcherManager;
    private CustomFieldManager customFieldManager;
    private ProjectRoleManager projectRoleManager;
    private GroupManager groupManager;
    private final UserManager userManager;
    private final ConfigurationManager configurationManager;
    private final PermissionManager permissionManager;
    private final PermissionChecker permissionChecker;
    private final UserSearchService userSearchService;
    private final GroupPickerSearchService groupPickerSearchService;
    private final GlobalPermissionManager globalPermissionManager;

    /**
     * Only the watcher, custom-field and project-role managers are checked for null; the other
     * collaborators are stored as given.
     */
    public UserResolverImpl(PermissionManager permissionManager, WatcherManager watcherManager,
    		CustomFieldManager customFieldManager, ProjectRoleManager projectRoleManager, GroupManager groupManager,
    		UserManager userManager, ConfigurationManager configurationManager, PermissionChecker permissionChecker,
    		UserSearchService userSearchService, GroupPickerSearchService groupPickerSearchService, GlobalPermissionManager globalPermissionManager) {

    	this.permissionChecker = permissionChecker;
        this.userSearchService = userSearchService;
        this.groupPickerSearchService = groupPickerSearchService;
        this.globalPermissionManager = globalPermissionManager;

        if (watcherManager == null) {
            throw new IllegalArgumentException("WatcherManager must not be null");
        }
        if (customFieldManager == null) {
            throw new IllegalArgumentException("CustomFieldManager must not be null");
        }
        if (projectRoleManager == null) {
            throw new IllegalArgumentException("ProjectRoleManager must not be null");
        }

        this.watcherManager = watcherManager;
        this.customFieldManager = customFieldManager;
        this.projectRoleManager = projectRoleManager;
        this.groupManager = groupManager;
        this.userManager = userManager;
        this.configurationManager = configurationManager;
        this.permissionManager = permissionManager;
    }

    /**
     * @see com.evbeno.jira.plugin.emailissue.action.UserResolver#getRecipients(com.evbeno.jira.plugin.emailissue.action.EmailDefinition)
     */
    public Set<String> getRecipients(EmailDefinition emailDefinition) {
        Set<String> emailAddresses = getAllEmailAddresses(emailDefinition, emailDefinition.getRecipientObjects(), emailDefinition.getEmailIssueTo());
        return emailAddresses;
    }

    /**
     * @see com.evbeno.jira.plugin.emailissue.action.UserResolver#getAuthorizedRecipients(com.evbeno.jira.plugin.emailissue.action.EmailDefinition, com.evbeno.jira.plugin.emailissue.action.RecipientFilterChain)
     */
    public Set<String> getAuthorizedRecipients(EmailDefinition emailDefinition, RecipientFilterChain filter) {
        return getAuthorizedEmailAddresses(emailDefinition, emailDefinition.getRecipientObjects(), emailDefinition.getEmailIssueTo(), filter);
    }

    /**
     * @see com.evbeno.jira.plugin.emailissue.action.UserResolver#getCopyRecipients(com.evbeno.jira.plugin.emailissue.action.EmailDefinition)
     */
    public Set<String> getCopyRecipients(EmailDefinition emailDefinition) {
        Set<String> emailAddresses = getAllEmailAddresses(emailDefinition, emailDefinition.getCopyrecipientObjects(), emailDefinition.getEmailIssueCc());
        return emailAddresses;
    }

    /**
     * @see com.evbeno.jira.plugin.emailissue.action.UserResolver#getAuthorizedCopyRecipients(com.evbeno.jira.plugin.emailissue.action.EmailDefinition, com.evbeno.jira.plugin.emailissue.action.RecipientFilterChain)
     */
    public Set<String> getAuthorizedCopyRecipients(EmailDefinition emailDefinition, RecipientFilterChain filter) {
        return getAuthorizedEmailAddresses(emailDefinition, emailDefinition.getCopyrecipientObjects(), emailDefinition.getEmailIssueCc(), filter);
    }

    /**
     * @see com.evbeno.jira.plugin.emailissue.action.UserResolver#getBlindCopyRecipients(com.evbeno.jira.plugin.emailissue.action.EmailDefinition)
     */
    public Set<String> getBlindCopyRecipients(EmailDefinition emailDefinition) {
        Set<String> emailAddresses = getAllEmailAddresses(emailDefinition, emailDefinition.getBlindCopyrecipientObjects(), emailDefinition.getEmailIssueBcc());
        return emailAddresses;
    }

    /**
     * @see com.evbeno.jira.plugin.emailissue.action.UserResolver#getAuthorizedBlindCopyRecipients(com.evbeno.jira.plugin.emailissue.action.EmailDefinition, com.evbeno.jira.plugin.emailissue.action.RecipientFilterChain)
     */
    public Set<String> getAuthorizedBlindCopyRecipients(EmailDefinition emailDefinition, RecipientFilterChain filter) {
        return getAuthorizedEmailAddresses(emailDefinition, emailDefinition.getBlindCopyrecipientObjects(), emailDefinition.getEmailIssueBcc(), filter);
    }

    /**
     * @see com.evbeno.jira.plugin.emailissue.action.UserResolver#getUsers(com.evbeno.jira.plugin.emailissue.action.EmailDefinition)
     */
    public Set<ApplicationUser> getUsers(EmailDefinition emailDefinition) {
        // Only the To and Cc recipients are gathered; blind-copy recipients are not included.
        Set<ApplicationUser> users = new HashSet<ApplicationUser>();
        addJiraUsers(emailDefinition.getEmailIssueTo(), users);
        addJiraUsers(emailDefinition.getEmailIssueCc(), users);
        users.addAll(resolveUsers(emailDefinition, emailDefinition.getRecipientObjects()));
        users.addAll(resolveUsers(emailDefinition, emailDefinition.getCopyrecipientObjects()));
        return users;
    }

    /**
     * @see com.evbeno.jira.plugin.emailissue.action.UserResolver#getAllUserGroups()
     */
    public Collection<Group> getAllUserGroups() {
        return groupManager.getAllGroups();
    }

    /**
     * Returns a set of email addresses, filtered by a given RecipientFilterChain, which will
     * be used to check each email address for whether it conforms to the rules.
     * <p>
     * The rules are checked for each email address found after having
     * searched through all the recipientObjects property of the EmailDefinition and
     * perform a lookup of the email addresses and user names in the
     * token-String, which contains email-addresses and user-names,
     * separated by commas, semicolons or spaces.
     *
     * @param emailDefinition the EmailDefinition which holds the recipientObjects property
     * @param recipientObjects a list of recipientObjects selected in the View
     * @param filter a RecipientFilterChain, which will be checked for all recipients before being added to the result
     * @return a Set of email addresses
     */
    protected Set<String> getAuthorizedEmailAddresses(EmailDefinition emailDefinition, List<Recipient> recipientObjects, String recipients, RecipientFilterChain filter) {
        // User addresses are checked only through acceptsUser and the visibility rule, not through
        // acceptsEmailAddress. They are added even when external recipients are switched off.
        Set<ApplicationUser> users = getAuthorizedUserRecipients(emailDefinition, recipientObjects, recipients, filter);
        Set<String> emails = getAuthorizedNonUserRecipients(emailDefinition, recipientObjects, recipients, filter);
        for (ApplicationUser user : users) {
            emails.add(user.getEmailAddress());
        }
        return emails;
    }

    /**
     * Returns a set of ApplicationUser objects, filtered by a given RecipientFilterChain, which will
     * be used to check each ApplicationUser for whether it conforms to the rules.
     * <p>
     * The rules are checked for each user found after having
     * searched through all the recipientObjects property of the EmailDefinition and
     * perform a lookup of the email addresses and user names in the
     * token-String, which contains email-addresses and user-names,
     * separated by commas, semicolons or spaces.
     *
     * @param emailDefinition the EmailDefinition which holds the recipientObjects property
     * @param recipientObjects a list of recipientObjects selected in the View
     * @param filter a RecipientFilterChain, which will be checked for all recipients before being added to the result
     * @return a Set of users
     */
    public Set<ApplicationUser> getAuthorizedUserRecipients(EmailDefinition emailDefinition, List<Recipient> recipientObjects, String recipients, RecipientFilterChain filter) {
        Set<ApplicationUser> users = resolveUsers(emailDefinition, recipientObjects);
        addJiraUsers(recipients, users);
        if (filter != null) {
            for (Iterator<ApplicationUser> it = users.iterator(); it.hasNext();) {
                ApplicationUser user = it.next();
                if (!filter.acceptsUser(user)) {
                    it.remove();
                }
            }
        }

        // if hiding project-users from non-browseable users
        if (configurationManager.getGlobalConfiguration().getProjectUserRecipients() == 1) {
            for (Iterator<ApplicationUser> it = users.iterator(); it.hasNext();) {
                ApplicationUser user = it.next();
                if (!permissionChecker.isAllowedToViewIssue(user, emailDefinition.getIssueObject())) {
                    it.remove();
                }
            }
        }
        return users;
    }

    /**
     * Returns a set of String objects (email-addresses not belonging to any user), filtered by a given
     * RecipientFilterChain, which will be used to check each email-address for whether it conforms to the rules.
     * <p>
     * The rules are checked for each email address found after having
     * searched through all the recipientObjects property of the EmailDefinition and
     * perform a lookup of the email addresses in the
     * token-String, which contains email-addresses and user-names,
     * separated by commas, semicolons or spaces.
     *
     * @param emailDefinition the EmailDefinition which holds the recipientObjects property
     * @param recipientObjects a list of recipientObjects selected in the View
     * @param filter a RecipientFilterChain, which will be checked for all recipients before being added to the result
     * @return a Set of email addresses
     */
    public Set<String> getAuthorizedNonUserRecipients(EmailDefinition emailDefinition, List<Recipient> recipientObjects, String recipients, RecipientFilterChain filter) {
        Set<String> emails = new HashSet<String>();

        // External recipients are collected only when the global setting is not 1. When it is 1,
        // the result is always empty and the definition's flag is left untouched.
        if (configurationManager.getGlobalConfiguration().getExternalRecipients() != 1) {
            emails.addAll(resolveNonUserEmailAddresses(emailDefinition, recipientObjects));
            emails.addAll(getExternalRecipients(recipients));
            if (filter != null) {
                for (Iterator<String> it = emails.iterator(); it.hasNext();) {
                    if (!filter.acceptsEmailAddress(it.next())) {
                        it.remove();
                    }
                }
            }
            // The flag is only ever raised here, never cleared. Once a call finds an external
            // address, it stays set for later calls on the same definition.
            emailDefinition.setHasExternalRecipients(emailDefinition.isHasExternalRecipients() || !emails.isEmpty());
        }
        return emails;
    }

    /**
     * Primary method for converting EmailDefinition objects into a list of String objects containing email addresses.
     *
     * @param emailDefinition the definition of the email to be sent
     * @param recipientObjects the List of recipients which have been retrieved for this particular email definition
     * @return a Set of email addresses
     */
    protected Set<String> getAllEmailAddresses(EmailDefinition emailDefinition, List<Recipient> recipientObjects, String recipients) {
        // Unlike the authorized variants, no filter, visibility check or external-recipient
        // setting is applied here.
        Set<ApplicationUser> users = resolveUsers(emailDefinition, recipientObjects);
        addJiraUsers(recipients, users);

        Set<String> emails = new HashSet<String>();
        emails.addAll(resolveNonUserEmailAddresses(emailDefinition, recipientObjects));
        emails.addAll(getExternalRecipients(recipients));
        for (ApplicationUser user : users) {
            emails.add(user.getEmailAddress());
        }
        return emails;
    }

    /**
     * Null users, such as an unassigned issue's assignee, are skipped so the set never contains
     * null.
     */
    protected void addUser(Collection<ApplicationUser> users, ApplicationUser user) {
        if (user != null) {
            users.add(user);
        }
    }

    /**
     * Resolve users for the given list of recipients.
     */
    protected Set<ApplicationUser> resolveUsers(EmailDefinition emailDefinition, List<Recipient> recipients) {
        Set<ApplicationUser> users = new HashSet<ApplicationUser>();

        if (recipients != null) {
            for (Iterator<Recipient> it = recipients.iterator(); it.hasNext();) {
                Recipient r = it.next();
                switch(r.getType()) {
                    case USER:
                        addUser(users, userManager.getUserByName(r.getId()));
                        break;
                    case OTHER_USER:
                        // These checks are exclusive, so only the first flag that is set on a
                        // recipient is used.
                        if (r.isMe()) {
                            addUser(users, emailDefinition.getRemoteUser());
                        } else if (r.isReporter()) {
                            addUser (users, emailDefinition.getIssueObject().getReporter());
                        } else if (r.isAssignee()) {
                            addUser(users, emailDefinition.getIssueObject().getAssignee());
                        } else if (r.isWatchers()) {
                            // Watchers are requested with the definition's locale.
                            users.addAll(watcherManager.getWatchers(emailDefinition.getIssueObject(),
                                    emailDefinition.getI18n().getLocale()));
                        } else if (r.isProjectLead()) {
                            addUser(users, emailDefinition.getIssueObject().getProjectObject().getProjectLead());
                        } else if (r.isComponentLead()) {
                            // Components without a lead are skipped.
                            for (ProjectComponent component : emailDefinition.getIssueObject().getComponents()) {
                                if (component.getComponentLead() != null) {
                                    addUser(users, component.getComponentLead());
                                }
                            }
                        }
                        break;
                    case ROLE:
                        // The id must be a numeric role id; a non-numeric id throws
                        // NumberFormatException and aborts the whole resolution. Role members are
                        // taken from the issue's project.
                        ProjectRole projectRole = projectRoleManager.getProjectRole(Long.valueOf(Long.parseLong(r.getId())));
                        addUsersFromRole(projectRole, users, emailDefinition.getIssueObject().getProjectObject());
                        break;
                    case GROUP:
                        Group group = groupManager.getGroup(r.getId());
                        addUsersFromGroup(group, users);
                        break;
                    // FIELD recipients are also handled by resolveNonUserEmailAddresses. This
                    // method collects the users in the field, and that one collects plain
                    // addresses.
                    case FIELD:
                        addJiraUsersFromCustomField(r.getId(), emailDefinition.getIssueObject(), users);

                }
            }
        }
        return users;
    }

    /**
     * Resolve external recipients for the given list of recipients.
     *
     * Note that this method needs only to resolve recipients
     * <ul>
     * <li>FIELD</li>
     * <li>EMAIL</li>
     * </ul>
     */
    protected Set<String> resolveNonUserEmailAddresses(EmailDefinition emailDefinition, List<Recipient> recipients) {
        Set<String> emailAddresses = new HashSet<String>();

        if (recipients != null) {
            for (Iterator<Recipient> it = recipients.iterator(); it.hasNext();) {
                Recipient r = it.next();
                switch(r.getType()) {
                    case FIELD:

                        // Both a missing field and a null definition skip the recipient silently.
                        CustomField cf = customFieldManager.getCustomFieldObject(r.getId());
                        if (cf != null && emailDefinition != null) {
                            CustomFieldType fieldType = cf.getCustomFieldType();
                            Object fieldValue = emailDefinition.getIssueObject().getCustomFieldValue(cf);

                            if (fieldValue != null) {
                                if (CustomFieldUtil.isBugWatcherField(fieldType)) {
                                    Map<String,String> watchers = (Map<String,String>)fieldValue;
                                    if (watchers != null && watchers.size() > 0) {
                                        if (watchers.containsKey("directIssueWatchers")) {
                                            String emailWatchers = watchers.get("directIssueWatchers");
                                            if (StringUtils.isNotBlank(emailWatchers)) {
                                                String tokens[] = emailWatchers.split(",");
                                                for (String token : tokens) {
                                                    if (token != null && token.trim().startsWith("e:")) {
                                                        String emailAddress = token.trim().substring(2);
                                                        if (StringUtils.isNotBlank(emailAddress)) {
                                                            emailAddresses.add(emailAddress);
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                    }
                                } else if (fieldType instanceof RenderableTextCFType || CustomFieldUtil.isJIRAToolkitUserPropertyField(fieldType)) {
                                    String value = (String) fieldValue;
                                    emailAddresses.addAll(getExternalRecipients(value));
                                } else if (fieldType instanceof MultiSelectCFType && fieldValue instanceof Collection) {
                                    Collection options = (Collection) fieldValue;
                                    for (Object o : options) {
                                        if (o instanceof Option) {
                                            emailAddresses.addAll(getExternalRecipients(((Option)o).getValue()));
                                        }
                                    }
                                } else if (fieldType instanceof CalculatedCFType) {
                                    if (fieldValue != null) {
                                        String value = fieldValue.toString();
                                        emailAddresses.addAll(getExternalRecipients(value));
                                    }
                                } else if (CustomFieldUtil.isCRMField(fieldType)) {
                                    // Assumes a customer CRM field is being used - Inspects the getContactEmail
                                    if (fieldValue instanceof String) {
                                        if (isEmailAddress((String)fieldValue)) {
                                            emailAddresses.add((String) fieldValue);
                                        } else {
                                            Object contactValue = ObjectFactory.invokeMethod(fieldType, fieldType.getClass(), "getContactEmail",
                                                    new Class<?>[]{String.class}, new Object[]{fieldValue});
                                            if (contactValue != null && contactValue instanceof String) {
                                                for (String emailAddress : ((String) contactValue).split(",")) {
                                                    emailAddress = emailAddress.trim();
                                                    if (isEmailAddress(emailAddress)) {
                                                        emailAddresses.add(emailAddress);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else if (fieldType instanceof SelectCFType) {
                                    if (fieldValue instanceof Option) {
                                        Option option = (Option) fieldValue;
                                        emailAddresses.addAll(getExternalRecipients(option.getValue()));
                                    }
                                }
                            }
                        }
                        break;
                    // EMAIL recipients are added as stored, without checking the address format or
                    // whether a user owns it.
                    case EMAIL:
                        emailAddresses.add(r.getId());
                        break;
                }
            }
        }
        return emailAddresses;
    }

    /**
     * Adds Users to the provided set which have been found in the given
     * custom field.
     *
     * @param customFieldKey the key of the customfield to iterate through
     * @param issue the Issue holding the custom field
     * @param users the Set of ApplicationUsers to which new users are to be added
     */
    protected void addJiraUsersFromCustomField(String customFieldKey, Issue issue, Set<ApplicationUser> users) {

        CustomField cf = customFieldManager.getCustomFieldObject(customFieldKey);
        if (cf != null) {
            CustomFieldType fieldType = cf.getCustomFieldType();
            Object fieldValue = issue.getCustomFieldValue(cf);
            if (CustomFieldUtil.isBugWatcherField(fieldType) && fieldValue != null) {
                Map<String,String> watchers = (Map<String,String>)fieldValue;
                // Under "indirectIssueWatchers" the map holds comma-separated "r:<role id>" and
                // "g:<group name>" entries; other entries are ignored. A role id after "r:" must
                // be numeric, or NumberFormatException is thrown.
                if (watchers != null && watchers.containsKey("indirectIssueWatchers")) {
                    String groupsAndRoles = watchers.get("indirectIssueWatchers");
                    if (StringUtils.isNotBlank(groupsAndRoles)) {
                        for (String token : groupsAndRoles.split(",")) {
                            if (token != null) {
                                token = token.trim();
                                if (token.startsWith("r:")) {
                                    ProjectRole projectRole = projectRoleManager.getProjectRole(
                                            Long.valueOf(Long.parseLong(token.substring(2))));
                                    addUsersFromRole(projectRole, users, issue.getProjectObject());
                                } else if (token.startsWith("g:")) {
                                    Group group = groupManager.getGroup(token.substring(2));
                                    addUsersFromGroup(group, users);
                                }
                            }

                        }
                    }
                }
            } else if (fieldType instanceof UserCFType && fieldValue != null && UserCompatibilityHelper.isUserObject(fieldValue)) {
                users.add(UserCompatibilityHelper.toApplicationUser(fieldValue));
            } else if (fieldType instanceof MultiUserCFType && fieldValue instanceof Collection) {
                for (Iterator<Object> it = ((Collection) fieldValue).iterator(); it.hasNext();) {
                    Object user = it.next();
                    if (user != null) {
                        if (UserCompatibilityHelper.isUserObject(user)) {
                            users.add(UserCompatibilityHelper.toApplicationUser(user));
                        }
                    }
                }
            } else if (fieldType instanceof MultiGroupCFType && fieldValue instanceof Collection) {
                for (Iterator<Object> it = ((Collection) fieldValue).iterator(); it.hasNext();) {
                    Object value = it.next();
                    if (value instanceof Group) {
                        Group group = (Group) value;
                        addUsersFromGroup(group, users);
                    }
                }
            } else if (fieldType instanceof RenderableTextCFType || CustomFieldUtil.isJIRAToolkitUserPropertyField(fieldType)) {
                String value = (String) fieldValue;
                addJiraUsers(value, users);
            } else if (fieldType != null && CustomFieldUtil.isServiceDeskParticipantField(fieldType) && fieldValue instanceof Collection) {
                for (Iterator<Object> it = ((Collection) fieldValue).iterator(); it.hasNext();) {
                    Object user = it.next();
                    if (user != null) {
                        if (UserCompatibilityHelper.isUserObject(user)) {
                            users.add(UserCompatibilityHelper.toApplicationUser(user));
                        }
                    }
                }
            } else if (fieldType instanceof MultiSelectCFType && fieldValue instanceof Collection) {
                Collection options = (Collection) fieldValue;
                for (Object o : options) {
                    if (o instanceof Option) {
                        addJiraUsers(((Option)o).getValue(), users);
                    }
                }
            } else if (fieldType instanceof SelectCFType && fieldValue instanceof Option) {
                Option option = (Option) fieldValue;
                addJiraUsers(option.getValue(), users);
            } else if (fieldType instanceof CalculatedCFType && fieldValue != null) {
                String valueAsString = fieldValue.toString();
                addJiraUsers(valueAsString, users);
            }
        }
    }

    /**
     * Adds Users to the provided set which have been resolved by the given
     * list of user names, user keys or email addresses.
     * The entries of the list are delimited by commas, semicolons or spaces,
     * each of which are resolved by the addition process.
     *
     * @param userNamesOrEmailAddresses the delimited list of user names or email addresses
     * @param users the set to which resolved users are added
     */
    protected void addJiraUsers(String userNamesOrEmailAddresses, Set<ApplicationUser> users) throws IllegalArgumentException {
        if (StringUtils.isEmpty(userNamesOrEmailAddresses)) {
            return;
        }
        String[] tokens = Splitter.BY_COMMA.split(userNamesOrEmailAddresses);
        String[] tokensByCommaAndSpace = Splitter.BY_COMMA_SPACE.split(userNamesOrEmailAddresses);
        HashSet<String> allTokens = new HashSet<String>(Arrays.asList(tokens));
        allTokens.addAll(Arrays.asList(tokensByCommaAndSpace));
        HashSet<String> tokensProcessed = new HashSet<String>();

        for (String token : allTokens) {
            // Each token is trimmed before the duplicate check, so " bob" and "bob" from the two
            // splits count as one.
            token = token.trim();
            if (!StringUtils.isEmpty(token)) {
                // check for duplicates
                if (!tokensProcessed.contains(token)) {
                    tokensProcessed.add(token);

                    // resolve user names first
                    if (isUser(token)) {
                        ApplicationUser user = userManager.getUserByName(token);
                        if (user != null) {
                            users.add(user);
                        } else {
                            // check for user key
                            user = userManager.getUserByKey(token);
                            if (user != null) {
                                users.add(user);
                            }
                        }
                    }
                    if (isEmailAddress(token)) {
                        users.addAll(getUsersByEmail(token));
                    } else if (isExtendedEmailAddress(token)) {
                        String email = getEmailAddressFromExtendedAddress(token);
                        if (email != null) {
                            users.addAll(getUsersByEmail(email));
                        }
                    }
                }
            }
        }
    }

    /**
     * Resolve a given email address to a users account.  This method will find all users that match the
     * provided email address

     * @param email email address to match to a users account
     * @return the set of matching users
     */
    public Set<ApplicationUser> getUsersByEmail(final String email) {
        HashSet<ApplicationUser> users = new HashSet<ApplicationUser>();
        // Several accounts can share one address, and all of them are returned.
        for(ApplicationUser au : userSearchService.findUsersByEmail(email)) {
            users.add(au);
        }

        return users;
    }

    /**
     * Returns true, if the token value represents an email address or false,
     * if not.
     *
     * @param token value
     * @return true, if an email address, otherwise false
     */
    public boolean isEmailAddress(String token) {
        return token != null && token.matches(EMAIL_REGEXP);
    }

    /**
     * Return an en email address if it is present, if none present then return null;
     * @param token as <name><address>
     * @return the embedded email address, or the token itself if it is no extended address
     */
    public String getEmailAddressFromExtendedAddress(final String token) {
        // A token that is not an extended address is returned unchanged, so a plain address passes
        // through as is.
        String email = token;
        if (isExtendedEmailAddress(token)) {
            int s = token.indexOf("<");
            int e = token.indexOf(">");
            if (token != null && s > -1 && e > s) {
                email = token.substring(s+1, e);
            } else {
                email = null;
            }
        }
        return email;
    }

    /**
     * Return true if the given token is an email string with an embedded name in format
     * <Name><email address>
     *
     * @param token the value to check
     * @return true, if an extended email address, otherwise false
     */
    public boolean isExtendedEmailAddress(String token) {
        if ((token == null) || StringUtils.isBlank(token)) {
            return false;
        }
        int s = token.indexOf("<");
        int e = token.indexOf(">");
        if (s > -1 && e > s) {
            token = token.substring(s+1, e);
            return token != null && token.matches(EMAIL_REGEXP);
        } else {
            return false;
        }
    }

    /**
     * Returns true, if the value represents a user-name, otherwise false
     *
     * @param token value
     * @return true, if the value represents a user-name, otherwise false
     */
    public boolean isUser(String token) {
        // True if the token matches either a user name or a user key.
        return userManager.getUserByName(token) != null || userManager.getUserByKey(token) != null;
    }

    /**
     * Returns true, if the value represents a group-name, otherwise false
     *
     * @param token value
     * @return true, if the value represents a group-name, otherwise false
     */
    public boolean isGroup(String token) {
        return groupManager.groupExists(token);
    }

    /**
     * Returns a set of unresolved tokens, contained within the tokenSring
     * (which is a String of user names or email addresses,
     *  separated by commas or semicolons). If a particular
     * token within the string can't be resolved to an email address or a user,
     * it is returned in the set as a String object.<p>
     * If a token is an email address or can be resolved to a user, no String
     * object is returned for this token.
     *
     * @param tokenString the tokens to check
     * @return Set of unresolved string-tokens
     */
    public Set<String> getUnresolvables(String tokenString) {
        Set<String> invalidTokens = new HashSet<String>();
        // check for comma separated usernames or email addresses
        if (StringUtils.isNotBlank(tokenString)) {
          String tokens[] = Splitter.BY_COMMA.split(tokenString);
          for (int i = 0; i < tokens.length; i++) {
              // test for user name
              String token = tokens[i].trim();
              if (!StringUtils.isEmpty(token)) {
                  if (!isUser(token)) {
                      // test for email address
                      if (!isEmailAddress(token)) {
                          if (!isExtendedEmailAddress(token)) {
                              invalidTokens.add(token);
                          }
                      }
                  }
              }
          }
          // A second pass runs only if the first left something unresolved. It also splits on
          // spaces, and its result replaces the first only when it resolves everything. For "bob
          // alice", the first pass reports "bob alice"; if "bob" and "alice" are both users, the
          // second pass is empty and that empty set is returned.
          if (!invalidTokens.isEmpty()) {
              Set<String> invalidTokensBySpaces = new HashSet<String>();
              tokens = Splitter.BY_COMMA_SPACE.split(tokenString);
              for (int i = 0; i < tokens.length; i++) {
                  String token = tokens[i].trim();
                  if (!StringUtils.isEmpty(token)) {
                      if (!isUser(token)) {
                          if (!isEmailAddress(token)) {
                              if (!isExtendedEmailAddress(token)) {
                                  invalidTokensBySpaces.add(token);
                              }
                          }
                      }
                  }
              }
              // Only replace the Collection of invalid tokens with the new one if
              // it is empty
              if (invalidTokensBySpaces.isEmpty()) {
                  invalidTokens = invalidTokensBySpaces;
              }
          }
        }
        return invalidTokens;
    }

    /**
     * Collects external addresses from the To, Cc and Bcc strings and all three recipient lists of
     * the definition.
     */
    public Set<String> getExternalRecipients(EmailDefinition def) {
        return getExternalRecipients(def,def.getEmailIssueTo(),def.getEmailIssueCc(),def.getEmailIssueBcc(),def.getRecipientObjects(),def.getCopyrecipientObjects(),def.getBlindCopyrecipientObjects());
    }

    /**
     * Returns the external recipients found in the given recipient strings and recipient lists.
     */
    public Set<String> getExternalRecipients(EmailDefinition emailDefinition, final String emailIssueTo, final String emailIssueCc, final String emailIssueBcc, List<Recipient> recipientObjects, List<Recipient> copyrecipientObjects, List<Recipient> blindcopyrecipientObjects) {
        // No filter or external-recipient setting is applied; this returns every address in the
        // definition that has no user account.
        Set<String> emailAddresses = new HashSet<String>();
        // get textual recipients (email addresses not belonging to users)
        emailAddresses.addAll(getExternalRecipients(emailIssueTo));
        emailAddresses.addAll(getExternalRecipients(emailIssueCc));
        emailAddresses.addAll(getExternalRecipients(emailIssueBcc));
        emailAddresses.addAll(resolveNonUserEmailAddresses(emailDefinition, recipientObjects));
        emailAddresses.addAll(resolveNonUserEmailAddresses(emailDefinition, copyrecipientObjects));
        emailAddresses.addAll(resolveNonUserEmailAddresses(emailDefinition, blindcopyrecipientObjects));
        return emailAddresses;
    }

    /**
    * Returns a set of email addresses, extracted from the given String of recipients,
    * which don't belong to any user.
    *
    * @param recipients  a String of token-seperated (; , and space) user-names or email addresses
    * @return a Set of email addresses
    */
    private Set<String> getExternalRecipients(String recipients) {
        Set<String> emailAddresses = new HashSet<String>();
        if (recipients != null) {
            String tokens[] = Splitter.BY_COMMA_SPACE.split(recipients);
            for (String token : tokens) {
                if (token != null) {
                    token = token.trim();
                    // Only addresses with no matching user account are returned here. Addresses of
                    // known users are resolved to users elsewhere and added from the user's own
                    // email address.
                    if (isEmailAddress(token) && getUsersByEmail(token).isEmpty()) {
                        emailAddresses.add(token);
                    } else if (isExtendedEmailAddress(token) && getUsersByEmail(getEmailAddressFromExtendedAddress(token)).isEmpty()) {
                        String email = getEmailAddressFromExtendedAddress(token);
                        if (StringUtils.isNotBlank(email)) {
                        	emailAddresses.add(email);
                        }
                    }
                }
            }
        }
        return emailAddresses;
    }

    @Override
    public ApplicationUser getFirstApplicationUserForEmailAddress(final String emailAddress) {
        // A blank address returns null without a search. When several accounts match, the first
        // one returned by the search wins.
        if (StringUtils.isBlank(emailAddress))
            return null;

        final Iterator<ApplicationUser> it = userSearchService.findUsersByEmail(emailAddress).iterator();
        return it.hasNext() ? it.next() : null;
    }

    @Override
    public ApplicationUser getFirstUserForEmailAddress(final String emailAddress) {
        return getFirstApplicationUserForEmailAddress(emailAddress);
    }

    @Override
    public ApplicationUser getFirstApplicationUserForFullName(final String fullName) {
        ApplicationUser user = null;
        // A blank name returns null. When several users share the full name, only the first match
        // is used.
        if (StringUtils.isNotBlank(fullName)) {
            Iterable<String> userNames = userSearchService.findUserKeysByFullName(fullName);
            final String userName = userNames != null && userNames.iterator().hasNext() ? userNames.iterator().next() : null;
            if (userName != null) {
                user = userManager.getUserByKey(userName);
            }
        }
        return user;

    }

    /**
     * Adds all Users within the provided group, to the provided list of Users.
     *
     * @param group the group whose users are to be added
     * @param users the set which will contain the new ApplicationUser objects
     */
    protected void addUsersFromGroup(Group group, Collection<ApplicationUser> users) {
        // A null group, as for an unknown group name, adds nothing.
        if (group != null) {
            users.addAll(groupManager.getUsersInGroup(group));

        }
    }

    /**
     * Adds all ApplicationUsers holding the given role in the context of the project
     * to the provided set of ApplicationUsers.
     *
     * @param projectRole the role to match
     * @param users the set of ApplicationUsers to add ApplicationUsers in the given role to
     * @param project the Project whose role actors are used
     */
    private void addUsersFromRole(ProjectRole projectRole, Collection<ApplicationUser> users, Project project) {
        // A null role or null role actors adds nothing.
        if (projectRole != null) {
            ProjectRoleActors actors = projectRoleManager.getProjectRoleActors(projectRole, project);
            if (actors != null) {
                users.addAll(actors.getUsers());
            }
        }
    }


    @Override
    public ApplicationUser getFirstAdminUser() {

        ApplicationUser sysAdmin = null;
        // Groups are tried in the order the permission manager returns them. Names with no
        // matching group are skipped, and the first member of the first non-empty group is
        // returned. The result is null when no such group exists.
        for (String s :globalPermissionManager.getGroupNamesWithPermission(GlobalPermissionKey.SYSTEM_ADMIN)) {
            Group g = groupManager.getGroup(s);
            if (g == null) {
                continue;
            }
            Collection<ApplicationUser> users = groupManager.getUsersInGroup(g);
            if (users != null && !users.isEmpty()) {
                sysAdmin = users.iterator().next();
                break;
            }
        }
        return sysAdmin;
    }

    private enum Splitter {
        BY_COMMA("[,;]"),
        BY_COMMA_SPACE("[,; ]");

        private String delimiter;
        private Splitter(String delimiter) {
            this.delimiter = delimiter;
        }

        public String[] split(String values) {
            // A blank input yields an empty array rather than one empty token. String.split keeps
            // inner empty strings, so "a,,b" gives ["a", "", "b"], and callers skip empty tokens
            // after trimming.
            return StringUtils.isBlank(values)?new String[0]:values.split(delimiter);
        }
    }

}
