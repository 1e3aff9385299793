/*
 * End-to-end tests of form rules (confiform-ifttt macros) in a running host. Each test builds a
 * page holding a form through Host.page, saves entries as alice through the save action, then
 * checks the effects: outbox mails, created pages and blog posts, a webhook call, entries in
 * another form, an event and a notification, and data removed along with auto-delete pages. Class
 * setup licenses the plug-in and sets the mail outbox property, and teardown clears both. Mail
 * tests empty the outbox directory first because mails() reads every file in it.
 */
package com.calnetor.confluence.plugins.confiforms.host;

import static com.calnetor.confluence.plugins.confiforms.host.Host.macro;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.mywork.model.Notification;
import com.atlassian.mywork.service.NotificationService;
import com.atlassian.upm.api.license.entity.LicenseType;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AutomationJobsTest {
    /**
     * Relative path resolved against the working directory and shared by all tests, so any test
     * that counts mails deletes it before saving.
     */
    static final File OUTBOX = new File("target/outbox-automation");

    @BeforeAll
    static void licence() throws Exception {
        // Set once for the whole class and cleared in unlicence, so it does not outlive this class
        // in the same JVM.
        System.setProperty("confluence.mail.outbox", OUTBOX.getPath());
        Host.license(LicenseType.COMMERCIAL);
    }

    @AfterAll
    static void unlicence() throws Exception {
        System.clearProperty("confluence.mail.outbox");
        Host.license(null);
    }

    /**
     * params is the pipe-separated macro parameter string, for example "action=Send
     * Email|event=onCreated|who=bob".
     */
    static String rule(String params, String body) {
        return macro("confiform-ifttt", params, body);
    }

    /**
     * Wraps an embedded register, FormJobsTest.FIELDS and the rules in a confiform, then adds a
     * confiform-table for the same form so that a page view lists the saved entries. params is
     * appended right after the form name, so it must start with "|", as "|autoDelete=true" does.
     */
    static String form(String name, String params, String rules) {
        return macro("confiform", "formName=" + name + params, macro("confiform-entry-register", "type=embedded", "<p></p>")
                + FormJobsTest.FIELDS + rules) + macro("confiform-table", "formName=" + name, null);
    }

    /**
     * The regex has a greedy leading ".*", so it captures the last {"id":"..."} in the body; for
     * example, a body {"id":"ab12"} gives "ab12". The assertion first makes sure such an id is
     * there at all.
     */
    static String save(long pageId, String form, String name, String seats) throws Exception {
        String body = Host.post("alice", "/ajax/confiforms/save.action",
                Map.of("pageId", "" + pageId, "registrationFormName", form, "name", name, "seats", seats)).body();
        assertTrue(body.contains("{\"id\":\""), body);
        return body.replaceAll("(?s).*\\{\"id\":\"([^\"]+)\".*", "$1");
    }

    /**
     * HTML of the page as rendered for alice; tests look for entry values in the table cells, such
     * as ">name</span>".
     */
    static String view(long pageId) throws Exception {
        return Host.get("alice", "/pages/viewpage.action?pageId=" + pageId).body();
    }

    /**
     * Looks the page up by title in the DEMO space; a removed page gives null, as the removal
     * tests check.
     */
    static Page page(String title) throws Exception {
        return Host.get().getService(PageManager.class).getPage("DEMO", title);
    }

    /**
     * listFiles gives null when the directory does not exist, so a missing outbox gives an empty
     * list. File order is not defined, which is why callers key the mails by recipient or sort the
     * subjects.
     */
    static List<MimeMessage> mails() throws Exception {
        List<MimeMessage> mails = new ArrayList<>();
        File[] files = OUTBOX.listFiles();
        for (File file : files == null ? new File[0] : files) {
            try (InputStream in = new FileInputStream(file)) {
                mails.add(new MimeMessage(Session.getInstance(new Properties()), in));
            }
        }
        return mails;
    }

    @Test
    void emailGoesToTheOutboxWithTheEntryValues() throws Exception {
        FileUtils.deleteDirectory(OUTBOX);
        long pageId = Host.page("Mail rule", form("m1", "", rule("action=Send Email|event=onCreated|who=bob|title=Booked [entry.name]",
                "<p>[entry.name] takes [entry.seats] seats</p>")
                + rule("action=Send Email|event=onCreated|who=alice|extras4=true|title=Queued [entry.name]", "<p>queued [entry.seats]</p>")));
        save(pageId, "m1", "Ann Lee", "3");
        // Keyed by first recipient so that file order does not matter; two mails to the same
        // recipient would collapse into one, so the size check of 2 also proves that the
        // recipients differ.
        Map<String, MimeMessage> mails = new HashMap<>();
        for (MimeMessage mail : mails()) {
            mails.put(mail.getAllRecipients()[0].toString(), mail);
        }
        assertEquals(2, mails.size());
        assertEquals("Booked Ann Lee", mails.get("bob@example.com").getSubject());
        assertTrue(mails.get("bob@example.com").getContent().toString().contains("Ann Lee takes 3 seats"));
        assertEquals("Queued Ann Lee", mails.get("alice@example.com").getSubject());
        assertTrue(mails.get("alice@example.com").getContent().toString().contains("queued 3"));
    }

    @Test
    void pageBlogPostAndPageCopyAreMadeFromTheRuleTemplates() throws Exception {
        // The template page's title holds a placeholder, so the Copy Page rule, which takes the
        // template id as its title, gives a copy whose title and body are filled from the entry
        // and whose parent is the form page.
        long templateId = Host.page("Tpl [entry.name]", "<p>Guest [entry.name] with [entry.seats]</p>");
        long pageId = Host.page("Page rules", form("p1", "",
                rule("action=Create Page|event=onCreated|title=Booking [entry.name]", "<p>Seats: [entry.seats]</p>")
                + rule("action=Create BlogPost|event=onCreated|title=News [entry.name]", "<p>[entry.name] booked</p>")
                + rule("action=Copy Page|event=onCreated|title=" + templateId, "<p></p>")));
        save(pageId, "p1", "Cy Dune", "4");
        // The display URL writes the spaces of the created title as "+".
        assertTrue(Host.get("alice", "/display/DEMO/Booking+Cy+Dune").body().contains("Seats: 4"));
        // The day argument is null, so the blog post is looked up by space and title alone.
        BlogPost post = Host.get().getService(PageManager.class).getBlogPost("DEMO", "News Cy Dune", null);
        assertNotNull(post);
        assertTrue(view(post.getId()).contains("Cy Dune booked"));
        Page copy = page("Tpl Cy Dune");
        assertNotNull(copy);
        assertEquals(pageId, copy.getParent().getId());
        assertTrue(view(copy.getId()).contains("Guest Cy Dune with 4"));
    }

    /** An administrator adds a web service connection in the plug-in's settings (session token from the settings page). */
    static String wsConnection(String name, String url) throws Exception {
        AdminJobsTest.Browser admin = new AdminJobsTest.Browser("admin");
        // The settings form needs an atl_token, which is read from the user settings page in the
        // same admin session before the post.
        HttpResponse<String> saved = admin.post("/admin/confiforms/wsconfigupdate.action", "atl_token", admin.token("/plugins/confiforms/usersettings.action"),
                "configName", name, "configConnectionUrl", url);
        assertEquals(302, saved.statusCode(), saved.body());
        assertTrue(saved.headers().firstValue("Location").orElse("").contains("configuration.action"), saved.headers().toString());
        // The returned signature is what a WebService rule takes in its extras parameter to name
        // this connection.
        return MacroUtils.signature(name);
    }

    @Test
    void webhookReceivesTheEntryValues() throws Exception {
        List<String> received = new ArrayList<>();
        // Port 0 lets the system pick a free port on the loopback address. The handler records
        // "METHOD URI BODY" and answers with a two-byte body, matching the length given to
        // sendResponseHeaders.
        HttpServer service = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        service.createContext("/hook", exchange -> {
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        service.start();
        try {
            String configId = wsConnection("Local hook", "http://127.0.0.1:" + service.getAddress().getPort());
            // who holds the HTTP method, title is the path and query appended to the connection
            // URL, and the macro body is the request body, each with its placeholders filled.
            long pageId = Host.page("Hook rule", form("w1", "", rule("action=WebService Request|event=onCreated|who=POST|extras=" + configId
                    + "|title=/hook?who=[entry.name]", "{\"seats\":\"[entry.seats]\"}")));
            save(pageId, "w1", "Di Fox", "2");
            assertEquals(1, received.size());
            // The space in the saved name reaches the service encoded as "+".
            assertTrue(received.get(0).startsWith("POST /hook?who=Di+Fox "), received.get(0));
            assertTrue(received.get(0).endsWith("{\"seats\":\"2\"}"), received.get(0));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            service.stop(0);
        }
    }

    @Test
    void entriesAreCreatedInAnotherFormAndDeletedWithTheSource() throws Exception {
        long logId = Host.page("Log form", form("log1", "", ""));
        // Targets are given as formName:pageId. Field assignments are joined with an escaped
        // &amp;, because the parameters sit inside storage XHTML. The delete rule's condition
        // matches only the copy made from the deleted source.
        long pageId = Host.page("Entry rules", form("e1", "",
                rule("action=Create ConfiForms Entry|event=onCreated|who=log1:" + logId + "|title=name=Copy of [entry.name]&amp;seats=[entry.seats]", null)
                + rule("action=Delete ConfiForms Entry|event=onDeleted|who=log1:" + logId + "|title=name:Copy of [entry.name]", null)));
        String id = save(pageId, "e1", "Ed Gray", "5");
        // A second source entry shows that the delete removes only the matching copy.
        save(pageId, "e1", "Flo Hill", "6");
        String log = view(logId);
        assertTrue(log.contains(">Copy of Ed Gray</span>") && log.contains(">Copy of Flo Hill</span>"), log);
        String deleted = Host.post("alice", "/ajax/confiforms/delete.action",
                Map.of("pageId", "" + pageId, "registrationFormName", "e1", "entryId", id)).body();
        log = view(logId);
        assertFalse(log.contains(">Copy of Ed Gray</span>"), deleted + log);
        assertTrue(log.contains(">Copy of Flo Hill</span>"), log);
    }

    /** The plug-in's own event class comes from its bundle: read it by name. */
    public static class Events {
        final List<ConfluenceEvent> received = new ArrayList<>();

        /**
         * Receives every ConfluenceEvent while registered; the filter below keeps only the
         * plug-in's data change events.
         */
        @EventListener
        public void on(ConfluenceEvent event) {
            if (event.getClass().getSimpleName().equals("ConfiFormsDataChangeEvent")) {
                received.add(event);
            }
        }
    }

    /**
     * Calls a public no-argument method by name through reflection, because the event's class is
     * not visible at compile time.
     */
    static Object get(Object bean, String getter) throws Exception {
        return bean.getClass().getMethod(getter).invoke(bean);
    }

    @Test
    void dataChangeEventAndHostNotificationAreSent() throws Exception {
        Events events = new Events();
        EventPublisher publisher = Host.get().getService(EventPublisher.class);
        // Registered for the save only and unregistered in finally, so the listener collects no
        // events from other tests.
        publisher.register(events);
        try {
            long pageId = Host.page("Event rules", form("n1", "", rule("action=Send Notification|event=onCreated|who=bob|title=Seat for [entry.name]",
                    "<p>[entry.seats] seats</p>")));
            save(pageId, "n1", "Gil Ivy", "7");
            assertEquals(1, events.received.size());
            ConfluenceEvent event = events.received.get(0);
            assertEquals("n1", get(event, "getFormName"));
            assertEquals(pageId, get(event, "getPageId"));
            assertEquals("onCreated", get(event, "getEventType"));
            // The event source is the map of entry values, keyed by field name.
            assertEquals("Gil Ivy", ((Map<?, ?>) event.getSource()).get("name"));
        } finally {
            publisher.unregister(events);
        }
        // Filtered by title because bob may also hold notifications created by other tests.
        List<Notification> notes = Host.get().getService(NotificationService.class).findAll("bob").stream()
                .filter(n -> "Seat for Gil Ivy".equals(n.getTitle())).collect(Collectors.toList());
        assertEquals(1, notes.size());
        assertTrue(notes.get(0).getDescription().contains("7 seats"), notes.get(0).getDescription());
    }

    @Test
    void ruleConditionsDecideWhichRulesRun() throws Exception {
        FileUtils.deleteDirectory(OUTBOX);
        // The entry is saved with seats 3 and the name written in cond2. The conditions evaluate
        // as: cond0 seats > 2 true, cond1 seats < 2 false, cond2 true, cond3 false, cond4 true as
        // the negation of cond3, cond5 true, cond6 false, cond7 true after [entry.seats] becomes
        // 3, cond8 true because it is empty. The comparison signs are escaped because the
        // conditions sit inside macro parameters.
        String[] conditions = {"seats:&gt;2", "seats:&lt;2", "name:Hal Jones", "name:Other", "!name:Other", "seats:3 AND name:Hal*",
                "seats:1 OR seats:9", "seats:[entry.seats]", ""};
        StringBuilder rules = new StringBuilder();
        for (int i = 0; i < conditions.length; i++) {
            rules.append(rule("action=Send Email|event=onCreated|who=bob|title=cond" + i + "|condition=" + conditions[i], "<p>x</p>"));
        }
        // An onModified rule must not fire on a create, so no mail with the subject "modified" is
        // expected.
        rules.append(rule("action=Send Email|event=onModified|who=bob|title=modified", "<p>x</p>"));
        long pageId = Host.page("Condition rules", form("c1", "", rules.toString()));
        save(pageId, "c1", "Hal Jones", "3");
        List<String> subjects = new ArrayList<>();
        for (MimeMessage mail : mails()) {
            subjects.add(mail.getSubject());
        }
        // Sorting removes the dependence on file order before the list is compared.
        Collections.sort(subjects);
        assertEquals(List.of("cond0", "cond2", "cond4", "cond5", "cond7", "cond8"), subjects);
    }

    @Test
    void templatePlaceholdersAreResolved() throws Exception {
        // The title uses toUpperCase, so the created page is found as "Ph IKE KIM". The body
        // covers plain fields, substring, replaceWith, the saving user (_user), an unknown field
        // (empty), the $name form and toLowerCase.
        long pageId = Host.page("Placeholder rules", form("t1", "", rule("action=Create Page|event=onCreated|title=Ph [entry.name.toUpperCase()]",
                "<p>a=[entry.name]|b=[entry.seats]|c=[entry.name.substring(0,3)]|d=[entry.name.replaceWith(Kim,Kay)]|e=[entry._user]"
                        + "|f=[entry.unknown]|g=$name|h=[entry.name.toLowerCase()]</p>")));
        save(pageId, "t1", "Ike Kim", "8");
        Page created = page("Ph IKE KIM");
        assertNotNull(created);
        assertTrue(created.getBodyAsString().contains("a=Ike Kim|b=8|c=Ike|d=Ike Kay|e=alice|f=|g=Ike Kim|h=ike kim"),
                created.getBodyAsString());
    }

    @Test
    void deletingAPageRemovesTheDataOfItsAutoDeleteForms() throws Exception {
        long goneId = Host.page("Auto delete", form("a1", "|autoDelete=true", ""));
        long keptId = Host.page("Kept data", form("k1", "", ""));
        save(goneId, "a1", "Jo Lin", "1");
        save(keptId, "k1", "Jo Lin", "1");
        // The Delete Page rule takes the page id from the saved name field, so each save below
        // deletes one page.
        long deleterId = Host.page("Deleter", form("d1", "", rule("action=Delete Page|event=onCreated|extras=[entry.name]", null)));
        PageManager pages = Host.get().getService(PageManager.class);
        // Both pages are loaded before deletion so that they can be saved back afterwards with
        // saveContentEntity.
        Page gone = pages.getPage(goneId);
        Page kept = pages.getPage(keptId);
        save(deleterId, "d1", "" + goneId, "1");
        save(deleterId, "d1", "" + keptId, "1");
        assertNull(pages.getPage(goneId));
        assertNull(pages.getPage(keptId));
        pages.saveContentEntity(gone, null);
        pages.saveContentEntity(kept, null);
        String goneView = view(goneId);
        // The restored auto-delete page still renders the form (the name input) but no longer
        // lists the entry, while the other page keeps its entry.
        assertTrue(goneView.contains("name=\"name\"") && !goneView.contains(">Jo Lin</span>"), goneView);
        assertTrue(view(keptId).contains(">Jo Lin</span>"));
    }

    @Test
    void removingAPageInTheHostRemovesTheDataOfItsAutoDeleteForms() throws Exception {
        long pageId = Host.page("Removed page", form("r1", "|autoDelete=true", ""));
        save(pageId, "r1", "Al Roe", "1");
        Page removed = page("Removed page");
        // The host's own remove action answers with a 302 redirect; the page is then restored from
        // the object loaded before removal, to check that its entry is gone.
        assertEquals(302, Host.post("alice", "/pages/removepage.action", Map.of("pageId", "" + pageId)).statusCode());
        assertNull(page("Removed page"));
        Host.get().getService(PageManager.class).saveContentEntity(removed, null);
        String restored = view(pageId);
        assertTrue(restored.contains("name=\"name\"") && !restored.contains(">Al Roe</span>"), restored);
    }
}
