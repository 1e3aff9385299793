/*
 * Answers a filtered query over a form's stored entries as JSON. execute reads the query, paging,
 * sorting and output options from request parameters. It requires super rights, or export
 * permission together with view rights, before building, trimming and restricting the field
 * definitions. It then reads the storage manager's JSON export into readyHtml. setHeaders marks
 * the response as inline UTF-8 JSON and is inherited by DefinitionAction. A blank form name, or an
 * exception whose message becomes the body, leads to text headers instead.
 */
package com.calnetor.confluence.plugins.confiforms.action.rest;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.action.ExportAction;
import com.calnetor.confluence.plugins.confiforms.model.Form2Export;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.StorageManager;
import com.calnetor.confluence.plugins.confiforms.service.ValueFinder;
import com.calnetor.confluence.plugins.confiforms.util.AppActionContext;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;
import com.calnetor.confluence.servlet.ConfiFormsDataExportServlet;

import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.json.JSONObject;

/**
 * This action is responsible to query storage manager
 *
 */
public class FilterAction extends ExportAction {
	@Override
	public String execute() throws Exception {
		ConfiLogger.log("Executing 'filter.action' with params: " + GeneralUtils.dumpParameters(GeneralUtils.getRequest()) 
				+ " by user = " + AuthenticatedUserThreadLocal.getUsername());
		String formName = getParameterValue("f");
		String pageId = getParameterValue("pageId");
		String query = getParameterValue("q");
		boolean flatten = Boolean.parseBoolean(getParameterValue("flatten"));
		String fields = getParameterValue("fields");
		String limitFields = getParameterValue("limitFields");
		String sort = getParameterValue("sort");
		// Absent or non-numeric values fall back to defaults: limit becomes 0, and startAt becomes
		// 1 (for example, "abc" gives 1).
		int limit = NumberUtils.toInt(getParameterValue("limit"), 0);
		int startAt = NumberUtils.toInt(getParameterValue("startAt"), 1);
		boolean append = Boolean.parseBoolean(getParameterValue("append"));
		// True when the parameter is blank or "true", so only an explicit other value such as
		// "false" turns case-insensitive matching off.
		boolean ignoreCase = StringUtils.isBlank(getParameterValue("ignoreCase")) || Boolean.parseBoolean(getParameterValue("ignoreCase")); 
		
		if(!StringUtils.isBlank(formName)) {
			try {
				AbstractPage page = getContentPage(pageId);
				UserServiceContext userServiceContext = createUserServiceContext(ConfiFormsPage.create(page, getPage(), formName));
				// A one-element list pairing form and page, shared by the export permission check
				// and the export call.
				List<Form2Export> f2e = Collections.nCopies(1, new Form2Export(formName, page));
				if(isWithSuperRights(page, formName, userServiceContext) || (isExportAllowed(f2e) && isWithViewRights(page, formName, userServiceContext))) {
					List<RegEntryDef> defs = MacroUtils.findFieldDefs(new DefaultConversionContext(page.toPageContext()), formName, page.getBodyAsString(), userServiceContext, false);
					// System definitions are ensured first, so the limitFields trim and the
					// restrictions that follow also act on them.
					ValueFinder.ensureSystemDefsAreLoaded(defs, userServiceContext);
					ConfiFormsDataExportServlet.removeUnaskedFields(defs, limitFields);
					MacroUtils.applyRestrictionsOnFields(defs, userAccessor, AuthenticatedUserThreadLocal.getUsername());
					// The filter is prepared against the trimmed definitions and the action's own
					// getPageId(), not the pageId parameter. The export stream is then read fully
					// as UTF-8.
					readyHtml = IOUtils.toString(storageManager.export(f2e, defs, "json", StorageManager.ConfiQuery.createByQuery(GeneralUtils.prepareFilter(query, defs, Long.valueOf(getPageId()), userServiceContext, null)), 
							ConfiFormsDataExportServlet.getFieldNamesToExport(fields, defs), flatten, userServiceContext, sort, limit, startAt, append, null, ignoreCase), "UTF-8");
				} else {
				 	readyHtml = new JSONObject().put("error", "Permission denied").toString();
				}
				setHeaders();
				return "success";
			} catch (Exception e) {
				// The exception message becomes the plain-text body, and execute still returns
				// "success".
				readyHtml = e.getMessage();
			}
		}
		setHeaders("text", null);
		return "success";
	}
	

	/**
	 * The response can be null outside a request context, in which case no header is set.
	 */
	protected void setHeaders(){
		HttpServletResponse response = AppActionContext.getResponse();
		if(response != null) {
			response.setHeader("Content-Type", "application/json;charset=utf-8");
			response.setHeader("Content-Disposition", "inline");
		}
	}
}
