/*
 * Prepares the data and HTML for showing one form entry for editing or viewing, as a
 * request-handling action on a Confluence page. execute reads request parameters, loads the
 * storage page and the entry, and decides read-only mode from the caller's rights and ownership.
 * It then picks a layout: either the form's registration control body, or an edit/viewer macro
 * body found inside the page's view macros. When a layout with form fields is found,
 * initCustomLayout renders it into fieldsContentHtml and otherValuesHtml and execute returns
 * "custom-layout". Otherwise it applies field restrictions and returns "success"; the getters
 * expose the gathered state to the view.
 */
package com.calnetor.confluence.plugins.confiforms.action;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.ConversionContextOutputType;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.renderer.UserMacroConfig;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.xwork.ParameterSafe;
import com.calnetor.confluence.plugins.confiforms.ConfiFormEntryRegisterMacro;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.RegEntryViewer;
import com.calnetor.confluence.plugins.confiforms.model.UserFromEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.ConfiFormFieldRules;
import com.calnetor.confluence.plugins.confiforms.model.types.DateTimeIntervalRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.DateTimeRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.FileRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.TemplateNamesExtractor;
import com.calnetor.confluence.plugins.confiforms.service.ValueFinder;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;

public class EditAction extends BaseAction {
	protected RegEntry regEntry;
	protected String username;
	protected String registrationFormName;
	protected String copiedFromId;
	protected String formNameHash;
	private boolean readonly;
	/**
	 * Set through setResetId before execute runs; when true, the loaded entry is turned into an
	 * unsaved copy and the ownership check does not force read-only mode.
	 */
	boolean resetId = false;
	protected List<RegEntryDef> fieldDefs;
	List<ConfiFormFieldRules> fieldRules;
	protected boolean admin;
	protected String storagePageId;
	protected String paramsHash;
	protected String macroIdHash;
	protected boolean printEditable;
	protected boolean hasShowHideRules;
	private String fieldsContentHtml;
	private String otherValuesHtml;
	private String viewType;
	private boolean outputTypeIsExport;
	private UserServiceContext userServiceContext;
	/**
	 * Starts true, and no method of this class changes it; the view reads it through
	 * isSkipIfParamIsEmpty.
	 */
	private boolean skipIfParamIsEmpty = true;
	private String autoAlignHtml;
	private String extraContext;
	private boolean showMetadata;

	@ParameterSafe
	public RegEntry getRegEntry() {
		return regEntry;
	}

	public String getRegistrationFormName() {
		return registrationFormName;
	}

	public String getFormNameHash() {
		return formNameHash;
	}

	public String getUsername() {
		return username;
	}

	public List<RegEntryDef> getFieldDefs() {
		return fieldDefs;
	}

	public String getParamsHash() {
		return paramsHash;
	}

	public boolean isReadonly() {
		return readonly;
	}

	public UserServiceContext getUserServiceContext() {
		return userServiceContext;
	}

	public boolean isPrintEditable() {
		return printEditable;
	}

