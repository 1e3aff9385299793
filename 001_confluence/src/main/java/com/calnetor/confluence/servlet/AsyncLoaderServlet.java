/*
 * Renders one confiforms-live-view macro from a page on demand and writes its view HTML as the
 * response body. POST is handled the same way as GET. The request names a page by contentId and
 * picks a macro either by its macro identifier (macrohash) or by a parameter signature joined with
 * the page id (hash). Nothing is rendered unless the page exists and the current user may view it.
 * Before rendering, the chosen macro is changed so that it renders directly rather than loading
 * asynchronously. Any failure is written into the body as text and also logged.
 */
package com.calnetor.confluence.servlet;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.service.JiraConnectionManager;
import com.calnetor.confluence.plugins.confiforms.service.StorageManager;
import com.calnetor.confluence.plugins.confiforms.service.UserMacroLibraryManager;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@UnrestrictedAccess
public class AsyncLoaderServlet extends HttpServlet
{
    private final XhtmlContent xhtmlContent;
    private final PageManager pageManager;
    private final JiraConnectionManager jiraConnectionManager;
    private final PermissionManager permissionManager;

    /**
     * These collaborators are used only to build the UserServiceContext in
     * createUserServiceContext.
     */
    I18NBeanFactory i18NBeanFactory;
    StorageManager storageManager;
    FormatSettingsManager formatSettingsManager;
    LocaleManager localeManager;
    TimeZoneManager timeZoneManager;
    AttachmentManager attachmentManager;
    protected UserMacroLibraryManager userMacroLibraryManager;

    public AsyncLoaderServlet(PageManager pageManager, XhtmlContent xhtmlContent, StorageManager storageManager,
        FormatSettingsManager formatSettingsManager, JiraConnectionManager jiraConnectionManager, LocaleManager localeManager,
        TimeZoneManager timeZoneManager, I18NBeanFactory i18NBeanFactory, AttachmentManager attachmentManager,
        UserMacroLibraryManager userMacroLibraryManager, PermissionManager permissionManager)
    {
        this.pageManager = pageManager;
        this.xhtmlContent = xhtmlContent;
        this.storageManager = storageManager;
        this.formatSettingsManager = formatSettingsManager;
        this.jiraConnectionManager = jiraConnectionManager;
        this.localeManager = localeManager;
        this.timeZoneManager = timeZoneManager;
        this.i18NBeanFactory = i18NBeanFactory;
        this.attachmentManager = attachmentManager;
        this.userMacroLibraryManager = userMacroLibraryManager;
        this.permissionManager = permissionManager;
    }
    
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException 
    {
        // Form-body and query-string parameters are treated the same way.
        doGet(req, resp);
    }
    
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        // A missing or non-numeric contentId makes Long.parseLong throw. The catch below reports
        // that as text in the body.
        String contentId = req.getParameter("contentId");
        String hash = req.getParameter("hash");
        String macroHash = req.getParameter("macrohash");
        PrintWriter writer = resp.getWriter();

        try
        {
            AbstractPage abstractPage = pageManager.getAbstractPage(Long.parseLong(contentId));
        
            DefaultConversionContext dcc = new DefaultConversionContext(new PageContext(abstractPage));
            // The context is built without a page. It only supplies the user macro library macros
            // and the service context for the macro search.
            UserServiceContext userServiceContext = createUserServiceContext(null);
            boolean found = false;
            // If the page is missing or the user lacks VIEW permission, nothing is written and the
            // body is empty.
            if (abstractPage != null && canView(abstractPage))
            {
                List<MacroDefinition> macroDefinitions =
                    MacroUtils.findMacroDefinitions("confiforms-live-view", abstractPage.getBodyAsString(),
                        xhtmlContent, dcc, userServiceContext.getUserMacroLibraryMacros(), userServiceContext);
                // first try to match by macro id, then fall back to the parameter signature
                for (MacroDefinition macroDef : macroDefinitions)
                {
                    // The found flag makes sure at most one macro is rendered across both loops.
                    // For example, if macrohash matches the second definition, that macro renders
                    // once and the signature loop renders nothing.
                    if (!found && (getMacroId(macroDef).equals(macroHash)))
                    {
                        renderMacro(req, resp, writer, dcc, macroDef);
                        found = true;
                    }                    
                }
                for (MacroDefinition macroDef : macroDefinitions)
                {
                    String sigHash = MacroUtils.signature(macroDef.getParameters());
                    // The expected hash is the signature with contentId appended. A signature
                    // "9f3" on page 12345 matches only the hash "9f312345".
                    if (!found && (sigHash + contentId).equals(hash))
                    {
                        renderMacro(req, resp, writer, dcc, macroDef);
                        found = true;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // The exception text goes into the response body, and this code does not change the
            // response status.
            writer.print("Could not render... " + ex);
            ConfiLogger.log("Could not render... " + ex, ex);
        }
        // The writer is closed on the success, no-match and failure paths alike.
        writer.close();
    }
    
    private void renderMacro(HttpServletRequest req, HttpServletResponse resp, PrintWriter writer, DefaultConversionContext dcc,
        MacroDefinition macroDef)
        throws Exception
    {
        
        // Overwriting these parameters before the definition is turned back into storage XHTML
        // means it is rendered with them set to "false", whatever values the page stored.
        MacroUtils.setParameter(macroDef, "asyncLoading", "false");
        MacroUtils.setParameter(macroDef, "noLoadOnInit", "false");
        writer.print(MacroUtils.convertStorageToView(xhtmlContent, MacroUtils.toMacroXhtml(macroDef), dcc));
    }
    
    private boolean canView(AbstractPage page)
    {
        // The user comes from the current request thread and is null for anonymous requests.
        return permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, page);
    }

    private String getMacroId(MacroDefinition macroDef)
    {
        try
        {
            // A macro with no identifier, or one whose lookup throws, yields an empty string. A
            // request without macrohash (null) therefore never matches by id and falls through to
            // the signature match.
            return macroDef.getMacroIdentifier().isPresent() ? macroDef.getMacroIdentifier().get().getId() : "";
        }
        catch (Exception ex)
        {
            return "";
        }
    }
    
    /**
     * doGet passes null, so the context it gets carries no form page.
     */
    public UserServiceContext createUserServiceContext(ConfiFormsPage confiFormsPage)
    {
        return new UserServiceContext(confiFormsPage,pageManager, storageManager, xhtmlContent, formatSettingsManager,
            jiraConnectionManager, localeManager, timeZoneManager, i18NBeanFactory, attachmentManager,
            userMacroLibraryManager);
    }
}
