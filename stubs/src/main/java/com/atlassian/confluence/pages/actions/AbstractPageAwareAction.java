// Stand-in for the Confluence host API: action base for a page given by the pageId parameter (view check).
package com.atlassian.confluence.pages.actions;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.PluginAccessor;
import com.opensymphony.xwork2.ActionContext;
import javax.servlet.http.HttpServletRequest;
import org.apache.struts2.ServletActionContext;

public class AbstractPageAwareAction extends ConfluenceActionSupport {
    protected AccessModeService accessModeService;
    protected SpaceManager spaceManager;
    protected PluginAccessor pluginAccessor;
    private AbstractPage page;
    private long pageId;

    /** The host's page interceptor sets the page loaded for the pageId request parameter. */
    public void setPage(AbstractPage page) {
        this.page = page;
    }

    public AbstractPage getPage() {
        return page;
    }

    public long getPageId() {
        return page != null ? page.getId() : pageId;
    }

    public void setPageId(long pageId) {
        this.pageId = pageId;
    }

    public boolean isPermitted() {
        return !isViewPermissionRequired() || page == null || permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, page);
    }

    public boolean isViewPermissionRequired() {
        return true;
    }

    protected String getTemplateName() {
        return null;
    }

    protected HttpServletRequest getCurrentRequest() {
        return ActionContext.getContext() == null ? null : ServletActionContext.getRequest();
    }

    public void setAccessModeService(AccessModeService accessModeService) {
        this.accessModeService = accessModeService;
    }

    public void setSpaceManager(SpaceManager spaceManager) {
        this.spaceManager = spaceManager;
    }

    public void setPluginAccessor(PluginAccessor pluginAccessor) {
        this.pluginAccessor = pluginAccessor;
    }

    /**
     * The manager passed in is ignored in this stub; Confluence's setter keeps it for the action
     * to use.
     */
    public void setFormatSettingsManager(FormatSettingsManager formatSettingsManager) {
    }
}
