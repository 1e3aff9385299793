/*
 * Parses a parameter string of the form name=value&name=value into an ordered map, where values
 * may themselves contain '&' or '='. Step 1 finds names: each '=' outside angle brackets ends a
 * name that starts after the last '&' before it. Step 2 cuts each value from after "name=" to the
 * '&' just before the next name. Example: "a=1&b=x&y&a=2" gives a="1,2" and b="x&y".
 */
package com.calnetor.confluence.plugins.confiforms.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class Parameters {

    /**
     * Insertion order follows the first time each name appears.
     */
    private Map<String, String> parameters = new LinkedHashMap<>();

    public static Parameters parse(String parameters) {

        if(StringUtils.isBlank(parameters)) return new Parameters();

        Parameters params = new Parameters();

        // Step 1 - get the list of parameter names

        List<String> names = new ArrayList<>();
        boolean openedTag = false;

        for (int i=0; i < parameters.length(); i++) {
            char c = parameters.charAt(i);
            if(c == '<') {
                // While inside <...>, an '=' such as in <p class=x> does not start a parameter.
                openedTag = true;
            }
            if(c == '>') {
                openedTag = false;
            }
            if(c == '=' && !openedTag) {
                int ampPos = parameters.lastIndexOf('&', i);
                String name = parameters.substring(ampPos+1, i);
                // Example: "a=b=c" finds "a" at the first '='. At the second '=' the candidate is
                // "a=b", which is skipped, so a="b=c".
                if(!name.contains("=") && StringUtils.isNotBlank(name) && !isOnlyEquals(name)) {
                    names.add(name);
                }
            }
        }

        // Step 2 - get parameters

        int startPos = 0;
        for (int i=0; i < names.size(); i++) {
            String name = names.get(i);
            String nameWithEq = name + "=";
            int startPar = parameters.indexOf(nameWithEq, startPos);
            int endPar;
            if(i < names.size() - 1) {
                // The minus one drops the '&' that separates this value from the next name.
                endPar = parameters.indexOf(names.get(i+1) + "=", startPar + nameWithEq.length()) - 1;
            } else {
                endPar = parameters.length();
            }
            if(endPar != -1) {
                // Thrown when the end falls before the value's start. For example, if the next
                // "name=" is not found after this one, indexOf gives -1 and endPar becomes -2.
                if(endPar < startPar + nameWithEq.length()) throw new IllegalArgumentException("Error parsing parameters: " + parameters + ". Could not get the value for parameter: '" + name +"'");
                String par = parameters.substring(startPar + nameWithEq.length(), endPar);
                String trimmedName = name.trim();
                if(params.parameters.containsKey(trimmedName)) {
                    // A repeated name joins its values with commas in the order they appear.
                    // Values are stored under the trimmed name.
                    params.parameters.put(trimmedName, params.parameters.get(trimmedName) + "," + par);
                } else {
                    params.parameters.put(trimmedName, par);
                }
                // The next name is searched from the separator on, so earlier text that looks the
                // same is not matched again.
                startPos = endPar;
            }
        }

        return params;
    }

    private static boolean isOnlyEquals(String name) {
        for (int i=0; i < name.length(); i++) {
            char c = name.charAt(i);
            if(c != '=') {
                return false;
            }
        }
        return true;
    }

    public boolean isEmpty() {
        return parameters.isEmpty();
    }

    public String getParameter(String name) {
        return name == null ? null : parameters.get(name);
    }

    public int size() {
        return parameters.size();
    }

    public boolean hasParameter(String name) {
        return StringUtils.isNotBlank(name) && parameters.containsKey(name);
    }

    /**
     * True for a missing name as well as for a blank value.
     */
    public boolean isEmpty(String name) {
        return StringUtils.isBlank(parameters.get(name));
    }

    public Map<String, String> getParameters() {
        // Returns the backing map itself, so changes made to it change this object.
        return parameters;
    }

}
