/*
 * Handles one form submission inside a single transaction: it loads the form's field definitions
 * from the storage page and builds or updates a record from the request parameters. It then
 * validates the record in several passes, attaches uploaded files, saves it with its rules, and
 * leaves messages, redirects or inline script for the caller. execute wraps executeSave in the
 * transaction template. executeSave may take a cluster lock named after the form and page, returns
 * through handleError as soon as collected errors make the save impossible, and in its finally
 * block removes uploads and a newly created attachment storage page when nothing was saved. It
 * also releases the lock and clears the result cache for the form. Subclasses change behaviour
 * through hooks such as getValidateOnly, getNoCheckForMultipart, applyContextVars, getActiveField
 * and transformFieldDefs.
 */
package com.calnetor.confluence.plugins.confiforms.action;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.core.UploadedResource;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.FileUploadManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.UserMacroConfig;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.user.Group;
import com.atlassian.user.User;
import com.atlassian.xwork.FileUploadUtils;
import com.calnetor.confluence.plugins.confiforms.AbstractConfiFormMacro;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.model.ConfiFormField;
import com.calnetor.confluence.plugins.confiforms.model.FileUploadHolder;
import com.calnetor.confluence.plugins.confiforms.model.IFTTTEvent;
import com.calnetor.confluence.plugins.confiforms.model.IFTTTRule;
import com.calnetor.confluence.plugins.confiforms.model.JavaScriptSnippet;
import com.calnetor.confluence.plugins.confiforms.model.JsonFileHolder;
import com.calnetor.confluence.plugins.confiforms.model.MultiValueHolder;
import com.calnetor.confluence.plugins.confiforms.model.RedirectInstruction;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.RegEntryValueReference;
import com.calnetor.confluence.plugins.confiforms.model.RegEntryViewer;
import com.calnetor.confluence.plugins.confiforms.model.RuleExecutingCounterThreadLocal;
import com.calnetor.confluence.plugins.confiforms.model.UserFromEntry;
import com.calnetor.confluence.plugins.confiforms.model.WorkingCopyRegEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.AttachmentsPickerRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.AutoLinkRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.AutoPageRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.CalculatedRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.CheckboxRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.CommentRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.ConfiFormFieldRules;
import com.calnetor.confluence.plugins.confiforms.model.types.DBDynamicSelectRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.DateRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.DateTimeRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.DynamicSelectRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.FileRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.HiddenRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.IPAddressTrackingRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.LinkRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.MultiUserSelectRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.MultiValueSupportRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.SmartMultiRowEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.UserRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.VersionRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.VotingMultiUserSelectRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.ConfiFormsEventsAwareException;
import com.calnetor.confluence.plugins.confiforms.service.FormExecutionContext;
import com.calnetor.confluence.plugins.confiforms.service.ResultCacheableStorageManager;
import com.calnetor.confluence.plugins.confiforms.service.StorageManager;
import com.calnetor.confluence.plugins.confiforms.service.ValueFinder;
import com.calnetor.confluence.plugins.confiforms.service.ValuesHolder;
import com.calnetor.confluence.plugins.confiforms.service.cache.ConfiFormsRegEntriesCacheManager;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;
import com.calnetor.confluence.plugins.confiforms.util.fileupload.HttpRequestHelper;
import com.calnetor.confluence.servlet.ConfiformCaptchaServlet;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.Lock;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The annotation does not restrict access at the action level. executeSave checks ownership and
 * super rights itself, and attachFiles checks view and attachment create permission unless the
 * form bypasses that.
 */
@UnrestrictedAccess
public class SaveAction extends InlineEditAction {
	
	/**
	 * Result name returned instead of SUCCESS or ERROR when the request carries inlineEdit=true.
	 * It is returned after the inherited execute has run and the captcha has been reset.
	 */
	public static final String INLINE = "inline";

    private FileUploadManager fileUploadManager;

	TransactionTemplate transactionTemplate;

	/**
	 * Cluster locking is on by default. setNoLock turns it off, and isUseLock is consulted both
	 * when the lock is taken and when it is released.
	 */
	private boolean useLock = true;

	/**
	 * When true, presetValues from the register control are not copied into a new record.
	 */
	private boolean APICall; 

	/**
	 * When true, the owner is set to the empty string for new records and for records the current
	 * user may re-own.
	 */
	private boolean noOwner = false;

	/**
	 * When true, the rule list is cleared before saving, so no rules run for this submission.
	 */
	private boolean skipIFTTTExecute = false;

	/**
	 * Names of every field definition seen by addFields, in definition order. The set ignores a
	 * name that is added twice.
	 */
	protected Set<String> fields = new LinkedHashSet<>();

	private ClusterLockService clusterLockService;

	/**
	 * Taken from the register control's reportFieldErrors parameter after the per-field checks of
	 * each submission.
	 */
	boolean reportFieldErrors = false;

	boolean duplicateMessages = false;

	/**
	 * When true, a stored record's values fill fields that the submission left blank or that the
	 * user may not edit, but only fields not already present on the entry.
	 */
	private boolean lookupExistingValues = true;

	/**
	 * Prepended to a file field's name when uploads are read from a multipart request. A null
	 * prefix acts as the empty string.
	 */
	private String fieldPrefix;

	/**
	 * JSON holding the saved record id, for example {"id":"abc"}, set on the non-inline return
	 * path. It is empty when regEntry is null.
	 */
	protected String readyHtml;

	protected ConfiFormsRegEntriesCacheManager confiFormsRegEntriesCacheManager;

	public String getFieldPrefix() {
		return fieldPrefix;
	}

	public void setFieldPrefix(String fieldPrefix) {
		this.fieldPrefix = fieldPrefix;
	}

	public String getReadyHtml() {
		return readyHtml;
	}

	public void setLookupExistingValues(boolean lookupExistingValues) {
		this.lookupExistingValues = lookupExistingValues;
	}

	public void setFileUploadManager(FileUploadManager fileUploadManager) {
		this.fileUploadManager = fileUploadManager;
	}

	public void setClusterLockService(ClusterLockService clusterLockService) {
		this.clusterLockService = clusterLockService;
	}

	/**
	 * Builds a new helper over the current thread's request on every call, so executeSave and
	 * attachFiles each work on their own instance.
	 */
	public HttpRequestHelper getHttpRequestHelper() {
		return new HttpRequestHelper(GeneralUtils.getRequest());
	}

	public void setTransactionTemplate(TransactionTemplate transactionTemplate) {
		this.transactionTemplate = transactionTemplate;
	}

	public void setConfiFormsRegEntriesCacheManager(ConfiFormsRegEntriesCacheManager confiFormsRegEntriesCacheManager) {
		this.confiFormsRegEntriesCacheManager = confiFormsRegEntriesCacheManager;
	}

	public void setNoOwner(boolean noOwner) {
		this.noOwner = noOwner;
	}

	public void setSkipIFTTTExecute(boolean skipIFTTTExecute) {
		this.skipIFTTTExecute = skipIFTTTExecute;
	}

	@Override
	public String execute() throws Exception {
		// Any exception is caught inside the callback and returned as a value, so the template
		// finishes normally. The exception is rethrown only after the template has returned.
		Object result = transactionTemplate.execute(() -> {
			try {
				return executeSave();
			} catch (Exception e) {
				return e;
			}
		});

		if (result instanceof Exception) {
			throw (Exception) result;
		}

		// A normal result is the action result name produced by executeSave.
		return result.toString();
	}

