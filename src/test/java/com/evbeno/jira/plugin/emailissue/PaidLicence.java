package com.evbeno.jira.plugin.emailissue;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.LicenseType;
import com.atlassian.upm.api.license.entity.Organization;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import org.joda.time.DateTime;

/**
 * For tests only: a licence manager that holds a paid licence, handed to the host in place of its
 * stand-in (which holds none): {@code Host.boot(null, new PaidLicence())}.
 */
public class PaidLicence implements PluginLicenseManager, PluginLicense, Organization {

	@Override
	public Option<PluginLicense> getLicense() {
		return Option.<PluginLicense> some(this);
	}

	@Override
	public String getPluginKey() {
		return "com.evbeno.jira.plugin.email-this-issue";
	}

	@Override
	public Option<LicenseError> getError() {
		return Option.none();
	}

	@Override
	public Option<DateTime> getExpiryDate() {
		return Option.some(new DateTime().plusDays(30));
	}

	@Override
	public String getServerId() {
		return "TEST";
	}

	@Override
	public LicenseType getLicenseType() {
		return LicenseType.COMMERCIAL;
	}

	@Override
	public Organization getOrganization() {
		return this;
	}

	@Override
	public String getName() {
		return "Tests";
	}
}
