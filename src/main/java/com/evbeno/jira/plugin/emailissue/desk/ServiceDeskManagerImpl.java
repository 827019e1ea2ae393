package com.evbeno.jira.plugin.emailissue.desk;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.bc.projectroles.ProjectRoleService;
import com.atlassian.jira.bc.user.UserService;
import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.entity.property.EntityProperty;
import com.atlassian.jira.entity.property.JsonEntityPropertyManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.mail.Email;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleActor;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.mail.queue.SingleMailQueueItem;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.velocity.VelocityManager;
import com.evbeno.jira.plugin.emailissue.entity.OfBizDao;
import com.evbeno.jira.plugin.emailissue.entity.Template;
import com.evbeno.jira.plugin.emailissue.entity.TemplateDao;
import com.evbeno.jira.plugin.emailissue.template.TemplateRenderer;
import com.evbeno.jira.plugin.emailissue.template.TemplateRendererImpl;
import com.evbeno.jira.plugin.emailissue.util.CustomFieldUtil;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;
import org.ofbiz.core.entity.ConnectionFactory;

/**
 * Reads Service Desk settings straight from the Service Desk tables, through the statements of
 * the DeskDBProvider that fits the database, and keeps the Service Desk state of comments and
 * requests in Jira entity properties. People are told apart by project role: agents, customers
 * and collaborators have the Service Desk roles named below.
 * <p>
 * The ActiveObjects and UserService arguments may be null; then no mails are sent and no
 * customers are created.
 */
public class ServiceDeskManagerImpl implements ServiceDeskManager {

	private static final Logger logger = Logger.getLogger(ServiceDeskManagerImpl.class);

	/**
	 * Key of the Service Desk add-on in the plugin system.
	 */
	static final String SERVICE_DESK_PLUGIN_KEY = "com.atlassian.servicedesk";

	static final String AGENT_ROLE = "Service Desk Team";
	static final String CUSTOMER_ROLE = "Service Desk Customers";
	static final String COLLABORATOR_ROLE = "Service Desk Collaborators";

	/**
	 * Relative address of a customer portal; the portal id follows.
	 */
	static final String PORTAL_PATH = "/servicedesk/customer/portal/";

	/**
	 * Channel stored on requests created from mail.
	 */
	static final String EMAIL_CHANNEL = "email";

	// Columns read from the Service Desk tables. Rows are read by column name, so columns that a
	// version of the tables lacks simply read as missing.
	private static final String COLUMN_ID = "ID";
	private static final String COLUMN_KEY = "KEY";
	private static final String COLUMN_NAME = "NAME";
	private static final String COLUMN_OPEN_CUSTOMER_ACCESS = "OPEN_CUSTOMER_ACCESS";
	private static final String COLUMN_PUBLIC_SIGNUP = "PUBLIC_SIGNUP";
	private static final String COLUMN_PARTICIPANTS_ENABLED = "MANAGE_ENABLED";

	private static final OfBizDao.ResultReader<Map<String, String>> ROW_READER = new OfBizDao.ResultReader<Map<String, String>>() {
		@Override
		public Map<String, String> read(ResultSet resultSet) throws SQLException {
			final ResultSetMetaData metaData = resultSet.getMetaData();
			final Map<String, String> row = new HashMap<String, String>();
			for (int i = 1; i <= metaData.getColumnCount(); i++) {
				row.put(metaData.getColumnLabel(i).toUpperCase(Locale.ENGLISH), resultSet.getString(i));
			}
			return row;
		}
	};

	private final ProjectManager projectManager;
	private final OfBizDelegator ofBizDelegator;
	private final PluginAccessor pluginAccessor;
	private final ProjectRoleManager projectRoleManager;
	private final ActiveObjects ao;
	private final UserService userService;
	private final OfBizDao ofBizDao;
	private final ObjectMapper objectMapper = new ObjectMapper();

	private volatile DeskDBProvider dbProvider;

	public ServiceDeskManagerImpl(ProjectManager projectManager, OfBizDelegator ofBizDelegator,
			PluginAccessor pluginAccessor, ProjectRoleManager projectRoleManager, ActiveObjects ao,
			UserService userService) {
		this.projectManager = projectManager;
		this.ofBizDelegator = ofBizDelegator;
		this.pluginAccessor = pluginAccessor;
		this.projectRoleManager = projectRoleManager;
		this.ao = ao;
		this.userService = userService;
		this.ofBizDao = new OfBizDao(ofBizDelegator);
	}

