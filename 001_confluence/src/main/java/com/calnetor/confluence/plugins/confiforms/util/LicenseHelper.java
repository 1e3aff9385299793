/*
 * Reports on and checks the app's plugin license, using the plugin license manager and
 * Confluence's own license service. getLicenseType turns the plugin license into a readable line
 * made of a type label and general details, and any failure falls back to UNKNOWN_LICENSE.
 * verifyLicense maps license errors, expired maintenance and expired evaluation to a
 * LicenseCheckResult with a message for the user, and returns the shared OK result when none
 * applies. isEvaluationLicense treats developer and testing Confluence installations as not being
 * on evaluation. Small helpers unwrap Option values into printable objects, giving "Unknown" when
 * a value is absent or its getter throws.
 */
package com.calnetor.confluence.plugins.confiforms.util;

import com.atlassian.confluence.license.LicenseService;
import com.atlassian.extras.api.LicenseType;
import com.atlassian.extras.api.confluence.ConfluenceLicense;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.calnetor.confluence.plugins.confiforms.service.ConfiContentPropertyManager;
import com.calnetor.confluence.plugins.confiforms.service.ServiceAbstractionProxy;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verifies license details
 */
public class LicenseHelper {

    private static final Logger LOG = LoggerFactory.getLogger(LicenseHelper.class);

    public static final String UNKNOWN_LICENSE = "Unknown, trial or no license. "
            + "Unlicensed (or trial) use of ConfiForms plugin for Confluence. "
            + "Please purchase a valid license through the Atlassian Marketplace";

    public static final int MAX_RECORDS_STORED_EVAL_LICENSE = 25;
    public static final int MAX_RECORDS_PROCESSED_EVAL_LICENSE = 1000;

    /**
     * Returns formatted license details
     * @param licenseManager license manager
     * @return formatted license details
     */
    public static String getLicenseType(PluginLicenseManager licenseManager) {
        try {
            // An undefined Option means no plugin license is installed; this is logged and
            // described as unknown.
            if (!licenseManager.getLicense().isDefined()) {
                LOG.error("License is undefined in the license manager...");
                return UNKNOWN_LICENSE;
            }
            PluginLicense license = licenseManager.getLicense().get();

            if (license == null) {
                LOG.error("License is null after calling to licenseManager.getLicense().get().");
                return UNKNOWN_LICENSE;
            }

            // Types are matched by enum name because the plugin license type and the Confluence
            // LicenseType are separate enums. Any type not listed falls through to
            // UNKNOWN_LICENSE.
            if (LicenseType.ACADEMIC.name().equals(license.getLicenseType().name())) {
                return "Academic license. " + getLicenseGeneralInfo(license);
            } else if (LicenseType.COMMERCIAL.name().equals(license.getLicenseType().name())) {
                return "Commercial license. " + getLicenseGeneralInfo(license);
            } else if (LicenseType.COMMUNITY.name().equals(license.getLicenseType().name())) {
                return "Community license. " + getLicenseGeneralInfo(license);
            } else if (LicenseType.DEMONSTRATION.name().equals(license.getLicenseType().name())) {
                return "Demonstration license. " + getLicenseGeneralInfo(license);
            } else if (LicenseType.DEVELOPER.name().equals(license.getLicenseType().name())) {
                return "Developer license. " + getLicenseGeneralInfo(license);
            } else if (LicenseType.NON_PROFIT.name().equals(license.getLicenseType().name())) {
                return "Non profit license. " + getLicenseGeneralInfo(license);
            } else if (LicenseType.OPEN_SOURCE.name().equals(license.getLicenseType().name())) {
                return "Open source license. " + getLicenseGeneralInfo(license);
            } else if (LicenseType.PERSONAL.name().equals(license.getLicenseType().name())) {
                return "Personal license. " + getLicenseGeneralInfo(license);
            } else if (LicenseType.STARTER.name().equals(license.getLicenseType().name())) {
                return "Starter license. " + getLicenseGeneralInfo(license);
            } else if (LicenseType.HOSTED.name().equals(license.getLicenseType().name())) {
                return "Hosted license. " + getLicenseGeneralInfo(license);
            } else if (LicenseType.TESTING.name().equals(license.getLicenseType().name())) {
                return "Testing license. " + getLicenseGeneralInfo(license);
            }
            return UNKNOWN_LICENSE;
        } catch (Exception e) {
            LOG.error("Error while retrieving license details", e);
            return UNKNOWN_LICENSE;
        }
    }

