package com.calnetor.confluence.plugins.confiforms.service;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.templates.PageTemplate;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.pages.templates.variables.StringVariable;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.mywork.model.NotificationBuilder;
import com.atlassian.mywork.service.NotificationService;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.calnetor.confluence.plugins.confiforms.model.IFTTTEvent;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.settings.ConfiFormsSettingsManager;
import com.calnetor.confluence.plugins.confiforms.util.CFMacroDefinition;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.ContentUtils;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.PerformanceTrackingVelocityRenderer;
import com.calnetor.confluence.plugins.confiforms.util.StorageFormatHelper;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;
import com.calnetor.confluence.plugins.confiforms.util.ValueLookupHelper;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

@Component
public class StorageManager implements InitializingBean{

    private AttachmentManager attachmentManager;
    private XhtmlContent xhtmlUtils;
    protected PageTemplateManager pageTemplateManager;
    private ConfiFormsSettingsManager confiFormsSettingsManager;
    private ServiceAbstractionProxy serviceAbstractionProxy;
    
    public void moveAttachment(Attachment attachmentToMove, TransactionTemplate transactionTemplate, ContentEntityObject destinationContent) throws IOException{
        // Does nothing when either argument is null or the attachment already belongs to the
        // destination, so moving to the same page never renames the file.
        if(attachmentToMove == null || destinationContent == null || (attachmentToMove.getContainer() != null && destinationContent.getId() == attachmentToMove.getContainer().getId())){
            return;
        }
        // Only the file name is compared. A file with the same name already on the destination
        // makes this one get a prefix so the existing attachment is not overwritten.
        Attachment previousVersion = findPreviousVersion(destinationContent, attachmentToMove.getFileName());        
        if(previousVersion != null){
            // The current time in milliseconds is put in front of the name, e.g.
            // "12345_report.pdf" for "report.pdf", so the names no longer collide.
            attachmentManager.moveAttachment(attachmentToMove, System.currentTimeMillis() + "_" + attachmentToMove.getFileName(), destinationContent);
        }
        else{
            attachmentManager.moveAttachment(attachmentToMove, attachmentToMove.getFileName(), destinationContent);            
        }
    }

    /**
     * Returns the source attachment unchanged when it already sits on the destination, unless
     * forceCreateCopy is set. With a same-named file on the destination, the copy is saved over
     * that attachment rather than added beside it.
     */
    public Attachment copyAttachment(Attachment attachment, ContentEntityObject destinationContent, boolean forceCreateCopy) throws IOException{
        if(attachment == null){
            return null;
        }
        if(!forceCreateCopy && destinationContent != null && attachment.getContainer() != null && destinationContent.getId() == attachment.getContainer().getId()){
            return attachment;
        }
        Attachment previousVersion = findPreviousVersion(destinationContent, attachment.getFileName());
        // The clone keeps the state from before the edits below. saveAttachment gets it as the old
        // version, because previousVersion itself is reused and changed as the copy.
        Attachment previousVersionCopy = (previousVersion == null ? null : (Attachment) previousVersion.clone());
        Attachment attachmentCopy = previousVersion == null ? new Attachment() : previousVersion;
        attachmentCopy.setContainer(destinationContent);
        attachmentCopy.setFileName(attachment.getFileName());
        attachmentCopy.setMediaType(attachment.getMediaType());
        attachmentCopy.setHidden(attachment.isHidden());
        attachmentCopy.setMinorEdit(attachment.isMinorEdit());
        attachmentCopy.setComments(attachment.getComments());
        // A new attachment starts at version 1. An existing one passes its current version through
        // unchanged.
        attachmentCopy.setVersion(previousVersion == null ? 1 : previousVersion.getVersion());
        // The whole source content is read into memory once, so the file size and the saved stream
        // come from the same bytes.
        byte[] contents = IOUtils.toByteArray(attachmentManager.getAttachmentData(attachment));
        attachmentCopy.setFileSize(contents.length);        
        // With a null destination the attachment is still saved, just not linked to any content.
        if(destinationContent != null){
            destinationContent.addAttachment(attachmentCopy);            
        }
        attachmentManager.saveAttachment(attachmentCopy, previousVersionCopy, new ByteArrayInputStream(contents));
        return attachmentCopy;
    }
    
