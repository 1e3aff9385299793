/*
 * XStream converter for map types. marshal walks the entries in the map's iteration order and
 * writes one node each. unmarshal reads child nodes back into a map of strings, taking the key
 * from the "key" attribute when present and from the element name otherwise.
 */
package com.calnetor.confluence.plugins.confiforms.service;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Writes a map as one child element per entry, named by the key, with the value as text:
 * {@code <fields><name>John</name></fields>}. Keys that are no valid element name are written as
 * {@code <field key="a[0]">...</field>}; a null value carries null="true". Reading keeps the order.
 */
public class MapEntryConverter implements Converter {

    @Override
    public boolean canConvert(Class type) {
        // Only AbstractMap subclasses such as HashMap or LinkedHashMap match. A null type never
        // matches.
        return type != null && AbstractMap.class.isAssignableFrom(type);
    }

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        for (Object o : ((Map) source).entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            // String.valueOf turns a null key into the text "null".
            String key = String.valueOf(entry.getKey());
            // A key becomes the element name only if it starts with a letter or underscore,
            // continues with letters, digits, underscores or hyphens, and does not begin with
            // "xml" in any case. Keys like "xmlId" or "a.b" therefore go into a field element with
            // a key attribute.
            boolean plainName = key.matches("[A-Za-z_][A-Za-z0-9_\\-]*") && !key.toLowerCase().startsWith("xml");
            writer.startNode(plainName ? key : "field");
            if (!plainName) {
                writer.addAttribute("key", key);
            }
            if (entry.getValue() == null) {
                writer.addAttribute("null", "true");
            } else {
                // Values are written with toString, so on reading every value comes back as a
                // String whatever its original type.
                writer.setValue(entry.getValue().toString());
            }
            writer.endNode();
        }
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        Map<String, String> map = createMap(context.getRequiredType());
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String key = reader.getAttribute("key");
            boolean isNull = "true".equals(reader.getAttribute("null"));
            // The key attribute, when present, restores keys that could not be element names. The
            // null attribute restores values that marshal marked as null instead of reading them
            // as "".
            map.put(key != null ? key : reader.getNodeName(), isNull ? null : reader.getValue());
            reader.moveUp();
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> createMap(Class type) {
        try {
            // The required type's no-argument constructor keeps the map class on reading. A type
            // without a usable one falls back to LinkedHashMap.
            return (Map<String, String>) type.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            return new LinkedHashMap<String, String>();
        }
    }
}
