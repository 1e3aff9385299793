/*
 * Contract for field types that may carry a sorting type, read through getSort.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.model.SortingType;

public interface SortableValues {
    boolean hasSortingType();
    SortingType getSort();
}
