/*
 * Wraps a javax.mail Message and forwards the Message and Part operations it overrides to that
 * message, changing two behaviours. At construction it edits the wrapped message itself, taking
 * "@Atlassian" out of the In-Reply-To and References headers. Anyone holding the original message
 * therefore sees the edited headers too. getSubject returns "(no subject)" when the real subject
 * is blank. The other overrides, including writeTo, reply and match, run on the wrapped message,
 * so they see the raw subject rather than the substitute.
 */
package com.evbeno.jira.plugin.emailissue.handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;

import javax.activation.DataHandler;
import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.search.SearchTerm;

import org.apache.commons.lang.StringUtils;

public class MessageProxy extends Message {
    private Message delegate;

    public MessageProxy(final Message delegate) {
        this.delegate =  delegate;
        // The header edit runs once here, before any caller can read headers through this proxy.
        fixHeaders(this.delegate);

    }

    private void fixHeaders(Message message) {
        fixHeader(message, "In-Reply-To");
        fixHeader(message, "References");
    }

    // removes "@Atlassian" from the first header value containing it
    private void fixHeader(Message message, final String headerName) {
        try {
            if(delegate!=null) {

                String[] headers = message.getHeader(headerName);
                if (headers != null && headers.length > 0) {
                    for (int i = 0; i < headers.length; i++) {
                        if(headers[i]!=null && headers[i].contains("@Atlassian")) {
                            headers[i] = headers[i].replace("@Atlassian", "");
                            // setHeader replaces all values of the header with this one edited
                            // value, and the method returns after the first match. If the message
                            // cannot be written, setHeader throws IllegalWriteException, which is
                            // caught, and the header stays as it was.
                            message.setHeader(headerName, headers[i]);
                            return ;
                        }
                    }
                }
            }
        }  catch (MessagingException e) {}
    }

    @Override
    public Address[] getFrom() throws MessagingException {
        return  delegate.getFrom();
    }

    /**
     * From, recipient and Reply-To setters write straight into the wrapped message.
     */
    @Override
    public void setFrom() throws MessagingException {
         delegate.setFrom();
    }

    @Override
    public void setFrom(Address address) throws MessagingException {
         delegate.setFrom(address);
    }

    @Override
    public void addFrom(Address[] addresses) throws MessagingException {
         delegate.addFrom(addresses);
    }

    @Override
    public Address[] getRecipients(RecipientType recipientType) throws MessagingException {
        return delegate.getRecipients(recipientType);
    }

    @Override
    public Address[] getAllRecipients() throws MessagingException {
        return delegate.getAllRecipients();
    }

    @Override
    public void setRecipients(RecipientType recipientType, Address[] addresses) throws MessagingException {
        delegate.setRecipients(recipientType, addresses);
    }

    @Override
    public void setRecipient(RecipientType type, Address address) throws MessagingException {
        delegate.setRecipient(type, address);
    }

    @Override
    public void addRecipients(RecipientType recipientType, Address[] addresses) throws MessagingException {
        delegate.addRecipients(recipientType, addresses);
    }

    @Override
    public void addRecipient(RecipientType type, Address address) throws MessagingException {
        delegate.addRecipient(type, address);
    }

    @Override
    public Address[] getReplyTo() throws MessagingException {
        return delegate.getReplyTo();
    }

    @Override
    public void setReplyTo(Address[] addresses) throws MessagingException {
        delegate.setReplyTo(addresses);
    }

    /**
     * A null, empty or whitespace-only subject reads as "(no subject)". The delegate is asked
     * twice, once for the test and once for the value.
     */
    @Override
    public String getSubject() throws MessagingException {
        return StringUtils.isBlank(delegate.getSubject()) ?  "(no subject)" :
                delegate.getSubject();
    }

    @Override
    public void setSubject(String s) throws MessagingException {
        // Writes the wrapped message, so a blank subject set here still reads back through this
        // proxy as "(no subject)".
        delegate.setSubject(s);
    }

    @Override
    public Date getSentDate() throws MessagingException {
        return delegate.getSentDate();
    }

    @Override
    public void setSentDate(Date date) throws MessagingException {
        delegate.setSentDate(date);
    }

    @Override
    public Date getReceivedDate() throws MessagingException {
        return delegate.getReceivedDate();
    }

    @Override
    public Flags getFlags() throws MessagingException {
        return delegate.getFlags();
    }

    @Override
    public boolean isSet(Flags.Flag flag) throws MessagingException {
        return delegate.isSet(flag);
    }