    /**
     * Finds previous version of the attachment.
     * @param destinationContent content entity object
     * @param fileName file name of the attachment to find
     * @return Attachment or <code>null</code> if attachment cannot be found
     */
    private Attachment findPreviousVersion(ContentEntityObject destinationContent, String fileName){
        // Takes the first latest-version attachment whose name matches exactly; names are compared
        // case-sensitively.
        List<Attachment> allAttachmentsForPage = getLatestVersionsOfAttachments(destinationContent);
        for(Attachment attachment : allAttachmentsForPage){
            if(attachment.getFileName().equals(fileName)){
                return attachment;
            }
        }
        return null;
    }
    
    private boolean wasCopied(Attachment attachment, Attachment[] attachments){
        if(attachments == null || attachment == null){
            return false;
        }
        for(Attachment anotherAttachment : attachments){
            if(anotherAttachment != null && attachment.getFileName().equals(anotherAttachment.getFileName())){
                return true;
            }
        }
        return false;
    }

    private Attachment findAttachment(List<Attachment> attachments, String fileName){
        for(Attachment attachment : attachments){
            if(fileName.equals(attachment.getFileName())){
                return attachment;
            }
        }
        return null;
    }
    
    public String applyConfluenceTemplates(RegEntry entry, List<RegEntryDef> fieldDefs, String body, Space space, ConfluenceUser user, UserServiceContext userServiceContext, TemplateNamesExtractor templateNamesExtractor){
        return StorageManager.applyConfluenceTemplates(pageTemplateManager, entry, fieldDefs, body, space, user, userServiceContext, templateNamesExtractor);
    }
    
    /**
     * Replaces each template reference the extractor finds in the body with the named Confluence
     * page template, filled with the entry's values. A null body is returned as null; any other
     * body is trimmed.
     */
    public static String applyConfluenceTemplates(PageTemplateManager pageTemplateManager, RegEntry entry, List<RegEntryDef> fieldDefs, String body, Space space, ConfluenceUser user, UserServiceContext userServiceContext, TemplateNamesExtractor templateNamesExtractor){
        if(body != null){
            body = body.trim();
            List<String> templateNames = templateNamesExtractor.extractTemplateNames(body);
            if(!templateNames.isEmpty()){
                // Candidate templates are the given space's templates, if a space is given,
                // followed by the global ones.
                List<PageTemplate> allTemplates = space == null ? new ArrayList<PageTemplate>() : new ArrayList(pageTemplateManager.getPageTemplates(space));
                allTemplates.addAll(pageTemplateManager.getGlobalPageTemplates());
                for(String templateName : templateNames){
                    // Template names may contain context placeholders, which are resolved against
                    // the entry first. The unresolved name is still used as the key for
                    // applyContent.
                    String templateNameProcessed = ValueFinder.applyContextDataVars(templateName, entry, user, fieldDefs, false, false, userServiceContext, true);
                    boolean processed = false;
                    // A name of the form "SPACEKEY::Template name" is looked up only in that
                    // space. If the space or template is missing, the whole processed name is then
                    // matched against the general list.
                    if(templateNameProcessed.contains("::")){
                        String[] spaceKeyAndTemplateName = GeneralUtils.splitByFirst(templateNameProcessed, "::");
                        if(spaceKeyAndTemplateName.length > 1){
                            Space templateSpace = userServiceContext.getStorageManager().getSpaceManager().getSpace(spaceKeyAndTemplateName[0]);
                            if(templateSpace != null){
                                List<PageTemplate> templateSpaceTemplates = new ArrayList(pageTemplateManager.getPageTemplates(templateSpace));
                                for(PageTemplate pageTemplate : templateSpaceTemplates){
                                    // Every template in the space with a matching name is applied,
                                    // not just the first.
                                    if(spaceKeyAndTemplateName[1].equals(pageTemplate.getName())){  
									    String content = pageTemplateManager.insertVariables(pageTemplate, getVariables(entry, fieldDefs));
									    body = templateNamesExtractor.applyContent(body, templateName, content);
									    processed = true;
                                    }
                                }
                            }
                        }
                    }
                    if(!processed){
                        for(PageTemplate pageTemplate : allTemplates){
                            if(templateNameProcessed.equals(pageTemplate.getName())){ 
                               String content = pageTemplateManager.insertVariables(pageTemplate, getVariables(entry, fieldDefs));
	                           body = templateNamesExtractor.applyContent(body, templateName, content);
                            }
                        }
                    }
                }
            }
            // A layout inserted inline ends up wrapped in a paragraph or span. Removing the single
            // outer wrapper keeps the layout at the top level of the body, e.g.
            // "<p><ac:layout>...</ac:layout></p>" becomes "<ac:layout>...</ac:layout>".
            if(body.startsWith("<p>") && body.endsWith("</p>") && (body.startsWith("<p><ac:layout>") || body.startsWith("<p> <ac:layout>"))){
                body = body.substring("<p>".length(), body.length() - "</p>".length());
            }
            if(body.startsWith("<span>") && body.endsWith("</span>") && (body.startsWith("<span><ac:layout>") || body.startsWith("<span> <ac:layout>"))){
                body = body.substring("<span>".length(), body.length() - "</span>".length());
            }
        }
        return body;
    }

