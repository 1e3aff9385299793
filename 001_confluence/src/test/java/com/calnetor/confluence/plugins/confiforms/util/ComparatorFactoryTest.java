/*
 * Sorts a fixed list of three strings with each comparator from ComparatorFactory, with and
 * without TYPE_EMPTY_STRINGS_AS_NULLS, and checks ascending order for getComparator and descending
 * order for getReverseComparator.
 */
package com.calnetor.confluence.plugins.confiforms.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.Test;

class ComparatorFactoryTest {
    /**
     * Returns the object whatever the field, so each string is compared as its own value.
     */
    private final ComparatorFactory.ValueExtractor extractor = (obj, field) -> obj;
    private final String[] fields = {"name"};

    @SuppressWarnings("unchecked")
    private List<String> sorted(Comparator comparator) {
        // The list starts in neither sorted order. A fresh mutable copy is made on each call,
        // since List.of is immutable.
        List<String> names = new ArrayList<>(List.of("Bo", "Cy", "Ann"));
        names.sort(comparator);
        return names;
    }

    @Test
    void multiFieldComparatorsSortAscendingAndTheirReversesDescending() {
        assertEquals(List.of("Ann", "Bo", "Cy"), sorted(ComparatorFactory.getComparator(fields, extractor)));
        assertEquals(List.of("Cy", "Bo", "Ann"), sorted(ComparatorFactory.getReverseComparator(fields, extractor)));
        assertEquals(List.of("Ann", "Bo", "Cy"), sorted(ComparatorFactory.getComparator(fields, ComparatorFactory.TYPE_EMPTY_STRINGS_AS_NULLS, extractor)));
        assertEquals(List.of("Cy", "Bo", "Ann"), sorted(ComparatorFactory.getReverseComparator(fields, ComparatorFactory.TYPE_EMPTY_STRINGS_AS_NULLS, extractor)));
    }
}
