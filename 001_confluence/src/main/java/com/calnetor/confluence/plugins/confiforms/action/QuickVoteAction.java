/*
 * Adds the current user to, or removes them from, a multi-user field of a stored form entry, and
 * returns the field's read-only HTML. execute() reads the field definitions, IFTTT rules and
 * confiform settings from the storage page body. It loads the entry and keeps a copy taken before
 * the change. It rewrites the field's storage value through the field definition and validates the
 * rules only when adding. It saves only when no action error was recorded, then passes the save
 * event on for redirect and JavaScript handling. When there are errors, the pre-change value is
 * rendered with the error text and nothing is saved.
 */
package com.calnetor.confluence.plugins.confiforms.action;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.renderer.UserMacroConfig;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.model.IFTTTEvent;
import com.calnetor.confluence.plugins.confiforms.model.IFTTTRule;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.ConfiFormFieldRules;
import com.calnetor.confluence.plugins.confiforms.model.types.MultiUserSelectRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.MultiValueSupportRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.FormExecutionContext;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.PerformanceTrackingVelocityRenderer;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Executed upon click on one of the tabs in multi-select to add(gets executed when click on "Vote") a specific user. Also executed when click on tab's X,
 * so as to remove some user.
 */
public class QuickVoteAction extends BaseAction {

    private String readyHtml;

    public String getReadyHtml() {
        return readyHtml;
    }

    @Override
    public String execute() throws Exception {

        if (!validLicense()) {
            return ERROR; 
        }
        String entryId = getParameterValue("entryId");
        String storagePageId = getParameterValue("storagePageId");
        String formName = getParameterValue("registrationFormName");
        String fieldName = getParameterValue("fieldName");
        // Only "true" (case-insensitive) means vote; a missing or any other value parses to false
        // and means removal.
        boolean voteOrRemove = Boolean.parseBoolean(getParameterValue("voteOrRemove"));

        AbstractPage page = getContentPage(storagePageId);
        if (page == null) {
            throw new IllegalArgumentException("Page was not found [pageId = '" + storagePageId + "']");
        }

        ConversionContext conversionContext = new DefaultConversionContext(page.toPageContext());
        String pageBody = conversionContext.getPageContext().getEntity().getBodyAsString();

        UserServiceContext userServiceContext = createUserServiceContext(ConfiFormsPage.create(page, getPage(), formName));
        List<RegEntryDef> fieldDefs = MacroUtils.findFieldDefs(conversionContext, formName, pageBody, userServiceContext, false);
        Map<String, UserMacroConfig> userMacroLibraryMacros = userServiceContext.getUserMacroLibraryMacros();
        List<IFTTTRule> ifttTs = MacroUtils.findIFTTTs(conversionContext, formName, pageBody, xhtmlUtils, userMacroLibraryMacros, userServiceContext);
        List<MacroDefinition> macroDefinitions = MacroUtils.findMacroDefinitions("confiform", pageBody, xhtmlUtils, conversionContext, userMacroLibraryMacros, userServiceContext);
        boolean disableReindex = Boolean.parseBoolean(MacroUtils.getConfiFormParameter(macroDefinitions, formName, "disablePageIndex"));
        // Locked-form, evaluation-limit and read-only errors below are only recorded; they stop
        // the save later through hasErrors(), for removals as well as votes.
        boolean bypassAttachmentCreatePermission = isBypassAttachmentCreatePermission(formName, macroDefinitions);
        
        // get rules
        String formConfig = MacroUtils.getRegFormBody(macroDefinitions, formName);        
        List<ConfiFormFieldRules> fieldDefRules = MacroUtils.findFieldRules(conversionContext, formConfig, xhtmlUtils, false, fieldDefs, true, userMacroLibraryMacros, userServiceContext);
        
        
        String username = AuthenticatedUserThreadLocal.getUsername();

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
        
        // If no entry has this id, nothing is rendered and readyHtml stays null.
        RegEntry regEntry = storageManager.findById(page, formName, entryId);

        if (regEntry != null) {
        	RegEntry regEntryOriginal = regEntry.createCopy();	//used to render the previous value when there are errors
            RegEntryDef regEntryDef = RegEntryDef.findDefinition(fieldDefs, fieldName);
            // Fields without multi-value support are neither changed nor saved; control falls
            // through and renders their current value.
            if(regEntryDef instanceof MultiValueSupportRegEntryDef) {
                MultiUserSelectRegEntryDef multiDef = (MultiUserSelectRegEntryDef) regEntryDef;
                // addUser and removeUser take the stored field value and return the new storage
                // string, which then replaces the field's value in the entry.
                String storageValue = voteOrRemove ? multiDef.addUser(regEntry.getFieldValue(fieldName), username) : multiDef.removeUser(regEntry.getFieldValue(fieldName), username);
                regEntry.addFieldValue(fieldName, storageValue);
                
                if(voteOrRemove) {	//validate rules only when adding extra vote
	                ValidationResult validationResult = new ValidationResult();                   	
	                // Rules see the entry with the new vote already in it, so a rule can reject
	                // the vote itself.
	                applyRules(fieldDefRules, regEntry, page, getPage(), formName, fieldDefs, userServiceContext, false, false, validationResult);                    
	                addValidationErrors(createScope(formName, StringUtils.EMPTY), validationResult);
                }
                
                Map<String, String> cacheForKeys = new HashMap<>();
                // On any error, the copy taken before the change is rendered, so the client sees
                // the value that is still stored, followed by the error text. The method returns
                // before formulas, save or redirect handling.
                if (hasErrors()) {
                	readyHtml = regEntryDef.
						toReadOnlyHtml(regEntryOriginal.getFieldValue(fieldName), regEntryDef.getCss()) +
						"<span class=\"cf_error_message\">" + getErrorMessage() +"</span>";
					return SUCCESS;                    	
                }
                
                // Debug output is enabled only for users with super rights on a form that has
                // debug mode turned on.
                boolean isAdmin = this.isWithSuperRights(page, formName, userServiceContext);		
        		boolean isDebug = isAdmin && GeneralUtils.isFormDebugMode(formName, macroDefinitions);    
            	
            	// Formulas are recomputed on the modified entry so that calculated fields are
            	// stored consistently with the new vote list.
            	recalculateFormulas(userServiceContext, fieldDefs, cacheForKeys, regEntry);
                    		
                // save() returns the IFTTT event it produced; that event drives any redirects or
                // JavaScript instructions, which are scoped to the form with an empty suffix.
                IFTTTEvent savedEvent = storageManager.save(page, getPage(), formName, regEntry, username, ifttTs, null, FormExecutionContext.create(disableReindex, isDebug, bypassAttachmentCreatePermission), null);
                String scope = createScope(formName, StringUtils.EMPTY);
                handleRedirectsAndJavaScriptInstructions(scope, savedEvent);                
            }

            // The response is the field's read-only rendering of the current value plus the
            // rendered redirect template; with no field definition it is an empty string.
            readyHtml = regEntryDef == null ? StringUtils.EMPTY : regEntryDef.toReadOnlyHtml(regEntry.getFieldValue(fieldName), regEntryDef.getCss()) + PerformanceTrackingVelocityRenderer.getRenderedTemplate(QuickAction.REDIRECT_TEMPLATE, GeneralUtils.createDefaultVelocityContext());
        }

        return SUCCESS;
    }
}
