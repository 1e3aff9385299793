package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.model.RegEntry;

import java.util.List;

/**
 * Интерфейс для полей с авто классификацией
 */
public interface SmartClassifierDefType
{

    /**
     * Присвоить значения полям на основе списка записей.
     * @param entries
     */
    void presetValues(List<RegEntry> entries);

}