    private static String getLicenseGeneralInfo(PluginLicense license) {

        // Builds one sentence-style summary, e.g. " Max users: 50. Maintenance expiry date:
        // <date>. Licensed for : <org> <SEN>. License is  valid. Maintenance license is valid.".
        // The evaluation notice is added only for evaluation licenses. Each Option is unwrapped
        // through getValue, so absent parts print "Unknown".
        return " Max users: " + (
                license.isUnlimitedNumberOfUsers()
                        ? "UNLIMITED"
                        : getValue(license.getMaximumNumberOfUsers())
        )
                + ". Maintenance expiry date: " +
                getMaintenanceExpiryDate(license)
                + ". Licensed for : "
                + (license.getOrganization() == null ? "N/A" :
                license.getOrganization().getName())
                + " "
                + getValue(license.getSupportEntitlementNumber())
                + ". License is " + (license.isValid() ? " valid" : "NOT valid")
                + ". Maintenance license is " + (license.isMaintenanceExpired() ? "EXPIRED." : "valid.")
                + (license.isEvaluation() ? " EVALUATION license. Contact Example Vendor LLC, support@vendor.example,"
                + " ConfiForms app developers, to get help and support with your evaluation" : "")
                ;
    }

    /**
     * If reading the maintenance expiry date throws, the general expiry date is shown instead, and
     * "Unknown" if that throws as well.
     */
    private static Object getMaintenanceExpiryDate(PluginLicense license) {
        try {
            return getValue(license.getMaintenanceExpiryDate());
        } catch (Throwable ignored) {
            return getExpiryDate(license);
        }
    }

    private static Object getExpiryDate(PluginLicense license) {
        try {
            return getValue(license.getExpiryDate());
        } catch (Throwable ignored) {
            return "Unknown";
        }
    }

    /**
     * Returns the wrapped value when the Option is defined, and "Unknown" when it is null, empty
     * or throws while being read.
     */
    private static Object getValue(Option option) {
        try {
            return option != null && option.isDefined() ? option.get() : "Unknown";
        } catch (Throwable ignored) {
            return "Unknown";
        }
    }

