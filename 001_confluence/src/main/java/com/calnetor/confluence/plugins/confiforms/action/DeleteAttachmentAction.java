/*
 * Removes one attachment from a file field of an existing record and saves the record back. After
 * the license check, it loads the storage page, IFTTT rules, field definitions and confiform
 * parameters the same way DeleteAction does. For an admin or the record's owner, it strips
 * attachmentId from the field value and deletes the attachment, or one version of it, from the
 * server. It then saves the entry through the storage manager so the IFTTT rules run. The JSON
 * reply is built with setStatus and setHeaders from DeleteAction and carries the status, the saved
 * entry, the elapsed time and the executed-rules log.
 */
package com.calnetor.confluence.plugins.confiforms.action;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.renderer.UserMacroConfig;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.model.IFTTTEvent;
import com.calnetor.confluence.plugins.confiforms.model.IFTTTRule;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.FileRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.FormExecutionContext;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.json.JSONObject;

/**
 * invoked when user removes an attachment from a file field of an existing record
 * 
 */
public class DeleteAttachmentAction extends DeleteAction {
	
	TransactionTemplate transactionTemplate;
    
    public void setTransactionTemplate(TransactionTemplate transactionTemplate) {
        this.transactionTemplate = transactionTemplate;
    }
	
	@Override
	public String execute() throws Exception {
		// The license is checked before timing starts, so an invalid license returns ERROR without
		// touching the page.
		if (!validLicense()) return ERROR;
		long start = System.currentTimeMillis();
		String entryId        = getParameterValue("entryId");
		String storagePageId  = getParameterValue("storagePageId");
		String formName       = getParameterValue("registrationFormName");
		final String fieldName      = getParameterValue("fieldName");
		final String attachmentId   = getParameterValue("attachmentId");
		// A missing or non-numeric version becomes 0, which means the attachment found by id is
		// deleted as is, rather than one chosen version.
		final int attachmentVersion = NumberUtils.toInt(getParameterValue("attachmentVersion"), 0);
		
		AbstractPage page = getContentPage(storagePageId);
		if (page == null) {
			throw new IllegalArgumentException("Page was not found [pageId = '" + storagePageId + "']");
		}
		ConversionContext conversionContext = new DefaultConversionContext(page.toPageContext());
		String pageBody = conversionContext.getPageContext().getEntity().getBodyAsString();
		UserServiceContext userServiceContext = createUserServiceContext(ConfiFormsPage.create(page, getPage(), formName));
		
		Map<String, UserMacroConfig> userMacroLibraryMacros = userServiceContext.getUserMacroLibraryMacros();
		// Unlike DeleteAction, there is no skipIFTTTExecute here, so the rules are always loaded
		// and run on save.
		List<IFTTTRule> ifttTs = MacroUtils.findIFTTTs(conversionContext, formName, pageBody, xhtmlUtils, userMacroLibraryMacros, userServiceContext);
		List<RegEntryDef> fieldDefs = MacroUtils.findFieldDefs(conversionContext, formName, pageBody, userServiceContext, false);
				

		boolean isAdmin = isWithSuperRights(page, formName, userServiceContext);
		List<MacroDefinition> macroDefinitions = MacroUtils.findMacroDefinitions("confiform", pageBody, xhtmlUtils, conversionContext, userMacroLibraryMacros, userServiceContext);
		boolean disableReindex = Boolean.parseBoolean(MacroUtils.getConfiFormParameter(macroDefinitions, formName, "disablePageIndex"));
        boolean bypassAttachmentCreatePermission = isBypassAttachmentCreatePermission(formName, macroDefinitions);
		
		String username = AuthenticatedUserThreadLocal.getUsername();
		JSONObject json = new JSONObject();
		// This default status stays in the reply when the user is neither admin nor owner, or when
		// the field is blank.
		json.put("status", "Not allowed to delete.");

		RegEntry regEntry = storageManager.findById(page, formName, entryId);
				
		if (regEntry != null) {
			// Ownership is checked on the loaded record itself, which is why the record is fetched
			// before the rights check.
			if (isAdmin || regEntry.isOwnedBy(username)) {
				
				String fieldValue = regEntry.getFieldValue(fieldName);
				
				// A blank field has nothing to remove, so nothing is saved and the status stays at
				// its default.
				if (StringUtils.isNotBlank(fieldValue)) {
					String updatedFieldValue = FileRegEntryDef.removeAttachment(fieldValue, attachmentId);
					try {
						// The attachment is looked up only when removal changed the field value.
						// Equal strings mean the id was not in the field, so nothing is deleted on
						// the server, yet the record is still saved. A non-numeric attachmentId
						// throws into the outer catch.
						Attachment attachment = StringUtils.equals(updatedFieldValue, fieldValue) ? null : GeneralUtils.getAttachment(attachmentManager, Long.parseLong(attachmentId));
						if (attachment != null) {
							if (attachmentVersion == 0) {
								try {
									SaveAction.attemptToDeleteAttachment(attachmentManager, attachment);
								} catch (Throwable t) {
									ConfiLogger.logWarnOnDebug("Failed to remove attachment from server.", t);
								}
							}
							else {
								// With a nonzero version, only versions whose number equals it are
								// deleted; for example, attachmentVersion 2 removes version 2 and
								// leaves the others. Each failed deletion is logged and the loop
								// continues.
								List<Attachment> allVersions = attachmentManager.getAllVersions(attachment);
								for (Attachment attach : allVersions) {
									if (attach.getVersion() == attachmentVersion) {
										try {
											SaveAction.attemptToDeleteAttachment(attachmentManager, attach);
										} catch (Throwable t) {
											ConfiLogger.logWarnOnDebug("Failed to remove attachment from server.", t);
										}
									}
								}
							}
						}
					}
					catch (Exception ex) {} 
					
					// The code reaches this point whatever happened to the server-side deletion,
					// so the record update does not depend on it.
					boolean isDebug = isAdmin && GeneralUtils.isFormDebugMode(formName, macroDefinitions);
					regEntry.addFieldValue(fieldName, updatedFieldValue);
					// The entry returned in the event, not the local regEntry, is used for the
					// reply, so the reply reflects what the save and its rules produced.
					IFTTTEvent event = storageManager.save(page, getPage(), formName, regEntry, username, ifttTs, null, FormExecutionContext.create(disableReindex, isDebug, bypassAttachmentCreatePermission), null);
					json.put("status", "DELETED");
					RegEntry entry = event.getEntry();
					// Fields whose restrictions exclude the current user are removed from the
					// returned entry, so the reply does not expose them.
					for (RegEntryDef entryDef : fieldDefs) {
						if (MacroUtils.isRestricted(entryDef.getRestrictionsSettings(), userAccessor, AuthenticatedUserThreadLocal.getUsername())) {
							entry.removeField(entryDef.getName());
						}
					}
					// "_time" is the milliseconds since just after the license check, and "_stats"
					// is the log of the rules the save executed.
					json
					.put("entry", entry.asJSON())
					.put("_time", System.currentTimeMillis() - start)
					.put("_stats", event.getExecutedRulesLogAsJSON());
				}
			}
		} else {
			// A missing record gets its own message instead of the default status.
			json.put("status", "Record (holding an attachment) was not found");
		}

		setStatus(json.toString());
		setHeaders();

		return SUCCESS;
	}

}
