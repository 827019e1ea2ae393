/*
 * Per-email sending options that can be filled from the stored Configuration, from a property map,
 * or from a comma-separated key=value string, and turned back into that string by toString. The
 * map and string constructors set fields by bean property name through PropertyUtils, so keys must
 * match the accessor names. Unknown keys and values of the wrong type are silently skipped. JAXB
 * field access lets an instance be marshalled as XML.
 */
package com.evbeno.jira.plugin.emailissue.action;

import com.evbeno.jira.plugin.emailissue.entity.Configuration;

import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.StringUtils;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class EmailOptions {

	private static final String DEFAULT_EMAIL_FORMAT = EmailDefinition.FORMAT_HTML;

	private boolean addToWatchers;

	private boolean replyToMe;

	private boolean mailAsMe;
	
	private boolean addComments;

	private boolean bypassComment;

	private boolean suppressCommentEvent;
	
	private boolean ignoreMyChanges;
	
	/**
	 * May be null or empty; readers go through getEmailFormat, which substitutes html.
	 */
	private String emailFormat;

	private String commentVisibility;
	
	private boolean richHtml;
	
	public EmailOptions() {
	}

	/**
	 * An integer flag counts as true only when it is exactly 1. ignoreMyChanges and richHtml are
	 * not read from the configuration and stay false.
	 */
	public EmailOptions(Configuration globalParameters) {
		
		this.addToWatchers = globalParameters.getAddToWatchers() == 1;
		this.replyToMe = globalParameters.getReplyToMe() == 1;
		this.mailAsMe = globalParameters.getMailAsMe() == 1;
		this.addComments = globalParameters.getAddComments() == 1;
		this.bypassComment = globalParameters.getBypassComment() == 1;
		this.suppressCommentEvent = globalParameters.getSuppressCommentEvent() == 1;
		this.emailFormat = globalParameters.getEmailFormat();
		this.commentVisibility = globalParameters.getCommentVisibility();
		
	}
	
	/**
	 * Only keys named in Option are read. A value equal to true or false, in any case, becomes a
	 * Boolean; anything else is passed as a String, so non-boolean text for a boolean property
	 * fails inside PropertyUtils and that key is skipped.
	 */
	public EmailOptions(Map<String, String> properties) {
		for (Option option : Option.values()) {
			String attValue = properties.get(option.getAttributeName());
			try {
				if (attValue != null) {
					PropertyUtils.setSimpleProperty(this, option.getAttributeName(), isBoolean(attValue) ? Boolean.valueOf(attValue) : attValue);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Null gives false, because equalsIgnoreCase(null) is false.
	 */
	private boolean isBoolean(String attValue) {
		return Boolean.TRUE.toString().equalsIgnoreCase(attValue) || Boolean.FALSE.toString().equalsIgnoreCase(attValue);
	}

	/**
	 * Example: "mailAsMe=TRUE, emailFormat = text" sets mailAsMe to true and emailFormat to "text"
	 * after trimming. For "a=b=c" only "b" is used. A token without '=' yields a null value, which
	 * a boolean property cannot take, so that key is skipped. Unlike the map constructor, any bean
	 * property can be named here, including richHtml.
	 */
	public EmailOptions(String options) {
		if (StringUtils.isNotEmpty(options)) {
			String[] tokens = options.split(",");
			for (String token : tokens) {
				if (StringUtils.isNotEmpty(token)) {
					String[] parts = token.split("=");
					String key = parts[0] != null ? parts[0].trim() : null;
					String value = parts.length > 1 && parts[1] != null ? parts[1].trim() : null;
					if (StringUtils.isNotEmpty(key)) {
						try {
							PropertyUtils.setSimpleProperty(this, key, isBoolean(value) ? Boolean.valueOf(value) : value);
						} catch (Exception e) {
						}
					}
				}
			}
		}
	}

	public boolean isAddToWatchers() {
		return addToWatchers;
	}

	public void setAddToWatchers(boolean addToWatchers) {
		this.addToWatchers = addToWatchers;
	}

	public boolean isReplyToMe() {
		return replyToMe;
	}

	public void setReplyToMe(boolean replyToMe) {
		this.replyToMe = replyToMe;
	}

	public boolean isAddComments() {
		return addComments;
	}

	public void setAddComments(boolean addComments) {
		this.addComments = addComments;
	}

	public boolean isBypassComment() {
		return bypassComment;
	}

	public void setBypassComment(boolean bypassComment) {
		this.bypassComment = bypassComment;
	}

	public boolean isSuppressCommentEvent() {
		return suppressCommentEvent;
	}

	public void setSuppressCommentEvent(boolean suppressCommentEvent) {
		this.suppressCommentEvent = suppressCommentEvent;
	}

	/**
	 * A null or empty format reads as html, so toString never writes an empty format.
	 */
	public String getEmailFormat() {
		return StringUtils.isEmpty(emailFormat) ? DEFAULT_EMAIL_FORMAT : emailFormat;
	}

	public void setEmailFormat(String emailFormat) {
		this.emailFormat = emailFormat;
	}

	public String getCommentVisibility() {
		return commentVisibility;
	}

	public void setCommentVisibility(String commentVisibility) {
		this.commentVisibility = commentVisibility;
	}

	public boolean isMailAsMe() {
		return mailAsMe;
	}

	public void setMailAsMe(boolean mailAsMe) {
		this.mailAsMe = mailAsMe;
	}
	
	public boolean isIgnoreMyChanges() {
		return ignoreMyChanges;
	}

	public void setIgnoreMyChanges(boolean ignoreMyChanges) {
		this.ignoreMyChanges = ignoreMyChanges;
	}

	/**
	 * The attribute names serve as bean property names for PropertyUtils and as the keys of both
	 * the map constructor and the toString output. Renaming a field or accessor without updating
	 * this list breaks all three.
	 */
	public enum Option {

		ADD_2_WATCHERS("addToWatchers"), MAIL_AS_ME("mailAsMe"), REPLY_TO_ME("replyToMe"), FORMAT("emailFormat"), ADD_COMMENTS("addComments"), COMMENT_VISIBILITY("commentVisibility"), BYPASS_COMMENT("bypassComment"), SURPRESS_COMMENT("suppressCommentEvent"), IGNORE_MY_CHANGES("ignoreMyChanges");
		private String attribute;

		private Option(String name) {
			attribute = name;
		}

		public String getAttributeName() {
			return attribute;
		}
	}

	/**
	 * Walks Option in declaration order and joins name=value pairs with commas, for example
	 * addToWatchers=false,mailAsMe=true,replyToMe=false,emailFormat=html,... commentVisibility is
	 * left out while it is null, and richHtml is never written. The String constructor can parse
	 * the result back.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		for (Option o : Option.values()) {
			try {
				Object value = PropertyUtils.getSimpleProperty(this, o.getAttributeName());
				if (value != null) {
					if (sb.length() > 0) {
						sb.append(",");
					}
					sb.append(o.getAttributeName()).append("=").append(value);
				}
			} catch (Exception e) {
			}
		}
		return sb.toString();

	}

	public boolean isRichHtml() {
		return richHtml;
	}

	public void setRichHtml(boolean richHtml) {
		this.richHtml = richHtml;
	}

}
