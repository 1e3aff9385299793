/*
 * Marks a calculated field as a formula and decides, with a cache, whether its value must be
 * recomputed when it is shown. Recalculation is never done when it is switched off, is always done
 * when the expression uses time, user, random or query functions, and otherwise is done only if
 * the expression refers to fields that are not local to the given field list.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.service.ValueFinder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class FormulaRegEntryDef extends CalculatedRegEntryDef {
	/**
	 * Cache of the local-fields check, keyed by the hash code of the field list, so lists with
	 * equal hash codes share one answer.
	 */
	private final Map<Integer, Boolean> hasOnlyRefsToLocalFields = new HashMap<Integer, Boolean>();
	private boolean noRecalculationOnView = false;
	
	public FormulaRegEntryDef(String name, String title, String description,
			String placeholder, boolean required, String css,
			String validation, String validationMessage,
			boolean strictValidation, Restrictions restrictions) {
		super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
	}

	@Override
	public boolean isFormula() {
		return true;
	}
	
	/**
	 * For example, an expression containing "NOW()" returns true before the cache is consulted,
	 * and a second call with the same list reuses the cached result.
	 */
	public boolean requiresReCalculation(List<RegEntryDef> fieldDefs) {
		if (noRecalculationOnView) {
			return false;
		}
		if (hasRefsToNonConstFunctions(getExpression())) {
			return true;
		}
		int key = fieldDefs.hashCode();
		if (hasOnlyRefsToLocalFields.containsKey(key)) {
			return hasOnlyRefsToLocalFields.get(key);
		}
		boolean result = !ValueFinder.hasRefsToLocalOnlyFieldDefs(getExpression(), fieldDefs);
		hasOnlyRefsToLocalFields.put(key, result);
		return result;
	}
	
	/**
	 * Plain case-sensitive substring checks, so "now()" in lower case does not match, and an
	 * occurrence inside text still counts.
	 */
	private boolean hasRefsToNonConstFunctions(String expression) {
		if (StringUtils.isNotBlank(expression)) {
			return expression.contains("NOW()") || expression.contains("RANDOM()") || expression.contains("USER()") ||
					expression.contains(".queryAndAggregate") || expression.contains(".queryCount") || expression.contains(".queryAndSet") || expression.contains(".queryAndRender") ||
					expression.contains("[entry._now]") || expression.contains("[entry._today]") ||
					expression.contains("[now]") || expression.contains("[today]");
		}
		return false;
	}

	public void setNoRecalculationOnView(boolean noRecalculationOnView) {
		this.noRecalculationOnView = noRecalculationOnView;
	}
	
	@Override
	public String getType() {
		return "formula";
	}

}
