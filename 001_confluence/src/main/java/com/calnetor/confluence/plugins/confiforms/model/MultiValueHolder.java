/*
 * Holds a stored multi-value field value and parses it lazily into MultiValueRow objects, from
 * plain comma-separated text or from one or more XML values blocks. The parsed rows are cached by
 * getMultiValueRows and shared by the size, label, id, JSON and iteration methods. The static
 * methods parse a given string on each call and cache nothing. With extractVals set,
 * comma-separated text inside a plain XML value is split into separate deduplicated rows.
 */
package com.calnetor.confluence.plugins.confiforms.model;

import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;

public class MultiValueHolder implements Iterable<MultiValueRow>, ValuesList {

    /**
     * Stored value of a multi-value field.
     * <p>
     * It is either a plain comma separated string of values, or an XML string of the form
     * <pre>
     * {@code
     * <values>
     * <value label="..." timestamp="..." user="..." contentType="..." name="..." id="...">text</value>
     * </values>
     * }
     * </pre>
     * where the attributes carry labels, comment and attachment details.
     */
    protected String storageValue = "";

    /**
     * Lazily filled row cache. It stays null until first read and can be replaced through
     * updateRows.
     */
    private MultiValueRow[] valueRows = null;
    private boolean extractVals;

    public MultiValueHolder(String storageValue, boolean extractVals) {
        this.storageValue = storageValue;
        this.extractVals = extractVals;
    }

    /**
     * Factory method.
     */
    public static MultiValueRow[] fromStorage(String value, boolean extractVals) {
        return getMultiValueRows(value, extractVals);
    }

    public static MultiValueRow[] getMultiValueRows(String value, boolean extractVals) {
        return readInAsElements(value, extractVals);
    }


    /**
     * Matches only an empty values tag or text that starts with an opening values tag, ignoring
     * case and surrounding whitespace.
     */
    public static boolean isMultiValueStorage(String fieldValue) {
        return fieldValue != null && (fieldValue.trim().equalsIgnoreCase("<values/>") || fieldValue.trim().toLowerCase().startsWith("<values>"));
    }

    /**
     * The first call parses storageValue, and later calls return the same array even if
     * storageValue is changed by a subclass.
     */
    public MultiValueRow[] getMultiValueRows() {
        if (valueRows != null) {
            return valueRows;
        }
        valueRows = readInAsElements(storageValue, extractVals);
        return valueRows;
    }

