/*
 * Runs the query of a stored database configuration and returns its rows as registry entries in
 * JSON. The result goes into readyHtml, with the content type set through setHeaders. It reuses
 * the id, storageManager and pageManager fields of LoadDBConfigAction but replaces execute and
 * checks restrictions itself. Failures are reported as plain text.
 */
package com.calnetor.confluence.plugins.confiforms.action.rest.config;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.xwork.ParameterSafe;
import com.calnetor.confluence.plugins.confiforms.action.BaseAction;
import com.calnetor.confluence.plugins.confiforms.action.config.DBConfig;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.service.ValueFinder;
import com.calnetor.confluence.plugins.confiforms.service.db.DBResultRow;
import com.calnetor.confluence.plugins.confiforms.util.AppActionContext;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * Service to get mappings between a DB configuration query result and registry entries
 *
 */
public class ShowDBToRegEntryMapping extends LoadDBConfigAction {

    /**
     * sql may come from the request, but it is replaced whenever the config has a query. queryId
     * picks one of the config's named queries.
     */
    private String sql;
    private String queryId;

    @ParameterSafe
    public void setSql(String sql) {
        this.sql = sql;
    }

    @ParameterSafe
    public void setQueryId(String queryId) {
        this.queryId = queryId;
    }

    @Override
    public String execute() throws Exception {
        DBConfig config = null;

        try {
            if (StringUtils.isNotBlank(id)) {
                config = storageManager.loadDbConfig(id, true);

                if (config != null) {
                    // Non-admins need access through the edit restrictions when the config has
                    // them, otherwise through its general restrictions. Anonymous users are
                    // refused even if that check passes, and administrators skip the whole
                    // condition.
                    if (!isAdmin() && ((config.hasEditRestrictions() ?
                            !BaseAction.hasAccessToConfig(config.getEditRestrictionsSet(), userAccessor, AuthenticatedUserThreadLocal.getUsername()) :
                            !BaseAction.hasAccessToConfig(config.getRestrictionsSet(), userAccessor, AuthenticatedUserThreadLocal.getUsername())) ||
                            AuthenticatedUserThreadLocal.isAnonymousUser())) {

                        readyHtml = "Configuration was not found. Configuration id is incorrect";
                        setHeaders("text");

                    } else {
                        if (config.hasQuery()) {
                            String querySQL = config.lookupQuery(queryId);

                            // A blank lookup result, for example from an unknown queryId, falls
                            // back to getQuerySQL.
                            if (StringUtils.isBlank(querySQL)) {
                                sql = config.getQuerySQL();
                            } else {
                                sql = querySQL;
                            }
                        }

                        if (ValueFinder.hasEntryRef(sql)) {
                            readyHtml = "Showing mapping for proxy enabled configurations is not supported";
                            setHeaders("text");
                            return SUCCESS;
                        }

                        UserServiceContext userServiceContext = getUserServiceContext();

                        // Context variables are filled in against an empty RegEntry and the
                        // current user, with no extra values.
                        sql = ValueFinder.applyContextDataVars(sql, new RegEntry(), AuthenticatedUserThreadLocal.get(), Collections.<String>emptyList(),
                                false, false, userServiceContext, true);

                        int i = 0;

                        // A blank statement after substitution is reported as a text message,
                        // including a missing sql parameter when the config has no query.
                        if (StringUtils.isNotBlank(sql)) {
                            List<RegEntry> entries = new ArrayList<RegEntry>();

                            List<DBResultRow> dbRows = storageManager.queryForRows(config.getId(), sql, true, userServiceContext, true);

                            for (DBResultRow dbRow : dbRows) {
                                RegEntry entry = dbRow.asRegEntry();


                                // Rows are numbered 1, 2, 3 in result order and stamped with the
                                // current time, so the record ids follow the query's row order.
                                i += 1;

                                entry.setRecordId(i);
                                entry.setCreated(System.currentTimeMillis());
                                entries.add(entry);
                            }

                            // dumpToJSON returns bytes, which are decoded as UTF-8 to match the
                            // declared charset.
                            readyHtml = new String(storageManager.dumpToJSON(entries), StandardCharsets.UTF_8);
                            setHeaders("application/json;charset=utf-8");

                        } else {
                            readyHtml = "SQL query parameter (sql) is missing";
                            setHeaders("text");
                        }
                    }
                } else {
                    readyHtml = "You must have Confluence administrator permissions or have access to this configuration to use this service";
                    setHeaders("text");
                }
            } else {
                readyHtml = "Configuration was not found";
                setHeaders("text");
            }
        } catch (Throwable e) {
            readyHtml = "Could not create DB mappings, as the request has resulted in an error. " +
            		(StringUtils.isBlank(e.getMessage()) ? "" : e.getMessage()) + " Please see " +
                    "Confluence server logs for the detailed information";
            setHeaders("text");

            ConfiLogger.log("DB-service connection mappings creation has failed.", e);
        }

        return SUCCESS;
    }


    /**
     * Sets the content type and inline disposition on the current response, and does nothing when
     * no response is available.
     */
    protected void setHeaders(String type) {
        HttpServletResponse response = AppActionContext.getResponse();
        if (response != null) {
            response.setHeader("Content-Type", type);
            response.setHeader("Content-Disposition", "inline");
        }
    }

    /**
     * Creates a new context on each call that holds only pageManager and storageManager, with
     * every other argument null.
     */
    public UserServiceContext getUserServiceContext() {
        return new UserServiceContext(null, pageManager, storageManager, null, null, null, null, null, null, null,
                null);
    }


}
