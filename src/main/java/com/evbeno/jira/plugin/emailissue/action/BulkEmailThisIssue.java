/*
 * Runs a multi-step wizard that emails the issues of the current search in bulk. doDefault trims
 * the session-held bulk bean's issue list to the configured limit and to issues the user may send;
 * it rebuilds that bean first when asked to reset. doCompose checks the selection and moves to
 * step 1. doConfirmation checks the recipients and builds one email definition per selected issue
 * at step 2. doExecute sends those definitions and clears the bean. Request parameters reach the
 * recipient, text and option fields through the setters, while the bean, held through
 * SessionHelper, carries the step, the issues and the built definitions between requests, so the
 * steps must run in order.
 */
package com.evbeno.jira.plugin.emailissue.action;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.exception.IssuePermissionException;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutManager;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.bean.BulkEditBean;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.jira.web.component.IssueTableWebComponent;
import com.evbeno.jira.plugin.emailissue.config.ConfigurationManager;
import com.evbeno.jira.plugin.emailissue.entity.Configuration;
import com.evbeno.jira.plugin.emailissue.mail.EmailSender;
import com.evbeno.jira.plugin.emailissue.operation.PermissionChecker;
import com.evbeno.jira.plugin.emailissue.util.Authorizer;
import com.evbeno.jira.plugin.emailissue.util.CollectionUtils;
import com.evbeno.jira.plugin.emailissue.util.CustomFieldUtil;
import com.evbeno.jira.plugin.emailissue.util.OptionsCookieHelper;
import com.evbeno.jira.plugin.emailissue.workflow.EmailDefinitionImpl;
import com.evbeno.jira.plugin.versionkit.AppVersionManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

import webwork.action.ActionContext;
import webwork.action.ServletActionContext;

/**
 * Each wizard request first checks the authorizer and the presence of a search request, then works
 * on the bean returned by getBulkEditBean, which is the same session object for every step until
 * clearBulkEditBean removes it.
 */
public class BulkEmailThisIssue extends BulkEmailSupport implements EmailSupport {
    private static final long serialVersionUID = 1L;
    private transient static Logger logger = Logger.getLogger(BulkEmailThisIssue.class.getName());

    /**
     * Fallback issue limit, used when the configured limit is missing, cannot be parsed or is
     * negative; with 1 only the first issue of the search is offered.
     */
    private static final int DEFAULT_MAX = 1;

    /**
     * Pager that returns the whole search, used by initialiseBulkEmailBean only when bulkMax is
     * negative and the session holds no pager.
     */
    private static final PagerFilter ALL_ISSUES_PAGER = PagerFilter.getUnlimitedFilter();

    private String emailIssueTo;
    private String emailIssueCc;
    private String emailIssueBcc;
    private String emailIssueSubject;
    private String emailIssueBody;

    /**
     * Set when the field is initialised, before the constructor body runs; buildRecipients passes
     * it on, so a replacement given through setI18n only affects recipient indexes built
     * afterwards.
     */
    private I18nHelper i18n = getI18nHelper();
    private UserResolver userResolver;
    private EmailSender emailSender;
    /**
     * Each recipient array is paired with an index map, keyed by recipient id, that its setter
     * rebuilds; the isXxxSelected checks read the maps, and the getXxxObjects methods return their
     * values sorted.
     */
    private String[] recipients;
    private Map<String, Recipient> recipientIndex = new HashMap<String, Recipient>(); // ids to objects
    private String[] copyrecipients;
    private Map<String, Recipient> copyrecipientIndex = new HashMap<String, Recipient>(); // ids to objects
    private String[] blindcopyrecipients;
    private Map<String, Recipient> blindcopyrecipientIndex = new HashMap<String, Recipient>(); // ids to objects

    /**
     * Starts from an empty options string; setOptions replaces the whole object, so an individual
     * option set through setAddToWatchers and the like before setOptions is lost.
     */
    private EmailOptions emailOptions = new EmailOptions("");

    private String addAttachments;
    /**
     * Upper bound on the number of issues that can be emailed in one run; it trims the search
     * list, sizes the search pager and rejects larger selections in doCompose.
     */
    private int bulkMax;
    /**
     * Copied into the rich HTML flag of emailOptions when buildEmailActions runs.
     */
    private boolean jeditorEnabled;

