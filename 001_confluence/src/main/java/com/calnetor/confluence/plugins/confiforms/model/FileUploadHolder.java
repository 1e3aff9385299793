/*
 * Serializable holder that pairs a form field name with an uploaded file's name and File. isFor
 * compares against the field name, treating a stored null as an empty string.
 */
package com.calnetor.confluence.plugins.confiforms.model;

import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.io.File;
import java.io.Serializable;

public class FileUploadHolder implements Serializable {
    private final String fieldName;
    private final String name;
    private final File file;

    public FileUploadHolder(final String fieldName, final String name, final File file) {
        this.fieldName = fieldName;
        this.name = name;
        this.file = file;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getName() {
        return name;
    }

    public File getFile() {
        return file;
    }

    public boolean isFor(final String fieldName) {
        return GeneralUtils.unnullify(getFieldName()).equals(fieldName);
    }
}
