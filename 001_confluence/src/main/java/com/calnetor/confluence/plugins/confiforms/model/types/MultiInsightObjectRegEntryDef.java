/*
 * Multi-select field whose options are Insight objects loaded from Jira through a cached
 * connection manager, using the app link name and object type. In edit mode it lists every object
 * as an option and marks those whose keys appear in the stored value. In view mode it parses the
 * stored value into upper-cased keys and renders each one through
 * InsightObjectRegEntryDef.renderObjectView. A preloaded list, when set, replaces the remote
 * lookup; otherwise the manager, app link name and object type must be set through their setters
 * before rendering.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.model.MultiValueHolder;
import com.calnetor.confluence.plugins.confiforms.model.MultiValueRow;
import com.calnetor.confluence.plugins.confiforms.service.CacheableJiraConnectionManager;
import com.calnetor.confluence.plugins.confiforms.service.JiraConnectionManager;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.InsightObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class MultiInsightObjectRegEntryDef extends MultiSelectRegEntryDef {
    /**
     * Set through setJiraConnectionManager; used for loading options, loading objects by key and
     * rendering the view, and handed on by toSingleInsightObjectDef.
     */
    protected CacheableJiraConnectionManager jiraConnectionManager;
    protected String appLinkName;
    private String objectType;
    /**
     * When non-null, getInsightObjects returns this list and never calls Jira; null means the
     * objects are fetched on each call.
     */
    private List<InsightObject> preloaded = null;
    /**
     * When true, option text and rendered views leave out the "KEY - " prefix and show only the
     * object name.
     */
    private boolean hideInsightKey;

    public MultiInsightObjectRegEntryDef(final String name, final String title, final String description,
                                         final String placeholder, final boolean required, final String css, final String validation,
                                         final String validationMessage, final boolean strictValidation, final RegEntryDef.Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    /**
     * Sets the Jira connection manager.
     *
     * @param jiraConnectionManager
     */
    public void setJiraConnectionManager(CacheableJiraConnectionManager jiraConnectionManager) {
        this.jiraConnectionManager = jiraConnectionManager;
    }

    /**
     * Sets appLinkName.
     *
     * @param appLinkName appLink name
     */
    public void setAppLinkName(String appLinkName) {
        this.appLinkName = appLinkName;
    }

    /**
     * Returns type of field.
     * @return type of field
     */
    public String getType() {
        return "multiinsight";
    }

    /**
     * Returns multi select input.
     *
     * @param value field storage value
     * @return selection input
     */
    protected String asHtml(String value) {
        // Parses the stored value into rows so getOptions can mark the options that are already
        // selected.
        MultiValueRow[] vals = MultiValueHolder.fromStorage(value, shouldExtractValues());
        return "<select " + getCssAsStyle(css) + " class=\"select long-field cf_select2 chk_group " + getCSSClasses(css) + "\"" +
                " name=\"" + name + "\" id=\"i_" + name + "\" multiple>"
                + getOptions(vals) + "</select>";
    }

    /**
     * Computes options for multi select.
     *
     * @param vals selected values
     * @return options for multi select.
     */
    @Override
    public String getOptions(MultiValueRow[] vals) {
        StringBuilder sb = new StringBuilder();
        List<InsightObject> insightObjects = getInsightObjects();
        for (InsightObject insightObject : insightObjects) {
            String key = insightObject.getObjectKey();
            String val = insightObject.getName();
            // An option is selected when valueSet finds its object key among the stored rows; its
            // text is "KEY - Name" unless hideInsightKey is set.
            sb.append("<option ").append(valueSet(key, vals) ? " selected=\"selected\" " : "").append(" value=\"").append(key).append("\">");
            if (!hideInsightKey) {
                sb.append(key).append(" - ");
            }
            sb.append(GeneralUtils.escapeXml(val)).append("</option>");
        }
        return sb.toString();
    }

    /**
     * Returns listed checked values.
     *
     * @param value         value of this filed from DB
     * @param css           custom css
     * @param withDescriptionAsTooltip  true to show the description as tooltip
     * @return read only html for this field withValue
     */
    public String asReadOnlyHtml(String value, final String css, final boolean withDescriptionAsTooltip) {
        // A null value renders nothing; any other value, even an empty one, goes through
        // getAsLabels.
        if (value != null) {
            return getAsHtmlLabels(getAsLabels(value), css);
        }
        return "";
    }

    /**
     * Returns values.
     *
     * @param keys  keys to display
     * @param css   custom css
     * @return span tags with values and removed original separators.
     */
    protected String getAsHtmlLabels(List<String> keys, String css) {
        StringBuilder r = new StringBuilder();
        if (keys != null) {
            for (String key : keys) {
                // Each key becomes its own aui-label span, followed by a space, with content from
                // renderObjectView using the shared manager, app link and hideInsightKey setting.
                r.append("<span ").append(getCssAsStyleAndClasses(css)).append(" id=\"i_sel_").append(name).append("\"" +
                        " class=\"aui-label\">")
                        .append(InsightObjectRegEntryDef.renderObjectView(jiraConnectionManager, appLinkName, key, name, hideInsightKey)).append("</span> ");
            }
        }
        return r.toString();
    }

    public List<InsightObject> getInsightObjects() {
        List<InsightObject> objects;
        // A preloaded list takes precedence, so Jira is not contacted.
        if (preloaded != null) {
            objects = preloaded;
        } else {
            try {
                objects = jiraConnectionManager.getInsightObjects(appLinkName, objectType);
            } catch (JiraConnectionManager.JiraStorageException e) {
                // A storage failure is logged and rethrown as IllegalArgumentException, so
                // building the options fails instead of showing an empty list.
                ConfiLogger.logWarnOnDebug("Could not load insight objects by given object type = '" + objectType + "'", e);
                throw new IllegalArgumentException("Could not load insight objects by given object type = '" + objectType + "'", e);
            }
        }
        return objects;
    }

    /**
     * Loads objects one key at a time. Keys that fail to load are logged and left out, so the
     * result can be shorter than the key list; blank input gives an empty list.
     */
    public List<InsightObject> loadInsightObjects(String keys) {
        List<InsightObject> insightObjects = new ArrayList<>();
        if (StringUtils.isNotBlank(keys)) {
            List<String> idsOrObjectKeys = getAsLabels(keys);
            for (String idOrObjectKey : idsOrObjectKeys) {
                try {
                    insightObjects.add(jiraConnectionManager.getInsightObject(appLinkName, idOrObjectKey));

                } catch (JiraConnectionManager.JiraStorageException e) {
                    ConfiLogger.logWarnOnDebug("Could not load insight object by key = " + idOrObjectKey, e);
                }
            }
        }
        return insightObjects;
    }

    public List<String> getAsLabels(String storageValue) {
        // Parses the stored rows first; the empty-marker check below runs after this parse.
        MultiValueRow[] elements = MultiValueHolder.getMultiValueRows(storageValue, shouldExtractValues());
        List<String> labels = new ArrayList<>();
        // "<values/>" and "<values></values>" mean nothing is selected; returning here keeps the
        // comma fallback below from treating them as keys.
        if ("<values/>".equals(storageValue) || "<values></values>".equals(storageValue)) {
            return labels;
        }
        // When no rows parse from a non-blank value, the raw text is read as a comma list:
        // "abc-1,abc-2" gives ["ABC-1","ABC-2"]. Pieces are not trimmed, so "a, b" gives ["A","
        // B"].
        if (elements.length == 0 && StringUtils.isNotBlank(storageValue)) {
            String[] labelsArray = storageValue.split(",");
            Collections.addAll(labels, labelsArray);
        } else {
            for (MultiValueRow val : elements) {
                String labelsValue = val.getValue();
                if (StringUtils.isNotBlank(labelsValue)) {
                    // Each row value can itself hold several comma-separated keys, and each one
                    // becomes a separate label.
                    String[] labelsArray = labelsValue.split(",");
                    Collections.addAll(labels, labelsArray);
                }
            }
        }
        // All labels are upper-cased, so "abc-1" and "ABC-1" become the same key.
        labels.replaceAll(String::toUpperCase);
        return labels;
    }

    /**
     * Always treats the value as valid.
     *
     * @param value - value of this field
     */
    public boolean isValid(final String value) {
        // Validation always passes; keys that match no Insight object are not rejected here.
        return true;
    }

    /**
     * Returns value validation message.
     *
     * @return value validation messages
     */
    @Override
    public String getValidationMessage() {
        // Uses the configured message when there is one, and otherwise a default about a missing
        // Insight object.
        return StringUtils.isBlank(super.getValidationMessage()) ? "Could not find Insight object by given key." : super.getValidationMessage();
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public String getAppLinkName() {
        return appLinkName;
    }

    public void setPreloaded(List<InsightObject> insightObjects) {
        this.preloaded = insightObjects;
    }

    /**
     * Builds a single-select selector with the same base settings, app link, manager and
     * hideInsightKey; the object type and any preloaded list are not copied.
     */
    public InsightObjectSelectorRegEntryDef toSingleInsightObjectDef() {
        InsightObjectSelectorRegEntryDef insightObjectSelectorRegEntryDef = new InsightObjectSelectorRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
        insightObjectSelectorRegEntryDef.setAppLinkName(appLinkName);
        insightObjectSelectorRegEntryDef.setJiraConnectionManager(jiraConnectionManager);
        insightObjectSelectorRegEntryDef.setHideInsightKey(hideInsightKey);
        return insightObjectSelectorRegEntryDef;
    }

    public void setHideInsightKey(boolean hideInsightKey) {
        this.hideInsightKey = hideInsightKey;
    }
}
