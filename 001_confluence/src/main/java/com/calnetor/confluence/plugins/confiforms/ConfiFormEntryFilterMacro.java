/*
 * Renders a filter control for the entries of one ConfiForms form. executeToStream reads the macro
 * parameters and works out the form name. It loads the field definitions from the page holding the
 * form and turns each filterable field into a widget suited to filtering: selects built from
 * stored values, date ranges, or plain text inputs. It then fills a Velocity context and renders a
 * template. The private helpers build choice maps from stored entries, build pseudo rules for auto
 * filtering, and find the view macro whose hash ties this filter to it. Failures inside rendering
 * come back as rendered error output, and a finally block logs the elapsed time.
 */
package com.calnetor.confluence.plugins.confiforms;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.Streamable;
import com.atlassian.confluence.content.render.xhtml.Streamables;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.Format;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.RequiresFormat;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.macro.StreamableMacroAdapter;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.renderer.UserMacroConfig;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.calnetor.confluence.plugins.confiforms.action.BaseAction;
import com.calnetor.confluence.plugins.confiforms.action.InlineTableRenderingAction;
import com.calnetor.confluence.plugins.confiforms.model.ConfiFormField;
import com.calnetor.confluence.plugins.confiforms.model.MultiValueHolder;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.UserFromEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.ActionButtonRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.AutoPageRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.ConfiFormFieldRules;
import com.calnetor.confluence.plugins.confiforms.model.types.DateRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.DateTimeIntervalRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.DateTimeRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.DynamicSelectRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.HiddenHtmlRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.HiddenRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.HtmlRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.IDRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.InfoPanelRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.JiraIssueRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.MultiJiraIssueRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.MultiSelectRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.MultiValueSupportRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.NumericHiddenRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.NumericRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.PageRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.PasswordRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.PersianCalendarRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.PersianIntervalRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.RadioGroupRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.ReadOnlyRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.SectionRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.Select2RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.SelectRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.SmartMultiRowEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.TextAreaRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.TextObjRefEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.TextRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.TimestampTextRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.VotingMultiUserSelectRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.WysiwygRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.FieldProperty;
import com.calnetor.confluence.plugins.confiforms.service.ResultCacheableStorageManager;
import com.calnetor.confluence.plugins.confiforms.service.TemplateNamesExtractor;
import com.calnetor.confluence.plugins.confiforms.service.ValueFinder;
import com.calnetor.confluence.plugins.confiforms.util.ConfiFormFieldValuesFormatter;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.PerformanceTrackingVelocityRenderer;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * Macro that relies on members inherited from ConfiFormEntryRegisterMacro, such as storageManager,
 * createFromPreset, renderFormBody and calculateFormDimensions. It adds only the filter-specific
 * conversion of field definitions.
 */
public class ConfiFormEntryFilterMacro extends ConfiFormEntryRegisterMacro {
    public static final String MACRO_NAME = "confiform-entry-filter";

    /**
     * Classpath path built from the package name with dots turned into slashes, giving
     * "com/calnetor/confluence/plugins/confiforms/templates/confiform-entry-filter.vm".
     */
    static final String TEMPLATE_NAME_FILTER = ConfiFormEntryFilterMacro.class.getPackage().getName().replaceAll( "\\.", "/") + "/templates/confiform-entry-filter.vm";
    /**
     * Wrapper template used only when the macro body contains its own field macros; its output
     * goes into the main context as preparedContentHtml.
     */
    public static final String TEMPLATE_NAME_FORM = ConfiFormEntryFilterMacro.class.getPackage().getName().replaceAll( "\\.", "/") + "/templates/edit-entry-nofields.vm";

