/*
 * Holds an optional start-date and end-date condition and joins them into one. Both present gives
 * "(start AND end)", one present gives that one alone, and neither gives an empty string; a blank
 * condition counts as absent.
 */
package com.calnetor.confluence.plugins.confiforms.util;

import org.apache.commons.lang.StringUtils;

public class DTIFilterParam {
	private String startDateCondition;
	private String endDateCondition;

	public void setStartDateCondition(String startCondition) {
		this.startDateCondition = startCondition;
	}

	public void setEndDateCondition(String endCondition) {
		this.endDateCondition = endCondition;
	}

	public String getCondition() {
		if (StringUtils.isBlank(startDateCondition) && StringUtils.isBlank(endDateCondition)) {
			return "";
		} else if (StringUtils.isNotBlank(startDateCondition) && StringUtils.isNotBlank(endDateCondition)) {
			return "(" + startDateCondition + " AND " + endDateCondition + ")";
		} else if (StringUtils.isNotBlank(startDateCondition)) {
			return startDateCondition;
		} else  {
			return endDateCondition;
		}
	}
}
