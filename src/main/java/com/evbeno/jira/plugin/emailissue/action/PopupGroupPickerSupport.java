/*
 * Moves group names typed into the To, Cc and Bcc text of an email definition into the matching
 * picker recipient lists as GROUP recipients. After the attachments are carried over, the
 * constructor runs the same three steps for each field: copy the picker list, strip groups out of
 * the text, and write both back through the setters.
 */
package com.evbeno.jira.plugin.emailissue.action;

import com.evbeno.jira.plugin.emailissue.workflow.EmailDefinitionImpl;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class PopupGroupPickerSupport extends EmailDefinitionImpl implements EmailDefinition {

  private final UserResolver userResolver;

  public PopupGroupPickerSupport(UserResolver userResolver, EmailDefinition emailDefinition) {
    super(emailDefinition);
    this.setAttachmentObjects(emailDefinition.getAttachmentObjects());
    this.userResolver = userResolver;

    // A new list is built so the added groups reach the definition only through
    // setRecipientObjects.
    List<Recipient> toWithGroups = new ArrayList<Recipient>(getRecipientObjects());
    String toWithoutGroups = moveGroupsToRecipients(getEmailIssueTo(), toWithGroups);
    setEmailIssueTo(toWithoutGroups);
    setRecipientObjects(toWithGroups);
    
    List<Recipient> ccWithGroups = new ArrayList<Recipient>(getCopyrecipientObjects());
    String ccWithoutGroups = moveGroupsToRecipients(getEmailIssueCc(), ccWithGroups);
    setEmailIssueCc(ccWithoutGroups);
    setCopyrecipientObjects(ccWithGroups);
    
    List<Recipient> bccWithGroups = new ArrayList<Recipient>(getBlindCopyrecipientObjects());
    String bccWithoutGroups = moveGroupsToRecipients(getEmailIssueBcc(), bccWithGroups);
    setEmailIssueBcc(bccWithoutGroups);
    setBlindCopyrecipientObjects(bccWithGroups);
  }
  
  private String moveGroupsToRecipients(String userEnteredRecipients, List<Recipient> pickerRecipients) {
    StringBuilder withoutGroups = new StringBuilder();
    if(StringUtils.isNotBlank(userEnteredRecipients)) {
      String[] tokens = userEnteredRecipients.split("[,;]");
      for(String token : tokens) {
        token = token!=null ? token.trim() : null;
        if(userResolver.isEmailAddress(token) || userResolver.isExtendedEmailAddress(token)
            ||userResolver.isUser(token) || !userResolver.isGroup(token)) {
          if(withoutGroups.length()>0) {
            withoutGroups.append(",");
          }
          withoutGroups.append(token);
        } else {
          pickerRecipients.add(new Recipient("g:"+token, token, Recipient.Type.GROUP));
        }
      }
    }
    return withoutGroups.toString();
  }

}
