/*
 * Renders a viewer control, a button or a link, for one form entry. Most inputs come from the page
 * context params (form name, entry, storage page, labels, hashes); the macro's own parameters
 * supply the caption, field, restrictions, filter and mode. The String execute path goes through
 * StreamableMacroAdapter into executeToStream, which fills a Velocity context and renders the
 * viewer template. Output is empty when restrictions apply, when the hideIfMatches filter hides
 * the entry, or when no entry is in the context. Any exception in that flow becomes rendered error
 * output through renderError. validateCircularReferences is static and takes the macro name and
 * label to search for as arguments.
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
import com.atlassian.confluence.macro.StreamableMacro;
import com.atlassian.confluence.macro.StreamableMacroAdapter;
import com.atlassian.confluence.renderer.UserMacroConfig;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.calnetor.confluence.plugins.confiforms.action.BaseAction;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.ConfiFormFieldRules;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.FieldProperty;
import com.calnetor.confluence.plugins.confiforms.service.ResultCacheableStorageManager;
import com.calnetor.confluence.plugins.confiforms.service.ValueFinder;
import com.calnetor.confluence.plugins.confiforms.util.ConfiFormDimensions;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.PerformanceTrackingVelocityRenderer;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

@SuppressWarnings("unchecked")
public class ConfiFormEntryViewerMacro extends AbstractConfiFormMacro implements StreamableMacro {

	/**
	 * Passed to createMacroBodyHash, so the body hash depends on this macro name.
	 */
	public static final String MACRO_NAME = "confiform-entry-viewer";
	
	/**
	 * Built from the package of ConfiFormMacro with dots replaced by slashes, giving
	 * "com/calnetor/confluence/plugins/confiforms/templates/confiform-entry-viewer.vm".
	 */
	static final String TEMPLATE_NAME_VIEWER = ConfiFormMacro.class.getPackage().getName().replaceAll("\\.", "/") + "/templates/confiform-entry-viewer.vm";

	@Override
	@RequiresFormat(Format.Storage)
	public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext) throws MacroExecutionException {
		// The adapter streams the result of executeToStream into a String, so both entry points
		// share one implementation.
		return StreamableMacroAdapter.executeFromStream(this, parameters, body, conversionContext);
	}

	@Override
	@RequiresFormat(Format.Storage)
	public Streamable executeToStream(Map<String, String> params, Streamable macroBody, ConversionContext conversionContext) throws MacroExecutionException {
		// The body is read into a String once, because it is used both for hashing and for custom
		// layout rendering.
		String body = Streamables.writeToString(macroBody);
		Map<String, Object> context = GeneralUtils.createDefaultVelocityContext();
		Map<Object,Object> pageParams = conversionContext.getPageContext().getParams();

		String formName = (String) pageParams.get("formName");
		Long storagePageId = getStoragePageId(pageParams);
		// If the page context holds a numeric storagePageId, the form page is built from that
		// page. Otherwise it is resolved from the macro parameters.
		ConfiFormsPage confiFormsPage = storagePageId == null ? getConfiFormsPage(params, conversionContext) : ConfiFormsPage.create(pageManager.getAbstractPage(storagePageId), conversionContext.getEntity(), formName); 
		// Created before the try block so that the catch block can pass it to renderError.
		UserServiceContext userServiceContext = createUserServiceContext(confiFormsPage);
		try {
			ConfiFormDimensions dimensions = MacroUtils.findFormDimensions(params);
			
			context.put("css", getParam(params, "css", ""));
			
			//Add "Load Init" script to the context
			String afterLoadInitScript = params.get("afterLoadInit");
			// The script reaches the template only when the admin setting allows JavaScript.
			// Otherwise it is dropped and a warning is kept in the session for display.
			if (StringUtils.isNotBlank(afterLoadInitScript)) {
				if (confiFormsSettingsManager.isJavaScriptEnabled()) {
					context.put("afterLoadInitHtml", afterLoadInitScript);
				} else if (StringUtils.isNotBlank(afterLoadInitScript)) {
					BaseAction.storeActionWarningsInSession(Arrays.asList("Executing JavaScript scripts through ConfiForms is disabled by administrators in your Confluence instance"));
				}
			}

			// This hash identifies the form in the auto-align script and in the template.
			String formNameHash = MacroUtils.hash(formName);
			//add autoAlign script if autoAlign param set
			boolean autoAlign = Boolean.parseBoolean(params.get("autoAlign"));
			if (autoAlign) {
				context.put("autoAlignHtml", MacroUtils.getAutoAligningScript(formNameHash));
			
			}
			// This entry is overwritten further down by the raw storagePageId page parameter, so
			// the template receives that value.
			context.put("storagePageId", confiFormsPage.getOriginalCEO().getId());
			context.put("registrationFormName", formName);
			context.put("formNameHash", formNameHash);
			// Signs the form name joined to the storage page id with an underscore, for example
			// "Orders_12345".
			context.put("formNameSig", MacroUtils.signature(formName + "_" + pageParams.get("storagePageId")));
			context.put("admin", pageParams.get("admin"));
			context.put("storagePageId", pageParams.get("storagePageId"));
			// When the page context has no actionPageId, the id comes from the conversion context.
			context.put("actionPageId", pageParams.get("actionPageId") != null ? pageParams.get("actionPageId") : Long.valueOf(getActionPageId(conversionContext)));
			context.put("saveButtonLabel", pageParams.get("saveButtonLabel"));
			context.put("closeButtonLabel", pageParams.get("closeButtonLabel"));
			context.put("printButtonLabel", pageParams.get("printButtonLabel"));
			context.put("printEnabled", pageParams.get("printEnabled"));
			context.put("printEditable", pageParams.get("printEditable"));
			context.put("disableAutocomplete", pageParams.get("disableAutocomplete"));
			context.put("hash", pageParams.get("hash"));

			
			Map<String, UserMacroConfig> userMacroLibraryMacros = userServiceContext.getUserMacroLibraryMacros();
			String bodyHash = MacroUtils.createMacroBodyHash(formName, params, MACRO_NAME, body, xhtmlUtils, conversionContext, userMacroLibraryMacros, userServiceContext); 
			context.put("bodyHash", bodyHash);
			context.put("username", AuthenticatedUserThreadLocal.getUsername());

			// A paramsHash from the page context takes priority. When it is blank, the signature
			// of this macro's own parameters is used. Either value also forms the message scope.
			String paramsHash = pageParams.get("paramsHash") == null ? null : pageParams.get("paramsHash").toString();
			if (StringUtils.isBlank(paramsHash))
				paramsHash = MacroUtils.signature(params);
			context.put("paramsHash", paramsHash);

			context.put("confiFormsMessageScope", BaseAction.createScope(formName, paramsHash));
			
			setMacroIdToContext(conversionContext, context);

			// The entry may be null here. Later steps check for that, and the method returns empty
			// before the template is rendered if it is still null.
			final RegEntry entry = (RegEntry) pageParams.get("entry");
			context.put("entry", entry);
			
			List<RegEntryDef> fieldDefs = MacroUtils.findFieldDefs(conversionContext, formName, confiFormsPage.getBody(), userServiceContext, false);
			
			// The default caption is "Show". Entry references in the label are substituted with
			// values from the current entry.
			String buttonLabel = getParam(params, "buttonLabel", "Show");
			if (entry != null && ValueFinder.hasEntryRef(buttonLabel)) {
				buttonLabel = ValueFinder.applyContextDataVars(buttonLabel, entry, AuthenticatedUserThreadLocal.get(), fieldDefs, false, true, userServiceContext);
			}

			String fieldName = getParam(params, "fieldName", "");

			//field value takes precedence over label
			if (entry != null && StringUtils.isNotBlank(fieldName)) {
				String fieldValue = "";
			
				if (ValueFinder.hasEntryRef(fieldName)) {
					fieldValue = ValueFinder.applyContextDataVars(fieldName, entry, AuthenticatedUserThreadLocal.get(), fieldDefs, false, true, userServiceContext);
				} else {
					fieldValue = ValueFinder.lookupFieldValue(entry, fieldName, RegEntryDef.findDefinition(fieldDefs, FieldProperty.create(fieldName).getRootName()), fieldDefs, userServiceContext, true, true);
				}
				if (StringUtils.isNotBlank(fieldValue)) {
					buttonLabel = fieldValue;
				}
			}
			context.put("caption", buttonLabel);
			
			//Apply "Restrictions"
			String restrictions = params.get("restrictions");
			// Entry references in the restrictions are expanded first, then the result is checked
			// for the current user. A restricted user gets empty output.
			if (StringUtils.isNotBlank(restrictions)) {
				restrictions = ValueFinder.applyContextDataVars(restrictions, entry, AuthenticatedUserThreadLocal.get(), fieldDefs, false, true, userServiceContext);
				if (MacroUtils.isRestricted(restrictions, userAccessor, AuthenticatedUserThreadLocal.getUsername())) 
					return Streamables.empty();
			}
			
			//Apply "hideIfMatches" attribute
			String hideIfMatchesFilter = params.get("hideIfMatches");
			// Filters a one-element list holding the entry. If the entry matches, the list is
			// non-empty and the control is hidden. With reverse=true the outcome flips, so the
			// control is hidden when the entry does not match.
			if (StringUtils.isNotBlank(hideIfMatchesFilter) && entry != null) {
				boolean empty = applyFilter(new ArrayList(Collections.nCopies(1, entry)), hideIfMatchesFilter, fieldDefs, Long.valueOf(getPageIdFromContext(conversionContext)), false, userServiceContext).isEmpty();
				boolean reverse = Boolean.parseBoolean(params.get("reverse"));
				if (reverse) empty = !empty;

				if (!empty) return Streamables.empty();
			}
		
			context.put("isLink", "Link".equals(params.get("type")));
			boolean isEmbedded = false;
			context.put("isEmbedded", isEmbedded);
			// Read-only unless the mode is exactly "Editable"; the comparison is case-sensitive.
			boolean readonly = !"Editable".equals(params.get("mode"));
			context.put("isReadOnly", readonly);
			context.put("regControlLayout", Boolean.parseBoolean(getParam(params, "regControlLayout", Boolean.FALSE.toString())));
			context.put("hash", pageParams.get("hash"));
			context.put("sourceType", pageParams.get("sourceType") == null ? "list" : pageParams.get("sourceType"));
			boolean isAdmin = isWithSuperRights(confiFormsPage.getOriginalCEO(), formName, userServiceContext);

			//allow "admins" and the entry owner only in "Editable" mode
			if (!readonly && !isAdmin) {
				boolean ownEntry = true;
				if (entry != null) {
					ownEntry = (new ResultCacheableStorageManager(userServiceContext)).isOwnEntry(confiFormsPage.getOriginalCEO(), formName, entry, AuthenticatedUserThreadLocal.getUsername());
				}
				if (!ownEntry) {
					context.put("isReadOnly", true);
					readonly = true;
				}
			}

			// With throwIfAlone set, the exception is thrown inside the try block. The catch block
			// therefore renders it through renderError; it does not propagate.
			if (entry == null) {
				if (pageParams.get("throwIfAlone") != null && Boolean.parseBoolean(pageParams.get("throwIfAlone").toString()))
					throw new MacroExecutionException(BaseAction.getTextStatic("com.calnetor.confluence.plugins.confiforms.field.standalone") + "_STANDALONE_FIELD_ERROR_");
				return Streamables.empty(); //if Form Entry could not be identified - omit
			}
			
			// Uses the context flag rather than the macro mode, so a non-owner who was forced to
			// read-only is laid out in VIEW mode.
			BaseAction.FormMode formMode = context.get("isReadOnly") != null && Boolean.parseBoolean(context.get("isReadOnly").toString()) ? BaseAction.FormMode.VIEW : BaseAction.FormMode.EDIT;
			// Precedence for dimensions: the page context value, then dimensions set on the macro,
			// then dimensions computed from the entry and field definitions.
			Object formDimensions = pageParams.get("formDimensions");
			if (formDimensions == null)
				context.put("formDimensions", dimensions.isSet() ?
				dimensions : calculateFormDimensions(entry, fieldDefs, null, isAdmin, formMode, userServiceContext)); 
			else
				context.put("formDimensions", formDimensions);
			
	    	if (isEmbedded) {
				List<ConfiFormFieldRules> rules = MacroUtils.findFieldRules(conversionContext, formName, confiFormsPage.getBody(), xhtmlUtils, true, fieldDefs, false, userMacroLibraryMacros, userServiceContext);
				boolean hasShowHideAndFilterRules = !rules.isEmpty() && (MacroUtils.hasShowHideAndFilterRules(rules) || MacroUtils.hasShowHideAndFilterRules(MacroUtils.findFieldRules(conversionContext, formName, confiFormsPage.getBody(), xhtmlUtils, false, fieldDefs, false, userMacroLibraryMacros, userServiceContext)));
				
				if (!MacroUtils.isBlankBody(body)) {
					if (MacroUtils.hasConfiFormFields(conversionContext, body, xhtmlUtils, userMacroLibraryMacros, userServiceContext)) {
						context.put("formDimensions", dimensions.isSet() ? dimensions :
						calculateFormDimensionsForCustomLayout(entry, fieldDefs, null, body, conversionContext, userServiceContext, formMode));
						
						String renderedFormBody = ConfiFormEntryRegisterMacro.renderFormBody(xhtmlUtils, entry, confiFormsPage.getOriginalCEO(), body, fieldDefs, !readonly, false, paramsHash, userServiceContext, conversionContext, userMacroLibraryMacros, false);
			
						ConfiFormEntryRegisterMacro.processCustomLayout(conversionContext, context, formName, confiFormsPage, paramsHash, entry, renderedFormBody, "", hasShowHideAndFilterRules, MacroUtils.retainOnlyFormInitRules(rules), false, autoAlign, params.get("redirectUrl"));
						
					}
				}

				boolean regControlLayout = Boolean.parseBoolean(params.get("regControlLayout"));
				if (regControlLayout) {
					String registrationControlBody = MacroUtils.findRegistrationControlBody(conversionContext, formName, confiFormsPage.getOriginalCEO().getBodyAsString(), xhtmlUtils, userMacroLibraryMacros, userServiceContext);
					if (StringUtils.isNotBlank(registrationControlBody) &&
							MacroUtils.hasConfiFormFields(conversionContext, registrationControlBody, xhtmlUtils, userMacroLibraryMacros, userServiceContext)) {
						
						validateCircularReferences(conversionContext, registrationControlBody, formName, xhtmlUtils, userMacroLibraryMacros, userServiceContext, "confiform-entry-viewer" , "ConfiForms EntryViewer"); 
						
						context.put("formDimensions", dimensions.isSet() ? dimensions :
							calculateFormDimensionsForCustomLayout(entry, fieldDefs, null, registrationControlBody, conversionContext, userServiceContext, formMode));

						String renderedFormBody = ConfiFormEntryRegisterMacro.renderFormBody(xhtmlUtils, entry, confiFormsPage.getOriginalCEO(), registrationControlBody, fieldDefs, !readonly, false, paramsHash, userServiceContext, conversionContext, userMacroLibraryMacros, false);
			
						ConfiFormEntryRegisterMacro.processCustomLayout(conversionContext, context, formName, confiFormsPage, paramsHash, entry, renderedFormBody, "", hasShowHideAndFilterRules, MacroUtils.retainOnlyFormInitRules(rules), false, autoAlign, params.get("redirectUrl"));
					}
				}

				context.put("fieldDefs", fieldDefs);
			}
			
			// Reached only with a non-null entry that passed the restrictions and the filter.
			return PerformanceTrackingVelocityRenderer.renderTemplate(TEMPLATE_NAME_VIEWER, context);
		} catch (Exception e) {
			// Every failure in the try block, including MacroExecutionException, is returned as
			// rendered error output instead of being thrown.
			return renderError(context, e, userServiceContext);
        }
	}
	
	//view macro types whose bodies are checked for circular references
	private static final Set<String> viewsToProcess = new LinkedHashSet<String>(Arrays.asList(
			"confiform-card",
			"confiform-tablegrid",
			"confiform-list",
			"confiform-calendar",
			"confiform-cleanview",
			"confiform-matrix",
			"confiform-table-merger",
			"confiform-table"
			));
	
	/**
	 * Scans the body for view macros of the listed types that are bound to the same formName.
	 * Inside each one it looks for findMacroName macros with regControlLayout=true. Such a macro
	 * would render the registration control layout, which contains the view again, so an exception
	 * is thrown. A blank formName skips every definition, and nothing is thrown.
	 */
	public static void validateCircularReferences(ConversionContext conversionContext,
			String body,
			String formName, XhtmlContent xhtmlUtils, Map<String, UserMacroConfig> userMacroLibraryMacros, UserServiceContext userServiceContext, String findMacroName, String macroLabel) throws XhtmlException, MacroExecutionException {
		List<MacroDefinition> allMacroDefinitions = MacroUtils.findMacroDefinitions(body, xhtmlUtils, conversionContext, new String[] {"confiform-ifttt"}, userMacroLibraryMacros, userServiceContext);
		
		for (MacroDefinition definition : allMacroDefinitions) {
			if (!viewsToProcess.contains(definition.getName()) || StringUtils.isBlank(formName) || !formName.equals(definition.getParameter("formName"))) 
				continue;
			List<MacroDefinition> viewers = MacroUtils.findMacroDefinitions(findMacroName, definition.getBodyText(), xhtmlUtils, conversionContext, userMacroLibraryMacros, userServiceContext);
			
			for (MacroDefinition viewerMacro : viewers) {
				if (Boolean.parseBoolean(viewerMacro.getParameter("regControlLayout"))) {
					throw new MacroExecutionException("You cannot have a " + macroLabel + " macro nested in ConfiForms (FormView) Registrations Control macro with an enabled option to use it's layout. "
							+ "This causes an infinite loop (circular reference) and the layout cannot be rendered correctly");
				}
			}
		}
	}

	/**
	 * Returns null when the parameter is missing (the resulting exception is swallowed) or not
	 * numeric. For example, "12345" gives 12345L and "abc" gives null.
	 */
	public Long getStoragePageId(Map<Object, Object> pageParams) {
		Long storagePageId = null;
		try {
			storagePageId = Long.parseLong(pageParams.get("storagePageId").toString());
		} catch (Exception e) {
			//missing or non-numeric storage page id
		}
		return storagePageId;
	}
	
	@Override
	public Macro.BodyType getBodyType(){
		// Declares a rich-text body, which executeToStream reads as a String.
		return Macro.BodyType.RICH_TEXT;
	}
	
	@Override
	public Macro.OutputType getOutputType(){
		// Block output, so the control is rendered as its own block rather than inline in text.
		return Macro.OutputType.BLOCK;
	}
}
