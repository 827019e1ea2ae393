/* Part of the stand-in host (Jira is not rebuilt): the request and response of an action run by the runner. */
package host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import webwork.action.ServletActionContext;

/**
 * The runner as a browser without headers: the request carries the action's parameters and the
 * cookies that earlier responses of the same session set; Jira's context path is empty.
 */
final class Browser {

	private static final String JAR = "host.Browser.cookies";

	private Browser() {
	}

	/** Sets the request and response of the next action of that session. */
	static void enter(Map<Object, Object> session, Map<String, String> parameters) {
		@SuppressWarnings("unchecked")
		List<Cookie> jar = (List<Cookie>) session.get(JAR);
		if (jar == null) {
			jar = new ArrayList<Cookie>();
			session.put(JAR, jar);
		}
		ServletActionContext.setRequest(Proxies.service(HttpServletRequest.class, new Request(jar, parameters)));
		ServletActionContext.setResponse(Proxies.service(HttpServletResponse.class, new Response(jar)));
	}

	public static class Request {
		private final List<Cookie> jar;
		private final Map<String, String> parameters;
		private final Map<String, Object> attributes = new HashMap<String, Object>();

		Request(List<Cookie> jar, Map<String, String> parameters) {
			this.jar = jar;
			this.parameters = parameters;
		}

		public Cookie[] getCookies() {
			return jar.isEmpty() ? null : jar.toArray(new Cookie[jar.size()]);
		}

		public String getHeader(String name) {
			return null;
		}

		public String getContextPath() {
			return "";
		}

		public String getParameter(String name) {
			return parameters.get(name);
		}

		public Object getAttribute(String name) {
			return attributes.get(name);
		}

		public void setAttribute(String name, Object value) {
			attributes.put(name, value);
		}
	}

	public static class Response {
		private final List<Cookie> jar;

		Response(List<Cookie> jar) {
			this.jar = jar;
		}

		/** Keeps the cookie for later requests; one with max age 0 deletes the kept one of its name. */
		public void addCookie(Cookie cookie) {
			for (Iterator<Cookie> it = jar.iterator(); it.hasNext();) {
				if (it.next().getName().equals(cookie.getName())) it.remove();
			}
			if (cookie.getMaxAge() != 0) jar.add(cookie);
		}
	}
}