	@Override
	public boolean isServiceDeskAddOnEnabled() {
		return pluginAccessor != null && pluginAccessor.isPluginEnabled(SERVICE_DESK_PLUGIN_KEY);
	}

	@Override
	public boolean isServiceDeskProject(Long projectId) {
		return findServiceDeskRow(projectId) != null;
	}

	/**
	 * The key of the first request type offered for the issue's type, or null when there is none.
	 */
	@Override
	public String getCustomerRequestTypeForIssue(Issue issue) {
		final Collection<CustomerRequestType> types = getCustomerRequestTypesForIssue(issue);
		return types.isEmpty() ? null : types.iterator().next().getKey();
	}

	@Override
	public Collection<CustomerRequestType> getCustomerRequestTypesForIssue(Issue issue) {
		if (issue == null || issue.getProjectId() == null) {
			return new ArrayList<CustomerRequestType>();
		}
		return getCustomerRequestTypes(issue.getProjectId(), issue.getIssueTypeId());
	}

	/**
	 * The request types of the project's portal that create issues of the given type. The issue
	 * type id must be a number; anything else gives no request types.
	 */
	@Override
	public Collection<CustomerRequestType> getCustomerRequestTypes(long projectId, String issueTypeId) {
		final List<CustomerRequestType> requestTypes = new ArrayList<CustomerRequestType>();
		// The id goes into the statement text, so only digits are let through.
		if (StringUtils.isBlank(issueTypeId) || !StringUtils.isNumeric(issueTypeId) || !isServiceDeskAddOnEnabled()) {
			return requestTypes;
		}
		final DeskDBProvider db = getDbProvider();
		final Map<String, String> portal = ofBizDao.findFirst(db.getSelectPortalKey(projectId), ROW_READER);
		if (portal == null) {
			return requestTypes;
		}
		final String portalId = portal.get(COLUMN_ID);
		final String portalKey = portal.get(COLUMN_KEY);
		if (StringUtils.isBlank(portalId) || !StringUtils.isNumeric(portalId)) {
			return requestTypes;
		}
		final List<Map<String, String>> forms = ofBizDao.findAll(db.getSelectCustomerRequestTypeKey(issueTypeId, portalId), ROW_READER);
		for (Map<String, String> form : forms) {
			final String formKey = form.get(COLUMN_KEY);
			if (StringUtils.isBlank(formKey)) {
				continue;
			}
			// The request type field takes "portal key/request type key".
			final String key = StringUtils.isBlank(portalKey) ? formKey : portalKey + "/" + formKey;
			requestTypes.add(new CustomerRequestType(key, form.get(COLUMN_NAME)));
		}
		return requestTypes;
	}

