/*
 * Builds recipient labels in HTML, making each user an avatar profile link and each plain address
 * escaped text. Every entry goes into the comma-separated full label. Only the first five also go
 * into the short label, which is returned only once there are more than five entries.
 */
package com.evbeno.jira.plugin.emailissue.audit;

import com.atlassian.jira.user.ApplicationUser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;

import org.apache.commons.lang.StringEscapeUtils;

public class RecipientDisplay {
	private int    size = 0;
    private StringBuilder shortLabel = new StringBuilder();
    private StringBuilder fullLabel = new StringBuilder();

    /**
     * {0} is the user name used in rel and {4} the URL-encoded user name used in the profile link; {3} is the base URL.
     */
    private static final String AVATAR_URL_PATTERN = "<a class=\"user-hover user-avatar\" rel=\"{0}\" style=\"padding: 2px 0 2px 29px; background-image:url({1});\" href=\"{3}/secure/ViewProfile.jspa?name={4}\">{2}</a>";

	public void addEmailAddress(String emaiAddress) {
		addElement( StringEscapeUtils.escapeHtml( emaiAddress ) );
	}

	public void addUser(ApplicationUser user, String avatarUrl, String baseUrl) {
		String avatarLink = MessageFormat.format(AVATAR_URL_PATTERN,
				StringEscapeUtils.escapeHtml( user.getName() ),
				StringEscapeUtils.escapeHtml( avatarUrl ),
				StringEscapeUtils.escapeHtml( user.getDisplayName() ),
				baseUrl,
				encodeQueryValue( user.getName() ));
		addElement( avatarLink );
	}

	/**
	 * UTF-8 is a charset every Java platform must support, so the checked exception is rethrown
	 * unchecked rather than declared.
	 */
	private static String encodeQueryValue(String value) {
		try {
			return URLEncoder.encode( value, "UTF-8" );
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException( e );
		}
	}

	/**
	 * Example: after seven additions size is 7, shortLabel holds the first five tokens and
	 * fullLabel all seven, so getShortLabel returns the five; with five or fewer it returns null.
	 */
	protected void addElement( String token ) {
		if( size < 5 ) {
			if( shortLabel.length() > 0 )
				shortLabel.append(", ");
			shortLabel.append( token );
		}
        if (fullLabel.length() > 0) {
            fullLabel.append(", ");
        }
        fullLabel.append( token );
        size++;
	}

	public int getSize() {
		return size;
	}

	public String getShortLabel() {
		return size < 6? null: shortLabel.toString();
	}

	public String getFullLabel() {
		return fullLabel.toString();
	}
}
