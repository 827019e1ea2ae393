/* Part of the stand-in host (Jira is not rebuilt): the Jira services the send chain calls, over the in-memory data. */
package host;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.issue.DelegatingJiraIssueEvent;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.issue.IssueEventBundle;
import com.atlassian.jira.event.issue.JiraIssueEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.exception.AttachmentNotFoundException;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.fields.layout.field.FieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.fields.renderer.TextRenderer;
import com.atlassian.jira.issue.util.AggregateTimeTrackingCalculatorFactory;
import com.atlassian.jira.mail.TemplateIssue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.roles.ProjectRoleActors;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.preferences.ExtendedPreferences;
import com.atlassian.jira.util.Consumer;
import com.atlassian.jira.util.JiraDurationUtils;
import com.atlassian.mail.MailFactory;
import com.atlassian.mail.queue.SingleMailQueueItem;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.mail.server.SMTPMailServer;

import java.io.InputStream;
import java.net.URI;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.mail.BodyPart;
import javax.mail.Multipart;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.module.propertyset.memory.MemoryPropertySet;

/**
 * What e-mailing an issue calls in Jira: issues, projects, users and their preferences,
 * permissions, comments, attachments, watchers, custom fields, field layouts, the renderers,
 * avatars, event types, issue events, the mail queue and the mail server. Permissions are answered
 * from the seeded "permission" records (key, optional project, and a group, role or user); the
 * jira-administrators group holds every permission.
 */
public final class SendServices {

	/** The group whose members hold every permission. */
	static final String ADMINS = "jira-administrators";

	private SendServices() {
	}

	public static void register(Jira jira) {
		Services.bind(jira, "com.atlassian.jira.issue.IssueManager", new Issues(jira));
		Services.bind(jira, "com.atlassian.jira.project.ProjectManager", new Projects(jira));
		Services.bind(jira, "com.atlassian.jira.security.PermissionManager", new Permissions(jira));
		Services.bind(jira, "com.atlassian.jira.security.GlobalPermissionManager", new Permissions(jira));
		Services.bind(jira, "com.atlassian.jira.security.roles.ProjectRoleManager", new RoleActors(jira));
		Services.bind(jira, "com.atlassian.jira.bc.user.search.UserSearchService", new UserSearch(jira));
		Services.bind(jira, "com.atlassian.jira.user.preferences.UserPreferencesManager", new Preferences(jira));
		Services.bind(jira, "com.atlassian.jira.user.UserPropertyManager", new Preferences(jira));
		Services.bind(jira, "com.atlassian.jira.issue.comments.CommentManager", new Comments(jira));
		Services.bind(jira, "com.atlassian.jira.issue.AttachmentManager", new Attachments(jira));
		Services.bind(jira, "com.atlassian.jira.config.util.AttachmentPathManager", new AttachmentFiles(jira));
		Services.bind(jira, "com.atlassian.jira.issue.watchers.WatcherManager", new Watchers(jira));
		Services.bind(jira, "com.atlassian.jira.issue.CustomFieldManager", new CustomFields(jira));
		Services.bind(jira, "com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager", new Layouts(jira));
		Services.bind(jira, "com.atlassian.jira.issue.RendererManager", new Renderers());
		Services.bind(jira, "com.atlassian.jira.datetime.DateTimeFormatterFactory", new Formatter(null, Locale.ENGLISH));
		Services.bind(jira, "com.atlassian.jira.datetime.DateTimeFormatter", new Formatter(null, Locale.ENGLISH));
		Services.bind(jira, "com.atlassian.jira.util.JiraDurationUtils", new Durations());
		Services.bind(jira, "com.atlassian.jira.avatar.AvatarService", new Avatars(jira));
		Services.bind(jira, "com.atlassian.jira.avatar.AvatarManager", new Avatars(jira));
		Services.bind(jira, "com.atlassian.jira.event.type.EventTypeManager", new EventTypes(jira));
		Services.bind(jira, "com.atlassian.jira.event.issue.IssueEventManager", new IssueEvents(jira));
		Services.bind(jira, "com.atlassian.jira.mail.TemplateIssueFactory", new TemplateIssues());
		Services.bind(jira, "com.atlassian.plugin.PluginAccessor", new Plugins(jira));
		Services.bind(jira, "com.atlassian.plugin.webresource.WebResourceUrlProvider", new Plugins(jira));
		Services.bind(jira, "com.atlassian.jira.entity.property.JsonEntityPropertyManager", new EntityProperties(jira));
		Services.bind(jira, "com.atlassian.velocity.VelocityManager", new com.atlassian.velocity.DefaultVelocityManager());
		Services.bind(jira, "com.atlassian.mail.queue.MailQueue", new Outbox(jira));
		Services.bind(jira, "com.atlassian.mail.server.MailServerManager", new MailServers(jira));
		MailFactory.setServerManager((MailServerManager) Services.service(jira, "com.atlassian.mail.server.MailServerManager"));
	}

