/*
 * Manages stored email configurations through the DAO and keeps exactly one global configuration,
 * creating it lazily with defaults on first read. Deleting and listing both read the global
 * configuration first, so they exclude it, and either call can trigger its creation.
 * resolveConfiguration walks the non-global configurations in their sorted order, checks each
 * against four project, issue-type and JQL rules, and falls back to the global one.
 */
package com.evbeno.jira.plugin.emailissue.config;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.evbeno.jira.plugin.emailissue.action.EmailSupportOptionsInitializer;
import com.evbeno.jira.plugin.emailissue.entity.Configuration;
import com.evbeno.jira.plugin.emailissue.entity.ConfigurationDao;
import com.evbeno.jira.plugin.emailissue.searcher.IssueSearcher;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DefaultConfigurationManager implements ConfigurationManager {
    /**
     * Static, so every instance of this class shares one monitor when creating the global
     * configuration.
     */
    private final static Object lock = new Object();
    private final ConfigurationDao configurationDao;
    private final ProjectRoleManager projectRoleManager;
    private final IssueSearcher issueSearcher;
    
    public DefaultConfigurationManager(ConfigurationDao configurationDao,
            ProjectRoleManager projectRoleManager,
            IssueSearcher issueSearcher) {
        this.configurationDao = configurationDao;
        this.projectRoleManager = projectRoleManager;
        this.issueSearcher = issueSearcher;
    }

    @Override
    public void updateGlobalConfiguration(Configuration conf) {
        configurationDao.update(conf);
    }

    @Override
    public Configuration getGlobalConfiguration() {
        // The unlocked read is the fast path; the re-read under the lock stops two threads that
        // both saw null from each creating a global configuration.
        Configuration conf = configurationDao.getGlobalConfigation();
        if(conf == null) {
            synchronized (lock) {
                conf = configurationDao.getGlobalConfigation();
                
                if(conf == null) {
                    conf = configurationDao.create();
                    
                    // A fresh global configuration starts with these three flags off before the
                    // email options are filled in.
                    conf.setFixOutlookBlankLine(Boolean.FALSE);
                    conf.setMultipartMixed(Boolean.FALSE);
                    conf.setDisableAttachments(Boolean.FALSE);
                    EmailSupportOptionsInitializer.initalizeEmailOptions(conf);
                    
                    // The first project role named exactly IssueMailSender becomes the permission
                    // role; if none exists, the permission roles are left unset.
                    Collection<ProjectRole> roles = projectRoleManager.getProjectRoles();
                    for(ProjectRole role : roles) {
                        if("IssueMailSender".equals(role.getName())) {
                            conf.setPermissionRoles(role.getId().toString());
                            break;
                        }
                    }
                    
                    // Persist the defaults before returning so the next lookup finds this record
                    // instead of creating another.
                    configurationDao.update(conf);
                }
            }
        }
        
        return conf;
    }

    @Override
    public Configuration getConfiguration(long ID) {
        // Zero or negative IDs return null without querying the DAO.
        return ID > 0 ? configurationDao.getById(ID) : null;
    }

    @Override
    public void deleteConfiguration(Configuration conf) {
        Configuration globalConf = getGlobalConfiguration();
        // Refuses null input and the global configuration itself, so the global record cannot be
        // removed through this method.
        if(conf != null && globalConf != null && conf.getID() != globalConf.getID()) {
            configurationDao.delete(conf);
        }
    }

    @Override
    public void updateConfiguration(Configuration conf) {
        if(conf != null) {
            configurationDao.update(conf);

        }
    }

    @Override
    public List<Configuration> getAllNonGlobalConfigurations() {
        Configuration globalConf = getGlobalConfiguration();
        List<Configuration> confs = new LinkedList<Configuration>();
        for(Configuration c : configurationDao.findAll()) {
            if(c.getID() != globalConf.getID()) {
                confs.add(c);
            }
        }
        // This order decides resolution priority in resolveConfiguration.
        Collections.sort(confs, new Configuration.EntityComparator());
        return confs;
    }

    @Override
    public Configuration newConfiguration() {
        return configurationDao.newEntity();
    }

    @Override
    public Configuration resolveConfiguration(Issue issue) {
        Configuration ret = null;
        List<Configuration> configurations = getAllNonGlobalConfigurations();
        // The first configuration in sorted order that passes any of the four checks wins, so rule
        // order only matters within one configuration. If configuration A (any project, no types,
        // no JQL) sorts before B (the issue's project and type), A is returned. Issue types are
        // compared as a whole string with equals, so a configuration matches only when the string
        // equals the issue's type ID. A blank JQL filter always passes; otherwise the issue must
        // match the JQL.
        for(Configuration c : configurations) {
            // project + issuetype - match
            if((c.getProjectId() != null && c.getProjectId().equals(issue.getProjectId())) &&
                    (StringUtils.isNotBlank(c.getIssueTypes())) &&
                        (c.getIssueTypes().equals(issue.getIssueTypeId())) &&
                        (StringUtils.isBlank(c.getJQLFilter()) || issueSearcher.issueMatchesJQLWithoutReindexing(c.getJQLFilter(), issue))) {
                
                ret = c;
                break;
            }
            
            // no project configured
            // issuetype - match
            if((c.getProjectId() == null) &&
                    (StringUtils.isNotBlank(c.getIssueTypes())) &&
                        (c.getIssueTypes().equals(issue.getIssueTypeId())) &&
                        (StringUtils.isBlank(c.getJQLFilter()) || issueSearcher.issueMatchesJQLWithoutReindexing(c.getJQLFilter(), issue))) {
                ret = c;
                break;
            }
            
            // project - match
            // no issuetypes configured
            if((c.getProjectId() != null && c.getProjectId().equals(issue.getProjectId())) &&
                    (StringUtils.isBlank(c.getIssueTypes())) &&
                        (StringUtils.isBlank(c.getJQLFilter()) || issueSearcher.issueMatchesJQLWithoutReindexing(c.getJQLFilter(), issue))) {
                ret = c;
                break;
            }
            
            // any project
            // no any issuetypes
            if((c.getProjectId() == null) &&
                    (StringUtils.isBlank(c.getIssueTypes())) &&
                        (StringUtils.isBlank(c.getJQLFilter()) || issueSearcher.issueMatchesJQLWithoutReindexing(c.getJQLFilter(), issue))) {
                ret = c;
                break;
            }
        }
        
        // No non-global configuration matched, or none exist, so the global one is used, created
        // on demand.
        if(ret == null) {
            ret = getGlobalConfiguration();            
        }
        
        return ret;
    }
}
