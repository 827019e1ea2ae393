/* Part of the stand-in host (Jira is not rebuilt): incoming mail - the message handler's context, the users behind a message, mail threads, new issues, comments, attachments and links. */
package host;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.LinkCollection;
import com.atlassian.jira.service.util.handler.MessageHandlerContext;
import com.atlassian.jira.service.util.handler.MessageHandlerExecutionMonitor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.mail.MailUtils;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Message;
import javax.mail.MessagingException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

/**
 * What Jira does for a message handler: hands it a context that creates users, issues, comments
 * and attachments in the in-memory Jira, finds the user behind a sender and the issue a reply
 * belongs to, and creates issue links. What the handler did is written down for the runner.
 */
public final class MailInServices {

	private MailInServices() {
	}

	public static void register(Jira jira) {
		Issues issues = new Issues(jira);
		Services.bind(jira, "com.atlassian.jira.issue.IssueFactory", issues);
		Services.bind(jira, "com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager", issues);
		Services.bind(jira, "com.atlassian.jira.config.PriorityManager", issues);
		Services.bind(jira, "com.atlassian.jira.service.util.handler.MessageUserProcessor", new Senders(jira));
		Services.bind(jira, "com.atlassian.jira.user.UserKeyService", new Senders(jira));
		Services.bind(jira, "com.atlassian.jira.mail.MailThreadManager", new Threads(jira));
		Services.bind(jira, "com.atlassian.jira.issue.link.IssueLinkManager", new Links(jira));
		Services.bind(jira, "com.atlassian.jira.issue.link.IssueLinkTypeManager", new Links(jira));
	}

	/** New issues (not stored until a handler context creates them), issue types, priorities. */
	public static class Issues {
		private final Jira jira;

		Issues(Jira jira) {
			this.jira = jira;
		}

		/** A new issue whose getters read back what its setters stored. */
		public MutableIssue getIssue() {
			Map<String, Object> v = new LinkedHashMap<String, Object>();
			Aliases.add(jira, "issue", v);
			return Proxies.record(MutableIssue.class, v);
		}

		public List<Object> getIssueTypesForProject(Object project) {
			return new ArrayList<Object>(jira.all("issuetype"));
		}

		public List<Object> getPriorities() {
			return new ArrayList<Object>(jira.all("priority"));
		}
	}

	/** The users behind a message and behind a user key. */
	public static class Senders {
		private final Jira jira;

		Senders(Jira jira) {
			this.jira = jira;
		}

		/** The active user whose e-mail address is a From address of the message. */
		public Object getAuthorFromSender(Message message) throws MessagingException {
			for (String address : MailUtils.getSenders(message)) {
				for (Object user : jira.all("user")) {
					Map<String, Object> u = Proxies.values(user);
					if (address.equalsIgnoreCase(String.valueOf(u.get("emailAddress"))) && Boolean.TRUE.equals(u.get("active"))) {
						return user;
					}
				}
			}
			return null;
		}

		public String getUsernameForKey(String key) {
			Object user = jira.find("user", "key", key);
			return user == null ? null : (String) Proxies.values(user).get("name");
		}
	}

	/**
	 * The issue a reply belongs to, by the ids it names in In-Reply-To or References: the thread id
	 * this Jira's mail about an issue carries ("&lt;issue-ID@jira&gt;", see JiraMailThreader), or the
	 * Message-ID of a mail handled here before.
	 */
	public static class Threads {
		private static final Pattern THREAD_ID = Pattern.compile("<issue-(\\d+)@jira>");
		private final Jira jira;

		Threads(Jira jira) {
			this.jira = jira;
		}

		public Object getAssociatedIssueObject(Message message) throws MessagingException {
			for (String header : new String[] { "In-Reply-To", "References" }) {
				String[] values = message.getHeader(header);
				if (values == null) continue;
				for (String id : StringUtils.split(StringUtils.join(values, " "))) {
					Matcher own = THREAD_ID.matcher(id);
					if (own.matches() && jira.find("issue", "id", own.group(1)) != null) return jira.find("issue", "id", own.group(1));
					for (Object thread : jira.all("mailthread")) {
						Map<String, Object> t = Jira.fields(thread);
						if (id.equals(t.get("messageId"))) return t.get("issue");
					}
				}
			}
			return null;
		}
	}

	/** A new active user, added to the in-memory Jira. */
	static Object user(Jira jira, String username, String email, String fullname) {
		Map<String, Object> v = new LinkedHashMap<String, Object>();
		v.put("id", jira.nextId("user"));
		v.put("name", username);
		v.put("key", username);
		v.put("displayName", fullname);
		v.put("emailAddress", email);
		v.put("active", Boolean.TRUE);
		return jira.add("user", v);
	}

	/** Notes that a message (by its Message-ID) is about an issue, as Jira does for handled mail. */
	static void thread(Jira jira, String messageId, Object issue) {
		if (StringUtils.isBlank(messageId) || issue == null) return;
		Map<String, Object> t = new LinkedHashMap<String, Object>();
		t.put("messageId", messageId);
		t.put("issue", issue);
		jira.all("mailthread").add(t);
	}

	public static class Links {
		private final Jira jira;

		Links(Jira jira) {
			this.jira = jira;
		}

		public void createIssueLink(Long sourceIssueId, Long destinationIssueId, Long issueLinkTypeId, Long sequence, Object user) {
			Map<String, Object> link = new LinkedHashMap<String, Object>();
			link.put("source", jira.find("issue", "id", sourceIssueId));
			link.put("destination", jira.find("issue", "id", destinationIssueId));
			link.put("linkType", jira.find("linktype", "id", issueLinkTypeId));
			link.put("user", user);
			jira.all("issuelink").add(link);
		}

