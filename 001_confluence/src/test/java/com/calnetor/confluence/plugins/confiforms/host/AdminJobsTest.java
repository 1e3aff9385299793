/*
 * Drives the plugin's administration and editor endpoints over HTTP through Host, each test acting
 * as a Browser whose own cookie jar ties the session that issued an atl_token to the request that
 * posts it back. Tests read a page, pull a token or an id out of its HTML with find, post a
 * form-encoded change, and then read the listing again to check the result. The stored helper
 * reads plugin settings straight from the host, so tests can check that secrets never reach those
 * settings. Tests that change a global setting or register a connection undo it at their end,
 * because the host is shared between tests. Database tests are skipped unless
 * CONFIFORMS_TEST_PG_URL is set.
 */
package com.calnetor.confluence.plugins.confiforms.host;

import static com.calnetor.confluence.plugins.confiforms.host.Host.macro;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.entity.LicenseType;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.sun.net.httpserver.HttpServer;

import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** Administration through the host: settings, DB / web-service / variable connections, user connections, listings, editor helpers. */
class AdminJobsTest {
    /** A browser: its own cookies (the session holding atl_token), basic auth as the user. */
    static final class Browser {
        /**
         * Passed to Host.request on every call; nonAdministratorIsRefusedTheAdminPages builds a
         * Browser with null here and expects 401.
         */
        final String user;
        /**
         * The CookieManager keeps the session cookie between calls, which is what lets a token
         * read by token() be accepted by a later post from the same Browser.
         */
        final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

        Browser(String user) {
            this.user = user;
        }

        /**
         * Uses the same client as post, so the cookies set by this GET travel with the next POST.
         */
        HttpResponse<String> get(String path) throws Exception {
            return http.send(Host.request(user, path).GET().build(), HttpResponse.BodyHandlers.ofString());
        }

        /**
         * kv alternates key and value, and each one is passed through Host.enc: post(p, "a", "1",
         * "b", "2") sends a=1&b=2. An odd count throws at kv[i + 1].
         */
        HttpResponse<String> post(String path, String... kv) throws Exception {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < kv.length; i += 2) {
                body.append(i == 0 ? "" : "&").append(Host.enc(kv[i])).append('=').append(Host.enc(kv[i + 1]));
            }
            return http.send(Host.request(user, path).header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString());
        }

