// Stand-in for the Confluence host API: why a plug-in licence is not valid.
package com.atlassian.upm.api.license.entity;

public enum LicenseError { EXPIRED, TYPE_MISMATCH, USER_MISMATCH, VERSION_MISMATCH }
