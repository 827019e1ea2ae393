/* Part of the stand-in host (Jira is not rebuilt): proxies that let plain in-memory objects stand for Jira's interfaces. */
package host;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Two kinds of stand-in object: a record (a data interface such as an issue or a user, read
 * through its getters from a map of values the seed data or the plug-in stored) and a service (a
 * manager interface whose calls go to the method of the same name and arity on a plain object).
 * A call that nothing in the stand-in answers throws UnsupportedOperationException.
 */
public final class Proxies {

	private Proxies() {
	}

	/** The values behind a record proxy, or null when the object is no record. */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> values(Object record) {
		if (record != null && Proxy.isProxyClass(record.getClass())
				&& Proxy.getInvocationHandler(record) instanceof RecordHandler) {
			return ((RecordHandler) Proxy.getInvocationHandler(record)).values;
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public static <T> T record(Class<T> type, Map<String, Object> values) {
		return (T) Proxy.newProxyInstance(Proxies.class.getClassLoader(), new Class<?>[] { type },
				new RecordHandler(type, values));
	}

	public static <T> T record(Class<T> type, Object... keyValues) {
		Map<String, Object> values = new HashMap<String, Object>();
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			values.put((String) keyValues[i], keyValues[i + 1]);
		}
		return record(type, values);
	}

	@SuppressWarnings("unchecked")
	public static <T> T service(Class<T> type, Object target) {
		return (T) Proxy.newProxyInstance(Proxies.class.getClassLoader(), new Class<?>[] { type },
				new ServiceHandler(type, target));
	}

	/**
	 * Adds a plain object to a service proxy: a call goes to the first of its objects that has the
	 * method. Returns false when the object is no service proxy.
	 */
	public static boolean addTarget(Object service, Object target) {
		if (service != null && Proxy.isProxyClass(service.getClass())
				&& Proxy.getInvocationHandler(service) instanceof ServiceHandler) {
			((ServiceHandler) Proxy.getInvocationHandler(service)).targets.add(target);
			return true;
		}
		return false;
	}

	static String property(String methodName) {
		String name = methodName.replaceFirst("^(get|is|set)", "");
		return name.isEmpty() ? methodName : Character.toLowerCase(name.charAt(0)) + name.substring(1);
	}

	static Object defaultValue(Class<?> type) {
		if (type == boolean.class) return Boolean.FALSE;
		if (type == long.class) return 0L;
		if (type == int.class) return 0;
		if (type == double.class) return 0d;
		return null;
	}

	static Object objectMethod(Object proxy, Method method, Object[] args, Object identity, String text) {
		if ("equals".equals(method.getName())) {
			return args[0] != null && Proxy.isProxyClass(args[0].getClass())
					&& identityOf(args[0]) == identity;
		}
		if ("hashCode".equals(method.getName())) return System.identityHashCode(identity);
		return text;
	}

	private static Object identityOf(Object proxy) {
		InvocationHandler h = Proxy.getInvocationHandler(proxy);
		return h instanceof RecordHandler ? ((RecordHandler) h).values
				: h instanceof ServiceHandler ? ((ServiceHandler) h).target : h;
	}

	private static final class RecordHandler implements InvocationHandler {
		private final Class<?> type;
		private final Map<String, Object> values;

		RecordHandler(Class<?> type, Map<String, Object> values) {
			this.type = type;
			this.values = values;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) {
			if (method.getDeclaringClass() == Object.class) {
				return objectMethod(proxy, method, args, values, type.getSimpleName() + values);
			}
			String name = method.getName();
			if (name.startsWith("set") && args != null && args.length == 1) {
				values.put(property(name), args[0]);
				return null;
			}
			if (values.containsKey(name)) {
				// a computed member: the seed stores a Callable-like function under the method name
				Object v = values.get(name);
				return v instanceof Answer ? ((Answer) v).answer(args) : v;
			}
			if ((args == null || args.length == 0) && (name.startsWith("get") || name.startsWith("is"))) {
				Object v = values.get(property(name));
				return v == null ? defaultValue(method.getReturnType()) : v;
			}
			throw new UnsupportedOperationException("stand-in record has no " + type.getSimpleName() + "." + name);
		}
	}

	/** A member of a record computed from its arguments. */
	public interface Answer {
		Object answer(Object[] args);
	}

	private static final class ServiceHandler implements InvocationHandler {
		private final Class<?> type;
		private final Object target;
		private final List<Object> targets = new CopyOnWriteArrayList<Object>();

		ServiceHandler(Class<?> type, Object target) {
			this.type = type;
			this.target = target;
			targets.add(target);
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			if (method.getDeclaringClass() == Object.class) {
				return objectMethod(proxy, method, args, target, type.getSimpleName() + " stand-in");
			}
			int arity = args == null ? 0 : args.length;
			for (Object t : targets) {
				for (Method m : t.getClass().getMethods()) {
					if (m.getName().equals(method.getName()) && m.getParameterTypes().length == arity
							&& accepts(m.getParameterTypes(), method.getParameterTypes())) {
						try {
							m.setAccessible(true);
							Object result = m.invoke(t, args);
							return result == null ? defaultValue(method.getReturnType()) : result;
						} catch (InvocationTargetException e) {
							throw e.getCause();
						}
					}
				}
			}
			throw new UnsupportedOperationException("stand-in has no " + type.getSimpleName() + "." + method.getName());
		}

		private static boolean accepts(Class<?>[] have, Class<?>[] wanted) {
			for (int i = 0; i < have.length; i++) {
				if (!box(have[i]).isAssignableFrom(box(wanted[i]))) return false;
			}
			return true;
		}

		private static Class<?> box(Class<?> c) {
			if (c == long.class) return Long.class;
			if (c == int.class) return Integer.class;
			if (c == boolean.class) return Boolean.class;
			if (c == double.class) return Double.class;
			return c;
		}
	}
}
