package com.evbeno.jira.plugin.emailissue.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Keeps user options in one cookie as key=value pairs joined by "&", with the whole string
 * URL-encoded.
 */
public class OptionsCookieHelper {
	
	// Separator for name/value pair within single cookie. Must not interfere with typical 
	// Cookie char set, names and values are encoded using UTF-8 
	private static final String COOKIE_VALUE_SIGN = "=";
	// Separator for pairs within single cookie
	private static final String COOKIE_VALUE_SEP = "&";
	
	// Cookie name
	private static final String COOKIE_NAME = "JIRAEmailThisIssue";
	// Cookie comment
	private static final String COOKIE_CMT = "Stores last specified user options for JIRA plugin Email This Issue";
	
	private static transient Logger logger = Logger.getLogger(OptionsCookieHelper.class);
	/**
	 * Sets cookie
	 * @param values
	 * @param request
	 * @param response
	 */
	public void set(Map<String,String> values, HttpServletRequest request, HttpServletResponse response) {
		// The path limits the cookie to this one action, so the browser sends it nowhere else.
		Cookie cookie = getCookie(getCookieName(), getCookieValue(values), getCookieComment(), request);
		cookie.setMaxAge(getMaxAge());
		response.addCookie(cookie);
	}
	
	/**
	 * Deletes cookie
	 * @param request
	 * @param response
	 */
	public void delete(HttpServletRequest request, HttpServletResponse response) {
		// Max age 0 tells the browser to drop the cookie. It only replaces the stored one because
		// getCookie sets the same name and path as set does.
		Cookie cookie = getCookie(getCookieName(), "", "", request);
		cookie.setMaxAge(0);
		response.addCookie(cookie);
	}
	
	/**
	 * Gets cookie
	 * @param request
	 */
	public Map<String,String> get(HttpServletRequest request) {
		Map<String,String> cookieValue = null;

		// Loop through cookies until a matching cookie is found; the first one wins
		Cookie[] cookies = request.getCookies();
		// Stops at the first cookie with a matching name.
		for (int i = 0; cookies != null && cookieValue == null && i < cookies.length; i++)
		{
			if (getCookieName().equals(cookies[i].getName()))
			{
				cookieValue = getCookieValue(cookies[i]);
			}
		}

		// Null when no such cookie exists; an empty map when it exists but holds no pairs.
		return cookieValue;
	}
	
	/**
	 * Converts Map into encoded cookie value
	 * @param values
	 */
	protected String getCookieValue(Map<String,String> values) {
		StringBuffer sb = new StringBuffer();
		if (values != null) {
			Iterator<Map.Entry<String,String>> it = values.entrySet().iterator();
			
			while (it.hasNext()) {
				Map.Entry<String,String> value = it.next();
				
				// A null value is written as empty. Pairs follow the map's iteration order, e.g.
				// {a=1, b=x} encodes to "a%3D1%26b%3Dx". Values are also encoded on their own, so an
				// "&" or "=" inside one does not change how it splits on read; keys are not.
				String v = value.getValue() == null ? "" : value.getValue();
				try {
					v = URLEncoder.encode(v, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					logger.error(e.getMessage(), e);
				}
				sb.append(value.getKey()).append(COOKIE_VALUE_SIGN).append(v);
				if (it.hasNext()) sb.append(COOKIE_VALUE_SEP);
			}
			
		}
		String cookieValue = sb.toString();
		try {
			cookieValue = URLEncoder.encode(cookieValue, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error(e.getMessage(), e);
		}
		return cookieValue;
	}

	/**
	 * Parses encoded cookie, return values in Map
	 * @param cookie
	 */
	protected Map<String,String> getCookieValue(Cookie cookie) {
		Map<String,String> values = new HashMap<String, String>();
		if (cookie != null && StringUtils.isNotEmpty(cookie.getValue())) {
			String cookieValue = cookie.getValue();
			try {
				cookieValue = URLDecoder.decode(cookieValue, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				logger.error(e.getMessage(), e);
				return values;
			}
			// Each value is decoded a second time after the whole string, matching the encoding
			// applied to each value when written.
			String[] tokens = cookieValue.split(COOKIE_VALUE_SEP);
			for (int i=0; i<tokens.length; i++) {
				// Above 0 skips tokens with no "=" or an empty key; an empty value is kept.
				if (tokens[i].indexOf(COOKIE_VALUE_SIGN) > 0) {
					try {
						String key = tokens[i].substring(0, tokens[i].indexOf(COOKIE_VALUE_SIGN));
						String value = URLDecoder.decode(tokens[i].substring(tokens[i].indexOf(COOKIE_VALUE_SIGN) + 1), "UTF-8");
						values.put(key, value);
					} catch (UnsupportedEncodingException e) {
						logger.error(e.getMessage(), e);
					} catch (IllegalArgumentException e) {
						logger.warn("Cookie value is not correctly formatted: " + cookie.getValue());
					}
				}
				else {
					logger.warn("Cookie value is not correctly formatted: " + cookie.getValue());
				}
			}
		}
		return values;
	}
	
	
	protected Cookie getCookie(String name, String value, String comment, HttpServletRequest request) {
		Cookie cookie = new Cookie(name, value);
		cookie.setPath(request.getContextPath() + "/secure/com.evbeno.jira.plugin.emailissue.action.EmailThisIssue!view.jspa");
		cookie.setComment(comment);
		cookie.setSecure(false);
		cookie.setVersion(0);
		return cookie;
	}
	
	public String getCookieName() {
		return COOKIE_NAME;
	}
	
	public String getCookieComment() {
		return COOKIE_CMT;
	}
	
	public int getMaxAge() {
		// Seconds, so the cookie lasts as long as the browser keeps it.
		return Integer.MAX_VALUE;
	}
}
