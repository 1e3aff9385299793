/*
 * Carries one form-data event (its name plus the new and previous entry) through rule execution
 * and gathers what the rules produce. The caller registers each rule it runs with addExecutedRule
 * and reports the rule's output with addEventResult, which also writes the time and result text
 * onto that rule. The HTML, message and JSON logs later read these values back from executedRules,
 * so a rule appears there only if it was registered. Outputs are also kept in call order in
 * eventContext and by name in customResultsContext, and toConfluenceEvent republishes the event
 * with the entry as a map.
 */
package com.calnetor.confluence.plugins.confiforms.model;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.calnetor.confluence.plugins.confiforms.integrations.ConfiFormsDataChangeEvent;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class IFTTTEvent {

    /**
     * Event name, matched against the IFTTTRule EVENT_ constants by the is* checks and by
     * IFTTTRule.matches; the three public fields can also be changed directly, not only through
     * updateRegEntry.
     */
    public String event;
    public RegEntry entry;
    public RegEntry oldEntry;
    /**
     * Every result passed to addEventResult, in call order, null results included.
     */
    private final List<Object> eventContext = new ArrayList<Object>();
    private final List<IFTTTRule> executedRules = new ArrayList<IFTTTRule>();
    /**
     * Named results under the key "iftttResult_" + name; a second result with the same name
     * replaces the first.
     */
    private final Map<String, Object> customResultsContext = new HashMap<String, Object>();

    public IFTTTEvent(RegEntry entry, RegEntry oldEntry, String event) {
        this.entry = entry;
        this.oldEntry = oldEntry;
        this.event = event;
    }

    /**
     * For every rule that handles errors, each event is copied once as an onError event, so two
     * such rules and three events give six copies, and no such rule gives an empty list.
     */
    public static List<IFTTTEvent> getOnErrorHandlers(List<IFTTTRule> rules, List<IFTTTEvent> events) {
        List<IFTTTEvent> errorHandlers = new ArrayList<IFTTTEvent>();
        for (IFTTTRule rule : rules)
            if(rule.isErrorHandling()) {
                for (IFTTTEvent event : events) {
                    errorHandlers.add(event.createErrorEvent());
                }
            }
        return errorHandlers;
    }

    private IFTTTEvent createErrorEvent() {
        // Keeps both entries and changes only the event name to onError.
        return new IFTTTEvent(this.entry, this.oldEntry, IFTTTRule.EVENT_ON_ERROR);
    }

    private boolean isErrorHandling() {
        return IFTTTRule.EVENT_ON_ERROR.equals(event);
    }

    public String getEvent() {
        return event;
    }

    public RegEntry getEntry() {
        return entry;
    }

    public RegEntry getOldEntry() {
        return oldEntry;
    }

    public boolean isDeletion() {
        return IFTTTRule.EVENT_ON_DELETED.equals(event);
    }

    public boolean isCreation() {
        return IFTTTRule.EVENT_ON_CREATED.equals(event);
    }

    public boolean isModification() {
        return IFTTTRule.EVENT_ON_MODIFIED.equals(event);
    }

    public List<Object> getEventContext() {
        return eventContext;
    }

    /**
     * Only the current entry changes; oldEntry keeps the state from before the change.
     */
    public void updateRegEntry(RegEntry regEntry) {
        this.entry = regEntry;
    }

    public boolean hasSameEntry(RegEntry regEntry) {
        // False when either side or either id is null, so two entries without ids never count as
        // the same.
        return getEntry() != null && getEntry().getId() != null && regEntry != null && regEntry.getId() != null && getEntry().getId().equals(regEntry.getId());
    }

    /**
     * Records one rule output. For resultName "total" the value is also stored under
     * "iftttResult_total"; with no name it is kept only in eventContext. The rule gets the time
     * and the result's toString passed through GeneralUtils.xssSafe, or an empty string for a null
     * result, which is what the logs show later.
     */
    public void addEventResult(Object result, String resultName, IFTTTRule rule, long time) {
        eventContext.add(result);
        if(resultName != null) {
            customResultsContext.put("iftttResult_" + resultName, result);
        }
        rule.setInvocationTime(time);
        rule.setResult(result == null ? "" : GeneralUtils.xssSafe(result.toString()));
    }

    public Map<String, Object> getCustomResultsContext() {
        return customResultsContext;
    }

    public void addExecutedRule(IFTTTRule rule) {
        executedRules.add(rule);
    }

    public List<IFTTTRule> getExecutedRules() {
        return executedRules;
    }

    /**
     * One "action:condition" message per executed rule, e.g. "Send Email:" when the rule has no
     * condition.
     */
    public List<String> getExecutedRulesAsMessages() {
        List<String> msgs = new ArrayList<String>();
        for (IFTTTRule rule : executedRules) {
            msgs.add(rule.getAction() + ":" + (rule.getCondition() == null ? "" : rule.getCondition()));
        }
        return msgs;
    }

    public String getExecutedRulesLog() {
        return getExecutedRulesLog(executedRules);
    }

    /**
     * Builds the HTML log, one block per rule; optional parts are added only when not blank, while
     * silent, result and invocation time are always written.
     */
    public static String getExecutedRulesLog(List<IFTTTRule> rules) {
        StringBuilder msgs = new StringBuilder();
        int index = 0;
        for (IFTTTRule rule : rules) {
            msgs.append("<br/>Action: <strong>").append(rule.getAction()).append("</strong> (form: '")
                .append(rule.getFormName()).append("') <br/>").append(StringUtils.isNotBlank(rule.getEvent()) ? " -> Event: <i>" + GeneralUtils.xssOWASPSafe(rule.getEvent()) + "</i><br/>" : "").append(StringUtils.isNotBlank(rule.getCondition()) ? " -> Condition: <i>" + GeneralUtils.xssOWASPSafe(rule.getCondition()) + "</i><br/>" : "")
                .append(StringUtils.isNotBlank(rule.getTitle()) ? " -> Parameters: <i>" + GeneralUtils.xssOWASPSafe(rule.getTitle()) + "</i><br/>" : "")
                .append(StringUtils.isNotBlank(rule.getWho()) ? " -> Context: <i>" + GeneralUtils.xssOWASPSafe(rule.getWho()) + "</i><br/>" : "")
                .append(StringUtils.isNotBlank(rule.getExtras()) ? " -> Extra context: <i>" + GeneralUtils.xssOWASPSafe(rule.getExtras()) + "</i><br/>" : "")
                .append(StringUtils.isNotBlank(rule.getAdditionalContext()) ? " -> Additional context details: <i>" + GeneralUtils.xssOWASPSafe(rule.getAdditionalContext()) + "</i><br/>" : "")
                .append(" -> Silent: <i>").append(GeneralUtils.xssOWASPSafe(rule.isSilent())).append("</i><br/>")
                .append(StringUtils.isNotBlank(rule.getResultName()) ? " -> Result name: <i>" + GeneralUtils.xssOWASPSafe(rule.getResultName()) + "</i><br/>" : "")
                .append(
                        "Result " + (StringUtils.isNotBlank(rule.getResultName()) ? "[iftttResult_" + GeneralUtils.xssOWASPSafe(rule.getResultName()) + "]" : "[iftttResult_" + index + "]")
                            + ": <i>" + rule.getResult() + "</i><br/>")
                .append(" -> Invocation time: <i>").append(GeneralUtils.xssOWASPSafe(rule.getInvocationTime())).append(" ms</i><br/>") ;
            // The index counts every rule, named or not, so an unnamed rule that follows a named
            // one is shown as [iftttResult_1], its position in the list.
            ++index;
        }
        return msgs.toString();
    }

    @Override
    public String toString() {
        return event;
    }

    public ConfluenceEvent toConfluenceEvent(String formName, long pageId) {
        // entry must be non-null here, since toMap is called on it directly.
        return new ConfiFormsDataChangeEvent(formName, pageId, event, entry.toMap());
    }

    /**
     * JSON form of the executed-rules log, one object per rule in the order the rules were
     * registered.
     */
    public JSONArray getExecutedRulesLogAsJSON() {
        JSONArray log = new JSONArray();
        for (IFTTTRule rule : executedRules) {
            log.put(new JSONObject()
                    .put("action", rule.getAction())
                    .put("form", rule.getFormName())
                    .put("event", GeneralUtils.xssSafe(rule.getEvent()))
                    .put("condition", GeneralUtils.xssSafe(rule.getCondition()))
                    .put("parameters", GeneralUtils.xssSafe(rule.getTitle()))
                    .put("context", rule.getWho())
                    .put("extraContext", GeneralUtils.xssSafe(rule.getExtras()))
                    .put("additionalContextDetails", GeneralUtils.xssSafe(rule.getAdditionalContext()))
                    .put("silent", rule.isSilent())
                    .put("resultName", GeneralUtils.xssSafe(rule.getResultName()))
                    .put("result", GeneralUtils.xssSafe(rule.getResult()))
                    .put("invocationTime", rule.getInvocationTime())
            );
        }

        return log;
    }

}
