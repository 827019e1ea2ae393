/* Part of the stand-in host (Jira is not rebuilt): the in-memory Jira behind the stand-in services. */
package host;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Jira's data (users, groups, roles, projects, issues and their parts) seeded from a plain-text
 * file, and the services the plug-in calls, answering from that data and from what the plug-in
 * stored. Records are read by kind, as the seed file names them.
 */
public class Jira {

	static final Map<String, String> TYPES = new LinkedHashMap<String, String>();
	static {
		TYPES.put("user", "com.atlassian.jira.user.ApplicationUser");
		TYPES.put("group", "com.atlassian.crowd.embedded.api.Group");
		TYPES.put("role", "com.atlassian.jira.security.roles.ProjectRole");
		TYPES.put("project", "com.atlassian.jira.project.Project");
		TYPES.put("issuetype", "com.atlassian.jira.issue.issuetype.IssueType");
		TYPES.put("priority", "com.atlassian.jira.issue.priority.Priority");
		TYPES.put("status", "com.atlassian.jira.issue.status.Status");
		TYPES.put("eventtype", "com.atlassian.jira.event.type.EventType");
		TYPES.put("linktype", "com.atlassian.jira.issue.link.IssueLinkType");
		TYPES.put("issue", "com.atlassian.jira.issue.MutableIssue");
		TYPES.put("comment", "com.atlassian.jira.issue.comments.MutableComment");
		TYPES.put("attachment", "com.atlassian.jira.issue.attachment.Attachment");
		TYPES.put("customfield", "com.atlassian.jira.issue.fields.CustomField");
		TYPES.put("avatar", "com.atlassian.jira.avatar.Avatar");
		TYPES.put("option", "com.atlassian.jira.issue.customfields.option.Option");
		TYPES.put("securitylevel", "com.atlassian.jira.issue.security.IssueSecurityLevel");
	}

	final Host host;
	final String jdbcUrl;
	final Map<String, List<Object>> records = new LinkedHashMap<String, List<Object>>();
	final Map<String, String> properties = new LinkedHashMap<String, String>();
	private final ThreadLocal<Object> loggedIn = new ThreadLocal<Object>();

	Jira(Host host, String jdbcUrl) {
		this.host = host;
		this.jdbcUrl = jdbcUrl;
	}

	/** Every record of a kind, in seed order. */
	public List<Object> all(String kind) {
		List<Object> list = records.get(kind);
		if (list == null) {
			list = new ArrayList<Object>();
			records.put(kind, list);
		}
		return list;
	}

	/** The record of a kind whose field has that value (compared as text), or null. */
	public Object find(String kind, String field, Object value) {
		for (Object r : all(kind)) {
			Object v = fields(r).get(field);
			if (v != null && value != null && String.valueOf(v).equals(String.valueOf(value))) return r;
		}
		return null;
	}

	/** A new record of a kind from field values, kept with the others. */
	public Object add(String kind, Map<String, Object> values) {
		Aliases.add(this, kind, values);
		try {
			Object r = "eventtype".equals(kind)
					? new com.atlassian.jira.event.type.EventType((Long) values.get("id"), (String) values.get("name"),
							(String) values.get("description"), (Long) values.get("templateId"))
					: Proxies.record(host.loader.loadClass(TYPES.get(kind)), values);
			all(kind).add(r);
			return r;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	void seed(String path) throws Exception {
		InputStream in = path == null ? host.loader.getResourceAsStream("seed.txt") : new FileInputStream(path);
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		String line;
		while ((line = reader.readLine()) != null) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			String kind = StringUtils.substringBefore(line, " ");
			Map<String, Object> values = new LinkedHashMap<String, Object>();
			for (String field : StringUtils.substringAfter(line, " ").split("\\|")) {
				String name = StringUtils.substringBefore(field, "=").trim();
				String text = StringUtils.substringAfter(field, "=").trim();
				values.put(name, typed(text));
			}
			if ("property".equals(kind)) {
				properties.put(String.valueOf(values.get("key")), String.valueOf(values.get("value")));
			} else {
				link(kind, values);
				if (TYPES.containsKey(kind)) add(kind, values);
				else all(kind).add(values);
			}
		}
		reader.close();
	}

	private static Object typed(String text) {
		if (text.matches("-?\\d{1,18}")) return Long.valueOf(text);
		if ("true".equals(text) || "false".equals(text)) return Boolean.valueOf(text);
		return text;
	}

	/** Turns references by name into the records they name, under the names the getters use. */
	void link(String kind, Map<String, Object> values) {
		Map<String, Object> refs = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, Object> e : values.entrySet()) {
			String f = e.getKey();
			Object v = e.getValue();
			if ("project".equals(f)) refs.put(f, find("project", "key", v));
			else if ("reporter".equals(f) || "assignee".equals(f) || "author".equals(f) || "user".equals(f) || "lead".equals(f))
				refs.put(f, find("user", "name", v));
			else if ("issueType".equals(f)) refs.put(f, find("issuetype", "name", v));
			else if ("priority".equals(f) || "status".equals(f)) refs.put(f, find(f, "name", v));
			else if ("issue".equals(f) || "source".equals(f) || "destination".equals(f)) refs.put(f, find("issue", "key", v));
			else if ("linkType".equals(f)) refs.put(f, find("linktype", "name", v));
		}
		values.putAll(refs);
	}

	/** The fields of a record: a record proxy's values, a plain map, or an event type's id and name. */
	@SuppressWarnings("unchecked")
	static Map<String, Object> fields(Object r) {
		Map<String, Object> v = Proxies.values(r);
		if (v != null) return v;
		if (r instanceof Map) return (Map<String, Object>) r;
		v = new LinkedHashMap<String, Object>();
		if (r instanceof com.atlassian.jira.event.type.EventType) {
			v.put("id", ((com.atlassian.jira.event.type.EventType) r).getId());
			v.put("name", ((com.atlassian.jira.event.type.EventType) r).getName());
		}
		return v;
	}

	/** The next free id of a kind: one above the highest id held (10000 for the first). */
	public Long nextId(String kind) {
		long max = 9999;
		for (Object r : all(kind)) {
			Object id = fields(r).get("id");
			if (id instanceof Number) max = Math.max(max, ((Number) id).longValue());
		}
		return max + 1;
	}

	/** The logged-in user of this thread: like Jira's authentication context, one a request thread. */
	public Object loggedIn() {
		return loggedIn.get();
	}

	public void loggedIn(Object user) {
		loggedIn.set(user);
	}

	boolean login(String name) {
		loggedIn.set(find("user", "name", name));
		return loggedIn.get() != null;
	}

	void registerServices() {
		Services.register(this);
	}

	String outbox() {
		return Services.outbox(this);
	}

	Object i18n() {
		return Services.i18n(this);
	}
}