	// ---- helpers shared by the services

	static Map<String, Object> values(Object record) {
		return Jira.fields(record);
	}

	/** The issue record of an issue (or of a wrapper of it), by id. */
	static Object issueRecord(Jira jira, Object issue) {
		if (issue == null) return null;
		if (Proxies.values(issue) != null) return issue;
		return jira.find("issue", "id", ((Issue) issue).getId());
	}

	static boolean sameIssue(Object a, Object b) {
		return a != null && b != null && ((Issue) a).getId() != null && ((Issue) a).getId().equals(((Issue) b).getId());
	}

	static String name(Object user) {
		return user == null ? null : ((ApplicationUser) user).getName();
	}

	static boolean inGroup(Jira jira, Object user, String group) {
		Object g = jira.find("group", "name", group);
		return user != null && g != null && Services.members(g).contains(name(user));
	}

	static boolean inRole(Jira jira, Object user, Object role) {
		Object r = role instanceof String ? jira.find("role", "name", role) : role instanceof Number ? jira.find("role", "id", role) : role;
		return user != null && r != null && Services.members(r).contains(name(user));
	}

	static EventPublisher events(Jira jira) {
		return (EventPublisher) Services.service(jira, "com.atlassian.event.api.EventPublisher");
	}

	/** Publishes an issue event as Jira's event manager does, and keeps it among the "issueevent" records. */
	static void publish(Jira jira, IssueEvent event) {
		jira.all("issueevent").add(event);
		events(jira).publish(event);
	}

	// ---- issues and projects

	public static class Issues {
		private final Jira jira;

		Issues(Jira jira) {
			this.jira = jira;
		}

		public Object getIssueObject(Long id) {
			return jira.find("issue", "id", id);
		}

		public Object getIssueObject(String key) {
			return jira.find("issue", "key", key);
		}

		public Object getIssueByCurrentKey(String key) {
			return getIssueObject(key);
		}

		/** The issue records are changed in place by their setters; the issue is handed back. */
		public Object updateIssue(Object user, Object issue, Object dispatchOption, boolean sendMail) {
			// Nothing is stored here, and dispatchOption and sendMail are ignored, so no event or
			// mail follows. Jira's IssueManager.updateIssue persists the issue and can dispatch an
			// issue-updated event that triggers notifications.
			return issue;
		}

		public boolean isEditable(Object issue, Object user) {
			return new Permissions(jira).has("EDIT_ISSUES", ((Issue) issue).getProjectObject(), user);
		}
	}

	public static class Projects {
		private final Jira jira;

		Projects(Jira jira) {
			this.jira = jira;
		}

		public Object getProjectObj(Long id) {
			return jira.find("project", "id", id);
		}

		public Object getProjectObjByKey(String key) {
			return jira.find("project", "key", key);
		}

