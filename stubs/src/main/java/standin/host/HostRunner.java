// Stand-in for the Confluence host: starts the host services, loads the plug-in from its descriptor and serves it over HTTP.
package standin.host;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.content.render.xhtml.FormatConverter;
import com.atlassian.confluence.core.ConfluencePropertySetManager;
import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.license.LicenseService;
import com.atlassian.confluence.mail.notification.NotificationManager;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.CommentManager;
import com.atlassian.confluence.pages.FileUploadManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.templates.PageTemplate;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.security.GateKeeper;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.login.LoginManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUserImpl;
import com.atlassian.confluence.user.PersonalInformationManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.UserDetailsManager;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.core.task.MultiQueueTaskManager;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.mywork.service.NotificationService;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugins.whitelist.OutboundWhitelist;
import com.atlassian.renderer.WikiStyleRenderer;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.w3c.dom.Document;

/**
 * Usage: HostRunner PLUGIN_JAR_OR_CLASSES SITE_FOLDER [PORT]. The site folder holds users.properties
 * (name=password,Full Name,email,group1 group2), pages/SPACEKEY/Title.xml (storage format; a folder named
 * like a page holds its children) and templates/[SPACEKEY/]Name.xml (page templates; global without a space folder). Pages, users and data live in memory for the run.
 */
public class HostRunner {
    /** The host services the plug-in is given, by type. */
    static final Class<?>[] SERVICES = {AttachmentManager.class, PageManager.class, SpaceManager.class, XhtmlContent.class,
            UserAccessor.class, PermissionManager.class, ContentPermissionManager.class, LabelManager.class,
            ContentPropertyManager.class, CommentManager.class, FileUploadManager.class, PageTemplateManager.class,
            SearchManager.class, SettingsManager.class, LocaleManager.class, FormatSettingsManager.class,
            I18NBeanFactory.class, BootstrapManager.class, LongRunningTaskManager.class, LicenseService.class,
            PluginSettingsFactory.class, TransactionTemplate.class, TimeZoneManager.class, UserManager.class,
            ActiveObjects.class, ApplicationLinkService.class, BandanaManager.class, ClusterLockService.class,
            EventPublisher.class, MailServerManager.class, MultiQueueTaskManager.class, OutboundWhitelist.class,
            PluginLicenseManager.class, PluginAccessor.class, AccessModeService.class, NotificationManager.class,
            ConfluenceIndexer.class, WikiStyleRenderer.class, FormatConverter.class, GateKeeper.class, LoginManager.class,
            PersonalInformationManager.class, UserDetailsManager.class, ConfluencePropertySetManager.class,
            TemplateRenderer.class, NotificationService.class};

    final Map<String, String> passwords = new HashMap<>();
    final AnnotationConfigApplicationContext host = new AnnotationConfigApplicationContext();
    AnnotationConfigApplicationContext plugin;
    PluginBundle bundle;
    Document descriptor;
    private Server server;

    public static void main(String[] args) throws Exception {
        HostRunner runner = new HostRunner();
        if (Boolean.getBoolean("confluence.jira.standin")) {
            System.setProperty("confluence.applink.url", standin.jira.JiraStandIn.start().getBaseUrl());
        }
        runner.start(Paths.get(args[0]), Paths.get(args[1]), args.length > 2 ? Integer.parseInt(args[2]) : 8090);
        System.out.println("Host started: " + runner.getBaseUrl() + "/display/DEMO/Home (log in as admin / admin)");
        runner.server.join();
    }

    public void start(Path pluginJar, Path site, int port) throws Exception {
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        // The server binds to the loopback address only, so it can be reached just from this
        // machine, while a default Confluence install listens on every interface.
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);

        for (Class<?> service : SERVICES) {
            host.registerBean(service);
        }
        host.refresh();
        ContainerManager.setContext(host);
        loadSite(site);

