/*
 * Models one email recipient as a prefixed key such as 'g:developers', a display name and a type,
 * and builds these from stored keys. The prefix up to the first colon picks the Type and the rest
 * is the id. Group, role and field ids are looked up in their managers for a display name, and
 * 'o:' keys get localized labels. Unknown prefixes, unresolved ids and USER or EMAIL keys produce
 * no recipient.
 */
package com.evbeno.jira.plugin.emailissue.action;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.util.I18nHelper;

import java.util.HashMap;
import java.util.Map;

public class Recipient implements Comparable<Recipient> {

	/**
	 * Declaration order is the sort order used by compareTo. Each key is the prefix, colon
	 * included, that marks the type in a recipient key.
	 */
	public enum Type {
		USER("u:"),
		EMAIL("e:"),
		OTHER_USER("o:"),
		ROLE("r:"),
		GROUP("g:"),
		FIELD("cf:");
		
		private String key;
		Type(String key) {
			this.key = key;
		}
		
		/**
		 * Returns the first type whose prefix starts the trimmed key; null or unmatched input
		 * gives null. No prefix begins another, so the loop order cannot change the result.
		 */
		public static Type fromKey(String key) {
			for(Type t : Type.values()) {
				if(key!=null && key.trim().startsWith(t.key)) {
					return t;
				}
			}
			return null;
		}
	}
	
	private String key;
	private String displayName;
	private Type type;
	
	public Recipient(String key, String displayName, Type type) {
		this.key = key;
		this.displayName = displayName;
		this.type = type;
	}
	
	public String getKey() {
		return key;
	}
	
	public void setKey(String key) {
		this.key = key;
	}
	
	public String getDisplayName() {
		return displayName;
	}
	
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	
	public Type getType() {
		return type;
	}
	
	public void setType(Type type) {
		this.type = type;
	}

	/**
	 * Text after the first colon, so 'cf:customfield_10010' gives 'customfield_10010'; a key
	 * without a colon comes back whole, because indexOf returns -1 and substring(0) is the whole
	 * key.
	 */
	public String getId() {
		return getKey().substring(getKey().indexOf(":")+1);
	}

	@Override
	//sort by type
	public int compareTo(Recipient o) {
		return type.compareTo(o.type);
	}
	
	/**
	 * These checks compare the whole key exactly, so a key with surrounding spaces or different
	 * case does not match.
	 */
	public boolean isMe() {
		return "o:me".equals(getKey());
	}
	
	public boolean isReporter() {
		return "o:reporter".equals(getKey());
	}
	
	public boolean isAssignee() {
		return "o:assignee".equals(getKey());
	}
	
	public boolean isWatchers() {
		return "o:watchers".equals(getKey());
	}

	public boolean isProjectLead() {
		return "o:lead".equals(getKey());
	}
	
	public boolean isComponentLead() {
		return "o:comp".equals(getKey());
	}