		public Object getProjectObjByKeyIgnoreCase(String key) {
			for (Object p : jira.all("project")) {
				if (StringUtils.equalsIgnoreCase((String) values(p).get("key"), key)) return p;
			}
			return null;
		}

		public Object getProjectObjByName(String name) {
			return jira.find("project", "name", name);
		}

		public List<Object> getProjectObjects() {
			return new ArrayList<Object>(jira.all("project"));
		}
	}

	// ---- permissions

	/**
	 * Project permissions (key, project) and global ones (key, no project) from the seeded
	 * "permission" records; jira-administrators holds them all.
	 */
	public static class Permissions {
		private final Jira jira;

		Permissions(Jira jira) {
			this.jira = jira;
		}

		public boolean hasPermission(Object key, Issue issue, Object user) {
			return issue != null && has(String.valueOf(key), issue.getProjectObject(), user);
		}

		public boolean hasPermission(Object key, Project project, Object user) {
			return has(String.valueOf(key), project, user);
		}

		public boolean hasPermission(Object key, Project project, Object user, boolean issueCreation) {
			return has(String.valueOf(key), project, user);
		}

		/** Global permission. */
		public boolean hasPermission(Enum<?> key, Object user) {
			return has(key.name(), null, user);
		}

		public Collection<String> getGroupNamesWithPermission(Enum<?> key) {
			Set<String> groups = new LinkedHashSet<String>();
			groups.add(ADMINS);
			for (Object p : jira.all("permission")) {
				Map<String, Object> v = values(p);
				if (key.name().equals(v.get("key")) && v.get("group") != null) groups.add(String.valueOf(v.get("group")));
			}
			return groups;
		}

		boolean has(String key, Object project, Object user) {
			if (user == null || Proxies.values(user) == null && name(user) == null) return false;
			// Any member of jira-administrators passes every key, project or global. In Jira,
			// project permissions come only from the project's permission scheme, and
			// administrators get no such blanket grant.
			if (inGroup(jira, user, ADMINS)) return true;
			for (Object p : jira.all("permission")) {
				Map<String, Object> v = values(p);
				if (!key.equals(v.get("key"))) continue;
				Object onProject = v.get("project");
				if (onProject != null && (project == null || !((Project) onProject).getId().equals(((Project) project).getId()))) continue;
				if (v.get("group") != null && inGroup(jira, user, String.valueOf(v.get("group")))) return true;
				if (v.get("role") != null && inRole(jira, user, v.get("role"))) return true;
				if (v.get("user") != null && name(v.get("user")).equals(name(user))) return true;
			}
			return false;
		}
	}

	/** The role members (seeded per role, the same in every project) as role actors. */
	public static class RoleActors {
		private final Jira jira;

		RoleActors(Jira jira) {
			this.jira = jira;
		}

		/**
		 * The project argument is not used, so every project gets the same actors. Jira keeps role
		 * actors separately for each project.
		 */
		public ProjectRoleActors getProjectRoleActors(Object role, Object project) {
			Set<Object> users = new LinkedHashSet<Object>();
			for (String n : Services.members(role)) {
				Object u = jira.find("user", "name", n);
				if (u != null) users.add(u);
			}
			return Proxies.record(ProjectRoleActors.class, "users", users);
		}
	}

	// ---- users

	public static class UserSearch {
		private final Jira jira;

		UserSearch(Jira jira) {
			this.jira = jira;
		}

		public Iterable<Object> findUsersByEmail(String email) {
			List<Object> found = new ArrayList<Object>();
			for (Object u : jira.all("user")) {
				if (email != null && email.trim().equalsIgnoreCase((String) values(u).get("emailAddress"))) found.add(u);
			}
			return found;
		}

		public Iterable<String> findUserKeysByFullName(String fullName) {
			List<String> found = new ArrayList<String>();
			for (Object u : jira.all("user")) {
				if (fullName != null && fullName.trim().equalsIgnoreCase((String) values(u).get("displayName"))) {
					found.add((String) values(u).get("key"));
				}
			}
			return found;
		}
	}

