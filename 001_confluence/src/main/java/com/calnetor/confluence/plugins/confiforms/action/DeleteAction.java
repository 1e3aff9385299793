/*
 * Handles the removal of one stored form record and replies with JSON as plain text. It loads the
 * storage page named by storagePageId and reads the form's field definitions, IFTTT rules and
 * confiform parameters from that page's body. It stops early when the form is locked or Confluence
 * is read-only. For an admin or the record's owner, it runs the delete-time validation rules. If
 * none of them fail, the storage manager removes the entry, the view cache for that page and form
 * is invalidated, and the returned IFTTT events are folded into the reply. The reply is stored
 * through setStatus and served through getStatusHtml with headers from setHeaders, both of which
 * the attachment action reuses.
 */
package com.calnetor.confluence.plugins.confiforms.action;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.renderer.UserMacroConfig;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.user.User;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.atlassian.xwork.ParameterSafe;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.model.IFTTTEvent;
import com.calnetor.confluence.plugins.confiforms.model.IFTTTRule;
import com.calnetor.confluence.plugins.confiforms.model.JavaScriptSnippet;
import com.calnetor.confluence.plugins.confiforms.model.RedirectInstruction;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.ConfiFormFieldRules;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.FormExecutionContext;
import com.calnetor.confluence.plugins.confiforms.service.ResultCacheableStorageManager;
import com.calnetor.confluence.plugins.confiforms.service.ValueFinder;
import com.calnetor.confluence.plugins.confiforms.service.cache.ConfiFormsRegEntriesCacheManager;
import com.calnetor.confluence.plugins.confiforms.util.AppActionContext;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.FilterMatcher;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * invoked from update form when user deletes existing record
 * 
 */
public class DeleteAction extends BaseAction {

	/**
	 * Holds the JSON reply text. getStatusHtml is marked HtmlSafe, so the template writes it
	 * without HTML escaping.
	 */
	private String status;
	
	/**
	 * These are the values of the reply's "status" key. A failed validation rule writes a field
	 * name there instead.
	 */
	protected static final String STATE_DELETED   = "DELETED";
	protected static final String STATE_NOT_FOUND = "NOT FOUND";
	protected static final String STATE_LOCKED    = "FORM IS LOCKED";
	protected static final String READ_ONLY       = "CONFLUENCE IS READ-ONLY";
	
	/**
	 * This cache manager is injected optionally and is checked for null before invalidation.
	 */
	ConfiFormsRegEntriesCacheManager confiFormsRegEntriesCacheManager;
	
	public void setConfiFormsRegEntriesCacheManager(ConfiFormsRegEntriesCacheManager confiFormsRegEntriesCacheManager) {
		this.confiFormsRegEntriesCacheManager = confiFormsRegEntriesCacheManager;
	}

	@HtmlSafe
	public String getStatusHtml() {
		return status;
	}
	
	@ParameterSafe
	void setStatus(String status) {
		this.status = status;
	}
	