	/**
	 * Runs the whole save and returns SUCCESS, ERROR, "toredirect" or INLINE. The order matters:
	 * lock, load definitions, build the entry, validate, attach files, apply validation rules,
	 * save, then post messages. Checks add errors to the session and keep going, and the later
	 * hasErrors gates stop the request, so one response can report several bad fields.
	 */
	public String executeSave() throws Exception {
		final long started = System.currentTimeMillis();

		ConfiLogger.log("Executing 'save.action' with params: " + GeneralUtils.dumpParameters(GeneralUtils.getRequest()) + " by user = " + AuthenticatedUserThreadLocal.getUsername());
		
		// A caller that nests this save inside another one sets skipCounterReset, so the rule
		// execution counter on the thread keeps counting toward its limit instead of starting
		// again from zero.
		if (!skipCounterReset) {
			RuleExecutingCounterThreadLocal.reset();	
		}

		// Declared outside the try so the finally block can delete these uploads when the record
		// was not saved.
		List<AttachmentUpload> attachmentUploads = new ArrayList<AttachmentUpload>();

		// Maps each child record id created during this submit to {formName, pageId}.
		// cleanUpCreateMultiRows deletes them if a later check fails.
		Map<String, String[]> multiRowsCreatedBySubmit = new LinkedHashMap<String, String[]>();

		String storageId = getParameterValue("storagePageId");
		String formName = getParameterValue("registrationFormName");

		if (StringUtils.isBlank(formName)) {
			throw new IllegalArgumentException("Form name parameter is null");
		}

		// formNameHash, paramsHash and macroIdHash let findParameter pick the matching control
		// when a page holds several of them.
		this.formNameHash = MacroUtils.hash(registrationFormName);
		this.paramsHash = getParameterValue("paramsHash");
		this.macroIdHash = getParameterValue("macro_id_hash");

		AbstractPage storagePage = getContentPage(storageId);

		if (storagePage == null) {
			throw new IllegalArgumentException("Page was not found [pageId = '" + storageId + "']");
		}

        boolean attachmentStorageHasBeenCreated = false;
        AbstractPage attachmentStorage = storagePage;

		UserServiceContext userServiceContext = createUserServiceContext(ConfiFormsPage.create(storagePage, getPage(), formName));
		// Super rights, or a caller that skips restrictions and validation, make the request count
		// as admin for ownership and error-detail decisions.
		boolean isAdmin = isWithSuperRights(storagePage, formName, userServiceContext) || skipFieldRestrictionsAndValidationCheck;

		// Session messages are stored under this scope, built from the form name and paramsHash,
		// so each form instance shows only its own messages.
		String scope = createScope(formName, paramsHash);

		List<RegEntry> all = null;
		boolean disableReindex = false;
		boolean recordSaved = false;
        boolean inlineEdit;

		Lock lock = null;

		try {
			inlineEdit = Boolean.parseBoolean(getParameterValue("inlineEdit"));

			// Validation-only subclasses skip the license check, because they never write.
			if (!getValidateOnly()) {
				validLicense(true);				
			}

			// When Confluence is read-only and the settings do not bypass that mode, the request
			// ends with a warning before any lock is taken.
			if (accessModeService != null && accessModeService.isReadOnlyAccessModeEnabled() && !confiFormsSettingsManager.isBypassReadOnlyMode()) {
				storeActionWarningsInSession(Arrays.asList("ConfiForms is READ-ONLY, because your Confluence is in READ-ONLY mode. "));
				return handleError(inlineEdit);
			}

			// For example, form "orders" on page 123 gives the lock "cf_orders_123", which orders
			// concurrent saves to the same form and page across the cluster. If the lock cannot be
			// obtained, this is logged and the save continues; the unlock in finally is guarded by
			// its own catch.
			if (isUseLock() && clusterLockService != null) {
				try {
					String lockName = "cf_" + formName + "_" + storageId;
					ConfiLogger.log("Trying to get a lock for " + lockName);
					
					lock = clusterLockService.getLockForName(lockName);
					lock.lock();
					
					ConfiLogger.log("Got the lock - " + lock);
				} catch(Throwable e) {
					ConfiLogger.log("Failed to get the lock - " + lock + " Continued without a lock as-is...", e);
				}				
			}
			
			paramsHash = getParameterValue("paramsHash");

			Map<String, UserMacroConfig> userMacroLibraryMacros = userServiceContext.getUserMacroLibraryMacros();

			// The page the request was made on may differ from the storage page. Its register
			// controls supply presetValues, messages, redirects and flags, while the form
			// definition itself is read from the storage page below.
			AbstractPage currentPage = (AbstractPage) getPage().clone();			
			ConversionContext currentPageContext = new DefaultConversionContext(currentPage.toPageContext());
			List<MacroDefinition> regControlDefs = MacroUtils.findMacroDefinitions("confiform-entry-register", currentPageContext.getPageContext().getEntity().getBodyAsString(), xhtmlUtils, currentPageContext, userMacroLibraryMacros, userServiceContext);

			HttpRequestHelper httpRequestHelper = getHttpRequestHelper();

			// The default getNoCheckForMultipart returns true, so only subclasses that override it
			// reject non-multipart requests.
			if (!getNoCheckForMultipart() && !httpRequestHelper.isMultiPart()) {
				addActionErrorToSession(getText("com.calnetor.confluence.plugins.confiforms.messages.requestIsNotMultipart"), scope);
				return handleError(inlineEdit);
			}

			ConversionContext conversionContext = new DefaultConversionContext(storagePage.toPageContext());
			String bodyAsString = conversionContext.getPageContext().getEntity().getBodyAsString();
			List<MacroDefinition> macroDefinitions = MacroUtils.findMacroDefinitions("confiform", bodyAsString, xhtmlUtils, conversionContext, userMacroLibraryMacros, userServiceContext);

			boolean formDebugMode = GeneralUtils.isFormDebugMode(formName, macroDefinitions);
			boolean showOriginalErrors = GeneralUtils.isFormShouldShowOriginalErrors(formName, macroDefinitions);

			// Debug output (the rule log and raw error detail) is produced only when an admin
			// submits a form in debug mode.
			boolean isDebug = isAdmin && formDebugMode;

			List<FileUploadHolder> fileUploadHolder = new ArrayList<FileUploadHolder>();

			try {
				boolean skipIfParamIsEmpty = false;

				// With _dontSetEmpty=true, a blank submitted value keeps the entry's current value
				// instead of clearing it.
				boolean dontSetEmpty = Boolean.parseBoolean(getParameterValue("_dontSetEmpty"));

				if (hasParameterValue("_skipIfParamIsEmpty")) {
					skipIfParamIsEmpty = Boolean.parseBoolean(getParameterValue("_skipIfParamIsEmpty"));
				}

				// Only when both noCascading and _skipIfParamIsEmpty are true are preset values
				// taken from the request; otherwise they come from the matching register control.
				String presetValues = Boolean.parseBoolean(getParameterValue("noCascading")) && skipIfParamIsEmpty ? getParameterValue("presetValues") : findParameter(regControlDefs, formName, "presetValues", paramsHash, macroIdHash);

				// regEntry may already have been supplied through presetRegEntry; only otherwise
				// does a blank entry start here.
				if (regEntry == null) {
					regEntry = new RegEntry();
				}

				// A non-blank entryId turns the request into an update. The unsaved flag below is
				// read after this, so it reflects the given id.
				if (hasParameterValue("entryId")) {
					regEntry.setId(GeneralUtils.unnullify(getParameterValue("entryId")).trim());
				}

				boolean unsaved = regEntry.isUnsaved();
							
				String formConfig = MacroUtils.getRegFormBody(macroDefinitions, formName);

				fieldDefs = MacroUtils.findFieldDefs(conversionContext, formConfig, userServiceContext, false);
				
				boolean hasAttachmentsUploaded = false;
				
				// With attachment processing disabled, uploads are never detected, so the
				// permission check, the attach step and the secure storage page are all skipped.
				if (withAttachmentsProcessing) {					
					hasAttachmentsUploaded = hasUploadedFiles(fieldDefs, httpRequestHelper, fieldPrefix);
				}				

				if (hasAttachmentsUploaded && !hasAttachFilePermissions(storagePage)) {
					addActionErrorToSession(getText("com.calnetor.confluence.plugins.confiforms.messages.noPermissionsToAddFile", new Object[] { storagePage.getId() }), scope);
					return handleError(inlineEdit);
				}
				ConfiLogger.log("Has uploaded files? " + hasAttachmentsUploaded);

		        transformFieldDefs(fieldDefs);

				// Preset values apply only to a brand-new record that comes from neither inline
				// edit, presetRegEntry nor an API call. The transformer resolves context variables
				// inside each value and also inside each field name through onField.
				if (!inlineEdit && !preset && (StringUtils.isNotBlank(presetValues) && unsaved && !APICall)) {
					regEntry = createRegEntry(presetValues, new RegEntry.RegEntryValueTransformer() {

						@Override
						public String onValue(String fieldName, String fieldValue) {
							UserServiceContext userServiceContext = createUserServiceContext(ConfiFormsPage.create(storagePage, getPage(), formName));
							return (!StringUtils.isBlank(fieldValue) && regEntry != null) ? ValueFinder.applyContextDataVars(fieldValue, regEntry, AuthenticatedUserThreadLocal.get(), fieldDefs, false, false, userServiceContext) : fieldValue;
						}

						@Override
						public String onField(String fieldName) {
							return onValue(fieldName, fieldName);
						}
					});
				}

				// A validation-only request works on a WorkingCopyRegEntry whose context carries
				// both page ids, so rules can read "_page" and "_storagePage" without touching the
				// stored record.
				if (getValidateOnly() && !(regEntry instanceof WorkingCopyRegEntry)) {
					Map<String, String> workingContext = ValueFinder.getWorkingContext(userServiceContext);
					workingContext.put("_page", getPage().getIdAsString());
					workingContext.put("_storagePage", storagePage.getIdAsString());

					regEntry = ValueFinder.createCopyWithContext(regEntry, workingContext, userServiceContext);
					regEntry = WorkingCopyRegEntry.create(regEntry);
				}

				// The ownedBy parameter may list several comma-separated users. It takes effect
				// only for admins and only when every listed user exists (see userExists).
				String givenUserNames = findOwners();

				// Validation-only requests load no rules, so the rule adjustments below act on an
				// empty list.
				List<IFTTTRule> ifttTs = getValidateOnly() ? Collections.<IFTTTRule> emptyList() : MacroUtils.findIFTTTs(conversionContext, formConfig, xhtmlUtils, userMacroLibraryMacros, userServiceContext);

				if (skipIFTTTExecute) {
					ifttTs.clear();
				}

				if (!ifttTs.isEmpty()) {
					for (IFTTTRule rule : ifttTs) {
						rule.setFormName(formName);
					}
				}

				Map parameters = getParameters();

				addFields(fieldDefs);

				String username = AuthenticatedUserThreadLocal.getUsername();

				RegEntry existing = null;
										
				// For a new record, an admin may assign existing users given in ownedBy or already
				// on the entry. Anyone else becomes the owner. For example, an admin sending
				// ownedBy=userA, where userA exists, makes userA the owner; a non-admin sending
				// the same value stays the owner.
				if (unsaved) {
					regEntry.setCreated(System.currentTimeMillis());
					if (noOwner) {
						regEntry.setOwnedBy("");
					} else {
						if (!regEntry.hasOwner()) {
							regEntry.setOwnedBy(username);
						} else {
							givenUserNames = regEntry.getOwnedBy();							
						}

						regEntry.setOwnedBy((isAdmin && StringUtils.isNotBlank(givenUserNames) && userExists(givenUserNames)) ? givenUserNames : username);						
					}
				} else {
					// For an update, the record id is kept in the session and the captcha is reset
					// before the stored record is loaded.
					if (!getValidateOnly()) {
						setActiveRegEntryIdToRequest(regEntry.getId());
					}

					resetCaptcha();

					if (!regEntry.hasOwner()) {
						regEntry.setOwnedBy(username);
					} else {
						givenUserNames = regEntry.getOwnedBy();
					}

					existing = storageManager.findById(storagePage, formName, regEntry.getId());
					if (existing != null) {
						
						if (getValidateOnly() && regEntry instanceof WorkingCopyRegEntry) {
							((WorkingCopyRegEntry) regEntry).setPreviousState(existing);
						}
						
						// A version field that reports the submitted version as obsolete against
						// the stored one adds a conflict error, but the loop goes on so other
						// fields are still merged.
						for (RegEntryDef def : fieldDefs) {
							if (def instanceof VersionRegEntryDef) {
								if (VersionRegEntryDef.isObsolete(def.getParameterValue(def.getName(), parameters), existing.getFieldValue(def.getName()))) {
									addActionErrorToSession(def.getValidationMessage() == null ? "Record has been meanwhile updated by some other user" : def.getValidationMessage(), scope);
								}
							}
							// Blank or restricted fields take the stored value only while the
							// entry lacks the field. A field submitted explicitly empty, and so
							// already present, is not refilled here.
							if (lookupExistingValues) {
								if ((StringUtils.isBlank(regEntry.getFieldValue(def.getName())) || isRestricted(def, userServiceContext)) && !regEntry.hasField(def.getName())) {
									regEntry.addFieldValue(def.getName(), existing.getFieldValue(def.getName()));
								}
							}
						}

						// Creation time, creator, owner and record id always come from the stored
						// record, so a submission cannot change them directly.
						regEntry.setCreated(existing.getCreated());
						regEntry.setCreatedBy(existing.getCreatedBy());
						regEntry.setOwnedBy(existing.getOwnedBy());
						regEntry.setRecordId(existing.getRecordId());

						// Users without super rights may update only records they own, unless the
						// caller skips restrictions.
						if (!isWithSuperRights(storagePage, formName, userServiceContext)) {
							if (!existing.isOwnedBy(AuthenticatedUserThreadLocal.getUsername()) && !isSkipFieldRestrictionsAndValidationCheck()) {
								addActionErrorToSession(getText("com.calnetor.confluence.plugins.confiforms.messages.notAllowedToSave"), scope);
								return handleError(inlineEdit);
							}
						}
					}
				}

				long validationRulesFinish = 0;


				// Inside this block the left part of the condition below is always false, so the
				// owner becomes givenUserNames only when it is non-null and every listed user
				// exists; otherwise the current user. For example, "userA,userB" with both present
				// sets that pair, and one missing name falls back to the submitter.
				if (isAdmin || regEntry.isOwnedBy(username)) {
					if (noOwner) {
						regEntry.setOwnedBy("");
					} else {
						if (!regEntry.hasOwner() || StringUtils.isNotBlank(givenUserNames)) {
							regEntry.setOwnedBy(!isAdmin && !regEntry.isOwnedBy(username) || (givenUserNames == null || !userExists(givenUserNames)) ? username : givenUserNames);
						}						
					}
				}

				// A random id that stands in for the record id of a new record. Auto links,
				// context variables and the secure storage page title use it before the store
				// assigns a real id, and it is passed on to save.
				String preAssignedId = UUID.randomUUID().toString();

				if (StringUtils.isBlank(regEntry.getCreatedBy())) {
					regEntry.setCreatedBy(username);
				}
				
				// With anonymousInput, comments are recorded with an empty user, and owner,
				// creator and username are blanked after validation.
				boolean anonymousInput = Boolean.parseBoolean(MacroUtils.getConfiFormParameter(macroDefinitions, formName, "anonymousInput"));
				
				
				// First pass: turns the request parameters into raw field values on the entry and
				// checks required fields. Read-only fields are skipped here and in the later
				// passes.
				for (RegEntryDef def : fieldDefs) {
                    if (def.isReadOnly()) {
                        continue;
                    }
                    
                    String parameterValue = null;
								
					if (!isFileFieldDef(def)) {
						parameterValue = def.getParameterValue(def.getName(), parameters);
												
						// When the parameter is absent, a blank value, or a checkbox that is not
						// true, keeps the entry's value. Voting fields always keep it.
						if (!isParameterGiven(parameters, def.getName())) {
							if (StringUtils.isBlank(parameterValue) || !Boolean.parseBoolean(parameterValue) && (def instanceof CheckboxRegEntryDef)) {
								parameterValue = regEntry.getFieldValue(def.getName());
							}
							if (def instanceof VotingMultiUserSelectRegEntryDef) {
								parameterValue = regEntry.getFieldValue(def.getName());
							}

						} else if (isParameterGiven(parameters, def.getName()) && (def instanceof DateRegEntryDef)) {
							// A date submitted as the exact text of its own format (for example
							// "dd/MM/yyyy") is treated as empty.
							if (((DateRegEntryDef) def).getDateFormat().equals(parameterValue)) {
								parameterValue = "";
							}
						} else if (isParameterGiven(parameters, def.getName()) && (def instanceof CommentRegEntryDef)) {
							// Comment text is appended to the existing thread together with a
							// timestamp and a user, preferring the stored record's thread, and is
							// written to the entry at once. A blank comment leaves the thread
							// untouched here and yields "".
							String parameterValueRaw = def.toTextRegEntryDef().getParameterValue(def.getName(), parameters);

							if (StringUtils.isNotBlank(parameterValueRaw)) {
								String commentUser = username;
								
								if (anonymousInput) {
									commentUser = "";
								}
								
								parameterValue = addCommentFieldValue(parameterValueRaw, commentUser, def, existing != null ? existing : regEntry); 
								regEntry.addFieldValue(def.getName(), parameterValue);
							} else {
								parameterValue = "";
							}
						} else if (StringUtils.isBlank(parameterValue) && skipIfParamIsEmpty && !isParameterGiven(parameters, def.getName())) {
							parameterValue = regEntry.getFieldValue(def.getName());
						} else if (StringUtils.isBlank(parameterValue) && dontSetEmpty) {
							parameterValue = regEntry.getFieldValue(def.getName());
						}
						
						if (StringUtils.isBlank(parameterValue) && skipIfParamIsEmpty && !isParameterGiven(parameters, def.getName()) && inlineEdit) {
							parameterValue = regEntry.getFieldValue(def.getName());
						}
						
					} else if (httpRequestHelper.isMultiPart()) {
						// Only the first uploaded file name is used as the value for the required
						// check. With no upload, the name of the file already stored is used, so a
						// required file field stays satisfied on update.
						String[] fileNames = httpRequestHelper.getFileNames(GeneralUtils.unnullify(fieldPrefix) + def.getName());
						
						parameterValue = (fileNames != null && fileNames.length > 0) ? fileNames[0] : "";

						if (StringUtils.isBlank(parameterValue)) { // no file given, use existing value
							parameterValue = FileRegEntryDef.getAttachmentName(regEntry.getFieldValue(def.getName()));
						}
					} else {
						parameterValue = regEntry.getFieldValue(def.getName());
						
						// keeps existing value
					}
									
					// File values are written after the files are attached, and comments were
					// already written above, so both are excluded here.
					if (!def.isSection() && !isFileFieldDef(def) && !def.isReadOnly() && !(def instanceof CommentRegEntryDef)) {
						regEntry.addFieldValue(def.getName(), parameterValue);
					}
					
					if (def instanceof CommentRegEntryDef) {
						// For a preset record, a comment parameter that is present but empty is
						// stored as empty, which clears the thread.
						if (preset) {
							if (isParameterGiven(parameters, def.getName()) && StringUtils.isEmpty(parameterValue)) {
								regEntry.addFieldValue(def.getName(), parameterValue);
							}
						}
					}					

					if (def instanceof VersionRegEntryDef) {
						// The version value is replaced on every save by whatever
						// sequenceNextVersion derives from the current value.
						regEntry.addFieldValue(def.getName(), String.valueOf(VersionRegEntryDef.sequenceNextVersion(regEntry.getFieldValue(def.getName()))));
					}

					if (def instanceof AutoPageRegEntryDef) {
						// Records the id of the page the form was submitted on. With
						// trackForUnsavedOnly it is written only when the record is created.
						if (unsaved || !((AutoPageRegEntryDef) def).isTrackForUnsavedOnly()) {
							regEntry.addFieldValue(def.getName(), getPage().getIdAsString());
						}
					}

					if (def instanceof IPAddressTrackingRegEntryDef) {
						if (unsaved || !((IPAddressTrackingRegEntryDef) def).isTrackForUnsavedOnly()) {
							HttpServletRequest request = GeneralUtils.getRequest();
							if (request != null) {
								String remoteAddr = request.getRemoteAddr();

								// When an X-Forwarded-For header is present, its whole value
								// replaces the socket's remote address.
								if (request.getHeader("x-forwarded-for") != null) {
									remoteAddr = request.getHeader("x-forwarded-for");
								}

								regEntry.addFieldValue(def.getName(), remoteAddr);
							}
						}						
					}

					// Smart multi-row fields are checked for required values only in the second
					// pass, after their child records exist.
					if (!(def instanceof SmartMultiRowEntryDef)) {
						validateRequired(def, parameterValue, scope);						
					}

					if (getValidateOnly()) {
						// During validation nothing is uploaded, so the submitted file name is put
						// on the entry for the rules to see, unless the entry already has a value.
						if (isFileFieldDef(def) && StringUtils.isNotBlank(parameterValue) && (!regEntry.hasField(def.getName()) || StringUtils.isBlank(regEntry.getFieldValue(def.getName())))) {
							regEntry.addFieldValue(def.getName(), parameterValue);
						}
					}
				}

				// Second pass, run only when the first found no errors: each smart multi-row field
				// saves its child rows as records on another form and stores their ids in the
				// parent field.
				if (!hasErrors()) {
					for (RegEntryDef def : fieldDefs) {
                        if (def.isReadOnly()) {
                            continue;
                        }
                        
                        String parameterValue = null;
							if ("smartmultirow".equals(def.getType())) {

								ValuesHolder valuesHolder = ValuesHolder.create(parameters);

								if (!getValidateOnly() && valuesHolder.containsKeyFor(def.getName())) {
									String fieldsPrefix = def.getName();
									RegEntryValueReference smartDefRef = def.getSmartDefRef();

									String multiRowFormName = smartDefRef.getFormName();
									String multiRowPageId = smartDefRef.getPageId();

									Page multiRowPage = this.pageManager.getPage(NumberUtils.toLong(multiRowPageId));

									if (multiRowPage != null) {

										ConversionContext multiRowPageContext = new DefaultConversionContext(multiRowPage.toPageContext());
										// Rows arrive as group markers in "<field>__mrk". For
										// marker "r1" and field "items", the row id is
										// "r1items__entryId" and a child field "qty" comes from
										// "r1items__qty".
										String[] multiRowGroups = valuesHolder.getValues(fieldsPrefix + "__mrk");
										List<RegEntry> multiRowEntries = new ArrayList<RegEntry>();

										for (String multiRowGroup : multiRowGroups) {
											String id = valuesHolder.getValue(multiRowGroup + fieldsPrefix + "__entryId");

											RegEntry e = null;

											if (StringUtils.isNotBlank(id)) {
												e = storageManager.findById(multiRowPage, multiRowFormName, id);
												// A stored child is wrapped as a working copy with
												// its previous state, so hasChanged below can tell
												// whether the row was edited. An unknown or blank id
												// gives a new entry carrying that id.
												if (e != null) {
													WorkingCopyRegEntry workingCopy = WorkingCopyRegEntry.create(e);
													workingCopy.setPreviousState(e);
													
													e = workingCopy;
												}
											}

											if (e == null) {
												e = RegEntry.createRegEntryWithId(id);
											}

											multiRowEntries.add(e);
										}

										List<RegEntryDef> multiRowDefs = MacroUtils.findFieldDefs(multiRowPageContext, multiRowFormName, multiRowPage.getBodyAsString(), userServiceContext);
										
										String[] prefixes = new String[multiRowEntries.size()];
										
										for (int i = 0; i < multiRowEntries.size(); i++) {
											String fieldPrefixName = multiRowGroups[i] + fieldsPrefix + "__";

											Set<String> fields = valuesHolder.getFields(fieldPrefixName);
											for (String fieldName : fields) {
												
												// A pair such as "r1items__when_sd" and
												// "r1items__when_ed" is merged into the single range
												// value "start - end" on the child field "when".
												// Every other field is set as submitted.
												if (!fieldName.endsWith("_sd") && !fieldName.endsWith("_ed")) {
													String[] values = valuesHolder.getValues(fieldName);

													setValueForFieldOnEntry(userServiceContext, multiRowEntries.get(i), multiRowDefs, fieldName.substring(fieldPrefixName.length()), values);
												} else {
													String fName = fieldName.substring(fieldPrefixName.length()).replace("_ed", "").replace("_sd", "");
													
													RegEntryDef dtiDef = RegEntryDef.findDefinition(multiRowDefs, fName);
													if (dtiDef != null) {
														String value = valuesHolder.getValue(fieldPrefixName + fName + "_sd") +" - " + valuesHolder.getValue(fieldPrefixName + fName + "_ed");

														setValueForFieldOnEntry(userServiceContext, multiRowEntries.get(i), multiRowDefs, fName, new String[] {value});	
														//load the start and end date into one field as a range.	
													}
												}												
											}
											
											prefixes[i] = fieldPrefixName;
										}

										// Without row markers, the parameter holds comma-separated
										// ids of existing child records. Those that are found are
										// linked unchanged; unknown ids are dropped.
										if (multiRowGroups.length == 0 && multiRowEntries.isEmpty()) {
											String[] ids = valuesHolder.getValues(def.getName());
											if (ids != null) {
												for (String id : ids) {
													if (StringUtils.isNotBlank(id)) {
														String[] split = id.split(",");
														for (String s : split) {
															RegEntry e = storageManager.findById(multiRowPage, multiRowFormName, s);
															
															if (e != null) {												
																multiRowEntries.add(e);
															}
														}
													}
												}
											}
										}

										List<String> createdIds = new ArrayList<String>();

										for (int i = 0; i < multiRowEntries.size(); i++) {

											RegEntry entry = multiRowEntries.get(i);

											// When the submission is a copy of another record,
											// child ids are cleared so that each row is saved
											// again as a new record.
											if (StringUtils.isNotBlank(copiedFromId)) {
												entry.setId("");
											}
											
											// A saved child that is unchanged and has no new
											// uploads under its prefix keeps its id. All others
											// are created through createEntry under a row-specific
											// rule, recorded for rollback, and put into the result
											// cache.
											if (!entry.isUnsaved() && !entry.hasChanged() && (!httpRequestHelper.isMultiPart() || !withAttachmentsProcessing || !hasUploadedFiles(multiRowDefs, httpRequestHelper, getFieldPrefixName(prefixes, i)))) {
												createdIds.add(entry.getId());
											} else {

												IFTTTRule rule = IFTTTRule.createForMultiRow(entry);
												
												long start = System.currentTimeMillis();
												
												IFTTTEvent event = new IFTTTEvent(entry, entry, "onCreated");												
												RegEntry created = storageManager.createEntry(multiRowPage, AuthenticatedUserThreadLocal.get(), Collections.nCopies(1, event), multiRowDefs, userServiceContext, new IFTTTEvent(entry, entry, "onCreated"), entry, entry, rule, new String[] { multiRowFormName, multiRowPageId}, null, false, getFieldPrefixName(prefixes, i), rule.getExtraContext(), true, isDebug, start);												
												
												event.addEventResult(created, rule.getResultName(), rule, System.currentTimeMillis() - start);
																								
												createdIds.add(created.getId());

												multiRowsCreatedBySubmit.put(created.getId(), new String[] { multiRowFormName, multiRowPageId});
												new ResultCacheableStorageManager(userServiceContext).findById(multiRowPage, multiRowFormName, created.getId(), true);
											}
										}

										// The collected ids are folded into one field value with
										// the field's own merge, starting from "".
										String existingStorage = "";

										for (String id : createdIds) {
											existingStorage = ((MultiValueSupportRegEntryDef) def).merge(existingStorage, id);
										}
										
										regEntry.addFieldValue(def.getName(), existingStorage);
										parameterValue = existingStorage;
									}

								} else {
									parameterValue = regEntry.getFieldValue(def.getName());
								}
								validateRequired(def, parameterValue, scope);
							}
					}					
				}

				// Edit restriction settings are resolved with context variables before use. A
				// field the user may not edit then gets the stored value back; on a new record
				// there is no stored value, so the submitted value stays.
				if (!isSkipFieldRestrictionsAndValidationCheck()) {
					for (RegEntryDef def : fieldDefs) {
						if (def.hasEditRestrictions()) {
                            String editRestrictionsSettings = ValueFinder.applyContextDataVars(def.getEditRestrictionsSettings(), regEntry, AuthenticatedUserThreadLocal.get(), fieldDefs, false, true, userServiceContext);
							def.updateRestrictions(new RegEntryDef.Restrictions(def.getRestrictionsSettings(), editRestrictionsSettings));
						}
					}

					for (RegEntryDef def : fieldDefs) {
						MacroUtils.applyContextAwarenessToRestrictions(regEntry, userServiceContext, def);

						if (def.hasEditRestrictions() && MacroUtils.isRestricted(def.getEditRestrictionsSettings(), userAccessor, username)) {
							if (existing != null) {
								regEntry.addFieldValue(def.getName(), existing.getFieldValue(def.getName()));
							}
						}
					}
				}

				// Auto links are computed now so the legality checks see them, and again after
				// expressions and once more after files are attached.
				recalculateAutoLinks(userServiceContext, fieldDefs, preAssignedId);					

				// The default applyContextVars returns false, so only subclasses resolve context
				// references inside submitted values.
				if (applyContextVars()) {
					applyContextVarsOnParameters(userServiceContext, fieldDefs, preAssignedId);
				}

				// Third pass: legality and format checks on the merged values. Plain date and
				// datetime fields, matched by exact class, are checked against the raw parameter
				// instead of the stored form.
				for (RegEntryDef def : fieldDefs) {
                    if (def.isReadOnly() || isFileFieldDef(def)) {
                        continue;
                    }
                    
                    String parameterValue = regEntry.getFieldValue(def.getName());

					if ((DateRegEntryDef.class.equals(def.getClass()) || DateTimeRegEntryDef.class.equals(def.getClass())) && isParameterGiven(parameters, def.getName())) {
						parameterValue = getParameterValue(def.getName(), parameters);
					}
					
					if (StringUtils.isNotBlank(parameterValue) && !def.isLegalValue(parameterValue)) {
						String illegalValue = parameterValue;
						if (def instanceof MultiValueSupportRegEntryDef) {
							illegalValue = ((MultiValueSupportRegEntryDef) def).findIllegalValue(parameterValue);
						}
						
						String errorMessage = getText("com.calnetor.confluence.plugins.confiforms.messages.illegalValue", new Object[] { GeneralUtils.xssOWASPSafe(illegalValue), def.getTitle() });
						
						addActionErrorToSession(errorMessage, scope, false);
						addErrorField(GeneralUtils.xssOWASPSafe(def.getName()), errorMessage, false);
					}

					// A value fails if its regexp does not match while validation is not strict,
					// or if isValid rejects it. Shown values are escaped with xssOWASPSafe before
					// they go into the message.
					if (StringUtils.isNotBlank(parameterValue) && (!def.isStrictValidation() && !def.isValidByRegExp(parameterValue) || !def.isValid(parameterValue))) {
						String validationMessage = def.getValidationMessage();
						String errorMessage = StringUtils.isBlank(validationMessage) ? getText("com.calnetor.confluence.plugins.confiforms.messages.fieldIsInvalidFormat", new Object[] { GeneralUtils.xssOWASPSafe(def.getValueForExport(parameterValue)), def.getTitle(), def.getValidation() }) : validationMessage;
						addActionErrorToSession(errorMessage, scope, false);
						addErrorField(GeneralUtils.xssOWASPSafe(def.getName()), errorMessage, false);
					}
				}
										
 
				List<RegEntryDef> uniqueDefs = new ArrayList<RegEntryDef>();

				if (anonymousInput) {
					regEntry.setOwnedBy("");
					regEntry.setCreatedBy("");
					
					username = "";
				}
							
				reportFieldErrors = Boolean.parseBoolean(findParameter(regControlDefs, formName, "reportFieldErrors", paramsHash, macroIdHash));
				duplicateMessages = Boolean.parseBoolean(findParameter(regControlDefs, formName, "duplicateMessages", paramsHash, macroIdHash));

				String ubs = MacroUtils.getConfiFormParameter(macroDefinitions, formName, "uniqueByUser");
				String ubsMessage = MacroUtils.getConfiFormParameter(macroDefinitions, formName, "uniqueByUserMessage");

				boolean uniqueByUser = Boolean.parseBoolean(ubs);
								
				// One record per user is enforced by a synthetic user definition on "ownedBy" that
				// joins the unique checks below. It applies only to new records from logged-in
				// users.
				if (uniqueByUser && unsaved && !isAnonymousUser()) {
					uniqueDefs.add(new UserRegEntryDef("ownedBy", "user", "", "", true, "", "", 
									StringUtils.isBlank(ubsMessage) ? getText("com.calnetor.confluence.plugins.confiforms.messages.onlyOneRecordPerUser") : ubsMessage, true, RegEntryDef.Restrictions.NO_RESTRICTIONS));
				}

				for (RegEntryDef def : fieldDefs) {
					if (def.hasValidation() && def.isUniqueValue()) {
						uniqueDefs.add(def);
					}
				}

				// A missing or non-numeric maxCapacity gives 0, meaning no limit. With maxCapacity
				// 10 and 10 stored records, a new record is rejected while updates still pass.
				Integer maxCapacity = getMaxCapacity(formName, macroDefinitions);
				if (maxCapacity > 0 && unsaved) {
					// The full record list is loaded at most once here and shared by capacity,
					// expressions, uniqueness, rules and the evaluation-license check.
					if (all == null) {
						all = storageManager.findAll(storagePage, formName).getEntries();	
					}

					if (all.size() >= maxCapacity) {
						String maxCapacityMessage = MacroUtils.getConfiFormParameter(macroDefinitions, formName, "maxCapacityMessage");						
						addActionErrorToSession(maxCapacityMessage == null || maxCapacityMessage.trim().isEmpty() ? getText("com.calnetor.confluence.plugins.confiforms.messages.maxCapacityHasReached") : maxCapacityMessage, scope);
						return handleError(inlineEdit);
					}
				}

				Map<String, String> cacheForKeys = new HashMap<String, String>();

				// Expressions are recomputed for new records, and for real saves whose content
				// differs from the stored record. Validation-only updates never recompute them.
				boolean shouldRecalculate = unsaved || !getValidateOnly() && hasChanged(regEntry, existing);

				for (RegEntryDef def : fieldDefs) {
					def.clearRestrictions();

					if (def.isExpression()) {
						if (all == null) {
							all = storageManager.findAll(storagePage, formName).getEntries();
						}

						calculateExpression(userServiceContext, all, unsaved, cacheForKeys, shouldRecalculate, def);
					}
				}
								
				// The first unique field that already holds the same value in another record ends
				// the request.
				if (!uniqueDefs.isEmpty()) {
					if (all == null) {
						all = storageManager.findAll(storagePage, formName).getEntries();
					}

					for (RegEntryDef ud : uniqueDefs) {
						if (!validateUnique(all, ud, regEntry)) {
							addActionErrorToSession(ud.hasValidationMessage() ? ud.getValidationMessage() : getText("com.calnetor.confluence.plugins.confiforms.messages.onlyOneRecord", new Object[] { ud.getTitle() }), scope);							
							return handleError(inlineEdit);
						}
					}
				}

				recalculateAutoLinks(userServiceContext, fieldDefs, preAssignedId);

				boolean locked = isLocked(formName, macroDefinitions);
				
				if (locked) {
					String lockedMessage = MacroUtils.getConfiFormParameter(macroDefinitions, formName, "lockedMessage");
					addActionErrorToSession(lockedMessage == null || lockedMessage.trim().isEmpty() ? getText("com.calnetor.confluence.plugins.confiforms.messages.formIsLocked") : lockedMessage, scope);
					return handleError(inlineEdit);
				}

				// The form flags are read only after all validation, since none of them affects
				// the checks above.
				disableReindex = Boolean.parseBoolean(MacroUtils.getConfiFormParameter(macroDefinitions, formName, "disablePageIndex"));
				boolean bypassAttachmentCreatePermission = isBypassAttachmentCreatePermission(formName, macroDefinitions);
				boolean caseSensitiveSearch = Boolean.parseBoolean(MacroUtils.getConfiFormParameter(macroDefinitions, formName, "caseSensitiveSearch"));

				String secureStorageParam = MacroUtils.getConfiFormParameter(macroDefinitions, formName, "secureStorage");
				boolean secureStorage = Boolean.parseBoolean(secureStorageParam);
				String additionalFormAdmins = MacroUtils.getConfiFormParameter(macroDefinitions, formName, "additionalFormAdmins");

				final String formSuperUsers = MacroUtils.getConfiFormParameter(macroDefinitions, formName, "formSuperUsers");

				additionalFormAdmins = GeneralUtils.unnullify(additionalFormAdmins).trim();
				// For example, additionalFormAdmins " g1 " and formSuperUsers "u1" become "g1,u1";
				// a blank admin list leaves just "u1". Entry references inside the list are then
				// resolved against the record.
				additionalFormAdmins = (StringUtils.isBlank(additionalFormAdmins) ? "" : (additionalFormAdmins + ",")) + GeneralUtils.unnullify(formSuperUsers);

				if (ValueFinder.hasEntryRef(additionalFormAdmins)) {
					additionalFormAdmins = ValueFinder.applyContextDataVars(additionalFormAdmins, ValueFinder.createCopyWithExtendedContext(regEntry, userServiceContext), AuthenticatedUserThreadLocal.get(), fieldDefs, false, true, userServiceContext);
				}

				// Child rows created in the second pass are deleted before failing, so a rejected
				// parent leaves none behind.
				if (hasErrors()) {
					// rolling-back the multiRows that have been created
					cleanUpCreateMultiRows(multiRowsCreatedBySubmit);

					return handleError(inlineEdit);
				}

				if (!getValidateOnly()) {
					// With secureStorage, uploads go to a per-record child page titled
					// "storage_<id>" instead of the storage page. New records use the pre-assigned
					// id for that title.
					if (secureStorage && hasFileDefs(fieldDefs) && hasAttachmentsUploaded) {

						AttachmentStoragePage attachmentStoragePage = prepareAttachmentStorage(regEntry.isUnsaved() ? preAssignedId : regEntry.getId(), username, additionalFormAdmins, storagePage);

						attachmentStorage = attachmentStoragePage.getPage();
						attachmentStorageHasBeenCreated = attachmentStoragePage.isAttachmentStorageHasBeenCreated();
					}

					if (hasAttachmentsUploaded) {
						try {
							attachmentUploads.addAll(attachFiles(attachmentStorage, fieldDefs, fileUploadHolder, bypassAttachmentCreatePermission));
						} catch (IOException e) {
							ConfiLogger.logWarn("Attaching files has resulted in an exception", e);
						}
					}

				}

				boolean hasFiles = false;

				String copiedFromId = getParameterValue("copiedFromId");

				for (RegEntryDef def : fieldDefs) {
					if (isFileFieldDef(def)) {
						
						if (StringUtils.isNotBlank(copiedFromId)) {

							// For a copy, the source record's attachments for this field are
							// copied to the current attachment storage, and their metadata is
							// merged into the field as if freshly uploaded.
							RegEntry sourceEntry = storageManager.findById(storagePage, formName, copiedFromId);
							if(sourceEntry != null) {
								Attachment[] attachments = storageManager.getAttachment(sourceEntry, def);

								if(attachments != null && attachments.length > 0) {
									if (secureStorage) {
										AttachmentStoragePage attachmentStoragePage = prepareAttachmentStorage(regEntry.isUnsaved() ? preAssignedId : regEntry.getId(), username, additionalFormAdmins, storagePage);

										attachmentStorage = attachmentStoragePage.getPage();
										attachmentStorageHasBeenCreated = attachmentStoragePage.isAttachmentStorageHasBeenCreated();
									}
									
									List<Attachment> copiedAttachments = new ArrayList<>();
									
									for (Attachment attachment : attachments) {
										Attachment copiedAttachment = storageManager.copyAttachment(attachment, attachmentStorage, true);
										copiedAttachments.add(copiedAttachment);
									}

									for (Attachment copiedAttachment : copiedAttachments) {
										String fileName = copiedAttachment.getFileName();

										Map<String, String[]> params = new HashMap<String, String[]>();

										params.put(def.getName(), new String[] { fileName });
										params.put(def.getName() + "contentType", new String[] { copiedAttachment.getMediaType() });
										params.put(def.getName() + "version", new String[] { String.valueOf(copiedAttachment.getVersion()) });
										params.put(def.getName() + "id", new String[] { String.valueOf(copiedAttachment.getId()) });
										params.put(def.getName() + "name", new String[] { copiedAttachment.getFileName() });

										String parameterValue = def.getParameterValue(def.getName(), params);

										String existingValue = regEntry.getFieldValue(def.getName());
										String mergedValue = ((FileRegEntryDef) def).merge(existingValue, parameterValue);

										regEntry.addFieldValue(def.getName(), mergedValue);
									}
								}
							}
						}
						
						// Each upload for this field is matched to its stored attachment by name
						// and MD5, so the field value carries content type, version, id and name.
						// It is then merged with the existing value.
						if (!fileUploadHolder.isEmpty()) {
							hasFiles = true;
							
							for (FileUploadHolder uploadHolder : fileUploadHolder) {
								if (uploadHolder.isFor(def.getName())) {
									File file = uploadHolder.getFile();
									String fileName = uploadHolder.getName();

									Map<String, String[]> params = new HashMap<String, String[]>();

									params.put(def.getName(), new String[] { fileName });
									if (attachmentUploads != null && !attachmentUploads.isEmpty()) {

										Attachment attachment = findAttachment(attachmentStorage, attachmentUploads, file, fileName);

										if (attachment != null) {
											params.put(def.getName() + "contentType", new String[] { attachment.getMediaType() });
											params.put(def.getName() + "version", new String[] { String.valueOf(attachment.getVersion()) });
											params.put(def.getName() + "id", new String[] { String.valueOf(attachment.getId()) });
											params.put(def.getName() + "name", new String[] { attachment.getFileName() });
										}
									}

									if (!def.isLegalValue(fileName) && StringUtils.isNotBlank(fileName)) {										
										String errorMessage = getText("com.calnetor.confluence.plugins.confiforms.messages.illegalValue", new Object[] { GeneralUtils.xssOWASPSafe(fileName), def.getTitle() });
										
										addActionErrorToSession(errorMessage, scope, false);
										addErrorField(GeneralUtils.xssOWASPSafe(def.getName()), errorMessage, false);
									}
									
									if (StringUtils.isNotBlank(fileName) && !def.isValid(fileName)) {
										String validationMessage = def.getValidationMessage();
										String errorMessage = StringUtils.isBlank(validationMessage) ? getText("com.calnetor.confluence.plugins.confiforms.messages.fieldIsInvalidFormat", new Object[] { GeneralUtils.xssOWASPSafe(fileName), def.getTitle(), def.getValidation() }) : validationMessage;
										addActionErrorToSession(errorMessage, scope, false);
										addErrorField(GeneralUtils.xssOWASPSafe(def.getName()), errorMessage, false);
									}

									String parameterValue = def.getParameterValue(def.getName(), params);

									String existingValue = regEntry.getFieldValue(def.getName());
									String mergedValue = ((FileRegEntryDef) def).merge(existingValue, parameterValue);

									regEntry.addFieldValue(def.getName(), mergedValue);
								}
							}
						}
					}
				}

				// The file values changed the entry, so auto links and expressions are computed
				// once more.
				if (hasFiles) {
					// the entry has been updated with the attached files, so auto links and expressions are calculated again
					
					recalculateAutoLinks(userServiceContext, fieldDefs, preAssignedId);
					
					for (RegEntryDef def : fieldDefs) {
						def.clearRestrictions();
						
						if (def.isExpression()) {
							if (all == null) {
								all = storageManager.findAll(storagePage, formName).getEntries();
							}
							
							calculateExpression(userServiceContext, all, unsaved, cacheForKeys, shouldRecalculate, def);
						}
					}					
				}
				
				// Validation rules run on a working copy with the stored record as previous state.
				// applyRules returns the record list, which replaces all for the later license
				// check.
				if (!isSkipFieldRestrictionsAndValidationCheck()) {
					List<ConfiFormFieldRules> fieldDefRules = MacroUtils.findFieldRules(conversionContext, formConfig, xhtmlUtils, false, fieldDefs, true, userMacroLibraryMacros, userServiceContext);
					WorkingCopyRegEntry workingCopyRegEntry = null;
					
					if (regEntry instanceof WorkingCopyRegEntry) {
						workingCopyRegEntry = (WorkingCopyRegEntry) regEntry;
					} else {
						Map<String, String> workingContext = ValueFinder.getWorkingContext(userServiceContext);
						workingContext.put("_page", getPage().getIdAsString());
						workingContext.put("_storagePage", storagePage.getIdAsString());

						workingCopyRegEntry = WorkingCopyRegEntry.create(ValueFinder.createCopyWithContext(regEntry, workingContext, userServiceContext));
						workingCopyRegEntry.setPreviousState(existing);
					}
					
					long validationRulesStart = System.currentTimeMillis();
					
					BaseAction.ValidationResult validationResult = new BaseAction.ValidationResult();
					all = applyRules(fieldDefRules, workingCopyRegEntry, storagePage, getPage(), formName, fieldDefs, userServiceContext, unsaved, caseSensitiveSearch, validationResult);
					
					addValidationErrors(scope, validationResult);
					
					validationRulesFinish = System.currentTimeMillis() - validationRulesStart;
				}

				// Errors from the rules also roll back the child rows created in this submit.
				if (hasErrors()) {
					// rolling-back the multiRows that have been created
					cleanUpCreateMultiRows(multiRowsCreatedBySubmit);

					return handleError(inlineEdit);
				}

				String redirectUrl = "";
				String message = findParameter(regControlDefs, formName, "registrationMessage", paramsHash, macroIdHash);

				// Updates take their message and redirect from the edit control. "@self" alone
				// becomes the current URL, "@self" inside a URL is replaced by it, and "#tab"
				// becomes the current URL + "#tab".
				if (!unsaved) {
					String body = currentPageContext.getPageContext().getEntity().getBodyAsString();
					List<MacroDefinition> editControlsDefs = MacroUtils.findMacroDefinitions("confiform-entry-edit", body, xhtmlUtils, currentPageContext, userMacroLibraryMacros, userServiceContext);

					message = findParameter(editControlsDefs, null, "updateMessage", paramsHash, macroIdHash);
					redirectUrl = findParameter(editControlsDefs, null, "redirectUrl", paramsHash, macroIdHash);
					if (StringUtils.isNotBlank(redirectUrl)) {
						if ("@self".equals(redirectUrl)) {
							redirectUrl = GeneralUtils.getCurrentUrl();
						} else if (redirectUrl.contains("@self")) {
							redirectUrl = StringUtils.replace(redirectUrl, "@self", GeneralUtils.getCurrentUrl());
						} else if (redirectUrl.startsWith("#")) {
							redirectUrl = GeneralUtils.getCurrentUrl() + redirectUrl;
						}
					}
				}

				String _redirectUrl = getParameterValue("_redirectUrl");
				// A _redirectUrl from the request is used only when isLocalRedirect accepts it.
				if (StringUtils.isNotBlank(_redirectUrl) && isLocalRedirect(_redirectUrl)) {
					redirectUrl = _redirectUrl;
				}

				if (!getValidateOnly()) {

					// noEventPropagation drops every rule. noCascading drops only the actions that
					// create, delete, copy, number or update other records, and leaves the rest.
					if (Boolean.parseBoolean(getParameterValue("noEventPropagation"))) {
						ifttTs.clear();
					}
					
					if (Boolean.parseBoolean(getParameterValue("noCascading"))) {
						ifttTs.removeIf(rule -> "Create ConfiForms Entry".equals(rule.getAction()) || ("Delete ConfiForms Entry".equals(rule.getAction()) || "Generate next number".equals(rule.getAction()) || "Synchronize smart field references".equals(rule.getAction()) || "Update ConfiForms entries by filter".equals(rule.getAction()) || "Copy ConfiForms Data".equals(rule.getAction())));
					}
					
					ConfiLogger.log("About to save the record on form: '" + formName + "' page id = " + storagePage.getIdAsString());
					
					// The lock is passed to save. recordSaved turns off the cleanup in finally,
					// and savedEvent stays readable through getLastSavedEvent.
					savedEvent = storageManager.save(storagePage, getPage(), formName, regEntry, username, ifttTs, preAssignedId, FormExecutionContext.create(disableReindex, isDebug, bypassAttachmentCreatePermission), lock);
					recordSaved = true;
					
					String id = savedEvent.getEntry().getId();
					
					regEntry.setId(id);
					
					// fill in the cache with the saved entry
					new ResultCacheableStorageManager(userServiceContext).findById(storagePage, formName, id, true);							
										
					message = GeneralUtils.unnullify(message);
					message = ValueFinder.applyContextDataVars(message, savedEvent.getEntry(), AuthenticatedUserThreadLocal.get(), fieldDefs, false, false, userServiceContext);

					// The rule log goes to the session warnings only in debug mode, with line
					// breaks converted to <br />.
					if (isDebug && (savedEvent.getExecutedRules() != null && !savedEvent.getExecutedRules().isEmpty())) { // debug mode for the form
						String executedRulesAsMessages = "<h2>ConfiForms IFTTT actions debug log (in the order of invocation)</h2>Form: '<strong>" + formName + "</strong>'" + "<br/>Event type: <strong>" + savedEvent.getEvent() + "</strong>" + " Executed IFTTT rules count: " + savedEvent.getExecutedRules().size() + " <br/>" + savedEvent.getExecutedRulesLog() 
								+ "<hr/>" + " Validation rules applied in: " + validationRulesFinish + " ms" + "<br/>Total invocation time: " + (System.currentTimeMillis() - started) + " ms";
						
						storeActionWarningsInSession(Collections.nCopies(1, executedRulesAsMessages.replaceAll("(\r\n|\n)", "<br />")));
					}
					
                    if (!inlineEdit) {
						
						// The template context gains rule results as iftttResult_0, iftttResult_1
						// and so on, plus the custom results. The message is evaluated as a
						// Velocity template against it.
						Map<String, Object> context = StorageManager.initializeContext(userServiceContext, storagePage, AuthenticatedUserThreadLocal.get(), fieldDefs, savedEvent);

						if (!savedEvent.getEventContext().isEmpty()) {
							int i = 0;
							for (Object obj : savedEvent.getEventContext()) {
								context.put("iftttResult_" + i++, obj);
							}

							context.putAll(savedEvent.getCustomResultsContext());
						}

						message = storageManager.evaluateVelocityTemplate(message, context);
						addActionMessageToSession(message, scope);
						addActiveRecordRef(id, scope);

						// For a new record, the register control's redirectUrl replaces whatever
						// was chosen above, including _redirectUrl, even when it is blank.
						if (unsaved) {
							redirectUrl = findParameter(regControlDefs, formName, "redirectUrl", paramsHash, macroIdHash);
							if (StringUtils.isNotBlank(redirectUrl)) {
								if ("@self".equals(redirectUrl)) {
									redirectUrl = GeneralUtils.getCurrentUrl();
								} else if (redirectUrl.contains("@self")) {
									redirectUrl = StringUtils.replace(redirectUrl, "@self", GeneralUtils.getCurrentUrl());
								} else if (redirectUrl.startsWith("#")) {
									redirectUrl = GeneralUtils.getCurrentUrl() + redirectUrl;
								}
							}
						}

						if (StringUtils.isNotBlank(redirectUrl)) {
							// The redirect target has entry references resolved against the saved
							// record on the page, and is then evaluated as a template.
							String endpoint = ValueFinder.applyContextDataVars(redirectUrl, createPageAwareCopy(conversionContext.getEntity(), getPage(), savedEvent.getEntry(), userServiceContext), AuthenticatedUserThreadLocal.get(), fieldDefs, false, false, userServiceContext, true);
							boolean redirectUrlOpensInNew = Boolean.parseBoolean(findParameter(regControlDefs, formName, "redirectUrlOpensInNew", paramsHash, macroIdHash));

							String redirectPoint = storageManager.evaluateVelocityTemplate(endpoint, context);

							addActiveRedirect(redirectPoint, redirectUrlOpensInNew, scope);
						}

						handleRedirectsAndJavaScriptInstructions(scope, savedEvent);
					} else {
						addInlineJS(savedEvent);
					}
				}
			} catch (Throwable e) {
				// Every failure, including Errors, becomes a session error with a random reference
				// that is also written to the log. IllegalArgumentExceptions are neither logged
				// nor given a reference, and their message is shown as it is.
				String errorRef = UUID.randomUUID().toString();

				if (!(e instanceof IllegalArgumentException)) {
					ConfiLogger.log("ConfiForms SaveAction (validateOnly = " + getValidateOnly() + ") execution has failed. Ref:" + errorRef + ")", e);
				}

				if (e instanceof ConfiFormsEventsAwareException && isDebug) { // debug mode mainly
					IFTTTEvent event = ((ConfiFormsEventsAwareException) e).getEvent();
					if (event != null && (event.getExecutedRules() != null && !event.getExecutedRules().isEmpty())) { // debug mode for the form
						String executedRulesAsMessages = "<h2>ConfiForms IFTTT actions debug log (in the order of invocation)</h2>Form: '<strong>" + formName + "</strong>'" + "<br/>Event type: <strong>" + event.getEvent() + "</strong>" + " Executed IFTTT rules count: " + event.getExecutedRules().size() + " <br/>" + event.getExecutedRulesLog() + "<hr/>" + " Total invocation time: " + (System.currentTimeMillis() - started) + " ms";

						storeActionWarningsInSession(Collections.nCopies(1, executedRulesAsMessages.replaceAll("(\r\n|\n)", "<br />")));
					}
				}

				String message = e instanceof IllegalArgumentException ? e.getMessage() : "Unexpected error while saving the record. Please contact your Confluence support team for assistance" + getErrorMessage(e, formDebugMode) + ". Details are available in the server logs";

				// A StackOverflowError as the cause is reported as rules that trigger each other
				// endlessly.
				if (e.getCause() instanceof StackOverflowError) {
					message = "Incorrect configuration for IFTTT Rules - infinite loop. Most probably your IFTTT rules on 'onModified' are set to fire another onModified event (updating the same record, for example)";
				}

				// Admins, debug forms, forms with showOriginalErrors, and causes that are
				// IllegalArgumentExceptions see the exception's own message instead of the generic
				// text.
				if (isAdmin || formDebugMode || (e.getCause() instanceof IllegalArgumentException) || showOriginalErrors) {

					if (e.getCause() == null) {
						if (StringUtils.isNotBlank(e.getMessage())) {
							message = e.getMessage();
						}
					} else if (StringUtils.isNotBlank(e.getCause().getMessage())) {
						message = e.getMessage();
					}
					
					if (e instanceof RuleExecutingCounterThreadLocal.MaxCounterReachedArgumentException) {
						RuleExecutingCounterThreadLocal.MaxCounterReachedArgumentException mcex = (RuleExecutingCounterThreadLocal.MaxCounterReachedArgumentException) e;
						String executedRulesAsMessages = "<h2>ConfiForms IFTTT actions debug log (in the order of invocation)</h2>Form: '<strong>" + formName + "</strong>'" + "<br/>Executed IFTTTs (count = " +  mcex.getRules().size() + ") : " + mcex.getExecutedRulesLog() + "<hr/>" + " Total invocation time: " + (System.currentTimeMillis() - started) + " ms";

						storeActionWarningsInSession(Collections.nCopies(1, executedRulesAsMessages.replaceAll("(\r\n|\n)", "<br />")));						
					}					
				}

				message += (e instanceof IllegalArgumentException ? "" : (" (Ref: " + errorRef + ")"));
				addActionErrorToSession(message, scope);
			}
			
			// Inline edits always return INLINE here, even after a caught failure. The error is
			// then only in the session.
			if(inlineEdit) {
				super.execute();
				resetCaptcha();
				return INLINE;
			}

			if(!getValidateOnly()) {
				resetCaptcha();
			}

            readyHtml = regEntry != null ? new JSONObject().put("id", regEntry.getId()).toString() : "";
			return hasToRedirectToCustomUrl() ? "toredirect" : SUCCESS;
		} finally {			
            // When nothing was saved, a storage page created by this request is trashed (never the
            // storage page itself), and each upload is deleted one by one, ignoring failures.
            if ((getValidateOnly() || hasErrors()) && !recordSaved) {
                if (attachmentStorage != null && (attachmentStorage.getId() != storagePage.getId() && attachmentStorageHasBeenCreated)) {
                    pageManager.trashPage(attachmentStorage);
                }

                for (AttachmentUpload attachmentUpload : attachmentUploads) {
                    try {
                        Attachment attachment = attachmentManager.getAttachment(storagePage, attachmentUpload.getUploadedFilename(), attachmentUpload.getVersion());
                        attemptToDeleteAttachment(attachmentManager, attachment);
                    } catch (Throwable e) {
                        ConfiLogger.logWarnOnDebug("Failed to remove attachment from server.", e);
                    }
                }
            }

			// Evaluation-license warnings appear only for real saves, and showAddWarning keeps one
			// from being added twice.
			if (!getValidateOnly() && isEvaluationLicense()) {

				if (all == null) {
					all = storageManager.findAll(storagePage, formName).getEntries();
				}

				if (all.size() >= 25) {
					if (showAddWarning(validationAwareSupport.getActionErrors())) {
						addActionErrorToSession("Your record has been saved. This message is shown here because you are using ConfiForms app EVALUATION license and have stored more than 25 records in one dataset. If you plan to continue to use it (without any limits), please consider purchasing a valid license for the app. Thank you!", scope);
					}
				} else if (totalRecordsProcessedExceedsLimits(storageManager) && showAddWarning(validationAwareSupport.getActionErrors())) {
					addActionErrorToSession("Your record has been saved. This message is shown here because you are using ConfiForms app with an EVALUATION license and have processed more than the allowed limits. If you plan to continue to use it (without any limits), please consider purchasing a valid license for the app. Thank you!", scope);
				}
			}
			
			// Unlock failures are ignored, so the cleanup below always runs.
			try {
				if (isUseLock() && (lock != null)) {
					lock.unlock();
					ConfiLogger.log("Lock was released - " + lock);
				}
			} catch(Throwable e) {
				
			}
		
			// cache
			new ResultCacheableStorageManager(userServiceContext).clearCacheFor(storagePage, formName);
			
			ConfiLogger.log("ConfiForms SaveAction (validateOnly = " + getValidateOnly() + ") executed in " + (System.currentTimeMillis() - started) + " ms, for record = " + regEntry + " in the form '" + formName + "'");
		}
	}

