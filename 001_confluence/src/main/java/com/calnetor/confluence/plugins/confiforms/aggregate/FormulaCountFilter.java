package com.calnetor.confluence.plugins.confiforms.aggregate;

import com.calnetor.confluence.plugins.confiforms.AbstractConfiFormMacro;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * counts every entry, weighted by the count formula value when there is one
 */
public class FormulaCountFilter implements CountFilter{

    List<RegEntryDef> defs;
    private final UserServiceContext userServiceContext;

    public FormulaCountFilter(List<RegEntryDef> defs, UserServiceContext userServiceContext) {
        this.defs = defs;
        this.userServiceContext = userServiceContext;
    }

    @Override
    public BigDecimal count(RegEntry entry, String formulaForCount, Map<String, String> cacheForKeys){

        BigDecimal total = BigDecimal.ZERO;
        BigDecimal formulaValue = null;
        // shall be calculated only once by entry
        if (StringUtils.isNotBlank(formulaForCount)) {
            Object o = AbstractConfiFormMacro.calculateExpression(null, formulaForCount, entry, "", new ArrayList<>(), Collections.nCopies(1, entry), defs, userServiceContext, cacheForKeys);
            if (o instanceof BigDecimal) {
                formulaValue = (BigDecimal) o;
            }
        }
        // Every entry counts, unlike the field value filter; with no numeric formula each adds 1.
        total = total.add(countFor(entry, formulaValue));
        return total;
    }

    /**
     * this mehod counts a single entry
     * @param entry
     * @param formulaValue value of the count formula for the entry, null if none
     * @return formula value, or 1 if there is none
     */
    public BigDecimal countFor(RegEntry entry, BigDecimal formulaValue) {
        return (formulaValue == null ? BigDecimal.ONE : formulaValue);
    }
}
