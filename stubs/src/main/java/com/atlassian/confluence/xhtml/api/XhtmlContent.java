// Stand-in for the Confluence host API: reads, rewrites and renders the macros of storage-format XHTML (jsoup).
package com.atlassian.confluence.xhtml.api;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.Streamables;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.content.render.xhtml.definition.PlainTextMacroBody;
import com.atlassian.confluence.content.render.xhtml.definition.RichTextMacroBody;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.Format;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.RequiresFormat;
import com.atlassian.confluence.content.render.xhtml.storage.macro.MacroId;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.macro.StreamableMacro;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import org.apache.commons.lang.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.CDataNode;
import org.jsoup.nodes.Comment;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.nodes.TextNode;
import org.jsoup.parser.Parser;

public class XhtmlContent {
    private static final String MACRO = "ac:structured-macro";
    private static final String MARK = "macro-" + UUID.randomUUID() + "-";
    private static final Set<String> VOID = new HashSet<>(Arrays.asList("br", "hr", "img", "input", "col", "area", "base", "link", "meta", "wbr", "source", "param", "embed", "track"));
    private final Map<String, Macro> macros = new ConcurrentHashMap<>();

    /** The macros the host renders, by macro name (filled by the host from the plug-in descriptors). */
    public Map<String, Macro> getMacros() {
        return macros;
    }

    /** Hands each outermost macro, in document order, to the handler; nested macros stay in their parent's body. */
    public void handleMacroDefinitions(String storage, ConversionContext context, MacroDefinitionHandler handler) throws XhtmlException {
        for (Element element : outermostMacros(parse(storage))) {
            handler.handle(toDefinition(element));
        }
    }

    public String replaceMacroDefinitionsWithString(String storage, ConversionContext context, MacroDefinitionReplacer replacer) throws XhtmlException {
        Document document = parse(storage);
        return write(document, replaceMacros(document, replacer));
    }

    public String updateMacroDefinitions(String storage, ConversionContext context, MacroDefinitionUpdater updater) throws XhtmlException {
        Document document = parse(storage);
        return write(document, replaceMacros(document, definition -> convertMacroDefinitionToStorage(updater.update(definition), context)));
    }

    public String convertMacroDefinitionToStorage(MacroDefinition definition, ConversionContext context) throws XhtmlException {
        StringBuilder sb = new StringBuilder("<ac:structured-macro ac:name=\"").append(escape(definition.getName())).append("\" ac:schema-version=\"1\"");
        if (definition.getMacroIdentifier().isPresent()) {
            sb.append(" ac:macro-id=\"").append(escape(definition.getMacroIdentifier().get().getId())).append('"');
        }
        sb.append('>');
        for (Map.Entry<String, String> parameter : definition.getParameters().entrySet()) {
            if (parameter.getValue() != null) {
                sb.append("<ac:parameter ac:name=\"").append(escape(parameter.getKey())).append("\">").append(escape(parameter.getValue())).append("</ac:parameter>");
            }
        }
        if (definition.getBody() instanceof PlainTextMacroBody) {
            sb.append("<ac:plain-text-body><![CDATA[").append(definition.getBodyText().replace("]]>", "]]]]><![CDATA[>")).append("]]></ac:plain-text-body>");
        } else if (definition.hasBody()) {
            sb.append("<ac:rich-text-body>").append(definition.getBodyText()).append("</ac:rich-text-body>");
        }
        return sb.append("</ac:structured-macro>").toString();
    }

    /** Renders each macro through its registered macro object and keeps the rest as HTML. */
    public String convertStorageToView(String storage, ConversionContext context) throws XhtmlException {
        Document document = parse(storage);
        List<String> replacements = replaceMacros(document, definition -> render(definition, context));
        // Other ac: and ri: elements are unwrapped to their children here. A link keeps only its
        // text body, and an image or a body-less page link leaves nothing, whereas Confluence
        // renders them as anchors and images.
        for (Element element : new ArrayList<>(document.getAllElements())) {
            if (element.parent() != null && (element.tagName().startsWith("ac:") || element.tagName().startsWith("ri:"))) {
                if (element.tagName().equals("ac:parameter") || element.tagName().equals("ac:placeholder")) {
                    element.remove();
                } else {
                    element.unwrap();
                }
            }
        }
        for (Element element : document.getAllElements()) {
            for (CDataNode cdata : element.textNodes().stream().filter(CDataNode.class::isInstance).map(CDataNode.class::cast).collect(Collectors.toList())) {
                cdata.replaceWith(new TextNode(cdata.text()));
            }
            if (element.parent() != null && element.childNodeSize() == 0 && !VOID.contains(element.tagName())) {
                element.appendChild(new TextNode(""));
            }
        }
        document.outputSettings().syntax(Document.OutputSettings.Syntax.html);
        return write(document, replacements);
    }

