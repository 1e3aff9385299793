/*
 * Base page action that the form actions build on. It gives them request parameters, license
 * checks, rule-based validation, and a session channel for errors, warnings, messages, the active
 * record, pending redirects and pending JavaScript, so these outlive the current request and can
 * be read on a later one. Each session message is wrapped in a ScopedMessage whose scope comes
 * from createScope, so a page holding several forms can pick out only its own messages. Static
 * helpers resolve which page stores a form's data, estimate form height and drop duplicate
 * entries. Services arrive through the setters and must be set before any method that uses them
 * runs.
 */
package com.calnetor.confluence.plugins.confiforms.action;

import com.atlassian.config.ApplicationConfiguration;
import com.atlassian.config.util.BootstrapUtils;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.FormatConverter;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.languages.LocaleParser;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.Draft;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.actions.AbstractPageAwareAction;
import com.atlassian.confluence.renderer.UserMacroConfig;
import com.atlassian.confluence.search.v2.InvalidSearchException;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.SearchResult;
import com.atlassian.confluence.search.v2.query.MultiTextFieldQuery;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.SetupContext;
import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.actions.SpaceActionForDecorating;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.plugins.whitelist.OutboundWhitelist;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.user.Group;
import com.atlassian.user.User;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.calnetor.confluence.plugins.confiforms.AbstractConfiFormMacro;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.model.ConfiFormField;
import com.calnetor.confluence.plugins.confiforms.model.IFTTTEvent;
import com.calnetor.confluence.plugins.confiforms.model.JavaScriptSnippet;
import com.calnetor.confluence.plugins.confiforms.model.RedirectInstruction;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.RegEntryViewer;
import com.calnetor.confluence.plugins.confiforms.model.types.CalculatedRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.ConfiFormFieldRules;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.ConfiContentPropertyManager;
import com.calnetor.confluence.plugins.confiforms.service.ConfiFormsEventsAwareException;
import com.calnetor.confluence.plugins.confiforms.service.JiraConnectionManager;
import com.calnetor.confluence.plugins.confiforms.service.StorageManager;
import com.calnetor.confluence.plugins.confiforms.service.UserMacroLibraryManager;
import com.calnetor.confluence.plugins.confiforms.service.ValueFinder;
import com.calnetor.confluence.plugins.confiforms.service.settings.ConfiFormsSettingsManager;
import com.calnetor.confluence.plugins.confiforms.util.AppActionContext;
import com.calnetor.confluence.plugins.confiforms.util.ConfiFormDimensions;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.FilterMatcher;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.LicenseCheckResult;
import com.calnetor.confluence.plugins.confiforms.util.LicenseHelper;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.RequestHelperWrapper;
import com.calnetor.confluence.plugins.confiforms.util.SessionHelperWrapper;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.io.Serializable;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.json.JSONObject;

public class BaseAction extends AbstractPageAwareAction
{
    /**
     * Session and request attribute keys. Several helpers below write the literal strings instead
     * of these constants, so a key renamed here must also be renamed in those places.
     */
    public static final String ACTION_ACTIVE_REC = "com.calnetor.confluence.plugins.confiforms.action.activerec";
    public static final String ACTION_ERRORS_KEY = "com.calnetor.confluence.plugins.confiforms.action.actionerrors";
    public static final String ACTION_WARNINGS_KEY = "com.calnetor.confluence.plugins.confiforms.action.actionwarnings";
    public static final String ACTION_MESSAGES_KEY = "com.calnetor.confluence.plugins.confiforms.action.actionmessages";
    public static final String ACTION_ACTIVE_REDIRECT = "com.calnetor.confluence.plugins.confiforms.action.activeredirect";
    public static final String ACTION_ACTIVE_JAVASCRIPT = "com.calnetor.confluence.plugins.confiforms.action.activejavascript";
    public static final String ACTION_CURRENT_CONTEXT = "com.calnetor.confluence.plugins.confiforms.action.currentContext";
    /**
     * Smallest height calculateFormDimensions returns; any lower computed height is replaced by
     * this value.
     */
    private static final int FORM_MIN_HEIGHT = 290;
    /**
     * Label characters per row; calculateFormDimensions adds 10 per row for titles longer than
     * this.
     */
    public static final int MAX_LENGTH_OF_LABEL_IN_ROW = 33;
    /**
     * Services set through the setters below. Each stays null until set, and the methods that use
     * them do not check for null.
     */
    protected PageManager pageManager;
    protected StorageManager storageManager;
    protected XhtmlContent xhtmlUtils;
    protected PluginLicenseManager licenseManager;
    protected FormatSettingsManager formatSettingsManager;
    protected JiraConnectionManager jiraConnectionManager;
    protected TimeZoneManager timeZoneManager;
    protected AttachmentManager attachmentManager;
    protected UserMacroLibraryManager userMacroLibraryManager;
    protected ConfiContentPropertyManager confiContentPropertyManager;
    protected ConfiFormsSettingsManager confiFormsSettingsManager;
    protected LocaleManager localeManagerLocal;
    protected SettingsManager settingsManager;
    protected OutboundWhitelist outboundWhitelist;
    /**
     * Location cached by getCustomRedirectUrl. It is filled from the active redirect only when
     * that redirect has the default delay and opens in the same tab, and it keeps its value across
     * later calls.
     */
    private String customRedirectUrl;
    /**
     * Local copy of errors, messages and field errors, kept next to the parent class's own lists;
     * containsError, getErrorMessage(), hasActionErrors and hasErrors read this copy, not the
     * parent's.
     */
    protected ConfiValidationAwareSupport validationAwareSupport = new ConfiValidationAwareSupport();
    /**
     * Names of fields that failed validation, in the order first reported, escaped unless
     * addErrorField is told not to.
     */
    protected Set<String> fieldsWithError = new LinkedHashSet();
    /**
     * Copy of the request parameters, built on first use by getParameters and reused after that.
     */
    private Map<String, String[]> parameters;
    public static final String REDIRECT_RESULT = "toredirect";

    /**
     * Stored as localeManagerLocal, which createUserServiceContext hands on through
     * getLocaleManagerLocal.
     */
    public void setLocaleManagerLocal(LocaleManager localeManager)
    {
        localeManagerLocal = localeManager;
    }

    public void setAttachmentManager(AttachmentManager attachmentManager)
    {
        this.attachmentManager = attachmentManager;
    }

    public void setUserMacroLibraryManager(UserMacroLibraryManager userMacroLibraryManager)
    {
        this.userMacroLibraryManager = userMacroLibraryManager;
    }

    /**
     * Kept here for getFormatSettingsManager and createUserServiceContext, and also passed to the
     * parent so both hold the same manager.
     */
    public void setFormatSettingsManager(FormatSettingsManager formatSettingsManager)
    {
        this.formatSettingsManager = formatSettingsManager;
        super.setFormatSettingsManager(formatSettingsManager);
    }

    public void setLicenseManager(PluginLicenseManager licenseManager)
    {
        this.licenseManager = licenseManager;
    }

    public final void setPageManager(PageManager pageManager)
    {
        this.pageManager = pageManager;
    }

    public final void setStorageManager(StorageManager storageManager)
    {
        this.storageManager = storageManager;
    }

    public void setJiraConnectionManager(JiraConnectionManager jiraConnectionManager)
    {
        this.jiraConnectionManager = jiraConnectionManager;
    }

    public void setConfiContentPropertyManager(ConfiContentPropertyManager confiContentPropertyManager)
    {
        this.confiContentPropertyManager = confiContentPropertyManager;
    }

    public void setConfiFormsSettingsManager(ConfiFormsSettingsManager confiFormsSettingsManager)
    {
        this.confiFormsSettingsManager = confiFormsSettingsManager;
    }

    public void setTimeZoneManager(TimeZoneManager timeZoneManager)
    {
        this.timeZoneManager = timeZoneManager;
    }

    /**
     * Copies the current request's parameter map once into an ordered map and returns that same
     * copy on every later call. Keys added or removed through it therefore persist for the rest of
     * the action without changing the request's own map. The current request must be available on
     * the first call.
     */
    public Map getParameters()
    {
        if (parameters == null) {
            parameters = new LinkedHashMap(GeneralUtils.getRequest().getParameterMap());
        }
        return parameters;
    }

    public void setXhtmlUtils(XhtmlContent xhtmlUtils)
    {
        this.xhtmlUtils = xhtmlUtils;
    }

    public void setOutboundWhitelist(OutboundWhitelist outboundWhitelist)
    {
        this.outboundWhitelist = outboundWhitelist;
    }

    /**
     * Tests only whether the key is present; a key sent with an empty value still counts.
     */
    protected boolean hasParameterValue(String key)
    {
        return getParameters().containsKey(key);
    }

    /**
     * Gives only the first value of a multi-valued parameter and null for a missing key; for
     * a=1&a=2 the result is "1". Values must be String arrays, as in a servlet parameter map.
     */
    protected String getParameterValue(String key, Map parameters)
    {
        return parameters.containsKey(key) ? ((String[])parameters.get(key))[0] : null;
    }

    protected String getParameterValue(String key)
    {
        return getParameterValue(key, getParameters());
    }

    /**
     * Gives an empty array instead of null for a missing key, so callers can loop over the result
     * without a check.
     */
    protected String[] getParameterValues(String key)
    {
        Map parameters = getParameters();
        return parameters.containsKey(key) ? (String[])getParameters().get(key) : new String[0];
    }

    /**
     * Starts from the action's own page, then replaces it with the page that has the given id, and
     * tries a blog post when no page matched. A non-numeric id makes parseLong throw, which is
     * swallowed, so the action's page is returned. A numeric id that matches neither a page nor a
     * blog post returns null, not the action's page.
     */
    protected AbstractPage getContentPage(String storagePageId)
    {
        AbstractPage page = getPage();
        try {
            page = pageManager.getPage(Long.parseLong(storagePageId));
        }
        catch (Exception e) {}
        if (page == null) {
            try {
                page = pageManager.getBlogPost(Long.parseLong(storagePageId));
            }
            catch (Exception e) {}
        }
        return page;
    }

    protected boolean isEvaluationLicense()
    {
        return LicenseHelper.isEvaluationLicense(licenseManager);
    }

    protected boolean validLicense()
    {
        return validLicense(false);
    }

