// Stand-in for the Confluence host: the web front that logs users in and hands each request to a page view, action, servlet or REST resource of the plug-in.
package standin.host;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.actions.AbstractPageAwareAction;
import com.atlassian.confluence.plugins.index.api.Extractor2;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.migration.app.ConfluenceSpaceContainerV1;
import com.atlassian.migration.app.ContainerV1;
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.atlassian.migration.app.gateway.MigrationDetailsV1;
import com.atlassian.migration.app.listener.DiscoverableListener;
import com.atlassian.confluence.search.v2.ContentSearch;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SearchResult;
import com.atlassian.confluence.search.v2.query.MultiTextFieldQuery;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.plugin.web.Condition;
import com.atlassian.renderer.WikiStyleRenderer;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.opensymphony.xwork2.ActionContext;
import com.opensymphony.xwork2.ActionInvocation;

import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.Filter;
import javax.servlet.FilterConfig;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.struts2.ServletActionContext;
import org.apache.struts2.dispatcher.multipart.JakartaMultiPartRequest;
import org.apache.struts2.dispatcher.multipart.MultiPartRequestWrapper;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class HostServlet extends HttpServlet {
    private static final String RESOURCES = "/download/resources/";
    private static final String AJS = "standin/host/ajs.js";
    private final HostRunner runner;
    private final Map<String, Element> actions = new HashMap<>();
    private final Map<String, Servlet> servlets = new LinkedHashMap<>();
    private final Map<String, Servlet> rest = new LinkedHashMap<>();
    private Filter filter;
    private final java.util.List<DiscoverableListener> migrationListeners = new java.util.ArrayList<>();

    HostServlet(HostRunner runner) {
        this.runner = runner;
    }

    @Override
    public void init() throws ServletException {
        Thread.currentThread().setContextClassLoader(runner.bundle);
        try {
            for (Element e : elements("xhtml-macro")) {
                runner.host.getBean(XhtmlContent.class).getMacros().put(e.getAttribute("name"), (Macro) create(e.getAttribute("class")));
            }
            for (Element e : elements("macro")) {
                runner.host.getBean(WikiStyleRenderer.class).getMacros().put(e.getAttribute("name"), (BaseMacro) create(e.getAttribute("class")));
            }
            for (Element pkg : elements("package")) {
                NodeList list = pkg.getElementsByTagName("action");
                for (int i = 0; i < list.getLength(); i++) {
                    Element action = (Element) list.item(i);
                    actions.put(pkg.getAttribute("namespace") + "/" + action.getAttribute("name") + ".action", action);
                }
            }
            for (Element e : elements("servlet")) {
                Servlet servlet = (Servlet) create(e.getAttribute("class"));
                servlet.init(config(e.getAttribute("key")));
                servlets.put("/plugins/servlet" + text(e, "url-pattern"), servlet);
            }
            for (Element e : elements("rest")) {
                ResourceConfig resources = new ResourceConfig().register(JacksonFeature.class).register(MultiPartFeature.class);
                for (Object bean : runner.plugin.getBeansWithAnnotation(javax.ws.rs.Path.class).values()) {
                    if (bean.getClass().getName().startsWith(text(e, "package"))) {
                        resources.register(bean);
                    }
                }
                ServletContainer container = new ServletContainer(resources);
                container.init(config(e.getAttribute("key")));
                // Only the numbered version path is mapped; Confluence also serves a REST module's
                // resources with latest in place of the version.
                rest.put("/rest" + e.getAttribute("path") + "/" + e.getAttribute("version"), container);
            }
            for (Element e : elements("extractor2")) {
                runner.host.getBean(ConfluenceIndexer.class).addExtractor((Extractor2) create(e.getAttribute("class")));
            }
            for (Element e : elements("component")) {
                if (e.getElementsByTagName("interface").getLength() > 0 && DiscoverableListener.class.getName().equals(text(e, "interface"))) {
                    migrationListeners.add((DiscoverableListener) runner.plugin.getBean(runner.bundle.loadClass(e.getAttribute("class"))));
                }
            }
            for (Element e : elements("servlet-filter")) {
                // Each filter replaces the previous one, so only the descriptor's last
                // servlet-filter runs, and it runs on every request; Confluence chains all of
                // them, each on its own url-pattern and location.
                filter = (Filter) create(e.getAttribute("class"));
                filter.init((FilterConfig) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {FilterConfig.class},
                        (p, m, a) -> "getServletContext".equals(m.getName()) ? getServletContext() : null));
            }
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }

    private Iterable<Element> elements(String tag) {
        NodeList list = runner.descriptor.getElementsByTagName(tag);
        java.util.List<Element> result = new java.util.ArrayList<>();
        for (int i = 0; i < list.getLength(); i++) {
            result.add((Element) list.item(i));
        }
        return result;
    }

    private static String text(Element e, String tag) {
        return e.getElementsByTagName(tag).item(0).getTextContent().trim();
    }

    private ServletConfig config(String name) {
        return (ServletConfig) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ServletConfig.class}, (p, m, a) -> {
            switch (m.getName()) {
                case "getServletContext": return getServletContext();
                case "getServletName": return name;
                case "getInitParameterNames": return Collections.emptyEnumeration();
                default: return null;
            }
        });
    }

    /** Creates a plug-in object as the host does: constructor injection, then the setters by type. */
    Object create(String className) throws Exception {
        AutowireCapableBeanFactory factory = runner.plugin.getAutowireCapableBeanFactory();
        Object object = factory.createBean(runner.bundle.loadClass(className));
        for (PropertyDescriptor property : BeanUtils.getPropertyDescriptors(object.getClass())) {
            Method setter = property.getWriteMethod();
            if (setter == null || BeanUtils.isSimpleProperty(property.getPropertyType())) {
                continue;
            }
            String[] names = BeanFactoryUtils.beanNamesForTypeIncludingAncestors(runner.plugin, property.getPropertyType());
            String name = names.length == 1 ? names[0] : runner.plugin.containsBean(property.getName()) ? property.getName() : null;
            Object bean = name == null ? null : runner.plugin.getBean(name);
            if (property.getPropertyType().isInstance(bean)) {
                setter.invoke(object, bean);
            }
        }
        return object;
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        Thread.currentThread().setContextClassLoader(runner.bundle);
        req.setCharacterEncoding("UTF-8");
        String auth = req.getHeader("Authorization");
        ConfluenceUser user = null;
        if (auth != null && auth.startsWith("Basic ")) {
            // Credentials come only from a Basic header on each request, with no login page and no
            // login kept in the session, and a request without the header runs as anonymous;
            // Confluence also logs users in through its login form.
            String[] credentials = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
            user = runner.host.getBean(UserAccessor.class).getUserByName(credentials[0]);
            if (user == null || credentials.length < 2 || !credentials[1].equals(runner.passwords.get(credentials[0]))) {
                res.setHeader("WWW-Authenticate", "Basic realm=\"host\"");
                res.sendError(401);
                return;
            }
        }
        if (req.getSession().getAttribute("atl_token") == null) {
            req.getSession().setAttribute("atl_token", UUID.randomUUID().toString());
        }
        AuthenticatedUserThreadLocal.set(user);
        ServletContextThreadLocal.setRequest(req);
        ActionContext.setContext(new ActionContext(new HashMap<>()));
        ServletActionContext.setRequest(req);
        ServletActionContext.setResponse(res);
        try {
            if (filter != null) {
                filter.doFilter(req, res, (rq, rs) -> dispatch((HttpServletRequest) rq, (HttpServletResponse) rs));
            } else {
                dispatch(req, res);
            }
        } catch (Exception e) {
            System.err.println("Request failed: " + req.getRequestURI());
            e.printStackTrace();
            throw e instanceof ServletException ? (ServletException) e : new ServletException(e);
        } finally {
            AuthenticatedUserThreadLocal.set(null);
            ServletContextThreadLocal.setRequest(null);
            ActionContext.setContext(null);
        }
    }

    private void dispatch(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
        String path = req.getRequestURI();
        try {
            if (path.startsWith(RESOURCES)) {
                resource(path.substring(RESOURCES.length()), res);
            } else if (path.startsWith("/display/") || path.equals("/pages/viewpage.action") || path.equals("/pages/editpage.action")) {
                page(req, res); // the editor is not rebuilt: it shows the page
            } else if (path.equals("/images/icons/profilepics/default.svg")) {
                res.setContentType("image/svg+xml"); // the default avatar: a blank placeholder
                res.getWriter().write("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"48\" height=\"48\"/>");
            } else if (path.startsWith("/download/attachments/")) {
                attachment(req, res);
            } else if (path.equals("/pages/removepage.action")) {
                removePage(req, res);
            } else if (path.equals("/admin/migration/start.action")) {
                migrate(req, res);
            } else if (path.equals("/dosearchsite.action")) {
                search(req, res);
            } else if (servlets.containsKey(path)) {
                servlets.get(path).service(req, res);
            } else if (actions.containsKey(path)) {
                action(actions.get(path), req, res);
            } else if (path.equals("/")) {
                // The root path goes to the DEMO space's home page, where Confluence opens its
                // dashboard.
                res.sendRedirect("/display/DEMO/Home");
            } else {
                for (Map.Entry<String, Servlet> entry : rest.entrySet()) {
                    if (path.startsWith(entry.getKey() + "/")) {
                        req.getParameterMap(); // the host's filters read the form parameters before REST opens the body
                        entry.getValue().service(new HttpServletRequestWrapper(req) {
                            public String getServletPath() {
                                return entry.getKey();
                            }

                            public String getPathInfo() {
                                return path.substring(entry.getKey().length());
                            }
                        }, res);
                        return;
                    }
                }
                res.sendError(404);
            }
        } catch (IOException | ServletException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }

    private void resource(String name, HttpServletResponse res) throws IOException {
        // Files are looked up by their path in the plug-in, not, as in Confluence, by plug-in key
        // and module key followed by the resource's name.
        InputStream in = name.startsWith("com/calnetor/") ? runner.bundle.getResourceAsStream(name) : name.equals(AJS) ? getClass().getResourceAsStream("/" + AJS) : null;
        if (in == null) {
            res.sendError(404);
            return;
        }
        res.setContentType(name.endsWith(".css") ? "text/css" : name.endsWith(".js") ? "text/javascript" : "application/octet-stream");
        try (InputStream input = in) {
            input.transferTo(res.getOutputStream());
        }
    }

    private void page(HttpServletRequest req, HttpServletResponse res) throws Exception {
        PageManager pages = runner.host.getBean(PageManager.class);
        AbstractPage page;
        if (req.getParameter("pageId") != null) {
            page = pages.getAbstractPage(Long.parseLong(req.getParameter("pageId")));
        } else {
            String[] parts = req.getRequestURI().substring("/display/".length()).split("/", 2);
            page = parts.length < 2 ? null : pages.getPage(parts[0], URLDecoder.decode(parts[1], "UTF-8").replace('+', ' '));
        }
        if (page == null) {
            res.sendError(404, "Page not found");
            return;
        }
        if (!runner.host.getBean(PermissionManager.class).hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, page)) {
            refuse(res);
            return;
        }
        String html = runner.host.getBean(XhtmlContent.class).convertStorageToView(page.getBodyAsString(), new DefaultConversionContext(page.toPageContext()));
        StringBuilder tools = new StringBuilder();
        for (Element item : elements("web-item")) {
            NodeList conditions = item.getElementsByTagName("condition");
            boolean profile = item.getAttribute("section").equals("system.profile");
            // Only the item's first condition is checked, with an empty context and no invert;
            // Confluence evaluates all of an item's conditions and honours invert="true".
            if ((profile || item.getAttribute("section").startsWith("system.content.action")) && (conditions.getLength() == 0
                    || ((Condition) create(((Element) conditions.item(0)).getAttribute("class"))).shouldDisplay(new HashMap<>()))) {
                // Only $page.id is filled into the link; Confluence renders a web-item link as a
                // Velocity template with the full context.
                tools.append("<a class=\"").append(profile ? "user-item" : "page-tool").append("\" id=\"").append(item.getAttribute("key")).append("\" href=\"").append(runner.getBaseUrl())
                        .append(text(item, "link").replace("$page.id", page.getIdAsString())).append("\">")
                        .append(StringEscapeUtils.escapeHtml(runner.host.getBean(I18NBeanFactory.class).getI18NBean().getText(((Element) item.getElementsByTagName("label").item(0)).getAttribute("key")))).append("</a>");
            }
        }
        res.setContentType("text/html;charset=UTF-8");
        res.getWriter().write("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + StringEscapeUtils.escapeHtml(page.getTitle()) + "</title>"
                + webResources() + "</head><body>"
                + "<h1 id=\"title-text\">" + StringEscapeUtils.escapeHtml(page.getTitle()) + "</h1><div id=\"page-tools\">" + tools + "</div><div id=\"main-content\" class=\"wiki-content\">" + html + "</div></body></html>");
    }

    /** The host's attachment download: the version asked for, else the latest, with its content type, to users who may view the page. */
    private void attachment(HttpServletRequest req, HttpServletResponse res) throws Exception {
        String[] parts = req.getPathInfo().substring("/download/attachments/".length()).split("/", 2);
        AbstractPage page = parts.length < 2 || !parts[0].matches("\\d+") ? null : runner.host.getBean(PageManager.class).getAbstractPage(Long.parseLong(parts[0]));
        if (page != null && !runner.host.getBean(PermissionManager.class).hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, page)) {
            refuse(res);
            return;
        }
        AttachmentManager attachments = runner.host.getBean(AttachmentManager.class);
        String version = req.getParameter("version");
        Attachment attachment = page == null ? null : version != null && version.matches("\\d+")
                ? attachments.getAttachment(page, parts[1], Integer.parseInt(version)) : attachments.getAttachment(page, parts[1]);
        InputStream in = attachment == null ? null : attachments.getAttachmentData(attachment);
        if (in == null) {
            res.sendError(404);
            return;
        }
        res.setContentType(StringUtils.defaultIfEmpty(attachment.getMediaType(), "application/octet-stream"));
        try (InputStream input = in) {
            input.transferTo(res.getOutputStream());
        }
    }

    /** The host's page removal: a POST by a user who may edit the page moves it to the trash, then the space's home page shows. */
    private void removePage(HttpServletRequest req, HttpServletResponse res) throws Exception {
        String pageId = StringUtils.defaultString(req.getParameter("pageId"));
        AbstractPage page = pageId.matches("\\d+") ? runner.host.getBean(PageManager.class).getAbstractPage(Long.parseLong(pageId)) : null;
        if (page == null) {
            res.sendError(404, "Page not found");
        } else if (!"POST".equals(req.getMethod())) {
            // A GET is refused with 405, where Confluence shows a confirmation page before
            // removing the page.
            res.sendError(405);
        } else if (!runner.host.getBean(PermissionManager.class).hasPermission(AuthenticatedUserThreadLocal.get(), Permission.EDIT, page)) {
            refuse(res);
        } else {
            runner.host.getBean(PageManager.class).trashPage(page);
            AbstractPage home = page.getSpace() == null ? null : page.getSpace().getHomePage();
            res.sendRedirect(home == null || home == page ? "/" : "/pages/viewpage.action?pageId=" + home.getId());
        }
    }

    /** The host's page library (the part of it the plug-in calls), then the plug-in's web resources' scripts. */
    private String webResources() {
        StringBuilder html = new StringBuilder("<script src=\"" + RESOURCES + AJS + "\"></script>");
        for (Element e : elements("web-resource")) {
            NodeList list = e.getElementsByTagName("resource");
            for (int i = 0; i < list.getLength(); i++) {
                html.append("<script src=\"").append(RESOURCES).append(((Element) list.item(i)).getAttribute("location")).append("\"></script>");
            }
        }
        return html.toString();
    }

    /** The host's app migration (its cloud side is not rebuilt): every space, page ids mapped to themselves; lists what the apps sent. */
    private void migrate(HttpServletRequest req, HttpServletResponse res) throws Exception {
        if (!runner.host.getBean(PermissionManager.class).isConfluenceAdministrator(AuthenticatedUserThreadLocal.get())) {
            refuse(res);
            return;
        }
        java.util.List<ContainerV1> spaces = new java.util.ArrayList<>();
        for (Space space : runner.host.getBean(SpaceManager.class).getAllSpaces()) {
            spaces.add(new ConfluenceSpaceContainerV1(space.getKey()));
        }
        Map<String, String> pages = new HashMap<>();
        for (AbstractPage page : runner.host.getBean(PageManager.class).getAllContent()) {
            pages.put(page.getIdAsString(), page.getIdAsString());
        }
        String transferId = UUID.randomUUID().toString();
        AppCloudMigrationGateway gateway = new AppCloudMigrationGateway(spaces, Map.of("confluence:page", pages));
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><body><h1>App migration " + transferId + "</h1><ul>");
        for (DiscoverableListener listener : migrationListeners) {
            listener.onStartAppMigration(gateway, transferId, new MigrationDetailsV1(transferId, runner.getBaseUrl()));
            for (String label : gateway.getAppDataLabels(transferId)) {
                html.append("<li>").append(StringEscapeUtils.escapeHtml(listener.getServerAppKey() + " " + label + ": " + new String(gateway.getAppData(transferId, label), StandardCharsets.UTF_8))).append("</li>");
            }
        }
        res.setContentType("text/html;charset=UTF-8");
        res.getWriter().write(html.append("</ul></body></html>").toString());
    }

    /** The site search: pages whose title or indexed text (page text and what the extractors added) holds every word. */
    private void search(HttpServletRequest req, HttpServletResponse res) throws Exception {
        String query = String.join(" AND ", StringUtils.split(StringUtils.defaultString(req.getParameter("queryString"))));
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Search</title></head><body><ol class=\"search-results\">");
        for (SearchResult hit : runner.host.getBean(SearchManager.class).search(new ContentSearch(
                new MultiTextFieldQuery(query, new String[] {"title", "contentBody"}), null, 0, 100))) {
            html.append("<li><a href=\"").append(StringEscapeUtils.escapeHtml(hit.getUrlPath())).append("\">").append(StringEscapeUtils.escapeHtml(hit.getDisplayTitle())).append("</a></li>");
        }
        res.setContentType("text/html;charset=UTF-8");
        res.getWriter().write(html.append("</ol></body></html>").toString());
    }

    private void refuse(HttpServletResponse res) throws IOException {
        if (AuthenticatedUserThreadLocal.get() == null) {
            res.setHeader("WWW-Authenticate", "Basic realm=\"host\"");
            res.sendError(401);
        } else {
            res.sendError(403, "You are not permitted to see this");
        }
    }

    private void action(Element def, HttpServletRequest req, HttpServletResponse res) throws Exception {
        // Any signed-in administrator passes at once, with no secure administrator session, which
        // Confluence by default asks for before its admin pages.
        if (req.getRequestURI().startsWith("/admin/") && !runner.host.getBean(PermissionManager.class).isConfluenceAdministrator(AuthenticatedUserThreadLocal.get())) {
            refuse(res);
            return;
        }
        Object action = create(def.getAttribute("class"));
        if (req.getContentType() != null && req.getContentType().startsWith("multipart/form-data")) {
            JakartaMultiPartRequest multipart = new JakartaMultiPartRequest();
            // The upload limit is fixed at 100 MB, which in Confluence is only the default of its
            // maximum attachment size setting.
            multipart.setMaxSize("104857600");
            multipart.setMaxStringLength("104857600");
            req = new MultiPartRequestWrapper(multipart, req, System.getProperty("java.io.tmpdir"),
                    action instanceof ConfluenceActionSupport ? (ConfluenceActionSupport) action : null, true);
            // the host's own wrapper around the multipart request, as the plug-in unwraps one level to reach it
            ServletActionContext.setRequest(new HttpServletRequestWrapper(req));
        }
        ActionInvocation invocation = (ActionInvocation) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ActionInvocation.class},
                (p, m, a) -> "getAction".equals(m.getName()) ? action : null);
        ActionContext.getContext().setActionInvocation(invocation);
        BeanWrapperImpl wrapper = new BeanWrapperImpl(action);
        for (Map.Entry<String, String[]> param : req.getParameterMap().entrySet()) {
            String name = param.getKey();
            // Only top-level simple properties are bound, each from its first value unless the
            // property is an array, and nested names such as a.b are skipped. So @ParameterSafe
            // changes nothing here, unlike Confluence, where it lets such parameters reach the
            // marked member.
            if (wrapper.isWritableProperty(name) && BeanUtils.isSimpleProperty(wrapper.getPropertyType(name))) {
                try {
                    wrapper.setPropertyValue(name, wrapper.getPropertyType(name).isArray() ? param.getValue() : param.getValue()[0]);
                } catch (RuntimeException e) {
                    // xwork leaves a property it cannot convert unset
                }
            }
        }
        if (action instanceof AbstractPageAwareAction) {
            AbstractPageAwareAction pageAware = (AbstractPageAwareAction) action;
            String pageId = req.getParameter("pageId");
            if (pageId != null && pageId.matches("\\d+")) {
                pageAware.setPage(runner.host.getBean(PageManager.class).getAbstractPage(Long.parseLong(pageId)));
            }
            if (!pageAware.isPermitted()) {
                refuse(res);
                return;
            }
        }
        String methodName = def.getAttribute("method").isEmpty() ? "execute" : def.getAttribute("method");
        // @PermittedMethods is not read, so the method runs for any HTTP method; Confluence
        // refuses a method the annotation does not list.
        Method method = action.getClass().getMethod(methodName);
        com.atlassian.xwork.RequireSecurityToken token = method.getAnnotation(com.atlassian.xwork.RequireSecurityToken.class);
        if (token != null && token.value() && !String.valueOf(req.getSession().getAttribute("atl_token")).equals(req.getParameter("atl_token"))) {
            res.sendError(403, "The security token is missing or wrong");
            return;
        }
        String result = (String) method.invoke(action);
        Element chosen = null;
        NodeList results = def.getElementsByTagName("result");
        for (int i = 0; i < results.getLength(); i++) {
            if (((Element) results.item(i)).getAttribute("name").equals(result)) {
                chosen = (Element) results.item(i);
            }
        }
        if (chosen == null) {
            if (!res.isCommitted() && result != null && !"none".equals(result)) {
                res.sendError(500, "No result '" + result + "' for " + req.getRequestURI());
            }
            return;
        }
        String value = chosen.getTextContent().trim();
        if ("redirect".equals(chosen.getAttribute("type"))) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\$\\{(\\w+)}").matcher(value);
            StringBuffer target = new StringBuffer();
            while (m.find()) {
                Object v = wrapper.isReadableProperty(m.group(1)) ? wrapper.getPropertyValue(m.group(1)) : null;
                m.appendReplacement(target, java.util.regex.Matcher.quoteReplacement(v == null ? "" : v.toString()));
            }
            m.appendTail(target);
            res.sendRedirect(target.length() == 0 ? "/" : target.toString());
            return;
        }
        Map<String, Object> context = new HashMap<>();
        context.put("action", action);
        context.put("req", req);
        context.put("baseUrl", runner.getBaseUrl());
        context.put("atl_token", req.getSession().getAttribute("atl_token"));
        StringWriter out = new StringWriter();
        // The template sees only action, req, baseUrl and atl_token; Confluence's Velocity context
        // carries many more host objects, such as $i18n.
        VelocityUtils.writeRenderedTemplate(out, value.startsWith("/") ? value.substring(1) : value, context);
        res.setCharacterEncoding("UTF-8"); // the host's encoding, on the type the action set, else on HTML
        if (res.getContentType() == null) {
            res.setContentType("text/html;charset=UTF-8");
        }
        res.getWriter().write(out.toString().replaceFirst("</head>", webResources() + "</head>"));
    }
}
