/*
 * Empty class with only a public no-argument constructor and no state.
 */
package com.calnetor.confluence.plugins.confiforms.integrations;

public class ConfiFormsFields {

	public ConfiFormsFields() {}
}
