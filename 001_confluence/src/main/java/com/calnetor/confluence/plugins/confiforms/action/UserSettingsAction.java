/*
 * Profile-page action that lists the web service configurations the current user may manage.
 * doDefault loads all configurations and keeps those the user owns and whose restrictions let the
 * user in. It sorts them by name and attaches a last-used time read from the cache. The list is
 * exposed through getWsConfigs, and the static isOwner check can be called on its own.
 */
package com.calnetor.confluence.plugins.confiforms.action;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.actions.AbstractUserProfileAction;
import com.atlassian.xwork.HttpMethod;
import com.atlassian.xwork.PermittedMethods;
import com.calnetor.confluence.plugins.confiforms.action.config.WSConfig;
import com.calnetor.confluence.plugins.confiforms.service.StorageManager;
import com.calnetor.confluence.plugins.confiforms.service.cache.ConfiFormsCacheManager;
import com.calnetor.confluence.plugins.confiforms.util.ComparatorFactory;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class UserSettingsAction extends AbstractUserProfileAction {

    protected StorageManager storageManager;

    private ConfiFormsCacheManager confiFormsCacheManager;

    /**
     * The field is final and is refilled by doDefault through clear and addAll, so the getter
     * always returns the same list object.
     */
    private final List<WSConfig> wsConfigs = new ArrayList<>();

    public void setStorageManager(StorageManager storageManager) {
        this.storageManager = storageManager;
    }

    public void setConfiFormsCacheManager(ConfiFormsCacheManager confiFormsCacheManager) {
        this.confiFormsCacheManager = confiFormsCacheManager;
    }

    public List<WSConfig> getWsConfigs() {
        return wsConfigs;
    }

    @PermittedMethods({HttpMethod.GET, HttpMethod.POST})
    public String doDefault() throws Exception {

        // This local list shadows the field and is filtered and sorted in place, so loadWsConfigs
        // has to return a mutable list.
        List<WSConfig> wsConfigs = storageManager.loadWsConfigs(true);
        // A configuration stays only if it passes both the ownership check and the restriction
        // check.
        wsConfigs.removeIf(wsConfig -> !isOwner(wsConfig, permissionManager, userAccessor));
        wsConfigs.removeIf(wsConfig -> !BaseAction.hasAccessToConfig(wsConfig.getRestrictionsSet(), userAccessor, AuthenticatedUserThreadLocal.getUsername()));
        wsConfigs.sort(ComparatorFactory.getComparator("name"));

        if (confiFormsCacheManager != null) {
            for (WSConfig config : wsConfigs) {
                // The cache is keyed by configuration id. Only numeric contents are taken as the
                // last-used time, so an empty or non-numeric entry leaves that time unset.
                String contents = confiFormsCacheManager.getContents(config.getId(), -1);
                if (GeneralUtils.isLongNumber(contents)) {
                    config.setLastTimeUsed(GeneralUtils.toLong(contents));
                }
            }
        }
        
        this.wsConfigs.clear();
        this.wsConfigs.addAll(wsConfigs);
        
        return SUCCESS;
    }

    /**
     * Returns true for a null config and for any user with administrative access. Other users need
     * a non-blank username that equals one of the comma-separated owners after trimming, or
     * membership in one of the trimmed owner groups. For example, owners " u1, u2 " match user u2.
     */
    public static boolean isOwner(WSConfig wsConfig, PermissionManager permissionManager, UserAccessor userAccessor) {
        if (wsConfig == null) {
            return true;
        }
        if (!MacroUtils.isHasAdministrativeAccess(permissionManager, userAccessor)) {
            // When no owners are configured, a non-admin is never an owner.
            if (!wsConfig.hasOwners()) {
                return false;
            }
            boolean isOwner = false;
            String currentUser = AuthenticatedUserThreadLocal.getUsername();
            if (StringUtils.isNotBlank(currentUser)) {
                if (StringUtils.isNotBlank(wsConfig.getOwners())) {
                    final String[] owners = wsConfig.getOwners().split(",");
                    for (final String owner : owners) {
                        if (GeneralUtils.unnullify(currentUser).trim().equals(GeneralUtils.unnullify(owner).trim())) {
                            isOwner = true;
                            break;
                        }
                    }
                }
                // Owner groups are checked only when no owner name matched.
                if (!isOwner && StringUtils.isNotBlank(wsConfig.getOwnerGroups())) {
                    final String[] ownerGroups = wsConfig.getOwnerGroups().split(",");
                    for (final String ownerGroup : ownerGroups) {
                        if (MacroUtils.isInGroup(userAccessor, currentUser, GeneralUtils.unnullify(ownerGroup).trim())) {
                            isOwner = true;
                            break;
                        }
                    }
                }
            }
            return isOwner;
        }
        return true;
    }

}
