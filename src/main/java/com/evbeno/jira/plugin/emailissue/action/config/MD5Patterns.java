/*
 * Manages two attachment lists, MD5 fingerprints and attachment name filters, plus the global
 * attachment size threshold. Every action that changes data first requires the global ADMINISTER
 * permission and returns an error result otherwise. After a change it redirects back to the same
 * page. doExecute loads the current threshold so the form shows it. desc, pattern and patternId
 * are shared by both lists, so the same bound values serve adding or deleting in either one.
 */
package com.evbeno.jira.plugin.emailissue.action.config;

import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.evbeno.jira.plugin.emailissue.config.ConfigurationManager;
import com.evbeno.jira.plugin.emailissue.entity.AttachmentNameFilter;
import com.evbeno.jira.plugin.emailissue.entity.AttachmentNameFilterDao;
import com.evbeno.jira.plugin.emailissue.entity.Configuration;
import com.evbeno.jira.plugin.emailissue.entity.MD5Pattern;
import com.evbeno.jira.plugin.emailissue.entity.MD5PatternDao;
import com.evbeno.jira.plugin.emailissue.util.Authorizer;
import com.evbeno.jira.plugin.emailissue.util.MD5Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import webwork.action.ServletActionContext;

public class MD5Patterns extends TabSupport {

    private final MD5PatternDao md5PatternDao;
    private final AttachmentNameFilterDao attachmentNameFilterDao;
    private String desc;
    private String pattern;
    private Long patternId;
    private Long attachmentSize;


    public MD5Patterns(Authorizer authorizer, DateTimeFormatterFactory dateTimeFormatterFactory,
                       ConfigurationManager configurationManager, MD5PatternDao md5PatternDao, AttachmentNameFilterDao attachmentNameFilterDao) {
        super(authorizer, dateTimeFormatterFactory, configurationManager);
        this.md5PatternDao = md5PatternDao;
        this.attachmentNameFilterDao = attachmentNameFilterDao;
    }

    public String getContentPage() {
        // use different design if running under JIRA >= 6
        return isBeforeJira6() ?
                "/templates/emailissue/operation/config/" + "md5-patterns" + ".vm" :
                "/templates/emailissue/operation/config/" + "md5-patterns" + "6" + ".vm";

    }

    @Override
    public String getActiveTabClass(String tabName) {
        return "patternsTab".equals(tabName)? "active-tab" : "";
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public Long getPatternId() {
        return patternId;
    }

    public void setPatternId(Long patternId) {
        this.patternId = patternId;
    }

    @Override
    protected String doExecute() throws Exception {
        // Fills attachmentSize from the stored global configuration before the base class renders
        // the page; without it, the size field would show only what the request bound.
        attachmentSize = configurationManager.getGlobalConfiguration().getFileSizeThreshold();
        return super.doExecute();
    }

    /**
     * Writes the submitted threshold, which may be null, into the global configuration and
     * persists it through the configuration manager.
     */
    public String doSaveSize() {
        if (!hasGlobalPermission(GlobalPermissionKey.ADMINISTER)) {
            return error();
        }
        Configuration config = configurationManager.getGlobalConfiguration();
        config.setFileSizeThreshold(attachmentSize);
        configurationManager.updateGlobalConfiguration(config);
        return getRedirect("/secure/admin/jeti/md5patterns.jspa");
    }

    public String doDelete() {
        if (!hasGlobalPermission(GlobalPermissionKey.ADMINISTER)) {
            return error();
        }

        // A null or zero id is taken as no selection, so nothing is looked up or deleted.
        if (patternId != null && patternId != 0) {
            MD5Pattern md5p = md5PatternDao.getById(patternId);
            if (md5p != null) {
                md5PatternDao.delete(md5p);
            }
        }
        return getRedirect("/secure/admin/jeti/md5patterns.jspa");
    }

    public String doDeleteBlacklist() {
        if (!hasGlobalPermission(GlobalPermissionKey.ADMINISTER)) {
            return error();
        }

        if (patternId != null && patternId != 0) {
            AttachmentNameFilter filter= attachmentNameFilterDao.getById(patternId);
            if (filter != null) {
                attachmentNameFilterDao.delete(filter);
            }
        }
        return getRedirect("/secure/admin/jeti/md5patterns.jspa");
    }

    /**
     * Hashes the uploaded multipart file named fileToHash with MD5Util and stores the hex digest
     * as a new pattern. If no file arrived, or hashing or saving throws, no pattern is added and
     * the redirect still happens.
     */
    public String doUpload() {
        if (!hasGlobalPermission(GlobalPermissionKey.ADMINISTER)) {
            return error();
        }
        File file = ServletActionContext.getMultiPartRequest().getFile("fileToHash");
        if (file != null && file.exists()) {
            try {
                String fingerPrint = MD5Util.md5Hex(file);
                // Add the md5
                String fileName = ServletActionContext.getMultiPartRequest().getFilesystemName("fileToHash");
                // The filesystem name sent for the upload is preferred; when it is blank, the
                // stored file's own name becomes the description.
                fileName = StringUtils.isBlank(fileName)? file.getName() : fileName;
                md5PatternDao.create(fileName, fingerPrint);
            } catch (Exception e) {
                // Do nothing
            }
        }


        return getRedirect("/secure/admin/jeti/md5patterns.jspa");
    }

    public String doAdd() {
        if (!hasGlobalPermission(GlobalPermissionKey.ADMINISTER)) {
            return error();
        }

        // desc and pattern are passed to the DAO unchecked, so blank or duplicate entries are
        // accepted as submitted.
        md5PatternDao.create(desc, pattern);

        return getRedirect("/secure/admin/jeti/md5patterns.jspa");
    }

    public String doAddBlacklist() {
        if (!hasGlobalPermission(GlobalPermissionKey.ADMINISTER)) {
            return error();
        }

        attachmentNameFilterDao.create(desc, pattern);

        return getRedirect("/secure/admin/jeti/md5patterns.jspa");
    }

    public List<MD5Pattern> getPatterns() {
        // Both lists are ordered by the DAO query clause on the DESCRIPTION column, ascending,
        // rather than sorted in Java.
        return new ArrayList<MD5Pattern>(Arrays.asList(md5PatternDao.findAll("DESCRIPTION ASC")));
    }

    public List<AttachmentNameFilter> getBlacklist() {
        return new ArrayList<AttachmentNameFilter>(Arrays.asList(attachmentNameFilterDao.findAll("DESCRIPTION ASC")));
    }

    public Long getAttachmentSize() {
        return attachmentSize;
    }

    public void setAttachmentSize(Long attachmentSize) {
        this.attachmentSize = attachmentSize;
    }
}
