/*
 * Splits a dotted field expression into a root name and the text after it. The split is made at
 * the first dot that is not inside the first parenthesised argument list, so "upper(a.b).x" splits
 * into "upper(a.b)" and "x". Instances never change. The path methods walk a chain by creating a
 * new FieldProperty for each remainder and checking each root with ValueFinder. This yields the
 * plain property path, the function path, the collection-operation path and the list of parts.
 */
package com.calnetor.confluence.plugins.confiforms.service;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class FieldProperty {

	/**
	 * A blank name gives an empty root and a null remainder, so EMPTY is never complex.
	 */
	public static final FieldProperty EMPTY = new FieldProperty("");
	
	private final String rootName;
	private final String remaining;

	private FieldProperty(String fieldName) {
		if (StringUtils.isNotBlank(fieldName)) {
			int pos = fieldName.indexOf('.');
			int startingBracketPos = fieldName.indexOf('(');
			
			int closingBracketPos = 0;
			// For names starting with "replaceWith(", balanced matching over the whole name is
			// used only when the text up to the first ")." is itself balanced from the first "(".
			// Otherwise the comma-aware findClosing is used.
			if (fieldName.contains(").") && fieldName.startsWith("replaceWith(")) {
				if (findClosingParent(fieldName.substring(0, fieldName.indexOf(").") + ").".length()).toCharArray(), startingBracketPos) != Integer.MIN_VALUE) {
					closingBracketPos = findClosingParent(fieldName.toCharArray(), startingBracketPos);
				} else {
					closingBracketPos = findClosing(fieldName, startingBracketPos);
				}
			} else {
				closingBracketPos = findClosingParent(fieldName.toCharArray(), startingBracketPos);
				if (closingBracketPos == Integer.MIN_VALUE) {
					closingBracketPos = findClosing(fieldName, startingBracketPos);
				}
			}
			
			// A dot that falls between the first "(" and its ")" is skipped. For "upper(a.b).x"
			// the positions are dot 7, "(" 5 and ")" 9, so the split moves to the next dot, at 10.
			// For "a.upper(x)" the "(" comes after the dot, so the split stays at position 1.
			if (closingBracketPos > pos && startingBracketPos < pos) {
				pos = fieldName.indexOf('.', closingBracketPos);
			}
			
			if (pos > -1) {
				rootName = fieldName.substring(0, pos);
				remaining = fieldName.substring(pos + 1);
			} else {
				rootName = fieldName;
				remaining = null;
			}
		} else {
			rootName = "";
			remaining = null;
		}
	}
	
	public static FieldProperty create(String fieldName) {
		return new FieldProperty(fieldName);
	}

	public String getRootName() {
		return rootName;
	}
	
	public boolean isFunction() {
		return ValueFinder.isFunction(rootName);
	}
	
	public boolean isCollectionOperation() {
		return ValueFinder.isCollectionOperation(rootName);
	}
	
	public String getRemaining() {
		return remaining;
	}
	
	public boolean hasRemaining() {
		return StringUtils.isNotBlank(remaining);
	}
	
	/**
	 * A name such as "a." has an empty remainder and so is not complex.
	 */
	public boolean isComplex() {
		return StringUtils.isNotBlank(rootName) && hasRemaining();
	}
	
	/**
	 * Collects the parts up to, but not including, the first part that ValueFinder reports as a
	 * function or collection operation. It returns "" when the root itself is one.
	 */
	public String getPropertiesPath() {
		if (!isFunction() && !isCollectionOperation()) {
			StringBuilder sb = new StringBuilder();
			sb.append(getRootName());
			boolean hasRemaining = hasRemaining();
			String rem = remaining;
			while (hasRemaining) {
				FieldProperty fp = FieldProperty.create(rem);
				hasRemaining = fp.hasRemaining();
				rem = fp.getRemaining();
				if (fp.isFunction()|| fp.isCollectionOperation()) {
					break;
				}
				sb.append(".").append(fp.getRootName());
			}
			return sb.toString();
		}
		return "";
	}
	
	/**
	 * Returns the full path from the first function part onward, or null when no part is a
	 * function.
	 */
	public String getFunctionsPath() {
		if (isFunction()) {
			return getFullPath();
		}
		
		boolean hasRemaining = hasRemaining();
		String rem = remaining;
		while (hasRemaining) {
			FieldProperty fp = FieldProperty.create(rem);
			hasRemaining = fp.hasRemaining();
			rem = fp.getRemaining();
			if (fp.isFunction()) {
				return fp.getFullPath();
			}
		}
		
		return null;
	}
	
	public String getCollectionOperationsPath() {
		if (isCollectionOperation()) {
			return getFullPath();
		}
		
		boolean hasRemaining = hasRemaining();
		String rem = remaining;
		while (hasRemaining) {
			FieldProperty fp = FieldProperty.create(rem);
			hasRemaining = fp.hasRemaining();
			rem = fp.getRemaining();
			if (fp.isCollectionOperation()) {
				return fp.getFullPath();
			}
		}
		
		return null;
	}

	String getFullPath() {
		return getRootName() + (hasRemaining() ? "." + getRemaining() : "");
	}
	
	public boolean isWithFunction() {
		return StringUtils.isNotBlank(getFunctionsPath());
	}
	
	public boolean isWithCollectionOperation() {
		return StringUtils.isNotBlank(getCollectionOperationsPath());
	}
	
	/**
	 * Tracks nesting depth from openPos and returns the index of the matching ")", or
	 * Integer.MIN_VALUE if the text ends first. For "f(a(b))" with openPos 1 the depth goes 1, 2,
	 * 1, 0, and the result is 6.
	 */
	public int findClosingParent(char[] text, int openPos) {
		int closePos = openPos;
		int counter = 1;
		while (counter > 0) {
			closePos++;
			int i = closePos;
			if (i >= text.length) {
				return Integer.MIN_VALUE;
			}
			char c = text[i];
			if (c == '(') {
				counter++;
			} else if (c == ')') {
				counter--;
			}
		}
		return closePos;
	}

	/**
	 * Returns the first ")" after the start. If another "(" opens before it and the text between
	 * has no comma, or contains yet another "(", the search resumes after that ")". It returns -1
	 * when no ")" follows.
	 */
	private int findClosing(String fieldName, int startingBracketPos) {
		 int closingBracketPos = fieldName.indexOf(')', startingBracketPos);
		 
		 int nextOpeningBracket = fieldName.indexOf('(', startingBracketPos + 1);
		 if (nextOpeningBracket > -1 && nextOpeningBracket < closingBracketPos) {
			 if (!fieldName.substring(nextOpeningBracket, closingBracketPos).contains(",")
					 || fieldName.substring(nextOpeningBracket + 1, closingBracketPos).contains("(")) {
				 return findClosing(fieldName, closingBracketPos + 1);
			 }
		 }
		 
		return closingBracketPos;
	}

	@Override
	public String toString() {
		return rootName + (hasRemaining() ? "." + getRemaining() : "");
	}

	/**
	 * Yields every part in order by splitting each remainder again: "a.b.c" gives [a, b, c] and
	 * "upper(a.b).x" gives [upper(a.b), x].
	 */
	public String[] getParts() {
		List<String> parts = new ArrayList<String>();
		parts.add(getRootName());
		boolean hasRemaining = hasRemaining();
		String rem = remaining;
		while (hasRemaining) {
			FieldProperty fp = FieldProperty.create(rem);
			hasRemaining = fp.hasRemaining();
			rem = fp.getRemaining();
			parts.add(fp.getRootName());
		}
		return parts.toArray(new String[parts.size()]);
	}

	public boolean hasHtmlFunctions() {
		return true;
	}

	/**
	 * Matches the last part either exactly or as a call with arguments, so "trim" matches both
	 * "a.trim" and "a.trim(1)".
	 */
	public boolean endsWithFunction(String functionName) {
		String[] parts = getParts();
		String lastFunc = parts[parts.length - 1];
		return lastFunc != null && (lastFunc.equals(functionName) || (lastFunc.startsWith(functionName + "(") && lastFunc.endsWith(")")));
	}
}
