/*
 * Reads and edits Confluence storage-format markup parsed with Jsoup's XML parser, where macros
 * are ac:structured-macro elements found by their ac:macro-id or ac:name attribute. Lookups walk
 * the macros in document order and return the first match or its nearest enclosing macro. Edits
 * replace every match and serialise with pretty-printing off. replaceMacroWithField writes field
 * placeholders, and the two placeholder methods swap them out later; all three must build the same
 * "cf_field_<macroId>_<fieldName>_" string.
 */
package com.calnetor.confluence.plugins.confiforms.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.TextNode;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

public class StorageFormatHelper {

    public static CFMacroDefinition findParentMacro(String contents, String macroId) {
        // Throws both when no macro has the id and when that macro has no enclosing structured
        // macro.
        final Element element = findMacroElement(contents, macroId, true);
        if(element == null) {
            throw new IllegalArgumentException("Macro configuration for macro '" + GeneralUtils.xssSafe(macroId) + "' was not found");
        } else {
            return CFMacroDefinition.createCFMacroDefinition(element, element.attr("ac:name"));
        }
    }

    public static boolean hasParentMacro(String contents, String macroId) {
        final Element element = findMacroElement(contents, macroId, true);
        return element != null;
    }

    public static boolean hasMacroById(String contents, String macroId) {
        final Element element = findMacroElement(contents, macroId, false);
        return element != null;
    }

    public static CFMacroDefinition findMacroById(String contents, String macroId) {
        Element element = findMacroElement(contents, macroId, false);
        if(element == null) {
            throw new IllegalArgumentException("Macro configuration for macro '" + GeneralUtils.xssSafe(macroId) + "' was not found");
        } else {
            return CFMacroDefinition.createCFMacroDefinition(element, element.attr("ac:name"));
        }

    }

    /**
     * Parses contents afresh on every call, and a null macroId never matches.
     */
    private static Element findMacroElement(String contents, String macroId, boolean getParent) {
        Document document = Jsoup.parse(contents, "", Parser.xmlParser());
        Elements macroElements = document.getElementsByTag("ac:structured-macro");
        for(Element element : macroElements) {
            // Only the first macro with the id in document order counts; later duplicates are
            // ignored.
            if(macroId != null && macroId.equals(element.attr("ac:macro-id"))) {
                return getParent ? getParentStructuredMacro(element) : element;
            }
        }
        return null;
    }

    /**
     * Climbs one ancestor at a time, skipping any intervening elements, and returns the nearest
     * ac:structured-macro; reaching the root returns null.
     */
    private static Element getParentStructuredMacro(Element element) {
        final Element parent = element.parent();
        if(parent == null) {
            return null;
        } else if(parent.tagName().equals("ac:structured-macro")) {
            return parent;
        } else {
            return getParentStructuredMacro(parent);
        }
    }

    public static String replaceMacroWithField(String storageFormat, String macroId, String fieldName) {
        String replacement = "cf_field_" + macroId + "_" + GeneralUtils.unnullify(fieldName) + "_";
        Document document = Jsoup.parse(storageFormat, "", Parser.xmlParser());
        Elements allElements = document.getAllElements();
        for(Element element : allElements) {
            if("ac:structured-macro".equals(element.tagName())) {
                if(macroId != null && macroId.equals(element.attr("ac:macro-id"))) {
                    // A text node takes the macro's place, so the placeholder is plain text there.
                    // Every macro with the id is replaced, including nested ones.
                    element.replaceWith(new TextNode(replacement));
                }
            }
        }
        // Stops Jsoup from adding indentation and line breaks to the returned markup.
        document.outputSettings().prettyPrint(false);
        return document.toString();
    }

    public static String findAndReplaceMacroByIdWithNewStorageById(String storageFormat, String macroId, String contents) {
        Document document = Jsoup.parse(storageFormat, "", Parser.xmlParser());
        Elements allElements = document.getAllElements();
        for(Element element : allElements) {
            if("ac:structured-macro".equals(element.tagName())) {
                if(macroId != null && macroId.equals(element.attr("ac:macro-id"))) {
                    // The replacement is looked up in contents by the same id and reparsed for
                    // each match; if it is absent, the old macro stays.
                    final Element macroElement = findMacroElement(contents, macroId, false);
                    if(macroElement != null) {
                        element.replaceWith(macroElement);
                    }
                }
            }
        }
        document.outputSettings().prettyPrint(false);
        return document.toString();
    }

