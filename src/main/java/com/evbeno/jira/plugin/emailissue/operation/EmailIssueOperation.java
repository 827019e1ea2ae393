/*
 * Decides whether an issue operation is shown, and renders its HTML. init reads a comma-separated
 * list of project role names from the module parameters. showOperation turns those names into
 * roles on every call, and shows the operation when the current user holds any of them in the
 * issue's project, or when no role is found. getHtml renders the descriptor's view template.
 */
package com.evbeno.jira.plugin.emailissue.operation;

import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.issueoperation.DefaultPluggableIssueOperation;
import com.atlassian.jira.plugin.issueoperation.IssueOperationModuleDescriptor;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class EmailIssueOperation extends DefaultPluggableIssueOperation {

	private IssueOperationModuleDescriptor descriptor;
	private ProjectRoleManager prm;
	private String[] roleNames;
	
    @Override
    public void init(IssueOperationModuleDescriptor descriptor) {
        super.init(descriptor);
        this.descriptor = descriptor;
        String param = (String)this.descriptor.getParams().get("projectRoles");
        // without configured roles no role check is done
        if (!StringUtils.isEmpty(param)) {
        	// Spaces are removed before splitting, so "Developers, Users" gives Developers and
        	// Users, and names containing spaces are looked up without them.
        	roleNames = param.replaceAll(" ", "").split(",");
        	// The manager is fetched only here, so prm stays null without configured roles; it is
        	// used only when roleNames is set.
        	prm = (ProjectRoleManager)ComponentManager.getComponentInstanceOfType(ProjectRoleManager.class);
        } else {
        	roleNames = null;
        }
    }
    
    public boolean showOperation(Issue issue) {
    	Set<ProjectRole> projectRoles = getProjectRoles();
    	// The loop below stops at the first role the user holds.
    	boolean visible = projectRoles.isEmpty();

    	ApplicationUser user = ComponentManager.getInstance().getJiraAuthenticationContext().getUser();
		for (Iterator<ProjectRole> it = projectRoles.iterator(); !visible && it.hasNext();) {
			ProjectRole role = it.next();
			visible = prm.isUserInProjectRole(user, role, issue.getProjectObject());
		}
    	return visible;
    }
    
    private Set<ProjectRole> getProjectRoles() {
		Set<ProjectRole> projectRoles = new HashSet<ProjectRole>();		
	    if (roleNames != null) {
	    	for (int i = 0;  i < roleNames.length; i ++) {
	    		// Unknown names are skipped; if none match, the set is empty and everyone sees the
	    		// operation.
	    		ProjectRole role = prm.getProjectRole(roleNames[i]);
	        	if (role != null) {
	        		projectRoles.add(role);
	        	}
	    	}
	    }
	    return projectRoles;
	}
    
    public String getHtml(Issue issue) {
        Map params = new HashMap();
        params.put("issueoperation", this);
        params.put("issue", issue);
        params.put("descriptor", descriptor);
        params.put("i18n", descriptor.getI18nBean());
        return descriptor.getHtml("view", params);
    }

}
