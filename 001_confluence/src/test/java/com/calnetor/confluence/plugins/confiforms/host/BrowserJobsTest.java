/*
 * Drives the host's pages through one shared HtmlUnit WebClient. Each test builds pages with form
 * and view macros through Host.page, clicks or types into the rendered controls, waits up to 5 s
 * for background script, and asserts on the DOM; where storage matters, it also asserts after a
 * refresh or on a fresh load. open(f, view, params, body) seeds a new form with three entries and
 * places a view over it. register and text build standalone forms for the tests from
 * ruleHidesAFieldAndSetsAValue onward.
 */
package com.calnetor.confluence.plugins.confiforms.host;

import static com.calnetor.confluence.plugins.confiforms.host.Host.macro;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.upm.api.license.entity.LicenseType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.htmlunit.WebClient;
import org.htmlunit.html.DomElement;
import org.htmlunit.html.DomNode;
import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlFileInput;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.html.HtmlSelect;
import org.htmlunit.html.HtmlTextArea;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.jira.JiraStandIn;

/** The host's pages in a browser that runs the page's own script (HtmlUnit): the form's fields and the views' controls reach their actions, as alice, who owns the entries. */
class BrowserJobsTest {
    /**
     * Shared by every test; its cookies and the added header stay in place across tests until stop
     * closes it.
     */
    static WebClient web;

