/*
 * Sets one field on every stored form record that a query matches, and reports each record's
 * outcome as JSON keyed by record id. execute turns the "fv" name:value pairs into a map with
 * parseToParameters, then reads field definitions, field rules, IFTTT rules and confiform macro
 * options from the storage page body. It checks ownership, read-only and edit restrictions record
 * by record before setting the value, or recalculating it for a formula field. Each changed record
 * is validated and run through field rules on a working copy; only records left without errors are
 * saved, in a second pass after the loop. prepareFieldValue is the hook a subclass overrides to
 * supply the value.
 */
package com.calnetor.confluence.plugins.confiforms.action.rest;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.renderer.UserMacroConfig;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.calnetor.confluence.plugins.confiforms.AbstractConfiFormMacro;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.action.BaseAction;
import com.calnetor.confluence.plugins.confiforms.action.ExportAction;
import com.calnetor.confluence.plugins.confiforms.action.SaveAction;
import com.calnetor.confluence.plugins.confiforms.model.ConfiFormField;
import com.calnetor.confluence.plugins.confiforms.model.IFTTTRule;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.RuleExecutingCounterThreadLocal;
import com.calnetor.confluence.plugins.confiforms.model.WorkingCopyRegEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.CalculatedRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.ConfiFormFieldRules;
import com.calnetor.confluence.plugins.confiforms.model.types.MultiOwnerRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.FormExecutionContext;
import com.calnetor.confluence.plugins.confiforms.service.ValueFinder;
import com.calnetor.confluence.plugins.confiforms.util.AppActionContext;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * Relies on inherited members such as storageManager, readyHtml, applyRules and the permission
 * helpers; the reply body goes into readyHtml, and execute returns SUCCESS in every case except an
 * invalid license.
 */
public class UpdateAction extends ExportAction {

