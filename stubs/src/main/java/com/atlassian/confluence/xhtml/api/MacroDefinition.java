// Stand-in for the Confluence host API: one macro of a storage-format body (name, live parameter map, body, id).
package com.atlassian.confluence.xhtml.api;

import com.atlassian.confluence.content.render.xhtml.Streamable;
import com.atlassian.confluence.content.render.xhtml.Streamables;
import com.atlassian.confluence.content.render.xhtml.definition.MacroBody;
import com.atlassian.confluence.content.render.xhtml.definition.PlainTextMacroBody;
import com.atlassian.confluence.content.render.xhtml.definition.RichTextMacroBody;
import com.atlassian.confluence.content.render.xhtml.storage.macro.MacroId;
import com.atlassian.confluence.macro.Macro;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public class MacroDefinition {
    private String name;
    private Map<String, String> parameters = new LinkedHashMap<>();
    private MacroBody body;
    private MacroId macroId;

    public static Builder builder() {
        return new Builder();
    }

    public String getName() {
        return name;
    }

    /** The live parameter map: changes to it are written back with the definition. */
    public Map<String, String> getParameters() {
        return parameters;
    }

    public String getParameter(String name) {
        return parameters.get(name);
    }

    public void setParameter(String name, String value) {
        parameters.put(name, value);
    }

    /**
     * The value is kept only as its toString text here, whereas Confluence's MacroDefinition also
     * keeps typed parameters in a map of their own.
     */
    public void setTypedParameter(String name, Object value) {
        parameters.put(name, value == null ? null : value.toString());
    }

    public void setParameters(Map<String, String> parameters) {
        this.parameters = parameters == null ? new LinkedHashMap<>() : new LinkedHashMap<>(parameters);
    }

    public MacroBody getBody() {
        return body;
    }

    public void setBody(MacroBody body) {
        this.body = body;
    }

    public boolean hasBody() {
        return body != null;
    }

    public String getBodyText() {
        return body == null ? "" : body.getBodyText();
    }

    public Macro.BodyType getBodyType() {
        return body instanceof RichTextMacroBody ? Macro.BodyType.RICH_TEXT : body instanceof PlainTextMacroBody ? Macro.BodyType.PLAIN_TEXT : Macro.BodyType.NONE;
    }

    public Streamable getStorageBodyStream() {
        return body == null ? Streamables.empty() : body.getBodyStream();
    }

    public Optional<MacroId> getMacroIdentifier() {
        return Optional.ofNullable(macroId);
    }

    public void setMacroIdentifier(MacroId macroId) {
        this.macroId = macroId;
    }

    @Override
    public String toString() {
        return "MacroDefinition{name=" + name + ", parameters=" + parameters + ", id=" + (macroId == null ? null : macroId.getId())
                + ", bodyType=" + getBodyType() + ", body=" + getBodyText() + "}";
    }

    public static class Builder {
        private final MacroDefinition definition = new MacroDefinition();

        public Builder withName(String name) {
            definition.name = name;
            return this;
        }

        public Builder withParameters(Map<String, String> parameters) {
            definition.setParameters(parameters);
            return this;
        }

        public Builder withMacroBody(MacroBody body) {
            definition.body = body;
            return this;
        }

        public MacroDefinition build() {
            return definition;
        }
    }
}
