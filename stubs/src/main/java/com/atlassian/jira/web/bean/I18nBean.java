/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.web.bean;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.preferences.UserPreferencesManager;
import com.atlassian.jira.util.I18nHelper;

import java.util.Locale;

import org.apache.commons.lang.LocaleUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Texts of a locale: hands on to the host's I18nHelper of that locale (from its
 * I18nHelper.BeanFactory). Without a locale the JVM's default locale is used; for a user, the
 * locale of the user's "jira.user.locale" preference ("de", "en_US"), else the default.
 */
public class I18nBean implements I18nHelper {
	/** The user preference holding the user's locale, e.g. "en_US". */
	public static final String USER_LOCALE_PREFERENCE = "jira.user.locale";

	private final I18nHelper delegate;

	public I18nBean() {
		this(Locale.getDefault());
	}

	public I18nBean(ApplicationUser user) {
		this(localeOf(user));
	}

	public I18nBean(Locale locale) {
		this.delegate = ComponentAccessor.getComponent(I18nHelper.BeanFactory.class)
				.getInstance(locale == null ? Locale.getDefault() : locale);
	}

	private static Locale localeOf(ApplicationUser user) {
		if (user == null) {
			return Locale.getDefault();
		}
		String value = ComponentAccessor.getComponent(UserPreferencesManager.class).getExtendedPreferences(user)
				.getString(USER_LOCALE_PREFERENCE);
		if (StringUtils.isBlank(value)) {
			return Locale.getDefault();
		}
		try {
			return LocaleUtils.toLocale(value.trim());
		} catch (IllegalArgumentException e) {
			return Locale.getDefault();
		}
	}

	@Override
	public Locale getLocale() {
		return delegate.getLocale();
	}

	@Override
	public String getText(String key) {
		return delegate.getText(key);
	}

	@Override
	public String getText(String key, Object... parameters) {
		return delegate.getText(key, parameters);
	}
}
