/*
 * Adds attachment text to the page extractor on Confluence 7.x. extractText returns an empty
 * builder when content indexing is off or the reported version does not start with 7. For an
 * indexable text attachment within the atlassian.indexing.attachment.maxsize limit it returns the
 * attachment's UTF-8 text, and in every other case it falls back to the inherited getValue.
 * extractFields is inherited unchanged.
 */
package com.calnetor.confluence.plugins.confiforms.integrations;

import com.atlassian.confluence.content.render.xhtml.FormatConverter;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.calnetor.confluence.plugins.confiforms.service.JiraConnectionManager;
import com.calnetor.confluence.plugins.confiforms.service.StorageManager;
import com.calnetor.confluence.plugins.confiforms.service.UserMacroLibraryManager;
import com.calnetor.confluence.plugins.confiforms.service.settings.ConfiFormsSettingsManager;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class ConfiFormsContentExtractor7 extends ConfiFormsContentExtractor {

  public ConfiFormsContentExtractor7() {
  }

  public ConfiFormsContentExtractor7(XhtmlContent xhtmlUtils,
                                     StorageManager storageManager,
                                     PageManager pageManager,
                                     FormatSettingsManager formatSettingsManager,
                                     JiraConnectionManager jiraConnectionManager,
                                     LocaleManager localeManager,
                                     TimeZoneManager timeZoneManager,
                                     I18NBeanFactory i18NBeanFactory,
                                     AttachmentManager attachmentManager,
                                     UserMacroLibraryManager userMacroLibraryManager,
                                     FormatConverter formatConverter,
                                     SearchManager searchManager,
                                     ConfiFormsSettingsManager confiFormsSettingsManager) {
    super(xhtmlUtils, storageManager, pageManager, formatSettingsManager, jiraConnectionManager, localeManager, timeZoneManager, i18NBeanFactory, attachmentManager, userMacroLibraryManager, formatConverter, searchManager, confiFormsSettingsManager);
  }

  @Override
  public StringBuilder extractText(Object searchable) {
    if (confiFormsSettingsManager != null && !confiFormsSettingsManager.isEnabledConfiFormsContentIndexing()) {
      return new StringBuilder();
    }
    // This extractor only does its work on Confluence 7.x
    String versionNumber = GeneralUtil.getVersionNumber();
    // A blank version string is not rejected, so the method carries on when the version is
    // unknown; for example 8.5.1 gives empty text while 7.13.0 continues.
    if (StringUtils.isNotBlank(versionNumber) && !versionNumber.startsWith("7.")) {
      return new StringBuilder();
    }

    // Used as a limit on the character count of the decoded text below; when the property is unset
    // there is no limit.
    String fileMaxSize = System.getProperty("atlassian.indexing.attachment.maxsize");

    // Only attachments that report isIndexable and whose media type contains text, such as
    // text/plain, are read here.
    if (searchable instanceof Attachment) {
      Attachment attachment = (Attachment) searchable;
      if (attachment.isIndexable()) {
        String mediaType = attachment.getMediaType();
        if (StringUtils.isNotBlank(mediaType) && mediaType.contains("text")) {
          ConfiLogger.log("Found indexable object of type: " + mediaType);

          try {
            long maxSize = -1;
            if (StringUtils.isNotBlank(fileMaxSize)) {
              // A value that is not a number also becomes 0 through NumberUtils.toLong and is
              // handled the same as an explicit 0.
              maxSize = NumberUtils.toLong(fileMaxSize, 0);
              if (maxSize == 0) { // extractor indexing is turned off for the attachment.
                return super.getValue(searchable);
              }
            }

            InputStream attachmentData = null;
            try {
              // The stream is closed in the finally block below, even when a return inside this
              // try leaves early.
              attachmentData = attachmentManager.getAttachmentData(attachment);

              if (attachmentData != null) {
                StringBuilder stringBuilder = new StringBuilder(IOUtils.toString(attachmentData, StandardCharsets.UTF_8));
                ConfiLogger.log("Attachment size (attachmentId = " + attachment.getId() + ") is " + stringBuilder.length());

                // Example with maxsize 1000: text of 1500 characters goes to the inherited
                // getValue, 800 characters are returned as they are, and with no property set any
                // length is returned.
                if (maxSize > -1 && stringBuilder.length() > maxSize) {
                  ConfiLogger.log("Attachment size (attachmentId = " + attachment.getId() + ") is withing the limits (" + maxSize + "), will attempt to index");
                  return super.getValue(searchable);
                }

                return stringBuilder;
              }
            }
            finally {
              if (attachmentData != null) {
                IOUtils.closeQuietly(attachmentData);
              }
            }
          } catch (Throwable e) {
          }
        }
      }
    }

    // Reached for input that is not an attachment, for unindexable or non-text attachments, for a
    // null data stream, and after any failure while reading, because the catch above ignores it.
    return super.getValue(searchable);
  }

}
