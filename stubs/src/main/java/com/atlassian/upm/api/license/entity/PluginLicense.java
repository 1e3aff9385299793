// Stand-in for the Confluence host API: a plug-in licence. The host issues none; a test may fill the fields in a subclass.
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;
import java.util.Date;

public class PluginLicense {
    protected LicenseType licenseType;
    protected Option<LicenseError> error = Option.none();
    protected Option<Date> expiryDate = Option.none();
    protected Option<Date> maintenanceExpiryDate = Option.none();
    protected Option<Integer> maximumNumberOfUsers = Option.none();
    protected Organization organization;
    protected Option<String> supportEntitlementNumber = Option.none();
    protected boolean evaluation;

    public LicenseType getLicenseType() {
        return licenseType;
    }

    public Option<LicenseError> getError() {
        return error;
    }

    public boolean isValid() {
        return !error.isDefined();
    }

    public Option<Date> getExpiryDate() {
        return expiryDate;
    }

    public Option<Date> getMaintenanceExpiryDate() {
        return maintenanceExpiryDate;
    }

    public boolean isMaintenanceExpired() {
        return maintenanceExpiryDate.isDefined() && maintenanceExpiryDate.get().before(new Date());
    }

    public Option<Integer> getMaximumNumberOfUsers() {
        return maximumNumberOfUsers;
    }

    public boolean isUnlimitedNumberOfUsers() {
        return !maximumNumberOfUsers.isDefined();
    }

    public Organization getOrganization() {
        return organization;
    }

    public Option<String> getSupportEntitlementNumber() {
        return supportEntitlementNumber;
    }

    public boolean isEvaluation() {
        return evaluation;
    }
}