	/**
	 * Several fields with setters (storagePageId, registrationFormName, paramsHash, macroIdHash,
	 * copiedFromId, viewType) are reassigned here from request parameters, so values bound earlier
	 * through those setters are replaced by whatever getParameterValue returns.
	 */
	public String execute() throws Exception {
		String entryId = getParameterValue("entryId");
		storagePageId = getParameterValue("storagePageId");
		registrationFormName = GeneralUtils.decodeParam(getParameterValue("registrationFormName"));
		// The hash comes from the decoded name, so encoded and plain spellings of one form name
		// give the same hash; setAutoAlign uses it to target the auto-align script.
		formNameHash = MacroUtils.hash(registrationFormName);
		paramsHash = getParameterValue("paramsHash");
		macroIdHash = getParameterValue("macro_id_hash");
		copiedFromId = getParameterValue("copiedFromId");
		extraContext = getParameterValue("extraContext");
		// Boolean.parseBoolean gives false for a missing parameter and for anything other than
		// "true" in any case, so read-only mode must be asked for explicitly here.
		readonly = Boolean.parseBoolean(getParameterValue("readonly"));
		boolean useRegistrationControlLayout = Boolean.parseBoolean(getParameterValue("regControlLayout"));
		viewType = getParameterValue("viewType");
		String hash = getParameterValue("hash");
		String sourceType = getParameterValue("_sourceType");
		AbstractPage page = getContentPage(storagePageId);
		// Every later step needs the page body and space, so a missing page stops the request with
		// an exception rather than rendering an empty form.
		if (page == null) {
			throw new IllegalArgumentException("Page was not found [pageId = '"+storagePageId+"']");
		}
		ConversionContext conversionContext = new DefaultConversionContext(page.toPageContext());
		// Export mode is true only when the context's output type is PDF or Word.
		outputTypeIsExport = ConversionContextOutputType.PDF.value().equals(conversionContext.getOutputType()) ||
		        ConversionContextOutputType.WORD.value().equals(conversionContext.getOutputType());
		userServiceContext = createUserServiceContext(ConfiFormsPage.create(page, getPage(), registrationFormName));
		// The user service context must exist before this call because the rights check takes it
		// as an argument.
		admin = isWithSuperRights(page, registrationFormName, userServiceContext);
		// Copied before admin may be cleared in read-only mode below, so admins keep metadata
		// visible even when viewing read-only unless the registration control sets hideMetadata.
		showMetadata = admin;
		// Can return null, for example for an unknown id; the later steps treat a null entry as a
		// new one.
		regEntry = this.storageManager.findById(conversionContext.getEntity(), registrationFormName, entryId);
		Map<String, UserMacroConfig> userMacroLibraryMacros = userServiceContext.getUserMacroLibraryMacros();
		List<MacroDefinition> formMacroDefinitions = MacroUtils.findMacroDefinitions("confiform", page.getBodyAsString(), this.xhtmlUtils, conversionContext, userMacroLibraryMacros, userServiceContext);
		printEditable = Boolean.parseBoolean(MacroUtils.getConfiFormParameter(formMacroDefinitions, registrationFormName, "printEditable"));
		boolean showOnlyOwnRecords = Boolean.parseBoolean(MacroUtils.getConfiFormParameter(formMacroDefinitions, registrationFormName, "showOnlyOwnRecords"));
		// When the form shows only own records, a non-admin asking for someone else's entry gets
		// no entry at all, as if it did not exist; a preset from extraContext may still fill it
		// below.
		if (showOnlyOwnRecords && !isAdmin() && regEntry != null && !regEntry.isOwnedBy(AuthenticatedUserThreadLocal.getUsername())) {
			regEntry = null;
		}
		// Non-admins who do not own the entry can only view it, unless they are copying it with
		// resetId, in which case the result will be a new entry of their own.
		if (regEntry != null && !readonly && !isAdmin() && !regEntry.isOwnedBy(AuthenticatedUserThreadLocal.getUsername())) {
			if (!resetId) {
				readonly = true;
			}
		}
		// The conversion context was built from the storage page, so this is the same body as
		// page.getBodyAsString().
		String body = conversionContext.getPageContext().getEntity().getBodyAsString();
		fieldDefs = MacroUtils.findFieldDefs(conversionContext, registrationFormName, body, userServiceContext, false);
		// Read-only applies to every field definition; file fields switch to plain download links,
		// and admin is cleared only after both admin checks above have used it.
		if (readonly) {
			for (RegEntryDef def : fieldDefs) {
				def.setReadOnly(true);
				if (def instanceof FileRegEntryDef) {
					((FileRegEntryDef) def).setSimpleDownloadOnView(true);
				}
			}
			admin = false;
		}
		fieldRules = MacroUtils.findFieldRules(conversionContext, registrationFormName, body, this.xhtmlUtils, false, fieldDefs, true, userMacroLibraryMacros, userServiceContext);
		// An empty rule list short-circuits to false; otherwise the rules are checked as found
		// and, failing that, a second lookup with the other flag value is checked too.
		hasShowHideRules = !fieldRules.isEmpty() && (MacroUtils.hasShowHideAndFilterRules(fieldRules) || MacroUtils.hasShowHideAndFilterRules(MacroUtils.findFieldRules(conversionContext, registrationFormName, body, this.xhtmlUtils, false, fieldDefs, false, userMacroLibraryMacros, userServiceContext)));
		this.username = AuthenticatedUserThreadLocal.getUsername();
		// Copying keeps the source id in copiedFromId and blanks the entry id; file fields stay
		// read-only in the copy.
		if (resetId && regEntry != null) {
			copiedFromId = regEntry.getId();
			regEntry.setId("");
			for (RegEntryDef def : fieldDefs) {
				if (def instanceof FileRegEntryDef) {
					def.setReadOnly(true);
				}
			}
		}
		// With no entry but an extraContext preset, a new entry is built from the preset, using
		// the logged-in user's record (null for anonymous users).
		if (regEntry == null && StringUtils.isNotBlank(extraContext)) {
			UserFromEntry currentUser = isAnonymousUser() ? null : this.storageManager.lookupUserByUserNameOrUserKey(AuthenticatedUserThreadLocal.getUsername(), false);
			regEntry = RegEntry.createFromPreset(extraContext, currentUser, new RegEntry.RegEntryValueTransformer() {
				@Override
				public String onValue(String fieldName, String fieldValue) {
					RegEntryDef def = RegEntryDef.findDefinition(fieldDefs, fieldName);
					// Numeric date values are taken as epoch milliseconds and formatted in UTC
					// with the field's own pattern; for an interval field with pattern yyyy-MM-dd,
					// 0 becomes "1970-01-01 - 1970-01-02", the end being 24 hours later.
					if (def instanceof DateTimeRegEntryDef) {
						if (GeneralUtils.isNumber(fieldValue)) {
							long l = GeneralUtils.toLong(fieldValue);
							String dateFormat = ((DateTimeRegEntryDef)def).getDateFormat();
							SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
							simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
							fieldValue = simpleDateFormat.format(new Date(l));
							if (def instanceof DateTimeIntervalRegEntryDef) {
								fieldValue = simpleDateFormat.format(new Date(l)) + " - " + simpleDateFormat.format(new Date(l + 24L*60L*60L*1000L));
							}
						}
					}
					return fieldValue;
				}

				@Override
				public String onField(String fieldName) {
					return fieldName;
				}
			});
		}
		MacroDefinition registrationControl = MacroUtils.findRegistrationControl(conversionContext, registrationFormName, body, xhtmlUtils, userMacroLibraryMacros, userServiceContext);
		// hideMetadata can only turn metadata off, and only when it was on for an admin.
		if (registrationControl != null && showMetadata) {
			showMetadata = !Boolean.parseBoolean(MacroUtils.getParameter(registrationControl, "hideMetadata"));
		}
		// registrationControl may be null here; setAutoAlign ignores null and a null body leads to
		// the else branch, which drops back to the default layout.
		if (useRegistrationControlLayout) {
			setAutoAlign(registrationControl);
			String registrationControlBody = registrationControl == null ? null : registrationControl.getBodyText();
			if (StringUtils.isNotBlank(registrationControlBody)) {
				registrationControlBody = this.storageManager.applyConfluenceTemplates(regEntry, fieldDefs, registrationControlBody, page.getSpace(), AuthenticatedUserThreadLocal.get(), userServiceContext, TemplateNamesExtractor.createTemplateExtractor());
			}
			if (StringUtils.isNotBlank(registrationControlBody) && MacroUtils.hasConfiFormFields(conversionContext, registrationControlBody, this.xhtmlUtils, userMacroLibraryMacros, userServiceContext)) {
				Map<String, String> registrationControlParams = MacroUtils.findRegistrationControlParams(conversionContext, registrationFormName, body, this.xhtmlUtils, userMacroLibraryMacros, userServiceContext);
				initCustomLayout(page, conversionContext, registrationControlBody, userMacroLibraryMacros);
				// The params hash is replaced with the signature of the registration control's own
				// parameters (an empty map when none), so what the view submits matches this
				// layout rather than the incoming value.
				paramsHash = MacroUtils.signature(registrationControlParams == null ? new HashMap<String, String>() : registrationControlParams);
			} else {
				useRegistrationControlLayout = false;
			}
		} else {
			List<MacroDefinition> viewsMacroDefs = InlineTableRenderingAction.findViewsMacroDefs(xhtmlUtils, sourceType, getPage(), userMacroLibraryMacros, userServiceContext, registrationFormName);
			if (StringUtils.isNotBlank(registrationFormName)) {
				// With a form name, only view macros for that form are kept, plus table-merger
				// macros whatever their form name.
				viewsMacroDefs.removeIf(viewMacroDef -> !registrationFormName.equals(viewMacroDef.getParameter("formName")) && !"confiform-table-merger".equals(viewMacroDef.getName()));
			}
			String formViewLayout = null;
			List<MacroDefinition> viewsMacroDefsCopy = new ArrayList<MacroDefinition>(viewsMacroDefs);
			// Several views are narrowed to the one matching macroIdHash; a copy is used so the
			// full list stays available for the fallbacks below.
			if (viewsMacroDefsCopy.size() > 1) {
				viewsMacroDefsCopy.removeIf(definition -> !MacroUtils.isSameMacro(definition, macroIdHash));
			}
			if (viewsMacroDefsCopy.size() == 1) {
				List<MacroDefinition> viewersAndEditControls = findViewersAndEditControls(conversionContext, userMacroLibraryMacros, viewsMacroDefsCopy, viewType);
				if (!viewersAndEditControls.isEmpty()) {
					MacroDefinition definition = viewersAndEditControls.iterator().next();
					formViewLayout = definition.getBodyText();
					setAutoAlign(definition);
				}
			}
			// Fallback order when the single-view lookup gives nothing: a control whose own macro
			// id matches, then one matching both paramsHash and the body hash, then the same test
			// allowing a blank paramsHash, and finally the only control when exactly one exists.
			if (StringUtils.isBlank(formViewLayout)) {
				List<MacroDefinition> viewersAndEditControls = findViewersAndEditControls(conversionContext, userMacroLibraryMacros, viewsMacroDefs, viewType);
				for (MacroDefinition definition : viewersAndEditControls) {
					if (MacroUtils.isSameMacro(definition, macroIdHash)) {
						formViewLayout = definition.getBodyText();
						setAutoAlign(definition);
						break;
					}
				}
				if (StringUtils.isBlank(formViewLayout)) {
					for (MacroDefinition definition : viewersAndEditControls) {
						if (StringUtils.isNotBlank(paramsHash) && paramsHash.equals(MacroUtils.signature(new LinkedHashMap<String, String>(definition.getParameters())))) {
							if (MacroUtils.createMacroBodyHash(registrationFormName, definition.getParameters(), definition.getName(), definition.getBodyText(), this.xhtmlUtils, conversionContext, userMacroLibraryMacros, userServiceContext).equals(hash)) {
								formViewLayout = definition.getBodyText();
								setAutoAlign(definition);
								break;
							}
						}
					}
				}
				if (StringUtils.isBlank(formViewLayout)) {
					for (MacroDefinition definition : viewersAndEditControls) {
						// Unlike the loop above, a blank paramsHash passes here, so only the body
						// hash has to match.
						if (StringUtils.isBlank(paramsHash) || StringUtils.isNotBlank(paramsHash) && paramsHash.equals(MacroUtils.signature(new LinkedHashMap<String, String>(definition.getParameters())))) {
							if (MacroUtils.createMacroBodyHash(registrationFormName, definition.getParameters(), definition.getName(), definition.getBodyText(), this.xhtmlUtils, conversionContext, userMacroLibraryMacros, userServiceContext).equals(hash)) {
								formViewLayout = definition.getBodyText();
								setAutoAlign(definition);
								break;
							}
						}
					}
				}
				if (StringUtils.isBlank(formViewLayout) && viewersAndEditControls.size() == 1) {
					MacroDefinition definition = viewersAndEditControls.iterator().next();
					formViewLayout = definition.getBodyText();
					setAutoAlign(definition);
				}
			}
			// Templates are applied before the field check, so placeholders in the chosen body are
			// resolved before rendering.
			if (!StringUtils.isBlank(formViewLayout)) {
				formViewLayout = this.storageManager.applyConfluenceTemplates(regEntry, fieldDefs, formViewLayout, page.getSpace(), AuthenticatedUserThreadLocal.get(), userServiceContext, TemplateNamesExtractor.createTemplateExtractor());
			}
			// A layout is used only if it actually holds form fields; otherwise the default
			// "success" view is kept.
			if (StringUtils.isNotBlank(formViewLayout) && MacroUtils.hasConfiFormFields(conversionContext, formViewLayout, this.xhtmlUtils, userMacroLibraryMacros, userServiceContext)) {
				initCustomLayout(page, conversionContext, formViewLayout, userMacroLibraryMacros);
				useRegistrationControlLayout = true;
			}
		}
		if (!useRegistrationControlLayout) {
		    // Field restrictions are resolved against context variables of the entry, or of an
		    // empty entry when there is none; the last argument is true for a new or unsaved
		    // entry. This runs only for the default layout.
		    MacroUtils.applyRestrictionsOnFields(fieldDefs, this.userAccessor, AuthenticatedUserThreadLocal.getUsername(), restrictions -> ValueFinder.applyContextDataVars(restrictions, ValueFinder.createCopyWithExtendedContext(regEntry == null ? new RegEntry() : regEntry, userServiceContext), AuthenticatedUserThreadLocal.get(), fieldDefs, false, true, userServiceContext), regEntry == null || regEntry.isUnsaved());
		}
		return useRegistrationControlLayout ? "custom-layout" : "success";
	}

