package com.calnetor.confluence.plugins.confiforms.host;

import static com.calnetor.confluence.plugins.confiforms.host.Host.macro;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.upm.api.license.entity.LicenseType;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.htmlunit.WebClient;
import org.htmlunit.html.DomElement;
import org.htmlunit.html.DomNode;
import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlPage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The views' controls in a browser (HtmlUnit runs the page script) reach their actions, as alice, who owns the entries. */
class BrowserJobsTest {
    static WebClient web;

    @BeforeAll
    static void start() throws Exception {
        Host.license(LicenseType.COMMERCIAL);
        web = new WebClient();
        web.getOptions().setCssEnabled(false);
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
        for (String d : new String[] {"name|type=text", "seats|type=number", "day|type=date", "team|type=text", "voters|type=voting",
                "talk|type=comment|separator=true", "done|type=action_button|values=Close|extras=team=closed"}) {
            fields += macro("confiform-field-definition", "fieldName=" + d, null);
        }
        long form = Host.page("Browser " + f, macro("confiform", "formName=" + f, fields));
        for (String[] e : new String[][] {{"Ann", "3", "2024-05-10", "red"}, {"Bob", "10", "2024-05-12", "blue"}, {"Cid", "2", "2024-05-12", "red"}}) {
            Host.post("alice", "/ajax/confiforms/save.action", Map.of("pageId", "" + form, "registrationFormName", f, "name", e[0], "seats", e[1], "day", e[2], "team", e[3]));
        }
        long page = Host.page("Browser view " + f, view.isEmpty() ? body : macro(view, src(f) + params, body));
        return web.getPage(Host.get().getBaseUrl() + "/pages/viewpage.action?pageId=" + page);
    }

    static String src(String f) {
        return "pageTitle=Browser " + f + "|spaceKey=DEMO|formName=" + f;
    }

    static HtmlPage click(HtmlPage page, String selector) throws Exception {
        ((HtmlElement) page.querySelector(selector)).click();
        web.waitForBackgroundJavaScript(5000);
        return page;
    }

    static List<String> texts(HtmlPage page, String selector) {
        List<String> found = new ArrayList<>();
        for (DomNode e : page.querySelectorAll(selector)) {
            found.add(e.getTextContent().replace('\u00a0', ' ').trim());
        }
        return found;
    }

    @Test
    void quickEditSavesAValue() throws Exception {
        HtmlPage page = click(open("bq", "confiform-list", "|inlineEdit=true", "<p>" + macro("confiform-field", "fieldName=name", null) + "</p>"), ".cf_hb");
        page.<DomElement>querySelector(".cf_hb input[name=name]").setAttribute("value", "Ann Q");
        click(page, ".cf_hb input[type=submit]");
        assertEquals("Ann Q", texts(page, ".cf_hb").get(0), page.asXml());
        assertEquals(List.of("Ann Q", "Bob", "Cid"), texts((HtmlPage) page.refresh(), ".cf_hb"));
    }

    @Test
    void aVoteIsStored() throws Exception {
        HtmlPage page = click(open("bv", "confiform-list", "", "<p>" + macro("confiform-field", "fieldName=voters", null) + "</p>"), ".confiforms-quick-vote");
        assertEquals(List.of("1", "0", "0"), texts(page, "[id=i_votesCountHolder_voters]"), page.asXml());
        assertEquals(List.of("1", "0", "0"), texts((HtmlPage) page.refresh(), "[id=i_votesCountHolder_voters]"));
    }

    @Test
    void anActionButtonChangesTheEntry() throws Exception {
        HtmlPage page = click(open("ba", "confiform-list", "", "<p>S:[entry.team]</p><p>" + macro("confiform-field", "fieldName=done", null) + "</p>"), ".confiforms-action-button");
        assertEquals(List.of("S:closed", "S:blue", "S:red"), texts(page, "p:first-child"), page.asXml());
    }

    @Test
    void aCommentIsAddedAndRemoved() throws Exception {
        HtmlPage page = click(open("bc", "confiform-list", "", "<p>" + macro("confiform-field", "fieldName=talk", null) + "</p>"), ".inlineCommentToggler");
        page.querySelector("textarea").setTextContent("Nice one");
        click(page, ".confiforms-quick-comment");
        assertTrue(page.querySelector(".cf-entry-container").asNormalizedText().contains("Nice one"), page.asXml());
        click(page, ".cf_remove_comment");
        assertFalse(page.asNormalizedText().contains("Nice one"), page.asXml());
    }

    @Test
    void theFilterNarrowsItsView() throws Exception {
        HtmlPage page = open("bf", "", "", macro("confiform-entry-filter", src("bf") + "|filterId=flt|filterFor=list", null)
                + macro("confiform-list", src("bf") + "|filterId=flt", "<p>A:[entry.name]</p>"));
        page.<DomElement>querySelector("input[name=cf_search_bf]").setAttribute("value", "red");
        click(page, ".confiforms-filter input[type=submit]");
        assertEquals(List.of("A:Ann", "A:Cid"), texts(page, ".confiforms-list p"), page.asXml());
        assertFalse(web.getCurrentWindow().getEnclosedPage().getUrl().toString().contains("cf_search"));
    }

    @Test
    void aCalendarDayListsItsEntries() throws Exception {
        HtmlPage page = click(open("bd", "confiform-calendar", "|groupingFieldName=day|eventTitleFieldName=name", "<p>CI:[entry.name]</p>"), "tr[data-date='12052024']");
        assertEquals(List.of("CI:Bob", "CI:Cid"), texts(page, ".cf-day p"), page.asXml());
    }

    @Test
    void aMatrixTagNarrowsTheCell() throws Exception {
        HtmlPage page = click(open("bm", "confiform-matrix", "|groupingFieldName=team", "<p>M:[entry.name]</p>"), ".cf-matrix-tag[data-tag=blue]");
        assertEquals(List.of("M:Bob"), texts(page, ".confiforms-matrix td:nth-child(2) p"), page.asXml());
    }
}
