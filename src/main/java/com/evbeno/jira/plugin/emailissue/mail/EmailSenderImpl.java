/*
 * Implements EmailSender by delegating to EmailBuilder. The Async-named methods route into
 * sendEmailWithUserEditedSubject with the same arguments, and sendEmailAsync supplies null as the
 * subject.
 */
package com.evbeno.jira.plugin.emailissue.mail;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.evbeno.jira.plugin.emailissue.action.EmailBuilder;
import com.evbeno.jira.plugin.emailissue.action.EmailDefinition;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class EmailSenderImpl implements EmailSender {
  private static transient Logger logger = Logger.getLogger(EmailSenderImpl.class);
  private final ThreadPoolExecutor emailExecutor;

  private final EmailBuilder emailBuilder;
  private final JiraAuthenticationContext jac;
  
  public EmailSenderImpl(EmailBuilder emailBuilder, JiraAuthenticationContext jac) {
    this.emailBuilder = emailBuilder;
    this.jac = jac;
    int coreThreads = 2;
    int maxThreads = 4;
    // With an unbounded LinkedBlockingQueue the queue never fills, so this pool runs at most its 2
    // core threads. The 4-thread maximum and the 30-second keep-alive apply only to threads beyond
    // core.
    emailExecutor = new ThreadPoolExecutor(coreThreads,
        maxThreads,
        30,
        TimeUnit.SECONDS,
        new LinkedBlockingQueue<Runnable>());
  }
  
  @Override
  public void sendEmail(EmailDefinition def, ApplicationUser remoteUser) throws Exception {
    this.emailBuilder.sendEmail(def, remoteUser);
  }

  @Override
  public void sendEmailWithUserEditedSubject(EmailDefinition def, String emailSubject, ApplicationUser remoteUser) throws Exception {
    this.emailBuilder.sendEmailWithUserEditedSubject(def, emailSubject, remoteUser);
  }

  @Override
  public void sendEmailAsync(EmailDefinition def, ApplicationUser remoteUser) throws Exception {
    // Reuses the edited-subject path with null as the subject; how null is treated is decided by
    // EmailBuilder.sendEmailWithUserEditedSubject.
    this.sendEmailWithUserEditedSubjectAsync(def, null, remoteUser);
  }

  @Override
  public void sendEmailWithUserEditedSubjectAsync(EmailDefinition def, String emailSubject, ApplicationUser remoteUser) throws Exception {
    // Runs on the caller's thread, and any exception from EmailBuilder reaches the caller.
    this.sendEmailWithUserEditedSubject(def, emailSubject, remoteUser);
  }

}
