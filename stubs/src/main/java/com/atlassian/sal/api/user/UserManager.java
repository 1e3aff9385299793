// Stand-in for the Confluence host API: SAL user look-ups over the UserAccessor's groups.
package com.atlassian.sal.api.user;

import com.atlassian.confluence.user.UserAccessor;

import java.util.stream.Collectors;

public class UserManager {
    private final UserAccessor userAccessor;

    public UserManager(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    public Iterable<String> findGroupNamesByPrefix(String prefix, int startIndex, int maxResults) {
        String p = prefix == null ? "" : prefix.toLowerCase();
        return userAccessor.getGroupNames().stream().filter(g -> g.toLowerCase().startsWith(p))
                .skip(startIndex).limit(maxResults).collect(Collectors.toList());
    }
}