	/**
	 * A user's preferences from the seeded "preference" records (user, key, value); Jira's
	 * defaults where none is seeded. User properties live in a property set per user.
	 */
	public static class Preferences {
		private static final Map<String, String> DEFAULTS = new HashMap<String, String>();
		static {
			DEFAULTS.put("user.notifications.mimetype", "html");
			DEFAULTS.put("user.notify.own.changes", "false");
		}
		private final Jira jira;
		private final Map<Object, PropertySet> properties = new HashMap<Object, PropertySet>();

		Preferences(Jira jira) {
			this.jira = jira;
		}

		public ExtendedPreferences getExtendedPreferences(final Object user) {
			Map<String, Object> v = new HashMap<String, Object>();
			v.put("getString", new Proxies.Answer() {
				public Object answer(Object[] args) {
					return preference(user, (String) args[0]);
				}
			});
			v.put("getBoolean", new Proxies.Answer() {
				public Object answer(Object[] args) {
					return Boolean.valueOf(preference(user, (String) args[0]));
				}
			});
			return Proxies.record(ExtendedPreferences.class, v);
		}

		String preference(Object user, String key) {
			for (Object p : jira.all("preference")) {
				Map<String, Object> v = values(p);
				if (key.equals(v.get("key")) && user != null && name(user).equals(name(v.get("user")))) {
					return v.get("value") == null ? null : String.valueOf(v.get("value"));
				}
			}
			return DEFAULTS.get(key);
		}

		public synchronized PropertySet getPropertySet(Object user) {
			String key = name(user);
			PropertySet set = properties.get(key);
			if (set == null) {
				// Properties live only in this in-memory map, one set per user name, and vanish
				// with the host. Jira's UserPropertyManager stores them in the database.
				MemoryPropertySet memory = new MemoryPropertySet();
				memory.init(new HashMap<Object, Object>(), new HashMap<Object, Object>());
				set = memory;
				properties.put(key, set);
			}
			return set;
		}
	}

	// ---- comments, attachments, watchers

	/** Comments are "comment" records; creating or updating one can dispatch its issue event. */
	public static class Comments {
		private final Jira jira;

		Comments(Jira jira) {
			this.jira = jira;
		}

		public List<Object> getComments(Object issue) {
			List<Object> found = new ArrayList<Object>();
			for (Object c : jira.all("comment")) {
				if (sameIssue(values(c).get("issue"), issue)) found.add(c);
			}
			return found;
		}

		/** The comments the user may read: no level, or the user in the comment's group or role. */
		public List<Object> getCommentsForUser(Object issue, Object user) {
			List<Object> found = new ArrayList<Object>();
			for (Object c : getComments(issue)) {
				Comment comment = (Comment) c;
				if (comment.getGroupLevel() != null && !inGroup(jira, user, comment.getGroupLevel())) continue;
				if (comment.getRoleLevelId() != null && !inRole(jira, user, comment.getRoleLevelId())) continue;
				found.add(c);
			}
			return found;
		}

		public Object getMutableComment(Long id) {
			return jira.find("comment", "id", id);
		}

		public Object create(Object issue, Object author, String body, boolean dispatchEvent) {
			return create(issue, author, body, null, null, dispatchEvent);
		}

		public Object create(Object issue, Object author, String body, String groupLevel, Long roleLevelId, boolean dispatchEvent) {
			Map<String, Object> v = new LinkedHashMap<String, Object>();
			v.put("id", jira.nextId("comment"));
			v.put("issue", issueRecord(jira, issue));
			v.put("author", author);
			v.put("body", body);
			v.put("groupLevel", groupLevel);
			v.put("roleLevelId", roleLevelId);
			v.put("created", new Date());
			Object comment = jira.add("comment", v);
			if (dispatchEvent) {
				publish(jira, new IssueEvent((Issue) v.get("issue"), (ApplicationUser) author, (Comment) comment, null, null,
						new HashMap<String, Object>(), EventType.ISSUE_COMMENTED_ID, true, false));
			}
			return comment;
		}

