/*
 * Gives Velocity templates null and empty checks and a way to set or remove variables in a
 * Context. set removes the variable instead of storing null. Both setters do nothing when the
 * context is null.
 */
package com.calnetor.confluence.plugins.confiforms.util;

import org.apache.commons.lang.StringUtils;
import org.apache.velocity.context.Context;

public class NullTool {

    public void setNull(Context context, String variableName) {
        if (isNull(context)) return;
        context.remove(variableName);
    }

    public void set(Context context, String variableName, Object variableValue) {
        if (isNull(context)) return;

        if (isNull(variableValue)) {
            setNull(context, variableName);
        } else {
            context.put(variableName, variableValue);
        }
    }

    public boolean isNull(Object value) {
        return value == null;
    }

    public boolean isNullOrEmpty(Object object) {
        // Uses toString, so any object whose text is empty, such as an empty StringBuilder, counts
        // as empty.
        return isNull(object) || StringUtils.isEmpty(object.toString());
    }

    public boolean isNotNull(Object value) {
        return !isNull(value);
    }

    public boolean isNotNullOrEmpty(Object object) {
        return !isNullOrEmpty(object);
    }

    public Object getNull() {
        return null;
    }
}
