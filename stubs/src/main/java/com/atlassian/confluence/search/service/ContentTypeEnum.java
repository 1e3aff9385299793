// Stand-in for the Confluence host API: content types for searches and notifications.
package com.atlassian.confluence.search.service;

public enum ContentTypeEnum {
    PAGE, SPACE
}
