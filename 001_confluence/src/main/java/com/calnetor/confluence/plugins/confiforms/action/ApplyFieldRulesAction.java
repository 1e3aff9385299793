/*
 * Evaluates a form's field rules against the current entry and answers with a JSON string of
 * client-side actions, such as showing or hiding fields and containers, setting values, labels or
 * CSS, swapping in read-only markup, narrowing choice lists, or running a script. execute reads
 * field definitions and rules from the storage page body, drops the validation-type rules, and
 * keeps those that match the triggering field in fld. It tests each rule's condition against the
 * inherited regEntry and turns each matching rule into ActionRule objects. Value-setting rules go
 * through prepareActionRules and addSetAction, which merge actions that target the same field. A
 * final pass drops reverse show/hide actions that a non-reverse opposite action overrides, and the
 * ordered set is serialized into readyHtml. The inherited fieldDefs list and regEntry are shared
 * by every instance helper, and applyFilter is static so it can run on arguments passed in.
 */
package com.calnetor.confluence.plugins.confiforms.action;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.UserMacroConfig;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.user.EntityException;
import com.atlassian.user.User;
import com.atlassian.user.search.SearchResult;
import com.atlassian.user.search.page.Pager;
import com.atlassian.user.search.query.UserNameTermQuery;
import com.atlassian.xwork.ParameterSafe;
import com.calnetor.confluence.plugins.confiforms.ConfiFormMacro;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.integrations.experimental.JiraServiceHelper;
import com.calnetor.confluence.plugins.confiforms.model.MultiValueHolder;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.RegEntryValueReference;
import com.calnetor.confluence.plugins.confiforms.model.UserFromEntry;
import com.calnetor.confluence.plugins.confiforms.model.WorkingCopyRegEntry;
import com.calnetor.confluence.plugins.confiforms.model.WsBackedRegEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.AttachmentsPickerRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.CheckboxGroupRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.CommentRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.ConfiFormFieldRules;
import com.calnetor.confluence.plugins.confiforms.model.types.CurrencyRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.DateRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.DateTimeIntervalRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.DynamicMultiLabelRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.FileRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.InsightObjectSelectorRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.JiraIssueRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.JiraSelectFieldDef;
import com.calnetor.confluence.plugins.confiforms.model.types.MultiInsightObjectRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.MultiSelectRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.MultiUserSelectRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.MultiValueSupportRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.PageRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.RadioGroupRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.Select2RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.SelectRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.SimpleDateRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.SmartClassifierDefType;
import com.calnetor.confluence.plugins.confiforms.model.types.UserRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.WysiwygRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.FieldProperty;
import com.calnetor.confluence.plugins.confiforms.service.ResultCacheableStorageManager;
import com.calnetor.confluence.plugins.confiforms.service.StorageManager;
import com.calnetor.confluence.plugins.confiforms.service.ValueFinder;
import com.calnetor.confluence.plugins.confiforms.service.cache.ConfiFormsRegEntriesCacheManager;
import com.calnetor.confluence.plugins.confiforms.service.db.DBResultRow;
import com.calnetor.confluence.plugins.confiforms.service.db.JSONResult;
import com.calnetor.confluence.plugins.confiforms.util.AppActionContext;
import com.calnetor.confluence.plugins.confiforms.util.ConfiFormFieldValuesFormatter;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.DateTimeInterval;
import com.calnetor.confluence.plugins.confiforms.util.Expression;
import com.calnetor.confluence.plugins.confiforms.util.FilterMatcher;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.InsightObject;
import com.calnetor.confluence.plugins.confiforms.util.JiraIssue;
import com.calnetor.confluence.plugins.confiforms.util.JsonStructure;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.Parameters;
import com.calnetor.confluence.plugins.confiforms.util.PerformanceTrackingVelocityRenderer;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * Runs the inherited ValidateAction pass but silences its session and field error hooks, so any
 * problem reaches the caller only through the "error" key of the JSON response.
 */
@UnrestrictedAccess
public class ApplyFieldRulesAction extends ValidateAction {
	/**
	 * Template paths are built from ConfiFormMacro's package with dots turned into slashes, so
	 * they resolve as classpath resources beside that class. For example, a package a.b.c gives
	 * "a/b/c/templates/fields-initializer.vm". This template renders the per-field initializer
	 * markup that is attached to read-only and filter actions.
	 */
	static final String TEMPLATE_FIELDS_INITIALIZER = ConfiFormMacro.class.getPackage().getName().replaceAll("\\.", "/") + "/templates/fields-initializer.vm";
	static final String TEMPLATE_MESSAGES = ConfiFormMacro.class.getPackage().getName().replaceAll("\\.", "/") + "/templates/em.vm";
	/**
	 * Renders the rules that belong to one field; prepareFieldRules appends its output to the
	 * initializer markup in an action's label.
	 */
	static final String TEMPLATE_FIELDS_RULES_INITIALIZER = ConfiFormMacro.class.getPackage().getName().replaceAll("\\.", "/") + "/templates/fields-rules-initializer.vm";

	/**
	 * Name of the field whose change triggered the request. It stays "" unless the request binds
	 * it, and a blank value means the whole form is being evaluated, which changes which rules are
	 * kept and how noPropagation is set.
	 */
	private String fld = "";

	/**
	 * Bound from the request parameter of the same name; the value is stored without any check.
	 */
	@ParameterSafe
	public void setFld(String fld) {
		this.fld = fld;
	}

	/**
	 * No-op override: errors raised by the inherited validation are not stored in the session for
	 * this request.
	 */
	@Override
	protected void addActionErrorToSession(String errorMessage, final String scope, final boolean xssSafe) { }

	/**
	 * No-op override: per-field validation errors are discarded, because this action only reports
	 * rule results.
	 */
	@Override
	void addErrorField(String name, String message, final boolean xssSafe) { }

