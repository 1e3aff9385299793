/*
 * Prepares a print view of one form entry, or of a fresh entry filled only from request
 * parameters. execute loads the field definitions and form settings from the storage page, marks
 * the fields read-only unless editable printing was asked for, then loads the entry by id and
 * checks access. putVariablesFromRequest lays request values over the entry. handleIfInline then
 * finds the matching form macro on the action's own page and renders its custom layout through a
 * Velocity template. The helpers read fieldDefs, regEntry, anonymousInput and printEditable, so
 * execute must set these before calling them.
 */
package com.calnetor.confluence.plugins.confiforms.action;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.renderer.UserMacroConfig;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.xwork.ParameterSafe;
import com.calnetor.confluence.plugins.confiforms.AbstractConfiFormMacro;
import com.calnetor.confluence.plugins.confiforms.ConfiFormEntryRegisterMacro;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.AutoPageRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.CommentRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.DateTimeIntervalRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.TemplateNamesExtractor;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.PerformanceTrackingVelocityRenderer;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class PrintAction extends BaseAction {
	
	/**
	 * Set only on the access-denied path, to a fixed message.
	 */
	private String readyHtml;
	private RegEntry regEntry;
	private List<RegEntryDef> fieldDefs;
	
	private String registrationFormTitleHtml;
	
	/**
	 * Taken from the confiform macro's anonymousInput parameter; when true, comment values are
	 * recorded with an empty user instead of the current username.
	 */
	private boolean anonymousInput;
	/**
	 * Stays null unless handleIfInline finds custom content that holds form fields, so
	 * isHasCustomContent then returns false.
	 */
	private String preparedContentHtml;
	
	/**
	 * Defaults to false, so printed fields are read-only unless the request sets this through the
	 * parameter-safe setter.
	 */
	private boolean printEditable = false;
	
	private UserServiceContext userServiceContext;
	
	public PrintAction() {
		super();
	}
	
	public String getReadyHtml() {
		return readyHtml;
	}

	public RegEntry getRegEntry() {
		return regEntry;
	}

	public List<RegEntryDef> getFieldDefs() {
		return fieldDefs;
	}
	
	@ParameterSafe
	public void setPrintEditable(boolean printEditable) {
		this.printEditable = printEditable;
	}

	public String getRegistrationFormTitleHtml() {
		return registrationFormTitleHtml;
	}

	public String getPreparedContentHtml() {
		return preparedContentHtml;
	}
	
	/**
	 * A blank check, so both null and whitespace-only content count as no custom content.
	 */
	public boolean isHasCustomContent() {
		return StringUtils.isNotBlank(preparedContentHtml);
	}
	
	public UserServiceContext getUserServiceContext() {
		return userServiceContext;
	}

	@SuppressWarnings("unchecked")
	public String execute() throws Exception {
		
		// storagePageId names the page holding the form definition; getPage(), the action's own
		// page, is used separately further down.
		String storageId = getParameterValue("storagePageId");
		AbstractPage page = getContentPage(storageId);
		if (page == null) {
			throw new IllegalArgumentException("Page was not found [pageId = '" + storageId + "']");
		}
		
		String formName = getParameterValue("registrationFormName");
		
		// The context is built from the storage page, so storedContent is that page's body, and
		// field definitions and macros are parsed from it.
		ConversionContext context = new DefaultConversionContext(page.toPageContext());
		String storedContent = context.getPageContext().getEntity().getBodyAsString();
		
		// Assigned before the lookups below because each of them takes this context.
		this.userServiceContext = createUserServiceContext(ConfiFormsPage.create(page, getPage(), formName));
		fieldDefs = MacroUtils.findFieldDefs(context, formName, storedContent, userServiceContext, false);
		// Restrictions are applied against the current username before any values are filled in.
		MacroUtils.applyRestrictionsOnFields(fieldDefs, userAccessor, AuthenticatedUserThreadLocal.getUsername());

		List<MacroDefinition> confiFormMacros = MacroUtils.findMacroDefinitions("confiform", 
				storedContent, xhtmlUtils, context, userMacroLibraryManager.getUserMacros(), userServiceContext);
		
		registrationFormTitleHtml = AbstractConfiFormMacro.getConfiFormParam(confiFormMacros, formName, "registrationFormTitle", true, true, false);
		
		anonymousInput = Boolean.parseBoolean(MacroUtils.getConfiFormParameter(confiFormMacros, formName, "anonymousInput"));
		
		//Fields are read-only unless printing in editable mode
		for (RegEntryDef fd : fieldDefs) {
			fd.setReadOnly(!printEditable);
		}
		
		String entryId = getParameterValue("entryId");
		
		// A blank entryId skips the lookup, and a new empty entry is used further down.
		if (StringUtils.isNotBlank(entryId)) {
			regEntry = storageManager.findById(context.getEntity(), formName, entryId);

			if (regEntry != null) {
				// Denied unless the user has super rights, owns the entry, or is a viewer while
				// showOnlyOwnRecords is not true; e.g. a viewer printing someone else's entry is
				// refused once showOnlyOwnRecords is "true".
				if (!isWithSuperRights(page, formName, userServiceContext) && 
						!regEntry.isOwnedBy(AuthenticatedUserThreadLocal.getUsername()) && 
						(!isViewer(page) || Boolean.parseBoolean(MacroUtils.getConfiFormParameter(confiFormMacros, formName, "showOnlyOwnRecords")))) {
					readyHtml = "<p>No Access</p>";
					return ERROR;
				} else {
					// Request values are laid over the stored entry, so a print can show values
					// that have not been saved.
					putVariablesFromRequest();
					String macroIdHash = getParameterValue("macro_id_hash");
					String paramsHash = getParameterValue("paramsHash");
					handleIfInline(regEntry, formName, storageId, context, paramsHash, macroIdHash, userServiceContext);
					return SUCCESS;
				}
			}
		}
		
		// Reached when entryId is blank or no entry matched it; the new entry then holds only
		// request values.
		if (regEntry == null) {
			regEntry = new RegEntry();
		}
		putVariablesFromRequest();
		String macroIdHash = getParameterValue("macro_id_hash");
		String paramsHash = getParameterValue("paramsHash");
		handleIfInline(regEntry, formName, storageId, context, paramsHash, macroIdHash, userServiceContext);
		return SUCCESS;
	}
	
	@SuppressWarnings("unchecked")
	private void putVariablesFromRequest() {
		Map requestMap = getParameters();
		// Only fields with a request parameter of their own name are changed, except
		// DateTimeInterval fields; all other fields keep their stored values.
		for (RegEntryDef fieldDef : fieldDefs) {
			String preparedFieldVal = null;
			if (hasParameterValue(fieldDef.getName())) {
				// Comment values pass through SaveAction.addCommentFieldValue with the author, who
				// is empty when input is anonymous; blank values and a bare "<values/>" are
				// skipped.
				if (fieldDef instanceof CommentRegEntryDef) {
					String val = fieldDef.toTextRegEntryDef().getParameterValue(fieldDef.getName(), requestMap);
					if (StringUtils.isNotBlank(val) && !"<values/>".equals(val)) {
						String user = AuthenticatedUserThreadLocal.getUsername();
						val = SaveAction.addCommentFieldValue(val, anonymousInput ? "" : user, fieldDef, regEntry);
						regEntry.addFieldValue(fieldDef.getName(), val);
					}
				} else {
					// File fields are never read from the request, and section fields are read but
					// not stored.
					if (!fieldDef.isFile()) {
						preparedFieldVal = fieldDef.getParameterValue(fieldDef.getName(), requestMap);
					}

					if (!fieldDef.isSection() && !fieldDef.isFile()) {
						regEntry.addFieldValue(fieldDef.getName(), preparedFieldVal);
					}

					// Runs after the value above, so AutoPage fields always end up holding the
					// current page id instead of the submitted value.
					if (fieldDef instanceof AutoPageRegEntryDef) {
						regEntry.addFieldValue(fieldDef.getName(), getPage().getIdAsString());
					}
				}
			}

			// Outside the parameter check, so these fields are set from the request even when no
			// parameter carries the field's exact name.
			if (fieldDef instanceof DateTimeIntervalRegEntryDef) { 
				preparedFieldVal = fieldDef.getParameterValue(fieldDef.getName(), requestMap);
				regEntry.addFieldValue(fieldDef.getName(), preparedFieldVal);
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private void handleIfInline(RegEntry regEntry, String formName, String pageId,
			ConversionContext context, String paramsHash, String macroIdHash,
			UserServiceContext userServiceContext) throws Exception {
		String customContent = "";
		boolean autoAlign = false;
		AbstractPage page = getPage();
		Map<String, UserMacroConfig> umm = userServiceContext.getUserMacroLibraryMacros();
		// The action's own page is searched, after templates have been applied to it with this
		// entry's values and field definitions.
		String content = page.getBodyAsString();
		
    	content = storageManager.applyConfluenceTemplates(regEntry, fieldDefs, 
    			content, page.getSpace(), AuthenticatedUserThreadLocal.get(), userServiceContext, TemplateNamesExtractor.createTemplateExtractor());

		// Candidates are gathered in a fixed order: register macros first, then edit, then viewer.
		List<MacroDefinition> formsMacros = MacroUtils.findMacroDefinitions("confiform-entry-register", content, xhtmlUtils, context, umm, userServiceContext);
		formsMacros.addAll(MacroUtils.findMacroDefinitions("confiform-entry-edit", content, xhtmlUtils, context, umm, userServiceContext));
		formsMacros.addAll(MacroUtils.findMacroDefinitions("confiform-entry-viewer", content, xhtmlUtils, context, umm, userServiceContext));
		boolean found = false;
		for (MacroDefinition md: formsMacros) {
			// A macro qualifies when it has no formName, names this form, or is the only
			// candidate.
			if (StringUtils.isBlank(MacroUtils.getParameter(md, "formName")) 
					|| formName.equals(MacroUtils.getParameter(md, "formName")) 
					|| formsMacros.size() == 1) {
				// The parameters are copied so that adding formName for register macros changes
				// only the map whose signature is compared with paramsHash.
				Map<String, String> params = new LinkedHashMap<String, String>(md.getParameters());
				if ("confiform-entry-register".equals(md.getName())) {
					params.put("formName", formName);
				}
				boolean same = MacroUtils.isSameMacro(md, macroIdHash);
				// Chosen on a macro id match, a blank paramsHash, a matching signature, or a
				// single candidate. Only a macro id match breaks the loop, so otherwise a later
				// chosen macro overwrites customContent.
				if (same || StringUtils.isBlank(paramsHash) || paramsHash.equals(MacroUtils.signature(params)) 
						|| formsMacros.size() == 1) {
					found = true;
					if (StringUtils.isNotBlank(md.getBodyText())) {
						customContent = md.getBodyText();
						autoAlign = Boolean.parseBoolean(MacroUtils.getParameter(md, "autoAlign"));
					}
					// Edit and viewer macros with regControlLayout "true" take their layout from
					// the storage page's registration control instead of their own body.
					if (context.getEntity() != null 
							&& ("confiform-entry-edit".equals(md.getName()) 
									|| "confiform-entry-viewer".equals(md.getName()))
							&& Boolean.parseBoolean(MacroUtils.getParameter(md, "regControlLayout"))) {
							MacroDefinition mdR = MacroUtils.findRegistrationControl(context, formName, context.getEntity().getBodyAsString(), xhtmlUtils, umm, userServiceContext);
							if (mdR != null) {
								customContent = mdR.getBodyText();
								autoAlign = Boolean.parseBoolean(MacroUtils.getParameter(mdR, "autoAlign"));
							}
					}
					if (same) break;
				}
			}
		}
		// When no macro was chosen and there is still no content, the storage page's registration
		// control is used as the fallback layout.
		if (!found && StringUtils.isBlank(customContent) && context.getEntity() != null) {
			MacroDefinition md = MacroUtils.findRegistrationControl(context, formName, context.getEntity().getBodyAsString(), xhtmlUtils, umm, userServiceContext);
			if (md != null) {
				customContent = md.getBodyText();
				autoAlign = Boolean.parseBoolean(MacroUtils.getParameter(md, "autoAlign"));
			}
		}
		String formNameHash = MacroUtils.hash(formName);
		// Rendering happens only when the body is non-blank and contains form fields; otherwise
		// preparedContentHtml stays null.
		if (!MacroUtils.isBlankBody(customContent) && MacroUtils.hasConfiFormFields(context, customContent, xhtmlUtils, umm, userServiceContext)) {
			customContent = ConfiFormEntryRegisterMacro.renderFormBody(xhtmlUtils, regEntry, page, customContent, fieldDefs, printEditable, 
					false, paramsHash, userServiceContext, context, umm, printEditable);
			
			Map<String, Object> ctx = GeneralUtils.createDefaultVelocityContext();
			ctx.put("fieldsContentHtml", customContent);
			ctx.put("storagePageId", pageId);
			ctx.put("regEntry", regEntry);
			ctx.put("registrationFormName", formName);
			ctx.put("paramsHash", paramsHash);
			ctx.put("removeNoPrint", true);
			ctx.put("actionPageId", page.getId());
			ctx.put("formNameHash", formNameHash);
			// The auto-align script is keyed by the form name hash, the same value put into the
			// context as formNameHash.
			if (autoAlign) {
				ctx.put("autoAlignHtml", MacroUtils.getAutoAligningScript(formNameHash));
			}
			ctx.put("confiFormsMessageScope", createScope(formName, paramsHash));
			preparedContentHtml = PerformanceTrackingVelocityRenderer.getRenderedTemplate(ConfiFormEntryRegisterMacro.TEMPLATE_NAME_FORM, ctx);
		}
	}

}
