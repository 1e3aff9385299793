/*
 * Holds the statistics gathered for one search result: the form count, total field count, DB, WS
 * and smart field counts, and the IFTTT rules found. All counters start at zero and are set by
 * callers. The has* checks, toString and printIFTTTReport derive display text from them.
 */
package com.calnetor.confluence.plugins.confiforms.action;

import com.atlassian.confluence.search.v2.SearchResult;
import com.calnetor.confluence.plugins.confiforms.model.IFTTTRule;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PageFormStats implements Serializable {

	private int formCount;
	private int totalFieldsCount;
	private int dbFieldsCount;
	private int wsFieldsCount;
	private int smartFieldsCount;
	/**
	 * Fixed at construction; getResultExcerptWithHighlights delegates to it.
	 */
	private final SearchResult searchResult;
    /**
     * Accumulates across addIFTTTRules calls in call order, without removing duplicates.
     */
    List<IFTTTRule> ifttts = new ArrayList<IFTTTRule>();

	public PageFormStats(SearchResult searchResult) {
		this.searchResult = searchResult;
	}

	public static PageFormStats create(SearchResult searchResult) {
		return new PageFormStats(searchResult);
	}

	public void setDbFieldsCount(int dbFieldsCount) {
		this.dbFieldsCount = dbFieldsCount;
	}

	public void setWsFieldsCount(int wsFieldsCount) {
		this.wsFieldsCount = wsFieldsCount;
	}

	public int getFormCount() {
		return formCount;
	}

	public int getDbFieldsCount() {
		return dbFieldsCount;
	}

	public int getWsFieldsCount() {
		return wsFieldsCount;
	}

	public int getSmartFieldsCount() {
		return smartFieldsCount;
	}

	public void setSmartFieldsCount(int smartFieldsCount) {
		this.smartFieldsCount = smartFieldsCount;
	}

	public boolean hasDbFields() {
		return dbFieldsCount>0;
	}
    public boolean hasWsFields() {
        return wsFieldsCount>0;
    }
    public void setFormCount(int formCount) {
		this.formCount = formCount;
	}

	public SearchResult getSearchResult() {
		return searchResult;
	}

	/**
	 * True only when at least one confiform macro was counted.
	 */
	public boolean hasDetails() { return formCount>0;
	}

	public int getTotalFieldsCount() {
		return totalFieldsCount;
	}

	public void setTotalFieldsCount(int totalFieldsCount) {
		this.totalFieldsCount = totalFieldsCount;
	}

	public String getResultExcerptWithHighlights() {
		return getSearchResult().getResultExcerptWithHighlights();
	}

	@Override
	public String toString() {
		return "Forms count: " + formCount + ", Total fields count: " + totalFieldsCount
                + (hasDbFields() ? ", db fields count = " + dbFieldsCount : "")
                + (hasWsFields() ? ", ws fields count = " + wsFieldsCount : "")
				+ (hasSmartFields() ? ", smart fields count = " + smartFieldsCount : "");
	}

	private boolean hasSmartFields() {
		return smartFieldsCount>0;
	}

	public void addIFTTTRules(List<IFTTTRule> ifttts) {
        this.ifttts.addAll(ifttts);
    }

    /**
     * Returns "None" for no rules. Otherwise it joins event -> action pairs with commas, for
     * example "Total rules count = 2: E1 -> A1, E2 -> A2".
     */
    public String printIFTTTReport() {
        if (ifttts.isEmpty()) {
            return "None";
        }
        StringBuilder sb = new StringBuilder();
        for (IFTTTRule iftttRule : ifttts) {
            if (sb.length()>0) {
                sb.append(", ");
            }
            sb.append(iftttRule.getEvent()).append(" -> ").append(iftttRule.getAction());
        }
        return "Total rules count = "+ifttts.size()+": "+sb;
    }


}