    @BeforeAll
    static void start() throws Exception {
        Host.license(LicenseType.COMMERCIAL);
        web = new WebClient();
        // The Basic header goes with every request, so pages load as alice without a login step.
        web.addRequestHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString("alice:alice".getBytes(StandardCharsets.UTF_8)));
    }

    @AfterAll
    static void stop() throws Exception {
        web.close();
        Host.license(null);
    }

    /** A new form f with Ann 3 red on 2024-05-10, Bob 10 blue and Cid 2 red on 2024-05-12; a page with its view macro opened. */
    static HtmlPage open(String f, String view, String params, String body) throws Exception {
        String fields = macro("confiform-entry-register", "type=embedded", "<p></p>");
        // Field definitions in "fieldName|params" form. The action button's extras set team to
        // "closed" when it is clicked, which anActionButtonChangesTheEntry relies on.
        for (String d : new String[] {"name|type=text", "seats|type=number", "day|type=date", "team|type=text", "voters|type=voting",
                "talk|type=comment|separator=true", "done|type=action_button|values=Close|extras=team=closed"}) {
            fields += macro("confiform-field-definition", "fieldName=" + d, null);
        }
        // Each test passes its own f, so the page titles and form names do not collide between
        // tests.
        long form = Host.page("Browser " + f, macro("confiform", "formName=" + f, fields));
        for (String[] e : new String[][] {{"Ann", "3", "2024-05-10", "red"}, {"Bob", "10", "2024-05-12", "blue"}, {"Cid", "2", "2024-05-12", "red"}}) {
            // Seeds three entries: two on team red and one on team blue, the last two on the same
            // day. The responses are not checked.
            Host.post("alice", "/ajax/confiforms/save.action", Map.of("pageId", "" + form, "registrationFormName", f, "name", e[0], "seats", e[1], "day", e[2], "team", e[3]));
        }
        // An empty view name means that body is used as the whole page, for tests that place their
        // own filter and view macros.
        long page = Host.page("Browser view " + f, view.isEmpty() ? body : macro(view, src(f) + params, body));
        return web.getPage(Host.get().getBaseUrl() + "/pages/viewpage.action?pageId=" + page);
    }

    /**
     * Parameters that point a view at form f on its seeded page in DEMO.
     */
    static String src(String f) {
        return "pageTitle=Browser " + f + "|spaceKey=DEMO|formName=" + f;
    }

    static HtmlPage click(HtmlPage page, String selector) throws Exception {
        ((HtmlElement) page.querySelector(selector)).click();
        web.waitForBackgroundJavaScript(5000);
        // The same page object is returned because the script updates it in place, which lets
        // calls be chained as click(click(...)).
        return page;
    }

    static List<String> texts(HtmlPage page, String selector) {
        List<String> found = new ArrayList<>();
        for (DomNode e : page.querySelectorAll(selector)) {
            // trim does not remove non-breaking spaces, so they are turned into plain spaces
            // first.
            found.add(e.getTextContent().replace('\u00a0', ' ').trim());
        }
        return found;
    }

    @Test
    void quickEditSavesAValue() throws Exception {
        // Clicking the first entry's .cf_hb opens its inline editor. The new value must show at
        // once and stay first after a refresh, which also proves that it was stored.
        HtmlPage page = click(open("bq", "confiform-list", "|inlineEdit=true", "<p>" + macro("confiform-field", "fieldName=name", null) + "</p>"), ".cf_hb");
        page.<DomElement>querySelector(".cf_hb input[name=name]").setAttribute("value", "Ann Q");
        click(page, ".cf_hb input[type=submit]");
        assertEquals("Ann Q", texts(page, ".cf_hb").get(0), page.asXml());
        assertEquals(List.of("Ann Q", "Bob", "Cid"), texts((HtmlPage) page.refresh(), ".cf_hb"));
    }

    @Test
    void aVoteIsStored() throws Exception {
        HtmlPage page = click(open("bv", "confiform-list", "", "<p>" + macro("confiform-field", "fieldName=voters", null) + "</p>"), ".confiforms-quick-vote");
        // The first entry's vote count becomes 1 in the page and again after a refresh, so the
        // vote was saved.
        assertEquals(List.of("1", "0", "0"), texts(page, "[id=i_votesCountHolder_voters]"), page.asXml());
        assertEquals(List.of("1", "0", "0"), texts((HtmlPage) page.refresh(), "[id=i_votesCountHolder_voters]"));
    }

    @Test
    void anActionButtonChangesTheEntry() throws Exception {
        HtmlPage page = click(open("ba", "confiform-list", "", "<p>S:[entry.team]</p><p>" + macro("confiform-field", "fieldName=done", null) + "</p>"), ".confiforms-action-button");
        // The first paragraph of each entry shows the team; only the clicked first entry changes
        // to closed.
        assertEquals(List.of("S:closed", "S:blue", "S:red"), texts(page, "p:first-child"), page.asXml());
    }

    @Test
    void aCommentIsAddedAndRemoved() throws Exception {
        HtmlPage page = click(open("bc", "confiform-list", "", "<p>" + macro("confiform-field", "fieldName=talk", null) + "</p>"), ".inlineCommentToggler");
        for (String comment : new String[] {"Nice one", "Second one"}) {
            page.<HtmlTextArea>querySelector("textarea").setText(comment);
            click(page, ".confiforms-quick-comment");
        }
        assertTrue(page.querySelector(".cf-entry-container").asNormalizedText().matches("(?s).*Nice one.*Second one.*"), page.asXml());
        click(page, ".cf_remove_comment");
        assertFalse(page.asNormalizedText().contains("Nice one"), page.asXml());
    }

    @Test
    void theFilterNarrowsItsView() throws Exception {
        HtmlPage page = open("bf", "", "", macro("confiform-entry-filter", src("bf") + "|filterId=flt|filterFor=list", null)
                + macro("confiform-list", src("bf") + "|filterId=flt", "<p>A:[entry.name]</p>"));
        // Searching "red" leaves the two red entries, and the URL check shows that the filter
        // worked without navigating to a URL that carries the search.
        page.<DomElement>querySelector("input[name=cf_search_bf]").setAttribute("value", "red");
        click(page, ".confiforms-filter input[type=submit]");
        assertEquals(List.of("A:Ann", "A:Cid"), texts(page, ".confiforms-list p"), page.asXml());
        assertFalse(web.getCurrentWindow().getEnclosedPage().getUrl().toString().contains("cf_search"));
    }

    @Test
    void aCalendarDayListsItsEntries() throws Exception {
        // The row picked by data-date is the day shared by the second and third seeded entries, so
        // those two are listed.
        HtmlPage page = click(open("bd", "confiform-calendar", "|groupingFieldName=day|eventTitleFieldName=name", "<p>CI:[entry.name]</p>"), "tr[data-date='12052024']");
        assertEquals(List.of("CI:Bob", "CI:Cid"), texts(page, ".cf-day p"), page.asXml());
    }

    @Test
    void aMatrixTagNarrowsTheCell() throws Exception {
        // The list is grouped by team, and clicking the blue tag narrows the second column to the
        // single blue entry.
        HtmlPage page = click(open("bm", "confiform-matrix", "|groupingFieldName=team", "<p>M:[entry.name]</p>"), ".cf-matrix-tag[data-tag=blue]");
        assertEquals(List.of("M:Bob"), texts(page, ".confiforms-matrix td:nth-child(2) p"), page.asXml());
    }

    @Test
    void viewControlsKeepTheEntryAndTheViewsFilter() throws Exception {
        String edit = macro("confiform-entry-edit", "inline=true", null);
        // A list filtered to team red with action, vote and inline edit controls, and a table
        // filtered to team blue with editable cells, both allowing inline add.
        HtmlPage page = open("bk", "", "", macro("confiform-list", src("bk") + "|filter=team:red|enableInlineAdd=true", "<p>K:[entry.name]</p><p>"
                + macro("confiform-field", "fieldName=done", null) + macro("confiform-field", "fieldName=voters", null) + edit + "</p>")
                + macro("confiform-table", src("bk") + "|filter=team:blue|enableInlineAdd=true", "<p>" + macro("confiform-field", "fieldName=name", null)
                + macro("confiform-field", "fieldName=seats", null) + macro("confiform-field", "fieldName=team", null) + edit + "</p>"));
        // The action button moves the first red entry to team closed, yet both list entries and
        // both buttons stay in view after the vote, so the change does not re-filter the view.
        click(click(page, ".confiforms-list .confiforms-action-button"), ".confiforms-list .confiforms-quick-vote");
        assertEquals(List.of("1", "0"), texts(page, ".confiforms-list [id=i_votesCountHolder_voters]"), page.asXml());
        assertEquals(2, page.querySelectorAll(".confiforms-list .confiforms-action-button").size());
        assertEquals(List.of("+"), texts(page, ".confiforms-list .cf-inline-add"));
        click(page, ".confiforms-table input[value=Edit]").<DomElement>querySelector(".confiforms-table input[name=seats]").setAttribute("value", "abc");
        click(page, ".confiforms-table form[action$='save.action'] input[type=submit]");
        // A non-numeric seats value is refused, and the error is shown inside the edited row.
        assertTrue(page.querySelector(".confiforms-table tr[id^=row_]").asNormalizedText().contains("Value abc is not allowed for field seats"), page.asXml());
        click(page, ".confiforms-table .cf-inline-add").<DomElement>querySelector(".confiforms-table tr:last-child input[name=name]").setAttribute("value", "Dan");
        click(page, ".confiforms-table tr:last-child input[type=submit]");
        // The inline-added entry has only a name, so the team:blue filter leaves it out and only
        // the blue entry remains. No save form stays open in the table.
        assertEquals(List.of("Bob"), texts(page, ".confiforms-table [id=i_sel_name]"), page.asXml());
        assertNull(page.querySelector(".confiforms-table form[action$='save.action']"), page.asXml());
    }

    HtmlPage open(String path) throws Exception {
        // Instance overload of open for a plain path; it waits for the page's script before
        // returning.
        HtmlPage page = web.getPage(Host.get().getBaseUrl() + path);
        web.waitForBackgroundJavaScript(5000);
        return page;
    }

    static String register(String form, String fields) {
        return macro("confiform", "formName=" + form, macro("confiform-entry-register", "type=embedded", "<p></p>") + fields);
    }

    static String text(String name) {
        return macro("confiform-field-definition", "fieldName=" + name + "|fieldLabel=" + name + "|type=text", null);
    }

    /** Submits the page's form as a click on its button does; returns the page the browser comes back to. */
    HtmlPage submit(HtmlPage page) throws Exception {
        page.<HtmlElement>querySelector("form[action$='save.action'] input[type=submit]").click();
        web.waitForBackgroundJavaScript(5000);
        // The current window's page is returned because a redirect or reload after the save
        // replaces the page that was clicked.
        return (HtmlPage) web.getCurrentWindow().getEnclosedPage();
    }

    @Test
    void ruleHidesAFieldAndSetsAValue() throws Exception {
        long pageId = Host.page("Browser rules", register("br1", FormJobsTest.RULES));
        HtmlPage page = open("/pages/viewpage.action?pageId=" + pageId);
        // The assertions set what FormJobsTest.RULES must do: choosing veg hides the notes row,
        // and choosing meat fills notes with "steak".
        HtmlSelect meal = page.getHtmlElementById("i_meal");
        meal.setSelectedAttribute("veg", true);
        web.waitForBackgroundJavaScript(5000);
        assertFalse(page.<HtmlElement>querySelector(".i_holdingrow_notes").isDisplayed());
        meal.setSelectedAttribute("meat", true);
        web.waitForBackgroundJavaScript(5000);
        assertEquals("steak", page.<HtmlTextArea>getHtmlElementById("i_notes").getText());
    }

    @Test
    void aSaveComesBackToThePageWithItsRulesDoneOnce() throws Exception {
        long target = Host.page("Browser target", "<p>Target</p>");
        // A Redirect to URL rule sends the browser to the target page after a save.
        long redirecting = Host.page("Browser redirect", register("bs1", text("name")
                + macro("confiform-ifttt", "event=onCreated|action=Redirect to URL|title=/pages/viewpage.action?pageId=" + target, "<p></p>")));
        // A Run JavaScript rule, whose script body holds a placeholder, sets the document title
        // from the saved name.
        long scripted = Host.page("Browser script", register("bs2", text("name") + macro("confiform-field-definition", "fieldName=seats|type=number", null)
                + macro("confiform-ifttt", "event=onCreated|action=Run JavaScript", "<p>document.title = 'Ran for [entry.name]';</p>")));
        HtmlPage page = open("/pages/viewpage.action?pageId=" + redirecting);
        page.<HtmlElement>querySelector("input[name=name]").type("Ann");
        assertEquals("Browser target", submit(page).getTitleText());
        page = open("/pages/viewpage.action?pageId=" + scripted);
        page.<HtmlElement>querySelector("input[name=name]").type("Bob");
        page = submit(page);
        assertEquals("Ran for Bob", page.getTitleText(), page.asXml());
        page.<HtmlElement>querySelector("input[name=seats]").type("abc");
        page = submit(page);
        // A save refused for a bad number comes back to the form page with its own title and an
        // error, which shows that the script did not run a second time.
        assertEquals("Browser script", page.getTitleText());
        assertTrue(page.querySelector(".cf-actionerrors").asNormalizedText().contains("Value abc is not allowed"), page.asXml());
    }

    @Test
    void autoEnrolmentIsPostedOnceAndJiraKeyIsLookedUp() throws Exception {
        long pageId = Host.page("Browser enrol", macro("confiform", "formName=be", macro("confiform-entry-register", "autoenroll=true", "<p></p>") + text("name"))
                + macro("confiform-table", "formName=be", null));
        // The name value comes from the URL and is posted once, without leaving the page.
        HtmlPage page = open("/pages/viewpage.action?pageId=" + pageId + "&name=Zed");
        assertEquals(page, web.getCurrentWindow().getEnclosedPage());
        assertTrue(page.querySelector(".cf-autoenroll").asNormalizedText().startsWith("Saved"), page.asXml());
        // Counts occurrences by splitting: one ">Zed<" gives two pieces, hence 1.
        assertEquals(1, Host.get("alice", "/pages/viewpage.action?pageId=" + pageId).body().split(">Zed<").length - 1);
        JiraStandIn jira = JiraStandIn.start();
        // The application link URL points at the Jira instance started here; both are undone in
        // finally.
        System.setProperty("confluence.applink.url", jira.getBaseUrl());
        try {
            page = open("/pages/viewpage.action?pageId=" + Host.page("Browser jira", register("bj", macro("confiform-field-definition", "fieldName=issue|type=jira|extras=Jira", null))));
            HtmlElement issue = page.getHtmlElementById("i_issue_Label");
            issue.type("OPS-1 - Renew certificate");
            // Leaving the field starts the issue lookup, whose summary fills the info element.
            issue.blur();
            web.waitForBackgroundJavaScript(5000);
            assertTrue(page.getElementById("i_issue_jira_info").asNormalizedText().contains("Renew certificate"), page.asXml());
        } finally {
            System.clearProperty("confluence.applink.url");
            jira.stop();
        }
    }

    @Test
    void multiRowRowIsAddedAndSaved() throws Exception {
        // The items form has a table on the same page, and orders has a smartmultirow field whose
        // values reference items, so a saved row must show up in the items table.
        long pageId = Host.page("Browser multirow", macro("confiform", "formName=items", text("item")) + macro("confiform-table", "formName=items", null)
                + register("orders", text("title") + macro("confiform-field-definition", "fieldName=lines|fieldLabel=Lines|type=smartmultirow|values=[@self:items]item", null)));
        HtmlPage page = open("/pages/viewpage.action?pageId=" + pageId);
        page.<HtmlElement>querySelector(".cf-mr-add").click();
        web.waitForBackgroundJavaScript(5000);
        // The row's input name ends in "lines__item": the multirow field name and the item field
        // joined by two underscores.
        page.<HtmlElement>querySelector("input[name$=lines__item]").type("Pen");
        page.<HtmlElement>querySelector("input[name=title]").type("Order 1");
        submit(page);
        assertTrue(Host.get("alice", "/pages/viewpage.action?pageId=" + pageId).body().contains(">Pen</span>"));
    }

    @Test
    void classifierChoiceFillsTheValue() throws Exception {
        long pageId = Host.page("Browser classifier", macro("confiform", "formName=cars", text("make") + text("model"))
                + register("pick", macro("confiform-field-definition", "fieldName=car|fieldLabel=Car|type=smartclass|values=[@self:cars]make,model", null)));
        // Two models of one make. The A6 save response is kept so its entry id can be compared
        // with the picked value.
        Host.post("alice", "/ajax/confiforms/save.action", Map.of("pageId", "" + pageId, "registrationFormName", "cars", "make", "Audi", "model", "A4"));
        String a6 = Host.post("alice", "/ajax/confiforms/save.action", Map.of("pageId", "" + pageId, "registrationFormName", "cars", "make", "Audi", "model", "A6")).body();
        HtmlPage page = open("/pages/viewpage.action?pageId=" + pageId);
        page.<HtmlSelect>getHtmlElementById("i_car_make").setSelectedAttribute("Audi", true);
        HtmlSelect model = page.getHtmlElementById("i_car_model");
        // After the make is chosen, the model list must be visible with three options.
        assertTrue(model.isDisplayed() && model.getOptionSize() == 3, model.asXml());
        model.setSelectedAttribute("A6", true);
        // The hidden car field must hold the id of the entry for the chosen model.
        assertTrue(a6.contains("\"id\":\"" + page.<HtmlElement>getHtmlElementById("i_car").getAttribute("value") + "\""), a6);
    }

    @Test
    void uploadedFileIsDeleted() throws Exception {
        long pageId = Host.page("Browser file", register("docs", text("name") + macro("confiform-field-definition", "fieldName=doc|fieldLabel=Doc|type=file", null))
                + macro("confiform-table", "formName=docs", null));
        HtmlPage page = open("/pages/viewpage.action?pageId=" + pageId);
        File file = File.createTempFile("note", ".txt");
        Files.writeString(file.toPath(), "hello");
        page.<HtmlFileInput>querySelector("input[name=doc]").setFiles(file);
        // Row ids have the form "row_<entryId>", so substring(4) leaves the entry id.
        String id = submit(page).<DomElement>querySelector("tr[id^=row_]").getId().substring(4);
        String edit = "/ajax/confiforms/edit.action?pageId=" + pageId + "&storagePageId=" + pageId + "&registrationFormName=docs&entryId=" + id;
        page = open(edit);
        page.<HtmlElement>querySelector("a[id=del_attachment_doc_btn]").click();
        web.waitForBackgroundJavaScript(5000);
        assertNull(page.querySelector(".cf_file_preview_item"));
        // Opening the edit view again shows that the attachment's removal was stored, not only
        // hidden in the page.
        assertNull(open(edit).querySelector(".cf_file_preview_item"));
    }
}
