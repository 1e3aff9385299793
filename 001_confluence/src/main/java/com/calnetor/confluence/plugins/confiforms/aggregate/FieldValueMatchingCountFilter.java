package com.calnetor.confluence.plugins.confiforms.aggregate;

import com.calnetor.confluence.plugins.confiforms.AbstractConfiFormMacro;
import com.calnetor.confluence.plugins.confiforms.model.MultiValueHolderThreadLocalCache;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.MultiValueSupportRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.ValueFinder;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * this class is ment to count entries by field name pattern and value matching
 */
public class FieldValueMatchingCountFilter implements CountFilter{

    String fieldNameOrPattern;
    String value;

    List<RegEntryDef> defs;
    private final UserServiceContext userServiceContext;

    public FieldValueMatchingCountFilter(List<RegEntryDef> defs, String fieldNameOrPattern, String value, UserServiceContext userServiceContext) {
        this.fieldNameOrPattern = fieldNameOrPattern;
        this.value = value;
        this.defs = defs;
        this.userServiceContext = userServiceContext;
    }

    @Override
    public BigDecimal count(RegEntry entry, String formulaForCount, Map<String, String> cacheForKeys){

        // Starts at zero, so an entry with no definitions or no matching field adds nothing.
        BigDecimal total = BigDecimal.ZERO;
        BigDecimal formulaValue = null;
        try {
            // shall be calculated only once by entry
            if (StringUtils.isNotBlank(formulaForCount)) {
                Object o = AbstractConfiFormMacro.calculateExpression(null, formulaForCount, entry, "", new ArrayList<>(), Collections.nCopies(1, entry), defs, userServiceContext, cacheForKeys);
                if (o instanceof BigDecimal) {
                    formulaValue = (BigDecimal) o;
                }
            }
            if (defs != null) {
                // An exact match on the root of the field name wins over pattern matching, so a
                // name like a.b resolves through field a and is counted once.
                RegEntryDef def = RegEntryDef.findDefinition(defs, ValueFinder.extractRoot(fieldNameOrPattern));
                if (def != null) {
                    total = total.add(countFor(entry, def, formulaValue, true));
                } else {
                    // With no exact field, every definition whose name matches the pattern adds
                    // its own count, so one entry can contribute more than once.
                    for (RegEntryDef def2: defs) {
                        if (matches(fieldNameOrPattern, def2)) {
                            total = total.add(countFor(entry, def2, formulaValue, false));
                        }
                    }
                }
            }
        } finally {
            // Clears the thread-local multi-value cache after every entry, even on failure, so the
            // ids of one entry do not carry over to the next.
            MultiValueHolderThreadLocalCache.reset();
        }
        return total;
    }

    private boolean matches(String fieldNameOrPattern, RegEntryDef def) {
        // Uses find rather than a full match, so the pattern matches any part of the name; "date"
        // matches "startdate" too.
        return def != null && StringUtils.isNotBlank(fieldNameOrPattern) && StringUtils.isNotBlank(def.getName()) && Pattern.compile(fieldNameOrPattern).matcher(def.getName()).find();
    }

    /**
     * this mehod counts match for a given definition and 0 if required field not found
     * @param entry
     * @param def field definition that has name that matches fieldName or matching pattern
     * @param formulaValue value of the count formula for the entry, null if none
     * @param exact true if def was found by the root of the field name, false if matched by pattern
     * @return formula value (or 1) if matched, number of checked/unchecked options for true/false on multi-value fields, 0 othervice
     */
    public BigDecimal countFor(RegEntry entry, RegEntryDef def, BigDecimal formulaValue, boolean exact) {
        if (def != null){
            String fieldValue = "";
            //for exact lookups def is the root field definition, so resolve the actual field definition
            RegEntryDef mydef = def;
            if (exact) {
                // For an exact lookup the given def is the root, so the definition of the nested
                // field is resolved here.
                mydef = ValueFinder.findFieldDef(fieldNameOrPattern, def, userServiceContext);
            }
            if (mydef instanceof MultiValueSupportRegEntryDef) {
                // The raw stored value is read by the root def name, while the ids are resolved
                // against the nested definition.
                fieldValue = entry.getFieldValue(def.getName());
                Collection<String> storedIds = MultiValueHolderThreadLocalCache.getIds(entry.getId(), mydef, fieldValue);
                // This is a suffix test, so "true", "rue", "e" and even an empty value all count
                // checked options instead of comparing ids.
                if (value != null && Boolean.TRUE.toString().toLowerCase().endsWith(value.toLowerCase())) {
                    return new BigDecimal(storedIds.size());
                } else if(value != null && Boolean.FALSE.toString().toLowerCase().endsWith(value.toLowerCase())) {
                    // Unchecked count = option count minus checked count; 5 options with 2 checked
                    // gives 3. It is clamped at zero in case more ids are stored than options
                    // exist.
                    int uncheckedCount = mydef.getValuesCopy().size() - storedIds.size();
                    return (uncheckedCount < 0 ? BigDecimal.ZERO : new BigDecimal(uncheckedCount ));
                } else {
                    // Returns on the first matching id, so an entry counts at most once here, not
                    // once per id.
                    for(String id: storedIds) {
                        if (value != null && value.equals(id)) {
                            return (formulaValue == null ? BigDecimal.ONE : formulaValue);
                        }
                    }
                    return BigDecimal.ZERO;
                }
            } else {
                // Exact lookups pass the full field path, and pattern lookups pass the def's own
                // name.
                if (exact) {
                    fieldValue = ValueFinder.lookupFieldValue(entry, fieldNameOrPattern, def, defs, userServiceContext, ValueFinder.isFieldWithCollectionOperation(fieldNameOrPattern), true);
                }else {
                    fieldValue = ValueFinder.lookupFieldValue(entry, def.getName(), def, defs, userServiceContext, ValueFinder.isFieldWithCollectionOperation(fieldNameOrPattern), true);
                }
                // A null filter value never matches, so it always gives zero.
                return (value != null && value.equals(fieldValue) ? (formulaValue == null ? BigDecimal.ONE : formulaValue ) : BigDecimal.ZERO);
            }
        } else {
            return BigDecimal.ZERO;
        }
    }
}