		public void update(Object comment, boolean dispatchEvent) {
			Map<String, Object> v = values(comment);
			v.put("updated", new Date());
			if (dispatchEvent) {
				publish(jira, new IssueEvent((Issue) v.get("issue"), (ApplicationUser) v.get("updateAuthor"), (Comment) comment, null, null,
						new HashMap<String, Object>(), EventType.ISSUE_COMMENT_EDITED_ID, true, false));
			}
		}
	}

	public static class Attachments {
		private final Jira jira;

		Attachments(Jira jira) {
			this.jira = jira;
		}

		/** Attachments are on unless the property "jira.option.allowattachments" says false. */
		public boolean attachmentsEnabled() {
			return !"false".equals(jira.properties.get("jira.option.allowattachments"));
		}

		public Object getAttachment(Long id) throws AttachmentNotFoundException {
			Object a = jira.find("attachment", "id", id);
			if (a == null) throw new AttachmentNotFoundException("no attachment " + id);
			return a;
		}
	}

	/**
	 * Jira's attachment directory: a directory of its own for each host, holding a file named by
	 * the id of each attachment record that has contents (bytes or text), written when the
	 * directory is asked for.
	 */
	public static class AttachmentFiles {
		private final Jira jira;
		private java.io.File directory;

		AttachmentFiles(Jira jira) {
			this.jira = jira;
		}

		public synchronized String getAttachmentPath() throws java.io.IOException {
			if (directory == null) {
				directory = java.nio.file.Files.createTempDirectory("jira-attachments").toFile();
				directory.deleteOnExit();
			}
			for (Object a : jira.all("attachment")) {
				Map<String, Object> v = values(a);
				Object contents = v.get("contents");
				java.io.File file = new java.io.File(directory, String.valueOf(v.get("id")));
				if (contents != null && !file.exists()) {
					org.apache.commons.io.FileUtils.writeByteArrayToFile(file, bytes(contents));
					file.deleteOnExit();
				}
			}
			return directory.getAbsolutePath();
		}
	}

	/** Seeded contents: bytes, or text in UTF-8. */
	static byte[] bytes(Object contents) throws java.io.UnsupportedEncodingException {
		return contents instanceof byte[] ? (byte[]) contents : String.valueOf(contents).getBytes("UTF-8");
	}

	/** Watchers are "watcher" records (issue, user). */
	public static class Watchers {
		private final Jira jira;

		Watchers(Jira jira) {
			this.jira = jira;
		}

		public List<Object> getWatchers(Object issue, Locale locale) {
			List<Object> users = new ArrayList<Object>();
			for (Object w : jira.all("watcher")) {
				if (sameIssue(values(w).get("issue"), issue) && values(w).get("user") != null) users.add(values(w).get("user"));
			}
			return users;
		}

		public void startWatching(Object user, Object issue) {
			for (Object w : getWatchers(issue, null)) {
				if (name(w).equals(name(user))) return;
			}
			Map<String, Object> v = new LinkedHashMap<String, Object>();
			v.put("issue", issueRecord(jira, issue));
			v.put("user", user);
			jira.all("watcher").add(v);
		}
	}

	// ---- fields and rendering

	/** Custom fields are "customfield" records (id customfield_N, name); each applies to every issue. */
	public static class CustomFields {
		private final Jira jira;

		CustomFields(Jira jira) {
			this.jira = jira;
		}

		public Object getCustomFieldObject(String id) {
			return jira.find("customfield", "id", id);
		}

		public Object getCustomFieldObject(Long id) {
			return id == null ? null : getCustomFieldObject("customfield_" + id);
		}

		public List<Object> getCustomFieldObjects() {
			return new ArrayList<Object>(jira.all("customfield"));
		}

