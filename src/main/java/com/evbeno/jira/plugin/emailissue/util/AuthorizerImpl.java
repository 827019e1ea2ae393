/*
 * Builds the effective Policy by first trying a license key stored with ActiveObjects, or a
 * bundled classpath resource when none is stored. The plugin license manager is consulted only
 * when that first policy is not valid. Every authorize call reads the stored key again, so a key
 * written by save applies on the next call. Each result also gets a management URL, built from the
 * base URL and the plugin key, and the global bulk-email flag.
 */
package com.evbeno.jira.plugin.emailissue.util;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.core.util.ClassLoaderUtils;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.evbeno.jira.plugin.emailissue.config.ConfigurationManager;
import com.evbeno.jira.plugin.emailissue.entity.Key;

import de.schlichtherle.util.ObfuscatedString;

import java.io.InputStream;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class AuthorizerImpl  implements  Authorizer {

	/**
	 * Name of the classpath resource read when no Key entity exists; built once at class load.
	 */
	private static String authorization = new ObfuscatedString(new long[] {
            787792087105692782L, -2311767152555568942L,
            5421762761476161241L, 6870180467328088988L,
           7111045965982973652L
    }).toString();

	/**
	 * Overwritten with the freshly read policy text on every authorize call.
	 */
	private String authorizationPolicy;
	private static transient Logger logger = Logger.getLogger(Authorizer.class.getName());
    private ActiveObjects ao;
    private JiraLicenseManager jiraLicenseManager;
    private final ApplicationProperties applicationProperties;
    private final ConfigurationManager configurationManager;
    private final PluginLicenseManager pluginLicenseManager;
	
	public AuthorizerImpl(PluginLicenseManager pluginLicenseManager, JiraLicenseManager jiraLicenseManager, ActiveObjects ao,
                          ApplicationProperties applicationProperties, ConfigurationManager configurationManager) {
		this.jiraLicenseManager = jiraLicenseManager;
        this.pluginLicenseManager = pluginLicenseManager;
        this.ao = ao;
        this.applicationProperties = applicationProperties;
        this.configurationManager = configurationManager;
	}
	
	/**
	 * @return the stored license key, otherwise the content of the bundled policy resource
	 */	
	private String getAuthorizationPolicyConfig() {
        // A stored entity wins even when its key is empty, which then yields an invalid policy.
        // The resource is read only when there is no entity at all.
        Key key = getKey();
        if (null != key) {
            return key.getKey();
        }
		InputStream is = null;
		try {
			is = ClassLoaderUtils.getResourceAsStream(authorization,Authorizer.class);
			// Any exception while reading the resource gives an empty string, which
			// validateCustomAuthorization treats as having no key.
			return FileUtils.readText(is);
		} catch (Exception e) {
			return "";
		} finally {
			// Close failures are ignored so they cannot replace a value already returned.
			try {
				if (is != null)
					is.close();
			} catch (Exception e) {
			}
		}
	}

    private Key getKey() {
        // Returns the first Key row, or null when there are none; any further rows are ignored.
        Key[] keys = ao.find(Key.class);
        for (Key key : keys) {
            return key;
        }
        return null;
    }

    @Override
    public Policy authorize() {
        // An expired or undecodable key policy is not valid, so control falls through to the
        // plugin license manager.
        Policy result = validateCustomAuthorization();
        if (!result.isValid()) {
            result = validateMktPlcLicense();
        }
        setLicenseConfigUrl(result);
        // Bulk email counts as disabled only when the global setting equals exactly 1.
        result.setBulkEmailDisabled(configurationManager.getGlobalConfiguration().getDisableBulk() == 1);
        return result;
    }

    private void setLicenseConfigUrl(Policy policy) {
        String baseUrl = applicationProperties.getString("jira.baseurl");
        // String concatenation turns a null base URL into the text "null" rather than throwing.
        String url = baseUrl + "/plugins/servlet/upm#manage/" + pluginLicenseManager.getPluginKey();
        policy.setLicenseConfigUrl(url);
    }

    private Policy validateMktPlcLicense() {
        // Starts out valid. It becomes invalid on a license error, and is replaced by an empty
        // invalid policy when no license is present or any call throws.
        Policy mktPlc = new Policy();
        mktPlc.setValid(true);
        try {
            Option<PluginLicense> license = pluginLicenseManager.getLicense();
            if (license.isDefined()) {
                PluginLicense pluginLicense = license.get();
                if (pluginLicense.getError().isDefined()) {
                    mktPlc.setPolicyError(pluginLicense.getError().get().name());
                    mktPlc.setValid(false);
                } else {
                    // Only date is set, not exp, so getExp stays null here. A license with no
                    // expiry leaves date null too.
                    mktPlc.setDate(pluginLicense.getExpiryDate().isDefined() ? pluginLicense.getExpiryDate().get().toDate() : null);
                    // The count is always "0" on this path, so getNumInt returns 0.
                    mktPlc.setNum("0");
                    mktPlc.setSid(pluginLicense.getServerId());
                    mktPlc.setType(pluginLicense.getLicenseType().toString());
                    mktPlc.setName(pluginLicense.getOrganization() != null ? pluginLicense.getOrganization().getName() : "");
                    mktPlc.setValid(true);
                }
            } else {
                mktPlc = Policy.invalid();
            }
        } catch (Exception e) {
            mktPlc = Policy.invalid();
        }
        // Both flags are set even on the invalid fallbacks, so callers can tell this result came
        // from the plugin license path.
        mktPlc.setMktPlc(true);
        mktPlc.setUPMLicenseAware(true);
        return mktPlc;
    }

    private Policy validateCustomAuthorization() {
        authorizationPolicy = getAuthorizationPolicyConfig();
        // Null or empty text returns an invalid policy without trying to decode it.
        if (StringUtils.isEmpty(authorizationPolicy)) return Policy.invalid();

        try {
            Policy p = new Policy(authorizationPolicy);
            // A decoded key always has a date, since the constructor either parses one or throws.
            // done is true once the current time is past that date, and valid is its opposite.
            p.setDone(p.getDate() != null && System.currentTimeMillis() > p.getDate().getTime());
            p.setFew(true);
            p.setValid(!p.isDone());
            return p;
        } catch (Exception e) {
            return Policy.invalid();
        }
    }

    @Override
    public void save(final String licenseKey) {
        // getKey and the create, update or delete run in one ActiveObjects transaction, so the
        // read and the write see the same state.
        ao.executeInTransaction(new TransactionCallback<Key>() {
            @Override
            public Key doInTransaction() {
                Key key = getKey();
                // A null or empty key deletes the stored entity, so later authorize calls fall
                // back to the bundled resource.
                if (null != key && (null == licenseKey || "".equals(licenseKey))) {
                    ao.delete(key);
                    return key;
                }
                if (null == key) {
                    // The first save creates the single entity that getKey returns afterwards.
                    key = ao.create(Key.class);
                }
                key.setKey(licenseKey);
                key.save();
                return key;
            }
        });

    }
}