		/**
		 * The issue's links by link type: outward to the destinations of its links, inward from the
		 * sources of links to it; an issue the user may not browse is left out.
		 */
		public LinkCollection getLinkCollection(Issue issue, Object user) {
			Set<Object> types = new LinkedHashSet<Object>();
			Map<String, List<Object>> inward = new HashMap<String, List<Object>>();
			Map<String, List<Object>> outward = new HashMap<String, List<Object>>();
			SendServices.Permissions permissions = new SendServices.Permissions(jira);
			for (Object l : jira.all("issuelink")) {
				Map<String, Object> link = Jira.fields(l);
				boolean out = SendServices.sameIssue(link.get("source"), issue);
				Issue other = (Issue) link.get(out ? "destination" : "source");
				if (!out && !SendServices.sameIssue(link.get("destination"), issue)
						|| !permissions.has("BROWSE_PROJECTS", other.getProjectObject(), user)) continue;
				IssueLinkType type = (IssueLinkType) link.get("linkType");
				types.add(type);
				Map<String, List<Object>> side = out ? outward : inward;
				if (!side.containsKey(type.getName())) side.put(type.getName(), new ArrayList<Object>());
				side.get(type.getName()).add(other);
			}
			Map<String, Object> v = new HashMap<String, Object>();
			v.put("linkTypes", types);
			v.put("getInwardIssues", byLinkName(inward));
			v.put("getOutwardIssues", byLinkName(outward));
			return Proxies.record(LinkCollection.class, v);
		}

		/** The issues on one side of the links, for a link type's name (none for another name). */
		private static Proxies.Answer byLinkName(final Map<String, List<Object>> side) {
			return new Proxies.Answer() {
				public Object answer(Object[] args) {
					return side.containsKey(args[0]) ? side.get(args[0]) : new ArrayList<Object>();
				}
			};
		}

		public Object getIssueLinkType(Long id) {
			return jira.find("linktype", "id", id);
		}

		public List<Object> getIssueLinkTypes() {
			return new ArrayList<Object>(jira.all("linktype"));
		}
	}

	/** The monitor of one run of a handler: its warnings and rejections, in order. */
	public static class Monitor {
		final List<String> lines = new ArrayList<String>();

		public void warning(String warning) {
			lines.add("warning: " + warning);
		}

		public void messageRejected(Message message, String reason) {
			lines.add("rejected: " + reason);
		}
	}

	/**
	 * The context Jira hands a message handler: it stores what the handler creates and notes it
	 * for the runner.
	 */
	public static class Context {
		private final Jira jira;
		final Monitor monitor = new Monitor();
		final MessageHandlerExecutionMonitor monitorService = Proxies.service(MessageHandlerExecutionMonitor.class, monitor);
		final List<String> done = new ArrayList<String>();
		final List<Object> issues = new ArrayList<Object>();

		Context(Jira jira) {
			this.jira = jira;
		}

		MessageHandlerContext asService() {
			return Proxies.service(MessageHandlerContext.class, this);
		}

		public Object createUser(String username, String password, String email, String fullname, Integer userEventType) {
			done.add("created user " + username + " <" + email + ">");
			return user(jira, username, email, fullname);
		}

		/** Stores the issue the handler filled in, with its id, key, status and creation time. */
		public Object createIssue(ApplicationUser reporter, Issue issue) {
			Map<String, Object> v = Proxies.values(issue);
			Object project = issue.getProjectObject();
			String projectKey = (String) Proxies.values(project).get("key");
			long number = 0;
			for (Object other : jira.all("issue")) {
				String key = String.valueOf(Jira.fields(other).get("key"));
				if (key.startsWith(projectKey + "-")) number = Math.max(number, Long.parseLong(key.substring(projectKey.length() + 1)));
			}
			if (v.get("reporter") == null) v.put("reporter", reporter);
			v.put("id", jira.nextId("issue"));
			v.put("key", projectKey + "-" + (number + 1));
			v.put("status", jira.all("status").isEmpty() ? null : jira.all("status").get(0));
			v.put("created", new Timestamp(System.currentTimeMillis()));
			jira.add("issue", v);
			done.add("created " + v.get("key") + " \"" + v.get("summary") + "\" reporter " + name(issue.getReporter())
					+ "\n  description: " + v.get("description"));
			issues.add(issue);
			return issue;
		}

		public Object createComment(Issue issue, ApplicationUser author, String body, boolean dispatchEvent) {
			Object comment = ComponentAccessor.getCommentManager().create(issue, author, body, dispatchEvent);
			done.add("commented " + issue.getKey() + " by " + name(author) + ": " + body);
			issues.add(issue);
			return comment;
		}

		public Object createAttachment(File file, String filename, String contentType, ApplicationUser author, Issue issue)
				throws java.io.IOException {
			Map<String, Object> v = new LinkedHashMap<String, Object>();
			Long id = jira.nextId("attachment");
			v.put("id", id);
			v.put("issue", issue);
			v.put("filename", filename);
			v.put("mimetype", contentType);
			v.put("filesize", file.length());
			v.put("contents", FileUtils.readFileToByteArray(file));
			v.put("author", author);
			jira.add("attachment", v);
			done.add("attached " + filename + " (" + contentType + ", " + file.length() + " bytes) to " + issue.getKey());
			return Proxies.record(ChangeItemBean.class, "field", "Attachment", "to", String.valueOf(id));
		}

		public boolean isRealRun() {
			return true;
		}

		public Object getMonitor() {
			return monitorService;
		}

		private static String name(ApplicationUser user) {
			return user == null ? "nobody" : user.getName();
		}
	}
}
