/*
 * Declares an empty class with no fields or methods.
 */
package com.calnetor.confluence.plugins.confiforms.integrations;

public class ConfiFormsDataSupplier {
}
