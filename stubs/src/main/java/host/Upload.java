/* Part of the stand-in host (Jira is not rebuilt): files handed to an action as a browser's multipart upload. */
package host;

import java.io.BufferedReader;
import java.io.File;
import java.security.Principal;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUpgradeHandler;
import javax.servlet.http.Part;

import webwork.multipart.MultiPartRequest;
import webwork.multipart.MultiPartRequestWrapper;

/**
 * The request of an action run with {@code file:NAME=PATH} parameters: webwork's
 * {@link MultiPartRequestWrapper} over the uploaded files (each under its form field NAME, with
 * the file's own name as the name the browser sent), the action's parameters and the request's
 * attributes. What a servlet request holds beyond that is not kept by the runner and is refused.
 */
final class Upload extends MultiPartRequest implements HttpServletRequest {

	private final Map<String, File> files;
	private final Map<String, String> parameters;
	private final Map<String, Object> attributes = new HashMap<String, Object>();

	private Upload(Map<String, File> files, Map<String, String> parameters) {
		this.files = files;
		this.parameters = parameters;
	}

	/** Webwork's multipart request over the files and parameters. */
	static MultiPartRequestWrapper request(Map<String, File> files, Map<String, String> parameters) throws java.io.IOException {
		return new MultiPartRequestWrapper(new Upload(files, parameters), null, Integer.valueOf(0));
	}

	private UnsupportedOperationException none() {
		return new UnsupportedOperationException("the runner's upload request holds files, parameters and attributes only");
	}

	// ---- the upload

	public Enumeration<String> getFileNames() { return Collections.enumeration(files.keySet()); }
	public String getFilesystemName(String name) { return files.containsKey(name) ? files.get(name).getName() : null; }
	/**
	 * The uploaded files' content types are not kept, so this throws, where webwork's multipart
	 * request gives the type the browser sent for that file or null.
	 */
	public String getContentType(String name) { throw none(); }
	public File getFile(String name) { return files.get(name); }
	public Enumeration<String> getParameterNames() { return Collections.enumeration(parameters.keySet()); }
	public String getParameter(String name) { return parameters.get(name); }
	/**
	 * Each parameter holds exactly one value here, so the array never has more than one entry,
	 * where a browser's request can repeat a field and give several.
	 */
	public String[] getParameterValues(String name) { return parameters.containsKey(name) ? new String[] { parameters.get(name) } : null; }
	/**
	 * Throws, where an HttpServletRequest gives every parameter name with all its values.
	 */
	public Map<String, String[]> getParameterMap() { throw none(); }
	public Object getAttribute(String name) { return attributes.get(name); }
	public Enumeration<String> getAttributeNames() { return Collections.enumeration(attributes.keySet()); }
	public void setAttribute(String name, Object value) { attributes.put(name, value); }
	public void removeAttribute(String name) { attributes.remove(name); }

	// ---- the rest of a servlet request

	public String getAuthType() { throw none(); }
	public Cookie[] getCookies() { throw none(); }
	public long getDateHeader(String name) { throw none(); }
	public String getHeader(String name) { throw none(); }
	public Enumeration<String> getHeaders(String name) { throw none(); }
	public Enumeration<String> getHeaderNames() { throw none(); }
	public int getIntHeader(String name) { throw none(); }
	public String getMethod() { throw none(); }
	public String getPathInfo() { throw none(); }
	public String getPathTranslated() { throw none(); }
	public String getContextPath() { throw none(); }
	public String getQueryString() { throw none(); }
	public String getRemoteUser() { throw none(); }
	public boolean isUserInRole(String role) { throw none(); }
	public Principal getUserPrincipal() { throw none(); }
	public String getRequestedSessionId() { throw none(); }
	public String getRequestURI() { throw none(); }
	public StringBuffer getRequestURL() { throw none(); }
	public String getServletPath() { throw none(); }
	public HttpSession getSession(boolean create) { throw none(); }
	public HttpSession getSession() { throw none(); }
	public String changeSessionId() { throw none(); }
	public boolean isRequestedSessionIdValid() { throw none(); }
	public boolean isRequestedSessionIdFromCookie() { throw none(); }
	public boolean isRequestedSessionIdFromURL() { throw none(); }
	@Deprecated public boolean isRequestedSessionIdFromUrl() { throw none(); }
	public boolean authenticate(HttpServletResponse response) { throw none(); }
	public void login(String user, String password) { throw none(); }
	public void logout() { throw none(); }
	public Collection<Part> getParts() { throw none(); }
	public Part getPart(String name) { throw none(); }
	public <T extends HttpUpgradeHandler> T upgrade(Class<T> handler) { throw none(); }
	public String getCharacterEncoding() { throw none(); }
	public void setCharacterEncoding(String encoding) { throw none(); }
	public int getContentLength() { throw none(); }
	public long getContentLengthLong() { throw none(); }
	public String getContentType() { throw none(); }
	public ServletInputStream getInputStream() { throw none(); }
	public String getProtocol() { throw none(); }
	public String getScheme() { throw none(); }
	public String getServerName() { throw none(); }
	public int getServerPort() { throw none(); }
	public BufferedReader getReader() { throw none(); }
	public String getRemoteAddr() { throw none(); }
	public String getRemoteHost() { throw none(); }
	public Locale getLocale() { throw none(); }
	public Enumeration<Locale> getLocales() { throw none(); }
	public boolean isSecure() { throw none(); }
	public RequestDispatcher getRequestDispatcher(String path) { throw none(); }
	@Deprecated public String getRealPath(String path) { throw none(); }
	public int getRemotePort() { throw none(); }
	public String getLocalName() { throw none(); }
	public String getLocalAddr() { throw none(); }
	public int getLocalPort() { throw none(); }
	public ServletContext getServletContext() { throw none(); }
	public AsyncContext startAsync() { throw none(); }
	public AsyncContext startAsync(ServletRequest request, ServletResponse response) { throw none(); }
	public boolean isAsyncStarted() { throw none(); }
	public boolean isAsyncSupported() { throw none(); }
	public AsyncContext getAsyncContext() { throw none(); }
	public DispatcherType getDispatcherType() { throw none(); }
}
