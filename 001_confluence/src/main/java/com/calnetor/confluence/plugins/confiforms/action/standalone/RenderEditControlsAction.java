/*
 * Builds HTML for viewing or editing chosen fields of a single form entry outside normal page
 * rendering. execute loads the page, works out admin rights and looks the entry up by id, or
 * starts a blank one. It then matches the comma-separated field names against the field
 * definitions found in the page body and fills a Velocity context. Last it calls renderContents, a
 * hook that subclasses override to pick another template. The result is left in readyHtml and read
 * through getReadyHtml once execute returns "success".
 */
package com.calnetor.confluence.plugins.confiforms.action.standalone;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.renderer.UserMacroConfig;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.xwork.ParameterSafe;
import com.calnetor.confluence.plugins.confiforms.ConfiFormEntryEditMacro;
import com.calnetor.confluence.plugins.confiforms.ConfiFormMacro;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.action.BaseAction;
import com.calnetor.confluence.plugins.confiforms.model.ConfiFormField;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.RegEntryViewer;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.PerformanceTrackingVelocityRenderer;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * confiforms renderedit
 *
 */
public class RenderEditControlsAction extends BaseAction{
	/**
	 * The path comes from the package name with dots turned into slashes, so a package a.b.c gives
	 * a/b/c/templates/confiform-entry-edit-standalone.vm.
	 */
	public static final String TEMPLATE_NAME =  ConfiFormMacro.class.getPackage().getName().replaceAll("\\.", "/")
		+ "/templates/confiform-entry-edit-standalone.vm";

	protected String readyHtml;
	protected String formName;
	protected String type;
	protected String entryId;
	protected String fields;
	protected boolean editMode;

	public String getReadyHtml(){
		return readyHtml;
	}

	@ParameterSafe
	public void setFormName(String formName) {
		this.formName = formName;
	}

	@ParameterSafe
	public void setEntryId(String entryId) {
		this.entryId = entryId;
	}

	@ParameterSafe
	public void setFields(String fields) {
		this.fields = fields;
	}

	@ParameterSafe
	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}

	@ParameterSafe
	public void setType(String type) {
		this.type = type;
	}

	public String execute() throws Exception {
		AbstractPage page = getPage();

		UserServiceContext userServiceContext = createUserServiceContext(ConfiFormsPage.create(page, formName));
		boolean isAdmin = isWithSuperRights(page, formName, userServiceContext);
		// A blank entryId skips the lookup, and an id with no stored entry also falls back to a
		// new RegEntry, so the template never receives a null entry.
		RegEntry entry = StringUtils.isNotBlank(entryId) ? storageManager.findById(page, formName, entryId) : null;
		if (entry == null){
			entry = new RegEntry();
		}

		// The LinkedHashSet keeps request order and drops repeats, so "b,a,b" becomes [b, a].
		Set<String> fieldNames = new LinkedHashSet<String>(Arrays.asList(GeneralUtils.unnullify(fields).split(",")));

		DefaultConversionContext conversionContext = new DefaultConversionContext(page.toPageContext());

		String body = page.getBodyAsString();
		List<RegEntryDef> fieldDefs = MacroUtils.findFieldDefs(conversionContext, formName, body, userServiceContext, true);

		List<RegEntryViewer> fieldsToShow = new ArrayList<RegEntryViewer>();
		for (String fieldName : fieldNames){
			// Names with no matching definition are skipped without error, so fieldsToShow holds
			// only known fields, in request order.
			RegEntryDef def = RegEntryDef.findDefinition(fieldDefs, fieldName);
			if (def != null){
				fieldsToShow.add(new RegEntryViewer(def, 	fieldDefs, ConfiFormField.toField(def, false, "", false), userServiceContext));
			}
		}

		Map<String, Object> context = GeneralUtils.createDefaultVelocityContext();

		Map<String, UserMacroConfig> userMacroLibraryMacros = userServiceContext.getUserMacroLibraryMacros();
		List<MacroDefinition> macroDefinitions = MacroUtils.findMacroDefinitions("confiform", body, xhtmlUtils, conversionContext, userMacroLibraryMacros, userServiceContext);

		// parseBoolean gives false for null or for any text other than "true" in any case, so a
		// missing parameter means not read-only.
		Boolean readonlyAfterRegistration = Boolean.parseBoolean(MacroUtils.getConfiFormParameter(macroDefinitions, formName, "readonlyAfterRegistration"));
		context.put("readonlyAfterRegistration", readonlyAfterRegistration);
		context.put("formName", formName);
		context.put("pageId", getPage().getId());
		context.put("type", type);
		context.put("fields", fieldsToShow);
		// "fieldNames" carries the raw comma-separated string, while "fields" carries the resolved
		// viewer list.
		context.put("fieldNames", fields);
		context.put("entry", entry);
		context.put("admin", isAdmin);
		context.put("editMode", editMode);
		context.put("username", AuthenticatedUserThreadLocal.getUsername());
		context.put("randomId", GeneralUtils.generateRandom());

		if (editMode){
			//renderValuesToHidden
			List<RegEntryDef> notRenderingDefs = MacroUtils.findNotRenderingDefs(fieldDefs, fieldsToShow);
			// In edit mode, the values of the entry's fields that are not shown are written as
			// hidden HTML under otherValuesHtml.
			context.put("otherValuesHtml", ConfiFormEntryEditMacro.renderValuesToHidden(userServiceContext, permissionManager, userAccessor, notRenderingDefs, entry));
		}

		// The hook runs only after every shared key is in the context, because overrides render
		// from those same keys.
		renderContents(context);
		return "success";
	}

	/**
	 * The default hook adds fixed English button labels and renders the standalone template. It is
	 * package-private, so an override must sit in this package.
	 */
	void renderContents(Map<String, Object> context){
		context.put("saveButtonLabel", "Save");
		context.put("cancelButtonLabel", "Cancel");
		context.put("editButtonLabel", "Edit");
		context.put("copyButtonLabel", "Copy");
		context.put("deleteButtonLabel", "Delete");

		readyHtml = PerformanceTrackingVelocityRenderer.getRenderedTemplate(TEMPLATE_NAME, context);
    }
}
