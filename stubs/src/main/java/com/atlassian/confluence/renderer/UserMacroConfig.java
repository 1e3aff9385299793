// Stand-in for the Confluence host API: a user macro from the host's user macro library.
package com.atlassian.confluence.renderer;

import com.atlassian.confluence.macro.browser.beans.MacroParameter;
import java.util.List;

public class UserMacroConfig {
    private final String name;
    private final String template;
    private final List<MacroParameter> parameters;

    public UserMacroConfig(String name, String template, List<MacroParameter> parameters) {
        this.name = name;
        this.template = template;
        this.parameters = parameters;
    }

    public String getName() {
        return name;
    }

    public String getTemplate() {
        return template;
    }

    public List<MacroParameter> getParameters() {
        return parameters;
    }
}
