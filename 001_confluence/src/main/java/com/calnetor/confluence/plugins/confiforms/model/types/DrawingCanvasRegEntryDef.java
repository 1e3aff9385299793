/*
 * Defines a freehand drawing field whose value is the drawing's serialized text, kept in a hidden
 * input. The editable form adds a 400x190 canvas and, unless read-only, a Clear button. The
 * read-only form adds a smaller canvas and an inline script that builds a fabric.js canvas with
 * editing turned off and loads the stored value with `loadFromJSON`. The field is excluded from
 * filtering, reports a fixed height, and asks for initialization.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class DrawingCanvasRegEntryDef extends RegEntryDef {

    public DrawingCanvasRegEntryDef(String name,
                                    String title,
                                    String description,
                                    String placeholder,
                                    boolean required,
                                    String css,
                                    String validation,
                                    String validationMessage,
                                    boolean strictValidation,
                                    Restrictions restrictions) {
        super(name, title,  description,  placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    protected String asHtml(String value) {
        // The stored value is XML-escaped into the hidden input. The `onblur` hook is attached to
        // that input.
        String valueField = "<input type=\"hidden\" onblur=\"clearCanvasIfAsked(this)\" id=\"i_" + name + "\" name=\"" + name + "\"" + (value == null || value.trim().length() == 0 ? "" : " value=\"" + GeneralUtils.escapeXml(value) + "\"") + "/>";
        String clearBtn = "<br/><button id=\"i_" + name + "_btn\" name=\"" + name + "_btn\" class=\"aui-button clear-canvas-btn\" type=\"button\">Clear</button>";
        // The grey border comes before the field's own styles, so those styles follow it.
        return valueField + "<canvas " + getCssAsStyle("border:1px solid #c0c0c0;" + extractStyles(css)) + " id=\"i_" + name + "_canvas\" name=\"" + name + "_canvas\" width=\"400\" height=\"190\"></canvas>" + (isReadOnly() ? "" : clearBtn);
    }

    @Override
    public String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
        // A random suffix gives each read-only rendering its own canvas id, so two renderings of
        // the same field on a page do not collide; the script selects the canvas by that id.
        String postfix = GeneralUtils.generateRandom();
        String valueField = "<input type=\"hidden\" id=\"i_" + name + "\" name=\"" + name + "\"" + (value == null || value.trim().length() == 0 ? "" : " value=\"" + GeneralUtils.escapeXml(value) + "\"") + "/>";
        return valueField
                +"<canvas " + getCssAsStyleAndClasses(css) +  getTooltip(withDescriptionAsTooltip) + " id=\"i_" + name + "_canvas" + postfix + "\" name=\"" + name + "_canvas\" width=\"300\" height=\"150\"></canvas>"
                + (StringUtils.isNotBlank(value) ? (getScript(name, postfix, StringEscapeUtils.escapeJavaScript(value))) : "");
    }

    /**
     * Runs on page init, turns off selection and drawing mode so the view cannot be edited, then
     * renders once loading finishes.
     */
    private String getScript(String name, String postfix, String value) {
        return "<script type=\"text/javascript\">AJS.toInit(function() { \n" +
                "  var canvas" + name + " = new fabric.Canvas(AJS.$('#i_"+ name + "_canvas"+ postfix + "')[0]);\n" +
                "  canvas"+name+".selection = false;\n" +
                "  canvas"+name+".isDrawingMode = false;\n" +
                "  canvas"+name+".loadFromJSON(\""+value+"\", canvas" + name + ".renderAll.bind(canvas" + name + "));\n" +
                " });</script>";
    }

    @Override
    public String getType() {
        return "canvas";
    }

    /**
     * Fixed height of 280, regardless of the value.
     */
    @Override
    public int getHeight() {
        return 280;
    }

    /**
     * Drawings cannot be used as filter criteria.
     */
    @Override
    public boolean isFilterable() {
        return false;
    }

    @Override
    public boolean requiresInitialization() {
        return true;
    }
}
