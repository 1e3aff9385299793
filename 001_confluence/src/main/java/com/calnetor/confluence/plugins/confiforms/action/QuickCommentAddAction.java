/*
 * Appends one comment to a comment field of a stored form entry and returns that field's refreshed
 * read-only HTML. The form's field definitions, IFTTT rules and macro settings are read from the
 * storage page body. Locked, evaluation-limit and read-only checks run first, and super or view
 * rights are required before the entry is read. A comment is saved only when the field is a
 * comment field, the form is not locked and the text is non-blank. Event errors raised while
 * saving are shown inside the returned HTML instead of being thrown.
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

public class QuickCommentAddAction extends BaseAction {

  /**
   * Null until execute runs, and normalised to "" once execute gets past the page lookup.
   */
  private String readyHtml;

  public String getReadyHtml() {
    return readyHtml;
  }

  @Override
  public String execute() throws Exception {
    // A license failure returns "error" before any lookup, leaving readyHtml null.
    if (!validLicense()) {
      return "error";
    }
    String entryId = getParameterValue("entryId");
    String storagePageId = getParameterValue("storagePageId");
    String formName = getParameterValue("registrationFormName");
    String fieldName = getParameterValue("fieldName");
    String fieldValue = getParameterValue("fieldValue");
    AbstractPage page = getContentPage(storagePageId);

    if (page == null) {
      // A missing storage page ends the request with an exception, so readyHtml stays null.
      throw new IllegalArgumentException("Page was not found [pageId = '" + storagePageId + "']");
    }
    ConversionContext conversionContext = new DefaultConversionContext(page.toPageContext());
    String pageBody = conversionContext.getPageContext().getEntity().getBodyAsString();
    UserServiceContext userServiceContext = createUserServiceContext(ConfiFormsPage.create(page, getPage(),
            formName));
    List<RegEntryDef> fieldDefs = MacroUtils.findFieldDefs(conversionContext, formName, pageBody,
            userServiceContext, false);
    Map<String, UserMacroConfig> userMacroLibraryMacros = userServiceContext.getUserMacroLibraryMacros();
    List<IFTTTRule> ifttTs = MacroUtils.findIFTTTs(conversionContext, formName, pageBody, xhtmlUtils,
            userMacroLibraryMacros, userServiceContext);
    List<MacroDefinition> macroDefinitions = MacroUtils.findMacroDefinitions("confiform", pageBody, xhtmlUtils,
            conversionContext, userMacroLibraryMacros, userServiceContext);
    boolean disableReindex = Boolean.parseBoolean(MacroUtils
            .getConfiFormParameter(macroDefinitions, formName, "disablePageIndex"));
    boolean bypassAttachmentCreatePermission = isBypassAttachmentCreatePermission(formName, macroDefinitions);
    String username = AuthenticatedUserThreadLocal.getUsername();
    // Appended after the field HTML; it holds the locked message or a save error block and is
    // empty otherwise.
    String errorMessage = "";
    boolean locked = SaveAction.isLocked(formName, macroDefinitions);
    // A locked form still shows its comments, but the locked check below stops any new comment
    // from being saved.
    if(locked) {
      String lockedMessage = MacroUtils.getConfiFormParameter(macroDefinitions, formName, "lockedMessage");
      // A missing or whitespace-only lockedMessage falls back to the localized default text.
      errorMessage = lockedMessage==null || lockedMessage.trim().isEmpty() ? this
        .getText("com.calnetor.confluence.plugins.confiforms.messages.formIsLocked") : lockedMessage;
    }
    // These checks add action errors, and any error stops the entry lookup below, so readyHtml
    // ends as "".
    if (isEvaluationLicense() && totalRecordsProcessedExceedsLimits(storageManager)) {
      addConfiFormsActionError("ConfiForms app with an EVALUATION license is used and have processed more than the allowed limits. If you plan to continue to use it (without any limits), please consider purchasing a valid license for the app. Thank you!");
    }
    if (accessModeService != null && accessModeService.isReadOnlyAccessModeEnabled() && !confiFormsSettingsManager.isBypassReadOnlyMode()) {
      addConfiFormsActionError("ConfiForms is READ-ONLY, because your Confluence is in READ-ONLY mode. ");
    }
    boolean isAdmin = isWithSuperRights(page, formName, userServiceContext);
    boolean hasViewRights = AbstractConfiFormMacro.isWithViewRights(formName, permissionManager,
            userMacroLibraryMacros,
            xhtmlUtils, userServiceContext, confiFormsSettingsManager, page);
    final Map<String, String> cacheForKeys = new HashMap<>();
    if (!hasErrors()) {
      RegEntry regEntry = storageManager.findById(page, formName, entryId);
      // Without super or view rights, or when no entry matches the id, readyHtml stays empty.
      if (regEntry != null && (isAdmin || hasViewRights)) {
        RegEntryDef def = RegEntryDef.findDefinition(fieldDefs, fieldName);
        if (def instanceof CommentRegEntryDef) {
          if (!locked && StringUtils.isNotBlank(fieldValue)) {
            try {
              boolean isDebug = isAdmin && GeneralUtils.isFormDebugMode(formName, macroDefinitions);
              boolean anonymousInput = Boolean.parseBoolean(
                      MacroUtils.getConfiFormParameter(macroDefinitions, formName, "anonymousInput"));
              // With anonymousInput the comment is credited to an empty user, but the save call
              // still receives the real username.
              String commentUser = username;
              if (anonymousInput) {
                commentUser = "";
              }
              String mergedValue = SaveAction.addCommentFieldValue(fieldValue, commentUser, def, regEntry);
              regEntry.addFieldValue(def.getName(), mergedValue);
              // Formulas are recalculated after the comment is added, so calculated fields stored
              // with the entry see the new comment.
              recalculateFormulas(userServiceContext, fieldDefs, cacheForKeys, regEntry);
              storageManager.save(page, getPage(), formName, regEntry, username, ifttTs, null,
                      FormExecutionContext.create(disableReindex, isDebug, bypassAttachmentCreatePermission), null);
            } catch(ConfiFormsEventsAwareException e) {
              errorMessage = createErrorMessageBlock(e);
              clearActionErrorsInSession();
            }
          }
          ((CommentRegEntryDef) def).setInlineCommentsEnabled(false);
        }
        // Inline commenting is switched off on the definition before this render, even when
        // nothing was saved. The value shown is the entry's current value, including a just-added
        // comment, and an unknown field gives "" without the error text.
        readyHtml = def == null ? "" : def.toReadOnlyHtml(regEntry.getFieldValue(fieldName), def.getCss()) + errorMessage;
      }
    }
    // Covers the paths that never set it: errors, missing rights or a missing entry.
    if (readyHtml == null) {
      readyHtml = "";
    }
    return "success";
  }
}
