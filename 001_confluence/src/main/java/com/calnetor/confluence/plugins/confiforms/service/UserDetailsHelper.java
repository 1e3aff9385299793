/*
 * Turns user references stored in form fields into UserFromEntry objects using
 * StorageManager.lookupUserByUserNameOrUserKey. The references can come from a MultiValueHolder or
 * from collections of comma-separated names. Every path goes through loadUserValue, which returns
 * null for blank input and for lookup exceptions. loadUsers keeps those nulls in its list, while
 * both loadUserDetails variants drop them. The String variant joins one property per resolved user
 * with ", " through the UserToStringCallback.
 */
package com.calnetor.confluence.plugins.confiforms.service;

import com.calnetor.confluence.plugins.confiforms.model.MultiValueHolder;
import com.calnetor.confluence.plugins.confiforms.model.MultiValueRow;
import com.calnetor.confluence.plugins.confiforms.model.UserFromEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class UserDetailsHelper {
    private final StorageManager storageManager;

    public UserDetailsHelper(StorageManager storageManager){
        this.storageManager = storageManager;
    }

    /**
     * Parses the holder's string form with fromStorage(…, true). A failed lookup adds a null
     * element rather than skipping the row, so callers must tolerate null entries. Only an
     * exception thrown while reading a row skips that row.
     */
    public List<UserFromEntry> loadUsers(MultiValueHolder value) {
        MultiValueRow[] elements = MultiValueHolder.fromStorage(value.toString(), true);
        List<UserFromEntry> users = new ArrayList<>();
        for (MultiValueRow val : elements) {
            try {
                String existingUser = val.getValue();
                users.add(loadUserValue(existingUser, false));
            } catch (Exception e) {
                // ignore and continue
            }
        }
        return users;
    }

    /**
     * Null is treated as empty, and whitespace-only input returns null. The value is trimmed
     * before the lookup, so " admin" is looked up as "admin". Profile pictures are requested only
     * when the flag is true, which no caller here does.
     */
    private UserFromEntry loadUserValue(String value, boolean withProfilePic) {
        if (value == null) {
            value = "";
        }
        if (StringUtils.isNotBlank(value)) {
            try {
                return storageManager.lookupUserByUserNameOrUserKey(value.trim(), withProfilePic);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Each element may hold several comma-separated names. For example, ["a,b", "c"] triggers
     * three lookups, and unresolved names are left out. A null collection throws
     * NullPointerException here.
     */
    public List<UserFromEntry> loadUserDetails(Collection<String> usernames) {
        List<UserFromEntry> users = new ArrayList<>();
        for (String username : usernames) {
            if (StringUtils.isNotBlank(username)) {
                String[] unames = username.split(",");
                for (String uname : unames) {
                    UserFromEntry userFromEntry = loadUserValue(uname, false);
                    if (userFromEntry != null) {
                        users.add(userFromEntry);
                    }
                }
            }
        }
        return users;
    }

    /**
     * A null or empty collection returns "" before any lookup.
     */
    public String loadUserDetails(Collection<String> usernames, UserToStringCallback callback) {
        if (usernames == null || usernames.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String username : usernames) {
            if (StringUtils.isNotBlank(username)) {
                String[] unames = username.split(",");
                for (String uname : unames) {
                    UserFromEntry userFromEntry = loadUserValue(uname, false);
                    if (userFromEntry != null) {
                        // The separator is added only between resolved users, so ["a,x"] with x
                        // unresolved yields a's string with no trailing comma.
                        if (sb.length() > 0) {
                            sb.append(", ");
                        }
                        sb.append(callback.asString(userFromEntry));
                    }
                }
            }
        }
        return sb.toString();
    }

    /**
     * Example: ["a, b"] with both users found yields "A Full, B Full". The split leaves " b", and
     * loadUserValue trims the space before the lookup.
     */
    public String loadUserFullNames(Collection<String> usernames) {
        return loadUserDetails(usernames, (user) -> user == null ? "" : user.getFullName());
    }

    public String loadUserNames(Collection<String> usernames) {
        return loadUserDetails(usernames, (user) -> user == null ? "" : user.getUsername());
    }

    public String loadUserEmails(Collection<String> usernames) {
        return loadUserDetails(usernames, (user) -> user == null ? "" : user.getEmail());
    }

    interface UserToStringCallback {
        String asString(UserFromEntry user);
    }

}
