/*
 * Builds a JSON export of the attachment and page references held in the stored entries of one
 * form on a given page, for callers who pass the form admin checks. The setters bind request
 * parameters. execute validates them, loads the page, checks permissions and confirms the form's
 * macro is on the page. It then narrows the form's field definitions by optional field name and
 * kind, and turns each stored entry into one JSON object keyed by field name. The resulting array,
 * or a plain message on any failure, is placed in readyHtml and read through getReadyHtml, and
 * every path returns SUCCESS.
 */
package com.calnetor.confluence.plugins.confiforms.integrations.datastorage;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.action.BaseAction;
import com.calnetor.confluence.plugins.confiforms.model.MultiValueHolder;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.FileRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.MultiPageRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.PageRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.util.AppActionContext;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ShowStorageDetailsAction extends BaseStorageAction {
    
    /**
     * Response body for the view: either the serialized JSON array or a plain message. It stays
     * empty only if execute never runs.
     */
    String readyHtml = "";
    
    /**
     * Zero means not supplied; execute rejects any value of zero or below before touching the page
     * manager.
     */
    private long pageId = 0L;
    private String formName;
    /**
     * Blank keeps every attachment and page field. "Attachment" or "Page" (case ignored) narrows
     * to one kind, and any other text leaves the field list unfiltered by kind.
     */
    private String type = "";
    /**
     * Optional; when not blank it is trimmed and compared exactly with each field definition's
     * name.
     */
    private String fieldName;
    
    public void setPageId(long pageId) {
        this.pageId = pageId;
    }
    
    public void setFormName(String formName) {
        this.formName = formName;
    }
    
    public void setType(String type) {
        this.type = type;
    }
    
    public void setFieldName(String fieldName) { this.fieldName = fieldName; }
    
    @Override
    public String execute() throws Exception {
        // Parameter checks run before any lookup, and each reports its problem through readyHtml
        // while still returning SUCCESS rather than an error result.
        if (StringUtils.isBlank(formName)) {
            readyHtml = "'formName' parameter is missing, but required";
            return SUCCESS;
        }
        if (pageId <= 0L) {
            readyHtml = "'pageId' parameter is missing or incorrect";
            return SUCCESS;
        }
        AbstractPage page = pageManager.getAbstractPage(pageId);
        if (page != null) {
            // This user context is reused by every permission check and macro lookup below, so it
            // must be built before them.
            UserServiceContext userServiceContext = createUserServiceContext(ConfiFormsPage.create(page, page, formName));
            // The caller passes this gate if either check succeeds; both get the same page, form
            // name and context.
            if (!isWithSuperRights(page, formName, userServiceContext) && !isSpaceAdmin(page, formName, userServiceContext)) {
                readyHtml = "You have to be form admin to use this service";
                return SUCCESS;
            }
            // Parses the page body for macros, including user macros, so the form can be confirmed
            // to exist on this page before its fields are read.
            List<MacroDefinition> macroDefinitions = MacroUtils.findMacroDefinitions(page.getBodyAsString(), xhtmlUtils, new DefaultConversionContext(page.toPageContext()), new String[0], userMacroLibraryManager.getUserMacros(), userServiceContext);
            // A count of zero means no macro for this form name is on the page, which leads to the
            // not-found message naming the form and page id.
            if (MacroUtils.countConfiFormMacros(macroDefinitions, formName) > 0) {
                if (BaseAction.isWithSuperRights(page, formName, permissionManager, userAccessor, xhtmlUtils,
                        userMacroLibraryManager.getUserMacros(), userServiceContext)) {
                    // The returned list is modified in place by the two filters below. Both remove
                    // through the iterator so that removing during the loop does not fail.
                    List<RegEntryDef> fieldDefs = MacroUtils.findFieldDefs(new DefaultConversionContext(page.toPageContext()), formName,
                            page.getBodyAsString(), userServiceContext, true);
                    if (StringUtils.isNotBlank(fieldName)) {
                        Iterator<RegEntryDef> iterator = fieldDefs.iterator();
                        while (iterator.hasNext()) {
                            RegEntryDef def = iterator.next();
                            // Only the request value is trimmed, so a request for "amount "
                            // selects the definition named "amount", but a definition name with
                            // spaces would never match.
                            if (!fieldName.trim().equals(def.getName())) {
                                iterator.remove();
                            }
                        }
                    }
                    Iterator<RegEntryDef> iterator = fieldDefs.iterator();
                    while (iterator.hasNext()) {
                        RegEntryDef def = iterator.next();
                        // Example: with type blank, File, Page and MultiPage definitions are kept.
                        // With "page", Page and MultiPage are kept. With "Attachment", only File
                        // is kept. With "Other", nothing is removed here.
                        if (StringUtils.isBlank(type)) {
                            if (!(def instanceof FileRegEntryDef) &&
                                    !(def instanceof PageRegEntryDef) &&
                                    !(def instanceof MultiPageRegEntryDef)) {
                                iterator.remove();
                            }
                        } else {
                            if ("Attachment".equalsIgnoreCase(type)) {
                                if (!(def instanceof FileRegEntryDef)) {
                                    iterator.remove();
                                }
                            } else if ("Page".equalsIgnoreCase(type)) {
                                if (!(def instanceof PageRegEntryDef) &&
                                        !(def instanceof MultiPageRegEntryDef)) {
                                    iterator.remove();
                                }
                            }
                        }
                    }
                    // Reached when no field survives both filters; this message goes out without
                    // the JSON headers.
                    if (fieldDefs.isEmpty()) {
                        readyHtml = "No fields found";
                        return SUCCESS;
                    }
                    JSONArray objects = new JSONArray();
                    // One JSON object per stored entry of the form on this page. Each object
                    // carries the entry id, form name and page id under underscore-prefixed keys,
                    // plus one key per kept field.
                    for (RegEntry entry : storageManager.findAll(page, formName).getEntries()) {
                        JSONObject entryJson = new JSONObject();
                        entryJson.put("_uuid", entry.getId());
                        entryJson.put("_formName", formName);
                        entryJson.put("_contentId", pageId);
                        for (RegEntryDef def : fieldDefs) {
                            // The field object is attached before its values are known, so a field
                            // with nothing to list still appears with only its type.
                            JSONObject defJson = new JSONObject();
                            defJson.put("type", def.getType());
                            entryJson.put(def.getName(), defJson);
                            // The raw stored value is converted by the definition, and the type of
                            // the result decides which of the three blocks below fills "values".
                            Object originalFieldValue = def.getOriginalFieldValue(entry.getFieldValue(def.getName()));
                            if (originalFieldValue instanceof MultiValueHolder && def instanceof FileRegEntryDef) {
                                List<Attachment> attachments = ((FileRegEntryDef) def).getAttachments((MultiValueHolder) originalFieldValue);
                                // "values" is added only when at least one attachment was
                                // resolved.
                                if (!attachments.isEmpty()) {
                                    JSONArray items = new JSONArray();
                                    defJson.put("values", items);
                                    for (Attachment attachment : attachments) {
                                        JSONObject itemJson = new JSONObject();
                                        itemJson.put("id", attachment.getId());
                                        itemJson.put("name", attachment.getFileName());
                                        itemJson.put("version", attachment.getVersion());
                                        // containerId is omitted when the attachment has no
                                        // container.
                                        if (attachment.getContainer() != null) {
                                            itemJson.put("containerId", attachment.getContainer().getId());
                                        }
                                        items.put(itemJson);
                                    }
                                }
                            }
                            if (originalFieldValue instanceof MultiValueHolder && def instanceof MultiPageRegEntryDef) {
                                // Page ids are read from the raw field value, not from the
                                // converted one.
                                Set<String> pageIds = ((MultiPageRegEntryDef) def).getPageIds(entry.getFieldValue(def.getName()));
                                // The "values" array is created before pages are loaded. Ids whose
                                // page cannot be loaded are skipped, so the array can be shorter
                                // than the id set, or even empty.
                                if (!pageIds.isEmpty()) {
                                    JSONArray items = new JSONArray();
                                    defJson.put("values", items);
                                    for (String pageId : pageIds) {
                                        AbstractPage abstractPage = ((MultiPageRegEntryDef) def).loadContentObjectValue(pageId);
                                        if (abstractPage != null) {
                                            JSONObject itemJson = new JSONObject();
                                            itemJson.put("id", abstractPage.getId());
                                            itemJson.put("name", abstractPage.getTitle());
                                            itemJson.put("space", abstractPage.getSpaceKey());
                                            itemJson.put("version", abstractPage.getVersion());
                                            items.put(itemJson);
                                        }
                                    }
                                }
                            }
                            // A single page reference yields a one-item "values" array with the
                            // same keys as the multi-page items.
                            if (originalFieldValue instanceof AbstractPage) {
                                JSONArray items = new JSONArray();
                                defJson.put("values", items);
                                JSONObject itemJson = new JSONObject();
                                AbstractPage abstractPage = (AbstractPage) originalFieldValue;
                                itemJson.put("id", abstractPage.getId());
                                itemJson.put("name", abstractPage.getTitle());
                                itemJson.put("space", abstractPage.getSpaceKey());
                                itemJson.put("version", abstractPage.getVersion());
                                items.put(itemJson);
                            }
                        }
                        objects.put(entryJson);
                    }
                    // Headers are set only on this success path, so message responses keep their
                    // default content type.
                    readyHtml = objects.toString();
                    setHeaders(formName);
                }
                else {
                    // Reached when the first gate passed but this super-rights check on the form
                    // fails.
                    readyHtml = "Insufficient permissions";
                }
            }
            else {
                readyHtml = "Form with a name '" + formName + "' was not found on the page id = " + pageId;
            }
        } else {
            readyHtml = "Page was not found";
        }
        
        return SUCCESS;
    }
    
    public String getReadyHtml() {
        return readyHtml;
    }
    
    /**
     * Marks the response as UTF-8 JSON and as a download named after the form; for example, form
     * "orders" gives orders.metadata.json. It does nothing when no response is bound to the
     * current action context.
     */
    private void setHeaders(String formName) {
        HttpServletResponse response = AppActionContext.getResponse();
        if (response != null) {
            response.setHeader("Content-Type", "application/json;charset=utf-8");
            response.setHeader("Content-Disposition", "attachment;filename=" + formName + ".metadata.json");
        }
    }
}
