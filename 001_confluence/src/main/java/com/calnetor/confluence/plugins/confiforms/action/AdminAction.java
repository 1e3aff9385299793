/*
 * Builds the admin table for one form and stores it as ready HTML for the action's template.
 * execute decodes the form name, builds a conversion context and user service context for the
 * current page, and checks super rights. For admins it fills a Velocity context with page data,
 * the form's columns and license details, renders the admin-table template, converts the result
 * from storage format to view format, and stamps the elapsed time into it. Other callers get an
 * empty body, and formNameHash stays null.
 */
package com.calnetor.confluence.plugins.confiforms.action;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.calnetor.confluence.plugins.confiforms.ConfiFormMacro;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.model.types.InfoPanelRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.LicenseHelper;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.PerformanceTrackingVelocityRenderer;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 
 * action serves the rendered admin table for a form
 * 
 */
public class AdminAction extends BaseAction {
	/**
	 * The template path is the macro's package name with dots turned into slashes, giving
	 * "com/calnetor/confluence/plugins/confiforms/templates/admin-table-macro.vm".
	 */
	public static final String TEMPLATE_NAME_ADMIN_TABLE = ConfiFormMacro.class.getPackage().getName().replaceAll("\\.", "/") + "/templates/admin-table-macro.vm";

	private String readyHtml;
	private String formNameHash;

	public String getReadyHtml() {
		return readyHtml;
	}

	public String getFormNameHash() {
		return formNameHash;
	}

	@Override
	public String execute() throws Exception {
		// The start time is kept so the render time can be substituted into the output at the end.
		long start = System.currentTimeMillis();
		Map<String, Object> context = GeneralUtils.createDefaultVelocityContext();
		
		// The form name comes in encoded and is decoded before it is used for lookups, hashing and
		// the template context.
		String formName = GeneralUtils.decodeParam(getParameterValue("registrationFormName"));
		
		AbstractPage page = getPage();
		ConversionContext conversionContext = new DefaultConversionContext(page.toPageContext());
		UserServiceContext userServiceContext = createUserServiceContext(ConfiFormsPage.create(page, getPage(), formName));

		validLicense();
		
		boolean isAdmin = isWithSuperRights(page, formName, userServiceContext);
		if (isAdmin) {
			context.put("formName", formName);
			formNameHash = MacroUtils.hash(formName);
			context.put("pageTitle", page.getTitle());
			context.put("spaceKey", page.getSpaceKey());
			context.put("actionPageId", page.getId());
			
			List<RegEntryDef> fieldsToShow = new ArrayList<>();
			String pageBody = page.getBodyAsString();
			List<MacroDefinition> macroDefinitions = MacroUtils.findMacroDefinitions("confiform", pageBody, xhtmlUtils, conversionContext, userServiceContext.getUserMacroLibraryMacros(), userServiceContext);
			// Boolean.parseBoolean gives false for a missing parameter, so the metadata column
			// shows only when showMetadataColumn is "true" (any case). It is added first, so it
			// becomes the leftmost column.
			if (Boolean.parseBoolean(MacroUtils.getConfiFormParameter(macroDefinitions, formName, "showMetadataColumn"))) {
				fieldsToShow.add(RegEntryDef.fromSystemDefinition("meta", userServiceContext, "font-size: smaller"));
			}

			List<RegEntryDef> fieldDefs = MacroUtils.findFieldDefs(conversionContext, formName, pageBody, userServiceContext, false);
			// Info panel definitions are dropped because they hold no stored value to show as a
			// column.
			fieldDefs.removeIf(def -> def instanceof InfoPanelRegEntryDef);
			fieldsToShow.addAll(fieldDefs);				
			
			context.put("fieldsInTable", fieldsToShow);
					
			context.put("licenseType", lookupLicenceType());
			context.put("freeEvaluationLicense", isEvaluationLicense());
			context.put("confiFormsVersion", getAddOnVersion());

			// withThead is set on the page context before rendering and conversion, so the table
			// is produced with a header section.
			conversionContext.getPageContext().addParam("withThead", true);
			String body = PerformanceTrackingVelocityRenderer.getRenderedTemplate(getTemplateName(), context);
			readyHtml = MacroUtils.convertStorageToView(xhtmlUtils, body, conversionContext);
			// The template leaves the placeholder _CF_RENDER_TIME_, which is replaced after
			// conversion with the milliseconds since start, for example "37".
			readyHtml = StringUtils.replace(readyHtml, "_CF_RENDER_TIME_", String.valueOf(System.currentTimeMillis() - start));
		}
		else {
			// http response 200, with an empty body
			readyHtml = "";
		}
		
		return SUCCESS;
	}

	public String getAddOnVersion() {
		try {
			// If the plugin lookup throws IllegalArgumentException, the version is reported as
			// "N/A".
			return pluginAccessor.getEnabledPlugin("com.calnetor.confluence.plugins.confiforms").getPluginInformation().getVersion();
		}
		catch (IllegalArgumentException ex) {}
		return "N/A";
	}

	private String lookupLicenceType() {
		return LicenseHelper.getLicenseType(licenseManager);
	}
	
	@Override
	protected String getTemplateName() {
		return TEMPLATE_NAME_ADMIN_TABLE;
	}
	
}
