/*
 * Holds a web-service mapping parsed from "root|id|label": the root element to read, the field
 * used as id, and the field used as label. toString writes the three parts back in the same
 * pipe-separated form.
 */
package com.calnetor.confluence.plugins.confiforms.service.db;

import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import org.apache.commons.lang.StringUtils;

public class WSMapping {
	private final String rootToUse;
	private final String idField;
	private final String labelField;

	public String getRootToUse() {
		return rootToUse;
	}

	public String getIdField() {
		return idField;
	}

	public String getLabelField() {
		return labelField;
	}

	public WSMapping(String rootToUse, String idField, String labelField) {
		this.rootToUse = rootToUse;
		this.idField = idField;
		this.labelField = labelField;
	}

	/**
	 * "items|key|name" gives root "items", id "key", label "name". With one pipe, as in "a|b",
	 * first and last index are both 1, so the id substring fails and stays "", giving root "a" and
	 * label "b". With no pipe, both index calls return -1, so root and id stay "" and the label is
	 * the whole string. Each failed substring just leaves its part empty.
	 */
	public static WSMapping create(String mapping) {
		if (mapping == null) {
			return new WSMapping("", "", "");
		}

		int firstParamEnd = mapping.indexOf("|");
		int lastParamStart = mapping.lastIndexOf("|");

		String rootToUse = "";
		try {
			rootToUse = mapping.substring(0, firstParamEnd);
		} catch (Exception e) {
		}

		String idToUse = "";
		try {
			idToUse = mapping.substring(firstParamEnd + 1, lastParamStart);
		} catch (Exception e) {
		}

		String labelToUse = "";
		try {
			labelToUse = mapping.substring(lastParamStart + 1);
		} catch (Exception e) {
		}

		return new WSMapping(rootToUse, idToUse, labelToUse);
	}

	public boolean hasRootToUse() {
		return StringUtils.isNotBlank(rootToUse);
	}

	@Override
	public String toString() {
		return GeneralUtils.unnullify(rootToUse) + "|" + GeneralUtils.unnullify(idField) + "|" + GeneralUtils.unnullify(labelField);
	}

	/**
	 * Also true when the label is blank, so that callers use the id field for both.
	 */
	public boolean hasSameFieldForIdAndLabel() {
		return GeneralUtils.unnullify(idField).equals(GeneralUtils.unnullify(labelField)) || StringUtils.isBlank(labelField);
	}
}
