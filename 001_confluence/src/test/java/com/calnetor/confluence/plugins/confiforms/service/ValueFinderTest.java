/*
 * Checks that ValueFinder.applyContextDataVars fills bracketed placeholders in a template from a
 * RegEntry. Values come from its fields, paths into JSON-valued fields, system properties and
 * function suffixes, and extra flags switch on bare field references, quote doubling, URL encoding
 * and a callback that replaces each value. A second test writes a string map through XStream with
 * MapEntryConverter and reads it back, checking that the values, a null value and the key order
 * all survive.
 */
package com.calnetor.confluence.plugins.confiforms.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.TextRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;
import com.thoughtworks.xstream.XStream;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ValueFinderTest {
    /**
     * Only "name" has a definition; address, items and scores are stored on the entry without one
     * and are still reached through entry paths.
     */
    private final UserServiceContext usc = new UserServiceContext();
    private final List<RegEntryDef> defs = new ArrayList<>(List.of(
            new TextRegEntryDef("name", "Name", "", "", false, null, null, null, false, RegEntryDef.Restrictions.NO_RESTRICTIONS)));

    /**
     * Builds a new entry on each call. Address holds a JSON object, items a numeric array, and
     * scores an array that mixes numbers with a blank and a non-numeric member.
     */
    private RegEntry entry() {
        RegEntry entry = RegEntry.createRegEntryWithId("e1");
        entry.addFieldValue("name", "O'Brien & Co");
        entry.addFieldValue("address", "{\"city\": \"Riga\", \"zip\": \"LV-1010\"}");
        entry.addFieldValue("items", "[1, 2, 3.5]");
        entry.addFieldValue("scores", "[2, \"\", 4, \"n/a\"]");
        entry.setCreatedBy("alice");
        return entry;
    }

    @Test
    void placeholdersResolveFieldsPathsAndContext() {
        RegEntry entry = entry();
        assertEquals("Hi O'Brien & Co from Riga, id e1 by alice", ValueFinder.applyContextDataVars(
                "Hi [entry.name] from [entry.address.city], id [entry.id] by [entry.createdBy]", entry, null, defs, false, true, usc));
        // Sum is 1 + 2 + 3.5 = 6.5, count is 3, and join uses the text in the parentheses as the
        // separator.
        assertEquals("6.5 / 3 / 1|2|3.5", ValueFinder.applyContextDataVars(
                "[entry.items.sum()] / [entry.items.count()] / [entry.items.join(|)]", entry, null, defs, false, true, usc));
        // The result 3 is (2 + 4) / 2, so the blank and "n/a" members are skipped rather than
        // counted as zero, which would give 1.5.
        assertEquals("3", ValueFinder.applyContextDataVars("[entry.scores.avg()]", entry, null, defs, false, true, usc));
        // replaceWith(g,_) swaps each "g" in the city for "_", turning Riga into Ri_a.
        assertEquals("RIGA lv-1010 Ri_a", ValueFinder.applyContextDataVars(
                "[entry.address.city.toUpperCase()] [entry.address.zip.toLowerCase()] [entry.address.city.replaceWith(g,_)]", entry, null, defs, false, true, usc));
        // bare [field] refs only when asked; unknown refs stay as written; missing fields give ""
        assertEquals("[name] [other] .", ValueFinder.applyContextDataVars("[name] [other] [entry.missing].", entry, null, defs, false, true, usc));
        // The trailing true turns on bare [field] references; [other] has no definition and is
        // left as written.
        assertEquals("O'Brien & Co [other]", ValueFinder.applyContextDataVars("[name] [other]", entry, null, defs, false, true, usc, true));
        // The extra true doubles single quotes inside the substituted value, while the quotes
        // written in the template stay as they are.
        assertEquals("'O''Brien & Co'", ValueFinder.applyContextDataVars("'[entry.name]'", entry, null, defs, false, true, usc, false, true));
        // The fifth argument true URL-encodes the value: the apostrophe becomes %27, each space
        // becomes + and the ampersand becomes %26.
        assertEquals("q=O%27Brien+%26+Co", ValueFinder.applyContextDataVars("q=[entry.name]", entry, null, defs, true, true, usc));
        List<String> params = new ArrayList<>();
        // The callback gets each value after quote doubling, as the params assertion shows, and
        // its return value is what appears in the output.
        assertEquals("name = ?", ValueFinder.applyContextDataVars("name = [entry.name]", entry, null, defs, false, true, usc, false, true,
                value -> { params.add(value); return "?"; }));
        assertEquals(List.of("O''Brien & Co"), params);
        // _now yields the current time in milliseconds; a minute of slack covers a slow run, and
        // the entry gains no _now field.
        long now = Long.parseLong(ValueFinder.applyContextDataVars("[entry._now]", entry, null, defs, false, true, usc));
        assertTrue(Math.abs(System.currentTimeMillis() - now) < 60000);
        assertFalse(entry.hasField("_now"));
    }

    @Test
    void storedMapsReadBackWhatIsWritten() {
        // XStream must be allowed to build LinkedHashMap. The "fields" alias names the root
        // element, and the converter writes each key as its own element, as the <name> check
        // confirms.
        XStream xStream = new XStream();
        xStream.allowTypes(new Class[]{LinkedHashMap.class});
        xStream.alias("fields", LinkedHashMap.class);
        xStream.registerConverter(new MapEntryConverter());
        Map<String, String> fields = new LinkedHashMap<>();
        // The values include XML special characters, keys with an underscore or brackets, and a
        // null value.
        fields.put("name", "a < b & \"c\"");
        fields.put("_count", "3");
        fields.put("tags[0]", "x");
        fields.put("empty", null);
        String xml = xStream.toXML(fields);
        assertTrue(xml.contains("<name>"));
        assertEquals(fields, xStream.fromXML(xml));
        // Key order is checked on its own because Map equality ignores order.
        assertEquals(List.of("name", "_count", "tags[0]", "empty"), new ArrayList<>(((Map<?, ?>) xStream.fromXML(xml)).keySet()));
    }
}
