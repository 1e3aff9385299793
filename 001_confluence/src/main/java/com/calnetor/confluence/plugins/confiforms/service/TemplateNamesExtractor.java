package com.calnetor.confluence.plugins.confiforms.service;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class TemplateNamesExtractor {

    private final static String templatePrefix = "template.";
    private final static String rawtemplatePrefix = "rawtemplate.";

    private final String prefix;

    public static TemplateNamesExtractor createTemplateExtractor() {
        return new TemplateNamesExtractor(templatePrefix);
    }

    public static TemplateNamesExtractor createRawTemplateExtractor() {
        return new TemplateNamesExtractor(rawtemplatePrefix);
    }

    private TemplateNamesExtractor(String prefix) {
        this.prefix = prefix;
    }


    /**
     * Returns the names in the order they appear, duplicates included. For "[template.a] x
     * [template.b]" the result is [a, b]. An opening tag without a closing ']' ends the scan.
     */
    public List<String> extractTemplateNames(String content) {
        // locates all [template.* | rawtemplate.*] definitions in @content
        List<String> names = new ArrayList<>();
        int pos = 0;
        int endPos = 0;
        while ((pos = content.indexOf("[" + prefix, pos)) > -1) {
            endPos = content.indexOf("]", pos);
            if (endPos == -1) {
                break;
            }
            int shift = ("[" + prefix).length();
            String templateName = content.substring(pos + shift, endPos);
            // special case: if there are trailing blocks enclosed in square brackets:
            // assume they represent (nested) entry.* macro values and capture those, too
            if (templateName.contains("[entry.")) {
                int nextClosingPos;
                if ((nextClosingPos = content.indexOf("]", endPos + 1)) > -1) {
                    // capture trailing stuff up to the next ']';
                    // move endPos to the position of that trailing ']'
                    templateName += content.substring(endPos, nextClosingPos);
                    endPos = nextClosingPos;
                }
            }

            names.add(templateName);
            // Scanning resumes after the closing bracket, so matches never overlap.
            pos = endPos + 1;
        }
        return names;
    }

    public String applyContent(String body, String templateName, String content) {
        // Replaces every occurrence of the exact tag "[prefix + name]".
        return StringUtils.replace(body, "[" + prefix + templateName + "]", content);
    }
}
