/* Part of the stand-in host (Jira is not rebuilt): the names under which Jira's getters read seeded fields. */
package host;

import java.util.Map;

/** Adds, to a seeded record, the values its interface reads under other names. */
final class Aliases {

	private Aliases() {
	}

	static void add(Jira jira, String kind, Map<String, Object> v) {
		if ("user".equals(kind)) {
			v.put("username", v.get("name"));
		}
	}
}