    @Override
    public void setFlags(Flags flags, boolean b) throws MessagingException {
        delegate.setFlags(flags, b);
    }

    @Override
    public void setFlag(Flags.Flag flag, boolean b) throws MessagingException {
        delegate.setFlag(flag, b);
    }

    /**
     * Message number, folder and expunged state come from the wrapped message. The matching fields
     * that Message holds in this proxy are never set by this class.
     */
    @Override
    public int getMessageNumber() {
        return delegate.getMessageNumber();
    }

    @Override
    public Folder getFolder() {
        return delegate.getFolder();
    }

    @Override
    public boolean isExpunged() {
        return delegate.isExpunged();
    }

    @Override
    public Message reply(boolean b) throws MessagingException {
        // Built from the wrapped message, so the reply's subject derives from the raw subject. The
        // returned message is not wrapped.
        return delegate.reply(b);
    }

    @Override
    public void saveChanges() throws MessagingException {
        delegate.saveChanges();
    }

    @Override
    public boolean match(SearchTerm searchTerm) throws MessagingException {
        // Search terms are checked against the wrapped message, so a subject term sees the raw
        // subject, not the substitute.
        return delegate.match(searchTerm);
    }

    @Override
    public int getSize() throws MessagingException {
        return delegate.getSize();
    }

    @Override
    public int getLineCount() throws MessagingException {
        return delegate.getLineCount();
    }

    @Override
    public String getContentType() throws MessagingException {
        return delegate.getContentType();
    }

    @Override
    public boolean isMimeType(String s) throws MessagingException {
        return delegate.isMimeType(s);
    }

    @Override
    public String getDisposition() throws MessagingException {
        return delegate.getDisposition();
    }

    @Override
    public void setDisposition(String s) throws MessagingException {
        delegate.setDisposition(s);
    }

    @Override
    public String getDescription() throws MessagingException {
        return delegate.getDescription();
    }

    @Override
    public void setDescription(String s) throws MessagingException {
        delegate.setDescription(s);
    }

    @Override
    public String getFileName() throws MessagingException {
        return delegate.getFileName();
    }

    @Override
    public void setFileName(String s) throws MessagingException {
        delegate.setFileName(s);
    }

    @Override
    public InputStream getInputStream() throws IOException, MessagingException {
        // The input stream, data handler and content all come from the wrapped message; the proxy
        // keeps no content of its own.
        return delegate.getInputStream();
    }

    @Override
    public DataHandler getDataHandler() throws MessagingException {
        return delegate.getDataHandler();
    }

    @Override
    public Object getContent() throws IOException, MessagingException {
        return delegate.getContent();
    }

    @Override
    public void setDataHandler(DataHandler dataHandler) throws MessagingException {
        delegate.setDataHandler(dataHandler);
    }

    @Override
    public void setContent(Object o, String s) throws MessagingException {
        delegate.setContent(o, s);
    }

    @Override
    public void setText(String s) throws MessagingException {
        delegate.setText(s);
    }

    @Override
    public void setContent(Multipart multipart) throws MessagingException {
        delegate.setContent(multipart);
    }

    @Override
    public void writeTo(OutputStream outputStream) throws IOException, MessagingException {
        // Writes the wrapped message: the output carries the edited reference headers but the raw,
        // possibly blank, Subject header.
        delegate.writeTo(outputStream);
    }

    @Override
    public String[] getHeader(String s) throws MessagingException {
        // Reflects the constructor's edit. getHeader("Subject") returns the raw value, unlike
        // getSubject.
        return delegate.getHeader(s);
    }

    @Override
    public void setHeader(String s, String s1) throws MessagingException {
        // Changes go straight into the wrapped message and are not edited again, because the
        // "@Atlassian" edit runs only in the constructor.
        delegate.setHeader(s, s1);
    }

    @Override
    public void addHeader(String s, String s1) throws MessagingException {
        delegate.addHeader(s, s1);
    }

    @Override
    public void removeHeader(String s) throws MessagingException {
        delegate.removeHeader(s);
    }

    @Override
    public Enumeration getAllHeaders() throws MessagingException {
        // These enumerations also come from the wrapped message, showing the edited reference
        // headers and the raw subject.
        return delegate.getAllHeaders();
    }

    @Override
    public Enumeration getMatchingHeaders(String[] strings) throws MessagingException {
        return delegate.getMatchingHeaders(strings);
    }

    @Override
    public Enumeration getNonMatchingHeaders(String[] strings) throws MessagingException {
        return delegate.getNonMatchingHeaders(strings);
    }
}