    /**
     * Standard fields come first, then every field stored on the entry. A field name present in
     * both lists gives two variables. Null field values become "".
     */
    private static List getVariables(RegEntry entry, List<RegEntryDef> fieldDefs){
        List list = new ArrayList();
        for(String field : RegEntry.getAllStandardFields()){
            String value = entry.getFieldValue(field);
            list.add(new StringVariable(field, value));
        }
        for(String field : entry.getFields().keySet()){
            Object originalFieldValue = entry.getOriginalFieldValue(field, fieldDefs);
            list.add(new StringVariable(field, originalFieldValue == null ? "" : originalFieldValue.toString()));
        }
        return list;
    }

    private String try2GetErrorMessage(Exception e){
        // Uses the direct cause's message followed by the root cause's message, with no separator,
        // only when the root message exists. Otherwise it uses the exception's own message.
        if(e.getCause() != null && e.getCause().getCause() != null && e.getCause().getCause().getMessage() != null){
            return e.getCause().getMessage() + e.getCause().getCause().getMessage(); 
        }
        else{
            return e.getMessage();
        }
    }
    
    /**
     * Splits a query-style string on "&" and on the first "=". Values are not URL-decoded. A
     * repeated name keeps only its last value. Parts without "=" are dropped. Null input gives an
     * empty map.
     */
    private Map<String, String[]> getParamsAsMap(String formParams) {
        Map<String, String[]> params = new HashMap<>();
        if(formParams != null){
            String[] paramNameAndValues = formParams.split("&");
            for(String pnv : paramNameAndValues){
                int pos = pnv.indexOf("=");
                if(pos != -1){
                    try{
                        String paramName = pnv.substring(0, pos);
                        String paramValue = pnv.substring(pos + 1);
                        params.put(paramName, new String[]{paramValue});
                    }
                    catch(Exception e){}
                }
            }
        }
        return params;
    }

    private void sendConfluenceNotification(String entryId, ConfluenceUser user, String title, String body) throws ExecutionException, InterruptedException {
        NotificationService notificationService = serviceAbstractionProxy.getLocalNotificationService();
        if(notificationService != null){
   			// An empty notification body would be blank in the notification list, so the title is
   			// shown instead.
   			if(MacroUtils.isBlankBody(body)){
   				body = title;
   			}
            // get() blocks until the notification service has finished, so failures surface here
            // as ExecutionException.
            notificationService.createOrUpdate(user.getName(), new NotificationBuilder()
                 .application("com.calnetor.confluence.plugins.confiforms")
                 .title(title)
                 .itemTitle(title)
                 .description(body)
                 .groupingId("com.calnetor.confluence.plugins.confiforms.notifications." + entryId)
                 .createNotification()).get();     
         ConfiLogger.log("Notification '" + title + "' has been sent to user '" + user + "'");
        } else {
            // Throws rather than skipping silently, so the caller can report that notifications
            // could not be delivered.
            throw new IllegalStateException("Notifications service is not available. ConfiForms cannot send local notification. <a href=\"https://confluence.atlassian.com/confkb/some-third-party-apps-times-out-during-startup-waiting-for-com-atlassian-mywork-service-localnotificationservice-1013858276.html\" target=\"_blank\">Confluence notifications plugin</a> is <strong>disabled</strong>?");
        }
    }
    
