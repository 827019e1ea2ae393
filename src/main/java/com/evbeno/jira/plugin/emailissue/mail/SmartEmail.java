package com.evbeno.jira.plugin.emailissue.mail;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.mail.Email;
import com.atlassian.jira.util.AttachmentUtils;
import com.atlassian.mail.MailThreader;
import com.atlassian.mail.queue.SingleMailQueueItem;
import com.atlassian.sal.api.ApplicationProperties;
import com.github.amr.mimetypes.MimeType;
import com.github.amr.mimetypes.MimeTypes;
import com.evbeno.jira.plugin.emailissue.attachment.AttachmentContentProvider;
import com.evbeno.jira.plugin.emailissue.entity.Configuration;
import com.evbeno.jira.plugin.emailissue.template.ImageURIResolver;
import com.evbeno.jira.plugin.emailissue.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.MessageFormat;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Email that carries issue attachments either as plain attachments or as inline parts, rewriting
 * image links in the body to cid: references.
 */
public class SmartEmail extends Email {
	private static transient Logger logger = Logger.getLogger(SmartEmail.class);
	private int counter;
    private boolean multipartMixed;
    private final ApplicationProperties applicationProperties;
    private final ImageURIResolver imageURIResolver;

    private static final String ATTACHMENT_LINK = "{0}/secure/attachment/{1}/{1}_{2}";
    private static final String THUMBNAIL_LINK = "{0}/secure/thumbnail/{1}/_thumb_{1}.{2}";
    private static final String DIRECT_ATTACHMENT_LINK = "{0}/secure/attachment/{1}/{2}";
    private static final String DIRECT_ATTACHMENT_ID_LINK = "{0}/secure/attachment/{1}/{1}";
    /**
     * The separators are written as "&amp;", so only the HTML-escaped form of this link matches
     * the body text.
     */
    private static final String JEDITOR_ATTACHMENT_LINK = "{0}/plugins/servlet/jeditor_attached_image_provider?attachName={1}&amp;issueId={2}&amp;thumb=false&amp;mime={3}";

	// constructor follows constructor from parent class (Email)
    @SuppressWarnings("deprecation")
	public SmartEmail(String to, String cc, String bcc, 
    	ApplicationProperties applicationProperties, Configuration globalConfiguration) {
        super(to, cc, bcc);
        this.applicationProperties = applicationProperties;
        this.imageURIResolver = new ImageURIResolver(this.applicationProperties.getBaseUrl());
        
        // A null from isMultipartMixed counts as false, so the multipart defaults to "related".
        this.multipartMixed = Boolean.TRUE.equals(globalConfiguration.isMultipartMixed());
    }
    
    /**
     * Queues the email rather than sending it directly; the threader must be set on the item
     * before it is added to the queue.
     */
    public void send(MailThreader mailThreader) {
    	SingleMailQueueItem item = new SingleMailQueueItem(this);
		item.setMailThreader(mailThreader);
		ComponentAccessor.getMailQueue().addItem(item);
	}