    @Override
    @RequiresFormat(Format.Storage)
    public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext) throws MacroExecutionException {
        // The storage-format entry point goes through the streaming version, so both entry points
        // share one rendering path.
        return StreamableMacroAdapter.executeFromStream(this,parameters,body,conversionContext);
    }

    @Override
    @RequiresFormat(Format.Storage)
    public Streamable executeToStream(final Map<String, String> params, final Streamable macroBody, ConversionContext conversionContext) throws MacroExecutionException {
    	// One start time feeds both _renderingStart in the context and the elapsed-time log in the
    	// finally block.
    	long started = System.currentTimeMillis();
    	ConfiLogger.log("Started processing " + MACRO_NAME + (ConfiLogger.isTraceEnabled() ? " " + ConfiLogger.logContextDetails(conversionContext) : ""));
    	ConfiFormsPage confiFormsPage = getConfiFormsPage(params, conversionContext);
    	UserServiceContext userServiceContext = createUserServiceContext(confiFormsPage);
    	// The body is read to a string once; it is replaced later by the version with Confluence
    	// templates applied.
    	String body = Streamables.writeToString(macroBody);
		// The outer try/finally wraps every exit, including early empty returns and rendered
		// errors, so the timing is always logged.
		try {
    	Map<String, Object> context = GeneralUtils.createDefaultVelocityContext();
    	context.put("_renderingStart", started);
		// Preview mode changes three things later on: the form name fallback, skipping the
		// missing-form check, and forcing standAlone to true.
		boolean previewMode = "preview".equals(conversionContext.getPageContext().getOutputType());
		context.put("renderModeWithScripts", GeneralUtils.shouldRenderScripts(conversionContext));
		// From here on, every call, and the final log, uses the context returned by the clone
		// rather than the one passed in.
		conversionContext = cloneConversionContext(conversionContext);

		String restrictions = params.get("restrictions");
		// Restricted users get empty output before any page or form lookup takes place.
		if (MacroUtils.isRestricted(restrictions, userAccessor, AuthenticatedUserThreadLocal.getUsername()))
			return Streamables.empty();

        String formName = null;
        try {
        	formName = params.get("formName");
        	boolean multipleChoices = Boolean.parseBoolean(params.get("multipleChoices"));
        	boolean renderAsDateRange = Boolean.parseBoolean(params.get("renderAsDateRange"));
        	boolean renderAsNumRange = Boolean.parseBoolean(params.get("renderAsNumRange"));
        	// Fixed to false, so the template always renders the non-admin variant.
        	boolean isAdmin = false;
        	context.put("admin", isAdmin);

        	context.put("css", RegEntryDef.extractStyles(params.get("css")));
            context.put("cssClasses", RegEntryDef.getCSSClasses(params.get("css")));
        	context.put("embedded", true);
        	context.put("filterCondition", params.get("filterCondition"));
        	context.put("useORConditions", Boolean.parseBoolean(params.get("useORConditions")));
            
        	String filterId = params.get("filterId");
        	
        	String filterFor = params.get("filterFor");
        	// A blank filterFor defaults to "table"; the value is passed on as the source type
        	// when looking up the matching view macro.
        	if(StringUtils.isBlank(filterFor))
        		filterFor = "table";
        	
            context.put("filterFor", filterFor);
        	long actionPageId = getActionPageId(conversionContext);
        	Map<String, UserMacroConfig> userMacroLibrary = userServiceContext.getUserMacroLibraryMacros();
			// This runs with the raw formName parameter, before the fallbacks below resolve it. If
			// the parameter is blank, only the single-view case in findAndCreateHashForViewMacro
			// can produce a hash.
			context.put("bodyHash", findAndCreateHashForViewMacro(
					actionPageId, 
					formName,
					filterFor,
					filterId, conversionContext, userMacroLibrary, userServiceContext));
        	context.put("actionPageId", actionPageId);

    		
			try
			{
				// The confiform macro definitions on the storage page drive the form name
				// fallback, the missing-form check, its details output, and the showOnlyOwnRecords
				// lookup.
				List<MacroDefinition> macroDefinitions = MacroUtils.findMacroDefinitions("confiform", confiFormsPage.getBody(),
						xhtmlUtils, conversionContext, userMacroLibrary, userServiceContext);
				
				// Form name resolution order: the macro parameter, then the page context parameter
				// "formName", then the first confiform macro on the page, then "previewMode" in
				// preview. Otherwise an exception is thrown, which the catches below turn into
				// rendered error output.
				if (StringUtils.isBlank(formName))
				{
					@SuppressWarnings("unchecked")
					Map<Object, Object> pageParams = conversionContext.getPageContext().getParams();
					formName = (String)pageParams.get("formName");
					if (StringUtils.isBlank(formName))
					{
						if (!macroDefinitions.isEmpty())
						{
							MacroDefinition mdf = macroDefinitions.iterator().next();
							Map<String, String> parameters = mdf.getParameters();
							formName = parameters.get("formName");
						}
				if (previewMode && StringUtils.isBlank(formName))
					formName = "previewMode";
						if (StringUtils.isBlank(formName))
				throw new MacroExecutionException("ConfiForms Form name is a required parameter when macro is used standalone");
					}
				}
				
				// Outside preview, if no confiform macro defines the resolved form, the not-found
				// template is shown instead of the filter.
				if (!previewMode && MacroUtils.countConfiFormMacros(macroDefinitions, formName, true) == 0) {
					context.put("macroName", MACRO_NAME);
					context.put("formName", formName);
					context.put("details", getDetails(macroDefinitions, confiFormsPage));
					return PerformanceTrackingVelocityRenderer.renderTemplate(NOFORM_TEMPLATE, context);
				}
				
				HttpServletRequest request = GeneralUtils.getRequest();
				// The request is used only when present. cf_embedded overrides the embedded flag
				// only when cf_name names this same form and the parameter actually exists.
				if (request != null) {
					String cfFormName = request.getParameter("cf_name");
					if (StringUtils.isNotBlank(formName) && formName.equals(cfFormName) && request.getParameterMap() != null && request.getParameterMap().containsKey("cf_embedded"))
						context.put("embedded", Boolean.parseBoolean(request.getParameter("cf_embedded")));
						
				}
				
				// Field macros placed in the filter's own body. When there are any, only
				// definitions whose names match them are converted and rendered, and the body is
				// rendered as the form layout; when there are none, all filterable definitions are
				// used.
				List<ConfiFormField> fields = MacroUtils.findFields(conversionContext, body, userServiceContext, false, false);
				List<RegEntryDef> fieldDefs = MacroUtils.findFieldDefs(conversionContext, formName, confiFormsPage.getBody(), userServiceContext, false);
				if (!fields.isEmpty()) {
					// System definitions are loaded only when the body lists explicit fields.
					ValueFinder.ensureSystemDefsAreLoaded(fieldDefs, userServiceContext);
				}
				
				fieldDefs.removeIf(def -> !def.isFilterable());	
				

				// Stays empty for users without view rights, so createChoices then yields only the
				// blank choice.
				List<RegEntry> entries = new ArrayList<>(); //entries to feed selects/radio group

				boolean isViewer = isWithViewRights(confiFormsPage, formName, userServiceContext);
				if (isViewer)
					entries = new ResultCacheableStorageManager(userServiceContext).findAll(confiFormsPage.getOriginalCEO(), formName, true).getEntries();

				if (isViewer) {
					// showOnlyOwnRecords is read from the form macro, not from this filter, and
					// narrows the entries only for users without super rights.
					boolean showOnlyOwnRecords = Boolean.parseBoolean(MacroUtils.getConfiFormParameter(macroDefinitions, formName, "showOnlyOwnRecords"));
					if (!isWithSuperRights(confiFormsPage, formName, userServiceContext) && showOnlyOwnRecords)
						entries = storageManager.filterByUser(entries, AuthenticatedUserThreadLocal.getUsername());				
				}
 
				// Conversion loop. Every check below tests the original def fetched here, not a
				// replacement already stored. When more than one check matches, the later
				// fieldDefs.set overwrites the earlier one.
				for (int i = 0; i < fieldDefs.size(); i++) {
					RegEntryDef def = fieldDefs.get(i);
					if (!fields.isEmpty() && !isDefInFields(fields, def))
						continue;
					if (def instanceof TextRegEntryDef) {//text + textarea + html
						// Text-like fields other than these excluded kinds become selects listing
						// the distinct values found in the stored entries.
						if (!(def instanceof DateRegEntryDef) &&
								!(def instanceof InfoPanelRegEntryDef) &&
								!(def instanceof SectionRegEntryDef) &&
								!(def instanceof PasswordRegEntryDef) &&
								!(def instanceof TextObjRefEntryDef) &&
								!(def instanceof TimestampTextRegEntryDef) &&
								!(def instanceof ActionButtonRegEntryDef))
							fieldDefs.set(i, DynamicSelectRegEntryDef.create(def, userServiceContext, createChoices(entries, def), false));
					}
					// An exact class match, so subclasses of HiddenRegEntryDef are not converted
					// here.
					if (HiddenRegEntryDef.class.equals(def.getClass()))
						fieldDefs.set(i, DynamicSelectRegEntryDef.create(def, userServiceContext, createChoices(entries, def), false));
					if (def instanceof Select2RegEntryDef) {
						// The "_ref" select is filled in place, without replacing the def: a blank
						// option first, then each non-blank _ref value from the entries.
						if ("_ref".equals(def.getName())) {
							def.addDefaultValue("", "");
							for (RegEntry entry : entries) {
								String ref = entry.getFieldValue("_ref");
								if (StringUtils.isNotBlank(ref))
									def.addDefaultValue(ref, ref);
							}
						}
					}
					if (def instanceof IDRegEntryDef)
						fieldDefs.set(i, Select2RegEntryDef.createAdvanced(def, userServiceContext, createChoices(entries, def)));
					if (def instanceof JiraIssueRegEntryDef)
						fieldDefs.set(i, DynamicSelectRegEntryDef.create(def, userServiceContext, createChoices(entries, def), false));
					if (def instanceof VotingMultiUserSelectRegEntryDef)
						fieldDefs.set(i, ((VotingMultiUserSelectRegEntryDef)def).toMultiUserSelect());
					if (def instanceof MultiJiraIssueRegEntryDef)
						fieldDefs.set(i, DynamicSelectRegEntryDef.create(((MultiJiraIssueRegEntryDef)def).toSingleJiraDef(), userServiceContext, createChoices(entries, def), false));
					// Selects and radio groups become multi-selects only when multipleChoices is
					// set.
					if ((def instanceof SelectRegEntryDef || def instanceof RadioGroupRegEntryDef) && multipleChoices)
						fieldDefs.set(i, MultiSelectRegEntryDef.createMultiSelect(def, userServiceContext));
					// Multirow field can be rendered as multi select only
					if (SmartMultiRowEntryDef.class.equals(def.getClass())) {
							fieldDefs.set(i, MultiSelectRegEntryDef.createMultiSelect(def, userServiceContext));
					}
					if (NumericRegEntryDef.class.equals(def.getClass()) || 
							NumericHiddenRegEntryDef.class.equals(def.getClass()) ||
							HiddenHtmlRegEntryDef.class.equals(def.getClass())) {
						// recordId becomes a searchable select of its existing values; the other
						// numeric and hidden fields become plain text inputs.
						if ("recordId".equals(def.getName()))
							fieldDefs.set(i, Select2RegEntryDef.createAdvanced(def, userServiceContext, createChoices(entries, def)));
						else
							fieldDefs.set(i, def.toHtmlRegEntryDef().toTextRegEntryDef());
					}
					// With renderAsDateRange, each date-like type, matched by exact class, is
					// swapped for its interval counterpart so the user can enter a range.
					if (renderAsDateRange) {
						if (DateTimeRegEntryDef.class.equals(def.getClass()))
							fieldDefs.set(i, ((DateTimeRegEntryDef)def).toDateTimeIntervalRegEntryDef());
						if (DateRegEntryDef.class.equals(def.getClass())) {
							DateTimeIntervalRegEntryDef dateTimeIntervalRegEntryDef = ((DateRegEntryDef)def).toDateTimeIntervalRegEntryDef();
							dateTimeIntervalRegEntryDef.setInterval("0");
							fieldDefs.set(i, dateTimeIntervalRegEntryDef);
						}
						if (PersianCalendarRegEntryDef.class.equals(def.getClass())) {
							// The Persian interval def is given the original's number and time
							// picker settings explicitly.
							PersianCalendarRegEntryDef persianCalendarDef = (PersianCalendarRegEntryDef)def;
							PersianIntervalRegEntryDef persianIntervalRegEntryDef = persianCalendarDef.toPersianIntervalRegEntryDef();
							persianIntervalRegEntryDef.setUsePersianNumbers(persianCalendarDef.isUsePersianNumbers());
							persianIntervalRegEntryDef.setWithTimePicker(persianCalendarDef.isWithTimePicker());
							fieldDefs.set(i, persianIntervalRegEntryDef);
						}
						if (TimestampTextRegEntryDef.class.equals(def.getClass()))
							fieldDefs.set(i, ((TimestampTextRegEntryDef)def).toDateTimeIntervalRegEntryDef());
					}
					// Multi-line and rich text fields are filtered through a single-line text
					// input.
					if (def instanceof TextAreaRegEntryDef || def instanceof HtmlRegEntryDef || def instanceof WysiwygRegEntryDef)
						fieldDefs.set(i, def.toTextRegEntryDef());
				}
				// Added after the conversion loop, so none of the conversions above apply to it;
				// the copy loop below still does.
				MacroUtils.addFreeTextSearchDef(fieldDefs);				

				// setRequired(false) runs before the skip check, so even definitions not listed in
				// the body become optional. Each processed def is replaced by a copy whose
				// restrictions are cleared, and the original definition is left untouched.
				for (int i = 0; i < fieldDefs.size(); i++) {
					RegEntryDef def = fieldDefs.get(i);
					def.setRequired(false);
					if (!fields.isEmpty() && !isDefInFields(fields, def))
						continue;
					
					// Order matters here: auto page fields become page fields, then file or auto
					// fields become text, then read-only fields become text, and everything else
					// is copied as is.
					if (def instanceof AutoPageRegEntryDef) {
						PageRegEntryDef copied = ((AutoPageRegEntryDef)def).toPageDef();
						copied.clearRestrictions();
						fieldDefs.set(i, copied);
					} else if (def.isFile() || def.isAutoField()) {
						RegEntryDef copied = def.toTextRegEntryDef();
						copied.clearRestrictions();
						fieldDefs.set(i, copied);
					} else if (def instanceof ReadOnlyRegEntryDef) {
						RegEntryDef copied = def.toTextRegEntryDef();
						copied.clearRestrictions();	
						fieldDefs.set(i, copied);
					} else {
						RegEntryDef copied = def.copy();
						copied.clearRestrictions();
						fieldDefs.set(i, copied);
					}
				}
				
                context.put("excludeEmptyCheckboxes", Boolean.parseBoolean(params.get("excludeEmpty")));
				
				// Narrows select and radio options to values some entry actually holds. It runs on
				// the converted list, so only definitions that are still select or radio types at
				// this point are affected.
				if (Boolean.parseBoolean(params.get("showOnlyRelevantChoices"))) {
					for (int i = 0; i < fieldDefs.size(); i++) {
						RegEntryDef def = fieldDefs.get(i);
						if (!fields.isEmpty() && !isDefInFields(fields, def))
							continue;
						if (def instanceof SelectRegEntryDef) {
							Map<String, String> choices = filterChoices(entries, def);
							fieldDefs.set(i, ((SelectRegEntryDef)def).createCloneWithValues(choices));
						}
						if (def instanceof RadioGroupRegEntryDef) {
							Map<String, String> choices = filterChoices(entries, def);
							fieldDefs.set(i, ((RadioGroupRegEntryDef)def).createCloneWithValues(choices));
						}
					}
				}

				// The resolved form name is written back into the parameter map so the signature
				// covers it. This mutates the map the caller passed in.
				params.put("formName", formName);
				String paramsHash = MacroUtils.signature(params);
				context.put("paramsHash", paramsHash);
				context.put("confiFormsMessageScope", BaseAction.createScope(formName, paramsHash));
				
				// Anonymous users get a null current user for preset resolution.
				UserFromEntry currentUser = isAnonymousUser() ? null : storageManager.lookupUserByUserNameOrUserKey(AuthenticatedUserThreadLocal.getUsername(), false);
				// Blank entry carrying the preset values. It is used for template application,
				// form body rendering and form dimension calculation.
				RegEntry emptyEntry = createFromPreset(formName, params.get("presetValues"), currentUser, fieldDefs, conversionContext, userServiceContext);
				
				body = storageManager.applyConfluenceTemplates(emptyEntry, fieldDefs, body, confiFormsPage.getSpace(), AuthenticatedUserThreadLocal.get(), userServiceContext, TemplateNamesExtractor.createTemplateExtractor());
				
				String formNameHash = MacroUtils.hash(formName);
				// Only when the body has its own field macros is it rendered as a form layout. It
				// gets a new list so that renderFormBody cannot change fieldDefs itself; the
				// definitions in the list are still shared.
				if (!fields.isEmpty()) {
					List<RegEntryDef> copyDefs = new ArrayList<>(fieldDefs);
					String renderedFormBody = ConfiFormEntryRegisterMacro.renderFormBody(xhtmlUtils, emptyEntry, confiFormsPage.getOriginalCEO(), body, copyDefs, true, false, paramsHash, userServiceContext, conversionContext, userMacroLibrary, true);
					Map<String, Object> subContext = GeneralUtils.createDefaultVelocityContext();
					subContext.put("fieldsContentHtml", renderedFormBody);
					subContext.put("storagePageId", confiFormsPage.getOriginalCEO().getId());
					subContext.put("actionPageId", getActionPageId(conversionContext));
					subContext.put("regEntry", emptyEntry);
					subContext.put("registrationFormName", formName);
					subContext.put("paramsHash", paramsHash);
					subContext.put("formNameHash", formNameHash);
					subContext.put("formNameSig", MacroUtils.signature(formName + "_" + confiFormsPage.getOriginalCEO().getId()));
					subContext.put("confiFormsMessageScope", BaseAction.createScope(formName, paramsHash));
					context.put("preparedContentHtml", PerformanceTrackingVelocityRenderer.getRenderedTemplate(TEMPLATE_NAME_FORM, subContext));
				}
			
				// Restrictions are applied with context variables resolved against an empty entry
				// and the current user.
				MacroUtils.applyRestrictionsOnFields(fieldDefs, userAccessor, AuthenticatedUserThreadLocal.getUsername(), new MacroUtils.OnRestrictionCallback() {
					@Override
					public String onRestriction(String restriction) {
                        return ValueFinder.applyContextDataVars(restriction, new RegEntry(), AuthenticatedUserThreadLocal.get(), fieldDefs, false, true, userServiceContext);
                    }
				});
				
				// The free-text search def is removed only after restrictions have been applied to
				// the full list.
				if (Boolean.parseBoolean(params.get("hideFreeTextSearchOnDefault")))
					MacroUtils.removeFreeTextSearchDef(fieldDefs);
				
				// The context holds this same list object, so the expression removal on the next
				// line also changes what the template sees, as well as what the dimension and
				// pseudo-rule calls below see.
				context.put("fieldDefs", fieldDefs);
				fieldDefs.removeIf(RegEntryDef::isExpression);

                context.put("username", AuthenticatedUserThreadLocal.getUsername());
                context.put("columnsToUseInFreeSearch", params.get("columnsToUseInFreeSearch"));
                context.put("useWildcards", Boolean.parseBoolean(params.get("useWildcards")));
                context.put("filterId", GeneralUtils.unnullify(params.get("filterId")));
                context.put("filterHash", createFilterHash(params));
                context.put("includeResetButton", Boolean.parseBoolean(params.get("includeResetButton")));
                context.put("resetButtonAction", Boolean.parseBoolean(params.get("resetButtonAction")));
                setParameterToContext(context, params, "resetButtonLabel");
                context.put("registrationFormName", formName);
                context.put("formNameHash", formNameHash);
				context.put("formNameSig", MacroUtils.signature(formName + "_" + confiFormsPage.getOriginalCEO().getId()));
                context.put("storagePageId", confiFormsPage.getOriginalCEO().getId());
                context.put("fsm", new ConfiFormFieldValuesFormatter(formatSettingsManager, localeManager));
                setParameterToContext(context, params, "filterButtonLabel");
                
                context.put("registrationFormTitleHtml", "");
                context.put("formDimensions", calculateFormDimensions(emptyEntry, fieldDefs, null, false, BaseAction.FormMode.EDIT, userServiceContext));
                context.put("userServiceContext", userServiceContext);
                // A second preset entry is built from the final definitions; it is placed in the
                // context only when not null.
                RegEntry regEntry = createFromPreset(formName, params.get("presetValues"), currentUser, fieldDefs, conversionContext, userServiceContext);
				if (regEntry != null)
					context.put("regEntry", regEntry);
                String hideIfMatchesFilter = params.get("hideIfMatches");
                // If any stored entry matches the hideIfMatches filter, the whole control is
                // hidden with empty output.
                if (StringUtils.isNotBlank(hideIfMatchesFilter)) {
                	List<RegEntry> allEntries = storageManager.findAll(confiFormsPage.getOriginalCEO(), formName).getEntries();
                	List<RegEntry> matchedEntries = applyFilter(allEntries, hideIfMatchesFilter, fieldDefs, Long.valueOf(getPageIdFromContext(conversionContext)), false, userServiceContext).getResult();
                	if (!matchedEntries.isEmpty())
                		return Streamables.empty();
                }
				// Auto filtering gets one pseudo rule per rendered field, so the template can
				// attach change handlers.
				if (Boolean.parseBoolean(params.get("autoFilter"))) {
					context.put("autoFilter", Boolean.parseBoolean(params.get("autoFilter")));
					context.put("fieldsAndHandlers", createPseudoRules(fieldDefs, fields));
				}
				// standAlone is true when the page holding the form differs from the page being
				// rendered; preview always forces it to true.
				context.put("standAlone", confiFormsPage.getOriginalCEO().getId() != conversionContext.getEntity().getId());
				if (previewMode) {
					showFieldsAvailableInPreview(confiFormsPage, conversionContext, context, fieldDefs);
					context.put("standAlone", true);
				}
                context.put("skipIfParamIsEmpty", Boolean.parseBoolean(params.get("skipIfParamIsEmpty")));
                context.put("fsm", new ConfiFormFieldValuesFormatter(formatSettingsManager, localeManager));
                
                // When JavaScript is allowed, afterLoadInit is passed as is and afterFilterApplied
                // is Base64-encoded. When it is not allowed, supplying either parameter only
                // stores a warning in the session.
                if (confiFormsSettingsManager.isJavaScriptEnabled()) {
                	context.put("afterLoadInitHtml", params.get("afterLoadInit"));
                	context.put("afterFilterAppliedHtml", GeneralUtils.encodeBase64String(params.get("afterFilterApplied")));
                } else {
					if (StringUtils.isNotBlank(params.get("afterLoadInit")) || StringUtils.isNotBlank(params.get("afterFilterApplied")))
						BaseAction.storeActionWarningsInSession(Arrays.asList("Executing JavaScript scripts through ConfiForms is disabled by administrators in your Confluence instance"));
                }

				boolean autoAlign = Boolean.parseBoolean(params.get("autoAlign"));
				// The alignment script is keyed by the form name hash, which matches formNameHash
				// in the context.
				if (autoAlign)
					context.put("autoAlignHtml", MacroUtils.getAutoAligningScript(formNameHash));
			}
			catch (Exception error)
			{
				// Every failure is rethrown as a MacroExecutionException, and the outer catch then
				// renders it instead of letting it propagate.
				throw new MacroExecutionException(error.getMessage(), error);
			}
        } catch (Exception e) {
            // Errors come back as rendered error output rather than as a thrown exception.
            return renderError(context, e, userServiceContext);
		}

        return PerformanceTrackingVelocityRenderer.renderTemplate(TEMPLATE_NAME_FILTER, context);
		} finally {
	    	ConfiLogger.log("ConfiForms Filtering Control was rendered in " + (System.currentTimeMillis() - started) + " ms " + ConfiLogger.logContextDetails(conversionContext));
		}
    }

	/**
	 * With no body fields, one rule is made per definition in list order. Otherwise rules follow
	 * the order of the body fields, each looked up by the field's root name, and fields with no
	 * definition are skipped.
	 */
	private List<ConfiFormFieldRules> createPseudoRules(List<RegEntryDef> fieldDefs, List<ConfiFormField> fields) {
		List<ConfiFormFieldRules> rules = new ArrayList<>();
		if (fields == null || fields.isEmpty()) {
			for (RegEntryDef def : fieldDefs) {
				ConfiFormFieldRules rule = ConfiFormFieldRules.createPseudoRule(def);
				rules.add(rule);
			}
		}
		else {
			for (ConfiFormField field : fields) {
				RegEntryDef def = RegEntryDef.findDefinition(fieldDefs, FieldProperty.create(field.getName()).getRootName());
				if (def != null) {
					ConfiFormFieldRules rule = ConfiFormFieldRules.createPseudoRule(def);
					rules.add(rule);
				}
			}
		}
		return rules;
	}

	/**
	 * Exact, case-sensitive name match done by a linear scan; called once per definition in each
	 * loop that checks it.
	 */
	private boolean isDefInFields(List<ConfiFormField> fields, RegEntryDef def) {
		for (ConfiFormField field : fields)
			if (def.getName().equals(field.getName()))
				return true;
		return false;
	}

	/**
	 * The TreeMap keeps choices sorted and collapses duplicate values. For example, stored values
	 * "b", "a", "b" and "" give {"":"", "a":"a", "b":"b"}, because the added blank key sorts
	 * first. Remote-loading fields return an empty map without even the blank choice.
	 */
	private Map<String, String> createChoices(List<RegEntry> entries, RegEntryDef def) {
		Map<String, String> choices = new TreeMap<>(Comparator.naturalOrder());
		
		if (def.isUseRemoteLoading())
			return choices;

		for (RegEntry entry : entries) {
			String fieldValue = entry.getFieldValue(def.getName());
			// For multi-value fields, each non-blank id held in a MultiValueHolder becomes its own
			// choice. Values that do not parse into a holder add nothing.
			if (def instanceof MultiValueSupportRegEntryDef) {
				Object originalFieldValue = def.getOriginalFieldValue(fieldValue);
				if (originalFieldValue instanceof MultiValueHolder) {
					Collection<String> ids = ((MultiValueHolder)originalFieldValue).getIds();
					for (String idValue : ids) {
						if (StringUtils.isNotBlank(idValue))
							choices.put(idValue, idValue);
					}
				}
			} else {
				if (StringUtils.isNotBlank(fieldValue))
					choices.put(fieldValue, fieldValue);
			}
		}
		choices.put("", "");
		return choices;
	}

	/**
	 * Keeps the definition's own option order through the LinkedHashMap. Blank keys are always
	 * kept. Any other key is kept only if some entry's field value equals it exactly. For example,
	 * options {"":"-", "r":"Red", "g":"Green"} with entries holding only "r" give {"":"-",
	 * "r":"Red"}.
	 */
	public static Map<String, String> filterChoices(List<RegEntry> entries, RegEntryDef def) {
		Map<String, String> values = def.getValuesCopy();
		Map<String, String> choices = new LinkedHashMap<>();
		for (Map.Entry<String, String> keyAndEntry : values.entrySet()) {
			if (StringUtils.isBlank(keyAndEntry.getKey())) {
				choices.put(keyAndEntry.getKey(), keyAndEntry.getValue());
				continue;
			}
			for (RegEntry entry : entries) {
				if (keyAndEntry.getKey().equals(entry.getFieldValue(def.getName()))) {
					choices.put(keyAndEntry.getKey(), keyAndEntry.getValue());
					break;
				}
			}
		}
		return choices;
	}
	
	/**
	 * Looks for the view macro this filter drives on the action page and returns its identifying
	 * hash: the signature of its filterId when that is set, otherwise a hash of the macro body. It
	 * returns "" when no view matches.
	 */
	private String findAndCreateHashForViewMacro(
			long pageId, 
			String formName,
			String sourceType,
			String filterId, ConversionContext conversionContext,
			Map<String, UserMacroConfig> userMacroLibrary, UserServiceContext userServiceContext) throws XhtmlException {
		
		AbstractPage page = pageManager.getAbstractPage(pageId);
		List<MacroDefinition> macroDefinitions = InlineTableRenderingAction.findViewsMacroDefs(xhtmlUtils,
				sourceType, page, userMacroLibrary, userServiceContext, formName);
		
		// Exactly one view on the page is taken as the target, whatever its filterId or form name.
		if (macroDefinitions.size() == 1) {
			MacroDefinition mdf = macroDefinitions.iterator().next();
			String formNameInView = MacroUtils.getParameter(mdf, "formName");
			return MacroUtils.createMacroBodyHash(formNameInView, mdf.getParameters(), mdf.getName(), mdf.getBodyText(),
					xhtmlUtils, conversionContext, userMacroLibrary, userServiceContext);
		}
		
		//alternatively, match by name when present (support multiple items on one page)
		for (MacroDefinition mdf : macroDefinitions) {
			String formNameInView = MacroUtils.getParameter(mdf, "formName");
			String viewFilterId = MacroUtils.getParameter(mdf, "filterId");
			if (filterId != null && filterId.equals(viewFilterId) && StringUtils.isNotBlank(formName) && (
					formName.equals(formNameInView) || StringUtils.isBlank(formNameInView)))
				return StringUtils.isNotBlank(viewFilterId) ? MacroUtils.signature(viewFilterId) :
										  MacroUtils.createMacroBodyHash(formNameInView, mdf.getParameters(), mdf.getName(), mdf.getBodyText(),
													xhtmlUtils, conversionContext, userMacroLibrary, userServiceContext);
		}
		// Second pass: like the first, but a null filterId also matches, so a filter without an id
		// binds to the first view of the same form.
		for (MacroDefinition mdf : macroDefinitions) {
			String formNameInView = MacroUtils.getParameter(mdf, "formName");
			String viewFilterId = MacroUtils.getParameter(mdf, "filterId");
			if ((filterId == null || filterId.equals(viewFilterId)) && StringUtils.isNotBlank(formName) && (
					formName.equals(formNameInView) || StringUtils.isBlank(formNameInView)))
				return StringUtils.isNotBlank(viewFilterId) ? MacroUtils.signature(viewFilterId) :
										  MacroUtils.createMacroBodyHash(formNameInView, mdf.getParameters(), mdf.getName(), mdf.getBodyText(),
													xhtmlUtils, conversionContext, userMacroLibrary, userServiceContext);
		}
		return "";
	}

	@Override
	public Macro.BodyType getBodyType() {
        // Rich text body, so field macros and layout can be placed inside the filter.
        return Macro.BodyType.RICH_TEXT;
    }

    @Override
    public Macro.OutputType getOutputType() {
        // Rendered inline within the page flow.
        return Macro.OutputType.INLINE;
    }
}
