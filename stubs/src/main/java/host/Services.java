/* Part of the stand-in host (Jira is not rebuilt): the Jira services the plug-in calls, over the in-memory data. */
package host;

import com.atlassian.event.api.EventListener;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang.StringUtils;

/**
 * Each service is a plain object whose public methods answer the interface methods of the same
 * name and arity (see {@link Proxies#service}); only what the plug-in's jobs call is answered.
 */
public final class Services {

	private Services() {
	}

	static void register(Jira jira) {
		bind(jira, "com.atlassian.jira.security.JiraAuthenticationContext", new Authentication(jira));
		bind(jira, "com.atlassian.jira.user.util.UserManager", new Users(jira));
		bind(jira, "com.atlassian.jira.security.groups.GroupManager", new Users(jira));
		bind(jira, "com.atlassian.jira.security.roles.ProjectRoleManager", new Roles(jira));
		bind(jira, "com.atlassian.jira.bc.projectroles.ProjectRoleService", new Roles(jira));
		bind(jira, "com.atlassian.upm.api.license.PluginLicenseManager", new Licences(jira));
		bind(jira, "com.atlassian.jira.license.JiraLicenseManager", new Licences(jira));
		bind(jira, "com.atlassian.jira.config.properties.ApplicationProperties", new Settings(jira));
		bind(jira, "com.atlassian.sal.api.ApplicationProperties", new Settings(jira));
		bind(jira, "com.atlassian.jira.util.BuildUtilsInfo", new Settings(jira));
		bind(jira, "com.atlassian.event.api.EventPublisher", new Events());
		bind(jira, "com.atlassian.jira.util.I18nHelper", new I18n(jira));
		bind(jira, "com.atlassian.jira.util.I18nHelper$BeanFactory", new I18n(jira));
		// the services that the host's other files add
		for (String file : SERVICE_FILES) {
			try {
				jira.host.loader.loadClass("host." + file).getMethod("register", Jira.class).invoke(null, jira);
			} catch (ClassNotFoundException e) {
				// that file is not in the host
			} catch (InvocationTargetException e) {
				throw new IllegalStateException(e.getCause());
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Files of the host that add services, each by a static register(Jira). */
	static final String[] SERVICE_FILES = { "SendServices", "BulkServices", "EventServices", "MailInServices", "ConsoleServices", "DeskServices",
			"FieldServices" };

	/**
	 * Binds a plain object to a service interface; binding another object to the same interface
	 * adds it (the first object that has a method answers it).
	 */
	public static void bind(Jira jira, String type, Object target) {
		try {
			Class<?> c = jira.host.loader.loadClass(type);
			if (!Proxies.addTarget(jira.host.services.get(c), target)) {
				jira.host.services.put(c, Proxies.service(c, target));
			}
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public static Object service(Jira jira, String type) {
		try {
			return jira.host.services.get(jira.host.loader.loadClass(type));
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	static String outbox(Jira jira) {
		StringBuilder out = new StringBuilder();
		for (Object mail : jira.all("mail")) {
			out.append(SendServices.print(jira, (com.atlassian.mail.queue.SingleMailQueueItem) mail)).append("\n\n");
		}
		return out.length() == 0 ? "outbox empty" : out.toString().trim();
	}

	static Object i18n(Jira jira) {
		return service(jira, "com.atlassian.jira.util.I18nHelper");
	}

	public static class Authentication {
		private final Jira jira;

		Authentication(Jira jira) {
			this.jira = jira;
		}

		public Object getLoggedInUser() {
			return jira.loggedIn();
		}

		public Object getUser() {
			return jira.loggedIn();
		}

		public boolean isLoggedInUser() {
			return jira.loggedIn() != null;
		}

		public void setLoggedInUser(Object user) {
			jira.loggedIn(user);
		}

		public Object getI18nHelper() {
			return i18n(jira);
		}

		public Locale getLocale() {
			// The locale is always English. Jira's authentication context gives the logged-in
			// user's locale.
			return Locale.ENGLISH;
		}
	}

	public static class Users {
		private final Jira jira;

		Users(Jira jira) {
			this.jira = jira;
		}

		public Object getUserByName(String name) {
			return jira.find("user", "name", name);
		}

		public Object getUserByKey(String key) {
			return jira.find("user", "key", key);
		}

		public Object getUserByKeyEvenWhenUnknown(String key) {
			return jira.find("user", "key", key);
		}

		public Object getGroup(String name) {
			return jira.find("group", "name", name);
		}

		public boolean groupExists(String name) {
			return getGroup(name) != null;
		}

		public Collection<Object> getAllGroups() {
			return jira.all("group");
		}

		public Collection<String> getGroupNamesForUser(Object user) {
			List<String> names = new ArrayList<String>();
			for (Object g : jira.all("group")) {
				if (members(g).contains(Proxies.values(user).get("name"))) names.add((String) Proxies.values(g).get("name"));
			}
			return names;
		}

		public Collection<Object> getGroupsForUser(Object user) {
			List<Object> groups = new ArrayList<Object>();
			for (String name : getGroupNamesForUser(user)) groups.add(getGroup(name));
			return groups;
		}

		public Collection<Object> getUsersInGroup(Object group) {
			List<Object> users = new ArrayList<Object>();
			for (Object name : members(group)) users.add(getUserByName(String.valueOf(name)));
			return users;
		}
	}

	static List<String> members(Object record) {
		Object m = Proxies.values(record).get("members");
		List<String> names = new ArrayList<String>();
		if (m != null) for (String n : StringUtils.split(String.valueOf(m), ',')) names.add(n.trim());
		return names;
	}

	public static class Roles {
		private final Jira jira;

		Roles(Jira jira) {
			this.jira = jira;
		}

		public Collection<Object> getProjectRoles() {
			return jira.all("role");
		}

		public Collection<Object> getProjectRoles(Object user, Object project) {
			List<Object> roles = new ArrayList<Object>();
			for (Object r : jira.all("role")) {
				if (isUserInProjectRole(user, r, project)) roles.add(r);
			}
			return roles;
		}

		public Object getProjectRole(Long id) {
			return jira.find("role", "id", id);
		}

		public Object getProjectRole(String name) {
			return jira.find("role", "name", name);
		}

		public boolean isUserInProjectRole(Object user, Object role, Object project) {
			return user != null && members(role).contains(Proxies.values(user).get("name"));
		}

		/** Roles hold the same members in every project here. */
		public void addActorsToProjectRole(Collection<String> keys, Object role, Object project, String type,
				com.atlassian.jira.util.ErrorCollection errors) {
			List<String> names = members(role);
			for (String key : keys) {
				Object user = jira.find("user", "key", key);
				if (user == null) {
					errors.addErrorMessage("There is no user with the key '" + key + "'.");
					continue;
				}
				String name = (String) Proxies.values(user).get("name");
				if (!names.contains(name)) names.add(name);
			}
			Proxies.values(role).put("members", StringUtils.join(names, ","));
		}
	}

	/** The licence stand-in: it never holds a licence (a test may hand in another). */
	public static class Licences {
		private final Jira jira;

		Licences(Jira jira) {
			this.jira = jira;
		}

		public com.atlassian.upm.api.util.Option<?> getLicense() {
			return com.atlassian.upm.api.util.Option.none();
		}

		public String getPluginKey() {
			return jira.host.descriptor.getDocumentElement().getAttribute("key");
		}
	}

	public static class Settings {
		private final Jira jira;

		Settings(Jira jira) {
			this.jira = jira;
		}

		public String getString(String key) {
			return jira.properties.get(key);
		}

		public String getDefaultString(String key) {
			// There are no built-in defaults: a key with no seeded property gives null. Jira's
			// getDefaultBackedString falls back to the shipped default value of the property.
			return jira.properties.get(key);
		}

		public String getDefaultBackedString(String key) {
			return jira.properties.get(key);
		}

		public boolean getOption(String key) {
			return Boolean.parseBoolean(jira.properties.get(key));
		}

		public String getVersion() {
			return jira.properties.get("jira.version");
		}

		public String getBaseUrl() {
			return jira.properties.get("jira.baseurl");
		}
	}

	/** Delivers published events to the registered listeners' @EventListener methods. */
	public static class Events {
		private final List<Object> listeners = new CopyOnWriteArrayList<Object>();

		public void register(Object listener) {
			listeners.add(listener);
		}

		public void unregister(Object listener) {
			listeners.remove(listener);
		}

		public void publish(Object event) throws Throwable {
			for (Object l : listeners) {
				for (Method m : l.getClass().getMethods()) {
					if (m.isAnnotationPresent(EventListener.class) && m.getParameterTypes().length == 1
							&& m.getParameterTypes()[0].isInstance(event)) {
						try {
							m.invoke(l, event);
						} catch (InvocationTargetException e) {
							// A listener's exception stops delivery to the remaining listeners and
							// reaches whoever called publish. Atlassian's EventPublisher logs a
							// failing listener and goes on with the others.
							throw e.getCause();
						}
					}
				}
			}
		}
	}

	/** The plug-in's i18n resource and the Jira texts it asks for (jira-texts.properties); a key both lack is answered by itself. */
	public static class I18n {
		private final Properties texts = new Properties();
		private final Jira jira;

		I18n(Jira jira) {
			this.jira = jira;
			try {
				for (String name : new String[] { "i18n/email-this-issue.properties", "jira-texts.properties" }) {
					InputStream in = jira.host.loader.getResourceAsStream(name);
					if (in != null) {
						texts.load(new java.io.InputStreamReader(in, "UTF-8"));
						in.close();
					}
				}
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		public Locale getLocale() {
			return Locale.ENGLISH;
		}

		public String getText(String key) {
			return texts.getProperty(key, key);
		}

		public String getText(String key, Object... parameters) {
			Object[] args = parameters;
			if (parameters.length == 1 && parameters[0] instanceof Collection) args = ((Collection<?>) parameters[0]).toArray();
			return MessageFormat.format(getText(key), args);
		}

		/** The helper (the stand-in has the texts of one language). */
		public Object getInstance(Locale locale) {
			return i18n(jira);
		}
	}

	static Map<String, Object> values(Object record) {
		return Proxies.values(record);
	}
}
