/*
 * Renders a file-upload form field and its stored attachments, and resolves the stored value back
 * into attachment objects. A stored value is a list of rows read through MultiValueHolder; each
 * row names a file and may carry an attachment id, version and content type as attributes. The
 * preview and read-only views turn each row into an image, a plain link or a link with resource
 * attributes, and all lookups go through loadAttachment, which enforces the stored version. The
 * page reference and the service context must be set before rendering, since both page and
 * attachment lookups depend on them.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.model.MultiValueHolder;
import com.calnetor.confluence.plugins.confiforms.model.MultiValueRow;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class FileRegEntryDef extends MultiValueSupportRegEntryDef {
	/**
	 * Value for the input's accept attribute; when blank, no accept attribute is rendered.
	 */
	private String acceptPattern;
	/**
	 * Chooses the labelled "Browse" wrapper over the plain file input in asHtml.
	 */
	private boolean fancy;
	/**
	 * When true, image attachments are rendered as links instead of 100px thumbnails.
	 */
	private boolean showImagesAsLinks;
	/**
	 * Keys under which per-row metadata is stored as attributes of each MultiValueRow.
	 */
	public static final String METADATA_CT = "contentType";
	public static final String METADATA_VERSION = "version";
	public static final String METADATA_ATTACH_ID = "id";
	public static final String METADATA_FILENAME = "name";
	
	public static final String METADATA_PATH = "path";
	/**
	 * Read-only view renders plain download links instead of links carrying resource attributes.
	 */
	private boolean simpleDownloadOnView = false;
	/**
	 * Makes every lookup ignore the stored version and return the current attachment.
	 */
	private boolean useAlwaysLatestAttachmentVersion;

	/**
	 * Immutable pair of container id and container version, used for the container attributes on
	 * attachment links.
	 */
	protected static class PageAndVersion {
		
		PageAndVersion(long pageId, int pageVersion) {
			this.pageId = pageId;
			this.version = pageVersion;
		}
		
		private final long pageId;
		private final int version;
		
		public static PageAndVersion create(long pageId, int pageVersion) {
			return new PageAndVersion(pageId, pageVersion);
		}

		public long getPageId() {
			return pageId;
		}
		
		public int getVersion() {
			return version;
		}
	}
		
	/**
	 * Uses the form page's original content object, so setConfiFormsPage must have been called
	 * first.
	 */
	protected PageAndVersion getPageAndVersion() {
		return PageAndVersion.create(confiFormsPage.getOriginalCEO().getId(), confiFormsPage.getOriginalCEO().getVersion());
	}
	
	public FileRegEntryDef(String name, String title, String description,
			String placeholder, boolean required, String css, String validation,
			String validationMessage, boolean strictValidation, Restrictions restrictions) {
		super(name, title, description, placeholder, required, css, validation,
				validationMessage, strictValidation, restrictions);
	}

	@Override
	protected String asHtml(String value) {
		// The edit form shows the existing files with delete buttons and simple links, followed by
		// an input that accepts several files at once.
		return asPreview(value, css, true, true, false) +
			"<span class=\"cf_file_input_block\">" + (fancy ? 
				"<label class=\"ffi\" data-ffi-button-text=\"Browse\">\n" + 
				"<input data-ct=\"fancy\" type=\"file\" "+getCssAsStyle(css)+" id=\"i_" + name
				+ "\" name=\"" + name + "\" aria-label=\"" + GeneralUtils.escapeXml(title) + "\" title=\"" + GeneralUtils.escapeXml(title) + "\" " + getAcceptAttribute() +
				" multiple>\n" + 
				"</label></span>"
			: "<input " + getCssAsStyle(css) + " type=\"file\" id=\"i_" + name + "\" name=\""
				+ name + "\" size=\"15\" class=\"file up-file\" title=\"" + GeneralUtils.escapeXml(title) + "\" " + getAcceptAttribute() +
                " multiple/></span>");
	}

	private String getAcceptAttribute() {
		if (StringUtils.isBlank(acceptPattern)) {
			return "";
		} 
		return " accept=\"" + GeneralUtils.xssSafe(acceptPattern) +"\"";
	}

	@Override
	public String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
		return asPreview(value, css, false, simpleDownloadOnView, withDescriptionAsTooltip);
	}
	
	/**
	 * Blank or null values give an empty string, so no preview wrapper span is emitted for an
	 * empty field.
	 */
	String asPreview(String value, String css, boolean withCloser, boolean simpleDownload, boolean withDescriptionAsTooltip) {
		if (!StringUtils.isBlank(value)) {
			MultiValueRow[] vals = MultiValueHolder.fromStorage(value, false);
			return processItemsForPreview(vals, css, withCloser, simpleDownload, withDescriptionAsTooltip);
		}
		return "";
	}
	
	/**
	 * Returns 0, meaning "any version", when the latest version is forced or the version attribute
	 * is missing or not numeric; for example "3" gives 3 and "abc" gives 0.
	 */
	private int extractAttachmentVersion(MultiValueRow element) {
		try {
			return useAlwaysLatestAttachmentVersion ? 0 : NumberUtils.toInt(element.attributeValue(METADATA_VERSION), 0);
		} catch (Throwable e) {}
		return 0;
	}
	
	/**
	 * Wraps all rows in one preview span; for each row it loads the attachment and emits a
	 * thumbnail, a link, or a "not found" note, with a delete button only when withCloser is true.
	 */
	String processItemsForPreview(MultiValueRow[] vals, String css, boolean withCloser,
			boolean simpleDownload, boolean withDescriptionAsTooltip) {
		StringBuilder sb = new StringBuilder();
		if (vals != null) {
			sb.append("<span ").append(getTooltip(withDescriptionAsTooltip)).append(" class=\"cf_file_preview_block\" id=\"i_file_preview_").append(name).append("\">");
			for (MultiValueRow multiValueRow : vals) {
				String val = multiValueRow.getValue();
				// The id attribute wins; a row without one falls back to its value, but only if
				// that value is numeric, so a row holding just a file name is skipped.
				String fileId = multiValueRow.hasAttributeValue(METADATA_ATTACH_ID) ? multiValueRow.attributeValue(METADATA_ATTACH_ID) : null;
				if (fileId == null && NumberUtils.isNumber(val)) {
					fileId = val;
				}
				if (StringUtils.isNotBlank(fileId)) {
					String ctAttribute = multiValueRow.attributeValue(METADATA_CT);
					int attachmentVersion = extractAttachmentVersion(multiValueRow);
					Attachment attachment = loadAttachment(fileId, attachmentVersion);
					// Deleted attachments, and those whose requested version does not exist, are
					// treated the same as missing ones.
					if (attachment != null && !attachment.isDeleted()) {
						sb.append("<span class=\"cf_file_preview_item\" id=\"i_file_preview_").append(name).append("_").append(fileId).append("\" style=\"margin-top:5px;margin-bottom:5px;\">");
						if (withCloser) {
								sb.append("<a class=\"aui-button\" id=\"del_attachment_").append(name).append("_btn\" data-rel=\"").append(fileId).append("\" data-version=\"").append(attachmentVersion).append("\" style=\"vertical-align: top; font-size:smaller\" title=\"Delete attachment\"><strong>X</strong></a> ");
						}
						String path = getAttachmentPath(attachment);
						// The row's stored content type decides first; the attachment's media type
						// is consulted only when the row has none.
						if (isPicture(ctAttribute, attachment) && !showImagesAsLinks) {
							sb.append("<img ").append(prepareCssAsStyleAndCSSClasses(css)).append(" src=\"").append(GeneralUtils.sanitizeImageUrl(path)).
								append("\" height=\"100px\" width=\"100px\" ").append("onclick=\"showImageInDialog('").append(GeneralUtils.escapeXml(path)).append("');\">");
						} else {
							if (simpleDownload) {
								sb.append(" <a href=\"")
								.append(GeneralUtils.sanitizeUrl(path))
								.append("\" data-file-src=\"").append(GeneralUtils.escapeXml(path)).append("\" target=\"_blank\" style=\"vertical-align:top;\">");
							}
							else {
								// Adds data-linked-resource attributes describing the attachment
								// and its container, or nothing if they cannot be built.
								sb.append(" <a ").append(extractAttributes(multiValueRow, attachment, attachment.getNiceType()))
								.append(" href=\"").append(GeneralUtils.escapeXml(path))
								.append("\" data-file-src=\"").append(GeneralUtils.escapeXml(path)).append("\" target=\"_blank\" style=\"vertical-align:top;\">");
							}
							sb.append("<span ").append(getCSSClasses(css)).append(">").append(GeneralUtils.escapeXml(attachment.getFileName())).append("</span>");
							sb.append("</a>");
						}
						sb.append("</span>");
					} else {
						// The id is still shown so the user can see which file is gone and remove
						// it with the delete button.
						sb.append("<span class=\"cf_file_preview_item\" id=\"i_file_preview_").append(name).append("_").append(fileId).append("\" style=\"margin-top:5px;margin-bottom:5px;\">");
						sb.append("File was not found (attachment id = '").append(fileId).append("') ");
						
						if (withCloser) {
							sb.append("<a class=\"aui-button\" id=\"del_attachment_").append(name).append("_btn\" data-rel=\"").append(fileId).append("\" data-version=\"").append(attachmentVersion)
								.append("\" style=\"vertical-align: top; margin-left:5px;font-size:smaller\" title=\"Delete attachment\"><strong>X</strong></a>");
						}
						 
						sb.append("</span>");						
					}
				}
			}
			sb.append("</span>");
		}

		
		return sb.toString();		
	}

	/**
	 * Prefixes the download path with the base URL when one is available; on any failure it falls
	 * back to the relative download path.
	 */
	private String getAttachmentPath(Attachment attachment) {
		try {
			String contextPath = GeneralUtils.getBaseUrl();
			return (StringUtils.isBlank(contextPath)?"":contextPath)+attachment.getDownloadPath();
		} catch (Exception e) {
			return attachment.getDownloadPath();
		}
	}
	
	public void setFancy(boolean fancy) {
		this.fancy = fancy;
	}
		
	public void setUseAlwaysLatestAttachmentVersion(
			boolean useAlwaysLatestAttachmentVersion) {
		this.useAlwaysLatestAttachmentVersion = useAlwaysLatestAttachmentVersion;
	}

	/**
	 * Collapses the ids into an insertion-ordered set, so duplicate ids appear once; unparsable
	 * rows all map to "0".
	 */
	public Set<String> getAttachmentIds(String value) {
		long[] attachmentIds = getAttachmentId(value);
		LinkedHashSet<String> ids = new LinkedHashSet<String>();
		for (long attachmentId : attachmentIds) {
			ids.add(String.valueOf(attachmentId));
		}
		return ids;
	}
	
	/**
	 * Copies the constructor arguments, the page and the service context into a picker definition;
	 * the fancy, accept and display flags are not carried over.
	 */
	public AttachmentsPickerRegEntryDef toAttachmentPickerDef() {	
		AttachmentsPickerRegEntryDef attachmentsPickerRegEntryDef = new AttachmentsPickerRegEntryDef(getName(), getTitle(), getDescription(), getPlaceholder(),
				isRequired(), getCss(), getValidation(), getValidationMessage(), strictValidation, restrictions);
		attachmentsPickerRegEntryDef.setConfiFormsPage(confiFormsPage);
		attachmentsPickerRegEntryDef.userServiceContext = userServiceContext;
		return attachmentsPickerRegEntryDef;
	}

	/**
	 * Uses the form page as container unless the attachment lives on another container, in which
	 * case that container's id and version are used; the version and content type come from the
	 * row first and from the attachment second. Any exception yields an empty string, so the link
	 * is rendered without these attributes.
	 */
	private String extractAttributes(MultiValueRow multiValueRow, Attachment attachment, String attachmentNiceType) {
		try {
			PageAndVersion pv = getPageAndVersion();
			if (attachment != null && attachment.getContainer() != null && attachment.getContainer().getId() != pv.getPageId()) {
				pv = new PageAndVersion(attachment.getContainer().getId(), attachment.getContainer().getVersion());
			}
			long attachmentVersion = NumberUtils.toLong(multiValueRow.attributeValue(METADATA_VERSION), 0);
			if (attachmentVersion == 0) {
				attachmentVersion = attachment == null ? 0 : getAttachmentVersion(attachment);
			}
			String attachmentContentType = multiValueRow.attributeValue(METADATA_CT);
			if (StringUtils.isBlank(attachmentContentType)) {
				attachmentContentType = attachment == null ? "" : getAttachmentContentType(attachment);
			}
			
			return getAttributes(attachment == null ? Long.parseLong(multiValueRow.attributeValue(METADATA_ATTACH_ID)) : attachment.getId(), 
					attachmentVersion, multiValueRow.getValue(), attachmentNiceType, attachmentContentType, pv.getPageId(), pv.getVersion());
		} catch (Exception e) {
			return "";
		}
		
	}

	/**
	 * Returns an empty string and logs when the content type cannot be read.
	 */
	private String getAttachmentContentType(Attachment attachment) {
		try {
			return attachment.getContentType();
		} catch (Throwable e) {
			ConfiLogger.log("Could not get content type for " + attachment, e);
		}
		return "";
	}

	/**
	 * Returns 0 and logs when the version cannot be read, which loadAttachment then treats as a
	 * non-matching version.
	 */
	private int getAttachmentVersion(Attachment attachment) {
		try {
			return attachment.getVersion();
		} catch (Throwable e) {
			ConfiLogger.log("Could not get attachment version for " + attachment, e);
		}
		return 0;
	}

	private String getAttributes(long attachmentId, long attachmentVersion, String attachmentName, String attachmentNiceType, String attachmentContentType,
			long pageId, long pageVersion) {
		// user supplied file name and content type are escaped, they end up in HTML attributes
		String safeName = GeneralUtils.escapeXml(StringUtils.defaultString(attachmentName));
		String safeContentType = GeneralUtils.escapeXml(StringUtils.defaultString(attachmentContentType));
		// The nice type is inserted as given; only the name and content type pass through
		// escapeXml.
		return " data-linked-resource-id=\"" + attachmentId + "\" data-linked-resource-version=\"" + attachmentVersion + "\" data-linked-resource-type=\"attachment\"" +
			" data-linked-resource-default-alias=\"" + safeName + "\" data-nice-type=\"" + attachmentNiceType + "\" data-linked-resource-content-type=\"" + safeContentType + "\"" +
			" data-mime-type=\"" + safeContentType + "\"" +
			" data-linked-resource-container-id=\"" + pageId + "\" data-linked-resource-container-version=\"" + pageVersion + "\"";
	}
	
	/**
	 * Only jpg, jpeg, png and gif count, compared case-insensitively; for example "IMAGE/PNG" is
	 * true, "image/webp" is false, and a non-blank row type of "text/plain" is false even for an
	 * image attachment.
	 */
	public static boolean isPicture(String attributeValue, Attachment attachment) {
		if (StringUtils.isNotBlank(attributeValue)) {
			return "image/jpg".equalsIgnoreCase(attributeValue) || "image/jpeg".equalsIgnoreCase(attributeValue)
					|| "image/png".equalsIgnoreCase(attributeValue) || "image/gif".equalsIgnoreCase(attributeValue);
		}
		if (attachment != null) {
			String value = attachment.getMediaType();
			return "image/jpg".equalsIgnoreCase(value) || "image/jpeg".equalsIgnoreCase(value)
					|| "image/png".equalsIgnoreCase(value) || "image/gif".equalsIgnoreCase(value);
		}
		
		return false;
	}
	
	@Override
	public String getParameterValue(String key, Map parameters) {
		// A key that is absent gives null, while a present key is serialised with the id, version
		// and content type attributes sent alongside it.
		if (parameters.containsKey(key)) {
			// The parameter value must be a String array; any other type fails the cast.
			return toStorage((String[])parameters.get(key), getAttributesMap(key, parameters), getValues());
		}
		return null;	
	}

	/**
	 * Collects the content type, id and version attributes for the key, in that order.
	 */
	private Map<String, String> getAttributesMap(String key, Map parameters) {
		LinkedHashMap<String, String> attributes = new LinkedHashMap<String, String>();
		findAttribute(key, METADATA_CT, parameters, attributes);
		findAttribute(key, METADATA_ATTACH_ID, parameters, attributes);
		findAttribute(key, METADATA_VERSION, parameters, attributes);
		return attributes;
	}

	@Override
	public boolean isFile() {
		return true;
	}
	
	@Override
	public boolean isAutoField() {
		return true;
	}
	
	@Override
	public String getType() {
		return "file";
	}

	/**
	 * Returns one slot per row, in row order; the id attribute is used when not blank, otherwise
	 * the row value, and a slot whose text does not parse stays 0.
	 */
	public static long[] getAttachmentId(String fieldValue) {
		MultiValueRow[] vals = MultiValueHolder.getMultiValueRows(fieldValue, false);
		long[] ids = new long[vals.length];
		for (int i = 0; i < vals.length; i++) {
			try {
				MultiValueRow element = vals[i]; 
				String idAttributeValue = element.attributeValue(METADATA_ATTACH_ID);
				if (StringUtils.isBlank(idAttributeValue)) {
					ids[i] = Long.parseLong(element.getValue());
				} else {
					ids[i] = Long.parseLong(idAttributeValue);
				}
			} catch (Exception e) {}
		}
		return ids;
	}
	
	/**
	 * Only the first row's value is returned; a blank field or one with no rows gives an empty
	 * string.
	 */
	public static String getAttachmentName(String fieldValue) {
		if (StringUtils.isNotBlank(fieldValue)) {
			MultiValueRow[] vals = MultiValueHolder.getMultiValueRows(fieldValue, false);
			if (vals.length > 0) {
				return vals[0].getValue();
			}
		}
		return "";
	}
	
	/**
	 * Drops every row whose id (attribute, or value when the attribute is blank) equals
	 * attachmentId and rebuilds the XML; a blank attachmentId removes nothing.
	 */
	public static String removeAttachment(String fieldValue, String attachmentId) {
		MultiValueRow[] elements = MultiValueHolder.getMultiValueRows(fieldValue, false);
		List<MultiValueRow> processed = new ArrayList<MultiValueRow>();
		for (MultiValueRow multiValueRow : elements) {
			String fileId = multiValueRow.hasAttributeValue(METADATA_ATTACH_ID) ? multiValueRow.attributeValue(METADATA_ATTACH_ID) : null;
			if (StringUtils.isBlank(fileId)) {
				fileId = multiValueRow.getValue();
			}
			if (!(StringUtils.isBlank(attachmentId) || !attachmentId.equals(fileId))) {
				continue;
			}
			processed.add(multiValueRow);
		}
		return MultiValueRow.asXML(processed);
	}
	
	protected ConfiFormsPage confiFormsPage;
	
	public void setConfiFormsPage(ConfiFormsPage confiFormsPage) {
		this.confiFormsPage = confiFormsPage;
	}
	
	@Override
	public int getHeight() {
		return 90;
	}

	/**
	 * Reads the whole attachment into memory through the AttachmentManager, closing the stream in
	 * every case; an IOException yields an empty array.
	 */
	private byte[] readAttachmentData(Attachment attachment) {
		try {			 
			ByteArrayOutputStream bos = new ByteArrayOutputStream(); 
			InputStream attachmentData = null; 
			try { 
				attachmentData = userServiceContext.getAttachmentManager().getAttachmentData(attachment); 
				bos.write(attachmentData); 
				return bos.toByteArray(); 
			} finally { 
				if (attachmentData != null) { 
					IOUtils.closeQuietly(attachmentData);
				} 
			} 
		} catch (IOException e) { 
			
		} 

		return new byte[0];		
	}

	/**
	 * The id string must parse as a long, otherwise parseLong throws. Version 0 means any version:
	 * when the current attachment's version matches, or the latest version is forced, the current
	 * one is returned. A positive version that does not match is searched among all versions; for
	 * example asking for 3 while the current is 5 returns version 3 if it exists, and null if it
	 * does not.
	 */
	Attachment loadAttachment(String attachmentIdAsString, long attachmentVersion) {
		AttachmentManager attachmentManager = userServiceContext.getAttachmentManager();
		 Attachment attachment = GeneralUtils.getAttachment(attachmentManager, Long.parseLong(attachmentIdAsString));
		 if (attachment != null && (attachmentVersion == getAttachmentVersion(attachment) || useAlwaysLatestAttachmentVersion)) {
			 return attachment;
		 } else {
			 try {
				if (attachment != null && attachmentVersion > 0) {
					List<Attachment> allVersions = attachmentManager.getAllVersions(attachment);
					for(Attachment a : allVersions) {
						if (getAttachmentVersion(a) == attachmentVersion) {
							return a;
						}
					}
				}
			} catch (Throwable e) {
				ConfiLogger.log("Failed to load attachment versions for attachment: " + attachment + " Attachment ID = '" + attachmentIdAsString + 
					"', Attachment version to load = " + attachmentVersion);
			}
		 }
		 
		 // A positive version that was not found gives null, while version 0 returns whatever was
		 // loaded, possibly null.
		 return attachmentVersion > 0 ?
				// requested attachment version was not found, return nothing to avoid putting wrong attachments
				null :
					// return found attachment if still here
				attachment;
	}
	
	/**
	 * Any failure, such as an index out of range or an unparsable id, yields null instead of an
	 * exception.
	 */
	public Attachment getAttachment(MultiValueHolder multiValueHolder, int index) {
		MultiValueRow[] elements = MultiValueHolder.getMultiValueRows(multiValueHolder.toString(), false);
		try {
			MultiValueRow element = elements[index];
			long attachmentId = getAttachmentId(element);
			return loadAttachment(String.valueOf(attachmentId), extractAttachmentVersion(element));
		} catch (Exception e) {
		}
		return null;
	}
	
	public byte[] getAttachmentData(Object attachment) {
		return attachment instanceof Attachment ? readAttachmentData((Attachment) attachment) : new byte[0];
	}
	
	public void setAcceptPattern(String acceptPattern) {
		this.acceptPattern = acceptPattern;
	}

	/**
	 * Rows with no usable id (0 or less), rows whose attachment cannot be loaded, and rows that
	 * throw are skipped, so the list can be shorter than the number of rows.
	 */
	public List<Attachment> getAttachments(MultiValueHolder multiValueHolder) {
		List<Attachment> attachments = new ArrayList<Attachment>();
		MultiValueRow[] elements = MultiValueHolder.getMultiValueRows(multiValueHolder.toString(), false);
		for (MultiValueRow element : elements) {
			Attachment attachment;
			long attachmentId = getAttachmentId(element);
			if (attachmentId > 0) {
				try {
					attachment = loadAttachment(String.valueOf(attachmentId), extractAttachmentVersion(element));
					if (attachment != null) {
						attachments.add(attachment);
					}
				} catch (Exception e) {
				}
			}
		}
		return attachments;
	}

	/**
	 * Unlike the static variant, a present but blank id attribute gives 0 rather than falling back
	 * to the row value.
	 */
	protected long getAttachmentId(MultiValueRow rowValue) {
		if (!rowValue.hasAttributeValue(METADATA_ATTACH_ID)) {
			return NumberUtils.toLong(rowValue.getValue(), 0);
		}
		return NumberUtils.toLong(rowValue.attributeValue(METADATA_ATTACH_ID), 0);
	}

	@Override
	public boolean isLegalValue(String value) {
		return true;
	}

	public void setShowImagesAsLinks(boolean showImagesAsLinks) {
		this.showImagesAsLinks = showImagesAsLinks;
	}
	
	public void setSimpleDownloadOnView(boolean simpleDownloadOnView) {
		this.simpleDownloadOnView = simpleDownloadOnView;
	}
	
	@Override
	public boolean requiresInitialization() {
		return true;
	}

}
