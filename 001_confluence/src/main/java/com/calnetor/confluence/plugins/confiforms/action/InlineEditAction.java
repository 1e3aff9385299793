/*
 * Handles a request to show or edit one form entry in place inside a table, grid, card, calendar,
 * clean, matrix or list view macro, and builds the HTML fragment exposed through getResultHtml.
 * execute copies request parameters into fields shared with the base action, resolves the storage
 * page and the caller's rights, then picks one of four render methods from _sourceType. Every
 * render method finds the matching view macro on the current page with findCorrectMacroDef and
 * loads the entry with loadEntry. It then reads field definitions and rules from the storage page
 * and either renders a Velocity row template or converts the view macro body to view HTML, adding
 * an edit initializer in edit mode. regEntry, fieldDefs, fieldRules and editMode are fields that
 * the render steps read and overwrite in turn, so the order of calls inside each render method
 * matters.
 */
package com.calnetor.confluence.plugins.confiforms.action;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.renderer.UserMacroConfig;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.calnetor.confluence.plugins.confiforms.ConfiFormCardViewMacro;
import com.calnetor.confluence.plugins.confiforms.ConfiFormMacro;
import com.calnetor.confluence.plugins.confiforms.ConfiFormMatrixViewMacro;
import com.calnetor.confluence.plugins.confiforms.ConfiFormTableViewMacro;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.model.ConfiFormField;
import com.calnetor.confluence.plugins.confiforms.model.ConfiFormsEntryControlsHolder;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.RegEntryViewer;
import com.calnetor.confluence.plugins.confiforms.model.UserFromEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.ActionButtonDef;
import com.calnetor.confluence.plugins.confiforms.model.types.ControlsHolderRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.MultiValueSupportRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.SelectRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.ValueFinder;
import com.calnetor.confluence.plugins.confiforms.util.ConfiFormFieldValuesFormatter;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.FilterMatcher;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.PerformanceTrackingVelocityRenderer;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public class InlineEditAction extends EditAction {

    /**
     * Classpath location of the Velocity template appended after list and calendar bodies in edit
     * mode. It is built from the macro class's package name with every dot turned into a slash, so
     * a package a.b.c gives a/b/c/templates/edit-fields-initializer.vm.
     */
    public static final String EDIT_FIELDS_INITIALIZER_TEMPLATE = ConfiFormMacro.class.getPackage().getName().replaceAll("\\.", "/") + "/templates/edit-fields-initializer.vm";

    /**
     * HTML fragment produced by the selected render method. It is not assigned when no view macro
     * matches outside edit mode, or when the list or calendar path ends up with no entry.
     */
    protected String resultHtml;

    /**
     * Parsed from the "edit" parameter inside the render methods and setPageContextValues.
     * renderTableEdit and renderCardEdit set it back to false once their row template has
     * rendered.
     */
    private boolean editMode;
    
    /**
     * True for every source type except table and card. The grid view also gets true, even though
     * it shares renderTableEdit with the table view.
     */
    private boolean wrap;
    
    /**
     * Computed at the end of execute from editMode and the field rules found while rendering.
     */
    private boolean hideOnLoad;

    /**
     * Raw _sourceType request value, stored only after rendering has finished.
     */
    private String sourceType;

    /**
     * Base64 text of preset field values. loadEntry merges these presets only into an entry that
     * has not been saved yet.
     */
    private String inlinePresetsEncoded;
    
	/**
	 * Hash sent by the client and used to tell apart several view macros of the same kind on one
	 * page.
	 */
	private String bodyHash;

    public String getSourceType() {
		return sourceType;
	}
    
    public String getResultHtml() {
        return resultHtml;
    }

    public boolean isEditMode() {
        return editMode;
    }

    public boolean isWrap() {
        return wrap;
    }

    public boolean isHideOnLoad() {
        return hideOnLoad;
    }

    /**
     * Reads the request, checks that the storage page exists, works out admin rights and renders
     * the fragment for the requested view type. It returns "success" even when rendering throws.
     * In that case the exception is logged and a localized error is stored in the session, scoped
     * by form name and params hash. A missing storage page is thrown before the try block, so that
     * failure reaches the caller instead of becoming a session message.
     */
    @Override
    public String execute() throws Exception {
        // A blank entry id means a new, empty entry is edited (see loadEntry).
        String entryId = getParameterValue("entryId");
        storagePageId = getParameterValue("storagePageId");
        registrationFormName = getParameterValue("registrationFormName");
        formNameHash = getParameterValue("hash");
        paramsHash = getParameterValue("paramsHash");
        macroIdHash = getParameterValue("macro_id_hash");
        bodyHash = getParameterValue("bodyHash");
        
        inlinePresetsEncoded = getParameterValue("inlinePresetsEncoded");

        // Kept as a string because each render method and setPageContextValues parse it
        // themselves.
        String em = getParameterValue("edit");

        // When action errors are already recorded, the response is forced into edit mode whatever
        // the "edit" parameter said. em is overwritten as well, so the later parsing inside the
        // render methods also yields true.
        if (hasActionErrors()) {
            em = Boolean.TRUE.toString();
            editMode = true;
        }

        // All six flags compare the same parameter, so at most one is true. A missing or unknown
        // value leaves all false and falls through to the list rendering with macro name
        // confiform-list.
        boolean isTable = "table".equals(getParameterValue("_sourceType"));
        boolean isCard = "card".equals(getParameterValue("_sourceType"));
        boolean isGrid = "grid".equals(getParameterValue("_sourceType"));
        boolean isCalendar = "calendar".equals(getParameterValue("_sourceType"));
        boolean isCleanView = "clean".equals(getParameterValue("_sourceType"));
        boolean isMatrixView = "matrix".equals(getParameterValue("_sourceType"));

        // Form definitions and stored entries are read from this page, which may differ from the
        // page that shows the view macro.
        AbstractPage storagePage = getContentPage(storagePageId);
        if (storagePage == null) {
            throw new IllegalArgumentException("Page was not found [pageId = '" + storagePageId + "']");
        }

        // The current page holds the view macro. Its page context backs dcc, which the render
        // methods fill with parameters before converting macro bodies.
        AbstractPage currentPage = getPage();
        DefaultConversionContext dcc = new DefaultConversionContext(currentPage.toPageContext());

        UserServiceContext userServiceContext = createUserServiceContext(
                ConfiFormsPage.create(storagePage, getPage(), registrationFormName)
        );

        // Admin rights are judged against the storage page and form. Admins skip the ownership
        // check that otherwise drops the entry in edit mode.
        admin = isWithSuperRights(storagePage, registrationFormName, userServiceContext);

        wrap = !isTable && !isCard;

        // Table and grid share renderTableEdit and differ only in the macro name searched for.
        // Clean, matrix and list share renderEdit, which also receives the raw source type so it
        // can put it into the page context.
        try {
            if (isTable) {
                renderTableEdit(bodyHash, entryId, em, storagePage, currentPage, dcc, userServiceContext, "confiform-table");
            } else if (isCard) {
                renderCardEdit(bodyHash, entryId, em, storagePage, currentPage, dcc, userServiceContext);
            } else if (isGrid) {
                renderTableEdit(bodyHash, entryId, em, storagePage, currentPage, dcc, userServiceContext, "confiform-tablegrid");
            } else if (isCalendar) {
                renderCalendarEdit(bodyHash, entryId, em, storagePage, currentPage, dcc, userServiceContext);
            } else if (isCleanView) {
            	renderEdit(bodyHash, entryId, em, storagePage, currentPage, dcc, userServiceContext, "confiform-cleanview", getParameterValue("_sourceType"));
            } else if (isMatrixView) {
            	renderEdit(bodyHash, entryId, em, storagePage, currentPage, dcc, userServiceContext, "confiform-matrix", getParameterValue("_sourceType"));
            } else {
            	renderEdit(bodyHash, entryId, em, storagePage, currentPage, dcc, userServiceContext, "confiform-list", getParameterValue("_sourceType"));
            }

        } catch (Exception e) {
            ConfiLogger.log("Exception has occurred while rendering an inline edit view for the ConfiForm.", e);
            addActionErrorToSession(getText("com.calnetor.confluence.plugins.confiforms.messages.inlineediterror"), createScope(registrationFormName, paramsHash));
        }

        this.sourceType = getParameterValue("_sourceType");
        // Table, grid and card rendering set editMode back to false after a successful row render.
        // So hideOnLoad can only come out true on the list, clean, matrix or calendar paths, or
        // when a table or card render stopped before that reset.
        this.hideOnLoad = this.editMode && MacroUtils.hasShowHideAndFilterRules(this.fieldRules);

        return "success";
    }

	/**
	 * Renders a single table or grid row for the entry. It matches the macro's columns to field
	 * definitions, attaches edit and viewer control HTML, and renders TABLE_ROW or TABLE_GRID_ROW
	 * into resultHtml. When no matching view macro exists, only edit mode writes an error box; in
	 * view mode resultHtml is left as it was.
	 */
	private void renderTableEdit(
			String bodyHash,
			String entryId,
			String em,
			AbstractPage storagePage,
			AbstractPage currentPage,
			DefaultConversionContext dcc, 
			UserServiceContext userServiceContext,
			String macroName) throws Exception {
		Map<String, Object> context = GeneralUtils.createDefaultVelocityContext();

        final Map<String, UserMacroConfig> userMacroLibraryMacros = userServiceContext.getUserMacroLibraryMacros();
        // Searches the current page body, not the storage page, because the view macro lives where
        // the view is shown.
        List<MacroDefinition> macroDefinitions = MacroUtils.findMacroDefinitions(
        		macroName, 
        		currentPage.getBodyAsString(), 
        		this.xhtmlUtils, 
        		dcc, 
        		userMacroLibraryMacros, 
        		userServiceContext);

        MacroDefinition viewMacroDef = findCorrectMacroDef(bodyHash, macroDefinitions, storagePage.getId(), storagePage.getSpaceKey(), dcc, userMacroLibraryMacros, userServiceContext);
        
        String tableDefContent = "";
        boolean enableGridEdit = false;

        // This second context is tied to the storage page. Entry lookup, form definitions, rules
        // and the form macros are all read from it, while dcc stays tied to the current page for
        // conversion.
        ConversionContext conversionContext = new DefaultConversionContext(storagePage.toPageContext());
        String bodyAsString = conversionContext.getPageContext().getEntity().getBodyAsString();

        // The entry must be loaded first: the restriction lambda below reads regEntry to resolve
        // context variables inside each restriction expression.
        loadEntry(entryId, conversionContext);

        fieldDefs = MacroUtils.findFieldDefs(
                conversionContext, 
                registrationFormName, 
                conversionContext.getPageContext().getEntity().getBodyAsString(), 
                userServiceContext,
                false);

        // Each restriction expression has context variables filled in from the entry and the
        // current user before it is checked against the current username.
        MacroUtils.applyRestrictionsOnFields(fieldDefs, userAccessor, AuthenticatedUserThreadLocal.getUsername(), restriction -> 
                ValueFinder.applyContextDataVars(restriction, regEntry, AuthenticatedUserThreadLocal.get(), fieldDefs, false, true, userServiceContext)
        );

        username = AuthenticatedUserThreadLocal.getUsername();
        editMode = Boolean.parseBoolean(em);
        // A non-admin in edit mode who does not own the entry loses it. regEntry becomes null, the
        // controls blocks below are skipped, and the template receives a null entry.
        if (regEntry != null && isEditMode() && !isAdmin()) {
            if (!regEntry.isOwnedBy(AuthenticatedUserThreadLocal.getUsername())) {
                regEntry = null;
            }
        }
        List<RegEntryViewer> fieldsToShow = new ArrayList<>();

        if (viewMacroDef != null) {
        	// This local list shadows the fieldDefs field. It is read from the storage page body
        	// under the current-page context and restricted with the extra true flag. Column
        	// mapping and the "fieldDefs" template value use this list, while "entryDefs" and
        	// formDimensions use the field.
        	List<RegEntryDef> fieldDefs = MacroUtils.findFieldDefs(dcc, this.registrationFormName, storagePage.getBodyAsString(), userServiceContext, false);
            MacroUtils.applyRestrictionsOnFields(fieldDefs, userAccessor, AuthenticatedUserThreadLocal.getUsername(), restriction ->
                    ValueFinder.applyContextDataVars(restriction, this.regEntry, AuthenticatedUserThreadLocal.get(), fieldDefs, false, true, userServiceContext), true
            );
            tableDefContent = viewMacroDef.getBodyText();

        	// False here: hideIfMatches conditions are not applied to table or grid columns.
        	List<ConfiFormField> fieldNames = getConfiFormFields(dcc, userServiceContext, fieldDefs, viewMacroDef, false);
        	
            for (ConfiFormField field : fieldNames) {
                RegEntryDef regEntryDef = RegEntry.findRegEntryDef(field.getName(), fieldDefs);
                // A column that matches no definition but is an edit or viewer control becomes a
                // controls-holder definition with an empty name. The column is then renamed "id"
                // so it binds to the entry id.
                if (regEntryDef == null && (field.isEditControl() || field.isViewControl())) {
                    regEntryDef = ControlsHolderRegEntryDef.create(field.isEditControl(), "", field.getCss(), field.getViewRestrictions());
                    field.setName("id");
                }
                if (regEntryDef == null) {
                    // System definitions are kept only for standard field names. Any other system
                    // name is dropped, and the column is silently left out of fieldsToShow.
                    regEntryDef = RegEntryDef.fromSystemDefinition(field.getName(), userServiceContext);
                    if (regEntryDef != null && regEntryDef.isSystem() && !RegEntryDef.isStandardField(field.getName())) {
                        regEntryDef = null;
                    }
                }
                if (regEntryDef != null) {
                    // A smart-definition column with a complex reference is made read-only when an
                    // existing entry is edited. For a new entry with a blank id it stays editable.
                    if (regEntryDef.isSmartDef() && field.isComplex() && StringUtils.isNotBlank(entryId)) {
                        regEntryDef.setReadOnly(true);
                    }
                    if (!regEntryDef.isReadOnly()) {
                        String filter = field.getFilter();
                        if (StringUtils.isNotBlank(filter)) {
                            try {
                                // applyFilter is given a one-element list holding just this
                                // definition, so the filter narrows its choices against the
                                // current entry only.
                                List<RegEntryDef> defs = Collections.nCopies(1, regEntryDef);
                                regEntryDef = ApplyFieldRulesAction.applyFilter(regEntryDef, userServiceContext, filter, regEntryDef.getName(), dcc, this.pageManager, null, this.regEntry, defs);
                            } catch (Exception e) {
                            	// a failing filter leaves the definition unfiltered
                            }
                        }
                    }
                    fieldsToShow.add(new RegEntryViewer(regEntryDef, fieldDefs, field, userServiceContext));
                }
            }

            // When the view macro asks for it, action-button columns are merged before the
            // template sees the column list.
            if (Boolean.parseBoolean(MacroUtils.getParameter(viewMacroDef, "mergeActionButtons"))) {
                ConfiFormTableViewMacro.mergeActionButtons(fieldsToShow, fieldDefs);
            }

            context.put("fields", fieldsToShow);
            context.put("fieldDefs", fieldDefs);

            // Read here because, together with the macro name, it decides below which row template
            // renders.
            enableGridEdit = Boolean.parseBoolean(MacroUtils.getParameter(viewMacroDef, "enableGridEdit"));

            context.put("enableGridEdit", enableGridEdit);

            context.put("username", username);
            context.put("entry", regEntry);
            context.put("formName", registrationFormName);
            context.put("registrationFormName", registrationFormName);
            context.put("admin", admin);
            context.put("storagePageId", storagePageId);
            context.put("actionPageId", getActionPageId());
            context.put("formNameHash", formNameHash);
			context.put("hash", formNameHash);
            context.put("bodyHash", bodyHash);
            context.put("macroIdHash", macroIdHash);
            
            // These form macros on the storage page supply button labels and print settings. Blank
            // labels fall back to the localized defaults through getButtonLabelText.
            List<MacroDefinition> mds = MacroUtils.getConfiFormMacroDefinitions("confiform", this.registrationFormName, storagePage.getBodyAsString(), this.xhtmlUtils, conversionContext, userServiceContext);
            Boolean readonlyAfterRegistration = Boolean.parseBoolean(MacroUtils.getConfiFormParameter(mds, this.registrationFormName, "readonlyAfterRegistration"));
            context.put("saveButtonLabel", getButtonLabelText(mds, "saveButtonLabel"));
            context.put("printButtonLabel", getButtonLabelText(mds, "printButtonLabel"));
            context.put("closeButtonLabel", getButtonLabelText(mds, "closeButtonLabel"));
            context.put("readonlyAfterRegistration", readonlyAfterRegistration);
            context.put("printEnabled", Boolean.parseBoolean(MacroUtils.getConfiFormParameter(mds, this.registrationFormName, "printEnabled")));
            context.put("printEditable", Boolean.parseBoolean(MacroUtils.getConfiFormParameter(mds, this.registrationFormName, "printEditable")));
            context.put("disableAutocomplete", !Boolean.parseBoolean(MacroUtils.getConfiFormParameter(macroDefinitions, this.registrationFormName, "autocomplete")));
            context.put("entryDefs", this.fieldDefs);

            // In edit mode each viewer's field name is switched to its root form before the
            // template renders inputs.
            if (editMode) {
                setFieldNamesToRoot(fieldsToShow);
            }

            context.put("editMode", editMode);
            context.put("inlineEdit", true);
            context.put("fsm", new ConfiFormFieldValuesFormatter(this.formatSettingsManager, this.getLocaleManagerLocal()));

            // The dimensions are calculated in EDIT or VIEW form mode to match the parsed edit
            // flag.
            context.put("formDimensions", calculateFormDimensions(this.regEntry, this.userAccessor, this.fieldDefs, fieldsToShow, this.admin, editMode ? BaseAction.FormMode.EDIT : BaseAction.FormMode.VIEW, userServiceContext));

            // Edit controls are an entry-edit macro nested in the view macro body, so they are
            // searched in that body text.
            List<MacroDefinition> editControlsMacroDefs = MacroUtils.findMacroDefinitions(
                    "confiform-entry-edit",
                    tableDefContent,
                    this.xhtmlUtils,
                    conversionContext, 
                    userMacroLibraryMacros, 
                    userServiceContext);

            // Control HTML is built only when an entry survived the ownership check. It is stored
            // in the holder under the entry id, and the holder has already been attached to the
            // viewers.
            if (regEntry != null && !editControlsMacroDefs.isEmpty()) {

                ConfiFormsEntryControlsHolder holder = new ConfiFormsEntryControlsHolder();
                MacroUtils.addControlsHolder(fieldsToShow, holder, true);

                // The page context must be filled before conversion so nested macros see the entry
                // and form parameters. This call also parses em into editMode again.
                setPageContextValues(em, fieldsToShow, storagePage, dcc, conversionContext, bodyHash, userServiceContext);
                dcc.getPageContext().addParam("sourceType", "table");

                if (isEditMode()) {
                    // Definitions that are not shown as columns are passed on, so the edit
                    // controls can render them hidden.
                    dcc.getPageContext().addParam("defsToRenderHidden", MacroUtils.findNotRenderingDefs(this.fieldDefs, fieldsToShow));
                }

                holder.add(this.regEntry.getId(), MacroUtils.convertStorageToView(this.xhtmlUtils, MacroUtils.toMacroXhtml(editControlsMacroDefs.iterator().next(), this.xhtmlUtils, dcc), dcc));
            }

            List<MacroDefinition> viewControlsMacroDefs = MacroUtils.findMacroDefinitions(
                    "confiform-entry-viewer",
                    tableDefContent,
                    this.xhtmlUtils,
                    conversionContext, 
                    userMacroLibraryMacros, 
                    userServiceContext);

            // The viewer holder is attached whenever the macro exists. Its HTML is only added when
            // there is an entry, so without one the holder stays empty.
            if (!viewControlsMacroDefs.isEmpty()) {


                ConfiFormsEntryControlsHolder holder = new ConfiFormsEntryControlsHolder();
                MacroUtils.addControlsHolder(fieldsToShow, holder, false);

                if (regEntry != null) {
                    setPageContextValues(em, fieldsToShow, storagePage, dcc, conversionContext, bodyHash, userServiceContext);
                    dcc.getPageContext().addParam("sourceType", "table");

                    holder.add(this.regEntry.getId(), MacroUtils.convertStorageToView(this.xhtmlUtils, MacroUtils.toMacroXhtml(viewControlsMacroDefs.iterator().next(), this.xhtmlUtils, dcc), dcc));
                }
            }

            if (isEditMode()) {
				// The rule lookup is passed false in this position, where the card path passes
				// true.
				this.fieldRules = MacroUtils.findFieldRules(conversionContext, this.registrationFormName, bodyAsString, this.xhtmlUtils, true, this.fieldDefs, false, userMacroLibraryMacros, userServiceContext);
				context.put("fieldRules", this.fieldRules);
				context.put("fieldRulesToInitForm", MacroUtils.retainOnlyFormInitRules(this.fieldRules));
				context.put("hasShowHideRules", MacroUtils.hasShowHideAndFilterRules(this.fieldRules));
                context.put("editContainer", "table");
            }
            
            if (StringUtils.isNotBlank(this.copiedFromId)) {
            	context.put("copiedFromId", this.copiedFromId);
            }

            // Only the plain table macro without grid editing uses TABLE_ROW. For example,
            // confiform-table with enableGridEdit=true, or any confiform-tablegrid macro, renders
            // TABLE_GRID_ROW.
            this.resultHtml = PerformanceTrackingVelocityRenderer.getRenderedTemplate((("confiform-table".equals(macroName) && !enableGridEdit) ? ConfiFormTableViewMacro.TABLE_ROW : ConfiFormTableViewMacro.TABLE_GRID_ROW), context);
            // Reset after the row has rendered, so execute computes hideOnLoad as false for this
            // path.
            this.editMode = false;
        } else if (isEditMode()) {
            this.resultHtml = "<div class=\"aui-message aui-message-error\">Failed to find a correct view macro. Please consider to create a separate page if you want to build a ConfiForms view with an inline edit mode enabled</div>";
        }
	}

	/**
	 * An entry already set on the action is kept. Otherwise a blank id creates an empty entry with
	 * id "", and any other id is looked up among the form's entries on the storage page; that
	 * lookup may return null. With resetId the loaded entry becomes a copy: its id is remembered
	 * in copiedFromId and then cleared.
	 */
	private void loadEntry(String entryId, ConversionContext conversionContext) {
		if (regEntry == null) {
			if (StringUtils.isBlank(entryId)) {
				regEntry = new RegEntry();
				regEntry.setId("");
			} else {
				regEntry = this.storageManager.findById(conversionContext.getEntity(), registrationFormName, entryId);
			}
		}
		
		if (regEntry != null && this.resetId) {
			this.copiedFromId = this.regEntry.getId();
			this.regEntry.setId("");
		}

        // Presets apply only to unsaved entries and only when the encoded value decodes to
        // non-blank text. Stored entries are never overwritten by presets.
        if (regEntry != null && regEntry.isUnsaved() && StringUtils.isNotBlank(this.inlinePresetsEncoded)) {
			String decodedPresets = MacroUtils.base64Decode(this.inlinePresetsEncoded);
			if (StringUtils.isNotBlank(decodedPresets)) {
				// Anonymous users get a null user, so presets that depend on the current user are
				// created without one.
				UserFromEntry currentUser = isAnonymousUser() ? null : this.storageManager.lookupUserByUserNameOrUserKey(AuthenticatedUserThreadLocal.getUsername(), false);
				// This transformer returns field names and values unchanged, so presets are merged
				// exactly as decoded.
				RegEntry fromPreset = RegEntry.createFromPreset(decodedPresets, currentUser, new RegEntry.RegEntryValueTransformer() {
					@Override
					public String onValue(String fieldName, String fieldValue) {
						return fieldValue;
					}

					@Override
					public String onField(String fieldName) {
						return fieldName;
					}
				});

                // Preset values are added to the entry one by one with addFieldValue.
                this.regEntry.merge(fromPreset, RegEntry::addFieldValue);
			}
		}
	}

	/**
	 * Renders a single card for the entry with CARD_ROW. It follows the same steps as
	 * renderTableEdit, with these differences: hideIfMatches is checked, control columns keep
	 * their own name, the restriction call omits the extra flag, the rule lookup gets true, and no
	 * form dimensions are put into the template. The page context source type is "card".
	 */
	private void renderCardEdit(
			String bodyHash,
			String entryId,
			String em,
			AbstractPage storagePage,
			AbstractPage currentPage,
			DefaultConversionContext dcc, 
			UserServiceContext userServiceContext)
			throws Exception {
		Map<String, Object> context = GeneralUtils.createDefaultVelocityContext();

        final Map<String, UserMacroConfig> userMacroLibraryMacros = userServiceContext.getUserMacroLibraryMacros();
        List<MacroDefinition> macroDefinitions = MacroUtils.findMacroDefinitions(
        		"confiform-card", 
        		currentPage.getBodyAsString(), 
        		this.xhtmlUtils, 
        		dcc, 
        		userMacroLibraryMacros, 
        		userServiceContext);

        MacroDefinition viewMacroDef = findCorrectMacroDef(bodyHash, macroDefinitions, storagePage.getId(), storagePage.getSpaceKey(), dcc, userMacroLibraryMacros, userServiceContext);
        
        String tableDefContent = "";
        boolean enableGridEdit = false;

        ConversionContext conversionContext = new DefaultConversionContext(storagePage.toPageContext());
        String bodyAsString = conversionContext.getPageContext().getEntity().getBodyAsString();

        loadEntry(entryId, conversionContext);

        fieldDefs = MacroUtils.findFieldDefs(
                conversionContext, 
                registrationFormName, 
                conversionContext.getPageContext().getEntity().getBodyAsString(), 
                userServiceContext,
                false);

        MacroUtils.applyRestrictionsOnFields(fieldDefs, userAccessor, AuthenticatedUserThreadLocal.getUsername(), restriction -> 
                ValueFinder.applyContextDataVars(restriction, regEntry, AuthenticatedUserThreadLocal.get(), fieldDefs, false, true, userServiceContext)
        );

        username = AuthenticatedUserThreadLocal.getUsername();
        editMode = Boolean.parseBoolean(em);
        if (regEntry != null && isEditMode() && !isAdmin()) {
            if (!regEntry.isOwnedBy(AuthenticatedUserThreadLocal.getUsername())) {
                regEntry = null;
            }
        }
        List<RegEntryViewer> fieldsToShow = new ArrayList<>();

        if (viewMacroDef != null) {
        	List<RegEntryDef> fieldDefs = MacroUtils.findFieldDefs(dcc, this.registrationFormName, storagePage.getBodyAsString(), userServiceContext, false);
            MacroUtils.applyRestrictionsOnFields(fieldDefs, userAccessor, AuthenticatedUserThreadLocal.getUsername(), restriction -> 
                    ValueFinder.applyContextDataVars(restriction, this.regEntry, AuthenticatedUserThreadLocal.get(), fieldDefs, false, true, userServiceContext)
            );
            tableDefContent = viewMacroDef.getBodyText();

        	// True: fields whose hideIfMatches condition matches the entry are removed from the
        	// card.
        	List<ConfiFormField> fieldNames = getConfiFormFields(dcc, userServiceContext, fieldDefs, viewMacroDef, true);
            
            for (ConfiFormField field : fieldNames) {
                RegEntryDef regEntryDef = RegEntry.findRegEntryDef(field.getName(), fieldDefs);
                if (regEntryDef == null && (field.isEditControl() || field.isViewControl())) {
                    // Unlike tables, the control definition keeps the column's name, or "" when
                    // the name is null, before the column is renamed "id".
                    regEntryDef = ControlsHolderRegEntryDef.create(field.isEditControl(), (field.getName() == null ? "" : field.getName()), field.getCss(), field.getViewRestrictions());
                    field.setName("id");
                }
                if (regEntryDef == null) {
                    regEntryDef = RegEntryDef.fromSystemDefinition(field.getName(), userServiceContext);
                    if (regEntryDef != null && regEntryDef.isSystem() && !RegEntryDef.isStandardField(field.getName())) {
                        regEntryDef = null;
                    }
                }
                if (regEntryDef != null) {
                    if (regEntryDef.isSmartDef() && field.isComplex() && StringUtils.isNotBlank(entryId)) {
                        regEntryDef.setReadOnly(true);
                    }
                    if (!regEntryDef.isReadOnly()) {
                        String filter = field.getFilter();
                        if (StringUtils.isNotBlank(filter)) {
                            try {
                                List<RegEntryDef> defs = Collections.nCopies(1, regEntryDef);
                                regEntryDef = ApplyFieldRulesAction.applyFilter(regEntryDef, userServiceContext, filter, regEntryDef.getName(), dcc, this.pageManager, null, this.regEntry, defs);
                            } catch (Exception e) {
                            	// a failing filter leaves the definition unfiltered
                            }
                        }
                    }
                    fieldsToShow.add(new RegEntryViewer(regEntryDef, fieldDefs, field, userServiceContext));
                }
            }

            if (Boolean.parseBoolean(MacroUtils.getParameter(viewMacroDef, "mergeActionButtons"))) {
                ConfiFormTableViewMacro.mergeActionButtons(fieldsToShow, fieldDefs);
            }

            context.put("fields", fieldsToShow);
            context.put("fieldDefs", fieldDefs);

            enableGridEdit = Boolean.parseBoolean(MacroUtils.getParameter(viewMacroDef, "enableGridEdit"));

            context.put("enableGridEdit", enableGridEdit);

            context.put("username", username);
            context.put("entry", regEntry);
            context.put("formName", registrationFormName);
            context.put("registrationFormName", registrationFormName);
            context.put("admin", admin);
            context.put("storagePageId", storagePageId);
            context.put("actionPageId", getActionPageId());
			context.put("hash", formNameHash);
            context.put("formNameHash", formNameHash);
            context.put("bodyHash", bodyHash);
            
            List<MacroDefinition> mds = MacroUtils.getConfiFormMacroDefinitions("confiform", this.registrationFormName, storagePage.getBodyAsString(), this.xhtmlUtils, conversionContext, userServiceContext);
            Boolean readonlyAfterRegistration = Boolean.parseBoolean(MacroUtils.getConfiFormParameter(mds, this.registrationFormName, "readonlyAfterRegistration"));
            context.put("saveButtonLabel", getButtonLabelText(mds, "saveButtonLabel"));
            context.put("printButtonLabel", getButtonLabelText(mds, "printButtonLabel"));
            context.put("closeButtonLabel", getButtonLabelText(mds, "closeButtonLabel"));
            context.put("readonlyAfterRegistration", readonlyAfterRegistration);
            context.put("printEnabled", Boolean.parseBoolean(MacroUtils.getConfiFormParameter(mds, this.registrationFormName, "printEnabled")));
            context.put("printEditable", Boolean.parseBoolean(MacroUtils.getConfiFormParameter(mds, this.registrationFormName, "printEditable")));
            context.put("disableAutocomplete", !Boolean.parseBoolean(MacroUtils.getConfiFormParameter(macroDefinitions, this.registrationFormName, "autocomplete")));
            context.put("entryDefs", this.fieldDefs);

            context.put("editMode", editMode);
            context.put("inlineEdit", true);
            context.put("fsm", new ConfiFormFieldValuesFormatter(this.formatSettingsManager, this.getLocaleManagerLocal()));

            // Runs after "editMode" is already in the context. The renamed viewers are the same
            // objects held in the "fields" list, so the template still sees the root names.
            if (editMode) {
                setFieldNamesToRoot(fieldsToShow);
            }

            List<MacroDefinition> editControlsMacroDefs = MacroUtils.findMacroDefinitions(
                    "confiform-entry-edit",
                    tableDefContent,
                    this.xhtmlUtils,
                    conversionContext, 
                    userMacroLibraryMacros, 
                    userServiceContext);

            if (regEntry != null && !editControlsMacroDefs.isEmpty()) {

                ConfiFormsEntryControlsHolder holder = new ConfiFormsEntryControlsHolder();
                MacroUtils.addControlsHolder(fieldsToShow, holder, true);

                setPageContextValues(em, fieldsToShow, storagePage, dcc, conversionContext, bodyHash, userServiceContext);
                dcc.getPageContext().addParam("sourceType", "card");

                if (isEditMode()) {
                    dcc.getPageContext().addParam("defsToRenderHidden", MacroUtils.findNotRenderingDefs(this.fieldDefs, fieldsToShow));
                }

                holder.add(this.regEntry.getId(), MacroUtils.convertStorageToView(this.xhtmlUtils, MacroUtils.toMacroXhtml(editControlsMacroDefs.iterator().next(), this.xhtmlUtils, dcc), dcc));
            }

            List<MacroDefinition> viewControlsMacroDefs = MacroUtils.findMacroDefinitions(
                    "confiform-entry-viewer",
                    tableDefContent,
                    this.xhtmlUtils,
                    conversionContext, 
                    userMacroLibraryMacros, 
                    userServiceContext);

            if (!viewControlsMacroDefs.isEmpty()) {

                ConfiFormsEntryControlsHolder holder = new ConfiFormsEntryControlsHolder();
                MacroUtils.addControlsHolder(fieldsToShow, holder, false);

                // As in tables, the viewer controls are filled whenever there is an entry, with
                // or without an edit-controls macro.
                if (regEntry != null) {
                    setPageContextValues(em, fieldsToShow, storagePage, dcc, conversionContext, bodyHash, userServiceContext);
                    dcc.getPageContext().addParam("sourceType", "card");

                    holder.add(this.regEntry.getId(), MacroUtils.convertStorageToView(this.xhtmlUtils, MacroUtils.toMacroXhtml(viewControlsMacroDefs.iterator().next(), this.xhtmlUtils, dcc), dcc));
                }
            }

            if (isEditMode()) {
				// True is passed in this position here, where the table path passes false.
				this.fieldRules = MacroUtils.findFieldRules(conversionContext, this.registrationFormName, bodyAsString, this.xhtmlUtils, true, this.fieldDefs, true, userMacroLibraryMacros, userServiceContext);
                context.put("editContainer", "card");
				context.put("fieldRules", this.fieldRules);
				context.put("fieldRulesToInitForm", MacroUtils.retainOnlyFormInitRules(this.fieldRules));
				context.put("hasShowHideRules", MacroUtils.hasShowHideAndFilterRules(this.fieldRules));
            }
            
            if (StringUtils.isNotBlank(this.copiedFromId)) {
            	context.put("copiedFromId", this.copiedFromId);
            }

            // Rendered once for the single entry; editMode is then reset, as in the table path.
            this.resultHtml = PerformanceTrackingVelocityRenderer.getRenderedTemplate(ConfiFormCardViewMacro.CARD_ROW, context);
            this.editMode = false;
        } else if (isEditMode()) {
            this.resultHtml = "<div class=\"aui-message aui-message-error\">Failed to find a correct view macro. Please consider to create a separate page if you want to build a ConfiForms view with an inline edit mode enabled</div>";
        }
	}

	/**
	 * Turns the view macro body into the column list. If the body names no fields, or only edit
	 * and viewer controls, every form definition is appended as a field. Otherwise any listed
	 * field whose root definition is restricted for the current user is removed. With
	 * checkHideIfMatches set, fields are also dropped when their hide condition matches the entry.
	 */
	private List<ConfiFormField> getConfiFormFields(DefaultConversionContext dcc, UserServiceContext userServiceContext,
			List<RegEntryDef> fieldDefs, MacroDefinition tableDef, boolean checkHideIfMatches) throws XhtmlException {
		List<ConfiFormField> fieldNames = MacroUtils.findFields(dcc, tableDef.getBodyText(), userServiceContext, true);
		
		if (fieldNames.isEmpty() || MacroUtils.hasOnlyEditOrViewerFields(fieldNames)) {
			fieldNames.addAll(ConfiFormField.toFields(fieldDefs));
		} else {
			for (Iterator<ConfiFormField> iterator = fieldNames.iterator(); iterator.hasNext();) {
				ConfiFormField field = iterator.next();
				String fieldName = ValueFinder.extractRoot(field.getName());
				RegEntryDef def = RegEntryDef.findDefinition(fieldDefs, fieldName);
				if (def != null && def.hasRestrictions() && MacroUtils.isRestricted(def.getRestrictionsSettings(), this.userAccessor, AuthenticatedUserThreadLocal.getUsername())) {
					iterator.remove();
				}
			}
			
		}
		
		if (checkHideIfMatches) {
			// The condition is tested against an extended copy of the entry; an empty entry stands
			// in when there is no entry.
			RegEntry entry = ValueFinder.createCopyWithExtendedContext(this.regEntry == null ? new RegEntry() : this.regEntry, userServiceContext);
			
			for (Iterator<ConfiFormField> iterator = fieldNames.iterator(); iterator.hasNext();) {
				ConfiFormField field = iterator.next();
				
				// Conditions that reference the entry are skipped here. Only conditions without
				// such references get context variables filled in and are then matched.
				if (StringUtils.isNotBlank(field.getHideIfMatches()) && !ValueFinder.hasEntryRef(field.getHideIfMatches())) {
					String filter = ValueFinder.applyContextDataVars(field.getHideIfMatches(), entry, 
					        AuthenticatedUserThreadLocal.get(), fieldDefs, false, true, userServiceContext);
					
					String fieldName = ValueFinder.extractRoot(field.getName());
					RegEntryDef def = RegEntryDef.findDefinition(fieldDefs, fieldName);
					// Action buttons are never removed by their hide condition. Every other field,
					// including one with no definition, is removed when the filter matches.
					if (!(def instanceof ActionButtonDef)) {
						if (new FilterMatcher(fieldDefs, userServiceContext, false).matches(entry, filter)) {
							iterator.remove();
						}
					}
				}
			}
		}
		return fieldNames;
	}

	/**
	 * Switches every viewer in the list to its root field name, in place.
	 */
	private void setFieldNamesToRoot(List<RegEntryViewer> fieldsToShow) {
		for (RegEntryViewer entryViewer : fieldsToShow) {
            entryViewer.updateFieldNameToRoot();
        }
	}

	/**
	 * Renders the list, clean or matrix view body for one entry. The view macro's storage body,
	 * with context variables filled from the entry, is converted to view HTML with the entry's
	 * parameters in the page context. Nothing is written to resultHtml when no view macro matches
	 * or when the entry is null or was dropped by the ownership check. In edit mode the output
	 * also gets matrix tags, when the view is a matrix, and the edit initializer template.
	 */
	private void renderEdit(
			String bodyHash,
			String entryId,
			String em,
			AbstractPage storagePage,
			AbstractPage currentPage,
			DefaultConversionContext dcc, 
			UserServiceContext userServiceContext,
			String macroName,
			String containerSourceType) throws Exception {
		final Map<String, UserMacroConfig> userMacroLibraryMacros = userServiceContext.getUserMacroLibraryMacros();
        List<MacroDefinition> macroDefinitions = MacroUtils.findMacroDefinitions(
        		macroName, 
        		currentPage.getBodyAsString(), 
        		this.xhtmlUtils, 
        		dcc, 
        		userMacroLibraryMacros, 
        		userServiceContext);
        
        MacroDefinition viewMacroDef = findCorrectMacroDef(bodyHash, macroDefinitions, storagePage.getId(), storagePage.getSpaceKey(), dcc, userMacroLibraryMacros, userServiceContext);
        if (viewMacroDef != null) {
        	String body = viewMacroDef.getBodyText();
        	ConversionContext conversionContext = new DefaultConversionContext(storagePage.toPageContext());
            loadEntry(entryId, conversionContext);
            String bodyAsString = conversionContext.getPageContext().getEntity().getBodyAsString();
            // Definitions and rules come from the storage page body through the storage-page
            // context, and they are assigned to the shared fields.
            this.fieldDefs = MacroUtils.findFieldDefs(conversionContext, this.registrationFormName, bodyAsString, userServiceContext, false);
            this.fieldRules = MacroUtils.findFieldRules(conversionContext, this.registrationFormName, bodyAsString, this.xhtmlUtils, true, fieldDefs, false, userServiceContext.getUserMacroLibraryMacros(), userServiceContext);
            
            username = AuthenticatedUserThreadLocal.getUsername();
            editMode = Boolean.parseBoolean(em);
            if (regEntry != null && isEditMode() && !isAdmin()) {
                if (!regEntry.isOwnedBy(AuthenticatedUserThreadLocal.getUsername())) {
                    regEntry = null;
                }
            }
            
            if (regEntry != null) {
                // fieldsToShow is passed as null because this path has no column list.
                this.setPageContextValues(em, null, storagePage, dcc, conversionContext, bodyHash, userServiceContext);
                // When the view macro enables inline editing, a page object for the storage page
                // carrying the macro's formName is put into the context for the nested macros.
                Boolean inlineEdit = Boolean.parseBoolean(MacroUtils.getParameter(viewMacroDef, "inlineEdit"));
                if (inlineEdit) {
                    ConfiFormsPage confiFormsPage = new ConfiFormsPage(storagePage, storagePage.getBodyAsString(), this.getPage());
                    confiFormsPage.setFormName(MacroUtils.getParameter(viewMacroDef, "formName"));
                    dcc.getPageContext().addParam("confiFormsPage", confiFormsPage);
                }
                dcc.getPageContext().addParam("inlineEdit", inlineEdit);
                dcc.getPageContext().addParam("sourceType", containerSourceType);
                
                // The request can be null, for example outside a servlet request thread, so both
                // the set and the removal of the attribute are guarded.
                HttpServletRequest request = GeneralUtils.getRequest();
                if (isEditMode()) {
                	// Definitions that no field macro in the body renders are collected through
                	// findConfiFields. Inner edits are turned off and required markers are shown
                	// while the body converts in edit mode.
                	dcc.getPageContext().addParam("defsToRenderHidden", MacroUtils.findNotRenderingDefs(fieldDefs, findConfiFields(ConfiFormsPage.create(storagePage, this.getPage(), this.registrationFormName), body, fieldDefs, conversionContext, userServiceContext)));
                	dcc.getPageContext().addParam("_disableInnerEdits", true);
                    dcc.getPageContext().addParam("showRequired", true);
                    if (request != null) {
                        request.setAttribute("com.calnetor.confluence.plugins.confiforms.action.processed", true);
                    }                    
                }
                
                StringBuilder result = new StringBuilder();
                
                // Context variables in the body are filled from the entry before conversion, so
                // the converted HTML shows this entry's values.
                body = ValueFinder.applyContextDataVars(body, this.regEntry, AuthenticatedUserThreadLocal.get(), this.fieldDefs, false, false, userServiceContext);
                result.append(MacroUtils.convertStorageToView(this.xhtmlUtils, body, dcc));
                
                // The processed flag is removed right after conversion, so it only covers the
                // nested macros of this body.
                if (request != null) {
                	request.removeAttribute("com.calnetor.confluence.plugins.confiforms.action.processed");
                }
            
                // For a matrix view, the entry's grouping values are added as tags. For a
                // multi-value field the entry's matching choices are used. Otherwise one value is
                // looked up, where a smart field reads its referenced sub-field and a select reads
                // its label: a select grouping field "status" is looked up as "status.label".
                if ("matrix".equals(getParameterValue("_sourceType"))) {
            		String groupingFieldName = MacroUtils.getParameter(viewMacroDef, "groupingFieldName");
            		String panelType = MacroUtils.getParameter(viewMacroDef, "panelType");

            		RegEntryDef def = RegEntryDef.findDefinition(this.fieldDefs, groupingFieldName);
            		
            		List<String> vals = new ArrayList<String>();
            		if (def instanceof MultiValueSupportRegEntryDef) {
            			vals.addAll(ConfiFormMatrixViewMacro.filterChoices(Collections.nCopies(1, this.regEntry), def).values());
            		} else {
                		String lookupName = groupingFieldName;
                		if (def.isSmartDef()) {
                			lookupName = lookupName + "." + def.getSmartDefRef().getFieldName();
                		} else if (def instanceof SelectRegEntryDef) {
                			lookupName = lookupName + ".label";                			
                		}
                		vals.add(ValueFinder.lookupFieldValue(this.regEntry, lookupName, def, this.fieldDefs, userServiceContext, true, false));
            		}
            		
            		result.append(MacroUtils.renderMatrixTagsHtml(vals, panelType));
            	}
                
                if (isEditMode()) {
                	Map<String, Object> context = GeneralUtils.createDefaultVelocityContext();

                	context.put("username", username);
                    context.put("fieldDefs", this.fieldDefs);
                    context.put("entry", this.regEntry);
                    context.put("registrationFormName", this.registrationFormName);
                    context.put("storagePageId", this.storagePageId);
                    context.put("actionPageId", getActionPageId());
                    // The rules are looked up again from the storage body just before they go into
                    // the initializer context.
                    this.fieldRules = MacroUtils.findFieldRules(conversionContext, this.registrationFormName, bodyAsString, this.xhtmlUtils, true, this.fieldDefs, false, userServiceContext.getUserMacroLibraryMacros(), userServiceContext);
                    context.put("editContainer", containerSourceType);
                    context.put("fieldRules", this.fieldRules);
                    context.put("fieldRulesToInitForm", MacroUtils.retainOnlyFormInitRules(this.fieldRules));
                    context.put("hasShowHideRules", MacroUtils.hasShowHideAndFilterRules(this.fieldRules));
                    context.put("sourceType", "list");
        			context.put("hash", formNameHash);
                    context.put("formNameHash", formNameHash);
                    context.put("bodyHash", bodyHash);
                    if (StringUtils.isNotBlank(this.copiedFromId)) {
                    	context.put("copiedFromId", this.copiedFromId);
                    }
                    context.put("fsm", new ConfiFormFieldValuesFormatter(this.formatSettingsManager, this.getLocaleManagerLocal()));
                    
                    // The context holds this same list object, so removing expression definitions
                    // and names starting with "_" changes what the template renders. It also
                    // changes this.fieldDefs for the rest of the action.
                    this.fieldDefs.removeIf(def -> def.isExpression() || def.getName().startsWith("_"));
                    result.append(PerformanceTrackingVelocityRenderer.getRenderedTemplate(EDIT_FIELDS_INITIALIZER_TEMPLATE, context));
                }
                
                this.resultHtml = result.toString();
            }
        }
	}

	/**
	 * Builds one viewer for each field macro in the body whose fieldName matches a definition.
	 * Unknown names are skipped, and a field placed twice gives two viewers. Each viewer is given
	 * a newly created user service context for the given page.
	 */
	private List<RegEntryViewer> findConfiFields(ConfiFormsPage confiFormsPage, String body, List<RegEntryDef> defs, ConversionContext conversionContext, UserServiceContext userServiceContext) throws XhtmlException {
		List<RegEntryViewer> rev = new ArrayList<>();
		List<MacroDefinition> macroDefinitions = MacroUtils.findMacroDefinitions(
				"confiform-field",
        		body, 
        		this.xhtmlUtils, 
        		conversionContext,
        		userServiceContext.getUserMacroLibraryMacros(), 
        		userServiceContext);
        for (MacroDefinition definition : macroDefinitions) {
        	String fieldName = MacroUtils.getParameter(definition, "fieldName");
        	boolean withTooltip = Boolean.parseBoolean(MacroUtils.getParameter(definition, "withTooltip"));
			RegEntryDef def = RegEntryDef.findDefinition(defs, fieldName);
			if (def != null) {
				// The viewer field copies name, CSS, title and restrictions from the definition,
				// with the other settings empty. Only the per-macro withTooltip flag is taken from
				// the macro itself.
				rev.add(new RegEntryViewer(def, defs, new ConfiFormField(def.getName(), def.getCss(), def.getTitle(), false, null, "", "", "", def.getRestrictionsSettings(), "", false, withTooltip), createUserServiceContext(confiFormsPage)));
			}
        }
		return rev;
	}

	/**
	 * Renders a calendar entry the same way renderEdit does, but without the request flag,
	 * disabled inner edits, required markers or matrix tags. The page context source type is
	 * "calendar", while the initializer's edit container is "list".
	 */
	private void renderCalendarEdit(
			String bodyHash,
			String entryId,
			String em,
			AbstractPage storagePage,
			AbstractPage currentPage,
			DefaultConversionContext dcc, 
			UserServiceContext userServiceContext) throws Exception {
		final Map<String, UserMacroConfig> userMacroLibraryMacros = userServiceContext.getUserMacroLibraryMacros();
        List<MacroDefinition> macroDefinitions = MacroUtils.findMacroDefinitions(
        		"confiform-calendar", 
        		currentPage.getBodyAsString(), 
        		this.xhtmlUtils, 
        		dcc, 
        		userMacroLibraryMacros, 
        		userServiceContext);
        
        MacroDefinition viewMacroDef = findCorrectMacroDef(bodyHash, macroDefinitions, storagePage.getId(), storagePage.getSpaceKey(), dcc, userMacroLibraryMacros, userServiceContext);
        if (viewMacroDef != null) {
        	String body = viewMacroDef.getBodyText();
        	ConversionContext conversionContext = new DefaultConversionContext(storagePage.toPageContext());
            loadEntry(entryId, conversionContext);
            String bodyAsString = conversionContext.getPageContext().getEntity().getBodyAsString();
            this.fieldDefs = MacroUtils.findFieldDefs(conversionContext, this.registrationFormName, bodyAsString, userServiceContext, false);
            this.fieldRules = MacroUtils.findFieldRules(conversionContext, this.registrationFormName, bodyAsString, this.xhtmlUtils, true, fieldDefs, false, userServiceContext.getUserMacroLibraryMacros(), userServiceContext);
            editMode = Boolean.parseBoolean(em);
            username = AuthenticatedUserThreadLocal.getUsername();
            // As in the other paths, a non-admin who is editing someone else's entry gets a null
            // entry, so nothing is rendered.
            if (regEntry != null && isEditMode() && !isAdmin()) {
                if (!regEntry.isOwnedBy(AuthenticatedUserThreadLocal.getUsername())) {
                    regEntry = null;
                }
            }
            if (regEntry != null) {
                setPageContextValues(em, null, storagePage, dcc, conversionContext, bodyHash, userServiceContext);
                Boolean inlineEdit = Boolean.parseBoolean(MacroUtils.getParameter(viewMacroDef, "inlineEdit"));
                if (inlineEdit) {
                    ConfiFormsPage confiFormsPage = new ConfiFormsPage(storagePage, storagePage.getBodyAsString(), this.getPage());
                    confiFormsPage.setFormName(MacroUtils.getParameter(viewMacroDef, "formName"));
                    dcc.getPageContext().addParam("confiFormsPage", confiFormsPage);
                }
                dcc.getPageContext().addParam("inlineEdit", inlineEdit);
                dcc.getPageContext().addParam("sourceType", "calendar");

                if (isEditMode()) {
                    dcc.getPageContext().addParam("defsToRenderHidden", MacroUtils.findNotRenderingDefs(fieldDefs, findConfiFields(ConfiFormsPage.create(storagePage, this.getPage(), this.registrationFormName), body, fieldDefs, conversionContext, userServiceContext)));
                }
                
                StringBuilder result = new StringBuilder();
                
                body = ValueFinder.applyContextDataVars(body, this.regEntry, AuthenticatedUserThreadLocal.get(), this.fieldDefs, false, false, userServiceContext);
                result.append(MacroUtils.convertStorageToView(this.xhtmlUtils, body, dcc));

                if (isEditMode()) {
                	Map<String, Object> context = GeneralUtils.createDefaultVelocityContext();

                	context.put("username", username);
                    context.put("fieldDefs", this.fieldDefs);
                    context.put("entry", this.regEntry);
                    context.put("registrationFormName", this.registrationFormName);
                    context.put("storagePageId", this.storagePageId);
                    context.put("actionPageId", getActionPageId());
                    this.fieldRules = MacroUtils.findFieldRules(conversionContext, this.registrationFormName, bodyAsString, this.xhtmlUtils, true, fieldDefs, false, userServiceContext.getUserMacroLibraryMacros(), userServiceContext);
                    context.put("editContainer", "list");
                    context.put("fieldRules", this.fieldRules);
                    context.put("fieldRulesToInitForm", MacroUtils.retainOnlyFormInitRules(this.fieldRules));
                    context.put("hasShowHideRules", MacroUtils.hasShowHideAndFilterRules(this.fieldRules));
                    context.put("sourceType", "calendar");
        			context.put("hash", formNameHash);
                    context.put("formNameHash", formNameHash);
                    context.put("bodyHash", bodyHash);
                    if (StringUtils.isNotBlank(this.copiedFromId)) {
                    	context.put("copiedFromId", this.copiedFromId);
                    }
                    context.put("fsm", new ConfiFormFieldValuesFormatter(this.formatSettingsManager, this.getLocaleManagerLocal()));
                    
                    // The same in-place narrowing of the shared list as in renderEdit, which the
                    // initializer template then sees.
                    this.fieldDefs.removeIf(def -> def.isExpression() || def.getName().startsWith("_"));
                    result.append(PerformanceTrackingVelocityRenderer.getRenderedTemplate(EDIT_FIELDS_INITIALIZER_TEMPLATE, context));
                }
                
                this.resultHtml = result.toString();
            }
        }
	}

	/**
	 * Chooses the view macro that issued the request. A single candidate is returned without any
	 * check. With several, a macro whose form name and macro id match wins first, then one
	 * matching by body hash. Null is returned for a null or empty list or when nothing matches.
	 */
	private MacroDefinition findCorrectMacroDef(String bodyHash, List<MacroDefinition> macroDefs, long pageId, String spaceKey, ConversionContext conversionContext, final Map<String, UserMacroConfig> userMacroLibrary, UserServiceContext userServiceContext) {
        if (macroDefs != null && !macroDefs.isEmpty()) {
            if (macroDefs.size() == 1) {
                return macroDefs.iterator().next();
            }
            for (MacroDefinition macroDef : macroDefs) {
                if (isCorrectMacroDefByMacroId(macroDef)) {
                    return macroDef;
                }
            }
            for (MacroDefinition macroDef : macroDefs) {
                if (isCorrectMacroDef(bodyHash, macroDef, pageId, spaceKey, conversionContext, userMacroLibrary, userServiceContext)) {
                    return macroDef;
                }
            }
        }
        return null;
    }

    /**
     * Matches only when the macro's formName equals the requested form and a non-blank macro id
     * hash equals the macro's id.
     */
    private boolean isCorrectMacroDefByMacroId(MacroDefinition macroDef) {
        boolean matchesName = this.registrationFormName != null && this.registrationFormName.equals(MacroUtils.getParameter(macroDef, "formName"));
        return matchesName ? (StringUtils.isNotBlank(macroIdHash) && macroIdHash.equals(MacroUtils.getMacroId(macroDef))) : false;
    }

    /**
     * Requires the macro's formName to equal the requested form. It then compares bodyHash either
     * directly with the macro or with a hash recomputed from form name, parameters, macro name and
     * body. If that hash cannot be computed, the exception is swallowed and the check moves on to
     * the page title part.
     */
    private boolean isCorrectMacroDef(String bodyHash, MacroDefinition macroDef, long pageId, String spaceKey, ConversionContext conversionContext, final Map<String, UserMacroConfig> userMacroLibrary, UserServiceContext userServiceContext) {
        boolean matchesName = this.registrationFormName != null && this.registrationFormName.equals(MacroUtils.getParameter(macroDef, "formName"));
        if (matchesName) {
            try {
            	if (StringUtils.isNotBlank(bodyHash)) {
                	boolean matches = MacroUtils.isSameMacro(macroDef, bodyHash)  
                						|| bodyHash.equals(MacroUtils.createMacroBodyHash(this.registrationFormName, macroDef.getParameters(), macroDef.getName(), macroDef.getBodyText(), this.xhtmlUtils, conversionContext, userMacroLibrary, userServiceContext));
		            if (matches) {
		                return true;
		            }
		        }
			} catch (XhtmlException e) {
				// hash could not be computed, fall through to the page title check
			}

            String pageTitle = MacroUtils.getParameter(macroDef, "pageTitle");
            if (StringUtils.isNotBlank(pageTitle)) {
                pageTitle = MacroUtils.fixPageTitle(pageTitle, conversionContext);
                // A title such as "DOCS:Home" yields space key DOCS and title Home. A title
                // without a colon keeps the storage page's space key, and with more than one colon
                // only the first part is used as the title.
                String[] spaceKeyAndPageTitle = pageTitle.split(":");
                String pageTitleOnly = "";
                if (spaceKeyAndPageTitle.length == 2) {
                    spaceKey = spaceKeyAndPageTitle[0];
                    pageTitleOnly = spaceKeyAndPageTitle[1];
                } else {
                    pageTitleOnly = spaceKeyAndPageTitle[0];
                }
                Page page = this.pageManager.getPage(spaceKey, pageTitleOnly);
                if (page == null || pageId != page.getId()) {
                	return false;
                }
            }
        }
        return false;
    }

    /**
     * Exposes the form name hash under the name the views read as "hash".
     */
    public String getHash() {
		return formNameHash;
	}
    
    /**
     * Puts everything nested macros need into the current page context: entry, form names, hashes,
     * formatter, admin flag, page ids, form dimensions computed in EDIT mode, button labels, print
     * settings, copy source and definitions. It also parses em into editMode again, so callers
     * must pass the same em they parsed before.
     */
    private void setPageContextValues(String em, List<RegEntryViewer> fieldsToShow, AbstractPage page,
                                      DefaultConversionContext dcc, ConversionContext conversionContext, String bodyHash, UserServiceContext userServiceContext) throws XhtmlException {
        PageContext pageContext = dcc.getPageContext();
        pageContext.addParam("entry", this.regEntry);
        pageContext.addParam("formName", this.registrationFormName);
        pageContext.addParam("registrationFormName", this.registrationFormName);
        pageContext.addParam("hash", formNameHash);
        pageContext.addParam("formNameHash", formNameHash);
        pageContext.addParam("bodyHash", bodyHash);
        pageContext.addParam("fsm", new ConfiFormFieldValuesFormatter(this.formatSettingsManager, this.getLocaleManagerLocal()));
        pageContext.addParam("admin", admin);
        pageContext.addParam("storagePageId", this.storagePageId);
        pageContext.addParam("actionPageId", getActionPageId());
        pageContext.addParam("paramsHash", paramsHash);
        pageContext.addParam("macroIdHash", macroIdHash);
        // fieldsToShow may be null here when called from the list or calendar path.
        pageContext.addParam("formDimensions", calculateFormDimensions(this.regEntry, this.userAccessor, fieldDefs, fieldsToShow, this.admin, BaseAction.FormMode.EDIT, userServiceContext));

        List<MacroDefinition> mds = MacroUtils.getConfiFormMacroDefinitions("confiform", this.registrationFormName, page.getBodyAsString(), this.xhtmlUtils, conversionContext, userServiceContext);
        Boolean readonlyAfterRegistration = Boolean.parseBoolean(MacroUtils.getConfiFormParameter(mds, this.registrationFormName, "readonlyAfterRegistration"));
        pageContext.addParam("saveButtonLabel", getButtonLabelText(mds, "saveButtonLabel"));
        pageContext.addParam("printButtonLabel", getButtonLabelText(mds, "printButtonLabel"));
        pageContext.addParam("closeButtonLabel", getButtonLabelText(mds, "closeButtonLabel"));
        pageContext.addParam("readonlyAfterRegistration", readonlyAfterRegistration);
        pageContext.addParam("printEnabled", Boolean.parseBoolean(MacroUtils.getConfiFormParameter(mds, this.registrationFormName, "printEnabled")));
        pageContext.addParam("printEditable", Boolean.parseBoolean(MacroUtils.getConfiFormParameter(mds, this.registrationFormName, "printEditable")));
        pageContext.addParam("disableAutocomplete", !Boolean.parseBoolean(MacroUtils.getConfiFormParameter(mds, this.registrationFormName, "autocomplete")));
        if (StringUtils.isNotBlank(this.copiedFromId)) {
            pageContext.addParam("copiedFromId", this.copiedFromId);
        }
        pageContext.addParam("entryDefs", fieldDefs);
        this.editMode = Boolean.parseBoolean(em);
        pageContext.addParam("editMode", this.editMode);
    }

    /**
     * Returns the label set on the form macro, or else the localized default whose key ends with
     * ".default." plus the label name. For example, "saveButtonLabel" falls back to the key ending
     * ".default.saveButtonLabel".
     */
    private String getButtonLabelText(List<MacroDefinition> mds, String label) {
        String buttonLabel = MacroUtils.getConfiFormParameter(mds, this.registrationFormName, label);
        if (StringUtils.isBlank(buttonLabel)) {
            buttonLabel = getTextStatic("com.calnetor.confluence.plugins.confiforms.default." + label);
        }
        return buttonLabel;
    }

    /**
     * Looks up one parameter from the form macros in a fixed order of preference. Macros named for
     * formName come first: without a params hash the first of them wins, and with one an exact
     * signature or macro id match wins. Failing that, the last non-exact value is used if not
     * blank. The same pass then repeats over macros without a formName. If both passes fail, the
     * first macro's value is used; null comes back for a null or empty list.
     */
    protected String findParameter(List<MacroDefinition> mds, String formName, String parameterName, String paramsHash, String macroIdHash) {
        String bestMatch = null;
        if (mds != null && !mds.isEmpty()) {
            for (MacroDefinition def : mds) {
                if (formName != null && formName.equals(MacroUtils.getParameter(def, "formName"))) {
                    if (StringUtils.isNotBlank(paramsHash)) {
                        // The parameters are copied before formName is added when missing, so the
                        // signature can be compared with one computed including the form name
                        // without changing the macro.
                        Map<String, String> params = new HashMap<String, String>(def.getParameters());
                        if (!params.containsKey("formName")) {
                            params.put("formName", formName);
                        }
                        String formBodySignature = MacroUtils.signature(params);
                        if (paramsHash.equals(formBodySignature) || GeneralUtils.unnullify(macroIdHash).equals(MacroUtils.getMacroId(def))) {
                            return MacroUtils.getParameter(def, parameterName);
                        } else {
                            // The last non-exact candidate overwrites earlier ones, so with three
                            // mismatching macros the third one's value is the fallback.
                            bestMatch = MacroUtils.getParameter(def, parameterName);
                        }
                    } else {
                        return MacroUtils.getParameter(def, parameterName);
                    }
                }
            }
            if (StringUtils.isNotBlank(bestMatch)) {
                return bestMatch;
            }
            for (MacroDefinition def : mds) {
                // When formName is null, every macro takes part in this pass, not only the unnamed
                // ones.
                if (formName == null || StringUtils.isBlank(MacroUtils.getParameter(def, "formName"))) {
                    if (StringUtils.isNotBlank(paramsHash)) {
                        Map<String, String> params = new HashMap<String, String>(def.getParameters());
                        if (formName != null && !params.containsKey("formName")) {
                            params.put("formName", formName);
                        }
                        String formBodySignature = MacroUtils.signature(params);
                        if (paramsHash.equals(formBodySignature) || GeneralUtils.unnullify(macroIdHash).equals(MacroUtils.getMacroId(def))) {
                            return MacroUtils.getParameter(def, parameterName);
                        } else {
                            bestMatch = MacroUtils.getParameter(def, parameterName);
                        }
                    } else {
                        return MacroUtils.getParameter(def, parameterName);
                    }
                }
            }
            if (StringUtils.isNotBlank(bestMatch)) {
                return bestMatch;
            }
            if (!mds.isEmpty()) {
                return MacroUtils.getParameter(mds.iterator().next(), parameterName);
            }
        }
        return bestMatch;
    }

    public String getBodyHash() {
        return bodyHash;
    }

    public String getInlinePresetsEncoded() {
        return inlinePresetsEncoded;
    }
}
