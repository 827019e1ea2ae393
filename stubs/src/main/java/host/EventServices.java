/* Part of the stand-in host (Jira is not rebuilt): the issue index, JQL search, event bundles and workflows, over the in-memory data. */
package host;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.event.issue.DefaultIssueEventBundle;
import com.atlassian.jira.event.issue.DelegatingJiraIssueEvent;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.issue.IssueEventBundle;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.issue.index.IssueIndexingService;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.plugin.jql.function.JqlFunctionModuleDescriptor;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowTransitionUtil;
import com.atlassian.query.Query;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;
import com.opensymphony.workflow.loader.WorkflowDescriptor;
import com.opensymphony.workflow.loader.WorkflowLoader;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

/**
 * What issue events, the workflow post-function and the JQL functions call in Jira: the issue
 * index, JQL parsing and search over the in-memory issues, event bundles, the entity finder for
 * change items, workflows and their transitions, and the JQL completion lists. Event types and the event manager
 * are the send chain's (SendServices).
 */
public final class EventServices {

	private EventServices() {
	}

	public static void register(Jira jira) throws Exception {
		// a new Jira starts: the work an earlier one queued in the plug-in's listener (its executor
		// is static, so shared by every host in this JVM) goes with that Jira, and does not run in this one
		ScheduledThreadPoolExecutor executor = eventExecutor(jira.host);
		if (executor != null) executor.getQueue().clear();
		// one object is both the index manager and the indexing service (the plug-in casts one to the other)
		Index index = new Index();
		jira.host.services.put(IssueIndexManager.class, index);
		jira.host.services.put(IssueIndexingService.class, index);
		Services.bind(jira, "com.atlassian.jira.bc.issue.search.SearchService", new Search(jira, index));
		Services.bind(jira, "com.atlassian.jira.event.issue.IssueEventBundleFactory", new Bundles());
		Services.bind(jira, "org.ofbiz.core.entity.DelegatorInterface", new Entities(jira));
		Services.bind(jira, "com.atlassian.jira.workflow.WorkflowManager", new Workflows(jira));
		Services.bind(jira, "com.atlassian.jira.workflow.WorkflowTransitionUtilFactory", new Workflows(jira));
		Services.bind(jira, "com.atlassian.jira.web.component.jql.AutoCompleteJsonGenerator", new AutoComplete(jira));
	}

	/**
	 * Lets the time pass that the plug-in's event listener waits before it handles what it queued
	 * (issue events and filtered post-functions): the queued tasks run now, in order, until none
	 * is left. The runner's user is kept (the tasks set and clear the logged-in user).
	 */
	public static void drainEventQueue(Host host) throws Exception {
		ScheduledThreadPoolExecutor executor = eventExecutor(host);
		Object user = host.jira.loggedIn();
		try {
			while (executor != null && !executor.getQueue().isEmpty()) {
				// in the order they fall due (the queue hands out only tasks whose delay has passed)
				Object[] queued = executor.getQueue().toArray();
				java.util.Arrays.sort(queued);
				for (Object task : queued) {
					if (executor.remove((Runnable) task)) ((Runnable) task).run();
				}
			}
		} finally {
			host.jira.loggedIn(user);
		}
	}

	/** The executor in which the plug-in's listener queues its work (kept in a static field), or null. */
	private static ScheduledThreadPoolExecutor eventExecutor(Host host) throws Exception {
		Field f = host.loader.loadClass("com.evbeno.jira.plugin.emailissue.listener.IssueEventListener").getDeclaredField("eventExecutor");
		f.setAccessible(true);
		return (ScheduledThreadPoolExecutor) f.get(null);
	}

	/** The mail records put on the queue since the outbox held {@code before} of them, printed. */
	static String mailSince(Jira jira, int before) {
		List<Object> mail = jira.all("mail");
		StringBuilder out = new StringBuilder();
		for (Object m : mail.subList(Math.min(before, mail.size()), mail.size())) {
			out.append("\n\n").append(SendServices.print(jira, (com.atlassian.mail.queue.SingleMailQueueItem) m));
		}
		return (mail.size() - before) + " mail(s) queued" + out;
	}

	// ---- index

	/** The issue index: every issue is indexed until it is de-indexed; reindexing puts it back. */
	public static class Index implements IssueIndexManager, IssueIndexingService {
		private final Set<Long> removed = Collections.synchronizedSet(new HashSet<Long>());
		private volatile boolean held;