    /**
     * Sets the script only when autoAlign is "true" and never clears it, so once a later call sets
     * it, it stays set.
     */
    private void setAutoAlign(MacroDefinition definition) {
		if (definition != null) {
			boolean autoAlign = Boolean.parseBoolean(MacroUtils.getParameter(definition, "autoAlign"));
			if (autoAlign) {
				autoAlignHtml = MacroUtils.getAutoAligningScript(formNameHash);
			}
		}
	}

	public String getAutoAlignHtml() {
		return autoAlignHtml;
	}

	/**
	 * A blank viewType collects both kinds; "edit" collects edit controls, falling back to
	 * register controls per view macro when it has no edit ones; "view" collects viewer controls;
	 * both tests ignore case. Null or empty input yields an immutable empty list.
	 */
	private List<MacroDefinition> findViewersAndEditControls(ConversionContext conversionContext, Map<String, UserMacroConfig> userMacroLibraryMacros, List<MacroDefinition> viewsMacroDefs, String viewType) throws XhtmlException {
		if (viewsMacroDefs == null || viewsMacroDefs.isEmpty()) {
			return Collections.emptyList();
		}
		List<MacroDefinition> mdfs = new ArrayList<MacroDefinition>();
		for (MacroDefinition definition : viewsMacroDefs) {
			String bodyText = definition.getBodyText();
			if (StringUtils.isBlank(viewType) || "edit".equalsIgnoreCase(viewType)) {
				List<MacroDefinition> macroDefinitions = MacroUtils.findMacroDefinitions("confiform-entry-edit", bodyText, this.xhtmlUtils, conversionContext, userMacroLibraryMacros, userServiceContext);
				if (macroDefinitions.isEmpty()) {
					macroDefinitions.addAll(MacroUtils.findMacroDefinitions("confiform-entry-register", bodyText, xhtmlUtils, conversionContext, userMacroLibraryMacros, userServiceContext));
				}
				mdfs.addAll(macroDefinitions);
			}
			if (StringUtils.isBlank(viewType) || "view".equalsIgnoreCase(viewType)) {
				mdfs.addAll(MacroUtils.findMacroDefinitions("confiform-entry-viewer", bodyText, this.xhtmlUtils, conversionContext, userMacroLibraryMacros, userServiceContext));
			}
		}
		return mdfs;
	}

