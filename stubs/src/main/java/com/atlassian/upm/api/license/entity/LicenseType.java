// Stand-in for the Confluence host API: kinds of plug-in licence.
package com.atlassian.upm.api.license.entity;

public enum LicenseType { ACADEMIC, COMMERCIAL, COMMUNITY, DEMONSTRATION, DEVELOPER, HOSTED, NON_PROFIT, OPEN_SOURCE, PERSONAL, STARTER, TESTING }
