/*
 * Defines a long-text field that is edited in a plain textarea and displayed as HTML rendered from
 * either Markdown or wiki markup, as chosen through setType. Markdown goes through commonmark with
 * the tables, autolink and strikethrough extensions. Wiki markup goes through the injected
 * WikiStyleRenderer and needs a current page entity; without one it is also rendered as Markdown.
 * Rendered output passes through MacroUtils.fixHtmlHeaders, and the Markdown path also turns <br>
 * into <br/>. The static renderAsText and renderAsHtml helpers work without an instance.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.atlassian.renderer.WikiStyleRenderer;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.commonmark.Extension;
import org.commonmark.ext.autolink.AutolinkExtension;
import org.commonmark.ext.gfm.strikethrough.StrikethroughExtension;
import org.commonmark.ext.gfm.tables.TablesExtension;
import org.commonmark.node.Node;
import org.commonmark.parser.Parser;
import org.commonmark.renderer.Renderer;
import org.commonmark.renderer.html.HtmlRenderer;
import org.commonmark.renderer.text.TextContentRenderer;

public class WikiMarkupMarkdownRegEntryDef extends RegEntryDef
{
    private WikiStyleRenderer wikiStyleRenderer;
    private ConfiFormsPage confiFormsPage;
    /**
     * Selects the renderer. Only the exact string markdown picks commonmark directly; any other
     * value, including null, tries wiki markup first. getType reports markdown whatever this
     * holds.
     */
    private String type;

    public WikiMarkupMarkdownRegEntryDef(String name,
                                         String title,
                                         String description,
                                         String placeholder,
                                         boolean required,
                                         String css,
                                         String validation,
                                         String validationMessage,
                                         boolean strictValidation,
                                         Restrictions restrictions)
    {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    protected String asHtml(String value)
    {
        // Whitespace-only content is written as an empty textarea. Other text is escaped so markup
        // stays literal inside the element.
        return "<textarea data-type=\"markdown-editor\" " + getCssAsStyle(css) + " id=\"i_" + name + "\" name=\"" + name + "\" rows=\"10\" class=\"textarea large-field " + getCSSClasses(css) + "\">" +
               (value == null || value.trim().length() == 0 ? "" : GeneralUtils.escapeXml(value, false)) +
               "</textarea>";
    }

    @Override
    public Object getOriginalFieldValue(String value)
    {
        // Stored values are normalised from <br> to <br/> before the base conversion, matching the
        // form renderMarkup produces.
        return super.getOriginalFieldValue(StringUtils.isBlank(value) ? value : StringUtils.replace(value, "<br>", "<br/>"));
    }

    public void setType(String type)
    {
        this.type = type;
    }

    @Override
    public String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip)
    {
        return value == null || value.trim().length() == 0 ? "" :
                "<span " + getCssAsStyleAndClasses(css) + getTooltip(withDescriptionAsTooltip) + " id=\"i_sel_" + name + "\">" + renderMarkup(value) + "</span>";
    }

    private String renderMarkup(String value)
    {
        if ("markdown".equals(type))
        {
            value = MacroUtils.fixHtmlHeaders(renderAsHtml(value));
        }
        else
        {
            // wiki markup needs a page context; without one, fall back to the markdown renderer
            if (wikiStyleRenderer != null && confiFormsPage != null && confiFormsPage.getCurrentEntityObject() != null)
            {
                // This branch returns directly, so the <br> replacement at the end applies only to
                // Markdown output.
                return MacroUtils.fixHtmlHeaders(wikiStyleRenderer.convertWikiToXHtml(confiFormsPage.getCurrentEntityObject().toPageContext(), value));
            }
            value = MacroUtils.fixHtmlHeaders(renderAsHtml(value));
        }
        return StringUtils.replace(value, "<br>", "<br/>");
    }

    /**
     * A new extension list is built on each call, and the same list is given to both the parser
     * and the renderer, so tables and strikethrough are both parsed and rendered.
     */
    private static List<Extension> getExtensions()
    {
        return Arrays.asList(TablesExtension.create(), AutolinkExtension.create(), StrikethroughExtension.create());
    }

    @Override
    public String getType()
    {
        return "markdown";
    }

    @Override
    public int getHeight()
    {
        return 290;
    }

    @Override
    public boolean isHtml()
    {
        return true;
    }

    public void setWikiStyleRenderer(WikiStyleRenderer wikiStyleRenderer)
    {
        this.wikiStyleRenderer = wikiStyleRenderer;
    }

    public void setConfiFormsPage(ConfiFormsPage confiFormsPage)
    {
        this.confiFormsPage = confiFormsPage;
    }

    public static String renderAsText(String value)
    {
        return renderAs(value, true);
    }

    private static String renderAs(String value, boolean asText)
    {
        List<Extension> extensions = getExtensions();
        Node document = getDocument(value, extensions);
        // The HTML renderer escapes raw HTML found in the input and sanitizes link URLs. The text
        // renderer returns the text content with the markup removed.
        Renderer renderer = (asText ?
                TextContentRenderer.builder().extensions(extensions).build() :
                HtmlRenderer.builder().extensions(extensions).escapeHtml(true).sanitizeUrls(true).build());
        return renderer.render(document);
    }

    public static String renderAsHtml(String value)
    {
        return renderAs(value, false);
    }

    private static Node getDocument(String value, List<Extension> extensions)
    {
        Parser parser = Parser.builder().extensions(extensions).build();
        return parser.parse(value);
    }
}
