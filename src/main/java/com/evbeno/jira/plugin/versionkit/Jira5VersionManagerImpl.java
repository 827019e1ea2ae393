/*
 * Fixed AppVersionManager that answers without inspecting the running instance: every check
 * returns false, the version object is null, and the version number is empty, so it reports no 6.x
 * thresholds at all.
 */
package com.evbeno.jira.plugin.versionkit;

import com.evbeno.jira.plugin.versionkit.VersionKit.SoftwareVersion;

public class Jira5VersionManagerImpl implements AppVersionManager {

    @Override
    public SoftwareVersion getApplicationVersion() {
        return null;
    }

    @Override
    public boolean isBeforeJira6() {
        return false;
    }

    @Override
    public boolean isJira61OrLater() {
        return false;
    }

    @Override
    public boolean isJira62OrLater() {
        return false;
    }

    @Override
    public String getVersionNumber() {
        return "";
    }

    @Override
    public boolean isJira64OrLater() {
        return false;
    }
}
