/*
 * Defines a text-based field that holds the result of an expression. The field records a key and
 * an expression string, is auto-filled, visible and counted as calculated, and has zero height.
 * Display is always read-only: an escaped span, or nothing when the value is blank. toNumeric
 * reads the value as a BigDecimal.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.math.BigDecimal;

import org.apache.commons.lang.StringUtils;

public class CalculatedRegEntryDef extends TextRegEntryDef implements ConvertableToNumeric {
	
    private String key;
    private String expression;

    public CalculatedRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css, String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    protected String asHtml(String value) {
        // The form rendering is the read-only span as well. The css is passed through unnullify
        // before use.
        return asReadOnlyHtml(value, GeneralUtils.unnullify(css), false);
    }


    @Override
    public String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
        // Null or whitespace-only values render as "" with no span. Otherwise the value is
        // XML-escaped inside a span with id i_sel_<name>.
        return value==null || value.trim().length()==0 ? "" : (
            "<span " + prepareCssAsStyleAndCSSClasses(css) + getTooltip(withDescriptionAsTooltip) +" id=\"i_sel_" + name + "\">" +
            GeneralUtils.escapeXml(value) +
            "</span>");
    }


    @Override
    public String getType() {
        return "calc";
    }
    
    @Override
    public boolean isExpression() {
    	return true;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getExpression() {
        return expression;
    }


	@Override
	public boolean isAutoField() {
		return true;
	}
	
	@Override
	public boolean isVisible() {
		return true;
	}

	@Override
	public BigDecimal toNumeric(String value, boolean useServerLocale) {
		try {
			// "12.50" gives 12.50. Blank input, or text such as "abc" that makes the constructor
			// throw, gives zero.
			return StringUtils.isBlank(value) ? BigDecimal.ZERO : new BigDecimal(value);
		} catch (Exception e) {
			return BigDecimal.ZERO;
		}
	}

	@Override
	public boolean isCalculated() {
		return true;
	}
	
	@Override
    public int getHeight() {
		return 0;
	}
}