	/**
	 * Deletes each child record created by this submit, addressed directly by page id, form name
	 * and record id.
	 */
	private void cleanUpCreateMultiRows(Map<String, String[]> multiRowsCreatedBySubmit) {
		if (!multiRowsCreatedBySubmit.isEmpty()) {
			for (Map.Entry<String, String[]> entry : multiRowsCreatedBySubmit.entrySet()) {
				String entryId = entry.getKey();
				String entryFormName = entry.getValue()[0];
				String entryFormPageId = entry.getValue()[1];

				storageManager.deleteDirectById(GeneralUtils.toLong(entryFormPageId), entryFormName, entryId);
			}
		}
	}

	/**
	 * Checks apply only to required fields that are either not auto fields or are file fields, and
	 * that the user may edit. A hidden field that is blank falls back to its configured value
	 * first.
	 */
	private void validateRequired(RegEntryDef def, String parameterValue, String scope) {
		if (def.isRequired() && (!def.isAutoField() || (isFileFieldDef(def))) && !isEditRestricted(def, AuthenticatedUserThreadLocal.get())) {
			String validationMessage = def.getValidationMessage();
			String errorMessage = StringUtils.isBlank(validationMessage) ? getText("com.calnetor.confluence.plugins.confiforms.messages.fieldIsRequired", new Object[] { def.getTitle() }) : validationMessage;
			if (def instanceof HiddenRegEntryDef) {

				String defaultValue =  ((HiddenRegEntryDef) def).getValue();
				
				if (parameterValue == null || parameterValue.trim().isEmpty()) {
					parameterValue = defaultValue;
				}
			}
			
			// For fields with a value list, a value that maps to a label counts as present even if
			// the field calls it empty. Without a list, blank or empty multi-values fail, and a
			// file field fails when neither a new name nor a stored value exists.
			if (def.hasValues()) {
				String labelValue = def.tryToGetLabelForValue(parameterValue);
				if (StringUtils.isBlank(labelValue) && (StringUtils.isBlank(parameterValue) || def.isEmptyValue(parameterValue))) {
					addActionErrorToSession(errorMessage, scope);
					addErrorField(def.getName(), errorMessage);
				}
			} else if (parameterValue == null || parameterValue.trim().isEmpty() || (def instanceof MultiValueSupportRegEntryDef && def.isEmptyValue(parameterValue)) || (isFileFieldDef(def) && StringUtils.isBlank(parameterValue) && def.isEmptyValue(regEntry.getFieldValue(def.getName())))) {
				addActionErrorToSession(errorMessage, scope);
				addErrorField(def.getName(), errorMessage);
			}

		}
	}