	/**
	 * Looks for viewer controls in read-only mode and edit controls otherwise; a calendar macro
	 * with none found gives its whole body, and any other macro gives "" when none are found or
	 * else the first one's body.
	 */
	private String findFormLayout(ConversionContext conversionContext, Map<String, UserMacroConfig> userMacroLibraryMacros, MacroDefinition definition, String bodyText) throws XhtmlException {
		List<MacroDefinition> editMdfs = readonly ?
				MacroUtils.findMacroDefinitions("confiform-entry-viewer", bodyText, this.xhtmlUtils, conversionContext, userMacroLibraryMacros, userServiceContext) :
				MacroUtils.findMacroDefinitions("confiform-entry-edit", bodyText, this.xhtmlUtils, conversionContext, userMacroLibraryMacros, userServiceContext);
		if (editMdfs.isEmpty() && "confiform-calendar".equals(definition.getName())) {
			return definition.getBodyText();
		}
		return (editMdfs.isEmpty()) ? "" : editMdfs.iterator().next().getBodyText();
	}

	/**
	 * An empty entry is created when none exists so the renderers always have one to fill; fields
	 * not shown by the layout are rendered as hidden values instead, and the body is editable only
	 * when not read-only.
	 */
	private void initCustomLayout(AbstractPage page, ConversionContext conversionContext, String registrationControlBody, Map<String, UserMacroConfig> userMacroLibraryMacros) throws Exception {
		if (regEntry == null) {
			regEntry = new RegEntry();
		}
		List<RegEntryViewer> fieldsToShow = ConfiFormEntryRegisterMacro.findFieldsToShow(fieldDefs, userServiceContext, conversionContext, registrationControlBody);
		List<RegEntryDef> defsToRenderHidden = MacroUtils.findNotRenderingDefs(fieldDefs, fieldsToShow);
		fieldsContentHtml = ConfiFormEntryRegisterMacro.renderFormBody(xhtmlUtils, regEntry, page, registrationControlBody, fieldDefs, !readonly, false, paramsHash, userServiceContext, conversionContext, userMacroLibraryMacros, false);
		otherValuesHtml = ConfiFormEntryRegisterMacro.renderValuesToHidden(userServiceContext, this.permissionManager, this.userAccessor, defsToRenderHidden, regEntry);
	}

