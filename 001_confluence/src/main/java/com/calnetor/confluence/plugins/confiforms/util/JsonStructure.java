package com.calnetor.confluence.plugins.confiforms.util;

import org.json.JSONObject;

/**
 * Indicates, that the structure could return the original JSON payload
 */
public interface JsonStructure {

    /**
     * The JSON payload the structure was built from; may be null.
     */
    JSONObject getRaw();

}
