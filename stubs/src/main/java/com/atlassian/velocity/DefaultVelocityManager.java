/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.velocity;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/**
 * Hands on to Apache Velocity 1.7: one engine per manager, made on first use, that loads
 * templates (#parse, #include) from the class path in UTF-8 and logs through log4j.
 */
public class DefaultVelocityManager implements VelocityManager {

	private VelocityEngine engine;

	public DefaultVelocityManager() {
	}

	@Override
	public String getEncodedBodyForContent(String content, String baseurl, Map<String, Object> contextParameters) {
		if (content == null) {
			return null;
		}
		Map<String, Object> params = new HashMap<String, Object>();
		if (contextParameters != null) {
			params.putAll(contextParameters);
		}
		if (baseurl != null && !params.containsKey("baseurl")) {
			params.put("baseurl", baseurl);
		}
		StringWriter out = new StringWriter();
		getEngine().evaluate(new VelocityContext(params), out, getClass().getName(), content);
		return out.toString();
	}

	private synchronized VelocityEngine getEngine() {
		if (engine == null) {
			Properties props = new Properties();
			props.setProperty("resource.loader", "class");
			props.setProperty("class.resource.loader.class",
					"org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
			props.setProperty("input.encoding", "UTF-8");
			props.setProperty("output.encoding", "UTF-8");
			props.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.Log4JLogChute");
			props.setProperty("runtime.log.logsystem.log4j.logger", "velocity");
			VelocityEngine newEngine = new VelocityEngine();
			newEngine.init(props);
			engine = newEngine;
		}
		return engine;
	}
}
