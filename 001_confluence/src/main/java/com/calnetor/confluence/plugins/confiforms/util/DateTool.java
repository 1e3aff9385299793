package com.calnetor.confluence.plugins.confiforms.util;

/**
 * The generic Velocity tool of this name, put into the rule-template context by StorageManager.
 */
public class DateTool extends org.apache.velocity.tools.generic.DateTool {
}
