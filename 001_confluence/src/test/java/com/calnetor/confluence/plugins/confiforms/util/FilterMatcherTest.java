/*
 * Checks FilterMatcher query evaluation over three entries: terms on field values, wildcards,
 * system fields such as id, created, createdBy and ownedBy, multi-select values, and search across
 * all fields. It also covers negation, AND binding tighter than OR, grouping, numeric, date and
 * JSON-path comparisons, and the case flag. The last test shows GeneralUtils.prepareFilter filling
 * entry placeholders and unescaping the filter before matching.
 */
package com.calnetor.confluence.plugins.confiforms.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.MultiSelectRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.TextRegEntryDef;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class FilterMatcherTest {
    private final UserServiceContext usc = new UserServiceContext();
    /**
     * tags is multi-select, so an XML list of values is matched value by value.
     */
    private final List<RegEntryDef> defs = new ArrayList<>(Arrays.asList(
            new TextRegEntryDef("name", "Name", "", "", false, null, null, null, false, RegEntryDef.Restrictions.NO_RESTRICTIONS),
            new TextRegEntryDef("amount", "Amount", "", "", false, null, null, null, false, RegEntryDef.Restrictions.NO_RESTRICTIONS),
            new MultiSelectRegEntryDef("tags", "Tags", "", "", false, null, null, null, false, RegEntryDef.Restrictions.NO_RESTRICTIONS)));

    /**
     * The iv field holds JSON whose startDate equals the created time, so path comparisons can be
     * checked against known numbers.
     */
    private RegEntry entry(String id, String name, String amount, String tags, long created) {
        RegEntry e = RegEntry.createRegEntryWithId(id);
        e.addFieldValue("name", name);
        e.addFieldValue("amount", amount);
        e.addFieldValue("tags", tags);
        e.addFieldValue("iv", "{\"startDate\": " + created + "}");
        e.setCreatedBy("alice");
        e.setOwnedBy("bob,carol");
        e.setCreated(created);
        return e;
    }

    private final RegEntry john = entry("e1", "John Smith", "10", "<values><value>red</value><value>blue</value></values>", 1704067200000L);
    private final RegEntry jane = entry("e2", "Jane Doe", "25.5", "green", 1706745600000L);
    /**
     * The third entry has blank fields and a created time of 0; it is the edge case in the checks
     * below.
     */
    private final RegEntry empty = entry("e3", "", "", "", 0L);
    private final List<RegEntry> all = Arrays.asList(john, jane, empty);

    /**
     * Returns the ids of matching entries in input order.
     */
    private List<String> ids(String filter, boolean ignoreCase) {
        List<String> ids = new ArrayList<>();
        for (RegEntry e : new FilterMatcher(defs, usc, ignoreCase).matches(all, filter)) {
            ids.add(e.getId());
        }
        return ids;
    }

    private List<String> ids(String filter) {
        return ids(filter, false);
    }

    @Test
    void termsWildcardsSystemFieldsAndMultiValues() {
        assertEquals(List.of("e1"), ids("name:John Smith"));
        assertEquals(List.of("e1", "e2"), ids("name:J*"));
        assertEquals(List.of("e2"), ids("name:*Doe"));
        assertEquals(List.of("e1", "e2"), ids("name:*"));
        // "name:" with nothing after it matches only the blank name, while "name:*" requires a
        // value.
        assertEquals(List.of("e3"), ids("name:"));
        assertEquals(List.of("e2"), ids("id:e2"));
        // ownedBy holds a comma-separated list, and "carol" matches one member of it.
        assertEquals(List.of("e1", "e2", "e3"), ids("ownedBy:carol AND createdBy:alice"));
        assertEquals(List.of("e1"), ids("tags:blue"));
        assertEquals(List.of("e2"), ids("tags:green"));
        // Terms without a field are searched across the fields, so *oh* matches "John Smith".
        assertEquals(List.of("e1", "e2"), ids("*oh* OR *Doe*"));
        assertEquals(List.of("e2"), ids("_fts_:*doe*", true));
        assertEquals(List.of("e1", "e2", "e3"), ids("*"));
    }

    @Test
    void negationPrecedenceAndGrouping() {
        assertEquals(List.of(), ids("!*"));
        assertEquals(List.of(), ids("!(*)"));
        assertEquals(List.of("e3"), ids("!name:*"));
        // Negating a multi-value term keeps the entries that have no "red" value, including the
        // one with blank tags.
        assertEquals(List.of("e2", "e3"), ids("!tags:red"));
        // AND binds tighter than OR
        assertEquals(List.of("e1", "e3"), ids("id:e1 OR id:e2 AND name:John* OR id:e3"));
        assertEquals(List.of("e1"), ids("(id:e1 OR id:e2) AND name:John*"));
        assertEquals(List.of("e1"), ids("!(id:e2 OR id:e3)"));
        // A space between terms acts as AND.
        assertEquals(List.of("e2"), ids("name:J* tags:green"));
    }

    @Test
    void comparisonsOnNumbersDatesAndPaths() {
        // 25.5 is greater than 10; the blank amount never passes a numeric comparison.
        assertEquals(List.of("e2"), ids("amount:>10"));
        assertEquals(List.of("e1", "e2"), ids("amount:>=10"));
        assertEquals(List.of("e1"), ids("amount:<=10"));
        // The third entry's created time is 0, which is not less than 0, so nothing matches.
        assertEquals(List.of(), ids("created:<0"));
        // A date value is compared with created milliseconds; the first entry's time falls before
        // the cut-off and the second's after it.
        assertEquals(List.of("e2"), ids("created:>=2024-01-15"));
        assertEquals(List.of("e1", "e3"), ids("created:<2024-01-15"));
        // The range from 1706745599000 to 1706745600000 includes only e2's startDate.
        assertEquals(List.of("e2"), ids("iv.startDate:>=1706745599000 AND iv.startDate:<=1706745600000"));
    }

    @Test
    void ignoreCaseFlag() {
        // Matching is case sensitive unless the flag is passed.
        assertEquals(List.of(), ids("name:john smith"));
        assertEquals(List.of("e1"), ids("name:john smith", true));
        assertTrue(new FilterMatcher(defs, usc, true).matches(jane, "name:JANE*"));
        // The two-argument constructor stays case sensitive, also with parallel filtering turned
        // off; matches on a single entry returns a boolean.
        assertFalse(new FilterMatcher(defs, usc).withDisabledParallelFiltering().matches(jane, "name:JANE*"));
    }

    @Test
    void preparedFilterTakesContextValuesFirst() {
        // [entry.name] is taken from the given entry and &gt; becomes ">". _now turns into a time,
        // so only the text up to the first "<" is compared exactly.
        String prepared = GeneralUtils.prepareFilter("name:[entry.name] AND amount:&gt;5 AND created:<[entry._now] AND tags[0]:x", defs, 7L, usc, jane);
        assertEquals("name:Jane Doe AND amount:>5 AND created:<", prepared.substring(0, prepared.indexOf('<') + 1));
        // tags[0]:x contains no placeholder and is left unchanged.
        assertTrue(prepared.endsWith(" AND tags[0]:x"));
        // Without that last term, the prepared filter matches only e2.
        assertEquals(List.of("e2"), ids(prepared.replace(" AND tags[0]:x", "")));
        // With a null entry, entry placeholders stay as written, but [entry._page] still takes the
        // page id 7.
        assertEquals("createdBy:[entry.createdBy] AND _page:7", GeneralUtils.prepareFilter("createdBy:[entry.createdBy] AND _page:[entry._page]", defs, 7L, usc, null));
    }
}