    @Override
    public String execute() throws Exception {
        ConfiLogger.log("Executing 'update.action' with params: " + GeneralUtils.dumpParameters(GeneralUtils.getRequest()) + " by user = " + AuthenticatedUserThreadLocal.getUsername());

        // The license is checked before any parameter is read, and a failure returns ERROR instead
        // of SUCCESS.
        if (!validLicense()) {
            return ERROR;
        }

        String formName = getParameterValue("f");
        String pageId = getParameterValue("pageId");
        String query = getParameterValue("q");
        String[] fieldAndValues = getParameterValues("fv");

        // A missing parameter parses to false, so IFTTT rules are collected and run by default.
        boolean skipIFTTTExecute = Boolean.parseBoolean(getParameterValue("skipIFTTTExecute"));

        // In read-only mode without the bypass setting, no record is touched and a plain-text
        // notice is returned; a null accessModeService counts as not read-only.
        if ((accessModeService != null && accessModeService.isReadOnlyAccessModeEnabled()) && !confiFormsSettingsManager.isBypassReadOnlyMode()) {
            readyHtml = "ConfiForms is READ-ONLY, because your Confluence is in READ-ONLY mode. ";
            setHeaders("text", null);
            return SUCCESS;
        } else {

            // Without a form name or at least one "fv" pair, nothing is changed and an empty
            // plain-text reply is sent.
            if (!StringUtils.isBlank(formName) && fieldAndValues.length > 0) {
                try {
                    AbstractPage page = getContentPage(pageId);

                    UserServiceContext userServiceContext = createUserServiceContext(ConfiFormsPage.create(page, getPage(), formName));
                    boolean isAdmin = isWithSuperRights(page, formName, userServiceContext);

                    Map<String, String[]> params = parseToParameters(fieldAndValues);
                    // only the first given field is updated
                    Iterator<String> iterator = params.keySet().iterator();
                    // params is a HashMap, so the "first" field is the first key in hash order,
                    // not the first "fv" in the request; if no pair contained a colon the map is
                    // empty and the else branch replies with empty text.
                    if (iterator.hasNext()) {
                        String fieldName = iterator.next();
                        String pageBody = page.getBodyAsString();
                        DefaultConversionContext conversionContext = new DefaultConversionContext(page.toPageContext());
                        List<RegEntryDef> defs = MacroUtils.findFieldDefs(conversionContext, formName, pageBody, userServiceContext, false);
                        ValueFinder.ensureSystemDefsAreLoaded(defs, userServiceContext);
                        String username = AuthenticatedUserThreadLocal.getUsername();

                        Map<String, UserMacroConfig> userMacroLibraryMacros = userServiceContext.getUserMacroLibraryMacros();
                        // IFTTT rules are not run here; they are handed to storageManager.save for
                        // each saved record.
                        List<IFTTTRule> ifttTs = skipIFTTTExecute ? Collections.<IFTTTRule> emptyList() : MacroUtils.findIFTTTs(conversionContext, formName, conversionContext.getPageContext().getEntity().getBodyAsString(),
                                xhtmlUtils, userMacroLibraryMacros, userServiceContext);

                        // Form options come from the confiform macro parameters on the page; a
                        // missing parameter parses to false.
                        List<MacroDefinition> macroDefinitions = MacroUtils.findMacroDefinitions("confiform", pageBody, xhtmlUtils, conversionContext, userMacroLibraryMacros, userServiceContext);
                        String readonlyAfterRegistrationParam = MacroUtils.getConfiFormParameter(macroDefinitions, formName, "readonlyAfterRegistration");
                        boolean readonlyAfterRegistration = Boolean.parseBoolean(readonlyAfterRegistrationParam);
                        boolean disableReindex = Boolean.parseBoolean(MacroUtils.getConfiFormParameter(macroDefinitions, formName, "disablePageIndex"));
                        boolean bypassAttachmentCreatePermission = isBypassAttachmentCreatePermission(formName, macroDefinitions);

                        // A null def means the field is unknown, and every matched record then
                        // gets the "Could not find field definition" error.
                        RegEntryDef def = RegEntryDef.findDefinition(defs, fieldName);
                        JSONObject result = new JSONObject();
                        // Shared across all records of this request, so key generation and
                        // expression calculation can reuse keys already computed.
                        Map<String, String> cacheForKeys = new HashMap<String, String>();
                        List<RegEntry> toSave = new ArrayList<RegEntry>();

                        // The records of this form stored on the page that match the query q; the
                        // loop below produces one result entry per record.
                        List<RegEntry> entries = storageManager.filter(page, formName, defs, query, userServiceContext);
                        List<ConfiFormFieldRules> fieldDefRules = MacroUtils.findFieldRules(conversionContext, pageBody, xhtmlUtils, false, defs, true, userMacroLibraryMacros, userServiceContext);
                        for (RegEntry entry : entries) {

                            // Non-admins may change only records they own, and never when
                            // readonlyAfterRegistration is set; admins pass both checks.
                            if (!isAdmin && (!entry.isOwnedBy(username) || readonlyAfterRegistration)) {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("errors", Collections.nCopies(1, "You are not allowed to change the field in this record (record is not owned by you or is readonly after registration). Record id = " + entry.getId()));
                                jsonObject.put("fields", Collections.<String>emptyList());
                                result.put(entry.getId(), jsonObject);
                            } else {
                                if (def != null) {
                                    RegEntryDef clonedDef = def.copy();
                                    // Restriction expressions are resolved against this record and
                                    // the current user, so the same field can be editable on one
                                    // record and restricted on another.
                                    boolean editRestricted = MacroUtils.isEditRestricted(clonedDef, userAccessor, username, restriction -> ValueFinder.applyContextDataVars(restriction, entry, AuthenticatedUserThreadLocal.get(), defs, false, true, userServiceContext));

                                    if (clonedDef.isReadOnly() || editRestricted) {
                                        result.put(entry.getId(), new JSONObject().put("errors", Collections.singletonList("Field '" + fieldName + "' is readonly and cannot be changed")));
                                    } else {
                                        // A formula field ignores the submitted value; it is
                                        // recomputed from the definition's key fields and
                                        // expression, and a null result is stored as an empty
                                        // string.
                                        if (def.isFormula()) {
                                            String keyFields = ((CalculatedRegEntryDef) def).getKey();
                                            String expression = ((CalculatedRegEntryDef) def).getExpression();

                                            Collection<ConfiFormField> keys = SaveAction.asConfiFormFields(keyFields);
                                            String key = AbstractConfiFormMacro.generateEntryKey(keys, entry, defs, userServiceContext, cacheForKeys);
                                            Object calculated = AbstractConfiFormMacro.calculateExpression(def, expression, entry, key, keys, entries, defs, userServiceContext, cacheForKeys);
                                            entry.addFieldValue(fieldName, calculated == null ? "" : calculated.toString());
                                        } else {
                                            // The raw value comes from prepareFieldValue, so a
                                            // subclass can supply it (an uploaded file, for
                                            // instance); context variables in it are then resolved
                                            // against this record.
                                            String value = prepareFieldValue(params, def, entry);
                                            value = ValueFinder.applyContextDataVars(value, entry, AuthenticatedUserThreadLocal.get(), defs, false, true, userServiceContext, true);
                                            // ownedBy and recordId are set as record properties
                                            // rather than as field values.
                                            if ("ownedBy".equals(fieldName)) {
                                                entry.setOwnedBy(MultiOwnerRegEntryDef.prepareValue(value));
                                            } else if ("recordId".equals(fieldName) && GeneralUtils.isNumber(value)) {
                                                int recordId = GeneralUtils.toNumber(value);
                                                // Values of 0 or less are refused; continue skips
                                                // validation and saving, so the record stays
                                                // unchanged.
                                                if (recordId <= 0) {
                                                    result.put(entry.getId(), new JSONObject().put("errors", Collections.singletonList("You cannot put a negative number as recordId")));
                                                    continue;
                                                }
                                                // A record id can be set only when the query matched
                                                // exactly one record; with two matches both get this
                                                // error and neither is saved.
                                                if (entries.size() > 1) {
                                                    result.put(entry.getId(), new JSONObject().put("errors", Collections.singletonList("RecordId cannot be set on multiple entries")));
                                                    continue;
                                                }

                                                entry.setRecordId(recordId);
                                            } else {
                                                entry.addFieldValue(fieldName, value);
                                            }
                                        }


                                        // Validation runs on the changed entry; its errors and
                                        // field names become this record's result.
                                        BaseAction.ValidationResult validationResult = validateEntry(entry, defs, (i18nKey, args) -> getText(i18nKey, args));

                                        WorkingCopyRegEntry workingCopyRegEntry = null;
                                        // Rules need a working copy; a new one carries the ids of
                                        // the current page (_page) and the storage page
                                        // (_storagePage) in its context and keeps the unchanged
                                        // entry as its previous state.
                                        if (entry instanceof WorkingCopyRegEntry) {
                                            workingCopyRegEntry = (WorkingCopyRegEntry) entry;
                                        } else {
                                            Map<String, String> workingContext = ValueFinder.getWorkingContext(userServiceContext);
                                            workingContext.put("_page", getPage().getIdAsString());
                                            workingContext.put("_storagePage", page.getIdAsString());
                                            workingCopyRegEntry = WorkingCopyRegEntry.create(ValueFinder.createCopyWithContext(entry, workingContext, userServiceContext));
                                            workingCopyRegEntry.setPreviousState(entry);
                                        }

                                        // applyRules can add errors to validationResult, so the
                                        // save decision below must come after it.
                                        applyRules(fieldDefRules, workingCopyRegEntry, page, getPage(), formName, defs, userServiceContext, false, false, validationResult);

                                        // The entry itself, not the working copy, is queued for
                                        // saving.
                                        if (validationResult.getErrors().isEmpty()) {
                                            toSave.add(entry);
                                        }

                                        JSONObject jsonObject = new JSONObject();
                                        jsonObject.put("errors", validationResult.getErrors());
                                        jsonObject.put("fields", validationResult.getFields());
                                        result.put(entry.getId(), jsonObject);
                                    }
                                } else {
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("errors", Collections.nCopies(1, "Could not find field definition for the requested field: " + fieldName));
                                    jsonObject.put("fields", Collections.<String>emptyList());
                                    result.put(entry.getId(), jsonObject);
                                }
                            }
                        }

                        // Debug mode applies only to admins on forms that enable it.
                        boolean isDebug = isAdmin && GeneralUtils.isFormDebugMode(formName, macroDefinitions);
                        for (RegEntry entryToSave : toSave) {
                            // The rule execution counter is reset before each save so every record
                            // starts its count from zero.
                            RuleExecutingCounterThreadLocal.reset();

                            storageManager.save(page,
                                    getPage(),
                                    formName,
                                    entryToSave,
                                    username,
                                    ifttTs,
                                    null, FormExecutionContext.create(disableReindex, isDebug, bypassAttachmentCreatePermission), null);
                        }

                        // Example: two matched records where one is foreign to a non-admin give
                        // one object with an errors list and one with errors and fields.
                        readyHtml = result.toString();
                        setHeaders();

                        return SUCCESS;
                    } else {
                        setHeaders("text", null);
                        return SUCCESS;
                    }
                } catch (Exception e) {
                    // Any failure leaves its message as the reply body, sent as plain text with
                    // SUCCESS.
                    readyHtml = e.getMessage();
                }
            }
        }

        setHeaders("text", null);
        return SUCCESS;

    }

