/*
 * Enrols the current user into one field of an existing form entry and returns that field rendered
 * read-only as HTML. execute() reads the form's field definitions, IFTTT rules and confiform macro
 * settings from the storage page body, then loads the entry by id. It writes the username into the
 * field only if the field is blank, runs the field rules and recalculates formulas. It saves only
 * when no action error was recorded. Errors are not returned as a failure: they are appended to
 * readyHtml, and the action still ends with SUCCESS.
 */
package com.calnetor.confluence.plugins.confiforms.action;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.renderer.UserMacroConfig;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.model.IFTTTRule;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.ConfiFormFieldRules;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.FormExecutionContext;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

@UnrestrictedAccess
public class QuickEnrollAction extends BaseAction {

    private String readyHtml;

    public String getReadyHtml() {
        return readyHtml;
    }

    @Override
    public String execute() throws Exception {

        // The licence is checked before any parameter or page lookup; an invalid licence returns
        // ERROR and leaves readyHtml unset.
        if (!validLicense()) {
            return ERROR; 
        }
        
        String entryId = getParameterValue("entryId");
        String storagePageId = getParameterValue("storagePageId");
        String formName = getParameterValue("registrationFormName");
        String fieldName = getParameterValue("fieldName");

        // storagePageId names the page that holds both the form definition and its stored entries;
        // a missing page aborts with an exception rather than an empty response.
        AbstractPage page = getContentPage(storagePageId);
        if (page == null) {
            throw new IllegalArgumentException("Page was not found [pageId = '" + storagePageId + "']");
        }

        ConversionContext conversionContext = new DefaultConversionContext(page.toPageContext());
        String pageBody = conversionContext.getPageContext().getEntity().getBodyAsString();

        UserServiceContext userServiceContext = createUserServiceContext(ConfiFormsPage.create(page, getPage(), formName));
        // Field definitions, IFTTT rules and confiform macro definitions are all parsed from the
        // same stored body of the storage page, so they agree with each other.
        List<RegEntryDef> fieldDefs = MacroUtils.findFieldDefs(conversionContext, formName, pageBody, userServiceContext, false);
        Map<String, UserMacroConfig> userMacroLibraryMacros = userServiceContext.getUserMacroLibraryMacros();
        List<IFTTTRule> ifttTs = MacroUtils.findIFTTTs(conversionContext, formName, pageBody, xhtmlUtils, userMacroLibraryMacros, userServiceContext);
        List<MacroDefinition> macroDefinitions = MacroUtils.findMacroDefinitions("confiform", pageBody, xhtmlUtils, conversionContext, userMacroLibraryMacros, userServiceContext);
        boolean disableReindex = Boolean.parseBoolean(MacroUtils.getConfiFormParameter(macroDefinitions, formName, "disablePageIndex"));
        boolean bypassAttachmentCreatePermission = isBypassAttachmentCreatePermission(formName, macroDefinitions);
        String username = AuthenticatedUserThreadLocal.getUsername();

        // The lock, evaluation-limit and read-only checks only record action errors and do not
        // return early; they take effect later through hasErrors(), which blocks the save.
        boolean locked = SaveAction.isLocked(formName, macroDefinitions);
        if (locked) {
            String lockedMessage = MacroUtils.getConfiFormParameter(macroDefinitions, formName, "lockedMessage");
            addConfiFormsActionError((lockedMessage != null) && !lockedMessage.trim().isEmpty() ? lockedMessage : getText("com.calnetor.confluence.plugins.confiforms.messages.formIsLocked"));
        }

        if (isEvaluationLicense() && totalRecordsProcessedExceedsLimits(storageManager)) {
            addConfiFormsActionError("ConfiForms app with an EVALUATION license is used and have processed more than the allowed limits. If you plan to continue to use it (without any limits), please consider purchasing a valid license for the app. Thank you!");
        }
        
        if (accessModeService != null && accessModeService.isReadOnlyAccessModeEnabled() && !confiFormsSettingsManager.isBypassReadOnlyMode()) {
            addConfiFormsActionError("ConfiForms is READ-ONLY, because your Confluence is in READ-ONLY mode. ");
        }
        
        // get rules
        String formConfig = MacroUtils.getRegFormBody(macroDefinitions, formName);        
        List<ConfiFormFieldRules> fieldDefRules = MacroUtils.findFieldRules(conversionContext, formConfig, xhtmlUtils, false, fieldDefs, true, userMacroLibraryMacros, userServiceContext);
        // A fresh map is built for each request and handed only to recalculateFormulas, so nothing
        // cached survives between requests.
        Map<String, String> cacheForKeys = new HashMap<>();
        
        // When the username is blank, everything below is skipped and the response is an empty
        // string.
        if (StringUtils.isNotBlank(username)) {
        	RegEntry regEntry = storageManager.findById(page, formName, entryId);
            if (regEntry != null) {
                RegEntryDef regEntryDef = RegEntryDef.findDefinition(fieldDefs, fieldName);
                // If editing is restricted for this user, the entry is left untouched and the
                // stored value is rendered together with the error text.
                if(!MacroUtils.isEditRestricted(regEntryDef, userAccessor, username)) {
                    // A blank field, for example "", becomes the username (say "user1"), and that
                    // user is added as an owner. A field that already holds a value keeps it, but
                    // the rules still run and the entry is still saved.
                    if (StringUtils.isBlank(regEntry.getFieldValue(fieldName))) {
                        regEntry.addFieldValue(fieldName, username);
                        regEntry.addOwner(username);
                    }

                    ValidationResult validationResult = new ValidationResult();                   	
                    // Rules run against the entry as already modified in memory, so they can see
                    // the newly written username.
                    applyRules(fieldDefRules, regEntry, page, getPage(), formName, fieldDefs, userServiceContext, false, false, validationResult);                    
                    addValidationErrors(createScope(formName, StringUtils.EMPTY), validationResult);
                    
                    // hasErrors() covers the rule validation and the earlier lock,
                    // evaluation-limit and read-only errors, so any of them prevents the save.
                    if (!hasErrors()) {
                    	boolean isAdmin = this.isWithSuperRights(page, formName, userServiceContext);		
                		// Debug output is enabled only for users with super rights on a form that
                		// has debug mode turned on.
                		boolean isDebug = isAdmin && GeneralUtils.isFormDebugMode(formName, macroDefinitions);   
                    	
                		// Formulas are recalculated after the username is written, so calculated
                		// fields see it, and before the save, so the stored record holds their
                		// results.
                		recalculateFormulas(userServiceContext, fieldDefs, cacheForKeys, regEntry);
																		
                        // The IFTTT rules are handed to save(), and the reindex, debug and
                        // attachment-permission flags travel in the FormExecutionContext.
                        storageManager.save(page, getPage(), formName, regEntry, username, ifttTs, null, FormExecutionContext.create(disableReindex, isDebug, bypassAttachmentCreatePermission), null);
                        // Without a field definition the response is empty; otherwise it is the
                        // field's read-only markup styled with its own CSS.
                        readyHtml = regEntryDef == null ? StringUtils.EMPTY : regEntryDef.toReadOnlyHtml(regEntry.getFieldValue(fieldName), regEntryDef.getCss());           
                    } else {
                    	// The unsaved in-memory value, which may already contain the username, is
                    	// rendered and followed by the error span.
                    	readyHtml = regEntryDef == null ? 
                    			StringUtils.EMPTY : 
                    			regEntryDef.toReadOnlyHtml(regEntry.getFieldValue(fieldName), regEntryDef.getCss()) + 
                    						"<span class=\"cf_error_message\">" + getErrorMessage() +"</span>";                    	
                    }
                } else {
                	readyHtml = regEntryDef == null ? 
                			StringUtils.EMPTY : 
                			regEntryDef.toReadOnlyHtml(regEntry.getFieldValue(fieldName), regEntryDef.getCss()) +
                					"<span class=\"cf_error_message\">" + getErrorMessage() +"</span>";                	
                }
            }
        }

        // The getter never returns null: an anonymous user or an unknown entry leaves an empty
        // string here.
        if (readyHtml == null) {
            readyHtml = StringUtils.EMPTY;
        }

        return SUCCESS;
    }

}
