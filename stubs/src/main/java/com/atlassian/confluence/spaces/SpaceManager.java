// Stand-in for the Confluence host API: in-memory spaces and their administrators.
package com.atlassian.confluence.spaces;

import com.atlassian.user.User;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SpaceManager {
    private final Map<String, Space> spaces = new ConcurrentHashMap<>();
    private final Map<String, List<User>> admins = new ConcurrentHashMap<>();

    public void saveSpace(Space space) {
        spaces.put(space.getKey(), space);
    }

    public Space getSpace(String key) {
        return key == null ? null : spaces.get(key);
    }

    public List<Space> getAllSpaces() {
        List<Space> result = new ArrayList<>(spaces.values());
        result.sort(Comparator.comparing(Space::getKey));
        return result;
    }

    public List<Space> getAllSpaces(SpacesQuery query) {
        List<Space> result = new ArrayList<>();
        for (Space space : getAllSpaces()) {
            if ((query.getSpaceType() == null || query.getSpaceType() == space.getSpaceType())
                    && (query.getSpaceStatus() == null || query.getSpaceStatus() == space.getSpaceStatus())) {
                result.add(space);
            }
        }
        if ("name".equals(query.getSortBy())) {
            result.sort(Comparator.comparing(space -> String.valueOf(space.getName())));
        }
        return result;
    }

    public List<String> getAllSpaceKeys(SpaceStatus status) {
        List<String> result = new ArrayList<>();
        for (Space space : getAllSpaces()) {
            if (status == null || status == space.getSpaceStatus()) {
                result.add(space.getKey());
            }
        }
        return result;
    }

    /** The live list of the space's administrators. */
    public List<User> getSpaceAdmins(Space space) {
        return admins.computeIfAbsent(space.getKey(), key -> new CopyOnWriteArrayList<>());
    }
}