    private void addEventsContexts(Map<String, Object> context, List<IFTTTEvent> events) {
        for(IFTTTEvent event : events){
            // The counter restarts for every event, so with several events later ones overwrite
            // the earlier iftttResult_0, iftttResult_1 keys. Custom results are merged last and
            // win on equal keys.
            int c = 0;
            if(!event.getEventContext().isEmpty()){
                for(Object obj : event.getEventContext()){
                    context.put("iftttResult_" + c++, obj);
                }
            }
            context.putAll(event.getCustomResultsContext());
        }
    }    

    public String evaluateVelocityTemplate(String body, Map<String, Object> context) throws Exception{
        return evaluateVelocityTemplate(body, context, false, false);
    }
    
    public String evaluateVelocityTemplate(String body, Map<String, Object> context, boolean unescape, boolean isDebug) {
        return StorageManager.evaluateVelocityTemplate(confiFormsSettingsManager, body, context, unescape, isDebug);
    }
    
    /**
     * Resolves [iftttResult_...] placeholders and then, if Velocity is enabled, renders the body
     * as a Velocity template. If Velocity fails, the placeholder-resolved text is returned
     * instead, or an error text in debug mode.
     */
    public static String evaluateVelocityTemplate(ConfiFormsSettingsManager confiFormsSettingsManager, String body, Map<String, Object> context, boolean unescape, boolean isDebug){
        // "##" starts a Velocity line comment and would swallow the rest of the line. It is hidden
        // behind a marker during rendering and restored on every return path below.
        body = StringUtils.replace(body, "##", "_cfdoubledash_");
        // "[iftttResult_0]" yields the stored result's string form, or "" when null.
        // "[iftttResult_0.name]" reads the property "name" from result 0.
        body = ValueFinder.processPlaceHolders(body, "[iftttResult_", "]",
            name -> {
                FieldProperty fieldProperty = FieldProperty.create(name);
                Object result = context.get("iftttResult_" + fieldProperty.getRootName());
                if(!fieldProperty.hasRemaining()){
                    return result == null ? "" : result.toString();
                }
                else{
                    return ValueLookupHelper.getPropertyAsString(result, fieldProperty.getRemaining());
                }
            }
        );
        if(confiFormsSettingsManager.isVelocitySupportEnabled()){
            try{
                String preparedBody = PerformanceTrackingVelocityRenderer.prepareVelocityTemplateBody(body);
                // Unescaping happens before rendering when requested, so XML-escaped template
                // directives written in storage format become real Velocity syntax.
                body = VelocityUtils.getRenderedContent(unescape ? StringEscapeUtils.unescapeXml(preparedBody) : preparedBody, context);
                body = StringUtils.replace(body, "_cfdoubledash_", "##");
                return body;
            }
            catch(Exception e){
                ConfiLogger.logWarnOnDebug("Could not parse the template given in IFTTT macro. Original error: " + e.getMessage() + (e.getCause() != null ? " " + e.getCause().getMessage() : "") + ". Will use the template as-is: '" + body + "'", e);
                // Outside debug mode the failure only goes to the log, and execution continues to
                // return the template unrendered.
                if(isDebug){                                                                                                                                                                                                                      
                    return "Could not parse the template given in IFTTT macro. Original error: " + e.getMessage() + (e.getCause() != null ? " " + e.getCause().getMessage() : "") + ". Will use the template as-is: '" + body + "'" + (unescape ? StringEscapeUtils.unescapeXml(body) : body);
                }
            }
        }
        body = StringUtils.replace(body, "_cfdoubledash_", "##");
        return unescape ? StringEscapeUtils.unescapeXml(body) : body;
    }
    
