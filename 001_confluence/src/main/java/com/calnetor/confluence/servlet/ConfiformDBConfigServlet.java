/*
 * Builds the database configuration selector HTML. Stored configurations are filtered to those the
 * current user may both view and edit, sorted, and rendered through a Velocity template. Anonymous
 * users get an empty list, and with an empty list only baseUrl reaches the template. A non-empty
 * list gets a blank configuration at its head, and every entry is passed the selected id from the
 * request before rendering.
 */
package com.calnetor.confluence.servlet;

import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.calnetor.confluence.plugins.confiforms.ConfiFormMacro;
import com.calnetor.confluence.plugins.confiforms.action.BaseAction;
import com.calnetor.confluence.plugins.confiforms.action.config.DBConfig;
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

/**
 * Renders the Database configuration select
 */
public class ConfiformDBConfigServlet extends HttpServlet {

    /**
     * Template path built from ConfiFormMacro's package with dots turned into slashes; package a.b
     * gives a/b/templates/dbconfig-params.vm.
     */
    final static String TEMPLATE_DB_TEMPLATE = ConfiFormMacro.class.getPackage().getName().replaceAll("\\.", "/") + "/templates/dbconfig-params.vm";

    private final SettingsManager settingsManager;
    private final StorageManager storageManager;
    private final UserAccessor userAccessor;
    private final TemplateRenderer renderer;

    public ConfiformDBConfigServlet(TemplateRenderer renderer, StorageManager storageManager, UserAccessor userAccessor, SettingsManager settingsManager) {
        this.storageManager = storageManager;
        this.userAccessor = userAccessor;
        this.renderer = renderer;
        this.settingsManager = settingsManager;
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        doGet(req, resp);
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        List<DBConfig> dbConfigs = storageManager.loadDbConfigs();

        // Filtering runs with the username even for anonymous users; their list is then emptied
        // below anyway.
        filter(userAccessor, dbConfigs, AuthenticatedUserThreadLocal.getUsername());
        // Sorted by name, ignoring case, before the blank entry is added, so the blank entry stays
        // at index 0.
        dbConfigs.sort((config, config2) -> config.getName().compareToIgnoreCase(config2.getName()));
        if (AuthenticatedUserThreadLocal.isAnonymousUser()) {
            dbConfigs.clear();
        }

        Map<String, Object> context = initVelocityContext(resp);
        if (!dbConfigs.isEmpty()) {
            // The blank DBConfig is added only when real entries exist, and it also receives the
            // select call below.
            dbConfigs.add(0, new DBConfig());
            String selectedDBConfig = getParameterValue(req, "selectedDBConfig");
            setSelected(dbConfigs, selectedDBConfig);
            context.put("dbConfigs", dbConfigs);
            context.put("selectedDBConfig", selectedDBConfig);
            context.put("fieldName", getParameterValue(req, "fieldName"));
        }

        context.put("baseUrl", settingsManager.getGlobalSettings().getBaseUrl());
        PrintWriter writer = resp.getWriter();
        renderer.render(TEMPLATE_DB_TEMPLATE, context, writer);
        // Closing the writer ends the response after the template has rendered.
        writer.close();
    }

    private Map<String, Object> initVelocityContext(HttpServletResponse resp) {
        // Content type and charset are set before doGet calls getWriter, which the servlet API
        // needs for the charset to apply to that writer.
        resp.setContentType("text/html;charset=utf-8");
        return new HashMap<>();
    }

    /**
     * Removes in place every config whose view restrictions or edit restrictions exclude the user,
     * so only configs that pass both checks remain; the list must be mutable.
     */
    public static void filter(final UserAccessor userAccessor, final List<DBConfig> configurations, final String username) {
        configurations.removeIf(config -> !BaseAction.hasAccessToConfig(config.getRestrictionsSet(), userAccessor, username));
        configurations.removeIf(config -> !BaseAction.hasAccessToConfig(config.getEditRestrictionsSet(), userAccessor, username));
    }

    private String getParameterValue(HttpServletRequest req, String key) {
        return req.getParameter(key);
    }

    /**
     * Calls select with the same id on every entry, including the leading blank one; a missing
     * request parameter passes null.
     */
    public static void setSelected(final List<DBConfig> dbConfigs, final String selectedConfigId) {
        for (DBConfig config : dbConfigs) {
            config.select(selectedConfigId);
        }
    }

}