		public List<Object> getCustomFieldObjects(Object issue) {
			// The issue is ignored, so every custom field is returned. Jira returns only the
			// fields whose configuration context covers the issue's project and issue type.
			return getCustomFieldObjects();
		}
	}

	/**
	 * One field layout for all issues: a field's renderer comes from the seeded "fieldlayout"
	 * records (field, rendererType); a field with none has no layout item.
	 */
	public static class Layouts {
		private final Jira jira;

		Layouts(Jira jira) {
			this.jira = jira;
		}

		public FieldLayout getFieldLayout(Object issue) {
			Map<String, Object> v = new HashMap<String, Object>();
			v.put("getFieldLayoutItem", new Proxies.Answer() {
				public Object answer(Object[] args) {
					String field = args[0] instanceof String ? (String) args[0]
							: ((com.atlassian.jira.issue.fields.CustomField) args[0]).getId();
					Object item = jira.find("fieldlayout", "field", field);
					return item == null ? null : Proxies.record(FieldLayoutItem.class, "rendererType", values(item).get("rendererType"));
				}
			});
			return Proxies.record(FieldLayout.class, v);
		}

		public FieldLayout getFieldLayout(Object project, String issueTypeId) {
			// The project and issue type are ignored, so there is one layout for everything. Jira
			// chooses the layout through the project's field configuration scheme.
			return getFieldLayout(null);
		}
	}

	/**
	 * The two renderers: the text renderer escapes HTML and keeps line breaks; the wiki renderer
	 * does the same in paragraphs (blank lines) and links issue keys. The edit form is the stored
	 * form for both.
	 */
	public static class Renderers implements TextRenderer {

		public String getRenderedContent(String rendererType, String text, Object context) {
			if (text == null) return "";
			String html = StringEscapeUtils.escapeHtml(text).replace("\r\n", "\n");
			if (!"atlassian-wiki-renderer".equals(rendererType)) return html.replace("\n", "<br/>\n");
			StringBuilder out = new StringBuilder();
			// Wiki markup is not interpreted here, only escaped and split into paragraphs. Jira's
			// wiki renderer turns markup such as *bold* or {code} blocks into HTML.
			for (String paragraph : html.trim().split("\n\\s*\n")) {
				out.append("<p>").append(paragraph.trim().replace("\n", "<br/>\n")).append("</p>\n");
			}
			return out.toString().trim();
		}

		public TextRenderer getRendererForType(String rendererType) {
			return this;
		}

		@Override
		public Object transformFromEdit(Object text) {
			return text;
		}
	}

	/** Dates in a style of the locale ("COMPLETE" by default), in the JVM's time zone. */
	public static class Formatter {
		private final String style;
		private final Locale locale;

		Formatter(String style, Locale locale) {
			this.style = style;
			this.locale = locale;
		}

		public Object formatter() {
			return proxy(style);
		}

		public String format(Date date) {
			if (date == null) return null;
			DateFormat f = "DATE".equals(style) ? DateFormat.getDateInstance(DateFormat.MEDIUM, locale)
					: "TIME".equals(style) ? DateFormat.getTimeInstance(DateFormat.SHORT, locale)
							: "ISO_8601_DATE_TIME".equals(style) ? new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", locale)
									: DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale);
			return f.format(date);
		}

		public Object withStyle(Object newStyle) {
			return proxy(String.valueOf(newStyle));
		}

		public Object withDefaultLocale() {
			return proxy(style);
		}

		public Object forLoggedInUser() {
			// This returns the same style in the JVM's time zone and English. Jira's
			// forLoggedInUser uses the logged-in user's time zone and locale.
			return proxy(style);
		}