	/**
	 * The record key is built from the comma-separated key fields. Only formula fields, or any
	 * expression on a new record, are computed, and only when recomputation is due and the active
	 * field is unset or is this field.
	 */
	private void calculateExpression(UserServiceContext userServiceContext, List<RegEntry> all, boolean unsaved, Map<String, String> cacheForKeys, boolean shouldRecalculate, RegEntryDef def) {
		String keyFields = ((CalculatedRegEntryDef) def).getKey();
		String expression = ((CalculatedRegEntryDef) def).getExpression();

		Collection<ConfiFormField> keys = asConfiFormFields(keyFields);
		String key = AbstractConfiFormMacro.generateEntryKey(keys, regEntry, fieldDefs, userServiceContext, cacheForKeys);

		if (def.isFormula() || unsaved) {
			if (shouldRecalculate && StringUtils.isNotBlank(expression) && (StringUtils.isBlank(getActiveField()) || def.getName().equals(getActiveField()))) { // when an active field is set, recalculate only that field
				Object calculated = AbstractConfiFormMacro.calculateExpression(def, expression, regEntry, key, keys, all == null ? Collections.<RegEntry> emptyList() : new ArrayList<RegEntry>(all), fieldDefs, userServiceContext, cacheForKeys);
				// A null result stores "". A BigDecimal is written in plain notation, so 1E+3 is
				// stored as "1000".
				regEntry.addFieldValue(def.getName(), calculated == null ? "" : (calculated instanceof BigDecimal ? ((BigDecimal) calculated).toPlainString() : calculated).toString());
			}
		}
	}