    private Authorizer authorizer;
    private PermissionChecker permissionChecker;
    private IssueManager issueManager;
    private SearchProvider searchProvider;
    private GlobalPermissionManager globalPermissionManager;
    private ProjectRoleManager projectRoleManager;
    private GroupManager groupManager;
    private CustomFieldManager customFieldManager;
    private ConfigurationManager configurationManager;
    private AppVersionManager appVersionManager;
	private final PermissionManager permissionManager;

    /**
     * Keeps the injected services and works out bulkMax from the bulk edit issue count property.
     */
    public BulkEmailThisIssue(UserResolver userResolver, EmailSender emailSender,
                              CustomFieldManager customFieldManager, GroupManager groupManager, ProjectRoleManager projectRoleManager, SearchService searchService,
                              SearchProvider searchProvider, IssueManager issueManager, ApplicationProperties applicationProperties,
                              Authorizer authorizer, PermissionChecker permissionChecker, GlobalPermissionManager globalPermissionManager,
                              ConfigurationManager configurationManager, AppVersionManager appVersionManager, PermissionManager permissionManager, ColumnLayoutManager columnLayoutManager) {
        super(searchService, searchProvider, issueManager, applicationProperties, columnLayoutManager);
        this.configurationManager = configurationManager;
        this.authorizer = authorizer;

        this.userResolver = userResolver;
        this.emailSender = emailSender;
        this.projectRoleManager = projectRoleManager;
        this.customFieldManager = customFieldManager;
		this.permissionManager = permissionManager;
        this.groupManager = groupManager;
        this.permissionChecker = permissionChecker;
        this.issueManager = issueManager;

        this.searchProvider = searchProvider;
        this.globalPermissionManager = globalPermissionManager;

        this.appVersionManager = appVersionManager;

        // default the global limit to one
        bulkMax = DEFAULT_MAX;
        // For example "50" gives 50, "-3" and "abc" give 1, and an empty value keeps 1; "0" gives
        // 0, which leaves doDefault with no issues and makes doCompose reject any selection.
        final String configuredMax = applicationProperties.getDefaultBackedString("jira.bulk.edit.limit.issue.count");
        if (StringUtils.isNotEmpty(configuredMax)) {
            try {
                bulkMax = Integer.parseInt(configuredMax);
                // negative numbers fall back to the default
                if (bulkMax < 0) {
                    bulkMax = DEFAULT_MAX;
                }
            } catch (final NumberFormatException e) {
                // unparsable value keeps the default
            }
        }

    }

    @Override
    public final String execute() throws Exception {
        final String result = super.execute();
        if ("input".equalsIgnoreCase(result) && !appVersionManager.isBeforeJira6())
            return "input6";
        return result;
    }

    @Override
    public String doDefault() throws Exception {
        if (!authorizer.authorize().isValid()) {
            logger.warn("EmailThisIssue licence is invalid. Contact us at support@plugin-vendor.example.");
            return this.getRedirect("IssueNavigator.jspa");
        }

        if (getSearchRequest() == null) {
            return getRedirect("IssueNavigator.jspa");
        }
        // Only a reset parameter of exactly "true" runs a new search; otherwise the bean already
        // in the session is reused as it is.
        if ("true".equals(getReset())) {
            // this means we want to clear the bulk action bean on the session
            initialiseBulkEmailBean();
        }

        String result = INPUT;

        // reset to the first step every time
        final BulkEmailBean beb = (BulkEmailBean) getBulkEditBean();
        // With no bean in the session and no reset, nothing is trimmed and the empty form is
        // shown.
        if (beb != null) {
            beb.setCurrentStep(0);
            List<Issue> issues = beb.getIssuesFromSearchRequest();

            // The truncation flag compares the full list with the limit before trimming; for
            // example 120 issues with bulkMax 100 gives true, and the first 100 are kept.
            beb.setIssueListTruncated(issues.size() > bulkMax);

            // subList is only a view over the original list, so the kept issues are copied into a
            // new list before the permission filter removes items from them.
            issues = new ArrayList<Issue>(issues.subList(0, Math.min(issues.size(), bulkMax)));

            // Filtering runs after truncation, so fewer than bulkMax issues can remain even when
            // permitted issues came later in the search.
            filterIssuesForPermissionToSendEmail(issues);

            beb.setIssuesFromSearchRequest(issues);

        }

        return result;
    }
    
