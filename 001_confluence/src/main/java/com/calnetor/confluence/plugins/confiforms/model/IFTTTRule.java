/*
 * Describes one configured automation rule: the action to run, the event that triggers it, an
 * optional filter condition and the text fields the action reads. matches decides whether a rule
 * applies to an IFTTTEvent, first by event name and then by evaluating the condition with
 * FilterMatcher. getBodyClean extracts the text an action uses from the rule body stored as
 * Confluence XHTML. formName, invocationTime and result are not set by the constructors; the
 * caller sets the form name, and IFTTTEvent.addEventResult fills the other two after the action
 * runs so its logs can show them.
 */
package com.calnetor.confluence.plugins.confiforms.model;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionHandler;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.util.ComparatorFactory;
import com.calnetor.confluence.plugins.confiforms.util.FilterMatcher;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.Option;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class IFTTTRule {

    /**
     * Event names a rule listens to; they must equal the names carried by IFTTTEvent, and the
     * isOn* checks compare against the same literals.
     */
    public static final String EVENT_ON_CREATED = "onCreated";
    public static final String EVENT_ON_MODIFIED = "onModified";
    public static final String EVENT_ON_DELETED = "onDeleted";
    public static final String EVENT_ON_ERROR = "onError";

    /**
     * Action names; these strings are both stored in action and offered as choices by
     * getAvailableIFTTTRules.
     */
    public static final String ACTION_SEND_EMAIL = "Send Email";
    public static final String ACTION_CREATE_PAGE = "Create Page";
    public static final String ACTION_CREATE_BLOGPOST = "Create BlogPost";
    public static final String ACTION_CREATE_COMMENT = "Create Comment";
    public static final String ACTION_ADD_ATTACHMENT_LABEL = "Add Attachment Label";
    public static final String ACTION_REMOVE_ATTACHMENT_LABEL = "Remove Attachment Label";
    public static final String ACTION_ADD_PAGE_LABEL = "Add Page Label";
    public static final String ACTION_REMOVE_PAGE_LABEL = "Remove Page Label";
    public static final String ACTION_CREATE_ATTACHMENT = "Create Attachment";
    public static final String ACTION_MOVE_ATTACHMENT = "Move Attachment";
    public static final String ACTION_COPY_ATTACHMENT = "Copy Attachment";
    public static final String ACTION_DELETE_ATTACHMENT = "Delete Attachment";
    public static final String ACTION_MAKE_REQUEST = "Make request";
    public static final String ACTION_SEND_NOTIFICATION = "Send Notification";
    public static final String ACTION_CREATE_ENTRY = "Create ConfiForms Entry";
    public static final String ACTION_DELETE_ENTRY = "Delete ConfiForms Entry";
    public static final String ACTION_COPY_DATA = "Copy ConfiForms Data";
    public static final String ACTION_COPY_DATA_2_DB = "Copy ConfiForms Data to DB";
    public static final String ACTION_CREATE_TASK = "Create Task";
    public static final String ACTION_CREATE_JIRA = "Create JIRA Issue";
    public static final String ACTION_CREATE_INSIGHT = "Create Insight Object";
    public static final String ACTION_UPDATE_JIRA = "Update JIRA Issue";
    public static final String ACTION_GENERATE_NEXT_SEQ = "Generate next number";
    public static final String ACTION_SYNC_SMART_FIELDS = "Synchronize smart field references";
    public static final String ACTION_UPDATE_ENTRIES_BY_FILTER = "Update ConfiForms entries by filter";
    public static final String ACTION_RUN_JAVASCRIPT = "Run JavaScript";
    public static final String ACTION_EXECUTE_APPLINK = "AppLink service";
    public static final String ACTION_PAGE_RENAME = "Rename Page";
    public static final String ACTION_PAGE_MOVE = "Move Page";
    public static final String ACTION_PAGE_COPY = "Copy Page";
    public static final String ACTION_PAGE_REINDEX = "Force Page Re-index";
    public static final String ACTION_PAGE_WATCHER_ADD = "Add Page Watcher";
    public static final String ACTION_PAGE_WATCHER_REMOVE = "Remove Page Watcher";
    public static final String ACTION_PAGE_DELETE = "Delete Page";
    public static final String ACTION_PAGE_RESTRICT_VIEW = "Restrict Page View";
    public static final String ACTION_PAGE_RESTRICT_EDIT = "Restrict Page Edit";
    public static final String ACTION_PAGE_REMOVE_VIEW_RESTRICTIONS = "Remove Page View Restrictions";
    public static final String ACTION_PAGE_REMOVE_EDIT_RESTRICTIONS = "Remove Page Edit Restrictions";
    public static final String ACTION_RENDER_MACRO = "Render (execute) macro";
    public static final String ACTION_REDIRECT_TO_URL = "Redirect to URL";
    public static final String ACTION_WS_REQUEST = "WebService Request";
    public static final String ACTION_AUDIT = "Audit";
    public static final String ACTION_REVISION = "Set Page Revision";

    private String extras;
    private String additionalExtras;
    private boolean silent;
    private String additionalContext;
    private String event;
    private String action;
    private String who;
    private String body;
    private String title;
    private String condition;
    /**
     * Flags that are only stored and returned here; createForMultiRow switches on the third.
     */
    private boolean extraContext;
    private boolean extraContext2;
    private boolean extraContext3;
    private String resultName;

    /**
     * Not set by any constructor; null until setFormName is called, and the logs print it as it
     * is.
     */
    private String formName;

    /**
     * Filled by IFTTTEvent.addEventResult after the action runs; until then they hold 0 and null.
     */
    private long invocationTime;
    private String result;

    /**
     * Fills every configurable field. A null or empty action becomes Send Email and a null or
     * empty event becomes onCreated; StringUtils.isEmpty does not treat whitespace as empty, so an
     * event of " " is kept as it is.
     */
    public IFTTTRule(String action, String event, String who, String title, String body, String condition, String extras,
                     String additionalExtras, boolean extraContext, boolean extraContext2, boolean extraContext3, boolean silent, String additionalContext, String resultName)
    {
        this.action = StringUtils.isEmpty(action) ? ACTION_SEND_EMAIL : action;
        this.event = StringUtils.isEmpty(event) ? EVENT_ON_CREATED : event;
        this.title = title;
        this.who = who;
        this.body = body;
        this.condition = condition;
        this.extras = extras;
        this.additionalExtras = additionalExtras;
        this.extraContext = extraContext;
        this.extraContext2 = extraContext2;
        this.extraContext3 = extraContext3;
        this.silent = silent;
        this.additionalContext = additionalContext;
        this.resultName = resultName;
    }

    /**
     * Minimal rule with no defaulting: action and event are kept even when null, body is empty,
     * the other strings stay null and every flag is false.
     */
    public IFTTTRule(String action, String event)
    {
        this.action = action;
        this.event = event;
        this.body = "";
    }

    /**
     * Builds an internal rule with action "MultiRowCreate", which getAvailableIFTTTRules does not
     * offer; an unsaved entry gives onCreated, a saved one onModified, and extraContext3 is
     * switched on.
     */
    public static IFTTTRule createForMultiRow(RegEntry entry) {
        IFTTTRule multiRowCreate = new IFTTTRule("MultiRowCreate", entry.isUnsaved() ? EVENT_ON_CREATED : EVENT_ON_MODIFIED);
        multiRowCreate.extraContext3 = true;
        return multiRowCreate;
    }

    /**
     * Lists the actions offered for configuration. Each option carries the action constant, and
     * three of them get a different display label, such as "Create / Update ConfiForms Entry" for
     * ACTION_CREATE_ENTRY. The list is then sorted with the comparator ComparatorFactory returns
     * for "value", so the final order comes from that comparator.
     */
    public static List<Option> getAvailableIFTTTRules() {
        List<Option> ifttts = new ArrayList<Option>();
        ifttts.add(Option.create(ACTION_SEND_EMAIL));
        ifttts.add(Option.create(ACTION_CREATE_PAGE));
        ifttts.add(Option.create(ACTION_CREATE_BLOGPOST));
        ifttts.add(Option.create(ACTION_CREATE_COMMENT));
        ifttts.add(Option.create(ACTION_ADD_ATTACHMENT_LABEL));
        ifttts.add(Option.create(ACTION_REMOVE_ATTACHMENT_LABEL));
        ifttts.add(Option.create(ACTION_ADD_PAGE_LABEL));
        ifttts.add(Option.create(ACTION_REMOVE_PAGE_LABEL));
        ifttts.add(Option.create(ACTION_CREATE_ATTACHMENT));
        ifttts.add(Option.create(ACTION_MOVE_ATTACHMENT));
        ifttts.add(Option.create(ACTION_COPY_ATTACHMENT));
        ifttts.add(Option.create(ACTION_DELETE_ATTACHMENT));
        ifttts.add(Option.create(ACTION_SEND_NOTIFICATION));
        ifttts.add(Option.create(ACTION_CREATE_ENTRY, "Create / Update ConfiForms Entry"));
        ifttts.add(Option.create(ACTION_DELETE_ENTRY));
        ifttts.add(Option.create(ACTION_COPY_DATA));
        ifttts.add(Option.create(ACTION_COPY_DATA_2_DB));
        ifttts.add(Option.create(ACTION_CREATE_TASK));
        ifttts.add(Option.create(ACTION_CREATE_JIRA, "Create Jira Issue"));
        ifttts.add(Option.create(ACTION_CREATE_INSIGHT));
        ifttts.add(Option.create(ACTION_UPDATE_JIRA, "Update Jira Issue"));
        ifttts.add(Option.create(ACTION_GENERATE_NEXT_SEQ));
        ifttts.add(Option.create(ACTION_SYNC_SMART_FIELDS));
        ifttts.add(Option.create(ACTION_UPDATE_ENTRIES_BY_FILTER));
        ifttts.add(Option.create(ACTION_RUN_JAVASCRIPT));
        ifttts.add(Option.create(ACTION_EXECUTE_APPLINK));
        ifttts.add(Option.create(ACTION_PAGE_RENAME));
        ifttts.add(Option.create(ACTION_PAGE_MOVE));
        ifttts.add(Option.create(ACTION_PAGE_COPY));
        ifttts.add(Option.create(ACTION_PAGE_REINDEX));
        ifttts.add(Option.create(ACTION_PAGE_WATCHER_ADD));
        ifttts.add(Option.create(ACTION_PAGE_WATCHER_REMOVE));
        ifttts.add(Option.create(ACTION_PAGE_DELETE));
        ifttts.add(Option.create(ACTION_PAGE_RESTRICT_VIEW));
        ifttts.add(Option.create(ACTION_PAGE_RESTRICT_EDIT));
        ifttts.add(Option.create(ACTION_PAGE_REMOVE_VIEW_RESTRICTIONS));
        ifttts.add(Option.create(ACTION_PAGE_REMOVE_EDIT_RESTRICTIONS));
        ifttts.add(Option.create(ACTION_RENDER_MACRO));
        ifttts.add(Option.create(ACTION_REDIRECT_TO_URL));
        ifttts.add(Option.create(ACTION_WS_REQUEST));
        ifttts.add(Option.create(ACTION_AUDIT));
        ifttts.add(Option.create(ACTION_REVISION));
        ifttts.sort(ComparatorFactory.getComparator("value"));
        return ifttts;
    }


    public String getFormName() {
        return formName;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public boolean isOnCreated()
    {
        return "onCreated".equals(this.event);
    }

    public boolean isOnError()
    {
        return "onError".equals(this.event);
    }

    public boolean isOnModified()
    {
        return "onModified".equals(this.event);
    }

    public boolean isOnDeleted()
    {
        return "onDeleted".equals(this.event);
    }

    public String getBody()
    {
        return body;
    }

    public String getAction()
    {
        return action;
    }

    public String getWho()
    {
        return who;
    }

    public String getTitle() {
        return title;
    }

    public boolean isSilent() {
        return silent;
    }

    public String getAdditionalContext() {
        return additionalContext;
    }

    /**
     * Same as isOnError; IFTTTEvent.getOnErrorHandlers uses it to pick the rules that handle
     * errors.
     */
    public boolean isErrorHandling() {
        return isOnError();
    }

    public String getEvent() {
        return event;
    }

    public void setInvocationTime(long time) {
        this.invocationTime = time;
    }

    public long getInvocationTime() {
        return invocationTime;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getResult() {
        return result;
    }

    /**
     * Works in two steps. The event names must be equal, so a null event or a rule without an
     * event never matches. If they are equal and the condition is not blank, FilterMatcher decides
     * on the entry argument, not on event.getEntry(), and the condition first goes through
     * callback.prepare when a callback is given. Example: a rule for onModified with a blank
     * condition matches any onModified event without looking at the entry.
     */
    public boolean matches(IFTTTEvent event, RegEntry entry, List<RegEntryDef> defs, UserServiceContext userServiceContext, PrepareFilterCallback callback) {
        boolean matches = event != null && this.event != null && this.event.equals(event.getEvent());
        if (matches && hasCondition()) {
            return new FilterMatcher(defs, userServiceContext, true).matches(entry, callback == null ? condition : callback.prepare(condition));
        }
        return matches;
    }

    public boolean hasTitle() {
        return StringUtils.isNotBlank(title);
    }

    public String getCondition() {
        return condition;
    }

    /**
     * Null, empty or whitespace-only conditions count as no condition, so matches then decides on
     * the event name alone.
     */
    public boolean hasCondition() {
        return StringUtils.isNotBlank(condition);
    }

    public boolean hasExtras() {
        return StringUtils.isNotBlank(extras);
    }

    public String getExtras() {
        return extras;
    }

    public boolean hasAdditionalExtras() {
        return StringUtils.isNotBlank(additionalExtras);
    }

    public String getAdditionalExtras() {
        return additionalExtras;
    }

    /**
     * Lets the caller rewrite the condition text before FilterMatcher evaluates it; matches uses
     * the condition unchanged when no callback is given.
     */
    public interface PrepareFilterCallback {
        String prepare(String condition);
    }


    /**
     * Mutable flag holder: the anonymous handler in getBodyClean can only capture effectively
     * final locals, so it records the find through this object instead of through a local boolean.
     */
    private static final class ContentBodyFound {
        private boolean found;

        public boolean isFound() {
            return found;
        }

        public void setFound(boolean found) {
            this.found = found;
        }

    }


    /**
     * Walks the macros in the stored body. The body text of the first noformat, code or html macro
     * becomes the result and later ones are ignored; when there is no such macro, the raw body is
     * returned. With validation on, a nested confiform-ifttt macro causes an
     * IllegalArgumentException once the walk has ended.
     */
    public String getBodyClean(XhtmlContent xhtmlUtils, ConversionContext conversionContext, boolean withIFTTTValidation) throws XhtmlException {

        final List<Integer> errors = new ArrayList<Integer>();
        final ContentBodyFound hasContentMacroFound = new ContentBodyFound();
        final StringBuffer b = new StringBuffer();

        xhtmlUtils.handleMacroDefinitions(body, conversionContext, new MacroDefinitionHandler() {
            public void handle(MacroDefinition macroDefinition) {
                // The found flag stops later content macros from being appended, so only the first
                // one's text is taken.
                if (!hasContentMacroFound.isFound() &&
                    ("noformat".equals(macroDefinition.getName()) ||
                        "code". equals(macroDefinition.getName()) ||
                        "html". equals(macroDefinition.getName()))) {
                    b.append(macroDefinition.getBodyText());
                    hasContentMacroFound.setFound(true);
                }
                // Each nested IFTTT macro adds an element; only emptiness is checked later, so the
                // count and the value 1 play no part.
                if (withIFTTTValidation && "confiform-ifttt".equals(macroDefinition.getName())) {
                    errors.add(1);
                }
            }

        });
        if (!errors.isEmpty()) {
            throw new IllegalArgumentException("Incorrect configuration. ConfiForms IFTTT macro cannot contain another ConfiForms IFTTT macro");
        }


        // A found content macro wins even when its body text is empty, giving an empty string
        // rather than the raw body; the raw body is used only when no content macro was found.
        String result = (b.length() <= 0 && !hasContentMacroFound.isFound()) ? getBody() : b.toString();
        // The result goes through GeneralUtils.unnullify, then each newline followed by a tab
        // becomes one space, e.g. "a\n\tb" becomes "a b"; lone newlines and tabs are left alone.
        return StringUtils.replace(GeneralUtils.unnullify(result), "\n\t", " ");
    }

    public boolean getExtraContext()
    {
        return extraContext;
    }

    public boolean getExtraContext2()
    {
        return extraContext2;
    }

    public boolean getExtraContext3()
    {
        return extraContext3;
    }

    public String getResultName() {
        return resultName;
    }

    @Override
    public String toString() {
        // The labels differ from the field names: extras2 is additionalExtras and extras3 to
        // extras5 are the three extraContext flags; additionalContext, formName, result and
        // invocationTime are not printed.
        return "IFTTTRule{" +
                "extras='" + extras + '\'' +
                ", extras2='" + additionalExtras + '\'' +
                ", silent=" + silent +
                ", event='" + event + '\'' +
                ", action='" + action + '\'' +
                ", who='" + who + '\'' +
                ", body='" + body + '\'' +
                ", title='" + title + '\'' +
                ", condition='" + condition + '\'' +
                ", extras3=" + extraContext +
                ", extras4=" + extraContext2 +
                ", extras5=" + extraContext3 +
                ", resultName='" + resultName + '\'' +
                '}';
    }
}
