/*
 * Extracts macro definitions from Confluence storage-format XML. Each definition keeps a macro's
 * name, macro id, parameters, body and serialized markup together. parse runs Jsoup's XML parser
 * over the markup, selects ac:structured-macro elements, filters them by name and optionally by
 * enclosing macros, and passes each match to createCFMacroDefinition. Callers then read values
 * through the getParameter overloads or toJSON, and setParameter updates both the parameter map
 * and storageFormat through StorageFormatHelper. The static checks at the end classify definitions
 * by name, and hasFieldsWithoutContainer combines parse with StorageFormatHelper's parent lookups
 * to test how macros are nested.
 */
package com.calnetor.confluence.plugins.confiforms.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

public class CFMacroDefinition {

    /**
     * storageFormat is the macro element's own markup after ContentUtils.fixStorageFormat.
     * bodyText is null when the macro has neither a rich-text nor a plain-text body.
     */
    String storageFormat,
            bodyText;
    /**
     * Insertion-ordered, so toJSON and toString list parameters in the order they appear in the
     * markup.
     */
    protected Map<String, String> parameters = new LinkedHashMap<>();
    protected String name, macroId;

    CFMacroDefinition() {
    }

    public static CFMacroDefinition createEmpty() {
        return new CFMacroDefinition();
    }

    public static List<CFMacroDefinition> parse(String storageFormat) {
        // An empty name array makes parse return every macro in the markup.
        return parse(storageFormat, new String[]{}, null);
    }

    public static List<CFMacroDefinition> parse(String storageFormat, String macroName) {
        return parse(storageFormat, new String[]{macroName}, null);
    }

    /**
     * Parse all macro elements and get configurations
     */
    public static List<CFMacroDefinition> parse(String storageFormat, String[] macroNames, String stopMacros[]) {
        List<CFMacroDefinition> defs = new ArrayList<>();
        // Blank or null markup gives an empty list, never null.
        if (StringUtils.isNotBlank(storageFormat)) {

            Document document = Jsoup.parse(storageFormat, "", Parser.xmlParser());
            // Matches descendants at any depth in document order, so an outer macro comes before
            // the macros nested inside it.
            Elements macroElements = document.getElementsByTag("ac:structured-macro");
            for (Element element : macroElements) {
                String name = element.attr("ac:name");
                // The stop list is consulted only when names are given; with no names every macro
                // is returned whatever encloses it.
                if ((macroNames == null || macroNames.length == 0)
                        || (ArrayUtils.contains(macroNames, name) && !hasParentOfMacro(element, stopMacros))) {
                    CFMacroDefinition def = createCFMacroDefinition(element, name);
                    defs.add(def);
                }
            }
        }
        return defs;
    }

    public static CFMacroDefinition findByMacroId(List<CFMacroDefinition> definitions, String macroId) {
        for (CFMacroDefinition definition : definitions) {
            // Returns the first match; a null macroId never matches, even a definition whose own
            // id is null.
            if (macroId != null && macroId.equals(definition.getMacroId())) {
                return definition;
            }
        }
        return null;
    }

    private static boolean hasParentOfMacro(Element element, String[] macroNames) {
        if (element != null && macroNames != null) {
            Set<String> macroNamesToCheck = new HashSet<>(Arrays.asList(macroNames));
            Element parent = element.parent();
            while (parent != null) {
                // Any ancestor element carrying an ac:name found in the stop list counts, however
                // far up it sits.
                if (parent.hasAttr("ac:name") && macroNamesToCheck.contains(parent.attr("ac:name"))) {
                    return true;
                }
                parent = parent.parent();
            }
        }
        return false;
    }