    /**
     * Removes, in place and through the iterator so the loop stays valid, every issue the
     * permission checker does not let the logged-in user send by email.
     */
    private void filterIssuesForPermissionToSendEmail(List<Issue> issues) {
        final ApplicationUser user = getLoggedInUser();
        for ( Iterator<Issue> it = issues.iterator(); it.hasNext(); )
            if ( ! permissionChecker.isAllowedToSendIssueInEmail( user, it.next() ) )
                it.remove();
    }

    /**
     * Step 1: it stores the request parameters in the bean, checks that the selection is neither
     * empty nor larger than bulkMax, and loads the email options; it always returns INPUT.
     */
    public String doCompose() throws Exception {
        if (!authorizer.authorize().isValid()) {
            logger.warn("EmailThisIssue licence is invalid. Contact us at support@plugin-vendor.example.");
            return this.getRedirect("IssueNavigator.jspa");
        }

        // A missing search request counts as an expired session: a timeout message is put in the
        // session for the redirect target to show.
        if (getSearchRequest() == null) {
            ActionContext.getSession().put("jira.session.timeout.message", getText("bulk.edit.session.timeout.message"));
            return getRedirect("SessionTimeoutMessage.jspa");
        }

        if (getBulkEditBean() == null) {
            return redirectToStart("bulk.edit.session.timeout.message");
        }

        // populate the params in the bulk operation bean so that it restores
        // state when the page is re-loaded
        getBulkEditBean().setParams(ActionContext.getParameters());

        // Both selection checks can add a message; the step only moves to 1 when none was added.
        if (getBulkEditBean().getSelectedIssues().isEmpty())
            addErrorMessage(getText("bulk.email.no.issues"));

        if ((getBulkEditBean().getSelectedIssues().size() > bulkMax))
            addErrorMessage(getText("bulk.email.too.many.issues", Integer.valueOf(bulkMax)));

        if (getErrorMessages() == null || getErrorMessages().isEmpty())
            getBulkEditBean().setCurrentStep(1);

        // With user options disabled the cookie is ignored and an empty map is passed, so the
        // options come from the global configuration alone; otherwise the saved values are read
        // from the request cookie.
        final Map<String, String> properties
            = configurationManager.getGlobalConfiguration().isUserOptionsDisabled() ?
                            Collections.<String,String>emptyMap() :
                            new OptionsCookieHelper().get( ServletActionContext.getRequest() );
        // Runs even when errors were added, so the form is shown again with its options filled in.
        EmailSupportOptionsInitializer.initalizeEmailOptions(this, properties, configurationManager.getGlobalConfiguration());

        return INPUT;
    }

    /**
     * Step 2: it checks the recipients and, when nothing failed, builds the email definitions that
     * doExecute will send; it always returns INPUT.
     */
    public String doConfirmation() throws Exception {
        if (!authorizer.authorize().isValid()) {
            logger.warn("EmailThisIssue licence is invalid. Contact us at support@plugin-vendor.example.");
            return this.getRedirect("IssueNavigator.jspa");
        }

        if (getSearchRequest() == null) {
            ActionContext.getSession().put("jira.session.timeout.message", getText("bulk.edit.session.timeout.message"));
            return getRedirect("SessionTimeoutMessage.jspa");
        }

        if (getBulkEditBean() == null) {
            return redirectToStart("bulk.edit.session.timeout.message");
        } else {
            // re-validate all fields
            // do the validation and then move onto the next page
            logger.debug("Doing validation...");

            // An error is raised only when all six sources are empty: the typed To, Cc and Bcc
            // texts and the three picked-recipient indexes.
            if (StringUtils.isEmpty(emailIssueTo) && recipientIndex.isEmpty() && StringUtils.isEmpty(emailIssueCc) && copyrecipientIndex.isEmpty()
                && StringUtils.isEmpty(emailIssueBcc) && blindcopyrecipientIndex.isEmpty()) {
                addErrorMessage(getI18n().getText("issuemail.error.no.recipients"));
            } else {
                // Unresolvable entries from all three typed fields are gathered into one set;
                // addAll is called on the set returned for To, so that set must be modifiable.
                final Set<String> unresolveables = userResolver.getUnresolvables(emailIssueTo);
                unresolveables.addAll(userResolver.getUnresolvables(emailIssueCc));
                unresolveables.addAll(userResolver.getUnresolvables(emailIssueBcc));

                // With the popup group picker enabled, unresolvable entries raise no error; the
                // external-recipient check runs whenever this branch does not report them.
                if (!configurationManager.getGlobalConfiguration().isPopupGroupPicker() && !unresolveables.isEmpty()) {
                    // The names are HTML-escaped because they are shown back in the page inside
                    // the message.
                    addErrorMessage(getI18n().getText("issuemail.error.unresolveable.recipients", StringEscapeUtils.escapeHtml(CollectionUtils.toString(unresolveables))));
                } else {
                    // reject external recipients when so configured
                    if ((configurationManager.getGlobalConfiguration().getExternalRecipients() == 1)
                        || (configurationManager.getGlobalConfiguration().getProjectUserRecipients() == 1)) {
                        final Collection<String> externalRecipients = userResolver.getExternalRecipients(null, emailIssueTo, emailIssueCc, emailIssueBcc,
                                                                                                         getRecipientObjects(), getCopyrecipientObjects(),
                                                                                                         getBlindCopyrecipientObjects());
                        if (!externalRecipients.isEmpty()) {
                            addErrorMessage(getI18n().getText("issuemail.error.external.recipients", StringEscapeUtils.escapeHtml(externalRecipients.toString())));
                        }
                    }
                }
            }

            // Only an error-free check moves the bean to step 2; otherwise the page is shown again
            // at the current step with the messages.
            if (getErrorMessages() == null || getErrorMessages().isEmpty()) {
                getBulkEditBean().setCurrentStep(2);

                // initialize options with defaults
                if (configurationManager.getGlobalConfiguration().isUserOptionsDisabled()) {
                    EmailSupportOptionsInitializer.initalizeEmailOptions(this, Collections.<String,String>emptyMap(), configurationManager.getGlobalConfiguration());
                }

                // The built definitions are stored in the bean, which is where doExecute later
                // reads them.
                buildEmailActions();
            }

        }
        return INPUT;
    }

