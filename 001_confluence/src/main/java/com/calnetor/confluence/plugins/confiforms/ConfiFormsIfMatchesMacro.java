/*
 * Renders its rich-text body only when a condition holds for the current form entry, which is
 * taken from the page context parameters "entry" and "entryDefs". executeToStream resolves the
 * entry and tests the condition, either as a filter over a one-entry list or as a Velocity #if
 * expression. It can invert the outcome, then wraps the converted body in a div carrying an id
 * and, if asked, in a collapsed expand block. When the condition fails, the wrappers are still
 * emitted with empty content, so an element id stays present on the page. Any exception becomes a
 * rendered error instead of propagating.
 */
package com.calnetor.confluence.plugins.confiforms;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.Streamable;
import com.atlassian.confluence.content.render.xhtml.Streamables;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.Format;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.RequiresFormat;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.macro.StreamableMacro;
import com.atlassian.confluence.macro.StreamableMacroAdapter;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.StorageManager;
import com.calnetor.confluence.plugins.confiforms.service.ValueFinder;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class ConfiFormsIfMatchesMacro extends AbstractConfiFormMacro implements StreamableMacro {
    public static final String MACRO_NAME = "confiform-ifmatches";

    @Override
    @RequiresFormat(Format.Storage)
    public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext) throws MacroExecutionException {
        // The adapter routes the string entry point through executeToStream, so both entry points
        // share one code path.
        return StreamableMacroAdapter.executeFromStream(this, parameters, body, conversionContext);
    }

    @RequiresFormat(Format.Storage)
    public Streamable executeToStream(Map<String, String> params, Streamable macroBody, ConversionContext conversionContext) throws MacroExecutionException {
        String body = Streamables.writeToString(macroBody);
        ConfiFormsPage confiFormsPage = getConfiFormsPage(params, conversionContext);
        UserServiceContext userServiceContext = createUserServiceContext(confiFormsPage);
        try {
            Map<Object, Object> pageParams = conversionContext.getPageContext().getParams();

            // The entry may arrive as a RegEntry or as raw JSON; JSON is converted first so the
            // cast below sees a RegEntry, or null when absent.
            Object entryObject = pageParams.get("entry");
            if (entryObject instanceof JSONObject) {
                entryObject = RegEntry.createFromJson((JSONObject) entryObject, null);
            }
            RegEntry entry = (RegEntry) entryObject;

            List<RegEntryDef> defs = (List<RegEntryDef>) pageParams.get("entryDefs");
            String type = params.get("type");
            String elementId = params.get("elementId");

            // An element id can embed entry references, which are resolved only when an entry
            // exists; otherwise the id is used literally.
            if (entry != null && StringUtils.isNotBlank(elementId) && ValueFinder.hasEntryRef(elementId)) {
                elementId = ValueFinder.applyContextDataVars(elementId, entry, AuthenticatedUserThreadLocal.get(), defs, false, true, userServiceContext);
            }

            String condition = params.get("condition");
            boolean reverse = Boolean.parseBoolean(params.get("reverse"));
            boolean renderInExpand = Boolean.parseBoolean(params.get("renderInExpand"));
            String titleForExpand = params.get("titleForExpand");
            boolean inline = ! "BLOCK".equalsIgnoreCase(GeneralUtils.unnullify(params.get("atlassian-macro-output-type")));

            // Defaults to true, so a blank condition, or a missing entry or field definitions,
            // shows the body unconditionally, or hides it when reverse is set.
            boolean satisfies = true;
            if (StringUtils.isNotBlank(condition) && entry != null && defs != null) {
                boolean asFilter = "asFilter".equals(type);
                ContentEntityObject currentPage = getCurrentPage(conversionContext);

                if (asFilter) {
                    condition = ValueFinder.applyContextDataVars(condition, entry, AuthenticatedUserThreadLocal.get(), defs, false, true, userServiceContext);
                    // Filter mode: the entry passes when filtering a list holding only that entry
                    // returns anything.
                    satisfies = ! applyFilter(new ArrayList(Collections.nCopies(1, entry)), condition, defs, currentPage.getId(), false, userServiceContext).isEmpty();
                } else {
                    Map<String, Object> context = StorageManager.initializeContext(userServiceContext, currentPage, AuthenticatedUserThreadLocal.get(), defs, entry);
                    // Expression mode: as a Velocity #if, the condition yields " true " when it
                    // holds and only whitespace otherwise; for example, condition 1 == 1 renders "
                    // true ", which trims to true.
                    String rendered = storageManager.evaluateVelocityTemplate("#if(" + condition + ") true #end", context);

                    satisfies = StringUtils.isNotBlank(rendered) && Boolean.parseBoolean(rendered.trim());
                }
            }
            if (reverse) {
                satisfies = ! satisfies;
            }
            // Inner contents are prepared only on a match, so bodies that will not be shown cost
            // no rendering work.
            if (satisfies) {
                body = ConfiFormListViewMacro.prepareAndRenderInnerContents(body, xhtmlUtils, conversionContext, entry, defs, userServiceContext, null);
            }
            // An expand block needs a target, so a random ten-character lowercase id and a "..."
            // title are supplied when none were given.
            if (renderInExpand) {
                if (StringUtils.isBlank(elementId)) {
                    elementId = GeneralUtils.generateRandom(10).toLowerCase();
                }
                if (StringUtils.isBlank(titleForExpand)) {
                    titleForExpand = "...";
                }
            }

            // The id passes through xssSafe before it enters the attribute. The closing div uses
            // the same test as the opening one, so the markup stays balanced.
            String contents = (StringUtils.isNotBlank(elementId) ? "<div id=\"" + GeneralUtils.xssSafe(elementId) + "\">" : "") +
                              (satisfies ? MacroUtils.convertStorageToView(xhtmlUtils, body, conversionContext) : "") +
                              (StringUtils.isNotBlank(elementId) ? "</div>" : "");
            if (renderInExpand) {
                // Content starts hidden with display:none and is toggled client-side by
                // cfToggleExpand; the macro-supplied title is escaped with the OWASP helper.
                contents = "<div class=\"expand-container\">\n" +
                           "<div class=\"expand-control\">\n" +
                           "<a onclick=\"cfToggleExpand(this)\" style=\"cursor:pointer\"><span class=\"expand-control-text\">" + GeneralUtils.xssOWASPSafe(titleForExpand) + "</span></a>\n" +
                           "</div>\n" +
                           "<div class=\"expand-content\" style=\"display:none\">" + contents + "</div>\n" +
                           "</div>";
            }
            return Streamables.from(contents);
        } catch (Exception e) {
            // Failures anywhere above become an error rendered with a fresh default Velocity
            // context instead of breaking the page.
            return renderError(GeneralUtils.createDefaultVelocityContext(), e, userServiceContext);
        }
    }

    @Override
    public Macro.BodyType getBodyType() {
        return Macro.BodyType.RICH_TEXT;
    }

    @Override
    public Macro.OutputType getOutputType() {
        return Macro.OutputType.INLINE;
    }
}