	/**
	 * Always returns "success", even on failure; the caller reads the outcome from readyHtml,
	 * which holds either {"actions":[...]} or an "error" message together with the actions
	 * gathered before the failure.
	 */
	public String execute() throws Exception {
		// Logs every request parameter and the current user name on every call, before any
		// processing.
		ConfiLogger.log("Executing 'applyrules.action' with params: " + GeneralUtils.dumpParameters(GeneralUtils.getRequest()) + " by user = "+AuthenticatedUserThreadLocal.getUsername());
		final long started = System.currentTimeMillis();
		// The LinkedHashSet keeps rule order for the client and uses ActionRule.equals/hashCode to
		// drop exact duplicates, for example when two rules produce the same show action for the
		// same field.
		final Set<ActionRule> actions = new LinkedHashSet<>();
		// Holds the rule currently being processed, so the catch block can name the rule that
		// failed in the error message.
		ConfiFormFieldRules currentRule = null;

		try {
			// setNoLock is called before the inherited execute. regEntry is never assigned in this
			// class and is read after this call as inherited state; it may be null, and several
			// branches below check for that.
			super.setNoLock();
			super.execute();

			//input from client side
			String storagePageId = getParameterValue("storagePageId");
			// Both identifiers come from request parameters; when the storage page cannot be
			// found, no rules run and the response carries an empty actions list.
			String formName = getParameterValue("registrationFormName");

			AbstractPage storagePage = getContentPage(storagePageId);
			if(storagePage != null) {
				// The conversion context and the body are taken from the storage page, not the
				// action page, so definitions and rules are always read from the page that stores
				// the form.
				ConversionContext conversionContext = new DefaultConversionContext(storagePage.toPageContext());
				// Binds the storage page, the current page and the form name into one context.
				// Nearly every lookup, variable substitution and storage call below receives it.
				final UserServiceContext userServiceContext = createUserServiceContext(ConfiFormsPage.create(storagePage, getPage(), formName));
				String body = conversionContext.getPageContext().getEntity().getBodyAsString();
				// Definitions are parsed from the body only when the inherited pass left fieldDefs
				// null, so an already-populated list is reused as is.
				if(fieldDefs == null)
					fieldDefs = MacroUtils.findFieldDefs(conversionContext, formName, body, userServiceContext, false);

				List<ConfiFormFieldRules> fieldRules = MacroUtils.findFieldRules(conversionContext, formName, body, xhtmlUtils, false, fieldDefs, true, userServiceContext.getUserMacroLibraryMacros(), userServiceContext);
				ConfiLogger.log("Found "+fieldRules.size()+" field rules in the configuration");
				// Applies the current user's field restrictions to the shared fieldDefs list in
				// place, before any rule reads a definition from it.
				MacroUtils.applyRestrictionsOnFields(fieldDefs, userAccessor, AuthenticatedUserThreadLocal.getUsername());
				// Drops every validating rule (on delete, on value, on dataset and on uniqueness);
				// only rules that yield client-side actions stay in the list.
				fieldRules.removeIf(fieldRule -> fieldRule.isValidateOnDelete() || fieldRule.isValidationRule() || fieldRule.isValidationRuleDataset() || fieldRule.isValidationUniquenessRule());
				// Narrows the list to rules tied to the triggering field in fld; the logged count
				// afterwards shows how many survived.
				ConfiFormFieldRules.filterByField(fieldRules, fld);
				ConfiLogger.log("Filtered by field '" + GeneralUtils.unnullify(fld) + "', about to process "+fieldRules.size()+" field rules");
				// With no triggering field, as in a whole-form evaluation, rules marked to run
				// only on user action are also removed.
				if(StringUtils.isBlank(fld))
					ConfiFormFieldRules.removeUserActionOnly(fieldRules);
				ConfiLogger.log("Number of rules to process "+fieldRules.size());
				// Each rule is timed on its own; every ActionRule it yields records in processedIn
				// the milliseconds spent on that rule so far.
				for (ConfiFormFieldRules r : fieldRules) {
					long startProcessingRule = System.currentTimeMillis();
					//check that the action is not restricted by settings
					if(!confiFormsSettingsManager.isRestrictedFieldRule(r.getAction())) {
						// A blank condition always matches. Otherwise there must be a current
						// entry, and the condition, prepared by prepareFilter and then given its
						// context variables by applyContextDataVars, must match it through
						// FilterMatcher with parallel filtering switched off. With no entry, any
						// non-blank condition fails.
						boolean meetsCondition = StringUtils.isBlank(r.getCondition()) || (regEntry != null && (new FilterMatcher(fieldDefs, userServiceContext)).withDisabledParallelFiltering().matches(regEntry, ValueFinder.applyContextDataVars(GeneralUtils.prepareFilter(r.getCondition(), fieldDefs, getPage().getId(), userServiceContext, regEntry), regEntry, AuthenticatedUserThreadLocal.get(), fieldDefs, false, false, userServiceContext)));
						boolean reverseAction = false;
						// For show/hide field and container rules that have a reverse rule and
						// whose condition failed, tryReverseAction is called on the rule and the
						// rule is then handled as matching. reverseAction marks the resulting
						// actions so the final pass can remove them when a non-reverse opposite
						// action exists.
						if ((r.isShowField() || r.isHideField() || r.isShowContainer() || r.isHideContainer()) && r.isWithReverseRule() && !meetsCondition) {
							r.tryReverseAction(r.getAction());
							meetsCondition = true;
							reverseAction = true;
						}
						if (meetsCondition) {
							ConfiLogger.log("Processing rule "+r);
							currentRule = r;
							// Show/hide field rules yield one action per comma-separated field
							// name and, when a value is given, one per comma-separated value. For
							// example, field names "a, b" and value "x,y" give four actions: a/x,
							// a/y, b/x and b/y. Field names are trimmed here but values are not.
							if (r.isShowField() || r.isHideField()) {
								if (r.getFieldName() != null) {
									final String[] fieldNames = r.getFieldName().split(",");
									for (String fieldName : fieldNames) {
										String value = r.getValue();
										// With a blank value a single action per field is made;
										// addValue ignores null, so a null value leaves the action
										// without values.
										if (StringUtils.isBlank(value)) {
											ActionRule action = new ActionRule();
											action.setRuleCondition(r.getCondition());
											action.setAction(r.getAction());
											action.addValue(r.getValue());
											action.setFieldName(fieldName.trim());
											action.setOnUserActionOnly(r.isOnUserActionOnly());
											action.setIsReverseAction(reverseAction);
											// value2 is passed along as the container on
											// field-level show/hide actions too.
											action.setContainer(r.getValue2());
											// The elapsed time is taken when each action is built,
											// so later actions of the same rule record a larger
											// processedIn.
											action.setProcessedIn(System.currentTimeMillis()-startProcessingRule);
											actions.add(action);
										} else {
											final String[] values = value.split(",");
											for (String v : values) {
												ActionRule action = new ActionRule();
												action.setRuleCondition(r.getCondition());
												action.setAction(r.getAction());
												action.addValue(v);
												action.setFieldName(fieldName.trim());
												action.setOnUserActionOnly(r.isOnUserActionOnly());
												action.setIsReverseAction(reverseAction);
												action.setContainer(r.getValue2());
												action.setProcessedIn(System.currentTimeMillis()-startProcessingRule);
												actions.add(action);
											}
										}
									}
								}
							} else if (r.isShowContainer() || r.isHideContainer()) {
								// Container rules act only when value2 names the container; when
								// it is null the rule adds nothing.
								if (r.getValue2() != null) {
									ActionRule action = new ActionRule();
									action.setRuleCondition(r.getCondition());
									action.setAction(r.getAction());
									action.setContainer(r.getValue2());
									action.setOnUserActionOnly(r.isOnUserActionOnly());
									action.setIsReverseAction(reverseAction);
									action.setProcessedIn(System.currentTimeMillis()-startProcessingRule);
									actions.add(action);
								}
							} else if (r.isSetFieldReadOnly()) {
									// Read-only rules replace each listed field with rendered
									// markup. Fields that findDefinition cannot resolve, to either
									// a form field or a system field, are skipped.
									if (r.getFieldName() != null) {
										final String[] fieldNames = r.getFieldName().split(",");
										for (String fieldName : fieldNames) {
											final RegEntryDef def = findDefinition(fieldName, userServiceContext);
											if (def != null) {
												ActionRule action = new ActionRule();
												action.setRuleCondition(r.getCondition());
												action.setAction(r.getAction());
												// With a reverse rule the action carries editable
												// markup from toHtml for the current value.
												// Otherwise it carries read-only markup wrapped in a
												// span whose id is "i_holdingrow_" plus the field's
												// root name and whose style comes from the field's
												// CSS. With no entry, the empty string is rendered.
												if (r.isWithReverseRule()) {
													action.addValue(def.toHtml(regEntry == null ? "" : regEntry.getFieldValue(def.getName())));
												} else {
													// File definitions are switched to simple download
													// before read-only rendering. This changes the
													// shared definition object for the rest of the
													// request.
													if (def instanceof FileRegEntryDef)
														((FileRegEntryDef) def).setSimpleDownloadOnView(true);
													action.addValue("<span id=\"i_holdingrow_"+FieldProperty.create(fieldName).getRootName()+"\" "+RegEntryDef.prepareCssAsStyle(def.getCss())+" >" +def.toReadOnlyHtml((regEntry == null ? "" : regEntry.getFieldValue(def.getName())), def.getCss())+"</span>");
												}
												// The initializer template is rendered for this
												// single definition, with ownership initialization
												// turned off. Page ids are put in the context only
												// when the context holds a forms page.
												Map<String, Object> context = GeneralUtils.createDefaultVelocityContext();
												context.put("fieldDefs", Collections.nCopies(1, def));
												context.put("registrationFormName", formName);
												context.put("initOwnedBy", false);
												if (userServiceContext.getConfiFormsPage() != null) {
													context.put("actionPageId", getPageId());
													context.put("storagePageId", userServiceContext.getConfiFormsPage().getStoragePageId());
												}
												context.put("fsm", new ConfiFormFieldValuesFormatter(formatSettingsManager, getLocaleManagerLocal()));
												// The label carries the trimmed initializer markup
												// followed by the rendered rules of this field. Both
												// are rebuilt for every field, which needs a second
												// findFieldRules pass for each one.
												action.setLabel(PerformanceTrackingVelocityRenderer.getRenderedTemplate(TEMPLATE_FIELDS_INITIALIZER, context).trim() + prepareFieldRules(def, conversionContext, formName, body, userServiceContext.getUserMacroLibraryMacros(), userServiceContext));
												action.setFieldName(fieldName.trim());
												action.setOnUserActionOnly(r.isOnUserActionOnly());
												action.setProcessedIn(System.currentTimeMillis()-startProcessingRule);
												actions.add(action);
											}
										}
									}
							} else if (r.isApplyFilterBasedOnCriteria()) {
								// "Apply filter based on criteria" rules: value is the filter,
								// value2 is "form:page" for the reference form, and value3 is the
								// field to compare. When value3 is blank the options are not
								// narrowed and the field is only re-rendered.
								if (StringUtils.isNotBlank(r.getFieldName().trim())) {
									final String[] fieldNames = r.getFieldName().split(",");
									String filter = r.getValue() == null ? "" : r.getValue();
									for (String fieldName : fieldNames) {
										RegEntryDef def = findDefinition(fieldName, userServiceContext);
										if (def != null) {
											ActionRule action = new ActionRule();
											action.setRuleCondition(r.getCondition());
											action.setAction(r.getAction());

											String fieldToCompare = r.getValue3();

											if(StringUtils.isNotBlank(fieldToCompare)) {
												// The reference form defaults to the current form on
												// the storage page. A bare "form" or "form:this" or
												// "form:@self" uses the storage page; "form:@parent"
												// uses the parent page when the storage page is a
												// Page and the storage page id otherwise; any other
												// suffix is taken as a page id. For example,
												// "orders:12345" gives form "orders" on page 12345.
												// A non-numeric id makes Long.parseLong throw, which
												// ends all processing through the outer catch.
												final String formAndPage = StringUtils.isBlank(r.getValue2()) ? formName+":"+storagePageId : r.getValue2();
												final String[] formNameAndPageId = formAndPage.split(":");
												String storagePageId2 = formNameAndPageId.length == 1 ? storagePageId : "this".equals(formNameAndPageId[1]) || "@self".equals(formNameAndPageId[1]) ? storagePageId : formNameAndPageId[1];
												if(formNameAndPageId.length > 1 && "@parent".equals(formNameAndPageId[1])) {
													storagePageId2 = storagePage instanceof Page ? ((Page)storagePage).getParent().getIdAsString() : String.valueOf(storagePage.getId());
												}
												final ResultCacheableStorageManager storageManager = new ResultCacheableStorageManager(userServiceContext);
												final AbstractPage refPage = pageManager.getAbstractPage(Long.parseLong(storagePageId2));
												if(refPage != null) {
													// The compared field is looked up by its root name
													// among the reference form's definitions and then
													// among system fields. If neither finds it, the
													// definition's options are left unchanged.
													List<RegEntryDef> refFormFieldDefs = new ArrayList<>(MacroUtils.findFieldDefs(conversionContext, formNameAndPageId[0], refPage.getBodyAsString(), userServiceContext));
													String fieldNameToCompare = ValueFinder.extractRoot(fieldToCompare);
													RegEntryDef regEntryDef = RegEntry.findRegEntryDef(fieldNameToCompare, refFormFieldDefs);
													if(regEntryDef == null) {
														regEntryDef = RegEntryDef.fromSystemDefinition(fieldNameToCompare, userServiceContext);
													}
													if(regEntryDef != null) {
														List<RegEntry> rowsToMatch = null;
														// Candidate rows start as every entry of the
														// reference form.
														rowsToMatch = storageManager.findAll(refPage, formNameAndPageId[0], true).getEntries();
														// The rule's noPropagation flag is read here as
														// "retain only unused rows": candidates whose
														// compared value already appears in the current
														// form's field are removed.
														boolean retainOnlyUnusedRows = r.isNoPropagation();
														if(retainOnlyUnusedRows) {
															List<RegEntry> rowsInCurrentForm = new ArrayList<>();
															// For a plain definition, the candidates become the
															// definition's own options turned into entries, and
															// the reference form's rows become the set of used
															// rows. For a smart definition, the candidates stay
															// the reference rows and the used rows are the
															// current form's entries on the storage page.
															if(!def.isSmartDef()) {
																rowsInCurrentForm.addAll(rowsToMatch);
																rowsToMatch = RegEntryDef.createAsEntriesUseIds(regEntryDef.getValuesCopy(), fieldName);
															} else {
																rowsInCurrentForm.addAll(storageManager.findAll(storagePage, formName, true).getEntries());
															}
															// In this mode the filter narrows the used rows, not
															// the candidates, so only matching rows count as
															// using a value.
															String preparedFilter = ValueFinder.applyContextDataVars(filter, regEntry, AuthenticatedUserThreadLocal.get(), fieldDefs, false, true, userServiceContext);
															rowsInCurrentForm = new FilterMatcher(refFormFieldDefs, userServiceContext).matches(rowsInCurrentForm, preparedFilter);
															// Removes each candidate whose compared value
															// existsIn the used rows for this field; the
															// iterator is needed because the list is changed
															// during the loop.
															Iterator<RegEntry> iterator = rowsToMatch.iterator();
															while (iterator.hasNext()) {
																RegEntry entry = iterator.next();
																String val = ValueFinder.lookupFieldValue(entry, fieldToCompare, regEntryDef, refFormFieldDefs, userServiceContext, ValueFinder.isFieldWithCollectionOperation(fieldToCompare), true);
																if (existsIn(userServiceContext, val, rowsInCurrentForm, fieldName))
																	iterator.remove();
															}
														} else {
															// Without the retain flag, a plain definition still
															// takes its own options as candidates, which are
															// filtered in the next step.
															if(!def.isSmartDef())
																rowsToMatch = RegEntryDef.createAsEntriesUseIds(regEntryDef.getValuesCopy(), fieldName);
														}
														String preparedFilter = ValueFinder.applyContextDataVars(filter, regEntry, AuthenticatedUserThreadLocal.get(), fieldDefs, false, true, userServiceContext);
														// The filter is applied to the candidates only when
														// the retain flag is off, because in the retain path
														// it has already narrowed the used rows.
														List<RegEntry> filteredEntries = retainOnlyUnusedRows ? rowsToMatch : new FilterMatcher(refFormFieldDefs, userServiceContext).matches(rowsToMatch, preparedFilter);
														Set<String> values = new HashSet<>();
														for(RegEntry entry : filteredEntries) {
															values.add(ValueFinder.lookupFieldValue(entry, fieldToCompare, regEntryDef, refFormFieldDefs, userServiceContext, ValueFinder.isFieldWithCollectionOperation(fieldToCompare), true));
														}
														// Keeps only the options whose key is among the
														// collected values and rebuilds them after a leading
														// empty option. For example, options {A:Alpha,
														// B:Beta} with values {B} become "" followed by
														// B:Beta. The shared definition is changed in place.
														final Map<String, String> valuesCopy = def.getValuesCopy();
														def.clearValues();
														valuesCopy.entrySet().removeIf(valueEntry -> !values.contains(valueEntry.getKey()));
														def.addDefaultValue("", "");
														for(Map.Entry<String, String> entry : valuesCopy.entrySet()){
															def.addDefaultValue(entry.getKey(), entry.getValue());
														}
													}
												} else {
													ConfiLogger.log("'Apply filter based on criteria' rule has failed - page by id = '"+storagePageId2+"' was not found... Skipped rule: "+r.toLog());
												}
											}

											// The editable markup and initializer are produced
											// even when no narrowing took place, so the client
											// always receives a freshly rendered field.
											action.addValue(def.toHtml((regEntry == null ? "" : regEntry.getFieldValue(def.getName()))));
											Map<String, Object> context = GeneralUtils.createDefaultVelocityContext();
											context.put("fieldDefs", Collections.nCopies(1, def));
											context.put("registrationFormName", formName);
											context.put("initOwnedBy", false);
											if (userServiceContext.getConfiFormsPage() != null) {
												context.put("actionPageId", getPageId());
												context.put("storagePageId", userServiceContext.getConfiFormsPage().getStoragePageId());
											}
											context.put("fsm", new ConfiFormFieldValuesFormatter(formatSettingsManager, getLocaleManagerLocal()));
											action.setLabel(PerformanceTrackingVelocityRenderer.getRenderedTemplate(TEMPLATE_FIELDS_INITIALIZER, context).trim()
													+ prepareFieldRules(def, conversionContext, formName, body, userServiceContext.getUserMacroLibraryMacros(), userServiceContext));
											action.setFieldName(fieldName.trim());
											action.setOnUserActionOnly(r.isOnUserActionOnly());
											action.setProcessedIn(System.currentTimeMillis()-startProcessingRule);
											actions.add(action);
										}
									}
								}
							} else if (r.isApplyFilterOnField()) {
								// "Apply filter on field" rules narrow each listed field's options
								// through applyFilter, using value as the filter text; a null
								// value becomes "".
								if(StringUtils.isNotBlank(r.getFieldName()) && StringUtils.isNotBlank(r.getFieldName().trim())) {
									final String[] fieldNames = r.getFieldName().split(",");
									String filter = r.getValue() == null ? "" : r.getValue();
									for(String fieldName : fieldNames) {
										RegEntryDef def = findDefinition(fieldName, userServiceContext);
										if (def != null) {
											ActionRule action = new ActionRule();
											action.setRuleCondition(r.getCondition());
											action.setAction(r.getAction());
											// A fresh conversion context is built for each field.
											// applyFilter changes the definition in place and
											// returns it, so the markup below shows the narrowed
											// options.
											def = applyFilter(def, userServiceContext, filter, fieldName, new DefaultConversionContext(storagePage.toPageContext()), pageManager, confiFormsRegEntriesCacheManager, regEntry, fieldDefs);
											action.addValue(def.toHtml((regEntry == null ? "" : regEntry.getFieldValue(def.getName()))));
											Map<String, Object> context = GeneralUtils.createDefaultVelocityContext();
											context.put("fieldDefs", Collections.nCopies(1, def));
											context.put("registrationFormName", formName);
											context.put("initOwnedBy", false);
											if (userServiceContext.getConfiFormsPage() != null) {
												context.put("actionPageId", getPageId());
												context.put("storagePageId", userServiceContext.getConfiFormsPage().getStoragePageId());
											}
											context.put("fsm", new ConfiFormFieldValuesFormatter(formatSettingsManager, getLocaleManagerLocal()));
											action.setLabel(PerformanceTrackingVelocityRenderer.getRenderedTemplate(TEMPLATE_FIELDS_INITIALIZER, context).trim() + prepareFieldRules(def, conversionContext, formName, body, userServiceContext.getUserMacroLibraryMacros(), userServiceContext));
											action.setFieldName(fieldName.trim());
											action.setOnUserActionOnly(r.isOnUserActionOnly());
											action.setProcessedIn(System.currentTimeMillis()-startProcessingRule);
											actions.add(action);
										}
									}
								}
							} else if (r.isRunCustomJavascript()) {
								// Custom script rules need a non-blank value. When scripting is
								// turned off in the settings, a fixed message call is sent in
								// place of the script. The action has no field, so it is keyed by
								// the empty field name.
								if (StringUtils.isNotBlank(r.getValue())) {
									ActionRule action = new ActionRule();
									action.setRuleCondition(r.getCondition());
									action.setAction(r.getAction());
									if(confiFormsSettingsManager.isJavaScriptEnabled()) {
										// Context variables in the script are replaced from the
										// current entry before it is sent.
										String preparedValue = ValueFinder.applyContextDataVars(r.getValue(), regEntry, AuthenticatedUserThreadLocal.get(), fieldDefs, false, true, userServiceContext);
										action.addValue(preparedValue);
									} else {
										action.addValue("showConfiFormsMessage('Executing JavaScript scripts through ConfiForms is disabled by administrators in your Confluence instance', true);");
									}
									action.setFieldName("");
									action.setOnUserActionOnly(r.isOnUserActionOnly());
									action.setProcessedIn(System.currentTimeMillis()-startProcessingRule);
									actions.add(action);
								}
							} else if(r.isApplyCSSOnField()) {
								// CSS rules send the same value text to every comma-separated
								// field; the field names are trimmed, the CSS is not.
								if(StringUtils.isNotBlank(r.getValue()) && r.getFieldName() != null) {
									final String[] fieldNames = r.getFieldName().split(",");
									for(String fieldName : fieldNames) {
										ActionRule action = new ActionRule();
										action.setRuleCondition(r.getCondition());
										action.setAction(r.getAction());
										action.addValue(r.getValue());
										action.setFieldName(fieldName.trim());
										action.setOnUserActionOnly(r.isOnUserActionOnly());
										action.setProcessedIn(System.currentTimeMillis()-startProcessingRule);
										actions.add(action);
									}
								}
							} else if (r.isSetFieldLabelRule()) {
								// The new label has its context variables applied, and
								// noPropagation is copied from the rule so the client can tell
								// whether to pass the change on.
								if (StringUtils.isNotBlank(r.getFieldName())) {
									ActionRule action = new ActionRule();
									action.setRuleCondition(r.getCondition());
									action.setAction(r.getAction());
									final String label = ValueFinder.applyContextDataVars(r.getValue(), regEntry, AuthenticatedUserThreadLocal.get(), fieldDefs, false, true, userServiceContext);
									action.addValue(label);
									action.setFieldName(r.getFieldName().trim());
									action.setOnUserActionOnly(r.isOnUserActionOnly());
									action.setNoPropagation(r.isNoPropagation());
									action.setProcessedIn(System.currentTimeMillis()-startProcessingRule);
									actions.add(action);
								}
							} else if (r.isSetSubmitButtonLabelRule() || r.isSetFormTitleRule()) {
								// Submit button label and form title rules do not require a field;
								// a blank field name is sent as "".
								ActionRule action = new ActionRule();
								action.setRuleCondition(r.getCondition());
								action.setAction(r.getAction());
								final String label = ValueFinder.applyContextDataVars(r.getValue(), regEntry, AuthenticatedUserThreadLocal.get(), fieldDefs, false, true, userServiceContext);
								action.addValue(label);
								action.setFieldName(StringUtils.isBlank(r.getFieldName()) ? "" : r.getFieldName().trim());
								action.setOnUserActionOnly(r.isOnUserActionOnly());
								action.setProcessedIn(System.currentTimeMillis()-startProcessingRule);
								actions.add(action);
							} else if (r.isValidationRule()) {
								// validation rules produce no client side actions
							} else if (r.isLookupAndSetJIRAData()) {
								// Issue lookup rules: value2 is the application link, value is the
								// issue key (which may hold context variables), and the field-name
								// slot holds the field-to-property mapping parsed by Parameters.
								final String appLink = r.getValue2();
								final String jiraKey = r.getValue();
								String valuesToSet = r.getFieldName();

								if(StringUtils.isNotBlank(jiraKey)) {
									final String jiraKeyPrepared = ValueFinder.applyContextDataVars(jiraKey, regEntry, AuthenticatedUserThreadLocal.get(), fieldDefs, false, true, userServiceContext);
									JiraIssue issue = null;
									// A failed lookup is logged only at debug level and leaves
									// issue null, so the rule adds no actions.
									try {
										issue = jiraConnectionManager.getIssue(appLink, jiraKeyPrepared, Collections.<String>emptySet());
									} catch (Exception e) {
										ConfiLogger.logWarnOnDebug("Could not apply the rule: "+r.getAction()+". "+e.getMessage(), e);
									}
									if(issue != null){
										try {
											// Each mapping entry names a target field as the key
											// and a property of the issue as the value; the
											// JsonStructure overload of prepareActionRules
											// resolves it. Any error in the mapping stops the
											// remaining entries of this rule.
											final Parameters parameters = Parameters.parse(valuesToSet);
											for(Map.Entry<String, String> paramEntry : parameters.getParameters().entrySet()) {
												final RegEntryDef def = findDefinition(paramEntry.getKey(), userServiceContext);
												ActionRule[] actionRules = prepareActionRules(userServiceContext, r, paramEntry.getKey(), paramEntry.getValue(), issue, def);
												setProcessedIn(actionRules, System.currentTimeMillis()-startProcessingRule);
												addSetAction(actions, actionRules, def);
											}
										} catch (Exception e) {
											ConfiLogger.logWarnOnDebug("Could not apply the rule: "+r.getAction()+". "+e.getMessage(), e);
										}
									}
								}
							} else if (r.isLookupAndSetInsightObjectData()) {
								// Object lookup rules follow the same shape as issue lookups:
								// value2 is the link, value is the object id with variables, and
								// the field-name slot holds the mapping.
								final String appLink = r.getValue2();
								final String objectId = r.getValue();
								String valuesToSet = r.getFieldName();

								if(StringUtils.isNotBlank(objectId)) {
									final String idPrepared = ValueFinder.applyContextDataVars(objectId, regEntry, AuthenticatedUserThreadLocal.get(), fieldDefs, false, true, userServiceContext);
									InsightObject insightObject = null;
									try {
										insightObject = jiraConnectionManager.getInsightObject(appLink, idPrepared);
									} catch (Exception e) {
										ConfiLogger.logWarnOnDebug("Could not apply the rule: "+r.getAction()+". "+e.getMessage(), e);
									}
									if(insightObject != null){
										try {
											final Parameters parameters = Parameters.parse(valuesToSet);
											for(Map.Entry<String, String> paramEntry : parameters.getParameters().entrySet()) {
												final RegEntryDef def = findDefinition(paramEntry.getKey(), userServiceContext);
												ActionRule[] actionRules = prepareActionRules(userServiceContext, r, paramEntry.getKey(), paramEntry.getValue(), insightObject, def);
												setProcessedIn(actionRules, System.currentTimeMillis()-startProcessingRule);
												addSetAction(actions, actionRules, def);
											}
										} catch (Exception e) {
											ConfiLogger.logWarnOnDebug("Could not apply the rule: "+r.getAction()+". "+e.getMessage(), e);
										}
									}
								}
							} else if (r.isLookupAndSetDBValue()) {
								// Database lookup rules: value is the SQL text, value2 is the
								// database configuration id, and the first configured database is
								// used when value2 is blank. Nothing happens when either is still
								// blank.
								String dbConfigId = r.getValue2();
								final String sql = r.getValue();
								String valuesToSet = r.getFieldName();

								if(StringUtils.isBlank(dbConfigId))
									dbConfigId = storageManager.findFirstDbConfig();

								if(StringUtils.isNotBlank(sql) && StringUtils.isNotBlank(dbConfigId)) {
									// The SQL gets its context variables applied before it is run;
									// the call passes an extra trailing true, unlike most
									// substitutions in this method.
									String preparedSQL = ValueFinder.applyContextDataVars(sql, regEntry, AuthenticatedUserThreadLocal.get(), fieldDefs, false, true, userServiceContext, true);
									List<DBResultRow> rows = storageManager.queryForRows(dbConfigId, preparedSQL, false, userServiceContext, true);
									// Every returned row becomes an entry described by text
									// definitions, and every row yields actions for every mapping.
									// addSetAction merges actions for the same field across rows.
									for(DBResultRow dbRow : rows){
										RegEntry sourceEntry = dbRow.asRegEntry();
										List<RegEntryDef> regEntryDefs = RegEntryDef.describeAsTextDefs(sourceEntry);
										final Parameters parameters = Parameters.parse(valuesToSet);
										for(Map.Entry<String, String> paramEntry : parameters.getParameters().entrySet()) {
											final RegEntryDef def = findDefinition(paramEntry.getKey(), userServiceContext);
											ActionRule[] actionRules = prepareActionRules(userServiceContext, r, paramEntry.getKey(), paramEntry.getValue(), sourceEntry, regEntryDefs, def);
											setProcessedIn(actionRules, System.currentTimeMillis()-startProcessingRule);
											addSetAction(actions, actionRules, def);
										}
									}
									// With no rows and no reverse rule, setEmptyRegEntry still
									// applies the mappings that reference entry fields, against an
									// entry whose _count and _total are 0.
									if(rows.isEmpty() && !r.isWithReverseRule())
										setEmptyRegEntry(storagePage, actions, userServiceContext, r, valuesToSet, new ArrayList<RegEntryDef>(), startProcessingRule);
								}
							} else if (r.isLookupAndSetWSValue()) {
								// Web service lookup rules: value2 is the service configuration
								// id, defaulting to the first configured service; value is an
								// optional URL that gets context variables and is "" when blank.
								String wsConfigId = r.getValue2();
								final String serviceUrl = r.getValue();
								String valuesToSet = r.getFieldName();

								if(StringUtils.isBlank(wsConfigId))
									wsConfigId = storageManager.findFirstWsConfig();

								if(StringUtils.isNotBlank(wsConfigId)) {
									final String preparedServiceUrl = StringUtils.isNotBlank(serviceUrl) ? ValueFinder.applyContextDataVars(serviceUrl, regEntry, AuthenticatedUserThreadLocal.get(), fieldDefs, false, true, userServiceContext) : "";
									final JSONResult result = storageManager.queryWebService(wsConfigId, preparedServiceUrl, userServiceContext, regEntry);
									for(JSONObject jsonObject : result.getRows()){
										// Each JSON row becomes an entry without a field mapping,
										// so its keys are used as field names as they come.
										RegEntry sourceEntry = RegEntry.createFromJson(jsonObject, null);
										List<RegEntryDef> regEntryDefs = RegEntryDef.describeAsTextDefs(sourceEntry);
										final Parameters parameters = Parameters.parse(valuesToSet);
										for(Map.Entry<String, String> paramEntry : parameters.getParameters().entrySet()) {
											final RegEntryDef def = findDefinition(paramEntry.getKey(), userServiceContext);
											ActionRule[] actionRules = prepareActionRules(userServiceContext, r, paramEntry.getKey(), paramEntry.getValue(), sourceEntry, regEntryDefs, def);
											setProcessedIn(actionRules, System.currentTimeMillis()-startProcessingRule);
											addSetAction(actions, actionRules, def);
										}
									}
									if(result.getRows().isEmpty() && !r.isWithReverseRule())
										setEmptyRegEntry(storagePage, actions, userServiceContext, r, valuesToSet, new ArrayList<RegEntryDef>(), startProcessingRule);
								}
							} else if (r.isLookupAndSetValue()) {
								// "Lookup and set value" rules read entries from another form. Any
								// exception in this block is caught and ignored, so a bad page id
								// or filter adds no further actions for this rule and processing
								// goes on with the next rule.
								try {
									String formAndPage = r.getValue2();
									String rawFilter = r.getValue();
									String valuesToSet = r.getFieldName();
									// value3 holds an optional sort and limit passed to
									// StorageManager.sort.
									String sortAndLimit = r.getValue3();

									// The source defaults to the current form on the storage page.
									if(StringUtils.isBlank(formAndPage))
										formAndPage = formName+":"+storagePage.getId();

									// The filter first goes through prepareFilter and then through
									// applyContextDataVars. The form and page reference also gets
									// context variables, so the page id may come from the current
									// entry.
									rawFilter = GeneralUtils.prepareFilter(rawFilter, fieldDefs, getPage().getId(), userServiceContext, regEntry);
									formAndPage = ValueFinder.applyContextDataVars(formAndPage, regEntry, AuthenticatedUserThreadLocal.get(), fieldDefs, false, true, userServiceContext);

									final String[] formNameAndPageId = formAndPage.split(":");
									final String readyFilter = ValueFinder.applyContextDataVars(rawFilter, regEntry, AuthenticatedUserThreadLocal.get(), fieldDefs, false, true, userServiceContext);
									final String sourceFormName = formNameAndPageId[0];
									// The page part is parsed as in the criteria filter: absent,
									// "this" or "@self" mean the storage page, "@parent" means the
									// parent Page, and anything else must be a numeric id.
									String sourcePageId = formNameAndPageId.length == 1 ? String.valueOf(storagePage.getId()) : "this".equals(formNameAndPageId[1]) || "@self".equals(formNameAndPageId[1]) ? String.valueOf(storagePage.getId()) : formNameAndPageId[1];
									if(formNameAndPageId.length > 1 && "@parent".equals(formNameAndPageId[1])) {
										sourcePageId = storagePage instanceof Page ? ((Page)storagePage).getParent().getIdAsString() : String.valueOf(storagePage.getId());
									}
									final AbstractPage sourcePage = pageManager.getAbstractPage(Long.parseLong(sourcePageId));
									// The source definitions are read from the source page's body,
									// and storageManager.filter returns only the entries that
									// match the prepared filter.
									List<RegEntryDef> sourceDefs = MacroUtils.findFieldDefs(new DefaultConversionContext(sourcePage.toPageContext()), sourceFormName, sourcePage.getBodyAsString(), userServiceContext, true);
									List<RegEntry> sourceEntries = storageManager.filter(sourcePage, sourceFormName, sourceDefs, readyFilter, userServiceContext);

									if(StringUtils.isNotBlank(sortAndLimit)) {
										StorageManager.sort(sourceEntries, sortAndLimit, sourceDefs, userServiceContext);
									}

									// For every mapping and every matched entry, a page-aware copy
									// is made with _count and _total set to 1. The mapped value is
									// computed from it, with comment definitions getting "".
									// Actions for the same field are merged by addSetAction, which
									// sums numbers when the action type allows it: three matched
									// entries mapping _count into one field would then give "3".
									if(!sourceEntries.isEmpty()){
										final Parameters parameters = Parameters.parse(valuesToSet);
										for(Map.Entry<String, String> paramEntry : parameters.getParameters().entrySet()) {
											final RegEntryDef def = findDefinition(paramEntry.getKey(), userServiceContext);
											for(RegEntry sourceEntry : sourceEntries){
												sourceEntry = BaseAction.createPageAwareCopy(storagePage, getPage(), sourceEntry, userServiceContext);
												sourceEntry.addFieldValue("_count", String.valueOf(1));
												sourceEntry.addFieldValue("_total", String.valueOf(1));
												String value = paramEntry.getValue();
												if(def instanceof CommentRegEntryDef)
													value = "";
												ActionRule[] actionRules = prepareActionRules(userServiceContext, r, paramEntry.getKey(), value, sourceEntry, sourceDefs, def);
												setProcessedIn(actionRules, System.currentTimeMillis()-startProcessingRule);
												addSetAction(actions, actionRules, def);
											}
										}
									} else {
										// With no matches and no reverse rule, the mappings that
										// reference entry fields are evaluated against an empty
										// entry whose _count and _total are 0.
										if(!r.isWithReverseRule())
											setEmptyRegEntry(storagePage, actions, userServiceContext, r, valuesToSet, sourceDefs, startProcessingRule);
									}
								} catch(Exception e) { }
							} else if (r.isSetValue() || r.isSetValueIfEmpty() || r.isSetExpression()) {
								// Set value, set if empty and set expression rules keep their
								// field=value pairs in value. Each pair is computed against the
								// current entry and the form's definitions, and a null value skips
								// the rule.
								if (r.getValue() != null) {
									final Parameters parameters = Parameters.parse(r.getValue());
									for(Map.Entry<String, String> paramEntry : parameters.getParameters().entrySet()) {
										final RegEntryDef def = findDefinition(paramEntry.getKey(), userServiceContext);
										ActionRule[] actionRules = prepareActionRules(userServiceContext, r, paramEntry.getKey(), paramEntry.getValue(), regEntry, fieldDefs, def);
										setProcessedIn(actionRules, System.currentTimeMillis()-startProcessingRule);
										addSetAction(actions, actionRules, def);
									}
								}
							} else if (r.isResetValue()) {
								// Reset rules send an empty value for every comma-separated field,
								// through the same preparation as set value, so date and select
								// fields get their sub-field actions.
								if (StringUtils.isNotBlank(r.getFieldName())) {
									final String[] fieldNames = r.getFieldName().split(",");
									for(String fieldName : fieldNames) {
										fieldName = fieldName.trim();
										final RegEntryDef def = findDefinition(fieldName, userServiceContext);
										ActionRule[] actionRules = prepareActionRules(userServiceContext, r, fieldName, "", regEntry, fieldDefs, def);
										setProcessedIn(actionRules, System.currentTimeMillis()-startProcessingRule);
										addSetAction(actions, actionRules, def);
									}
								}
							}

							// After any hide field rule, the fields listed in value3 are also
							// reset through a pseudo "Reset value" rule that carries the hide
							// rule's noPropagation. Fields that findDefinition cannot resolve are
							// skipped.
							if (r.isHideField()){
								String fields2Reset = r.getValue3();
								if(StringUtils.isNotBlank(fields2Reset)){
									final String[] fieldNames = fields2Reset.split(",");
									for (String fieldName : fieldNames) {
										fieldName = fieldName.trim();
										final RegEntryDef def = findDefinition(fieldName, userServiceContext);
										if(def != null){
											ConfiFormFieldRules rule = ConfiFormFieldRules.createPseudoRule(def, "Reset value");
											rule.setNoPropagation(r.isNoPropagation());
											ActionRule[] actionRules = prepareActionRules(userServiceContext, rule, fieldName, "", regEntry, fieldDefs, def);
											setProcessedIn(actionRules, System.currentTimeMillis() - startProcessingRule);
											addSetAction(actions, actionRules, def);
										}
									}
								}
							}
						}
					} else {
						ConfiLogger.logWarn("Field rule ["+r.getAction()+"] is restricted in the app configuration by Confluence administrators, skipped...");
					}
				}
			}

			// The copy is scanned while the original is changed through its iterator, so removals
			// do not affect the lookups.
			final Set<ActionRule> actionRulesCopy = new LinkedHashSet<>(actions);
			Iterator<ActionRule> it = actions.iterator();
			// A reverse hide or show action on a field, or on a container, is dropped when a
			// non-reverse action of the opposite kind exists for the same field or container. For
			// example, a reverse "Hide field" on f is dropped when another rule produced a plain
			// "Show field" on f.
			while(it.hasNext()){
				ActionRule rule = it.next();
				//filter out Hide field rules
				if("Hide field".equals(rule.getAction()) && rule.getFieldName() != null && rule.isReverseAction && hasNonReverseRule("Show field", rule.getFieldName(), actionRulesCopy))
					it.remove();
				//filter out Show field rules
				if("Show field".equals(rule.getAction()) && rule.getFieldName() != null && rule.isReverseAction && hasNonReverseRule("Hide field", rule.getFieldName(), actionRulesCopy))
					it.remove();
				//filter out Hide container rules
				if("Hide container".equals(rule.getAction()) && rule.getContainer() != null && rule.isReverseAction && hasNonReverseContainerRule("Show container", rule.getContainer(), actionRulesCopy))
					it.remove();
				//filter out Show container rules
				if("Show container".equals(rule.getAction()) && rule.getContainer() != null && rule.isReverseAction && hasNonReverseContainerRule("Hide container", rule.getContainer(), actionRulesCopy))
					it.remove();
			}

			// The response body is {"actions":[...]}, with the actions in insertion order and each
			// one serialized by ActionRule.asJSON.
			readyHtml = new JSONObject().put("actions", toJSON(actions)).toString();

			// The overridden setHeaders marks the response as inline plain text.
			setHeaders(true);

			return "success";
		} catch(Throwable ex) {
			final String failedRule = currentRule == null ? "" : "("+currentRule.toLog()+") ";
			readyHtml = new JSONObject().put("error", StringUtils.isBlank(ex.getMessage()) ? "Failed to process rules "+failedRule+"... See the server logs for the details." : failedRule+ex.getMessage()).put("actions", toJSON(actions)).toString();
			ConfiLogger.log("Failed to process rules. "+ex.getMessage(), ex);
			return "success";
		} finally {
			// The total time is logged on both success and failure.
			ConfiLogger.log("Record was loaded and the rules were processed in "+(System.currentTimeMillis()-started)+" ms");
		}
	}