    /**
     * Create instance of @see: CFMacroDefinition
     */
    static CFMacroDefinition createCFMacroDefinition(Element element, String name) {
        CFMacroDefinition def = new CFMacroDefinition();
        def.name = name;
        def.macroId = element.attr("ac:macro-id");
        // This is a descendant search, so the first rich-text body in document order is used, and
        // it takes precedence over any plain-text body.
        Elements elementsByTag = element.getElementsByTag("ac:rich-text-body");
        if (!elementsByTag .isEmpty()) {
            def.bodyText = ContentUtils.fixStorageFormat(elementsByTag.iterator().next().html());
        }else{
            elementsByTag = element.getElementsByTag("ac:plain-text-body");
            if(!elementsByTag.isEmpty()){
                // A plain-text body is stored wrapped in CDATA markers, while a rich-text body is
                // stored as bare markup.
                def.bodyText = "<![CDATA["+ContentUtils.fixStorageFormat(elementsByTag.iterator().next().html())+"]]>";
            }
        }

        // Only direct children are read, so parameters of nested macros are not collected. For a
        // repeated parameter name the later value replaces the earlier one.
        List<Node> children = element.childNodes();
        for (Node c : children) {
            if (c instanceof Element) {
                Element e = (Element) c;
                if ("ac:parameter".equals(e.tagName())) {
                    def.parameters.put(e.attr("ac:name"), getParameterValue(e));
                }
            }
        }
        def.storageFormat = ContentUtils.fixStorageFormat(element.toString());
        return def;
    }

    /**
     * For a parameter holding a page link, such as ac:link containing ri:content-entity with
     * ri:space-key="DS" and ri:content-title="table", this returns "DS:table", or just "table"
     * without a space key. Any other parameter yields its element text.
     */
    private static String getParameterValue(Element e) {
        //<p><ac:parameter ac:name="numCol"><ac:link><ri:content-entity ri:content-title="table" /></ac:link></ac:parameter></p>
        if (e.children().size() > 0 && e.child(0).children().size() > 0
                && e.child(0).child(0).hasAttr("ri:content-title")) {
            String spaceKey = "";
            if (e.child(0).child(0).hasAttr("ri:space-key")) {
                spaceKey = e.child(0).child(0).attr("ri:space-key") + ":";
            }
            return spaceKey + e.child(0).child(0).attr("ri:content-title");
        } else {
            return e.text();
        }
    }

    public String getParameter(String parameterName) {
        // A missing or blank value gives "", and any other value is trimmed.
        String parameterValue = parameters.get(parameterName);
        return StringUtils.isBlank(parameterValue) ? "" : parameterValue.trim();
    }

    public String getParameter(String[] parameterNames, String defaultValue) {
        // The first name present wins even if its value is blank, so ["a","b"] with a="  " returns
        // "" rather than b's value.
        for (String parameterName : parameterNames) {
            if (hasParameter(parameterName)) {
                return getParameter(parameterName);
            }
        }
        return defaultValue;
    }

    public String getParameter(String parameterName, String defaultValue) {
        // The default is used only when the key is absent; a key present with a blank value gives
        // "".
        return hasParameter(parameterName) ? getParameter(parameterName) : defaultValue;
    }

    public String getName() {
        return name;
    }

    public String getBodyText() {
        return bodyText;
    }

    public String getMacroId() {
        return macroId;
    }

    public String getStorageFormat() {
        return storageFormat;
    }

    @Override
    public boolean equals(Object o) {
        // Compares all five fields, the same set that hashCode combines.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CFMacroDefinition that = (CFMacroDefinition) o;

        if (bodyText != null ? !bodyText.equals(that.bodyText) : that.bodyText != null) return false;
        if (storageFormat != null ? !storageFormat.equals(that.storageFormat) : that.storageFormat != null)
            return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (macroId != null ? !macroId.equals(that.macroId) : that.macroId != null) return false;
        return parameters != null ? parameters.equals(that.parameters) : that.parameters == null;
    }