		public boolean isHeld() {
			return held;
		}

		public void hold() {
			held = true;
		}

		public void release() {
			held = false;
		}

		public void reIndex(Issue issue) {
			removed.remove(issue.getId());
		}

		public void deIndex(Issue issue) {
			removed.add(issue.getId());
		}

		boolean indexed(Object issue) {
			return !removed.contains(((Issue) issue).getId());
		}

		@Override
		public String toString() {
			return "IssueIndexManager stand-in";
		}
	}

	// ---- search

	/**
	 * JQL over the indexed issues: clauses {@code field = value}, {@code !=}, {@code ~} (contains),
	 * {@code in (values)}, {@code not in}, {@code is [not] empty}, values or a JQL function of the
	 * descriptor's jql-function modules (its values are issue ids), joined with AND, OR, NOT and
	 * parentheses; ORDER BY is accepted and ignored. Fields: project, key/issuekey/issue, id,
	 * type/issuetype, and any field the issues hold (status, priority, reporter, assignee,
	 * summary...); a reference matches by its key, name or id. A search as a user finds the issues
	 * of projects the user may browse; one that overrides security finds all.
	 */
	public static class Search {
		private final Jira jira;
		private final Index index;

		Search(Jira jira, Index index) {
			this.jira = jira;
			this.index = index;
		}

		public SearchService.ParseResult parseQuery(Object user, String jql) {
			MessageSet errors = new MessageSetImpl();
			Jql query = null;
			try {
				query = new Parser(jira, jql == null ? "" : jql, (ApplicationUser) user, errors).parse();
			} catch (IllegalArgumentException e) {
				errors.addErrorMessage(e.getMessage());
			}
			return new SearchService.ParseResult(errors.hasAnyErrors() ? null : query, errors);
		}

		public long searchCount(Object user, Query query) {
			return issues(query, (ApplicationUser) user, false).size();
		}

		public long searchCountOverrideSecurity(Object user, Query query) {
			return issues(query, (ApplicationUser) user, true).size();
		}

		public SearchResults search(Object user, Query query, PagerFilter pager) {
			return page(issues(query, (ApplicationUser) user, false), pager);
		}

		public SearchResults searchOverrideSecurity(Object user, Query query, PagerFilter pager) {
			return page(issues(query, (ApplicationUser) user, true), pager);
		}

		/** The issues the query finds, in seed order; as the user, only those of projects he may browse. */
		public List<Object> issues(Query query, ApplicationUser user, boolean overrideSecurity) {
			Jql jql = (Jql) query;
			Context context = new Context();
			PermissionManager permissions = (PermissionManager) Services.service(jira, "com.atlassian.jira.security.PermissionManager");
			List<Object> found = new ArrayList<Object>();
			for (Object issue : new ArrayList<Object>(jira.all("issue"))) {
				if (!index.indexed(issue) || !jql.node.matches(Jira.fields(issue), context)) continue;
				if (overrideSecurity || permissions != null && permissions.hasPermission(ProjectPermissions.BROWSE_PROJECTS, (Issue) issue, user)) {
					found.add(issue);
				}
			}
			return found;
		}

		private static SearchResults page(List<Object> issues, PagerFilter pager) {
			int start = pager == null ? 0 : Math.min(pager.getStart(), issues.size());
			int end = pager == null || pager.getMax() < 0 ? issues.size() : Math.min(issues.size(), start + pager.getMax());
			return Proxies.record(SearchResults.class, "issues", new ArrayList<Object>(issues.subList(start, end)));
		}
	}

	/** A parsed query. */
	static final class Jql implements Query {
		final String text;
		final Node node;

