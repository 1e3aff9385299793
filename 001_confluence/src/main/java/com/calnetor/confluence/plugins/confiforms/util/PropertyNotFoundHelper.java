/*
 * Contract for resolving the value of a reference name against a context object.
 */
package com.calnetor.confluence.plugins.confiforms.util;

public interface PropertyNotFoundHelper {

    public Object lookupPropertyValue(Object context, String refVar);

}
