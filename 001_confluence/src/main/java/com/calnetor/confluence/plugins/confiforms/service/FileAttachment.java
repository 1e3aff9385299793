/*
 * Pairs a Confluence Attachment with a File so that upload methods can take both as one argument.
 */
package com.calnetor.confluence.plugins.confiforms.service;

import com.atlassian.confluence.pages.Attachment;

import java.io.File;

public class FileAttachment {

	private final Attachment attachment;
	private final File file;

	public FileAttachment(Attachment attachment, File file) {
		this.attachment = attachment;
		this.file = file;
	}
	
	/**
	 * Static factory that has the same effect as calling the constructor.
	 */
	public static FileAttachment create(Attachment attachment, File file) {
		return new FileAttachment(attachment, file);
	}

	public Attachment getAttachment() {
		return attachment;
	}

	public File getFile() {
		return file;
	}
}
