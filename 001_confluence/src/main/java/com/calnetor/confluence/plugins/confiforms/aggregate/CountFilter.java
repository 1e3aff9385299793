package com.calnetor.confluence.plugins.confiforms.aggregate;

import com.calnetor.confluence.plugins.confiforms.model.RegEntry;

import java.math.BigDecimal;
import java.util.Map;

/**
 * counts a single entry, optionally weighted by a formula
 */
public interface CountFilter {
    /**
     * Returns this entry's contribution to the aggregate; the weighted count uses the formula
     * result and is zero when the entry does not match.
     */
    public BigDecimal count(RegEntry entry, String formulaForCount, Map<String, String> cacheForKeys);
}
