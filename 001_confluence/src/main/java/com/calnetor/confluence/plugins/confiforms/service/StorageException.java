/*
 * Unchecked exception that wraps an XStream failure together with the content entity object and
 * form name involved, so handlers can tell which form's storage failed without declaring a checked
 * exception.
 */
package com.calnetor.confluence.plugins.confiforms.service;

import com.atlassian.confluence.core.ContentEntityObject;
import com.thoughtworks.xstream.XStreamException;

public class StorageException extends RuntimeException {
    private final ContentEntityObject ceo;
    private final String formName;

    public StorageException(ContentEntityObject ceo, String formName, String message, XStreamException cause) {
        super(message, cause);
        this.ceo = ceo;
        this.formName = formName;
    }

    public String getFormName() {
        return formName;
    }

    public ContentEntityObject getContentEntityObject() {
        return ceo;
    }
}
