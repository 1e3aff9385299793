/*
 * Defines a select2-based dropdown of Insight objects of one object type. The objects are fetched
 * through the connection manager on the configured app link, or taken from a list given to
 * setPreloaded. getOptions sorts them and builds the option markup that asHtml wraps in a select
 * element. Read-only output and getOriginalFieldValue behave as in the single-object field, and
 * toSingleInsightObjectDef builds that field from this one's settings.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.service.CacheableJiraConnectionManager;
import com.calnetor.confluence.plugins.confiforms.service.JiraConnectionManager;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.InsightObject;
import com.calnetor.confluence.plugins.confiforms.util.JiraIssue;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class InsightObjectSelectorRegEntryDef extends RegEntryDef implements Select2BasedDef {

    protected CacheableJiraConnectionManager jiraConnectionManager;
    protected String appLinkName;
    private String objectType;
    /**
     * When non-null, this list replaces the remote lookup entirely; getOptions sorts it in place.
     */
    private List<InsightObject> preloaded = null;
    private boolean hideInsightKey;

    public InsightObjectSelectorRegEntryDef(String name,
                                            String title,
                                            String description,
                                            String placeholder,
                                            boolean required,
                                            String css,
                                            String validation,
                                            String validationMessage,
                                            boolean strictValidation,
                                            Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    public void setJiraConnectionManager(CacheableJiraConnectionManager jiraConnectionManager) {
        this.jiraConnectionManager = jiraConnectionManager;
    }

    public void setAppLinkName(String appLinkName) {
        this.appLinkName = appLinkName;
    }

    public String getAppLinkName() {
        return appLinkName;
    }

    @Override
    public String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
        return InsightObjectRegEntryDef.renderObjectView(jiraConnectionManager, appLinkName, value, name, hideInsightKey);
    }

    @Override
    public String getType() {
        return "insightselect";
    }

    @Override
    public Object getOriginalFieldValue(String value) {
        if (StringUtils.isNotBlank(value)) {
            try {
                return jiraConnectionManager.getInsightObject(appLinkName, value);
            } catch (JiraConnectionManager.JiraStorageException e) {
                ConfiLogger.logWarnOnDebug("Insight object could not be loaded "+value, e);
                return JiraIssue.create(value);
            }
        } else {
            return value;
        }
    }

    @Override
    public int getHeight() {
        return 60;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public String getOptions(String value) {
        final StringBuilder sb = new StringBuilder();
        List<InsightObject> objects = getInsightObjects();

        // temp starts with an empty option, so the dropdown can show no selection.
        final StringBuilder temp = new StringBuilder();
        temp.append("<option value=\"\"></option>");

        // Sorting uses InsightObject's natural order and rearranges the list returned by
        // getInsightObjects in place.
        Collections.sort(objects);
        for (InsightObject insightObject : objects) {
            String key = insightObject.getObjectKey();
            String val = insightObject.getName();
            // Objects whose key and name are both blank go into sb, which is emitted before temp.
            // The resulting order is those entries, then the empty option, then the remaining
            // objects in sorted order.
            if (StringUtils.isBlank(key) && StringUtils.isBlank(val)) {
                // The selection marker for each option is whatever SelectRegEntryDef.isSelected
                // returns for the current value and this key.
                sb.append("<option ").append(getCSSClassForOption(key)).append(SelectRegEntryDef.isSelected(value, key)).append(" value=\"").append(GeneralUtils.escapeXml(key)).append("\">").append((hideInsightKey ? "" : (GeneralUtils.escapeXml(key)+" - "))).append(GeneralUtils.escapeXml(val)).append("</option>");
            } else {
                temp.append("<option ").append(getCSSClassForOption(key)).append(SelectRegEntryDef.isSelected(value, key)).append(" value=\"").append(GeneralUtils.escapeXml(key)).append("\">").append((hideInsightKey ? "" : (GeneralUtils.escapeXml(key)+" - "))).append(GeneralUtils.escapeXml(val)).append("</option>");
            }
        }

        sb.append(temp);
        return sb.toString();
    }

    public List<InsightObject> getInsightObjects() {
        List<InsightObject> objects;
        if (preloaded != null) {
            objects = preloaded;
        } else {
            try {
                objects = jiraConnectionManager.getInsightObjects(appLinkName, objectType);
            } catch (JiraConnectionManager.JiraStorageException e) {
                // A load failure is logged and rethrown as IllegalArgumentException, so getOptions
                // and asHtml fail instead of rendering an empty list.
                ConfiLogger.logWarnOnDebug("Could not load insight objects by given object type = '"+objectType+"'", e);
                throw new IllegalArgumentException("Could not load insight objects by given object type = '"+objectType+"'", e);
            }
        }
        return objects;
    }

    /**
     * Returns no class here; a subclass can override this to add a class to individual options.
     */
    protected String getCSSClassForOption(String optionId) {
        return "";
    }

    protected String asHtml(String value) {
        return "<select class=\"select cf_select2 " + getCSSClasses(css) +"\" " + getCssAsStyle(css) + " type=\"select\" name=\"" + this.name + "\" id=\"i_" + this.name + "\">" + this.getOptions(value) + "</select>";
    }

    /**
     * Copies the shared field settings plus the app link, connection manager and hideInsightKey.
     * objectType and preloaded are not carried over, because the single-object field has no such
     * settings.
     */
    public InsightObjectRegEntryDef toSingleInsightObjectDef() {
        InsightObjectRegEntryDef insightObjectRegEntryDef = new InsightObjectRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
        insightObjectRegEntryDef.setAppLinkName(appLinkName);
        insightObjectRegEntryDef.setJiraConnectionManager(jiraConnectionManager);
        insightObjectRegEntryDef.setHideInsightKey(hideInsightKey);
        return insightObjectRegEntryDef;
    }

    public void setPreloaded(List<InsightObject> insightObjects) {
        this.preloaded = insightObjects;
    }

    public void setHideInsightKey(boolean hideInsightKey) {
        this.hideInsightKey = hideInsightKey;
    }

    @Override
    public boolean requiresInitialization() {
        return true;
    }

}
