/*
 * Generates a new Confluence page that shows a form's entries in one of six view layouts, and
 * returns an edit link to it. execute validates the request parameters, loads the form page and
 * checks view permission, then reads the form's field definitions from that page's body. It
 * renders each field either as plain [entry.name] text or through a field template. The joined
 * field markup goes into the view template, and the result becomes the body of a new child page,
 * saved only if the user may create pages in the parent's space. Each failure sets readyHtml to a
 * message and returns ERROR.
 */
package com.calnetor.confluence.plugins.confiforms.integrations.experimental;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.atlassian.user.User;
import com.atlassian.xwork.ParameterSafe;
import com.calnetor.confluence.plugins.confiforms.ConfiFormMacro;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.action.BaseUrlAwareConfluenceActionSupport;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.JiraConnectionManager;
import com.calnetor.confluence.plugins.confiforms.service.StorageManager;
import com.calnetor.confluence.plugins.confiforms.service.UserMacroLibraryManager;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.PerformanceTrackingVelocityRenderer;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Action for creating a page with List/Card/Table View automatically
 */
public class CreatePageWithViewAction extends BaseUrlAwareConfluenceActionSupport {

    private String formName;
    private long pageId;
    /**
     * Page under which the new page is created; zero or negative means the form page itself.
     */
    private long parentPageId;
    /**
     * Controls whether each field is rendered with its title as a label.
     */
    private boolean withLabel;
    
    private String viewType;    
    
    /**
     * Accepted viewType values; each one also names a template file, viewType plus .vm, in the
     * wizard templates folder.
     */
    private static final String[] supportedTypes = new String[] {
        "list-view",
        "card-view", 
        "table-view", 
        "form-view", 
        "plain-view", 
        "clean-view"
    };

    /**
     * Edit URL of the created page; set only on success.
     */
    private String createdPageUrl;
    /**
     * Holds the error message text; execute sets it only on its ERROR paths.
     */
    private String readyHtml;
    
    protected PageManager pageManager;
    protected StorageManager storageManager;
    protected XhtmlContent xhtmlUtils;
    protected FormatSettingsManager formatSettingsManager;
    protected JiraConnectionManager jiraConnectionManager;
    protected TimeZoneManager timeZoneManager;
    protected AttachmentManager attachmentManager;
    protected UserMacroLibraryManager userMacroLibraryManager;
    
    
    public void setPageManager(PageManager pageManager) {
        this.pageManager = pageManager;
    }
    
    public void setStorageManager(StorageManager storageManager) {
        this.storageManager = storageManager;
    }
    
    public void setXhtmlUtils(XhtmlContent xhtmlUtils) {
        this.xhtmlUtils = xhtmlUtils;
    }
    
    public void setFormatSettingsManager(FormatSettingsManager formatSettingsManager) {
        this.formatSettingsManager = formatSettingsManager;
    }
    
    public void setJiraConnectionManager(JiraConnectionManager jiraConnectionManager) {
        this.jiraConnectionManager = jiraConnectionManager;
    }
    
    public void setTimeZoneManager(TimeZoneManager timeZoneManager) {
        this.timeZoneManager = timeZoneManager;
    }
    
    public void setAttachmentManager(AttachmentManager attachmentManager) {
        this.attachmentManager = attachmentManager;
    }
    
