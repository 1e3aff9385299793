// Stand-in for the Confluence host API: property sets (injected, not called by the plug-in).
package com.atlassian.confluence.core;

public class ConfluencePropertySetManager {
}