    /**
     * Verifies license health for the given {@link PluginLicenseManager instance}
     * @param licenseManager instance to be checked
     * @return result of license check
     */
    public static LicenseCheckResult verifyLicense(PluginLicenseManager licenseManager, ConfiContentPropertyManager confiContentPropertyManager) {
        // Without a Confluence license service no checks run and the method returns OK.
        LicenseService licenseService = new ServiceAbstractionProxy().getLicenseService();
        if (licenseService != null) {
            try {
                ConfluenceLicense confluenceLicense = licenseService.retrieve();
                ConfiLogger.log("Confluence license details: " + confluenceLicense.getServerId() + " : " + confluenceLicense.getSupportEntitlementNumber());

                // Branches run in order, and the first one that matches decides the result. A
                // non-evaluation license with expired maintenance is reported as EXPIRED whatever
                // the error code is, and before any code-specific message.
                if (licenseManager.getLicense().isDefined()) {
                    PluginLicense license = licenseManager.getLicense().get();
                    Option<LicenseError> error = license.getError();
                    if (error.isDefined()) {
                        ConfiLogger.log("ConfiForms license error has occurred: " + error);
                        String licenseType = license.getLicenseType().name();
                        Option<Integer> maximumNumberOfUsers = license.getMaximumNumberOfUsers();
                        if (!license.isEvaluation() && license.isMaintenanceExpired()) {
                            return LicenseCheckResult.create(LicenseError.EXPIRED, "Maintenance license for ConfiForms app has expired. " +
                                    "ConfiForms app is in the READ-ONLY mode and could not be updated to newer versions. " +
                                    "Please consider renewing your license.");
                        } else if (LicenseError.EXPIRED.equals(error.get()))
                        {
                            return LicenseCheckResult.create(error.get(),
                                    "Expired license: Your license for ConfiForms app has expired and the app is in the READ-ONLY mode. Please use the 'Buy' button to purchase a new license.");

                        } else if (LicenseError.TYPE_MISMATCH.equals(error.get())
                                && !confluenceLicense.getLicenseType().name().equals(licenseType)) {
                            return LicenseCheckResult.create(error.get(),
                                    "Invalid license: Your ConfiForms app license does not match the " + licenseType
                                            + " license on this Confluence installation. " +
                                            "Please get a " + confluenceLicense.getLicenseType() + " license for ConfiForms app and try again.");

                        } else if (LicenseError.USER_MISMATCH.equals(error.get())) {
                            // The plugin license's user limit is read with get() without checking
                            // that it is defined; if it is absent, the exception is caught below
                            // and turned into a TYPE_MISMATCH result.
                            return LicenseCheckResult.create(error.get(), "Invalid license: " +
                                    "Your ConfiForms app is only licensed for " + maximumNumberOfUsers.get() + " users. " +
                                    "Your Confluence installation requires a license for " + confluenceLicense.getMaximumNumberOfUsers() + " users. " +
                                    "Please get a ConfiForms app license for " + confluenceLicense.getMaximumNumberOfUsers() + " users and try again.");

                        } else if (LicenseError.VERSION_MISMATCH.equals(error.get())) {
                            return LicenseCheckResult.create(error.get(), "Invalid license: " +
                                    "Your license for maintenance of ConfiForms app is not valid for this version " +
                                    "(version mismatch). Please use the 'Buy/Renew' button to purchase a proper license for the app.");

                        } else if (license.isEvaluation() && confiContentPropertyManager != null &&
                                confiContentPropertyManager.isExpired(confluenceLicense.getServerId())) {

                            return LicenseCheckResult.create(LicenseError.EXPIRED, "Invalid license: " +
                                    "Your evaluation license for ConfiForms app is invalid " +
                                    "and cannot be used for this app anymore. " +
                                    "Please use the 'Buy' button to purchase a proper license for the app.");

                        } else {
                            return LicenseCheckResult.create(error.get(), "Invalid license. " +
                                    "License error code: " + error.get() + ". " +
                                    "Please contact ConfiForms support to get this resolved.");
                        }

                    } else if (license.isEvaluation() && confiContentPropertyManager != null &&
                            confiContentPropertyManager.isExpired(confluenceLicense.getServerId())) {
                        return LicenseCheckResult.create(LicenseError.EXPIRED, "Invalid license: " +
                                "Your evaluation license for ConfiForms app is invalid. " +
                                "You cannot use this license for this app anymore. " +
                                "Please use the 'Buy' button to purchase a proper license for the app.");
                    }
                } else if (!LicenseType.DEVELOPER.equals(confluenceLicense.getLicenseType()) &&
                        !LicenseType.TESTING.equals(confluenceLicense.getLicenseType())) {
                    return LicenseCheckResult.create(LicenseError.TYPE_MISMATCH,
                            "Unlicensed version of ConfiForms app. Please contact your system administrator to purchase the license.");
                }
            } catch (Throwable e) {
                LOG.error("Unexpected error has occurred while verifying license details for ConfiForms app. ", e);
                return LicenseCheckResult.create(LicenseError.TYPE_MISMATCH,
                        "Could not verify license details for ConfiForms app. "
                                + "Please contact your system administrator. "
                                + getErrorDetails(e));
            }
        }
        return LicenseCheckResult.OK;
    }

    /**
     * Takes the exception's own message, or failing that its cause's, e.g. a wrapper with no
     * message around "timeout" gives "Raw exception message: timeout". Gives an empty string when
     * neither has text.
     */
    private static String getErrorDetails(Throwable e) {
        String message = null;
        if (StringUtils.isNotBlank(e.getMessage()))
            message = e.getMessage();
        if (StringUtils.isBlank(message) && e.getCause() != null && StringUtils.isNotBlank(e.getCause().getMessage()))
            message = e.getCause().getMessage();

        return StringUtils.isNotBlank(message) ? "Raw exception message: " + message : "";
    }

    /**
     * Check whether this is an evaluation license
     * @param licenseManager license manager
     * @return {@code true} if this is an evaluation license
     */
    public static boolean isEvaluationLicense(PluginLicenseManager licenseManager) {
        LicenseService licenseService = new ServiceAbstractionProxy().getLicenseService();
        ConfluenceLicense confluenceLicense = licenseService.retrieve();
        // Developer and testing Confluence installations are never treated as evaluation, even
        // when the plugin license is absent.
        if (confluenceLicense.getLicenseType().equals(LicenseType.DEVELOPER) ||
                confluenceLicense.getLicenseType().equals(LicenseType.TESTING))
            return false;
        // An undefined or null plugin license counts as evaluation; otherwise the license's own
        // evaluation flag decides.
        if (licenseManager.getLicense().isDefined()) {
            PluginLicense license = licenseManager.getLicense().get();
            if (license == null)
                return true;
            else
                return license.isEvaluation();
        } else
            return true;
    }
}
