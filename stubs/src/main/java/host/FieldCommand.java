/* Part of the stand-in host (Jira is not rebuilt): the runner's "field" command, a custom field type of the plug-in. */
package host;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.impl.AbstractCustomFieldType;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.fields.CustomField;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * {@code field TYPE-KEY ISSUE-KEY [VALUE,VALUE...]}: the seeded custom field whose type is the
 * plug-in's customfield-type module TYPE-KEY, on that issue. With values, they are submitted for
 * the field (as its edit view's "selectedAttachments") and stored; then the field's value, its
 * view and its edit view are printed.
 */
public final class FieldCommand {

	private FieldCommand() {
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static String run(Host host, Commands commands, String args) throws Exception {
		String[] words = args.trim().split("\\s+");
		if (words.length < 2) return "usage: field TYPE-KEY ISSUE-KEY [VALUE,VALUE...]";
		Element module = BulkServices.customFieldType(host, words[0]);
		if (module == null) return "no such customfield-type: " + words[0];
		CustomField field = (CustomField) host.jira.find("customfield", "type", words[0]);
		if (field == null) return "no seeded customfield of type " + words[0];
		Issue issue = (Issue) host.jira.find("issue", "key", words[1]);
		if (issue == null) return "no such issue: " + words[1];
		AbstractCustomFieldType type = (AbstractCustomFieldType) field.getCustomFieldType();
		if (words.length > 2) {
			final List<String> submitted = Arrays.asList(words[2].split(","));
			type.updateValue(field, issue, type.getValueFromCustomFieldParams(new CustomFieldParams() {
				public Collection getAllValues() {
					return submitted;
				}

				public Collection getValuesForKey(String key) {
					return "selectedAttachments".equals(key) ? submitted : Collections.emptyList();
				}
			}));
		}
		Object value = type.getValueFromIssue(field, issue);
		StringBuilder out = new StringBuilder(field.getId() + " on " + issue.getKey() + ":");
		if (value instanceof Collection) {
			for (Object single : (Collection) value) out.append(' ').append(type.getStringFromSingularObject(single));
		} else if (value != null) {
			out.append(' ').append(type.getStringFromSingularObject(value));
		}
		Map<String, Object> params = type.getVelocityParameters(issue, field, null);
		params.put("customField", field);
		params.put("issue", issue);
		params.put("value", value);
		out.append("\nview: ").append(ShowCommand.render(host, module, "view", params).trim());
		out.append("\nedit:\n").append(ShowCommand.render(host, module, "edit", params).trim());
		return out.toString();
	}
}
