/*
 * Base class for the plugin's Confluence macros that render form records. It holds the injected
 * host and plugin services and offers shared helpers for: license warnings, macro parameters with
 * localized defaults, search filters built from request and page-context parameters, filtering,
 * sorting, limiting and paging of record lists, group-by aggregation with expression evaluation,
 * permission checks, pre-loading Jira issue data, and rendering per-record view or edit controls.
 * A typical subclass path builds a filter with getFilter and passes it to applyFilter, may group
 * with groupByAndAggregate (which relies on generateEntryKey and calculateExpression), then sorts,
 * limits and pages with handlePager before rendering controls with prepareAndRenderControl.
 * Failures go through renderError into the error template. Many helpers read the current HTTP
 * request through GeneralUtils.getRequest and the current user through
 * AuthenticatedUserThreadLocal, so they depend on being called on a request thread.
 */
package com.calnetor.confluence.plugins.confiforms;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.FormatConverter;
import com.atlassian.confluence.content.render.xhtml.Streamable;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.Format;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.RequiresFormat;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.renderer.UserMacroConfig;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.google.common.collect.Collections2;
import com.calnetor.confluence.plugins.confiforms.action.BaseAction;
import com.calnetor.confluence.plugins.confiforms.aggregate.CountFilter;
import com.calnetor.confluence.plugins.confiforms.aggregate.FieldValueMatchingCountFilter;
import com.calnetor.confluence.plugins.confiforms.aggregate.FormulaCountFilter;
import com.calnetor.confluence.plugins.confiforms.model.ConfiFormField;
import com.calnetor.confluence.plugins.confiforms.model.ConfiFormsEntryControlsHolder;
import com.calnetor.confluence.plugins.confiforms.model.ConfiFormsPager;
import com.calnetor.confluence.plugins.confiforms.model.MultiValueHolder;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.RegEntryValueReference;
import com.calnetor.confluence.plugins.confiforms.model.RegEntryViewer;
import com.calnetor.confluence.plugins.confiforms.model.types.AutoRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.HiddenHtmlRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.HiddenRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.InsightObjectRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.JiraIssueLoadingDef;
import com.calnetor.confluence.plugins.confiforms.model.types.JiraIssueRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.MultiInsightObjectRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.MultiJiraIssueRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.SmartMultiRowEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.TextRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.CacheableJiraConnectionManager;
import com.calnetor.confluence.plugins.confiforms.service.ConfiContentPropertyManager;
import com.calnetor.confluence.plugins.confiforms.service.FieldProperty;
import com.calnetor.confluence.plugins.confiforms.service.JiraConnectionManager;
import com.calnetor.confluence.plugins.confiforms.service.StorageException;
import com.calnetor.confluence.plugins.confiforms.service.StorageManager;
import com.calnetor.confluence.plugins.confiforms.service.UserMacroLibraryManager;
import com.calnetor.confluence.plugins.confiforms.service.ValueFinder;
import com.calnetor.confluence.plugins.confiforms.service.settings.ConfiFormsSettingsManager;
import com.calnetor.confluence.plugins.confiforms.util.AppActionContext;
import com.calnetor.confluence.plugins.confiforms.util.ConfiFormDimensions;
import com.calnetor.confluence.plugins.confiforms.util.ConfiFormFieldValuesFormatter;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.Expression;
import com.calnetor.confluence.plugins.confiforms.util.FilterMatcher;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.InsightObject;
import com.calnetor.confluence.plugins.confiforms.util.JiraIssue;
import com.calnetor.confluence.plugins.confiforms.util.LicenseCheckResult;
import com.calnetor.confluence.plugins.confiforms.util.LicenseHelper;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.PerformanceTrackingVelocityRenderer;
import com.calnetor.confluence.plugins.confiforms.util.TimingResultHolder;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StopWatch;

/**
 * Common functionality for dealing with macro executions
 */
@SuppressWarnings("deprecation")
public abstract class AbstractConfiFormMacro extends BaseMacro implements Macro {
  /**
   * Template paths are built from the package of ConfiFormMacro by turning dots into slashes, so
   * all four resolve as classpath resources under that package's templates folder; moving
   * ConfiFormMacro to another package moves where these paths point.
   */
  static final String ERROR_TEMPLATE = ConfiFormMacro.class.getPackage().getName().replaceAll("\\.", "/") + "/templates/em-with-preview.vm";
  static final String NOACCESS_TEMPLATE = ConfiFormMacro.class.getPackage().getName().replaceAll("\\.", "/") + "/templates/no_access.vm";
  static final String NOFORM_TEMPLATE = ConfiFormMacro.class.getPackage().getName().replaceAll("\\.", "/") + "/templates/no_form.vm";
  static final String TEMPLATE_RESTRICTED_CONF = ConfiFormMacro.class.getPackage().getName().replaceAll("\\.", "/") + "/templates/restricted.vm";
  /**
   * Fields marked ComponentImport are host services and the Autowired ones are plugin components;
   * the public setters below let the same fields be filled by setter injection instead.
   */
  @ComponentImport
  protected PageManager pageManager;
  @ComponentImport
  protected SearchManager searchManager;
  @ComponentImport
  protected PermissionManager permissionManager;
  @Autowired
  protected StorageManager storageManager;
  @ComponentImport
  protected XhtmlContent xhtmlUtils;
  @ComponentImport
  protected FormatSettingsManager formatSettingsManager;
  @ComponentImport
  protected LocaleManager localeManager;
  @ComponentImport
  protected TimeZoneManager timeZoneManager;
  @ComponentImport
  protected FormatConverter formatConverter;
  @ComponentImport
  protected SettingsManager settingsManager;
  @Autowired
  protected JiraConnectionManager jiraConnectionManager;
  @ComponentImport
  protected I18NBeanFactory i18NBeanFactory;
  @ComponentImport
  protected PluginLicenseManager licenseManager;
  @ComponentImport
  protected UserAccessor userAccessor;
  @ComponentImport
  protected AttachmentManager attachmentManager;
  @Autowired
  protected UserMacroLibraryManager userMacroLibraryManager;
  @Autowired
  protected ConfiContentPropertyManager confiContentPropertyManager;
  @Autowired
  protected ConfiFormsSettingsManager confiFormsSettingsManager;

  /**
   * Each setter just replaces the field; nothing validates or caches the injected service, so a
   * later set takes effect on the next call that reads the field.
   */
  public void setConfiFormsSettingsManager(ConfiFormsSettingsManager confiFormsSettingsManager) {
    this.confiFormsSettingsManager = confiFormsSettingsManager;
  }

  public void setUserMacroLibraryManager(UserMacroLibraryManager userMacroLibraryManager) {
    this.userMacroLibraryManager = userMacroLibraryManager;
  }

  public void setAttachmentManager(AttachmentManager attachmentManager) {
    this.attachmentManager = attachmentManager;
  }

  public void setUserAccessor(UserAccessor userAccessor) {
    this.userAccessor = userAccessor;
  }

  public void setFormatConverter(FormatConverter formatConverter) {
    this.formatConverter = formatConverter;
  }

  public void setXhtmlUtils(XhtmlContent xhtmlUtils) {
    this.xhtmlUtils = xhtmlUtils;
  }

  public void setFormatSettingsManager(FormatSettingsManager formatSettingsManager) {
    this.formatSettingsManager = formatSettingsManager;
  }

  public void setLocaleManager(LocaleManager localeManager) {
    this.localeManager = localeManager;
  }

  public void setTimeZoneManager(TimeZoneManager timeZoneManager) {
    this.timeZoneManager = timeZoneManager;
  }

  public void setPageManager(PageManager pageManager) {
    this.pageManager = pageManager;
  }

  public void setPermissionManager(PermissionManager permissionManager) {
    this.permissionManager = permissionManager;
  }

  public void setStorageManager(StorageManager storageManager) {
    this.storageManager = storageManager;
  }

  public void setLicenseManager(PluginLicenseManager licenseManager) {
    this.licenseManager = licenseManager;
  }

  public void setI18NBeanFactory(I18NBeanFactory i18NBeanFactory) {
    this.i18NBeanFactory = i18NBeanFactory;
  }

  public void setSettingsManager(SettingsManager settingsManager) {
    this.settingsManager = settingsManager;
  }

  public void setJiraConnectionManager(JiraConnectionManager jiraConnectionManager) {
    this.jiraConnectionManager = jiraConnectionManager;
  }

  public void setConfiContentPropertyManager(ConfiContentPropertyManager confiContentPropertyManager) {
    this.confiContentPropertyManager = confiContentPropertyManager;
  }

  public void setSearchManager(SearchManager searchManager) {
    this.searchManager = searchManager;
  }

  /**
   * With no warning flags, only license errors other than maintenance expiry or version mismatch
   * leave a trace, as session errors that mark the data read-only.
   */
  protected void checkLicense() {
    checkLicense(false);
  }

  protected boolean isEvaluationLicense() {
    return LicenseHelper.isEvaluationLicense(licenseManager);
  }

  /**
   * Keeps maintenance-expiry warnings off and forwards the evaluation flag.
   */
  protected void checkLicense(boolean withEvaluationWarning) {
    checkLicense(withEvaluationWarning, false);
  }

  /**
   * Nothing happens when verifyLicense returns null or reports no error. Maintenance expiry or
   * version mismatch yields at most a warning, and only when its flag is set. Every other error
   * stores two session errors with an empty scope: the license message and a read-only notice.
   */
  protected void checkLicense(boolean withEvaluationWarning, boolean withMaintenanceExpirationWarning) {
    LicenseCheckResult result = LicenseHelper.verifyLicense(licenseManager, confiContentPropertyManager);
    if (result != null && result.hasLicenseError()) {
      if (result.isMaintenanceExpiredOrVersionMismatch()) {
        if (withMaintenanceExpirationWarning) {
          BaseAction.storeActionWarningsInSession(Collections.singletonList(result.getMessage()));
        }
      }
      else {
        BaseAction.storeActionErrorsInSession(Arrays.asList(result.getMessage(), "ConfiForms data is READONLY."), "");
      }
      // The evaluation warnings sit inside the error branch, so they can only appear when
      // verifyLicense has reported an error and the error is not a type mismatch.
      if (withEvaluationWarning && !result.isTypeMismatch()) {
        // Compares the reported license type text with the fixed unlicensed text; on a match, and
        // when the error is not maintenance-related, it stores that text plus the note about the
        // 25-record-per-form limit as warnings.
        if ("Unknown, trial or no license. Unlicensed (or trial) use of ConfiForms plugin for Confluence. Please purchase a valid license through the Atlassian Marketplace".equals(LicenseHelper.getLicenseType(licenseManager))
                && !result.isMaintenanceExpiredOrVersionMismatch()) {
          BaseAction.storeActionWarningsInSession(Arrays.asList("Unknown, trial or no license. Unlicensed (or trial) use of ConfiForms plugin for Confluence. Please purchase a valid license through the Atlassian Marketplace", "Datasets have limits on the number of records (25) you can store per form when ConfiForms app is used with EVALUATION license. "));
        }
        // Adds a second warning when the license is an evaluation one and BaseAction finds that
        // the processed record totals in storage exceed its limits.
        if (isEvaluationLicense() && BaseAction.totalRecordsProcessedExceedsLimits(storageManager)) {
          BaseAction.storeActionWarningsInSession(Collections.singletonList("ConfiForms app with an EVALUATION license is used and have processed more than the allowed limits. If you plan to continue to use it (without any limits), please consider purchasing a valid license for the app. Thank you!"));
        }
      }
    }
  }

  /**
   * Uses the permission manager held by the storage manager rather than this class's
   * permissionManager field, together with the storage manager's space manager.
   */
  protected ConfiFormsPage getConfiFormsPage(Map<String, String> params, ConversionContext conversionContext) throws MacroExecutionException {
    return BaseAction.getConfiFormsPage(storageManager.getSpaceManager(), pageManager, searchManager, storageManager.getPermissionManager(), formatConverter, params, conversionContext);
  }

  /**
   * Builds the message for a page whose form could not be found. For two macros named a and b it
   * yields "The following ConfiForms Forms are defined on the page (details): 'a','b'", with the
   * plural chosen when there is more than one definition. A null or empty list gives the "has no
   * ConfiForms Form macros defined" text.
   */
  String getDetails(List<MacroDefinition> macroDefinitions, ConfiFormsPage confiFormsPage) {
    if (macroDefinitions != null && !macroDefinitions.isEmpty()) {
      StringBuilder sb = new StringBuilder();
      sb.append("The following ConfiForms Form").append(macroDefinitions.size() > 1 ? "s are" : " is").append(" defined on the page (").append(confiFormsPage.getDetails()).append("): ");
      Iterator<MacroDefinition> iterator = macroDefinitions.iterator();
      while (iterator.hasNext()) {
        MacroDefinition definition = iterator.next();
        sb.append("'").append(definition.getParameters().get("formName")).append("'");
        if (iterator.hasNext()) {
          sb.append(",");
        }
      }
      return sb.toString();
    }
    return "Page (" + confiFormsPage.getDetails() + ") has no ConfiForms Form macros defined";
  }

