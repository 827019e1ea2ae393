/* Part of the stand-in host (Jira is not rebuilt): the services of bulk e-mail, the Emails tab and the custom field type. */
package host;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * Jira's search provider, the issue table's columns, the stored values of custom fields, the
 * custom field types of seeded fields, and the mail settings.
 */
public final class BulkServices {

	private BulkServices() {
	}

	public static void register(Jira jira) {
		Services.bind(jira, "com.atlassian.jira.issue.search.SearchProvider", new Provider(jira));
		Services.bind(jira, "com.atlassian.jira.issue.fields.layout.column.ColumnLayoutManager", new Columns());
		Services.bind(jira, "com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister", new FieldValues(jira));
		Services.bind(jira, "com.atlassian.jira.mail.settings.MailSettings", new MailSettings(jira));
		for (Object field : jira.all("customfield")) {
			fieldType(jira, Proxies.values(field));
		}
	}

	/**
	 * A seeded field gets the type its "type" names: a customfield-type module of the plug-in (by
	 * key), or one of Jira's own types (by class name, e.g. SelectCFType).
	 */
	static void fieldType(final Jira jira, final Map<String, Object> field) {
		final Element module = customFieldType(jira.host, String.valueOf(field.get("type")));
		if (field.containsKey("customFieldType")) return;
		field.put("getCustomFieldType", new Proxies.Answer() {
			public Object answer(Object[] args) {
				if (!field.containsKey("customFieldType")) {
					try {
						field.put("customFieldType", module != null ? jira.host.create(jira.host.loader.loadClass(module.getAttribute("class")))
								: jira.host.loader.loadClass("com.atlassian.jira.issue.customfields.impl." + field.get("type")).newInstance());
					} catch (Exception e) {
						throw new IllegalStateException("no custom field type " + field.get("type"), e);
					}
				}
				return field.get("customFieldType");
			}
		});
	}

	static Element customFieldType(Host host, String key) {
		for (Element e : host.elements("customfield-type")) {
			if (e.getAttribute("key").equals(key)) return e;
		}
		return null;
	}

	/**
	 * Jira's search provider: the issues a query finds as the searcher, a page of them. It runs
	 * the JQL search of the event services (EventServices.Search); a null query finds all.
	 */
	public static class Provider {
		private final Jira jira;

		Provider(Jira jira) {
			this.jira = jira;
		}

		public SearchResults search(Query query, Object searcher, PagerFilter pager) {
			EventServices.Search search = new EventServices.Search(jira, (EventServices.Index) jira.host.services.get(IssueIndexManager.class));
			return search.search(searcher, query == null ? search.parseQuery(searcher, "").getQuery() : query, pager);
		}
	}

	/**
	 * Jira's mail settings: outgoing mail is switched off when the property
	 * "atlassian.mail.senddisabled" is true (a seed line "property key=... | value=true").
	 */
	public static class MailSettings {
		private final Jira jira;

		MailSettings(Jira jira) {
			this.jira = jira;
		}

		public com.atlassian.jira.mail.settings.MailSettings.Send send() {
			return new com.atlassian.jira.mail.settings.MailSettings.Send() {
				public boolean isDisabledViaApplicationProperty() {
					return Boolean.parseBoolean(jira.properties.get("atlassian.mail.senddisabled"));
				}
			};
		}
	}

	/** The stand-in keeps no column configuration: issue tables show their own columns. */
	public static class Columns {
		public Object getColumnLayout(Object user) {
			return Proxies.record(com.atlassian.jira.issue.fields.layout.column.ColumnLayout.class, "columnLayoutItemsList",
					Collections.emptyList());
		}
	}

	/** Custom field values by field and issue, kept as records of kind "customfieldvalue". */
	public static class FieldValues {
		private final Jira jira;

		FieldValues(Jira jira) {
			this.jira = jira;
		}

		public void createValues(CustomField field, Long issueId, Object type, Collection<?> values) {
			for (Object v : values) {
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				row.put("field", field.getId());
				row.put("issueId", issueId);
				row.put("value", "TYPE_DECIMAL".equals(String.valueOf(type)) ? Double.valueOf(((Number) v).doubleValue()) : v);
				jira.all("customfieldvalue").add(row);
			}
		}

		public void updateValues(CustomField field, Long issueId, Object type, Collection<?> values) {
			remove(field.getId(), issueId);
			createValues(field, issueId, type, values);
		}

		public List<Object> getValues(CustomField field, Long issueId, Object type) {
			List<Object> values = new ArrayList<Object>();
			for (Object r : jira.all("customfieldvalue")) {
				Map<?, ?> row = (Map<?, ?>) r;
				if (field.getId().equals(row.get("field")) && issueId.equals(row.get("issueId"))) values.add(row.get("value"));
			}
			return values;
		}

		public Set<Long> removeAllValues(String fieldId) {
			return remove(fieldId, null);
		}

		private Set<Long> remove(String fieldId, Long issueId) {
			Set<Long> issues = new LinkedHashSet<Long>();
			for (Object r : new ArrayList<Object>(jira.all("customfieldvalue"))) {
				Map<?, ?> row = (Map<?, ?>) r;
				if (fieldId.equals(row.get("field")) && (issueId == null || issueId.equals(row.get("issueId")))) {
					issues.add((Long) row.get("issueId"));
					jira.all("customfieldvalue").remove(r);
				}
			}
			return issues;
		}
	}
}
