/*
 * Sorts a list of RegEntry objects in place by a text expression of comma-separated "field
 * [ASC|DESC]" conditions, then cuts it to an optional limit. The expression is parsed into
 * parallel lists of field names and descending flags, and these go to ComparatorFactory together
 * with the caller's value extractor. The caller's fieldDefs list is pruned to the definitions
 * whose names match the root of a sort field. An expression starting with "LIMIT " skips sorting
 * and only truncates.
 */
package com.calnetor.confluence.plugins.confiforms.util;

import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.ValueFinder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class RegEntriesSorter {
    /**
     * Any limit of zero or more cuts the list; this value leaves it whole.
     */
    public static final int NO_LIMIT = -1;
    public static final String LIMIT = "LIMIT";

    public static void sort(List<RegEntry> entries, List<RegEntryDef> fieldDefs, String sort, ComparatorFactory.ValueExtractor extractor) {
        long started = System.currentTimeMillis();
        if (StringUtils.isNotBlank(sort) && !entries.isEmpty()) {
            List<String> fieldNames = new ArrayList<>();
            List<Boolean> orders = new ArrayList<>();
            int limit = NO_LIMIT;
            // "LIMIT 5" keeps the first five entries in their current order; an unparsable number
            // leaves the limit at NO_LIMIT.
            if (sort.trim().startsWith(LIMIT + " ")) {
                try {
                    limit = Integer.parseInt(sort.substring((LIMIT + " ").length()).trim());
                } catch (Exception ignored) {
                }
            } else {
                String[] conditions = sort.split(",");
                for (String condition : conditions) {
                    String[] fieldAndOrder = condition.trim().split(" ");
                    if (fieldAndOrder.length > 0) {
                        String field = fieldAndOrder[0];
                        String order = fieldAndOrder.length > 1 ? fieldAndOrder[1] : "ASC";
                        // "name DESC LIMIT 10" splits into four tokens whose second-last is LIMIT,
                        // so the limit becomes 10; in "name LIMIT 10" the order token is LIMIT,
                        // which sorts ascending. A later condition with a limit overwrites an
                        // earlier one.
                        if (fieldAndOrder.length > 2 && LIMIT.equals(fieldAndOrder[fieldAndOrder.length - 2])) {
                            try {
                                limit = Integer.parseInt(fieldAndOrder[fieldAndOrder.length - 1]);
                            } catch (Exception ignored) {
                            }
                        }
                        fieldNames.add(field);
                        // Any order token other than DESC, case ignored, sorts ascending.
                        orders.add("DESC".equalsIgnoreCase(order.trim()));
                    }
                }

                boolean[] bo = new boolean[orders.size()];
                for (int i = 0; i < orders.size(); i++) bo[i] = orders.get(i);

                Set<String> rootFieldNames = new HashSet<>();
                for (String fieldName : fieldNames) {
                    rootFieldNames.add(ValueFinder.extractRoot(fieldName));
                }
                long started2 = System.currentTimeMillis();
                // Mutates the caller's list by dropping the definitions of fields not used in the
                // sort.
                fieldDefs.removeIf(def -> !rootFieldNames.contains(def.getName()));
                entries.sort(ComparatorFactory.getComparator(fieldNames.toArray(new String[fieldNames.size()]), bo, extractor));
                ConfiLogger.log("ConfiForms entries sorted (sorting expression: '" + sort + "') (pure, size = " + entries.size() + ") in " + (System.currentTimeMillis() - started2) + " ms");
            }
            if (limit > NO_LIMIT) {
                // Walks down from the end, so removing index i-1 never shifts an index still to be
                // checked; with 7 entries and limit 5, indexes 6 and 5 are removed.
                for (int i = entries.size(); i > 0; i--) {
                    if (i > limit) {
                        entries.remove(i - 1);
                    }
                }
            }

            ConfiLogger.log("ConfiForms entries (size = " + entries.size() + ") has been sorted and limits applied in " + (System.currentTimeMillis() - started) + " ms. Sorted by: '" + sort + "'");
        } else {
            ConfiLogger.log("No sorting applied");
        }
    }
}
