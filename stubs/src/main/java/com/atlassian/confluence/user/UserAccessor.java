// Stand-in for the Confluence host API: users, groups and memberships held in memory (no account is deactivated here).
package com.atlassian.confluence.user;

import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.User;
import com.atlassian.user.search.SearchResult;
import com.atlassian.user.search.query.UserNameTermQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class UserAccessor {
    public static final String ADMIN_GROUP = "confluence-administrators";

    private final Map<String, ConfluenceUser> users = new ConcurrentHashMap<>();
    private final Map<String, Group> groups = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> members = new ConcurrentHashMap<>();

    private static String id(String name) {
        return name == null ? "" : name.trim().toLowerCase();
    }

    public void addUser(ConfluenceUser user) {
        users.put(id(user.getName()), user);
    }

    public void addMembership(String groupName, String userName) {
        groups.putIfAbsent(id(groupName), new Group(groupName));
        members.computeIfAbsent(id(groupName), g -> ConcurrentHashMap.newKeySet()).add(id(userName));
    }

    public ConfluenceUser getUserByName(String name) {
        return name == null ? null : users.get(id(name));
    }

    public ConfluenceUser getUser(String name) {
        return getUserByName(name);
    }

    public ConfluenceUser getUserByKey(UserKey key) {
        return key == null ? null : users.values().stream().filter(u -> key.equals(u.getKey())).findFirst().orElse(null);
    }

    public SearchResult<User> findUsers(UserNameTermQuery query) throws EntityException {
        String term = id(query.getTerm());
        String rule = String.valueOf(query.getMatchingRule()).toLowerCase();
        List<User> found = new ArrayList<>();
        for (ConfluenceUser u : new TreeMap<>(users).values()) {
            String name = id(u.getName());
            boolean match = rule.startsWith("contains") ? name.contains(term) : rule.startsWith("starts") ? name.startsWith(term)
                    : rule.startsWith("ends") ? name.endsWith(term) : name.equals(term);
            if (match) {
                found.add(u);
            }
        }
        return new SearchResult<>(found);
    }

    public Group getGroup(String name) {
        return name == null ? null : groups.get(id(name));
    }

    public List<String> getGroupNames() {
        return groups.values().stream().map(Group::getName).sorted().collect(Collectors.toList());
    }

    public List<String> getGroupNamesForUserName(String userName) {
        String u = id(userName);
        return groups.values().stream().filter(g -> members.getOrDefault(id(g.getName()), Set.of()).contains(u))
                .map(Group::getName).sorted().collect(Collectors.toList());
    }

    public List<String> getGroupNames(User user) {
        return user == null ? new ArrayList<>() : getGroupNamesForUserName(user.getName());
    }

    public List<String> getMemberNamesAsList(Group group) {
        return members.getOrDefault(id(group.getName()), Set.of()).stream().map(n -> users.containsKey(n) ? users.get(n).getName() : n)
                .sorted().collect(Collectors.toList());
    }

    public boolean hasMembership(String groupName, String userName) {
        return members.getOrDefault(id(groupName), Set.of()).contains(id(userName));
    }

    public boolean isDeactivated(User user) {
        return false;
    }

    public boolean isSuperUser(User user) {
        return user != null && hasMembership(ADMIN_GROUP, user.getName());
    }

    public ProfilePictureInfo getUserProfilePicture(User user) {
        // Every user gets the same default picture path here, whereas Confluence returns the
        // user's own picture when one is set.
        return new ProfilePictureInfo("/images/icons/profilepics/default.svg");
    }
}