    /**
     * Tries to render the whole storage-format body, including its field macros, to view HTML.
     * File fields are stripped first, since they are sent as attachments rather than shown inline.
     */
    private String renderBody(ConversionContext conversionContext, String messageBody, UserServiceContext userServiceContext, List<RegEntryDef> defs){
        try{
            parseFields(conversionContext, messageBody, userServiceContext, true);
            messageBody = removeFileFields(conversionContext, messageBody, defs); 
            String rendered = MacroUtils.convertStorageToView(xhtmlUtils, messageBody, conversionContext); 
            // Confluence reports conversion failures as an error div instead of throwing, so the
            // unrendered storage body is returned in that case.
            if(StringUtils.isNotBlank(rendered) && rendered.trim().startsWith("<div class=\"error\">")){
                return messageBody;    
            }
            // Relative links and images are made absolute with the current request's host, so they
            // still work outside Confluence. With no request the domain is null.
            rendered = ContentUtils.fixLinksAndImages(rendered, lookupDomainName(GeneralUtils.getRequest())); 
            return rendered;
        }
        catch(Throwable e){
            ConfiLogger.logWarn("Could not render message body. Skipped and will try to process field by field. Message body given: " + messageBody, e);
            Map<String, String> renderedByMacroId = new LinkedHashMap<>();
            List<CFMacroDefinition> fields = StorageFormatHelper.findCFMacroDefinitionsByName(messageBody, "confiform-field");
            for(CFMacroDefinition macroDefinition : fields){
                try{
                    String fieldName = macroDefinition.getParameter("fieldName");
                    RegEntryDef def = RegEntryDef.findDefinition(defs, fieldName);
                    if(def != null && def.isFile()){
                        renderedByMacroId.put(macroDefinition.getMacroId(), "");
                    }
                    else{
                        renderedByMacroId.put(macroDefinition.getMacroId(), MacroUtils.convertStorageToView(xhtmlUtils, macroDefinition.getStorageFormat(), conversionContext));
                    }
                }
                catch(Exception ex){
                    ConfiLogger.logWarn("Could not render field macro (" + macroDefinition.getMacroId() + "). Skipped and used as-is", ex);
                    renderedByMacroId.put(macroDefinition.getMacroId(), macroDefinition.getStorageFormat());
                }
            }
            // Replacements are made only after all macros are rendered, so the macro ids are
            // looked up in the original body.
            for(Map.Entry<String, String> renders : renderedByMacroId.entrySet()){
                messageBody = StorageFormatHelper.replaceMacroByIdWithContents(messageBody, renders.getKey(), renders.getValue());
            }
            return messageBody;
        }
    }

    private String removeFileFields(ConversionContext conversionContext, String messageBody, List<RegEntryDef> defs){
        try{
            Set<String> fileFieldNames = new LinkedHashSet<>();
            for(RegEntryDef def : defs){
                if(def.isFile()){
                    fileFieldNames.add(def.getName());
                }
            }
            return MacroUtils.removeConfiFormsFields(xhtmlUtils, conversionContext, fileFieldNames, messageBody);
        }
        catch(Throwable e){
            return messageBody;
        }
    }
    
    private static String lookupDomainName(HttpServletRequest request) {
        if (request == null) {
            return null;
        } else {
            String port = "";
            if (!StorageManager.isStandardPort(request.getScheme(), request.getServerPort())) {
                port = ":" + request.getServerPort();
            }
            return request.getScheme() + "://" + request.getServerName() + port;
        }
    }

    private static boolean isStandardPort(String scheme, int port) {
        return "http".equalsIgnoreCase(scheme) && port == 80 || "https".equalsIgnoreCase(scheme) && port == 443;
    }
    
