/*
 * Tools action that collects the current page's form names.
 */
package com.calnetor.confluence.plugins.confiforms.action.rest.tools;

@SuppressWarnings("serial")
public class MigrationAssistantAction extends CommonToolsFormAction {
}
