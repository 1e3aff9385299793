/*
 * Test helpers that start one HostRunner and hold it in a static field, then reach it through its
 * services (licences, pages, page restrictions) and through HTTP requests to its base URL. The
 * licence, page, restriction and request helpers all call get() first, so the first use from any
 * test starts the host and later uses reuse it. get is synchronized so that concurrent first calls
 * start only one runner. Pages are saved in the DEMO space with storage format that macro builds,
 * and the get and post helpers both build their requests through request, so they carry the same
 * Basic authorization.
 */
package com.calnetor.confluence.plugins.confiforms.host;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseType;
import com.atlassian.upm.api.license.entity.PluginLicense;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import standin.host.HostRunner;

/** The host, started once in this JVM from the example site as the README's command does, and plain HTTP calls to it. */
final class Host {
    /**
     * Null until the first get() and never set back to null here, so one host serves every test
     * class in the JVM; pages and licences set by one class are still there for the next.
     */
    private static HostRunner runner;
    /**
     * One client for get and post; it is thread-safe, so a single static instance is enough.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    static synchronized HostRunner get() throws Exception {
        if (runner == null) {
            runner = new HostRunner();
            // The paths are relative, so they resolve against the working directory, and the tests
            // must run from the module directory.
            runner.start(Paths.get("target/classes"), Paths.get("../stubs/site"), 0);
        }
        return runner;
    }

    /** A test's own licence for the plug-in; null takes it away again. */
    static void license(LicenseType type) throws Exception {
        // An anonymous subclass whose instance initializer sets only the licenseType field.
        PluginLicense license = type == null ? null : new PluginLicense() {
            {
                licenseType = type;
            }
        };
        get().getService(PluginLicenseManager.class).setLicense(license);
    }

    /** A new page in the example space holding the given storage format; returns its id. */
    static long page(String title, String storage) throws Exception {
        Page page = new Page();
        page.setTitle(title);
        // The DEMO space must exist in the site that the host was started from.
        page.setSpace(get().getService(SpaceManager.class).getSpace("DEMO"));
        page.setBodyAsString(storage);
        page.setVersion(1);
        get().getService(PageManager.class).saveContentEntity(page, null);
        return page.getId();
    }

    /**
     * Sends the request anonymously when user is null. Any status is returned as it is, and the
     * body is read as a UTF-8 string.
     */
    static HttpResponse<String> get(String user, String path) throws Exception {
        return HTTP.send(request(user, path).GET().build(), HttpResponse.BodyHandlers.ofString());
    }

    static HttpResponse<String> post(String user, String path, Map<String, String> form) throws Exception {
        // Form-encodes each key and each value, then joins the pairs with '&'; for example, name
        // "a b" and value "x&y" give a+b=x%26y. Map.of gives no fixed iteration order, so the
        // order of the pairs can vary.
        String body = form.entrySet().stream().map(e -> enc(e.getKey()) + "=" + enc(e.getValue())).collect(Collectors.joining("&"));
        return HTTP.send(request(user, path).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    static HttpRequest.Builder request(String user, String path) throws Exception {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(get().getBaseUrl() + path));
        if (user != null) {
            // Uses the user name as both the name and the password; for user "u" the header is
            // "Basic " plus the Base64 of u:u.
            builder.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
        }
        return builder;
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /**
     * Builds storage format for one structured macro. params holds '|'-separated name=value parts,
     * and each non-empty part must contain '='. Only the first '=' splits a part, so "a=1|b=x=y"
     * gives a=1 and b=x=y. A value may hold '=' but not '|'. Names, values and the body are
     * inserted unescaped, so callers pass text that is already escaped, such as &gt;. An empty
     * params string adds no parameters, and a null body leaves out the rich-text body.
     */
    static String macro(String name, String params, String body) {
        StringBuilder sb = new StringBuilder("<ac:structured-macro ac:name=\"" + name + "\">");
        for (String p : params.split("\\|")) {
            if (!p.isEmpty()) {
                String[] kv = p.split("=", 2);
                sb.append("<ac:parameter ac:name=\"").append(kv[0]).append("\">").append(kv[1]).append("</ac:parameter>");
            }
        }
        if (body != null) {
            sb.append("<ac:rich-text-body>").append(body).append("</ac:rich-text-body>");
        }
        return sb.append("</ac:structured-macro>").toString();
    }

    /** Only the given user may view the page (its view restriction). */
    static void restrictView(long pageId, String user) throws Exception {
        restrict(pageId, ContentPermission.VIEW_PERMISSION, user);
    }

    /** Only the given user may edit the page (its edit restriction); other users are then no form admins. */
    static void restrictEdit(long pageId, String user) throws Exception {
        restrict(pageId, ContentPermission.EDIT_PERMISSION, user);
    }

    /**
     * Sets the page's permissions of the given kind to a list that holds a single user permission.
     */
    static void restrict(long pageId, String kind, String user) throws Exception {
        get().getService(PageManager.class).getAbstractPage(pageId).setPermissions(kind, List.of(ContentPermission.createUserPermission(kind, user)));
    }
}
