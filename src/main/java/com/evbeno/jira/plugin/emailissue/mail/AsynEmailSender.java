/*
 * Runnable that sends one email definition with a user-edited subject through EmailBuilder, as the
 * given user, on whatever thread executes it. The user is set on the authentication context before
 * sending and cleared in finally. Any failure is logged rather than thrown.
 */
package com.evbeno.jira.plugin.emailissue.mail;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.evbeno.jira.plugin.emailissue.action.EmailBuilder;
import com.evbeno.jira.plugin.emailissue.action.EmailDefinition;

import javax.annotation.Nonnull;

import org.apache.log4j.Logger;

public class AsynEmailSender implements Runnable {

  private static transient Logger logger = Logger.getLogger(AsynEmailSender.class);
  
  private final ApplicationUser user;
  private final EmailDefinition emailDefinition;
  private final String emailSubject;
  private final JiraAuthenticationContext jac;
  private final EmailBuilder emailBuilder;
  
  @Override
  public void run() {
    try{
        this.jac.setLoggedInUser(user);
        this.emailBuilder.sendEmailWithUserEditedSubject(emailDefinition, emailSubject, this.user);
    } catch(Exception e){
      logger.error(e.getMessage(),e);
    } finally {
      // Cleared even after a failure, so a reused thread does not keep acting as this user.
      jac.setLoggedInUser((ApplicationUser) null);
    }
  }
  
  public AsynEmailSender(@Nonnull ApplicationUser user, @Nonnull EmailDefinition emailDefinition, String emailSubject, @Nonnull JiraAuthenticationContext jac,
          EmailBuilder emailBuilder) {
    this.user = user;
    this.emailDefinition = emailDefinition;
    this.emailSubject = emailSubject;
    this.jac = jac;
    this.emailBuilder = emailBuilder;
  }

  

}