	/**
	 * Stamps the same elapsed time on every action of an array; a null array is ignored.
	 */
	private void setProcessedIn(ActionRule[] actionRules, long processedTime) {
		if(actionRules != null)
			for(ActionRule rule : actionRules){
				rule.setProcessedIn(processedTime);
			}
	}

	/**
	 * Tells whether any row holds fieldValue in the given field of the current form, which is
	 * looked up in this class's fieldDefs. For multi-value definitions the stored value is parsed
	 * into a MultiValueHolder and matched by id; otherwise exact string equality is needed. A null
	 * fieldValue always gives false.
	 */
	private boolean existsIn(UserServiceContext userServiceContext, String fieldValue, List<RegEntry> rows, String field) {
		RegEntryDef regEntryDef = RegEntry.findRegEntryDef(ValueFinder.extractRoot(field), fieldDefs);
		if (fieldValue != null) {
			for (RegEntry entry : rows) {
				String val = ValueFinder.lookupFieldValue(entry, field, regEntryDef, fieldDefs, userServiceContext, ValueFinder.isFieldWithCollectionOperation(field), true);
				if(regEntryDef instanceof MultiValueSupportRegEntryDef ) {
					// For example, candidate "B" exists when a row's multi-value field holds ids A
					// and B, even though the stored text is not "B".
					Object originalFieldValue = regEntryDef.getOriginalFieldValue(val);
					if(originalFieldValue instanceof MultiValueHolder) {
						if (((MultiValueHolder) originalFieldValue).hasId(fieldValue))
							return true;
					}
				} else {
					if (fieldValue.equals(val))
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * Builds an empty page-aware entry with _count and _total set to 0, wraps it as a working
	 * copy, and applies only the mappings whose value references entry data. Mappings holding
	 * plain literals produce no action when nothing was found.
	 */
	private void setEmptyRegEntry(AbstractPage storagePage, Set<ActionRule> actions, UserServiceContext userServiceContext, ConfiFormFieldRules r, String valuesToSet, List<RegEntryDef> sourceDefs, long startProcessingRule){
		RegEntry sourceEntry = BaseAction.createPageAwareCopy(storagePage, getPage(), new RegEntry(), userServiceContext);
		sourceEntry.addFieldValue("_count", String.valueOf(0));
		sourceEntry.addFieldValue("_total", String.valueOf(0));
		sourceEntry = WorkingCopyRegEntry.create(sourceEntry);
		final Parameters parameters = Parameters.parse(valuesToSet);
		for(Map.Entry<String, String> paramEntry : parameters.getParameters().entrySet()) {
			final RegEntryDef def = findDefinition(paramEntry.getKey(), userServiceContext);
			if(ValueFinder.hasEntryRef(paramEntry.getValue())){
				ActionRule[] actionRules = prepareActionRules(userServiceContext, r, paramEntry.getKey(), paramEntry.getValue(), sourceEntry, sourceDefs, def);
				setProcessedIn(actionRules, System.currentTimeMillis()-startProcessingRule);
				addSetAction(actions, actionRules, def);
			}
		}
	}

	/**
	 * Linear scan for a non-reverse action of the given type on the given field; it serves the
	 * final reverse-action pass.
	 */
	private boolean hasNonReverseRule(final String actionType, final String fieldName, final Set<ActionRule> actionRulesCopy) {
		for(ActionRule actionRule : actionRulesCopy){
			if(actionRule.getAction().equals(actionType) && !actionRule.isReverseAction && fieldName.equals(actionRule.getFieldName()))
				return true;
		}
		return false;
	}

	/**
	 * Same scan as hasNonReverseRule, but matched on the container instead of the field.
	 */
	private boolean hasNonReverseContainerRule(final String actionType, final String container, final Set<ActionRule> actionRulesCopy) {
		for(ActionRule actionRule : actionRulesCopy){
			if(actionRule.getAction().equals(actionType) && !actionRule.isReverseAction && container.equals(actionRule.getContainer()))
				return true;
		}
		return false;
	}

	/**
	 * Resolves a field name to a definition. A blank name gives null, and one trailing "_ed" or
	 * "_sd" is stripped so that interval sub-fields map to their parent; for example, "period_sd"
	 * finds "period". Form fields are searched first, then "entryId" is treated as "id" and
	 * reserved system names get a system definition. Anything else gives null.
	 */
	private RegEntryDef findDefinition(String field, UserServiceContext userServiceContext) {
		if(StringUtils.isBlank(field)) return null;
		if(field.endsWith("_ed"))
			field = field.substring(0, field.length() - "_ed".length());
		else if(field.endsWith("_sd"))
			field = field.substring(0, field.length() - "_sd".length());
		field = GeneralUtils.unnullify(field).trim();
		final RegEntryDef def = RegEntryDef.findDefinition(fieldDefs, field);
		if(def != null)
			return def;
		if("entryId".equals(field)) field = "id";
		if(RegEntry.isSystemReserved(field, true))
			return RegEntryDef.fromSystemDefinition(field, userServiceContext);
		return null;
	}

	/**
	 * Narrows a definition's choices by a filter and returns the same definition, changed in
	 * place. It first builds candidate entries according to the kind of definition, then filters
	 * them with FilterMatcher, then rewrites the definition's options, preloaded objects or remote
	 * filter. The filter text gets its context variables from an extended copy of the given entry.
	 */
	public static RegEntryDef applyFilter(RegEntryDef def, UserServiceContext userServiceContext, String filter, String fieldName, ConversionContext conversionContext, PageManager pageManager, ConfiFormsRegEntriesCacheManager confiFormsRegEntriesCacheManager, RegEntry regEntry, final List<RegEntryDef> fieldDefs) throws XhtmlException, MacroExecutionException {
		List<RegEntry> entries = new ArrayList<>();
		List<RegEntryDef> refFormFieldDefs = new ArrayList<>();
		String preparedFilter = filter;
		List<InsightObject> insightObjects = null;
		String choiceFieldName = "";
		String choiceFieldLabel = "";

		regEntry = ValueFinder.createCopyWithExtendedContext(regEntry, userServiceContext);
		preparedFilter = ValueFinder.applyContextDataVars(preparedFilter, regEntry, AuthenticatedUserThreadLocal.get(), fieldDefs, false, true, userServiceContext);

		// Smart definitions load the entries of the referenced form, from the cache when possible.
		// Loading is skipped for remote-loading definitions and for filters that remove
		// everything, so those cases start with no candidates.
		if(def.isSmartDef()) {
			final RegEntryValueReference smartDefRef = def.getSmartDefRef();
			final long refPageId = Long.parseLong(smartDefRef.getPageId());
			String refFormName = smartDefRef.getFormName();
			choiceFieldName = smartDefRef.getFieldName();
			choiceFieldLabel = smartDefRef.getLabelFieldName();
			final ResultCacheableStorageManager storageManager = new ResultCacheableStorageManager(userServiceContext);
			final AbstractPage refPage = pageManager.getAbstractPage(refPageId);
			if(refPage != null && !def.isUseRemoteLoading() && !isFilterToRemoveAll(preparedFilter)) {
				if(confiFormsRegEntriesCacheManager != null) {
					List<RegEntry> loadedFromCache = confiFormsRegEntriesCacheManager.getContents(ResultCacheableStorageManager.getCacheKey(refPageId, refFormName), 20);
					if(loadedFromCache != null)
						entries.addAll(loadedFromCache);
				}
				// A cache miss, or a cached empty list, loads from storage and stores the result.
				// An empty form is therefore reloaded on each call.
				if(entries.isEmpty()) {
					entries.addAll(storageManager.findAll(refPage, refFormName, true).getEntries());
					if(confiFormsRegEntriesCacheManager != null)
						confiFormsRegEntriesCacheManager.addToCache(ResultCacheableStorageManager.getCacheKey(refPageId, refFormName), entries);
				}
			}
			// The reference form's definitions are loaded even when no entries were loaded, so the
			// filter can still be interpreted.
			if(refPage != null)
				refFormFieldDefs.addAll(MacroUtils.findFieldDefs(conversionContext, refFormName, refPage.getBodyAsString(), userServiceContext));
			if(smartDefRef.hasSortingType()){
				StorageManager.sort(entries, choiceFieldName+(smartDefRef.isAscending() ? " ASC":" DESC"), refFormFieldDefs, userServiceContext);
			}
		} else if(def.isDbDef()){
			// Database definitions run their SQL after variable substitution; no query runs when
			// the filter removes everything. Text definitions are built from the first row, and
			// the choice field is taken as the first column key of the first row.
			String sql = def.getDbDef().getSql();
			sql = ValueFinder.applyContextDataVars(sql, ValueFinder.createCopyWithExtendedContext(regEntry, userServiceContext), AuthenticatedUserThreadLocal.get(), Collections.<RegEntryDef>emptyList(), false, false, userServiceContext, true);
			List<DBResultRow> dbRows = isFilterToRemoveAll(preparedFilter) ? new ArrayList<DBResultRow>() : userServiceContext.getStorageManager().queryForRows(def.getDbDef().getDbConfigId(), sql, userServiceContext);
			for(DBResultRow dbRow : dbRows){
				entries.add(dbRow.asRegEntry());
			}
			if(!entries.isEmpty())
				refFormFieldDefs.addAll(RegEntryDef.describeAsTextDefs(entries.iterator().next()));
			if(!dbRows.isEmpty())
				choiceFieldName = dbRows.iterator().next().keySet().iterator().next();
		} else if(def.isWsDef()){
			// Web service definitions query the configured service, or the field configuration
			// helper for JiraSelectFieldDef. Any exception is logged and treated as an empty
			// result.
			String serviceUrl = def.getWsServiceUrl();
			serviceUrl = ValueFinder.applyContextDataVars(serviceUrl, ValueFinder.createCopyWithExtendedContext(regEntry, userServiceContext), AuthenticatedUserThreadLocal.get(), Collections.<RegEntryDef>emptyList(), false, false, userServiceContext, true);
			JSONResult jsonResult = JSONResult.createEmpty();
			if(!isFilterToRemoveAll(preparedFilter)) {
				try {
					if (def instanceof JiraSelectFieldDef) {
						jsonResult = JSONResult.create(JiraServiceHelper.queryFieldConfiguration(userServiceContext, serviceUrl, def.getWsDef().getWsConfigId(), null).toString());
					} else {
						jsonResult = userServiceContext.getStorageManager().queryWebService(def.getWsDef().getWsConfigId(), serviceUrl, userServiceContext);
					}
				} catch (final Exception e) {
					ConfiLogger.logWarn("Could not load data for " + def, e);
					jsonResult = JSONResult.createEmpty();
				}
			}
			// When the mapping names a root path, the rows come from that path; otherwise the
			// result's default rows are used.
			List rows = (def.getWsMapping() != null && def.getWsMapping().hasRootToUse()) ? jsonResult.getValuesByPath(def.getWsMapping().getRootToUse()) : jsonResult.getRows();
			for(Object obj : rows){
				// Object rows become entries, and the mapped label field is copied into "label".
				// The choice field falls back to the object's first key, and a mapped id field
				// overrides it below.
				if(obj instanceof JSONObject) {
					JSONObject jsonObject = (JSONObject)obj;
					RegEntry entryFromWs = RegEntry.createFromJson(jsonObject, def.getWsMapping());
					if(def.getWsMapping() != null && def.getWsMapping().getLabelField() != null && entryFromWs.hasField(def.getWsMapping().getLabelField()))
						entryFromWs.addFieldValue("label", entryFromWs.getFieldValue(def.getWsMapping().getLabelField()));
					entries.add(entryFromWs);
					Set<String> keys = jsonObject.keySet();
					if(!keys.isEmpty())
						choiceFieldName = keys.iterator().next();
				} else if(obj instanceof String){
					// Plain string rows become entries whose id is the signature of the text and
					// whose "label" is the text itself.
					WsBackedRegEntry entryFromWs = new WsBackedRegEntry(new JSONObject());
					final String label = (String)obj;
					entryFromWs.setId(MacroUtils.signature(label));
					entryFromWs.addFieldValue("label", label);
					entries.add(entryFromWs);
				}
			}
			// Mapped label and id fields take priority over whatever was inferred from the rows.
			if(def.getWsMapping() != null && def.getWsMapping().getLabelField() != null)
				choiceFieldLabel = def.getWsMapping().getLabelField();
			if(def.getWsMapping() != null && def.getWsMapping().getIdField() != null)
				choiceFieldName = def.getWsMapping().getIdField();
			if(!entries.isEmpty())
				refFormFieldDefs.addAll(RegEntryDef.describeAsTextDefs(entries.iterator().next()));
		} else if(def instanceof AttachmentsPickerRegEntryDef) {
			// Attachment pickers turn each attachment into an entry keyed by its id and labelled
			// through the picker, and the picker itself serves as the definition for filtering.
			List<Attachment> attachments = ((AttachmentsPickerRegEntryDef)def).getAttachments(true);
			Map<String, String> vals = new LinkedHashMap<>();
			for(Attachment attachment : attachments){
				vals.put(String.valueOf(attachment.getId()), ((AttachmentsPickerRegEntryDef)def).getAttachmentLabel(attachment));
			}
			entries.addAll(RegEntryDef.createAsEntriesUseIds(vals, fieldName));
			refFormFieldDefs.add(def);
			choiceFieldName = def.getName();
		} else if(def instanceof InsightObjectSelectorRegEntryDef) {
			// Each preloaded object becomes an entry with a random id whose field holds the object
			// id. Filtering uses a single-object form of the definition, and later steps keep only
			// the objects whose ids survive.
			insightObjects = ((InsightObjectSelectorRegEntryDef)def).getInsightObjects();
			for(InsightObject insightObject : insightObjects){
				RegEntry entry = RegEntry.createFromMap(Collections.<String, String>emptyMap());
				entry.setId(UUID.randomUUID().toString());
				entry.addFieldValue(def.getName(), insightObject.getId());
				entries.add(entry);
			}
			refFormFieldDefs.add(((InsightObjectSelectorRegEntryDef)def).toSingleInsightObjectDef());
			choiceFieldName = def.getName();
		} else if(def instanceof MultiInsightObjectRegEntryDef) {
			insightObjects = ((MultiInsightObjectRegEntryDef)def).getInsightObjects();
			for(InsightObject insightObject : insightObjects){
				RegEntry entry = RegEntry.createFromMap(Collections.<String, String>emptyMap());
				entry.setId(UUID.randomUUID().toString());
				entry.addFieldValue(def.getName(), insightObject.getId());
				entries.add(entry);
			}
			refFormFieldDefs.add(((MultiInsightObjectRegEntryDef)def).toSingleInsightObjectDef());
			choiceFieldName = def.getName();
		} else if(def instanceof UserRegEntryDef || def instanceof MultiUserSelectRegEntryDef) {
			try {
				// User fields search users whose name contains the empty string. Each user becomes
				// an entry with the name under fieldName plus "email" and "fullName", so filters
				// can test those keys. An EntityException leaves the list empty.
				SearchResult<User> users = userServiceContext.getStorageManager().getUserAccessor().findUsers(new UserNameTermQuery("", "contains"));
				Pager<User> pager = users.pager();
				for(User user : pager){
					RegEntry re = new RegEntry();
					re.setId(UUID.randomUUID().toString());
					re.addFieldValue(fieldName, user.getName());
					re.addFieldValue("email", user.getEmail());
					re.addFieldValue("fullName", user.getFullName());
					entries.add(re);
				}
				refFormFieldDefs.add(def);
				choiceFieldName = def.getName();
			} catch(EntityException e){ }
		} else {
			// All other definitions use their own options as entries, unless the filter removes
			// everything.
			if(!isFilterToRemoveAll(preparedFilter))
				entries.addAll(RegEntryDef.createAsEntriesUseIds(def.getValuesCopy(), fieldName));
			refFormFieldDefs.add(def);
			choiceFieldName = def.getName();
		}
		// The candidate entries are filtered against the definitions gathered for their source.
		final List<RegEntry> filteredEntries = new FilterMatcher(refFormFieldDefs, userServiceContext).matches(entries, preparedFilter);
		// Remote-loading selects keep the prepared filter for later remote queries; their option
		// lists are not rebuilt from stored values.
		if (def.isUseRemoteLoading() && def instanceof Select2RegEntryDef)
			((Select2RegEntryDef)def).setRemoteFilter(preparedFilter);
		if (def.isUseRemoteLoading() && def instanceof MultiSelectRegEntryDef)
			((MultiSelectRegEntryDef)def).setRemoteFilter(preparedFilter);
		// The old option labels are kept in order so the generic branch can reuse them. For
		// remove-all filters and remote loading the map is empty, so the rebuilt options get null
		// labels.
		final Map<String, String> oldValues = (isFilterToRemoveAll(preparedFilter) || def.isUseRemoteLoading() ? new HashMap<String, String>() : new LinkedHashMap<>(def.getValuesCopy()));
		// True only for the exact SelectRegEntryDef or Select2RegEntryDef classes; subclasses do
		// not count.
		boolean isSimpleDropDown = def.getClass().equals(SelectRegEntryDef.class) || def.getClass().equals(Select2RegEntryDef.class);
		// Classifier definitions sort the filtered entries on the choice field when sorting is
		// configured, then receive them through presetValues.
		if(def instanceof SmartClassifierDefType) {
			RegEntryValueReference smartDefRef = def.getSmartDefRef();
			if(smartDefRef != null && smartDefRef.hasSortingType() && StringUtils.isNotBlank(choiceFieldName)) {
				StorageManager.sort(filteredEntries, choiceFieldName + (smartDefRef.isAscending() ? " ASC" : " DESC"), refFormFieldDefs, userServiceContext);
			}
			((SmartClassifierDefType)def).presetValues(filteredEntries);
		} else {
			// For smart definitions, the filter "*" leaves the options untouched.
			if (def.isSmartDef()) {
				if(!"*".equals(preparedFilter)) {
					final RegEntryValueReference smartDefRef = def.getSmartDefRef();
					// References to a value rebuild the options from the filtered entries as a map
					// built from the choice field and the label field, sorted first when a sort
					// type is set.
					if (smartDefRef.isRefToValue()) {
						def.clearValues();
						if (smartDefRef.hasSortingType()) {
							StorageManager.sort(filteredEntries, choiceFieldName + (smartDefRef.isAscending() ? " ASC" : " DESC"), refFormFieldDefs, userServiceContext);
						}
						def.addValuesAsIs(RegEntryDef.asValuesMap(filteredEntries, choiceFieldName, choiceFieldLabel, refFormFieldDefs, userServiceContext, true), isSimpleDropDown);
					} else {
						// Multi-selects, other than dynamic multi-label ones, keep only the
						// options whose ids appear in the target field of some filtered entry.
						// Multi-value fields add all their ids. For example, entries holding {A,B}
						// and {C} keep options A, B and C.
						if(def.isMultiSelect() && !(def instanceof DynamicMultiLabelRegEntryDef)){
							Set<String> foundOptions = new LinkedHashSet<>();
							RegEntryDef targetDef = RegEntryDef.findDefinition(refFormFieldDefs, choiceFieldName);
							if(targetDef != null) {
								for (RegEntry entry : filteredEntries) {
									Object originalFieldValue = targetDef.getOriginalFieldValue(entry.getFieldValue(choiceFieldName));
									if(originalFieldValue instanceof MultiValueHolder){
										foundOptions.addAll(((MultiValueHolder)originalFieldValue).getIds());
									} else {
										if(originalFieldValue != null)
											foundOptions.add(originalFieldValue.toString());
									}
								}
							}
							def.removeValuesNotInGivenSet(foundOptions);
						} else {
							// Other smart definitions rebuild their options from drop-down labels
							// found in the filtered entries, skipping blank labels, sorting unless
							// noSort is set, and adding a leading empty choice.
							def.clearValues();
							List<String> foundVals = new ArrayList<>();
							for (RegEntry entry : filteredEntries) {
								String fieldValue = RegEntryDef.findDropDownLabel(entry, fieldName, choiceFieldName, refFormFieldDefs, userServiceContext);
								if (StringUtils.isNotBlank(fieldValue))
									foundVals.add(fieldValue);
							}
							if (!smartDefRef.isNoSort()) {
								// The comparison is multiplied by -1 for descending order; for
								// example, ["b","a","c"] sorts to ["a","b","c"], or to
								// ["c","b","a"] when descending.
								Collections.sort(foundVals, (left, right) -> (smartDefRef.isDescending() ? -1 : 1) * left.compareTo(right));
							}
							foundVals.add(0, "");
							def.addValuesFromString(RegEntryDef.asValuePairs(foundVals));
						}
						// Dynamic multi-label definitions then run the same filter over their own
						// values.
						if(def instanceof DynamicMultiLabelRegEntryDef){
							((DynamicMultiLabelRegEntryDef)def).applyFilterOnValues(preparedFilter, userServiceContext);
						}
					}
				}
			} else if (def.isWsDef()) {
				// Web service options are rebuilt as a choice-to-label map when both fields are
				// known. Otherwise they become an empty choice followed by id-to-label pairs for
				// entries that have a non-blank "label".
				def.clearValues();
				if (StringUtils.isNotBlank(choiceFieldLabel) && StringUtils.isNotBlank(choiceFieldName)) {
					def.addValuesAsIs(RegEntryDef.asValuesMap(filteredEntries, choiceFieldName, choiceFieldLabel, refFormFieldDefs, userServiceContext, false), isSimpleDropDown);
				} else {
					def.addDefaultValue("", "");
					for (RegEntry entry : filteredEntries) {
						String label = entry.getFieldValue("label");
						if (StringUtils.isNotBlank(label))
							def.addValuesAsIs(entry.getId(), label);
					}
				}
			} else if(def instanceof InsightObjectSelectorRegEntryDef) {
				// Object selectors keep only the preloaded objects whose id equals the definition
				// field of some filtered entry, and clear the list when nothing matched. The list
				// returned by getInsightObjects is changed in place and then set back as
				// preloaded.
				if(insightObjects != null) {
					if (filteredEntries.isEmpty()) {
						insightObjects.clear();
					} else {
						Iterator<InsightObject> iterator  = insightObjects.iterator();
						while(iterator.hasNext()){
							boolean exists = false;
							InsightObject insightObject = iterator.next();
							for (RegEntry entry : filteredEntries) {
								String fieldValue = entry.getFieldValue(def.getName());
								if(insightObject.getId() != null && insightObject.getId().equals(fieldValue))
									exists = true;
							}
							if(!exists)
								iterator.remove();
						}
					}
					((InsightObjectSelectorRegEntryDef) def).setPreloaded(insightObjects);
				}
			} else if(def instanceof MultiInsightObjectRegEntryDef) {
				if(insightObjects != null) {
					if (filteredEntries.isEmpty()) {
						insightObjects.clear();
					} else {
						Iterator<InsightObject> iterator  = insightObjects.iterator();
						while(iterator.hasNext()){
							boolean exists = false;
							InsightObject insightObject = iterator.next();
							for (RegEntry entry : filteredEntries) {
								String fieldValue = entry.getFieldValue(def.getName());
								if(insightObject.getId() != null && insightObject.getId().equals(fieldValue))
									exists = true;
							}
							if(!exists)
								iterator.remove();
						}
					}
					((MultiInsightObjectRegEntryDef) def).setPreloaded(insightObjects);
				}
			} else if(def instanceof AttachmentsPickerRegEntryDef) {
				((AttachmentsPickerRegEntryDef)def).setUseFiltered(filteredEntries);
			} else {
				// The generic branch rebuilds the options in filtered order, with each entry's
				// choice field value as the key and its old label as the value. For example,
				// {A:Alpha, B:Beta, C:Gamma} filtered down to A and C becomes A:Alpha, C:Gamma.
				def.clearValues();
				def.addValuesAsIs(Collections.<String, String>emptyMap(), isSimpleDropDown);
				for (RegEntry entry : filteredEntries) {
					String fieldValue = entry.getFieldValue(choiceFieldName);
					def.addValuesAsIs(fieldValue, oldValues.get(fieldValue));
				}
			}
		}
		return def;
	}

	/**
	 * True for exactly three literal filter texts; callers then skip loading candidates. The match
	 * is exact, so variants with extra spaces do not count.
	 */
	private static boolean isFilterToRemoveAll(final String preparedFilter) {
		return "!(*)".equals(preparedFilter) || "!*".equals(preparedFilter) || "created:<0".equals(preparedFilter);
	}

	/**
	 * Renders the rules that concern one definition. Rules are looked up with that definition as
	 * the only field definition, and those not for its name are removed, so the output serves a
	 * single re-rendered field.
	 */
	private String prepareFieldRules(RegEntryDef def, ConversionContext conversionContext, String formName, String body,  Map<String, UserMacroConfig> userMacroLibraryMacros, final UserServiceContext userServiceContext) throws XhtmlException, MacroExecutionException {
		final Map<String, Object> context = GeneralUtils.createDefaultVelocityContext();
		final List<ConfiFormFieldRules> fieldRules = MacroUtils.findFieldRules(conversionContext, formName, body, xhtmlUtils, true, Collections.nCopies(1, def), false, userMacroLibraryMacros, userServiceContext);
		fieldRules.removeIf(rules -> !rules.isForField(def.getName()));
		context.put("fieldRules", fieldRules);
		return PerformanceTrackingVelocityRenderer.getRenderedTemplate(TEMPLATE_FIELDS_RULES_INITIALIZER, context);
	}

	private boolean isLegalName(String name) {
		return StringUtils.isNotBlank(name) && StringUtils.isAlphanumeric(StringUtils.replace(name, "_", ""));
	}

	/**
	 * Serializes the actions in iteration order; for the LinkedHashSet in execute, that is the
	 * order in which they were added.
	 */
	private List<JSONObject> toJSON(Collection<ActionRule> actions) {
		List<JSONObject> converted = new ArrayList<>();
		for(ActionRule rule : actions)
			converted.add(rule.asJSON());
		return converted;
	}

	/**
	 * Adds each new action, or merges its values into every existing action with the same action
	 * name and field. Numbers are summed only for set-value-type actions and never for checkbox or
	 * radio groups, whose values are united instead. A null array is ignored.
	 */
	private void addSetAction(final Set<ActionRule> actions, ActionRule[] actionRules, final RegEntryDef def) {
		if(actionRules != null) for(ActionRule actionRule : actionRules) {
			boolean found = false;
			for (ActionRule rule : actions) {
				if (actionRule.isForSameAction(rule.getAction()) && actionRule.isForSameField(rule.getFieldName())) {
					boolean tryCalculate = ConfiFormFieldRules.isSetValueTypeAction(rule.getAction());
					if(tryCalculate && (def instanceof CheckboxGroupRegEntryDef || def instanceof RadioGroupRegEntryDef))
						tryCalculate = false;
					rule.mergeValues(actionRule.getValues(), tryCalculate, def);
					found = true;
				}
			}
			if (!found) {
				actions.add(actionRule);
			}
		}
	}

	/**
	 * One client-side instruction. equals and hashCode cover every field except isReverseAction
	 * and processedIn, so two otherwise identical actions built at different times, or one
	 * reversed and one not, count as one entry in a set.
	 */
	private static class ActionRule {
		private String action;
		/**
		 * Ordered and free of duplicates: adding the same text twice keeps one copy, and asJSON
		 * joins the values in insertion order.
		 */
		private final Set<String> values = new LinkedHashSet<>();
		private String fieldName;
		private String container;
		private String label;
		/**
		 * Set by setActionProps for user, page and issue fields that are not select2-based; such
		 * actions carry a display label.
		 */
		private boolean complex;
		private boolean onUserActionOnly;
		/**
		 * Marks select2-based definitions; isSelect2Remote marks remote-loading selects and
		 * multi-user selects whose value was converted by prepareExistingDataToSet.
		 */
		private boolean isSelect2;
		private boolean isSelect2Remote;
		/**
		 * Handler name taken from ConfiFormFieldRules.getHandler for the target definition.
		 */
		private String handlerType;
		private boolean noPropagation;
		/**
		 * Set for actions that come from a reversed show/hide rule; it is read only by the final
		 * pass in execute and is not sent to the client.
		 */
		private boolean isReverseAction;
		/**
		 * True only when the definition's class is exactly RadioGroupRegEntryDef or
		 * CheckboxGroupRegEntryDef.
		 */
		private boolean fieldGroupVal;
		private long processedIn;
		private String ruleCondition;

		public String getAction() {
			return action;
		}

		public String getFieldName() {
			return fieldName;
		}

		public void setAction(String action) {
			this.action = action;
		}

		/**
		 * Null values are ignored. Each occurrence of two backslashes followed by "n" in the text
		 * becomes a real newline before storage.
		 */
		public void addValue(String value) {
			if(value != null) {
				value = StringUtils.replace(value, "\\\\n", "\n");
				values.add(value);
			}
		}

		public void setFieldName(String fieldName) {
			this.fieldName = fieldName;
		}

		public void setLabel(String label) {
			this.label = label;
		}

		public void setComplex(boolean complex) {
			this.complex = complex;
		}

		public void setOnUserActionOnly(boolean onUserActionOnly) {
			this.onUserActionOnly = onUserActionOnly;
		}

		public void setSelect2(boolean select2) {
			isSelect2 = select2;
		}

		public boolean isSelect2Remote() {
			return isSelect2Remote;
		}

		public void setSelect2Remote(boolean select2Remote) {
			isSelect2Remote = select2Remote;
		}

		public String getContainer() {
			return container;
		}

		public void setContainer(String container) {
			this.container = container;
		}

		public long getProcessedIn() {
			return processedIn;
		}

		public void setProcessedIn(long processedIn) {
			this.processedIn = processedIn;
		}

		/**
		 * value is the joined value set; a null ruleCondition is sent as "". isReverseAction is
		 * left out of the output.
		 */
		public JSONObject asJSON() {
			JSONObject action = new JSONObject();
			action.put("action", this.action);
			action.put("value", GeneralUtils.asString(values));
			action.put("field", fieldName);
			action.put("onUserActionOnly", onUserActionOnly);
			action.put("complex", complex);
			action.put("label", label);
			action.put("container", container);
			action.put("select2", isSelect2);
			action.put("select2Remote", isSelect2Remote);
			action.put("handlerType", handlerType);
			action.put("noPropagation", noPropagation);
			action.put("fieldGroupVal", fieldGroupVal);
			action.put("processedIn", processedIn);
			action.put("ruleCondition", GeneralUtils.unnullify(ruleCondition));
			return action;
		}

		/**
		 * Compares every field except isReverseAction and processedIn; hashCode uses the same
		 * fields, so the two stay consistent for sets.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			ActionRule that = (ActionRule) o;

			if (complex != that.complex) return false;
			if (onUserActionOnly != that.onUserActionOnly) return false;
			if (isSelect2 != that.isSelect2) return false;
			if (isSelect2Remote != that.isSelect2Remote) return false;
			if (noPropagation != that.noPropagation) return false;
			if (action != null ? !action.equals(that.action) : that.action != null) return false;
			if (!values.equals(that.values)) return false;
			if (container != null ? !container.equals(that.container) : that.container != null) return false;
			if (fieldName != null ? !fieldName.equals(that.fieldName) : that.fieldName != null) return false;
			if (label != null ? !label.equals(that.label) : that.label != null) return false;
			if (ruleCondition != null ? !ruleCondition.equals(that.ruleCondition) : that.ruleCondition != null) return false;
			if (fieldGroupVal != that.fieldGroupVal) return false;
			return handlerType != null ? handlerType.equals(that.handlerType) : that.handlerType == null;
		}

		@Override
		public int hashCode() {
			int result = action != null ? action.hashCode() : 0;
			result = 31 * result + values.hashCode();
			result = 31 * result + (container != null ? container.hashCode() : 0);
			result = 31 * result + (fieldName != null ? fieldName.hashCode() : 0);
			result = 31 * result + (label != null ? label.hashCode() : 0);
			result = 31 * result + (ruleCondition != null ? ruleCondition.hashCode() : 0);
			result = 31 * result + (complex ? 1 : 0);
			result = 31 * result + (onUserActionOnly ? 1 : 0);
			result = 31 * result + (isSelect2 ? 1 : 0);
			result = 31 * result + (isSelect2Remote ? 1 : 0);
			result = 31 * result + (noPropagation ? 1 : 0);
			result = 31 * result + (handlerType != null ? handlerType.hashCode() : 0);
			result = 31 * result + (fieldGroupVal ? 1 : 0);
			return result;
		}

		public Set<String> getValues() {
			return values;
		}

		/**
		 * Merges incoming values into this action. For currency definitions with tryCalculate,
		 * every value is converted through toNumeric and summed. For other definitions, values are
		 * summed only when both sets hold only numbers. Otherwise the sets are united. For
		 * example, {"5"} merged with {"7"} gives {"12"} when summing, but {"5","7"} otherwise;
		 * {"5"} with {"5"} unites to {"5"} yet sums to "10".
		 */
		void mergeValues(Set<String> values, boolean tryCalculate, RegEntryDef def) {
			if(values != null) {
				if (tryCalculate && def instanceof CurrencyRegEntryDef) {
					{
						BigDecimal total = BigDecimal.ZERO;
						for (String val : this.values) {
							total = total.add(((CurrencyRegEntryDef) def).toNumeric(val, true));
						}
						for (String val : values) {
							total = total.add(((CurrencyRegEntryDef) def).toNumeric(val, true));
						}
						this.values.clear();
						this.values.add(total.toPlainString());
					}
				} else if (tryCalculate && GeneralUtils.isOnlyNumbers(this.values) && GeneralUtils.isOnlyNumbers(values)) {
					BigDecimal total = BigDecimal.ZERO;
					for (String val : this.values) {
						total = total.add(GeneralUtils.createBigDecimal(val));
					}
					for (String val : values) {
						total = total.add(GeneralUtils.createBigDecimal(val));
					}
					this.values.clear();
					this.values.add(total.toPlainString());
				} else {
					this.values.addAll(values);
				}
			}
		}

		/**
		 * Null-safe equality: two null actions match, and a null never matches a non-null value.
		 */
		boolean isForSameAction(String action) {
			return (this.action == null && action == null) || (this.action != null && this.action.equals(action));
		}

		/**
		 * Same null-safe comparison as isForSameAction, applied to field names.
		 */
		boolean isForSameField(String fieldName) {
			return (this.fieldName == null && fieldName == null) || (this.fieldName != null && this.fieldName.equals(fieldName));
		}

		public void setHandlerType(String handlerType) {
			this.handlerType = handlerType;
		}

		public String getHandlerType() {
			return handlerType;
		}

		public boolean isNoPropagation() {
			return noPropagation;
		}

		public void setNoPropagation(boolean noPropagation) {
			this.noPropagation = noPropagation;
		}

		public void setIsReverseAction(boolean isReverseAction) {
			this.isReverseAction = isReverseAction;
		}

		public boolean isReverseAction() {
			return isReverseAction;
		}

		public void setReverseAction(boolean isReverseAction) {
			this.isReverseAction = isReverseAction;
		}

		public boolean isFieldGroupVal() {
			return fieldGroupVal;
		}

		public void setFieldGroupVal(boolean fieldGroupVal) {
			this.fieldGroupVal = fieldGroupVal;
		}

		public void clearValues() {
			values.clear();
		}

		public void setRuleCondition(final String condition) {
			this.ruleCondition = condition;
		}

		public String getRuleCondition() {
			return this.ruleCondition;
		}
	}

	/**
	 * Builds the action for one mapped field from a lookup result. When the property references
	 * entry data, the raw JSON is turned into an entry and the reference is resolved against it.
	 * Otherwise the property is read from the structure through ValueFinder.findFieldValue
	 * together with the current entry. An empty property gives "".
	 */
	private ActionRule[] prepareActionRules(UserServiceContext userServiceContext, ConfiFormFieldRules r, String fieldName, String propertyToSelectFromIssue, JsonStructure jsonStructure, RegEntryDef fieldNameDef) {
		ActionRule action = new ActionRule();
		action.setRuleCondition(r.getCondition());
		action.setAction(r.getAction());
		String value = "";

		if (!StringUtils.isEmpty(propertyToSelectFromIssue)) {
			if (ValueFinder.hasEntryRef(propertyToSelectFromIssue)) {
				RegEntry regEntry = RegEntry.createFromJson(jsonStructure.getRaw(), null);
				List<RegEntryDef> defs = RegEntryDef.describeAsTextDefs(regEntry);
				value = ValueFinder.applyContextDataVars(propertyToSelectFromIssue, regEntry, AuthenticatedUserThreadLocal.get(), defs, false, true, userServiceContext);
			}else {
				value = ValueFinder.findFieldValue(this.regEntry, fieldDefs, jsonStructure, propertyToSelectFromIssue, fieldNameDef, userServiceContext, true, true);
			}
		}

		// The literal text "null" from a lookup is sent as an empty value.
		if ("null".equals(value)) {
			value = "";
		}
		action.setFieldName(fieldName == null ? "" : fieldName.trim());
		action.setOnUserActionOnly(r.isOnUserActionOnly());
		action.addValue(StringUtils.isBlank(value) ? "" : value);
		setActionProps(fieldNameDef, action, value);
		return new ActionRule[]{action};
	}

	/**
	 * Builds the actions that set one field from an entry. The value is computed by
	 * tryToCalculateTheValue, evaluated as an expression for set-expression rules. noPropagation
	 * is set when the target is the triggering field or the rule asks for it. Date, select, user,
	 * rich text and simple date fields change the value or add sub-field actions.
	 */
	private ActionRule[] prepareActionRules(UserServiceContext userServiceContext, ConfiFormFieldRules r, String fieldName, String valueToSet, RegEntry entry, List<RegEntryDef> defs, RegEntryDef fieldNameDef) {
		ActionRule action = new ActionRule();
		action.setRuleCondition(r.getCondition());
		action.setAction(r.getAction());
		String value = ValueFinder.tryToCalculateTheValue(entry, defs, valueToSet, r.isSetExpression(), userServiceContext);
		action.setFieldName(fieldName == null ? "" : fieldName.trim());
		action.setOnUserActionOnly(r.isOnUserActionOnly());
		action.setNoPropagation((StringUtils.isNotBlank(fld) && fld.equals(action.getFieldName())) || r.isNoPropagation());
		// Interval values are split at the first "-" and each side is evaluated as an Expression;
		// for example, "1000-2000" gives start "1000" and end "2000". A value without "-" or
		// ending with "-" is passed through as is. The result is parsed into a DateTimeInterval,
		// and only the _sd and _ed actions are returned, not the main one.
		if (fieldNameDef instanceof DateRegEntryDef && !StringUtils.isBlank(value)) {
			if(fieldNameDef instanceof DateTimeIntervalRegEntryDef) {
				if(StringUtils.isNotBlank(value) && value.contains("-") && !value.endsWith("-")){
					String sd = value.substring(0, value.indexOf("-"));
					String ed  = value.substring(value.indexOf("-")+1);
					Object eval = new Expression(sd, userServiceContext).eval();
					sd = eval instanceof BigDecimal ? ((BigDecimal) eval).toPlainString() : eval.toString();
					Object edEval = new Expression(ed, userServiceContext).eval();
					ed = edEval instanceof BigDecimal ? ((BigDecimal) edEval).toPlainString() : edEval.toString();
					value = sd+"-"+ed;
				}
				final DateTimeInterval dt = (DateTimeInterval) fieldNameDef.getOriginalFieldValue(value);
				return new ActionRule[]{
						createActionRule(fieldName+"_sd", fieldNameDef, r, dt.getStartDateFormatted()),
						createActionRule(fieldName+"_ed", fieldNameDef, r, dt.getEndDateFormatted())
				};
			} else {
				// Other date definitions convert the value to their export format before it is
				// sent.
				value = fieldNameDef.getValueForExport(value);
			}
		} else if(fieldNameDef instanceof DateTimeIntervalRegEntryDef && StringUtils.isBlank(value)) {
			return new ActionRule[]{
					createActionRule(fieldName + "_sd", fieldNameDef, r, ""),
					createActionRule(fieldName + "_ed", fieldNameDef, r, "")
			};
		}
		// Remote-loading selects cannot show an id alone, so the value is converted by
		// prepareExistingDataToSet and the action is flagged as remote.
		if((fieldNameDef instanceof Select2RegEntryDef || fieldNameDef instanceof MultiSelectRegEntryDef) && fieldNameDef.isUseRemoteLoading()) {
			if(fieldNameDef instanceof Select2RegEntryDef)
				value = ((Select2RegEntryDef)fieldNameDef).prepareExistingDataToSet(value);
			else
				value = ((MultiSelectRegEntryDef)fieldNameDef).prepareExistingDataToSet(value);
			action.setSelect2Remote(true);
		}
		// Multi-user selects are always converted and flagged as remote, whatever their loading
		// mode.
		if(fieldNameDef instanceof MultiUserSelectRegEntryDef) {
			value = ((MultiUserSelectRegEntryDef)fieldNameDef).prepareExistingDataToSet(value);
			action.setSelect2Remote(true);
		}
		// Rich text fields with the OWASP policy switched on have the value sanitized before it is
		// stored in the action and used for the label.
		String safeValue = (fieldNameDef instanceof WysiwygRegEntryDef && ((WysiwygRegEntryDef)fieldNameDef).isApplyOWASPPolicy() ? GeneralUtils.xssOWASPSafe(value) : value);
		action.addValue(safeValue);
		setActionProps(fieldNameDef, action, safeValue);
		// Simple dates also drive separate day, month and year inputs. A blank value sends empties
		// to all three together with the main action. Otherwise the value is turned into a number,
		// and when it splits into three parts the main action gets the formatted date and each
		// part gets its own action. When the split does not give three parts, the main action is
		// returned with its values cleared.
		if(fieldNameDef instanceof SimpleDateRegEntryDef){
			if(!StringUtils.isNotBlank(value)){
				action.addValue("");
				return new ActionRule[]{
						action,
						createActionRule(fieldName+"_day", fieldNameDef, r, ""),
						createActionRule(fieldName+"_month", fieldNameDef, r, ""),
						createActionRule(fieldName+"_year", fieldNameDef, r, "")
				};
			}
			final BigDecimal dateNumeric = ((SimpleDateRegEntryDef)fieldNameDef).toNumeric(value, true);
			action.clearValues();
			final String[] dateParts = ((SimpleDateRegEntryDef)fieldNameDef).tryToGetDateParts(dateNumeric.longValue());
			if(dateParts.length == 3){
				action.addValue(((SimpleDateRegEntryDef)fieldNameDef).tryToFormat(dateNumeric.longValue()));
				return new ActionRule[]{
						action,
						createActionRule(fieldName+"_day", fieldNameDef, r, dateParts[0]),
						createActionRule(fieldName+"_month", fieldNameDef, r, dateParts[1]),
						createActionRule(fieldName+"_year", fieldNameDef, r, dateParts[2])
				};
			}
		}
		return new ActionRule[]{action};
	}

	/**
	 * Builds a sub-field action such as _sd or _day. It copies the rule's condition, action,
	 * noPropagation and user-action flag, and runs setActionProps with the parent definition, so
	 * the handler and select2 flags follow the parent field.
	 */
	private ActionRule createActionRule(final String fieldName, final RegEntryDef fieldNameDef, final ConfiFormFieldRules r, final String value) {
		final ActionRule action = new ActionRule();
		action.setRuleCondition(r.getCondition());
		action.setAction(r.getAction());
		action.setNoPropagation(r.isNoPropagation());
		action.setFieldName(fieldName == null ? "" : fieldName.trim());
		action.setOnUserActionOnly(r.isOnUserActionOnly());
		action.addValue(value);
		setActionProps(fieldNameDef, action, value);
		return action;
	}

	/**
	 * Fills in display details from the definition. User, page and issue fields get a label: the
	 * user's full name, the page's display title, or the issue's key and title, with the raw value
	 * as fallback for users and pages. Multi-value fields have their values replaced by the value
	 * with empty items removed. The handler and field-group flags are set last; with a null
	 * definition only the handler is looked up.
	 */
	private void setActionProps(RegEntryDef fieldNameDef, ActionRule action, String value) {
		if (fieldNameDef instanceof UserRegEntryDef || fieldNameDef instanceof PageRegEntryDef || fieldNameDef instanceof JiraIssueRegEntryDef) {
			action.setComplex(!fieldNameDef.isSelect2Based());
			String label = "";
			if(!StringUtils.isBlank(value)){
				if(fieldNameDef instanceof UserRegEntryDef) {
					Object originalFieldValue = fieldNameDef.getOriginalFieldValue(value);
					if (originalFieldValue instanceof UserFromEntry) {
						label = ((UserFromEntry) originalFieldValue).getFullName();
					} else {
						label = value;
					}
				}
				if(fieldNameDef instanceof PageRegEntryDef){
					Object originalFieldValue = fieldNameDef.getOriginalFieldValue(value);
					if (originalFieldValue instanceof AbstractPage) {
						label = ((AbstractPage) originalFieldValue).getDisplayTitle();
					} else {
						label = value;
					}
				}
				if(fieldNameDef instanceof JiraIssueRegEntryDef){
					// An issue value that does not resolve leaves the label as "".
					JiraIssue originalFieldValue = (JiraIssue)fieldNameDef.getOriginalFieldValue(value);
					if(originalFieldValue != null){
						label = originalFieldValue.getKeyAndTitle();
					}
				}
			}
			action.setLabel(label);
		}
		if(fieldNameDef instanceof MultiValueSupportRegEntryDef) {
			action.clearValues();
			action.addValue(GeneralUtils.removeEmptyValues(value));
		}
		action.setHandlerType(ConfiFormFieldRules.getHandler(fieldNameDef));
		if(fieldNameDef != null) {
			action.setSelect2(fieldNameDef.isSelect2Based());
			action.setFieldGroupVal(RadioGroupRegEntryDef.class.equals(fieldNameDef.getClass()) || CheckboxGroupRegEntryDef.class.equals(fieldNameDef.getClass()));
		}
	}

	/**
	 * Every response of this action is sent as inline plain text, whatever the force argument;
	 * nothing is set when no response is available.
	 */
	@Override
	protected void setHeaders(final boolean force) {
		HttpServletResponse response = AppActionContext.getResponse();
		if(response != null) {
			response.setHeader("Content-Type", "text/plain");
			response.setHeader("Content-Disposition", "inline");
		}
	}

	/**
	 * Always true, so the inherited multipart check is skipped for this action.
	 */
	@Override
	protected boolean getNoCheckForMultipart() {
		return true;
	}

	/**
	 * Exposes the triggering field to the inherited pass.
	 */
	@Override
	protected String getActiveField() {
		return fld;
	}
}