    /**
     * A null check result counts as valid. On a license error the method returns false, and either
     * stores the message as a session error plus a read-only warning (addAsError) or stores only
     * the message as a warning.
     */
    protected boolean validLicense(boolean addAsError)
    {
        LicenseCheckResult result = LicenseHelper.verifyLicense(licenseManager, confiContentPropertyManager);
        if ((result != null) && (result.hasLicenseError())) {
            if (addAsError) {
                addActionErrorToSession(result.getMessage(), "");
                storeActionWarningsInSession(Collections.nCopies(1, "ConfiForms data is READONLY. "));
            }
            else {
                storeActionWarningsInSession(Collections.singletonList(result.getMessage()));
            }
            return false;
        }
        return true;
    }

    /**
     * Adds the text both to the parent's errors, through the confiforms.message.as.is key with the
     * text as its only argument, and to the local copy. Blank text and text already present are
     * skipped by containsError.
     */
    public void addConfiFormsActionError(String anErrorMessage)
    {
        if (!containsError(anErrorMessage)) {
            super.addActionError("confiforms.message.as.is", new Object[] { anErrorMessage });
            validationAwareSupport.addActionError(anErrorMessage);
        }
    }

    /**
     * Treats blank text as already present, which is how addConfiFormsActionError drops it. Other
     * text is compared with equals against the local error list only.
     */
    private boolean containsError(String anErrorMessage)
    {
        if (StringUtils.isBlank(anErrorMessage)) {
            return true;
        }
        Collection actionErrors = validationAwareSupport.getActionErrors();
        for (Object actError : actionErrors) {
            if (anErrorMessage.equals(actError)) {
                return true;
            }
        }
        return false;
    }

    protected void addActionErrorToSession(String errorMessage, String scope)
    {
        addActionErrorToSession(errorMessage, scope, true);
    }

    /**
     * Escapes the text unless xssSafe is false, and adds it to both error lists. It then writes
     * the whole local error list to the session under the given scope, replacing whatever error
     * set was stored there. Blank text does nothing.
     */
    protected void addActionErrorToSession(String errorMessage, String scope, boolean xssSafe)
    {
        if (StringUtils.isNotBlank(errorMessage)) {
            addActionError("confiforms.message.as.is", new Object[] { xssSafe ? GeneralUtils.xssOWASPSafe(errorMessage) : errorMessage });
            validationAwareSupport.addActionError(xssSafe ? GeneralUtils.xssOWASPSafe(errorMessage) : errorMessage);
            storeActionErrorsInSession(validationAwareSupport.getActionErrors(), scope);
        }
    }

    /**
     * The flag works the other way round from the error variant: asIs true skips escaping. As with
     * errors, the whole local message list then replaces the session's message set.
     */
    protected void addActionMessageToSession(String actionMessage, boolean asIs, String scope)
    {
        if (StringUtils.isNotBlank(actionMessage)) {
            addActionMessage("confiforms.message.as.is", new Object[] { asIs ? actionMessage : GeneralUtils.xssOWASPSafe(actionMessage) });
            validationAwareSupport.addActionMessage(asIs ? actionMessage : GeneralUtils.xssOWASPSafe(actionMessage));
            storeActionMessagesInSession(validationAwareSupport.getActionMessages(), scope);
        }
    }

    /**
     * Escapes the message by default.
     */
    protected void addActionMessageToSession(String actionMessage, String scope)
    {
        addActionMessageToSession(actionMessage, false, scope);
    }

    /**
     * Keeps one active record reference per session; a later call replaces it. getSession()
     * creates a session when none exists, so the null check rarely applies.
     */
    protected void addActiveRecordRef(String entityId, String scope)
    {
        HttpServletRequest request = GeneralUtils.getRequest();
        if (request != null) {
            HttpSession session = request.getSession();
            if (session != null) {
                session.setAttribute("com.calnetor.confluence.plugins.confiforms.action.activerec", ScopedMessage.create(entityId, scope));
            }
        }
    }

    /**
     * Accepts "location|delay". With exactly one pipe and an integer after it, that number becomes
     * the delay, and a negative number falls back to DEFAULT_TIMEOUT. For example "/page|2000"
     * waits 2000, "/page|-5" waits 800, and "/page|abc" keeps the whole string, pipe included, as
     * the location with 800. A string with two pipes is also kept whole. Blank endpoints are
     * ignored.
     */
    protected void addActiveRedirect(String endpoint, boolean openInNew, String scope)
            throws URISyntaxException
    {
        if (StringUtils.isNotBlank(endpoint)) {
            String[] redirectAndTimeout = endpoint.split("\\|");
            if (redirectAndTimeout.length == 2) {
                try {
                    int timeout = Integer.parseInt(redirectAndTimeout[1]);
                    if (timeout < 0) {
                        addActiveRedirect(redirectAndTimeout[0], openInNew, scope, RedirectPoint.DEFAULT_TIMEOUT);
                    }
                    else {
                        addActiveRedirect(redirectAndTimeout[0], openInNew, scope, timeout);
                    }
                }
                catch (Exception e) {
                    addActiveRedirect(endpoint, openInNew, scope, RedirectPoint.DEFAULT_TIMEOUT);
                }
            }
            else {
                addActiveRedirect(endpoint, openInNew, scope, RedirectPoint.DEFAULT_TIMEOUT);
            }
        }
    }

    /**
     * Builds the redirect and, when the outbound whitelist exists and is enforced in settings,
     * throws IllegalArgumentException for a location it does not allow; the check runs before
     * storing, so a rejected redirect leaves the previous one in place. A malformed location makes
     * new URI throw URISyntaxException. An accepted redirect replaces any earlier one in the
     * session, and the cf_activeRedirect cookie is set.
     */
    protected void addActiveRedirect(String endpoint, boolean openInNew, String scope, int timeout)
            throws URISyntaxException
    {
        HttpServletRequest request = GeneralUtils.getRequest();
        if (request != null) {
            HttpSession session = request.getSession();
            RedirectPoint redirectPoint = new RedirectPoint(endpoint, openInNew, timeout, scope);
            if ((outboundWhitelist != null) && (confiFormsSettingsManager.isWhitelistEnforced()) && (!outboundWhitelist.isAllowed(new URI(redirectPoint.getLocation())))) {
                throw new IllegalArgumentException("Redirect to '" + redirectPoint.getLocation() + "' is not whitelisted and is not allowed");
            }
            if (session != null) {
                session.setAttribute("com.calnetor.confluence.plugins.confiforms.action.activeredirect", redirectPoint);
            }
            sendCookie(request, AppActionContext.getResponse(), "cf_activeRedirect");
        }
    }

    /**
     * getSession() creates a session when none exists, so even a negative answer may start one.
     */
    protected boolean hasActiveRedirect()
    {
        HttpServletRequest request = GeneralUtils.getRequest();
        if (request != null) {
            HttpSession session = request.getSession();
            return (session != null) && (session.getAttribute("com.calnetor.confluence.plugins.confiforms.action.activeredirect") != null);
        }
        return false;
    }

    /**
     * Returns the stored redirect without removing it; removeActiveRedirect or
     * clearActionMessagesInSession must clear it.
     */
    public RedirectPoint getActiveRedirect()
    {
        HttpServletRequest request = GeneralUtils.getRequest();
        if (request != null) {
            HttpSession session = request.getSession();
            if (session != null) {
                return (RedirectPoint)session.getAttribute("com.calnetor.confluence.plugins.confiforms.action.activeredirect");
            }
        }
        return null;
    }

    protected void removeActiveRedirect()
    {
        HttpServletRequest request = GeneralUtils.getRequest();
        if (request != null) {
            HttpSession session = request.getSession();
            if (session != null) {
                session.removeAttribute("com.calnetor.confluence.plugins.confiforms.action.activeredirect");
            }
        }
    }

    /**
     * Adds a cookie named cookieName with value "true" on path "/", at most once per request. The
     * request attribute cookieName + "_sent" marks it as sent, so repeated calls in one request
     * add no second cookie. A null request or response does nothing.
     */
    public static void sendCookie(HttpServletRequest request, HttpServletResponse response, String cookieName)
    {
        if ((response != null) && (request != null) && (request.getAttribute(cookieName + "_sent") == null)) {
            Cookie cookie = new Cookie(cookieName, String.valueOf(true));
            cookie.setPath("/");
            response.addCookie(cookie);
            request.setAttribute(cookieName + "_sent", Boolean.valueOf(true));
        }
    }

    /**
     * Joins with any script already stored under the same scope: the new snippet comes first and
     * the stored one is appended by merge. A stored script of a different scope is dropped. For
     * example, stored "b();" and new "a();", both scoped "_f_", become "a();b();". The cf_activeJS
     * cookie is set once per request.
     */
    protected void addActiveJavascript(String js, String scope)
    {
        HttpServletRequest request = GeneralUtils.getRequest();
        if (request != null) {
            HttpSession session = request.getSession();
            if (session != null) {
                ScopedMessage existing = (ScopedMessage) session.getAttribute(ACTION_ACTIVE_JAVASCRIPT);
                session.setAttribute(ACTION_ACTIVE_JAVASCRIPT, ScopedMessage.create(js, scope).merge(existing));
            }
            sendCookie(request, AppActionContext.getResponse(), "cf_activeJS");
        }
    }

    /**
     * Clears the request's processed marker, then replaces the session error set with the given
     * errors, deduplicated in order and wrapped with this scope. Items that are already
     * ScopedMessage keep their own scope.
     */
    public static void storeActionErrorsInSession(Collection actionErrors, String scope)
    {
        HttpServletRequest request = GeneralUtils.getRequest();
        if (request != null) {
            request.removeAttribute("com.calnetor.confluence.plugins.confiforms.action.processed");
            HttpSession session = request.getSession();
            if (session != null) {
                session.setAttribute("com.calnetor.confluence.plugins.confiforms.action.actionerrors", ScopedMessage.createScopedSet(removeDuplicates(actionErrors), scope));
            }
        }
    }

