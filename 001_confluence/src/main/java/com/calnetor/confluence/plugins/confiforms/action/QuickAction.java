/*
 * Applies a one-click update to a single stored form entry. Request parameters name the entry,
 * storage page, form, field and preset values. The form's field definitions, field rules, IFTTT
 * rules and macro settings are read from the storage page body. The preset values are turned into
 * a new entry and merged into a working copy of the stored one. The copy then passes a
 * required-value check and the form's field rules, has its formulas recalculated and is saved, and
 * any failure becomes a session error under the form's scope. Once the page is found, readyHtml is
 * always built from the field's read-only HTML or an action button's after-submit message, any
 * error text and a rendered redirect template.
 */
package com.calnetor.confluence.plugins.confiforms.action;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.UserMacroConfig;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.calnetor.confluence.plugins.confiforms.AbstractConfiFormMacro;
import com.calnetor.confluence.plugins.confiforms.ConfiFormMacro;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.model.IFTTTEvent;
import com.calnetor.confluence.plugins.confiforms.model.IFTTTRule;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.UserFromEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.ActionButtonRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.CommentRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.ConfiFormFieldRules;
import com.calnetor.confluence.plugins.confiforms.model.types.FileRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.HiddenRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.MultiUserSelectRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.MultiValueSupportRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.PageRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.UserRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.FormExecutionContext;
import com.calnetor.confluence.plugins.confiforms.service.ValueFinder;
import com.calnetor.confluence.plugins.confiforms.util.AppActionContext;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.PerformanceTrackingVelocityRenderer;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class QuickAction extends BaseAction {

  /**
   * Classpath location built by turning ConfiFormMacro's package into a directory path, so "a.b.c"
   * becomes "a/b/c/templates/active-redirect.vm"; execute renders it and appends it to every
   * response that reaches its end.
   */
  static final String REDIRECT_TEMPLATE = ConfiFormMacro.class.getPackage().getName().replaceAll("\\.", "/")
          + "/templates/active-redirect.vm";
  /**
   * HTML fragment handed back through getReadyHtml; only execute assigns it, so it stays null when
   * the license check fails.
   */
  private String readyHtml;

  public String getReadyHtml() {
    return readyHtml;
  }

  @Override
  public String execute() throws Exception {
    // Runs before the license check, so even the "error" result gets the UTF-8 HTML content type.
    setHeaders();
    if (!validLicense()) {
      return "error";
    }
    String entryId = getParameterValue("entryId");
    String storagePageId = getParameterValue("storagePageId");
    String formName = getParameterValue("registrationFormName");
    String givenFieldName = getParameterValue("fieldName");
    String actionValues = getParameterValue("actionValues");
    // Every session error and message in this action is stored under this scope, which ties it to
    // the named form.
    String scope = createScope(formName, "");
    AbstractPage page = getContentPage(storagePageId);
    // A missing storage page ends the request with an exception instead of a result, and readyHtml
    // is never set.
    if (page == null) {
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
    // Boolean.parseBoolean gives false for null or any text other than "true" in any letter case,
    // so a missing setting keeps page indexing on.
    boolean disableReindex = Boolean.parseBoolean(MacroUtils
            .getConfiFormParameter(macroDefinitions, formName, "disablePageIndex"));
    boolean bypassAttachmentCreatePermission = isBypassAttachmentCreatePermission(formName, macroDefinitions);
    String username = AuthenticatedUserThreadLocal.getUsername();
    boolean anonymousInput = Boolean.parseBoolean(MacroUtils
            .getConfiFormParameter(macroDefinitions, formName, "anonymousInput"));
    String formConfig = MacroUtils.getRegFormBody(macroDefinitions, formName);
    List<ConfiFormFieldRules> fieldDefRules = MacroUtils.findFieldRules(conversionContext, formConfig, xhtmlUtils,
            false, fieldDefs, true, userMacroLibraryMacros, userServiceContext);
    // May be null when no definition matches the field name; nothing is then saved and readyHtml
    // is only the redirect template.
    RegEntryDef regEntryDef = RegEntryDef.findDefinition(fieldDefs, givenFieldName);
    // Shared by expression calculation inside the value transformer and by recalculateFormulas, so
    // both use one cache for this request.
    final Map<String, String> cacheForKeys = new HashMap<>();
    // A blank actionValues parameter skips the whole update, even for an action button whose own
    // configured values would replace it below.
    if (StringUtils.isNotBlank(actionValues)) {
      RegEntry regEntry = storageManager.findById(page, formName, entryId);
      if (regEntry != null && regEntryDef != null) {
        // Changes are made to this copy; the unmodified regEntry is still what calculateExpression
        // receives as its entry list.
        final RegEntry workingCopyRegEntry = ValueFinder.createCopyWithContext(regEntry, userServiceContext);
        // Restriction expressions are first expanded against the working copy and the current
        // user. A restricted field is marked read-only on the shared definition object, which
        // skips the update block and makes readyHtml the read-only view.
        if (regEntryDef.hasEditRestrictions()) {
          boolean editRestricted = MacroUtils.isEditRestricted(regEntryDef,
                  userAccessor,
                  AuthenticatedUserThreadLocal.getUsername(),
                  (restrictions) -> ValueFinder.applyContextDataVars(restrictions,
                          workingCopyRegEntry,
                          AuthenticatedUserThreadLocal.get(),
                          fieldDefs,
                          false, true, userServiceContext), true);
          if (editRestricted) {
            regEntryDef.setReadOnly(true);
          }
        }
        if (regEntryDef instanceof ActionButtonRegEntryDef) {
          // For an action button the values configured on the button replace the request's
          // actionValues, so the request parameter only has to be non-blank.
          actionValues = ((ActionButtonRegEntryDef) regEntryDef).getActionValues();
        }
        if (!regEntryDef.isReadOnly()) {
          // Anonymous users get a null user, so a "this" value for a user field becomes an empty
          // string.
          UserFromEntry currentUser = isAnonymousUser() ? null : storageManager
                  .lookupUserByUserNameOrUserKey(AuthenticatedUserThreadLocal.getUsername(), false);
          // Each preset value goes through onValue before it lands in the new entry; field names
          // pass through onField unchanged.
          RegEntry entryFromParams = RegEntry.createFromPreset(actionValues, currentUser,
                  new RegEntry.RegEntryValueTransformer() {

                    public String onValue(String fieldName, String fieldValue) {
                      // Blank values are kept as they are; others have context variables expanded
                      // against the working copy, the current user and the field definitions.
                      String preparedValue = StringUtils.isBlank(fieldValue) ? fieldValue
                              : ValueFinder.applyContextDataVars(fieldValue,
                              workingCopyRegEntry,
                              AuthenticatedUserThreadLocal.get(),
                              fieldDefs,
                              false,
                              false, userServiceContext);
                      // The parentheses are checked on the raw value, but the expanded value is
                      // what gets calculated. A BigDecimal result is printed without exponent, so
                      // 1E+3 is stored as "1000".
                      if (StringUtils.isNotBlank(fieldValue) && fieldValue.startsWith("(")
                              && fieldValue.endsWith(")")) {
                        Object calculated = AbstractConfiFormMacro.calculateExpression(null,
                                preparedValue,
                                workingCopyRegEntry,
                                "",
                                new ArrayList<>(),
                                Collections.nCopies(1, regEntry),
                                fieldDefs,
                                userServiceContext,
                                cacheForKeys);
                        return (calculated instanceof BigDecimal ? ((BigDecimal) calculated)
                                .toPlainString() : calculated).toString();
                      }
                      // These keywords are matched on the raw value, after the expression check,
                      // so "(this)" is calculated and not treated as a keyword.
                      if ("this".equals(fieldValue)
                              && RegEntryDef.findDefinition(fieldDefs,
                              fieldName) instanceof UserRegEntryDef) {
                        return currentUser == null ? "" : currentUser.getUsername();
                      }
                      // "this" or "@self" on a page field resolves to the id of the storage page's
                      // entity, or "" when the context has no entity.
                      if (("this".equals(fieldValue) || "@self".equals(fieldValue))
                              && (RegEntryDef.findDefinition(fieldDefs,
                              fieldName) instanceof PageRegEntryDef)) {
                        return String.valueOf(
                                conversionContext.getEntity() != null ? conversionContext
                                        .getEntity().getId() : "");
                      }
                      // "@parent" is resolved whatever the field type, but only for a Page. Any
                      // other kind of content, or a page with no parent, gets an empty string.
                      if ("@parent".equals(fieldValue)) {
                        return String.valueOf(
                                conversionContext.getEntity() instanceof Page && ((Page) conversionContext
                                        .getEntity()).getParent() != null ? ((Page) conversionContext
                                        .getEntity()).getParent().getIdAsString() : "");
                      }
                      // Comment fields keep the expanded text untouched. Other known fields with a
                      // non-blank value are normalised as if submitted as a form parameter.
                      // Multi-value fields other than multi-user selects are first split on commas
                      // with trimming, so "a, b" becomes ["a", "b"].
                      RegEntryDef def = RegEntryDef.findDefinition(fieldDefs, fieldName);
                      if (def instanceof CommentRegEntryDef) {
                        return preparedValue;
                      } else if (def != null && StringUtils.isNotBlank(preparedValue)) {
                        HashMap<String, String[]> params = new HashMap<>();
                        params.put(fieldName, def instanceof MultiValueSupportRegEntryDef
                                && !(def instanceof MultiUserSelectRegEntryDef) ? GeneralUtils
                                .splitWithTrim(preparedValue,
                                ",") : new String[]{preparedValue});
                        return def.getParameterValue(fieldName, params);
                      } else {
                        return preparedValue;
                      }
                    }

                    public String onField(String fieldName) {
                      return fieldName;
                    }
                  });
          // Comment values are appended through addCommentFieldValue, credited to an empty user
          // when anonymousInput is set. A blank file value is skipped, so the existing files stay,
          // and a non-blank one is merged with them; every other field is overwritten.
          workingCopyRegEntry.merge(entryFromParams, (entry, fieldName, fieldValue) -> {
            RegEntryDef def = RegEntryDef.findDefinition(fieldDefs, fieldName);
            if (def instanceof CommentRegEntryDef) {
              String mergedValue = SaveAction.addCommentFieldValue(fieldValue,
                      anonymousInput ? "" : username, def,
                      entry);
              entry.addFieldValue(def.getName(), mergedValue);
            } else if (def instanceof FileRegEntryDef) {
              if (StringUtils.isNotBlank(fieldValue)) {
                String existingValue = workingCopyRegEntry.getFieldValue(def.getName());
                String mergedValue = ((FileRegEntryDef) def).merge(existingValue, fieldValue);
                entry.addFieldValue(def.getName(), mergedValue);
              }
            } else {
              entry.addFieldValue(fieldName, fieldValue);
            }
          });
          // Read after the merge, so the required check sees the value that would be saved.
          String parameterValue = workingCopyRegEntry.getFieldValue(regEntryDef.getName());
          // Auto fields are exempt from the required check unless they are file fields.
          if (regEntryDef.isRequired() && (!regEntryDef.isAutoField() || SaveAction.isFileFieldDef(regEntryDef))) {
            // This check runs without expanding restriction expressions; a field found restricted
            // here skips the required check.
            if (!MacroUtils.isEditRestricted(regEntryDef, userAccessor,
                    AuthenticatedUserThreadLocal.getUsername())) {
              String validationMessage = regEntryDef.getValidationMessage();
              String errorMessage = StringUtils.isBlank(validationMessage) ? this
                      .getText("com.calnetor.confluence.plugins.confiforms.messages.fieldIsRequired",
                      new Object[]{regEntryDef.getTitle()}) : validationMessage;
              // A blank hidden field falls back to its configured value for this check only; the
              // entry itself is not changed.
              if (regEntryDef instanceof HiddenRegEntryDef) {
                String defaultValue = ((HiddenRegEntryDef) regEntryDef).getValue();
                if (parameterValue == null || parameterValue.trim().isEmpty()) {
                  parameterValue = defaultValue;
                }
              }
              // A field with options fails only when no label matches the value and the value is
              // blank or counts as empty for that field.
              if (regEntryDef.hasValues()) {
                String labelValue = regEntryDef.tryToGetLabelForValue(parameterValue);
                if (StringUtils.isBlank(labelValue)) {
                  if (StringUtils.isBlank(parameterValue) || regEntryDef.isEmptyValue(parameterValue)) {
                    addActionErrorToSession(errorMessage, scope);
                  }
                }
              } else if (parameterValue == null || parameterValue.trim().isEmpty()
                      || regEntryDef instanceof MultiValueSupportRegEntryDef
                      && regEntryDef.isEmptyValue(parameterValue)
                      || SaveAction.isFileFieldDef(regEntryDef) && StringUtils.isBlank(parameterValue) && regEntryDef
                      .isEmptyValue(workingCopyRegEntry.getFieldValue(regEntryDef.getName()))) {
                // A field without options fails on a null or whitespace-only value, or when a
                // multi-value field reports its value as empty.
                addActionErrorToSession(errorMessage, scope);
              }
            }
          }
          // Field rules run only when the required check added no error; their failures are added
          // under the same scope.
          if (!hasErrors()) {
            BaseAction.ValidationResult validationResult = new BaseAction.ValidationResult();
            applyRules(fieldDefRules, workingCopyRegEntry, page, getPage(), formName, fieldDefs,
                    userServiceContext, false, false, validationResult);
            addValidationErrors(scope, validationResult);
          }
          if (!hasErrors()) {
            boolean isAdmin = isWithSuperRights(page, formName, userServiceContext);
            // Debug mode needs both super rights and the form's debug setting.
            boolean isDebug = isAdmin && GeneralUtils.isFormDebugMode(formName, macroDefinitions);
            try {
              // Formulas are recalculated on the merged copy before saving, so stored calculated
              // fields reflect the new values. Any exception from recalculation, saving or
              // redirect handling becomes a session error carrying its message.
              recalculateFormulas(userServiceContext, fieldDefs, cacheForKeys, workingCopyRegEntry);
              IFTTTEvent savedEvent = storageManager.save(page, getPage(), formName, workingCopyRegEntry,
                      username,
                      ifttTs, null, FormExecutionContext.create(disableReindex, isDebug, bypassAttachmentCreatePermission), null);
              handleRedirectsAndJavaScriptInstructions(scope, savedEvent);
            } catch (Exception e) {
              addActionErrorToSession(e.getMessage(), scope);
            }
          }
        }
      }
    }
    // No definition gives "". An action button gives its after-submit message, or "" when there
    // are errors. Any other field gives its read-only HTML, called with a null value and the
    // field's CSS.
    readyHtml = regEntryDef == null ? ""
            : (regEntryDef instanceof ActionButtonRegEntryDef ? (hasErrors() ? ""
                    : ((ActionButtonRegEntryDef) regEntryDef).getAfterSubmitMessage()) : regEntryDef
                    .toReadOnlyHtml(null, regEntryDef.getCss()));
    if (hasErrors()) {
      String errorMessage = getErrorMessage();
      if (StringUtils.isNotBlank(errorMessage)) {
        // Error text is appended after the field HTML or button message.
        readyHtml = GeneralUtils.unnullify(readyHtml) + errorMessage;
      }
    }
    if (StringUtils.isNotBlank(readyHtml)) {
      if (regEntryDef instanceof ActionButtonRegEntryDef) {
        // Button output goes to the session as a message wrapped in a qa_msg div and passed
        // through xssOWASPSafe.
        addActionMessageToSession("<div class=\"qa_msg\">" + GeneralUtils.xssOWASPSafe(readyHtml) + "</div>",
                true, scope);
      } else if (hasErrors()) {
        // The text is read before the session and action errors are cleared, then put back as one
        // wrapped error so it is not shown twice.
        String errorMessage = getErrorMessage();
        clearActionErrorsInSession();
        validationAwareSupport.clearActionErrors();
        if (StringUtils.isNotBlank(errorMessage)) {
          addActionErrorToSession("<div class=\"qa_msg\">" + errorMessage + "</div>", scope, false);
        }
      }
    }
    // The redirect template is appended even when readyHtml is empty or holds errors.
    readyHtml = (readyHtml == null ? "" : readyHtml) + PerformanceTrackingVelocityRenderer.getRenderedTemplate(REDIRECT_TEMPLATE,
            GeneralUtils.createDefaultVelocityContext());
    return "success";
  }

  protected void setHeaders() {
    HttpServletResponse response = AppActionContext.getResponse();
    // A Content-Type already set on the response is kept; nothing happens when no response is
    // available.
    if (response != null && !response.containsHeader("Content-Type")) {
      response.setHeader("Content-Type", "text/html;charset=UTF-8");
    }
  }
}