    public void setUserMacroLibraryManager(UserMacroLibraryManager userMacroLibraryManager) {
        this.userMacroLibraryManager = userMacroLibraryManager;
    }
    
    
    /**
     * Builds a fresh set on each call; a viewType that is not in the list is rejected.
     */
    private boolean isSupported(String viewType) {
        return new HashSet<String>(Arrays.asList(supportedTypes)).contains(viewType);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String execute() throws Exception {

        //These parameters are mandatory 
        if(StringUtils.isBlank(formName)) {
            readyHtml = "Parameter 'formName' is missing";
            return ERROR;
        } 
        
        if(StringUtils.isBlank(viewType)) {
            readyHtml = "Parameter 'viewType' is missing";
            return ERROR;
        } 
        if(pageId <= 0) {
            readyHtml = "Illegal parameter value for  'pageId'. Must be the page id where the form is";
            return ERROR;
        } 
        
        if(parentPageId <= 0) {
            // Defaulting to the form page makes the new page a child of the page that holds the
            // form.
            parentPageId = pageId;
        }

        if(!isSupported(viewType)) {
            readyHtml = "Parameter 'viewType' is missing";
            return ERROR;
        }
               
        Page page = pageManager.getPage(pageId);
        
        if(page == null) {
            readyHtml = "Page cannot be found";
            return ERROR;
        }
        
        // A page the user cannot view gets the same message as a missing page, so the response
        // does not tell the two cases apart.
        if(!permissionManager.hasPermission(AuthenticatedUserThreadLocal.getUser(), Permission.VIEW, page)) {
            readyHtml = "Page cannot be found";
            return ERROR;
        }
        
        // Reuses the already loaded page when the parent is the form page itself.
        Page parentPage = parentPageId != pageId ? pageManager.getPage(parentPageId) : page;
        
        if(parentPage == null) {
            readyHtml = "Parent page cannot be found";
            return ERROR;
        }
        
        try 
        {   
            ConversionContext conversionContext = new DefaultConversionContext(page.toPageContext());

            // The form page is passed as both page arguments of ConfiFormsPage.create.
            UserServiceContext userServiceContext = createUserServiceContext(ConfiFormsPage.create(page, page, formName));
            Map<String, Object> context = GeneralUtils.createDefaultVelocityContext();
            // Field definitions are found by formName in the form page's stored body string.
            final List<RegEntryDef> fieldDefs = MacroUtils.findFieldDefs(conversionContext, formName, page.getBodyAsString(), userServiceContext);
            
            StringBuilder sb = new StringBuilder();
            
            for (RegEntryDef def : fieldDefs) {
                
                // Example: for a field named email with the title E-mail and withLabel true,
                // plain-view appends E-mail:[entry.email] followed by a newline; other views
                // render field-macro.vm instead.
                if("plain-view".equals(viewType))
                    sb.append(withLabel ? def.getTitle() + ":" : "")
                    .append("[entry.").append(def.getName()).append("]")
                    .append("\n");
                else {
                    // One context map is reused for every field and later for the page template,
                    // so these keys keep the last field's values when the page is rendered.
                    context.put("fieldName", def.getName());
                    context.put("withLabel", withLabel);
                    context.put("fieldLabel", def.getTitle());
                    
                    sb.append(
                        PerformanceTrackingVelocityRenderer.getRenderedTemplate(
                        getTemplatesPath() + "field-macro.vm", 
                        context)
                    );
                }
            }
            
            // The page template receives all field markup as one string, plus the form name, page
            // title and space key.
            context.put("fieldsHtml", sb.toString());
            context.put("formName", formName);
            context.put("pageTitle", page.getTitle());
            context.put("spaceKey", page.getSpaceKey());

            // The path is the wizard folder plus the view type, for example
            // .../templates/wizard/card-view.vm; viewType was checked against supportedTypes, so
            // only those six templates can be chosen.
            String pageContents = PerformanceTrackingVelocityRenderer.getRenderedTemplate(
                getTemplatesPath() + viewType + ".vm", context);
             
            Page htmlPage = new Page();
            htmlPage.setSpace(parentPage.getSpace());
            // The millisecond timestamp keeps repeated runs for the same view and form from
            // producing identical titles.
            htmlPage.setTitle(viewType + " for " + formName + " at " + System.currentTimeMillis());
            htmlPage.setCreationDate(new Date());
            htmlPage.setLastModificationDate(new Date());
            
            htmlPage.setBodyAsString(pageContents);
            htmlPage.setParentPage(parentPage);
            // The ancestors list holds only the direct parent.
            htmlPage.setAncestors(new ArrayList<Page>(Collections.nCopies(1, parentPage)));
            
            User user = AuthenticatedUserThreadLocal.getUser();
            
            // Create permission is checked against the parent's space after the page object is
            // built but before anything is saved.
            if(!permissionManager.hasCreatePermission(user, htmlPage.getSpace(), Page.class)) {
                readyHtml = "You cannot create a page in space " + htmlPage.getSpace().getKey() + ". No permissions.";
                return ERROR;
            }
            
            
            // Saves the new page so it has an id for the edit URL built below.
            pageManager.saveContentEntity(htmlPage, new DefaultSaveContext(true, true, true));

            parentPage.addChild(htmlPage);
            // The parent is saved again after addChild so that the child link is stored on the
            // parent as well.
            pageManager.saveContentEntity(parentPage, new DefaultSaveContext(true, false, false));

            // Points to the editor rather than the view, for example
            // baseUrl/pages/editpage.action?pageId=12345.
            createdPageUrl = getGlobalSettings().getBaseUrl() + "/pages/editpage.action?pageId=" +  htmlPage.getIdAsString();
            
        } catch (Exception e) {            
            // Any failure in lookup, rendering or saving is logged with its stack trace, and its
            // message is returned as the ERROR text.
            ConfiLogger.log("Could not create page: " + e.getMessage(), e);         
            readyHtml = "Could not create page: " + e.getMessage();
            return ERROR;
        }

        return SUCCESS;
    }
    
    private String getTemplatesPath() {
        // Turns the ConfiFormMacro package into a classpath folder, giving
        // com/calnetor/confluence/plugins/confiforms/templates/wizard/.
        return ConfiFormMacro.class.getPackage().getName().replaceAll("\\.", "/") + "/templates/wizard/";
    }
    
    @ParameterSafe
    public void setWithLabel(boolean withLabel) {
        this.withLabel = withLabel;
    }
    
    
    public String getCreatedPageUrl() {
        
        return createdPageUrl;
    }
    
    public String getReadyHtml() {
        return readyHtml;
    }
    
    @ParameterSafe
    public void setFormName(String formName) {
        this.formName = formName;
    }
    
    @ParameterSafe
    public void setPageId(long pageId) {
        this.pageId = pageId;
    }
    
    @ParameterSafe
    public void setViewType(String viewType) {
        this.viewType = viewType;
    }
    
    public void setParentPageId(long parentPageId) {
        this.parentPageId = parentPageId;
    }
    
    /**
     * Bundles the injected managers with the action's locale and i18n helpers; each call creates a
     * new context.
     */
    public UserServiceContext createUserServiceContext(ConfiFormsPage confiFormsPage) {
        return new UserServiceContext(
                confiFormsPage, pageManager, storageManager, xhtmlUtils, formatSettingsManager, jiraConnectionManager,
                getLocaleManagerLocal(), timeZoneManager, i18NBeanFactory,
                attachmentManager, userMacroLibraryManager);
    }

}
