/*
 * Snapshot of an incoming mail message's subject, body, recipients, sender and headers, taken once
 * in the constructor. get(FieldRule) then returns the part a rule asks for as a string array, so
 * single values and lists, such as recipients or repeated headers, share one shape.
 */
package com.evbeno.jira.plugin.emailissue.mail;

import com.atlassian.mail.MailUtils;
import com.evbeno.jira.plugin.emailissue.entity.FieldRule;
import com.evbeno.jira.plugin.emailissue.handler.MailUtil;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

public class EmailBean {
	private String subject;
	private String body;
	private String[] recipients;
	private String senderEmailAddress;
	private String senderName;
	private Map<String, String[]> emailHeaders = new HashMap<String, String[]>(); 
	
	
	public EmailBean(Message message) throws MessagingException {
		body = MailUtils.getBody(message);
		subject = message.getSubject();
		Set<String> senderEmailAddressesInLowerCase = MailUtil.getSendersInLowerCase(message);
	    
        Set<String> recipientEmailAddresses = MailUtil.getEmailAddresses(message, Message.RecipientType.TO);
        // CC addresses are merged into the TO set, so recipients holds both lists in one array.
        recipientEmailAddresses.addAll(MailUtil.getEmailAddresses(message, Message.RecipientType.CC));
        
        
        
        recipients = (recipientEmailAddresses == null || recipientEmailAddresses.isEmpty()) ? new String[0] : recipientEmailAddresses.toArray(new String[0]);
        
        // Only the first address the sender set yields is kept, already lowercased. A message with
        // no sender gives null.
        senderEmailAddress = ((senderEmailAddressesInLowerCase == null || senderEmailAddressesInLowerCase.isEmpty()) ? null : senderEmailAddressesInLowerCase.iterator().next());
        
        // The display name comes only from the first From address. It stays null when that address
        // has none or is not an InternetAddress.
        if ((message.getFrom() != null) && (message.getFrom().length > 0) && (message.getFrom()[0] instanceof InternetAddress))
            senderName = ((InternetAddress) message.getFrom()[0]).getPersonal();
       
        
        // Get all headers
        Enumeration en = message.getAllHeaders();
        while (en.hasMoreElements()) {
            Header header = (Header) en.nextElement();
            // getHeader returns every value for the name, so a header repeated in the message is
            // stored once with all its values. Later repeats just overwrite the same key.
            String[] headerValue = message.getHeader(header.getName());
           
            if (headerValue != null && headerValue.length> 0)
                emailHeaders.put(header.getName(), headerValue);
        }
        
		
	}
	
	public String[] get(FieldRule fieldRule) {
		switch (fieldRule.getEmailField()) {
		case BODY:
			// Reads the current field values, so changes made with setBody or setSubject are what
			// rules see.
			return new String[]{getBody()};
		case SUBJECT:
			return new String[]{subject};
		case RECIPIENTS:
			return recipients;
		case SENDER:
			return new String[]{senderEmailAddress};
		case SENDER_NAME:
			return new String[]{senderName};
		case HEADER:
			// Returns null, not an empty array, when the message had no header of that name.
			return emailHeaders.get(fieldRule.getEmailHeaderName());
		}
		// Reached for any other email field value, giving an empty array.
		return new String[]{};
	}
	

	/**
	 * @return the subject
	 */
	public String getSubject() {
		return subject;
	}

	/**
	 * @return the body
	 */
	public String getBody() {
		return body;
	}

	/**
	 * @return the recipients
	 */
	public String[] getRecipients() {
		return recipients;
	}

	/**
	 * @return the senderEmailAddress
	 */
	public String getSenderEmailAddress() {
		return senderEmailAddress;
	}

	/**
	 * @return the senderName
	 */
	public String getSenderName() {
		return senderName;
	}

	/**
	 * @return the emailHeaders
	 */
	public Map<String, String[]> getEmailHeaders() {
		return emailHeaders;
	}

	/**
	 * @param subject the subject to set
	 */
	public void setSubject(String subject) {
		this.subject = subject;
	}

	/**
	 * @param body the body to set
	 */
	public void setBody(String body) {
		this.body = body;
	}
	

}
