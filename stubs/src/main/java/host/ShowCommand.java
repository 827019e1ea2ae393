/* Part of the stand-in host (Jira is not rebuilt): the runner's "show" command, web fragments and issue tab panels. */
package host;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.issueoperation.DefaultPluggableIssueOperation;
import com.atlassian.jira.plugin.issueoperation.IssueOperationModuleDescriptor;
import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueTabPanel2;
import com.atlassian.jira.plugin.issuetabpanel.GetActionsRequest;
import com.atlassian.jira.plugin.issuetabpanel.IssueAction;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanel2;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanelModuleDescriptor;
import com.atlassian.jira.plugin.issuetabpanel.ShowPanelRequest;
import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * {@code show KEY [ISSUE-KEY]}: a web-item's conditions ("shown"/"hidden"), an issue tab panel's
 * answer and its entries rendered, or a legacy issue operation rendered, for the logged-in user
 * on that issue.
 */
public final class ShowCommand {

	private ShowCommand() {
	}

	public static String run(Host host, Commands commands, String args) throws Exception {
		String[] words = args.trim().split("\\s+");
		String key = words[0];
		Issue issue = null;
		if (words.length > 1) {
			issue = (Issue) host.jira.find("issue", "key", words[1]);
			if (issue == null) return "no such issue: " + words[1];
		}
		ApplicationUser user = (ApplicationUser) host.jira.loggedIn();
		for (Element item : host.elements("web-item")) {
			if (key.equals(item.getAttribute("key"))) {
				// The condition context built here holds only the issue, the user and, when an
				// issue is given, its project, whereas Jira's web-fragment context also carries
				// other entries, such as a helper object.
				Map<String, Object> context = new HashMap<String, Object>();
				context.put("issue", issue);
				context.put("user", user);
				if (issue != null) context.put("project", Proxies.values(issue).get("project"));
				return key + ": " + (all(host, item, context) ? "shown" : "hidden");
			}
		}
		for (Element panel : host.elements("issue-tabpanel")) {
			if (key.equals(panel.getAttribute("key"))) return panel(host, panel, issue, user);
		}
		for (Element operation : host.elements("issue-operation")) {
			if (key.equals(operation.getAttribute("key"))) return operation(host, operation, issue);
		}
		return "no such web-item, issue-tabpanel or issue-operation: " + key;
	}

	/** The conditions directly in an element, all of which must hold (none: shown). */
	private static boolean all(Host host, Element parent, Map<String, Object> context) throws Exception {
		for (Element c : children(parent)) {
			if (!holds(host, c, context)) return false;
		}
		return true;
	}

	private static boolean holds(Host host, Element c, Map<String, Object> context) throws Exception {
		boolean answer;
		if ("condition".equals(c.getTagName())) {
			AbstractWebCondition condition = (AbstractWebCondition) host.create(host.loader.loadClass(c.getAttribute("class")));
			condition.init(params(c));
			answer = condition.shouldDisplay(context);
		} else if ("conditions".equals(c.getTagName())) {
			if ("OR".equalsIgnoreCase(c.getAttribute("type"))) {
				answer = false;
				for (Element inner : children(c)) answer = answer || holds(host, inner, context);
			} else {
				answer = all(host, c, context);
			}
		} else {
			return true;
		}
		return "true".equals(c.getAttribute("invert")) != answer;
	}

	private static List<Element> children(Element parent) {
		List<Element> result = new java.util.ArrayList<Element>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			if (n instanceof Element && ("condition".equals(n.getNodeName()) || "conditions".equals(n.getNodeName()))) {
				result.add((Element) n);
			}
		}
		return result;
	}

	static Map<String, String> params(Element module) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		NodeList nodes = module.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i) instanceof Element && "param".equals(nodes.item(i).getNodeName())) {
				Element p = (Element) nodes.item(i);
				params.put(p.getAttribute("name"), p.hasAttribute("value") ? p.getAttribute("value") : p.getTextContent().trim());
			}
		}
		return params;
	}

	private static String panel(final Host host, final Element module, Issue issue, ApplicationUser user) throws Exception {
		IssueTabPanel2 panel = (IssueTabPanel2) host.create(host.loader.loadClass(module.getAttribute("class")));
		((AbstractIssueTabPanel2) panel).init(new IssueTabPanelModuleDescriptor() {
			public String getHtml(String resourceName, Map<String, ?> params) {
				return render(host, module, resourceName, params);
			}
		});
		String key = module.getAttribute("key");
		if (!panel.showPanel(new ShowPanelRequest(issue, user)).isShow()) return key + ": hidden";
		List<IssueAction> actions = panel.getActions(new GetActionsRequest(issue)).actions();
		StringBuilder out = new StringBuilder(key + ": shown, " + actions.size() + " entries");
		for (IssueAction a : actions) out.append('\n').append(a.getHtml().trim());
		return out.toString();
	}

	private static String operation(final Host host, final Element module, Issue issue) throws Exception {
		DefaultPluggableIssueOperation operation = (DefaultPluggableIssueOperation) host.create(host.loader.loadClass(module.getAttribute("class")));
		final Map<String, String> params = params(module);
		operation.init(new IssueOperationModuleDescriptor() {
			public Map<String, String> getParams() {
				return params;
			}

			public I18nHelper getI18nBean() {
				return (I18nHelper) host.jira.i18n();
			}

			@SuppressWarnings("unchecked")
			public String getHtml(String resourceName, Map p) {
				return render(host, module, resourceName, p);
			}
		});
		String key = module.getAttribute("key");
		if (!(Boolean) operation.getClass().getMethod("showOperation", Issue.class).invoke(operation, issue)) return key + ": hidden";
		return key + ": shown\n" + ((String) operation.getClass().getMethod("getHtml", Issue.class).invoke(operation, issue)).trim();
	}

	/**
	 * Renders a module's velocity resource of that name with the given parameters, $i18n and
	 * $baseurl added as the host adds them.
	 */
	static String render(Host host, Element module, String resourceName, Map<String, ?> params) {
		NodeList resources = module.getElementsByTagName("resource");
		for (int i = 0; i < resources.getLength(); i++) {
			Element r = (Element) resources.item(i);
			if (resourceName.equals(r.getAttribute("name"))) {
				Map<String, Object> values = new HashMap<String, Object>();
				values.put("i18n", host.jira.i18n());
				values.put("baseurl", host.jira.properties.get("jira.baseurl"));
				values.putAll(params);
				return Commands.merge(r.getAttribute("location"), values);
			}
		}
		return "";
	}
}