    /**
     * Collects the files of file-type fields referenced in the body as MIME parts. Returns null
     * when no such field has attachments. Any failure is rethrown as IllegalArgumentException, so
     * the email is not sent without its files.
     */
    private MimeMultipart prepareAttachments(ConversionContext conversionContext, RegEntry entry, List<RegEntryDef> fieldDefs, String messageBody, UserServiceContext userServiceContext){
        try{
            Set<String> fields = parseFields(conversionContext, messageBody, userServiceContext, false);
            MimeMultipart multipart = null;
            for(RegEntryDef def : fieldDefs){
                if(def.isFile() && fields.contains(def.getName())){
                    Attachment[] attachments = getAttachment(entry, def);
                    if(attachments != null){
                        if(multipart == null){
                            multipart = new MimeMultipart();                        
                        }
                        for(Attachment attachment : attachments){
                            if(attachment != null){
                                MimeBodyPart messageBodyPart = createFilePart(attachment);
                                multipart.addBodyPart(messageBodyPart);
                            }
                        }
                    }
                }
            }
            return multipart;
        }
        catch(Exception e){
            ConfiLogger.logWarn("Could not complete the operation 'prepareAttachments'. Reason: " + e.getMessage(), e);
            throw new IllegalArgumentException("Could not prepare attachments and attach them to the email. Reason: " + e.getMessage(), e);
        }
    }

    /**
     * Same selection as prepareAttachments, but failures are only logged and an empty array is
     * returned, so processing goes on without files.
     */
    private FileAttachment[] findFiles(ConversionContext conversionContext, RegEntry entry, List<RegEntryDef> fieldDefs, String messageBody, UserServiceContext userServiceContext) throws MessagingException, XhtmlException, IOException{
        try{
            Set<String> fields = parseFields(conversionContext, messageBody, userServiceContext, false);
            List<FileAttachment> files = new ArrayList<>();
            for(RegEntryDef def : fieldDefs){
                if(def.isFile() && fields.contains(def.getName())){
                    Attachment[] attachments = getAttachment(entry, def);
                    if(attachments != null){
                        for(Attachment attachment : attachments){
                            if(attachment != null){
                                files.add(FileAttachment.create(attachment, getAsFile(attachment)));
                            }
                        }
                    }
                }
            }
            return files.toArray(new FileAttachment[files.size()]);
        }
        catch(Exception e){
            ConfiLogger.logWarn("Could not complete the operation 'findFiles'. Reason: " + e.getMessage(), e);
            return new FileAttachment[]{};
        }
    }
    
    private MimeBodyPart createFilePart(Attachment attachment) throws IOException, MessagingException{
        File tempFile = getAsFile(attachment);
        // The attachment's stored media type takes priority over the type guessed from the temp
        // file, whose name has no extension.
        DataSource source = new FileDataSource(tempFile){
            @Override
            public String getContentType(){
                return attachment.getMediaType() != null ? attachment.getMediaType() : super.getContentType();
            }
        };
        MimeBodyPart messageBodyPart = new MimeBodyPart();
        if(attachment.getMediaType() != null){
            messageBodyPart.addHeader("Content-Type", attachment.getMediaType());
        }
        messageBodyPart.setDataHandler(new DataHandler(source));
        // The MIME part carries the original attachment name, not the temp file's name.
        messageBodyPart.setFileName(attachment.getFileName());
        return messageBodyPart;
    }

    private File getAsFile(Attachment attachment) throws IOException{
        InputStream inputStream = null;
        OutputStream fileOutputStream = null;
        // The temp file is named after the current time in milliseconds inside the Confluence temp
        // directory. It is not deleted here.
        File tempFile = new File(getConfluenceTempDirectoryPath(), String.valueOf(System.currentTimeMillis()));
        try{
            inputStream = attachmentManager.getAttachmentData(attachment);                    
            fileOutputStream = Files.newOutputStream(tempFile.toPath());
            IOUtils.copy(inputStream, fileOutputStream);
        }
        finally{
            // Both streams are closed even when the copy fails. Close errors are ignored.
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(fileOutputStream);
        }
        return tempFile;
    }
    
}
