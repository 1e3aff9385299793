/*
 * A web-fragment condition that shows an item only when the storage editor setting is enabled. If
 * a comma-separated group list is also configured, the current user must belong to at least one of
 * those groups. A blank list lets every user through, anonymous ones included. Both settings are
 * read on each call, so changes apply without re-initialising the condition.
 */
package com.calnetor.confluence.servlet;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;
import com.calnetor.confluence.plugins.confiforms.service.settings.ConfiFormsSettingsManager;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class StorageEditorEnabledCondition
    implements Condition
{

    /**
     * Set by the constructor and replaceable through the setters below.
     */
    private ConfiFormsSettingsManager confiFormsSettingsManager;
    private UserAccessor userAccessor;

    public StorageEditorEnabledCondition( ConfiFormsSettingsManager confiFormsSettingsManager,
                                          UserAccessor userAccessor )
    {
        this.confiFormsSettingsManager = confiFormsSettingsManager;
        this.userAccessor = userAccessor;
    }

    public void setConfiFormsSettingsManager( ConfiFormsSettingsManager confiFormsSettingsManager )
    {
        this.confiFormsSettingsManager = confiFormsSettingsManager;
    }

    public void setUserAccessor( UserAccessor userAccessor )
    {
        this.userAccessor = userAccessor;
    }

    /**
     * The condition takes no module parameters, so the supplied map is ignored.
     */
    @Override
    public void init( Map<String, String> parameters )
        throws PluginParseException
    {
    }

    @Override
    public boolean shouldDisplay( Map<String, Object> parameters )
    {

        String storageEditors = this.confiFormsSettingsManager.getStorageEditors();
        // Short-circuits: when the group list is blank, the current user is never looked up.
        return this.confiFormsSettingsManager.isStorageEditorEnabled() && ( StringUtils.isBlank( storageEditors )
            || this.userIsInGroup( AuthenticatedUserThreadLocal.get(), storageEditors ) );
    }

    private boolean userIsInGroup( ConfluenceUser confluenceUser, String storageEditors )
    {
        // An anonymous request (no authenticated user) never matches a configured group list.
        if ( confluenceUser == null )
        {
            return false;
        }
        if ( StringUtils.isBlank( storageEditors ) )
        {
            return true;
        }

        Set<String> groupNames = new LinkedHashSet<>( userAccessor.getGroupNames( confluenceUser ) );
        // " admins, editors " splits into " admins" and " editors ", which are trimmed before
        // lookup.
        String[] groups = storageEditors.split( "," );

        for ( String group : groups )
        {
            // Exact, case-sensitive match: "Admins" does not match a group named "admins".
            if ( groupNames.contains( group.trim() ) )
            {
                return true;
            }
        }

        return false;

    }
}
