package com.calnetor.confluence.plugins.confiforms.util;

import com.atlassian.config.util.BootstrapUtils;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.Streamable;
import com.atlassian.confluence.content.render.xhtml.Streamables;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.content.render.xhtml.definition.PlainTextMacroBody;
import com.atlassian.confluence.content.render.xhtml.definition.RichTextMacroBody;
import com.atlassian.confluence.content.render.xhtml.storage.macro.MacroId;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.core.TimeZone;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.macro.browser.beans.MacroParameter;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.templates.variables.StringVariable;
import com.atlassian.confluence.renderer.UserMacroConfig;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionHelper;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionHandler;
import com.atlassian.confluence.xhtml.api.MacroDefinitionReplacer;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.ctc.wstx.exc.WstxLazyException;
import com.calnetor.confluence.plugins.confiforms.AbstractConfiFormMacro;
import com.calnetor.confluence.plugins.confiforms.ConfiFormFieldDefinitionMacro;
import com.calnetor.confluence.plugins.confiforms.ConfiFormMacro;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsLiveViewMacro;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.action.BaseAction;
import com.calnetor.confluence.plugins.confiforms.model.ConfiFormField;
import com.calnetor.confluence.plugins.confiforms.model.ConfiFormsEntryControlsHolder;
import com.calnetor.confluence.plugins.confiforms.model.FieldDefsThreadLocalCache;
import com.calnetor.confluence.plugins.confiforms.model.IFTTTRule;
import com.calnetor.confluence.plugins.confiforms.model.IncludePageTrackingThreadLocal;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.RegEntryViewer;
import com.calnetor.confluence.plugins.confiforms.model.types.AutoRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.CommentRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.ConfiFormFieldRules;
import com.calnetor.confluence.plugins.confiforms.model.types.ControlsHolderRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.DateTimeIntervalRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.NumericRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.PageRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.Select2RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.TextRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.TimestampTextRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.UserRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.ValueFinder;
import com.calnetor.confluence.plugins.confiforms.service.db.cache.CachedEntry;
import com.calnetor.confluence.plugins.confiforms.service.db.cache.ConfiLocalCache;

import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.htmlparser.nodes.TagNode;
import org.htmlparser.tags.TableColumn;
import org.htmlparser.tags.TableRow;
import org.htmlparser.util.ParserException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

/**
 * Utility methods for macro and macro input processing.
 */
public class MacroUtils {
    public static final String REGFORM_FORM_NAME_PARAM = "formName";
    public static final String REGFORM_PAGETITLE_PARAM = "pageTitle";
    public static final String REGFORM_FIELD_NAME_PARAM = "fieldName";
    public static final String REGFORM_FIELD_HIDE_IF_EMPTY_PARAM = "hideIfEmpty";
    public static final String REGFORM_FIELD_CSS_PARAM = "css";
    public static final String REGFORM_FIELD_LABEL_PARAM = "overrideLabel";
    public static final String REGFORM_FIELD_FORMAT_PARAM = "overrideFormat";
    public static final String REGFORM_FIELD_DEFAULT_VALUE_PARAM = "messageToShowWhenEmpty";
    public static final String REGFORM_FIELD_FILTER_PARAM = "filter";
    public static final String REGFORM_FIELD_RESTRICTIONS_PARAM = "restrictions";
    public static final String REGFORM_FIELD_FORCE_DISABLE_EDIT_PARAM = "disableInlineEdit";
    public static final String REGFORM_FIELD_HIDE_IFMATCHES_PARAM = "hideIfMatches";
    public static final String REGFORM_FIELD_REVERSE_PARAM = "reverse";
    public static final String REGFORM_FIELD_WITHTOOLTIP_PARAM = "withTooltip";

    public static final String CONFI_USER_MACRO_NO_RENDER = "confi-user-macro-no-render";
    public static final String FREE_TEXT_SEARCH_FIELD = "_fts_";

    /**
     * Sets the controls holder on the controls field definitions.
     *
     * @param fields                 field definitions found on the page
     * @param entryControlsHolder    controls holder
     * @param includeEditFieldsOnly  if true then the holder is set on the edit controls, otherwise on the other controls
     */
    public static void addControlsHolder(List<RegEntryViewer> fields, ConfiFormsEntryControlsHolder entryControlsHolder, boolean includeEditFieldsOnly) {
        for(RegEntryViewer regEntryViewer : fields) {
            RegEntryDef def = regEntryViewer.getDef();
            // The holder is set only on controls whose edit flag equals the argument, so two calls
            // are needed to cover both kinds.
            if (def instanceof ControlsHolderRegEntryDef && ((ControlsHolderRegEntryDef) def).isEditControl() == includeEditFieldsOnly) {
                ((ControlsHolderRegEntryDef) def).setHolder(entryControlsHolder);
            }
        }
    }

    /**
     * Finds fields by processing the HTML body produced by Conluence.
     * @param conversionContext  Confluence conversion context
     * @param body               HTML body to process
     * @param userServiceContext user service context
     * @return                   found fields
     * @throws XhtmlException    is thrown in case of a problem with parsing
     */
    public static List<ConfiFormField> findFields(ConversionContext conversionContext, String body, UserServiceContext userServiceContext) throws
            XhtmlException {
        return findFields(conversionContext, body, userServiceContext, false, false, false);
    }

    /**
     * Finds fields by processing the source body.
     * @param conversionContext  Confluence conversion context
     * @param body               HTML body
     * @param userServiceContext user service context
     * @param withControls       if true then controls fields will be found as well
     * @return                   fields
     * @throws XhtmlException    if exception occurs
     */
    public static List<ConfiFormField> findFields(ConversionContext conversionContext, String body, UserServiceContext userServiceContext, boolean withControls) throws
            XhtmlException {
        return findFields(conversionContext, body, userServiceContext, withControls, false, false);
    }

    /**
     * Finds fields by processing the source body.
     * @param conversionContext  Confluence conversion context
     * @param body               HTML body
     * @param userServiceContext user service context
     * @param withControls       if true then controls fields will be found as well
     * @param excludingViewMacros if true then view macros will be excluded
     * @return                   fields
     * @throws XhtmlException    if exception occurs
     */
    public static List<ConfiFormField> findFields(ConversionContext conversionContext, String body,
                                                  UserServiceContext userServiceContext, boolean withControls, boolean excludingViewMacros) throws
            XhtmlException {
        return findFields(conversionContext, body, userServiceContext, withControls, excludingViewMacros, false);
    }

    /**
     * Finds fields by processing the source body.
     * @param conversionContext  Confluence conversion context
     * @param body               HTML body
     * @param userServiceContext user service context
     * @param withControls       if true then controls fields will be found as well
     * @param excludingViewMacros if true then view macros will be excluded
     * @param raiseException     if true then parsing problems are rethrown
     * @return                   fields
     * @throws XhtmlException    if exception occurs
     */
    public static List<ConfiFormField> findFields(ConversionContext conversionContext, String body,
                                                  UserServiceContext userServiceContext, boolean withControls, boolean excludingViewMacros,
                                                  boolean raiseException) throws
            XhtmlException {
        // A parse failure gives an empty field list unless raiseException is set. Woodstox lazy
        // exceptions are turned into XhtmlException when rethrown.
        List<MacroDefinition> macroDefinitions = new ArrayList<MacroDefinition>();
        try {
            macroDefinitions.addAll(findMacroDefinitions(
                    withControls ? null : "confiform-field",
                    body,
                    userServiceContext.getXhtmlUtils(),
                    conversionContext,
                    userServiceContext.getUserMacroLibraryMacros(),
                    excludingViewMacros ? new String[]{
                            "confiform-ifttt",
                            "confiform-table-merger",
                            "confiform-table",
                            "confiform-card",
                            "confiform-calendar",
                            "confiform-tablegrid",
                            "confiform-list",
                            "confiform-cleanview",
                            "confiform-entry-register",
                            "confiform-entry-filter"
                    } : new String[]{
                            "confiform-ifttt",
                            "confiform-entry-edit",
                            "confiform-entry-viewer"
                    },
                    userServiceContext));
        } catch (XhtmlException e) {
            if (raiseException) {
                throw e;
            }
        } catch (WstxLazyException e) {
            if (raiseException) {
                throw new XhtmlException(e);
            }
        }

        List<ConfiFormField> fields = new ArrayList<ConfiFormField>();
        for (MacroDefinition definition : macroDefinitions) {
            String css = definition.getParameters().get(REGFORM_FIELD_CSS_PARAM);
            if ("confiform-field".equals(definition.getName())) {
                ConfiFormField field = new ConfiFormField(definition.getParameters().get(REGFORM_FIELD_NAME_PARAM),
                        css,
                        definition.getParameters().get(REGFORM_FIELD_LABEL_PARAM),
                        Boolean.parseBoolean(definition.getParameters().get(REGFORM_FIELD_HIDE_IF_EMPTY_PARAM)),
                        null,
                        definition.getParameters().get(REGFORM_FIELD_FORMAT_PARAM),
                        definition.getParameters().get(REGFORM_FIELD_FILTER_PARAM),
                        definition.getParameters().get(REGFORM_FIELD_DEFAULT_VALUE_PARAM),
                        definition.getParameters().get(REGFORM_FIELD_RESTRICTIONS_PARAM),
                        definition.getParameters().get(REGFORM_FIELD_HIDE_IFMATCHES_PARAM),
                        Boolean.parseBoolean(definition.getParameters().get(REGFORM_FIELD_REVERSE_PARAM)),
                        Boolean.parseBoolean(definition.getParameters().get(REGFORM_FIELD_WITHTOOLTIP_PARAM)));
                field.setEditDisabled(Boolean.parseBoolean(definition.getParameters().get(REGFORM_FIELD_FORCE_DISABLE_EDIT_PARAM)));
                fields.add(field);
            }
            if (withControls) {
                if ("confiform-entry-viewer".equals(definition.getName())) {
                    fields.add(ConfiFormField.createEntryControl(
                            false,
                            css,
                            getParameter(definition, "buttonLabel"),
                            getParameter(definition, "restrictions"),
                            getParameter(definition, "hideIfMatches"), Boolean.parseBoolean(getParameter(definition, "reverse")), true));
                }

                // The compact-mode CSS default is set before the edit-control branch and applies
                // to it. Viewer controls above take the CSS as it was.
                if (Boolean.parseBoolean(getParameter(definition, "compactMode")) && StringUtils.isBlank(css)) {
                    css = "width:60px;text-align:center;";
                }

                if ("confiform-entry-edit".equals(definition.getName())) {
                    // A missing or blank showBoth counts as true. Only an explicit non-true value
                    // turns it off.
                    boolean showBoth = StringUtils.isBlank(getParameter(definition, "showBoth")) ||
                            Boolean.parseBoolean(getParameter(definition, "showBoth"));

                    fields.add(ConfiFormField.createEntryControl(
                            true,
                            css,
                            getParameter(definition, "editButtonLabel"),
                            getParameter(definition, "restrictions"),
                            getParameter(definition, "hideIfMatches"), Boolean.parseBoolean(getParameter(definition, "reverse")),
                            Boolean.parseBoolean(getParameter(definition, "compactMode")) || !showBoth));
                }
            }
        }
        return fields;
    }