    /**
     * Left empty so that the framework's validation step never blocks the wizard; doExecute then
     * sends whatever definitions doConfirmation stored, without checking the recipients again.
     */
    @Override
	protected void doValidation() {
        // validation is performed on the confirmation step
    }

    @Override
	protected String doExecute() throws Exception {

        //validate license
        if (!authorizer.authorize().isValid()) {
            logger.warn("EmailThisIssue licence is invalid. Contact us at support@plugin-vendor.example.");
            return this.getRedirect("IssueNavigator.jspa");
        }

        if (getSearchRequest() == null) {
            ActionContext.getSession().put("jira.session.timeout.message", getText("bulk.edit.session.timeout.message"));
            return getRedirect("SessionTimeoutMessage.jspa");
        }

        // Sending must come before clearBulkEditBean because doSendEmails reads the definition
        // list from the session bean.
        doSendEmails();

        // return the issue navigator page with bits cleared
        clearBulkEditBean();
        return getRedirect("IssueNavigator.jspa");
    }

    /**
     * Builds one definition per selected issue, all sharing the same recipients, subject, body,
     * option settings and sender; the rich HTML flag is set before the loop so it is in place when
     * each definition is built.
     */
    private void buildEmailActions() {
        BulkEmailBean beb = (BulkEmailBean) getBulkEditBean();
        final List<EmailDefinition> actions = new ArrayList<EmailDefinition>(beb.getSelectedIssues().size());

        emailOptions.setRichHtml(isJeditorEnabled());

        for (final Issue issue : beb.getSelectedIssues()) {
            final EmailDefinition def = buildEmailDefinition(issue);
            actions.add(def);
        }
        beb.setEmailActions(actions);
    }

