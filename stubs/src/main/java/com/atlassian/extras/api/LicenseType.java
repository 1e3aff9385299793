// Stand-in for the Confluence host API: kinds of host licence.
package com.atlassian.extras.api;

public enum LicenseType { ACADEMIC, COMMERCIAL, COMMUNITY, DEMONSTRATION, DEVELOPER, HOSTED, NON_PROFIT, OPEN_SOURCE, PERSONAL, STARTER, TESTING }
