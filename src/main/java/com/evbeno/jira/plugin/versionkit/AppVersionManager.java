/*
 * Declares queries about the running application's version: the version object, checks against the
 * 6.0, 6.1, 6.2 and 6.4 thresholds, and a short version-number string.
 */
package com.evbeno.jira.plugin.versionkit;

import com.evbeno.jira.plugin.versionkit.VersionKit.SoftwareVersion;

public interface AppVersionManager {

    SoftwareVersion getApplicationVersion();

    boolean isBeforeJira6();

    boolean isJira61OrLater();

    boolean isJira62OrLater();

    boolean isJira64OrLater();

    String getVersionNumber();
}