    /**
     * Checks if there are any view or edit control fields on page.
     * @param fieldNames field names
     * @return           true if there are any
     */
    public static boolean hasEditOrViewerFields(List<ConfiFormField> fieldNames) {
        for (ConfiFormField field : fieldNames) {
            if (field.isEntryControl()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns HTML for on the page auto aligning.
     * @param formNameHash auto aligning HTML for a form name hash
     * @return html
     */
    public static String getAutoAligningScript(String formNameHash) {
        return "<style type=\"text/css\">\n" +
                " form." + "cf-" + formNameHash + " span[class^='i_holdingrow_'] > label {\n" +
                "     width:250px; max-width:250px; display: inline-block; vertical-align: top;\n" +
                "  }  \n\n" +
                " form." + "cf-" + formNameHash + " div[class^='i_holdingrow_'] > label {\n" +
                "     width:250px; max-width:250px; display: inline-block; vertical-align: top;\n" +
                "  }  \n" +
                "</style>";
    }

    /**
     * Returns HTML for edit controls.
     * @param context Velocity context
     * @return        HTML for edit controls
     */
    public static String renderEditControlsHtml(Map<String, Object> context) {
        return "<div id=\"i_confiform_registration_panel_" + context.get("formNameHash") + "\"" +
                " style=\"display: none; mso-hide:all;\"" +
                ">" +
                "</div>";
    }

    /**
     * Returns JavaScript HTML for edit controls.
     * @param context              Velocity context
     * @param conversionContext    Confluence conversion context
     * @return                     HTML for edit controls
     */
    public static String renderEditControlsJsHtml(Map<String, Object> context, ConversionContext conversionContext) {
        // Scripts are left out for outputs that do not render them, and an empty string is
        // returned.
        if (GeneralUtils.shouldRenderScripts(conversionContext)) {
            return "<script type=\"text/javascript\">\n" +
                    PerformanceTrackingVelocityRenderer.getRenderedTemplate(ConfiFormMacro.class.getPackage().getName().replaceAll("\\.", "/") + "/templates/render-edit-fields.vm", context) +
                    "</script>\n" +
                    "<script type=\"text/javascript\">\n" +
                    PerformanceTrackingVelocityRenderer.getRenderedTemplate(ConfiFormMacro.class.getPackage().getName().replaceAll("\\.", "/") + "/templates/render-edit-dialog.vm", context) +
                    "</script>\n";
        }
        return "";
    }

    /**
     * Checks if there are any rules defined.
     * @param fieldRules field rules to process
     * @return           true if there are.
     */
    public static boolean hasShowHideAndFilterRules(List<ConfiFormFieldRules> fieldRules) {
        // A null or empty list has no rules.
        if (fieldRules != null && !fieldRules.isEmpty()) {
            for (ConfiFormFieldRules rules : fieldRules) {
                if (rules.isShowField() || rules.isHideField() || rules.isApplyFilterOnField() || rules.isSetFieldReadOnly()
                        || rules.isShowContainer() || rules.isHideContainer() || rules.isSetSubmitButtonLabelRule()
                        || rules.isSetFormTitleRule() || rules.isRunCustomJavascript()) {
                    return true;
                }
            }
        } else {
            return false;
        }
        return false;
    }

    /**
     * Fixes the page title for use.
     * @param pageTitle          original page title
     * @param conversionContext  Confluence conversion context
     * @return                   updated page title
     */
    public static String fixPageTitle(String pageTitle, ConversionContext conversionContext) {
        // The title is changed only when an entity is present. "@parent" resolves only for pages
        // that have a parent; otherwise the text stays "@parent".
        if (conversionContext != null && conversionContext.getEntity() != null) {
            if (StringUtils.isBlank(pageTitle)) {
                pageTitle = conversionContext.getEntity().getTitle();
            } else if ("@self".equals(pageTitle.trim())) {
                pageTitle = conversionContext.getEntity().getTitle();
            } else if ("@parent".equals(pageTitle.trim()) && conversionContext.getEntity() instanceof Page) {
                Page page = (Page) conversionContext.getEntity();
                if (page.getParent() != null) {
                    pageTitle = page.getParent().getTitle();
                }
            }
        }
        return pageTitle;
    }

    /**
     * Create a hash for a macro body.
     * Includes all parameters and any included fields.
     *
     * @param formName           Form name
     * @param params             Parameters of the macro
     * @param macroName          Confluence Macro Name (e.g. 'confiform')
     * @param body               Body
     * @param xhtmlUtils         Util class
     * @param conversionContext  Confluence conversion context
     * @param userMacroLibrary   User macro library
     * @param userServiceContext User service context
     * @return                   Hash
     * @throws XhtmlException    if exception occurs
     */
    public static String createMacroBodyHash(String formName, Map<String, String> params, String macroName,
                                             String body, XhtmlContent xhtmlUtils, ConversionContext conversionContext,
                                             Map<String, UserMacroConfig> userMacroLibrary, UserServiceContext userServiceContext) throws XhtmlException {
        long start = System.currentTimeMillis();
        try {
            StringBuilder sb = new StringBuilder();
            // The map is copied so that the page-title rewrite below never changes the caller's
            // parameter map.
            Map<String, String> paramsCopy = new LinkedHashMap<String, String>(params);
            // using the parameters from the original storage format, when it is available
            try {
                // When the page context carries the original storage format, the parameters are
                // taken from the matching macro there. This makes the hash follow what the user
                // saved rather than the parameters seen at render time. Any failure here is
                // ignored, and the call-time parameters are used.
                String originalStorageFormat = (String) conversionContext.getPageContext().getParam("cf_original_storage");
                if (StringUtils.isNotBlank(originalStorageFormat)) {
                    List<MacroDefinition> macroDefinitions = MacroUtils.findMacroDefinitions(macroName, originalStorageFormat,
                            xhtmlUtils, conversionContext, userMacroLibrary, userServiceContext);
                    // A single definition is used without checking its form name. With several,
                    // the last one whose formName matches wins. If none match, the call-time
                    // parameters stay.
                    if (macroDefinitions.size() == 1) {
                        paramsCopy = macroDefinitions.iterator().next().getParameters();
                    } else {
                        for(MacroDefinition definition : macroDefinitions) {
                            if (formName.equals(definition.getParameter("formName"))) {
                                paramsCopy = new LinkedHashMap<String, String>(definition.getParameters());
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // ignored
            }

            // pageTitle is normalised (blank, @self or @parent become a concrete title) so that
            // equivalent settings give the same hash.
            for(Map.Entry<String, String> entry : paramsCopy.entrySet()) {
                if (conversionContext != null && conversionContext.getEntity() != null
                        && REGFORM_PAGETITLE_PARAM.equals(entry.getKey())) {
                    String value = entry.getValue();
                    value = fixPageTitle(value, conversionContext);
                    // Calling put on an existing key while iterating does not change the map's
                    // structure, so the loop does not fail. Adding a new key here would fail.
                    paramsCopy.put(entry.getKey(), value);
                }
            }


            // The hash covers the macro's own parameters and then each nested macro's name and
            // parameters, in document order. The whole string, prefixed by the macro name, is
            // hashed again. Reordering nested macros therefore changes the result.
            sb.append(signature(paramsCopy));
            // adds the names and parameters of all nested macros
            List<MacroDefinition> macroDefinitions = findMacroDefinitions(prepareTheStorage(body).toString(),
                    xhtmlUtils, conversionContext, new String[0], userMacroLibrary, userServiceContext);
            for (MacroDefinition mdf : macroDefinitions) {
                sb.append(mdf.getName());
                Map<String, String> parameters = mdf.getParameters();
                sb.append(signature(parameters));
            }
            return signature(macroName + sb);
        } finally {
            ConfiLogger.log("Macro body hash generated: " + macroName + " in " + (System.currentTimeMillis() - start) + " ms. Body size = " + (body ==  null ? 0 : body.length()));
        }
    }

    /**
     * Adds free text search field definition.
     * @param fieldDefs field definitions to add to
     */
    public static void addFreeTextSearchDef(List<RegEntryDef> fieldDefs) {
        if (fieldDefs != null) {
            fieldDefs.add(new TextRegEntryDef(MacroUtils.FREE_TEXT_SEARCH_FIELD, "Free text search", "", "", false, null, null, null,
                    false, RegEntryDef.Restrictions.NO_RESTRICTIONS));
        }
    }

    /**
     * Removes free text search definition from a set of field definitions.
     * @param fieldDefs field definitions to remove free text search from
     */
    public static void removeFreeTextSearchDef(List<RegEntryDef> fieldDefs) {
        if (fieldDefs != null) {
            fieldDefs.removeIf(def -> def.getName().equals(MacroUtils.FREE_TEXT_SEARCH_FIELD));
        }
    }

    /**
     * Verifies if access is restricted to a field definition.
     * @param def                definition ot verify access to
     * @param userServiceContext user service context
     * @param username           username or null if anonymous user
     * @param callback           callback to process restrictions
     * @return                   true if restricted
     */
    public static boolean isAccessRestricted(RegEntryDef def, UserServiceContext userServiceContext, String username, OnRestrictionCallback callback) {
        boolean restricted = false;
        // An anonymous or blank username gives no groups, so only a username match could allow
        // access, and checkRestriction turns that away for null.
        List<String> groups = StringUtils.isBlank(username) ? Collections.emptyList() : userServiceContext.getStorageManager().getUserAccessor().getGroupNamesForUserName(username);
        List<String> restrictions = new ArrayList<String>();
        if (def.hasRestrictions()) {
            for(String restriction : def.getRestrictions()) {

                if (callback != null) {
                    restriction = callback.onRestriction(restriction);
                }

                // Blank results from the callback are dropped. If all are blank, the field counts
                // as unrestricted.
                if (StringUtils.isNotBlank(restriction)) {
                    restrictions.add(restriction);
                }
            }
        }

        if (!restrictions.isEmpty()) {
            restricted = checkRestriction(username, groups, restrictions);
        }

        return restricted;
    }

    /**
     * Callback to process restrictions.
     */
    public interface OnRestrictionCallback {
        /**
         * Method to call when processing restrictions.
         * @param restriction original value of restriction
         * @return           processed value of restriction
         */
        String onRestriction(String restriction);
    }

    /**
     * Checks if there are only edit or view controls fields.
     * @param fieldNames field names to check
     * @return           true if there are only edit or view controls
     */
    public static boolean hasOnlyEditOrViewerFields(List<ConfiFormField> fieldNames) {
        for (ConfiFormField field : fieldNames) {
            if (!field.isEntryControl()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Finds form dimensions.
     * @param params parameters to find form dimensions
     * @return       form dimensions
     */
    public static ConfiFormDimensions findFormDimensions(Map<String, String> params) {
        // Missing or non-numeric sizes become 0.
        return ConfiFormDimensions.create(
                        NumberUtils.toInt(params.get("formHeight"), 0),
                        NumberUtils.toInt(params.get("formWidth"), 0)
                );
    }

    /**
     * Find form dimensions from the edit controls macro definition.
     * @param editControlDef edit controls macro definition
     * @return               form dimensions
     */
    public static ConfiFormDimensions findFormDimensions(MacroDefinition editControlDef) {
        return ConfiFormDimensions.create(
                NumberUtils.toInt(editControlDef.getParameter("formHeight"), 0),
                NumberUtils.toInt(editControlDef.getParameter("formWidth"), 0)
        );
    }

    /**
     * Checks if form is audit log form.
     * @param formName form name to check
     * @return         true if it is an audit log form
     */
    public static boolean isAuditLogForm(String formName) {
        // Any name ending in "_log" is treated as an audit log form.
        return StringUtils.isNotBlank(formName) && formName.endsWith("_log");
    }

    /**
     * Creates a rich text definition with storage format.
     * @param macroName Confluence macro name
     * @param macroBody Confluence storage format
     * @param params    map of parameters
     * @return          macro definitions
     */
    public static MacroDefinition createRichTextMacroDefinition(String macroName, String macroBody, Map<String, String> params) {
        return MacroDefinition.builder().withName(macroName).withMacroBody(RichTextMacroBody.withStorage(Streamables.from(macroBody))).withParameters(params).build();
    }

    /**
     * Creates a plain text definition.
     * @param macroName Confluence macro name
     * @param macroBody plain text body
     * @param params    map of parameters
     * @return          macro definitions
     */
    public static MacroDefinition createPlainTextMacroDefinition(String macroName, String macroBody, Map<String, String> params) {
        return MacroDefinition.builder().withName(macroName).withMacroBody(new PlainTextMacroBody(macroBody)).withParameters(params).build();
    }

    /**
     * Removes JavaScript instructions from a value string.
     * @param value value to clean from scripts
     * @return      cleaned value
     */
    public static String cleanFromScripts(String value) {
        if (StringUtils.isBlank(value)) {
            return value;
        }
        Document doc = Jsoup.parse(value);
        Elements scripts = doc.select("script");
        // Only script elements are removed, and the body is returned as parsed and re-serialised
        // by Jsoup.
        scripts.remove();
        return doc.body().html();
    }

    /**
     * Checks if this macro definition is the same macro with the specified id.
     * @param definition    macro definition to compare to
     * @param macroHashOrId macro id to compare to
     * @return              true if the macro definition has this id.
     */
    public static boolean isSameMacro(MacroDefinition definition, String macroHashOrId) {
        if (definition != null && definition.getMacroIdentifier().isPresent()) {
            MacroId macroId = definition.getMacroIdentifier().get();
            // Only a macro with an identifier can match. A null id never matches.
            return macroId.getId() != null && macroId.getId().equals(macroHashOrId);
        }
        return false;
    }

    /**
     * Returns id of macro definition or an empty string.
     * @param definition macro definition
     * @return           macro id
     */
    public static String getMacroId(MacroDefinition definition) {
        if (definition != null && definition.getMacroIdentifier().isPresent()) {
            MacroId macroId = definition.getMacroIdentifier().get();
            if (macroId.getId() != null) {
                return macroId.getId();
            }
        }
        return "";
    }

    /**
     * Applies Base64 encoding (standard) to a string.
     * @param value value to encode
     * @return      encoded value
     */
    public static String base64Encode(String value) {
        // The platform default charset is used, so encoding and decoding must run with the same
        // default. Blank input gives an empty string.
        return StringUtils.isBlank(value) ? "" : Base64.encodeBase64String(value.getBytes());
    }

    /**
     * Applies Base64 decoding (standard) to a string.
     * @param value value to decode
     * @return      decoded value
     */
    public static String base64Decode(String value) {
        return StringUtils.isBlank(value) ? "" : new String(Base64.decodeBase64(value));
    }

    private final static Map<String, String> panelType2LozengeTypeMap = new HashMap<String, String>();

    static {
        // panel macro types to AUI lozenge types mapping
        panelType2LozengeTypeMap.put("info", "");
        panelType2LozengeTypeMap.put("", "");
        panelType2LozengeTypeMap.put("warning", "aui-lozenge-removed");
        panelType2LozengeTypeMap.put("tip", "aui-lozenge-success");
        panelType2LozengeTypeMap.put("note", "aui-lozenge-moved");
    }

    /**
     * Renders HTML of tags.
     * @param tags      list of tags to render
     * @param panelType Confluence Panel Macro type of tags
     * @return          HTML
     */
    public static String renderMatrixTagsHtml(List<String> tags, String panelType) {
        StringBuilder sb = new StringBuilder();
        if (tags != null && !tags.isEmpty()) {
            // Panel types not in the map give null, and unnullify turns that into an empty class.
            String lozengeType = StringUtils.isNotBlank(panelType) ? panelType2LozengeTypeMap.get(panelType) : "";
            sb.append("<div style=\"text-align:right;\">");
            for(String tag : tags) {
                sb.append("<span class=\"aui-lozenge aui-lozenge-subtle ").append(GeneralUtils.unnullify(lozengeType)).append("\">").append(GeneralUtils.xssSafe(tag)).append("</span> ");
            }
            sb.append("</div>");
        }
        return sb.toString();
    }

    /**
     * Renders HTML for a given set of group tag names to show matrix.
     * @param xhtmlUtils          XHTML util to use to convert to view format
     * @param conversionContext   Confluence conversion context
     * @param tags                tag names to render, key is a filter expression
     * @param groupingFieldNameTitle grouping field name title (for display purposes)
     * @param panelType           Confluence Panel Macro type of tags
     * @param labelForAll         a label to show for ALL shortcut
     * @param labelForReset       a label to show for RESET shortcut
     * @param includeAllRestShortcuts if true then ALL and RESET links will be rendered
     * @return                    HTML
     * @throws Exception          if exception occurs
     */
    public static String renderMatrixGroupsHtml(XhtmlContent xhtmlUtils,
                                                ConversionContext conversionContext,
                                                Map<String, String> tags,
                                                String groupingFieldNameTitle,
                                                String panelType,
                                                String labelForAll, String labelForReset,
                                                boolean includeAllRestShortcuts) throws Exception {
        StringBuilder sb = new StringBuilder();
        if (tags != null) {
            Map<String, Object> context = GeneralUtils.createDefaultVelocityContext();
            context.put("panelType", StringUtils.isBlank(panelType) ? "info" : panelType);

            for(Map.Entry<String, String> entry : tags.entrySet()) {
                // The entry itself, not only its value, goes to the template for each tag. The
                // same template is then rendered once more around the collected HTML, with tagName
                // removed so that it knows it is the outer pass.
                context.put("tagName", entry);
                context.put("tagHash", GeneralUtils.xssSafe(entry.getKey()));
                sb.append(convertStorageToView(
                        xhtmlUtils,
                        PerformanceTrackingVelocityRenderer.getRenderedTemplate(ConfiFormMacro.class.getPackage().getName().replaceAll("\\.", "/") + "/templates/matrix-tags.vm", context),
                        conversionContext));
            }
            if (includeAllRestShortcuts) {
                sb.append("<hr/>")
                        .append("<p><a href=\"#\" class=\"cf_matrix_all\">").append(GeneralUtils.xssSafe(StringUtils.isBlank(labelForAll) ? "All" : labelForAll)).append("</a> | <a href=\"#\" class=\"cf_matrix_reset\">")
                        .append(GeneralUtils.xssSafe(StringUtils.isBlank(labelForReset) ? "Reset" : labelForReset)).append("</a></p>");
            }
            // The outer render runs only for a non-null map. A null map gives an empty string.
            context.remove("tagName");
            context.put("tagNameHtml", sb.toString());
            context.put("groupingFieldNameTitle", groupingFieldNameTitle);
            return convertStorageToView(xhtmlUtils, PerformanceTrackingVelocityRenderer.getRenderedTemplate(ConfiFormMacro.class.getPackage().getName().replaceAll("\\.", "/") + "/templates/matrix-tags.vm", context), conversionContext);
        }
        return sb.toString();
    }

    /**
     * Creates a placeholder to replace the macro during editing.
     *
     * @param macroName Name of the macro
     * @param params    Parameters of the macro
     * @return          placeholder
     */
    public static String createPlaceholder(String macroName, Map<String, String> params) {
        return "<form class=\"aui\"><button class=\"aui-button\" type=\"button\" resolved=\"\">" + macroName + " | <strong>" + renderForPlaceHolder(macroName, params) + "</strong></button></form>";
    }

    /**
     * Renders the placeholder body with parameters.
     * @param macroName Confluence Macro Name
     * @param params    parameters
     * @return          placeholder body
     */
    public static String renderForPlaceHolder(String macroName, Map<String, String> params) {
        if ("confiform".equals(macroName) || "confiform-field".equals(macroName)) {
            String placeHolderText = "fieldName = " + GeneralUtils.xssSafe(getParameter(params, "fieldName"));
            String type = getParameter(params, "type");
            if (StringUtils.isNotBlank(type)) {
                placeHolderText += " | type = " + GeneralUtils.xssSafe(type);
            }
            return placeHolderText;
        }

        if ("confiform-field-definition".equals(macroName)) {
            String placeHolderText = "action = " + GeneralUtils.xssSafe(getParameter(params, "action"));
            String condition = getParameter(params, "condition");
            if (StringUtils.isNotBlank(condition)) {
                placeHolderText += " | condition = " + GeneralUtils.xssSafe(condition);
            }
            return placeHolderText;
        }

        if ("confiform-ifttt".equals(macroName)) {
            String placeHolderText = "event = " + GeneralUtils.xssSafe(getParameter(params, "event"));
            placeHolderText += " | action = " + GeneralUtils.xssSafe(getParameter(params, "action"));
            String condition = getParameter(params, "condition");
            if (StringUtils.isNotBlank(condition)) {
                placeHolderText += " | condition = " + GeneralUtils.xssSafe(condition);
            }
            return placeHolderText;
        }

        if ("confiform-field-css".equals(macroName)) {
            String fieldName = getParameter(params, "fieldName");
            String placeHolderText = StringUtils.isBlank(fieldName) ? "" : "fieldName = " + GeneralUtils.xssSafe(fieldName);
            String css = getParameter(params, "css");
            if (StringUtils.isNotBlank(css)) {
                if (StringUtils.isNotBlank(placeHolderText)) {
                    placeHolderText += " | css = " + GeneralUtils.xssSafe(css);
                } else {
                    placeHolderText = "css = " + GeneralUtils.xssSafe(css);
                }
            }
            return placeHolderText;
        }

        if ("confiform-entry-edit".equals(macroName)) {
            String placeHolderText = "editButtonText = " + GeneralUtils.xssSafe(getParameter(params, "editButtonText", "Edit"));
            String deleteButtonText = getParameter(params, "deleteButtonText", "Delete");
            if (StringUtils.isNotBlank(deleteButtonText)) {
                placeHolderText += " | deleteButtonText = " + GeneralUtils.xssSafe(deleteButtonText);
            }
            placeHolderText += " | showDeleteButton = " + Boolean.valueOf(getParameter(params, "showDeleteButton"));
            return placeHolderText;
        }

        if ("confiform-field-definition-rules".equals(macroName)) {
            String actionFieldName = getParameter(params, "actionFieldName");
            String placeHolderText = StringUtils.isBlank(actionFieldName) ? "" : "actionFieldName = " + GeneralUtils.xssSafe(actionFieldName);
            String condition = getParameter(params, "condition");
            if (StringUtils.isNotBlank(condition)) {
                placeHolderText += (StringUtils.isNotBlank(placeHolderText) ? " | " : "") + "condition = " + GeneralUtils.xssSafe(condition);
            }
            String action = getParameter(params, "action");
            if (StringUtils.isNotBlank(action)) {
                placeHolderText += " | action = " + GeneralUtils.xssSafe(action);
            }
            return placeHolderText;
        }

        return "";
    }

    /**
     * Generates a valid HTML header ID for a title.
     * @param conversionContext  Confluence conversion context
     * @param text               title
     * @return                   title without spaces, prefixed with the page title when available
     */
    public static String generateHeaderId(ConversionContext conversionContext, String text) {
        if (StringUtils.isBlank(text)) {
            text = UUID.randomUUID().toString().toLowerCase(Locale.ROOT);
        } else {
            text = GeneralUtils.xssOWASPSafe(text.replaceAll(" ", ""));
        }

        // With an entity present, the page display title is added in front, and the combined text
        // goes through the same rules again without the context. A blank title gets a random
        // lowercase UUID.
        return conversionContext != null && conversionContext.getEntity() != null
                ? generateHeaderId(null, conversionContext.getEntity().getDisplayTitle() + text)
                : text;
    }

    /**
     * Finds a definition for provided name and returns macro definition.
     * @param conversionContext  Confluence conversion context
     * @param formName           Confluence Form name
     * @param fieldName          field name
     * @param body               body to process
     * @param xhtmlUtils         XHTML util to use to convert to view format
     * @param userMacroLibrary   user macro library
     * @param userServiceContext user service context
     * @return                   Macro definition for a provided field name or null
     * @throws XhtmlException    if exception occurs
     */
    public static MacroDefinition findFieldOriginalDefinition(ConversionContext conversionContext, String formName,
                                                              String fieldName, String body, XhtmlContent xhtmlUtils,
                                                              Map<String, UserMacroConfig> userMacroLibrary, UserServiceContext userServiceContext
    ) throws
            XhtmlException {
        // Only the first form definition with this name is searched for field definitions.
        List<MacroDefinition> macroDefinitions = getConfiFormMacroDefinitions(
                "confiform", formName, body, xhtmlUtils, conversionContext, userServiceContext);

        if (!macroDefinitions.isEmpty()) {
            List<MacroDefinition> fieldMacroDefs = findMacroDefinitions(
                    "confiform-field-definition", macroDefinitions.iterator().next().getBodyText(), xhtmlUtils, conversionContext, userMacroLibrary, userServiceContext);

            for(MacroDefinition definition : fieldMacroDefs) {
                if (fieldName.equals(definition.getParameters().get("fieldName"))) {
                    return definition;
                }
            }
        }
        return null;
    }

    public static List<IFTTTRule> findIFTTTs(ConversionContext conversionContext, String formName, String body, XhtmlContent xhtmlUtils, Map<String, UserMacroConfig> userMacroLibrary, UserServiceContext userServiceContext) throws
            XhtmlException, MacroExecutionException {
        List<MacroDefinition> macroDefinitions = getConfiFormMacroDefinitions(
                "confiform", formName, body, xhtmlUtils, conversionContext, userServiceContext);

        List<IFTTTRule> rules = new ArrayList<IFTTTRule>();
        if (!macroDefinitions.isEmpty()) {
            // Every returned rule is tagged with the requested form name.
            rules.addAll(findIFTTTs(conversionContext, macroDefinitions.iterator().next().getBodyText(), xhtmlUtils, userMacroLibrary,
                    userServiceContext));
        }
        for (IFTTTRule rule : rules) {
            rule.setFormName(formName);
        }
        return rules;
    }


    public static String findRegistrationControlBody(ConversionContext conversionContext, String formName, String body, XhtmlContent xhtmlUtils,
                                                                         Map<String, UserMacroConfig> userMacroLibrary, UserServiceContext userServiceContext) throws
            XhtmlException, MacroExecutionException {
        MacroDefinition registrationControl = findRegistrationControl(conversionContext, formName, body, xhtmlUtils, userMacroLibrary,
                userServiceContext);
        return registrationControl == null ? null : registrationControl.getBodyText();

    }

    public static MacroDefinition findRegistrationControl(ConversionContext conversionContext, String formName, String body, XhtmlContent xhtmlUtils,
                                                                         Map<String, UserMacroConfig> userMacroLibrary, UserServiceContext userServiceContext) throws
            XhtmlException, MacroExecutionException {
        List<MacroDefinition> macroDefinitions = getConfiFormMacroDefinitions(
                "confiform", formName, body, xhtmlUtils, conversionContext, userServiceContext);

        if (!macroDefinitions.isEmpty()) {
            MacroDefinition formDefinition = macroDefinitions.iterator().next();
            List<MacroDefinition> regControlDefinitions = findMacroDefinitions(
                    "confiform-entry-register", formDefinition.getBodyText(), xhtmlUtils, conversionContext, userMacroLibrary, userServiceContext);

            // Only the first register control inside the first matching form is used. The result
            // is null when either is missing.
            return regControlDefinitions.isEmpty() ? null : regControlDefinitions.iterator().next();
        }
        return null;

    }

    public static Map<String, String> findRegistrationControlParams(ConversionContext conversionContext, String formName, String body, XhtmlContent xhtmlUtils,
                                                      Map<String, UserMacroConfig> userMacroLibrary, UserServiceContext userServiceContext) throws
            XhtmlException, MacroExecutionException {
        List<MacroDefinition> macroDefinitions = getConfiFormMacroDefinitions(
                "confiform", formName, body, xhtmlUtils, conversionContext, userServiceContext);

        if (!macroDefinitions.isEmpty()) {
            MacroDefinition formDefinition = macroDefinitions.iterator().next();
            List<MacroDefinition> regControldefinitions = findMacroDefinitions(
                    "confiform-entry-register", formDefinition.getBodyText(), xhtmlUtils, conversionContext, userMacroLibrary, userServiceContext);

            return regControldefinitions.isEmpty() ? null : regControldefinitions.iterator().next().getParameters();
        }
        return null;
    }

    public static List<IFTTTRule> findIFTTTs(ConversionContext conversionContext, String body, XhtmlContent xhtmlUtils, Map<String, UserMacroConfig> userMacroLibrary, UserServiceContext userServiceContext) throws
            XhtmlException {
        List<MacroDefinition> macroDefinitions = findMacroDefinitions(
                "confiform-ifttt", body, xhtmlUtils, conversionContext, userMacroLibrary, new String[]{"confiform"}, userServiceContext);
        List<IFTTTRule> rules = new ArrayList<IFTTTRule>();

        for (MacroDefinition definition : macroDefinitions) {
            rules.add(new IFTTTRule(
                    getParameter(definition, "action"),
                    getParameter(definition, "event"),
                    getParameter(definition, "who"),
                    getParameter(definition, "title"),
                    getBodyText(definition),
                    getParameter(definition, "condition"),
                    getParameter(definition, "extras"),
                    getParameter(definition, "extras2"),
                    Boolean.parseBoolean(getParameter(definition, "extras3")),
                    Boolean.parseBoolean(getParameter(definition, "extras4")),
                    Boolean.parseBoolean(getParameter(definition, "extras5")),
                    Boolean.parseBoolean(getParameter(definition, "silent")),
                    getParameter(definition, "additionalContext"),
                    getParameter(definition, "resultName")
            ));
        }

        return rules;
    }

    /**
     * @param conversionContext            Confluence conversion context
     * @param formName                     form name
     * @param body                         body to process
     * @param xhtmlUtils                   XHTML utilities
     * @param unique                       Set to true to return only one rule per field name (comma separated field names
     *                                     are split). Set to false if you want to return all rules.
     * @param defs                         field definitions
     * @param includeValidations           Set to true if you want to return the validation rules as well.
     * @param userMacroLibrary             User macro library.
     * @param userServiceContext           user service context
     * @return                             found rules
     * @throws XhtmlException              if exception occurs
     * @throws MacroExecutionException     if exception occurs
     */
    public static List<ConfiFormFieldRules> findFieldRules(ConversionContext conversionContext, String formName, String body, XhtmlContent xhtmlUtils, boolean unique, List<RegEntryDef> defs, boolean includeValidations,
                                                           Map<String, UserMacroConfig> userMacroLibrary, UserServiceContext userServiceContext
    ) throws XhtmlException, MacroExecutionException {

        List<MacroDefinition> macroDefinitions = getConfiFormMacroDefinitions(
                "confiform", formName, body, xhtmlUtils, conversionContext, userMacroLibrary, userServiceContext);

        List<ConfiFormFieldRules> rules = new ArrayList<ConfiFormFieldRules>();
        if (!macroDefinitions.isEmpty()) {
            rules.addAll(findFieldRules(conversionContext, macroDefinitions.iterator().next().getBodyText(), xhtmlUtils, unique, defs,
                    includeValidations, userMacroLibrary, userServiceContext));
        }

        // expanding rules with an action field name: a copy of the rule is created for each field definition it applies to
        List<ConfiFormFieldRules> rulesExpanded = new ArrayList<ConfiFormFieldRules>();
        // Rules with an action field name are expanded into one copy per matching field
        // definition. A match can come from the regular expression or from the listed name. Each
        // copy is given that field's handler, postfix and selector settings.
        for(ConfiFormFieldRules rule : rules) {
            if (rule.isWithActionFieldName()) {
                for(RegEntryDef def : defs) {
                    if ((rule.isActionFieldNameIsRegExp() && rule.isWithActionFieldNameMatches(def.getName())) || rule.isForField(def.getName())) {
                        ConfiFormFieldRules copiedRule = rule.copy();
                        String actionFieldName = def.getName();
                        // Date-time interval fields use the "_ed" suffix as the action target, so
                        // "period" becomes "period_ed".
                        if (def instanceof DateTimeIntervalRegEntryDef) {
                            actionFieldName += "_ed";
                        }

                        copiedRule.setActionFieldName(actionFieldName);
                        copiedRule.setHandler(ConfiFormFieldRules.getHandler(def));
                        copiedRule.setFieldNamePostfix(ConfiFormFieldRules.getFieldPostfix(def));
                        copiedRule.setCustomSelector(ConfiFormFieldRules.shouldUseCustomSelector(def));
                        rulesExpanded.add(copiedRule);
                    } else {
                        // A rule that names an interval field but fails the first test is kept
                        // unchanged, without being copied.
                        if (def instanceof DateTimeIntervalRegEntryDef && rule.isForField(def.getName())) {
                            rulesExpanded.add(rule);
                        }
                    }
                }
            } else {
                // Rules without an action field name pass through once, as they are.
                rulesExpanded.add(rule);
            }
        }


        return rulesExpanded;
    }

    /**
     * @param conversionContext            Confluence conversion context
     * @param body                         body to process
     * @param xhtmlUtils                   XHTML utilities
     * @param unique                       Set to true to return only one rule per field name (comma separated field names
     *                                     are split). Set to false if you want to return all rules.
     * @param defs                         field definitions
     * @param includeValidations           Set to true if you want to return the validation rules as well.
     * @param userMacroLibrary             User macro library
     * @param userServiceContext           user service context
     * @return                             found rules
     * @throws XhtmlException              if exception occurs
     * @throws MacroExecutionException     if exception occurs
     */
    public static List<ConfiFormFieldRules> findFieldRules(ConversionContext conversionContext, String body, XhtmlContent xhtmlUtils,
                                                           boolean unique, List<RegEntryDef> defs,
                                                           boolean includeValidations, Map<String, UserMacroConfig> userMacroLibrary, UserServiceContext userServiceContext
    ) throws
            XhtmlException, MacroExecutionException {
        List<MacroDefinition> macroDefinitions = findMacroDefinitions(
                "confiform-field-definition-rules", body, xhtmlUtils, conversionContext, userMacroLibrary, userServiceContext);
        Set<String> uniqueNames = new LinkedHashSet<String>();
        List<ConfiFormFieldRules> rules = new ArrayList<ConfiFormFieldRules>();
        for (MacroDefinition definition : macroDefinitions) {
            Map<String,String> macroParameters = definition.getParameters();
            ConfiFormFieldRules confiFormFieldRules = ConfiFormFieldRules.fromParameters(macroParameters, defs);
            // With unique set, later rules for an action field name already taken are skipped. The
            // first rule in document order wins.
            if (unique && uniqueNames.contains(confiFormFieldRules.getActionFieldName())) {
                continue;
            }
            // Validation-type rules are kept only when includeValidations is set. Skipped
            // validations do not reserve the field name.
            if (isValidationTypeRule(confiFormFieldRules)) {
                if (includeValidations) {
                    rules.add(confiFormFieldRules);
                    uniqueNames.add(confiFormFieldRules.getActionFieldName());
                }
            } else {
                rules.add(confiFormFieldRules);
                uniqueNames.add(confiFormFieldRules.getActionFieldName());
            }
        }

        // The second pass splits comma-separated action field names, so that "a, b" becomes two
        // copies for "a" and "b". Each name then keeps only its first rule. Validation rules are
        // always dropped in this pass, even when includeValidations was set.
        if (unique) {
            uniqueNames.clear();
            List<ConfiFormFieldRules> uniqueRulesByFieldName = new ArrayList<ConfiFormFieldRules>();
            for (ConfiFormFieldRules rule : rules) {
                if (isValidationTypeRule(rule)) {
                    continue;
                }
                if (StringUtils.isNotBlank(rule.getActionFieldName())) {
                    // Empty pieces from commas such as "a,,b" are skipped below.
                    String[] fieldNames = rule.getActionFieldName().split(",");
                    for (String fieldName : fieldNames) {
                        String trimmedFN = fieldName.trim();
                        if (StringUtils.isNotBlank(trimmedFN) && !uniqueNames.contains(trimmedFN)) {
                            ConfiFormFieldRules copy = rule.copy();
                            copy.setActionFieldName(trimmedFN);
                            uniqueRulesByFieldName.add(copy);
                            uniqueNames.add(trimmedFN);
                        }
                    }
                } else {
                    uniqueRulesByFieldName.add(rule);
                }
            }
            return uniqueRulesByFieldName;
        } else {
            return rules;
        }
    }

    private static boolean isValidationTypeRule(ConfiFormFieldRules confiFormFieldRules) {
        return confiFormFieldRules.isValidationRule()
                || confiFormFieldRules.isValidateOnDelete()
                || confiFormFieldRules.isValidationUniquenessRule()
                || confiFormFieldRules.isValidationRuleDataset()
                || confiFormFieldRules.isCheckIfExistsRule();
    }

    public static List<RegEntryDef> findFieldDefs(ConversionContext conversionContext, String formName, String body, UserServiceContext userServiceContext) throws
            XhtmlException, MacroExecutionException {
        return findFieldDefs(conversionContext, formName, body, userServiceContext, false);
    }

    public static List<RegEntryDef> findFieldDefs(ConversionContext conversionContext, String formName, String body, UserServiceContext userServiceContext, boolean lazy) throws
            XhtmlException, MacroExecutionException {
        return findFieldDefs(conversionContext, formName, body, userServiceContext, lazy, null);
    }

    public static List<RegEntryDef> findFieldDefs(ConversionContext conversionContext, String formName, String body,
                                                  UserServiceContext userServiceContext, boolean lazy, TimeInitMetrics timeInitMetrics) throws XhtmlException, MacroExecutionException {
        Map<String, UserMacroConfig> userMacroLibrary = userServiceContext.getUserMacroLibraryMacros();
        // An audit log form is resolved through its base form. Every "_log" is removed from the
        // name, so "orders_log" becomes "orders". The same field definitions are reused.
        boolean auditLogForm = isAuditLogForm(formName);
        if (auditLogForm) {
            formName = StringUtils.replace(formName, "_log", "");
        }
        List<MacroDefinition> macroDefinitions = getConfiFormMacroDefinitions(
                "confiform", formName, body, userServiceContext.getXhtmlUtils(), conversionContext, userMacroLibrary, userServiceContext);
        List<RegEntryDef> defs = new ArrayList<RegEntryDef>();
        if (!macroDefinitions.isEmpty()) {
            defs.addAll(findFieldDefs(conversionContext, macroDefinitions.iterator().next().getBodyText(), userServiceContext, lazy, timeInitMetrics));
        }
        // Inline comments are switched off for email output.
        if ("email".equals(conversionContext.getOutputDeviceType())) {
            for(RegEntryDef regEntryDef : defs) {
                if (regEntryDef instanceof CommentRegEntryDef) {
                    ((CommentRegEntryDef) regEntryDef).setInlineCommentsEnabled(false);
                }
            }
        }

        // Audit log forms add a reference field to the base form and an event text field. Sections
        // and auto fields are removed because they hold no logged values.
        if (auditLogForm) {
            defs.add(Select2RegEntryDef.create("_ref", formName, conversionContext, userServiceContext));
            defs.add(TextRegEntryDef.create("_event", "Event"));
            removeSections(defs);
            removeAutoFields(defs);
        }

        // This throws IllegalArgumentException when any field's type is disabled in the app
        // settings. The exception propagates to callers of findFieldDefs.
        verifyIfFormDefsEnabled(userServiceContext, defs);

        return defs;
    }

    private static void verifyIfFormDefsEnabled(UserServiceContext userServiceContext, List<RegEntryDef> defs) {
        if (userServiceContext.getStorageManager() != null && userServiceContext.getStorageManager().getConfiFormsSettingsManager() != null) {
            List<Option> disabledFieldTypes = userServiceContext.getStorageManager().getConfiFormsSettingsManager().getDisabledFieldTypes();
            for(RegEntryDef def : defs) {
                for(Option option : disabledFieldTypes) {
                    if (option.getKey().equals(def.getType())) {
                        throw new IllegalArgumentException("Your Confluence administrator has disabled this field type ["
                                + option.getKey() + ":" + option.getValue() + "] for ConfiForms app. You have a field of this type in your form: "
                                + def.getName());
                    }
                }
            }
        }
    }

    /**
     * Retrieves form definition for HTML storage format.
     *
     * @param conversionContext  Confluence conversion context
     * @param body               HTML body to parse
     * @param userServiceContext user service context
     * @return                   a list of form definitions for a given HTML body
     * @throws XhtmlException                 if exception occurs
     * @throws MacroExecutionException if exception occurs
     */
    public static List<RegEntryDef> findFieldDefs(ConversionContext conversionContext,
                                                  String body, UserServiceContext userServiceContext) throws
            XhtmlException, MacroExecutionException {
        return findFieldDefs(conversionContext, body, userServiceContext, false, null);
    }

    public static void validateFormDefs(List<RegEntryDef> fieldDefs, boolean strictCheck) throws MacroExecutionException {
        Set<String> fieldNames = new LinkedHashSet<String>();
        for(RegEntryDef def : fieldDefs) {
            // Duplicate names are rejected before any name validation, and the first duplicate
            // found is reported.
            if (fieldNames.contains(def.getName())) {
                throw new MacroExecutionException("Field definition: '" + GeneralUtils.xssSafe(def.getName()) +
                        "'. " + BaseAction.getTextStatic("com.calnetor.confluence.plugins.confiforms.field.duplicateDefinition"));
            }
            fieldNames.add(def.getName());
        }

        for(RegEntryDef def : fieldDefs) {
            ConfiFormFieldDefinitionMacro.validateName(def.getName(), false, true, strictCheck);
        }
    }

    /**
     * Converts parameters to string for consistent hash key generation.
     *
     * @param params map of parameters
     * @return       converted parameters to sorted string
     */
    public static String printParameters(Map<String, String> params) {
        // Each parameter becomes key plus value with no separator, and the pieces are sorted. Map
        // order does not affect the result, but "ab"+"c" and "a"+"bc" give the same text.
        List<String> p = new ArrayList<String>();
        for(Map.Entry<String, String> entry : params.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            // The RAW entry and the output-type parameter are left out, so they never affect
            // signatures.
            if (": = | RAW | = :".equals(key)) {
                continue;
            }
            if ("atlassian-macro-output-type".equals(key)) {
                continue;
            }
            p.add(key + value);
        }
        Collections.sort(p);
        StringBuilder v = new StringBuilder();
        for(String param : p) {
            v.append(param);
        }
        return v.toString();
    }

    /**
     * Returns variables for the current page, used in includes.
     *
     * @param conversionContext  Confluence conversion context
     * @param xhtmlUtils         XHTML util to use to convert to view format
     * @param userServiceContext user service context
     * @return                   string variables
     * @throws XhtmlException    if exception occurs
     * @throws ParserException if exception occurs
     */
    public static List<StringVariable> asVariables(ConversionContext conversionContext, XhtmlContent xhtmlUtils, UserServiceContext userServiceContext) throws XhtmlException, ParserException {
        List<StringVariable> vars = new ArrayList<StringVariable>();
        List<PageProperty> props = findPageProperties(
                conversionContext.getPageContext().getEntity().getBodyAsString(), xhtmlUtils, conversionContext, userServiceContext.getUserMacroLibraryMacros(), userServiceContext);

        vars.add(new StringVariable("spaceKey", conversionContext.getSpaceKey()));
        if (conversionContext.getEntity() != null) {
            vars.add(new StringVariable("pageId", String.valueOf(conversionContext.getEntity().getId())));
            vars.add(new StringVariable("pageTitle", conversionContext.getEntity().getTitle()));
        }
        for(PageProperty pageProperty : props) {
            vars.add(pageProperty.asStringVariable());
        }

        // Longer names come first, so a replacement of "pageTitle" is tried before a shorter
        // variable that is a prefix of it.
        Collections.sort(vars, (o1, o2) -> o2.getName().length() - o1.getName().length());

        return vars;
    }

    /**
     * Checks if there is a view permission to a page for the current user.
     *
     * @param permissionManager  permission manager
     * @param page               page to check
     * @return                   true if can view
     */
    public static boolean hasViewPermission(PermissionManager permissionManager, AbstractPage page) {
        return permissionManager.hasPermission(AuthenticatedUserThreadLocal.getUser(), Permission.VIEW, page);
    }

    public static List<RegEntryDef> findFieldDefs(ConversionContext conversionContext, String body, UserServiceContext userServiceContext, boolean lazy) throws
            XhtmlException, MacroExecutionException {
        return findFieldDefs(conversionContext, body, userServiceContext, lazy, null);
    }

    /**
     * Retrieves field definition by processing body.
     *
     * @param conversionContext  Confluence conversion context
     * @param body               body
     * @param userServiceContext user service context
     * @param lazy               if true then lazy loading of initialization data will be applied
     * @param timeInitMetrics    time metrics
     * @return                   definition
     */
    public static List<RegEntryDef> findFieldDefs(ConversionContext conversionContext,
                                                  String body, UserServiceContext userServiceContext, boolean lazy, TimeInitMetrics timeInitMetrics) throws
            XhtmlException, MacroExecutionException {
        // Results are cached per thread, by body and lazy flag. On a hit, the cached list itself
        // is returned and not a copy, so callers must not change it.
        List<RegEntryDef> regEntryDefs = FieldDefsThreadLocalCache.get(body, lazy);
        if (regEntryDefs != null) {
            return regEntryDefs;
        }
        ConfiLogger.log("Attempting to load and initialize field definitions with lazy flag set to '" + lazy + "'");
        long started = System.currentTimeMillis();
        try {
            Map<String, UserMacroConfig> userMacroLibrary = userServiceContext.getUserMacroLibraryMacros();
            List<MacroDefinition> macroDefinitions = findMacroDefinitions(
                    "confiform-field-definition", body, userServiceContext.getXhtmlUtils(), conversionContext, userMacroLibrary,
                    new String[]{"confiform-ifttt", "confiform", "confiform-entry-edit"}, userServiceContext);
            List<RegEntryDef> defs = new ArrayList<RegEntryDef>();
            ConfiLogger.log("Found field definitions count: " + macroDefinitions.size());
            for(MacroDefinition definition : macroDefinitions) {
                long startInit = System.currentTimeMillis();
                Map<String, String> macroParameters = definition.getParameters();
                RegEntryDef regEntryDef = RegEntryDef.fromParameters(macroParameters, userServiceContext, lazy);
                defs.add(regEntryDef);
                if (timeInitMetrics != null) {
                    // Values are loaded early only when timing is requested and lazy loading is
                    // off. This makes the measured time include value initialisation.
                    if (!lazy) {
                        regEntryDef.getValues();
                    }
                    timeInitMetrics.initTimeFor(regEntryDef, System.currentTimeMillis() - startInit);
                }
            }

            // The list is cached before a copy is returned. Changes to the returned list do not
            // reach the cached one.
            FieldDefsThreadLocalCache.add(body, lazy, defs);

            return new ArrayList<RegEntryDef>(defs);
        } finally {
            long total = System.currentTimeMillis() - started;
            ConfiLogger.log("Field definitions were found (and initialized) in " + total + " ms");
            if (timeInitMetrics != null) {
                timeInitMetrics.totalInitTime(total);
            }
        }
    }

    /**
     * @param macroName            Macro name to filter by
     * @param macroDefinitions     All found macro definitions
     * @return                     macro definitions with the given name
     * @throws XhtmlException      if exception occurs
     */
    public static List<MacroDefinition> filterMacroDefinitions(String macroName, List<MacroDefinition> macroDefinitions) throws XhtmlException {
        List<MacroDefinition> filtered = new ArrayList<MacroDefinition>();
        for (MacroDefinition definition : macroDefinitions) {
            if (definition.getName().equals(macroName)) {
                filtered.add(definition);
            }
        }
        return filtered;
    }

    /**
     * Finds and returns a list of macro definitions by parsing an HTML body with conversion context.
     *
     * @param macroName Looking only for macroDefinitions with this name, it is also used for user macro library
     * @param body      HTML body to parse
     * @param xhtmlUtils         XHTML util to use to convert to view format
     * @param conversionContext  Confluence conversion context
     * @param userMacroLibrary   user macro library
     * @param userServiceContext user service context
     * @return                   a list of found macro definitions
     * @throws XhtmlException    is thrown in case of a problem with parsing
     */
    public static List<MacroDefinition> findMacroDefinitions(String macroName,
                                                             String body, XhtmlContent xhtmlUtils, ConversionContext conversionContext,
                                                             Map<String, UserMacroConfig> userMacroLibrary, UserServiceContext userServiceContext) throws XhtmlException {
        return findMacroDefinitions(macroName, body, xhtmlUtils, conversionContext, userMacroLibrary, null, userServiceContext);
    }

    /**
     * Finds and returns a list of macro definitions by parsing an HTML body with conversion context.
     *
     * @param macroName Looking only for macroDefinitions with this name, it is also used for user macro library
     * @param body      HTML body to parse
     * @param xhtmlUtils         XHTML util to use to convert to view format
     * @param conversionContext  Confluence conversion context
     * @param macrosToIgnore     macros to ignore when parsing body
     * @param userMacroLibrary   user macro library
     * @param userServiceContext user service context
     * @return                   a list of found macro definitions
     * @throws XhtmlException    is thrown in case of a problem with parsing
     */
    public static List<MacroDefinition> findMacroDefinitions(String macroName,
                                                             String body, XhtmlContent xhtmlUtils, ConversionContext conversionContext,
                                                             Map<String, UserMacroConfig> userMacroLibrary,
                                                             String[] macrosToIgnore,
                                                             UserServiceContext userServiceContext) throws XhtmlException {
        List<MacroDefinition> macroDefinitions = new ArrayList<MacroDefinition>();
        macroDefinitions.addAll(getCacheableMacroDefinitions(macroName, body, xhtmlUtils, conversionContext, macrosToIgnore, userMacroLibrary, userServiceContext));

        return macroDefinitions;
    }

    /**
     * Finds macro definitions, using the local cache for previously parsed bodies.
     *
     * @param macroName          looking only for macro definitions with this name, or all if null
     * @param body               body to parse
     * @param xhtmlUtils         XHTML utilities
     * @param conversionContext  Confluence conversion context
     * @param macrosToIgnore     macros whose bodies are not processed
     * @param userMacroLibrary   user macro library
     * @param userServiceContext user service context
     * @return                   found macro definitions
     * @throws XhtmlException    if exception occurs
     */
    private static List<MacroDefinition> getCacheableMacroDefinitions(String macroName, String body, XhtmlContent xhtmlUtils,
                                                                      ConversionContext conversionContext, String[] macrosToIgnore,
                                                                      Map<String, UserMacroConfig> userMacroLibrary, UserServiceContext userServiceContext) throws XhtmlException {
        List<MacroDefinition> macroDefinitions = new ArrayList<MacroDefinition>();
        // An empty body and the bare empty-paragraph body used by the editor skip parsing and
        // caching. Both return an empty list.
        if (!StringUtils.isEmpty(body) && !"<p><br /></p>".equals(body)) {
            // The cache key joins the macro name filter, the raw body and the ignored macro names.
            // Two calls that differ in any of these get separate entries. A null or blank macro
            // name means "all macros", and then the key has no name prefix.
            String cacheKey = (StringUtils.isNotBlank(macroName) ? macroName + " " : "") + body + macrosToIgnoreAsKey(macrosToIgnore);
            CachedEntry cachedEntry = ConfiLocalCache.getCache().get(cacheKey);
            if (cachedEntry != null && !cachedEntry.isExpired()) {
                List<MacroDefinition> cachedMds = (List<MacroDefinition>) cachedEntry.get();
                // A cached empty list counts as a miss, so bodies without matches are parsed again
                // on every call. Only non-empty results save any work.
                if (cachedMds != null && !cachedMds.isEmpty()) {
                    macroDefinitions.addAll(cachedMds);
                    return macroDefinitions;
                }
            } else if (cachedEntry != null) {
                ConfiLocalCache.getCache().remove(cacheKey);
            } else {
                // This branch runs only on a miss for the named key. It falls back to an
                // unfiltered entry for the same body, built earlier by a call with a null macro
                // name, and filters it by name instead of parsing again. That filtered result is
                // returned without being cached under the named key.
                if (StringUtils.isNotBlank(macroName)) {
                    cachedEntry = ConfiLocalCache.getCache().get(body + macrosToIgnoreAsKey(macrosToIgnore));
                    if (cachedEntry != null && !cachedEntry.isExpired()) {
                        List<MacroDefinition> cachedMds = (List<MacroDefinition>) cachedEntry.get();
                        for (MacroDefinition macroDefinition : cachedMds) {
                            if (macroName.equals(macroDefinition.getName())) {
                                macroDefinitions.add(macroDefinition);
                            }
                        }
                        return macroDefinitions;
                    } else if (cachedEntry != null) {
                        // This removes the named key, not the unfiltered key that was found
                        // expired. The stale unfiltered entry stays until clearObsolete evicts it.
                        ConfiLocalCache.getCache().remove(cacheKey);
                    }
                }
            }
            // The include-page tracking state is reset before and after parsing. This keeps state
            // left by an earlier parse on this thread from affecting this one, and keeps this
            // parse from leaking into later ones.
            IncludePageTrackingThreadLocal.reset();
            long start = System.currentTimeMillis();
            try {
                parseMacroDefinitions(macroName, body, xhtmlUtils, conversionContext, macroDefinitions, macrosToIgnore, userMacroLibrary, userServiceContext);
            } catch (WstxLazyException e) {
                throw new XhtmlException(e);
            } finally {
                IncludePageTrackingThreadLocal.reset();
            }
            if (StringUtils.isEmpty(macroName)) {
                ConfiLogger.log("Macro definitions were parsed and loaded in " + (System.currentTimeMillis() - start) + " ms. Body size = " + body.length() + " Found " + macroDefinitions.size() + " items");
            } else {
                ConfiLogger.log("Macro definitions for macro: " + macroName + " were found in " + (System.currentTimeMillis() - start) + " ms. Body size = " + body.length() + " Found " + macroDefinitions.size() + " items");
            }

            ConfiLocalCache.clearObsolete();
            // A copy is stored, so later changes to the returned list do not change the cached
            // value. Entries live for 60000 ms, which is one minute.
            ConfiLocalCache.getCache().put(cacheKey, CachedEntry.create(new ArrayList<MacroDefinition>(macroDefinitions), 60000));
            return macroDefinitions;
        }
        return macroDefinitions;
    }

    /**
     * @param macrosToIgnore macros to ignore
     * @return               the macro names joined into a cache key part
     */
    private static String macrosToIgnoreAsKey(String[] macrosToIgnore) {
        if (macrosToIgnore == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String m : macrosToIgnore) {
            sb.append(m);
        }
        return sb.toString();
    }

    public static List<MacroDefinition> findMacroDefinitions(String body, XhtmlContent xhtmlUtils, ConversionContext conversionContext,
                                                             String[] macrosToIgnore, Map<String, UserMacroConfig> userMacroLibrary,
                                                             UserServiceContext userServiceContext) throws
            XhtmlException {
        return getCacheableMacroDefinitions(null, body, xhtmlUtils, conversionContext, macrosToIgnore, userMacroLibrary, userServiceContext);
    }

    /**
     * Retrieves a specific set of macro definitions by name and a form name.
     *
     * @param macroName          looking only for macroDefinitions with this name
     * @param formName           looking for this form name
     * @param body               HTML body to parse
     * @param xhtmlUtils         XHTML util to use to convert to view format
     * @param conversionContext  Confluence conversion context
     * @param userServiceContext user service context
     * @return                   a set of found definitions
     * @throws XhtmlException    if exception occurs
     */

    public static List<MacroDefinition> getConfiFormMacroDefinitions(String macroName, String formName, String body, XhtmlContent xhtmlUtils, ConversionContext conversionContext, UserServiceContext userServiceContext) throws
            XhtmlException {
        return getConfiFormMacroDefinitions(macroName, formName, body, xhtmlUtils, conversionContext, null, userServiceContext);
    }

    /**
     * Returns a set of definitions for a given macro name and form name.
     *
     * @param macroName           looking only for macroDefinitions with this name
     * @param formName            looking for this form name
     * @param body                HTML body to parse
     * @param xhtmlUtils          XHTML util to use to convert to view format
     * @param conversionContext   Confluence conversion context
     * @param userMacroLibrary    user macro library
     * @param userServiceContext  user service context
     * @return                    a set of macro definitions
     * @throws XhtmlException     if exception occurs
     */
    public static List<MacroDefinition> getConfiFormMacroDefinitions(String macroName, String formName, String body,
                                                                     XhtmlContent xhtmlUtils, ConversionContext conversionContext,
                                                                     Map<String, UserMacroConfig> userMacroLibrary, UserServiceContext userServiceContext) throws
            XhtmlException {
        List<MacroDefinition> macroDefinitions = new ArrayList<MacroDefinition>();
        List<MacroDefinition> all = findMacroDefinitions(macroName, body, xhtmlUtils, conversionContext, userMacroLibrary, userServiceContext);
        for (MacroDefinition macroDefinition : all) {
            // The name is checked again on the results. A null formName accepts every form.
            if (macroDefinition.getName().equals(macroName)
                    && (formName == null
                    || formName.equals(macroDefinition.getParameters().get(REGFORM_FORM_NAME_PARAM)))) {
                macroDefinitions.add(macroDefinition);
            }
        }
        return macroDefinitions;
    }

    /**
     * Parses provided body and extracts macro definitions.
     *
     * @param macroName          looking only for this Confluence Macro Name
     * @param body           body to process
     * @param xhtmlUtils         XHTML util to use to convert to view format
     * @param conversionContext  Confluence conversion context
     * @param macroDefinitions   output definitions list (results)
     * @param macrosToIgnore     macros to ignore and not to process their body text
     * @param userMacroLibrary   user macro library
     * @param userServiceContext user service context
     * @throws XhtmlException    if exception occurs
     */
    private static void parseMacroDefinitions(String macroName,
                                              String body, XhtmlContent xhtmlUtils, ConversionContext conversionContext,
                                              final List<MacroDefinition> macroDefinitions, final String[] macrosToIgnore, final Map<String, UserMacroConfig> userMacroLibrary, UserServiceContext userServiceContext) throws XhtmlException {
        // Each handled definition is added to the output list when it matches the name filter, or
        // when the filter is null. The handler then recurses into any content that can hold more
        // macros: user macro templates, smart templates, LiveView pages, live templates,
        // include-page targets and rich bodies. Nested definitions therefore appear after their
        // parent, in document order.
        xhtmlUtils.handleMacroDefinitions(body, conversionContext, new MacroDefinitionHandler() {
            @Override
            public void handle(MacroDefinition macroDefinition) {
                // User macros are recognised by name in the user macro library. Their own
                // definition is recorded first, before the template is expanded.
                if (userMacroLibrary != null && userMacroLibrary.containsKey(macroDefinition.getName())) {
                    if (macroName == null || macroDefinition.getName().equals(macroName)) {
                        macroDefinitions.add(macroDefinition);
                    }
                    final UserMacroConfig macroConfig = userMacroLibrary.get(macroDefinition.getName());
                    if (macroConfig != null && StringUtils.isNotBlank(macroConfig.getTemplate())) {
                        // This matches the ignore list against the user macro config name, not the
                        // definition name. An ignored user macro keeps its own entry but its
                        // template is not searched.
                        if (new LinkedHashSet<String>(macrosToIgnore == null ? Collections.<String>emptyList() : Arrays.asList(macrosToIgnore)).contains(macroConfig.getName())) {
                            return;
                        }
                        try {
                            // When the no-render flag is set, only the stored body is searched. No
                            // Velocity rendering happens in this mode, so page property lookups
                            // can parse without running user macro templates.
                            if (conversionContext != null && Boolean.parseBoolean(conversionContext.getPropertyAsString(CONFI_USER_MACRO_NO_RENDER))) {
                                if (StringUtils.isNotBlank(macroDefinition.getBodyText())) {
                                    parseMacroDefinitions(macroName, macroDefinition.getBodyText(), xhtmlUtils, conversionContext, macroDefinitions, macrosToIgnore, userMacroLibrary, userServiceContext);
                                }
                            } else {
                                final String renderedUserMacro = getRenderedUserMacro(macroConfig, macroDefinition, userMacroLibrary, conversionContext, userServiceContext, macrosToIgnore);
                                parseMacroDefinitions(macroName, renderedUserMacro, xhtmlUtils, conversionContext, macroDefinitions, macrosToIgnore, userMacroLibrary, userServiceContext);
                            }
                        } catch (Throwable e) {
                            ConfiLogger.logWarnOnDebug("Could not process macro definition (user macros), skipped: " + macroDefinition.getName() + " Attempted to parse the storage format: " + body, e);
                        }
                    }
                } else {
                    if (macroName == null || macroDefinition.getName().equals(macroName)) {
                        macroDefinitions.add(macroDefinition);
                    }
                    if (SmartTemplateMacroUtils.isSmartTemplateMacro(macroDefinition.getName())) {
                        try {
                            parseMacroDefinitions(macroName, SmartTemplateMacroUtils.extractBody(macroDefinition, conversionContext, xhtmlUtils), xhtmlUtils, conversionContext, macroDefinitions, macrosToIgnore, userMacroLibrary, userServiceContext);
                        } catch (Throwable e) {
                            ConfiLogger.logWarnOnDebug("Could not process macro definition (ConfiTemplates templates), skipped: " + macroDefinition.getName() + " Attempted to parse the storage format: " + body, e);
                        }
                    }
                    // LiveView, live template and include-page macros are tried in that order.
                    // Only the first that matches is expanded. A generic rich body is searched
                    // only when none of them matches.
                    if (ConfiFormsLiveViewMacro.isLiveViewMacro(macroDefinition.getName())) {
                        try {
                            ConfiFormsPage confiFormsPage = BaseAction.getConfiFormsPage(userServiceContext, macroDefinition.getParameters(), conversionContext);
                            parseMacroDefinitions(macroName, confiFormsPage.getBody(), xhtmlUtils, conversionContext, macroDefinitions, macrosToIgnore, userMacroLibrary, userServiceContext);
                        } catch (Throwable e) {
                            ConfiLogger.logWarnOnDebug("Could not process macro definition (ConfiForms LiveView), skipped: " + macroDefinition.getName() + " Attempted to parse the storage format: " + body, e);
                        }
                    } else if (LiveTemplateMacroUtils.isLiveTemplateMacro(macroDefinition.getName())) {
                        try {
                            parseMacroDefinitions(macroName, LiveTemplateMacroUtils.extractBody(macroDefinition, userServiceContext), xhtmlUtils, conversionContext, macroDefinitions, macrosToIgnore, userMacroLibrary, userServiceContext);
                        } catch (Throwable e) {
                            ConfiLogger.logWarnOnDebug("Could not process macro definition (live templates), skipped: " + macroDefinition.getName() + " Attempted to parse the storage format: " + body, e);
                        }
                    } else if (IncludePageMacroUtils.isIncludePageMacro(macroDefinition.getName())) {
                        try {
                            parseMacroDefinitions(macroName, IncludePageMacroUtils.extractBody(macroDefinition, userServiceContext), xhtmlUtils, conversionContext, macroDefinitions, macrosToIgnore, userMacroLibrary, userServiceContext);
                        } catch (Throwable e) {
                            ConfiLogger.logWarnOnDebug("Could not process macro definition (include page), skipped: " + macroDefinition.getName() + " Attempted to parse the storage format: " + body, e);
                        }
                    } else if (macroDefinition.hasBody()
                            && !Macro.BodyType.NONE.equals(macroDefinition.getBodyType())
                            && !Macro.BodyType.PLAIN_TEXT.equals(macroDefinition.getBodyType())) {
                        // Macros in the ignore list still appear in the results, but their bodies
                        // are not searched. Callers use this to avoid picking up fields or
                        // definitions nested inside, for example, IFTTT or view macros.
                        if (macrosToIgnore == null || !new HashSet<String>(Arrays.asList(macrosToIgnore)).contains(macroDefinition.getName())) {
                            try {
                                parseMacroDefinitions(macroName, macroDefinition.getBodyText(), xhtmlUtils, conversionContext, macroDefinitions, macrosToIgnore, userMacroLibrary, userServiceContext);
                            } catch (Throwable e) {
                                ConfiLogger.logWarnOnDebug("Could not process macro definition, skipped: " + macroDefinition.getName() + " Attempted to parse the storage format: " + body, e);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Renders user macro into a given storage format for further parsing.
     *
     * @param macroConfig             macro configuration
     * @param macroDefinition         macro definition to be rendered
     * @param userMacroLibraryMacros  relevant macros from the user macro library
     * @param conversionContext       Confluence conversion context
     * @param userServiceContext      user service context
     * @param macrosToIgnore          macros to ignore
     * @return                        rendered content for further processing with a macro parser
     * @throws XhtmlException if exception occurs
     */
    private static String getRenderedUserMacro(UserMacroConfig macroConfig, MacroDefinition macroDefinition, Map<String, UserMacroConfig> userMacroLibraryMacros, ConversionContext conversionContext, UserServiceContext userServiceContext, String[] macrosToIgnore) throws
            XhtmlException {
        // In no-render mode the definition is turned back into storage XHTML and parsed as it
        // stands. No template is executed.
        if (conversionContext != null && Boolean.parseBoolean(conversionContext.getPropertyAsString(CONFI_USER_MACRO_NO_RENDER))) {
            return toMacroXhtml(macroDefinition, userServiceContext.xhtmlUtils, conversionContext);
        }
        // The template is rendered only when its raw text visibly contains a field definition, a
        // field, or a register or edit control. Otherwise only the macro's stored body is
        // searched, which avoids Velocity rendering for unrelated user macros.
        if (conversionContext != null && (
                containsConfiFormsDefs(macroConfig.getTemplate(), conversionContext, userMacroLibraryMacros, userServiceContext, macrosToIgnore)
                || containsConfiRegistrationOrEditControls(macroConfig.getTemplate(), conversionContext, userMacroLibraryMacros, userServiceContext, macrosToIgnore) || containsConfiFormsFields(macroConfig.getTemplate(), conversionContext, userMacroLibraryMacros, userServiceContext, macrosToIgnore)
        )) {
            Map<String, String> parameters = macroDefinition.getParameters();
            Map<String, Object> contextMap = GeneralUtils.createDefaultVelocityContext();
            contextMap.put("content", conversionContext.getEntity());
            if (userServiceContext != null) {
                contextMap.put("pageManager", userServiceContext.getPageManager());
                contextMap.put("settingsManager", userServiceContext.getStorageManager().getSettingsManager());
                contextMap.put("userAccessor", userServiceContext.getStorageManager().getUserAccessor());
                PermissionHelper permissionHelper = new PermissionHelper(
                        userServiceContext.getStorageManager().getPermissionManager(),
                        userServiceContext.getStorageManager().getPersonalInformationManager(),
                        userServiceContext.getPageManager());
                contextMap.put("permissionHelper", permissionHelper);
                contextMap.put("attachmentManager", userServiceContext.getAttachmentManager());
                contextMap.put("spaceManager", userServiceContext.getStorageManager().getSpaceManager());
                contextMap.put("i18n", userServiceContext.getI18NBeanFactory().getI18NBean());
                FormatSettingsManager formatSettingsManager = userServiceContext.getFormatSettingsManager();
                TimeZoneManager timeZoneManager = userServiceContext.getTimeZoneManager();
                DateFormatter dateFormatter = new DateFormatter(
                        timeZoneManager != null ? TimeZone.getInstance(timeZoneManager.getUserTimeZone().getID()) : TimeZone.getDefault(),
                        formatSettingsManager, userServiceContext.getLocaleManager());
                contextMap.put("dateFormatter", dateFormatter);
            }

            // renderContext is put twice, here and below. Both calls store the same value.
            contextMap.put("renderContext", conversionContext.getPageContext());
            if (conversionContext.getEntity() instanceof AbstractPage) {
                contextMap.put("space", ((AbstractPage) conversionContext.getEntity()).getSpace());
            }
            try {
                contextMap.put("action", AppActionContext.getAction());
            } catch (Exception e) {
                ConfiLogger.logWarnOnDebug("Could not add action into velcoty context for user macro rendering:", e);
            }
            contextMap.put("body", macroConfig.getTemplate());
            contextMap.put("renderContext", conversionContext.getPageContext());
            contextMap.put("config", BootstrapUtils.getBootstrapManager());
            contextMap.put("baseUrl", GeneralUtils.getBaseUrl());
            contextMap.put("generalUtil", new GeneralUtil());
            contextMap.put("res", AppActionContext.getResponse());
            contextMap.put("req", GeneralUtils.getRequest());
            contextMap.put("reqWrapper", RequestHelperWrapper.create(GeneralUtils.getRequest()));
            try {
                contextMap.put("sessionWrapper",
                        SessionHelperWrapper.create(GeneralUtils.getRequest() != null ? GeneralUtils.getRequest().getSession(false) : null));
            } catch (Exception skipped) {
                // skipping
            }
            // Macro parameters become Velocity variables named "param" plus the key. For example,
            // parameter "title" becomes $paramtitle.
            if (parameters != null) {
                for (String key : parameters.keySet()) {
                    contextMap.put("param" + key, parameters.get(key));
                }
            }
            // Declared defaults are used only when the macro instance did not set that parameter,
            // so values set on the instance always win.
            if (macroConfig.getParameters() != null) {
                for (MacroParameter macroParameter : macroConfig.getParameters()) {
                    if (!contextMap.containsKey("param" + macroParameter.getName()) && macroParameter.getDefaultValue() != null) {
                        contextMap.put("param" + macroParameter.getName(), macroParameter.getDefaultValue());
                    }
                }
            }
            return PerformanceTrackingVelocityRenderer.getRenderedContent(macroConfig.getTemplate(), contextMap);
        }
        return macroDefinition.getBodyText();
    }

    /**
     * Checks if body contains confiform definitions.
     *
     * @param body              body to check
     * @param conversionContext Confluence conversion context
     * @param userMacroLibraryMacros    macro library
     * @param userServiceContext        user service context
     * @param macrosToIgnore            macros to ignore
     * @return                  true if contains definitions
     * @throws XhtmlException   if exception occurs
     */
    private static boolean containsConfiFormsDefs(String body, ConversionContext conversionContext, Map<String, UserMacroConfig> userMacroLibraryMacros, UserServiceContext userServiceContext, String[] macrosToIgnore) throws
            XhtmlException {
        // This is a plain text search of the template source. Macros written in another form are
        // not found.
        return StringUtils.isNotBlank(body) && body.contains("ac:name=\"confiform-field-definition\"");
    }

    /**
     * Checks a body content for the usage of any form field macros.
     * @param body              body content to check
     * @param conversionContext Confluence conversion context
     * @param userMacroLibraryMacros     macro library
     * @param userServiceContext         user service context
     * @param macrosToIgnore             macros to ignore
     * @return                  true if there is at least one field
     * @throws XhtmlException   if exception occurs
     */
    private static boolean containsConfiFormsFields(String body, ConversionContext conversionContext, Map<String, UserMacroConfig> userMacroLibraryMacros, UserServiceContext userServiceContext, String[] macrosToIgnore) throws
            XhtmlException {
        return StringUtils.isNotBlank(body) && body.contains("ac:name=\"confiform-field\"");
    }

    /**
     * Checks a body content for the usage of any edit or register controls.
     * @param body                   body content to check
     * @param conversionContext      Confluence conversion context
     * @param userMacroLibraryMacros macro library
     * @param userServiceContext     user service context
     * @param macrosToIgnore         macros to ignore
     * @return                       true if there is at least one edit or register controls
     * @throws XhtmlException        if exception occurs
     */
    private static boolean containsConfiRegistrationOrEditControls(String body, ConversionContext conversionContext, Map<String, UserMacroConfig> userMacroLibraryMacros, UserServiceContext userServiceContext, String[] macrosToIgnore) throws
            XhtmlException {
        return StringUtils.isNotBlank(body) && (body.contains("ac:name=\"confiform-entry-register\"") || body.contains("ac:name=\"confiform-entry-edit\""));
    }

    /**
     * Retrieves a parameter of a specific form.
     *
     * @param macroDefinitions      macro definitions to search in
     * @param formName              Confluence Form name
     * @param parameter             looking for parameter
     * @return                      parameter value
     */
    public static String getConfiFormParameter(List<MacroDefinition> macroDefinitions, String formName, String parameter) {
        if (macroDefinitions != null) {
            for (MacroDefinition md : macroDefinitions) {
                Map<String, String> parameters = md.getParameters();
                // The first definition whose formName matches wins, and a null form name never
                // matches.
                if (formName != null && formName.equals(MacroUtils.getParameter(md, REGFORM_FORM_NAME_PARAM))) {
                    return parameters != null ? parameters.get(parameter) : null;
                }
            }
        }
        return null;
    }

    /**
     * Retrieves a body of a specific form.
     *
     * @param macroDefinitions      macro definitions to search in
     * @param formName              Confluence Form name
     * @return                      registrations form body
     */
    public static String getRegFormBody(List<MacroDefinition> macroDefinitions, String formName) {
        if (macroDefinitions != null) {
            for (MacroDefinition md : macroDefinitions) {
                if (formName != null && formName.equals(MacroUtils.getParameter(md, REGFORM_FORM_NAME_PARAM))) {
                    return md.getBodyText();
                }
            }
        }
        return "";
    }

    /**
     * Returns a number of macro definitions with a same form name.
     * @param macroDefinitions      list of definition
     * @param formName              Confluence Form name
     * @return                      number of registrations forms with the same name.
     */
    public static int countConfiFormMacros(List<MacroDefinition> macroDefinitions, String formName) {
        return countConfiFormMacros(macroDefinitions, formName, false);
    }

    /**
     * Returns a number of macro definitions with a same form name.
     * @param macroDefinitions      list of macro definitions
     * @param formName              Confluence Form name
     * @param includeAuditForms     if true then audit forms will be included
     * @return                      number of registration forms with same name found in macro definitions.
     */
    public static int countConfiFormMacros(List<MacroDefinition> macroDefinitions, String formName, boolean includeAuditForms) {
        // A null form name counts as zero. With audit forms included, "_log" is removed so the log
        // form counts as its base form.
        if (formName == null) {
            return 0;
        }
        int count = 0;
        if (includeAuditForms) {
            formName = StringUtils.replace(formName, "_log", "");
        }


        for (MacroDefinition md : macroDefinitions) {
            if (formName.equals(MacroUtils.getParameter(md, REGFORM_FORM_NAME_PARAM))) {
                count++;
            }
        }
        return count;
    }

    /**
     * Creates a random MD5 hash based on a value string.
     * @param value value to calculate hash of
     * @return      MD5 hash
     */
    public static String hash(String value) {
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.reset();
            // A random UUID is prefixed, so the same input gives a different hash on every call.
            // This makes the result usable as a unique token, not as a stable signature.
            messageDigest.update((UUID.randomUUID() + value).getBytes(StandardCharsets.UTF_8));
            byte[] resultByte = messageDigest.digest();
            return new String(Hex.encodeHex(resultByte));
        } catch (NoSuchAlgorithmException e) {
            // If MD5 is not available, the input with its non-word characters stripped is returned
            // instead. For example, "a-b c" becomes "abc".
            return value == null ? "" : value.replaceAll("\\W", "");
        }

    }

    /**
     * Creates MD5 hash of a macro definition parameters.
     * @param params macro definition parameters
     * @return       MD5 hash
     */
    public static String signature(Map<String, String> params) {
        return signature(printParameters(params));
    }

    /**
     * Calculates MD5 hash of a given value.
     * @param value given value
     * @return      MD5 value
     */
    public static String signature(String value) {
        // Blank input gives an empty string, not the MD5 of an empty string.
        if (StringUtils.isBlank(value)) {
            return "";
        }
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.reset();
            // UTF-8 is fixed, so the hash does not depend on the platform default charset.
            messageDigest.update(value.getBytes(StandardCharsets.UTF_8));
            byte[] resultByte = messageDigest.digest();
            // The result is 32 lowercase hex characters, two for each of the 16 digest bytes.
            return new String(Hex.encodeHex(resultByte));
        } catch (NoSuchAlgorithmException e) {
            return value.replaceAll("\\W", "");
        }
    }

    /**
     * Verifies if there are any edit controls defined.
     *
     * @param conversionContext         Confluence conversion context
     * @param body                      body to verify
     * @param xhtmlUtils                XHTML util to use to convert to view format
     * @param userMacroLibrary          user macro library
     * @param userServiceContext        user service context
     * @return                          true if at least one edit controls are defined
     * @throws XhtmlException           if exception occurs
     */
    public static boolean hasEditControlsDefined(ConversionContext conversionContext, String body, XhtmlContent xhtmlUtils, Map<String, UserMacroConfig> userMacroLibrary, UserServiceContext userServiceContext) throws
            XhtmlException {

        return !findMacroDefinitions(
                "confiform-entry-edit",
                body, xhtmlUtils, conversionContext, userMacroLibrary, userServiceContext).isEmpty();
    }

    /**
     * Verifies if there are any inline edit controls defined.
     *
     * @param conversionContext         Confluence conversion context
     * @param body                      body to verify
     * @param xhtmlUtils                XHTML util to use to convert to view format
     * @param userMacroLibrary          user macro library
     * @param userServiceContext        user service context
     * @return                          true if there are any inline edit controls
     * @throws XhtmlException           if exception occurs
     */
    public static boolean hasInlineEditControlsDefined(ConversionContext conversionContext, String body, XhtmlContent xhtmlUtils, Map<String, UserMacroConfig> userMacroLibrary, UserServiceContext userServiceContext) throws
            XhtmlException {

        List<MacroDefinition> macroDefinitions = findMacroDefinitions(
                "confiform-entry-edit",
                body, xhtmlUtils, conversionContext, userMacroLibrary, userServiceContext);

        for(MacroDefinition macroDefinition : macroDefinitions) {
            if (Boolean.parseBoolean(MacroUtils.getParameter(macroDefinition, "inline"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Verifies if a register control defined on a page.
     *
     * @param conversionContext          Confluence conversion context
     * @param body                       body to process
     * @param xhtmlUtils                 XHTML util to use to convert to view format
     * @param userMacroLibrary           user macro library
     * @param userServiceContext         user service context
     * @return                           true if there is at least one register control
     * @throws XhtmlException            if exception occurs
     */
    public static boolean hasRegisterControlDefined(ConversionContext conversionContext, String body, XhtmlContent xhtmlUtils, Map<String, UserMacroConfig> userMacroLibrary, UserServiceContext userServiceContext) throws XhtmlException {
        return !findMacroDefinitions("confiform-entry-register", body, xhtmlUtils, conversionContext, userMacroLibrary, userServiceContext).isEmpty();
    }

    public static boolean isContainer(MacroDefinition macroDefinition) {
        return "confiform-table".equals(macroDefinition.getName())
                || "confiform-table-merger".equals(macroDefinition.getName())
                || "confiform-card".equals(macroDefinition.getName())
                || "confiform-list".equals(macroDefinition.getName())
                || "confiform-calendar".equals(macroDefinition.getName());
    }

    /**
     * Verifies if there are any ConfiForms fields defined.
     *
     * @param conversionContext         Confluence conversion context
     * @param body                      body to process
     * @param xhtmlUtils                XHTML util to use to convert to view format
     * @param userMacroLibrary          user macro library
     * @param userServiceContext        user service context
     * @return                          true if there are any ConfiForms fields
     * @throws XhtmlException           if exception occurs
     */
    public static boolean hasConfiFormFields(ConversionContext conversionContext, String body, XhtmlContent xhtmlUtils, Map<String, UserMacroConfig> userMacroLibrary, UserServiceContext userServiceContext) throws
            XhtmlException {

        return !findMacroDefinitions(
                "confiform-field",
                body, xhtmlUtils, conversionContext, userMacroLibrary, userServiceContext).isEmpty();
    }

    /**
     * Converts definition to XHTML.
     * @param definition Confluence Macro Definition
     * @return           XHTML
     */
    public static String toMacroXhtml(MacroDefinition definition) {
        StringBuilder sb = new StringBuilder();
        sb.append("<ac:structured-macro ac:name=\"").append(definition.getName()).append("\" ac:schema-version=\"1\"")
                .append(addMacroId(definition))
                .append(">");
        Map<String, String> parameters = definition.getParameters();
        for(Map.Entry<String, String> nameValue : parameters.entrySet()) {
            // The RAW pseudo-parameter is not written. Parameter names are written unescaped, and
            // values are escaped.
            if (!": = | RAW | = :".equals(nameValue.getKey())) {
                sb.append("<ac:parameter ac:name=\"")
                        .append(nameValue.getKey())
                        .append("\">")
                        .append(GeneralUtils.xssSafe(nameValue.getValue()))
                        .append("</ac:parameter>");
            }
        }
        if (definition.hasBody()) {
            if (definition.getBody() instanceof RichTextMacroBody) {
                sb.append("<ac:rich-text-body>")
                        .append(getBodyText(definition))
                        .append("</ac:rich-text-body>");
            } else if (definition.getBody() instanceof PlainTextMacroBody) {
                sb.append("<ac:plain-text-body><![CDATA[")
                        .append(getBodyText(definition))
                        .append("]]></ac:plain-text-body>");
            } else {
                sb.append(getBodyText(definition));
            }
        }
        sb.append("</ac:structured-macro>");
        return sb.toString();
    }

    /**
     * Converts macro definition to a storage format.
     * @param macroDefinition   Confluence Macro definition
     * @param xhtmlUtils        XHTML util to use to convert to view format
     * @param conversionContext Confluence conversion context
     * @return                  macro definition in a storage format
     * @throws XhtmlException   if exception occurs
     */
    public static String toMacroXhtml(MacroDefinition macroDefinition, XhtmlContent xhtmlUtils, ConversionContext conversionContext) throws
            XhtmlException {
        return xhtmlUtils.convertMacroDefinitionToStorage(macroDefinition, conversionContext);
    }

    private static String addMacroId(MacroDefinition definition) {
        String macroId = getMacroId(definition);
        if (StringUtils.isNotBlank(macroId)) {
            return " ac:macro-id=\"" + macroId + "\"";
        }
        return "";
    }

    /**
     * Retrieves a body text from a macro definition. It will also ensure that the original body format is used.
     * @param definition macro definition
     * @return           body in storage format
     */
    public static String getBodyText(MacroDefinition definition) {
        try {
            // The storage stream keeps the original body format. Any failure falls back to
            // getBodyText.
            Streamable storageBodyStream = definition.getStorageBodyStream();
            StringWriter writer = new StringWriter();
            storageBodyStream.writeTo(writer);
            return writer.toString();
        } catch (Throwable e) {
            // skipped
        }

        return definition.getBodyText();
    }

    /**
     * Returns a parameter value from parameters
     * @param params        parameters map
     * @param parameterName name of the parameters
     * @param defaultValue  default value when the parameter is blank or missing
     * @return              value of a parameter
     */
    public static String getParameter(Map<String, String> params, String parameterName, String defaultValue) {
        if (params != null) {
            String value = params.get(parameterName);
            // Blank values count as missing, so the default is returned.
            if (StringUtils.isNotBlank(value)) {
                return value;
            }
        }
        return defaultValue;
    }

    /**
     * Returns a parameter value or an empty string.
     * @param params        parameters map
     * @param parameterName name of the parameter
     * @return              value or empty string
     */
    public static String getParameter(Map<String, String> params, String parameterName) {
        // A null map gives an empty string, but a missing key gives null.
        return params != null ? params.get(parameterName) : "";
    }

    /**
     * Returns macro definition parameters or an empty string.
     * @param def           macro definition
     * @param parameterName parameter name
     * @return              value or empty string
     */
    public static String getParameter(MacroDefinition def, String parameterName) {
        return def != null && def.getParameters() != null ? def.getParameters().get(parameterName) : "";
    }

    /**
     * Checks if a current user is a Confluence administrator or a super user.
     * @param permissionManager Confluence permission manager
     * @param userAccessor      Confluence user accessor
     * @return                  true if it is an administrator
     */
    public static boolean isHasAdministrativeAccess(PermissionManager permissionManager, UserAccessor userAccessor) {
        // Anonymous users are never administrators.
        if (AuthenticatedUserThreadLocal.getUsername() == null) {
            return false;
        }
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        return user != null && (permissionManager.isConfluenceAdministrator(user) || userAccessor.isSuperUser(user));
    }

    /**
     * Checks if a username is a member of a group.
     * @param userAccessor Confluence user accessor
     * @param username     username to verify
     * @param groupName    a group to verify membership
     * @return             true if a member of
     */
    public static boolean isInGroup(UserAccessor userAccessor, String username, String groupName) {
        if (StringUtils.isNotBlank(username)) {
            List<String> groups = userAccessor.getGroupNamesForUserName(username.trim());
            for(String group : groups) {
                if (group.equals(groupName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Retains only form initialization rules.
     * @param fieldRules original field rules, a list of Confiform Field Rules
     * @return           field rules that need to be executed on form initialization
     */
    public static List<ConfiFormFieldRules> retainOnlyFormInitRules(List<ConfiFormFieldRules> fieldRules) {
        if (fieldRules == null) {
            return Collections.emptyList();
        }
        List<ConfiFormFieldRules> formOnlyRules = new ArrayList<ConfiFormFieldRules>(fieldRules);
        // Rules that run only on user action are also removed here, unlike
        // retainOnlyUniqueFieldHandlerRules. After that, only the first rule per action field name
        // is kept.
        formOnlyRules.removeIf(rule -> rule.isOnUserActionOnly() || rule.isValidateOnDelete() || rule.isValidationRule()
                || rule.isValidationRuleDataset() || rule.isValidationUniquenessRule());
        Set<String> uniqueNames = new LinkedHashSet<String>();
        List<ConfiFormFieldRules> rules = new ArrayList<ConfiFormFieldRules>();
        for (ConfiFormFieldRules formFieldRules : formOnlyRules) {
            if (!uniqueNames.contains(formFieldRules.getActionFieldName())) {
                rules.add(formFieldRules);
                uniqueNames.add(formFieldRules.getActionFieldName());
            }
        }

        return rules;
    }

    /**
     * Retains only first field rules with each field name.
     * @param fieldRules list of Confiforms Field Rules
     * @return           rules at first order
     */
    public static List<ConfiFormFieldRules> retainOnlyUniqueFieldHandlerRules(List<ConfiFormFieldRules> fieldRules) {
        if (fieldRules == null) {
            return Collections.emptyList();
        }
        List<ConfiFormFieldRules> formOnlyRules = new ArrayList<ConfiFormFieldRules>(fieldRules);
        // Rules that run only on user action are kept here, and only the first rule per action
        // field name is kept.
        formOnlyRules.removeIf(rule -> rule.isValidateOnDelete() || rule.isValidationRule()
                || rule.isValidationRuleDataset() || rule.isValidationUniquenessRule());
        Set<String> uniqueNames = new LinkedHashSet<String>();
        List<ConfiFormFieldRules> rules = new ArrayList<ConfiFormFieldRules>();
        for (ConfiFormFieldRules formFieldRules : formOnlyRules) {
            if (!uniqueNames.contains(formFieldRules.getActionFieldName())) {
                rules.add(formFieldRules);
                uniqueNames.add(formFieldRules.getActionFieldName());
            }
        }

        return rules;
    }

    public static String decorateWithHoldingFieldName(String body, final String holdingFieldName, ConversionContext conversionContext, XhtmlContent xhtmlUtils) throws
            XhtmlException {
        return xhtmlUtils.updateMacroDefinitions(body, conversionContext, macroDefinition -> {
            if (macroDefinition.getName().equals("confiform-field")) {
                String fieldName = macroDefinition.getParameter("fieldName");
                if (StringUtils.isNotBlank(fieldName)) {
                    // Both the string and the typed parameter are set, so each view of the
                    // parameters sees the holding field name.
                    macroDefinition.setParameter("holdingFieldName", holdingFieldName);
                    macroDefinition.setTypedParameter("holdingFieldName", holdingFieldName);
                }
            }
            return macroDefinition;
        });
    }

    /**
     * Fixes HTML headers.
     * @param html original HTML with headers
     * @return     new HTML with fixed IDs for headers
     */
    public static String fixHtmlHeaders(String html) {
        if (StringUtils.isBlank(html)) {
            return html;
        }
        try {
            Document document = Jsoup.parse(html, "", Parser.xmlParser());

            String[] headers = new String[]{"h1", "h2", "h3", "h4", "h5", "h6"};
            for(String header : headers) {
                Elements elements = document.select(header);
                for(Element element : elements) {
                    if (!element.hasAttr("id")) {
                        String headerValue = element.text();
                        // Accents are replaced first and then every non-alphanumeric character is
                        // dropped. "Résumé 1" becomes "Resume1". Headers left empty get no id.
                        headerValue = ValueFinder.replaceAccents(headerValue).replaceAll("[^a-zA-Z0-9]", "");
                        if (StringUtils.isNotBlank(headerValue)) {
                            element.attr("id", headerValue);
                        }
                    }
                }
            }
            // Pretty printing is off, so the output keeps the original whitespace.
            document.outputSettings().prettyPrint(false);
            return document.toString();
        } catch (Throwable e) {
            // On any parse failure, the original HTML is returned.
            ConfiLogger.logWarn("Could not fix headers for '" + html + "', skipped. Error: " + e.getMessage(), e);
        }
        return html;
    }

    /**
     * Applies restrictions to field definitions.
     * @param fieldDefs          a list of Confiform field definitions
     * @param userAccessor       Confluence user accessor
     * @param username           username
     */
    public static void applyRestrictionsOnFields(List<RegEntryDef> fieldDefs, UserAccessor userAccessor, String username) {
        applyRestrictionsOnFields(fieldDefs, userAccessor, username, true, null, false);
    }

    /**
     * Checks if a field definition is edit restricted.
     * @param def          ConfiForms field definition
     * @param userAccessor Confluence user accessor
     * @param username     username
     * @return             true if edit is restricted
     */
    public static boolean isEditRestricted(RegEntryDef def, UserAccessor userAccessor, String username) {
        return isEditRestricted(def, userAccessor, username, null);
    }

    /**
     * Checks if a field definition is edit restricted.
     *
     * @param def          ConfiForms field definition
     * @param userAccessor Confluence user accessor
     * @param username     username
     * @param callback     callback to process restrictions
     * @return             true if edit is restricted
     */
    public static boolean isEditRestricted(RegEntryDef def, UserAccessor userAccessor, String username, OnRestrictionCallback callback) {
        List<RegEntryDef> fieldDefs = new ArrayList<RegEntryDef>();
        fieldDefs.add(def);
        applyRestrictionsOnFields(fieldDefs, userAccessor, username, true, callback, true);
        // True if the field was removed, or if it was kept but made read-only.
        return fieldDefs.isEmpty() || fieldDefs.iterator().next().isReadOnly();
    }

    /**
     * Applies restrictions to field definitions.
     * @param fieldDefs          a list of Confiform field definitions
     * @param userAccessor       Confluence user accessor
     * @param username           username
     * @param callback           callback to process restrictions
     */
    public static void applyRestrictionsOnFields(List<RegEntryDef> fieldDefs, UserAccessor userAccessor, String username, OnRestrictionCallback callback) {
        applyRestrictionsOnFields(fieldDefs, userAccessor, username, true, callback, false);
    }

    /**
     * Applies restrictions to field definitions.
     * @param fieldDefs          a list of Confiform field definitions
     * @param userAccessor       Confluence user accessor
     * @param username           username
     * @param removeOnEditCheck  if true then field will be removed if it is restricted for edit
     */
    public static void applyRestrictionsOnFields(List<RegEntryDef> fieldDefs, UserAccessor userAccessor, String username, boolean removeOnEditCheck) {
        applyRestrictionsOnFields(fieldDefs, userAccessor, username, true, null, removeOnEditCheck);
    }

    public static boolean isEditRestricted(RegEntryDef def, UserAccessor userAccessor, String username, OnRestrictionCallback callback, boolean removeOnEditCheck) {
        ArrayList<RegEntryDef> fieldDefs = new ArrayList<RegEntryDef>();
        fieldDefs.add(def);
        applyRestrictionsOnFields(fieldDefs, userAccessor, username, true, callback, removeOnEditCheck);
        // Unlike the four-argument overload, this one reports only removal. A field that is merely
        // made read-only gives false.
        return fieldDefs.isEmpty();
    }

    /**
     * Applies restrictions to field definitions.
     * @param fieldDefs          a list of Confiform field definitions
     * @param userAccessor       Confluence user accessor
     * @param username           username
     * @param callback           callback to process restrictions
     * @param removeOnEditCheck  if true then field will be removed if it is restricted for edit
     */
    public static void applyRestrictionsOnFields(List<RegEntryDef> fieldDefs, UserAccessor userAccessor, String username, OnRestrictionCallback callback, boolean removeOnEditCheck) {
        applyRestrictionsOnFields(fieldDefs, userAccessor, username, true, callback, removeOnEditCheck);
    }

    /**
     * Applies field restrictions to field definitions.
     * @param fieldDefs          a list of ConfiForms field definitions
     * @param userAccessor       Confluence user accessor
     * @param username           username
     * @param excludeFormulaFields if set to true then formula fields will not be processed
     * @param callback             callback to process restrictions
     * @param removeOnEditCheck if true then field will be removed if it is restricted for edit
     */
    public static void applyRestrictionsOnFields(List<RegEntryDef> fieldDefs,
                                                 UserAccessor userAccessor, String username, boolean excludeFormulaFields, OnRestrictionCallback callback, boolean removeOnEditCheck) {
        // Group names are fetched once for the whole list. An anonymous or blank user gets no
        // groups.
        List<String> groups = StringUtils.isBlank(username) ? Collections.<String>emptyList() : userAccessor.getGroupNamesForUserName(username);
        Iterator<RegEntryDef> iterator = fieldDefs.iterator();
        while (iterator.hasNext()) {
            RegEntryDef def = iterator.next();
            // With excludeFormulaFields set, formula fields are skipped completely. They are
            // neither removed nor marked read-only.
            if (excludeFormulaFields && def.isFormula()) {
                continue;
            }
            boolean remove = false;
            boolean readonly = def.isReadOnly();

            List<String> restrictions = new ArrayList<String>();
            if (def.hasRestrictions()) {
                for(String restriction : def.getRestrictions()) {

                    if (callback != null) {
                        restriction = callback.onRestriction(restriction);
                    }

                    if (StringUtils.isNotBlank(restriction)) {
                        // The callback may resolve a restriction to blank, and then the
                        // restriction is dropped. Values holding commas are split into separate
                        // names.
                        restrictions.addAll(Arrays.asList(restriction.split(",")));
                    }
                }
            }

            if (!restrictions.isEmpty()) {
                remove = checkRestriction(username, groups, restrictions);
            }

            // The same list is reused for edit restrictions. It must be cleared here, or view
            // restrictions would also count as edit restrictions.
            restrictions.clear();
            if (def.hasEditRestrictions()) {
                for(String restriction : def.getEditRestrictions()) {

                    if (callback != null) {
                        restriction = callback.onRestriction(restriction);
                    }

                    if (StringUtils.isNotBlank(restriction)) {
                        restrictions.addAll(Arrays.asList(restriction.split(",")));
                    }
                }
            }

            if (!restrictions.isEmpty()) {
                boolean editRestricted = checkRestriction(username, groups, restrictions);
                // A field that is already read-only stays read-only. Otherwise it becomes
                // read-only exactly when the edit restriction applies to this user.
                readonly = def.isReadOnly() ? def.isReadOnly() : editRestricted;
                if (removeOnEditCheck && editRestricted) {
                    remove = true;
                }
            }

            // Removed fields are dropped through the iterator, which is the only safe way to
            // remove during iteration. Fields that are kept get their read-only flag written back.
            if (remove) {
                iterator.remove();
            } else {
                def.setReadOnly(readonly);
            }
        }
    }

    /**
     * Applies edit restrictions to field definitions.
     * @param fieldDefs            a list of ConfiForms field definitions
     * @param userAccessor         Confluence user accessor
     * @param username             username
     * @param excludeFormulaFields if set to true then formula fields will not be processed
     * @param callback             callback to process restrictions
     */
    public static void applyEditRestrictionsOnFields(List<RegEntryDef> fieldDefs,
                                                     UserAccessor userAccessor, String username, boolean excludeFormulaFields, OnRestrictionCallback callback) {
        List<String> groups = StringUtils.isBlank(username) ? Collections.<String>emptyList() : userAccessor.getGroupNamesForUserName(username);
        for (RegEntryDef def : fieldDefs) {
            if (excludeFormulaFields && def.isFormula()) {
                continue;
            }

            boolean readonly = def.isReadOnly();

            // Edit and view restrictions are combined here. A user not allowed to view the field
            // also becomes unable to edit it.
            List<String> restrictions = new ArrayList<String>();
            if (def.hasEditRestrictions()) {
                for(String restriction : def.getEditRestrictions()) {

                    if (callback != null) {
                        restriction = callback.onRestriction(restriction);
                    }

                    if (StringUtils.isNotBlank(restriction)) {
                        restrictions.addAll(Arrays.asList(restriction.split(",")));
                    }
                }
            }

            if (def.hasRestrictions()) {
                for(String restriction : def.getRestrictions()) {

                    if (callback != null) {
                        restriction = callback.onRestriction(restriction);
                    }

                    if (StringUtils.isNotBlank(restriction)) {
                        restrictions.addAll(Arrays.asList(restriction.split(",")));
                    }
                }
            }

            if (!restrictions.isEmpty()) {
                // Read-only definitions stay read-only. Others become read-only when the combined
                // restrictions deny this user.
                readonly = def.isReadOnly() ? def.isReadOnly() : checkRestriction(username, groups, restrictions);
            }

            def.setReadOnly(readonly);
        }
    }

    /**
     * This returns true when access is restricted. An empty list, or one holding only blank
     * entries, restricts nothing. Otherwise the user passes only by matching a username or a
     * group, case-insensitively. A null username (anonymous) is always restricted by a non-blank
     * list.
     */
    private static boolean checkRestriction(String username, List<String> groups, List<String> restrictions) {
        boolean onlyEmpty = true;
        for(String restriction : restrictions) {
            // Each restriction may still hold commas, so it is split again here with trimming.
            String[] rests = GeneralUtils.splitWithTrim(restriction, ",");
            for (String r : rests) {
                if (StringUtils.isNotBlank(r)) {
                    onlyEmpty = false;
                    break;
                }
            }
        }
        if (onlyEmpty) {
            return false;
        }
        if (username != null) {

            for(String restriction : restrictions) {
                String[] rests = GeneralUtils.splitWithTrim(restriction, ",");
                for(String r : rests) {
                    if (r.trim().equalsIgnoreCase(username)) {
                        return false;
                    }
                }
                for (String r : rests) {
                    for (String group: groups) {
                        if (r.trim().equalsIgnoreCase(group)) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Removes sections from a list of field definitions.
     * @param fieldDefs a list of ConfiForms field definitions to remove sections from
     */
    public static void removeSections(List<RegEntryDef> fieldDefs) {
            fieldDefs.removeIf(RegEntryDef::isSection);
    }

    /**
     * Removes auto fields from a list of field definitions.
     * @param fieldDefs field definitions to remove from
     */
    public static void removeAutoFields(List<RegEntryDef> fieldDefs) {
        fieldDefs.removeIf(entryDef -> entryDef instanceof AutoRegEntryDef);
    }

    /**
     * Removes all field definitions that has restricitons.
     * @param fieldDefs field definitions
     */
    public static void removeRestricted(List<RegEntryDef> fieldDefs) {
        fieldDefs.removeIf(RegEntryDef::hasRestrictions);
    }

    /**
     * Validates the access of the current user to fields and throws an IllegalAccessException if
     * restricted fields are found.
     *
     * @param fields            filters
     * @param fieldDefs         field definitions
     * @param permissionManager permission manager
     * @param userAccessor      UserAccessor
     * @param username          username of the current user
     * @throws IllegalAccessException if user not allowed to work with a field
     */
    public static void validateRestrictedFields(List<ConfiFormField> fields,
                                                List<RegEntryDef> fieldDefs, PermissionManager permissionManager, UserAccessor userAccessor,
                                                String username) throws IllegalAccessException {
        for(ConfiFormField field : fields) {
            Set<String> fieldNames = new LinkedHashSet<String>();
            if (field.isExpression()) {
                List<String> allFields = new ArrayList<String>();
                for (RegEntryDef def : fieldDefs) {
                    allFields.add(def.getName());
                }
                // Field names are sorted shortest first. Every name contained in the expression is
                // collected, so "a" is also taken from "ab".
                Collections.sort(allFields, new Comparator<String>() {
                    @Override
                    public int compare(String oneField, String anotherField) {
                        int delta = oneField.length() - anotherField.length();
                        return delta;
                    }
                });
                String exp = field.getName();
                for (String fld : allFields) {
                    if (exp.contains(fld)) {
                        fieldNames.add(fld);
                    }
                }
            } else {
                fieldNames.add(field.getName());
            }

            for (String fieldName : fieldNames) {
                for (RegEntryDef def : fieldDefs) {
                    if (def.getName().equals(fieldName) && def.hasRestrictions()) {
                        boolean ok = false;
                        if (username != null) {
                            String[] restrictions = def.getRestrictions();
                            List<String> groups = userAccessor.getGroupNamesForUserName(username);
                            for(String restriction : restrictions) {
                                // This check is exact and case-sensitive, and entries are not
                                // split on commas, unlike checkRestriction.
                                if (restriction.trim().equals(username)) {
                                    ok = true;
                                }

                                for (String group : groups) {
                                    if (restriction.trim().equals(group)) {
                                        ok = true;
                                    }
                                }
                            }
                        }
                        if (!ok) {
                            // One restricted field the user may not use fails the whole
                            // validation.
                            throw new IllegalAccessException("Access denied for field: " + def.getName());
                        }
                    }
                }
            }
        }
    }

    /**
     * Converts storage to view with attempt to remove surrounding paragraphs.
     * @param xhtmlUtils                 XHTML util to use to convert to view format
     * @param body              body to convert to HTML
     * @param dcc               Confluence conversion context
     * @return                  HTML view of a storage formatted body
     * @throws Exception        if exception occurs
     */
    public static String convertStorageToView(XhtmlContent xhtmlUtils, String body, ConversionContext dcc) throws Exception {
        return convertStorageToView(xhtmlUtils, body, dcc, true);
    }

    /**
     * Converts storage to view with possibility to remove surrounding paragraphs.
     * @param xhtmlUtils                 XHTML util to use to convert to view format
     * @param body              body to convert to HTML
     * @param dcc               Confluence conversion context
     * @param attemptToRemoveParagraphs if true then an extra paragraph will be removed from surround the body
     * @return                  HTML view of a storage formatted body
     * @throws Exception        if exception occurs
     */
    public static String convertStorageToView(XhtmlContent xhtmlUtils, String body, ConversionContext dcc, boolean attemptToRemoveParagraphs) throws Exception {
        long start = System.currentTimeMillis();
        String converted = "";
        try {
            StringBuilder prepared = prepareTheStorage(body);
            // When the prepared storage starts with "<p>" and ends with "</p>", the converted
            // output is returned as is. Paragraph cleanup runs only on other input. This is the
            // opposite of what the flag name suggests, so keep the condition as it is unless
            // callers are checked.
            converted = attemptToRemoveParagraphs && isStartsAndEndsWithParagraphs(prepared) ?
                    convertStorage(xhtmlUtils, dcc, prepared)
                    : cleanFromParagraphs(convertStorage(xhtmlUtils, dcc, prepared));
            return converted;
        } finally {
            ConfiLogger.log("Prepared and converted in " + (System.currentTimeMillis() - start) + " ms. Converted size = " + converted.length() + " bytes");
        }
    }

    private static String convertStorage(XhtmlContent xhtmlUtils, ConversionContext dcc, StringBuilder prepared) throws
            XMLStreamException, XhtmlException {
        long start = System.currentTimeMillis();
        String converted = "";
        try {
            // suppresses the Scroll Translations transformer during the conversion
            dcc.setProperty("com.k15t.scroll.scroll-translations:suppress-translation-transformer", Boolean.TRUE);
            converted = xhtmlUtils.convertStorageToView(prepared.toString(), dcc);
            converted = cleanExtraSpaceInTextArea(converted);
            return converted;
        } finally {
            ConfiLogger.log("Converted in " + (System.currentTimeMillis() - start) + " ms (storage size = " + prepared.length() + " bytes). Converted size = " + converted.length() + " bytes");
        }
    }

    private static String cleanExtraSpaceInTextArea(String convertedBody) {
        // This removes the single space the converter leaves inside empty textareas, so they start
        // out empty.
        return StringUtils.replace(convertedBody, "\"> </textarea>", "\"></textarea>");
    }

    private static boolean isStartsAndEndsWithParagraphs(StringBuilder body) {
        if (body == null) {
            return false;
        }
        String s = body.toString();
        return s.startsWith("<p>") && s.endsWith("</p>");
    }

    /**
     * Cleans HTML from surrounding paragraphs.
     * @param output HTML to clean
     * @return       a cleaned HTML
     */
    public static String cleanFromParagraphs(String output) {
        if (StringUtils.isNotBlank(output)) {
            // The content-wrapper div is removed first, then a plain paragraph, then an
            // auto-cursor-target paragraph. The order matters, because each step can expose the
            // next wrapper.
            if (output.startsWith("<div class=\"content-wrapper\">") && output.endsWith("</div>")) {
                output = output.substring("<div class=\"content-wrapper\">".length(),
                        output.length() - "</div>".length()).trim();
            }
            if (output.startsWith("<p>") && output.endsWith("</p>")
                    && !containsParagraphInside(output.substring("<p>".length()))
                    ) {
                output = output.substring("<p>".length(),
                        output.length() - "</p>".length()).trim();
            }
            if (output.startsWith("<p class=\"auto-cursor-target\">") && output.endsWith("</p>")
                    && !containsParagraphInside(output.substring("<p class=\"auto-cursor-target\">".length()))
                    ) {
                output = output.substring("<p class=\"auto-cursor-target\">".length(),
                        output.length() - "</p>".length()).trim();
            }
            return output.trim();
        }
        return output;
    }

    private static boolean containsParagraphInside(String text) {
        return StringUtils.isNotBlank(text) && (text.contains("<p>") || text.contains("<p "));
    }

    /**
     * Prepares storage formatted body for processing by parsers.
     * @param body body to prepare
     * @return prepared body
     */
    public static StringBuilder prepareTheStorage(String body) {
        ConfiLogger.log("Preparing the storage: " + body);
        try {
            if (body != null) {
                body = removeTag(body, " inplace-header-id=").toString();
                body = removeTag(body, " data-fm-marker=").toString();
                body = removeTag(body, " talk-marker=").toString();
                body = removeTag(body, " talk-page-id=").toString();
                body = removeTag(body, " talk-page-version=").toString();
                return removeTag(body, " talk-br=");
            }
            return new StringBuilder();
        } finally {
            ConfiLogger.log("Done preparing the storage");
        }
    }

    private static StringBuilder removeTag(String body, String tag) {
        int pos = 0;
        int start = 0;
        StringBuilder sb = new StringBuilder();
        // This cuts out every attribute "name=\"value\"" that starts with the given text. The
        // search looks for the attribute name followed by a quote and skips past the next quote.
        while ((pos = body.indexOf(tag + "\"", start)) > -1) {
            sb.append(body.substring(start, pos));
            start = body.indexOf("\"", pos + (tag + "\"").length()) + 1;
        }

        // When the body ends exactly after a removed attribute, nothing is left to copy.
        if (start < body.length()) {
            sb.append(body.substring(start));
        }

        return sb;
    }

    /**
     * Retrieves a set of internal ConfiForms context entities fields.
     * @param userServiceContext user service context
     * @return fields
     */
    public static List<RegEntryDef> getContextRegEntryDefs(UserServiceContext userServiceContext) {
        List<RegEntryDef> defs = new ArrayList<RegEntryDef>();
        TimestampTextRegEntryDef todayDef = new TimestampTextRegEntryDef("_today", null, null, null, false, null, null,
                null, false, RegEntryDef.Restrictions.NO_RESTRICTIONS);
        todayDef.setFormatSettingsManager(userServiceContext.getFormatSettingsManager());
        defs.add(todayDef);
        TimestampTextRegEntryDef nowDef = new TimestampTextRegEntryDef("_now", null, null, null, false, null, null, null,
                false, RegEntryDef.Restrictions.NO_RESTRICTIONS);
        nowDef.setFormatSettingsManager(userServiceContext.getFormatSettingsManager());
        defs.add(nowDef);
        NumericRegEntryDef countDef = new NumericRegEntryDef("_count", null, null, null, false, null, null, null,
                false, RegEntryDef.Restrictions.NO_RESTRICTIONS);
        countDef.setFormatSettingsManager(userServiceContext.getFormatSettingsManager());
        countDef.setLocaleManager(userServiceContext.getLocaleManager());
        defs.add(countDef);

        NumericRegEntryDef totalDef = new NumericRegEntryDef("_total", null, null, null, false, null, null, null,
                false, RegEntryDef.Restrictions.NO_RESTRICTIONS);
        totalDef.setFormatSettingsManager(userServiceContext.getFormatSettingsManager());
        totalDef.setLocaleManager(userServiceContext.getLocaleManager());
        defs.add(totalDef);

        UserRegEntryDef userDef = new UserRegEntryDef("_user", null, null, null, false, null, null, null,
                false, RegEntryDef.Restrictions.NO_RESTRICTIONS);
        userDef.setStorageManager(userServiceContext.getStorageManager());
        defs.add(userDef);

        PageRegEntryDef page = new PageRegEntryDef("_page", null, null, null, false, null, null, null,
                false, RegEntryDef.Restrictions.NO_RESTRICTIONS);
        page.setPageManager(userServiceContext.getPageManager());
        if (userServiceContext.getStorageManager() != null) {
            page.setPermissionManager(userServiceContext.getStorageManager().getPermissionManager());
        }
        defs.add(page);

        PageRegEntryDef storagePage = new PageRegEntryDef("_storagePage", null, null, null, false, null, null, null,
                false, RegEntryDef.Restrictions.NO_RESTRICTIONS);
        storagePage.setPageManager(userServiceContext.getPageManager());
        if (userServiceContext.getStorageManager() != null) {
            storagePage.setPermissionManager(userServiceContext.getStorageManager().getPermissionManager());
        }
        defs.add(storagePage);

        TextRegEntryDef atlTokenDef = new TextRegEntryDef("_atl_token", null, null, null, false, null, null, null,
                false, RegEntryDef.Restrictions.NO_RESTRICTIONS);
        defs.add(atlTokenDef);

        return defs;
    }

    /**
     * Retrieves a set of standard fields for every ConfiForm form.
     * @param userServiceContext user service context
     * @return fields
     */
    public static List<RegEntryDef> getSystemRegEntryDefs(UserServiceContext userServiceContext) {
        List<RegEntryDef> defs = new ArrayList<RegEntryDef>();
        defs.add(RegEntryDef.fromSystemDefinition("id", userServiceContext, true));
        defs.add(RegEntryDef.fromSystemDefinition("createdBy", userServiceContext, true));
        defs.add(RegEntryDef.fromSystemDefinition("ownedBy", userServiceContext, true));
        defs.add(RegEntryDef.fromSystemDefinition("recordId", userServiceContext, true));
        defs.add(RegEntryDef.fromSystemDefinition("created", userServiceContext, true));
        defs.add(RegEntryDef.fromSystemDefinition("dateCreatedFormatted", userServiceContext, true));
        return defs;
    }

    /**
     * Checks if a body has no meaningful content.
     *
     * @param body body to verify
     * @return true if the body is blank
     */
    public static boolean isBlankBody(String body) {
        body = prepareBody(body);
        return StringUtils.isBlank(body)
                || "<p></p>".equalsIgnoreCase(body.trim())
                || "<p><br /></p>".equalsIgnoreCase(body.trim())
                || "<p><br/></p>".equalsIgnoreCase(body.trim())
                || StringUtils.isBlank(body.replaceAll("<p></p>", "").trim());
    }

    /**
     * Prepares body for processing.
     * @param body original body
     * @return prepared body
     */
    public static String prepareBody(String body) {
        if (body != null) {
            body = body.trim();
            body = StringUtils.replace(body, "\u00A0", " ");
            body = StringUtils.replace(body, "<br/>", "");
            // The search text is a backslash followed by t, not a tab character.
            body = StringUtils.replace(body, "\\t", " ");
            body = body.replace('\u00A0', ' ');
            // Only one outer <p> or <pre> pair is removed, and only when the whole trimmed body is
            // wrapped by it.
            body = removeClosingTags(body, "<p>", "</p>");
            body = removeClosingTags(body, "<pre>", "</pre>");
            body = body.trim();
        }
        return body;
    }

    /**
     * Removes surrounding HTML tags from selected content.
     * @param body     original body
     * @param startTag start tag
     * @param endTag   end tag
     * @return         body without surrounding HTML tags
     */
    private static String removeClosingTags(String body, String startTag, String endTag) {
        if (body.startsWith(startTag) && body.endsWith(endTag)) {
            body = body.substring(startTag.length()).trim();
            body = body.substring(0, body.length() - endTag.length()).trim();
        }
        return body.trim();
    }

    /**
     * Checks if a current user has administered access rights to a form.
     *
     * @param ceo                Confluence Content Entity Object to check
     * @param formName           Confluence form name to verify
     * @param xhtmlUtils         XHTML util to use to convert to view format
     * @param dcc                Confluence conversion context
     * @param userAccessor       Confluence user accessor
     * @param username           username of a current user
     * @param userMacroLibrary   user macro library
     * @param userServiceContext user service context
     * @return                   true if an admin user
     */
    public static boolean isFormAdmin(ContentEntityObject ceo, String formName, XhtmlContent xhtmlUtils, ConversionContext dcc, UserAccessor userAccessor, String username,
                                      Map<String, UserMacroConfig> userMacroLibrary, UserServiceContext userServiceContext) {
        return isUserOfSpecialRole(ceo, formName, xhtmlUtils, dcc, userAccessor, username, userMacroLibrary,
                "additionalFormAdmins", userServiceContext);
    }

    /**
     * Verifies if a current user has "formSuperUser" roles.
     * @param ceo                Confluence Content Entity Object to check
     * @param formName           Confluence form name to verify
     * @param xhtmlUtils         XHTML util to use to convert to view format
     * @param dcc                Confluence conversion context
     * @param userAccessor       Confluence user accessor
     * @param username           username of a current user
     * @param userMacroLibrary   user macro library
     * @param userServiceContext user service context
     * @return                   true if a super user
     */
    public static boolean isFormSuperUser(ContentEntityObject ceo, String formName, XhtmlContent xhtmlUtils, ConversionContext dcc, UserAccessor userAccessor, String username,
                                          Map<String, UserMacroConfig> userMacroLibrary, UserServiceContext userServiceContext) {
        return isUserOfSpecialRole(ceo, formName, xhtmlUtils, dcc, userAccessor, username, userMacroLibrary,
                "formSuperUsers", userServiceContext);
    }

    /**
     * Verifies if a current user has "formSuperUsers" or "additionalFormAdmins" roles.
     * @param ceo                Confluence Content Entity Object to check
     * @param formName           Confluence form name to verify
     * @param xhtmlUtils         XHTML util to use to convert to view format
     * @param dcc                Confluence conversion context
     * @param userAccessor       Confluence user accessor
     * @param username           username of a current user
     * @param userMacroLibrary   user macro library
     * @param userServiceContext user service context
     * @return                   true if a super user
     */
    public static boolean isWithSuperRights(ContentEntityObject ceo, String formName, XhtmlContent xhtmlUtils, ConversionContext dcc, UserAccessor userAccessor,
                                            String username, Map<String, UserMacroConfig> userMacroLibrary, UserServiceContext userServiceContext) {
        return isFormSuperUser(ceo, formName, xhtmlUtils, dcc, userAccessor, username, userMacroLibrary, userServiceContext)
                || isFormAdmin(ceo, formName, xhtmlUtils, dcc, userAccessor, username, userMacroLibrary, userServiceContext);
    }

    /**
     * Checks if a user has a view-rights role.
     *
     * @param ceo                Confluence Content Entity Object to check
     * @param formName           Confluence form name to verify
     * @param userServiceContext user service context
     * @return                   true if a view-rights user
     */
    public static boolean isWithViewRights(ContentEntityObject ceo, String formName, UserServiceContext userServiceContext) {
        PermissionManager permissionManager = userServiceContext.getStorageManager().getPermissionManager();
        return AbstractConfiFormMacro.isWithViewRights(formName,
                permissionManager,
                userServiceContext.getUserMacroLibraryMacros(),
                userServiceContext.getXhtmlUtils(),
                userServiceContext,
                userServiceContext.getStorageManager().getConfiFormsSettingsManager(), ceo);
    }

    /**
     * Verifies if a current user has "formSuperUsers" or "additionalFormAdmins" roles from the user service context.
     *
     * @param  userServiceContext user service context
     * @return                    true if a super user
     */
    public static boolean isWithSuperRights(UserServiceContext userServiceContext) {
        return isWithSuperRights(
                userServiceContext.getConfiFormsPage().getOriginalCEO(),
                userServiceContext.getConfiFormsPage().getFormName(),
                userServiceContext);
    }

    /**
     * Verifies if a current user has "formSuperUsers" or "additionalFormAdmins" roles.
     * @param ceo                Confluence Content Entity Object to check
     * @param formName           Confluence form name to verify
     * @param userServiceContext user service context
     * @return                   true if a super user
     */
    public static boolean isWithSuperRights(ContentEntityObject ceo, String formName, UserServiceContext userServiceContext) {
        PermissionManager permissionManager = userServiceContext.getStorageManager().getPermissionManager();
        UserAccessor userAccessor = userServiceContext.getStorageManager().getUserAccessor();
        if (ceo == null) {
            return false;
        }
        // This is true for editors who are Confluence administrators, for any signed-in user who
        // may edit the content, or for users listed as form super users or admins in the form's
        // parameters.
        return permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.EDIT, ceo) && isHasAdministrativeAccess(permissionManager, userAccessor)
                || permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.EDIT, ceo) && !isAnonymousUser()
                || isWithSuperRights(ceo, formName, userServiceContext.getXhtmlUtils(), new DefaultConversionContext(ceo.toPageContext()), userAccessor,
                AuthenticatedUserThreadLocal.getUsername(), userServiceContext.getUserMacroLibraryMacros(), userServiceContext);
    }

    /**
     * Checks if a CEO is admin for a current user.
     *
     * @param ceo                Confluence Content Entity Object to check
     * @param formName           Confluence form name to verify
     * @param userServiceContext user service context
     * @return                   true if he is an admin
     */
    public static boolean isAdmin(ContentEntityObject ceo, String formName, UserServiceContext userServiceContext) {
        PermissionManager permissionManager = userServiceContext.getStorageManager().getPermissionManager();
        UserAccessor userAccessor = userServiceContext.getStorageManager().getUserAccessor();
        // This works like isWithSuperRights, but the last check uses only the additionalFormAdmins
        // list. It has no null check on ceo.
        return permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.EDIT, ceo) && isHasAdministrativeAccess(permissionManager, userAccessor)
                || permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.EDIT, ceo) && !isAnonymousUser()
                || isFormAdmin(ceo, formName, userServiceContext.getXhtmlUtils(), new DefaultConversionContext(ceo.toPageContext()), userAccessor,
                AuthenticatedUserThreadLocal.getUsername(), userServiceContext.getUserMacroLibraryMacros(), userServiceContext);
    }

    private static boolean isUserOfSpecialRole(ContentEntityObject ceo, String formName, XhtmlContent xhtmlUtils, ConversionContext dcc, UserAccessor userAccessor,
                                               String username, Map<String, UserMacroConfig> userMacroLibrary, String formParameterName, UserServiceContext userServiceContext) {
        if (StringUtils.isNotBlank(formName)) {
            try {
                // Anonymous users never get a special role here.
                if (!isAnonymousUser()) {
                    List<MacroDefinition> macroDefinitions = findMacroDefinitions("confiform",
                            ceo.getBodyAsString(), xhtmlUtils, dcc, userMacroLibrary, userServiceContext);
                    String usersOrGroupsList = getConfiFormParameter(macroDefinitions, formName, formParameterName);
                    // Lists that reference entry values are resolved first against an empty entry
                    // and the current user's context.
                    if (ValueFinder.hasEntryRef(usersOrGroupsList)) {
                        List<RegEntryDef> fieldDefs = findFieldDefs(dcc, formName, ceo.getBodyAsString(), userServiceContext);
                        usersOrGroupsList = ValueFinder.applyContextDataVars(usersOrGroupsList, ValueFinder.createCopyWithExtendedContext(new RegEntry(), userServiceContext),
                                AuthenticatedUserThreadLocal.get(), fieldDefs, false, true, userServiceContext);
                    }
                    if (StringUtils.isNotBlank(usersOrGroupsList)) {
                        String[] formAdmins = usersOrGroupsList.split(",");
                        List<String> groups = userAccessor.getGroupNamesForUserName(username);
                        for( String fa : formAdmins ) {
                            // Names and groups are compared after trimming and ignoring case.
                            if (fa.trim().equalsIgnoreCase(username)) {
                                return true;
                            }
                            for( String group : groups) {
                                if (fa.trim().equalsIgnoreCase(group)) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            } catch (XhtmlException e) {
                ConfiLogger.logWarn("Could not verify user's role on form: " + formName + ". Skipped", e);
            } catch (MacroExecutionException e) {
                ConfiLogger.logWarn("Could not verify user's role on form: " + formName + ". Skipped", e);
            }
        }
        return false;
    }

    /**
     * Checks if a current user is anonymous.
     * @return true if anonymous
     */
    public static boolean isAnonymousUser() {
        // A null username from the thread-local user means anonymous.
        return AuthenticatedUserThreadLocal.getUsername() == null;
    }

    /**
     * Process restrictions with replacement of dynamic variables.
     * @param entry              registration entry
     * @param userServiceContext user service context
     * @param regEntryDef        definition to process
     */
    public static void applyContextAwarenessToRestrictions(RegEntry entry, UserServiceContext userServiceContext, RegEntryDef regEntryDef) {
        String editRestrictionsSettings = regEntryDef.getEditRestrictionsSettings();
        String restrictionsSettings = regEntryDef.getRestrictionsSettings();

        editRestrictionsSettings = ValueFinder.applyContextDataVars(editRestrictionsSettings, entry,
                AuthenticatedUserThreadLocal.get(), Collections.nCopies(1, regEntryDef), false, true, userServiceContext);
        restrictionsSettings = ValueFinder.applyContextDataVars(restrictionsSettings, entry,
                AuthenticatedUserThreadLocal.get(), Collections.nCopies(1, regEntryDef), false, true, userServiceContext);

        // Both restriction strings are resolved against the entry and the current user, then
        // stored back on the definition.
        regEntryDef.updateRestrictions(new RegEntryDef.Restrictions(restrictionsSettings, editRestrictionsSettings));
    }

    /**
     * Verifies if a set of restrictions denies access to a current user or an anonymous one.
     *
     * @param restrictions restrictions to verify, comma separated usernames or groups
     * @param userAccessor user accessor
     * @param username     username to check
     * @return             true if access is restricted
     */
    public static boolean isRestricted(String restrictions, UserAccessor userAccessor, String username) {
        if (StringUtils.isBlank(restrictions)) {
            return false;
        }
        // An anonymous user is restricted by any non-blank list. The username argument is then not
        // used.
        if (!isAnonymousUser()) {
            String[] rests = GeneralUtils.splitWithTrim(restrictions, ",");
            if (rests.length == 0) {
                return false;
            }
            boolean onlyEmpty = true;
            for (String r : rests) {
                if (StringUtils.isNotBlank(r)) {
                    onlyEmpty = false;
                    break;
                }
            }
            if (onlyEmpty) {
                return false;
            }
            for (String r : rests) {
                if (r.trim().equalsIgnoreCase(username)) {
                    return false;
                }
            }
            List<String> groups = userAccessor.getGroupNamesForUserName(username);
            for (String r : rests) {
                for (String group : groups) {
                    if (r.trim().equalsIgnoreCase(group)) {
                        return false;
                    }
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Finds definitions that are not rendering by ConfiForms runtime.
     * @param fieldDefs        field definitions to check
     * @param fieldsToShow     rendered fields
     * @return                 a list of field definitions that are not rendered
     */
    public static List<RegEntryDef> findNotRenderingDefs(List<RegEntryDef> fieldDefs, List<RegEntryViewer> fieldsToShow) {
        // A definition counts as rendered when any viewer has a definition with the same name.
        List<RegEntryDef> toRenderHidden = new ArrayList<RegEntryDef>();
        for(RegEntryDef def : fieldDefs) {
            boolean found = false;
            for(RegEntryViewer entryViewer : fieldsToShow) {
                if (entryViewer.getDef() != null && entryViewer.getDef().getName().equals(def.getName())) {
                    found = true;
                }
            }
            if (!found) {
                toRenderHidden.add(def);
            }
        }
        return toRenderHidden;
    }

    /**
     * Extracts GET parameters from a URL and returns a Map.
     *
     * @param url                              URL to process
     * @return                                 map of parameters from the query string
     * @throws UnsupportedEncodingException    if the encoding is not supported
     */
    public static Map<String, String> splitQuery(URL url) throws UnsupportedEncodingException {
        Map<String, String> query_pairs = new LinkedHashMap<String, String>();
        String query = url.getQuery();
        if (StringUtils.isNotBlank(query)) {
            String[] pairs = query.split("&");
            for (String pair : pairs) {
                int idx = pair.indexOf("=");
                // A pair without "=" is stored with an empty value. For duplicate keys, the last
                // value wins.
                if (idx < 0) {
                    // parameter without a value
                    query_pairs.put(URLDecoder.decode(pair, "UTF-8"), "");
                    continue;
                }
                // The value is split at the first "=" only, so "a=b=c" gives key "a" and value
                // "b=c".
                query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
            }
        }
        return query_pairs;
    }

    /**
     * Removes ConfiForms fields from a body.
     *
     * @param xhtmlUtils                 XHTML utilities
     * @param conversionContext          Confluence conversion context
     * @param fieldNames                 field names to remove
     * @param storage                    body to process
     * @return                           new body
     * @throws XhtmlException if exception occurs
     */
    public static String removeConfiFormsFields(final XhtmlContent xhtmlUtils, final ConversionContext conversionContext, final Set<String> fieldNames, String storage) throws
            XhtmlException {
        return xhtmlUtils.replaceMacroDefinitionsWithString(storage, conversionContext, new MacroDefinitionReplacer() {
            @Override
            public String replace(MacroDefinition macroDefinition) throws
                    XhtmlException {
                // Fields are matched by the "fieldName" parameter. Other macros are written back in
                // storage format.
                if (macroDefinition.getName().equalsIgnoreCase("confiform-field") && !fieldNames.isEmpty()
                        && (fieldNames.contains(getParameter(macroDefinition, REGFORM_FIELD_NAME_PARAM)))) {
                    return "";
                } else {
                    return xhtmlUtils.convertMacroDefinitionToStorage(macroDefinition, conversionContext);
                }
            }
        });
    }

    /**
     * Finds and returns page properties.
     * @param body                     body to search page properties in
     * @param xhtmlContent             XHTML utilities (Confluence)
     * @param conversionContext        Conversion context
     * @param userMacroLibraryMacros   user macro library
     * @param userServiceContext       user service context
     * @return                         a list of page properties
     * @throws XhtmlException          if exception occurs
     * @throws ParserException       if parsing fails
     */
    public static List<PageProperty> findPageProperties(String body, XhtmlContent xhtmlContent, ConversionContext conversionContext, Map<String, UserMacroConfig> userMacroLibraryMacros,
                                                        UserServiceContext userServiceContext) throws
            XhtmlException, ParserException {
        List<PageProperty> pageProperties = new ArrayList<PageProperty>();
        // The no-render flag is set on the caller's context for the search, so user macros are not
        // rendered, and then it is cleared. It is not restored if the search throws.
        conversionContext.setProperty(CONFI_USER_MACRO_NO_RENDER, true);
        List<MacroDefinition> pagePropertiesMacros = findMacroDefinitions("details", body, xhtmlContent, conversionContext, userMacroLibraryMacros, userServiceContext);
        for(MacroDefinition macroDefinition : pagePropertiesMacros) {
            String id = getParameter(macroDefinition, "id");
            String bodyText = null;
            try {
                StringWriter writer = new StringWriter();
                // The storage stream keeps the original body format. getBodyText is the fallback
                // if writing the stream fails.
                macroDefinition.getStorageBodyStream().writeTo(writer);
                bodyText = writer.toString();
            } catch (Exception e) {
                bodyText = macroDefinition.getBodyText();
            }
            MacroUtils.extractPageProperties(pageProperties, bodyText, id);
        }

        conversionContext.setProperty(CONFI_USER_MACRO_NO_RENDER, false);

        return pageProperties;
    }

    public static void extractPageProperties(List<PageProperty> pageProperties, String bodyText) throws ParserException {
        extractPageProperties(pageProperties, bodyText, "");
    }

    /**
     * Extracts page properties from storage formatted body.
     * @param pageProperties exported page properties list of a body
     * @param bodyText       body of Confluence field
     * @param id             id of the macro
     * @throws ParserException   if parsing fails
     */
    public static void extractPageProperties(List<PageProperty> pageProperties, String bodyText, String id) throws
            ParserException {
        long start = System.currentTimeMillis();
        List<TagNode> tableRows = HtmlParser.extractRawNodesByName(bodyText, "tr");
        Map<Integer, String> horizontalLayoutProperties = new LinkedHashMap<Integer, String>();
        for(TagNode tagNode : tableRows) {
            TableRow row = (TableRow) tagNode;
            // A row with a header and a value cell is a vertical property, with the first header
            // as the name and the first cell as the value. A header-only row defines column names
            // for the horizontal rows that follow.
            if (row.getHeaderCount() > 0) {
                if (row.getColumnCount() > 0) {
                    TableColumn valueColumn = row.getColumns()[0];
                    String value = getStringText(valueColumn);
                    // Macro markup in a value is kept as storage text so it can be rendered later.
                    // Other values are reduced to plain text.
                    if (!PageProperty.isWithMacro(value)) {
                        value = valueColumn.toPlainTextString();
                    }
                    pageProperties.add(
                            new PageProperty(row.getHeaders()[0].toPlainTextString()
                                    , cleanFromParagraphs(value), id
                            ));
                } else {
                    for(int i = 0; i < row.getHeaderCount(); i++) {
                        horizontalLayoutProperties.put(i, row.getHeaders()[i].toPlainTextString());
                    }
                }
            } else if (row.getColumnCount() > 1) {
                if (!horizontalLayoutProperties.isEmpty()) {
                    for(int i = 0; i < row.getColumnCount(); i++) {
                        TableColumn valueColumn = row.getColumns()[i];
                        String value = getStringText(valueColumn);
                        if (!PageProperty.isWithMacro(value)) {
                            value = valueColumn.toPlainTextString();
                        }
                        if (horizontalLayoutProperties.containsKey(i)) {
                            pageProperties.add(
                                    new PageProperty(horizontalLayoutProperties.get(i)
                                            , cleanFromParagraphs(value), id
                                    ));
                        }
                    }
                } else {
                    TableColumn valueColumn = row.getColumns()[1];
                    String value = getStringText(valueColumn);
                    if (!PageProperty.isWithMacro(value)) {
                        value = valueColumn.toPlainTextString();
                    }
                    pageProperties.add(
                            new PageProperty(row.getColumns()[0].toPlainTextString()
                                    , cleanFromParagraphs(value), id
                            ));
                }
            }
        }
        ConfiLogger.log("Page properties has been extracted in " + (System.currentTimeMillis() - start) + " ms");
    }

    private static String getStringText(TableColumn valueColumn) {
        try {
            return valueColumn.getStringText();
        } catch (Throwable e) {
            // Any failure to read the cell markup gives an empty value, and the plain-text path is
            // then used.
            return "";
        }
    }

    public static void setParameter(MacroDefinition definition, String name, String value) {
        Map<String, String> parameters = definition.getParameters();
        // Parameters are changed in place. Nothing happens when the definition has no parameter
        // map.
        if (parameters != null) {
            parameters.put(name, value);
        }
    }

    public interface TimeInitMetrics {
        void initTimeFor(RegEntryDef regEntryDef, long time);
        void totalInitTime(long total);
    }
}
