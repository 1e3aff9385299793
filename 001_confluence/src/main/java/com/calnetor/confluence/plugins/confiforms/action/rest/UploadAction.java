/*
 * Stores a file as a Confluence attachment and writes a reference to it into a form field by
 * reusing the update flow. execute requires fileName and fileContentType; if either is blank it
 * replies with JSON errors, otherwise it hands over to UpdateAction.execute. That flow calls the
 * overridden prepareFieldValue for each non-formula record allowed to change, so every matched
 * record triggers its own upload. The file comes from a multipart part named after the field, or
 * from a Base64 parameter, and is stored on the page given by pageId. The fields set in execute
 * are read later in prepareFieldValue, so execute must run first.
 */
package com.calnetor.confluence.plugins.confiforms.action.rest;

import com.atlassian.confluence.core.AttachmentResource;
import com.atlassian.confluence.core.UploadedResource;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.FileUploadManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.FileRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.fileupload.HttpRequestHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class UploadAction extends UpdateAction {

    /**
     * Set from request parameters in execute and read by prepareFieldValue.
     */
    private String fileName;
    private String fileContentType;
    private FileUploadManager fileUploadManager;
    private String pageId;

    public HttpRequestHelper getHttpRequestHelper() {
        // A new helper wrapping the current request is built on each call.
        return new HttpRequestHelper(GeneralUtils.getRequest());
    }

    public void setFileUploadManager(FileUploadManager fileUploadManager) {
        this.fileUploadManager = fileUploadManager;
    }

    @Override
    public String execute() throws Exception {
        ConfiLogger.log("Executing 'upload.action' with params: " + GeneralUtils.dumpParameters(GeneralUtils.getRequest()) + " by user = " + AuthenticatedUserThreadLocal.getUsername());

        fileName = getParameterValue("fileName");
        fileContentType = getParameterValue("fileContentType");
        pageId = getParameterValue("pageId");

        JSONObject result = new JSONObject();

        boolean error = false;
        // check required parameters
        if (StringUtils.isBlank(fileName)) {
            // Both errors use the key "", so when both parameters are missing the second put
            // replaces the first and only the fileContentType error is returned.
            result.put("", new JSONObject().put("errors", Arrays.asList(new String[] { "Parameter 'fileName' is missing, but is required. It set's name of the file you are trying to upload" })));
            error = true;
        }

        if (StringUtils.isBlank(fileContentType)) {
            result.put("", new JSONObject().put("errors", Arrays.asList(new String[] { "Parameter 'fileContentType' is missing, but is required. It set's file content type" })));
            error = true;
        }

        if (error) {
            readyHtml = result.toString();
            setHeaders();

            return SUCCESS;
        }

        // Required parameters are present, so the shared update flow runs and calls
        // prepareFieldValue.
        return super.execute();
    }

    @Override
    protected String prepareFieldValue(Map<String, String[]> parameters, RegEntryDef def, RegEntry entry) {
        try {
            File tempFile = null;
            Map<String, String[]> params = new HashMap<>();
            params.put(def.getName(), new String[] { fileName });

            HttpRequestHelper httpRequestHelper = getHttpRequestHelper();
            // For multipart requests the first file under the field's name is used; if there is
            // none, an exception is thrown and wrapped below.
            if (httpRequestHelper.isMultiPart()) {
                File[] files = httpRequestHelper.getFiles(def.getName());
                if (files == null || files.length == 0) {
                    throw new IllegalArgumentException("File was not found for parameter: '" + def.getName() + "'");
                }
                tempFile = new File(files[0].getAbsolutePath());
            } else {
                // Otherwise the field's submitted value is Base64-decoded into a temporary file;
                // FilenameUtils.getName drops any directory part of fileName before it is used as
                // the suffix.
                String fieldValue = getParameterValue(def.getName(), parameters);
                byte[] fileContents = Base64.decodeBase64(fieldValue);
                tempFile = File.createTempFile("tmp-", FilenameUtils.getName(fileName));
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(tempFile);
                    IOUtils.write(fileContents, fos);
                } finally {
                    if (fos != null) {
                        IOUtils.closeQuietly(fos);
                    }
                }
            }

            // A name ending in ".pdf" (case-sensitive) forces application/pdf; the field keeps
            // that value for any later record in the same request.
            if (fileName.endsWith(".pdf")) {
                this.fileContentType = "application/pdf";
            }
            List<AttachmentResource> uploadedResources = new ArrayList<>();
            final UploadedResource uploadedResource = new UploadedResource(tempFile, fileName, fileContentType, "");
            uploadedResources.add(uploadedResource);

            AbstractPage page = getContentPage(pageId);

            // The file is stored under fileName on the page from pageId, then looked up by that
            // name so its details can be read back.
            fileUploadManager.storeResources(uploadedResources, page);
            Attachment attachment = attachmentManager.getAttachment(page, fileName);
            if (attachment != null) {
                // The attachment's type, version, id and name are passed as extra parameters named
                // after the field plus a suffix, for the definition to build the field value from.
                params.put(def.getName() + "contentType", new String[]{attachment.getContentType()});
                params.put(def.getName() + "version", new String[]{String.valueOf(attachment.getVersion())});
                params.put(def.getName() + "id", new String[]{String.valueOf(attachment.getId())});
                params.put(def.getName() + "name", new String[]{attachment.getFileName()});
            }

            String parameterValue = def.getParameterValue(def.getName(), params);
            String existingValue = entry.getFieldValue(def.getName());
            // The field must be a file field; any other definition fails on this cast, and the
            // catch below turns that into the upload error.
            return ((FileRegEntryDef) def).merge(existingValue, parameterValue);

        } catch (Throwable e) {
            // Every failure, including Errors, is rethrown with an "Could not upload file."
            // prefix; UpdateAction.execute then sends that message as the plain-text reply.
            throw new IllegalStateException("Could not upload file. " + e.getMessage(), e);
        }
    }
}