    /**
     * Each send has its own try block, so a failure is only logged and the remaining definitions
     * are still sent; the user gets no message about it.
     */
    private void doSendEmails() {
        for (final EmailDefinition def : ((BulkEmailBean) getBulkEditBean()).getEmailActions()) {
            try {
                emailSender.sendEmailAsync(def, getLoggedInUser());
            } catch (final Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Builds the definition from the current form fields, wraps it in PopupGroupPickerSupport when
     * the popup group picker is configured, and adds attachments according to the chosen
     * attachment type.
     */
    private EmailDefinition buildEmailDefinition(Issue issue) {
        EmailDefinitionImpl def;
        def = new EmailDefinitionImpl(issue, getRecipientObjects(), getCopyrecipientObjects(), getBlindCopyrecipientObjects(), emailOptions, emailIssueBody,
                                      emailIssueSubject, getLoggedInUser(), emailIssueTo, emailIssueCc, emailIssueBcc, getI18n(),
                                      configurationManager.getGlobalConfiguration().getEventId(), EmailSource.BULK);

        if (configurationManager.getGlobalConfiguration().isPopupGroupPicker()) {
            def = new PopupGroupPickerSupport(userResolver, def);
        }

        // When getByName yields null for the submitted name, no attachments are set on the
        // definition.
        final AddAttachmentType aat = AddAttachmentType.getByName(addAttachments);
        if (aat != null) {
            // Attachments are chosen per issue, so each email carries only its own issue's files.
            def.setAttachmentObjects(aat.filterAttachments(issue, null).toArray(new Attachment[0]));
        }
        return def;
    }

    /**
     * Reads the step from the session bean: 0 after doDefault, 1 after a successful doCompose and
     * 2 after a successful doConfirmation.
     */
    public int getCurrentStep() {
        return getBulkEditBean().getCurrentStep();
    }

    @Override
    public I18nHelper getI18n() {
        return this.i18n;
    }

    public void setI18n(final I18nHelper i18n) {
        this.i18n = i18n;
    }

    /**
     * Renders either the trimmed search list or only the selected issues; any exception is logged
     * through the inherited log and an empty string is rendered.
     */
    public String getIssueTableHtml(final boolean allIssues) {
        final List issues = allIssues ? getBulkEditBean().getIssuesFromSearchRequest() : getBulkEditBean().getSelectedIssues();

        try {
            return new IssueTableWebComponent().getHtml(getIssueTableLayoutBean(), issues, null);
        } catch (final Exception e) {
            log.error(e.getMessage(), e);
            return "";
        }
    }

    /**
     * Return the list of columns to display for this page.
     *
     * @return list of columns
     */
    @Override
    public List getColumns() throws Exception {
        final List columns = super.getColumns();

        final int current = getCurrentStep();
        // the confirmation step drops the first column
        if (current == 2 && columns.size() > 1) {
            columns.remove(0);
        }

        return columns;
    }

    public int getSelectedIssuesCount() {
        return getBulkEditBean().getSelectedIssues().size();
    }

    @Override
    protected void clearBulkEditBean() {
        SessionHelper.removeJetiBulkEmailBean();
    }

    /**
     * Returns the bulk email bean stored in the session.
     */
    @Override
	public BulkEditBean getBulkEditBean() {
        return SessionHelper.getJetiBulkEmailBean();
    }

    /**
     * Returns the bulk email bean stored in the session.
     */
    @Override
	public BulkEditBean getRootBulkEditBean() {
        return SessionHelper.getJetiBulkEmailBean();
    }

    /**
     * Runs the current search again with a pager sized to bulkMax, records that maximum on the new
     * bean and stores the bean in the session, replacing any earlier one; without a search request
     * a null query is passed.
     */
    private void initialiseBulkEmailBean() throws SearchException {
        final BulkEmailBean bulkEmailBean = new BulkEmailBean(issueManager);
        PagerFilter pager;
        if (bulkMax > -1) {
            // can't be more than a MAXINT
            final int max = Math.min(Integer.MAX_VALUE, bulkMax);
            pager = new PagerFilter(max);
            bulkEmailBean.setMaxIssues(max);
        } else {
            // default behaviour - show all issues
            pager = (PagerFilter) getSessionPagerFilterManager().getCurrentObject();
            if (pager == null) {
                pager = ALL_ISSUES_PAGER;
            }
        }

        final List issues = searchProvider
            .search((getSearchRequest() != null ? getSearchRequest().getQuery() : null), getLoggedInUser(), pager)
            .getIssues();
        bulkEmailBean.setIssuesFromSearchRequest(issues);

        SessionHelper.storeJetiBulkEmailBean(bulkEmailBean);
    }

    @Override
    public boolean isHasBrowseUserPermission() {
        // True only for a logged-in user who holds the global user picker permission.
        return (getLoggedInUser() != null) && globalPermissionManager.hasPermission(GlobalPermissionKey.USER_PICKER, getLoggedInUser());
    }

    @Override
    public Collection<ProjectRole> getProjectRoles() {
        // The roles are copied into a new list so that removing the excluded ones leaves the
        // manager's collection unchanged.
        final Collection<ProjectRole> roles = new ArrayList<ProjectRole>(projectRoleManager.getProjectRoles());
        GlobalConfigHelper.excludeRoles(configurationManager.getGlobalConfiguration(), roles);
        return roles;
    }

    @Override
    public Collection<Group> getGroups() {
        // Copied for the same reason before the configured groups are excluded.
        final Collection<Group> groups = new ArrayList<Group>(userResolver.getAllUserGroups());
        GlobalConfigHelper.excludeGroups(configurationManager.getGlobalConfiguration(), groups);
        return groups;
    }

    @Override
    public List<CustomField> getCustomFields() {
        // Custom fields are filtered by the global configuration; an IssuePermissionException
        // yields an empty list rather than an error.
        try {
            final List<CustomField> fields = CustomFieldUtil
                .filterFields(configurationManager.getGlobalConfiguration(), new ArrayList<CustomField>(customFieldManager.getCustomFieldObjects()));
            return fields;
        } catch (final IssuePermissionException e) {
            return Collections.emptyList();
        }
    }

    /**
     * Returns all roles that are in the database, unfiltered.
     *
     * @return all project roles
     */
    @Override
    public Collection<ProjectRole> getUserRoles() {
        // Unlike getProjectRoles, no configured exclusions are removed here.
        return projectRoleManager.getProjectRoles();
    }

    @Override
    public boolean isCommentVisibilityGroups() {
        // Reads the comment visibility groups option through ComponentAccessor rather than through
        // the properties passed to the constructor.
        return ComponentAccessor.getApplicationProperties().getOption("jira.comment.level.visibility.groups");
    }

    @Override
    public Collection<String> getUserGroups() {
		// A logged-out user gets an empty list; otherwise the names of the groups the user belongs
		// to are returned.
		ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        return user == null ? Collections.<String>emptyList() : groupManager.getGroupNamesForUser(user);
    }

    @Override
    public String getEmailIssueTo() {
        return emailIssueTo;
    }

    @Override
    public void setEmailIssueTo(final String emailIssueTo) {
        this.emailIssueTo = emailIssueTo;
    }

    @Override
    public String getEmailIssueBcc() {
        return emailIssueBcc;
    }

    @Override
    public void setEmailIssueBcc(final String emailIssueBcc) {
        this.emailIssueBcc = emailIssueBcc;
    }

    @Override
    public String getEmailIssueCc() {
        return emailIssueCc;
    }

    @Override
    public void setEmailIssueCc(final String emailIssueCc) {
        this.emailIssueCc = emailIssueCc;
    }

    @Override
    public String getEmailIssueSubject() {
        return emailIssueSubject;
    }

    @Override
    public void setEmailIssueSubject(final String emailIssueSubject) {
        this.emailIssueSubject = emailIssueSubject;
    }

    @Override
    public String getEmailIssueBody() {
        return emailIssueBody;
    }

    @Override
    public void setEmailIssueBody(final String emailIssueBody) {
        this.emailIssueBody = emailIssueBody;
    }

    @Override
    public String[] getRecipients() {
        return recipients;
    }

    @Override
    public void setRecipients(final String[] recipients) {
        this.recipients = recipients;
        // The index is rebuilt on every call, so a later call replaces the earlier selection
        // instead of adding to it.
        recipientIndex = buildRecipients(recipients);
    }

    @Override
    public String getOptions() {
        return emailOptions.toString();
    }

    @Override
    public void setOptions(String options) {
        // Replaces the whole options object, dropping any option set through the individual
        // setters before this call.
        this.emailOptions = new EmailOptions(options);
    }

    @Override
    public String[] getCopyrecipients() {
        return copyrecipients;
    }

    @Override
    public void setCopyrecipients(final String[] copyrecipients) {
        this.copyrecipients = copyrecipients;
        copyrecipientIndex = buildRecipients(copyrecipients);
    }

    @Override
    public String[] getBlindcopyrecipients() {
        return blindcopyrecipients;
    }

    @Override
    public void setBlindcopyrecipients(final String[] blindcopyrecipients) {
        this.blindcopyrecipients = blindcopyrecipients;
        blindcopyrecipientIndex = buildRecipients(blindcopyrecipients);
    }

    @Override
    public boolean isBypassCommentAllowed() {
        // Comment bypass is offered only when the global setting equals 1.
        return configurationManager.getGlobalConfiguration().getBypassComment() == 1;
    }

    @Override
    public String getAddAttachments() {
        return addAttachments;
    }

    public void setAddAttachments(String addAttachments) {
        this.addAttachments = addAttachments;
    }

    @Override
    public boolean isRecipientSelected(final String key) {
        // Looks the key up in the index built by setRecipients; false until that setter has been
        // called with a matching id.
        return recipientIndex.containsKey(key);
    }

    @Override
    public boolean isCopyRecipientSelected(final String key) {
        return copyrecipientIndex.containsKey(key);
    }

    public boolean isBlindCopyRecipientSelected(final String key) {
        return blindcopyrecipientIndex.containsKey(key);
    }

    public Map<String, Recipient> buildRecipients(final String[] recipientKeys) {
        // Resolves each key into a Recipient through the custom field, group and role managers and
        // the current i18n helper, returning a map keyed by recipient id.
        return Recipient.buildRecipients(recipientKeys, customFieldManager, groupManager, projectRoleManager, i18n);
    }

    public List<Recipient> getRecipientObjects() {
        // Each call returns a new sorted list using Recipient's natural ordering, so callers can
        // change it without touching the index.
        final List<Recipient> recipients = new ArrayList<Recipient>(recipientIndex.values());
        Collections.sort(recipients);
        return recipients;
    }

    public List<Recipient> getCopyrecipientObjects() {
        final List<Recipient> recipients = new ArrayList<Recipient>(copyrecipientIndex.values());
        Collections.sort(recipients);
        return recipients;
    }

    public List<Recipient> getBlindCopyrecipientObjects() {
        final List<Recipient> recipients = new ArrayList<Recipient>(blindcopyrecipientIndex.values());
        Collections.sort(recipients);
        return recipients;
    }

    public boolean isBccEnabled() {
        return configurationManager.getGlobalConfiguration().isBccEnabled();
    }

    public boolean isUserOptionsEnabled() {
        return !configurationManager.getGlobalConfiguration().isUserOptionsDisabled();
    }

    /**
     * These option getters and setters all delegate to the current emailOptions object, so they
     * work on whichever object setOptions last put in place.
     */
    public boolean isAddToWatchers() {
        return emailOptions.isAddToWatchers();
    }

    public void setAddToWatchers(boolean addToWatchers) {
        this.emailOptions.setAddToWatchers(addToWatchers);
    }

    public boolean isReplyToMe() {
        return emailOptions.isReplyToMe();
    }

    public void setReplyToMe(boolean replyToMe) {
        this.emailOptions.setReplyToMe( replyToMe );
    }

    public boolean isMailAsMe() {
        return emailOptions.isMailAsMe();
    }

    public void setMailAsMe(boolean mailAsMe) {
        this.emailOptions.setMailAsMe( mailAsMe );
    }

    public boolean isAddComments() {
        return emailOptions.isAddComments();
    }

    public void setAddComments(boolean addComments) {
        this.emailOptions.setAddComments(addComments);
    }

    public boolean isSuppressCommentEvent() {
        return emailOptions.isSuppressCommentEvent();
    }

    public void setSuppressCommentEvent(boolean suppressCommentEvent) {
        this.emailOptions.setSuppressCommentEvent(suppressCommentEvent);
    }

    public String getEmailFormat() {
        return emailOptions.getEmailFormat();
    }

    public void setEmailFormat(String emailFormat) {
        this.emailOptions.setEmailFormat(emailFormat);
    }

    public String getCommentVisibility() {
        return emailOptions.getCommentVisibility();
    }

    public void setCommentVisibility(String commentVisibility) {
        this.emailOptions.setCommentVisibility(commentVisibility);
    }

    public boolean isBypassComment() {
        return emailOptions.isBypassComment();
    }

    public void setBypassComment(boolean bypassComment) {
        this.emailOptions.setBypassComment( bypassComment );
    }

    @Override
    public boolean isCommentVisibilitySelected(final String cv) {
        // A null visibility matches nothing, so no choice is marked selected.
        return getCommentVisibility() != null ? getCommentVisibility().equals(cv) : false;
    }

    public Configuration getGlobalProperties() {
        return configurationManager.getGlobalConfiguration();
    }

    /**
     * Only read when buildEmailActions runs, where it is copied into the options.
     */
    public boolean isJeditorEnabled() {
        return jeditorEnabled;
    }

    public void setJeditorEnabled(boolean jeditorEnabled) {
        this.jeditorEnabled = jeditorEnabled;
    }
}
