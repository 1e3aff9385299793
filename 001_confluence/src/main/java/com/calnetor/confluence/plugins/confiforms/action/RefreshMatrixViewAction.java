/*
 * Re-renders only the body of a matrix view for one form, optionally restricted to a set of
 * grouping options, and returns the HTML. execute() turns the grouping field and a JSON array of
 * options into an OR search filter. It finds the matrix view macros for the form on the viewing
 * page and picks out the ones matching the requested body hash. Each one is converted from storage
 * format to view HTML with render flags set on a fresh conversion context.
 */
package com.calnetor.confluence.plugins.confiforms.action;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.renderer.UserMacroConfig;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.json.JSONArray;

@UnrestrictedAccess
public class RefreshMatrixViewAction extends BaseAction {

    private String readyHtml;

    public String getReadyHtml() {
        return readyHtml;
    }

    @Override
    public String execute() throws Exception {

        String groupingFieldName = getParameterValue("groupingFieldName");
        String formName = getParameterValue("formName");
        String bodyHash = getParameterValue("bodyHash");
        String options = getParameterValue("options"); // JSON array of grouping options
        JSONArray optionsJSON = null;
        if (StringUtils.isNotBlank(options)) {
        	optionsJSON = new JSONArray(options);
        }
        
        String searchFilter = createSearchFilter(groupingFieldName, optionsJSON);
        // Missing or non-numeric ids become 0 through NumberUtils.toLong instead of throwing.
        long storagePageId = NumberUtils.toLong(getParameterValue("storagePageId"), 0);
        long pageId = NumberUtils.toLong(getParameterValue("pageId"), 0);

        AbstractPage page = findPageOrBlog(pageId);
        AbstractPage storagePage = findPageOrBlog(storagePageId);

        // The user context is built for the storage page, while the matrix macros themselves are
        // looked up on the viewing page.
        UserServiceContext userServiceContext = createUserServiceContext(ConfiFormsPage.create(storagePage, getPage(), formName));

        Map<String, UserMacroConfig> userMacroLibrary = userMacroLibraryManager.getUserMacros();
        List<MacroDefinition> macroDefinitions = InlineTableRenderingAction.findViewsMacroDefs(xhtmlUtils, "matrix", page, userMacroLibrary, userServiceContext, formName);
        for (MacroDefinition definition : macroDefinitions) {
            String bodyText = definition.getBodyText();
            // Each definition gets a fresh context, so the render flags added below never carry
            // over to the next definition. The context is created before the match test because
            // the body-hash computation needs it.
            DefaultConversionContext conversionContext = new DefaultConversionContext(page.toPageContext());
            // If the page holds exactly one matrix view for the form, it is rendered whatever
            // bodyHash says. If it holds several, a definition is rendered only when its
            // filter-parameter hash or its computed body hash equals bodyHash.
            if (macroDefinitions.size() != 1 && !InlineTableRenderingAction.hasMatchingFilterParameterHash(definition, bodyHash)
                    && !MacroUtils.createMacroBodyHash(definition.getParameter("formName"), definition.getParameters(), definition.getName(), bodyText, xhtmlUtils, conversionContext, userMacroLibrary, userServiceContext).equals(bodyHash)) {
                continue;
            }

            conversionContext.getPageContext().addParam("renderMatrixBodyOnly", true);

            if (StringUtils.isNotBlank(searchFilter)) {
                // When a grouping filter was built, it is passed as internalFilter with
                // useOnlyInternalFilter set; without a filter neither parameter is added.
                conversionContext.getPageContext().addParam("useOnlyInternalFilter", true);
                conversionContext.getPageContext().addParam("internalFilter", StringUtils.isNotBlank(searchFilter) ? searchFilter : StringUtils.EMPTY);
            }

            String macroXhtml = MacroUtils.toMacroXhtml(definition, xhtmlUtils, conversionContext);

            // readyHtml is overwritten for every matching definition, so the last match wins; if
            // none match, it stays null.
            readyHtml = MacroUtils.convertStorageToView(xhtmlUtils, macroXhtml, conversionContext);

        }

        return SUCCESS;
    }
    
    /**
     * Builds an OR filter over the options: field "status" with ["open","closed"] gives
     * "status:open OR status:closed".
     */
    private String createSearchFilter(String fieldName, JSONArray optionsJSON) {
    	// It returns null when there is no field name or no options, which leaves both filter
    	// parameters off the render context.
    	if(StringUtils.isBlank(fieldName) || (optionsJSON == null) || optionsJSON.isEmpty()) {
    		return null;
    	}
    	
    	StringBuilder sb = new StringBuilder();    	
    	for(int i=0; i<optionsJSON.length(); i++) {
    		if(sb.length() > 0) {
    			sb.append(" OR ");
    		}
    		
    		// Each option is appended as its JSON value's string form, without quoting.
    		sb.append(fieldName).append(":").append(optionsJSON.get(i));
    	}
		
		return sb.toString();    	
    }

}
