/*
 * Marker type shared by single and grouped action-button field definitions.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

public interface ActionButtonDef {
}