		Jql(String text, Node node) {
			this.text = text;
			this.node = node;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	/** What one search keeps while it runs: the values of the JQL functions, computed once. */
	static final class Context {
		final java.util.IdentityHashMap<Node, List<String>> values = new java.util.IdentityHashMap<Node, List<String>>();
	}

	interface Node {
		boolean matches(Map<String, Object> issue, Context context);
	}

	static final class Parser {
		private final Jira jira;
		private final ApplicationUser user;
		private final MessageSet errors;
		private final String text;
		private final List<String> tokens = new ArrayList<String>();
		private final Set<Integer> quoted = new HashSet<Integer>();
		private int pos;

		Parser(Jira jira, String text, ApplicationUser user, MessageSet errors) {
			this.jira = jira;
			this.text = text;
			this.user = user;
			this.errors = errors;
			tokenize(text);
		}

		private void tokenize(String s) {
			int i = 0;
			while (i < s.length()) {
				char c = s.charAt(i);
				if (Character.isWhitespace(c)) {
					i++;
				} else if (c == '"' || c == '\'') {
					StringBuilder b = new StringBuilder();
					int j = i + 1;
					while (j < s.length() && s.charAt(j) != c) {
						if (s.charAt(j) == '\\' && j + 1 < s.length()) j++;
						b.append(s.charAt(j++));
					}
					if (j >= s.length()) throw new IllegalArgumentException("Unclosed quote in the query: " + s);
					quoted.add(tokens.size());
					tokens.add(b.toString());
					i = j + 1;
				} else if (c == '(' || c == ')' || c == ',') {
					tokens.add(String.valueOf(c));
					i++;
				} else if (c == '!' && i + 1 < s.length() && (s.charAt(i + 1) == '=' || s.charAt(i + 1) == '~')) {
					tokens.add(s.substring(i, i + 2));
					i += 2;
				} else if (c == '=' || c == '~') {
					tokens.add(String.valueOf(c));
					i++;
				} else {
					int j = i;
					while (j < s.length() && !Character.isWhitespace(s.charAt(j)) && "()=,!~\"'".indexOf(s.charAt(j)) < 0) j++;
					if (j == i) throw new IllegalArgumentException("Unexpected '" + c + "' in the query: " + s);
					tokens.add(s.substring(i, j));
					i = j;
				}
			}
		}

		Jql parse() {
			Node node = tokens.isEmpty() || isWord(0, "order") ? new Node() {
				public boolean matches(Map<String, Object> issue, Context context) {
					return true;
				}
			} : or();
			if (isWord(pos, "order") && isWord(pos + 1, "by")) pos = tokens.size();
			if (pos < tokens.size()) throw new IllegalArgumentException("Unexpected '" + tokens.get(pos) + "' in the query: " + text);
			return new Jql(text, node);
		}

		private boolean isWord(int at, String word) {
			return at < tokens.size() && !quoted.contains(at) && word.equalsIgnoreCase(tokens.get(at));
		}

		private String next() {
			if (pos >= tokens.size()) throw new IllegalArgumentException("The query ends too early: " + text);
			return tokens.get(pos++);
		}

		private void expect(String token) {
			String t = next();
			if (!token.equals(t)) throw new IllegalArgumentException("Expected '" + token + "' but found '" + t + "' in the query: " + text);
		}

		private Node or() {
			final Node left = and();
			if (!isWord(pos, "or")) return left;
			pos++;
			final Node right = or();
			return new Node() {
				public boolean matches(Map<String, Object> issue, Context context) {
					return left.matches(issue, context) || right.matches(issue, context);
				}
			};
		}

		private Node and() {
			final Node left = not();
			if (!isWord(pos, "and")) return left;
			pos++;
			final Node right = and();
			return new Node() {
				public boolean matches(Map<String, Object> issue, Context context) {
					return left.matches(issue, context) && right.matches(issue, context);
				}
			};
		}

		private Node not() {
			if (isWord(pos, "not")) {
				pos++;
				final Node inner = not();
				return new Node() {
					public boolean matches(Map<String, Object> issue, Context context) {
						return !inner.matches(issue, context);
					}
				};
			}
			if (pos < tokens.size() && "(".equals(tokens.get(pos)) && !quoted.contains(pos)) {
				pos++;
				Node inner = or();
				expect(")");
				return inner;
			}
			return clause();
		}

		private Node clause() {
			final String field = next().toLowerCase(Locale.ENGLISH);
			if (!knownField(field)) throw new IllegalArgumentException("Field '" + field + "' does not exist or you do not have permission to view it.");
			String op = next().toLowerCase(Locale.ENGLISH);
			if ("not".equals(op) && isWord(pos, "in")) {
				pos++;
				op = "not in";
			} else if ("is".equals(op) && isWord(pos, "not")) {
				pos++;
				op = "is not";
			}
			final String operator = op;
			if (operator.startsWith("is")) {
				String empty = next();
				if (!"empty".equalsIgnoreCase(empty) && !"null".equalsIgnoreCase(empty)) {
					throw new IllegalArgumentException("Expected EMPTY after IS in the query: " + text);
				}
				return new Node() {
					public boolean matches(Map<String, Object> issue, Context context) {
						return values(issue, field).isEmpty() == "is".equals(operator);
					}
				};
			}
			if (!"=".equals(operator) && !"!=".equals(operator) && !"~".equals(operator) && !"!~".equals(operator)
					&& !"in".equals(operator) && !"not in".equals(operator)) {
				throw new IllegalArgumentException("Unknown operator '" + operator + "' in the query: " + text);
			}
			final Operand operand = operand(operator.endsWith("in"));
			return new Node() {
				public boolean matches(Map<String, Object> issue, Context context) {
					List<String> have = values(issue, field);
					List<String> wanted = operand.values(this, context);
					boolean hit = false;
					for (String w : wanted) {
						for (String h : have) {
							if (operator.endsWith("~") ? StringUtils.containsIgnoreCase(h, w) : h.equalsIgnoreCase(w)) hit = true;
						}
					}
					return operator.startsWith("!") || operator.startsWith("not") ? !hit : hit;
				}
			};
		}

		/** A value, a list of values in parentheses, or a JQL function call. */
		private Operand operand(boolean list) {
			final List<String> values = new ArrayList<String>();
			if (list && "(".equals(tokens.size() > pos ? tokens.get(pos) : null) && !quoted.contains(pos)) {
				pos++;
				while (true) {
					values.add(next());
					String t = next();
					if (")".equals(t)) break;
					if (!",".equals(t)) throw new IllegalArgumentException("Expected ',' or ')' but found '" + t + "' in the query: " + text);
				}
				return new Operand(values, null, null);
			}
			boolean isQuoted = quoted.contains(pos);
			String value = next();
			if (!isQuoted && pos < tokens.size() && "(".equals(tokens.get(pos)) && !quoted.contains(pos)) {
				pos++;
				List<String> args = new ArrayList<String>();
				if (pos >= tokens.size() || !")".equals(tokens.get(pos)) || quoted.contains(pos)) {
					while (true) {
						args.add(next());
						String t = next();
						if (")".equals(t)) break;
						if (!",".equals(t)) throw new IllegalArgumentException("Expected ',' or ')' but found '" + t + "' in the query: " + text);
					}
				} else {
					pos++;
				}
				return new Operand(null, function(jira, value, args, user, errors), args);
			}
			values.add(value);
			return new Operand(values, null, null);
		}

		private boolean knownField(String field) {
			if (FIELDS.contains(field)) return true;
			for (Object issue : jira.all("issue")) {
				for (String name : Jira.fields(issue).keySet()) {
					if (name.equalsIgnoreCase(field)) return true;
				}
			}
			return false;
		}
	}

	static final Set<String> FIELDS = new LinkedHashSet<String>(java.util.Arrays.asList("project", "key", "issuekey", "issue",
			"id", "type", "issuetype", "status", "priority", "reporter", "assignee", "summary", "description"));

	/** The texts an issue's field matches by: a reference's key, name and id; other values as text. */
	static List<String> values(Map<String, Object> issue, String field) {
		List<String> result = new ArrayList<String>();
		if ("key".equals(field) || "issuekey".equals(field) || "issue".equals(field)) {
			add(result, issue.get("key"));
			add(result, issue.get("id"));
			return result;
		}
		String name = "type".equals(field) || "issuetype".equals(field) ? "issueType" : field;
		Object value = null;
		for (Map.Entry<String, Object> e : issue.entrySet()) {
			if (e.getKey().equalsIgnoreCase(name) && !(e.getValue() instanceof Proxies.Answer)) value = e.getValue();
		}
		for (Object v : value instanceof java.util.Collection ? (java.util.Collection<?>) value : Collections.singletonList(value)) {
			Map<String, Object> ref = v == null || v instanceof String || v instanceof Number ? null : Jira.fields(v);
			if (ref != null && !ref.isEmpty()) {
				add(result, ref.get("key"));
				add(result, ref.get("name"));
				add(result, ref.get("id"));
			} else {
				add(result, v);
			}
		}
		return result;
	}

	private static void add(List<String> list, Object value) {
		if (value != null && !String.valueOf(value).isEmpty()) list.add(String.valueOf(value));
	}

	/** Literal values, or the values of a JQL function (computed once per search). */
	static final class Operand {
		private final List<String> literal;
		private final AbstractJqlFunction function;
		private final List<String> args;

		Operand(List<String> literal, AbstractJqlFunction function, List<String> args) {
			this.literal = literal;
			this.function = function;
			this.args = args;
		}

		List<String> values(Node clause, Context context) {
			if (literal != null) return literal;
			List<String> v = context.values.get(clause);
			if (v == null) {
				v = new ArrayList<String>();
				for (QueryLiteral l : function.getValues(Proxies.record(QueryCreationContext.class), operand(args),
						Proxies.record(TerminalClause.class))) {
					add(v, l.getLongValue());
				}
				context.values.put(clause, v);
			}
			return v;
		}
	}

	static FunctionOperand operand(List<String> args) {
		return Proxies.record(FunctionOperand.class, "args", new ArrayList<String>(args));
	}

	/** The jql-function module whose function name this is, made as Jira makes it, or null. */
	static Element functionModule(Jira jira, String name) {
		for (Element module : jira.host.elements("jql-function")) {
			if (name.equalsIgnoreCase(module.getElementsByTagName("fname").item(0).getTextContent().trim())) return module;
		}
		return null;
	}

	/**
	 * The JQL function of that name, initialised with its module and with its arguments checked:
	 * its own validation and its minimum number of arguments; what fails goes to errors.
	 */
	static AbstractJqlFunction function(Jira jira, String name, List<String> args, ApplicationUser user, MessageSet errors) {
		Element module = functionModule(jira, name);
		if (module == null) throw new IllegalArgumentException("Unable to find JQL function '" + name + "()'.");
		AbstractJqlFunction function;
		try {
			function = (AbstractJqlFunction) jira.host.create(jira.host.loader.loadClass(module.getAttribute("class")));
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		String fname = module.getElementsByTagName("fname").item(0).getTextContent().trim();
		function.init(Proxies.record(JqlFunctionModuleDescriptor.class, "functionName", fname));
		if (args.size() < function.getMinimumNumberOfExpectedArguments()) {
			errors.addErrorMessage("Function '" + fname + "' expects at least " + function.getMinimumNumberOfExpectedArguments() + " argument(s).");
		}
		MessageSet own = function.validate(user, operand(args), Proxies.record(TerminalClause.class));
		for (String e : own.getErrorMessages()) errors.addErrorMessage(e);
		return function;
	}

	// ---- events

	/** Wraps one issue event in a bundle, as an event that stands for it. */
	public static class Bundles {
		public IssueEventBundle wrapInBundle(final IssueEvent event) {
			return DefaultIssueEventBundle.create(Collections.singletonList(new DelegatingJiraIssueEvent() {
				public IssueEvent asIssueEvent() {
					return event;
				}
			}));
		}
	}

	/**
	 * Finds entities among the records: the entity name in lower case is the record kind (e.g. the
	 * "changeitem" records of a change log, with fields group, field, oldstring, newstring).
	 */
	public static class Entities {
		private final Jira jira;

		Entities(Jira jira) {
			this.jira = jira;
		}

		public List<org.ofbiz.core.entity.GenericValue> findByAnd(String entityName, Map<String, ?> fields) {
			List<org.ofbiz.core.entity.GenericValue> found = new ArrayList<org.ofbiz.core.entity.GenericValue>();
			for (Object r : jira.all(entityName.toLowerCase(Locale.ENGLISH))) {
				Map<String, Object> v = Jira.fields(r);
				boolean all = true;
				for (Map.Entry<String, ?> f : fields.entrySet()) {
					if (!String.valueOf(f.getValue()).equals(String.valueOf(v.get(f.getKey())))) all = false;
				}
				if (all) found.add(new org.ofbiz.core.entity.GenericValue(entityDelegator(jira), entityName, v));
			}
			return found;
		}
	}

	static org.ofbiz.core.entity.DelegatorInterface entityDelegator(Jira jira) {
		return (org.ofbiz.core.entity.DelegatorInterface) Services.service(jira, "org.ofbiz.core.entity.DelegatorInterface");
	}

	// ---- workflows, JQL completion

	/**
	 * The seeded "workflow" records (name, resource: an OSWorkflow descriptor on the class path,
	 * read by the osworkflow library); every issue goes through the first. A step is linked to the
	 * status its meta attribute "jira.status.id" names; a transition moves the issue to the status
	 * of its result's step.
	 */
	public static class Workflows {
		private final Jira jira;

		Workflows(Jira jira) {
			this.jira = jira;
		}

		public JiraWorkflow getWorkflow(String name) {
			for (Object w : jira.all("workflow")) {
				if (name != null && name.equals(Jira.fields(w).get("name"))) return load(Jira.fields(w));
			}
			return null;
		}

		public JiraWorkflow getWorkflow(Issue issue) {
			return jira.all("workflow").isEmpty() ? null : load(Jira.fields(jira.all("workflow").get(0)));
		}

		private Workflow load(Map<String, Object> record) {
			if (!record.containsKey("descriptor")) {
				try {
					record.put("descriptor", WorkflowLoader.load(jira.host.loader.getResource(String.valueOf(record.get("resource")))));
				} catch (Exception e) {
					throw new IllegalStateException("cannot read the workflow " + record.get("resource") + ": " + e, e);
				}
			}
			return new Workflow((WorkflowDescriptor) record.get("descriptor"));
		}

		/** A transition to set up: its setters store the issue, the action id, the params and the user key. */
		public WorkflowTransitionUtil create() {
			return Proxies.record(WorkflowTransitionUtil.class, new java.util.HashMap<String, Object>());
		}

		public void doWorkflowAction(WorkflowTransitionUtil transition) {
			Map<String, Object> t = Proxies.values(transition);
			Issue issue = (Issue) t.get("issue");
			WorkflowDescriptor workflow = ((Workflow) getWorkflow(issue)).descriptor;
			StepDescriptor step = workflow.getStep(workflow.getAction((Integer) t.get("action")).getUnconditionalResult().getStep());
			Jira.fields(issue).put("status", jira.find("status", "id", step.getMetaAttributes().get(STATUS)));
		}
	}

	static final String STATUS = "jira.status.id";

	static final class Workflow implements JiraWorkflow {
		final WorkflowDescriptor descriptor;

		Workflow(WorkflowDescriptor descriptor) {
			this.descriptor = descriptor;
		}

		@SuppressWarnings("unchecked")
		public StepDescriptor getLinkedStep(Status status) {
			for (StepDescriptor step : (List<StepDescriptor>) descriptor.getSteps()) {
				if (status != null && status.getId().equals(step.getMetaAttributes().get(STATUS))) return step;
			}
			return null;
		}

		@SuppressWarnings("unchecked")
		public Collection<ActionDescriptor> getAllActions() {
			List<ActionDescriptor> actions = new ArrayList<ActionDescriptor>(descriptor.getGlobalActions());
			for (StepDescriptor step : (List<StepDescriptor>) descriptor.getSteps()) actions.addAll(step.getActions());
			return actions;
		}

		public boolean isGlobalAction(ActionDescriptor action) {
			return descriptor.getGlobalActions().contains(action);
		}
	}

	/** The JQL editor's lists: the fields this search knows, the descriptor's functions, its words. */
	public static class AutoComplete {
		private final Jira jira;

		AutoComplete(Jira jira) {
			this.jira = jira;
		}

		public String getVisibleFieldNamesJson(Object user, Locale locale) {
			List<String> names = new ArrayList<String>();
			for (String f : FIELDS) names.add("{\"value\":\"" + f + "\",\"displayName\":\"" + f + "\"}");
			return "[" + StringUtils.join(names, ",") + "]";
		}

		public String getVisibleFunctionNamesJson(Object user, Locale locale) {
			List<String> names = new ArrayList<String>();
			for (Element module : jira.host.elements("jql-function")) {
				String f = module.getElementsByTagName("fname").item(0).getTextContent().trim();
				names.add("{\"value\":\"" + f + "()\",\"displayName\":\"" + f + "()\",\"isList\":\"true\"}");
			}
			return "[" + StringUtils.join(names, ",") + "]";
		}

		public String getJqlReservedWordsJson() {
			return "[\"and\",\"or\",\"not\",\"in\",\"is\",\"empty\",\"null\",\"order\",\"by\"]";
		}
	}
}
