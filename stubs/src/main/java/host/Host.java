/* Part of the stand-in host (Jira is not rebuilt): loads the plug-in from its descriptor and calls it as Jira would. */
package host;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.jira.component.ComponentAccessor;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import net.java.ao.RawEntity;

import org.springframework.beans.factory.InitializingBean;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Does Jira's part of loading the plug-in and no more: seeds the in-memory Jira, creates the
 * descriptor's components by constructor injection, migrates the AO entities, runs the upgrade
 * task, starts InitializingBean components and registers event listeners; then takes commands.
 * Start: {@code java host.Host [--seed FILE]}, commands on standard input (see {@link Commands}).
 */
public class Host {

	private static final AtomicInteger DATABASES = new AtomicInteger();

	final Map<Class<?>, Object> services = new LinkedHashMap<Class<?>, Object>();
	final Map<String, Object> components = new LinkedHashMap<String, Object>();
	final Map<String, Element> componentElements = new LinkedHashMap<String, Element>();
	final Document descriptor;
	final Jira jira;
	final HostActiveObjects ao;
	final ClassLoader loader = Host.class.getClassLoader();

	/**
	 * Starts the host with the seed data at {@code seedPath} (a file; null for the bundled seed) and
	 * hands back the host, whose {@link #getComponent(Class)} gives the plug-in's components.
	 */
	public static Host boot(String seedPath) throws Exception {
		return new Host(seedPath);
	}

	/**
	 * As {@link #boot(String)}, with services handed in by the caller (as another host would hand
	 * them): each replaces the stand-in service of every interface it implements.
	 */
	public static Host boot(String seedPath, Object... handedIn) throws Exception {
		return new Host(seedPath, handedIn);
	}

	private Host(String seedPath, Object... handedIn) throws Exception {
		String db = "jdbc:h2:mem:host" + DATABASES.incrementAndGet() + ";DB_CLOSE_DELAY=-1";
		ao = new HostActiveObjects(db, "AO_E1A5E0_");
		jira = new Jira(this, db);
		jira.seed(seedPath);
		InputStream in = loader.getResourceAsStream("atlassian-plugin.xml");
		descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		in.close();
		services.put(ActiveObjects.class, ao);
		jira.registerServices();
		for (Object service : handedIn) {
			for (Class<?> type : service.getClass().getInterfaces()) {
				services.put(type, service);
			}
		}
		for (Map.Entry<Class<?>, Object> e : services.entrySet()) {
			register(e.getKey(), e.getValue());
		}
		migrate();
		for (Element c : elements("component")) {
			componentElements.put(c.getAttribute("key"), c);
		}
		for (String key : componentElements.keySet()) {
			component(key);
		}
		for (Object c : new ArrayList<Object>(components.values())) {
			if (c instanceof InitializingBean) {
				((InitializingBean) c).afterPropertiesSet();
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> void register(Class<T> type, Object instance) {
		ComponentAccessor.register(type, (T) instance);
	}

	List<Element> elements(String tag) {
		List<Element> result = new ArrayList<Element>();
		NodeList nodes = descriptor.getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++) {
			result.add((Element) nodes.item(i));
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	private void migrate() throws Exception {
		List<Class<? extends RawEntity<?>>> entities = new ArrayList<Class<? extends RawEntity<?>>>();
		for (Element e : elements("entity")) {
			entities.add((Class<? extends RawEntity<?>>) loader.loadClass(e.getTextContent().trim()));
		}
		ao.migrate(entities.toArray(new Class[entities.size()]));
		for (Element e : elements("upgradeTask")) {
			ActiveObjectsUpgradeTask task = (ActiveObjectsUpgradeTask) create(loader.loadClass(e.getTextContent().trim()));
			task.upgrade(ModelVersion.valueOf("0"), ao);
		}
	}

	/** The plug-in component of that interface or class, or the host's service of that type. */
	public <T> T getComponent(Class<T> type) {
		Object found = find(type);
		return type.cast(found);
	}

	/** The in-memory Jira behind the stand-in services. */
	public Jira jira() {
		return jira;
	}

	private Object find(Class<?> type) {
		for (Map.Entry<String, Element> e : componentElements.entrySet()) {
			Element c = e.getValue();
			if (type.getName().equals(c.getAttribute("interface")) || type.getName().equals(c.getAttribute("class"))) {
				return component(e.getKey());
			}
		}
		for (Object c : components.values()) {
			if (type.isInstance(c)) return c;
		}
		Object service = services.get(type);
		if (service == null) {
			for (Object s : services.values()) {
				if (type.isInstance(s)) return s;
			}
		}
		return service;
	}

	private Object component(String key) {
		Object c = components.get(key);
		if (c == null) {
			try {
				c = create(loader.loadClass(componentElements.get(key).getAttribute("class")));
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			components.put(key, c);
		}
		return c;
	}

	/**
	 * Creates a plug-in object by its public constructor with the most parameters, each found among
	 * the plug-in's components and the host's services. An interface the stand-in does not provide
	 * gets a service that refuses every call.
	 */
	public Object create(Class<?> type) {
		Constructor<?> best = null;
		for (Constructor<?> c : type.getConstructors()) {
			if (best == null || c.getParameterTypes().length > best.getParameterTypes().length) best = c;
		}
		if (best == null) throw new IllegalStateException("no public constructor: " + type.getName());
		Class<?>[] params = best.getParameterTypes();
		Object[] args = new Object[params.length];
		for (int i = 0; i < params.length; i++) {
			args[i] = find(params[i]);
			if (args[i] == null && params[i].isInterface()) {
				args[i] = Proxies.service(params[i], new Object());
				services.put(params[i], args[i]);
			}
		}
		try {
			return best.newInstance(args);
		} catch (Exception e) {
			throw new IllegalStateException("cannot create " + type.getName() + ": " + e, e);
		}
	}

	public static void main(String[] args) throws Exception {
		String seed = null;
		for (int i = 0; i < args.length; i++) {
			if ("--seed".equals(args[i]) && i + 1 < args.length) seed = args[++i];
		}
		Host host = boot(seed);
		Commands commands = new Commands(host);
		PrintStream out = System.out;
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		String line;
		while ((line = in.readLine()) != null) {
			if (line.trim().isEmpty() || line.trim().startsWith("#")) continue;
			out.println("> " + line);
			out.println(commands.run(line));
		}
		System.exit(0);
	}
}
