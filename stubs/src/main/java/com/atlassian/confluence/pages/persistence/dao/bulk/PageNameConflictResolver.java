// Stand-in for the Confluence host API: gives a new title when a copied page's title is taken.
package com.atlassian.confluence.pages.persistence.dao.bulk;

public interface PageNameConflictResolver {
    boolean couldProvideNewName();

    int getMaxRetryNumber();

    String resolveConflict(int currentRetryNumber, String originalName);
}
