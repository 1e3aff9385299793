/*
 * Renders an HTML fragment from a Velocity template that lists application links as selectable
 * services for a macro parameter field. doGet reads the selectedJAL, allServices and fieldName
 * parameters into a fresh context map. It adds a blank service entry first, then either every
 * application link or only the Jira ones, both obtained through JiraConnectionManager. A link is
 * marked selected when its name matches selectedJAL, or when no selection was given and it is the
 * primary link. POST requests take the same path as GET.
 */
package com.calnetor.confluence.servlet;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.calnetor.confluence.plugins.confiforms.ConfiFormMacro;
import com.calnetor.confluence.plugins.confiforms.service.AppLinkService;
import com.calnetor.confluence.plugins.confiforms.service.JiraConnectionManager;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class ConfiformIFTTTServlet extends HttpServlet {

  /**
   * The path is derived from ConfiFormMacro's package by turning dots into slashes, so a package
   * a.b.c yields "a/b/c/templates/ifttt-params.vm".
   */
  static final String TEMPLATE_MACRO_PARAMS = ConfiFormMacro.class.getPackage().getName().replaceAll("\\.", "/") + "/templates/ifttt-params.vm";
  final JiraConnectionManager jiraConnectionManager;
  final XhtmlContent xhtmlContent;
  final TemplateRenderer renderer;

  public ConfiformIFTTTServlet(
          TemplateRenderer renderer,
          XhtmlContent xhtmlContent,
          JiraConnectionManager jiraConnectionManager) {
    this.renderer = renderer;
    this.xhtmlContent = xhtmlContent;
    this.jiraConnectionManager = jiraConnectionManager;
  }

  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    // The content type, including its UTF-8 charset, is set here, before getWriter is called,
    // because a charset set after the writer is obtained does not apply to it.
    Map<String, Object> context = initVelocityContext(resp);

    String selectedJAL = getParameterValue(req, "selectedJAL");
    // parseBoolean gives false for a missing value or anything other than "true" in any letter
    // case, so by default only Jira links are listed.
    boolean allServices = Boolean.parseBoolean(getParameterValue(req, "allServices"));

    context.put("selectedJAL", selectedJAL);
    String fieldName = getParameterValue(req, "fieldName");
    // A missing or blank fieldName falls back to "extras".
    context.put("fieldName", StringUtils.isBlank(fieldName) ? "extras" : fieldName);

    ArrayList<AppLinkService> services = new ArrayList<AppLinkService>();
    // The blank entry is selected only when selectedJAL is blank; in that case the primary link
    // from the lookup below is also flagged selected.
    services.add(new AppLinkService("", StringUtils.isBlank(selectedJAL)));

    services.addAll(allServices ? lookupAllServices(selectedJAL) : lookupJiraServices(selectedJAL));
    context.put("baseUrl", GeneralUtils.getBaseUrl());
    context.put("appLinkServices", services);
    // An empty serviceType accompanies the full list and "JIRA" accompanies the Jira-only list.
    context.put("serviceType", allServices ? "" : "JIRA");

    PrintWriter writer = resp.getWriter();
    renderer.render(TEMPLATE_MACRO_PARAMS, context, writer);
    writer.close();
  }

  /**
   * Selection rule: with selectedJS "X", only a link named exactly "X" gets true (the comparison
   * is case-sensitive); with selectedJS blank, only a primary link gets true.
   */
  private List<AppLinkService> lookupAllServices(String selectedJS) {
    List<AppLinkService> appLinkServices = new ArrayList<AppLinkService>();
    Iterable<ApplicationLink> applicationLinks = jiraConnectionManager.lookupAllAppLinks();
    for (ApplicationLink appLink : applicationLinks) {
      appLinkServices.add(new AppLinkService(appLink.getName(), appLink.getName().equals(selectedJS) || (StringUtils.isBlank(selectedJS) && appLink.isPrimary())));
    }
    return appLinkServices;
  }

  /**
   * Applies the same selection rule as lookupAllServices, but only to the links returned by
   * lookupJiraAppLinks.
   */
  private List<AppLinkService> lookupJiraServices(String selectedJS) {
    List<AppLinkService> appLinkServices = new ArrayList<AppLinkService>();
    Iterable<ApplicationLink> applicationLinks = jiraConnectionManager.lookupJiraAppLinks();
    for (ApplicationLink appLink : applicationLinks) {
      appLinkServices.add(new AppLinkService(appLink.getName(), appLink.getName().equals(selectedJS) || (StringUtils.isBlank(selectedJS) && appLink.isPrimary())));
    }
    return appLinkServices;
  }

  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    doGet(req, resp);
  }

  private Map<String, Object> initVelocityContext(HttpServletResponse resp) {
    resp.setContentType("text/html;charset=utf-8");

    return new HashMap<String, Object>();
  }

  private String getParameterValue(HttpServletRequest req, String key) {
    // Returns null when the parameter is absent; callers handle this through isBlank or
    // parseBoolean.
    return req.getParameter(key);
  }
}
