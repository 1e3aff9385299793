/*
 * Base action for the form tools screens: execute scans the current page's storage body for
 * confiform macros and gathers their formName parameters into names for the view. The requested
 * formName is decoded on binding, and getFormHash derives a hash from it. Subclasses either
 * inherit this unchanged or add data before delegating to execute.
 */
package com.calnetor.confluence.plugins.confiforms.action.rest.tools;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.xwork.ParameterSafe;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.action.BaseAction;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class CommonToolsFormAction extends BaseAction {

    /**
     * Filled by execute in page order; duplicates are kept, and macros with a blank formName are
     * skipped.
     */
    protected List<String> names = new ArrayList<String>();
    private String formName;

    public String getFormName() {
        return formName;
    }

    @ParameterSafe
    public void setFormName(String formName) throws UnsupportedEncodingException {
        // Decoded on binding, so getFormName and getFormHash see the decoded value.
        this.formName = GeneralUtils.decodeParam(formName);
    }

    public String getFormHash() {
        // Blank or null names yield "" rather than a hash.
        return StringUtils.isNotBlank(formName) ? MacroUtils.hash(formName) : "";
    }

    @Override
    public String execute() throws Exception {
        AbstractPage page = getPage();
        // The user service context is built for the requested form on this page, with the page
        // used as both arguments to ConfiFormsPage.create.
        UserServiceContext userServiceContext = createUserServiceContext(ConfiFormsPage.create(getPage(), getPage(), formName));
        List<MacroDefinition> formDefs = MacroUtils.findMacroDefinitions("confiform", page.getBodyAsString(), xhtmlUtils,
                new DefaultConversionContext(page.toPageContext()), userMacroLibraryManager.getUserMacros(), userServiceContext);
        for (MacroDefinition formDef : formDefs) {
            Map<String, String> parameters = formDef.getParameters();
            // This local shadows the field; it holds each macro's own name, not the requested one.
            String formName = parameters.get("formName");
            if (StringUtils.isNotBlank(formName)) {
                names.add(formName);
            }
        }
        return SUCCESS;
    }

    public List<String> getNames() {
        return names;
    }
}