    /**
     * add support for attachments
     *
     * @param att Attachment to add to email
     * @param attachmentContentProvider provides the content of the attachment
     */
    public void addAttachment(Attachment att,
            AttachmentContentProvider attachmentContentProvider) {
        // Any failure is logged and swallowed, so one bad attachment does not abort the rest of
        // the email.
        try {
        	if (logger.isDebugEnabled()) {
	            logger.debug("AddAttachment: " + att.getFilename() + ", " + att.getMimetype());
        	}
            //create data source
            DataSource source = new AttachmentDataSource(attachmentContentProvider, att);

            //create a message part to represent the attachment
            MimeBodyPart part = createPart(source, att.getFilename());

            //attach or (un)link the attached image
            if (att.getMimetype() != null && att.getMimetype().toLowerCase().contains("image/")) {
                // When the body is blank, the content of the first multipart part is searched
                // instead.
                String body = getEmailBodyText();
                String attachmentLink = reconstructAttachmentLink(ATTACHMENT_LINK, applicationProperties.getBaseUrl(), att);
                String thumbnailLink = reconstructThumbnailLink(THUMBNAIL_LINK, applicationProperties.getBaseUrl(), att);
                String directAttachmentLink = reconstructAttachmentLink(DIRECT_ATTACHMENT_LINK, applicationProperties.getBaseUrl(), att);
                String directAttachmentIdLink = reconstructAttachmentLink(DIRECT_ATTACHMENT_ID_LINK, applicationProperties.getBaseUrl(), att);
                String jEditorLink = reconstructJEditorAttachmentLink(applicationProperties.getBaseUrl(), att);

                // Each of the five link forms is checked on its own, because the body may refer to
                // the same image in several ways.
                boolean inlineAttachment = body != null && body.contains(attachmentLink);
                boolean inlineThumbnail = body != null && body.contains(thumbnailLink);
                boolean inlineDirectAttachment = body != null && body.contains(directAttachmentLink);
                boolean inlineDirectAttachmentId = body != null && body.contains(directAttachmentIdLink);
                boolean inlineJEditorAttachment = body != null && body.contains(jEditorLink);

                if (logger.isDebugEnabled()) {
                    logger.debug("Attachment link: " + attachmentLink + "(" + inlineAttachment + ")");
                    logger.debug("Direct Attachment link: " + directAttachmentLink + "(" + inlineDirectAttachment + ")");
                    logger.debug("jEditor link: " + jEditorLink + "(" + inlineJEditorAttachment + ")");
                }

                // All matching link forms share one Content-ID, so the part is added to the
                // multipart only once.
                if (inlineAttachment || inlineThumbnail || inlineDirectAttachment || inlineJEditorAttachment || inlineDirectAttachmentId) {
                    //inline image into email
                    String cid = cid();
                    addInlinePart(part, cid);
                    //if image sits in body replace the url of attachment with cid
                    if (inlineAttachment) {
                        referImageLinkToPart(attachmentLink, cid);
                    }
                    if (inlineThumbnail) {
                        referImageLinkToPart(thumbnailLink, cid);
                    }
                    if (inlineDirectAttachment) {
                        referImageLinkToPart(directAttachmentLink, cid);
                    }
                    if (inlineDirectAttachmentId) {
                        referImageLinkToPart(directAttachmentIdLink, cid);
                    }
                    if (inlineJEditorAttachment) {
                        referImageLinkToPart(jEditorLink, cid);
                    }
                } else {
                    //the image is not referenced in the body, so only attach it
                    attach(part);
                }
            } else {
                //this attachment should always be an attachment and not inline
                attach(part);
            }
        } catch (Exception e) {
        	logger.error(e.getMessage(), e);
        }
    }