  /**
   * Only in preview output does this put the list of usable fields into the context under
   * fieldsAvailable; other output types leave the context untouched.
   */
  protected void showFieldsAvailableInPreview(ConfiFormsPage confiFormsPage, ConversionContext conversionContext, Map<String, Object> context, List<RegEntryDef> fieldDefs) throws MacroExecutionException {
    if ("preview".equals(conversionContext.getPageContext().getOutputType())) {
      UserServiceContext userServiceContext = createUserServiceContext(confiFormsPage);
      // System definitions go first, then the form's definitions are added to the same list.
      List<RegEntryDef> regEntryDefs = MacroUtils.getSystemRegEntryDefs(userServiceContext);
      regEntryDefs.addAll(fieldDefs);
      // Sections are stripped from the caller's fieldDefs only after they were copied into
      // regEntryDefs, so the caller's list loses its sections while the preview list keeps them.
      MacroUtils.removeSections(fieldDefs);
      MacroUtils.applyRestrictionsOnFields(regEntryDefs, userAccessor, AuthenticatedUserThreadLocal.getUsername());
      // Keyed by name in a LinkedHashMap, so a later definition with a repeated name replaces the
      // earlier value but keeps the earlier position; a form field named like a system field shows
      // at the system field's slot.
      Map<String, RegEntryDef> uniqueFields = new LinkedHashMap<>();
      for (RegEntryDef def : regEntryDefs) {
        uniqueFields.put(def.getName(), def);
      }
      context.put("fieldsAvailable", uniqueFields.values());
    }
  }

  /**
   * A null, empty or whitespace-only value falls back to defaultValue; any other value is returned
   * untrimmed, so "  x " comes back with its spaces.
   */
  protected String getParam(Map params, String parameterName, String defaultValue) {
    String parameterValue = (String) params.get(parameterName);
    return (parameterValue == null || parameterValue.trim().isEmpty()) ? defaultValue : parameterValue;
  }

  /**
   * The parameter is copied into the context, replaced by its localized default when blank.
   */
  protected void setParameterToContext(Map<String, Object> context, Map params, String paramName) {
    setParamOrDefault(context, paramName, (String) params.get(paramName));
  }

  public static String getConfiFormParam(List<MacroDefinition> macroDefinitions, String formName, String paramName) {
    return getConfiFormParam(macroDefinitions, formName, paramName, false);
  }

  public static String getConfiFormParam(List<MacroDefinition> macroDefinitions, String formName, String paramName, boolean allowEmpty) {
    return getConfiFormParam(macroDefinitions, formName, paramName, allowEmpty, false, false);
  }

  /**
   * An empty stored value becomes "" when allowEmpty is set, else the localized default. Escaping
   * runs only on non-empty text; quoteReplace then turns the escaper's apostrophe entity into a
   * backslash-quote so the result can sit inside a single-quoted JavaScript string.
   */
  public static String getConfiFormParam(List<MacroDefinition> macroDefinitions, String formName, String paramName, boolean allowEmpty, boolean escapeJavaScript, boolean quoteReplace) {
    String value = MacroUtils.getConfiFormParameter(macroDefinitions, formName, paramName);
    String s = (StringUtils.isEmpty(value) ? (allowEmpty ? "" : getDefaultTextForParam(paramName)) : value);
    if (escapeJavaScript && StringUtils.isNotEmpty(s)) {
      s = GeneralUtils.xssOWASPSafe(s);
      if (quoteReplace) {
        s = StringUtils.replace(s, "&#39;", "\\'");
      }
    }
    return s;
  }

  /**
   * Returns the stored value as found, with no default and no escaping.
   */
  public static String getConfiFormParamOrEmpty(List<MacroDefinition> macroDefinitions, String formName, String paramName) {
    return MacroUtils.getConfiFormParameter(macroDefinitions, formName, paramName);
  }


  /**
   * The i18n key is the fixed prefix plus the parameter name; for example, "saveButtonLabel" is
   * looked up under the prefix followed by ".saveButtonLabel".
   */
  public static String getDefaultTextForParam(String param) {
    return BaseAction.getTextStatic("com.calnetor.confluence.plugins.confiforms.default." + param);
  }

  /**
   * Blank, including whitespace-only, values are replaced by the localized default before being
   * stored, so the context key is always set.
   */
  private void setParamOrDefault(Map<String, Object> context, String paramName, String val) {
    if (StringUtils.isBlank(val)) {
      val = getDefaultTextForParam(paramName);
    }
    context.put(paramName, val);
  }

  /**
   * Turns the definition at index i into a plain text or HTML definition and writes its value into
   * each entry, so that later grouping and expressions see concrete strings. The caller must pass
   * an i that matches def's position in fieldDefs, because the list slot is replaced in place.
   */
  protected void prepareForAggregations(UserServiceContext userServiceContext, List<RegEntryDef> fieldDefs, List<RegEntry> filteredEntries, ConfiFormField field, RegEntryDef def, int i) {
    if (def instanceof AutoRegEntryDef) {
      for (RegEntry regEntry : filteredEntries) {
        // Auto fields take the record id; a record id of 0 is passed as an empty string.
        regEntry.addFieldValue(def.getName(), def.toReadOnlyHtml(regEntry.getRecordId() == 0 ? "" : String.valueOf(regEntry.getRecordId()), null));
      }
      fieldDefs.set(i, def.toTextRegEntryDef());
    }
    else if (def instanceof HiddenHtmlRegEntryDef) {
      String value = ((HiddenHtmlRegEntryDef) def).getValue();
      for (RegEntry regEntry : filteredEntries) {
        // Hidden values fill only blank fields, so a value stored on the record wins over the
        // definition's default.
        if (StringUtils.isBlank(regEntry.getFieldValue(def.getName()))) {
          regEntry.addFieldValue(def.getName(), value);
        }
      }
      fieldDefs.set(i, def.toHtmlRegEntryDef());
    }
    else if (def instanceof HiddenRegEntryDef) {
      String value = ((HiddenRegEntryDef) def).getValue();
      for (RegEntry regEntry : filteredEntries) {
        if (StringUtils.isBlank(regEntry.getFieldValue(def.getName()))) {
          regEntry.addFieldValue(def.getName(), value);
        }
      }
      fieldDefs.set(i, def.toTextRegEntryDef());
    }
    else if (def.isSection()) {
      String value = def.getTitleHtml();
      for (RegEntry regEntry : filteredEntries) {
        regEntry.addFieldValue(def.getName(), value);
      }
      fieldDefs.set(i, def.toTextRegEntryDef());
    }
  }

  /**
   * Groups entries by the values of the non-expression fields and computes expression columns per
   * group. Each key gets one copy of its first entry. Expressions are computed on the first entry
   * of a group and then either kept or accumulated for later entries. Column viewers are built,
   * the optional filter is applied to the grouped records, and the result is put into the context;
   * sort and limit then run on that same list object.
   */
  protected void groupByAndAggregate(Map<String, Object> context, List<RegEntry> entries, List<ConfiFormField> fields, List<RegEntryDef> fieldDefs, String sortBy, String limitBy, String filter, boolean enhanceFreeTextSearch, Long pageId) {
    Collection<ConfiFormField> keys = new ArrayList<>(Collections2.filter(fields, confiFormField -> !confiFormField.isExpression()));
    // Maps an entry id plus the key fields to that entry's group key; it is shared with
    // calculateExpression and the count helpers, so each entry's key is built once per set of key
    // fields instead of on every scan.
    Map<String, String> cacheForKeys = new HashMap<>();
    Collection<ConfiFormField> expressions = new ArrayList<>(Collections2.filter(fields, ConfiFormField::isExpression));
    UserServiceContext userServiceContext = createUserServiceContext(pageId);
    Map<String, RegEntry> aggregated = new LinkedHashMap<>();
    ConfiLogger.log("Calculating expressions for entries, size = " + entries.size());
    for (RegEntry entry : entries) {
      String key = generateEntryKey(keys, entry, fieldDefs, userServiceContext, cacheForKeys);
      RegEntry regEntry = aggregated.get(key);
      if (regEntry == null) {
        // The first entry of a group is copied. Key fields are then written under their root
        // names, so the grouped record carries plain key values even for complex field references.
        regEntry = entry.createCopy();
        // When one of the key fields is id, groups keep the entry id (each entry usually forms its
        // own group). Otherwise the id is a signature of the group key, so the same key yields the
        // same id on each render.
        regEntry.setId(containsIdKey(keys) ? entry.getId() : MacroUtils.signature(key));
        for (ConfiFormField field : keys) {
          String fieldName = ValueFinder.extractRoot(field.getNameOnly());
          regEntry.addFieldValue(fieldName, entry.getFieldValue(fieldName));
        }
      }
      for (ConfiFormField expression : expressions) {
        String field = expression.getName();
        Object calculated = null;
        // Non-numeric results of later entries are joined with ", "; an expression that uses
        // functions or collection operations joins them with just a space.
        String separator = ",";
        if (isWithFunctions(expression.getAsExpression())) {
          separator = "";
        }
        // True only for the second and later entries of a group, because the map entry is written
        // at the end of the first entry's pass.
        if (aggregated.containsKey(key)) {
          // A pure count or total expression without entry references already counted the whole
          // group on the first entry, so the stored value is kept unchanged.
          if (isPureCountExpression(expression.getAsExpression())
                  &&
                  !hasEntryRefs(expression.getAsExpression())
          ) {
            calculated = regEntry.getFieldValue(field);
          }
          else {
            // Expressions without count, total or count_ tokens are evaluated per entry and
            // accumulated. For example, if the group holds 10 and this entry evaluates to 5, the
            // result is 15; a null result adds 1. When the stored value is not a number,
            // createBigDecimal throws and the texts are concatenated, so "a" followed by "b"
            // becomes "a, b".
            if (!hasCountOrTotal(expression.getAsExpression())
                    && !hasCountByGroup(expression.getAsExpression())
            ) {
              calculated = calculateExpression(null, expression.getAsExpression(), entry, key, keys, entries, fieldDefs, userServiceContext, cacheForKeys);
              String fieldValue = regEntry.getFieldValue(field);
              try {
                BigDecimal existingCalculated = GeneralUtils.createBigDecimal(fieldValue);
                calculated = existingCalculated.add(calculated == null ? new BigDecimal("1") : (BigDecimal) calculated);
              }
              catch (Exception e) {
                if (calculated != null && StringUtils.isNotBlank(calculated.toString())) {
                  calculated = (StringUtils.isNotBlank(fieldValue) ? fieldValue + separator + " " : "") + calculated; //allow $(x)f=text + formula if previous value was not a number
                }
                else if (StringUtils.isNotBlank(fieldValue)) {
                  calculated = fieldValue;
                }
              }
            }
            else {
              // Count or total expressions, and count_ expressions, were computed over the whole
              // group on the first entry, so later entries reuse that value.
              calculated = regEntry.getFieldValue(field);
            }
          }
        }
        else {
          // For the first entry of a group, a count or total expression without count_ is
          // evaluated against a merged entry whose numeric fields are summed over the group;
          // anything else is evaluated against this entry alone.
          if (hasCountOrTotal(expression.getAsExpression()) && !hasCountByGroup(expression.getAsExpression())) {
            RegEntry mergedEntry = createMergedEntry(entries, expression.getAsExpression(), key, keys, fieldDefs, userServiceContext, cacheForKeys);
            calculated = calculateExpression(null, expression.getAsExpression(), mergedEntry, key, keys, entries, fieldDefs, userServiceContext, cacheForKeys);
          }
          else {
            calculated = calculateExpression(null, expression.getAsExpression(), entry, key, keys, entries, fieldDefs, userServiceContext, cacheForKeys);
          }
        }
        // Stored as text: null becomes "1", a BigDecimal is written with toPlainString so 1E+2
        // shows as 100, and other results use toString, which includes the error text returned by
        // calculateExpression.
        regEntry.addFieldValue(field, calculated == null ? "1" : (calculated instanceof BigDecimal ? ((BigDecimal) calculated).toPlainString() : calculated).toString());
      }
      // Re-putting an existing group stores the same object again, so insertion order still
      // follows the first entry of each group.
      aggregated.put(key, regEntry);
    }
    ConfiLogger.log("Done, calculating expressions for entries, size = " + entries.size());
    List<RegEntryViewer> allFieldsToShow = new ArrayList<>();
    for (ConfiFormField field : fields) {
      // Expression columns get a synthetic text definition named after the expression. Escaping is
      // turned off as soon as any field referenced in the expression uses HTML functions, so their
      // markup renders instead of being shown as text.
      if (field.isExpression()) {
        String fieldName = field.getName();
        TextRegEntryDef def = new TextRegEntryDef(fieldName, field.getName(), "", "", false, null, null, null, false, null);
        boolean escapeValue = true;
        String[] fieldsInExpression = ValueFinder.extractFields(field.getAsExpression());
        for (String f : fieldsInExpression) {
          if (ValueFinder.hasHtmlFunctions(f)) {
            escapeValue = false;
            break;
          }
        }
        def.escapeValue = escapeValue;
        allFieldsToShow.add(new RegEntryViewer(def, fieldDefs,
                new ConfiFormField(fieldName, field.getCss(), field.getLabelOverride(), field.isHideIfEmpty(), null, field.getOutputFormat(), field.getFilter(), field.getMessageToShowWhenEmpty(), field.getViewRestrictions(), field.getHideIfMatches(), field.isReverse(), field.isWithTooltip()),
                userServiceContext));
      }
      else {
        // Plain columns look up the definition by root name. If none is found, a standard field
        // name gets its system definition and the column is renamed to that definition's name.
        // Anything still missing gets a text definition under the flattened name, so every column
        // has a viewer.
        RegEntryDef def = RegEntryDef.findDefinition(fieldDefs, ValueFinder.extractRoot(field.getNameOnly()));
        //usually for simple field, not existing in field defs (but which will exist as a result of execution of an expression)
        if (def == null && RegEntryDef.isStandardField(field.getName())) {
          def = RegEntryDef.fromSystemDefinition(field.getName(), userServiceContext);
          if (def != null) {
            field.setName(def.getName());
          }
        }
        if (def == null) {
          def = new TextRegEntryDef(field.getNameFlattened(), field.getLabel(), "", "", false, null, null, null, false, null);
          field.setName(def.getName());
        }
        // A definition that carries its own user service context, such as a system one, keeps it;
        // others use the context built for this page.
        allFieldsToShow.add(new RegEntryViewer(def, fieldDefs, field, def.getUserServiceContext() == null ? userServiceContext : def.getUserServiceContext()));
      }
    }
    List<RegEntry> values = new ArrayList<>(aggregated.values());
    // The filter runs after grouping, so it matches grouped key values and computed expression
    // results, not the raw entries.
    if (StringUtils.isNotBlank(filter)) {
      values = applyFilter(values, filter, fieldDefs, pageId, enhanceFreeTextSearch, userServiceContext).getResult();
    }
    context.put("entries", values);
    context.put("fields", removeHidden(allFieldsToShow));
    // Sorting happens after the list is placed into the context, on the same list object; the
    // timing is exposed to the template as sortTiming.
    StopWatch sortTime = sort(values, sortBy, fieldDefs, userServiceContext);
    context.put("sortTiming", sortTime);
    limit(values, limitBy);
  }

