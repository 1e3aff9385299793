/*
 * Carries the result of a license check as an optional license error code and an optional
 * user-facing message. hasLicenseError reports a problem when either one is set, so the shared OK
 * instance, with both null, means a healthy license. The other checks test for particular error
 * codes. isCommercial maps a license type to the paid-style types by comparing enum names across
 * the two license type families.
 */
package com.calnetor.confluence.plugins.confiforms.util;

import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.LicenseType;

import org.apache.commons.lang.StringUtils;

/**
 * Representation of license verification result
 */
public class LicenseCheckResult {

    /**
     * Shared success result with no error and no message; hasLicenseError returns false for it.
     */
    static final LicenseCheckResult OK = new LicenseCheckResult(null, null);

    private final LicenseError licenseError;
    private final String message;

    private LicenseCheckResult(LicenseError licenseError, String message) {
        this.licenseError = licenseError;
        this.message  = message;
    }

    /**
     * A non-blank message alone is enough to count as an error, even when the error code is null.
     */
    public boolean hasLicenseError() {
        return
                StringUtils.isNotBlank(message) ||
                licenseError != null;
    }

    public boolean isMaintenanceExpiredOrVersionMismatch() {
        return LicenseError.EXPIRED.equals(licenseError)
                || LicenseError.VERSION_MISMATCH.equals(licenseError);
    }

    public String getMessage() {
        return message;
    }

    public static LicenseCheckResult create(LicenseError licenseError, String message) {
        return new LicenseCheckResult(licenseError, message);
    }

    /**
     * Compares by name because the argument is the plugin license type while the constants come
     * from the Confluence license type enum. COMMUNITY, ACADEMIC, NON_PROFIT and STARTER count
     * here as well as COMMERCIAL. A null type gives false.
     */
    public static boolean isCommercial(LicenseType licenseType) {
        return licenseType != null
                && (
                com.atlassian.extras.api.LicenseType.COMMERCIAL.name().equals(licenseType.name())
                        || com.atlassian.extras.api.LicenseType.COMMUNITY.name().equals(licenseType.name())
                        || com.atlassian.extras.api.LicenseType.ACADEMIC.name().equals(licenseType.name())
                        || com.atlassian.extras.api.LicenseType.NON_PROFIT.name().equals(licenseType.name())
                        || com.atlassian.extras.api.LicenseType.STARTER.name().equals(licenseType.name())
        );
    }

    public boolean isTypeMismatch() {
        return (LicenseError.TYPE_MISMATCH.equals(licenseError));
    }
}
