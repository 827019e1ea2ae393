/*
 * Works out once, at construction, where the running application's version falls against 6.0, 6.1,
 * 6.2 and 6.4, and caches the answers in final fields. Both constructors parse the BuildUtilsInfo
 * version string through VersionKit, derive the threshold flags, and then derive a short
 * version-number code from those flags. The getters only return the cached values, so a later
 * change of version is never seen by an existing instance.
 */
package com.evbeno.jira.plugin.versionkit;

import static com.evbeno.jira.plugin.versionkit.VersionKit.version;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.evbeno.jira.plugin.versionkit.VersionKit.SoftwareVersion;

public class AppVersionManagerImpl implements AppVersionManager {

    private BuildUtilsInfo buildUtilsInfo;
    private final SoftwareVersion JIRA_VERSION;

    /**
     * Major.minor thresholds that the parsed running version is compared against.
     */
    private final SoftwareVersion JIRA60_VERSION = version(6, 0);
    private final SoftwareVersion JIRA61_VERSION = version(6, 1);
    private final SoftwareVersion JIRA62_VERSION = version(6, 2);
    private final SoftwareVersion JIRA64_VERSION = version(6, 4);

    private final boolean BEFORE_JIRA6;
    private final boolean JIRA61_OR_GREATER;
    private final boolean JIRA62_OR_GREATER;
    private final boolean JIRA64_OR_GREATER;

    private final String VERSION_NUMBER;

    /**
     * Fetches BuildUtilsInfo from ComponentAccessor itself, then derives the same values as the
     * other constructor.
     */
    public AppVersionManagerImpl() {
        buildUtilsInfo = ComponentAccessor.getComponentOfType(BuildUtilsInfo.class);
        JIRA_VERSION = VersionKit.parse(buildUtilsInfo.getVersion());
        // Each check guards against a null parse result, in which case every flag is false and the
        // version number is empty.
        BEFORE_JIRA6 = JIRA_VERSION != null && JIRA_VERSION.isLessThan(JIRA60_VERSION);
        JIRA61_OR_GREATER = JIRA_VERSION != null && JIRA_VERSION.isGreaterThanOrEqualTo(JIRA61_VERSION);
        JIRA62_OR_GREATER = JIRA_VERSION != null && JIRA_VERSION.isGreaterThanOrEqualTo(JIRA62_VERSION);
        JIRA64_OR_GREATER = JIRA_VERSION != null && JIRA_VERSION.isGreaterThanOrEqualTo(JIRA64_VERSION);
        // This must run after the flags are assigned, because the getters read them. For example,
        // 6.3 passes the 6.2 check and gives "62", 6.1.2 gives "61", and 6.0 gives "". Version 6.4
        // and later also give "62", since there is no separate 6.4 branch.
        VERSION_NUMBER = isJira62OrLater() ? "62" : isJira61OrLater() ? "61" : "";
    }

    /**
     * Same derivation as above, but from a supplied BuildUtilsInfo instead of the container
     * lookup.
     */
    public AppVersionManagerImpl(BuildUtilsInfo buildUtilsInfo) {
        this.buildUtilsInfo = buildUtilsInfo;
        JIRA_VERSION = VersionKit.parse(buildUtilsInfo.getVersion());
        BEFORE_JIRA6 = JIRA_VERSION != null && JIRA_VERSION.isLessThan(JIRA60_VERSION);
        JIRA61_OR_GREATER = JIRA_VERSION != null && JIRA_VERSION.isGreaterThanOrEqualTo(JIRA61_VERSION);
        JIRA62_OR_GREATER = JIRA_VERSION != null && JIRA_VERSION.isGreaterThanOrEqualTo(JIRA62_VERSION);
        JIRA64_OR_GREATER = JIRA_VERSION != null && JIRA_VERSION.isGreaterThanOrEqualTo(JIRA64_VERSION);
        VERSION_NUMBER = isJira62OrLater() ? "62" : isJira61OrLater() ? "61" : "";
    }

    @Override
    public SoftwareVersion getApplicationVersion() {
        return null;
    }

    @Override
    public boolean isBeforeJira6() {
        return BEFORE_JIRA6;
    }

    @Override
    public boolean isJira61OrLater() {
        return JIRA61_OR_GREATER;
    }

    @Override
    public boolean isJira62OrLater() {
        return JIRA62_OR_GREATER;
    }

    @Override
    public boolean isJira64OrLater() {
        return JIRA64_OR_GREATER;
    }

    @Override
    public String getVersionNumber() {
        return VERSION_NUMBER;
    }
}