  /**
   * True when any field reference in the expression carries a function or a collection operation;
   * groupByAndAggregate uses it to pick the separator for concatenated text results.
   */
  private boolean isWithFunctions(String expression) {
    String[] fields = ValueFinder.extractFields(expression);
    for (String field : fields) {
      FieldProperty fp = FieldProperty.create(field);
      if (fp.isWithFunction() || fp.isWithCollectionOperation()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Matches either the full field name or the name without modifiers, so a decorated reference to
   * id also counts as the id key.
   */
  private boolean containsIdKey(Collection<ConfiFormField> keys) {
    if (keys != null) {
      for (ConfiFormField field : keys) {
        if ("id".equals(field.getName()) || "id".equals(field.getNameOnly())) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Any "[count_" token, such as "[count_status=Done]", marks a count restricted by a field value
   * or formula within the group.
   */
  public static boolean hasCountByGroup(String expression) {
    return expression.contains("[count_");
  }

  /**
   * Builds one entry for a group by walking all entries with the same key and copying only the
   * fields the expression references. Numeric values are summed, so amounts 3 and 4 give "7",
   * while a non-numeric value replaces the earlier one. Each call rescans the whole list and
   * recomputes keys through the shared cache.
   */
  private RegEntry createMergedEntry(List<RegEntry> entries, String exp, String key, Collection<ConfiFormField> keys, List<RegEntryDef> fieldDefs, UserServiceContext userServiceContext, Map<String, String> cacheForKeys) {
    String[] fields = ValueFinder.extractFields(exp);
    RegEntry regEntry = new RegEntry();
    for (RegEntry entry : entries) {
      if (key != null && key.equals(generateEntryKey(keys, entry, fieldDefs, userServiceContext, cacheForKeys))) {
        for (String field : fields) {
          // The aggregates are put in by calculateExpression; a field of that name would blank them.
          if (Arrays.asList("count", "total", "_count", "_total").contains(field)) {
            continue;
          }
          FieldProperty fp = FieldProperty.create(field);
          // The first occurrence of a field is copied as is. Later numeric values are added to it;
          // if the stored value cannot be parsed, the exception is ignored and the previous value
          // stays.
          if (regEntry.hasField(fp.getRootName())) {
            String fieldValue = entry.getFieldValue(fp.getRootName());
            if (StringUtils.isNotBlank(fieldValue) && GeneralUtils.isNumber(fieldValue)) {
              try {
                regEntry.addFieldValue(fp.getRootName(), GeneralUtils.createBigDecimal(fieldValue).add(GeneralUtils.createBigDecimal(regEntry.getFieldValue(fp.getRootName()))).toPlainString());
              }
              catch (Exception e) {
                // ignore
              }
            }
            else {
              regEntry.addFieldValue(fp.getRootName(), entry.getFieldValue(fp.getRootName()));
            }
          }
          else {
            regEntry.addFieldValue(fp.getRootName(), entry.getFieldValue(fp.getRootName()));
          }
        }
      }
    }
    return regEntry;
  }

  /**
   * Detects the aggregate tokens [count], [total] and their entry-prefixed forms; blank text gives
   * false.
   */
  public static boolean hasCountOrTotal(String exp) {
    return StringUtils.isNotBlank(exp) && (exp.contains("[count]") || exp.contains("[total]") || exp.contains("[entry._count]") || exp.contains("[entry._total]"));
  }

  /**
   * Formula definitions are evaluated through the entry; other fields are read directly under the
   * flattened and cleaned name.
   */
  private String getAdvancedFieldValue(List<RegEntryDef> fieldDefs, UserServiceContext userServiceContext, RegEntry entry, ConfiFormField field) {
    RegEntryDef definition = RegEntryDef.findDefinition(fieldDefs, field.getNameFlattenedAndCleaned());
    return definition != null && definition.isFormula() ? entry.getAdvancedFieldValue(field.getNameFlattenedAndCleaned(), definition, fieldDefs, userServiceContext)
            : entry.getFieldValue(field.getNameFlattenedAndCleaned(), definition);
  }

  /**
   * Any "[entry." reference means the expression reads per-entry data, so a stored group value
   * cannot simply be reused.
   */
  private boolean hasEntryRefs(String expression) {
    return expression != null && expression.contains("[entry.");
  }

  /**
   * Any expression containing [total] counts as pure, even "[total] * 2". Otherwise [count] is
   * removed and only nothing or "()" may remain: "([count])" leaves "()" and is pure, while
   * "[count] + 1" leaves "+ 1" and is not.
   */
  private static boolean isPureCountExpression(String exp) {
    if (StringUtils.isNotBlank(exp)) {
      if (exp.contains("[total]")) {
        return true;
      }
      exp = exp.replace("[total]", "").replace("[count]", "").trim();
      return StringUtils.isBlank(exp) || "()".equals(exp);
    }
    return false;
  }

  /**
   * Limiting is delegated to StorageManager with the raw limit parameter.
   */
  protected void limit(List<RegEntry> entries, String limitBy) {
    StorageManager.limit(entries, limitBy);
  }

  /**
   * Drops every viewer flagged hide-if-empty without looking at values, and mutates the list it is
   * given.
   */
  protected List<RegEntryViewer> removeHidden(List<RegEntryViewer> fields) {
    fields.removeIf(RegEntryViewer::isHideIfEmpty);
    return fields;
  }

  /**
   * Builds the group key by joining each key field's value with ":"; for example, status Open and
   * owner bob give "Open:bob". Complex references are resolved through ValueFinder with the root
   * definition. An empty key list yields "" for every entry, putting all entries in one group.
   * Results are memoized in cachedKeys, so the same map must only be reused with consistent
   * definitions and contexts.
   */
  public static String generateEntryKey(Collection<ConfiFormField> keys, RegEntry entry, List<RegEntryDef> defs, UserServiceContext userServiceContext, Map<String, String> cachedKeys) {
    String keyForCache = generateKeyForCache(entry.getId(), keys);
    String storedKey = cachedKeys.get(keyForCache);
    if (storedKey != null) {
      return storedKey;
    }
    StringBuilder key = new StringBuilder();
    for (ConfiFormField field : keys) {
      key.append(key.length() > 0 ? ":" : "")
              .append(field.isComplex() ? ValueFinder.lookupFieldValue(entry, field.getName(), RegEntryDef.findDefinition(defs, ValueFinder.extractRoot(field.getName())), defs, userServiceContext, true, true)
                      : entry.getFieldValue(field.getName(), RegEntryDef.findDefinition(defs, field.getName())));
    }
    cachedKeys.put(keyForCache, key.toString());
    return key.toString();
  }

  /**
   * The cache key is the entry id followed by each key field's own key; with no key fields it is
   * the entry id alone.
   */
  private static String generateKeyForCache(String entryId, Collection<ConfiFormField> keys) {
    if (keys != null && !keys.isEmpty()) {
      StringBuilder sb = new StringBuilder();
      sb.append(entryId);
      for (ConfiFormField cff : keys) {
        sb.append(cff.getKey());
      }
      return sb.toString();
    }
    return entryId;
  }

  /**
   * Scans the whole list on every call and recomputes or reads each entry's key. Without a filter
   * it counts the entries in the group; with one it adds up what the filter returns for each entry
   * in the group, so a filter may weigh an entry as more or less than one.
   */
  private static BigDecimal getCountByKey(String aggregatedKey, Collection<ConfiFormField> keys, List<RegEntry> entries, List<RegEntryDef> defs, UserServiceContext userServiceContext, CountFilter filter, String formulaForCount, Map<String, String> keysCache) {
    if (filter == null){
      long c = 0;
      for (RegEntry entry : entries) {
        String key = generateEntryKey(keys, entry, defs, userServiceContext, keysCache);
        if (key.equals(aggregatedKey)) {
          ++c;
        }
      }
      return new BigDecimal(c);
    }
    else {
      BigDecimal c = BigDecimal.ZERO;
      for (RegEntry entry : entries) {
        String key = generateEntryKey(keys, entry, defs, userServiceContext, keysCache);
        if (key.equals(aggregatedKey)) {
          c = c.add(filter.count(entry, formulaForCount, keysCache));
        }
      }
      return c;
    }
  }

  /**
   * Plain count of entries sharing the aggregated key.
   */
  public static BigDecimal getCountByKey(String aggregatedKey, Collection<ConfiFormField> keys, List<RegEntry> entries, List<RegEntryDef> defs, UserServiceContext userServiceContext, Map<String, String> keysCache) {
    return getCountByKey(aggregatedKey, keys, entries, defs, userServiceContext, null, null, keysCache);
  }

  /**
   * Evaluates without throwing: expression failures come back as a message string.
   */
  public static Object calculateExpression(RegEntryDef def, String exp, RegEntry entry, String aggregatedKey, Collection<ConfiFormField> keys, List<RegEntry> entries, List<RegEntryDef> defs, UserServiceContext userServiceContext, Map<String, String> cacheForKeys) {
    return calculateExpression(def, exp, entry, aggregatedKey, keys, entries, false, defs, userServiceContext, cacheForKeys);
  }

  /**
   * Evaluates an expression for one entry in the context of its group. It sets up _count and
   * _total, substitutes entry values and the count and total tokens, resolves each [count_...]
   * token with a filtered group count, short-circuits plain numbers, and otherwise evaluates with
   * variables bound to group sums. The result is a BigDecimal, another evaluation result, null for
   * blank input, or an error message string.
   */
  public static Object calculateExpression(RegEntryDef def, String rawExpression, RegEntry entry, String aggregatedKey, Collection<ConfiFormField> keys, List<RegEntry> entries, boolean throwError, List<RegEntryDef> defs, UserServiceContext userServiceContext, Map<String, String> cacheForKeys) {
    long startTime = System.currentTimeMillis();
    try {
      Object result = BigDecimal.ONE;
      String exp;
      // A blank expression gives null; groupByAndAggregate then stores "1" or adds 1.
      if (!StringUtils.isNotBlank(rawExpression)) {
        return null;
      }
      // When a definition is given, a reference to its own field raises IllegalArgumentException.
      // This throw is outside the inner catch, so it propagates even when throwError is false.
      if (def != null) {
        String[] fieldsInExpression = ValueFinder.extractFields(rawExpression);
        for (String s : fieldsInExpression) {
          String root = ValueFinder.extractRoot(s);
          if (StringUtils.isNotBlank(root) && root.equals(def.getName())) {
            throw new IllegalArgumentException("Formula expression contains reference to itself. Field = '" + def.getName() + "', expression = '" + rawExpression + "'");
          }
        }
      }
      // Computed on every call, which means a full scan of the list for each evaluation.
      BigDecimal countPerGroup = getCountByKey(aggregatedKey, keys, entries, defs, userServiceContext, cacheForKeys);
      int total = entries.size();
      // The entry is mutated: _count and _total are added only when absent, so values already on
      // the entry, such as those from applyFilter, win. A count or total expression that is not
      // pure and also uses count_ gets _count 1, so count_ results are not multiplied by the group
      // size.
      if (!entry.hasField("_count")) {
        if (hasCountOrTotal(rawExpression) && !isPureCountExpression(rawExpression) && rawExpression.contains("[count_")) {
          entry.addFieldValue("_count", "1");
        }
        else {
          entry.addFieldValue("_count", String.valueOf(countPerGroup));
        }
      }
      if (!entry.hasField("_total")) {
        entry.addFieldValue("_total", String.valueOf(total));
      }
      // Field placeholders are resolved from the entry before the aggregate tokens are replaced.
      // For a group of 3 in a list of 10, "[count]/[total]" becomes "3/10".
      exp = ValueFinder.applyContextDataVars(rawExpression,
              entry, AuthenticatedUserThreadLocal.get(), defs, false, true, userServiceContext, true);
      exp = StringUtils.replace(exp, "[total]", String.valueOf(total));

      if (hasCountOrTotal(rawExpression) && !isPureCountExpression(rawExpression) && rawExpression.contains("[count_")) {
        exp = StringUtils.replace(exp, "[count]", "1");
      }
      else {
        exp = StringUtils.replace(exp, "[count]", String.valueOf(countPerGroup));
      }
      int start;
      Map<String, BigDecimal> valuesForCounts = new HashMap<>();
      // Consumes [count_...] tokens one at a time. The text between "[count_" and "]" with an "="
      // becomes a field-equals-value filter, such as "status=Done". Text without "=" is handed to
      // the formula filter. rawExpression is then cut to the text after "]", so the next search
      // starts there.
      while ((start = rawExpression.indexOf("[count_")) > -1) {
        int end = rawExpression.indexOf("]", start);
        if (end > -1) {
          String subExp = rawExpression.substring(start + "[count_".length(), end);
          String[] fieldNameAndValue = GeneralUtils.splitByFirst(subExp, "=");
          String formulaForCount = rawExpression.substring(end + 1);
          // A lone closing parenthesis after the token is dropped, and a trailing one is trimmed,
          // so "([count_a=1])" leaves nothing to scan.
          if (")".equals(formulaForCount.trim())) { //ignore it
            formulaForCount = "";
          }
          if (formulaForCount.trim().endsWith(")")) {
            formulaForCount = formulaForCount.substring(0, formulaForCount.length() - 1);
          }
          BigDecimal countForExp = fieldNameAndValue.length == 2 ? getCountByKey(aggregatedKey, keys, entries, defs, userServiceContext,
                  new FieldValueMatchingCountFilter(defs, fieldNameAndValue[0].trim(), fieldNameAndValue[1], userServiceContext), null, cacheForKeys) :
                  getCountByKey(aggregatedKey, keys, entries, defs, userServiceContext, new FormulaCountFilter(defs, userServiceContext), subExp, cacheForKeys);
          rawExpression = formulaForCount;
          // Counts are keyed by the token text, so repeated identical tokens share one value; a
          // null count is stored as zero.
          valuesForCounts.put("count_" + subExp, countForExp == null ? BigDecimal.ZERO : countForExp);
        }
        else { //bad expression, fall back
          rawExpression = rawExpression.substring(start, "[count_".length());
          exp = ValueFinder.applyContextDataVars(rawExpression,
                  entry, AuthenticatedUserThreadLocal.get(), defs, false, true, userServiceContext);
          rawExpression = "";
        }
      }
      // Each [count_...] token left in exp is replaced by its count in plain notation.
      for (String key : valuesForCounts.keySet()) {
        exp = StringUtils.replace(exp, "[" + key + "]", valuesForCounts.get(key).toPlainString());
      }
      // Nothing left, empty parentheses or a lone minus count as zero rather than an error.
      if (StringUtils.isBlank(exp) || "()".equals(exp.trim()) || "-".equals(exp.trim())) {
        return BigDecimal.ZERO;
      }
      exp = exp.trim();

      // Plain numbers skip the expression engine: "(12.5)" and "12.5" both return 12.5. "(1)+(2)"
      // starts and ends with parentheses, but its inside is not a number, so it falls through to
      // evaluation.
      if (exp.startsWith("(") && exp.endsWith(")")) {
        String intExp = exp.substring(1, exp.length() - 1);
        if (GeneralUtils.isNumber(intExp)) {
          return GeneralUtils.createBigDecimal(intExp);
        }
      }
      else if (GeneralUtils.isNumber(exp)) {
        return GeneralUtils.createBigDecimal(exp);
      }

      Expression expression = new Expression(exp, userServiceContext);
      try {
        // Variable names come from every entry's fields plus the standard fields. They are sorted
        // by descending length so longer names are tried before names that are their prefixes.
        Set<String> allFields = new LinkedHashSet<>();
        for (RegEntry regEntry : entries) {
          allFields.addAll(regEntry.getFields().keySet());
        }
        allFields.addAll(Arrays.asList(RegEntry.getStandardFields()));
        List<String> sortedFields = new ArrayList<>(allFields);
        sortedFields.sort((oneField, anotherField) -> -1 * (oneField.length() - anotherField.length()));
        for (String field : sortedFields) {
          try {
            if (expression.hasVariable(field)) {
              // Each variable the expression uses is bound to the sum of that field over the
              // group. Errors while binding a single variable are swallowed, so an unbound
              // variable shows up only when eval fails.
              expression.with(field, getFieldValue(field, entries, aggregatedKey, keys, defs, userServiceContext, cacheForKeys));
            }
          }
          catch (Throwable e) {
            //ignore
          }
        }
        result = expression.eval();
      }
      catch (Throwable e) {
        // On failure the message text becomes the result and is shown in the cell, unless
        // throwError is set, in which case it is rethrown wrapped in a RuntimeException.
        ConfiLogger.log("Expression: [" + exp + "] could not be calculated, Message: " + (e.getMessage() == null ? "" : e.getMessage()));
        result = "Expression: [" + exp + "] could not be calculated, " + (e.getMessage() == null ? "" : e.getMessage());
        if (throwError) {
          throw new RuntimeException(e);
        }
      }
      return result;
    }
    finally {
      // Logged in finally, so timing is recorded on errors too; by then rawExpression may hold
      // only the remainder left by the count_ loop.
      ConfiLogger.log("Calculated expression " + rawExpression + " for entry = " + entry + " in " + (System.currentTimeMillis() - startTime) + " ms");
    }
  }

  /**
   * Sums one field over the entries of a group and counts non-numeric values as zero; for example,
   * "2", "x" and "3" give 5.
   */
  private static BigDecimal getFieldValue(String fieldName, List<RegEntry> entries, String aggregatedKey, Collection<ConfiFormField> keys, List<RegEntryDef> defs, UserServiceContext userServiceContext, Map<String, String> keysCache) {
    BigDecimal amount = BigDecimal.ZERO;
    for (RegEntry entry : entries) {
      String key = generateEntryKey(keys, entry, defs, userServiceContext, keysCache);
      if (key.equals(aggregatedKey)) {
        String fv = entry.getFieldValue(fieldName);
        amount = amount.add(GeneralUtils.isNumber(fv) ? getBigDecimal(fv) : BigDecimal.ZERO);
      }
    }
    return amount;
  }

  /**
   * Values that pass isNumber but still fail to parse count as zero instead of aborting the sum.
   */
  private static BigDecimal getBigDecimal(String fv) {
    try {
      return GeneralUtils.createBigDecimal(fv);
    }
    catch (Throwable e) {
      return BigDecimal.ZERO;
    }
  }

  void distinctBy(List<RegEntry> entries, String distinct, List<RegEntryDef> fieldDefs, UserServiceContext userServiceContext) {
    BaseAction.distinctBy(entries, distinct, fieldDefs, userServiceContext);
  }

  /**
   * Times the delegated sort with a Spring StopWatch; the stopped watch is returned so templates
   * can show sort time.
   */
  protected StopWatch sort(List<RegEntry> entries, String sort, List<RegEntryDef> fieldDefs, UserServiceContext userServiceContext) {
    StopWatch stopWatch = new StopWatch();
    stopWatch.start();
    StorageManager.sort(entries, sort, fieldDefs, userServiceContext);
    stopWatch.stop();
    return stopWatch;
  }

  /**
   * The request parameter cf_force set to true, in any letter case, forces search-only filtering;
   * no request or any error gives false.
   */
  protected static boolean isUseSearchFilterOnly() {
    HttpServletRequest request = GeneralUtils.getRequest();
    try {
      return request != null && Boolean.parseBoolean(request.getParameter("cf_force"));
    }
    catch (Throwable e) {
      return false;
    }
  }

  /**
   * Request parameter naming the view type that a search is limited to; null outside a request.
   */
  protected static String getUseSearchFilterLimitedToView() {
    HttpServletRequest request = GeneralUtils.getRequest();
    return request != null ? request.getParameter("cf_view") : null;
  }

  /**
   * Request parameter naming the filter id that a search is limited to; null outside a request.
   */
  protected static String getUseSearchFilterLimitedToFilterId() {
    HttpServletRequest request = GeneralUtils.getRequest();
    return request != null ? request.getParameter("cf_filterId") : null;
  }

  /**
   * Combines the request search for this form with the page-context internalFilter using AND, for
   * example "abc AND status:Open". A missing request or parameter leaves only the internal filter.
   * The conversion context must have a page context, because its params are read unguarded.
   */
  protected static String getRawFilter(String formName, ConversionContext conversionContext, boolean prepare, boolean takeFromRequest) {
    HttpServletRequest request = GeneralUtils.getRequest();
    // The request is only read when takeFromRequest is set and a form name is given; getParameter
    // may return null, which the blank check below treats as no search.
    String rawFilter = (request != null && formName != null && takeFromRequest ? request.getParameter("cf_search_" + formName) : "");
    @SuppressWarnings("unchecked")
    Map<Object, Object> pageParams = conversionContext.getPageContext().getParams();
    String internalFilter = GeneralUtils.unnullify((String) pageParams.get("internalFilter"));
    if (prepare) {
      internalFilter = prepareInternallyFilter(internalFilter);
    }
    // With prepare set, both parts are turned into wildcard terms first; without it, the request
    // text is used verbatim.
    rawFilter = StringUtils.isBlank(rawFilter) ? internalFilter : (prepare ? prepareInternallyFilter(rawFilter) : rawFilter) + (StringUtils.isBlank(internalFilter) ? "" : " AND " + internalFilter);
    // Replaced longest first: ":&lt;=" is handled before ":&lt;", so "<=" is not split into "<"
    // followed by "=".
    if (rawFilter.contains(":&lt;=")) {
      rawFilter = StringUtils.replace(rawFilter, ":&lt;=", ":<=");
    }
    if (rawFilter.contains(":&gt=;")) {
      rawFilter = StringUtils.replace(rawFilter, ":&gt;=", ":>=");
    }
    if (rawFilter.contains(":&lt;")) {
      rawFilter = StringUtils.replace(rawFilter, ":&lt;", ":<");
    }
    if (rawFilter.contains(":&gt;")) {
      rawFilter = StringUtils.replace(rawFilter, ":&gt;", ":>");
    }


    return rawFilter;
  }

  /**
   * Splits on single spaces and ANDs the terms. Terms without a colon are wrapped in asterisks,
   * and terms with one only get a trailing asterisk: "abc status:Open" becomes "*abc* AND
   * status:Open*". Blank input gives "".
   */
  private static String prepareInternallyFilter(String rawFilter) {
    if (StringUtils.isNotBlank(rawFilter)) {
      String[] confitions = rawFilter.split(" ");
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < confitions.length; i++){
        sb.append(confitions[i] != null && confitions[i].contains(":") ? "" : "*").append(confitions[i]).append("*").append(i + 1 < confitions.length ? " AND " : "");
      }
      return sb.toString();
    }
    return "";
  }

  /**
   * Keeps the search-only check active.
   */
  public static String getFilter(String filter, String formName, ConversionContext conversionContext, String viewToFilter, String viewFilterId) {
    return getFilter(filter, formName, conversionContext, viewToFilter, viewFilterId, false);
  }

  /**
   * Request-limited searches apply when cf_view equals this view type or cf_filterId equals this
   * macro's filterId; && binds tighter than ||, so each pair is tested on its own.
   */
  protected boolean checkIfShouldTakeFromTheRequest(Map<String, String> params, String viewType) {
    String useSearchFilterLimitedToView = getUseSearchFilterLimitedToView();
    String useSearchFilterLimitedToFilterId = getUseSearchFilterLimitedToFilterId();
    return StringUtils.isNotBlank(useSearchFilterLimitedToView)
            &&
            useSearchFilterLimitedToView.equals(viewType)
            ||
            StringUtils.isNotBlank(useSearchFilterLimitedToFilterId)
                    &&
                    useSearchFilterLimitedToFilterId.equals(params.get("filterId"));
  }

  /**
   * Only the presence of filterByUser is checked, not its value.
   */
  public boolean hasUserRawFilterFromContext(ConversionContext conversionContext){
	  if (conversionContext != null && conversionContext.getPageContext() != null){
          @SuppressWarnings("unchecked")
          Map<Object, Object> pageParams = conversionContext.getPageContext().getParams();
          return pageParams.containsKey("filterByUser");
	  }
	  return false;
  }

  /**
   * The parameter is returned as text, or "" when it or the page context is missing.
   */
  public String getUserRawFilterFromContext(ConversionContext conversionContext){
    if (conversionContext != null && conversionContext.getPageContext() != null) {
      @SuppressWarnings("unchecked")
      Map<Object, Object> pageParams = conversionContext.getPageContext().getParams();
      Object filterByUser = pageParams.get("filterByUser");
      return filterByUser == null ? "" : filterByUser.toString();
    }
	  return "";
  }
  
  /**
   * Returns true when useOnlyInternalFilter is absent or no page context exists; otherwise returns
   * the parsed value of that parameter, so "false" gives false.
   */
  public boolean shouldUseViewFilter(ConversionContext conversionContext){
	  if (conversionContext != null && conversionContext.getPageContext() != null){
          @SuppressWarnings("unchecked")
          Map<Object, Object> pageParams = conversionContext.getPageContext().getParams();
          Object useOnlyInternalFilter = pageParams.get("useOnlyInternalFilter");
          if (useOnlyInternalFilter == null){
            return true;
          }
          return getBooleanParam(pageParams, "useOnlyInternalFilter");
	  }
	  return true;
  }  

  /**
   * Produces the final filter for a view from its own filter and the search filter. Priority:
   * useOnlyInternalFilter gives search AND filter; the search-only mode gives the search alone;
   * the default is filter AND search.
   */
  public static String getFilter(String filter, String formName, ConversionContext conversionContext, String viewToFilter, String viewFilterId, boolean skipSearchFilterOnlyCheck) {
    String useSearchFilterLimitedToView = getUseSearchFilterLimitedToView();
    String useSearchFilterLimitedToFilterId = getUseSearchFilterLimitedToFilterId();
    // The request search is read unless cf_view and cf_filterId are both set and neither matches.
    // For example, cf_view "a" with viewToFilter "b" but no cf_filterId still reads the request,
    // because a blank cf_filterId satisfies the condition.
    String searchFilter = getRawFilter(formName, conversionContext, false, StringUtils.isBlank(useSearchFilterLimitedToView)
            || StringUtils.isNotBlank(useSearchFilterLimitedToView) && useSearchFilterLimitedToView.equals(viewToFilter)
    		|| StringUtils.isBlank(useSearchFilterLimitedToFilterId)
            || StringUtils.isNotBlank(useSearchFilterLimitedToFilterId) && useSearchFilterLimitedToFilterId.equals(viewFilterId)
    );
    @SuppressWarnings("unchecked")
    Map<Object, Object> pageParams = conversionContext.getPageContext().getParams();
    try {
      boolean useInternalOnly = getBooleanParam(pageParams, "useOnlyInternalFilter");
      if (useInternalOnly) {
        // Search first, then the view's filter: search "x" and filter "y" give "x AND y"; a blank
        // search gives the filter alone.
        return StringUtils.isBlank(searchFilter) ? filter : searchFilter + (StringUtils.isBlank(filter) ? "" : " AND " + filter);
      }

      // Search-only mode comes from cf_force or the useSearchFilterOnly page parameter, and
      // applies only when no view or filter-id limit is set or when one of them matches this view.
      if (!skipSearchFilterOnlyCheck && (isUseSearchFilterOnly() || getBooleanParam(pageParams, "useSearchFilterOnly"))
              && (StringUtils.isBlank(useSearchFilterLimitedToView) && StringUtils.isBlank(useSearchFilterLimitedToFilterId) || StringUtils.isNotBlank(useSearchFilterLimitedToView) && useSearchFilterLimitedToView.equals(viewToFilter) || StringUtils.isNotBlank(useSearchFilterLimitedToFilterId) && useSearchFilterLimitedToFilterId.equals(viewFilterId))) {
        return searchFilter;
      }
    }
    catch (Exception e) {//ignore
    }
    // The view's filter comes first: filter "y" with search "x" gives "y AND x". Either part alone
    // passes through, and both blank give "".
    return (StringUtils.isNotBlank(filter) ? (filter + (StringUtils.isNotBlank(searchFilter) ? " AND " : "")) : "") + (StringUtils.isNotBlank(searchFilter) ? searchFilter : "");
  }

  /**
   * A null map or an absent value gives false; any value other than true, ignoring case, also
   * gives false.
   */
  private static boolean getBooleanParam(Map<Object, Object> pageParams, String paramName) {
    Object o = pageParams == null ? null : pageParams.get(paramName);
    return o != null && Boolean.parseBoolean(o.toString());
  }

  public static TimingResultHolder applyFilter(List<RegEntry> entries, String filter, List<RegEntryDef> fieldDefs, Long pageId, boolean enhanceFreeTextSearch, UserServiceContext userServiceContext) {
    return applyFilter(entries, filter, fieldDefs, pageId, enhanceFreeTextSearch, userServiceContext, null);
  }

  /**
   * A blank filter or a null or empty list returns the input list itself, unfiltered. Otherwise a
   * context entry (the caller's, which is mutated, or a new one) gets _count and _total set to the
   * list size and _formName when known. prepareFilter resolves the filter against it, and
   * FilterMatcher returns the matches together with whether parallel filtering was used.
   */
  public static TimingResultHolder applyFilter(List<RegEntry> entries, String filter, List<RegEntryDef> fieldDefs, Long pageId, boolean enhanceFreeTextSearch, UserServiceContext userServiceContext, RegEntry contextEntry) {
    TimingResultHolder resultHolder = TimingResultHolder.create();
    if (!StringUtils.isNotBlank(filter)) {
      ConfiLogger.log("Filter applied: no filter");
      return resultHolder.setResult(entries);
    }

    if (entries == null || entries.isEmpty()) {
      ConfiLogger.log("Filter applied: no filter");
      return resultHolder.setResult(entries);
    }

    RegEntry entry = contextEntry == null ? new RegEntry() : contextEntry;
    int entriesCount = entries.size();

    entry.addFieldValue("_count", String.valueOf(entriesCount));
    entry.addFieldValue("_total", String.valueOf(entriesCount));
    if (userServiceContext != null && userServiceContext.getConfiFormsPage() != null) {
      entry.addFieldValue("_formName", userServiceContext.getConfiFormsPage().getFormName());
    }

    filter = GeneralUtils.prepareFilter(filter, fieldDefs, pageId, userServiceContext, entry);

    ConfiLogger.log("About to apply filter on " + entries.size() + " entries...");

    long started = System.currentTimeMillis();
    List<RegEntry> matches = null;
    try {
      FilterMatcher filterMatcher = new FilterMatcher(fieldDefs, userServiceContext, true, enhanceFreeTextSearch);
      matches = filterMatcher.matches(entries, filter);
      return resultHolder.setResult(matches, filterMatcher.isParallelFilteringEnabled());
    }
    finally {
      // Logged in finally, so the time is recorded even when matching throws; the match count is 0
      // then.
      ConfiLogger.log("Filter [" + filter + "] (on " + entriesCount + " rows) was applied in " + (System.currentTimeMillis() - started) + " ms. Matching rows: " + (matches == null ? 0 : matches.size()));
    }
  }

  /**
   * Collects referenced issue keys per field definition, dedupes them in insertion order, and
   * pre-loads them per application link with the configured field limits, so rendering does not
   * fetch issues one by one. Failures from the direct issue fields propagate as
   * JiraStorageException, while smart multi-row failures are logged and skipped.
   */
  void warmupCaches(List<RegEntry> entries, List<RegEntryDef> fieldDefs) throws JiraConnectionManager.JiraStorageException {
    ConfiLogger.log("Checking if anything shall be pre-loaded (Jira issues metadata, Insight objects)...");
    long start = System.currentTimeMillis();
    for (RegEntryDef entryDef : fieldDefs) {
      if (entryDef instanceof JiraIssueRegEntryDef) {
        Set<String> keys = new LinkedHashSet<>();
        for (RegEntry regEntry : entries) {
          String key = regEntry.getFieldValue(entryDef.getName());
          // Only values that JiraIssue.matches accepts as issue keys are collected; blanks and
          // other text are ignored.
          if (StringUtils.isNotBlank(key) && JiraIssue.matches(key)) {
            keys.add(key);
          }
        }
        if (!keys.isEmpty()) {
          Set<String> fields = getLimitFields((JiraIssueRegEntryDef) entryDef);
          new CacheableJiraConnectionManager(jiraConnectionManager).preloadIssues(((JiraIssueRegEntryDef) entryDef).getAppLinkName(), keys, fields);
        }
      }
      if (entryDef instanceof MultiJiraIssueRegEntryDef) {
        Set<String> keys = new LinkedHashSet<>();
        for (RegEntry regEntry : entries) {
          String storage = regEntry.getFieldValue(entryDef.getName());
          // Multi-issue fields store several keys, which are split into labels before the same key
          // check.
          List<String> storedKeys = ((MultiJiraIssueRegEntryDef) entryDef).getAsLabels(storage);
          for (String key : storedKeys) {
            if (StringUtils.isNotBlank(key) && JiraIssue.matches(key)) {
              keys.add(key);
            }
          }
        }
        if (!keys.isEmpty()) {
          Set<String> fields = getLimitFields((MultiJiraIssueRegEntryDef) entryDef);
          new CacheableJiraConnectionManager(jiraConnectionManager).preloadIssues(((MultiJiraIssueRegEntryDef) entryDef).getAppLinkName(), keys, fields);
        }
      }
      if (entryDef instanceof SmartMultiRowEntryDef) {
        RegEntryValueReference smartDefRef = entryDef.getSmartDefRef();
        String formName = smartDefRef.getFormName();
        String pageId = smartDefRef.getPageId();
        // The referenced field names come as a comma list; "a,b" gives {a, b}, and a null value
        // gives a set with one empty name.
        Set<String> fieldNames = new LinkedHashSet<>(Arrays.asList(GeneralUtils.unnullify(smartDefRef.getFieldName()).split(",")));

        ConfiLogger.log("Preloading smart multi-row fields for form = " + formName + " on page = " + pageId);
        // A non-numeric page id makes parseLong throw here, before the try below, so that
        // exception leaves this method.
        UserServiceContext userServiceContext = createUserServiceContext(Long.parseLong(pageId));
        AbstractPage page = userServiceContext.getPageManager().getPage(Long.parseLong(pageId));
        try {
          if (page != null) {
            List<RegEntryDef> smartFieldDefs = MacroUtils.findFieldDefs(new DefaultConversionContext(page.toPageContext()), formName, page.getBodyAsString(), userServiceContext, true);
            List<RegEntry> multiRowEntries = storageManager.findAll(page, formName).getEntries();
            Map<String, UserMacroConfig> macroLibraryMacros = userServiceContext.getUserMacroLibraryMacros();
            // Rows of the referenced form are limited to the user's own when that form shows only
            // own records and the user lacks super rights, so pre-loading covers only rows the
            // user could see.
            boolean isAdmin = isWithSuperRights(page, formName, userServiceContext);
            List<MacroDefinition> macroDefinitions = MacroUtils.findMacroDefinitions("confiform", page.getBodyAsString(), xhtmlUtils, new DefaultConversionContext(page.toPageContext()), macroLibraryMacros, userServiceContext);
            boolean showOnlyOwnRecords = Boolean.parseBoolean(MacroUtils.getConfiFormParameter(macroDefinitions, formName, "showOnlyOwnRecords"));
            if (!isAdmin && showOnlyOwnRecords) {
              multiRowEntries = storageManager.filterByUser(multiRowEntries, AuthenticatedUserThreadLocal.getUsername());
            }
            // Only referenced rows are kept: the ids stored in this form's multi-row values are
            // gathered, and other rows of the referenced form are dropped.
            Set<String> storedIds = new LinkedHashSet<>();
            for (RegEntry entry : entries) {
              String fieldValue = entry.getFieldValue(entryDef.getName());
              if (StringUtils.isNotBlank(fieldValue)) {
                MultiValueHolder multiValueHolder = new MultiValueHolder(fieldValue, false);
                storedIds.addAll(multiValueHolder.getIds());
              }
            }
            multiRowEntries.removeIf(multiRowEntry -> !storedIds.contains(multiRowEntry.getId()));
            for (RegEntryDef def : smartFieldDefs) {
              // Only fields named in the reference and of either issue type are pre-loaded.
              if (fieldNames.contains(def.getName()) && (def instanceof JiraIssueRegEntryDef || def instanceof MultiJiraIssueRegEntryDef)) {
                ConfiLogger.log("Found Jira fields, will try to pre-load...");
                Set<String> keys = new LinkedHashSet<>();
                for (RegEntry regEntry : multiRowEntries) {
                  if (def instanceof JiraIssueRegEntryDef) {
                    String key = regEntry.getFieldValue(def.getName());
                    if (StringUtils.isNotBlank(key) && JiraIssue.matches(key)) {
                      keys.add(key);
                    }
                  }
                  else {
                    String storage = regEntry.getFieldValue(def.getName());
                    List<String> storedKeys = ((MultiJiraIssueRegEntryDef) def).getAsLabels(storage);
                    for (String key : storedKeys) {
                      if (StringUtils.isNotBlank(key) && JiraIssue.matches(key)) {
                        keys.add(key);
                      }
                    }
                  }
                }
                ConfiLogger.log("Found " + keys.size() + " Jira issue keys to pre-load (referenced by the smart multi-row field)...");
                if (!keys.isEmpty()) {
                  Set<String> fields = getLimitFields(def instanceof JiraIssueRegEntryDef ? (JiraIssueRegEntryDef) def : (MultiJiraIssueRegEntryDef) def);
                  new CacheableJiraConnectionManager(jiraConnectionManager).preloadIssues(def instanceof JiraIssueRegEntryDef ? ((JiraIssueRegEntryDef) def).getAppLinkName() : ((MultiJiraIssueRegEntryDef) def).getAppLinkName(), keys, fields);
                }
              }
            }
          }
        }
        catch (Throwable e) {
          ConfiLogger.logWarn("Could not preload Jira issues for smart multi-row field referencing form: " + formName + " on page = " + pageId + ". Skipped", e);
        }
      }
      if (entryDef instanceof InsightObjectRegEntryDef) {
        List<Integer> objectIds = new ArrayList<>();
        List<String> objectKeys = new ArrayList<>();
        for (RegEntry regEntry : entries) {
          String key = regEntry.getFieldValue(entryDef.getName());
          if (StringUtils.isNotBlank(key)) {
            if (InsightObject.isObjectId(key)) {
              objectIds.add(NumberUtils.createInteger(key));
            }
            else {
              objectKeys.add(key);
            }
          }
        }
        if (objectIds.isEmpty()) {
          if (!objectKeys.isEmpty()) {
          }
        }
      }
      if (entryDef instanceof MultiInsightObjectRegEntryDef) {
        List<Integer> objectIds = new ArrayList<>();
        List<String> objectKeys = new ArrayList<>();
        for (RegEntry regEntry : entries) {
          String storage = regEntry.getFieldValue(entryDef.getName());
          List<String> storedKeys = ((MultiInsightObjectRegEntryDef) entryDef).getAsLabels(storage);
          for (String key : storedKeys) {
            if (StringUtils.isNotBlank(key)) {
              if (InsightObject.isObjectId(key)) {
                objectIds.add(NumberUtils.createInteger(key));
              }
              else {
                objectKeys.add(key);
              }
            }
          }
        }
        if (objectIds.isEmpty()) {
          if (!objectKeys.isEmpty()) {
          }
        }
      }
    }
    ConfiLogger.log("Done pre-loading 'Jira issues metadata, Insight objects' in " + (System.currentTimeMillis() - start) + " ms");
  }

  private boolean hasManyRefsInSmartField(List<RegEntry> entries, RegEntryDef def) {
    if (entries != null && !entries.isEmpty() && def != null && def.isSmartDef()) {
      for (RegEntry entry : entries) {

      }
    }
    return false;
  }

  /**
   * Trims the configured limit fields. The default fields are added only when at least one limit
   * field exists, so an empty configuration is passed on as an empty set.
   */
  private Set<String> getLimitFields(JiraIssueLoadingDef def) {
    Set<String> fields = new LinkedHashSet<>();
    Set<String> limitFields = def.getLimitFields();
    for (String field : limitFields) {
      fields.add(field.trim());
    }
    if (!fields.isEmpty()) {
      JiraConnectionManager.addDefaultFields(fields);
    }
    return fields;
  }

  /**
   * True as soon as one entry is owned by the user; a null username gives false.
   */
  protected boolean hasRecord(List<RegEntry> entries, String username) {
    for (RegEntry entry : entries) {
      if (username != null && entry.isOwnedBy(username)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Renders an error into the error template and also stores it in the session under the context's
   * message scope. IllegalArgumentException is not logged. Storage failures show a raw-data
   * download link to users with super rights on the affected content and a generic message to
   * others. When the cause is an issue-tracker error that needs credentials, its authorization URI
   * is put into the context.
   */
  protected Streamable renderError(Map<String, Object> context, Throwable e, UserServiceContext userServiceContext) {
    if (!(e instanceof IllegalArgumentException)) {
      ConfiLogger.log("ConfiForms error, " + e.getMessage(), e);
    }
    String msg = e.getMessage();
    // The storage exception may be the error itself or its direct cause; deeper causes are not
    // inspected.
    if (e instanceof StorageException || e.getCause() instanceof StorageException) {
      StorageException se = e instanceof StorageException ? (StorageException) e : (StorageException) e.getCause();
      String formName = se.getFormName();
      ContentEntityObject ceo = se.getContentEntityObject();
      boolean withSuperRights = isWithSuperRights(ceo, formName, userServiceContext);
      if (withSuperRights) {
        msg += "<br/>" +
                "<a href=\"" + settingsManager.getGlobalSettings().getBaseUrl() + "/ajax/confiforms/rest/raw.action?pageId=" + ceo.getId() + "&fd=" + formName + ":" + ceo.getId() + "\">Download ConfiForms data in RAW format for investigation</a>" +
                "<br/>";
      }
      else {
        msg = "There was an error loading ConfiForms data, please retry or contact your system administrator if the problem persists (analyzing Confluence server logs should help to understand the problem)";
      }
    }
    if (e.getCause() instanceof JiraConnectionManager.JiraStorageException && ((JiraConnectionManager.JiraStorageException) e.getCause()).isCredentialsRequired()) {
      context.put("oAuthJIRAUrl", ((JiraConnectionManager.JiraStorageException) e.getCause()).getAuthURI());
    }
    if (StringUtils.isBlank(msg)) {
      msg = "Unexpected server-side error in ConfiForms. Please check the logs or enable ConfiForms (com.calnetor.confluence.plugins.confiforms) logging in debug mode to see the details in Confluence";
    }
    Object scope = context.get("confiFormsMessageScope");
    BaseAction.storeActionErrorsInSession(Arrays.asList(msg), scope == null ? "" : scope.toString());
    // The stack trace is appended after the message was stored in the session, so in debug mode
    // only the preview HTML carries it.
    if (ConfiLogger.isDebugEnabled()) {
      msg += "<p>" + GeneralUtils.getExceptionStackTrace(e) + "</p>";
    }
    context.put("errorInPreviewHtml", msg);
    return PerformanceTrackingVelocityRenderer.renderTemplate(ERROR_TEMPLATE, context);
  }

  /**
   * Keeps the declarations that are not class entries and ends each with a semicolon:
   * "color:red;class:big;margin:0" gives "color:red;margin:0;".
   */
  protected String onlyCSSStyles(String rawCSS) {
    if (StringUtils.isNotBlank(rawCSS)) {
      String[] rows = rawCSS.split(";");
      String classPrefix = "class:";
      StringBuilder sb = new StringBuilder();
      for (String row : rows) {
        if (row != null && !row.trim().startsWith(classPrefix)) {
          sb.append(row).append(";");
        }
      }
      return sb.toString();
    }
    return "";
  }

  /**
   * Collects the names from the class entries, separated by spaces: "class:a;color:red;class:b"
   * gives "a b".
   */
  protected String extractCSSClasses(String rawCSS) {
    if (StringUtils.isNotBlank(rawCSS)) {
      String[] rows = rawCSS.split(";");
      String classPrefix = "class:";
      StringBuilder sb = new StringBuilder();
      for (String row : rows) {
        if (row != null && row.trim().startsWith(classPrefix)) {
          sb.append(sb.length() > 0 ? " " : "").append(row.substring(classPrefix.length()).trim());
        }
      }
      return sb.toString();
    }
    return "";
  }

  /**
   * A request with no authenticated username counts as anonymous.
   */
  boolean isAnonymousUser() {
    return AuthenticatedUserThreadLocal.getUsername() == null;
  }


  /**
   * Instance shortcut that passes the injected services.
   */
  protected boolean isWithViewRights(ConfiFormsPage confiFormsPage, String formName, UserServiceContext userServiceContext) {
    return isWithViewRights(confiFormsPage, formName, permissionManager, userMacroLibraryManager, xhtmlUtils, userServiceContext, confiFormsSettingsManager);
  }

  /**
   * Variant that takes every service from the user service context.
   */
  public static boolean isWithViewRights(String formName, UserServiceContext userServiceContext, ContentEntityObject ceo){
    return isWithViewRights(formName, userServiceContext.getStorageManager().getPermissionManager(),
            userServiceContext.getUserMacroLibraryMacros(), userServiceContext.getXhtmlUtils(), userServiceContext, userServiceContext.getStorageManager().getConfiFormsSettingsManager(), ceo);
  }

  public static boolean isWithViewRights(ConfiFormsPage confiFormsPage, String formName, PermissionManager permissionManager,
	                                       UserMacroLibraryManager userMacroLibraryManager,
	                                       XhtmlContent xhtmlUtils, UserServiceContext userServiceContext,
										   ConfiFormsSettingsManager confiFormsSettingsManager) {
    ContentEntityObject ceo = confiFormsPage.getOriginalCEO();
    return isWithViewRights(formName, permissionManager, userMacroLibraryManager.getUserMacros(), xhtmlUtils, userServiceContext, confiFormsSettingsManager, ceo);
  }

  /**
   * The user needs VIEW on the content; otherwise the form's allowReads parameter can grant read
   * access. When allowReads is granted but the global setting disables it, an
   * IllegalArgumentException is thrown, which renderError shows without logging. An XhtmlException
   * while parsing the page body is ignored and leaves the result false.
   */
  public static boolean isWithViewRights(String formName, PermissionManager permissionManager,
                                         Map<String, UserMacroConfig> userMacroLibrary,
                                         XhtmlContent xhtmlUtils, UserServiceContext userServiceContext,
                                         ConfiFormsSettingsManager confiFormsSettingsManager, ContentEntityObject ceo) {
    boolean hasPermission = permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, ceo);
    try {
      if (!hasPermission) {
        DefaultConversionContext dcc = new DefaultConversionContext(ceo.toPageContext());
		List<MacroDefinition> macroDefinitions = MacroUtils.findMacroDefinitions("confiform", ceo.getBodyAsString(), xhtmlUtils, dcc, userMacroLibrary, userServiceContext);
        hasPermission = Boolean.parseBoolean(MacroUtils.getConfiFormParameter(macroDefinitions, formName, "allowReads"));
		  if (hasPermission && confiFormsSettingsManager.isAllowReadsDisabled()){
			  throw new IllegalArgumentException("You dont have permissions to access this page. You confluence administrator has disabled an option to bypass page permissions and allow data reads for users without page view permissions.");
		  }
      }
    }
    catch (XhtmlException e) {
      //ignore
    }
    return hasPermission;
  }

  protected boolean isWithSuperRights(ConfiFormsPage confiFormsPage, String formName, UserServiceContext userServiceContext) {
    return isWithSuperRights(confiFormsPage.getOriginalCEO(), formName, userServiceContext);
  }

  protected boolean isAdmin(ConfiFormsPage confiFormsPage, String formName, UserServiceContext userServiceContext) {
    return isAdmin(confiFormsPage.getOriginalCEO(), formName, userServiceContext);
  }

  /**
   * Administrative access as decided by MacroUtils, independent of any page.
   */
  boolean isSuperUser(){
    return MacroUtils.isHasAdministrativeAccess(permissionManager, userAccessor);
  }

  /**
   * Requires a page in a space; then either super rights on the form or ADMINISTER permission on
   * that space is enough.
   */
  boolean isSpaceAdmin(ConfiFormsPage confiFormsPage, String formName, UserServiceContext userServiceContext) {
    return confiFormsPage != null &&
            confiFormsPage.getOriginalCEO() != null
            &&
            confiFormsPage.getOriginalCEO() instanceof AbstractPage
            &&
            ((AbstractPage) confiFormsPage.getOriginalCEO()).getSpace() != null
            &&
            (isWithSuperRights(confiFormsPage, formName, userServiceContext) ||
                    permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(),
                            Permission.ADMINISTER, ((AbstractPage) confiFormsPage.getOriginalCEO()).getSpace()));
  }

  /**
   * EDIT on the content together with administrative access or a logged-in user is enough;
   * otherwise the form's own super-user settings are checked through MacroUtils.
   */
  protected boolean isWithSuperRights(ContentEntityObject ceo, String formName, UserServiceContext userServiceContext) {
    return  (permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.EDIT, ceo) &&
            MacroUtils.isHasAdministrativeAccess(permissionManager, userAccessor)
            || permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.EDIT, ceo) &&
            !isAnonymousUser())
            || MacroUtils.isWithSuperRights(ceo, formName, xhtmlUtils, new DefaultConversionContext(ceo.toPageContext()), userAccessor, AuthenticatedUserThreadLocal.getUsername(), userMacroLibraryManager.getUserMacros(), userServiceContext);
  }

  /**
   * Same page-level test as isWithSuperRights, but the fallback is the form-admin check instead of
   * the super-rights check.
   */
  protected boolean isAdmin(ContentEntityObject ceo, String formName, UserServiceContext userServiceContext) {
    return  (permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.EDIT, ceo) &&
            MacroUtils.isHasAdministrativeAccess(permissionManager, userAccessor)
            || permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.EDIT, ceo) &&
            !isAnonymousUser())
            || MacroUtils.isFormAdmin(ceo, formName, xhtmlUtils, new DefaultConversionContext(ceo.toPageContext()), userAccessor, AuthenticatedUserThreadLocal.getUsername(), userMacroLibraryManager.getUserMacros(), userServiceContext);
  }

  /**
   * For a custom layout, only definitions of fields that the layout body references count toward
   * the computed size; fields named in the body without a definition are skipped.
   */
  ConfiFormDimensions calculateFormDimensionsForCustomLayout(RegEntry entry, List<RegEntryDef> fieldDefs,
                                                             List<RegEntryViewer> fieldsToShow, String body,
                                                             ConversionContext conversionContext, UserServiceContext userServiceContext, BaseAction.FormMode formMode) throws XhtmlException {
    List<RegEntryDef> onlyAsked = new ArrayList<>();
    List<ConfiFormField> fields = MacroUtils.findFields(conversionContext, body, userServiceContext);
    for (ConfiFormField field : fields) {
      RegEntryDef def = RegEntryDef.findDefinition(fieldDefs, field.extractRootName());
      if (def != null) {
        onlyAsked.add(def);
      }
    }
    return BaseAction.calculateFormDimensions(entry, userAccessor, onlyAsked, fieldsToShow, false, true, formMode, userServiceContext);
  }


  ConfiFormDimensions calculateFormDimensions(RegEntry entry, List<RegEntryDef> fieldDefs, List<RegEntryViewer> fieldsToShow, boolean admin, BaseAction.FormMode formMode, UserServiceContext userServiceContext) {
    return BaseAction.calculateFormDimensions(entry, userAccessor, fieldDefs, fieldsToShow, admin, false, formMode, userServiceContext);
  }


  /**
   * Joins the names of normal fields with commas for export, skipping the other viewers.
   */
  protected String asExportFields(List<RegEntryViewer> fields) {
    StringBuilder sb = new StringBuilder();
    Iterator<RegEntryViewer> iterator = fields.iterator();
    while (iterator.hasNext()) {
      RegEntryViewer viewer = iterator.next();
      if (viewer.isNormalField()) {
        sb.append(viewer.getField().getName());
        if (iterator.hasNext()) {
          sb.append(",");
        }
      }
    }
    return sb.toString();
  }

  /**
   * Returns records per page, with 0 meaning no paging. Admin views ignore the site maximum. "NO
   * LIMIT" throws when the list is larger than the allowed maximum and limits are enforced, or
   * when a maximum is set. A missing value uses 500 unless a maximum below 500 is set and
   * exceeded. For example, a maximum of 100 with 300 entries rejects "200" and accepts "50".
   */
  protected int getPagerSize(String pagerParam, List<RegEntry> entries, String sourceType) {
    boolean isAdminView = "admin".equals(sourceType);
    int allowedMax = -1;
    final int defaultRecordsPerPage = 500;
    if (!isAdminView && confiFormsSettingsManager.hasMaxRecordsInView()) {
      allowedMax = NumberUtils.toInt(confiFormsSettingsManager.getMaxRecordsInView(), -1);
    }
    if ("NO LIMIT".equals(pagerParam)) {
      if (allowedMax < entries.size()) {
        if (confiFormsSettingsManager.isRecordsLimitsEnforced()) {
          throw new IllegalArgumentException("Your administrator has restricted the option to create ConfiForms views without limiting the number of records to show per page. Please configure the ConfiForms View macro to have pagination");
        }
        else {
          if (allowedMax > -1) {
            throw new IllegalArgumentException("Your administrator has restricted the number of records per page in a view macro to " + allowedMax + ". Please adjust the pagination parameter in the ConfiForms View macro accordingly");
          }
        }
      }
      return 0;
    }
    if (StringUtils.isEmpty(pagerParam)) {
      if (allowedMax > -1 && allowedMax < entries.size() && defaultRecordsPerPage > allowedMax) {
        throw new IllegalArgumentException("Your administrator has restricted the number of records per page in a view macro to " + allowedMax + ". Please adjust the pagination parameter in the ConfiForms View macro accordingly");
      }
      return defaultRecordsPerPage;
    }
    try {
      int recordsPerPage = Integer.parseInt(pagerParam);
      // Integer.MAX_VALUE bypasses the maximum check.
      if (recordsPerPage != Integer.MAX_VALUE && (allowedMax > -1 && allowedMax < entries.size() && recordsPerPage > allowedMax)) {
        throw new IllegalArgumentException("Your administrator has restricted the number of records per page in a view macro to " + allowedMax + ". Please adjust the pagination parameter in the ConfiForms View macro accordingly");
      }
      return recordsPerPage;
    }
    catch (Exception e) {
      if (e instanceof IllegalArgumentException) {
        throw (IllegalArgumentException) e;
      }
      else {
        if (allowedMax > -1) {
          return allowedMax;
        }
        else {
          return defaultRecordsPerPage;
        }
      }
    }
  }


  /**
   * Pages only when the page size is positive and smaller than the list. A cf_id request parameter
   * fixes the record to show. Otherwise a one-shot session attribute names a record, the page
   * containing it is located, and the attribute is removed so it is used once. The chosen id is
   * kept in the page-context params, the pager is created from the full list, and then apply trims
   * the entries to that page.
   */
  protected void handlePager(Map<String, String> params, Map<String, Object> context, List<RegEntry> entries, ConversionContext conversionContext) {
    if (supportsPager()) {
      long start = System.currentTimeMillis();
      @SuppressWarnings("unchecked")
      Map<Object, Object> pageParams = conversionContext.getPageContext().getParams();
      String sourceType = params.get("sourceType");
      int pagerSize = getPagerSize(params.get("pager"), entries, sourceType);
      if (pagerSize > 0 && pagerSize < entries.size()) {
        HttpServletRequest request = GeneralUtils.getRequest();
        if (request != null) {
          String cfId = request.getParameter("cf_id");
          if (StringUtils.isNotBlank(cfId)) {
            pageParams.put("pagerEntryId", cfId);
          }
          else {
            HttpSession session = request.getSession();
            if (session != null) {
              cfId = (String) session.getAttribute("__cf_active_id");
              if (StringUtils.isNotBlank(cfId)) {
                if (pagerSize < entries.size()) {
                  String firstEntryIdOnPageWith = ConfiFormsPager.findFirstEntryIdOnPageWith(cfId, entries, pagerSize);
                  if (StringUtils.isNotBlank(firstEntryIdOnPageWith)) {
                    pageParams.put("pagerEntryId", firstEntryIdOnPageWith);
                  }
                }
                session.removeAttribute("__cf_active_id");
              }
            }
          }
        }
        String entryId = (String) pageParams.get("pagerEntryId");
        // The pager is built before apply runs, so it sees the full list and the total count.
        context.put("pager", ConfiFormsPager.create(entries, entryId, pagerSize, shouldUseViewFilter(conversionContext), getAdditionCondition(conversionContext)));
        ConfiFormsPager.apply(entries, entryId, pagerSize);
        // The export filter lists only the ids on the current page, so export matches what is
        // shown.
        context.put("exportFilter", extractFilterByIds(entries));
        context.put("sortByFilter", params.get("sort"));
        context.put("limitFilter", params.get("limit"));
      }
      else {
        context.put("pager", ConfiFormsPager.NO_PAGER);
      }
      ConfiLogger.log("Pager details: " + context.get("pager"));
      // remoteSearch is set whenever paging is supported, even when no pager is needed.
      context.put("remoteSearch", true);
      ConfiLogger.log("Pager handled in " + (System.currentTimeMillis() - start) + " ms");
    }
  }

  private String getAdditionCondition(ConversionContext conversionContext) {
    if (conversionContext != null && conversionContext.getPageContext() != null){
      @SuppressWarnings("unchecked")
      Map<Object, Object> pageParams = conversionContext.getPageContext().getParams();
      Object additionalCondition = pageParams.get("additionalCondition");
      return additionalCondition == null ? null : additionalCondition.toString();
    }
    return null;
  }

  /**
   * Subclasses can return false to skip paging and the pager context keys entirely.
   */
  protected boolean supportsPager() {
    return true;
  }

  /**
   * Entries with ids 1 and 2 give "id:1 OR id:2"; a null or empty list gives "".
   */
  private String extractFilterByIds(List<RegEntry> entries) {
    if (entries != null && !entries.isEmpty()) {
      StringBuilder sb = new StringBuilder();
      for (RegEntry entry : entries) {
        if (sb.length() > 0) {
          sb.append(" OR ");
        }
        sb.append("id:").append(entry.getId());
      }
      return sb.toString();
    }
    return "";
  }

  /**
   * Returns a deferred stream, so no work happens until it is written. When written, it adds the
   * entries, hash, definitions and flags to the original page context (not a clone), so those
   * params remain for anything rendered later in that context. Then each field-CSS macro is
   * converted from storage to view. A failing macro is skipped, and an XhtmlException aborts
   * silently.
   */
  protected Streamable applyCSSRules(List<MacroDefinition> allMacroDefinitions, ConversionContext conversionContext, List<RegEntry> entries, String formHash, List<RegEntryDef> defs, boolean isTable, ConfiFormsPage formsPage) {
    return writer -> {
      try {
        List<MacroDefinition> cssStyles = MacroUtils.filterMacroDefinitions("confiform-field-css", allMacroDefinitions);
        PageContext pageContext = conversionContext.getPageContext();
        pageContext.addParam("entries", entries);
        pageContext.addParam("formHash", formHash);
        pageContext.addParam("entryDefs", defs);
        pageContext.addParam("isTable", isTable);
        pageContext.addParam("formsPage", formsPage);

        for (MacroDefinition macroDef : cssStyles) {
          try {
            writer.append(MacroUtils.convertStorageToView(xhtmlUtils, MacroUtils.toMacroXhtml(macroDef, xhtmlUtils, conversionContext), conversionContext));
          }
          catch (Exception e) {
            //ignore
          }
        }
      }
      catch (XhtmlException e) {
        //ignore
      }
    };
  }

  /**
   * Any failure, such as a context without an entity, gives 0.
   */
  protected long getPageIdFromContext(ConversionContext conversionContext) {
    try {
      return conversionContext.getEntity().getId();
    }
    catch (Exception e) {
      return 0;
    }
  }

  /**
   * The first control whose restrictions reference entry data returns false, leaving the decision
   * to per-record checks. A restricted control returns true. Order in the list therefore matters,
   * and an empty list gives false.
   */
  protected boolean hasNoAccess(List<MacroDefinition> editControlsMacroDefs) {
    for (MacroDefinition md : editControlsMacroDefs) {
      String restrictions = MacroUtils.getParameter(md, "restrictions");
      if (ValueFinder.hasEntryRef(restrictions)) {
        return false;
      }
      if (MacroUtils.isRestricted(restrictions, userAccessor, AuthenticatedUserThreadLocal.getUsername())) {
        return true;
      }
    }
    return false;
  }

  /**
   * The same content is used as both the original and the current page, with an empty form name.
   */
  protected UserServiceContext createUserServiceContext(ContentEntityObject contentEntityObject) {
    return createUserServiceContext(ConfiFormsPage.create(contentEntityObject, contentEntityObject, ""));
  }

  /**
   * Resolves the page by id; the resulting context is only as valid as the page that
   * getAbstractPage returns.
   */
  protected UserServiceContext createUserServiceContext(Long pageId) {
    AbstractPage abstractPage = pageManager.getAbstractPage(pageId);
    return createUserServiceContext(ConfiFormsPage.create(abstractPage, abstractPage, ""));
  }

  /**
   * Bundles the injected services with the page so that static helpers can work without this
   * instance.
   */
  protected UserServiceContext createUserServiceContext(ConfiFormsPage confiFormsPage) {
    return new UserServiceContext(confiFormsPage, pageManager, storageManager, xhtmlUtils, formatSettingsManager, jiraConnectionManager, localeManager, timeZoneManager, i18NBeanFactory,
            attachmentManager, userMacroLibraryManager);
  }

  /**
   * Returns the renderedFromContentId page parameter as text, or null when it or the page context
   * is missing.
   */
  static String getRenderedFromContentId(ConversionContext conversionContext) {
    if (conversionContext != null && conversionContext.getPageContext() != null) {
      @SuppressWarnings({"unchecked"})
      Map<Object, Object> pageParams = conversionContext.getPageContext().getParams();
      Object renderedFromContentId = pageParams.get("renderedFromContentId");
      return renderedFromContentId == null ? null : renderedFromContentId.toString();
    }
    return null;
  }

  /**
   * A numeric renderedFromContentId wins over the entity being rendered; any failure gives 0.
   */
  public static long getActionPageId(ConversionContext conversionContext) {
    try {
      String renderedFromContentId = getRenderedFromContentId(conversionContext);
      return (StringUtils.isNotBlank(renderedFromContentId) && GeneralUtils.isLongNumber(renderedFromContentId)) ? GeneralUtils.toLong(renderedFromContentId) : conversionContext.getPageContext().getEntity().getId();
    }
    catch (Exception e) {
      return 0;
    }
  }

  /**
   * Without an entity a new empty Page is returned, so callers get an object rather than null.
   */
  public ContentEntityObject getCurrentPage(ConversionContext conversionContext) {
    return conversionContext.getEntity() == null ? new Page() : conversionContext.getEntity();
  }

  /**
   * Swaps every occurrence of the placeholder id in a template rendered for the dummy entry with
   * this entry's id.
   */
  String renderTemplateFor(String renderedControlTemplate, RegEntry entry) {
    return StringUtils.replace(renderedControlTemplate, "REGENTRY_ID_IN_TEMPLATE_TO_REPLACE", entry.getId());
  }

  /**
   * Renders one control macro for an entry in a cloned context, so the params added here stay out
   * of the shared page context. A dummy entry without explicit dimensions gets placeholder
   * dimensions, which applyDimensionsOnTemplate later replaces per entry; real entries get the
   * macro's dimensions or computed ones.
   */
  String prepareControlTemplate(RegEntry entry, ConversionContext conversionContext, ConfiFormsPage confiFormsPage, List<RegEntryDef> fieldDefs, List<RegEntryViewer> fieldsToShow, boolean isAdmin, String formName, String hash, String bodyHash, String paramsHash, Map<String, Object> context, ContentEntityObject currentPage, boolean readonlyAfterRegistration, MacroDefinition controlDef, BaseAction.FormMode formMode, String sourceType, UserServiceContext userServiceContext) throws Exception {
    ConversionContext dcc = cloneConversionContext(conversionContext);
    PageContext pageContext = dcc.getPageContext();
    pageContext.addParam("entry", entry);
    ConfiFormDimensions dimensions = MacroUtils.findFormDimensions(controlDef);
    if (!dimensions.isSet() && "REGENTRY_ID_IN_TEMPLATE_TO_REPLACE".equals(entry.getId())) {
      DummyConfiFormDimensions formDimensions = new DummyConfiFormDimensions();
      context.put("formDimensions", formDimensions);
      pageContext.addParam("formDimensions", formDimensions);
    }
    else {
      ConfiFormDimensions formDimensions = dimensions.isSet() ? dimensions : calculateFormDimensions(entry, fieldDefs, fieldsToShow, isAdmin, formMode, userServiceContext);
      pageContext.addParam("formDimensions", formDimensions);
      context.put("formDimensions", formDimensions);
    }
    pageContext.addParam("formName", formName);
    pageContext.addParam("hash", hash);
    pageContext.addParam("bodyHash", bodyHash);
    pageContext.addParam("storagePageId", confiFormsPage.getOriginalCEO().getId());
    pageContext.addParam("actionPageId", currentPage.getId());
    pageContext.addParam("admin", isAdmin);
    pageContext.addParam("fieldDefs", context.get("fieldDefs"));
    pageContext.addParam("fsm", new ConfiFormFieldValuesFormatter(formatSettingsManager, localeManager));
    pageContext.addParam("saveButtonLabel", context.get("saveButtonLabel"));
    pageContext.addParam("closeButtonLabel", context.get("closeButtonLabel"));
    pageContext.addParam("printButtonLabel", context.get("printButtonLabel"));
    pageContext.addParam("buttonLabel", MacroUtils.getParameter(controlDef, "buttonLabel"));
    pageContext.addParam("fieldName", MacroUtils.getParameter(controlDef, "fieldName"));
    pageContext.addParam("readonlyAfterRegistration", readonlyAfterRegistration);
    pageContext.addParam("printEnabled", context.get("printEnabled"));
    pageContext.addParam("sourceType", sourceType);
    pageContext.addParam("confiFormsMessageScope", BaseAction.createScope(formName, paramsHash));
    pageContext.addParam("paramsHash", paramsHash);
    // The macro id comes from the original context's macroDefinition property.
    pageContext.addParam("macroIdHash", MacroUtils.getMacroId((MacroDefinition) conversionContext.getProperty("macroDefinition")));
    return MacroUtils.convertStorageToView(xhtmlUtils, MacroUtils.toMacroXhtml(controlDef, xhtmlUtils, dcc), dcc);
  }

  /**
   * The placeholder id lets one rendered template serve many entries through string replacement,
   * and owning it by the current user renders the owner-dependent parts as for that user.
   */
  RegEntry createDummyEntry() {
    RegEntry regEntry = new RegEntry();
    regEntry.setId("REGENTRY_ID_IN_TEMPLATE_TO_REPLACE");
    regEntry.setOwnedBy(AuthenticatedUserThreadLocal.getUsername());
    return regEntry;
  }

  public static ConversionContext cloneConversionContext(ConversionContext conversionContext) {
    return cloneConversionContext(conversionContext, null);
  }

  /**
   * Builds a new page context on the given entity or the original one, carries over output type,
   * device type, base URL and attachment path, copies all page params into a new map, and copies
   * four conversion properties when present. The copied param values are the same objects, so
   * mutating them affects both contexts.
   */
  public static ConversionContext cloneConversionContext(ConversionContext conversionContext, ContentEntityObject contentEntityObject) {
    PageContext renderContext = new PageContext(contentEntityObject == null ? conversionContext.getEntity() : contentEntityObject);
    renderContext.setOutputDeviceType(conversionContext.getOutputDeviceType());
    renderContext.setOutputType(conversionContext.getOutputType());
    renderContext.setBaseUrl(conversionContext.getPageContext().getBaseUrl());
    renderContext.setAttachmentsPath(conversionContext.getPageContext().getAttachmentsPath());
    DefaultConversionContext clonedConversionContext = new DefaultConversionContext(renderContext);
    clonedConversionContext.getPageContext().getParams().putAll(conversionContext.getPageContext().getParams());
    setConversionContextProperty(clonedConversionContext, conversionContext, "macroName");
    setConversionContextProperty(clonedConversionContext, conversionContext, "macroMetadata");
    setConversionContextProperty(clonedConversionContext, conversionContext, "output-device-type");
    setConversionContextProperty(clonedConversionContext, conversionContext, "macroDefinition");
    return clonedConversionContext;
  }

  private static void setConversionContextProperty(ConversionContext clonedConversionContext, ConversionContext conversionContext, String propertyName) {
    Object property = conversionContext.getProperty(propertyName);
    if (property != null) {
      clonedConversionContext.setProperty(propertyName, property);
    }
  }

  /**
   * Entry point for the legacy renderer: the render context is wrapped in a
   * DefaultConversionContext, and MacroExecutionException is converted into MacroException.
   */
  @RequiresFormat(Format.Storage)
  @SuppressWarnings("unchecked")
  public String execute(Map params, String body, RenderContext renderContext) throws MacroException {
    try {
      return execute(params, body, new DefaultConversionContext(renderContext));
    }
    catch (MacroExecutionException e) {
      throw new MacroException(e);
    }
  }

  /**
   * Any body type other than NONE counts as having a body.
   */
  public boolean hasBody() {
    return !Macro.BodyType.NONE.equals(getBodyType());
  }

  /**
   * Inline output renders the body inline; all other output types use full rendering.
   */
  public RenderMode getBodyRenderMode() {
    return Macro.OutputType.INLINE.equals(getOutputType()) ?
            RenderMode.INLINE : RenderMode.ALL;
  }

  public boolean isInline() {
    return RenderMode.INLINE.equals(getBodyRenderMode());
  }

  @SuppressWarnings("unused")
  public boolean suppressSurroundingTagDuringWysiwygRendering() {
    return true;
  }

  /**
   * Fills the holder with one rendered control per entry id. The control is first rendered once
   * for the dummy entry. With optimization, every entry reuses that template through id and
   * dimension substitution. Otherwise, edit controls for entries the user may not edit, or that
   * match hideIfMatches, become empty placeholders; editable ones reuse the template when the
   * control allows it or are rendered individually, and view controls are always rendered
   * individually.
   */
  protected void prepareAndRenderControl(Map<String, Object> context, ConversionContext conversionContext, ContentEntityObject currentPage, String formName, ConfiFormsPage confiFormsPage, boolean isAdmin, boolean isEdit, String hash, String bodyHash, Boolean readonlyAfterRegistration, List<RegEntryDef> fieldDefs, List<RegEntryViewer> fieldsToShow, List<RegEntry> filteredEntries, ConfiFormsEntryControlsHolder holder, MacroDefinition dataControlDef, String paramsHash, boolean canOptimize, UserServiceContext userServiceContext, String sourceType) throws Exception {
    ConfiLogger.log("Preparing view/edit control: " + dataControlDef + " with optimization flag set to: " + canOptimize);
    ConfiFormDimensions dimensions = MacroUtils.findFormDimensions(dataControlDef);
    String renderedEditControlTemplate = prepareControlTemplate(createDummyEntry(), conversionContext, confiFormsPage, fieldDefs, fieldsToShow, isAdmin, formName, hash, bodyHash, paramsHash, context, currentPage, readonlyAfterRegistration, dataControlDef, isEdit ? BaseAction.FormMode.EDIT : BaseAction.FormMode.VIEW, sourceType, userServiceContext);
    if (canOptimize) {
      for (RegEntry entry : filteredEntries) {
        String templateFor = renderTemplateFor(renderedEditControlTemplate, entry);
        // Only when the macro sets no dimensions are the placeholder dimensions replaced with
        // values computed for this entry.
        if (!dimensions.isSet()) {
          templateFor = applyDimensionsOnTemplate(templateFor, calculateFormDimensions(entry, fieldDefs, fieldsToShow, isAdmin, isEdit ? BaseAction.FormMode.EDIT : BaseAction.FormMode.VIEW, userServiceContext));
        }
        holder.add(entry.getId(), templateFor);
      }
    }
    else {
      String hideIfMatches = MacroUtils.getParameter(dataControlDef, "hideIfMatches");
      boolean reverse = Boolean.parseBoolean(MacroUtils.getParameter(dataControlDef, "reverse"));
      boolean canOptimizeEditControls = isEdit && ConfiFormTableViewMacro.canOptimizeEdit(dataControlDef);
      for (RegEntry entry : filteredEntries) {
        // The condition is resolved against each entry before matching. An entry is hidden when
        // the match result differs from reverse: with reverse false a match hides it, and with
        // reverse true a non-match hides it.
        if (isEdit && StringUtils.isNotBlank(hideIfMatches) && new FilterMatcher(fieldDefs, userServiceContext).matches(entry, ValueFinder.applyContextDataVars(hideIfMatches, entry, AuthenticatedUserThreadLocal.get(), fieldDefs, false, true, userServiceContext, true)) != reverse) {
          holder.add(entry.getId(), "<div id=\"cf_entry_edit_controls_" + entry.getId() + "\" style=\"display: block;white-space: nowrap;\"></div>");
          continue;
        }
        if (isEdit) {
          // Editing is allowed for admins and for the record's owner only.
          boolean isEditAllowed = isAdmin || entry.isOwnedBy(AuthenticatedUserThreadLocal.getUsername());
          if (isEditAllowed) {
            if (canOptimizeEditControls) {
              String templateFor = renderTemplateFor(renderedEditControlTemplate, entry);
              if (!dimensions.isSet()) {
                templateFor = applyDimensionsOnTemplate(templateFor, calculateFormDimensions(entry, fieldDefs, fieldsToShow, isAdmin, BaseAction.FormMode.EDIT, userServiceContext));
              }
              holder.add(entry.getId(), templateFor);
            }
            else {
              holder.add(entry.getId(), prepareControlTemplate(entry, conversionContext, confiFormsPage, fieldDefs, fieldsToShow, isAdmin, formName, hash, bodyHash, paramsHash, context, currentPage, readonlyAfterRegistration, dataControlDef, BaseAction.FormMode.EDIT, sourceType, userServiceContext));
            }
          }
          else {
            holder.add(entry.getId(), "<div id=\"cf_entry_edit_controls_" + entry.getId() + "\" style=\"display: block;white-space: nowrap;\"></div>");
          }
        }
        else {
          holder.add(entry.getId(), prepareControlTemplate(entry, conversionContext, confiFormsPage, fieldDefs, fieldsToShow, isAdmin, formName, hash, bodyHash, paramsHash, context, currentPage, readonlyAfterRegistration, dataControlDef, BaseAction.FormMode.VIEW, sourceType, userServiceContext));
        }
      }
    }
    ConfiLogger.log("Finished preparing view/edit controls for records count = " + filteredEntries.size());
  }

  /**
   * Height replaces CF_DUMMY_XX and width replaces CF_DUMMY_YY; the strings must match what
   * DummyConfiFormDimensions returns.
   */
  private String applyDimensionsOnTemplate(String templateFor, ConfiFormDimensions confiFormDimensions) {
    templateFor = StringUtils.replace(templateFor, "CF_DUMMY_XX", String.valueOf(confiFormDimensions.getFormHeight()));
    templateFor = StringUtils.replace(templateFor, "CF_DUMMY_YY", String.valueOf(confiFormDimensions.getFormWidth()));
    return templateFor;
  }

  /**
   * The signature of filterId, or "" when no filterId is set, so views without one share the empty
   * hash.
   */
  String createFilterHash(Map<String, String> params) {
    if (params != null) {
      String filterId = params.get("filterId");
      if (StringUtils.isNotBlank(filterId)) {
        return MacroUtils.signature(filterId);
      }
    }
    return "";
  }

  /**
   * Rejects edit mode on forms that MacroUtils identifies as audit logs.
   */
  void verifyAuditFormAndEditMode(String formName, boolean editMode) {
    if (editMode) {
      if (MacroUtils.isAuditLogForm(formName)) {
        throw new IllegalArgumentException("You cannot have edit mode enabled for audit log forms");
      }
    }
  }

  /**
   * Presets are resolved against the entry passed through the page context (which may be missing)
   * and then base64 encoded. When they are blank, the blank value itself is stored under
   * inlinePresetsEncoded.
   */
  void applyInlineAddParams(UserServiceContext userServiceContext, String inlineAddPresets, ConversionContext conversionContext, Map<String, Object> context, List<RegEntryDef> fieldDefs) throws XhtmlException {
    if (StringUtils.isNotBlank(inlineAddPresets)) {
      @SuppressWarnings("unchecked")
      Map<Object, Object> pageParams = conversionContext.getPageContext().getParams();
      RegEntry passedFromContextEntry = (RegEntry) pageParams.get("entry");
      inlineAddPresets = ValueFinder.applyContextDataVars(inlineAddPresets, passedFromContextEntry, AuthenticatedUserThreadLocal.get(),
              fieldDefs,
              false, true, userServiceContext);
      inlineAddPresets = MacroUtils.base64Encode(inlineAddPresets);
    }
    context.put("inlinePresetsEncoded", inlineAddPresets);
  }

  /**
   * When both cf_mode and cf_id are given, the template opens the viewer for that id; it is
   * read-only unless the mode is "Editable" in any letter case. The viewer cookie is sent whenever
   * a request exists.
   */
  protected void handleViewer(Map<String, Object> context) {
    HttpServletRequest request = GeneralUtils.getRequest();
    if (request != null) {
      String cfId = request.getParameter("cf_id");
      String forceMode = request.getParameter("cf_mode");
      if (StringUtils.isNotBlank(forceMode) && StringUtils.isNotBlank(cfId)) {
        context.put("executeViewForId", cfId);
        context.put("readOnlyViewer", !"Editable".equalsIgnoreCase(forceMode));
      }
      BaseAction.sendCookie(request, AppActionContext.getResponse(), "cf_entryViewerJS");
    }
  }

  /**
   * A macroIdHash already in the page params wins over the id derived from the macroDefinition
   * property, so nested renders keep the outer macro's id.
   */
  static void setMacroIdToContext(ConversionContext conversionContext, Map<String, Object> context) {
    @SuppressWarnings("unchecked")
    Map<Object, Object> pageParams = conversionContext.getPageContext().getParams();
    if (pageParams.get("macroIdHash") == null) {
      context.put("macroIdHash", MacroUtils.getMacroId((MacroDefinition) conversionContext.getProperty("macroDefinition")));
    }
    else {
      context.put("macroIdHash", pageParams.get("macroIdHash"));
    }
  }

  public static class DummyConfiFormDimensions {
    @SuppressWarnings("unused")
    public String getFormHeight() {
      return "CF_DUMMY_XX";
    }

    @SuppressWarnings("unused")
    public String getFormWidth() {
      return "CF_DUMMY_YY";
    }
  }
}