	@ParameterSafe
	public void setResetId(boolean resetId) {
		this.resetId = resetId;
	}

	public boolean isAdmin() {
		return admin;
	}

	public String getStoragePageId() {
		return storagePageId;
	}

	public List<ConfiFormFieldRules> getFieldRules() {
		return fieldRules;
	}

	public boolean getOutputTypeIsExport() {
		return outputTypeIsExport;
	}

	public String getOtherValuesHtml() {
		return otherValuesHtml;
	}

	public String getFieldsContentHtml() {
		return fieldsContentHtml;
	}

	public boolean isSkipIfParamIsEmpty() {
		return skipIfParamIsEmpty;
	}

	public String getMacroIdHash() {
	    return macroIdHash;
	}

	public boolean isShowMetadata() {
		return showMetadata;
	}

	public boolean isHasShowHideRules() {
		return hasShowHideRules;
	}

	public String getCopiedFromId() {
		return copiedFromId;
	}

	@ParameterSafe
	public void setStoragePageId(String storagePageId) {
		this.storagePageId = storagePageId;
	}

	@ParameterSafe
	public void setCopiedFromId(String copiedFromId) {
		this.copiedFromId = copiedFromId;
	}

	@ParameterSafe
	public void setParamsHash(String paramsHash) {
		this.paramsHash = paramsHash;
	}

	@ParameterSafe
	public void setMacroIdHash(String macroIdHash) {
		this.macroIdHash = macroIdHash;
	}

	@ParameterSafe
	public void setPrintEditable(boolean printEditable) {
		this.printEditable = printEditable;
	}

	@ParameterSafe
	public void setRegistrationFormName(String registrationFormName) {
		this.registrationFormName = registrationFormName;
	}

	@ParameterSafe
	public void setViewType(String viewType) {
	    this.viewType = viewType;
	}
}
