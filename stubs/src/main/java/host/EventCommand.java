/* Part of the stand-in host (Jira is not rebuilt): the runner's "event" command. */
package host;

import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.issue.IssueEventBundleFactory;
import com.atlassian.jira.event.issue.IssueEventManager;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.ofbiz.core.entity.GenericValue;

/**
 * {@code event EVENT_TYPE ISSUE-KEY [changed=FIELD,FIELD...] [comment=COMMENT-ID]}: Jira's event
 * manager dispatches an issue event of that type (its id, or its name without spaces) on the
 * issue, by the logged-in user, with a change log of the fields named (e.g. status, assignee,
 * customfield_10000) and a comment; then the delay the plug-in's listener waits is let pass.
 * Prints the mail queued meanwhile.
 */
public class EventCommand {

	private EventCommand() {
	}

	public static String run(Host host, Commands commands, String args) throws Exception {
		Jira jira = host.jira;
		String[] words = args.trim().split("\\s+");
		if (words.length < 2) return "usage: event EVENT_TYPE ISSUE-KEY [changed=FIELD,FIELD...] [comment=COMMENT-ID]";
		EventType type = eventType(jira, words[0]);
		if (type == null) return "no such event type: " + words[0];
		Issue issue = (Issue) jira.find("issue", "key", words[1]);
		if (issue == null) return "no such issue: " + words[1];
		GenericValue changeLog = null;
		Comment comment = null;
		for (int i = 2; i < words.length; i++) {
			String name = StringUtils.substringBefore(words[i], "=");
			String value = StringUtils.substringAfter(words[i], "=");
			if ("changed".equals(name)) {
				changeLog = changeLog(jira, issue, StringUtils.split(value, ','));
			} else if ("comment".equals(name)) {
				comment = (Comment) jira.find("comment", "id", value);
				if (comment == null) return "no such comment: " + value;
			} else {
				return "unknown argument: " + words[i];
			}
		}
		int before = jira.all("mail").size();
		IssueEvent event = new IssueEvent(issue, (ApplicationUser) jira.loggedIn(), comment, null, changeLog,
				new HashMap<String, Object>(), type.getId(), true, false);
		IssueEventBundleFactory bundles = (IssueEventBundleFactory) Services.service(jira, "com.atlassian.jira.event.issue.IssueEventBundleFactory");
		((IssueEventManager) Services.service(jira, "com.atlassian.jira.event.issue.IssueEventManager")).dispatchEvent(bundles.wrapInBundle(event));
		EventServices.drainEventQueue(host);
		return "event " + type.getName() + " on " + issue.getKey() + ": " + EventServices.mailSince(jira, before);
	}

	static EventType eventType(Jira jira, String idOrName) {
		EventTypeManager types = (EventTypeManager) Services.service(jira, "com.atlassian.jira.event.type.EventTypeManager");
		for (EventType t : types.getEventTypes()) {
			if (String.valueOf(t.getId()).equals(idOrName) || StringUtils.deleteWhitespace(t.getName()).equalsIgnoreCase(idOrName)) return t;
		}
		return null;
	}

	/** A change group of the issue, kept as a "changegroup" record, with a "changeitem" record per field. */
	static GenericValue changeLog(Jira jira, Issue issue, String[] fields) {
		Map<String, Object> group = new LinkedHashMap<String, Object>();
		group.put("id", jira.nextId("changegroup"));
		group.put("issue", issue.getId());
		group.put("author", jira.loggedIn() == null ? null : ((ApplicationUser) jira.loggedIn()).getKey());
		group.put("created", new Date());
		jira.all("changegroup").add(group);
		for (String field : fields) {
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("id", jira.nextId("changeitem"));
			item.put("group", group.get("id"));
			item.put("fieldtype", field.startsWith("customfield_") ? "custom" : "jira");
			item.put("field", field);
			jira.all("changeitem").add(item);
		}
		return new GenericValue(EventServices.entityDelegator(jira), "ChangeGroup", group);
	}
}