	@Override
	public String execute() throws Exception {
		// The log records every request parameter and the username, and it is written before the
		// license check.
		ConfiLogger.log("Executing 'delete.action' with params: " + GeneralUtils.dumpParameters(GeneralUtils.getRequest()) + " by user = " + AuthenticatedUserThreadLocal.getUsername());
		if (!validLicense()) return ERROR;
		String entryId         = getParameterValue("entryId");
		String storagePageId   = getParameterValue("storagePageId");
		String formName        = getParameterValue("registrationFormName");
		// "f" serves as a short fallback for the form name, used only when registrationFormName is
		// blank.
		if (StringUtils.isBlank(formName) && hasParameterValue("f")) {
			formName = getParameterValue("f");
		}
		// A missing parameter parses as false. When the flag is true, the rule list is empty, so
		// the removal runs without IFTTT rules.
		boolean skipIFTTTExecute = Boolean.parseBoolean(getParameterValue("skipIFTTTExecute"));


		// The storage page comes from storagePageId and can differ from getPage(); both are passed
		// to ConfiFormsPage.create and to remove.
		AbstractPage page = getContentPage(storagePageId);
		if (page == null) {
			throw new IllegalArgumentException("Page was not found [pageId = '" + storagePageId + "']");
		}
		ConversionContext conversionContext = new DefaultConversionContext(page.toPageContext());
		String pageBody = conversionContext.getPageContext().getEntity().getBodyAsString();
		UserServiceContext userServiceContext = createUserServiceContext(ConfiFormsPage.create(page, getPage(), formName));
		
		List<RegEntryDef> fieldDefs = MacroUtils.findFieldDefs(conversionContext, formName, pageBody, userServiceContext, false);
		Map<String, UserMacroConfig> userMacroLibraryMacros = userServiceContext.getUserMacroLibraryMacros();
		List<IFTTTRule> ifttTs = skipIFTTTExecute ? Collections.emptyList() : MacroUtils.findIFTTTs(conversionContext, formName, pageBody, xhtmlUtils, userMacroLibraryMacros, userServiceContext);

		boolean isAdmin = isWithSuperRights(page, formName, userServiceContext);
		List<MacroDefinition> macroDefinitions = MacroUtils.findMacroDefinitions("confiform", pageBody, xhtmlUtils, conversionContext, userMacroLibraryMacros, userServiceContext);
		// A missing parameter parses as false, so page reindexing stays on and searches ignore
		// case unless the macro sets these parameters.
		boolean disableReindex = Boolean.parseBoolean(MacroUtils.getConfiFormParameter(macroDefinitions, formName, "disablePageIndex")); 
		boolean caseSensitiveSearch = Boolean.parseBoolean(MacroUtils.getConfiFormParameter(macroDefinitions, formName, "caseSensitiveSearch"));

		String username = AuthenticatedUserThreadLocal.getUsername();
		JSONObject json = new JSONObject();

		//////// LOCKED
		boolean locked = SaveAction.isLocked(formName, macroDefinitions);
		// A locked form adds an action error with the form's own lockedMessage, or the default
		// text when that message is blank. It then returns before any rule or removal runs.
		if (locked) {
			String lockedMessage = MacroUtils.getConfiFormParameter(macroDefinitions, formName, "lockedMessage");
			addActionError(lockedMessage != null && !lockedMessage.trim().isEmpty() ? lockedMessage : getText("com.calnetor.confluence.plugins.confiforms.messages.formIsLocked"), new Object[]{""});
			json.put("status", STATE_LOCKED);
			setHeaders();
			return SUCCESS;
		}
		///////

		//////// READ-ONLY
		if (accessModeService != null && accessModeService.isReadOnlyAccessModeEnabled() && !confiFormsSettingsManager.isBypassReadOnlyMode()) {
			// Read-only mode ends the request here unless the plugin settings allow bypassing it.
			json.put("status", READ_ONLY);
			setHeaders();
			return SUCCESS;
		}
		///////

		if (isAdmin || storageManager.isOwnEntry(page, formName, RegEntry.createRegEntryWithId(entryId), AuthenticatedUserThreadLocal.getUsername())) {

			///////// VALIDATION 
			
			List<ConfiFormFieldRules> fieldDefRules = MacroUtils.findFieldRules(conversionContext, formName, pageBody, xhtmlUtils, false, fieldDefs, true, userMacroLibraryMacros, userServiceContext);
			// Only rules flagged validate-on-delete are checked. A blank condition always applies.
			// Otherwise the condition is filled with context values and run through FilterMatcher
			// against a one-element list holding the record, and the rule applies when that record
			// survives.
			for (ConfiFormFieldRules fieldDefRule : fieldDefRules) {
				if (fieldDefRule.isValidateOnDelete()) {
					// The record is fetched again for each flagged rule, so a form with three such
					// rules makes three lookups.
					RegEntry regEntry = storageManager.findById(page, formName, entryId);
					if (StringUtils.isBlank(fieldDefRule.getCondition()) || 
						new FilterMatcher(fieldDefs, userServiceContext, !caseSensitiveSearch).
							matches(
								new ArrayList<RegEntry>(Collections.nCopies(1, regEntry)),
								ValueFinder.applyContextDataVars(
									GeneralUtils.prepareFilter(
										fieldDefRule.getCondition(), 
										fieldDefs,
										Long.valueOf(getPage().getId()),
										userServiceContext,
										regEntry), 
									regEntry, getUser(), fieldDefs, false, true, userServiceContext)).size() > 0) {
						
						String validationRuleExpression = fieldDefRule.getValue(); 
						String fieldName = fieldDefRule.getActionFieldName();
						String fieldValue = regEntry.getFieldValue(fieldName);
						if (fieldValue == null) {
							fieldValue = "";
						}
						// The expression has "[unique]" removed and must match the whole field
						// value, ignoring case, with null treated as "". For example,
						// "\d+[unique]" becomes "\d+": "12" passes, but "" fails, and so does a
						// blank expression.
						if (StringUtils.isBlank(validationRuleExpression) || !Pattern.compile(validationRuleExpression.replace("[unique]", ""), Pattern.CASE_INSENSITIVE).matcher(fieldValue).matches()) {
							json.put("status", fieldDefRule.getFieldName());
							// continue moves on to the next rule. A later failure overwrites
							// status, so the reply names the last failing field.
							continue;
						}
					}
				}
			}
			///////// VALIDATION 
			
			boolean isDebug = isAdmin && GeneralUtils.isFormDebugMode(formName, macroDefinitions);
			// Debug mode is applied only for admins. Both flags are passed to the storage manager
			// in the execution context.
			boolean bypassAttachmentCreatePermission = isBypassAttachmentCreatePermission(formName, macroDefinitions);

			// Any status set during validation skips the removal, so the reply then carries only
			// that field name.
			if (!json.has("status")) {
				List<IFTTTEvent> events = storageManager.remove(page, getPage(), formName, entryId, fieldDefs, username, ifttTs, FormExecutionContext.create(disableReindex, isDebug, bypassAttachmentCreatePermission));
				///// invalidate cache used by confiforms macro view
				if (confiFormsRegEntriesCacheManager != null) {
					// The key is built from the page id and form name, so the confiforms view
					// stops serving the removed row.
					confiFormsRegEntriesCacheManager.invalidateCache(ResultCacheableStorageManager.getCacheKey(page.getId(), formName));
				}


				// Only the first event decides the outcome. A deletion gives DELETED, and any
				// other event, or no events at all, gives NOT FOUND.
				if (events.isEmpty() || !events.iterator().next().isDeletion()) {
					json.put("status", STATE_NOT_FOUND);
				} else {
					json.put("status", STATE_DELETED);
				}

				// Scripts from every event are concatenated in event order and sent as "js", which
				// is "" when there are none.
				StringBuilder js = new StringBuilder();

				for (IFTTTEvent event : events) {
					List<Object> eventContext = event.getEventContext();
					for (Object obj : eventContext) {
						if (obj instanceof JavaScriptSnippet) {
							js.append(((JavaScriptSnippet) obj).getScript());
						}
						if (obj instanceof RedirectInstruction) {
							RedirectInstruction redirectInstruction = ((RedirectInstruction)obj);
							// Each redirect overwrites "activeRedirect", so the last one wins.
							// When the whitelist is enforced, a location that is not allowed
							// throws, and no reply is written.
							RedirectPoint redirectPoint = RedirectPoint.create(redirectInstruction, false);
							if (this.outboundWhitelist != null && confiFormsSettingsManager.isWhitelistEnforced()) {
								if (!outboundWhitelist.isAllowed(new URI(redirectPoint.getLocation()))) throw new IllegalArgumentException("Redirect to '" + redirectPoint.getLocation() + "' is not whitelisted and is not allowed");
								json.put("activeRedirect", redirectPoint.toJSON());
							} else {
								json.put("activeRedirect", redirectPoint.toJSON());
							}
						}
					}
				}
				json.put("js", js.toString());
			}
		}
		
		// A user who is neither admin nor owner gets "{}", because nothing was put into the JSON.
		setStatus(json.toString());
		setHeaders();
		return SUCCESS;
	}

	/**
	 * The reply goes out as inline plain text. When no response is bound to the action context, no
	 * headers are set.
	 */
	protected void setHeaders() {
		HttpServletResponse response = AppActionContext.getResponse();
		if (response != null) {
			response.setHeader("Content-Type", "text/plain");
			response.setHeader("Content-Disposition", "inline");
		}
	}
	
	/**
	 * The current user is read from the thread local and supplies the user context values used in
	 * validation conditions.
	 */
	private User getUser() {
		return AuthenticatedUserThreadLocal.get();
	}
	
	
}
