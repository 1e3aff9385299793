/*
 * Deletes one comment from a comment field of a stored form entry and returns that field
 * re-rendered as read-only HTML. execute resolves the storage page and reads the form's field
 * definitions, IFTTT rules and confiform macro definitions from its body. It then records lock,
 * evaluation-limit and read-only errors, and only continues when hasErrors reports none. In that
 * case it loads the entry, removes the comment, recalculates formulas and saves the entry. A save
 * failure that carries events becomes an error block appended to the returned HTML instead of
 * staying as an action error.
 */
package com.calnetor.confluence.plugins.confiforms.action;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.renderer.UserMacroConfig;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.calnetor.confluence.plugins.confiforms.AbstractConfiFormMacro;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.model.IFTTTRule;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.CommentRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.ConfiFormsEventsAwareException;
import com.calnetor.confluence.plugins.confiforms.service.FormExecutionContext;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class QuickCommentRemoveAction extends BaseAction {

    /**
     * Result read through getReadyHtml: the field's read-only HTML followed by any error block, or
     * an empty string when the page, entry, field or rights are missing.
     */
    private String readyHtml;

    public String getReadyHtml() {
        return readyHtml;
    }

    @Override
    public String execute() throws Exception {

        // The license check comes before any parameter is read, so an invalid license returns
        // "error" with readyHtml still null.
        if (!validLicense()) {
            return "error";
        }

        String entryId = getParameterValue("entryId");
        String storagePageId = getParameterValue("storagePageId");
        String formName = getParameterValue("registrationFormName");

        String fieldName = getParameterValue("fieldName");
        String commentHash = getParameterValue("commentHash");

        // An unknown storagePageId throws rather than returning an error result.
        AbstractPage page = getContentPage(storagePageId);
        if (page == null) {
            throw new IllegalArgumentException("Page was not found [pageId = '" + storagePageId + "']");
        }

        ConversionContext conversionContext = new DefaultConversionContext(page.toPageContext());
        String pageBody = conversionContext.getPageContext().getEntity().getBodyAsString();
        // Built from the storage page, the current action page and the form name; every macro and
        // rights lookup below takes this same context.
        UserServiceContext userServiceContext = createUserServiceContext(ConfiFormsPage.create(page, getPage(), formName));

        List<RegEntryDef> fieldDefs = MacroUtils.findFieldDefs(conversionContext, formName, pageBody, userServiceContext, false);

        Map<String, UserMacroConfig> userMacroLibraryMacros = userServiceContext.getUserMacroLibraryMacros();

        List<IFTTTRule> ifttTs = MacroUtils.findIFTTTs(conversionContext, formName, pageBody, xhtmlUtils, userMacroLibraryMacros, userServiceContext);

        List<MacroDefinition> macroDefinitions = MacroUtils.findMacroDefinitions("confiform", pageBody, xhtmlUtils, conversionContext, userMacroLibraryMacros, userServiceContext);
        // Boolean.parseBoolean gives false for a missing parameter, so reindexing stays enabled
        // unless the form turns it off.
        boolean disableReindex = Boolean.parseBoolean(MacroUtils.getConfiFormParameter(macroDefinitions, formName, "disablePageIndex"));
        boolean bypassAttachmentCreatePermission = isBypassAttachmentCreatePermission(formName, macroDefinitions);
        String username = AuthenticatedUserThreadLocal.getUsername();

        // Starts empty so it can be appended to readyHtml without a null check when no save error
        // occurs.
        String errorMessage = "";
        boolean locked = SaveAction.isLocked(formName, macroDefinitions);
        if (locked) {
            String lockedMessage = MacroUtils.getConfiFormParameter(macroDefinitions, formName, "lockedMessage");
            // A non-blank custom lockedMessage from the form wins; otherwise the localized default
            // lock message is used.
            errorMessage = (lockedMessage != null && !lockedMessage.trim().isEmpty()) ? lockedMessage : getText("com.calnetor.confluence.plugins.confiforms.messages.formIsLocked");
            addConfiFormsActionError(errorMessage);
        }

        if (isEvaluationLicense() && totalRecordsProcessedExceedsLimits(storageManager)) {
            addConfiFormsActionError("ConfiForms app with an EVALUATION license is used and have processed more than the allowed limits. If you plan to continue to use it (without any limits), please consider purchasing a valid license for the app. Thank you!");
        }

        if (accessModeService != null && accessModeService.isReadOnlyAccessModeEnabled() && !confiFormsSettingsManager.isBypassReadOnlyMode()) {
            addConfiFormsActionError("ConfiForms is READ-ONLY, because your Confluence is in READ-ONLY mode. ");
        }


        // Either super rights or view rights are enough to remove a comment; isAdmin is also
        // passed on to removeComment and gates debug mode.
        boolean isAdmin = isWithSuperRights(page, formName, userServiceContext);
        boolean hasViewRights = AbstractConfiFormMacro.isWithViewRights(formName, permissionManager, userMacroLibraryMacros, xhtmlUtils, userServiceContext, confiFormsSettingsManager, page);

        if (!hasErrors()) {
            final RegEntry regEntry = storageManager.findById(page, formName, entryId);

            // When the entry is not found or the user has neither right, readyHtml stays null and
            // ends up as "".
            if (regEntry != null && (isAdmin || hasViewRights)) {

                RegEntryDef def = RegEntryDef.findDefinition(fieldDefs, fieldName);

                Map<String, String> cacheForKeys = new HashMap<>();
                // instanceof is false for a null definition, so an unknown or non-comment field
                // skips removal and is only rendered, or yields "" when null.
                if (def instanceof CommentRegEntryDef) {

                    // A blank hash removes nothing, but the field is still re-rendered below.
                    if (StringUtils.isNotBlank(commentHash)) {
                        try {
                            boolean isDebug = isAdmin && GeneralUtils.isFormDebugMode(formName, macroDefinitions);
                            SaveAction.removeComment(commentHash, def, regEntry, isAdmin);
                            // Formulas are recalculated after removal and before saving, so the
                            // saved entry's derived values already reflect the missing comment.
                            recalculateFormulas(userServiceContext, fieldDefs, cacheForKeys, regEntry);
                            storageManager.save(page, getPage(), formName, regEntry, username, ifttTs,
                            null,
                            FormExecutionContext.create(disableReindex, isDebug, bypassAttachmentCreatePermission), null);
                        } catch (ConfiFormsEventsAwareException e) {
                            // Replaces the lock message, if any, with the error block, which is
                            // appended to the rendered field below.
                            errorMessage = createErrorMessageBlock(e);
                            clearActionErrorsInSession(); // errors are shown in the error message block appended to the result instead
                        }
                    }

                    ((CommentRegEntryDef) def).setInlineCommentsEnabled(false);
                }
                // Renders the entry's current value with the field's own CSS, then appends
                // errorMessage, which is empty when no error block was created.
                readyHtml = (def == null) ? "" : (def.toReadOnlyHtml(regEntry.getFieldValue(fieldName), def.getCss()) + errorMessage);
            }
        }

        // Covers every path that produced no HTML, so the caller never receives null.
        if (readyHtml == null) {
            readyHtml = "";
        }

        return "success";
    }
}
