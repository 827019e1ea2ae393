/* Part of the stand-in host (Jira is not rebuilt): the runner's typed commands. */
package host;

import java.io.File;
import java.io.StringWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.codehaus.jackson.map.ObjectMapper;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import webwork.action.ActionContext;
import webwork.action.ActionSupport;

/**
 * One command a line:
 * <pre>
 * as USER                                  the logged-in user for what follows
 * rest METHOD /path [json]                 a REST resource method of the descriptor's rest module
 * action NAME[!command] [param=value ...]  a webwork1 action by alias or class name
 *        [file:NAME=PATH ...]              with files sent as a multipart upload
 * outbox                                   what the plug-in put on the mail queue
 * </pre>
 */
public class Commands {

	private final Host host;
	private final ObjectMapper json = new ObjectMapper();
	private final Map<Object, Object> session = new HashMap<Object, Object>();
	private static VelocityEngine velocity;

	public Commands(Host host) {
		this.host = host;
	}

	public String run(String line) {
		String[] words = line.trim().split("\\s+", 2);
		String rest = words.length > 1 ? words[1] : "";
		try {
			if ("as".equals(words[0])) {
				return host.jira.login(rest.trim()) ? "user: " + rest.trim() : "no such user: " + rest.trim();
			}
			if ("rest".equals(words[0])) {
				String[] parts = rest.split("\\s+", 3);
				return rest(parts[0], parts[1], parts.length > 2 ? parts[2] : null);
			}
			if ("action".equals(words[0])) {
				return action(rest);
			}
			if ("outbox".equals(words[0])) {
				return host.jira.outbox();
			}
			// further commands: host.<Word>Command with run(Host, Commands, String)
			try {
				Class<?> more = host.loader.loadClass("host." + StringUtils.capitalize(words[0]) + "Command");
				return (String) more.getMethod("run", Host.class, Commands.class, String.class).invoke(null, host, this, rest);
			} catch (ClassNotFoundException e) {
				return "unknown command: " + words[0];
			} catch (java.lang.reflect.InvocationTargetException e) {
				throw e.getCause();
			}
		} catch (Throwable e) {
			Throwable cause = e;
			while (cause.getCause() != null && cause.getCause() != cause) cause = cause.getCause();
			return "error: " + cause;
		}
	}

	// ---- rest

