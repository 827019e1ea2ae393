/*
 * Static helpers that read javax.mail messages for the mail handler. They cover sender and
 * recipient addresses, a map of EmailField values, header tests and attachment extraction.
 * getAttachments walks the MIME tree depth first, recursing into nested multiparts and attached
 * messages. Each part judged an attachment becomes an Attachment with its Content-ID, shortened
 * content type, decoded filename and full byte content. During that walk, part content objects are
 * read through getContent, which briefly switches the thread's context class loader. Parts with no
 * filename get a generated one, taken from an attached message's subject or from the detected
 * image format.
 */
package com.evbeno.jira.plugin.emailissue.handler;

import com.atlassian.mail.MailUtils;
import com.evbeno.jira.plugin.emailissue.action.config.EmailField;
import com.evbeno.jira.plugin.emailissue.converters.ImageInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeUtility;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class MailUtil {

    private static Logger logger = Logger.getLogger(MailUtil.class);

    public static HashSet<String> getSendersInLowerCase(final javax.mail.Message message) throws MessagingException {
        final HashSet<String> senders = new HashSet<>();
        Address[] replyTo = message.getReplyTo();
        final boolean hasReplyTo = replyTo != null && replyTo.length > 0;
        if (hasReplyTo) {
            for (Address address : replyTo) {
                if (address instanceof InternetAddress) {
                    final String emailAddress = StringUtils.trimToNull(((InternetAddress) address).getAddress());
                    if (emailAddress != null) {
                        senders.add(emailAddress.toLowerCase());
                    }
                }
            }
        } else {
            // Unlike the Reply-To branch, these addresses are not trimmed; blank ones are skipped.
            for (String email : MailUtils.getSenders(message)) {
                if (StringUtils.isNotBlank(email)) {
                    if(!hasReplyTo || !email.toLowerCase().startsWith("noreply")) {
                        senders.add(email.toLowerCase());
                    }

                }
            }
        }
        return senders;
    }

    /**
     * Union over the given types. Addresses are not lower-cased, so two spellings that differ only
     * in case are both kept.
     */
    public static HashSet<String>  getEmailAddresses(javax.mail.Message message, javax.mail.Message.RecipientType... recipientTypes) {
        HashSet<String> emailAddresses = new HashSet<>();
        for(javax.mail.Message.RecipientType type: recipientTypes) {
            emailAddresses.addAll(getEmailAddresses(message, type));
        }
        return emailAddresses;
    }

    public static HashSet<String> getEmailAddresses(javax.mail.Message message,  javax.mail.Message.RecipientType recipientType) {
        HashSet<String> emailAddresses = new HashSet<>();
        try {
            // Addresses that are not InternetAddress are skipped. A MessagingException leaves the
            // set as filled so far, usually empty.
            final Address[] addresses = message.getRecipients(recipientType);
            if (addresses != null && addresses.length > 0) {
                for (Address address : addresses) {
                    if (address instanceof InternetAddress) {
                        emailAddresses.add(((InternetAddress) address).getAddress());
                    }
                }
            }
        } catch (MessagingException e) {
        }
        return emailAddresses;
    }

    /**
     * Builds BODY, SUBJECT, SENDER, RECIPIENTS and, when the first From address is an
     * InternetAddress, SENDER_NAME. Failures reading sender or body propagate as
     * MessagingException.
     */
    public static Map<EmailField, String> toMap(Message message) throws MessagingException {
        final Map<EmailField, String> emailFields = new HashMap<>();
        emailFields.put(EmailField.BODY, MailUtils.getBody(message));
        emailFields.put(EmailField.SUBJECT, message.getSubject());
        Set<String> senderEmailAddressesInLowerCase = getSendersInLowerCase(message);
        Set<String> recipients = getEmailAddresses(message, javax.mail.Message.RecipientType.TO);
        recipients.addAll(getEmailAddresses(message, javax.mail.Message.RecipientType.CC));
        // SENDER is whichever sender the HashSet yields first, so with several senders the choice
        // follows hash order. It is null when there is none.
        emailFields.put(EmailField.SENDER, (senderEmailAddressesInLowerCase != null && !senderEmailAddressesInLowerCase.isEmpty())
                ? senderEmailAddressesInLowerCase.iterator().next() : null);
        emailFields.put(EmailField.RECIPIENTS, StringUtils.join(recipients, ","));
        if(message.getFrom() != null && message.getFrom().length > 0 && message.getFrom()[0] instanceof InternetAddress) {
            emailFields.put(EmailField.SENDER_NAME, ((InternetAddress) message.getFrom()[0]).getPersonal());
        }
        return emailFields;
    }

    /**
     * Only the first value of the header is checked, as a case-insensitive substring:
     * "Auto-Submitted: auto-replied" matches "AUTO". A null headerValue turns this into a test for
     * a non-null first value.
     */
    public static boolean hasHeader(final Message message, final String headerName, final String headerValue) throws MessagingException {
        return message != null && message.getHeader(headerName) != null && message.getHeader(headerName).length > 0
                && message.getHeader(headerName)[0] != null && (headerValue == null || message.getHeader(headerName)[0].toLowerCase().contains(headerValue.toLowerCase()));
    }

    /**
     * Presence test only; the header's values are not examined.
     */
    public static boolean hasHeader(final Message message, final String headerName) throws MessagingException {
        return message != null && message.getHeader(headerName) != null;
    }


    public static List<com.evbeno.jira.plugin.emailissue.converters.wiki.Attachment> getAttachments(final Message msg) throws MessagingException, IOException {
        ArrayList<com.evbeno.jira.plugin.emailissue.converters.wiki.Attachment> attachments = new ArrayList<>();

        // A message that is not multipart can still be a single attachment itself, judged by
        // isAttachment.
        if (getContent(msg) instanceof Multipart)
            addAttachments(attachments, (Multipart)getContent(msg));
        else if(isAttachment(msg))
            attachments.add(buildAttachment(msg));

        return attachments;
    }

    /**
     * The finally block restores the caller's class loader even when reading the content throws.
     */
    private static Object getContent(final Part msg) throws MessagingException, IOException {
        Thread currentThread = Thread.currentThread();
        ClassLoader originalClassLoader = currentThread.getContextClassLoader();
        try {
            // read the content with the mail library's class loader
            currentThread.setContextClassLoader(MailUtils.class.getClassLoader());
          return  msg.getContent();

        } finally {
            currentThread.setContextClassLoader(originalClassLoader);
        }
    }

    private static void addAttachments(final List<com.evbeno.jira.plugin.emailissue.converters.wiki.Attachment> attachments, final Multipart multiPart) throws MessagingException, IOException
    {
        // Parts are visited in order, and nested results are appended in place, so attachments
        // come out in depth-first document order.
        for (int i = 0, n = multiPart.getCount(); i < n; i++){
            final BodyPart part = multiPart.getBodyPart(i);
            if (isAttachment(part))
                attachments.add(buildAttachment(part));
            else //recursively handle multipart messages
            {
                try{
                    Object contentPart = getContent(part);
                    if (contentPart instanceof Message)
                        attachments.addAll(getAttachments((Message) contentPart));
                    else if (contentPart instanceof Multipart)
                        addAttachments(attachments, (Multipart) contentPart);
                } catch (UnsupportedEncodingException e) {
                    // Only this exception is absorbed, dropping the part and everything inside it;
                    // other failures propagate to the caller.
                    logger.warn("Unsupported encoding found for part while trying to discover attachments. Attachment will be ignored.", e);
                }
            }
        }
    }

    /**
     * A part counts as an attachment if its disposition is "attachment", or if it has no
     * disposition but a non-blank filename, or if MailUtils treats it as inline.
     */
    public static boolean isAttachment(Part mailAttachment) throws MessagingException {
        return "attachment".equalsIgnoreCase(mailAttachment.getDisposition()) ||
                (mailAttachment.getDisposition() == null && StringUtils.isNotBlank(mailAttachment.getFileName())) || MailUtils.isPartInline(mailAttachment);
    }
    private static com.evbeno.jira.plugin.emailissue.converters.wiki.Attachment buildAttachment(final Part mailAttachment) throws IOException, MessagingException
    {
        InputStream mailAttachmentStream = null;
        try
        {
            mailAttachmentStream = mailAttachment.getInputStream();
            String contentType = mailAttachment.getContentType();
            // Keeps only the base type: "image/png; name=a.png" becomes "image/png", then ";" is
            // appended, giving "image/png;". Because of the > 0 tests, a ";" or "\r" at index 0 is
            // not cut.
            if (contentType != null && contentType.indexOf(";") > 0)
                contentType = contentType.substring(0, contentType.indexOf(";"));
            if (contentType != null && contentType.indexOf("\r") > 0)
                contentType = contentType.substring(0, contentType.indexOf("\r"));
            if (contentType != null && contentType.endsWith(";")==false)
                contentType += ";";
            final String contentId = getContentId(mailAttachment);
            // The whole part is read into memory before the filename is worked out, because the
            // image format check needs the bytes.
            final byte[] contents = IOUtils.toByteArray(mailAttachmentStream);
            // Decodes MIME encoded-word filenames into plain text.
            String fileName = MimeUtility.decodeText(getAttachmentFilename(mailAttachment, contents));

            return new com.evbeno.jira.plugin.emailissue.converters.wiki.Attachment(contentId, contentType, fileName, contents);
        }
        finally
        {
            // Closes the stream on every path, including when reading or decoding throws.
            IOUtils.closeQuietly(mailAttachmentStream);
        }
    }
    public static String getContentId(final Part mailAttachment) throws MessagingException
    {
        final String[] contentIds = mailAttachment.getHeader("Content-ID");
        if(contentIds!=null) {

            for (String contentId : contentIds) {
                // The first non-empty Content-ID is used, with angle brackets stripped:
                // "<img1@host>" becomes "img1@host".
                if (StringUtils.isNotEmpty(contentId))
                    return StringUtils.strip(contentId, "<>");
            }
        }
        // An empty string means the part has no Content-ID.
        return "";
    }
    static String getAttachmentFilename(Part attachment, byte[] contents) throws MessagingException, IOException
    {
        // A part that already has a filename keeps it unchanged, with no extension added.
        String fileName = attachment.getFileName();
        String fileExtension = "";
        if (fileName == null)
        {
            // Random eight-character fallback, kept when no better name or extension is found.
            fileName = RandomStringUtils.randomAlphanumeric(8);
            if (MailUtils.isPartMessageType(attachment))
            {
                // For an attached message, the name comes from its first Subject header plus
                // ".eml". Without a Subject it keeps the random name and no extension.
                Part innerMessage =  (Part)getContent(attachment);
                final String[] subjects =  innerMessage!=null ? innerMessage.getHeader("Subject") : new String[0];
                if (subjects != null && subjects.length > 0)
                {
                    fileExtension = "eml";
                    fileName = sanitizeFilenameFromMailSubject(subjects[0]);
                }
            }
            else
            {
                ImageInfo imageInfo = new ImageInfo();
                imageInfo.setInput(new ByteArrayInputStream(contents));
                imageInfo.check();
                String formatName = imageInfo.getFormatName();
                // The format detected from the bytes comes first. A blank name or "?" means it was
                // not recognised.
                if (StringUtils.isNotBlank(formatName) && !formatName.trim().equals("?"))
                {
                    fileExtension = formatName.toLowerCase();
                }
                else if (MailUtils.getContentType(attachment).startsWith("image/"))
                {
                    // Otherwise an image content type supplies the extension, so "image/gif" gives
                    // "gif".
                    fileExtension = MailUtils.getContentType(attachment).substring("image/".length());
                }
            }
        }
        // Joins name and extension with a dot only when an extension was found.
        return StringUtils.isNotEmpty(fileExtension) ? String.format("%s.%s", fileName, fileExtension) : fileName;
    }

    /**
     * Each listed character becomes an underscore, so "Re: Q1 report" becomes "Re__Q1_report".
     */
    static String sanitizeFilenameFromMailSubject(final String subject)
    {
        // regex to match any character that is not recommended for use in filename and replace it with underscore '_'
        return subject.replaceAll("[\\.\\-\\*#\\|\\{\\}:=%\\?\\+\\^\\~!\\\\\\/@\\[\\]\\'\"`\\$\\(\\);& ]", "_");
    }
}