	/**
	 * Resolves each key into a map keyed by its trimmed form. Null, blank or colon-less keys are
	 * skipped, and a repeated key replaces the earlier entry. A null array gives an empty map.
	 */
	public static Map<String, Recipient> buildRecipients(String[] recipientKeys, CustomFieldManager customFieldManager, GroupManager groupManager, ProjectRoleManager projectRoleManager, I18nHelper i18n) {
		Map<String, Recipient> result = null;
		if(recipientKeys==null) {
			result = new HashMap<String, Recipient>(0);
		} else {
			result = new HashMap<String, Recipient>(recipientKeys.length);
			for(String r : recipientKeys) {
				r = r==null?"":r.trim();
				int p = r.indexOf(":");
				if(p>-1) {
					String id = r.substring(p+1);
					// Only the part up to and including the first colon is matched, so 'g:a:b' is
					// a group with id 'a:b'.
					Type type = Type.fromKey(r.substring(0, p+1));
					if(type!=null) switch(type) {
						case OTHER_USER : {
							String displayName = null;
							// Any 'o:' key is added even if unrecognized; its display name then
							// stays null.
							if(r.equals("o:me")){displayName = i18n.getText("issuemail.form.cc.me");}
							else if(r.equals("o:reporter")){displayName = i18n.getText("issuemail.form.to.reporter");}
							else if(r.equals("o:assignee")){displayName = i18n.getText("issuemail.form.to.assignee");}
							else if(r.equals("o:watchers")){displayName = i18n.getText("issuemail.form.to.watchers");}
							else if(r.equals("o:lead")){displayName = i18n.getText("issuemail.form.cc.lead");}
							else if(r.equals("o:comp")){displayName = i18n.getText("issuemail.form.componentleads");}
							result.put(r, new Recipient(r, displayName, type));
							break;
						}
						case GROUP  : {
							Group g = groupManager.getGroup(id);
							if(g!=null) {
								result.put(r, new Recipient(r, g.getName(), Type.GROUP));
							}
							break;
						}
						case ROLE   : {
							// The id must be numeric: 'r:abc' makes parseLong throw
							// NumberFormatException out of this method.
							ProjectRole role = projectRoleManager.getProjectRole(Long.valueOf(Long.parseLong(id)));
							if(role!=null) {
								result.put(r, new Recipient(r, role.getName(), Type.ROLE));
							}
							break;
						}
						case FIELD  : {
              CustomField cf = customFieldManager.getCustomFieldObject(id);
							if(cf!=null) {
								result.put(r, new Recipient(r, cf.getName(), Type.FIELD));
							}
							break;
						}
            // USER and EMAIL keys land here and are left out of the result.
            default:
              break;
					}
				}
			}
		}
		return result;			
	}

  /**
   * Single-key form of the same resolution. It returns null for a blank, colon-less, unknown,
   * unresolved, USER or EMAIL key.
   */
  public static Recipient buildRecipient(String recipientKey, CustomFieldManager customFieldManager, GroupManager groupManager, ProjectRoleManager projectRoleManager, I18nHelper i18n) {
    Recipient recipient = null;

    recipientKey = recipientKey==null?"":recipientKey.trim();
    int p = recipientKey.indexOf(":");
    if(p>-1) {
      String id = recipientKey.substring(p+1);
      Type type = Type.fromKey(recipientKey.substring(0, p+1));
      if(type!=null) switch(type) {
        case OTHER_USER : {
          String displayName = null;
          if(recipientKey.equals("o:me")){displayName = i18n.getText("issuemail.form.cc.me");}
          else if(recipientKey.equals("o:reporter")){displayName = i18n.getText("issuemail.form.to.reporter");}
          else if(recipientKey.equals("o:assignee")){displayName = i18n.getText("issuemail.form.to.assignee");}
          else if(recipientKey.equals("o:watchers")){displayName = i18n.getText("issuemail.form.to.watchers");}
          else if(recipientKey.equals("o:lead")){displayName = i18n.getText("issuemail.form.cc.lead");}
          else if(recipientKey.equals("o:comp")){displayName = i18n.getText("issuemail.form.componentleads");}
          recipient = new Recipient(recipientKey, displayName, type);
          break;
        }
        case GROUP  : {
          Group g = groupManager.getGroup(id);
          if(g!=null) {
            recipient = new Recipient(recipientKey, g.getName(), Type.GROUP);
          }
          break;
        }
        case ROLE   : {
          ProjectRole role = projectRoleManager.getProjectRole(Long.valueOf(Long.parseLong(id)));
          if(role!=null) {
            recipient = new Recipient(recipientKey, role.getName(), Type.ROLE);
          }
          break;
        }
        case FIELD  : {
          CustomField cf = customFieldManager.getCustomFieldObject(id);
          if(cf!=null) {
            recipient = new Recipient(recipientKey, cf.getName(), Type.FIELD);
          }
          break;
        }
        default:
          break;
      }
    }

    return recipient;
  }

  /**
   * Looks the key up untrimmed, while the map holds trimmed keys, so a key with leading or
   * trailing spaces returns null even when it resolves.
   */
  public static Recipient getRecipientObject(String recipientKey, CustomFieldManager customFieldManager, GroupManager groupManager, ProjectRoleManager projectRoleManager, I18nHelper i18n) {
    Map<String, Recipient> map = Recipient.buildRecipients(new String[] {recipientKey}, customFieldManager, groupManager, projectRoleManager, i18n);
    return map.get(recipientKey);
  }

}