    /**
     * Errors are logged, not thrown, so the caller carries on with the next part.
     */
    private void attach(MimeBodyPart part) {
        try {
			part.setDisposition(Part.ATTACHMENT);
	        getEmailMultipart().addBodyPart(part);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
    }

    private void inline(MimeBodyPart part, String link) {
		try {
			String cid = cid();
	        addInlinePart(part, cid);
	        referImageLinkToPart(link, cid);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
    }

    /**
     * Only occurrences inside <img tags are replaced, so links elsewhere in the body remain URLs.
     * The rewritten text becomes the new body.
     */
    private void referImageLinkToPart(String link, String cid) {
        String body = getEmailBodyText();
        if (logger.isDebugEnabled()) {
	        logger.debug("Image link being changed to refer to Part: " + link + " (body contains link: " + body.contains(link) + ")");
        }
        //replace everything in img tags
        body = StringUtil.replaceInTags("<img", body, link, String.format("cid:%s", cid));
        setBody(body);
        if (logger.isDebugEnabled()) {
	        logger.debug("Body contains link after replace: " + body.contains(link));
        }
    }

    /**
     * The counter keeps ids distinct within this email, and the random number keeps them from
     * repeating across emails.
     */
    private String cid() {
    	SecureRandom random = new SecureRandom();
        String cid = counter++ + "." + Math.abs(random.nextLong()) + "@vendor.example";
        return cid;
    }

    private void addInlinePart(MimeBodyPart part, String cid) throws MessagingException {
        // Removing the header first leaves the part with exactly one Content-ID.
        part.removeHeader("Content-ID");
        part.addHeader("Content-ID", "<" + cid + ">");
        part.setDisposition(Part.INLINE);
        getEmailMultipart().addBodyPart(part);
    }

    private MimeBodyPart createPart(DataSource source, String fileName) throws MessagingException {
        MimeBodyPart part = new MimeBodyPart();
        part.setDataHandler(new DataHandler(source));
        part.setFileName(fileName);
        
        //Correct MIME type
        String extension = FilenameUtils.getExtension(fileName);
        MimeType mimeType = MimeTypes.getInstance().getByExtension(extension);
        if (mimeType != null) {
        	part.setHeader("Content-Type", mimeType.getMimeType());
        }
        
        return part;
    }

    /**
     * adds any data source as an attachment or will render this data
     * source inline within the email
     *
     * @param fileName      name of the virtual resource
     * @param attachmentLink link to the attachment
     * @param source        the data source to add to this email
     */
    public void attachOrInline(String fileName, String attachmentLink, DataSource source) {
        try {
        	logger.info("attachOrInline: " + fileName + ", " + attachmentLink);
            //create a message part to represent the attachment
            MimeBodyPart part = createPart(source, fileName);
            // The link is searched for anywhere in the body, but inline() rewrites it only inside
            // img tags.
            String body = getEmailBodyText();
            //if the body refers to the data source, inline it into the message
            if (body.contains(attachmentLink)) {
                inline(part, attachmentLink);

                if (logger.isDebugEnabled()) {
	                logger.debug("Image being inlined: " + fileName);
	                logger.debug("Created MimeBodyPart from attachment: " + part);
                }
            } else if (part != null) {
                attach(part);

                if (logger.isDebugEnabled()) {
	                logger.debug("Image being attached: " + fileName);
	                logger.debug("Created MimeBodyPart from attachment: " + part);
                }
            }
        } catch (Exception e) {
			logger.error(e.getMessage(), e);
        }
    }

    /**
     * create link to an image served by the jEditor attached image provider
     */
    protected String reconstructJEditorAttachmentLink(String baseUrl, Attachment att) {
        // A base URL of exactly "/" becomes empty, so the links start with "/secure/" or
        // "/plugins/".
        String contextPath = "/".equals(baseUrl) ? "" : baseUrl;
        String attachmentName = att.getFilename();
        try {
            // If encoding fails, the raw file name is used and the email is still sent.
            attachmentName = URLEncoder.encode(attachmentName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // in case of JDK problems, lets not stop sending an email ...
        }

        // The issue id and the lower-cased mimetype are part of the link, so the body must contain
        // them in the same form to match.
        return MessageFormat.format(JEDITOR_ATTACHMENT_LINK, contextPath, attachmentName, att.getIssueObject().getId().toString(), att.getMimetype().toLowerCase());
    }

    /**
     * create link to the thumbnail of the attachment
     */
    protected String reconstructThumbnailLink(String linkPattern, String baseUrl, Attachment att) {
        String contextPath = "/".equals(baseUrl) ? "" : baseUrl;
        // Thumbnails are always matched with a .png extension, whatever the attachment's own type.
        String extension = "png";

        return MessageFormat.format(linkPattern, contextPath, att.getId().toString(), extension);
    }

    protected String reconstructAttachmentLink(String linkPattern, String baseUrl, Attachment att) {
        String contextPath = "/".equals(baseUrl) ? "" : baseUrl;
        String attachmentName = att.getFilename();
        try {
            attachmentName = URLEncoder.encode(attachmentName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // in case of JDK problems, lets not stop sending an email ...
        }

        return MessageFormat.format(linkPattern, contextPath, att.getId().toString(), attachmentName);
    }


    /**
     * Returns null when no file is resolved or the file does not exist on disk.
     */
    protected String getAbsolutePath(Attachment att) {
        File file = AttachmentUtils.getAttachmentFile(att);

        if (file == null || !file.exists()) {
            return null;
        }

        return file.getAbsolutePath();
    }

    /**
     * lazily creates the multipart of the email, "mixed" or "related"
     * depending on the configuration
     *
     * @return the multipart of the email
     */
    public Multipart getEmailMultipart() {
        // Created on first use; "mixed" or "related" is fixed by the configuration read in the
        // constructor.
        if (super.getMultipart() == null) {
        	if (this.multipartMixed) {
                setMultipart(new MimeMultipart("mixed"));
        	} else {
        		setMultipart(new MimeMultipart("related"));
        	}
        }
        return super.getMultipart();
    }

    // falls back to the content of the first body part when the body is blank
	protected String getEmailBodyText() {
		try {
			// Uses getMultipart rather than getEmailMultipart, so reading the body never creates a
			// multipart. Any failure while reading the first part falls back to the plain body.
			if (!StringUtils.isBlank(getBody()) || getMultipart() == null || getMultipart().getCount() <= 0) {
				return getBody();
			} else {
				Part bodyPart = getMultipart().getBodyPart(0);
				return bodyPart != null && bodyPart.getContent() != null ? bodyPart.getContent().toString() : getBody();
			}
		} catch (MessagingException | IOException e) {
			return getBody();
		}
	}

}