	/**
	 * True when the portal is open to every user, or the user is a customer or agent of the
	 * project, or may browse it.
	 */
	@Override
	public boolean userHasPortalAccess(ApplicationUser user, Project project, ServiceDeskDetails sd) {
		if (user == null || project == null) {
			return false;
		}
		if (sd != null && sd.isOpenCustomerAccess()) {
			return true;
		}
		if (isUserInRole(user, CUSTOMER_ROLE, project) || isUserAgent(user, project)) {
			return true;
		}
		final PermissionManager permissionManager = ComponentAccessor.getPermissionManager();
		return permissionManager != null && permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, project, user);
	}

	/**
	 * Null when the add-on is off or the project is no Service Desk.
	 */
	@Override
	public ServiceDeskDetails getServiceDeskDetails(Long projectId) {
		final Map<String, String> desk = findServiceDeskRow(projectId);
		if (desk == null) {
			return null;
		}
		final DeskDBProvider db = getDbProvider();
		final Long deskId = toLong(desk.get(COLUMN_ID));
		final Map<String, String> portal = ofBizDao.findFirst(db.getSelectPortalKey(projectId), ROW_READER);
		final Map<String, String> participantSettings = deskId == null ? null
				: ofBizDao.findFirst(db.getSelectParticipantSettings(deskId), ROW_READER);
		// Participants count as enabled unless the settings say otherwise.
		final boolean participantsEnabled = participantSettings == null
				|| participantSettings.get(COLUMN_PARTICIPANTS_ENABLED) == null
				|| db.booleanValueOf(participantSettings.get(COLUMN_PARTICIPANTS_ENABLED));
		return new ServiceDeskDetails(deskId, projectId,
				portal == null ? null : toLong(portal.get(COLUMN_ID)),
				portal == null ? null : portal.get(COLUMN_KEY),
				db.booleanValueOf(desk.get(COLUMN_OPEN_CUSTOMER_ACCESS)),
				db.booleanValueOf(desk.get(COLUMN_PUBLIC_SIGNUP)),
				participantsEnabled);
	}

	/**
	 * Returns the user who already has the address, if any. Otherwise creates a user named by the
	 * address, with a random password, and sends the new customer the mail template given as the
	 * last argument (the mail handler's "customer created" template; none when null). Returns null
	 * when no user could be created.
	 */
	@Override
	public ApplicationUser createNewCustomer(String emailAddress, Long projectId, Long customerCreatedTemplateId) {
		final String email = StringUtils.trimToNull(StringUtils.lowerCase(emailAddress));
		if (email == null) {
			return null;
		}
		final ApplicationUser existing = findUserByEmail(email);
		if (existing != null) {
			return existing;
		}
		if (userService == null) {
			logger.warn("Cannot create customer " + email + ": no user service");
			return null;
		}
		ApplicationUser customer = null;
		try {
			final ApplicationUser creator = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
			final String password = RandomStringUtils.random(24, 0, 0, true, true, null, new SecureRandom());
			final UserService.CreateUserValidationResult validation = userService.validateCreateUser(
					UserService.CreateUserRequest.withUserDetails(creator, email, password, email, email));
			if (!validation.isValid()) {
				logger.warn("Cannot create customer " + email + ": the user details were refused");
				return null;
			}
			customer = userService.createUser(validation);
		} catch (Exception e) {
			logger.warn("Cannot create customer " + email + ": " + e.getMessage(), e);
			return null;
		}
		if (customer != null) {
			final Project project = projectId == null || projectManager == null ? null : projectManager.getProjectObj(projectId);
			addToCustomerRole(customer, project);
			final Template template = findTemplate(customerCreatedTemplateId);
			if (template != null) {
				final ServiceDeskDetails sd = getServiceDeskDetails(projectId);
				final Map<String, Object> params = new HashMap<String, Object>();
				params.put("customer", customer);
				params.put("user", customer);
				params.put("project", project);
				params.put("serviceDesk", sd);
				params.put("portalLink", absolute(getLinkToCustomerPortal(sd)));
				sendTemplateEmail(customer.getEmailAddress(), template, params);
			}
		}
		return customer;
	}

	/**
	 * Adds the users with the given addresses to the request's participants field; the issue is
	 * changed but not stored. Unknown addresses become customers when the desk is open for
	 * signup (with the template given as last argument as their welcome mail). The reporter, the
	 * acting user, users already listed and users who could not see the request are left out.
	 * Returns the users added.
	 */
	@Override
	public Collection<ApplicationUser> addParticipantsInIssue(MutableIssue issue, ServiceDeskDetails sd,
			Collection<String> participants, ApplicationUser currentSdUser, Long customerCreatedTemplateId) {
		final List<ApplicationUser> added = new ArrayList<ApplicationUser>();
		if (issue == null || sd == null || !sd.isParticipantsEnabled() || participants == null || participants.isEmpty()) {
			return added;
		}
		final CustomField participantsField = getParticipantsField(issue);
		if (participantsField == null) {
			return added;
		}
		final List<ApplicationUser> value = new ArrayList<ApplicationUser>(getParticipants(issue, participantsField));
		final Set<String> listedKeys = new HashSet<String>();
		for (ApplicationUser user : value) {
			if (user != null) {
				listedKeys.add(user.getKey());
			}
		}
		final Project project = issue.getProjectObject();
		for (String participant : participants) {
			final String email = StringUtils.trimToNull(StringUtils.lowerCase(participant));
			if (email == null || isUsersAddress(issue.getReporter(), email) || isUsersAddress(currentSdUser, email)) {
				continue;
			}
			ApplicationUser user = findUserByEmail(email);
			if (user == null && sd.isOpenForPublicSignup()) {
				user = createNewCustomer(email, issue.getProjectId(), customerCreatedTemplateId);
			}
			if (user == null || listedKeys.contains(user.getKey())) {
				continue;
			}
			if (!userHasPortalAccess(user, project, sd)) {
				continue;
			}
			value.add(user);
			listedKeys.add(user.getKey());
			added.add(user);
		}
		if (!added.isEmpty()) {
			issue.setCustomFieldValue(participantsField, value);
		}
		return added;
	}

	/**
	 * Mails each participant the given template (the mail handler's "participant added"
	 * template); nothing is sent when it is null or unknown.
	 */
	@Override
	public void sendParticipantAddedEmail(Issue issue, ServiceDeskDetails sd, Collection<ApplicationUser> participants,
			ApplicationUser currentSdUser, Long participantAddedTemplateId) {
		if (issue == null || participants == null || participants.isEmpty()) {
			return;
		}
		final Template template = findTemplate(participantAddedTemplateId);
		if (template == null) {
			return;
		}
		for (ApplicationUser participant : participants) {
			if (participant == null || StringUtils.isBlank(participant.getEmailAddress())) {
				continue;
			}
			final Map<String, Object> params = new HashMap<String, Object>();
			params.put("issue", issue);
			params.put("participant", participant);
			params.put("user", participant);
			params.put("currentUser", currentSdUser);
			params.put("serviceDesk", sd);
			params.put("portalLink", absolute(getLinkToCustomerPortal(sd)));
			params.put("issuePortalLink", absolute(getLinkToIssueInCustomerPortal(sd, issue)));
			sendTemplateEmail(participant.getEmailAddress(), template, params);
		}
	}

	/**
	 * Reads the Service Desk comment property {"internal": true|false}; a comment without it is
	 * public.
	 */
	@Override
	public boolean isInternalComment(Comment comment) {
		if (comment == null || comment.getId() == null || !isServiceDeskAddOnEnabled()) {
			return false;
		}
		final JsonEntityPropertyManager propertyManager = getPropertyManager();
		if (propertyManager == null) {
			return false;
		}
		for (String entityName : new String[] { SD_COMMENT_ENTITY_NAME_2, SD_COMMENT_ENTITY_NAME }) {
			final EntityProperty property = propertyManager.get(entityName, comment.getId(), SD_COMMENT_INTERNAL_PROPERTY_KEY);
			if (property != null && property.getValue() != null) {
				return readBoolean(property.getValue(), "internal");
			}
		}
		return false;
	}

	/**
	 * Stores the comment property under both entity names that the mail handler uses.
	 */
	@Override
	public void makeCommentInternalOrPublic(Comment comment, ApplicationUser currentSdUser, boolean internal) {
		if (comment == null || comment.getId() == null) {
			return;
		}
		final JsonEntityPropertyManager propertyManager = getPropertyManager();
		if (propertyManager == null) {
			return;
		}
		final ObjectNode value = objectMapper.createObjectNode();
		value.put("internal", internal);
		for (String entityName : new String[] { SD_COMMENT_ENTITY_NAME, SD_COMMENT_ENTITY_NAME_2 }) {
			propertyManager.put(entityName, comment.getId(), SD_COMMENT_INTERNAL_PROPERTY_KEY, value.toString());
		}
		logger.debug("Comment " + comment.getId() + " made " + (internal ? "internal" : "public") + " for " + currentSdUser);
	}

	@Override
	public boolean isUserAgent(ApplicationUser currentSdUser, Project project) {
		return isUserInRole(currentSdUser, AGENT_ROLE, project);
	}

	@Override
	public boolean isUserCollaborator(ApplicationUser currentSdUser, Project project) {
		return isUserInRole(currentSdUser, COLLABORATOR_ROLE, project);
	}

	/**
	 * Stores {"value": "email"} as the request's channel.
	 */
	@Override
	public void setChannelType(Issue newIssue, ApplicationUser emailAuthor) {
		if (newIssue == null || newIssue.getId() == null) {
			return;
		}
		final JsonEntityPropertyManager propertyManager = getPropertyManager();
		if (propertyManager == null) {
			return;
		}
		final ObjectNode value = objectMapper.createObjectNode();
		value.put("value", EMAIL_CHANNEL);
		propertyManager.put(SD_ISSUE_ENTITY_NAME, newIssue.getId(), SD_ISSUE_CHANNEL_TYPE_PROPERTY_KEY, value.toString());
	}

	/**
	 * Relative to the base URL, e.g. "/servicedesk/customer/portal/2"; null without a portal.
	 */
	@Override
	public String getLinkToCustomerPortal(ServiceDeskDetails serviceDeskDetails) {
		if (serviceDeskDetails == null || serviceDeskDetails.getPortalId() == null) {
			return null;
		}
		return PORTAL_PATH + serviceDeskDetails.getPortalId();
	}

	/**
	 * Relative to the base URL, e.g. "/servicedesk/customer/portal/2/SD-12"; null without a
	 * portal or issue.
	 */
	@Override
	public String getLinkToIssueInCustomerPortal(ServiceDeskDetails serviceDeskDetails, Issue issue) {
		final String portalLink = getLinkToCustomerPortal(serviceDeskDetails);
		if (portalLink == null || issue == null || issue.getKey() == null) {
			return null;
		}
		return portalLink + "/" + issue.getKey();
	}

	@Override
	public boolean isUserParticipantAndParticipantsEnabled(ApplicationUser user, Issue issue, ServiceDeskDetails sd) {
		if (user == null || issue == null || sd == null || !sd.isParticipantsEnabled()) {
			return false;
		}
		final CustomField participantsField = getParticipantsField(issue);
		if (participantsField == null) {
			return false;
		}
		for (ApplicationUser participant : getParticipants(issue, participantsField)) {
			if (isSameUser(participant, user)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when the user reported the request and may use the portal.
	 */
	@Override
	public boolean isUserCustomerAndReporter(ApplicationUser user, Issue issue, ServiceDeskDetails sd) {
		return user != null && issue != null && isSameUser(user, issue.getReporter())
				&& userHasPortalAccess(user, issue.getProjectObject(), sd);
	}

	/**
	 * A request is shared with its reporting customer and with its participants.
	 */
	@Override
	public boolean isRequestSharedWithUserInCustomerPortal(ApplicationUser user, Issue issue, ServiceDeskDetails sd) {
		return isUserCustomerAndReporter(user, issue, sd) || isUserParticipantAndParticipantsEnabled(user, issue, sd);
	}

	/**
	 * The request type rows read here carry no field settings, so no hidden fields are known.
	 */
	@Override
	public Collection<HiddenPortalField> getHiddenFieldsFromPortal(CustomerRequestType customReuqestType) {
		return Collections.emptyList();
	}

	private Map<String, String> findServiceDeskRow(Long projectId) {
		if (projectId == null || !isServiceDeskAddOnEnabled()) {
			return null;
		}
		return ofBizDao.findFirst(getDbProvider().getSelectServiceDeskDetails(projectId), ROW_READER);
	}

	/**
	 * Chosen once from the JDBC driver name. While no connection can be had, the default statements
	 * are used and the choice is made again next time.
	 */
	private DeskDBProvider getDbProvider() {
		DeskDBProvider provider = dbProvider;
		if (provider == null) {
			final String driver = StringUtils.lowerCase(ofBizDao.getDbDriver());
			if (driver == null) {
				return new DefaultDBProvider();
			}
			if (driver.contains("postgres")) {
				provider = new PostgreSQLDBProvider(readSchema());
			} else if (driver.contains("sql server") || driver.contains("sqlserver") || driver.contains("jtds")) {
				provider = new SQLServerDBProvider(readSchema());
			} else if (driver.contains("mysql") || driver.contains("mariadb")) {
				provider = new MySQLDBProvider();
			} else {
				provider = new DefaultDBProvider();
			}
			dbProvider = provider;
		}
		return provider;
	}

	/**
	 * The schema of Jira's database connection, or null when it cannot be told.
	 */
	private String readSchema() {
		Connection connection = null;
		try {
			connection = ConnectionFactory.getConnection(ofBizDelegator.getDelegatorInterface().getGroupHelperName("default"));
			return connection.getSchema();
		} catch (Exception e) {
			logger.debug("Cannot read the database schema: " + e.getMessage());
		} catch (AbstractMethodError e) {
			// drivers older than JDBC 4.1
			logger.debug("Cannot read the database schema: " + e.getMessage());
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception e) {
					// nothing to do
				}
			}
		}
		return null;
	}

	private boolean isUserInRole(ApplicationUser user, String roleName, Project project) {
		if (user == null || project == null || projectRoleManager == null) {
			return false;
		}
		final ProjectRole role = projectRoleManager.getProjectRole(roleName);
		return role != null && projectRoleManager.isUserInProjectRole(user, role, project);
	}

	private void addToCustomerRole(ApplicationUser user, Project project) {
		if (user == null || project == null || projectRoleManager == null) {
			return;
		}
		final ProjectRole role = projectRoleManager.getProjectRole(CUSTOMER_ROLE);
		final ProjectRoleService projectRoleService = ComponentAccessor.getComponent(ProjectRoleService.class);
		if (role == null || projectRoleService == null || projectRoleManager.isUserInProjectRole(user, role, project)) {
			return;
		}
		final ErrorCollection errors = new SimpleErrorCollection();
		projectRoleService.addActorsToProjectRole(Collections.singletonList(user.getKey()), role, project,
				ProjectRoleActor.USER_ROLE_ACTOR_TYPE, errors);
		if (errors.hasAnyErrors()) {
			logger.warn("Cannot add customer " + user.getKey() + " to project " + project.getKey() + ": " + errors);
		}
	}

	private static CustomField getParticipantsField(Issue issue) {
		return CustomFieldUtil.getServiceDeskRequestParticipantsField(
				ComponentAccessor.getCustomFieldManager().getCustomFieldObjects(issue));
	}

	@SuppressWarnings("unchecked")
	private static Collection<ApplicationUser> getParticipants(Issue issue, CustomField participantsField) {
		final Object value = issue.getCustomFieldValue(participantsField);
		return value instanceof Collection ? (Collection<ApplicationUser>) value : Collections.<ApplicationUser>emptyList();
	}

	private static ApplicationUser findUserByEmail(String email) {
		final UserSearchService userSearchService = ComponentAccessor.getComponent(UserSearchService.class);
		if (userSearchService == null) {
			return null;
		}
		for (ApplicationUser user : userSearchService.findUsersByEmail(email)) {
			if (user != null && email.equalsIgnoreCase(user.getEmailAddress())) {
				return user;
			}
		}
		return null;
	}

	private static boolean isUsersAddress(ApplicationUser user, String email) {
		return user != null && email.equalsIgnoreCase(StringUtils.trimToEmpty(user.getEmailAddress()));
	}

	private static boolean isSameUser(ApplicationUser a, ApplicationUser b) {
		return a != null && b != null && a.getKey() != null && a.getKey().equals(b.getKey());
	}

	private static JsonEntityPropertyManager getPropertyManager() {
		return ComponentAccessor.getComponent(JsonEntityPropertyManager.class);
	}

	/**
	 * False when the JSON cannot be read or lacks the field.
	 */
	private boolean readBoolean(String json, String field) {
		try {
			final JsonNode node = objectMapper.readTree(json);
			final JsonNode value = node == null ? null : node.get(field);
			if (value == null) {
				return false;
			}
			return value.isBoolean() ? value.getBooleanValue() : Boolean.parseBoolean(value.asText());
		} catch (Exception e) {
			logger.debug("Unreadable property value: " + json);
			return false;
		}
	}

	private Template findTemplate(Long templateId) {
		if (templateId == null || templateId <= 0 || ao == null) {
			return null;
		}
		return new TemplateDao(ao).getById(templateId);
	}

	private static String absolute(String relativeLink) {
		if (relativeLink == null) {
			return null;
		}
		final String baseUrl = getBaseUrl();
		return StringUtils.removeEnd(StringUtils.defaultString(baseUrl), "/") + relativeLink;
	}

	private static String getBaseUrl() {
		return ComponentAccessor.getApplicationProperties().getString(APKeys.JIRA_BASEURL);
	}

	/**
	 * Renders the template's subject and body (HTML when the template has one, else text) and
	 * puts the mail on Jira's mail queue. Failures are logged.
	 */
	private void sendTemplateEmail(String to, Template template, Map<String, Object> params) {
		try {
			final VelocityManager velocityManager = ComponentAccessor.getComponent(VelocityManager.class);
			if (velocityManager == null) {
				logger.warn("Cannot send mail to " + to + ": no velocity manager");
				return;
			}
			final TemplateRenderer renderer = new TemplateRendererImpl(velocityManager);
			final String baseUrl = getBaseUrl();
			params.put("baseurl", baseUrl);
			params.put("baseUrl", baseUrl);
			final boolean html = StringUtils.isNotBlank(template.getHtml());
			final String subject = renderer.renderContent(template.getSubject(), baseUrl, params, TemplateRenderer.TargetFormat.TEXT);
			final String body = html
					? renderer.renderContent(template.getHtml(), baseUrl, params, TemplateRenderer.TargetFormat.HTML)
					: renderer.renderContent(template.getText(), baseUrl, params, TemplateRenderer.TargetFormat.TEXT);
			final Email email = new Email(to);
			email.setSubject(subject);
			email.setBody(body);
			email.setMimeType(html ? "text/html" : "text/plain");
			ComponentAccessor.getMailQueue().addItem(new SingleMailQueueItem(email));
		} catch (Exception e) {
			logger.warn("Cannot send mail to " + to + ": " + e.getMessage(), e);
		}
	}

	private static Long toLong(String value) {
		if (StringUtils.isBlank(value)) {
			return null;
		}
		try {
			return Long.valueOf(value.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