	/**
	 * Children loaded from plain ids have no prefix, so an index past the array gives "".
	 */
	private String getFieldPrefixName(String[] prefixes, int index) {
		return prefixes.length > index ? prefixes[index] : "";
	}

	/**
	 * Relative targets such as "/display/x" or "page?x=1", which have no scheme and no authority,
	 * are accepted. "//host/x" has an authority but no scheme and is refused, and absolute URLs
	 * must be http or https on the request's own server name. Unparsable text is refused.
	 */
	private boolean isLocalRedirect(String url) {
		try {
			URI uri = new URI(url.trim());
			if (uri.getScheme() == null && uri.getRawAuthority() == null) {
				return true;
			}

			HttpServletRequest request = GeneralUtils.getRequest();
			return request != null && ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) && uri.getHost() != null && uri.getHost().equalsIgnoreCase(request.getServerName());
		} catch (URISyntaxException e) {
			return false;
		}
	}

	/**
	 * Reports true for the first file field that has multipart files under prefix + name, or JSON
	 * file objects in the parameter of the bare name.
	 */
	private boolean hasUploadedFiles(List<RegEntryDef> defs, HttpRequestHelper httpRequestHelper, String fieldPrefix) {
		for (RegEntryDef def : defs) {
			if (isFileFieldDef(def)) {
				String fieldName = def.getName();
				File[] files = httpRequestHelper.getFiles(GeneralUtils.unnullify(fieldPrefix) + fieldName);
				if (files != null && files.length > 0) {
					return true;
				} else {
					Map parameters = getParameters();
					Object o = parameters.get(def.getName()); // base64 str JSON
					if (o instanceof String[] && !getJsonFileHolders(((String[]) o)).isEmpty()) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Each value that is a JSON object yields one holder, and each array yields one per element.
	 * Any other value is ignored.
	 */
	private static List<JsonFileHolder> getJsonFileHolders(String[] paramValues) {
		List<JsonFileHolder> jsonFileHolders = new ArrayList<JsonFileHolder>();

		for (String paramValue : paramValues) {
			if (GeneralUtils.isJSONObject(paramValue)) {
				jsonFileHolders.add(JsonFileHolder.create(paramValue));
			} else if (GeneralUtils.isJSONArray(paramValue)) {
				JSONArray array = new JSONArray(paramValue);
				for (int j = 0; j < array.length(); j++) {
					jsonFileHolders.add(JsonFileHolder.create(array.getJSONObject(j)));
				}
			}
		}

		return jsonFileHolders;
	}

	private String getFileFieldName(String fieldName) {
		return GeneralUtils.unnullify(fieldPrefix) + fieldName;
	}

	/**
	 * An attachment with a single version is trashed as a whole. Otherwise only this version is
	 * removed, and only when a reload by id shows the same version number; failures there are
	 * logged and swallowed.
	 */
	public static void attemptToDeleteAttachment(AttachmentManager attachmentManager, Attachment attachment) {
		if (attachment != null && !attachment.isDeleted()) {
			if (attachmentManager.getAllVersions(attachment).size() == 1) {
				attachmentManager.trash(attachment);
			} else {
				try {
					Attachment attachmentReload = GeneralUtils.getAttachment(attachmentManager, attachment.getId());
					if (attachmentReload != null && !attachmentReload.isDeleted()) {

						if (attachment.getVersion() == attachmentReload.getVersion()) {
							attachmentManager.removeAttachmentVersionFromServer(attachmentReload);
						}
					}

					ConfiLogger.log("Attachment version has been removed");
				} catch (Throwable e) {
					ConfiLogger.log("Could not remove attachment (version), Attachment = " + attachment, e);
				}
			}
		}
	}

	/**
	 * A plain entry is compared with the stored one through a temporary working copy. A working
	 * copy, or an entry with no stored counterpart, answers for itself.
	 */
	private boolean hasChanged(RegEntry currentEntry, RegEntry previous) {
		if (!(currentEntry instanceof WorkingCopyRegEntry) && previous != null) {
			WorkingCopyRegEntry workingCopyRegEntry = WorkingCopyRegEntry.create(currentEntry);
			workingCopyRegEntry.setPreviousState(previous);
			
			return workingCopyRegEntry.hasChanged();
		}
		
		return currentEntry.hasChanged();
	}

	/**
	 * No-op hook. Subclasses may alter the definitions after they are parsed and before any value
	 * is read.
	 */
	protected void transformFieldDefs(List<RegEntryDef> fieldDefs) {		
		
	}

	/**
	 * Blank names, and names not defined on the child form, are ignored. A value is set only when
	 * the viewer allows editing, and it is parsed by the definition the same way as a request
	 * parameter.
	 */
	private void setValueForFieldOnEntry(UserServiceContext userServiceContext, RegEntry regEntry, List<RegEntryDef> multiRowDefs, String fieldName, String[] values) {
		if (StringUtils.isNotBlank(fieldName)) {
			RegEntryDef def = RegEntryDef.findDefinition(multiRowDefs, fieldName);
			if (def != null) {

				RegEntryViewer fv = new RegEntryViewer(def, multiRowDefs, ConfiFormField.toField(def, false, "", false), userServiceContext);

				if (fv.isEditAllowed(regEntry, def)) {															
					Map<String, String[]> params = new LinkedHashMap<String, String[]>();
					params.put(def.getName(), values);

					regEntry.addFieldValue(fieldName, def.getParameterValue(def.getName(), params));
				}
			}
		}
	}
	
	/**
	 * Script gathered from the saved event for inline edits, returned as it is by getInlineJSHtml.
	 */
	private String inlineJS = "";
	
	public String getInlineJSHtml() {
		return inlineJS;
	}
	
	/**
	 * Scripts are joined in event order. Redirect instructions are registered with an empty scope
	 * and do not open in a new window.
	 */
	private void addInlineJS(IFTTTEvent savedEvent) throws URISyntaxException {

		StringBuilder inlineJS = new StringBuilder();
		
		for (Object obj : savedEvent.getEventContext()) {
			if (obj instanceof JavaScriptSnippet) {
				inlineJS.append(((JavaScriptSnippet) obj).getScript());
			}
			
			if (obj instanceof RedirectInstruction) {
				addActiveRedirect(((RedirectInstruction) obj).getRedirectUrl(), false, "");
			}
		}
		
		this.inlineJS = inlineJS.toString();		
	}

	/**
	 * An anonymous user (null) counts as restricted for any field with edit restrictions.
	 */
	private boolean isEditRestricted(RegEntryDef def, ConfluenceUser user) {
		if (def != null && def.hasEditRestrictions()) {
			if (user == null) {
				return true;
			} else {
				return MacroUtils.isRestricted(def.getEditRestrictionsSettings(), userAccessor, user.getName());
			}
		} else {
			return false;
		}
	}
	
	/**
	 * Returns false if any existing error already carries the evaluation notice, so the notice is
	 * added at most once.
	 */
	private boolean showAddWarning(Collection actionErrors) {
		boolean add = true;
		
		if (actionErrors != null) {
			for (Object actionError : actionErrors) {
				String message = (String) actionError;

				if (StringUtils.isNotBlank(message) && message.contains("This message is shown here because you are using ConfiForms app EVALUATION")) {
					add = false;
				}																
			}			
		}
		
		return add;
	}

	/**
	 * Attachment picker fields report isFile but refer to existing attachments, so they are kept
	 * out of upload handling.
	 */
	public static boolean isFileFieldDef(RegEntryDef def) {
		return !(def instanceof AttachmentsPickerRegEntryDef) && def.isFile(); 
	}
	
	/**
	 * References are resolved on a context copy carrying the pre-assigned id when the record is
	 * new, and written back only to fields whose value holds a reference.
	 */
	private void applyContextVarsOnParameters(UserServiceContext userServiceContext, List<RegEntryDef> fieldDefs, String preAssignedId) {
		
		RegEntry copy = ValueFinder.createCopyWithContext(regEntry.createCopy(), userServiceContext);

		if (copy.isUnsaved()) {
			copy.setId(GeneralUtils.unnullify(preAssignedId).trim());
		}

		for (RegEntryDef def : fieldDefs) {
	
			String fieldValue = copy.getFieldValue(def.getName());
			if (StringUtils.isNotBlank(fieldValue) && ValueFinder.hasEntryRef(fieldValue)) {
				fieldValue = ValueFinder.applyContextDataVars(fieldValue, copy, AuthenticatedUserThreadLocal.get(), fieldDefs, false, false, userServiceContext, true);
				regEntry.addFieldValue(def.getName(), fieldValue);
			}
			
		}
	}

	/**
	 * For example, fields "status,tags" with status "open" and tags holding ids a and b give
	 * "status:open AND (tags:a OR tags:b)". An empty multi-value field adds nothing, and a single
	 * id such as "x,y" expands to "(f:x OR f:y)".
	 */
	public static String prepareDistinctFilter(String fieldsForDistinct, RegEntry regEntry, List<RegEntryDef> fieldDefs) {
		StringBuilder sb = new StringBuilder();
		String[] fields = fieldsForDistinct.split(",");

		for (String field : fields) {
			RegEntryDef def = RegEntryDef.findDefinition(fieldDefs, ValueFinder.extractRoot(field));
			
			if (def instanceof MultiValueSupportRegEntryDef) {
				
				MultiValueHolder mvh = new MultiValueHolder(regEntry.getFieldValue(field.trim()), (def instanceof MultiUserSelectRegEntryDef));
				
				if (!mvh.isEmpty()) {
					if (sb.length() > 0) {
						sb.append(" AND ");
					}				
					
					if (mvh.getSize() > 1) {
						sb.append("(");
						
						Iterator<String> iterator = mvh.getIds().iterator();
						
						while (iterator.hasNext()) {
							String mvhValue = iterator.next();
							
							sb.append(field.trim()).append(":").append(mvhValue);
							
							if (iterator.hasNext()) {
								sb.append(" OR ");
							}
						}
						
						sb.append(")");
					} else {
						String mvhValue = mvh.getIds().iterator().next();
						
						if (StringUtils.isNotBlank(mvhValue)) {
							String[] vals = mvhValue.split(",");
							if (vals.length == 1) {
								sb.append(field.trim()).append(":").append(mvhValue);
							} else {
								sb.append("(");
								
								for (int i = 0; i < vals.length; i++) {
									if (i > 0) {
										sb.append(" OR ");
									}
									
									sb.append(field.trim()).append(":").append(vals[i]);
								}
								
								sb.append(")");
							}
						}						
					}					
				}
			} else { 			
				if (sb.length() > 0) {
					sb.append(" AND ");
				}
				
				sb.append(field.trim()).append(":").append(regEntry.getFieldValue(field.trim()));
			}
		}
		
		return sb.toString();
	}
		
	/**
	 * Each auto link's pattern is split into a link and a label, both resolved against a context
	 * copy of the entry (using the pre-assigned id when new), and stored as link + "|" + label.
	 */
	public void recalculateAutoLinks(UserServiceContext userServiceContext, List<RegEntryDef> fieldDefs, String preAssignedId) {
		if (RegEntryDef.hasAutolinkDefs(fieldDefs)) {
			RegEntry copy = ValueFinder.createCopyWithExtendedContext(regEntry.createCopy(), userServiceContext);

			if (copy.isUnsaved()) {
				copy.setId(GeneralUtils.unnullify(preAssignedId).trim());
			}

			for (RegEntryDef def : fieldDefs) {
				if (def instanceof AutoLinkRegEntryDef) {
					
					String pattern = unnulify(((AutoLinkRegEntryDef) def).getPattern());
			
					String link = LinkRegEntryDef.tryToGetLink(pattern); 
					String label = LinkRegEntryDef.tryToGetLabel(pattern);
	
					String val =  ValueFinder.applyContextDataVars(link, copy, AuthenticatedUserThreadLocal.get(), fieldDefs, false, false, userServiceContext, true) + "|" + ValueFinder.applyContextDataVars(label, copy, AuthenticatedUserThreadLocal.get(), fieldDefs, false, false, userServiceContext);
					
					regEntry.addFieldValue(def.getName(), val);
					
				}
			}
		}
	}
	
	/**
	 * getSession creates a session when none exists, so the active record id is always kept for
	 * the request's user.
	 */
	private void setActiveRegEntryIdToRequest(String regEntryId) {
		HttpServletRequest request = GeneralUtils.getRequest();

		if (request != null && StringUtils.isNotBlank(regEntryId)) {
			HttpSession session = request.getSession();
			if (session != null) {
				session.setAttribute("__cf_active_id", regEntryId);
			}
		}
	}

	/**
	 * Builds the parameters as a request would send them, stamped with the current time and the
	 * user (null becomes ""), and lets the comment definition merge the new entry into the
	 * existing thread.
	 */
	public static String addCommentFieldValue(String value, String username, RegEntryDef def, RegEntry regEntry) {
		Map<String, String[]> params = new HashMap<String, String[]>();

		params.put(def.getName(), new String[] { value });

		params.put(def.getName() + "timestamp", new String[] { String.valueOf(System.currentTimeMillis()) });
		params.put(def.getName() + "user", new String[] { username == null ? "" : username });

		String parameterValue = def.getParameterValue(def.getName(), params);

		String existingValue = regEntry.getFieldValue(def.getName());
		return ((CommentRegEntryDef) def).merge(existingValue, parameterValue);
	}


	/**
	 * The hash picks the comment to drop, and isAdmin is passed through to the definition's
	 * remove.
	 */
	public static void removeComment(String commentHash, RegEntryDef def, RegEntry regEntry, boolean isAdmin) {
		String existingValue = regEntry.getFieldValue(def.getName());
		String mergedValue = ((CommentRegEntryDef) def).remove(existingValue, commentHash, isAdmin);

		regEntry.addFieldValue(def.getName(), mergedValue);
	}

	/**
	 * applyRestrictionsOnFields removes a restricted definition from the list, so an empty list
	 * means the user is restricted. Restriction text is resolved against the current entry when
	 * there is one.
	 */
	private boolean isRestricted(final RegEntryDef def, final UserServiceContext userServiceContext) {
		List<RegEntryDef> fieldDefs = new ArrayList<RegEntryDef>(Collections.nCopies(1, def));
		MacroUtils.applyRestrictionsOnFields(fieldDefs, userAccessor, AuthenticatedUserThreadLocal.getUsername(), new MacroUtils.OnRestrictionCallback() {

			@Override
			public String onRestriction(String restrictions) {
				return regEntry == null ? restrictions : ValueFinder.applyContextDataVars(restrictions, regEntry, AuthenticatedUserThreadLocal.get(), fieldDefs, false, true, userServiceContext);
			}
		});

		return fieldDefs.isEmpty();
	}

	private void addFields(List<RegEntryDef> fieldDefs) {
		if (fieldDefs != null) {
			for (RegEntryDef def : fieldDefs) {
				this.fields.add(def.getName());
			}
		}
	}

	private boolean hasFileDefs(List<RegEntryDef> fieldDefs) {
		if (fieldDefs != null) {
			for (RegEntryDef def : fieldDefs) {
				if (isFileFieldDef(def)) {
					return true; 
				}
			}
		}

		return false;
	}

	/**
	 * Pairs the attachment storage page with whether this request created it, so the finally block
	 * trashes only pages it created.
	 */
	private class AttachmentStoragePage {
		private boolean attachmentStorageHasBeenCreated;
		Page page;

		public AttachmentStoragePage(boolean attachmentStorageHasBeenCreated, Page page) {
			this.attachmentStorageHasBeenCreated = attachmentStorageHasBeenCreated;
			this.page = page;
		}

		public boolean isAttachmentStorageHasBeenCreated() {
			return attachmentStorageHasBeenCreated;
		}

		public Page getPage() {
			return page;
		}
	}

	/**
	 * Reuses a page titled "storage_<id>" in the parent's space. Otherwise it creates one with
	 * View permission for the submitter, when known, and for each admin entry that resolves to a
	 * group or a user; a name that is both gets both permissions.
	 */
	private AttachmentStoragePage prepareAttachmentStorage(String entryId, String username, String additionalFormAdmins, AbstractPage parentPage) {
		String title = "storage_" + entryId;

		Page page = pageManager.getPage(parentPage.getSpaceKey(), title);
		if(page == null) {

			Page htmlPage = new Page();
			htmlPage.setSpace(parentPage.getSpace());
			htmlPage.setTitle(title);
			htmlPage.setBodyAsString("<p>Page to store user attachment(s) securely.</p>\n"
					+ "<p> </p>\n" + "<p>\n"
					+ "  <ac:structured-macro ac:name=\"attachments\" ac:schema-version=\"1\"/>\n"
					+ "</p>\n");
			htmlPage.setCreationDate(new Date());
			htmlPage.setLastModificationDate(new Date());

			if (StringUtils.isNotBlank(username)) {
				htmlPage.addPermission(ContentPermission.createUserPermission("View", username));
			}

			if (StringUtils.isNotBlank(additionalFormAdmins)) {
				String[] usersOrGroups = GeneralUtils.splitWithTrim(additionalFormAdmins, ",");
				for(String usersOrGroup : usersOrGroups) {

                    Group group = userAccessor.getGroup(usersOrGroup.trim());
					if (group != null) {
                        htmlPage.addPermission(ContentPermission.createGroupPermission("View", usersOrGroup));
					}

                    ConfluenceUser user = userAccessor.getUserByName(usersOrGroup);
					if(user != null) {
						htmlPage.addPermission(ContentPermission.createUserPermission("View", user));
					}
				}
			}

            // The new page is saved first, then added as a child of the parent, and the parent is
            // saved again to record that link.
            pageManager.saveContentEntity(htmlPage, new DefaultSaveContext(true, false, true));

			((Page) parentPage).addChild(htmlPage);
            pageManager.saveContentEntity(parentPage, new DefaultSaveContext(true, false, true));

            return new AttachmentStoragePage(true, htmlPage);
		}
        return new AttachmentStoragePage(false, page);
	}

	/**
	 * Anonymous users get a null current user, so presets that need user data cannot fill it.
	 */
	private RegEntry createRegEntry(String presetValues, RegEntry.RegEntryValueTransformer transformer) {
		UserFromEntry currentUser = isAnonymousUser() ? null : storageManager.lookupUserByUserNameOrUserKey(AuthenticatedUserThreadLocal.getUsername(), false);
		return RegEntry.createFromPreset(presetValues, currentUser, transformer);
	}

	/**
	 * Presence of the key counts, even with an empty value, which keeps the "given but empty"
	 * cases apart from "absent".
	 */
	private boolean isParameterGiven(Map parameters, String paramName) {
		return parameters.containsKey(paramName);
	}

	/**
	 * For example, "a, b" gives two fields named "a" and "b", and a blank string gives an empty
	 * list.
	 */
	public static Collection<ConfiFormField> asConfiFormFields(String keyFields) {
		List<ConfiFormField> fields = new ArrayList<ConfiFormField>();

		if (StringUtils.isNotBlank(keyFields)) {
			String keys[] = keyFields.split(",");

			for (String key : keys) {
				fields.add(new ConfiFormField(key.trim(), null, "", false, null, "", "", "", "", "", false, false));
			}
		}

		return fields;
	}
	
	private String unnulify(String value) {
		return value == null ? "" : value;
	}

	/**
	 * Comparison ignores case. An update skips its own stored copy by id, and any exception during
	 * a comparison counts as no match.
	 */
	private boolean validateUnique(List<RegEntry> all, RegEntryDef def, RegEntry regEntry) {
		for (RegEntry entry : all) {
			if (regEntry.isUnsaved() || !regEntry.getId().equals(entry.getId())) {
				try {
					if (entry.getFieldValue(def.getName()) .equalsIgnoreCase(regEntry.getFieldValue(def.getName()))) {
						return false;
					}
				} catch (Exception e) {

				}
			}
		}

		return true;
	}

	/**
	 * Defaults for subclasses: no multipart check, real saves, no context resolution on
	 * parameters.
	 */
	protected boolean getNoCheckForMultipart() {
		return true;
	}

	protected boolean getValidateOnly() {
		return false;
	}

	protected boolean applyContextVars() {
		return false;
	}

	/**
	 * Inline edits run the inherited execute and reset the captcha. Others go to "toredirect" when
	 * a custom redirect is pending, otherwise ERROR.
	 */
	private String handleError(boolean inlineEdit) throws Exception {
		if (inlineEdit) {
			super.execute();
			
			resetCaptcha();
			
			return INLINE;
		}

		return hasToRedirectToCustomUrl() ? "toredirect" : ERROR;
	}

	/**
	 * Captcha reset failures are ignored, so they never turn a save into an error.
	 */
	private void resetCaptcha() {
		try {
			ConfiformCaptchaServlet.resetCaptcha(GeneralUtils.getRequest());
		} catch(Exception e) {}
	}

	private String findOwners() {
		return getParameterValue("ownedBy");
	}

	/**
	 * Any parse failure, including a missing parameter, yields 0, which callers treat as no
	 * capacity limit.
	 */
	private Integer getMaxCapacity(String formName, List<MacroDefinition> macroDefinitions) {
		try {
			return Integer.valueOf(MacroUtils.getConfiFormParameter(macroDefinitions, formName, "maxCapacity"));
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Only a value that parseBoolean reads as true locks the form; anything else, or a failure,
	 * leaves it open.
	 */
	public static Boolean isLocked(String formName, List<MacroDefinition> macroDefinitions) {
		try {
			return Boolean.parseBoolean(MacroUtils.getConfiFormParameter(macroDefinitions, formName, "locked"));
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Matches the upload by file name and content hash, then fetches that exact attachment
	 * version.
	 */
	private Attachment findAttachment(ContentEntityObject contentEntityObject, List<AttachmentUpload> attachmentUploads, File file, String fileName) throws IOException {
		AttachmentUpload attachmentUpload = AttachmentUpload.find(attachmentUploads, file, fileName);

		return attachmentUpload != null ? attachmentManager.getAttachment(contentEntityObject, attachmentUpload.getUploadedFilename(), attachmentUpload.getVersion()) : null;
	}	

    /**
     * Unless bypassed, the user needs both view and attachment create permission on the target,
     * and each missing permission is reported as an IllegalArgumentException. Multipart files are
     * read by index, so file names, content types and files line up for each field.
     */
    public List<AttachmentUpload> attachFiles(ContentEntityObject contentEntityObject, List<RegEntryDef> defs, List<FileUploadHolder> fileUploadHolder, boolean bypassAttachmentCreatePermission) throws IOException {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();

        if (!bypassAttachmentCreatePermission) {
            if (!permissionManager.hasPermission(user, Permission.VIEW, contentEntityObject)) {
                throw new IllegalArgumentException("You cannot upload a file to given page. No permissions to add attachments.");
            }

            if (!permissionManager.hasCreatePermission(user, contentEntityObject, Attachment.class)) {
                throw new IllegalArgumentException("You cannot create attachments on a page '" + contentEntityObject.getTitle() + "'. No permissions to add attachments");
            }
        }

        HttpRequestHelper httpRequestHelper = getHttpRequestHelper();
        List<AttachmentUpload> attachmentsAdded = new ArrayList<AttachmentUpload>();

        if (httpRequestHelper.isMultiPart()) {

            for (final RegEntryDef def : defs) {
                if (isFileFieldDef(def)) {
                    final String fieldName = getFileFieldName(def.getName());

                    File[] files = httpRequestHelper.getFiles(fieldName);

                    if (files != null && files.length > 0) {
                        for (int i = 0; i < files.length; i++) {
                            String uploadedFileName = httpRequestHelper.getFileNames(fieldName)[i];
                            attachFile(contentEntityObject, files[i], uploadedFileName, httpRequestHelper.getContentTypes(fieldName)[i], fieldName, attachmentsAdded);

                            fileUploadHolder.add(new FileUploadHolder(def.getName(), uploadedFileName, files[i]));
                        }
                    }
                }
            }
        } else {
            final Map parameters = getParameters();

            // Without multipart, base64 JSON parameters are written to temporary files and
            // attached the same way, keyed by the bare field name.
            for (final RegEntryDef def : defs) {
                if (isFileFieldDef(def)) {
                    Object o = parameters.get(def.getName()); // base64 str JSON
                    if (o instanceof String[]) {
                        List<JsonFileHolder> jsonFileHolders = getJsonFileHolders(((String[]) o));

                        for (JsonFileHolder jsonFileHolder : jsonFileHolders) {
                            String fileContent = jsonFileHolder.getFileContent();
                            File file = GeneralUtils.createTempFileFromBase64Contents(jsonFileHolder.getFileName(), fileContent);

                            attachFile(contentEntityObject, file, jsonFileHolder.getFileName(), jsonFileHolder.getFileContentType(), def.getName(), attachmentsAdded);

                            fileUploadHolder.add(new FileUploadHolder(def.getName(), jsonFileHolder.getFileName(), file));
                        }
                    }
                }
            }
        }

        return attachmentsAdded;
    }	
	
	/**
	 * A name ending in ".pdf" always gets "application/pdf". The MD5 is taken before storing, and
	 * the stored attachment is read back by name to record its version for later matching and
	 * cleanup.
	 */
	private void attachFile(ContentEntityObject contentEntityObject, File file, String uploadedFileName, String contentType, String fieldName, List<AttachmentUpload> attachmentsAdded) throws IOException {
		FileUploadUtils.UploadedFile uploadedFile = new FileUploadUtils.UploadedFile(new File(file.getAbsolutePath()), uploadedFileName, contentType);
		String fileName = uploadedFile.getFileName();
		contentType = uploadedFile.getContentType();

		if(fileName.endsWith(".pdf")) {
			contentType = "application/pdf";
		}

		// Add new attachment
		String md5Hex = AttachmentUpload.hash(new File(file.getAbsolutePath()));

		UploadedResource uploadedResource = new UploadedResource(new File(file.getAbsolutePath()), fileName, contentType, "");
		fileUploadManager.storeResource(uploadedResource, contentEntityObject);

		Attachment attachment = attachmentManager.getAttachment(contentEntityObject, uploadedFileName);

		attachmentsAdded.add(AttachmentUpload.create(uploadedFileName, attachment.getVersion(), md5Hex));
	}	
	
	/**
	 * Switched off by callers that must not touch uploads, which turns off upload detection in
	 * executeSave.
	 */
	private boolean withAttachmentsProcessing = true;
    public void setWithAttachmentsProcessing(boolean withAttachmentsProcessing) {
        this.withAttachmentsProcessing = withAttachmentsProcessing;
    }

	/**
	 * Event returned by the last successful save, for callers that run this action in code.
	 */
	IFTTTEvent savedEvent; 
	public IFTTTEvent getLastSavedEvent() {
		return this.savedEvent;
	}
	
	
	/**
	 * Identifies one upload by file name, attachment version and MD5, so it can later be matched
	 * to its field and deleted.
	 */
	private static class AttachmentUpload {
		private final String md5Hex;
		private final String uploadedFilename;
		private final int version;

		public AttachmentUpload(String uploadedFilename, int version, String md5Hex) {
			this.uploadedFilename = uploadedFilename;
			this.version = version;
			this.md5Hex = md5Hex;
		}

		public static AttachmentUpload create(String filename, int version, String md5Hex) {
			return new AttachmentUpload(filename, version, md5Hex);
		}

		/**
		 * The file is hashed again for every name match, so MD5 equality confirms the stored
		 * content came from that temporary file.
		 */
		public static AttachmentUpload find(List<AttachmentUpload> attachmentUploads, File file, String fileName) throws IOException {
			if(attachmentUploads != null) {
			for(AttachmentUpload attachmentUpload : attachmentUploads) {
				if(	attachmentUpload.getUploadedFilename().equals(fileName) &&
					attachmentUpload.getMd5Hex().equals(hash(file))
				) {
					return attachmentUpload;
				}
			}
			}

			return null;
		}

        /**
         * Streams the file through MD5 and always closes the stream, even when reading fails.
         */
        public static String hash(File file) throws IOException {
			InputStream data = null;

			try {
				data = FileUtils.openInputStream(file);
				return DigestUtils.md5Hex(data);
			} finally {
				if (data != null) {
					IOUtils.closeQuietly(data);
				}
			}
		}

		public String getUploadedFilename() {
			return uploadedFilename;
		}

		public int getVersion() {
			return version;
		}

		public String getMd5Hex() {
			return md5Hex;
		}
	}

	/**
	 * Every non-blank name in a comma list must exist. For example, "userA, ,userB" needs both
	 * userA and userB. Null yields true, and any exception yields false.
	 */
	private boolean userExists(String userName) {
		try {
			if (userName != null) {
				String[] userNames = userName.split(",");

				for (String u : userNames) {
					if (StringUtils.isNotBlank(u.trim())) {
						boolean exists = userAccessor.getUser(u.trim()) != null;
						
						if (!exists) {
							return false;
						}
					}
				}
			} 

			return true;
		} catch (Exception e) {
			return false;
		}
	}

	protected User getUser() {
		return AuthenticatedUserThreadLocal.get();
	}

	public int getMaxAttachments() {
		return getGlobalSettings().getMaxAttachmentsInUI();
	}

    /**
     * Always true here; executeSave consults it only when uploads are present.
     */
    public boolean hasAttachFilePermissions(AbstractPage page) {
        return true;
    }

	private boolean preset;
	/**
	 * The preset flag blocks preset values and makes an empty comment parameter clear the thread.
	 */
	public void presetRegEntry(RegEntry regEntry) {
		this.regEntry = regEntry;
		this.preset = true;
	}

	private boolean skipFieldRestrictionsAndValidationCheck;
	public void setSkipFieldRestrictionsAndValidationCheck(boolean skipFieldRestrictionsAndValidationCheck) {
		this.skipFieldRestrictionsAndValidationCheck = skipFieldRestrictionsAndValidationCheck;
	}

	public boolean isSkipFieldRestrictionsAndValidationCheck() {
		return skipFieldRestrictionsAndValidationCheck;
	}

	/**
	 * Errors are joined with commas. When there are none, a fixed "Unknown error" text is
	 * returned, so the result is never empty.
	 */
	public String getErrorMessagesAsString() {
		StringBuilder msgs = new StringBuilder();

		if (hasErrors()) {
			for(Object err : validationAwareSupport.getActionErrors()) {
				if(err != null) {
					if(msgs.length() > 0) {
						msgs.append(",");
					}

					msgs.append(err);
				}
			}
		}

		if(msgs.length() == 0) {
			msgs.append("Unknown error. Please refer to the logs...");
		}

		return msgs.toString();
	}

	/**
	 * For imports, labels are turned into stored keys in place. With values {"1":"Red"}, "Red, 1"
	 * becomes ["1","1"]; a single-select field gets the same mapping unless it is dynamic.
	 */
	protected void tryTranformMultiSelectValues(boolean importAPI) throws XhtmlException, MacroExecutionException {
		String storagePageId = getParameterValue("storagePageId");
		String registrationFormName = getParameterValue("registrationFormName");

		AbstractPage page = getContentPage(storagePageId);
		if (page == null) {
			throw new IllegalArgumentException("Page was not found [pageId = '" + storagePageId + "']");
		}

		ConversionContext conversionContext = new DefaultConversionContext(page.toPageContext());
		Map parameters = getParameters();

		String body = conversionContext.getPageContext().getEntity().getBodyAsString();
		
		UserServiceContext userServiceContext = createUserServiceContext(ConfiFormsPage.create(page, getPage(), registrationFormName));
		List<RegEntryDef> fieldDefs = MacroUtils.findFieldDefs(conversionContext, registrationFormName, body, userServiceContext, false);
		
		for (RegEntryDef def : fieldDefs) {

			if (importAPI) {
				if (def instanceof MultiValueSupportRegEntryDef && parameters.containsKey(def.getName())) {
					String parameterValue = getParameterValue(def.getName());

					if (StringUtils.isNotBlank(parameterValue)) {
						String[] params = GeneralUtils.splitWithTrim(parameterValue, ",");
						if (def.hasValues()) {
							Map<String, String> valuesCopy = def.getValuesCopy();
							for (int i = 0; i < params.length; i++) { // convert values into raw values
								String label = params[i];
								if (!valuesCopy.containsKey(label) && valuesCopy.containsValue(label)) {
									for (Map.Entry<String, String> stringEntry : valuesCopy.entrySet()) {
										if (label.equals(stringEntry.getValue())) {
											params[i] = stringEntry.getKey();
										}
									}
								}
							}
						}

						parameters.put(def.getName(), params);
					}
				}

				if (def.hasValues() && !def.isMultiSelect() && !(def instanceof DynamicSelectRegEntryDef) && !(def instanceof DBDynamicSelectRegEntryDef)) {
					if (parameters.containsKey(def.getName())) {
						String parameterValue = getParameterValue(def.getName());

						if(StringUtils.isNotBlank(parameterValue)) {
							Map<String, String> valuesCopy = def.getValuesCopy();

							if (!valuesCopy.containsKey(parameterValue) && valuesCopy.containsValue(parameterValue)) { // try to map label => value
								for (Map.Entry<String, String> stringEntry : valuesCopy.entrySet()) {
									if (parameterValue.equals(stringEntry.getValue())) {
										parameters.put(def.getName(), new String[] { stringEntry.getKey() });
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Hook that returns null so that every expression field is recomputed; subclasses may name one
	 * field to limit recomputation to it.
	 */
	protected String getActiveField() {
		return null;
	}
		
	/**
	 * Set by nested saves so the rule counter on the thread is not reset.
	 */
	boolean skipCounterReset = false;
	public void setSkipCounterReset(boolean skipCounterReset) {
		this.skipCounterReset = skipCounterReset;
	}
	
	public boolean getSkipCounterReset() {
		return this.skipCounterReset;
	}

	public void setNoLock() {
		this.useLock = false;		
	}
	
	protected boolean isUseLock() {
		return useLock;
	}

	public void setAPICall(boolean apiCall) {
		this.APICall = apiCall;
	}
	
	public boolean isDuplicateMessages() {
		return duplicateMessages;
	}
}
