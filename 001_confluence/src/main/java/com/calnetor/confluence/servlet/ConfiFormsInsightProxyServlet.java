/*
 * Proxies Insight object lookups to Jira through the inherited JiraConnectionManager. Given an
 * application link and an object key, it returns either the raw JSON or a small HTML info box.
 * Errors are logged and passed to the parent's handleError, and a blank key produces no output.
 */
package com.calnetor.confluence.servlet;

import com.calnetor.confluence.plugins.confiforms.service.JiraConnectionManager;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.InsightObject;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class ConfiFormsInsightProxyServlet extends ConfiFormsJiraProxyServlet {

    public ConfiFormsInsightProxyServlet(JiraConnectionManager jiraConnectionManager) {
        super(jiraConnectionManager);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        doGet(req, resp);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String jiraAppLink = req.getParameter("appLink");
        String id = req.getParameter("key");
        // raw is false unless the parameter reads "true" in any case.
        boolean raw = Boolean.parseBoolean(req.getParameter("raw"));
        try {
            if (StringUtils.isNotBlank(id)) {
                if (raw) {
                    writeToClient(resp, jiraConnectionManager.getInsightObjectJSON(jiraAppLink, id));
                } else {
                    InsightObject insightObject = jiraConnectionManager.getInsightObject(jiraAppLink, id);
                    // There are three cases: a missing object shows its id beside an error
                    // lozenge; an object with a link shows its key and name in an anchor opening a
                    // new tab; otherwise key and name appear without a link. Each value is
                    // HTML-escaped before insertion.
                    String text = insightObject.isNotFound() ?
                            "<p><b>" + StringEscapeUtils.escapeHtml(insightObject.getId()) + "</b> - <span class=\"aui-lozenge aui-lozenge-error\">Not found</span></p>" :
                            insightObject.hasLink() ?
                                    "<p><a href=\"" + StringEscapeUtils.escapeHtml(insightObject.getLink()) + "\" target=\"_blank\"><b>" + StringEscapeUtils.escapeHtml(insightObject.getObjectKey()) + "</b> - " + StringEscapeUtils.escapeHtml(insightObject.getName()) + "</a></p>" :
                                    "<p><b>" + StringEscapeUtils.escapeHtml(insightObject.getObjectKey()) + "</b> - " + StringEscapeUtils.escapeHtml(insightObject.getName()) + "</p>";
                    // The chosen fragment is wrapped in an info message box before being written.
                    writeToClient(resp, "<div style=\"margin-top:5px\" class=\"aui-message info shadowed\">" + text + "</div>");
                }
            }
        } catch (Exception e) {
            ConfiLogger.logWarn("Could not retrieve Insight Object: ", e);
            handleError(resp, e);
        }
    }
}
