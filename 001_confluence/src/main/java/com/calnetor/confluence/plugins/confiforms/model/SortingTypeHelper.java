/*
 * Wraps a SortingType that may be null and answers simple sort-mode questions. When a type is
 * present, exactly one of the four isSorted* variants is true. When it is null, all of them and
 * isSorted are false.
 */
package com.calnetor.confluence.plugins.confiforms.model;

public class SortingTypeHelper {
    private final SortingType sortingType;

    public SortingTypeHelper(SortingType sortingType) {
        this.sortingType = sortingType;
    }

    public boolean isSorted() {
        return sortingType != null;
    }

    public boolean isSortedById() {
        return sortingType != null && sortingType.isById() && !sortingType.isReverse();
    }

    public boolean isSortedByIdAndIsReverse() {
        return sortingType != null && sortingType.isById() && sortingType.isReverse();
    }

    public boolean isSortedByLabel() {
        return sortingType != null && sortingType.isByLabel() && !sortingType.isReverse();
    }

    public boolean isSortedByLabelAndIsReverse() {
        return sortingType != null && sortingType.isByLabel() && sortingType.isReverse();
    }

    public static SortingTypeHelper create(String value) {
        return new SortingTypeHelper(SortingType.create(value));
    }
}
