/*
 * Builds an HTML preview of how stored form entries' page and attachment references would be
 * remapped, from an uploaded JSON file. execute first collects the confiform names on the current
 * page and resolves the form to work on from the "fd" parameter. It then checks form-admin or
 * space-admin rights and reads the first uploaded "rawFile" as a JSON array. Each array element is
 * matched by "_uuid" to a stored entry, and its field values are compared with the ids listed in
 * the file; any id whose current page or attachment differs becomes a MigrationMetaMap inside a
 * MigrationMeta. The results are rendered through a Velocity template into readyHtml, while
 * refusals set actionError and return "errorForm".
 */
package com.calnetor.confluence.plugins.confiforms.action.rest;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.calnetor.confluence.plugins.confiforms.ConfiFormMacro;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.action.ExportAction;
import com.calnetor.confluence.plugins.confiforms.model.Form2Export;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.FileRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.MultiPageRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.util.AppActionContext;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.PerformanceTrackingVelocityRenderer;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;
import com.calnetor.confluence.plugins.confiforms.util.fileupload.HttpRequestHelper;
import com.calnetor.confluence.servlet.ConfiFormsDataExportServlet;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MigrationAssistantDataAction extends ExportAction   {
	
	/**
	 * Classpath location of the Velocity template, derived from ConfiFormMacro's package with dots
	 * turned into slashes, so package a.b.c gives a/b/c/templates/migration-assistant-table.vm.
	 */
	static final String TEMPLATE_NAME_MA_TABLE = ConfiFormMacro.class.getPackage().getName().replaceAll("\\.", "/") + "/templates/migration-assistant-table.vm";
	
	/**
	 * Keys of each uploaded JSON object that identify the entry rather than a field, so the field
	 * loop skips them.
	 */
	static final Set<String> metaKeys = new HashSet<String>(Arrays.asList(new String[]{"_uuid", "_formName", "_contentId"}));
	
	private HttpServletRequest multiPartRequest;

	private String formName;

	public String getFormName() {
		return formName;
	}

	public void setFormName(String formName) {
		this.formName = formName;
	}

	/**
	 * Filled by initCommons with each non-blank formName of the confiform macros on the current
	 * page, and exposed through getNames.
	 */
	protected List<String> names = new ArrayList<>();

	/**
	 * Set only on the paths that return "errorForm"; hasActionError treats a blank value as no
	 * error.
	 */
	private String actionError;

	public String getActionError() {
		return actionError;
	}
	
	public boolean hasActionError() {
		return StringUtils.isNotBlank(actionError);
	}

	/**
	 * Wraps the current request in a new helper on each call; execute calls it once and reuses the
	 * result.
	 */
	public HttpRequestHelper getHttpRequestHelper() {
		return new HttpRequestHelper(GeneralUtils.getRequest());
	}

	public String execute() throws Exception {
		
		// Runs before formName is assigned below, so it sees whatever value was set on the action
		// before execute.
		initCommons();
		
		String formStorage = getParameterValue("fd");
		
		List<Form2Export> l = ConfiFormsDataExportServlet.loadForms2Export(pageManager, getPage(), formStorage);
		
		// Only the first form returned is used; an empty list gives a blank name and a null page,
		// which are handled just below.
		formName = l.isEmpty() ? "" : l.iterator().next().getFormName();
		ContentEntityObject page = l.isEmpty() ? null : l.iterator().next().getPage();

		// With nothing to process, the response still gets the HTML content type, but no table is
		// rendered.
		if(StringUtils.isBlank(formName) || page == null) {
			final HttpServletResponse response = AppActionContext.getResponse();
			if(response != null) {
				response.setHeader("Content-Type", "text/html; charset=UTF-8");
			}
			return SUCCESS;
		}
		
		UserServiceContext userServiceContext = createUserServiceContext(ConfiFormsPage.create(page, getPage(), formName));
		
		// Either super rights or space admin is enough; the request is refused only when both
		// checks fail.
		if(!isWithSuperRights(page, formName, userServiceContext) && 
				!isSpaceAdmin(page, formName, userServiceContext)) {
			actionError = "You have to be form admin to use this service";
			return "errorForm";
		}

		final HttpRequestHelper httpRequestHelper = getHttpRequestHelper();
		
        if(!httpRequestHelper.isMultiPart()){
			actionError = "File to process was not found";
			return "errorForm";
        }
        
        final File[] files = httpRequestHelper.getFiles("rawFile");
        String[] rawFiles = httpRequestHelper.getFileNames("rawFile");

        // Both arrays must be present and of equal length, but only the first file is read below.
        if (files == null || files.length <= 0 || rawFiles.length != files.length) {
			actionError = "File to process was not found";
			return "errorForm";
		}
        
        
        try {
			
			FileInputStream input = null;
			
			try {

				input = new FileInputStream(files[0].getAbsolutePath());
				String contents = IOUtils.toString(input, StandardCharsets.UTF_8);
				
				try {
					
					Map<String, Object> context = GeneralUtils.createDefaultVelocityContext();
					
					List<MigrationMeta> meta = new ArrayList<>();
					
					// The file must hold a JSON array; a parse failure goes to the catch below and
					// becomes the message in readyHtml.
					JSONArray objects = new JSONArray(contents);
					if(objects.length() > 0) {
						
						// Entries and field definitions are loaded once, only when the array is
						// non-empty, and reused for every object.
						List<RegEntry> entries = storageManager.findAll(page, formName).getEntries();
						List<RegEntryDef> fieldDefs = MacroUtils.findFieldDefs(new DefaultConversionContext(page.toPageContext()), formName, page.getBodyAsString(), userServiceContext, true);
						
						for (int i = 0; i < objects.length(); i++) {
							JSONObject metaJSON = objects.getJSONObject(i);
							// Objects with no "_uuid", a blank one, or one that matches no stored
							// entry are skipped without a message.
							if(metaJSON.has("_uuid")) {
								
								String uuid = metaJSON.getString("_uuid");
								if(StringUtils.isNotBlank(uuid)) {
									
									RegEntry entry = findById(entries, uuid);
									if(entry != null) {
										
										MigrationMeta migrationMeta = MigrationMeta.create(entry);
										Set<String> keys = metaJSON.keySet();
										for (String key : keys) {
											
											if(!metaKeys.contains(key)) {
												
												String fieldValue = entry.getFieldValue(key);
												RegEntryDef def = RegEntryDef.findDefinition(fieldDefs, key);
												
												if(StringUtils.isNotBlank(fieldValue)) {
													
													// Page-list and file fields can hold several ids in
													// one value, which are split into single ids; any
													// other field counts as one id. For example, a
													// multipage value that yields ids 10 and 20 has each
													// compared separately with the file's values.
													String[] fieldValues = isMultiValueField(def) ? getIdsFromMultiValue(def, fieldValue) : new String[]{fieldValue};
													
													for (String fv : fieldValues) {
	
														// Every non-meta key must map to a JSON object here;
														// any other value throws and is reported through the
														// catch below.
														JSONObject jsonObject = metaJSON.getJSONObject(key);
														if(jsonObject.has("values")) {
															
															JSONArray values = jsonObject.getJSONArray("values");
															for (int j = 0; j < values.length(); j++) {
																
																JSONObject jo = values.getJSONObject(j);
																int id = jo.getInt("id");
																
																// The file's numeric id is compared as text, so an
																// id of 12345 matches the stored value "12345" only
																// when that value has no padding or whitespace.
																if((id + "").equals(fv)) {
			
																	// The field object's "type" picks the lookup: "page"
																	// and "multipage" search by space key and title, and
																	// "file" searches by attachment name and version.
																	// Any other type adds nothing.
																	if(isPageRef(jsonObject)) {
																		
																		AbstractPage refPage = findPage(jo.getString("space"), jo.getString("name"));
																		// A mapping is added only when the page found now
																		// has a different id from the stored one; stored
																		// "100" with a found id of 200 maps 100 to 200,
																		// while a found id of 100 adds nothing.
																		if(refPage != null && !refPage.getIdAsString().equals(fv)) {
																			migrationMeta.add(MigrationMetaMap.create(key, fv, refPage));
																		}
																		
																	} else if(isAttachmentRef(jsonObject)) {
			
																		// Attachments are looked up on the form's page, not
																		// on the page the action runs on.
																		Attachment refAttachment = findAttachment(page, jo.getString("name"), jo.getInt("version"));
																		if(refAttachment != null && !refAttachment.getIdAsString().equals(fv)) {
																			migrationMeta.add(MigrationMetaMap.create(key, fv, refAttachment));
																		}
																		
																	}
																}
															}
														}
													}
												}
											}
										}
										
										// Entries whose references all still match are left out of
										// the report.
										if(!migrationMeta.isEmpty()) {
											meta.add(migrationMeta);
										}
									}
								}
							}
						}
					}
					
					context.put("formName", formName);
					context.put("pageId", page.getId());
					context.put("pageTitle", page.getDisplayTitle());
					context.put("meta", meta);
					
					// On success the rendered table becomes the response body; the catch replaces
					// it with a plain message.
					readyHtml = PerformanceTrackingVelocityRenderer.getRenderedTemplate(TEMPLATE_NAME_MA_TABLE, context);
					
				} catch (Exception e) {
					// Covers JSON, lookup and rendering failures; the action still returns
					// SUCCESS, with the message as its content.
					ConfiLogger.logWarnOnDebug("Could not read the file. " + e.getMessage(), e);
					readyHtml = "Error reading the file provided. " + e.getMessage();
				}
			}finally {
				if (input != null) {
					IOUtils.closeQuietly(input);
				}
			}
			
        } catch (Exception e) {
        	// Reached when opening or reading the uploaded file fails; the message names the form
        	// page id and the form name.
        	ConfiLogger.log("Something went wrong while reading the file. " + e.getMessage(), e);
        	readyHtml = "Something went wrong while performing an operation on page = " + page.getId() + ", form = " + formName + ". Original exception: " + e.getMessage();
        }
        
        // Set for each outcome that reaches this point, so the table or error text is served as
        // UTF-8 HTML.
        final HttpServletResponse response = AppActionContext.getResponse();
    	if(response != null) {
            response.setHeader("Content-Type", "text/html; charset=UTF-8");
    	}
        
		return SUCCESS;
	}


	/**
	 * Asks the field definition to split the stored value into page ids or attachment ids. Any
	 * other definition yields an empty array, though execute calls this only when
	 * isMultiValueField is true.
	 */
	private String[] getIdsFromMultiValue(RegEntryDef def, String fieldValue) {
		
		if(def instanceof MultiPageRegEntryDef) {
			
			Set<String> pageIds = ((MultiPageRegEntryDef) def).getPageIds(fieldValue);
			return pageIds.toArray(new String[pageIds.size()]);
			
		} else if(def instanceof FileRegEntryDef) {

			Set<String> attachmentIds = ((FileRegEntryDef) def).getAttachmentIds(fieldValue);
			return attachmentIds.toArray(new String[attachmentIds.size()]);
		}
		
		return new String[]{};
	}


	private boolean isMultiValueField(RegEntryDef def) {
		return def instanceof MultiPageRegEntryDef || def instanceof FileRegEntryDef;
	}
	
	/**
	 * Finds the page's attachment whose file name matches exactly, then walks its versions for the
	 * exact version number. Returns the first match, or null when no name or version matches.
	 */
	private Attachment findAttachment(ContentEntityObject page, String name, int version) {
		
		List<Attachment> attachments = page.getAttachments();
		for (Attachment attachment : attachments) {
			if(attachment.getFileName().equals(name)) {
				List<Attachment> allVersions = attachmentManager.getAllVersions(attachment);
				for (Attachment existing : allVersions) {
					if(existing.getVersion() == version) {
						return existing;
					}
				}
			}
		}
		
		return null;
	}

	
	private AbstractPage findPage(String spaceKey, String title) {

		return pageManager.getPage(spaceKey, title);
	}

	
	private boolean isPageRef(JSONObject jsonObject) {
		
		return jsonObject.has("type") && ("page".equals(jsonObject.getString("type")) || 
				"multipage".equals(jsonObject.getString("type")));
	}
	
	private boolean isAttachmentRef(JSONObject jsonObject) {
		
		return jsonObject.has("type") && "file".equals(jsonObject.getString("type"));
		
	}

	
	/**
	 * Linear scan comparing the uuid with each entry's id; returns the first match or null.
	 */
	private RegEntry findById(List<RegEntry> entries, String uuid) {
		
		for (RegEntry entry : entries) {
			if(uuid.equals(entry.getId())) {
				return entry;
			}
		}

		return null;
	}


	/**
	 * Parses the current page's body for confiform macro definitions and appends their non-blank
	 * formName parameters to names. Each call appends, so a second call would list the names
	 * twice.
	 */
	private void initCommons() throws XhtmlException {
        final AbstractPage page = getPage();

        final UserServiceContext userServiceContext = createUserServiceContext(ConfiFormsPage.create(getPage(), getPage(), formName));
        
        List<MacroDefinition> formDefs = MacroUtils.findMacroDefinitions("confiform", page.getBodyAsString(), xhtmlUtils, new DefaultConversionContext(page.toPageContext()), userMacroLibraryManager.getUserMacros(), userServiceContext);
        for (MacroDefinition formDef : formDefs) {
        	Map<String, String> parameters = formDef.getParameters();
        	String formName = parameters.get("formName");
        	if(StringUtils.isNotBlank(formName)) {
        		names.add(formName);
        	}
		}
        
	}
	
	public List<String> getNames() {
		return names;
	}
}
