/*
 * Immutable record of one remapped field value: the field name, the id currently stored, the id
 * found now and a readable label for the report.
 */
package com.calnetor.confluence.plugins.confiforms.action.rest;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;

public class MigrationMetaMap {

	private final String fieldName;
	private final String oldValue;
	private final String newValue;
	private final String metaValue;

	private MigrationMetaMap(String fieldName, String oldValue, String newValue, String metaValue) {
		this.fieldName = fieldName;
		this.oldValue = oldValue;
		this.newValue = newValue;
		this.metaValue = metaValue;
	}
	
	public String getFieldName() {
		return fieldName;
	}

	public String getOldValue() {
		return oldValue;
	}

	public String getNewValue() {
		return newValue;
	}
	
	public String getMetaValue() {
		return metaValue;
	}

	/**
	 * For attachments the new value is the attachment's id and the label is the file name with its
	 * version, e.g. "report.pdf (version: 3)".
	 */
	public static MigrationMetaMap create(String fieldName, String oldValue, Attachment refAttachment) {
		return new MigrationMetaMap(fieldName, oldValue, refAttachment.getIdAsString(), refAttachment.getFileName() + " (version: " + refAttachment.getVersion() + ")");
	}

	/**
	 * For pages the new value is the page's id and the label joins space key and title, e.g. "DOC
	 * : Home".
	 */
	public static MigrationMetaMap create(String fieldName, String oldValue, AbstractPage refPage) {
		return new MigrationMetaMap(fieldName, oldValue, refPage.getIdAsString(), refPage.getSpaceKey() + " : " + refPage.getTitle());
	}
}
