/*
 * Builds the HTML fragment for editing one form field's parameters. Each GET or POST reads the
 * request parameters "type", "pageId", "params", "extras", "separator", "mapping" and
 * "extracontext", fills a map with the names the editor-params.vm template reads, and renders that
 * template into the response. doGet first picks one branch of a long if/else chain by field type.
 * It then runs several separate if blocks that add or overwrite keys for families of types, such
 * as Jira, Insight, DB and web-service lookups. Types that reference another form go through
 * initPageLookupCommons and findForms. These parse the confiform macros on the referenced page and
 * rewrite the value reference's form and field names. The injected services are stored once and
 * reused to build a UserServiceContext for each page.
 */
package com.calnetor.confluence.servlet;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.calnetor.confluence.plugins.confiforms.ConfiFormMacro;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.action.BaseAction;
import com.calnetor.confluence.plugins.confiforms.action.config.DBConfig;
import com.calnetor.confluence.plugins.confiforms.action.config.WSConfig;
import com.calnetor.confluence.plugins.confiforms.model.RegEntryValueReference;
import com.calnetor.confluence.plugins.confiforms.model.SortingTypeHelper;
import com.calnetor.confluence.plugins.confiforms.model.TypeHelper;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.SmartClassifierEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.StatusRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.AppLinkService;
import com.calnetor.confluence.plugins.confiforms.service.JiraConnectionManager;
import com.calnetor.confluence.plugins.confiforms.service.StorageManager;
import com.calnetor.confluence.plugins.confiforms.service.UserMacroLibraryManager;
import com.calnetor.confluence.plugins.confiforms.service.db.WSMapping;
import com.calnetor.confluence.plugins.confiforms.util.ComparatorFactory;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class ConfiformServlet extends HttpServlet {

    /**
     * The template path is derived from ConfiFormMacro's package with dots replaced by slashes.
     * For example, package a.b.c gives "a/b/c/templates/editor-params.vm", so moving that class to
     * another package moves the template lookup with it.
     */
    static final String TEMPLATE_MACRO_PARAMS = ConfiFormMacro.class.getPackage().getName().replaceAll("\\.", "/") + "/templates/editor-params.vm";

    private final JiraConnectionManager jiraConnectionManager;

    private final UserAccessor userAccessor;

    private final SettingsManager settingsManager;

    I18NBeanFactory i18NBeanFactory;
    
    StorageManager storageManager;
    
    FormatSettingsManager formatSettingsManager;

    PageManager pageManager;

    XhtmlContent xhtmlContent;

    LocaleManager localeManager;

    TimeZoneManager timeZoneManager;
    
    AttachmentManager attachmentManager;

    protected UserMacroLibraryManager userMacroLibraryManager;

    PermissionManager permissionManager;
    
    @ComponentImport
    TemplateRenderer renderer;

    /**
     * Stores all fourteen injected services as-is, with no null checks. createUserServiceContext
     * and every request handler read these fields directly.
     */
    public ConfiformServlet(@ComponentImport TemplateRenderer renderer,
                            PageManager pageManager,
                            XhtmlContent xhtmlContent,
                            StorageManager storageManager,
                            FormatSettingsManager formatSettingsManager,
                            JiraConnectionManager jiraConnectionManager,
                            LocaleManager localeManager,
                            TimeZoneManager timeZoneManager,
                            I18NBeanFactory i18NBeanFactory,
                            UserAccessor userAccessor,
                            SettingsManager settingsManager,
                            AttachmentManager attachmentManager,
                            UserMacroLibraryManager userMacroLibraryManager,
                            PermissionManager permissionManager) {
        super();
        this.renderer = renderer;
        this.pageManager = pageManager;
        this.xhtmlContent = xhtmlContent;
        this.storageManager = storageManager;
        this.formatSettingsManager = formatSettingsManager;
        this.jiraConnectionManager = jiraConnectionManager;
        this.localeManager = localeManager;
        this.timeZoneManager = timeZoneManager;
        this.i18NBeanFactory = i18NBeanFactory;
        this.userAccessor = userAccessor;
        this.settingsManager = settingsManager;
        this.attachmentManager = attachmentManager;
        this.userMacroLibraryManager = userMacroLibraryManager;
        this.permissionManager = permissionManager;
    }

    /**
     * Builds the template context in a fixed order: common keys, then exactly one type branch,
     * then shared type-family blocks that may overwrite keys set by the branch, then global keys,
     * and finally the render. Parameters are read raw, so a missing one is null.
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // The content type is set before the pageId check, so an early return still produces a
        // text/html response, with an empty body.
        Map<String, Object> context = initVelocityContext(resp);

        String type = getParameterValue(req, "type");
        String pageId = getParameterValue(req, "pageId");
        context.put("type", type);

        // This is the default for every type. Boolean.parseBoolean yields false for null or any
        // text other than "true" (case ignored), so an absent parameter means false.
        context.put("extracontext", Boolean.parseBoolean(getParameterValue(req, "extracontext")));

        // A missing or non-numeric pageId ends the request here, before any page lookup or
        // rendering.
        if (!GeneralUtils.isLongNumber(pageId)) {
            return;
        }

        // This may be null if no page or blog post has this id. In that case ConfiFormsPage
        // receives an empty body string instead of calling getBodyAsString on null.
        AbstractPage currentPage = getPageOrBlog(pageId);

        // Built once per request for the page being edited. The smart-select, smart-classifier,
        // dynamic-select and dbsmartclass paths reuse it.
        UserServiceContext userServiceContext = createUserServiceContext(new ConfiFormsPage(currentPage, currentPage == null ? "" : currentPage.getBodyAsString(), currentPage));


        if ("smartselect".equals(type) ||
                "smartselect2".equals(type) ||
                "smartmultiselect".equals(type) ||
                "smartradio".equals(type) ||
                "smartcheckbox".equals(type)) {
            // The params string is turned into a reference to another form's field, with the
            // current pageId passed for both page arguments. Lookup failures are swallowed below,
            // so the editor still renders with whatever the reference holds.
            RegEntryValueReference ref = RegEntryDef.constructValueReference(userServiceContext, getParameterValue(req, "params"), pageId, pageId);
            context.put("valRef", ref);
            try {
                initPageLookupCommons(context, ref, true);
            } catch (Exception ignore) {
            }

            context.put("separator", Boolean.parseBoolean(getParameterValue(req, "separator")));
        }else if ("auto".equals(type)) {
            String values = getParameterValue(req, "params");
            List<FieldParam> fieldParams = new ArrayList<FieldParam>();
            String id = "";
            String value = "";
            if (!StringUtils.isBlank(values)) {
                // Splits "id:value" on colons. For example, "name:val" gives id "name" and value
                // "val", "name" gives id "name" and value "", and "a:b:c" keeps "a" and "b" and
                // drops "c".
                String[] fieldAndValue = values.split(":");
                if (fieldAndValue.length > 1) {
                    id = fieldAndValue[0];
                    value = fieldAndValue[1];
                }
                if (fieldAndValue.length == 1) {
                    id = fieldAndValue[0];
                }
            }
            // Exactly one FieldParam is always added, even for blank params, where both id and
            // value stay "".
            fieldParams.add(new FieldParam(id, value));
            context.put("fieldParams", fieldParams);

        } else if ("autolink".equals(type)) {
            String values = getParameterValue(req, "params");
            context.put("fieldParams", values);
            context.put("extras", Boolean.parseBoolean(getParameterValue(req, "extras")));

        } else if ("hidden".equals(type)) {
            String values = getParameterValue(req, "params");
            context.put("fieldParams", values);

        } else if ("hiddenhtml".equals(type)) {
            String values = getParameterValue(req, "params");
            context.put("fieldParams", values);
            context.put("extras", Boolean.parseBoolean(getParameterValue(req, "extras")));

        } else if ("html".equals(type)) {
            context.put("extras", Boolean.parseBoolean(getParameterValue(req, "extras")));

        } else if ("currency".equals(type) || "calc".equals(type) || "formula".equals(type)) {
            String values = getParameterValue(req, "params");
            String extras = getParameterValue(req, "extras");
            context.put("params", values);
            context.put("extras", extras);
            context.put("extracontext", Boolean.parseBoolean(getParameterValue(req, "extracontext")));
        } else if ("file".equals(type)) {
            String values = getParameterValue(req, "params");
            context.put("params", values);
            context.put("extras", Boolean.parseBoolean(getParameterValue(req, "extras")));
            context.put("separator", Boolean.parseBoolean(getParameterValue(req, "separator")));
            context.put("extracontext", Boolean.parseBoolean(getParameterValue(req, "extracontext")));
        } else if ("attachment".equals(type)) {
            // For attachment fields, extras carries a page id rather than flags. Its title and
            // space key are shown only when the page exists and the current user may view it.
            String values = getParameterValue(req, "extras");
            context.put("pageId", values);
            context.put("pageTitle", "");
            if (StringUtils.isNotBlank(values)) {
                try {
                    AbstractPage page = getPageOrBlog(values);
                    if (page != null && permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, page)) {
                        context.put("pageTitle", page.getTitle()+" ("+page.getSpaceKey()+")");
                    } else {
                        // The id is blanked when the page is missing or not viewable, so the
                        // template gets neither its id nor its title.
                        context.put("pageId", "");
                    }
                } catch (Exception e) {
                    // Catches failures such as a non-numeric id, where Long.parseLong in
                    // getPageOrBlog throws again inside its own catch.
                    context.put("pageId", "");
                }
            }

            String values2 = getParameterValue(req, "params");
            // trackChanges is true only when params starts with "true". For example, "trueX" gives
            // true, while null, "" or "false" give false. The round trip through String.valueOf
            // and parseBoolean keeps the same boolean.
            context.put("trackChanges", Boolean.parseBoolean( String.valueOf( StringUtils.isNotBlank(values2) && values2.startsWith("true") ) ));

            context.put("allVersions", Boolean.parseBoolean(getParameterValue(req, "separator")));

        } else if ("datetime".equals(type) || "datetimeinterval".equals(type) || "time".equals(type)) {
            String values = getParameterValue(req, "params");
            context.put("params", values);
            context.put("extras", getParameterValue(req, "extras"));
            context.put("extracontext", Boolean.parseBoolean(getParameterValue(req, "extracontext")));

        } else if ("timestamp".equals(type)) {
            context.put("extracontext", Boolean.parseBoolean(getParameterValue(req, "extracontext")));

        } else if ("date".equals(type)) {
            context.put("extras", getParameterValue(req, "extras"));
            context.put("extracontext", Boolean.parseBoolean(getParameterValue(req, "extracontext")));

        } else if ("enroll".equals(type)) {
            String values = getParameterValue(req, "params");
            context.put("params", values);

        } else if ("page".equals(type) || "multipage".equals(type)) {
            String extras = getParameterValue(req, "extras");
            String values = getParameterValue(req, "params");
            // For page types the template's "params" key gets the extras value. The request's
            // params are used only for the track-changes prefix.
            context.put("params", extras);
            context.put("trackChanges", Boolean.parseBoolean( String.valueOf( StringUtils.isNotBlank(values) && values.startsWith("true") ) ));
            context.put("extracontext", Boolean.parseBoolean(getParameterValue(req, "extracontext")));

        } else if ("action_button".equals(type)) {
            context.put("params", getParameterValue(req, "params"));
            context.put("extras", getParameterValue(req, "extras"));
            // The separator parameter carries the message text for action buttons.
            context.put("msg", getParameterValue(req, "separator"));

        } else if ("comment".equals(type)) {
            context.put("fieldParams", getParameterValue(req, "params"));
            // separator is read twice: parsed as a boolean for enableInline and passed through raw
            // under "separator".
            context.put("enableInline", Boolean.parseBoolean(getParameterValue(req, "separator")));
            context.put("enableShow", Boolean.parseBoolean(getParameterValue(req, "extras")));
            context.put("separator", getParameterValue(req, "separator"));

        } else if ("voting".equals(type)) {
            context.put("params", getParameterValue(req, "params"));
            context.put("extras", getParameterValue(req, "extras"));

        } else if ("autopage".equals(type)) {
            String values = getParameterValue(req, "params");
            context.put("trackChanges", Boolean.parseBoolean( String.valueOf( StringUtils.isNotBlank(values) && values.startsWith("true") ) ));
            context.put("extras", Boolean.parseBoolean(getParameterValue(req, "extras")));

        } else if ("persiandate".equals(type)) {
            String values = getParameterValue(req, "params");
            context.put("trackChanges", Boolean.parseBoolean( String.valueOf( StringUtils.isNotBlank(values) && values.startsWith("true") ) ));
            context.put("extras", Boolean.parseBoolean(getParameterValue(req, "extras")));
            context.put("separator", Boolean.parseBoolean(getParameterValue(req, "separator")));

        } else if ("link".equals(type)) {
            context.put("extras", Boolean.parseBoolean(getParameterValue(req, "extras")));

        } else if ("ip".equals(type)) {
            context.put("extras", Boolean.parseBoolean(getParameterValue(req, "extras")));

        } else if ("wysiwyg".equals(type)) {
            String values = getParameterValue(req, "params");
            context.put("trackChanges", Boolean.parseBoolean( String.valueOf( StringUtils.isNotBlank(values) && values.startsWith("true")   ) ));
            context.put("extras", Boolean.parseBoolean(getParameterValue(req, "extras")));
            context.put("separator", Boolean.parseBoolean(getParameterValue(req, "separator")));

        } else if ("markdown".equals(type)) {
            // The extras value sets at most one flag. "wikimarkup" sets only wikimarkup,
            // "markdown" sets only wikimarkdown, and any other value, including null, leaves both
            // false.
            context.put("wikimarkup", "wikimarkup".equals(getParameterValue(req, "extras")));
            context.put("wikimarkdown", "markdown".equals(getParameterValue(req, "extras")));

        } else if ("maskedtext".equals(type)) {
            String values = getParameterValue(req, "params");
            context.put("fieldParams", values);
            context.put("th", createTypeHelper(req));

        } else if ("smartclass".equals(type) || "smartconfiquery".equals(type) || "smartmultirow".equals(type)) {
            String values = getParameterValue(req, "params");
            // The classifier is built from params, and its field names become FieldParams whose id
            // and value are both the name.
            SmartClassifierEntryDef.SmartClassifier sc = SmartClassifierEntryDef.SmartClassifier.createClassifier(values, userServiceContext);
            context.put("fieldParams", createAsFieldParams(Arrays.asList(sc.getClassifierFieldNames())));
            RegEntryValueReference ref = sc.toRegEntryValueReference();
            context.put("valRef", ref);
            // Only smartclass gets sorting options. The other two types get raw extras and mapping
            // instead.
            if ("smartclass".equals(type)) {
                context.put("sth", getExtrasAsSortingParams(req));
            } else {
                context.put("extras", getParameterValue(req, "extras"));
                context.put("mapping", getParameterValue(req, "mapping"));
                if ("smartmultirow".equals(type)) {
                    String separator = getParameterValue(req, "separator");
                    // For smartmultirow the separator key is set only when true and is otherwise
                    // absent, so the template should test for presence.
                    if (Boolean.parseBoolean(separator)) {
                        context.put("separator", true);
                    }
                }
            }
            try {
                // System fields are offered for smartclass and smartconfiquery but not for
                // smartmultirow.
                initPageLookupCommons(context, ref, !"smartmultirow".equals(type));
            } catch (Exception ignore) {
            }
            if ("smartconfiquery".equals(type)) {
                // This runs after the lookup, so for smartconfiquery the separator is the raw
                // string rather than a boolean.
                context.put("separator", getParameterValue(req, "separator"));
            }

        } else {
            // Default path for all other types: params may carry a leading track-changes flag
            // followed by encoded choices.
            String values = getParameterValue(req, "params");

            // values may be prefixed with the "true"/"false" track-changes flag
            boolean trackChanges = false;
            // Strips the flag. For example, "trueA=1" gives values "A=1" with trackChanges true,
            // and "falseA=1" gives "A=1" with trackChanges false.
            if (values != null && values.startsWith("true")) {
                values = values.substring("true".length());
                trackChanges = true;
            }
            if (values != null && values.startsWith("false")) {
                values = values.substring("false".length());
            }

            // These three types keep the stripped string as-is. Every other default-path type gets
            // a parsed list, from which getFieldParams drops entries with blank keys.
            if ("infopanel".equals(type) || "read_only".equals(type)  || "section".equals(type)) {
                context.put("fieldParams", values);
            } else {
                context.put("fieldParams", getFieldParams(values));
            }
            context.put("trackChanges", trackChanges);
            if ("select".equals(type) || "select2".equals(type) || "checkbox_group".equals(type) || "radio_group".equals(type) || "multi".equals(type)) {
                context.put("sth", getExtrasAsSortingParams(req));
            }
            if ("checkbox_group".equals(type) || "radio_group".equals(type)) {
            }
            if ("checkbox".equals(type)) {
                // params is re-read from the request here, so for checkbox the template gets the
                // unstripped value, prefix included.
                context.put("params", getParameterValue(req, "params"));
                context.put("extras", getParameterValue(req, "extras"));
            }

            if ("dbradio".equals(type) || "wsradio".equals(type)) {
                context.put("separator", Boolean.parseBoolean(getParameterValue(req, "separator")));
            }
            if ("securitygroup".equals(type) || "securitygroupmulti".equals(type)) {
                context.put("separator", getParameterValue(req, "separator"));
            }
            if ("status".equals(type)) {
                // Re-parses the same stripped values, and StatusRegEntryDef then removes unwanted
                // choices. The result replaces the list stored above.
                List<FieldParam> fieldParams = getFieldParams(values);
                StatusRegEntryDef.removeInvalidChoices(fieldParams);
                context.put("fieldParams", fieldParams);
            }

            if ("dynamicselect".equals(type) || "dynamicmultilabel".equals(type)) {
                // Uses the full request params (prefix included) for the reference. Errors from
                // the form lookup are ignored, as in the smart-select branch.
                RegEntryValueReference ref = RegEntryDef.constructValueReference(userServiceContext, getParameterValue(req, "params"), pageId, pageId);
                context.put("valRef", ref);
                try {
                    initPageLookupCommons(context, ref, true);
                } catch (Exception ignore) {
                }

                String params = getParameterValue(req, "extras");
                // The prefix check on extras ignores case, unlike the one on params above. For
                // example, "TRUEa=1" becomes "a=1".
                if (params != null && params.toLowerCase().startsWith("true")) {
                    params = params.substring("true".length());
                }
                if (params != null && params.toLowerCase().startsWith("false")) {
                    params = params.substring("false".length());
                }
                // Replaces the earlier fieldParams with the extras choices, sorted with the
                // "value" comparator.
                context.put("fieldParams", getFieldParams(params, true));
            }

        }

        // From here on, the blocks run regardless of which branch above matched. Each adds or
        // overwrites keys for its family of types.
        if ("multiuser".equals(type) || "multi".equals(type) || "checkbox_group".equals(type)) {
            context.put("separator", getParameterValue(req, "separator"));
        }
        if ("jira".equals(type) || "multijira".equals(type)) {
            String js = getParameterValue(req, "extras");
            // Adds a blank entry plus one entry per Jira application link, with the one named in
            // extras marked as selected.
            context.put("jiraServices", lookupJiraServices(js));
            context.put("separator", getParameterValue(req, "separator"));
        }

        if ("insight".equals(type) || "multiinsight".equals(type) || "insightselect".equals(type)) {
            String js = getParameterValue(req, "extras");
            context.put("jiraServices", lookupJiraServices(js));
            context.put("extracontext", Boolean.parseBoolean(getParameterValue(req, "extracontext")));
        }

        if ("insightselect".equals(type) || "multiinsight".equals(type)) {
            String values = getParameterValue(req, "params");
            // The raw params string replaces any parsed list the default branch put under
            // fieldParams.
            context.put("fieldParams", values);
            context.put("separator", Boolean.parseBoolean(getParameterValue(req, "separator")));

            // separator drives both the boolean separator key and trackChanges. For example,
            // "trueX" gives trackChanges true but separator false, because only the exact text
            // "true" parses as true.
            String trackChanges = getParameterValue(req, "separator");
            context.put("trackChanges", Boolean.parseBoolean( String.valueOf( StringUtils.isNotBlank(trackChanges) && trackChanges.startsWith("true") ) ));

        }

        if ("jql".equals(type)) {
            String js = getParameterValue(req, "extras");
            context.put("jiraServices", lookupJiraServices(js));
            String values = getParameterValue(req, "params");
            context.put("fieldParams", values);
        }

        if ("dbdynamicmultilabel".equals(type) || "dbdynamicselect".equals(type) || "wsdynamicselect".equals(type) || "rowRef".equals(type) || "objectRef".equals(type) ) {
            context.put("extracontext", Boolean.parseBoolean(getParameterValue(req, "extracontext")));
        }

        if ("dbselect".equals(type) ||
                "dbcheckbox".equals(type) ||
                "dbselect2".equals(type) ||
                "dbmultiselect".equals(type) ||
                "dbdynamicmultilabel".equals(type) ||
                "dbradio".equals(type) ||
                "dbsmartclass".equals(type) ||
                "dbdynamicselect".equals(type) ||
                "rowRef".equals(type)) {
            String selectedConfigId = getParameterValue(req, "extras");
            String sqlOrQueryId = getParameterValue(req, "params");
            getParameterValue(req, "separator");
            // The DB configs are filtered for the current user and sorted by name with case
            // ignored. A blank DBConfig is then inserted at index 0 so the empty choice stays
            // first, and the config named in extras is marked as selected.
            List<DBConfig> dbConfigs = storageManager.loadDbConfigs();
            ConfiformDBConfigServlet.filter(userAccessor, dbConfigs, AuthenticatedUserThreadLocal.getUsername());
            dbConfigs.sort((config, config2) -> config.getName().compareToIgnoreCase(config2.getName()));
            dbConfigs.add(0, new DBConfig());
            ConfiformDBConfigServlet.setSelected(dbConfigs, selectedConfigId);
            context.put("dbConfigs", dbConfigs);
            context.put("dbConfigsJSON", DBConfig.createJSONMapping(dbConfigs).toString());
            context.put("sqlOrQueryId", sqlOrQueryId);
            // queryId is set only when a config is chosen. If that config has the given query id,
            // the id is escaped for JavaScript.
            if (StringUtils.isNotBlank(selectedConfigId)) {
                if (DBConfig.exists(dbConfigs, selectedConfigId, sqlOrQueryId)) {
                    context.put("queryId", GeneralUtils.escapeForJavascript(sqlOrQueryId));
                } else {
                    DBConfig dbConfig = DBConfig.get(dbConfigs, selectedConfigId);
                    // Otherwise, when the config has a query but not several, queryId falls back
                    // to the escaped signature of "Query 1".
                    if (dbConfig != null && dbConfig.hasQuery() && !dbConfig.hasQueries()) {
                        context.put("queryId", GeneralUtils.escapeForJavascript(MacroUtils.signature("Query 1")));
                    }
                }
            }

            if ("dbsmartclass".equals(type)) {
                try {
                    // For dbsmartclass the column names of the query's first row become the
                    // fields. A blank config or any query failure gives an empty list.
                    context.put("fieldParams", StringUtils.isBlank(selectedConfigId) ? Collections.<FieldParam>emptyList() : createAsFieldParams(storageManager.queryForFirstRow(selectedConfigId, sqlOrQueryId, userServiceContext).keySet()));
                } catch (Exception e) {
                    context.put("fieldParams", Collections.emptyList());
                }
            }
        }

        // baseUrl is added for every type that reaches this point.
        context.put("baseUrl", settingsManager.getGlobalSettings().getBaseUrl());

        if ("wsselect".equals(type) ||
                "wscheckbox".equals(type) ||
                "wsselect2".equals(type) ||
                "wsmultiselect".equals(type) ||
                "wsradio".equals(type) ||
                "wsdynamicselect".equals(type) ||
                "wsdynamicmultilabel".equals(type) ||
                "objectRef".equals(type) ||
                "wsjiraselect".equals(type)) {
            String selectedConfigId = getParameterValue(req, "extras");
            String serviceUrl = getParameterValue(req, "params");
            String mapping = getParameterValue(req, "mapping");
            // The mapping parameter supplies the root, id field and label field names shown in the
            // web-service editor.
            WSMapping wsMapping = WSMapping.create(mapping);
            List<WSConfig> wsConfigs = storageManager.loadWsConfigs(true);
            ConfiformWSConfigServlet.filter(userAccessor, wsConfigs, AuthenticatedUserThreadLocal.getUsername());
            // The web-service configs are filtered twice: first by
            // ConfiformWSConfigServlet.filter, then by dropping any config whose restrictions deny
            // the current user. Only after filtering are they sorted, with a blank WSConfig
            // prepended.
            wsConfigs.removeIf(config -> !BaseAction.hasAccessToConfig(config.getRestrictionsSet(), userAccessor, AuthenticatedUserThreadLocal.getUsername()));
            wsConfigs.sort((config, config2) -> config.getName().compareToIgnoreCase(config2.getName()));
            wsConfigs.add(0, new WSConfig());
            ConfiformWSConfigServlet.setSelected(wsConfigs, selectedConfigId);
            context.put("rootToUse", wsMapping.getRootToUse());
            context.put("idFieldVal", wsMapping.getIdField());
            context.put("labelFieldVal", wsMapping.getLabelField());
            context.put("wsConfigs", wsConfigs);
            context.put("serviceUrl", serviceUrl);
            // Null is turned into "" so the template can compare the selection without a null
            // check.
            context.put("selectedWsConfig", selectedConfigId == null ? "" : selectedConfigId);
            // This overwrites any separator value set earlier for these types, for example in the
            // wsradio branch, with the same boolean.
            context.put("separator", Boolean.parseBoolean(getParameterValue(req, "separator")));
        }

        if ("infopanel".equals(type)) {
            String extras = getParameterValue(req, "extras");
            context.put("fieldExtras", extras);
        }
        if ("number".equals(type)) {
            // For number fields the separator key exists only when the parameter is "true". Any
            // other value removes it.
            if (Boolean.parseBoolean(getParameterValue(req, "separator"))) {
                context.put("separator", getParameterValue(req, "separator"));
            } else {
                context.remove("separator");
            }
        }
        context.put("isAdmin",MacroUtils.isHasAdministrativeAccess(permissionManager, userAccessor));

        // The template renders straight into the response writer, which is then closed. Nothing
        // may be written to the response after this point.
        final PrintWriter writer = resp.getWriter();
        renderer.render(TEMPLATE_MACRO_PARAMS, context, writer);
        writer.close();
    }

    /**
     * Looks the id up as a page first. If getPage throws anything, it retries as a blog post. If
     * getPage returns null without throwing, null is returned with no blog lookup. A non-numeric
     * id fails parseLong in both places, so the exception reaches the caller.
     */
    private AbstractPage getPageOrBlog(String pageId) {
        AbstractPage currentPage;
        try {
            currentPage = pageManager.getPage(Long.parseLong(pageId));
        } catch (Throwable e) {
            currentPage = pageManager.getBlogPost(Long.parseLong(pageId));
        }
        return currentPage;
    }

    /**
     * The first entry has a blank name and is selected when selectedJS is blank. Each application
     * link follows, selected only when its name equals selectedJS exactly, case included. For
     * example, selectedJS "Main" with links "Main" and "Other" selects only the second entry.
     */
    private List<AppLinkService> lookupJiraServices(String selectedJS) {
        List<AppLinkService> appLinkServices = new ArrayList<AppLinkService>();
        Iterable<ApplicationLink> applicationLinks = jiraConnectionManager.lookupJiraAppLinks();
        appLinkServices.add(new AppLinkService("", StringUtils.isBlank(selectedJS)));
        for (ApplicationLink appLink : applicationLinks) {
            appLinkServices.add(new AppLinkService(appLink.getName(), appLink.getName().equals(selectedJS)));
        }
        return appLinkServices;
    }

    /**
     * Resolves the reference's page, fills in its title and stores the page's forms in the
     * context. The reference is adjusted in place so its form and field names point to something
     * the page actually contains. A blank page id clears every part of the reference.
     */
    private void initPageLookupCommons(Map<String, Object> context, RegEntryValueReference ref, boolean withSystemFields) throws XhtmlException, MacroExecutionException {
        if (StringUtils.isNotBlank(ref.getPageId())) {
            // parseLong throws on a non-numeric id. Callers catch every exception, so the
            // reference is then left partly updated.
            Page page = pageManager.getPage(Long.parseLong(ref.getPageId()));
            // A page the current user may not view is treated as missing, so its title and forms
            // are never exposed.
            if (page != null && !permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, page)) {
                page = null;
            }
            // Self-references show "@self" whether or not the page resolved.
            if ("@self".equals(ref.getPageIdOriginal())||"[entry._page.id]".equals(ref.getPageIdOriginal())||"[entry._page]".equals(ref.getPageIdOriginal())) {
                ref.setPageTitle("@self");
            } else if (page != null) {
                ref.setPageTitle(page.getTitle()+(page.getSpace()!=null ? " ("+page.getSpace().getName()+")" : ""));
            }
            Map<String, List<RegEntryDef>> forms = findForms(page, withSystemFields);
            if (!forms.isEmpty()) {
                // When the form name is blank or not on the page, the first key of the HashMap is
                // chosen, and that order is not defined. The field name is reset only in this
                // case, to the first field of that form or to "" when the form has no fields.
                if (StringUtils.isBlank(ref.getFormName()) || !forms.containsKey(ref.getFormName())) {
                    String firstForm = forms.keySet().iterator().next();
                    ref.setFormName(firstForm);
                    List<RegEntryDef> regEntryDefs = forms.get(firstForm);
                    if (StringUtils.isBlank(ref.getFieldName()) || !validField(regEntryDefs, ref.getFieldName())) {
                        if (!regEntryDefs.isEmpty()) {
                            ref.setFieldName(regEntryDefs.iterator().next().getName());
                        } else {
                            ref.setFieldName("");
                        }
                    }
                }
            } else {
                // If no forms are found, for example because the page is missing or not viewable,
                // the form and field names are cleared but the page id and title are kept.
                ref.setFieldName("");
                ref.setFormName("");
            }
            context.put("forms", forms);
        } else {
            ref.setFieldName("");
            ref.setFormName("");
            ref.setPageTitle("");
            ref.setPageId("");
        }
    }

    /**
     * Each name becomes a FieldParam whose id and value are both the name. A null collection gives
     * an empty list.
     */
    private List<FieldParam> createAsFieldParams(Collection<String> fieldNames) {
        List<FieldParam> params = new ArrayList<FieldParam>();
        if (fieldNames!=null) {
            for (String fieldName : fieldNames) {
                params.add(new FieldParam(fieldName, fieldName));
            }
        }
        return params;
    }

    private SortingTypeHelper getExtrasAsSortingParams(HttpServletRequest req) {
        String extras = getParameterValue(req, "extras");
        return SortingTypeHelper.create(extras);
    }

    private TypeHelper createTypeHelper(HttpServletRequest req) {
        String extras = getParameterValue(req, "extras");
        return TypeHelper.create(extras);
    }

    /**
     * Matches field names exactly, with case significant.
     */
    private boolean validField(List<RegEntryDef> regEntryDefs, String fieldName) {
        for (RegEntryDef def: regEntryDefs) {
            if (def.getName().equals(fieldName)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Maps each confiform macro's formName on the page to its field definitions. A null page gives
     * an empty map. Two macros with the same formName leave only the later one's fields.
     */
    private Map<String,List<RegEntryDef>> findForms(Page page, boolean withSystemFields) throws XhtmlException, MacroExecutionException {
        Map<String,List<RegEntryDef>> formsAndFields = new HashMap<String, List<RegEntryDef>>();
        if (page!=null) {
            ConversionContext conversionContext = new DefaultConversionContext(page.toPageContext());
            UserServiceContext userServiceContext = createUserServiceContext(ConfiFormsPage.create(page, page,""));
            // The macro search gets a context with an empty form name. Each form's field
            // definitions below get their own context bound to that form's name.
            List<MacroDefinition> macroDefinitions = MacroUtils.findMacroDefinitions("confiform",page.getBodyAsString(), xhtmlContent,
                    conversionContext, userMacroLibraryManager.getUserMacros(), userServiceContext);
            for (MacroDefinition definition : macroDefinitions) {
                String formName = MacroUtils.getParameter(definition, "formName");
                List<RegEntryDef> fieldDefs = new ArrayList<RegEntryDef>(MacroUtils.findFieldDefs(conversionContext, definition.getBodyText(), createUserServiceContext(ConfiFormsPage.create(page, page,formName))));

                // Fields are sorted by title before system fields are appended, so system fields
                // always come last, in the order getSystemRegEntryDefs returns them.
                fieldDefs.sort(ComparatorFactory.getComparator("title"));
                if (withSystemFields) {
                    fieldDefs.addAll(MacroUtils.getSystemRegEntryDefs(userServiceContext));
                }

                formsAndFields.put(formName, fieldDefs);
            }
        }
        return formsAndFields;
    }

    /**
     * POST is handled exactly like GET, so parameters may arrive in either the query string or the
     * form body.
     */
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        doGet(req, resp);
    }

    /**
     * Returns null when the parameter is absent. Every caller above therefore treats null as "not
     * set".
     */
    private String getParameterValue(HttpServletRequest req, String key) {
        return req.getParameter(key);
    }

    private List<FieldParam> getFieldParams(String params) {
        return getFieldParams(params, false);
    }

    /**
     * Parses the encoded choices with RegEntryDef.fromStringToMap and keeps the map's order unless
     * sort is true. Entries with blank keys are dropped. For example, a map with entries ""→"x"
     * and "a"→"A" yields one FieldParam, id "a" with value "A".
     */
    private List<FieldParam> getFieldParams(String params, boolean sort) {
        List<FieldParam> fieldParams = new ArrayList<FieldParam>();
        Map<String, String> valuesMap = RegEntryDef.fromStringToMap(params);
        for (Map.Entry<String, String> entry : valuesMap.entrySet()) {
            if (StringUtils.isNotBlank(entry.getKey())) {
                fieldParams.add(new FieldParam(entry.getKey(), entry.getValue()));
            }
        }
        if (sort) {
            Collections.sort(fieldParams, ComparatorFactory.getComparator("value"));
        }
        return fieldParams;
    }

    /**
     * Sets the response content type as a side effect and returns a new, empty, mutable context
     * for each request.
     */
    private Map<String, Object> initVelocityContext(HttpServletResponse resp) {
        resp.setContentType("text/html;charset=utf-8");
        return new HashMap<String, Object>();
    }

    /**
     * An immutable id/value pair that the template reads through its getters. It is used both for
     * parsed choices and for plain lists of field names.
     */
    public static final class FieldParam {
        private final String id;

        private final String value;

        public FieldParam(String id, String value) {
            this.id = id;
            this.value = value;
        }

        public String getId() {
            return id;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return "FieldParam{" +
                    "id='" + id + '\'' +
                    ", value='" + value + '\'' +
                    '}';
        }
    }


    /**
     * Creates a new context bound to the given page on each call, sharing the injected services.
     * findForms builds one per form so field definitions resolve against that form's name.
     */
    public UserServiceContext createUserServiceContext(ConfiFormsPage confiFormsPage) {
        return new UserServiceContext(confiFormsPage,
                pageManager,
                storageManager,
                xhtmlContent,
                formatSettingsManager,
                jiraConnectionManager,
                localeManager,
                timeZoneManager,
                i18NBeanFactory,
                attachmentManager,
                userMacroLibraryManager);
    }
}