    private String render(MacroDefinition definition, ConversionContext context) throws XhtmlException {
        Macro macro = macros.get(definition.getName());
        if (macro == null && definition.getName().matches("info|note|tip|warning")) { // the host's own message panels
            return "<div class=\"confluence-information-macro confluence-information-macro-" + definition.getName() + "\">"
                    + convertStorageToView(definition.getBodyText(), context) + "</div>";
        }
        if (macro == null) {
            return "<div class=\"error\">Unknown macro: {" + escape(definition.getName()) + "}</div>";
        }
        String body = definition.getBodyText();
        if (definition.getBodyType() == Macro.BodyType.RICH_TEXT && !wantsStorage(macro)) {
            body = convertStorageToView(body, context);
        }
        Object previous = context.getProperty("macroDefinition");
        context.setProperty("macroDefinition", definition);
        try {
            Map<String, String> parameters = new LinkedHashMap<>(definition.getParameters());
            return macro instanceof StreamableMacro
                    ? Streamables.writeToString(((StreamableMacro) macro).executeToStream(parameters, Streamables.from(body), context))
                    : macro.execute(parameters, body, context);
        } catch (MacroExecutionException e) {
            return "<div class=\"error\">Error rendering macro '" + escape(definition.getName()) + "' : " + escape(e.getMessage()) + "</div>";
        } finally {
            if (previous == null) {
                context.removeProperty("macroDefinition");
            } else {
                context.setProperty("macroDefinition", previous);
            }
        }
    }

    private static boolean wantsStorage(Macro macro) {
        for (Method method : macro.getClass().getMethods()) {
            RequiresFormat format = method.getAnnotation(RequiresFormat.class);
            if ((method.getName().equals("execute") || method.getName().equals("executeToStream")) && format != null
                    && Arrays.asList(format.value()).contains(Format.Storage)) {
                return true;
            }
        }
        return false;
    }

    /** Puts a mark in place of each outermost macro; the list holds, per mark, the text the replacer gave for that macro. */
    private static List<String> replaceMacros(Document document, MacroDefinitionReplacer replacer) throws XhtmlException {
        List<String> replacements = new ArrayList<>();
        for (Element element : outermostMacros(document)) {
            replacements.add(replacer.replace(toDefinition(element)));
            element.replaceWith(new Comment(MARK + (replacements.size() - 1)));
        }
        return replacements;
    }

    private static String write(Document document, List<String> replacements) {
        String html = document.html();
        for (int i = 0; i < replacements.size(); i++) {
            html = html.replace("<!--" + MARK + i + "-->", StringUtils.defaultString(replacements.get(i)));
        }
        return html;
    }

    private static Document parse(String storage) {
        Document document = Jsoup.parse(StringUtils.defaultString(storage), "", Parser.xmlParser());
        document.outputSettings().prettyPrint(false).escapeMode(Entities.EscapeMode.base);
        return document;
    }

    private static List<Element> outermostMacros(Document document) {
        List<Element> result = new ArrayList<>();
        for (Element element : document.getElementsByTag(MACRO)) {
            Element parent = element.parent();
            while (parent != null && !parent.tagName().equals(MACRO)) {
                parent = parent.parent();
            }
            if (parent == null) {
                result.add(element);
            }
        }
        return result;
    }

    private static MacroDefinition toDefinition(Element element) {
        MacroDefinition definition = MacroDefinition.builder().withName(element.attr("ac:name")).build();
        if (element.hasAttr("ac:macro-id")) {
            definition.setMacroIdentifier(new MacroId(element.attr("ac:macro-id")));
        }
        for (Element child : element.children()) {
            if (child.tagName().equals("ac:parameter")) {
                definition.setParameter(child.attr("ac:name"), parameterValue(child));
            } else if (child.tagName().equals("ac:rich-text-body")) {
                definition.setBody(RichTextMacroBody.withStorage(Streamables.from(child.html())));
            } else if (child.tagName().equals("ac:plain-text-body")) {
                definition.setBody(new PlainTextMacroBody(child.wholeText()));
            }
        }
        return definition;
    }

    /** Text of a parameter; a resource reference (page, space, user) gives its key or "SPACE:Title". */
    private static String parameterValue(Element parameter) {
        Element reference = parameter.children().first();
        if (reference == null) {
            return parameter.wholeText();
        }
        switch (reference.tagName()) {
            case "ri:page":
                return (reference.hasAttr("ri:space-key") ? reference.attr("ri:space-key") + ":" : "") + reference.attr("ri:content-title");
            case "ri:space":
                return reference.attr("ri:space-key");
            case "ri:user":
                return reference.hasAttr("ri:userkey") ? reference.attr("ri:userkey") : reference.attr("ri:username");
            default:
                return parameter.text();
        }
    }

    private static String escape(String text) {
        return StringUtils.defaultString(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
