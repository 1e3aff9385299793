/*
 * Shows a Confluence page's body in storage format in an editable form and saves the edited text
 * back to that page. GET and POST run the same checks in the same order: a missing or unviewable
 * page gets a 404, and a disabled storage-editor condition or missing edit permission redirects to
 * the page's view URL. GET renders the stored body through printEditor. POST replaces the body
 * with the submitted pageStorage text and saves it. Success redirects to the view page, while any
 * thrown error re-renders the form with the submitted text and the error message.
 */
package com.calnetor.confluence.servlet;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.calnetor.confluence.plugins.confiforms.service.settings.ConfiFormsSettingsManager;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Access is not limited at the servlet level, so each handler checks view and edit permission
 * itself, for the user taken from AuthenticatedUserThreadLocal.
 */
@UnrestrictedAccess
public class ConfiformStorageEditorServlet extends HttpServlet {
  private final PageManager pageManager;
  private final PermissionManager permissionManager;
  /**
   * Built once in the constructor and shared by both handlers, which call shouldDisplay with a
   * null context.
   */
  private final StorageEditorEnabledCondition storageEditorEnabled;

  public ConfiformStorageEditorServlet(PageManager pageManager, PermissionManager permissionManager,
                                       ConfiFormsSettingsManager confiFormsSettingsManager, UserAccessor userAccessor) {
    this.pageManager = pageManager;
    this.permissionManager = permissionManager;
    this.storageEditorEnabled = new StorageEditorEnabledCondition(confiFormsSettingsManager, userAccessor);
  }

  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    String pageId = GeneralUtils.xssSafe(req.getParameter("pageId"));
    Page page = pageManager.getPage(GeneralUtils.toLong(pageId));
    // A missing page and a page the user may not view both answer 404, so the response does not
    // tell the two cases apart.
    if (page == null || !permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, page)) {
      resp.sendError(404, "Page not found");
      return;
    }
    // This check runs only after the view check, so a user who may view the page but not edit it
    // is sent back to the page instead of getting an error.
    if (!storageEditorEnabled.shouldDisplay(null) || !permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.EDIT, page)) {
      redirectToViewPage(resp, pageId);
      return;
    }

    String pageStorage = req.getParameter("pageStorage");
    // The whole body is replaced by the submitted text, which is used as given here; any problem
    // with it only shows up as an exception from the save below.
    page.setBodyAsString(pageStorage);
    try {
      pageManager.saveContentEntity(page, new DefaultSaveContext(false, true, false));
      redirectToViewPage(resp, pageId);
    } catch (Throwable e) {
      // The form is re-rendered with the submitted text rather than the stored body, so the user's
      // edits stay in the textarea alongside the error.
      printEditor(resp, pageId, page, pageStorage, e.getMessage());
    }
  }

  private static void redirectToViewPage(HttpServletResponse resp, String pageId) throws IOException {
    resp.sendRedirect(getViewPageUrl(pageId));
  }

  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    String pageId = GeneralUtils.xssSafe(req.getParameter("pageId"));
    // Ids that are blank, or that toLong turns into 0, are rejected before any page lookup.
    if (StringUtils.isBlank(pageId) || GeneralUtils.toLong(pageId) == 0) {
      resp.sendError(404, "Page not found");
      return;
    }
    resp.setContentType("text/html");

    Page page = pageManager.getPage(GeneralUtils.toLong(pageId));
    if (page == null || !permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, page)) {
      resp.sendError(404, "Page not found");
      return;
    }
    if (!storageEditorEnabled.shouldDisplay(null) || !permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.EDIT, page)) {
      redirectToViewPage(resp, pageId);
      return;
    }

    String pageStorage = page.getBodyAsString();

    // An empty error message fails isNotBlank in printEditor, so no error block is rendered.
    printEditor(resp, pageId, page, pageStorage, "");
  }

  /**
   * The form has no action attribute, so it posts to the current URL, and the pageId in that query
   * string is what doPost reads. The markup is written in one piece as UTF-8 bytes.
   */
  private static void printEditor(HttpServletResponse resp, String pageId, Page page, String pageStorage, String errorMessage) throws IOException {
    ServletOutputStream os = null;
    try {
      os = resp.getOutputStream();
      os.write(("<html>\n" +
        "<head>\n" +
        "<meta name=\"decorator\"\n" +
        "content=\"atl.general\"/>\n" +
        "</head>\n" +
        "<body><form class=\"aui\" method=\"POST\"><h1><a href=\"" +
        getViewPageUrl(pageId) +
        "\">" + GeneralUtils.xssSafe(page.getTitle()) +
        "</a></h1><br/>" +
        (StringUtils.isNotBlank(errorMessage) ? printErrorMessage(GeneralUtils.xssSafe(errorMessage)) : "") +
        "<input type=\"hidden\" value=\"" +
        pageId +
        "\"/><textarea class=\"textarea\" name=\"pageStorage\" rows=\"20\" style=\"width:100%;min-width:100%\">" +
        GeneralUtils.xssSafe(pageStorage) +
        "</textarea>" +
        "<div class=\"description\">This is the contents of your page in a <a href=\"https://confluence.atlassian.com/doc/confluence-storage-format-790796544.html\" target=\"_blank\">storage format used by Confluence</a>. " +
        "You can modify (or replace) it directly and update your page contents, by using the 'Save' button below" +
        "</div>" +
        "<button id=\"storageFormatEditFormSubmit\" type=\"submit\" class=\"aui-button aui-button-primary\" name=\"storageFormatEditFormSubmit\">Save</button>\n" +
        "<span style=\"padding-top: 3px;padding-left:  5px;\"> | </span> <a href=\"" +
        getViewPageUrl(pageId) +
        "\" style=\"cursor: pointer\" name=\"storageFormatEditFormCancel\" title=\"Cancel\">Cancel</a>\n" +
        "</form></body>\n" +
        "</html>").getBytes(StandardCharsets.UTF_8));
    } finally {
      // The stream is null if getOutputStream threw; closeQuietly also drops any error raised
      // while closing.
      if (os != null) {
        IOUtils.closeQuietly(os);
      }
    }
  }

  /**
   * Callers pass an already escaped message, which is inserted into the list item unchanged.
   */
  private static String printErrorMessage(String errorMessage) {
    return "    <div class=\"aui-message aui-message-error\"\n" +
      "         style=\"margin-top: 10px;padding-bottom: 10px;\">\n" +
      "      <strong>The operation could not be completed because of the following:</strong>\n" +
      "      <ul>\n" +
      "          <li>" + errorMessage + "</li>\n" +
      "      </ul>\n" +
      "    </div>";
  }

  /**
   * For pageId 123 this gives the base URL followed by /pages/viewpage.action?pageId=123.
   */
  private static String getViewPageUrl(String pageId) {
    return GeneralUtils.getBaseUrl() + "/pages/viewpage.action?pageId=" + pageId;
  }

}
