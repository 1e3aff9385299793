/*
 * Deletes form records selected by a query and replies with a JSON object that maps each record id
 * to its errors. execute loads the page named by "pageId" and reads field definitions, IFTTT rules
 * and confiform macro settings from its body. It then narrows the query result: anonymous callers
 * get no rows unless allowAnonymous is set, non-admins have the rows passed through
 * filterAnonymous or filterByUser, and field rules marked validate-on-delete drop rows whose field
 * value fails the rule's pattern. The remaining rows go to a single storage removal. Each one is
 * reported with an empty error list if a returned event names it, or with "Not found" if none
 * does.
 */
package com.calnetor.confluence.plugins.confiforms.action.rest;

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
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.FormExecutionContext;
import com.calnetor.confluence.plugins.confiforms.service.StorageManager;
import com.calnetor.confluence.plugins.confiforms.service.ValueFinder;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.FilterMatcher;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class RemoveAction extends UpdateAction {
    /**
     * Set through setAllowAnonymous; when false, a caller without a username gets an empty record
     * list and nothing is removed.
     */
    private boolean allowAnonymous;
    /**
     * When true, non-admins skip the per-user row filtering; the validate-on-delete rules below
     * still run.
     */
    private boolean skipFieldRestrictionsAndValidationCheck = false;

    @Override
    public String execute() throws Exception {
        ConfiLogger.log("Executing 'remove.action' with params: " +
                GeneralUtils.dumpParameters(GeneralUtils.getRequest()) + " by user = " + AuthenticatedUserThreadLocal.getUsername());

        String formName = getParameterValue("f");
        String pageId = getParameterValue("pageId");
        String query = getParameterValue("q");
        boolean skipIFTTTExecute = Boolean.parseBoolean(getParameterValue("skipIFTTTExecute"));
        String sortAndLimits = getParameterValue("sortAndLimits");

        if (!StringUtils.isBlank(formName)) {
            // A missing page throws before the try block, so the exception propagates instead of
            // becoming a text reply.
            AbstractPage page = getContentPage(pageId);
            if (page == null) {
                throw new IllegalArgumentException("Page was not found [pageId = '" + pageId + "']");
            }

            UserServiceContext userServiceContext = createUserServiceContext(ConfiFormsPage.create(page, getPage(), formName));
            try {
                boolean isAdmin = isWithSuperRights(page, formName, userServiceContext);
                String pageBody = page.getBodyAsString();
                DefaultConversionContext conversionContext = new DefaultConversionContext(page.toPageContext());
                List<RegEntryDef> defs = MacroUtils.findFieldDefs(conversionContext, formName, pageBody, userServiceContext, false);
                // Field restrictions for the current user are applied to the definitions before
                // they are used for filtering and validation.
                MacroUtils.applyRestrictionsOnFields(defs, userAccessor, AuthenticatedUserThreadLocal.getUsername());
                Map<String, UserMacroConfig> userMacroLibraryMacros = userServiceContext.getUserMacroLibraryMacros();
                // skipIFTTTExecute=true passes an empty rule list, so the removal fires no IFTTT
                // rules.
                List<IFTTTRule> ifttTs = skipIFTTTExecute ? Collections.emptyList() :
                    MacroUtils.findIFTTTs(conversionContext, formName, conversionContext.getPageContext().getEntity().getBodyAsString(), xhtmlUtils, userMacroLibraryMacros, userServiceContext);
                List<MacroDefinition> macroDefinitions = MacroUtils.findMacroDefinitions("confiform", pageBody, xhtmlUtils,
                    conversionContext, userMacroLibraryMacros, userServiceContext);
                // A "disablePageIndex" parameter on the form's confiform macro turns off
                // reindexing for this removal.
                boolean disableReindex = Boolean.parseBoolean(MacroUtils.getConfiFormParameter(macroDefinitions, formName, "disablePageIndex"));
                boolean bypassAttachmentCreatePermission = isBypassAttachmentCreatePermission(formName, macroDefinitions);
                JSONObject result = new JSONObject();
                List<RegEntry> entries = (StringUtils.isBlank(AuthenticatedUserThreadLocal.getUsername()) && !allowAnonymous) ?
                    new ArrayList<>() : storageManager.filter(page, formName, defs, query, userServiceContext);
                // Admins, and callers for whom the checks are skipped, keep every matched row;
                // others get filterAnonymous or filterByUser depending on whether they are logged
                // in.
                if (!skipFieldRestrictionsAndValidationCheck && !isAdmin) {
                    if (StringUtils.isBlank(AuthenticatedUserThreadLocal.getUsername())) {
                        entries = storageManager.filterAnonymous(entries);
                    } else {
                        entries = storageManager.filterByUser(entries, AuthenticatedUserThreadLocal.getUsername());
                    }
                }
                // Sorting runs after the permission filtering, so it works on the narrowed list.
                if (StringUtils.isNotBlank(sortAndLimits)) {
                    StorageManager.sort(entries, sortAndLimits, defs, userServiceContext);
                }
                List<ConfiFormFieldRules> fieldDefRules = MacroUtils.findFieldRules(conversionContext, formName, pageBody, xhtmlUtils, false, defs, true, userMacroLibraryMacros, userServiceContext);
                for (ConfiFormFieldRules fieldDefRule : fieldDefRules) {
                    if (fieldDefRule.isValidateOnDelete()) {
                        Iterator<RegEntry> iterator = entries.iterator();
                        while (iterator.hasNext()) {
                            RegEntry regEntry = iterator.next();
                            // A rule applies to a row when it has no condition, or when its
                            // condition, prepared and filled with that row's context variables,
                            // matches the row.
                            if (StringUtils.isBlank(fieldDefRule.getCondition()) || !new FilterMatcher(defs, userServiceContext).matches(new ArrayList<>(Collections.nCopies(1, regEntry)),
                                    ValueFinder.applyContextDataVars(GeneralUtils.prepareFilter(fieldDefRule.getCondition(), defs, Long.valueOf(getPage().getId()), userServiceContext, regEntry),
                                        regEntry, AuthenticatedUserThreadLocal.get(), defs, false, true, userServiceContext)).isEmpty()) {
                                String validationRuleExpression = fieldDefRule.getValue();
                                String fieldName = fieldDefRule.getActionFieldName();
                                String fieldValue = regEntry.getFieldValue(fieldName);
                                // A null value is compared as an empty string, so a pattern like
                                // ".*" still keeps the row.
                                if (fieldValue == null) {
                                    fieldValue = "";
                                }
                                // A row is kept only if its field value fully matches the rule's
                                // pattern, ignoring case, with any "[unique]" marker removed; a
                                // blank pattern rejects every row. E.g. pattern "draft" keeps a
                                // row whose value is "Draft" and drops one with "Approved".
                                if (StringUtils.isBlank(validationRuleExpression) || !Pattern.compile(validationRuleExpression.replace("[unique]", ""), Pattern.CASE_INSENSITIVE).matcher(fieldValue).matches()) {
                                    // A rejected row leaves the removal list and is reported with
                                    // the rule's field name as its error.
                                    iterator.remove();
                                    result.put(regEntry.getId(), new JSONObject().put("errors",
                                        new ArrayList<String>(Collections.nCopies(1, fieldDefRule.getFieldName()))) );
                                }
                            }
                        }
                    }
                }
                boolean isDebug = isAdmin && GeneralUtils.isFormDebugMode(formName, macroDefinitions);
                // All remaining ids go to one remove call, which also runs the IFTTT rules; its
                // returned events are matched by entry id to build each row's result.
                List<IFTTTEvent> events = storageManager.remove(page, getPage(), formName, asIds(entries), defs,
                    AuthenticatedUserThreadLocal.getUsername(), ifttTs, FormExecutionContext.create(disableReindex, isDebug, bypassAttachmentCreatePermission));
                // These entries no longer include the rejected ones, so this loop never overwrites
                // a validation error.
                for (RegEntry entry : entries) {
                    result.put(entry.getId(), new JSONObject().put("errors", findErrors(events, entry.getId())));
                }
                readyHtml = result.toString();
                setHeaders();
                return "success";
            } catch (Throwable e) {
                ConfiLogger.logWarn("Could not remove records", e);
                readyHtml = "Could not remove records, " + e.getMessage();
            }
        }
        // Reached after a failure or when "f" is blank; the reply is sent as text.
        setHeaders("text", null);
        return "success";
    }

    /**
     * Linear scan: an entry with at least one event gets an empty list; otherwise it gets a single
     * "Not found".
     */
    private List<String> findErrors(List<IFTTTEvent> events, String entryId) {
        for (IFTTTEvent event : events) {
            if (entryId.equals(event.getEntry().getId())) {
                return Collections.emptyList();
            }
        }
        return Collections.nCopies(1, "Not found");
    }

    /**
     * Keeps list order, so the ids follow any sortAndLimits ordering.
     */
    private String[] asIds(List<RegEntry> entries) {
        String[] ids = new String[entries.size()];
        int i = 0;
        for (RegEntry entry : entries) {
            ids[i++] = entry.getId();
        }
        return ids;
    }

    public void setAllowAnonymous(boolean allowAnonymous) {
        this.allowAnonymous = allowAnonymous;
    }

    public void setSkipFieldRestrictionsAndValidationCheck(boolean skipFieldRestrictionsAndValidationCheck) {
        this.skipFieldRestrictionsAndValidationCheck = skipFieldRestrictionsAndValidationCheck;
    }
}