    private static MultiValueRow[] readInAsElements(String value, boolean extractVals) {
        // Blank input, an empty values tag and a values block that wraps an escaped empty tag all
        // produce an empty array without parsing.
        if (!StringUtils.isBlank(value) && !"<values/>".equals(value) && !"<values><value>&lt;values/&gt;</value></values>".equals(value)) {
            List<MultiValueRow> read = new ArrayList<>();
            // Text that does not start with "<" is treated as a comma-separated list, for example
            // "bob, alice,bob" becomes the rows bob and alice.
            if (!value.trim().startsWith("<")) {
                processAsUsers(value, read);
            } else {
                try {
                    // Splitting on the closing tag lets several values blocks in one string each
                    // be parsed on their own. Each piece then has its closing tag added back
                    // before conversion.
                    String[] rows = value.contains("</values>") ? StringUtils.splitByWholeSeparator(value, "</values>") : new String[]{value}; // support multiple <values> tags inside the input
                    for (String row : rows) {
                        if (StringUtils.isNotBlank(row)) {
                            JSONObject rootObject = XML.toJSONObject(row + (value.contains("</values>") ? "</values>" : ""));
                            Object nodeVals = rootObject.get("values");
                            Object val = null;
                            JSONArray rowsArray = new JSONArray();
                            // XML.toJSONObject gives a single object for one value element and an
                            // array for repeated ones. Both cases are flattened into rowsArray.
                            // Where there is no value child, the values object itself becomes the
                            // row.
                            if (nodeVals instanceof JSONObject) {
                                JSONObject values = rootObject.getJSONObject("values");
                                val = values.has("value") ? values.get("value") : values;
                                if (val instanceof JSONArray) {
                                    rowsArray.putAll(values.getJSONArray("value"));
                                } else {
                                    rowsArray.put(val);
                                }
                            } else {
                                // An empty or text-only values element gives a non-object, which
                                // is kept as a single row.
                                rowsArray.put(nodeVals);
                            }
                            for (int i = 0; i < rowsArray.length(); i++) {
                                Object item = rowsArray.isNull(i) ? null : rowsArray.get(i);
                                // Elements with attributes become rows over their JSON. Null
                                // becomes an empty row, which is then skipped, and plain text
                                // becomes a row whose content holds the text.
                                MultiValueRow multiValueRow = item instanceof JSONObject ? MultiValueRow.create(rowsArray.getJSONObject(i)) : item == null ? MultiValueRow.createEmpty() :
                                        MultiValueRow.createWithValue(item.toString());
                                if (!multiValueRow.isEmpty()) {
                                    String text = multiValueRow.getValue();
                                    // Comments and attachments are never split, so a comma inside
                                    // comment text or a file name stays within one row.
                                    if (StringUtils.isNotBlank(text) && extractVals && !isComment(multiValueRow) &&
                                            !isAttachment(multiValueRow)) {
                                        if (text.contains(",")) {
                                            // For example, "a,b,a, " becomes the rows a and b. The
                                            // LinkedHashSet keeps the first occurrence in order,
                                            // and blank pieces are dropped after trimming. Any
                                            // attributes of the original row are not copied to the
                                            // split rows.
                                            String[] vals = text.split(",");
                                            Set<String> removeddups = new LinkedHashSet<>(Arrays.asList(vals));
                                            for (String v : removeddups) {
                                                if (StringUtils.isNotBlank(v)) {
                                                    read.add(MultiValueRow.createWithValue(v.trim()));
                                                }
                                            }
                                        } else {
                                            read.add(multiValueRow);
                                        }
                                    } else if (!"<values/>".equals(multiValueRow.getValue())) {
                                        read.add(multiValueRow);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // This catch is only reached for input whose trimmed form starts with "<", so
                    // this branch does not run. A parse failure returns whatever rows were added
                    // before it.
                    if (!value.trim().startsWith("<")) {
                        processAsUsers(value, read);
                    }
                }
            }
            return read.toArray(new MultiValueRow[read.size()]);
        } else {
            return new MultiValueRow[]{};
        }
    }

    /**
     * Trims each piece, drops blank ones and keeps the first occurrence of each name in its
     * original order.
     */
    private static void processAsUsers(String value, List<MultiValueRow> read) {
        Set<String> unames = new LinkedHashSet<>();
        String[] usernames = value.split(",");
        for (String u : usernames) {
            if (StringUtils.isNotBlank(u.trim())) {
                unames.add(u.trim());
            }
        }
        for (String uname : unames) {
            read.add(MultiValueRow.createWithValue(uname));
        }
    }

    /**
     * Comment rows are those with a non-blank timestamp attribute.
     */
    public static boolean isComment(MultiValueRow multiValueRow) {
        return multiValueRow != null && multiValueRow.hasAttributeValue("timestamp");
    }

    /**
     * Any one of the contentType, name or id attributes being non-blank marks a row as an
     * attachment.
     */
    public static boolean isAttachment(MultiValueRow multiValueRow) {
        return multiValueRow != null && (multiValueRow.hasAttributeValue("contentType") || multiValueRow.hasAttributeValue("name") || multiValueRow.hasAttributeValue("id"));
    }

    /**
     * Each of the four size aliases triggers parsing and caching on first use.
     */
    public int getSize() {
        return getMultiValueRows().length;
    }

    public int getLength() {
        return getSize();
    }

    public int length() {
        return getSize();
    }

    public int size() {
        return getSize();
    }

    public List<IdLabelPair> getLabelsList() {
        MultiValueRow[] elements = getMultiValueRows();
        return getIdLabelPairs(elements, null);
    }

    /**
     * xssSafe is used only to decide whether a row is blank. The pair keeps the raw value. When
     * the label attribute is blank and a definition with values is given, the label is looked up
     * by id. Otherwise it stays as the empty string that attributeValue returns.
     */
    private static List<IdLabelPair> getIdLabelPairs(MultiValueRow[] multiValueRows, RegEntryDef def) {
        List<IdLabelPair> labels = new ArrayList<>();
        for (MultiValueRow val : multiValueRows) {
            String labelsValue = GeneralUtils.xssSafe(val.getValue());
            if (StringUtils.isNotBlank(labelsValue)) {
                String label = val.attributeValue("label");
                if (StringUtils.isBlank(label)) {
                    String labelById = (def != null && def.hasValues()) ? def.lookupLabelById(val.getValue()) : null;
                    if (StringUtils.isNotBlank(labelById)) {
                        label = labelById;
                    }
                }
                labels.add(new IdLabelPair(val.getValue(), label));
            }
        }
        return labels;
    }

    public static List<IdLabelPair> getLabelsList(String value, boolean extractVals) {
        MultiValueRow[] elements = getMultiValueRows(value, extractVals);
        return getIdLabelPairs(elements, null);
    }


    /**
     * Parses storageValue again instead of using the cached rows, so rows set through updateRows
     * do not show up here or in the overload below.
     */
    public Collection<IdLabelPair> getAsIdLabelPairs(RegEntryDef def) {
        MultiValueRow[] elements = readInAsElements(storageValue, extractVals);
        return getIdLabelPairs(elements, def);
    }

    public Collection<IdLabelPair> getAsIdLabelPairs() {
        return getLabelsList(storageValue, extractVals);
    }

    /**
     * The values of a map keyed by each comma-separated id. Each holds the row's label, or the id
     * itself when the row has no label.
     */
    public Collection<String> getLabels() {
        return multiValueToMap("label").values();
    }

    public Collection<String> getIds() {
        return multiValueToMap(null).values();
    }

    /**
     * Matching is exact and case-sensitive against the mapped labels, so an id with no label
     * attribute also matches as its own label.
     */
    public boolean hasLabel(String label) {
        Collection<String> labels = getLabels();
        for (String storedLabel : labels) {
            if (storedLabel != null && storedLabel.equals(label)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasId(String id) {
        Collection<String> ids = getIds();
        for (String storedId : ids) {
            if (storedId != null && storedId.equals(id)) {
                return true;
            }
        }
        return false;
    }

    private Map<String, String> multiValueToMap(String attributeName) {
        MultiValueRow[] elements = getMultiValueRows();
        return createdMultiValueMap(attributeName, elements);
    }

    public static Map<String, String> multiValueToMap(String value, String attributeName, boolean extractVals) {
        MultiValueRow[] elements = getMultiValueRows(value, extractVals);
        return createdMultiValueMap(attributeName, elements);
    }

    /**
     * Each row value is split on commas, and every piece is mapped to the row's attribute, or to
     * itself. For example, the row "a,b" with label X gives {a=X, b=X}. A repeated piece takes the
     * later row's value but keeps its first position in the LinkedHashMap.
     */
    public static Map<String, String> createdMultiValueMap(String attributeName, MultiValueRow[] elements) {
        Map<String, String> map = new LinkedHashMap<>();
        if (elements != null) {
            for (MultiValueRow multiValueRow : elements) {
                String value = multiValueRow.getValue();
                if (StringUtils.isNotBlank(value)) {
                    String[] vals = GeneralUtils.splitWithTrim(value, ",");
                    for (String val : vals) {
                        if (StringUtils.isNotBlank(attributeName)) {
                            String attributeValue = multiValueRow.attributeValue(attributeName);
                            map.put(val, StringUtils.isNotBlank(attributeValue) ? attributeValue : val);
                        } else {
                            map.put(val, val);
                        }
                    }
                }
            }
        }
        return map;
    }

    @Override
    public String toString() {
        return storageValue;
    }

    /**
     * Treats a blank value, an empty JSON array ([]), an empty XML values tag and an encoded
     * empty values tag as empty, as well as any value that yields no rows.
     */
    public boolean isEmpty() {
        if (StringUtils.isBlank(storageValue)) {
            return true;
        } else {
            String trimmed = storageValue.trim();
            return "[]".equals(trimmed) || "<values/>".equals(trimmed) || "<values><value>&lt;values/&gt;</value></values>".equals(trimmed) ||
                    this.size() == 0;
        }
    }

    /**
     * Labels are joined with no separator.
     */
    public String getLabelsAsString() {
        Collection<String> labels = getLabels();
        StringBuilder sb = new StringBuilder();
        for (String label : labels) {
            sb.append(label);
        }
        return sb.toString();
    }

    /**
     * The attachment check runs before the comment check, so a row with both an id and a timestamp
     * is written as an attachment. A plain row with a blank value still adds an empty JSON object
     * to the array.
     */
    public JSONArray toJSON() {
        JSONArray values = new JSONArray();
        MultiValueRow[] rows = getMultiValueRows();
        if (rows != null) {
            for (MultiValueRow multiValueRow : rows) {
                JSONObject jsonObject = new JSONObject();
                if (isAttachment(multiValueRow)) {
                    addJSONField(jsonObject, multiValueRow, "id");
                    addJSONField(jsonObject, multiValueRow, "contentType");
                    addJSONField(jsonObject, multiValueRow, "version");
                    addJSONField(jsonObject, multiValueRow, "name");
                    jsonObject.put("fileName", multiValueRow.getValue());
                } else if (isComment(multiValueRow)) {
                    addJSONField(jsonObject, multiValueRow, "timestamp");
                    addJSONField(jsonObject, multiValueRow, "user");
                    jsonObject.put("content", multiValueRow.getValue());
                } else {
                    String idValue = GeneralUtils.xssSafe(multiValueRow.getValue());
                    if (StringUtils.isNotBlank(idValue)) {
                        jsonObject.put("id", idValue);
                        jsonObject.put("label", multiValueRow.attributeValue("label"));
                    }
                }
                values.put(jsonObject);
            }
        }
        return values;
    }

    private void addJSONField(JSONObject jsonObject, MultiValueRow multiValueRow, String attributeName) {
        if (multiValueRow.hasAttributeValue(attributeName)) {
            jsonObject.put(attributeName, multiValueRow.attributeValue(attributeName));
        }
    }

    /**
     * Writes one line per pair as the id, a space and the label, which is empty when the row has
     * no label.
     */
    public String dumpToString() {
        Collection<IdLabelPair> asIdLabelPairs = getAsIdLabelPairs();
        if (asIdLabelPairs.isEmpty()) {
            return "";
        } else {
            StringBuilder values = new StringBuilder();
            for (IdLabelPair pair : asIdLabelPairs) {
                values.append(pair.getId()).append(" ").append(pair.getLabel()).append("\n");
            }
            return values.toString();
        }
    }

    @Override
    public Iterator<MultiValueRow> iterator() {
        return Arrays.asList(getMultiValueRows()).iterator();
    }

    /**
     * The string comparison is exact and untrimmed, so surrounding whitespace makes a stored false
     * value count as non-empty unless isEmpty also holds.
     */
    public boolean isEmptyCheckboxGroup() {
        return "<values><value>false</value></values>".equals(this.toString()) || this.isEmpty();
    }

    /**
     * Ids come from the comma-split map, so duplicates across rows appear once, in order of first
     * appearance.
     */
    @Override
    public String[] getValues() {
        return this.getIds().toArray(new String[0]);
    }

    @Override
    public boolean hasValue(String value) {
        return new LinkedHashSet<>(this.getIds()).contains(value);
    }

    /**
     * Replaces the cached rows used by the instance methods, while toString still returns the
     * original storageValue.
     */
    public void updateRows(MultiValueRow[] rows) {
        this.valueRows = rows;
    }
}
