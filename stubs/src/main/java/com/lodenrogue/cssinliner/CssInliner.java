// Stand-in for the outside library CssInliner: moves the rules of an HTML string's <style> elements into the
// style attributes of the elements they select (on jsoup; @-rules and selectors jsoup cannot read are dropped).
package com.lodenrogue.cssinliner;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Selector;

public class CssInliner {
    public static String applyCSS(String html) {
        Document doc = Jsoup.parse(html);
        doc.outputSettings().prettyPrint(false);
        Map<Element, Map<String, String>> styles = new IdentityHashMap<>();
        for (Element style : doc.select("style")) {
            String css = style.data().replaceAll("(?s)/\\*.*?\\*/", "");
            int i = 0;
            while (i < css.length()) {
                int open = css.indexOf('{', i);
                if (open < 0) {
                    break;
                }
                String selector = css.substring(i, open).trim();
                int close = open + 1;
                for (int depth = 1; close < css.length() && depth > 0; close++) {
                    depth += css.charAt(close) == '{' ? 1 : css.charAt(close) == '}' ? -1 : 0;
                }
                String declarations = css.substring(open + 1, Math.max(open + 1, close - 1));
                i = close;
                if (selector.startsWith("@") || declarations.contains("{")) {
                    continue;
                }
                for (String single : selector.split(",")) {
                    try {
                        for (Element element : doc.select(single.trim())) {
                            parse(declarations, styles.computeIfAbsent(element, e -> new LinkedHashMap<>()));
                        }
                    } catch (Selector.SelectorParseException e) {
                        // a selector jsoup cannot match (e.g. :hover) stays out
                    }
                }
            }
            style.remove();
        }
        for (Map.Entry<Element, Map<String, String>> entry : styles.entrySet()) {
            Map<String, String> properties = entry.getValue();
            parse(entry.getKey().attr("style"), properties); // the element's own style wins
            StringBuilder inline = new StringBuilder();
            properties.forEach((name, value) -> inline.append(inline.length() > 0 ? " " : "").append(name).append(": ").append(value).append(';'));
            entry.getKey().attr("style", inline.toString());
        }
        return html.toLowerCase().contains("<html") ? doc.outerHtml() : doc.body().html();
    }

    private static void parse(String declarations, Map<String, String> properties) {
        for (String declaration : declarations.split(";")) {
            int colon = declaration.indexOf(':');
            if (colon > 0) {
                String name = declaration.substring(0, colon).trim().toLowerCase();
                properties.remove(name);
                properties.put(name, declaration.substring(colon + 1).trim());
            }
        }
    }
}