		private Object proxy(String s) {
			return Proxies.service(com.atlassian.jira.datetime.DateTimeFormatter.class, new Formatter(s, locale));
		}
	}

	/** Durations in days, hours and minutes of a working day of 8 hours. */
	public static class Durations {
		public String getFormattedDuration(Long seconds, Locale locale) {
			if (seconds == null) return null;
			long minutes = seconds / 60;
			// Days never roll up into weeks, and the hours per day are fixed at 8. For 216000
			// seconds this gives "7 days, 4 hours". Jira's duration formatting uses the configured
			// working hours and days, by default 8 and 5, so the same value would be shown with
			// weeks.
			long days = minutes / (8 * 60);
			long hours = minutes % (8 * 60) / 60;
			StringBuilder out = new StringBuilder();
			if (days > 0) out.append(days).append(days == 1 ? " day" : " days");
			if (hours > 0) out.append(out.length() > 0 ? ", " : "").append(hours).append(hours == 1 ? " hour" : " hours");
			if (minutes % 60 > 0 || out.length() == 0) {
				out.append(out.length() > 0 ? ", " : "").append(minutes % 60).append(minutes % 60 == 1 ? " minute" : " minutes");
			}
			return out.toString();
		}
	}

	/** Avatars: a user's avatar address under the base URL; "avatar" records (id, contentType, contents) by id. */
	public static class Avatars {
		private final Jira jira;

		Avatars(Jira jira) {
			this.jira = jira;
		}

		public URI getAvatarUrlNoPermCheck(Object user, Object size) {
			return URI.create(jira.properties.get("jira.baseurl") + "/secure/useravatar?size=" + String.valueOf(size).toLowerCase()
					+ (user == null ? "" : "&ownerId=" + ((ApplicationUser) user).getKey()));
		}

		public Object getById(Long id) {
			return jira.find("avatar", "id", id);
		}

		/** Hands the avatar's seeded contents (one image for every size) to the consumer. */
		public void readAvatarData(Object avatar, Object size, Consumer<InputStream> consumer) throws java.io.IOException {
			consumer.consume(new java.io.ByteArrayInputStream(bytes(values(avatar).get("contents"))));
		}
	}

	// ---- events

	public static class EventTypes {
		private final Jira jira;

		EventTypes(Jira jira) {
			this.jira = jira;
		}

		public Collection<Object> getEventTypes() {
			return new ArrayList<Object>(jira.all("eventtype"));
		}

		public Object getEventType(Long id) {
			return jira.find("eventtype", "id", id);
		}
	}

	/** Publishes each issue event of a bundle through the EventPublisher. */
	public static class IssueEvents {
		private final Jira jira;

		IssueEvents(Jira jira) {
			this.jira = jira;
		}

		public void dispatchEvent(IssueEventBundle bundle) {
			for (JiraIssueEvent e : bundle.getEvents()) {
				if (e instanceof DelegatingJiraIssueEvent) publish(jira, ((DelegatingJiraIssueEvent) e).asIssueEvent());
			}
		}
	}

	/** The issue as e-mail templates see it, made with the host's field services. */
	public static class TemplateIssues {
		public TemplateIssue getTemplateIssue(Issue issue) {
			return new TemplateIssue(issue, com.atlassian.jira.component.ComponentAccessor.getFieldLayoutManager(),
					com.atlassian.jira.component.ComponentAccessor.getRendererManager(),
					com.atlassian.jira.component.ComponentAccessor.getCustomFieldManager(),
					com.atlassian.jira.component.ComponentAccessor.getComponent(JiraDurationUtils.class),
					com.atlassian.jira.component.ComponentAccessor.getComponent(AggregateTimeTrackingCalculatorFactory.class));
		}
	}

	// ---- plug-ins, entity properties

	/** Enabled plug-ins are the seeded "plugin" records (key, enabled); static resources are under the base URL. */
	public static class Plugins {
		private final Jira jira;

		Plugins(Jira jira) {
			this.jira = jira;
		}

		public boolean isPluginEnabled(String key) {
			Object p = jira.find("plugin", "key", key);
			return p != null && !Boolean.FALSE.equals(values(p).get("enabled"));
		}

		public String getStaticResourcePrefix(Object urlMode) {
			return jira.properties.get("jira.baseurl") + "/s";
		}
	}

	/** JSON properties of entities, kept as "entityproperty" records (entityName, entityId, key, value). */
	public static class EntityProperties {
		private final Jira jira;

		EntityProperties(Jira jira) {
			this.jira = jira;
		}

		public Object get(String entityName, Long entityId, String key) {
			Map<String, Object> v = find(entityName, entityId, key);
			return v == null ? null : Proxies.record(com.atlassian.jira.entity.property.EntityProperty.class, v);
		}

		public void put(String entityName, Long entityId, String key, String json) {
			Map<String, Object> v = find(entityName, entityId, key);
			if (v == null) {
				v = new LinkedHashMap<String, Object>();
				v.put("entityName", entityName);
				v.put("entityId", entityId);
				v.put("key", key);
				jira.all("entityproperty").add(v);
			}
			v.put("value", json);
		}

		private Map<String, Object> find(String entityName, Long entityId, String key) {
			for (Object p : jira.all("entityproperty")) {
				Map<String, Object> v = values(p);
				if (entityName.equals(v.get("entityName")) && String.valueOf(entityId).equals(String.valueOf(v.get("entityId")))
						&& key.equals(v.get("key"))) return v;
			}
			return null;
		}
	}

	// ---- mail out

	/** Jira's mail queue: each queued item is kept, as "mail" records, in the order queued. */
	public static class Outbox {
		private final Jira jira;

		Outbox(Jira jira) {
			this.jira = jira;
		}

		public void addItem(SingleMailQueueItem item) {
			// Items are only kept for printing and are never sent. Jira's mail queue sends its
			// queued items when the queue is flushed.
			jira.all("mail").add(item);
		}
	}

	/**
	 * The outgoing server exists when the property "mail.from" (its default from-address) is set;
	 * "mail.prefix" is its subject prefix.
	 */
	public static class MailServers {
		private final Jira jira;

		MailServers(Jira jira) {
			this.jira = jira;
		}

		public SMTPMailServer getDefaultSMTPMailServer() {
			return jira.properties.get("mail.from") == null ? null
					: Proxies.record(SMTPMailServer.class, "defaultFrom", jira.properties.get("mail.from"), "prefix",
							jira.properties.get("mail.prefix"));
		}
	}

	/**
	 * One queued mail as Jira's mail server would send it: the server's default from-address when
	 * the mail has none, the server's prefix before the subject.
	 */
	static String print(Jira jira, SingleMailQueueItem item) {
		com.atlassian.mail.Email email = item.getEmail();
		String prefix = jira.properties.get("mail.prefix");
		String from = StringUtils.isBlank(email.getFrom()) ? jira.properties.get("mail.from") : email.getFrom();
		StringBuilder out = new StringBuilder();
		out.append("from: ").append(StringUtils.isBlank(email.getFromName()) ? from : email.getFromName() + " <" + from + ">").append('\n');
		out.append("to: ").append(StringUtils.defaultString(email.getTo())).append('\n');
		out.append("cc: ").append(StringUtils.defaultString(email.getCc())).append('\n');
		out.append("bcc: ").append(StringUtils.defaultString(email.getBcc())).append('\n');
		out.append("subject: ").append(StringUtils.isBlank(prefix) ? "" : prefix + " ").append(email.getSubject()).append('\n');
		out.append("mime type: ").append(email.getMimeType()).append('\n');
		List<String> names = new ArrayList<String>();
		try {
			Multipart parts = email.getMultipart();
			for (int i = 0; parts != null && i < parts.getCount(); i++) {
				BodyPart part = parts.getBodyPart(i);
				if (part.getFileName() != null) names.add(part.getFileName());
			}
		} catch (Exception e) {
			names.add("(unreadable: " + e + ")");
		}
		out.append("attachments: ").append(StringUtils.join(names, ", ")).append('\n');
		out.append("body:\n").append(StringUtils.defaultString(email.getBody()));
		return out.toString();
	}
}
