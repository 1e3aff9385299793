/*
 * Renders a Velocity template that applies CSS rules to chosen fields of those form entries that
 * satisfy a filter condition. execute only hands over to executeToStream, which does all the work.
 * The entries, form hash and field definitions are read from the page context parameters. A
 * preview, a missing css or condition, or absent entries give a placeholder or empty output. Each
 * entry is tested on its own, and the matches, parsed rules, class names and cleaned field names
 * fill one template context.
 */
package com.calnetor.confluence.plugins.confiforms;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.Streamable;
import com.atlassian.confluence.content.render.xhtml.Streamables;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.Format;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.RequiresFormat;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.macro.StreamableMacro;
import com.atlassian.confluence.macro.StreamableMacroAdapter;
import com.calnetor.confluence.plugins.confiforms.model.CssStyleRule;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.util.FilterMatcher;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.PerformanceTrackingVelocityRenderer;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * This macro applies CSS rules to fields of the entries that match a condition
 * <p/>
 * Parameters are:
 * condition - filter condition
 * fieldName - comma separated list of field names to style
 * css - CSS rules to apply
 */
public class ConfiFormFieldCSSRulesMacro extends AbstractConfiFormMacro implements StreamableMacro {
    public static final String MACRO_NAME = "confiform-field-css";
    /**
     * Classpath location built from the package name with dots turned into slashes, giving
     * com/calnetor/confluence/plugins/confiforms/templates/confiform-field-css.vm.
     */
    final static String TEMPLATE_CONFIFORMS_CSS = ConfiFormFieldCSSRulesMacro.class.getPackage().getName().replaceAll("\\.", "/") + "/templates/confiform-field-css.vm";

    @Override
    @RequiresFormat({Format.Storage})
    public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext) throws MacroExecutionException {
        // Goes through the streaming path so both entry points share one implementation.
        return StreamableMacroAdapter.executeFromStream(this, parameters, body, conversionContext);
    }

    @Override
    @RequiresFormat({Format.Storage})
    public Streamable executeToStream(final Map<String, String> params, final Streamable macroBody, final ConversionContext conversionContext)
            throws MacroExecutionException {
        // In preview output no entries are evaluated; a placeholder built from the macro name and
        // parameters is shown instead.
        if ("preview".equals(conversionContext.getPageContext().getOutputType())) {
            return Streamables.from(MacroUtils.createPlaceholder(MACRO_NAME, params));
        }

        Map<String, Object> context = GeneralUtils.createDefaultVelocityContext();
        final String condition = params.get("condition");
        final String fieldName = params.get("fieldName");
        String css = params.get("css");
        // Both css and condition are required; a missing or empty one gives empty output rather
        // than an error.
        if(StringUtils.isEmpty(css)){
            return Streamables.empty();
        }

        if(StringUtils.isEmpty(condition)){
            return Streamables.empty();
        }

        UserServiceContext userServiceContext = null;

        Map<Object, Object> pageParams = conversionContext.getPageContext().getParams();

        // Unchecked casts of whatever the page context parameters hold; any of these three values
        // may be null.
        final List<RegEntry> entries = (List<RegEntry>) pageParams.get("entries");
        final String formHash = (String) pageParams.get("formHash");
        final List<RegEntryDef> defs = (List<RegEntryDef>) pageParams.get("entryDefs");

        if (defs != null) {
            showFieldsAvailableInPreview(null, conversionContext, context, defs);
        }

        // Without a form hash and an entries list nothing is rendered and the method falls through
        // to empty output.
        if (!StringUtils.isEmpty(formHash) && entries != null) {
            ConfiFormsPage formsPage = (ConfiFormsPage) pageParams.get("formsPage");
            userServiceContext = createUserServiceContext(formsPage);
            try {
                final UserServiceContext usc = userServiceContext;
                List<RegEntry> filtered = new ArrayList<>();
                for(RegEntry entry : entries) {
                    // The condition is prepared again for each entry, since prepareFilter receives
                    // the entry and the prepared text may therefore differ between entries.
                    String cond = GeneralUtils.prepareFilter(condition, defs, getActionPageId(conversionContext), usc, entry);

                    FilterMatcher fm = new FilterMatcher(defs, usc);
                    if(fm.matches(entry, cond)) {
                        filtered.add(entry);
                    }
                }

                context.put("entries", filtered);
                context.put("formHash", formHash);
                // True only when the parameter exists and its string form is "true" in any letter
                // case, per Boolean.parseBoolean; "yes" or "1" give false.
                context.put("isTable", pageParams.get("isTable") != null && Boolean.parseBoolean(pageParams.get("isTable").toString()));
                List<CssStyleRule> rules = CssStyleRule.createRules(RegEntryDef.extractStyles(css));
                context.put("css", rules);
                context.put("cssClasses", RegEntryDef.getCSSClasses(css));
                if (StringUtils.isNotBlank(fieldName)) {
                    String[] names = fieldName.split(",");
                    for (int i = 0; i < names.length; i++) {
                        // Every character outside ASCII letters and digits is removed, so "
                        // status, Due-Date" becomes [status, DueDate]; an empty piece such as the
                        // middle one in "a,,b" stays as an empty string.
                        names[i] = names[i].replaceAll("[^a-zA-Z0-9]", "").trim();
                    }
                    context.put("fieldNames", Arrays.asList(names));
                } else {
                    // A blank fieldName gives the template an empty list.
                    context.put("fieldNames", Collections.<String>emptyList());
                }

                return PerformanceTrackingVelocityRenderer.<Streamable>renderTemplate(TEMPLATE_CONFIFORMS_CSS, context);
            } catch (Throwable e) {
                // Any failure while filtering or rendering, Throwable included, is shown through
                // renderError with a fresh context; userServiceContext is always assigned here
                // because it is created before the try.
                return renderError(GeneralUtils.createDefaultVelocityContext(), e, userServiceContext);
            }
        }

        return Streamables.empty();
    }

    @Override
    public BodyType getBodyType() {
        // No body is accepted; everything comes from the parameters and the page context.
        return BodyType.NONE;
    }

    @Override
    public OutputType getOutputType() {
        return OutputType.BLOCK;
    }
}
