/*
 * Converts a field's stored date text to epoch milliseconds during the update flow. It parses the
 * value with the "format" request parameter and a locale taken from "locale", and returns
 * date.getTime() as a decimal string. A blank value, a blank format or a parse failure returns the
 * value unchanged. For example, with format "dd.MM.yyyy", the value "01.02.2020" parses as 1
 * February 2020.
 */
package com.calnetor.confluence.plugins.confiforms.action.rest;

import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class FixDatesAction extends UpdateAction {
	@Override
	protected String prepareFieldValue(Map<String, String[]> parameters,
			RegEntryDef def, RegEntry entry) {
		String format = getParameterValue("format");
		String fieldValue = entry.getFieldValue(def.getName());
		if(StringUtils.isNotBlank(fieldValue)) {
			if(StringUtils.isNotBlank(format)) {
				try {
					// A new formatter is created on each call, using the JVM default time zone.
					SimpleDateFormat sdf = new SimpleDateFormat(format, findLocale());
					Date date = sdf.parse(fieldValue);
					return String.valueOf(date.getTime());
				} catch (Exception ex) {
					// ignore
					return fieldValue;
				}
			}
		}
		return fieldValue;
	}

	private Locale findLocale() {
		String locale = getParameterValue("locale");
		if(StringUtils.isNotBlank(locale)) {
			// The whole parameter is used as a language code, such as "de"; with no parameter the
			// JVM default locale is used.
			return new Locale(locale);
		} else {
			return Locale.getDefault();
		}
	}
}
