/*
 * Reads and writes bean properties through Commons BeanUtils and calls public methods by
 * reflection. It returns null or does nothing whenever the target is null, the name is blank, or
 * any exception occurs.
 */
package com.evbeno.jira.plugin.emailissue.util;

import java.lang.reflect.Method;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.StringUtils;

public class ReflectionUtil {
	
	public static String getStringProperty(Object object, String propertyName) {
		if (object == null || StringUtils.isBlank(propertyName)) return null;
		try {
			// Property names may be nested paths such as "a.b"; a value of another type fails the
			// cast and yields null.
			String value = (String) PropertyUtils.getNestedProperty(object, propertyName);
			return value;
		}
		catch (Exception e) {
			return null;
		}
	}
	
	public static Long getLong(Object object, String propertyName) {
		if (object == null || StringUtils.isBlank(propertyName)) return null;
		try {
			Long value = (Long) PropertyUtils.getNestedProperty(object, propertyName);
			return value;
		}
		catch (Exception e) {
			return null;
		}		
	}
	
	public static void setLong(Object bean, String propertyName, Long value) {
		if (bean == null || StringUtils.isBlank(propertyName)) return;
		try {
			// Failures such as a missing setter or a wrong type are dropped silently, so callers
			// cannot tell whether the value was set.
			PropertyUtils.setProperty(bean, propertyName, value);
		}
		catch (Exception e) {
		}
	}

	public static void setString(Object bean, String propertyName, String value) {
		if (bean == null || StringUtils.isBlank(propertyName)) return;
		try {
			PropertyUtils.setProperty(bean, propertyName, value);
		}
		catch (Exception e) {
		}
	}
	
	// Calls object method of given name, parameter types must match paramTypes
	// returns result
	public static Object callMethod(Object object, String method, Class[] paramTypes, Object... params) {
		if (object == null || StringUtils.isBlank(method)) return null;
		try {
			// getMethod finds public methods, including inherited ones, with exactly these
			// parameter types.
			Method m = object.getClass().getMethod(method, paramTypes);
			return m.invoke(object, params);
		}
		catch (Exception e) {
			return null;
		}
	}
	
}
