/* Part of the stand-in host (Jira is not rebuilt): the names under which Jira's getters read seeded fields. */
package host;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.ofbiz.core.entity.GenericValue;

/**
 * Adds, to a record (seeded or made by a service), the values its interface reads under other
 * names, and the members it computes from the record's fields or from the other records.
 */
final class Aliases {

	private Aliases() {
	}

	static void add(final Jira jira, String kind, final Map<String, Object> v) {
		if ("user".equals(kind)) {
			v.put("username", v.get("name"));
			// every user is in the one internal directory (id 1)
			putIfAbsent(v, "directoryId", 1L);
			v.put("directoryUser", Proxies.record(com.atlassian.crowd.embedded.api.User.class, "name", v.get("name"), "directoryId", v.get("directoryId")));
		} else if ("issuetype".equals(kind) || "status".equals(kind) || "priority".equals(kind)) {
			// constants have text ids in Jira
			if (v.get("id") != null) v.put("id", String.valueOf(v.get("id")));
			if (!v.containsKey("nameTranslation")) v.put("nameTranslation", v.get("name"));
		} else if ("project".equals(kind)) {
			v.put("projectLead", v.get("lead"));
			putIfAbsent(v, "versions", new ArrayList<Object>());
			putIfAbsent(v, "projectComponents", new ArrayList<Object>());
			// Every project returns every seeded issue type here, unlike Jira, where a project's
			// issue types come from the issue type scheme assigned to it.
			v.put("getIssueTypes", new Proxies.Answer() {
				public Object answer(Object[] args) {
					return new ArrayList<Object>(jira.all("issuetype"));
				}
			});
			v.put("getGenericValue", entity("Project", v, "id", "key", "name"));
		} else if ("issue".equals(kind)) {
			issue(jira, v);
		} else if ("comment".equals(kind)) {
			v.put("authorApplicationUser", v.get("author"));
			putIfAbsent(v, "updateAuthorApplicationUser", v.get("author"));
			putIfAbsent(v, "created", new java.util.Date());
			v.put("getRoleLevel", new Proxies.Answer() {
				public Object answer(Object[] args) {
					return v.get("roleLevelId") == null ? null : jira.find("role", "id", v.get("roleLevelId"));
				}
			});
		} else if ("attachment".equals(kind)) {
			v.put("authorObject", v.get("author"));
			v.put("issueObject", v.get("issue"));
			putIfAbsent(v, "created", new Timestamp(System.currentTimeMillis()));
			putIfAbsent(v, "thumbnailable", Boolean.FALSE);
		} else if ("customfield".equals(kind)) {
			String id = String.valueOf(v.get("id"));
			v.put("id", id);
			v.put("idAsLong", Long.valueOf(id.substring(id.lastIndexOf('_') + 1)));
			// one configuration for every issue, whose options are the seeded "option" records of the field
			final Object config = Proxies.record(com.atlassian.jira.issue.fields.config.FieldConfig.class, "fieldId", id);
			v.put("getRelevantConfig", new Proxies.Answer() {
				public Object answer(Object[] args) {
					return config;
				}
			});
			v.put("isShown", new Proxies.Answer() {
				public Object answer(Object[] args) {
					return !Boolean.FALSE.equals(v.get("shown"));
				}
			});
		}
	}

	/** An issue: its references by id, its parts found among the other records, its field values. */
	private static void issue(final Jira jira, final Map<String, Object> v) {
		v.put("getReporterUser", new Proxies.Answer() {
			public Object answer(Object[] args) {
				return v.get("reporter");
			}
		});
		// the setters store projectObject and issueTypeObject; the seed names project and issueType
		v.put("getProjectObject", new Proxies.Answer() {
			public Object answer(Object[] args) {
				return v.get("projectObject") != null ? v.get("projectObject") : v.get("project");
			}
		});
		v.put("getIssueType", new Proxies.Answer() {
			public Object answer(Object[] args) {
				return v.get("issueTypeObject") != null ? v.get("issueTypeObject") : v.get("issueType");
			}
		});
		putIfAbsent(v, "components", new ArrayList<Object>());
		putIfAbsent(v, "affectedVersions", new ArrayList<Object>());
		putIfAbsent(v, "fixVersions", new ArrayList<Object>());
		putIfAbsent(v, "labels", new LinkedHashSet<Object>());
		v.put("getProjectId", new GetProjectId(v));
		v.put("getIssueTypeId", new Proxies.Answer() {
			public Object answer(Object[] args) {
				Map<String, Object> t = Proxies.values(v.get("issueTypeObject") != null ? v.get("issueTypeObject") : v.get("issueType"));
				return t == null ? null : t.get("id");
			}
		});
		v.put("getAttachments", new Proxies.Answer() {
			public Object answer(Object[] args) {
				List<Object> found = new ArrayList<Object>();
				for (Object a : jira.all("attachment")) {
					if (Proxies.values(Proxies.values(a).get("issue")) == v) found.add(a);
				}
				return found;
			}
		});
		v.put("getCustomFieldValue", new Proxies.Answer() {
			public Object answer(Object[] args) {
				return args[0] == null ? null : v.get(((com.atlassian.jira.issue.fields.CustomField) args[0]).getId());
			}
		});
		v.put("setCustomFieldValue", new Proxies.Answer() {
			public Object answer(Object[] args) {
				v.put(((com.atlassian.jira.issue.fields.CustomField) args[0]).getId(), args[1]);
				return null;
			}
		});
		v.put("getIssueRenderContext", new Proxies.Answer() {
			public Object answer(Object[] args) {
				return Proxies.record(com.atlassian.jira.issue.fields.renderer.IssueRenderContext.class, "issueKey", v.get("key"));
			}
		});
		v.put("getGenericValue", new Proxies.Answer() {
			public Object answer(Object[] args) {
				Map<String, Object> fields = new LinkedHashMap<String, Object>();
				fields.put("id", v.get("id"));
				fields.put("key", v.get("key"));
				fields.put("summary", v.get("summary"));
				fields.put("description", v.get("description"));
				fields.put("project", new GetProjectId(v).answer(null));
				return new GenericValue(null, "Issue", fields);
			}
		});
	}

	private static final class GetProjectId implements Proxies.Answer {
		private final Map<String, Object> v;

		GetProjectId(Map<String, Object> v) {
			this.v = v;
		}

		public Object answer(Object[] args) {
			Map<String, Object> p = Proxies.values(v.get("projectObject") != null ? v.get("projectObject") : v.get("project"));
			return p == null ? null : p.get("id");
		}
	}

	private static Proxies.Answer entity(final String name, final Map<String, Object> v, final String... fields) {
		return new Proxies.Answer() {
			public Object answer(Object[] args) {
				Map<String, Object> f = new LinkedHashMap<String, Object>();
				for (String field : fields) f.put(field, v.get(field));
				return new GenericValue(null, name, f);
			}
		};
	}

	private static void putIfAbsent(Map<String, Object> v, String key, Object value) {
		if (!v.containsKey(key)) v.put(key, value);
	}
}
