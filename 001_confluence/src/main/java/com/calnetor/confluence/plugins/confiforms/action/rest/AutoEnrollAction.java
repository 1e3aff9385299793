/*
 * Renders the auto-enroll page for a named form. It reads the form name and page ids from request
 * parameters, loads the form's field definitions from the page body, and fills a Velocity
 * template. The template output is converted from storage format to view HTML and left in
 * readyHtml. Parameters that match a field name, plus an optional id, become a preset query string
 * for the template. A missing form name or any exception stores a session error and returns
 * "toredirect" or "error", depending on hasToRedirectToCustomUrl; otherwise the result is
 * "success".
 */
package com.calnetor.confluence.plugins.confiforms.action.rest;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.calnetor.confluence.plugins.confiforms.ConfiFormMacro;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.PerformanceTrackingVelocityRenderer;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * This action is responsible to render html page for auto-enroll action
 *
 */
@UnrestrictedAccess
public class AutoEnrollAction extends UpdateAction {
	
	/**
	 * The path comes from the macro class's package with dots turned into slashes, so the template
	 * must sit in a "templates" folder under that package path on the classpath.
	 */
	static final String TEMPLATE_NAME_AUTOENROLL = ConfiFormMacro.class.getPackage().getName().replaceAll("\\.", "/")+ "/templates/autoenroll.vm";
	
	/**
	 * Built from getPage(), the action's own page, not from the page that execute loads by pageId
	 * or storagePageId.
	 */
	public String getRedirectToPage() {
		return GeneralUtils.getPageUrl(getPage());
	}
	
	@Override
	public String execute() throws Exception {
		String formName = getParameterValue("f");
		String pageId = getParameterValue("pageId");
		String storagePageId = getParameterValue("storagePageId");
		
		if(StringUtils.isBlank(formName)) {
			addActionErrorToSession("Auto-enroll has failed, form name was not specified (parameter 'f')", "");
			return hasToRedirectToCustomUrl() ? "toredirect" : "error";
		}
		
		try {
			// A non-blank storagePageId takes precedence over pageId, so definitions can be read
			// from another page while ConfiFormsPage.create still receives getPage() as the second
			// argument.
			AbstractPage page = StringUtils.isNotBlank(storagePageId) ? getContentPage(storagePageId) : getContentPage(pageId);
			String pageBody = page.getBodyAsString();
			DefaultConversionContext conversionContext = new DefaultConversionContext(page.toPageContext());
			List<RegEntryDef> defs = MacroUtils.findFieldDefs(conversionContext, formName, pageBody, createUserServiceContext(ConfiFormsPage.create(page, getPage(), formName)), false);
			// Runs before the preset loop, so the loop works on the definitions as adjusted for
			// the current user.
			MacroUtils.applyRestrictionsOnFields(defs, userAccessor, AuthenticatedUserThreadLocal.getUsername());
			
			Map<String, Object> context = GeneralUtils.createDefaultVelocityContext();
			context.put("formName", formName);
			context.put("pageTitle", page.getSpaceKey() + ":" + page.getTitle());
			String redirectUrl = getParameterValue("_redirectUrl");
			// The check runs only when a whitelist is present and enforcement is on. A refused URL
			// throws, and the catch below turns that into a session error.
			if (outboundWhitelist != null) {
				if (confiFormsSettingsManager.isWhitelistEnforced() && !outboundWhitelist.isAllowed(new URI(redirectUrl))) {
					throw new IllegalArgumentException("Connection to '"+redirectUrl+"' is not whitelisted and is not allowed");
				}
			}
			context.put("redirectUrl", redirectUrl);
			// Example: with id=5 and field parameters name=Ann and age=30, the result is
			// "id=5&name=Ann&age=30". "&" is added only after existing text, so a missing id
			// leaves no leading separator. Values are appended exactly as received.
			StringBuilder sb = new StringBuilder();
			if(hasParameterValue("id")) {
				String idParameter = "id";
				sb.append(idParameter).append("=").append(getParameterValue(idParameter));
			}
			for(RegEntryDef def : defs) {
				if(hasParameterValue(def.getName())) {
					String parameterValue = getParameterValue(def.getName());
					if(sb.length() > 0) {
						sb.append("&");
					}
					sb.append(def.getName()).append("=").append(parameterValue);
				}
			}
			context.put("presetValues", sb.toString());
			// parseBoolean is true only for "true" in any case, so an absent parameter gives
			// false.
			context.put("mergeEntry", Boolean.parseBoolean(getParameterValue("_merge")));
			String body = PerformanceTrackingVelocityRenderer.getRenderedTemplate(TEMPLATE_NAME_AUTOENROLL, context);
			readyHtml = MacroUtils.convertStorageToView(xhtmlUtils, body, conversionContext);
			
		} catch (Exception e) {
			addActionErrorToSession("Internal error has occurred in auto-enroll routine. Original error: " + e.getMessage(), "");
			return hasToRedirectToCustomUrl() ? "toredirect" : "error";
		}
		
		return "success";
	}
}
