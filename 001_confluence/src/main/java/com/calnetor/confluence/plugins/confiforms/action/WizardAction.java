/*
 * Handles a wizard request for one form on the current page. It reads the form name from the
 * "registrationFormName" parameter and builds a user service context for that page and form. It
 * then checks whether the caller has super rights on the form. It returns SUCCESS whether or not
 * the caller has those rights.
 */
package com.calnetor.confluence.plugins.confiforms.action;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WizardAction extends BaseAction {

    private String readyHtml;
    private String formNameHash;

    public String getReadyHtml() {
        return readyHtml;
    }

    public String getFormNameHash() {
        return formNameHash;
    }

    @Override
    public String execute() throws Exception {
        Map<String, Object> context = GeneralUtils.createDefaultVelocityContext();

        String formName = getParameterValue("registrationFormName");

        AbstractPage page = getPage();
        new DefaultConversionContext(page.toPageContext());

        UserServiceContext userServiceContext = createUserServiceContext(ConfiFormsPage.create(page, getPage(), formName));

        // The rights check uses the same page, form name and user context built above.
        boolean withSuperRights = isWithSuperRights(page, formName, userServiceContext);

        // Callers without super rights get an empty string in readyHtml rather than null.
        if (!withSuperRights) {
            readyHtml = "";
        } else {
            List<RegEntryDef> fieldsInWizard = new ArrayList<>();
            context.put("fieldsInWizard", fieldsInWizard);
        }

        return SUCCESS;
    }
}