        URL url = pluginJar.toUri().toURL();
        bundle = new PluginBundle(url, getClass().getClassLoader(), this::serviceByName);
        descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(bundle.getResource("atlassian-plugin.xml").openStream());
        org.w3c.dom.Element root = descriptor.getDocumentElement();
        host.getBean(PluginAccessor.class).addPlugin(new com.atlassian.plugin.Plugin(root.getAttribute("key"), root.getAttribute("name"),
                new java.util.Date(), new com.atlassian.plugin.PluginInformation(root.getElementsByTagName("version").item(0).getTextContent(),
                root.getElementsByTagName("description").item(0).getTextContent())));
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(bundle);
        try {
            plugin = new AnnotationConfigApplicationContext();
            plugin.setParent(host);
            plugin.setClassLoader(bundle);
            // Confluence runs each plug-in as an OSGi bundle with its own components. Here every
            // annotated class under com.calnetor becomes a bean of one child context, and that
            // context can also see every host service.
            plugin.scan("com.calnetor");
            plugin.refresh();
            // From here ContainerManager autowires from the plug-in's context, which also reaches
            // its host parent, so plug-in beans are visible through it; Confluence's container
            // holds only host beans.
            ContainerManager.setContext(plugin);
            ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
            handler.setContextPath("/");
            handler.addServlet(new ServletHolder(new HostServlet(this)), "/*");
            server.setHandler(handler);
            server.start();
            host.getBean(SettingsManager.class).getGlobalSettings().setBaseUrl(getBaseUrl());
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }

    public void stop() throws Exception {
        server.stop();
        plugin.close();
        host.close();
    }

    /** A host service, for a test's own calls (a licence, for one). */
    public <T> T getService(Class<T> type) {
        return host.getBean(type);
    }

    public int getPort() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** The host's services that the plug-in's OSGi look-ups may find. */
    private Object serviceByName(String type) {
        for (Class<?> service : SERVICES) {
            if (service.getName().equals(type)) {
                return host.getBean(service);
            }
        }
        return null;
    }

    private void loadSite(Path site) throws IOException {
        UserAccessor users = host.getBean(UserAccessor.class);
        Properties props = new Properties();
        try (java.io.Reader reader = Files.newBufferedReader(site.resolve("users.properties"), StandardCharsets.UTF_8)) {
            props.load(reader);
        }
        for (String name : props.stringPropertyNames()) {
            String[] parts = props.getProperty(name).split(",", 4);
            passwords.put(name, parts[0].trim());
            users.addUser(new ConfluenceUserImpl(name, parts.length > 1 ? parts[1].trim() : name, parts.length > 2 ? parts[2].trim() : ""));
            if (parts.length > 3) {
                for (String group : parts[3].trim().split("\\s+")) {
                    users.addMembership(group, name);
                }
            }
        }
        try (Stream<Path> spaces = Files.list(site.resolve("pages"))) {
            for (Path folder : (Iterable<Path>) spaces::iterator) {
                Space space = new Space(folder.getFileName().toString());
                space.setName(space.getKey());
                host.getBean(SpaceManager.class).saveSpace(space);
                loadPages(folder, space, null);
            }
        }
        Path templates = site.resolve("templates");
        if (Files.isDirectory(templates)) {
            try (Stream<Path> files = Files.walk(templates, 2)) {
                for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".xml"))::iterator) {
                    String name = file.getFileName().toString();
                    Space space = file.getParent().equals(templates) ? null : host.getBean(SpaceManager.class).getSpace(file.getParent().getFileName().toString());
                    host.getBean(PageTemplateManager.class).savePageTemplate(new PageTemplate(name.substring(0, name.length() - 4),
                            new String(Files.readAllBytes(file), StandardCharsets.UTF_8), space));
                }
            }
        }
    }

    private void loadPages(Path folder, Space space, Page parent) throws IOException {
        File[] files = folder.toFile().listFiles((dir, name) -> name.endsWith(".xml"));
        java.util.Arrays.sort(files);
        for (File file : files) {
            Page page = new Page();
            page.setTitle(file.getName().substring(0, file.getName().length() - 4));
            page.setSpace(space);
            page.setBodyAsString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            page.setVersion(1);
            if (parent != null) {
                page.setParentPage(parent);
            }
            host.getBean(PageManager.class).saveContentEntity(page, null);
            if (parent == null && "Home".equals(page.getTitle())) {
                space.setHomePage(page);
            }
            Path children = folder.resolve(page.getTitle());
            if (Files.isDirectory(children)) {
                loadPages(children, space, page);
            }
        }
    }
}
