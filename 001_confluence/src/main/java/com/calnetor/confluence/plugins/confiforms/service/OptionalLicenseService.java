/*
 * Tracks Confluence's LicenseService through OptionalService, so lookups yield null when that
 * service is absent.
 */
package com.calnetor.confluence.plugins.confiforms.service;

import com.atlassian.confluence.license.LicenseService;

public class OptionalLicenseService extends OptionalService<LicenseService> {

    public OptionalLicenseService(Class<LicenseService> type) {
        super(type);
    }
}
