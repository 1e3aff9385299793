/*
 * Declares no members and is visible only within this package.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

interface Select2BasedDef {
}