        /** The token the page's forms carry. */
        String token(String path) throws Exception {
            // The pattern accepts single or double quotes and captures up to the next quote; find
            // fails the test here if the page carries no token.
            return find(get(path).body(), "name=['\"]atl_token['\"] value=['\"]([^'\"]+)");
        }
    }

    static final String ADMIN = "/admin/confiforms/";

    /**
     * Returns group 1 of the first match, or fails the test with the pattern and the whole text as
     * the message, so callers never get null; every pattern passed in needs one capture group.
     */
    static String find(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(m.find(), regex + " in " + text);
        return m.group(1);
    }

    /**
     * Reads the plugin's settings directly from the host's PluginSettingsFactory, not over HTTP;
     * String.valueOf turns a missing key into the text "null", so contains checks still run.
     */
    static String stored(String key) throws Exception {
        return String.valueOf(Host.get().getService(PluginSettingsFactory.class).createSettingsForKey("com.calnetor.confluence.plugins.confiforms").get(key));
    }

    /** A fresh table on the test database, and a DB connection to it with the given name/SQL query pairs; returns its id. */
    static String dbConnection(Browser admin, String name, String table, String rows, String... queries) throws Exception {
        // A failed assumption aborts the test as skipped rather than failed when no database is
        // configured.
        assumeTrue(setting("CONFIFORMS_TEST_PG_URL") != null, "CONFIFORMS_TEST_PG_URL not set");
        // The user and password may be null when unset; they are passed on as they are.
        String url = setting("CONFIFORMS_TEST_PG_URL"), user = setting("CONFIFORMS_TEST_PG_USER"), password = setting("CONFIFORMS_TEST_PG_PASSWORD");
        try (Connection c = DriverManager.getConnection(url, user, password)) {
            // table has the form "name (columns)", and the name is the text before the first
            // space: "cf_admin_colors (id ...)" gives cf_admin_colors. Without a space, indexOf
            // returns -1 and substring throws. Dropping the table first lets a rerun start from an
            // empty table.
            c.createStatement().execute("DROP TABLE IF EXISTS " + table.substring(0, table.indexOf(' ')));
            c.createStatement().execute("CREATE TABLE " + table);
            c.createStatement().execute("INSERT INTO " + table.substring(0, table.indexOf(' ')) + " VALUES " + rows);
        }
        // An empty configId creates a new connection; the edit in
        // databaseConnectionOffersItsRowsToProxyAndForm posts the existing id instead.
        List<String> form = new ArrayList<>(List.of("atl_token", admin.token(ADMIN + "configuration.action?tab=db"), "configId", "",
                "configName", name, "configConnectionUrl", url, "configDriver", "org.postgresql.Driver", "configUsername", user, "configPassword", password));
        // Queries come as name/SQL pairs, numbered by i / 2: ("Colors", sql1, "Kinds", sql2)
        // becomes configQueryName0/configQuery0 and configQueryName1/configQuery1.
        for (int i = 0; i < queries.length; i += 2) {
            form.addAll(List.of("configQueryName" + i / 2, queries[i], "configQuery" + i / 2, queries[i + 1]));
        }
        admin.post(ADMIN + "dbconfigupdate.action", form.toArray(new String[0]));
        // The id is read back from the listing row whose first cell is the name, then lazily up to
        // the nearest configId hidden input; without (?s) the dot does not cross newlines, so the
        // row and its input must sit on one line of HTML.
        return find(admin.get(ADMIN + "configuration.action?tab=db").body(), "<td>" + name + "</td><td>[^<]*</td>.*?name=\"configId\" value=\"([^\"]+)\"");
    }

    /**
     * A system property wins over an environment variable with the same name; the result is null
     * if neither is set.
     */
    static String setting(String name) {
        return System.getProperty(name, System.getenv(name));
    }

    @Test
    void settingIsSavedOnlyWithTheToken() throws Exception {
        Browser admin = new Browser("admin");
        // Posted without atl_token. HttpClient does not follow redirects by default, so the
        // Location header of the refusal can be read here.
        HttpResponse<String> refused = admin.post(ADMIN + "savesetting.action", "parameter", "strictFormValidation", "paramState", "true");
        assertTrue(refused.headers().firstValue("Location").orElse("").endsWith("/plugins/confiforms/invalidtoken.action"));
        assertTrue(admin.get("/plugins/confiforms/invalidtoken.action").body().contains("missing or outdated security token"));
        // The token comes from the configuration page in the same session, which is what makes the
        // next post succeed.
        String token = admin.token(ADMIN + "configuration.action");
        HttpResponse<String> saved = admin.post(ADMIN + "savesetting.action", "parameter", "strictFormValidation", "paramState", "true", "atl_token", token);
        assertTrue(saved.headers().firstValue("Location").orElse("").endsWith("configuration.action?tab=settings"));
        // (?s) lets .* span lines; the settings row must show "on" right after its label cell.
        assertTrue(admin.get(ADMIN + "configuration.action").body().matches("(?s).*Enable/disable strict form validation[^<]*</td><td>on<.*"));
        // Turns the setting back off with a fresh token so later tests see the default.
        admin.post(ADMIN + "savesetting.action", "parameter", "strictFormValidation", "paramState", "false", "atl_token", admin.token(ADMIN + "configuration.action"));
    }

    @Test
    void nonAdministratorIsRefusedTheAdminPages() throws Exception {
        Browser alice = new Browser("alice");
        // alice is not an administrator: reads and the unsigned POST both get 403, not the
        // invalid-token redirect, and an anonymous Browser gets 401.
        assertEquals(403, alice.get(ADMIN + "configuration.action?tab=db").statusCode());
        assertEquals(403, alice.get(ADMIN + "listpages.action").statusCode());
        assertEquals(403, alice.post(ADMIN + "varsconfigupdate.action", "varName", "x", "varValue", "y").statusCode());
        assertEquals(401, new Browser(null).get(ADMIN + "configuration.action").statusCode());
    }

    @Test
    void databaseConnectionOffersItsRowsToProxyAndForm() throws Exception {
        Browser admin = new Browser("admin");
        // Creates a two-row table and a connection with one query named Colors.
        String id = dbConnection(admin, "Colors DB", "cf_admin_colors (id VARCHAR(10), label VARCHAR(40))", "('r', 'Red'), ('g', 'Green')",
                "Colors", "SELECT id, label FROM cf_admin_colors ORDER BY id");
        String url = setting("CONFIFORMS_TEST_PG_URL"), user = setting("CONFIFORMS_TEST_PG_USER"), password = setting("CONFIFORMS_TEST_PG_PASSWORD");
        String list = admin.get(ADMIN + "configuration.action?tab=db").body();
        // Neither the password nor the connection URL appears in the stored connection settings.
        assertFalse(stored("confiform_db_configs").contains(password) || stored("confiform_db_configs").contains(url));

        // The edit link is taken from the listing's HTML, where & is escaped as &amp;; turning it
        // back keeps the query parameters apart.
        String edit = admin.get(find(list, "href=\"[^\"]*(/ajax/confiforms/rest/loaddbconfig.action[^\"]+)").replace("&amp;", "&")).body();
        assertTrue(edit.contains("value=\"Colors DB\"") && edit.contains("SELECT id, label FROM cf_admin_colors ORDER BY id"), edit);
        // Posts back whatever the edit form shows in configPassword, together with the existing
        // id, and expects the rename to Colours DB to be listed.
        admin.post(ADMIN + "dbconfigupdate.action", "atl_token", find(edit, "name=\"atl_token\" value=\"([^\"]+)"), "configId", id,
                "configName", "Colours DB", "configConnectionUrl", url, "configDriver", "org.postgresql.Driver", "configUsername", user,
                "configPassword", find(edit, "name=\"configPassword\" value=\"([^\"]+)"), "configQueryName0", "Colors",
                "configQuery0", "SELECT id, label FROM cf_admin_colors ORDER BY id");
        assertTrue(admin.get(ADMIN + "configuration.action?tab=db").body().contains("<td>Colours DB</td>"));

        // Both the proxy's q parameter and the field's values parameter take MacroUtils.signature
        // of the query name, not the name or the SQL.
        String queryId = MacroUtils.signature("Colors");
        String proxy = admin.get("/plugins/servlet/confiform/proxy?type=db&configId=" + id + "&q=" + queryId).body();
        // Each row comes back as a JSON object keyed by column name; both rows are checked, but
        // not their order.
        assertTrue(proxy.contains("{\"id\":\"g\",\"label\":\"Green\"}") && proxy.contains("{\"id\":\"r\",\"label\":\"Red\"}"), proxy);
        assertTrue(admin.get("/ajax/confiforms/rest/dbmapping.action?id=" + id).body().contains("Green"));
        assertTrue(admin.get("/plugins/servlet/confiform/dbconfig?fieldName=conn&selectedDBConfig=" + id).body()
                .contains("<option value=\"" + id + "\" selected=\"selected\">Colours DB</option>"));
        // A dbselect field takes the connection id in extras and the query signature in values;
        // the page view must render the rows as options.
        long pageId = Host.page("DB form", macro("confiform", "formName=dbf", macro("confiform-entry-register", "type=embedded", "<p></p>")
                + macro("confiform-field-definition", "fieldName=color|fieldLabel=Color|type=dbselect|extras=" + id + "|values=" + queryId, null)));
        String view = admin.get("/pages/viewpage.action?pageId=" + pageId).body();
        assertTrue(view.matches("(?s).*<option[^>]*value=\"g\"[^>]*>Green</option>.*"), view);

        // Removal is checked by the absence of the renamed connection from the listing.
        admin.post(ADMIN + "dbconfigremove.action", "atl_token", admin.token(ADMIN + "configuration.action?tab=db"), "configId", id);
        assertFalse(admin.get(ADMIN + "configuration.action?tab=db").body().contains("Colours DB"));
    }

    @Test
    void otherDatabaseFieldsOfferAndShowTheRowsOfAQuery() throws Exception {
        Browser admin = new Browser("admin");
        // Kinds returns three columns, while Fruits returns two, so the two queries feed different
        // field types.
        String id = dbConnection(admin, "Fruits DB", "cf_admin_fruits (id VARCHAR(10), kind VARCHAR(20), label VARCHAR(40))",
                "('a', 'Pome', 'Apple'), ('c', 'Drupe', 'Cherry')", "Fruits", "SELECT id, label FROM cf_admin_fruits ORDER BY id",
                "Kinds", "SELECT id, kind, label FROM cf_admin_fruits ORDER BY id");
        String fruits = MacroUtils.signature("Fruits"), kinds = MacroUtils.signature("Kinds");
        long pageId = Host.page("DB fields", macro("confiform", "formName=dbo", macro("confiform-entry-register", "type=embedded", "<p></p>")
                + macro("confiform-field-definition", "fieldName=tags|fieldLabel=Tags|type=dbdynamicmultilabel|extras=" + id + "|values=" + fruits, null)
                + macro("confiform-field-definition", "fieldName=pick|fieldLabel=Pick|type=dbdynamicmultilabel|extracontext=true|extras=" + id + "|values=" + fruits, null)
                + macro("confiform-field-definition", "fieldName=cls|fieldLabel=Cls|type=dbsmartclass|extras=" + id + "|values=" + kinds, null)
                + macro("confiform-field-definition", "fieldName=ref|fieldLabel=Ref|type=rowRef|extras=" + id + "|values=" + fruits, null))
                + macro("confiform-table", "formName=dbo", null));
        String view = admin.get("/pages/viewpage.action?pageId=" + pageId).body();
        // The tags field embeds the Fruits labels as an HTML-escaped JSON list of name objects.
        assertTrue(view.contains("[{&quot;name&quot;:&quot;Apple&quot;},{&quot;name&quot;:&quot;Cherry&quot;}]"), view);
        // With extracontext=true, the pick field carries a plain JSON config with the query
        // signature, an empty mapping, its field name and the connection id.
        assertTrue(view.contains("{\"q\":\"" + fruits + "\",\"mapping\":\"\",\"fieldName\":\"pick\",\"configId\":\"" + id + "\""), view);
        // dbsmartclass renders a cls_kind select of the kind column and escaped rows that carry
        // label and id.
        assertTrue(view.matches("(?s).*name=\"cls_kind\".*<option\\s+value=\"Drupe\">Drupe</option>.*&quot;label&quot;:&quot;Cherry&quot;,&quot;id&quot;:&quot;c&quot;.*"), view);
        String defs = admin.get("/rest/confiforms/1.0/definition/" + pageId + "/dbo?lazy=false").body();
        // With lazy=false, the definitions hold the Fruits values as id to label, and the Kinds
        // values as id to kind with a leading empty entry.
        assertTrue(defs.contains("\"values\":{\"a\":\"Apple\",\"c\":\"Cherry\"}") && defs.contains("\"values\":{\"\":\"\",\"a\":\"Pome\",\"c\":\"Drupe\"}"), defs);
        // Saving needs a commercial licence; the finally block passes null so the licence does not
        // outlast this save even if it fails.
        Host.license(LicenseType.COMMERCIAL);
        try {
            // tags and pick are posted by label, cls and ref by id; the table then shows the
            // labels for the first two, "kind : label" for cls (Drupe : Cherry) and the raw id a
            // for ref.
            String saved = FormJobsTest.post("admin", pageId, "dbo", Map.of("tags", "Cherry", "pick", "Apple", "cls", "c", "ref", "a"));
            assertTrue(saved.contains("{\"id\":\""), saved);
        } finally {
            Host.license(null);
        }
        String table = admin.get("/pages/viewpage.action?pageId=" + pageId).body();
        assertTrue(table.contains("id=\"i_sel_tags\" class=\"aui-label\">Cherry</span>") && table.contains("id=\"i_sel_pick\" class=\"aui-label\">Apple</span>")
                && table.contains("id=\"i_sel_cls\">Drupe : Cherry</span>") && table.contains("id=\"i_sel_ref\">a</span>"), table);
        admin.post(ADMIN + "dbconfigremove.action", "atl_token", admin.token(ADMIN + "configuration.action?tab=db"), "configId", id);
    }

    @Test
    void webServiceConnectionWithSecretVariableOffersItsAnswers() throws Exception {
        // Port 0 on loopback picks a free port, which is read back from getAddress() to build the
        // base URL.
        HttpServer service = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        service.createContext("/colors", exchange -> {
            // Echoes the X-Key request header into the name, so "Blue k-4711" in an answer shows
            // that the variable was put into the header; a missing header gives "Blue null".
            byte[] body = ("{\"items\":[{\"code\":\"b\",\"name\":\"Blue " + exchange.getRequestHeaders().getFirst("X-Key") + "\"}]}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        service.createContext("/twins", exchange -> {
            // Two items share a name but differ in code, and no Content-Type header is sent.
            byte[] body = "{\"items\":[{\"code\":\"a\",\"name\":\"Same\"},{\"code\":\"c\",\"name\":\"Same\"}]}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        service.start();
        try {
            Browser admin = new Browser("admin");
            // A secret variable: the listing must mask it, and the stored settings must not
            // contain its value.
            admin.post(ADMIN + "varsconfigupdate.action", "atl_token", admin.token(ADMIN + "configuration.action?tab=vars"),
                    "varName", "wskey", "varValue", "k-4711", "secret", "true");
            String vars = admin.get(ADMIN + "configuration.action?tab=vars").body();
            assertTrue(vars.contains("<td>wskey</td><td>**********</td>"), vars);
            assertFalse(stored("confiform_var_configs").contains("k-4711"));
            assertTrue(admin.get(find(vars, "href=\"[^\"]*(/ajax/confiforms/rest/loadvarconfig.action[^\"]+)").replace("&amp;", "&")).body()
                    .contains("name=\"varName\" value=\"wskey\""));

            String base = "http://127.0.0.1:" + service.getAddress().getPort();
            // The header value refers to the variable as [variable.wskey] rather than holding the
            // key itself.
            admin.post(ADMIN + "wsconfigupdate.action", "atl_token", admin.token(ADMIN + "configuration.action?tab=ws"), "configId", "",
                    "configName", "Colors WS", "configConnectionUrl", base, "configHeaders", "X-Key: [variable.wskey]");
            String list = admin.get(ADMIN + "configuration.action?tab=ws").body();
            // The id is found from the row showing both the name and the base URL.
            String id = find(list, "<td>Colors WS</td><td>" + base + "</td>.*?name=\"configId\" value=\"([^\"]+)\"");
            assertTrue(admin.get(find(list, "href=\"[^\"]*(/ajax/confiforms/rest/loadwsconfig.action[^\"]+)").replace("&amp;", "&")).body()
                    .contains("value=\"" + base + "\""));
            assertTrue(admin.get("/plugins/servlet/confiform/wsconfig?fieldName=conn").body().contains(">Colors WS</option>"));
            // The mapping items|code|name names the array, the id field and the label field; the
            // proxy must answer exactly one id/label pair.
            assertEquals("{\"result\":[{\"id\":\"b\",\"label\":\"Blue k-4711\"}]}",
                    admin.get("/plugins/servlet/confiform/proxy?type=ws&configId=" + id + "&q=/colors&mapping=" + Host.enc("items|code|name")).body());
            assertTrue(admin.get("/ajax/confiforms/rest/wsmapping.action?id=" + id + "&serviceUrl=/colors&root=items").body().contains("Blue k-4711"));
            // The replace inserts a mapping parameter before each closing tag of the two field
            // definitions only, because it is applied to their parenthesised concatenation and not
            // to the outer confiform macro.
            long pageId = Host.page("WS form", macro("confiform", "formName=wsf", macro("confiform-entry-register", "type=embedded", "<p></p>")
                    + (macro("confiform-field-definition", "fieldName=color|fieldLabel=Color|type=wsselect|extras=" + id + "|values=/colors", null)
                    + macro("confiform-field-definition", "fieldName=twin|fieldLabel=Twin|type=wsselect|separator=true|extras=" + id + "|values=/twins", null))
                    .replace("</ac:structured-macro>", "<ac:parameter ac:name=\"mapping\">items|code|name</ac:parameter></ac:structured-macro>")));
            String view = admin.get("/pages/viewpage.action?pageId=" + pageId).body();
            assertTrue(view.matches("(?s).*<option[^>]*value=\"b\"[^>]*>Blue k-4711</option>.*"), view);
            // Twin, with separator=true, must keep both options with the same label, told apart by
            // value.
            assertTrue(view.contains("<option  value=\"a\">Same</option><option  value=\"c\">Same</option>"), view);

            admin.post(ADMIN + "wsconfigremove.action", "atl_token", admin.token(ADMIN + "configuration.action?tab=ws"), "configId", id);
            // varId comes from the vars listing captured before the web-service connection was
            // added.
            admin.post(ADMIN + "varsconfigremove.action", "atl_token", admin.token(ADMIN + "configuration.action?tab=vars"),
                    "varId", find(vars, "name=\"varId\" value=\"([^\"]+)\""));
            assertFalse(admin.get(ADMIN + "configuration.action?tab=ws").body().contains("Colors WS"));
            assertFalse(admin.get(ADMIN + "configuration.action?tab=vars").body().contains("wskey"));
        } finally {
            // Stops at once; being in finally, it frees the port even when an assertion fails.
            service.stop(0);
        }
    }

    @Test
    void userManagesOwnConnectionsWhenAllowed() throws Exception {
        Browser admin = new Browser("admin");
        // User connections are off by default; the finally block turns them off again whatever
        // happens.
        admin.post(ADMIN + "savesetting.action", "parameter", "allowUserConnections", "paramState", "true", "atl_token", admin.token(ADMIN + "configuration.action"));
        try {
            Browser alice = new Browser("alice");
            // alice finds, on her user settings page, the form action that opens the web-service
            // editor, and calls it with userSettings=true and her own token in the query.
            String add = alice.get(find(alice.get("/plugins/confiforms/usersettings.action").body(), "action=\"[^\"]*(/ajax/confiforms/rest/loadwsconfig.action)\"><input type=\"hidden\" name=\"userSettings\"")
                    + "?userSettings=true&atl_token=" + alice.token("/plugins/confiforms/usersettings.action")).body();
            // The editor's form posts to the non-admin path under /plugins/confiforms, which is
            // what a user without admin rights must use.
            String post = find(add, "action=\"[^\"]*(/plugins/confiforms/wsconfigupdate.action)\"");
            HttpResponse<String> saved = alice.post(post, "atl_token", find(add, "name=\"atl_token\" value=\"([^\"]+)"), "userSettings", "true",
                    "configId", "", "configName", "Mine", "configConnectionUrl", "http://127.0.0.1:1");
            assertTrue(saved.headers().firstValue("Location").orElse("").endsWith("/plugins/confiforms/usersettings.action"));
            String mine = alice.get("/plugins/confiforms/usersettings.action").body();
            // The user's own listing prefixes the connection with the user name, and bob's page
            // must not show alice's connection.
            assertTrue(mine.contains("<td>alice - Mine</td>"), mine);
            assertFalse(new Browser("bob").get("/plugins/confiforms/usersettings.action").body().contains("alice - Mine"));
            // Removes through the same non-admin path with the configId from her listing, and the
            // next read checks that it is gone.
            alice.post("/plugins/confiforms/wsconfigremove.action", "atl_token", alice.token("/plugins/confiforms/usersettings.action"),
                    "userSettings", "true", "configId", find(mine, "name=\"configId\" value=\"([^\"]+)\""));
            assertFalse(alice.get("/plugins/confiforms/usersettings.action").body().contains("alice - Mine"));
        } finally {
            admin.post(ADMIN + "savesetting.action", "parameter", "allowUserConnections", "paramState", "false", "atl_token", admin.token(ADMIN + "configuration.action"));
        }
    }

    @Test
    void pagesWithFormsAreListedWithTheirFields() throws Exception {
        // The page holds the two FIELDS definitions under an embedded register; the summary
        // listing shows the title followed by a five-column cell.
        Host.page("Listed form", macro("confiform", "formName=lf", macro("confiform-entry-register", "type=embedded", "<p></p>") + FormJobsTest.FIELDS));
        Browser admin = new Browser("admin");
        assertTrue(admin.get(ADMIN + "listpages.action").body().contains(">Listed form</a></td><td colspan=\"5\">"));
        String detailed = admin.get(ADMIN + "listpagesdetailed.action").body();
        // The detailed listing must show exactly these cell values right after the page link.
        assertTrue(detailed.contains(">Listed form</a></td><td>1</td><td>2</td><td>0</td><td>0</td><td>0</td>"), detailed);
    }

    @Test
    void macroEditorHelpersRenderTheirChoices() throws Exception {
        Browser admin = new Browser("admin");
        long pageId = Host.page("Editor helpers", macro("confiform", "formName=ef", macro("confiform-entry-register", "type=embedded", "<p></p>") + FormJobsTest.FIELDS));
        // The auto helper renders each name:value pair from params as a row: seats:3 gives a seats
        // cell and a 3 cell.
        assertTrue(admin.get("/plugins/servlet/confiform/editorparams?type=auto&pageId=" + pageId + "&params=seats:3").body().contains("<td>seats</td><td>3</td>"));
        String smart = admin.get("/plugins/servlet/confiform/editorparams?type=smartselect&pageId=" + pageId + "&params=").body();
        // smartselect lists each form on the page in bold, followed by its field names in
        // definition order.
        assertTrue(smart.contains("<strong>ef</strong>: <code>name</code> <code>seats</code>"), smart);
        assertTrue(admin.get("/plugins/servlet/confiform/ifttt").body().contains("name=\"extras\""));
    }
}
