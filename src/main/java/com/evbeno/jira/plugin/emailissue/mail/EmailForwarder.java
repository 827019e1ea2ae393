/*
 * Forwards a received mail message to one address by wrapping it in a new Jira email and adding it
 * to Jira's mail queue, so the actual sending happens later from that queue.
 */
package com.evbeno.jira.plugin.emailissue.mail;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.mail.Email;
import com.atlassian.mail.queue.SingleMailQueueItem;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.Logger;

public class EmailForwarder
{
    private Logger logger = Logger.getLogger(getClass());

    public void forward(Message message, String forwardEmailAddress)
    {
        try
        {

            Email email = new Email(forwardEmailAddress);
            email.setSubject("Fwd: " + message.getSubject());

            BodyPart messageBodyPart = new MimeBodyPart();
            messageBodyPart.setText("Original message:\n\n");

            // Two parts: a short introductory text, then the original message's content carried
            // over through its DataHandler.
            Multipart multipart = new MimeMultipart();
            multipart.addBodyPart(messageBodyPart);

            messageBodyPart = new MimeBodyPart();
            messageBodyPart.setDataHandler(message.getDataHandler());
            multipart.addBodyPart(messageBodyPart);
            email.setMultipart(multipart);
            
            SingleMailQueueItem item = new SingleMailQueueItem(email);
            ComponentAccessor.getMailQueue().addItem(item);
        }
        catch (MessagingException e)
        {
            // Failures while building the message are only logged, so the caller is not told the
            // forward failed.
            logger.warn("Email forwarding failed with " + e, e);
        }
    }
}
