/* Part of the stand-in host (Jira is not rebuilt): the runner's "transition" command. */
package host;

import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.atlassian.jira.user.ApplicationUser;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.basic.BasicWorkflowContext;
import com.opensymphony.workflow.loader.FunctionDescriptor;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import webwork.action.ActionContext;

/**
 * The descriptor's workflow-function, set up as Jira does when it is added to a transition: the
 * arguments are the values of its form (URL-encoded; recipient lists comma-separated), which its
 * factory turns into the function's stored arguments.
 * <pre>
 * transition ISSUE-KEY [arg=value ...]       the issue goes through a transition that runs the
 *                                            function, by the logged-in user; then the delay the
 *                                            plug-in's listener waits is let pass; prints the
 *                                            mail queued meanwhile
 * transition input|edit|view [arg=value ...] renders that view of the function
 * </pre>
 */
public class TransitionCommand {

	private static final String[] LISTS = { "recipients", "copyrecipients", "blindcopyrecipients" };

	private TransitionCommand() {
	}

	public static String run(Host host, Commands commands, String args) throws Exception {
		Jira jira = host.jira;
		String[] words = args.trim().split("\\s+");
		if (words[0].isEmpty()) return "usage: transition ISSUE-KEY|input|edit|view [arg=value ...]";
		if (host.elements("workflow-function").isEmpty()) return "no workflow-function in the descriptor";
		Element module = host.elements("workflow-function").get(0);
		Map<String, Object> form = new LinkedHashMap<String, Object>();
		for (int i = 1; i < words.length; i++) {
			String name = StringUtils.substringBefore(words[i], "=");
			String value = URLDecoder.decode(StringUtils.substringAfter(words[i], "="), "UTF-8");
			form.put(name, java.util.Arrays.asList(LISTS).contains(name) ? StringUtils.split(value, ',') : new String[] { value });
		}
		Map<String, String[]> request = new HashMap<String, String[]>();
		request.put("workflowName", new String[] { form.containsKey("workflowName") ? ((String[]) form.get("workflowName"))[0] : "jira" });
		ActionContext.setContext(new ActionContext());
		ActionContext.setParameters(request);
		WorkflowPluginFunctionFactory factory = (WorkflowPluginFunctionFactory) host.create(host.loader.loadClass(module.getAttribute("class")));
		FunctionDescriptor function = new FunctionDescriptor();
		function.setType("class");
		String functionClass = module.getElementsByTagName("function-class").item(0).getTextContent().trim();
		putArgs(function, "class.name", functionClass);
		if (!"input".equals(words[0])) {
			for (Map.Entry<String, ?> a : factory.getDescriptorParams(form).entrySet()) putArgs(function, a.getKey(), a.getValue());
		}
		if ("input".equals(words[0]) || "edit".equals(words[0]) || "view".equals(words[0])) {
			return render(host, module, words[0], factory.getVelocityParams(words[0], function));
		}
		MutableIssue issue = (MutableIssue) jira.find("issue", "key", words[0]);
		if (issue == null) return "no such issue: " + words[0];
		Map<String, Object> transientVars = new HashMap<String, Object>();
		transientVars.put("issue", issue);
		transientVars.put("context", new BasicWorkflowContext(jira.loggedIn() == null ? null : ((ApplicationUser) jira.loggedIn()).getKey()));
		int before = jira.all("mail").size();
		((FunctionProvider) host.create(host.loader.loadClass(functionClass))).execute(transientVars, function.getArgs(), null);
		EventServices.drainEventQueue(host);
		Object filterErrors = function.getArgs().get("filterErrors");
		return (filterErrors == null ? "" : "filter errors: " + filterErrors + "\n") + "transition of " + issue.getKey() + ": "
				+ EventServices.mailSince(jira, before);
	}

	@SuppressWarnings("unchecked")
	private static void putArgs(FunctionDescriptor function, String name, Object value) {
		function.getArgs().put(name, value);
	}

	/** The module's velocity resource for the view (input and edit are its "-parameters" resources), with the factory's parameters. */
	private static String render(Host host, Element module, String view, Map<String, ?> params) throws Exception {
		String resource = "view".equals(view) ? "view" : view + "-parameters";
		String location = null;
		NodeList resources = module.getElementsByTagName("resource");
		for (int i = 0; i < resources.getLength(); i++) {
			Element r = (Element) resources.item(i);
			if (resource.equals(r.getAttribute("name"))) location = r.getAttribute("location");
		}
		if (location == null) return "no " + resource + " resource";
		Map<String, Object> values = new HashMap<String, Object>(params);
		values.put("i18n", host.jira.i18n());
		values.put("req", null);
		return Commands.merge(location, values);
	}
}