    /**
     * A null or empty restriction list admits everyone, and a blank username is refused when
     * restrictions exist. Each trimmed entry is first looked up as a group, where membership
     * grants access; only when no such group exists is the entry compared with the username. With
     * {"admins", " user1 "}, members of admins pass, and user1 passes only if no group named user1
     * exists.
     */
    public static boolean hasAccessToConfig(String[] restrictionsSet, UserAccessor userAccessor, String username)
    {
        if ((restrictionsSet != null) && (restrictionsSet.length != 0))
        {
            if (StringUtils.isBlank(username)) {
                return false;
            }
            for (String restriction : restrictionsSet) {
                Group group = userAccessor.getGroup(restriction.trim());
                if (group == null) {
                    if (restriction.trim().equals(username)) {
                        return true;
                    }
                }
                else if (userAccessor.hasMembership(group.getName(), username)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * A ScopedMessage whose text is the redirect location, plus a delay and a new-tab flag; its
     * Serializable parent lets it be stored in the session.
     */
    public static class RedirectPoint extends BaseAction.ScopedMessage
    {
        /**
         * Delay used when none or an invalid one is given. getCustomRedirectUrl follows a redirect
         * itself only when its delay equals this value exactly.
         */
        public static final int DEFAULT_TIMEOUT = 800;
        private final int timeout;
        private final boolean openInNew;

        public RedirectPoint(String location, boolean openInNew, int timeout, String scope)
        {
            super(location, scope);
            this.timeout = timeout;
            this.openInNew = openInNew;
        }

        /**
         * Parses "location|delay" the same way as addActiveRedirect, but with an empty scope and
         * without the whitelist check. The instruction's URL must not be null, because split is
         * called on it directly.
         */
        public static RedirectPoint create(RedirectInstruction redirectInstruction, boolean openInNew)
        {
            String endpoint = redirectInstruction.getRedirectUrl();
            String[] redirectAndTimeout = endpoint.split("\\|");
            if (redirectAndTimeout.length == 2) {
                try {
                    int timeout = Integer.parseInt(redirectAndTimeout[1]);
                    if (timeout < 0) {
                        return new RedirectPoint(redirectAndTimeout[0], openInNew, DEFAULT_TIMEOUT, "");
                    }
                    return new RedirectPoint(redirectAndTimeout[0], openInNew, timeout, "");
                }
                catch (Exception e) {
                    return new RedirectPoint(endpoint, openInNew, DEFAULT_TIMEOUT, "");
                }
            }
            return new RedirectPoint(endpoint, openInNew, DEFAULT_TIMEOUT, "");
        }

        /**
         * Serialises the redirect under the keys redirectUrl, timeout and redirectInNewTab.
         */
        public JSONObject toJSON()
        {
            return new JSONObject().put("redirectUrl", message).put("timeout", Integer.valueOf(getTimeout())).put("redirectInNewTab", Boolean.valueOf(openInNew));
        }

        public boolean isOpensInNew()
        {
            return openInNew;
        }

        /**
         * The annotation tells the template layer to print the location without auto-escaping.
         */
        @HtmlSafe
        public String getLocation()
        {
            return message;
        }

        public int getTimeout()
        {
            return timeout;
        }

        /**
         * Compares the value only, so an explicit "|800" also counts as the default delay.
         */
        public boolean hasDefaultTimeout()
        {
            return timeout == DEFAULT_TIMEOUT;
        }
    }

    /**
     * Message text tagged with a scope. Equality and hashing cover both fields, so the same text
     * under two scopes gives two set members, while repeats under one scope collapse.
     */
    public static class ScopedMessage
            implements Serializable
    {
        protected String message;
        protected String scope;

        public ScopedMessage(String message, String scope)
        {
            this.message = message;
            this.scope = scope;
        }

        /**
         * Returns an existing ScopedMessage unchanged and ignores the scope argument for it. Any
         * other object becomes its toString() with the given scope, and null becomes an empty
         * message.
         */
        public static ScopedMessage create(Object msg, String scope)
        {
            if ((msg instanceof ScopedMessage)) {
                return (ScopedMessage)msg;
            }
            return new ScopedMessage(msg == null ? "" : msg.toString(), scope);
        }

        public String getMessage()
        {
            return message;
        }

        public String getScope()
        {
            return scope;
        }

        /**
         * Returns only the text, so printing the object shows the message without its scope.
         */
        public String toString()
        {
            return message;
        }

        public boolean equals(Object o)
        {
            if (this == o) {
                return true;
            }
            if ((o == null) || (getClass() != o.getClass())) {
                return false;
            }
            BaseAction.ScopedMessage that = (BaseAction.ScopedMessage)o;
            if (message != null ? !message.equals(that.message) : that.message != null) {
                return false;
            }
            return scope != null ? scope.equals(that.scope) : that.scope == null;
        }

        public int hashCode()
        {
            int result = message != null ? message.hashCode() : 0;
            result = 31 * result + (scope != null ? scope.hashCode() : 0);
            return result;
        }

        /**
         * Wraps each item with create and collects the results in an ordered ScopeAwareSet, so
         * duplicates with equal text and scope collapse and the first-seen order is kept.
         */
        public static Set<BaseAction.ScopedMessage> createScopedSet(Collection messages, String scope)
        {
            Set<BaseAction.ScopedMessage> scopedMessages = new BaseAction.ScopeAwareSet();
            for (Object msg : messages) {
                scopedMessages.add(create(msg, scope));
            }
            return scopedMessages;
        }

        /**
         * Matches when the asked scope is blank, equals this scope, or either scope is a prefix of
         * the other. With createScope, "_orders_" matches "_orders_x1" in both directions but not
         * "_orders2_", because of the trailing underscore. A message stored with scope "" is a
         * prefix of every scope, so it matches any form.
         */
        public boolean isOfScope(String scope)
        {
            return (StringUtils.isBlank(scope)) || (scope.equals(getScope())) || (scope.startsWith(getScope())) || ((getScope() != null) && (getScope().startsWith(scope)));
        }

        /**
         * Appends the other message's text to this one only when both scopes are equal. It changes
         * this object and returns it; a null argument leaves it unchanged.
         */
        public BaseAction.ScopedMessage merge(BaseAction.ScopedMessage scopedMessage)
        {
            if ((scopedMessage != null) && (scopedMessage.getScope().equals(getScope()))) {
                message += scopedMessage.getMessage();
            }
            return this;
        }
    }

    /**
     * Ordered set of ScopedMessage items that can report whether any member belongs to a given
     * scope.
     */
    public static class ScopeAwareSet extends LinkedHashSet
    {
        /**
         * Returns true for a blank scope or an empty set, and otherwise true when any member's
         * isOfScope accepts the scope. Members must be ScopedMessage, or the cast fails.
         */
        public boolean isOfScope(String scope)
        {
            if ((!StringUtils.isBlank(scope)) && (!isEmpty())) {
                for (Object message : this) {
                    if (((BaseAction.ScopedMessage)message).isOfScope(scope)) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }
    }

    /**
     * Keeps the first occurrence of each item, in its original order.
     */
    private static Set removeDuplicates(Collection items)
    {
        return new LinkedHashSet(items);
    }

    /**
     * Warnings are stored with an empty scope, which isOfScope accepts for every form. Unlike
     * errors and messages, stored warnings are kept: the new ones come first, then the old ones,
     * with duplicates collapsed. A stored value that is not a collection is replaced.
     */
    public static void storeActionWarningsInSession(List<String> warnings)
    {
        HttpServletRequest request = GeneralUtils.getRequest();
        if (request != null) {
            request.removeAttribute("com.calnetor.confluence.plugins.confiforms.action.processed");
            HttpSession session = request.getSession();
            if (session != null) {
                Object existingWarnings = session.getAttribute("com.calnetor.confluence.plugins.confiforms.action.actionwarnings");
                if ((existingWarnings instanceof Collection)) {
                    BaseAction.ScopeAwareSet scopeAwareSet = new BaseAction.ScopeAwareSet();
                    scopeAwareSet.addAll(BaseAction.ScopedMessage.createScopedSet(warnings, ""));
                    scopeAwareSet.addAll((Collection)existingWarnings);
                    session.setAttribute("com.calnetor.confluence.plugins.confiforms.action.actionwarnings", scopeAwareSet);
                }
                else {
                    session.setAttribute("com.calnetor.confluence.plugins.confiforms.action.actionwarnings", BaseAction.ScopedMessage.createScopedSet(warnings, ""));
                }
            }
        }
    }

    /**
     * Also clears the processed marker. It returns the raw session value, a set or null, without
     * removing it.
     */
    public Object getWarnings()
    {
        HttpServletRequest request = GeneralUtils.getRequest();
        if (request != null) {
            request.removeAttribute("com.calnetor.confluence.plugins.confiforms.action.processed");
            HttpSession session = request.getSession();
            if (session != null) {
                return session.getAttribute("com.calnetor.confluence.plugins.confiforms.action.actionwarnings");
            }
        }
        return null;
    }

    /**
     * True only when the stored value is a non-empty collection.
     */
    public static boolean hasActionErrorsInSession()
    {
        HttpServletRequest request = GeneralUtils.getRequest();
        if (request != null) {
            HttpSession session = request.getSession();
            if (session != null) {
                Object actionErrors = session.getAttribute("com.calnetor.confluence.plugins.confiforms.action.actionerrors");
                return ((actionErrors instanceof Collection)) && ((Collection)actionErrors).size() > 0;
            }
        }
        return false;
    }

    public static void clearActionErrorsInSession()
    {
        HttpServletRequest request = GeneralUtils.getRequest();
        if (request != null) {
            HttpSession session = request.getSession();
            if (session != null) {
                session.removeAttribute("com.calnetor.confluence.plugins.confiforms.action.actionerrors");
            }
        }
    }

    public static void clearActionWarningsInSession()
    {
        HttpServletRequest request = GeneralUtils.getRequest();
        if (request != null) {
            HttpSession session = request.getSession();
            if (session != null) {
                session.removeAttribute("com.calnetor.confluence.plugins.confiforms.action.actionwarnings");
            }
        }
    }

    /**
     * Removes the active record and the active redirect along with the messages; errors, warnings
     * and active JavaScript are left for their own handling.
     */
    public static void clearActionMessagesInSession()
    {
        HttpServletRequest request = GeneralUtils.getRequest();
        if (request != null) {
            HttpSession session = request.getSession();
            if (session != null) {
                session.removeAttribute("com.calnetor.confluence.plugins.confiforms.action.actionmessages");
                session.removeAttribute("com.calnetor.confluence.plugins.confiforms.action.activerec");
                session.removeAttribute("com.calnetor.confluence.plugins.confiforms.action.activeredirect");
            }
        }
    }

    /**
     * Replaces the stored message set, as storeActionErrorsInSession does for errors.
     */
    public static void storeActionMessagesInSession(Collection actionMessages, String scope)
    {
        HttpServletRequest request = GeneralUtils.getRequest();
        if (request != null) {
            request.removeAttribute("com.calnetor.confluence.plugins.confiforms.action.processed");
            HttpSession session = request.getSession();
            if (session != null) {
                session.setAttribute("com.calnetor.confluence.plugins.confiforms.action.actionmessages", BaseAction.ScopedMessage.createScopedSet(removeDuplicates(actionMessages), scope));
            }
        }
    }

    /**
     * Holds general errors and per-field errors in insertion order; hasErrors is true when either
     * holds anything.
     */
    public static class ValidationResult
    {
        private final Map<String, List<String>> fieldErrors = new LinkedHashMap();
        private final List<String> errors = new ArrayList();

        public List<String> getErrors() {
            return errors;
        }

        /**
         * Returns the map's live key set, so removing a name from it also removes that field's
         * errors.
         */
        public Set<String> getFields() {
            return fieldErrors.keySet();
        }

        public Map<String, List<String>> getFieldErrors() {
            return fieldErrors;
        }

        public boolean hasErrors() {
            return (!errors.isEmpty()) || (!fieldErrors.isEmpty());
        }

        public void addError(String errorMessage) {
            errors.add(errorMessage);
        }

        /**
         * A blank field name turns the message into a general error. Otherwise messages collect
         * per field in arrival order, so one field can carry several.
         */
        public void addFieldError(String fieldName, String errorMessage) {
            if (StringUtils.isBlank(fieldName)) {
                addError(errorMessage);
            } else if (fieldErrors.containsKey(fieldName)) {
                fieldErrors.get(fieldName).add(errorMessage);
            } else {
                List errors = new ArrayList();
                errors.add(errorMessage);
                fieldErrors.put(fieldName, errors);
            }
        }
    }

    /**
     * Supplies localized text, so the static validation can run without an action instance.
     */
    public static abstract interface MessageProviderCallback
    {
        public abstract String getText(String key, Object[] args);
    }

    /**
     * Checks every definition in list order and never stops early, so all problems are reported
     * together. The value is read from the entry under the definition's name.
     */
    public static ValidationResult validateEntry(RegEntry entry, List<RegEntryDef> defs, BaseAction.MessageProviderCallback messageProviderCallback) {
        ValidationResult validationResult = new ValidationResult();
        for (RegEntryDef def : defs) {
            String parameterValue = entry.getFieldValue(def.getName());
            // Required is enforced for fields that are not auto fields, and for file fields even
            // when they are. A definition's own validation message replaces the localized required
            // text.
            if ((def.isRequired()) && ((!def.isAutoField()) || (def.isFile()))) {
                String validationMessage = def.getValidationMessage();
                String errorMessage = StringUtils.isBlank(validationMessage) ? messageProviderCallback.getText("com.calnetor.confluence.plugins.confiforms.messages.fieldIsRequired", new Object[] { def.getTitle() }) : validationMessage;
                // For fields with a value list, the value passes when either the raw value or the
                // label found for it is non-blank.
                if (def.hasValues()) {
                    String labelValue = def.tryToGetLabelForValue(parameterValue);
                    if ((StringUtils.isBlank(labelValue)) && StringUtils.isBlank(parameterValue)) {
                        validationResult.addFieldError(def.getName(), errorMessage);
                    }
                } else if ((parameterValue == null) || (parameterValue.trim().isEmpty())) {
                    validationResult.addFieldError(def.getName(), errorMessage);
                }
            }
            // Auto and file fields skip the value checks, and blank values skip them too, so an
            // optional empty field never gets an illegal-value or format error. The offending
            // value is escaped before it goes into the message.
            if ((!def.isAutoField()) && (!def.isFile())) {
                if ((!def.isLegalValue(parameterValue)) && (StringUtils.isNotBlank(parameterValue))) {
                    validationResult.addFieldError(def.getName(), messageProviderCallback.getText("com.calnetor.confluence.plugins.confiforms.messages.illegalValue", new Object[] { GeneralUtils.xssOWASPSafe(parameterValue), def.getTitle() }));
                }
                // A value can fail both the legal-value and the format check, and the field then
                // carries two messages. The default format message receives the escaped value, the
                // title and the validation pattern.
                if ((StringUtils.isNotBlank(parameterValue)) && (!def.isValid(parameterValue))) {
                    String validationMessage = def.getValidationMessage();
                    validationResult.addFieldError(def.getName(), StringUtils.isBlank(validationMessage) ? messageProviderCallback.getText("com.calnetor.confluence.plugins.confiforms.messages.fieldIsInvalidFormat", new Object[] { GeneralUtils.xssOWASPSafe(parameterValue), def.getTitle(), def.getValidation() }) : validationMessage);
                }
            }
        }
        return validationResult;
    }

    /**
     * Requires page or blog content (an AbstractPage) that belongs to a space. It then accepts
     * anyone isWithSuperRights accepts, or anyone with administer permission on that space, using
     * the inherited permissionManager.
     */
    protected boolean isSpaceAdmin(ContentEntityObject page, String formName, UserServiceContext userServiceContext) {
        return ((page instanceof AbstractPage)) && (((AbstractPage)page).getSpace() != null) && ((isWithSuperRights(page, formName, userServiceContext)) || (permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.ADMINISTER, ((AbstractPage)page).getSpace())));
    }

    /**
     * Grants rights in three cases: administrative access together with edit permission on the
     * page; a logged-in user with edit permission on the page; or the form-level rule in
     * MacroUtils.isWithSuperRights, evaluated in a conversion context built from the page.
     */
    public static boolean isWithSuperRights(ContentEntityObject page, String formName, PermissionManager permissionManager, UserAccessor userAccessor, XhtmlContent xhtmlUtils, Map<String, UserMacroConfig> userMacrosLibrary, UserServiceContext userServiceContext)
    {
        return ((MacroUtils.isHasAdministrativeAccess(permissionManager, userAccessor)) && (permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.EDIT, page))) || ((AuthenticatedUserThreadLocal.get() != null) && (permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.EDIT, page))) || (MacroUtils.isWithSuperRights(page, formName, xhtmlUtils, new DefaultConversionContext(page.toPageContext()), userAccessor, AuthenticatedUserThreadLocal.getUsername(), userMacrosLibrary, userServiceContext));
    }

    protected boolean isWithSuperRights(ContentEntityObject page, String formName, UserServiceContext userServiceContext)
    {
        // Uses the injected managers and the current user macro library.
        return isWithSuperRights(page, formName, permissionManager, userAccessor, xhtmlUtils, userMacroLibraryManager.getUserMacros(), userServiceContext);
    }

    protected boolean isViewer(AbstractPage page) {
        return permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, page);
    }

    /**
     * False when no definition has that name.
     */
    protected boolean isReadOnlyField(String fieldName, List<RegEntryDef> defs) {
        RegEntryDef def = RegEntryDef.findDefinition(defs, fieldName);
        return (def != null) && (def.isReadOnly());
    }

    /**
     * Gives each username an index within the current request, starting at 0, in first-seen order;
     * "a", "b", "a" yields 0, 1, 0. The context lives in a request attribute, so it starts empty
     * on each request; with no request the result is 0.
     */
    public static int addUserToContext(String username) {
        HttpServletRequest request = GeneralUtils.getRequest();
        if (request != null) {
            BaseAction.CurrentContext currentContext = (BaseAction.CurrentContext) request.getAttribute(BaseAction.ACTION_CURRENT_CONTEXT);
            if (currentContext == null)
                currentContext = new BaseAction.CurrentContext();
            request.setAttribute(BaseAction.ACTION_CURRENT_CONTEXT, currentContext);
            return currentContext.addUser(username);
        }
        return 0;
    }

    /**
     * The ordered set's position serves as the index. addUser scans the set linearly to find a
     * repeat user's position.
     */
    public static class CurrentContext {
        private final Set<String> users = new LinkedHashSet();

        public int addUser(String username) {
            if (users.contains(username)) {
                int pos = 0;
                for (String storedUser : users) {
                    if (storedUser.equals(username))
                        return pos;
                    pos++;
                }
            }
            users.add(username);
            return users.size() - 1;
        }
    }

    public long getActionPageId() {
        return getPageId();
    }

    /**
     * Builds "_" + formName + "_" + hash, with a null hash treated as empty: ("orders", null)
     * gives "_orders_" and ("orders", "x1") gives "_orders_x1". The underscore after the name
     * stops "_orders_" from being a prefix of "_orders2_" in isOfScope.
     */
    public static String createScope(String formName, String paramsHash) {
        return "_" + formName + "_" + (paramsHash == null ? "" : paramsHash);
    }

    public FormatSettingsManager getFormatSettingsManager() {
        return formatSettingsManager;
    }

    /**
     * Passes admin on as the metadata-section flag and turns the custom layout allowance off.
     */
    public static ConfiFormDimensions calculateFormDimensions(RegEntry entry, UserAccessor userAccessor, List<RegEntryDef> fieldDefs, List<RegEntryViewer> fieldsToShow, boolean admin, BaseAction.FormMode formMode, UserServiceContext userServiceContext) {
        return calculateFormDimensions(entry, userAccessor, fieldDefs, fieldsToShow, admin, false, formMode, userServiceContext);
    }

    /**
     * Field access restrictions are checked only in these modes; a null mode skips them.
     */
    public static enum FormMode
    {
        EDIT, VIEW;
    }

    /**
     * Starts at 70 and, for each visible field that is not a system or context field, is not
     * restricted for the current user, and is in fieldsToShow when that list is given, adds the
     * field's height, 30 for a description, and 10 per label row. Then 60 is added for a custom
     * layout and 150 for the metadata section, and the floor is 290. The second dimension is
     * always 0.
     */
    public static ConfiFormDimensions calculateFormDimensions(RegEntry entry, UserAccessor userAccessor, List<RegEntryDef> fieldDefs, List<RegEntryViewer> fieldsToShow, boolean addMetadataSectionHeight, boolean customLayout, BaseAction.FormMode formMode, UserServiceContext userServiceContext) {
        int height = 70;
        for (RegEntryDef def : fieldDefs) {
            if ((!def.isSystem()) && (!def.isContextField()) && (def.isVisible()) && (!isRestrictedForAccess(entry, def, fieldDefs, userAccessor, formMode, userServiceContext)) && ((fieldsToShow == null) || (existsIn(def, fieldsToShow)))) {
                height += def.getHeight();
                if (StringUtils.isNotBlank(def.getDescriptionRawValue()))
                {
                    height += 30;
                }

                // Rows are counted only for titles longer than 33 characters. A 70-character title
                // gives 70/33 = 2 with remainder 4, so 3 rows and 30 more. Two 40-high fields, one
                // with that title, give 70+40+40+30 = 180, which is raised to 290.
                if ((def.getTitle() != null) && (def.getTitle().length() > MAX_LENGTH_OF_LABEL_IN_ROW)) {
                    int labelRows = def.getTitle().length() / MAX_LENGTH_OF_LABEL_IN_ROW;
                    if (def.getTitle().length() % MAX_LENGTH_OF_LABEL_IN_ROW > 0) {
                        labelRows++;
                    }
                    height += 10 * labelRows;
                }
            }
        }
        if (customLayout) {
            height += 60;
        }
        if (addMetadataSectionHeight) {
            height += 150;
        }
        if (height < FORM_MIN_HEIGHT) {
            return ConfiFormDimensions.create(FORM_MIN_HEIGHT, 0);
        }

        return ConfiFormDimensions.create(height, 0);
    }

    /**
     * Matches by definition name; viewers without a definition are ignored.
     */
    private static boolean existsIn(RegEntryDef def, List<RegEntryViewer> fieldsToShow) {
        for (RegEntryViewer viewer : fieldsToShow) {
            if ((viewer.getDef() != null) && (viewer.getDef().getName().equals(def.getName()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * In EDIT or VIEW mode, a field whose view restrictions, after entry and context variables are
     * filled in, exclude the current user is restricted. If it passes those, only EDIT mode also
     * checks the edit restrictions the same way. Without a userAccessor or in any other mode the
     * field is not restricted.
     */
    private static boolean isRestrictedForAccess(RegEntry entry, RegEntryDef def, List<RegEntryDef> fieldDefs, UserAccessor userAccessor, BaseAction.FormMode formMode, UserServiceContext userServiceContext) {
        if ((!BaseAction.FormMode.EDIT.equals(formMode) && !BaseAction.FormMode.VIEW.equals(formMode)) || (!def.hasRestrictions()) || (userAccessor == null) || (!MacroUtils.isRestricted(ValueFinder.applyContextDataVars(def.getRestrictionsSettings(), entry, AuthenticatedUserThreadLocal.get(), fieldDefs, false, true, userServiceContext), userAccessor, AuthenticatedUserThreadLocal.getUsername()))) {
            if (BaseAction.FormMode.EDIT.equals(formMode)) {
                return (def.hasEditRestrictions()) && (userAccessor != null) && (MacroUtils.isRestricted(ValueFinder.applyContextDataVars(def.getEditRestrictionsSettings(), entry, AuthenticatedUserThreadLocal.get(), fieldDefs, false, true, userServiceContext), userAccessor, AuthenticatedUserThreadLocal.getUsername()));
            }

            return false;
        }

        return true;
    }

    /**
     * Bundles the page with this action's services and the inherited i18NBeanFactory into one
     * context that the static helpers take.
     */
    public UserServiceContext createUserServiceContext(ConfiFormsPage confiFormsPage)
    {
        return new UserServiceContext(confiFormsPage, pageManager, storageManager, xhtmlUtils, formatSettingsManager, jiraConnectionManager, getLocaleManagerLocal(), timeZoneManager, i18NBeanFactory, attachmentManager, userMacroLibraryManager);
    }

    public LocaleManager getLocaleManagerLocal()
    {
        return localeManagerLocal;
    }

    /**
     * With an entity in the conversion context, that entity serves as both the storage page and
     * the current page. Without one, the copy gets the plain working context with neither page id
     * added.
     */
    public static RegEntry createPageAwareCopy(ConversionContext conversionContext, RegEntry entry, UserServiceContext userServiceContext)
    {
        if ((conversionContext != null) && (conversionContext.getEntity() != null)) {
            return createPageAwareCopy(conversionContext.getEntity(), conversionContext.getEntity(), entry, userServiceContext);
        }
        return ValueFinder.createCopyWithContext(entry, ValueFinder.getWorkingContext(userServiceContext), userServiceContext);
    }

    /**
     * Puts the ids as strings under _page (the content being shown) and _storagePage (the content
     * holding the form), into the map returned by getWorkingContext, then copies the entry with
     * that context.
     */
    public static RegEntry createPageAwareCopy(ContentEntityObject contentEntityObject, ContentEntityObject currentEntityObject, RegEntry entry, UserServiceContext userServiceContext) {
        Map workingContext = ValueFinder.getWorkingContext(userServiceContext);
        if (currentEntityObject != null) {
            workingContext.put("_page", String.valueOf(currentEntityObject.getId()));
        }
        if (contentEntityObject != null) {
            workingContext.put("_storagePage", String.valueOf(contentEntityObject.getId()));
        }

        return ValueFinder.createCopyWithContext(entry, workingContext, userServiceContext);
    }

    /**
     * Resolves the page with this action's managers and the given search manager and converter.
     */
    protected ConfiFormsPage getConfiFormsPage(Map<String, String> params, ConversionContext conversionContext, SearchManager searchManager, FormatConverter formatConverter)
            throws MacroExecutionException
    {
        return getConfiFormsPage(storageManager.getSpaceManager(), pageManager, searchManager, permissionManager, formatConverter, params, conversionContext);
    }

    /**
     * Passes a null content object when no form page is given.
     */
    protected boolean isWithViewRights(ConfiFormsPage confiFormsPage, String formName, UserServiceContext userServiceContext)
    {
        return MacroUtils.isWithViewRights(confiFormsPage == null ? null : confiFormsPage.getOriginalCEO(), formName, userServiceContext);
    }

    protected boolean isWithViewRights(AbstractPage page, String formName, UserServiceContext userServiceContext)
    {
        return MacroUtils.isWithViewRights(page, formName, userServiceContext);
    }

    /**
     * Takes every service from the user service context, so static callers need no action.
     */
    public static ConfiFormsPage getConfiFormsPage(UserServiceContext userServiceContext, Map<String, String> params, ConversionContext conversionContext)
            throws MacroExecutionException
    {
        StorageManager storageManager = userServiceContext.getStorageManager();
        return getConfiFormsPage(storageManager.getSpaceManager(), userServiceContext.getPageManager(), storageManager.getSearchManager(), storageManager.getPermissionManager(), storageManager.getFormatConverter(), params, conversionContext);
    }

    public static ConfiFormsPage getConfiFormsPage(SpaceManager spaceManager, PageManager pageManager, SearchManager searchManager, PermissionManager permissionManager, FormatConverter formatConverter, Map<String, String> params, ConversionContext conversionContext)
            throws MacroExecutionException
    {
        String pageTitle = params.get("pageTitle");
        String spaceKey = params.get("spaceKey");

        // Without spaceKey, a title holding a colon is split at the first colon, but only when the
        // part before it is an existing space key. "DEV:Release notes" becomes space DEV and title
        // "Release notes", while "Note: draft" stays a title when no space "Note" exists.
        if ((pageTitle != null) && (pageTitle.contains(":")) && (StringUtils.isBlank(spaceKey))) {
            String[] spaceAndTitle = GeneralUtils.splitByFirst(pageTitle, ":");
            if ((spaceAndTitle.length > 1) && (spaceManager.getSpace(spaceAndTitle[0]) != null)) {
                spaceKey = spaceAndTitle[0];
                pageTitle = pageTitle.substring(spaceKey.length() + 1);
            }
        }

        // Applies only when rendering a Page that has a parent; otherwise "@parent" falls through
        // and is looked up as a literal title.
        if (("@parent".equals(pageTitle)) && ((conversionContext.getEntity() instanceof Page))) {
            Page parent = ((Page)conversionContext.getEntity()).getParent();
            if (parent != null) {
                return new ConfiFormsPage(parent, tryToGetBody(formatConverter, conversionContext, parent), conversionContext.getEntity());
            }
        }

        if (("@self".equals(pageTitle)) && ((conversionContext.getEntity() instanceof Page))) {
            Page self = (Page)conversionContext.getEntity();
            if (self != null) {
                return new ConfiFormsPage(self, tryToGetBody(formatConverter, conversionContext, self), conversionContext.getEntity());
            }
        }

        // A blank title means the form's data lives on the content being rendered.
        if (StringUtils.isBlank(pageTitle)) {
            return new ConfiFormsPage(conversionContext.getEntity(), tryToGetBody(formatConverter, conversionContext, conversionContext.getEntity()), conversionContext.getEntity());
        }

        // Without a space key, the key is taken from the rendered content: a page's key, a
        // comment's space, a blog post's key, or else the draft's space key. If a cast fails, the
        // content is read as a SpaceContentEntityObject, and if that also fails the key stays
        // blank.
        if ((StringUtils.isBlank(spaceKey)) && (conversionContext.getEntity() != null)) {
            try {
                spaceKey = (conversionContext.getEntity() instanceof Page) ? ((Page)conversionContext.getEntity()).getSpaceKey() : (conversionContext.getEntity() instanceof Comment) ? getCommentSpaceKey(conversionContext) : (conversionContext.getEntity() instanceof BlogPost) ? ((BlogPost)conversionContext.getEntity()).getSpaceKey() : ((Draft)conversionContext.getEntity()).getDraftSpaceKey();
                // A blank key on a page falls back to the key of the original version page.
                if ((StringUtils.isBlank(spaceKey)) && (((conversionContext.getEntity() instanceof Page)) || ((conversionContext.getEntity() instanceof BlogPost)))) {
                    AbstractPage originalVersionPage = ((Page)conversionContext.getEntity()).getOriginalVersionPage();
                    if (originalVersionPage != null)
                        spaceKey = originalVersionPage.getSpaceKey();
                }
            }
            catch (Exception e) {
                try {
                    spaceKey = ((SpaceContentEntityObject)conversionContext.getEntity()).getSpaceKey();
                }
                catch (Exception e1) {}
            }
        }

        // First lookup, with the title and space key as rewritten above.
        AbstractPage foundPage = loadContentObject(spaceManager, pageManager, searchManager, permissionManager, pageTitle, spaceKey);
        if (foundPage == null) {
            // After a miss the space key reverts to the raw parameter. The lookup is retried only
            // when the title had been rewritten by the "SPACE:Title" split, using the raw title
            // and, if no key was given, the rendered content's space key.
            spaceKey = params.get("spaceKey");
            if (!GeneralUtils.unnullify(pageTitle).equals(params.get("pageTitle"))) {
                pageTitle = params.get("pageTitle");
                if (StringUtils.isBlank(spaceKey)) {
                    spaceKey = (conversionContext.getEntity() instanceof Page) ? ((Page)conversionContext.getEntity()).getSpaceKey() : (conversionContext.getEntity() instanceof Comment) ? getCommentSpaceKey(conversionContext) : (conversionContext.getEntity() instanceof BlogPost) ? ((BlogPost)conversionContext.getEntity()).getSpaceKey() : conversionContext.getEntity() != null ? ((Draft)conversionContext.getEntity()).getDraftSpaceKey() : null;
                }
                foundPage = loadContentObject(spaceManager, pageManager, searchManager, permissionManager, pageTitle, spaceKey);
            }
            // When nothing is found no error is raised; the rendered content is used, as for a
            // blank title.
            if (foundPage == null) {
                return new ConfiFormsPage(conversionContext.getEntity(), tryToGetBody(formatConverter, conversionContext, conversionContext.getEntity()), conversionContext.getEntity());
            }
        }

        // Switches to the latest version, so the body and id belong to the current page even when
        // an older version was found.
        AbstractPage page = foundPage.getLatestVersion();

        return new ConfiFormsPage(page, tryToGetBody(formatConverter, conversionContext, page), conversionContext.getEntity());
    }

    /**
     * Returns null for a null comment or one without a space.
     */
    private static String getCommentSpaceKey(ConversionContext conversionContext) {
        Comment entity = (Comment)conversionContext.getEntity();
        return (entity != null) && (entity.getSpace() != null) ? entity.getSpace().getKey() : null;
    }

    /**
     * Tries in order: a title search when the space key is null; the exact page by space and title
     * when the key is non-blank; a numeric title as a content id; a search for "KEY:title"; then a
     * scan of the space's blog posts for an exact title match. An empty, non-null key skips both
     * the first search and the key-based steps. Any exception leaves only the id lookup.
     */
    private static AbstractPage loadContentObject(SpaceManager spaceManager, PageManager pageManager, SearchManager searchManager, PermissionManager permissionManager, String pageTitle, String spaceKey) {
        try {
            AbstractPage page = null;
            if (spaceKey == null) {
                ConfiLogger.log("Trying to find a page by title = '" + pageTitle + "' (no space key given) ...");

                page = discoverPage(searchManager, pageManager, permissionManager, pageTitle);
            }
            if ((page == null) && (StringUtils.isNotBlank(spaceKey))) {
                page = pageManager.getPage(spaceKey, pageTitle);
            }
            if (page == null) {
                if (NumberUtils.isNumber(pageTitle)) {
                    page = getAbstractPageById(pageManager, pageTitle);
                }
                if ((page == null) && (StringUtils.isNotBlank(spaceKey))) {
                    page = discoverPage(searchManager, pageManager, permissionManager, spaceKey + ":" + pageTitle);
                }
                if ((page == null) && (StringUtils.isNotBlank(spaceKey))) {
                    Space space = spaceManager.getSpace(spaceKey);
                    if (space != null) {
                        List<BlogPost> blogPosts = pageManager.getBlogPosts(space, true);
                        for (BlogPost blogPost : blogPosts)
                            if (blogPost.getTitle().equals(pageTitle))
                                return blogPost;
                    }
                }
            }
            return page;
        }
        catch (Exception e) {
            if (NumberUtils.isNumber(pageTitle)) {
                return getAbstractPageById(pageManager, pageTitle);
            }
        }
        return null;
    }

    public static AbstractPage discoverPage(UserServiceContext userServiceContext, String pageTitle)
            throws InvalidSearchException
    {
        return discoverPage(userServiceContext.getStorageManager().getSearchManager(), userServiceContext.getPageManager(), userServiceContext.getStorageManager().getPermissionManager(), pageTitle);
    }

    /**
     * Runs a text query over the title, label text and space key fields and returns the first hit
     * that resolves to a page by space and display title and that the current user may view. Each
     * hit is re-read with getPage, so blog posts are never returned. Being a text search, the
     * returned page's title need not equal the one given.
     */
    public static AbstractPage discoverPage(SearchManager searchManager, PageManager pageManager, PermissionManager permissionManager, String pageTitle)
            throws InvalidSearchException
    {
        if (StringUtils.isBlank(pageTitle)) {
            return null;
        }
        User currentUser = AuthenticatedUserThreadLocal.getUser();
        List<SearchResult> searchResults = new ArrayList();
        SearchQuery query = new MultiTextFieldQuery(pageTitle, new String[] { "title", "labelText", "spacekey" });
        ListPagesWithConfiFormsAction.doSearch(searchResults, searchManager, query, 0, 5, 5, true);

        for (SearchResult result : searchResults) {
            String displayTitle = result.getDisplayTitle();
            String spaceKey = result.getSpaceKey();
            Page page = pageManager.getPage(spaceKey, displayTitle);
            if ((page != null) &&
                    (permissionManager.hasPermission(currentUser, Permission.VIEW, page))) {
                return page;
            }
        }

        return null;
    }

    /**
     * Returns null for text parseLong rejects, such as "1.5", which NumberUtils.isNumber accepts.
     */
    private static AbstractPage getAbstractPageById(PageManager pageManager, String pageTitle) {
        try {
            return pageManager.getAbstractPage(Long.parseLong(pageTitle));
        }
        catch (NumberFormatException e) {}return null;
    }

    /**
     * Returns "" when the content, the context or its page context is null. In "preview" output
     * the body is converted to storage format; otherwise the stored body is returned as is. Any
     * Throwable during conversion falls back to the stored body.
     */
    protected static String tryToGetBody(FormatConverter formatConverter, ConversionContext conversionContext, ContentEntityObject ceo) {
        String body = "";
        if ((ceo != null) && (conversionContext != null) && (conversionContext.getPageContext() != null)) {
            try {
                if ("preview".equals(conversionContext.getPageContext().getOutputType())) body = formatConverter.convertToStorageFormat(ceo.getBodyAsString(), conversionContext.getPageContext()); else
                    body = ceo.getBodyAsString();
            }
            catch (Throwable e) {
                body = ceo.getBodyAsString();
            }
        }
        return body;
    }

    /**
     * Removes, in place, every entry whose key matches an earlier entry's. The key joins the
     * looked-up values of the listed fields whose root name has a definition; unknown fields are
     * ignored. For distinct "city,zip", rows (Oslo,0150), (Oslo,0150), (Oslo,0151) lose the second
     * row. If no listed field has a definition every key is empty and only the first entry
     * remains.
     */
    public static void distinctBy(List<RegEntry> entries, String distinct, List<RegEntryDef> fieldDefs, UserServiceContext userServiceContext)
    {
        if (StringUtils.isNotBlank(distinct)) {
            Set<String> fieldsForKey = new LinkedHashSet();
            String[] givenFields = distinct.split(",");
            for (String givenField : givenFields) {
                RegEntryDef def = RegEntryDef.findDefinition(fieldDefs, ValueFinder.extractRoot(givenField));
                if (def != null) {
                    fieldsForKey.add(givenField);
                }
            }
            Map<String, RegEntry> distinctEntriesMap = new LinkedHashMap();
            Iterator<RegEntry> iterator = entries.iterator();
            while (iterator.hasNext()) {
                RegEntry entry = iterator.next();
                StringBuilder key = new StringBuilder();
                for (String field : fieldsForKey) {
                    key.append(ValueFinder.lookupFieldValue(entry, field, RegEntryDef.findDefinition(fieldDefs, ValueFinder.extractRoot(field)), fieldDefs, userServiceContext, true, true));
                }
                if (!distinctEntriesMap.containsKey(key.toString()))
                    distinctEntriesMap.put(key.toString(), entry);
                else
                    iterator.remove();
            }
        }
    }

    /**
     * Maps a page's URL path to a platform path that getCustomRedirectUrl sends the browser to
     * instead.
     */
    static final Map<String, String> customRedirectUrls = new HashMap();
    static {
        customRedirectUrls.put("/display/rwlayoutkey/dashboard_dashboard", "/dashboard.action");
    }

    public String getCustomRedirectUrl()
    {
        // A page whose URL path is in the map goes to the global base URL followed by the mapped
        // path, ahead of any active redirect. The action must have a page.
        String redirectUrl = customRedirectUrls.containsKey(getPage().getUrlPath()) ? getGlobalSettings().getBaseUrl() + customRedirectUrls.get(getPage().getUrlPath()) : null;
        if (redirectUrl != null) {
            return redirectUrl;
        }
        if (hasActiveRedirect()) {
            RedirectPoint activeRedirect = getActiveRedirect();
            // A redirect with its own delay or opening in a new tab is not taken over here; the
            // previously cached value, possibly null, is returned.
            if ((activeRedirect == null) || (!activeRedirect.hasDefaultTimeout()) || (activeRedirect.isOpensInNew())) {
                return customRedirectUrl;
            }
            customRedirectUrl = activeRedirect.getLocation();
        }
        return customRedirectUrl;
    }

    /**
     * True when getCustomRedirectUrl yields non-blank text; calling it may cache the active
     * redirect's location.
     */
    protected boolean hasToRedirectToCustomUrl()
    {
        return StringUtils.isNotBlank(getCustomRedirectUrl());
    }

    protected AbstractPage findPageOrBlog(long pageOrBlogId)
    {
        return pageManager.getAbstractPage(pageOrBlogId);
    }

    /**
     * Walks the saved event's context objects in order: each snippet is appended to the active
     * JavaScript for the scope, and each redirect replaces the stored one, so the last redirect
     * wins and always opens in the same tab. A rejected or malformed redirect throws and stops the
     * loop, leaving later objects unprocessed.
     */
    protected void handleRedirectsAndJavaScriptInstructions(String scope, IFTTTEvent savedEvent)
            throws URISyntaxException
    {
        for (Object obj : savedEvent.getEventContext()) {
            if ((obj instanceof JavaScriptSnippet)) {
                addActiveJavascript(((JavaScriptSnippet)obj).getScript(), scope);
            }
            if ((obj instanceof RedirectInstruction))
                addActiveRedirect(((RedirectInstruction)obj).getRedirectUrl(), false, scope);
        }
    }

    /**
     * With a scope, general errors go to the session as well as the action; without one they go
     * only to the action. Field errors always go to the local field list, each field's messages
     * joined by GeneralUtils.asString. A result without errors changes nothing.
     */
    void addValidationErrors(String scope, BaseAction.ValidationResult validationResult)
    {
        if (validationResult.hasErrors())
        {
            for (String errorMessage : validationResult.getErrors()) {
                if (StringUtils.isNotBlank(scope)) {
                    addActionErrorToSession(errorMessage, scope);
                }
                else {
                    addConfiFormsActionError(errorMessage);
                }
            }

            for (Map.Entry mapEntry : validationResult.getFieldErrors().entrySet())
                addErrorField((String)mapEntry.getKey(), GeneralUtils.asString((List)mapEntry.getValue()));
        }
    }

    /**
     * Applies each rule to the working entry and records failures in validationResult. The stored
     * entries of the form are loaded at most once, only by a rule that needs them, and returned so
     * the caller can reuse them; null means no rule loaded them. currentPage is read for filter
     * preparation.
     */
    public static List<RegEntry> applyRules(List<ConfiFormFieldRules> fieldDefRules, RegEntry workingCopyRegEntry, AbstractPage storagePage, AbstractPage currentPage, String formName, List<RegEntryDef> fieldDefs, UserServiceContext userServiceContext, boolean unsaved, boolean caseSensitiveSearch, BaseAction.ValidationResult validationResult)
    {
        List<RegEntry> all = null;
        for (ConfiFormFieldRules fieldDefRule : fieldDefRules) {
            if (fieldDefRule.isValidationRule()) {
                // Checks the working entry; dataset rules also check every stored entry except the
                // stored version of the working entry, or all stored entries when the entry is
                // unsaved.
                List entriesToCheck = new ArrayList(Collections.nCopies(1, workingCopyRegEntry));
                if (fieldDefRule.isValidationRuleDataset()) {
                    if (all == null) {
                        all = userServiceContext.getStorageManager().findAll(storagePage, formName).getEntries();
                    }
                    for (RegEntry entry : all) {
                        if ((unsaved) || (!entry.getId().equals(workingCopyRegEntry.getId())))
                            entriesToCheck.add(entry);
                    }
                }
                // The rule fires when it has no condition, or when the condition, after filter
                // preparation and variable substitution, matches at least one entry to check.
                if ((StringUtils.isBlank(fieldDefRule.getCondition())) || (!new FilterMatcher(fieldDefs, userServiceContext, !caseSensitiveSearch).withDisabledParallelFiltering().matches(entriesToCheck, ValueFinder.applyContextDataVars(GeneralUtils.prepareFilter(fieldDefRule.getCondition(), fieldDefs, Long.valueOf(currentPage.getId()), userServiceContext, workingCopyRegEntry), workingCopyRegEntry, AuthenticatedUserThreadLocal.get(), fieldDefs, false, true, userServiceContext)).isEmpty()))
                {
                    String validationRuleExpression = fieldDefRule.getValue();
                    String actionFieldName = fieldDefRule.getActionFieldName();
                    // Without action fields a single blank name is used, so the regex is tested
                    // against "" and only a general error can be added.
                    String[] fieldNames = StringUtils.isBlank(actionFieldName) ? new String[] { "" } : actionFieldName.split(",");

                    boolean messageAdded = false;
                    for (String fieldName : fieldNames) {
                        String fieldValue = workingCopyRegEntry.getFieldValue(fieldName);
                        if (fieldValue == null) {
                            fieldValue = "";
                        }
                        // Each action field's value, or "" when missing, must fully match the
                        // rule's regex with "[unique]" removed; a blank expression always fails.
                        // With "\d{4}", "123" fails and "1234" passes. An invalid regex throws
                        // PatternSyntaxException. The message, taken from getFieldName and "-"
                        // when null, is added as a general error once per rule and as a field
                        // error per failing field.
                        if ((StringUtils.isBlank(validationRuleExpression)) || (!Pattern.compile(validationRuleExpression.replace("[unique]", "")).matcher(fieldValue).matches())) {
                            String validationMessageToShowWhenValidationFails = fieldDefRule.getFieldName();
                            String errorMessage = validationMessageToShowWhenValidationFails == null ? "-" : validationMessageToShowWhenValidationFails;

                            errorMessage = ValueFinder.applyContextDataVars(errorMessage, workingCopyRegEntry, AuthenticatedUserThreadLocal.get(), fieldDefs, false, true, userServiceContext);

                            if (!messageAdded) {
                                validationResult.addError(errorMessage);
                                messageAdded = true;
                            }
                            if (StringUtils.isNotBlank(fieldName))
                                validationResult.addFieldError(fieldName, errorMessage);
                        }
                    }
                }
            }
            // Uniqueness rules list the fields in getValue, take the message from getFieldName and
            // use isNoPropagation as the case-insensitivity flag. Their condition is tested
            // against the working entry only.
            if (fieldDefRule.isValidationUniquenessRule()) {
                String fieldsForDistinct = fieldDefRule.getValue();
                String messageToShowIfNotUnique = fieldDefRule.getFieldName();
                boolean caseInsensitive = fieldDefRule.isNoPropagation();
                messageToShowIfNotUnique = ValueFinder.applyContextDataVars(messageToShowIfNotUnique, workingCopyRegEntry, AuthenticatedUserThreadLocal.get(), fieldDefs, false, true, userServiceContext);

                if ((StringUtils.isNotBlank(fieldsForDistinct)) && ((StringUtils.isBlank(fieldDefRule.getCondition())) || (new FilterMatcher(fieldDefs, userServiceContext, !caseSensitiveSearch).matches(new ArrayList(Collections.nCopies(1, workingCopyRegEntry)), ValueFinder.applyContextDataVars(GeneralUtils.prepareFilter(fieldDefRule.getCondition(), fieldDefs, Long.valueOf(currentPage.getId()), userServiceContext, workingCopyRegEntry), workingCopyRegEntry, AuthenticatedUserThreadLocal.get(), fieldDefs, false, true, userServiceContext)).size() > 0))) {
                    if (all == null) {
                        all = userServiceContext.getStorageManager().findAll(storagePage, formName).getEntries();
                    }
                    // Replaces the stored version of the working entry with the working copy when
                    // saved, or appends the copy when unsaved or not found, so the entry is
                    // counted exactly once.
                    List<RegEntry> copyOfAll = new ArrayList(all);
                    boolean replaced = false;
                    if (!unsaved) {
                        for (int i = 0; i < copyOfAll.size(); i++) {
                            if (workingCopyRegEntry.getId().equals(copyOfAll.get(i).getId())) {
                                copyOfAll.set(i, workingCopyRegEntry);
                                replaced = true;
                            }
                        }
                    }
                    if (!replaced) {
                        copyOfAll.add(workingCopyRegEntry);
                    }


                    // The filter matches entries sharing the working entry's values in the listed
                    // fields; more than one match means another entry has the same values. The
                    // default message is "<fields> not unique", and each listed field, trimmed, is
                    // marked.
                    String filter = SaveAction.prepareDistinctFilter(fieldsForDistinct, workingCopyRegEntry, fieldDefs);
                    filter = GeneralUtils.prepareFilter(filter, fieldDefs, currentPage.getId(), userServiceContext, workingCopyRegEntry);
                    copyOfAll = new FilterMatcher(fieldDefs, userServiceContext, caseInsensitive).matches(copyOfAll, filter);
                    if (copyOfAll.size() > 1) {
                        if (StringUtils.isBlank(messageToShowIfNotUnique)) {
                            messageToShowIfNotUnique = fieldsForDistinct + " not unique";
                        }
                        validationResult.addError(messageToShowIfNotUnique);
                        String[] fields = fieldsForDistinct.split(",");
                        for (String field : fields) {
                            validationResult.addFieldError(field.trim(), messageToShowIfNotUnique);
                        }
                    }
                }
            }
            // Existence rules fire when they have no condition or their condition matches the
            // working entry, and do nothing unless an error message is set.
            if ((fieldDefRule.isCheckIfExistsRule()) && ((StringUtils.isBlank(fieldDefRule.getCondition())) || (new FilterMatcher(fieldDefs, userServiceContext, !caseSensitiveSearch).matches(workingCopyRegEntry, ValueFinder.applyContextDataVars(GeneralUtils.prepareFilter(fieldDefRule.getCondition(), fieldDefs, Long.valueOf(currentPage.getId()), userServiceContext, workingCopyRegEntry), workingCopyRegEntry, AuthenticatedUserThreadLocal.get(), fieldDefs, false, true, userServiceContext))))) {
                String formAndPage = fieldDefRule.getValue2();
                String rawFilter = fieldDefRule.getValue();
                String errorMessageToShow = fieldDefRule.getFieldName();
                if (StringUtils.isNotBlank(errorMessageToShow)) {
                    // The target has the form "form:pageId" and defaults to the current form on
                    // the storage page. For example, "contacts:12345" filters form contacts on
                    // content 12345.
                    if (StringUtils.isBlank(formAndPage)) {
                        formAndPage = formName + ":" + storagePage.getId();
                    }
                    // Any exception here, such as a non-numeric page id or a storage page without
                    // a parent, skips this rule without adding an error.
                    try {
                        rawFilter = GeneralUtils.prepareFilter(rawFilter, fieldDefs, Long.valueOf(storagePage.getId()), userServiceContext, workingCopyRegEntry);
                        String[] formNameAndPageId = formAndPage.split(":");
                        String readyFilter = ValueFinder.applyContextDataVars(rawFilter, workingCopyRegEntry, AuthenticatedUserThreadLocal.get(), fieldDefs, false, true, userServiceContext);

                        String sourceFormName = formNameAndPageId[0];
                        // A missing id, "this" and "@self" all mean the storage page; "@parent"
                        // means its parent, or the storage page itself when it is not a Page.
                        String sourcePageId = (formNameAndPageId.length != 1) && (!"this".equals(formNameAndPageId[1])) && (!"@self".equals(formNameAndPageId[1])) ? formNameAndPageId[1] : String.valueOf(storagePage.getId());
                        if ((formNameAndPageId.length > 1) && ("@parent".equals(formNameAndPageId[1])))
                            sourcePageId = (storagePage instanceof Page) ? ((Page)storagePage).getParent().getIdAsString() : String.valueOf(storagePage.getId());
                        AbstractPage sourcePage = userServiceContext.getPageManager().getAbstractPage(Long.parseLong(sourcePageId));
                        List sourceDefs = sourcePage == null ? Collections.emptyList() : MacroUtils.findFieldDefs(new DefaultConversionContext(sourcePage.toPageContext()), sourceFormName, sourcePage.getBodyAsString(), userServiceContext, true);

                        List sourceEntries = userServiceContext.getStorageManager().filter(sourcePage, sourceFormName, sourceDefs, readyFilter, userServiceContext, !caseSensitiveSearch);

                        // A reverse rule fails when nothing matches (a matching record must
                        // exist); a normal rule fails when something matches (no matching record
                        // may exist).
                        if ((fieldDefRule.isWithReverseRule()) && (sourceEntries.isEmpty())) {
                            errorMessageToShow = ValueFinder.applyContextDataVars(errorMessageToShow, workingCopyRegEntry, AuthenticatedUserThreadLocal.get(), fieldDefs, false, true, userServiceContext);
                            validationResult.addError(errorMessageToShow);
                        }
                        if ((!fieldDefRule.isWithReverseRule()) && (!sourceEntries.isEmpty())) {
                            errorMessageToShow = ValueFinder.applyContextDataVars(errorMessageToShow, workingCopyRegEntry, AuthenticatedUserThreadLocal.get(), fieldDefs, false, true, userServiceContext);
                            validationResult.addError(errorMessageToShow);
                        }
                    }
                    catch (Exception e) {}
                }
            }
        }

        return all;
    }

    void addErrorField(String name, String message)
    {
        addErrorField(name, message, true);
    }

    /**
     * With xssSafe, both the name and the message are escaped; fieldsWithError records the escaped
     * name, while the field error is keyed by the unescaped name.
     */
    void addErrorField(String name, String message, boolean xssSafe)
    {
        fieldsWithError.add(xssSafe ? GeneralUtils.xssOWASPSafe(name) : name);
        validationAwareSupport.addFieldError(name, xssSafe ? GeneralUtils.xssOWASPSafe(message) : message);
    }

    /**
     * Returns " (message)" only for an IllegalArgumentException or in debug mode, and ""
     * otherwise; IllegalArgumentException("Bad date") gives " (Bad date)". The text is the
     * exception's own message, so a null message prints as " (null)", and a null exception in
     * debug mode gives " ()".
     */
    String getErrorMessage(Throwable e, boolean formDebugMode) {
        String message = e == null ? "" : e.getMessage();
        if (e != null)
            if (e.getCause() == null) {
                if (StringUtils.isNotBlank(e.getMessage())) {
                    message = e.getMessage();
                }
            }
            else if (StringUtils.isNotBlank(e.getCause().getMessage()))
            {
                message = e.getMessage();
            }


        return ((e instanceof IllegalArgumentException)) || (formDebugMode) ? " (" + message + ")" : "";
    }

    /**
     * Joins the local action errors with single spaces and trims the result, then clears the local
     * list, so a second call returns "". The parent's errors are left alone, and each stored error
     * must be a String.
     */
    String getErrorMessage()
    {
        StringBuilder message = new StringBuilder();
        message.append(" ");
        for (Object error : validationAwareSupport.getActionErrors()) {
            String next = (String)error;
            message.append(next).append(" ");
        }
        validationAwareSupport.getActionErrors().clear();
        return message.toString().trim();
    }

    protected boolean isBypassAttachmentCreatePermission(String formName, List<MacroDefinition> macroDefinitions)
    {
        return isBypassAttachmentCreatePermission(confiFormsSettingsManager, formName, macroDefinitions);
    }

    /**
     * The form's macro parameter bypassAttachmentCreatePermission, parsed with
     * Boolean.parseBoolean so only "true" in any letter case counts, wins when set. Otherwise the
     * global setting decides, so a form can switch the bypass on but cannot switch it off when the
     * global setting is on.
     */
    public static boolean isBypassAttachmentCreatePermission(ConfiFormsSettingsManager confiFormsSettingsManager, String formName, List<MacroDefinition> macroDefinitions) {
        boolean bypassAttachmentCreatePermission = Boolean.parseBoolean(MacroUtils.getConfiFormParameter(macroDefinitions, formName, "bypassAttachmentCreatePermission"));
        if (!bypassAttachmentCreatePermission) {
            bypassAttachmentCreatePermission = confiFormsSettingsManager.isBypassAttachmentCreatePermission();
        }
        return bypassAttachmentCreatePermission;
    }

    /**
     * Places the escaped exception message directly inside the list of an error div, without list
     * item tags.
     */
    protected String createErrorMessageBlock(ConfiFormsEventsAwareException e)
    {
        return "<div class=\"aui-message aui-message-error\" id=\"errorMessage\"><ul>" + GeneralUtils.xssOWASPSafe(e.getMessage()) + "</ul></div>";
    }

    /**
     * Processes definitions in list order, so a formula can use values written earlier in the same
     * pass. For each expression definition a key is built from its key fields; formulas with a
     * non-blank expression are then calculated and stored in the entry. Null is stored as "", and
     * a BigDecimal as plain text, so 1E+3 becomes "1000". cacheForKeys is shared by all
     * calculations in the pass.
     */
    protected void recalculateFormulas(UserServiceContext userServiceContext, List<RegEntryDef> fieldDefs, Map<String, String> cacheForKeys, RegEntry regEntry)
    {
        for (RegEntryDef def : fieldDefs)
            if (def.isExpression()) {
                String keyFields = ((CalculatedRegEntryDef)def).getKey();
                String expression = ((CalculatedRegEntryDef)def).getExpression();

                Collection<ConfiFormField> keys = SaveAction.asConfiFormFields(keyFields);
                String key = AbstractConfiFormMacro.generateEntryKey(keys, regEntry, fieldDefs, userServiceContext, cacheForKeys);
                if ((def.isFormula()) && (StringUtils.isNotBlank(expression))) {
                    Object calculated = AbstractConfiFormMacro.calculateExpression(def, expression, regEntry, key, keys, Collections.emptyList(), fieldDefs, userServiceContext, cacheForKeys);
                    regEntry.addFieldValue(def.getName(), calculated == null ? "" : ((calculated instanceof BigDecimal)) ? ((BigDecimal)calculated).toPlainString() : calculated.toString());
                }
            }
    }

    public String getBaseUrl()
    {
        return GeneralUtils.getBaseUrl();
    }

    public boolean hasActionErrors()
    {
        return validationAwareSupport.hasActionErrors();
    }

    public boolean hasErrors()
    {
        return validationAwareSupport.hasErrors();
    }

    /**
     * Uses getSession(false), so it never creates a session; a missing request or any exception
     * gives null.
     */
    public HttpSession getSessionMap()
    {
        try {
            return GeneralUtils.getRequest() != null ? GeneralUtils.getRequest().getSession(false) : null;
        }
        catch (Exception e) {}return null;
    }

    /**
     * Returns null instead of throwing when the request cannot be read.
     */
    public HttpServletRequest getReq()
    {
        try
        {
            return GeneralUtils.getRequest() != null ? GeneralUtils.getRequest() : null;
        }
        catch (Exception e) {}return null;
    }

    public SessionHelperWrapper getSessionWrapper()
    {
        return SessionHelperWrapper.create(getSessionMap());
    }

    public RequestHelperWrapper getReqWrapper()
    {
        return RequestHelperWrapper.create(getReq());
    }

    /**
     * True once the stored count exceeds 1000, so exactly 1000 is still within the limit.
     */
    public static boolean totalRecordsProcessedExceedsLimits(StorageManager storageManager) {
        return storageManager.countAll() > 1000L;
    }

    /**
     * Builds a new wired support object on every call; no instance is cached.
     */
    public static String getTextStatic(String key)
    {
        return newWiredConfluenceActionSupport(null).getText(key);
    }

    public static String getTextStatic(String key, Object[] list)
    {
        return newWiredConfluenceActionSupport(null).getText(key, list);
    }

    /**
     * With a space, builds a support object decorated for that space, and without one a plain
     * support object. When the container is ready, it is autowired. During setup, when a request
     * and a setup context exist, it is replaced by one whose locale comes from
     * confluence.setup.locale in the bootstrap configuration (the default locale when unset),
     * wired from the setup bean factory; the space is then ignored. Otherwise it is returned
     * unwired.
     */
    public static ConfluenceActionSupport newWiredConfluenceActionSupport(Space space)
    {
        Object support = space == null ? new ConfluenceActionSupport() : new SpaceActionForDecorating(space);
        if (ContainerManager.isContainerSetup()) {
            ContainerManager.autowireComponent(support);
        }
        else if ((ServletContextThreadLocal.getRequest() != null) && (SetupContext.get() != null))
        {
            support = new ConfluenceActionSupport()
            {
                public Locale getLocale() {
                    ApplicationConfiguration applicationConfig = (ApplicationConfiguration)BootstrapUtils.getBootstrapContext().getBean("applicationConfig");
                    String localeString = (String)applicationConfig.getProperty("confluence.setup.locale");
                    return localeString != null ? LocaleParser.toLocale(localeString) : LocaleManager.DEFAULT_LOCALE;
                }
            };
            ((SetupContext)SetupContext.get()).getBeanFactory().autowireBeanProperties(support, 1, false);
        }

        return (ConfluenceActionSupport)support;
    }

    /**
     * Returns a new default Settings object when no settings manager was injected.
     */
    public Settings getGlobalSettings()
    {
        return settingsManager == null ? new Settings() : settingsManager.getGlobalSettings();
    }

    public void setSettingsManager(SettingsManager settingsManager)
    {
        this.settingsManager = settingsManager;
    }
}
