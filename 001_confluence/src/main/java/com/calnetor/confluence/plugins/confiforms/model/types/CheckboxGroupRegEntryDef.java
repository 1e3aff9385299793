/*
 * Renders a multi-select checkbox group whose options come from getValues. The options are ordered
 * by SelectRegEntryDef.getSortedEntries according to the optional sort. Stored selections are
 * decoded with MultiValueHolder.fromStorage and matched to option ids by valueSet. Read-only
 * output shows one label span per selected id that exists among the options. Submitted form arrays
 * are turned into storage form through toStorage, and the reported height grows with the number of
 * options.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.model.MultiValueHolder;
import com.calnetor.confluence.plugins.confiforms.model.MultiValueRow;
import com.calnetor.confluence.plugins.confiforms.model.SortingType;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class CheckboxGroupRegEntryDef extends MultiValueSupportRegEntryDef implements SortableValues  {

    /**
     * When false, each option sits on its own line and the outer span is inline-block. When true,
     * the options flow inline.
     */
    private boolean useHorizontalLayout;

    /**
     * Null means no sorting type, which hasSortingType reports. The value is handed to
     * getSortedEntries.
     */
    protected SortingType sort;


    public CheckboxGroupRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css, String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    protected String asHtml(String value) {
        StringBuilder html = new StringBuilder();

        MultiValueRow[] vals = MultiValueHolder.fromStorage(value, false); // false - only for inner usage. here it always use internal storage format

        html.append("<span id=\"i_" + name + "\" ").append(
        		(!useHorizontalLayout? " style=\"display:inline-block\" ":"")
				).append(">");

        List<Map.Entry<String, String>> entries = SelectRegEntryDef.getSortedEntries(getValues(), sort);
        // Field "colors" with option id "r" gives a checkbox id of "i_colors-r", which matches its
        // label's for attribute. Ids are passed through xssSafe and labels through xssOWASPSafe. A
        // box is checked when valueSet finds its id among the stored rows.
        for(Map.Entry<String, String> idAndValue: entries) {
        	html.append("<span " +
                    "style=\"display:" + (useHorizontalLayout?"inline":"block") + "\" " +
                    getCssAsStyle(css) + ">")
            .append("<input ")
            .append(" class=\"radio chk_group " + getCSSClasses(css) + "\" ")
            .append(" value =\"").append(GeneralUtils.xssSafe(idAndValue.getKey())).append("\" ")
            .append((valueSet(idAndValue.getKey(), vals)?" checked = \"checked\" ":""))
            .append(" type=\"checkbox\" name=\"").append(name)
            .append("\" data-internal-field-id=\"i_" + name + "\" id=\"i_").append(name)
            .append("-").append(GeneralUtils.xssSafe(idAndValue.getKey())).append("\"/>")
            .append("<label for=\"i_" + name + "-" + GeneralUtils.xssSafe(idAndValue.getKey()) + "\"> ").append(GeneralUtils.xssOWASPSafe(idAndValue.getValue())).append(" </label></span>");
        }
        html.append("</span>");
        return html.toString();
    }

    /**
     * This is a linear scan comparing the key with each row's value. A null array or null key
     * returns false.
     */
    public static boolean valueSet(String key, MultiValueRow[] vals) {
		if (vals==null || key==null)
			return false;
		
        for(MultiValueRow val: vals) {
            if (key.equals(val.getValue())) {
                return true;
            }
        }
        return false;
	}


    @Override
    public String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
    	// A blank stored value renders as "".
    	if (StringUtils.isNotBlank(value)) {
    		List<MultiValueRow> vals = Arrays.asList(MultiValueHolder.fromStorage(value, false));// false - only for inner usage. here it always use internal storage format
    		StringBuilder sb = new StringBuilder();
    		sb.append("<span ").append(getCssAsStyleAndClasses(css)).append(getTooltip(withDescriptionAsTooltip)).append(">");
    		// Only stored ids that are keys in the current options are rendered, so removed
    		// options drop out silently. If decoding yields no rows, the raw stored string is
    		// written as is.
    		if (!vals.isEmpty()) {
    			Map<String, String> values = getValues();
    			Iterator<MultiValueRow> iterator = vals.iterator();
    			while (iterator.hasNext()) {
    				MultiValueRow val = iterator.next();
    				if (values.containsKey(val.getValue()))
    				{
    					// Each selection gets the "aui-label" class and a class of name-id. For
    					// field "colors" and id "r", that class is "colors-r".
    					sb.append("<span ").append(appendToCss(getCssAsStyleAndClasses(css), "aui-"+"label " 
    							+ GeneralUtils.escapeXml(name + "-" + StringUtils.trimToEmpty(val.getValue())))).append(">") 
    					.append(asValue(val)).append("</span>");
    					// The separator follows each rendered item that has another row after it.
    					// An empty separator is replaced by a single space.
    					if (iterator.hasNext()) {
    						sb.append(StringUtils.isEmpty(separator)?" ":separator);
    					}
    				}
    			}

    		}
    		else {
    			sb.append(value);
    		}

    		return sb.append("</span>").toString();
    	}

    	return "";
    }


    /**
     * Looks up the label for the stored id, trims it (null becomes "") and filters it with the
     * OWASP filter.
     */
    protected String asValue(MultiValueRow val) {
        return GeneralUtils.xssOWASPSafe(StringUtils.trimToEmpty(getValues().get(val.getValue())));
    }

    @Override
    public String getParameterValue(String key, Map parameters) {
        // Returns null when the key is absent or every submitted string is empty. Otherwise the
        // array is converted to storage form against the current options.
        if (parameters.containsKey(key) && !isEmptyValues((String[])parameters.get(key))) {
            return toStorage((String[])parameters.get(key), null, getValues());
        }
        return null;
    }


    /**
     * A null array, or one holding only null or empty strings, counts as empty.
     */
    protected boolean isEmptyValues(String[] values) {
        if (values != null) {
            for (String value: values) {
                if (StringUtils.isNotEmpty(value)) return false;
            }
        }
        return true;
    }


    @Override
    public String getType() {
        return "checkbox_group";
    }


	@Override
    public int getHeight() {
		Map<String, String> values = getValues();
		
		// Four options give 35 × 4 = 140. Zero or one option gives 55.
		if (values!=null && values.size() > 1) {
			return 35 * values.size();
		}
		else {
			return 55;
		}
	}


	public void setUseHorizontalLayout(boolean useHorizontalLayout) {
        this.useHorizontalLayout = useHorizontalLayout;
    }

	
	
	public void setSort(SortingType sort) {
		this.sort = sort;
	}


	/**
	 * Only the constructor settings and the given choices are copied. Layout and sort stay at
	 * their defaults in the clone.
	 */
	public CheckboxGroupRegEntryDef createCloneWithValues(Map<String, String> choices) {
		CheckboxGroupRegEntryDef def = new CheckboxGroupRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
		def.setValuesFrom(choices);
		return def;
	}


	@Override
	public SortingType getSort() {
		return sort;
	}

	@Override
	public boolean hasSortingType() {
		return sort != null;
	}

    @Override
    public boolean isMultiSelect() {
        return true;
    }
}
