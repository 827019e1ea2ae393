/*
 * Extends Jira's mail attachments manager so that the image URLs in issue emails depend on the
 * email definition's source. For a preview, a relative image path is made absolute through the
 * inherited getAbsoluteUrl instead of going through the superclass. getExternalImageUrl applies
 * the same rule whatever the source is. The definition is fixed at construction, so each instance
 * serves one email definition.
 */
package com.evbeno.jira.plugin.emailissue.template;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarManager;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.avatar.AvatarTranscoder;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.mail.util.MailAttachmentsManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.evbeno.jira.plugin.emailissue.action.EmailDefinition;
import com.evbeno.jira.plugin.emailissue.action.EmailSource;

import java.net.URI;
import java.net.URISyntaxException;

public class MailAttachmentsManagerImpl extends com.atlassian.jira.mail.util.MailAttachmentsManagerImpl implements MailAttachmentsManager {

	@SuppressWarnings("unused")
	private final ApplicationProperties applicationProperties;
	private final AvatarService avatarService;
	private final UserManager userManager;
	private final EmailDefinition def; 
	
	public MailAttachmentsManagerImpl(
			ApplicationProperties applicationProperties,
			AvatarService avatarService, 
			UserManager userManager,
			AvatarManager avatarManager,
			EmailDefinition def
			) {
		// The avatar transcoder is not a constructor parameter, so it is fetched from
		// ComponentAccessor and handed to the superclass.
		super(
				avatarService,
				ComponentAccessor.getComponentOfType(AvatarTranscoder.class),
				userManager, avatarManager, applicationProperties
				);
		this.applicationProperties = applicationProperties;
		this.avatarService = avatarService;
		this.userManager = userManager;
		this.def = def;
	}

	public String getAvatarUrl(String username) {
		ApplicationUser user = userManager.getUserByName(username);
		// Uses the lookup that skips the permission check and asks for the SMALL size; the
		// resulting URI is returned as a string.
		URI avatarUri = avatarService.getAvatarUrlNoPermCheck(user,
				Avatar.Size.SMALL);
		return avatarUri.toString();
	}
	
	@Override
	public String getImageUrl(String path) {
		// Only previews take this branch; any other source defers to the superclass.
		if ( def.getSource() == EmailSource.PREVIEW ) {
			try {
				URI uri = new URI(path);
				return uri.isAbsolute() ? path : getAbsoluteUrl(path);
			} catch (URISyntaxException e) {
				return path;
			}
		}
		return super.getImageUrl(path);
	}
	
	public String getExternalImageUrl(String path) {
        // Applies the same conversion as the preview branch of getImageUrl, but whatever the email
        // source is.
        try
        {
            final URI uri = new URI(path);
            return uri.isAbsolute() ? path : getAbsoluteUrl(path) ;
        }
        catch (URISyntaxException e)
        {
            return path;
        }
	}
	
}
