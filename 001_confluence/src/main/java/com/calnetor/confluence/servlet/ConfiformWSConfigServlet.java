/*
 * Renders an HTML fragment listing the web-service configurations that the current user may both
 * view and edit, for use as a picker. POST is handled exactly like GET. The configs are loaded,
 * filtered against the user's view and edit restrictions, sorted by name and given a blank first
 * entry. Each config is then told which one the request selected, and the list goes through a
 * Velocity template to the response writer. The base URL is added to the template context even
 * when no config remains.
 */
package com.calnetor.confluence.servlet;

import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.calnetor.confluence.plugins.confiforms.ConfiFormMacro;
import com.calnetor.confluence.plugins.confiforms.action.BaseAction;
import com.calnetor.confluence.plugins.confiforms.action.config.WSConfig;
import com.calnetor.confluence.plugins.confiforms.service.StorageManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ConfiformWSConfigServlet
    extends HttpServlet
{

    /**
     * The template path comes from the package of ConfiFormMacro with dots turned into slashes, so
     * package a.b gives a/b/templates/wsconfig-params.vm on the classpath.
     */
    static final String TEMPLATE_WS_TEMPLATE =
        ConfiFormMacro.class.getPackage().getName().replaceAll("\\.", "/") + "/templates/wsconfig-params.vm";

    private final SettingsManager settingsManager;

    private StorageManager storageManager;
    private UserAccessor userAccessor;
    private TemplateRenderer renderer;

    public ConfiformWSConfigServlet( TemplateRenderer renderer, StorageManager storageManager,
                                     UserAccessor userAccessor,
                                     SettingsManager settingsManager )
    {
        this.storageManager = storageManager;
        this.userAccessor = userAccessor;
        this.renderer = renderer;
        this.settingsManager = settingsManager;
    }

    @Override
    protected void doPost( HttpServletRequest req, HttpServletResponse resp )
        throws ServletException, IOException
    {
        doGet( req, resp );
    }

    @Override
    protected void doGet( HttpServletRequest req, HttpServletResponse resp )
        throws ServletException, IOException
    {
        // The list is changed in place below (removeIf, sort, add), so it must be mutable.
        List<WSConfig> wsConfigs = this.storageManager.loadWsConfigs( true );
        // Drops every config whose view or edit restrictions deny the current username.
        filter( this.userAccessor, wsConfigs, AuthenticatedUserThreadLocal.getUsername() );
        wsConfigs.removeIf(
            config -> !BaseAction.hasAccessToConfig(
                config.getRestrictionsSet(),
                this.userAccessor,
                AuthenticatedUserThreadLocal.getUsername() ) );

        // Case-insensitive ordering by name, so "beta" sorts between "Alpha" and "Gamma"; each
        // name must be non-null for compareToIgnoreCase.
        wsConfigs.sort( ( config, config2 ) -> config.getName().compareToIgnoreCase( config2.getName() ) );
        // Sets the content type here, before getWriter further down, so the UTF-8 charset applies
        // to the writer.
        Map<String, Object> context = this.initVelocityContext( resp );

        // With no accessible configs, the template receives only baseUrl and no wsConfigs,
        // selectedWSConfig or fieldName keys.
        if ( !wsConfigs.isEmpty() )
        {
            // The empty config is inserted after sorting, so it stays at index 0 whatever the
            // names are.
            wsConfigs.add( 0, new WSConfig() );

            // Null when the request has no such parameter; the value is passed on as it is.
            final String selectedWSConfig =
                this.getParameterValue( req, "selectedWSConfig" );

            setSelected( wsConfigs, selectedWSConfig );

            context.put( "wsConfigs", wsConfigs );
            context.put( "selectedWSConfig", selectedWSConfig );
            context.put( "fieldName", this.getParameterValue( req, "fieldName" ) );
        }

        context.put("baseUrl", settingsManager.getGlobalSettings().getBaseUrl());

        PrintWriter writer = resp.getWriter();
        this.renderer.render( TEMPLATE_WS_TEMPLATE, context, writer );
        writer.close();
    }

    /**
     * Besides creating the empty mutable context map, this sets the response content type.
     */
    private Map<String, Object> initVelocityContext( HttpServletResponse resp )
    {
        resp.setContentType( "text/html;charset=utf-8" );
        return new HashMap<>();
    }

    /**
     * Removes configs in place; a config survives only if both its view and its edit restriction
     * sets grant access to username.
     */
    public static void filter( UserAccessor userAccessor, List<WSConfig> configurations, String username )
    {
        // filter by restrictions
        configurations.removeIf( config -> !BaseAction.hasAccessToConfig(
            config.getRestrictionsSet(),
            userAccessor,
            username ) );
        // filter by edit restrictions
        configurations.removeIf( config -> !BaseAction.hasAccessToConfig(
            config.getEditRestrictionsSet(),
            userAccessor,
            username ) );
    }

    private String getParameterValue( HttpServletRequest req, String key )
    {
        return req.getParameter( key );
    }

    /**
     * Calls select on every entry, including the blank one at index 0; WSConfig decides what
     * matching the id means.
     */
    public static void setSelected( List<WSConfig> wsConfigs, String selectedConfigId )
    {
        for ( WSConfig config : wsConfigs )
        {
            config.select( selectedConfigId );
        }
    }

}
