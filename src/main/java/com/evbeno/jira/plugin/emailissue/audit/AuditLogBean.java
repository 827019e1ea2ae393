/*
 * Wraps one stored audit log entry of a sent email into display-ready values for a view. The base
 * constructor works everything out from the entry: a translated action label, the sender's small
 * avatar URL, HTML recipient displays for to, cc, bcc and from, the body, option flags and the
 * referenced template. The issue constructor runs it first. When given a live issue, it replaces
 * the stored key and summary with the issue's own and turns the comma-separated attachment names
 * into HTML links. Most getters return these precomputed values, while timestamp and sender user
 * name are worked out on each call.
 */
package com.evbeno.jira.plugin.emailissue.audit;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.ApplicationUsers;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.sal.api.ApplicationProperties;
import com.evbeno.jira.plugin.emailissue.action.AttachmentComparator;
import com.evbeno.jira.plugin.emailissue.action.UserResolver;
import com.evbeno.jira.plugin.emailissue.entity.AuditLogEntry;
import com.evbeno.jira.plugin.emailissue.entity.Template;
import com.evbeno.jira.plugin.emailissue.entity.TemplateDao;
import com.evbeno.jira.plugin.emailissue.util.StringUtil;

import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class AuditLogBean {
    private final AuditLogEntry         auditLogEntry;
    private final DateTimeFormatter     dateTimeFormatter;
    private final I18nHelper            i18nHelper;
    private final AvatarService         avatarService;
    private final ApplicationProperties applicationProperties;

    private String                      userAvatarUrl;
    private String                      actionLabel;

    private final UserResolver          userResolver;
    private final RecipientDisplay      to;
	private final RecipientDisplay      cc;
	private final RecipientDisplay      bcc;
	private final RecipientDisplay      from;
    private final String 				emailSubject;
	private final String 				emailBody;
	private final String 				attachments;
	/**
	 * Set only by the issue constructor when the entry lists attachments; otherwise it stays null.
	 */
	private String 						attachmentLinks;

	/**
	 * These start as the entry's stored values and are overwritten with the live issue's key and
	 * summary when an issue is supplied.
	 */
	private String issueKey;
	private String issueSummary;

	/**
	 * addComments, addToWatcher and replyToMe are only ever Boolean.TRUE or null, so a view can
	 * test for presence; mailAsMe starts the same way, but setMailAsMe can set any value.
	 */
	private Boolean	addComments;
	private Boolean	addToWatcher;
	private Boolean	replyToMe;
	private Boolean mailAsMe;
	private String	source;
	private Template template;

    public AuditLogBean( Issue issue,
    					 AuditLogEntry auditLogEntry,
			             DateTimeFormatter dateTimeFormatter,
			             I18nHelper i18nHelper,
			             AvatarService avatarService,
			             UserResolver userResolver,
			             ApplicationProperties applicationProperties,
			             TemplateDao templateDao) {
    	// The base constructor runs first, so the fields it fills, attachments included, are ready
    	// before the issue-specific values below.
    	this( auditLogEntry, dateTimeFormatter, i18nHelper, avatarService, userResolver, applicationProperties, templateDao );
    	if( issue != null ) {
    		issueKey 		= issue.getKey();
    		issueSummary 	= issue.getSummary();
    		// Links are built only when the entry recorded attachment names; the local list
    		// shadows the field, hence this.attachments in the loop.
    		if( StringUtils.isNotBlank( attachments )) {
    			List<Attachment> attachments = new ArrayList<Attachment>( issue.getAttachments() );
    			// Sorting with AttachmentComparator decides which attachment findAttachment
    			// returns when several share a name, ignoring case.
    			Collections.sort( attachments, new AttachmentComparator());
    			StringBuilder attachmentLinks = new StringBuilder();
    			for( String attachmentName : this.attachments.split(",")) {
    				final Attachment a = findAttachment( attachments, attachmentName.trim() );
    				if( a != null ) {
    					// The id is passed as a String because MessageFormat would format a number
    					// with locale grouping, e.g. 12345 as "12,345", which would break the URL.
    					String link = MessageFormat.format( ATTACHMENT_LINK, this.applicationProperties.getBaseUrl(), a.getId().toString(), StringEscapeUtils.escapeHtml( a.getFilename() ));
    					if( attachmentLinks.length() > 0 ) attachmentLinks.append( ", ");
    					attachmentLinks.append( link );
    				} else {
    					if( attachmentLinks.length() > 0 ) attachmentLinks.append( ", ");
    					attachmentLinks.append( StringEscapeUtils.escapeHtml( attachmentName ) );
    				}
    			}
    			this.attachmentLinks = attachmentLinks.toString();
    		}
    	}
    }

	/**
	 * Linear, case-insensitive filename match that returns the first hit in list order, or null.
	 */
	private Attachment findAttachment( List<Attachment> attachments, String attachmentName ) {
    	for( Attachment attachment : attachments ) {
    		if( attachment.getFilename().equalsIgnoreCase( attachmentName ))
    			return attachment;
    	}
    	return null;
    }

    public AuditLogBean( AuditLogEntry auditLogEntry,
                         DateTimeFormatter dateTimeFormatter,
                         I18nHelper i18nHelper,
                         AvatarService avatarService,
                         UserResolver userResolver,
                         ApplicationProperties applicationProperties,
                         TemplateDao templateDao) {
    	this.applicationProperties 	= applicationProperties;
        this.auditLogEntry 			= auditLogEntry;
        this.dateTimeFormatter 		= dateTimeFormatter;
        this.avatarService 			= avatarService;
        this.i18nHelper 			= i18nHelper;
        this.userResolver 			= userResolver;
        // Falls back to the literal "unknown" when the entry has no type; otherwise translates the
        // type's label key.
        actionLabel         		= this.auditLogEntry.getType() == null ? "unknown": this.i18nHelper.getText(this.auditLogEntry.getType().getLabelKey());
        // Looks up the sender by key and takes the small avatar URL, keeping null when the service
        // returns none.
        URI avatar          		= avatarService.getAvatarUrlNoPermCheck(ApplicationUsers.byKey(this.auditLogEntry.getSenderKey()), Avatar.Size.SMALL);
        userAvatarUrl       		= (avatar == null) ? null : avatar.toString();
        to                  		= buildUserAndEmailDisplay( this.auditLogEntry.getRecipients());
        cc                  		= buildUserAndEmailDisplay( this.auditLogEntry.getCc());
        bcc                  		= buildUserAndEmailDisplay( this.auditLogEntry.getBcc());
        from                  		= buildUserAndEmailDisplay( this.auditLogEntry.getFrom());
        // Only the result of StringUtil.removeScripts is kept, so getEmailBody returns that
        // processed text rather than the stored body.
        emailBody					= StringUtil.removeScripts(this.auditLogEntry.getEmailBody() );
        emailSubject				= this.auditLogEntry.getEmailSubject();
        attachments					= this.auditLogEntry.getAttachments();
        issueKey					= auditLogEntry.getIssueKey();
        issueSummary				= auditLogEntry.getIssueSummary();
        if( auditLogEntry.isAddComments())
        	addComments = Boolean.TRUE;
        if( auditLogEntry.isReplyToMe())
        	replyToMe = Boolean.TRUE;
        if( auditLogEntry.isAddToWatchers())
        	addToWatcher = Boolean.TRUE;
        if( auditLogEntry.isMailAsMe())
        	mailAsMe = Boolean.TRUE;
        source = auditLogEntry.getSource();
        // The template is loaded only when an id is stored; otherwise getTemplate returns null.
        if( auditLogEntry.getTemplateId() != null ) {
        	template = templateDao.getById( new Long( auditLogEntry.getTemplateId().intValue()));
        }
    }

    /**
     * {0} is the base URL, {1} the attachment id used in both path segments, and {2} the escaped
     * file name, also used as link text.
     */
    private static final String ATTACHMENT_LINK   = "<a href=\"{0}/secure/attachment/{1}/{1}_{2}\">{2}</a>";

	public Boolean getAddComments() {
		return addComments;
	}

	public Boolean getAddToWatcher() {
		return addToWatcher;
	}

	public Boolean getReplyToMe() {
		return replyToMe;
	}

	/**
	 * True when any of comments, reply-to-me or add-watcher is set, null otherwise; mailAsMe does
	 * not count.
	 */
	public Boolean getOptions() {
		Boolean options = null;
		if( addComments != null || replyToMe != null || addToWatcher != null )
			options = Boolean.TRUE;
		return options;
	}

	public RecipientDisplay getTo() {
		return to;
	}

	public RecipientDisplay getCc() {
		return cc;
	}

	public RecipientDisplay getBcc() {
		return bcc;
	}

	/**
	 * Returns the complete HTML label of the sender display, or null when the entry stored no from
	 * value.
	 */
	public String getFrom() {
		return from == null ? null : from.getFullLabel();
	}

	public String getFromName() {
		return auditLogEntry.getFromName();
	}

	public String getEmailSubject() {
		return emailSubject;
	}

	public String getEmailBody() {
		return emailBody;
	}

	public String getAttachments() {
		return attachments ;
	}

	public AuditLogEntry getAuditLogEntry() {
		return auditLogEntry;
	}

	public String getUserAvatarUrl() {
		return userAvatarUrl;
	}

	public String getActionLabel() {
		return actionLabel;
	}

	public I18nHelper getI18n() {
		return i18nHelper;
	}

	/**
	 * Formatted from the stored send timestamp on each call.
	 */
	public String getTimestamp() {
		return dateTimeFormatter.format( auditLogEntry.getSendTimeStamp());
	}

	public int getID() {
		return auditLogEntry.getID();
	}

	/**
	 * Resolves the sender key to a username on each call; returns null for a blank key or when no
	 * user is found.
	 */
	public String getSenderUserName() {
		if( StringUtils.isBlank( auditLogEntry.getSenderKey() ))
			return null;
		final ApplicationUser appUser = ApplicationUsers.byKey(auditLogEntry.getSenderKey());
		return appUser == null ? null: appUser.getUsername();
	}

	public String getSenderKey() {
		return auditLogEntry.getSenderKey();
	}

	public String getSenderName() {
		return auditLogEntry.getSenderName();
	}

	public String getIssueKey() {
		return issueKey;
	}

	public String getIssueSummary() {
		return issueSummary;
	}

	public Long getIssueId() {
		return auditLogEntry.getIssueId();
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

    private RecipientDisplay buildUserAndEmailDisplay( String emailAddresses ) {
    	final String baseUrl = applicationProperties.getBaseUrl();
    	if( StringUtils.isBlank( emailAddresses ))
    		return null;
    	RecipientDisplay result = new RecipientDisplay();
        StringBuilder formatted = new StringBuilder();
        String[] emailTokens = emailAddresses.split(",");
        for( int i = 0; i < emailTokens.length; i++ ) {
        	String email = emailTokens[i];
	        if (formatted.length() > 0) {
	            formatted.append(", ");
	        }
	        final ApplicationUser user = userResolver.getFirstUserForEmailAddress(email);
	        if (user != null) {
	            URI    avatar    = avatarService.getAvatarUrlNoPermCheck(user, Avatar.Size.SMALL);
	            String avatarUrl = (avatar == null) ? null : avatar.toString();
	            result.addUser(user, avatarUrl, baseUrl);
	        } else {
	            result.addEmailAddress(email);
	        }
	    }
        return result;
    }

	public Boolean getMailAsMe() {
		return mailAsMe;
	}

	public void setMailAsMe(Boolean mailAsMe) {
		this.mailAsMe = mailAsMe;
	}

	public Template getTemplate() {
		return template;
	}

	public String getAttachmentLinks() {
		return attachmentLinks;
	}
}