    public static String replaceMacroByIdWithContents(String storageFormat, String macroId, String contents) {
        // A text node would have its markup escaped on output. So a random placeholder goes in
        // first and is swapped for contents as a raw string after serialisation, leaving contents
        // unparsed and unescaped.
        String randomPlaceHolder = GeneralUtils.generateRandom(100);
        Document document = Jsoup.parse(storageFormat, "", Parser.xmlParser());
        Elements allElements = document.getAllElements();
        for(Element element : allElements) {
            if("ac:structured-macro".equals(element.tagName())) {
                if(macroId != null && macroId.equals(element.attr("ac:macro-id"))) {
                    element.replaceWith(new TextNode(randomPlaceHolder));
                }
            }
        }
        document.outputSettings().prettyPrint(false);
        return StringUtils.replace(document.toString(), randomPlaceHolder, contents);
    }

    public static String removeMacro(String storageFormat, String macroName) {
        // Empty text nodes replace every macro with this ac:name, so matching macros vanish along
        // with everything inside them.
        String replacement = "";
        Document document = Jsoup.parse(storageFormat, "", Parser.xmlParser());
        Elements allElements = document.getAllElements();
        for(Element element : allElements) {
            if("ac:structured-macro".equals(element.tagName())) {
                if(macroName != null && macroName.equals(element.attr("ac:name"))) {
                    element.replaceWith(new TextNode(replacement));
                }
            }
        }
        document.outputSettings().prettyPrint(false);
        return document.toString();
    }

    public static String replaceFieldPlaceHolderWithRenderedField(String renderedBlock, String macroId, String fieldName, String renderedFieldHtml) {
        // Must match the placeholder built in replaceMacroWithField; every occurrence is replaced.
        final String stringToReplace = "cf_field_" + macroId + "_" + GeneralUtils.unnullify(fieldName) + "_";
        return StringUtils.replace(renderedBlock, stringToReplace, renderedFieldHtml);
    }

    public static String removeFieldPlaceHolderInHeaders(String renderedBlock, String macroId, String fieldName) {
        // For macro "m1" and field "name", "-cf_field_m1_name_" becomes "-name"; placeholders
        // without a leading hyphen are untouched.
        final String stringToReplace = "-cf_field_" + macroId + "_" + GeneralUtils.unnullify(fieldName) + "_";
        return StringUtils.replace(renderedBlock, stringToReplace, "-" + fieldName);
    }

    /**
     * Returns the first macro with the given ac:name in document order, or null when none matches.
     */
    public static CFMacroDefinition findCFMacroDefinitionByName(String contents, String macroName) {
        Document document = Jsoup.parse(contents, "", Parser.xmlParser());
        Elements macroElements = document.getElementsByTag("ac:structured-macro");
        for(Element element : macroElements) {
            if(macroName != null && macroName.equals(element.attr("ac:name"))) {
                return CFMacroDefinition.createCFMacroDefinition(element, element.attr("ac:name"));
            }
        }
        return null;
    }

    /**
     * Collects every macro with the name, nested ones included, in document order; the list is
     * empty when none match.
     */
    public static List<CFMacroDefinition> findCFMacroDefinitionsByName(String contents, String macroName) {
        List<CFMacroDefinition> result = new ArrayList<>();
        Document document = Jsoup.parse(contents, "", Parser.xmlParser());
        Elements macroElements = document.getElementsByTag("ac:structured-macro");
        for(Element element : macroElements) {
            if(macroName != null && macroName.equals(element.attr("ac:name"))) {
                result.add(CFMacroDefinition.createCFMacroDefinition(element, element.attr("ac:name")));
            }
        }
        return result;
    }


    public static String updateParameter(String storageFormat, String parameterName, String value) {
        // A blank input starts from an empty document, which the fallback below handles.
        Document document = StringUtils.isBlank(storageFormat) ? new Document("") : Jsoup.parse(storageFormat, "", Parser.xmlParser());
        Elements allElements = document.getAllElements();
        boolean updated = false;
        for(Element element : allElements) {

            // Sets every ac:parameter with this name, including those of nested macros. The value
            // goes through html(), so it is parsed as markup rather than escaped.
            if("ac:parameter".equals(element.tagName())) {
                if(parameterName != null && parameterName.equals(element.attr("ac:name"))) {
                    element.html(value);
                    updated = true;
                }
            }
        }

        if(!updated) {
            // an empty document has no root element to attach the parameter to
            final Element parent = document.children().isEmpty() ? document : document.children().get(0);
            // The new parameter becomes the first child of the first root element, for example an
            // ac:structured-macro. With a null name an empty, unnamed ac:parameter is still added.
            final Element paramElement = parent.prependElement("ac:parameter");
            if(parameterName != null) {
                paramElement.attr("ac:name", parameterName).html(value);
            }
        }

        document.outputSettings().prettyPrint(false);
        return document.toString();
    }

    /**
     * Same check as hasMacroById.
     */
    public static boolean hasMacro(String storageFormat, String macroId) {
        return findMacroElement(storageFormat, macroId, false) != null;
    }
}
