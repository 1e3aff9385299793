/*
 * Lets a field type turn a stored string value into a BigDecimal.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import java.math.BigDecimal;

public interface ConvertableToNumeric {

    BigDecimal toNumeric(String value, boolean exists);

}
