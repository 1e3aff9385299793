/*
 * Deletes stored ConfiForms data when a Confluence page is removed. The constructor registers the
 * component with the EventPublisher and destroy unregisters it, so events arrive between those two
 * calls. On each removal the page body is scanned for confiform macros. For each macro whose
 * autoDelete parameter is true, the form's entries and its log are removed through StorageManager,
 * and any failure is logged and swallowed.
 */
package com.calnetor.confluence.plugins.confiforms.service;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.event.events.content.page.PageRemoveEvent;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.UserMacroConfig;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PageDeleteListener implements DisposableBean {

    /**
     * Unlike the other dependencies this field is protected and not final; destroy needs it again
     * to unregister.
     */
    protected EventPublisher eventPublisher;
    private final XhtmlContent xhtmlUtils;
    private final StorageManager storageManager;
    private final PageManager pageManager;
    private final FormatSettingsManager formatSettingsManager;
    private final JiraConnectionManager jiraConnectionManager;
    private final LocaleManager localeManager;
    private final TimeZoneManager timeZoneManager;
    private final I18NBeanFactory i18NBeanFactory;
    private final AttachmentManager attachmentManager;
    private final UserMacroLibraryManager userMacroLibraryManager;

    public PageDeleteListener(
            @ComponentImport EventPublisher eventPublisher,
            @ComponentImport XhtmlContent xhtmlUtils,
            @Autowired StorageManager storageManager,
            @ComponentImport PageManager pageManager,
            @ComponentImport FormatSettingsManager formatSettingsManager,
            @Autowired JiraConnectionManager jiraConnectionManager,
            @ComponentImport LocaleManager localeManager,
            @ComponentImport TimeZoneManager timeZoneManager,
            @ComponentImport I18NBeanFactory i18NBeanFactory,
            @ComponentImport AttachmentManager attachmentManager,
            @Autowired UserMacroLibraryManager userMacroLibraryManager) {

        this.eventPublisher = eventPublisher;
        this.xhtmlUtils = xhtmlUtils;
        this.storageManager = storageManager;
        this.pageManager = pageManager;
        this.formatSettingsManager = formatSettingsManager;
        this.jiraConnectionManager = jiraConnectionManager;
        this.localeManager = localeManager;
        this.timeZoneManager = timeZoneManager;
        this.i18NBeanFactory = i18NBeanFactory;
        this.attachmentManager = attachmentManager;
        this.userMacroLibraryManager = userMacroLibraryManager;

        // Registering inside the constructor lets the listener receive events as soon as the bean
        // exists, and destroy must run to stop delivery.
        eventPublisher.register(this);
    }

    @Override
    public void destroy() throws Exception {
        eventPublisher.unregister(this);
    }

    @EventListener
    public void onPageRemoveEvent(PageRemoveEvent event) {
        Page page = event.getPage();
        try {
            String body = page.getBodyAsString();
            // The conversion context is built from the removed page's own context. Its
            // confi-user-macro-no-render property is set to true before it is passed to macro
            // discovery.
            DefaultConversionContext conversionContext = new DefaultConversionContext(page.toPageContext());
            conversionContext.setProperty("confi-user-macro-no-render", true);

            // Bundles the page, its body and the injected managers. The context supplies the user
            // macro library macros and is passed on to macro discovery.
            UserServiceContext userServiceContext = new UserServiceContext(new ConfiFormsPage(page, body, page),
                    pageManager,
                    storageManager,
                    xhtmlUtils,
                    formatSettingsManager,
                    jiraConnectionManager,
                    localeManager,
                    timeZoneManager,
                    i18NBeanFactory,
                    attachmentManager,
                    userMacroLibraryManager
            );
            Map<String, UserMacroConfig> userMacroLibraryMacros = userServiceContext.getUserMacroLibraryMacros();
            // Collects the confiform macro definitions found in the body, using the user macro
            // library macros and the string array {confiform-ifttt} as extra arguments.
            List<MacroDefinition> definitions = MacroUtils.findMacroDefinitions("confiform",
                    body,
                    xhtmlUtils,
                    conversionContext,
                    userMacroLibraryMacros,
                    new String[]{"confiform-ifttt"},
                    userServiceContext);

            for (MacroDefinition macroDef : definitions) {
                // Boolean.parseBoolean is true only for the text true, in any letter case. A
                // missing parameter (null) or a value such as yes or 1 leaves the data in place.
                if (Boolean.parseBoolean(MacroUtils.getParameter(macroDef, "autoDelete"))) {
                    String formName = MacroUtils.getParameter(macroDef, "formName");
                    // Macros without a form name are skipped instead of removing data under an
                    // empty key.
                    if (StringUtils.isNotBlank(formName)) {
                        storageManager.removeRaw(page, formName);
                        // Each form has two storage keys: for formName orders, both orders and
                        // orders_log are removed.
                        storageManager.removeRaw(page, formName + "_log");
                    }
                }
            }
        } catch (Throwable e) {
            // Catching Throwable keeps any error, including one from parsing the body, from
            // escaping the listener. The remaining macros are then not processed, and the page is
            // named in the log message.
            ConfiLogger.log("Removing forms data for page " + page + " has failed. Skipped. Reason: " + e.getMessage(), e);
        }
    }
}