    /**
     * Returns the submitted values for this field's name from params; the definition decides how
     * several values combine.
     */
    protected String prepareFieldValue(Map<String, String[]> params, RegEntryDef def, RegEntry entry) {
        return def.getParameterValue(def.getName(), params);
    }

    /**
     * Splits each "name:value" string at its first colon, so "a:b:c" gives key "a" with value
     * "b:c" and "t:" gives an empty value; strings without a colon are dropped, and a repeated
     * name collects its values in order, e.g. "t:1","t:2" gives t = ["1","2"].
     */
    public static Map<String, String[]> parseToParameters(String[] fieldAndValues) {
        Map<String, String[]> params = new HashMap<String, String[]>();
        for (String fieldAndValue : fieldAndValues) {
            int sep = fieldAndValue.indexOf(":");
            if (sep > -1 && sep + 1 <= fieldAndValue.length()) {
                String key = fieldAndValue.substring(0, sep);
                String value = fieldAndValue.substring(sep + 1);

                if (params.containsKey(key)) {
                    List<String> values = new ArrayList<String>(Arrays.asList(params.get(key)));
                    values.add(value);
                    params.put(key, values.toArray(new String[values.size()]));
                } else {
                    params.put(key, new String[] { value });
                }
            }
        }
        return params;
    }

    /**
     * The JSON content type is set only when no Content-Type header is present yet, so a type set
     * earlier is kept.
     */
    protected void setHeaders() {
        HttpServletResponse response = AppActionContext.getResponse();
        if (response != null && !response.containsHeader("Content-Type")) {
            response.setHeader("Content-Type", "application/json");
            response.setHeader("Content-Disposition", "inline");
        }
    }

}