	public String rest(String method, String path, String body) throws Exception {
		String pathOnly = path.contains("?") ? path.substring(0, path.indexOf('?')) : path;
		Map<String, String> query = new HashMap<String, String>();
		if (path.contains("?")) {
			for (String pair : path.substring(path.indexOf('?') + 1).split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(java.net.URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? java.net.URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		}
		for (Element module : host.elements("rest")) {
			NodeList packages = module.getElementsByTagName("package");
			for (int i = 0; i < packages.getLength(); i++) {
				for (Class<?> resource : classes(packages.item(i).getTextContent().trim())) {
					Path base = resource.getAnnotation(Path.class);
					if (base == null) continue;
					for (Method m : resource.getMethods()) {
						Map<String, String> params = match(base.value(), m.getAnnotation(Path.class), pathOnly);
						// The first method whose template and verb match wins, in the order
						// getMethods lists them, whereas JAX-RS prefers the template with the most
						// literal characters, so a /search path can reach a {id} method here.
						if (params != null && method.equalsIgnoreCase(httpMethod(m))) {
							return invoke(resource, m, params, query, body);
						}
					}
				}
			}
		}
		// A path that matches only under another HTTP verb also gives 404 here, where Jersey
		// answers 405.
		return "404";
	}

	private static String httpMethod(Method m) {
		if (m.isAnnotationPresent(GET.class)) return "GET";
		if (m.isAnnotationPresent(POST.class)) return "POST";
		if (m.isAnnotationPresent(PUT.class)) return "PUT";
		if (m.isAnnotationPresent(DELETE.class)) return "DELETE";
		return null;
	}

	private static Map<String, String> match(String base, Path sub, String path) {
		String template = (base + "/" + (sub == null ? "" : sub.value())).replaceAll("/+", "/");
		if (template.length() > 1 && template.endsWith("/")) template = template.substring(0, template.length() - 1);
		List<String> names = new ArrayList<String>();
		Matcher vars = Pattern.compile("\\{(\\w+)\\}").matcher(template);
		StringBuffer regex = new StringBuffer();
		while (vars.find()) {
			names.add(vars.group(1));
			vars.appendReplacement(regex, "([^/]+)");
		}
		vars.appendTail(regex);
		Matcher m = Pattern.compile(regex.toString()).matcher(path.replaceAll("/+$", ""));
		if (!m.matches()) return null;
		Map<String, String> params = new HashMap<String, String>();
		for (int i = 0; i < names.size(); i++) params.put(names.get(i), m.group(i + 1));
		return params;
	}

	private String invoke(Class<?> resource, Method m, Map<String, String> path, Map<String, String> query, String body)
			throws Exception {
		Object target = host.create(resource);
		Class<?>[] types = m.getParameterTypes();
		Annotation[][] annotations = m.getParameterAnnotations();
		Object[] args = new Object[types.length];
		for (int i = 0; i < types.length; i++) {
			boolean bound = false;
			for (Annotation a : annotations[i]) {
				if (a instanceof PathParam) {
					args[i] = convert(path.get(((PathParam) a).value()), types[i]);
					bound = true;
				} else if (a instanceof QueryParam) {
					args[i] = convert(query.get(((QueryParam) a).value()), types[i]);
					bound = true;
				} else if (a instanceof Context) {
					// A @Context parameter is counted as bound but stays null, whereas Jersey
					// injects the request, URI info or other context object its type asks for.
					bound = true;
				}
			}
			if (!bound && body != null) {
				args[i] = types[i] == String.class ? body : json.readValue(body, types[i]);
			}
		}
		Object result;
		try {
			result = m.invoke(target, args);
		} catch (java.lang.reflect.InvocationTargetException e) {
			// The resource method's own exception is rethrown and surfaces as the "error:" line of
			// run, whereas Jersey turns an unmapped exception into a 500 response.
			throw (Exception) e.getCause();
		}
		if (result instanceof Response) {
			Response r = (Response) result;
			Object entity = r.getEntity();
			return r.getStatus() + (entity == null ? "" : "\n" + (entity instanceof String ? entity : json.writeValueAsString(entity)));
		}
		return "200" + (result == null ? "" : "\n" + json.writeValueAsString(result));
	}

	private static Object convert(String value, Class<?> type) {
		if (type == String.class) return value;
		// an empty field, as a browser posts it, is no value
		if (value == null || value.isEmpty()) return type.isPrimitive() ? ConvertUtils.convert("0", type) : null;
		return ConvertUtils.convert(value, type);
	}

	/** The classes of a package on the class path (a folder or a jar). */
	private List<Class<?>> classes(String pkg) throws Exception {
		List<Class<?>> result = new ArrayList<Class<?>>();
		String dir = pkg.replace('.', '/');
		Enumeration<URL> urls = host.loader.getResources(dir);
		while (urls.hasMoreElements()) {
			URL url = urls.nextElement();
			List<String> names = new ArrayList<String>();
			if ("jar".equals(url.getProtocol())) {
				Enumeration<JarEntry> entries = ((JarURLConnection) url.openConnection()).getJarFile().entries();
				while (entries.hasMoreElements()) {
					String n = entries.nextElement().getName();
					if (n.startsWith(dir + "/") && n.indexOf('/', dir.length() + 1) < 0) names.add(n.substring(dir.length() + 1));
				}
			} else {
				String[] list = new File(url.toURI()).list();
				if (list != null) for (String n : list) names.add(n);
			}
			for (String n : names) {
				if (n.endsWith(".class") && !n.contains("$")) {
					result.add(host.loader.loadClass(pkg + "." + n.substring(0, n.length() - 6)));
				}
			}
		}
		return result;
	}

	// ---- action

	public String action(String spec) throws Exception {
		String[] words = spec.trim().split("\\s+");
		String name = words[0];
		String command = null;
		if (name.contains("!")) {
			command = name.substring(name.indexOf('!') + 1);
			name = name.substring(0, name.indexOf('!'));
		}
		Element declared = null;
		for (Element a : host.elements("action")) {
			String cls = a.getAttribute("name");
			if (name.equals(a.getAttribute("alias")) || name.equals(cls) || cls.endsWith("." + name)) declared = a;
		}
		if (declared == null) return "no such action: " + name;
		Map<String, String> params = new LinkedHashMap<String, String>();
		Map<String, File> files = new LinkedHashMap<String, File>(); // file:NAME=PATH, sent as a multipart upload
		for (int i = 1; i < words.length; i++) {
			String[] kv = words[i].split("=", 2);
			if (kv[0].startsWith("file:")) files.put(kv[0].substring(5), new File(kv.length > 1 ? kv[1] : ""));
			else params.put(kv[0], kv.length > 1 ? java.net.URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		ActionContext.setContext(new ActionContext());
		ActionContext.setSession(session);
		Map<String, Object> requestParams = new HashMap<String, Object>();
		Map<String, String> single = new HashMap<String, String>();
		for (Map.Entry<String, String> p : params.entrySet()) {
			requestParams.put(p.getKey(), new String[] { p.getValue() });
			single.put(p.getKey(), p.getValue());
		}
		ActionContext.setParameters(requestParams);
		ActionContext.setSingleValueParameters(single);
		if (!files.isEmpty()) ActionContext.setRequest(Upload.request(files, single));
		else Browser.enter(session, single);
		ActionSupport action = (ActionSupport) host.create(host.loader.loadClass(declared.getAttribute("name")));
		for (Map.Entry<String, String> p : params.entrySet()) {
			set(action, p.getKey(), p.getValue());
		}
		if (command != null) action.setCommand(command);
		String result = action.execute();
		StringBuilder out = new StringBuilder("result: " + result);
		if (!action.getErrorMessages().isEmpty()) out.append("\nerrors: ").append(action.getErrorMessages());
		if (!action.getErrors().isEmpty()) out.append("\nfield errors: ").append(action.getErrors());
		NodeList views = declared.getElementsByTagName("view");
		for (int i = 0; i < views.getLength(); i++) {
			Element view = (Element) views.item(i);
			if (view.getAttribute("name").equals(result)) {
				out.append("\n").append(render(view.getTextContent().trim(), action));
			}
		}
		return out.toString();
	}

	private static void set(Object target, String property, String value) throws Exception {
		String setter = "set" + StringUtils.capitalize(property);
		for (Method m : target.getClass().getMethods()) {
			if (m.getName().equals(setter) && m.getParameterTypes().length == 1) {
				Class<?> type = m.getParameterTypes()[0];
				Object arg = type.isArray() ? ConvertUtils.convert(value.split(","), type) : convert(value, type);
				m.invoke(target, arg);
				return;
			}
		}
	}

	/** Renders a view with Velocity: $action, $i18n and the action's text through $action.getText. */
	public String render(String template, Object action) throws Exception {
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("action", action);
		values.put("i18n", host.jira.i18n());
		values.put("req", null);
		return merge(template, values);
	}

	/** Merges a view or a module's resource from the class path with the given values. */
	static synchronized String merge(String template, Map<String, ?> values) {
		if (velocity == null) {
			Properties p = new Properties();
			p.setProperty("resource.loader", "class");
			p.setProperty("class.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
			p.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogChute");
			velocity = new VelocityEngine(p);
			velocity.init();
		}
		StringWriter out = new StringWriter();
		velocity.mergeTemplate(template.startsWith("/") ? template.substring(1) : template, "UTF-8",
				new VelocityContext(new HashMap<String, Object>(values)), out);
		return out.toString();
	}
}