    @Override
    public int hashCode() {
        int result = storageFormat != null ? storageFormat.hashCode() : 0;
        result = 31 * result + (bodyText != null ? bodyText.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (macroId != null ? macroId.hashCode() : 0);
        result = 31 * result + (parameters != null ? parameters.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "CFMacroDefinition{" +
                "name='" + name + '\'' +
                ", macroId='" + macroId + '\'' +
                ", parameters=" + parameters +
                ", bodyText='" + bodyText + '\'' +
                ", storageFormat='" + storageFormat + '\'' +
                '}';
    }

    public boolean hasParameter(String name) {
        return parameters.containsKey(name);
    }

    public Map<String,String> getParameters(){
        return parameters;
    }
    public JSONObject toJSON() {
        // Produces {"name":..., "parameters":{"p":{"value":...}}, "body":...}. The parameters
        // object is always present, and body is added only when non-blank.
        JSONObject storageMacroJSON = new JSONObject();
        storageMacroJSON.put("name", name);
        if (!storageMacroJSON.has("parameters")) {
            storageMacroJSON.put("parameters", new JSONObject());
        }
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            String parameterName = entry.getKey();
            storageMacroJSON.getJSONObject("parameters").put(parameterName, new JSONObject().put("value", entry.getValue()));
        }
        if (StringUtils.isNotBlank(bodyText)) {
            storageMacroJSON.put("body", bodyText);
        }
        return storageMacroJSON;
    }

    public boolean isMacro(String macroName) {
        // A blank macroName never matches, even a definition with a blank name.
        return StringUtils.isNotBlank(macroName) && macroName.equals(getName());
    }

    public void setParameter(String parameterName, String value) {
        // bodyText is left unchanged; only the map and the serialized markup are updated.
        parameters.put(parameterName, value);
        storageFormat = StorageFormatHelper.updateParameter(storageFormat, parameterName, value);
    }

    public static boolean isViewMacro(CFMacroDefinition config){
        return config != null &&
                ("confiform-table".equals(config.getName())
                || "confiform-list".equals(config.getName())
                || "confiform-card".equals(config.getName())
                || "confiform-matrix".equals(config.getName())
                || "confiform-table-merger".equals(config.getName())
                || "confiform-tablegrid".equals(config.getName())
                || "confiform-cleanview".equals(config.getName())
                || "confiform-calendar".equals(config.getName())
                || "confiform-entry-register".equals(config.getName())
                || "confiform-entry-filter".equals(config.getName()));
    }

    public static boolean isIfMatchesMacro(CFMacroDefinition config){
        return config != null && "confiform-ifmatches".equals(config.getName());
    }
    public static boolean isViewerOrEditControlsMacro(CFMacroDefinition config){
        return config != null &&
                ("confiform-entry-viewer".equals(config.getName())
                || "confiform-entry-edit".equals(config.getName()));
    }

    /**
     * Returns true when a field-like macro checked has no parent macro at all. If a nested
     * macro's chain of parents ends without a view, ifmatches or viewer/edit container, the
     * method also returns true at once without checking the remaining macros.
     */
    public static boolean hasFieldsWithoutContainer(String storageFormat){
        // No stop list is given, so fields nested at any depth are included, along with viewer and
        // edit macros themselves.
        List<CFMacroDefinition> fields
                = CFMacroDefinition.parse(
                        storageFormat,
                        new String[]{"confiform-field", "confiform-entry-viewer", "confiform-entry-edit"},
                        null);
        for (CFMacroDefinition definition : fields) {
            // A macro with no enclosing macro ends the whole check at once.
            if(!StorageFormatHelper.hasParentMacro(storageFormat, definition.getMacroId())){
                return true;
            }
            // This test always holds once the previous check has passed.
            if(StorageFormatHelper.hasParentMacro(storageFormat, definition.getMacroId())){
                boolean viewMacro = false;
                // walk up the parent macros until a view, ifmatches or viewer/edit container is found
                while (StorageFormatHelper.hasParentMacro(storageFormat, definition.getMacroId())) {
                    // The search starts at the parent, so a viewer or edit macro never counts as
                    // its own container, though it does count for fields inside it.
                    definition = StorageFormatHelper.findParentMacro(storageFormat, definition.getMacroId());
                    if(isIfMatchesMacro(definition) || isViewMacro(definition) ||isViewerOrEditControlsMacro(definition)){
                        viewMacro = true;
                        break;
                    }
                }
                if(!viewMacro){
                   return true;
                }
            }
        }
        // Reached only when every listed macro found a container, or when none were found.
        return false;

    }

}
