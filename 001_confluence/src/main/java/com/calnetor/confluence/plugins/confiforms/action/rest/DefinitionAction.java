/*
 * Returns the field definitions of a named form as JSON. It loads the page by pageId, requires
 * super rights for the current user, reads and restricts the definitions, and serializes them with
 * defsToJSON into readyHtml under JSON headers. A missing page or lacking rights yields an object
 * with an "error" key. When the form name is blank or any step throws, text headers are set and
 * readyHtml is left as it was.
 */
package com.calnetor.confluence.plugins.confiforms.action.rest;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class DefinitionAction extends FilterAction {
	@Override
	public String execute() throws Exception {
		ConfiLogger.log("Executing 'definition.action' with params: " + GeneralUtils.dumpParameters(GeneralUtils.getRequest()) 
				+ " by user = " + AuthenticatedUserThreadLocal.getUsername());
		
		String formName = getParameterValue("f");
		String pageId = getParameterValue("pageId");
		
		if(!StringUtils.isBlank(formName)) {
			try {
				AbstractPage page = getContentPage(pageId);
				if(page != null) {
					UserServiceContext userServiceContext = createUserServiceContext(ConfiFormsPage.create(page, getPage(), formName));
					// Only super rights are accepted here, whereas FilterAction also accepts
					// export permission combined with view rights.
					if(isWithSuperRights(page, formName, userServiceContext)) {
						// "lazy" is passed through as the last findFieldDefs flag; an absent
						// parameter or any value other than "true" gives false.
						List<RegEntryDef> defs = MacroUtils.findFieldDefs(new DefaultConversionContext(page.toPageContext()), formName, page.getBodyAsString(), userServiceContext, Boolean.parseBoolean(getParameterValue("lazy")));
						MacroUtils.applyRestrictionsOnFields(defs, userAccessor, AuthenticatedUserThreadLocal.getUsername());
						readyHtml = defsToJSON(formName, defs).toString();
					} else {
						readyHtml = new JSONObject().put("error", "Permission denied").toString();
					}	
				} else {
					readyHtml = new JSONObject().put("error", "Page was not found").toString();
				}
				setHeaders();
				return "success";
			} catch (Exception e) {
				// ignore
			}
		}
		
		setHeaders("text", null);
		return "success";
	}

	/**
	 * Builds {"formName": ..., "fields": [...]} keeping the order of defs, with each element taken
	 * from def.toJSON(). An empty list gives an empty fields array.
	 */
	public static JSONObject defsToJSON(String formName, List<RegEntryDef> defs) {
		JSONObject root = new JSONObject();
		root.put("formName", formName);
		List<JSONObject> fields = new ArrayList<JSONObject>();
		for(RegEntryDef def : defs) {
			fields.add(def.toJSON());
		}
		root.put("fields", fields);
		return root;
	}
}
