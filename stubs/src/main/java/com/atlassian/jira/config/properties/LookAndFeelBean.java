/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.config.properties;

/**
 * The host's look and feel: the logo and the colours its pages use. Each value is read from the
 * {@link ApplicationProperties} it was made with, under the key named next to its getter; null
 * when that setting is absent.
 */
public class LookAndFeelBean {

	public static final String LOGO_URL = "jira.lf.logo.url";
	public static final String TOP_BACKGROUND_COLOUR = "jira.lf.top.background.colour";
	public static final String TOP_TEXT_COLOUR = "jira.lf.top.text.colour";
	public static final String TOP_HIGHLIGHT_COLOUR = "jira.lf.top.highlight.colour";
	public static final String TOP_TEXT_HIGHLIGHT_COLOUR = "jira.lf.top.text.highlight.colour";
	public static final String TOP_SEPARATOR_BACKGROUND_COLOUR = "jira.lf.top.separator.background.colour";
	public static final String MENU_TEXT_COLOUR = "jira.lf.menu.text.colour";
	public static final String MENU_BACKGROUND_COLOUR = "jira.lf.menu.background.colour";
	public static final String MENU_SEPARATOR_COLOUR = "jira.lf.menu.separator.colour";
	public static final String TEXT_HEADING_COLOUR = "jira.lf.text.heading.colour";
	public static final String TEXT_LINK_COLOUR = "jira.lf.text.link.colour";
	public static final String TEXT_ACTIVE_LINK_COLOUR = "jira.lf.text.active.link.colour";

	private final ApplicationProperties applicationProperties;

	protected LookAndFeelBean(ApplicationProperties applicationProperties) {
		this.applicationProperties = applicationProperties;
	}

	public static LookAndFeelBean getInstance(ApplicationProperties applicationProperties) {
		return new LookAndFeelBean(applicationProperties);
	}

	private String get(String key) {
		return applicationProperties == null ? null : applicationProperties.getString(key);
	}

	public String getLogoUrl() {
		return get(LOGO_URL);
	}

	public String getTopBackgroundColour() {
		return get(TOP_BACKGROUND_COLOUR);
	}

	public String getTopTxtColour() {
		return get(TOP_TEXT_COLOUR);
	}

	public String getTopHighlightColor() {
		return get(TOP_HIGHLIGHT_COLOUR);
	}

	public String getTopTextHighlightColor() {
		return get(TOP_TEXT_HIGHLIGHT_COLOUR);
	}

	public String getTopSeparatorBackgroundColor() {
		return get(TOP_SEPARATOR_BACKGROUND_COLOUR);
	}

	public String getMenuTxtColour() {
		return get(MENU_TEXT_COLOUR);
	}

	public String getMenuBackgroundColour() {
		return get(MENU_BACKGROUND_COLOUR);
	}

	public String getMenuSeparatorColour() {
		return get(MENU_SEPARATOR_COLOUR);
	}

	public String getTextHeadingColour() {
		return get(TEXT_HEADING_COLOUR);
	}

	public String getTextLinkColour() {
		return get(TEXT_LINK_COLOUR);
	}

	public String getTextActiveLinkColour() {
		return get(TEXT_ACTIVE_LINK_COLOUR);
	}
}
