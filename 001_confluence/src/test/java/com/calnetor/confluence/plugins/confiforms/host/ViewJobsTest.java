/*
 * Tests the plug-in's view macros against one shared form page whose four entries are saved once
 * before all tests. Each test builds a page of macros with Host.macro, points them at that form
 * through SRC, renders the page as one user and reads the shown values back with regular
 * expressions. all collects group 1 of each match in order, and part cuts the HTML between h2
 * headings so several macros on one page can be checked apart. Some tests follow links, iframes or
 * AJAX actions taken from the rendered HTML to check paging, calendar days, matrix groups, filters
 * and asynchronous loading. A commercial licence stays in place for the whole class and is removed
 * afterwards.
 */
package com.calnetor.confluence.plugins.confiforms.host;

import static com.calnetor.confluence.plugins.confiforms.host.Host.enc;
import static com.calnetor.confluence.plugins.confiforms.host.Host.macro;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.upm.api.license.entity.LicenseType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The view macros render entries saved through the host: Ann 3 red, Bob 10 blue, Cid 2 red, Dee 9 green. */
class ViewJobsTest {
    /**
     * Tells each view macro where the form is: the form page's title, its space and the form name.
     * Tests append further parameters after another '|'.
     */
    static final String SRC = "pageTitle=View form|spaceKey=DEMO|formName=vf";
    /**
     * Each displayed name sits in an element with id i_sel_name; the group takes the text up to
     * the next tag, giving one match per entry shown.
     */
    static final String NAMES = "id=\"i_sel_name\">([^<]*)<";
    /**
     * The calendar, matrix and inline-table actions need this id as storagePageId.
     */
    static long formPage;

    @BeforeAll
    static void entries() throws Exception {
        String fields = macro("confiform-field-definition", "fieldName=name|fieldLabel=Name|type=text", null)
                + macro("confiform-field-definition", "fieldName=seats|fieldLabel=Seats|type=number", null)
                + macro("confiform-field-definition", "fieldName=day|fieldLabel=Day|type=date", null)
                + macro("confiform-field-definition", "fieldName=team|fieldLabel=Team|type=text", null);
        // The title must match pageTitle in SRC, or the views find no form.
        formPage = Host.page("View form", form("vf", fields));
        Host.license(LicenseType.COMMERCIAL);
        // Saved in this order, which unsorted views keep: seats 3, 10, 2, 9 with teams red, blue,
        // red, green.
        save(formPage, "vf", "Ann", "3", "2024-05-10", "red");
        save(formPage, "vf", "Bob", "10", "2024-05-12", "blue");
        save(formPage, "vf", "Cid", "2", "2024-05-12", "red");
        save(formPage, "vf", "Dee", "9", "2024-05-20", "green");
    }

    @AfterAll
    static void unlicense() throws Exception {
        Host.license(null);
    }

    static String form(String name, String fields) {
        // An embedded register plus the given field definitions, all inside the confiform macro.
        return macro("confiform", "formName=" + name, macro("confiform-entry-register", "type=embedded", "<p></p>") + fields);
    }

    static void save(long pageId, String form, String name, String seats, String day, String team) throws Exception {
        String saved = Host.post("alice", "/ajax/confiforms/save.action", Map.of("pageId", "" + pageId, "registrationFormName", form,
                "name", name, "seats", seats, "day", day, "team", team)).body();
        assertTrue(saved.contains("{\"id\":\""), saved);
    }

    /**
     * Saves the storage as a new page and returns its rendered HTML without checking the status.
     */
    static String view(String title, String storage) throws Exception {
        return Host.get("alice", "/pages/viewpage.action?pageId=" + Host.page(title, storage)).body();
    }

    static String withId(String macro, String id) {
        // Puts an ac:macro-id into the opening tag by replacing the first quote-and-bracket, which
        // in macro output closes ac:name; for example, ac:name="x"> becomes ac:name="x"
        // ac:macro-id="cal1">.
        return macro.replaceFirst("\">", "\" ac:macro-id=\"" + id + "\">");
    }

    /** The part of a page after its heading h up to the next heading. */
    static String part(String html, String h) {
        // If the heading is missing, indexOf gives -1 and substring throws, so the test fails
        // there.
        String rest = html.substring(html.indexOf("<h2>" + h + "</h2>"));
        // Searching from index 4 skips the <h2> that starts rest; with no later heading the part
        // runs to the end of the page.
        int next = rest.indexOf("<h2>", 4);
        return next < 0 ? rest : rest.substring(0, next);
    }

    /**
     * The regex must have one capturing group; group 1 of each match is collected in document
     * order.
     */
    static List<String> all(String regex, String html) {
        List<String> found = new ArrayList<>();
        for (Matcher m = Pattern.compile(regex).matcher(html); m.find(); ) {
            found.add(m.group(1));
        }
        return found;
    }

    @Test
    void listPlainAndCleanviewLayOutEachEntryInTheirBody() throws Exception {
        String html = view("View layouts", "<h2>L</h2>" + macro("confiform-list", SRC, "<p>L:[entry.name]:[entry.seats]</p>")
                + "<h2>P</h2>" + macro("confiform-plain", SRC + "|sort=name DESC", "<p>P:[entry.name]</p>")
                + "<h2>C</h2>" + macro("confiform-cleanview", SRC + "|filter=team:red", "<p>C:[entry.name]/[entry.team]</p>"));
        // With no sort the list keeps save order.
        assertEquals(List.of("Ann:3", "Bob:10", "Cid:2", "Dee:9"), all("L:([^<]*)<", part(html, "L")), html);
        assertEquals(List.of("Dee", "Cid", "Bob", "Ann"), all("P:([^<]*)<", part(html, "P")));
        assertEquals(List.of("Ann/red", "Cid/red"), all("C:([^<]*)<", part(html, "C")));
        // a space template of the site (stubs/site/templates/DEMO/Greeting.xml) laid into a view's body
        assertEquals(List.of("Ann", "Bob"), all("T:([^<]*)<", view("View template", macro("confiform-list", SRC + "|limit=2|processTemplates=true", "[template.Greeting]"))));
    }

    @Test
    void tableTablegridAndCardApplyFilterSortLimitAndDistinct() throws Exception {
        String html = view("View tables", "<h2>T</h2>" + macro("confiform-table", SRC + "|filter=team:red|sort=seats", null)
                + "<h2>G</h2>" + macro("confiform-tablegrid", SRC + "|sort=seats DESC|limit=2", null)
                + "<h2>C</h2>" + macro("confiform-card", SRC + "|distinct=team", null));
        // Red entries sorted by seats ascending: 2, then 3.
        assertEquals(List.of("Cid", "Ann"), all(NAMES, part(html, "T")), html);
        assertTrue(part(html, "T").contains("<th class=\"confluenceTh\">Seats</th>"));
        // Sorted by seats descending, limit 2 keeps 10 and 9.
        assertEquals(List.of("Bob", "Dee"), all(NAMES, part(html, "G")));
        // distinct=team keeps the first entry of each team in save order, so the second red entry
        // (seats 2) is dropped.
        assertEquals(List.of("Ann", "Bob", "Dee"), all(NAMES, part(html, "C")));
        assertTrue(part(html, "C").contains("<strong>Team</strong>"));
    }

    @Test
    void pagerLinksLeadToTheNextAndPreviousPage() throws Exception {
        // Three entries per page sorted by name, so the second page holds the one remaining entry.
        String first = view("View pager", macro("confiform-table", SRC + "|pager=3|sort=name", null));
        assertEquals(List.of("Ann", "Bob", "Cid"), all(NAMES, first), first);
        // Takes the href from /pages/ on, which drops any base-URL prefix, and turns &amp; back
        // into & so the query parameters reach the server.
        String next = Host.get("alice", all("cf-pager-next\" href=\"[^\"]*(/pages/[^\"]+)", first).get(0).replace("&amp;", "&")).body();
        assertEquals(List.of("Dee"), all(NAMES, next), next);
        String back = Host.get("alice", all("cf-pager-previous\" href=\"[^\"]*(/pages/[^\"]+)", next).get(0).replace("&amp;", "&")).body();
        assertEquals(List.of("Ann", "Bob", "Cid"), all(NAMES, back));
    }

    @Test
    void calendarPutsEntriesOnTheirDaysAndRendersOneDay() throws Exception {
        // The macro id cal1 is later passed as calendarBodyHash, so the item action renders this
        // macro's body.
        String calendar = withId(macro("confiform-calendar", SRC + "|groupingFieldName=day|eventTitleFieldName=name", "<p>CI:[entry.name]/[entry.seats]</p>"), "cal1");
        long pageId = Host.page("View calendar", calendar);
        String html = Host.get("alice", "/pages/viewpage.action?pageId=" + pageId).body();
        // Two entries share a day, so that day appears twice.
        assertEquals(List.of("2024-05-10", "2024-05-12", "2024-05-12", "2024-05-20"), all("<td class=\"confluenceTd\">([\\d-]+)</td>", html), html);
        assertEquals(List.of("Ann", "Bob", "Cid", "Dee"), all("background-color:#3572b0; \">([^<]*)<", html));
        // onDate is the day, month and year as two, two and four digits with no separators; it
        // names the day that two entries share.
        String day = Host.get("alice", "/ajax/confiforms/rendercalendaritem.action?pageId=" + pageId + "&storagePageId=" + formPage
                + "&registrationFormName=vf&onDate=12052024&calendarBodyHash=cal1").body();
        // Only that day's two entries, with seats 10 and 2, are rendered through the macro body.
        assertEquals(List.of("Bob/10", "Cid/2"), all("CI:([^<]*)<", day), day);
    }

    @Test
    void matrixGroupsByAFieldAndRefreshesForAChosenGroup() throws Exception {
        long pageId = Host.page("View matrix", macro("confiform-matrix", SRC + "|groupingFieldName=team", "<p>M:[entry.name]</p>"));
        String html = Host.get("alice", "/pages/viewpage.action?pageId=" + pageId).body();
        // One tag for each distinct team, in the order teams first appear.
        assertEquals(List.of("red", "blue", "green"), all("data-tag=\"([^\"]*)\"", html), html);
        assertEquals(List.of("Ann", "Bob", "Cid", "Dee"), all("M:([^<]*)<", html));
        // options is a URL-encoded JSON array of group values; here it picks the single blue
        // group.
        String blue = Host.get("alice", "/ajax/confiforms/refreshmatrix.action?pageId=" + pageId + "&storagePageId=" + formPage
                + "&formName=vf&groupingFieldName=team&options=" + enc("[\"blue\"]")).body();
        assertEquals(List.of("Bob"), all("M:([^<]*)<", blue), blue);
    }

    @Test
    void tableMergerJoinsTwoFormsOfTwoPages() throws Exception {
        String fields = macro("confiform-field-definition", "fieldName=name|fieldLabel=Name|type=text", null)
                + macro("confiform-field-definition", "fieldName=seats|fieldLabel=Seats|type=number", null);
        long other = Host.page("View other form", form("vo", fields));
        // save always posts day and team, and this two-field form gets them empty.
        save(other, "vo", "Zed", "7", "", "");
        // The merger joins the rows of both tables, and the confiform-field macros choose the
        // columns. The rows of the first form come first, then those of the second.
        String html = view("View merger", macro("confiform-table-merger", "", macro("confiform-table", "formName=vf|pageTitle=View form", null)
                + macro("confiform-table", "formName=vo|pageTitle=View other form", null)
                + macro("confiform-field", "fieldName=name", null) + macro("confiform-field", "fieldName=seats", null)));
        assertEquals(List.of("Ann", "Bob", "Cid", "Dee", "Zed"), all(NAMES, html), html);
        assertEquals(List.of("3", "10", "2", "9", "7"), all("id=\"i_sel_seats\">([^<]*)<", html));
    }

    @Test
    void valueShowsOneValueOrASumAndFieldShowsAValueInAViewBody() throws Exception {
        // V filters to the entry with 3 seats; S sums seats, 3+10+2+9=24; A divides that sum by
        // the entry count, 24/4=6. F shows the seats of each red entry through confiform-field.
        String html = view("View values", "<h2>V</h2>" + macro("confiform-value", SRC + "|fieldName=name|filter=seats:3", null)
                + "<h2>S</h2>" + macro("confiform-value", SRC + "|fieldName=Total:[entry.seats]", null)
                + "<h2>A</h2>" + macro("confiform-value", SRC + "|fieldName=Avg:[entry.seats]/[count]", null)
                + "<h2>F</h2>" + macro("confiform-list", SRC + "|filter=team:red", "<p>F:" + macro("confiform-field", "fieldName=seats", null) + "</p>"));
        assertEquals(List.of("Ann"), all(NAMES, part(html, "V")), html);
        assertEquals(List.of("24"), all("id=\"i_sel_Total\">([^<]*)<", part(html, "S")));
        assertEquals(List.of("6"), all("id=\"i_sel_Avg\">([^<]*)<", part(html, "A")));
        assertEquals(List.of("3", "2"), all("id=\"i_sel_seats\">([^<]*)<", part(html, "F")));
    }

    @Test
    void ifmatchesShowsItsBodyOnlyOnAMatchAndFieldCssStylesMatchingCells() throws Exception {
        // macro does not escape, so the comparison is written as &gt;, and type=asFilter makes the
        // second condition use filter syntax.
        String html = view("View conditions", "<h2>I</h2>" + macro("confiform-list", SRC,
                macro("confiform-ifmatches", "condition=[entry.seats] &gt; 5", "<p>BIG [entry.name]</p>")
                + macro("confiform-ifmatches", "condition=team:red|type=asFilter", "<p>RED [entry.name]</p>"))
                + "<h2>C</h2>" + macro("confiform-table", SRC, macro("confiform-field-css", "fieldName=name|condition=seats:&lt;3|css=color:red", null)));
        assertEquals(List.of("Bob", "Dee"), all("BIG ([^<]*)<", html), html);
        assertEquals(List.of("Ann", "Cid"), all("RED ([^<]*)<", html));
        // The style rule names its row by id, so the test reads that id and then finds that row's
        // name.
        List<String> styled = all("tr\\[id=\"row_([^\"]*)\"\\] td.cf_field_name \\{color:red;\\}", part(html, "C"));
        assertEquals(1, styled.size(), part(html, "C"));
        // Cuts from that row's opening tag to its closing tag, so only that row's name is read.
        String row = part(html, "C").substring(part(html, "C").indexOf("<tr id=\"row_" + styled.get(0)));
        assertEquals("Cid", all(NAMES, row.substring(0, row.indexOf("</tr>"))).get(0));
    }

    @Test
    void entryFilterNarrowsItsViewAndInlineTableRendersWithAPostedFilter() throws Exception {
        // The filter and the list share filterId flt, which ties the filter's search to that list.
        long pageId = Host.page("View filter", macro("confiform-entry-filter", SRC + "|filterId=flt", null)
                + macro("confiform-list", SRC + "|filterId=flt|messageToShowWhenEmpty=Nothing found", "<p>A:[entry.name]</p>"));
        String page = "/pages/viewpage.action?pageId=" + pageId;
        String html = Host.get("alice", page).body();
        // The filter form posts its id and its search under a name built from the form name.
        assertTrue(html.contains("name=\"cf_filterId\" value=\"flt\"") && html.contains("name=\"cf_search_vf\""), html);
        assertEquals(List.of("Ann", "Bob", "Cid", "Dee"), all("A:([^<]*)<", html));
        // seats:2 matches a single entry.
        assertEquals(List.of("Cid"), all("A:([^<]*)<", Host.get("alice", page + "&cf_filterId=flt&cf_search_vf=seats:2").body()));
        assertTrue(Host.get("alice", page + "&cf_filterId=flt&cf_search_vf=seats:99").body().contains("<p class=\"cf-empty\">Nothing found</p>"));
        String inline = "/ajax/confiforms/inlinetable.action?pageId=" + pageId + "&storagePageId=" + formPage + "&formName=vf&filterId=flt&_sourceType=list";
        // cfFilter given as field=value pairs must match on every field: red and 3 seats leaves
        // one entry.
        Map<String, String> posted = Map.of("cfFilter", "pageId=" + pageId + "&team=red&seats=3");
        assertEquals(List.of("Ann"), all("A:([^<]*)<", Host.post("alice", inline, posted).body()));
        // With freeTextSearch, cfFilter is plain text; green matches one team.
        assertEquals(List.of("Dee"), all("A:([^<]*)<", Host.post("alice", inline, Map.of("cfFilter", "green", "freeTextSearch", "true")).body()));
        assertTrue(Host.post("alice", inline, Map.of("cfFilter", "seats:99")).body().contains("<p class=\"cf-empty\">Nothing found</p>"));
    }

    @Test
    void entryViewerOpensOneEntryReadOnly() throws Exception {
        // Placeholders in buttonLabel are filled from the entry.
        String html = view("View viewer", macro("confiform-list", SRC + "|filter=name:Bob", macro("confiform-entry-viewer", "buttonLabel=Open [entry.name]", null)));
        assertTrue(html.contains("value=\"Open Bob\""), html);
        // Group 1 is the form's action path without the base URL, and group 2 is its inner HTML.
        // Without DOTALL, . does not match line breaks, so the form must render on one line.
        Matcher form = Pattern.compile("<form method=\"get\" action=\"[^\"]*(/ajax/confiforms/edit.action)\"[^>]*>(.*?)</form>").matcher(html);
        assertTrue(form.find(), html);
        // x only starts the query, so each input can be appended with a leading '&'.
        StringBuilder query = new StringBuilder(form.group(1) + "?x=");
        // Each hidden input is expected to carry name before value, and each value is URL-encoded.
        for (Matcher input = Pattern.compile("name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(form.group(2)); input.find(); ) {
            query.append('&').append(input.group(1)).append('=').append(enc(input.group(2)));
        }
        String entry = Host.get("alice", query.toString()).body();
        assertEquals(List.of("Bob"), all(NAMES, entry), entry);
        // Read-only means the value is shown but no input named name is rendered.
        assertTrue(entry.contains("id=\"i_sel_seats\">10<") && !entry.contains("name=\"name\""));
    }

    @Test
    void liveViewRendersAnotherPageAndLoadsItAsynchronously() throws Exception {
        // Sorted by seats ascending: 2, 3, 9, 10.
        Host.page("View live source", macro("confiform-list", SRC + "|sort=seats", "<p>LV:[entry.name]</p>"));
        String html = view("View live", "<h2>N</h2>" + macro("confiforms-live-view", "pageTitle=View live source|spaceKey=DEMO", null)
                + "<h2>A</h2>" + withId(macro("confiforms-live-view", "pageTitle=View live source|spaceKey=DEMO|asyncLoading=true|name=later", null), "lv1"));
        assertEquals(List.of("Cid", "Ann", "Dee", "Bob"), all("LV:([^<]*)<", part(html, "N")), html);
        // The asynchronous view renders none of the source page at first.
        assertFalse(part(html, "A").contains("LV:"));
        // The iframe's path, with &amp; turned back into &, is fetched directly as the browser
        // would.
        String src = all("<iframe src=\"[^\"]*(/plugins/servlet/confiform/asyncload[^\"]*)\"", part(html, "A")).get(0).replace("&amp;", "&");
        assertTrue(src.contains("macrohash=lv1"), src);
        String loaded = Host.get("alice", src).body();
        assertEquals(List.of("Cid", "Ann", "Dee", "Bob"), all("LV:([^<]*)<", loaded), loaded);
    }

    @Test
    void aWikiMarkupFieldRunsALiveViewCallOfAnotherPage() throws Exception {
        Host.page("View wiki source", macro("confiform-list", SRC + "|sort=seats", "<p>WV:[entry.name]</p>"));
        // A markdown field whose saved text holds a live-view call in braces.
        long other = Host.page("View wiki form", form("vw", macro("confiform-field-definition", "fieldName=name|fieldLabel=Notes|type=markdown", null)));
        // save puts the text in name and sends seats, day and team empty.
        save(other, "vw", "See {confiforms-live-view:pageTitle=View wiki source|spaceKey=DEMO}", "", "", "");
        String html = view("View wiki", macro("confiform-table", "formName=vw|pageTitle=View wiki form", null));
        assertEquals(List.of("Cid", "Ann", "Dee", "Bob"), all("WV:([^<]*)<", html), html);
        // The brace call is replaced by the other page's output, while the text before it stays.
        assertTrue(html.contains("See ") && !html.contains("{confiforms-live-view"));
    }

    @Test
    void sortOnSeveralFieldsLimitInTheSortAndLimitZero() throws Exception {
        // Sorted by team ascending, then seats descending: blue 10, green 9, red 3, red 2.
        String html = view("View sorting", "<h2>1</h2>" + macro("confiform-list", SRC + "|sort=team, seats DESC", "<p>X:[entry.name]</p>")
                + "<h2>2</h2>" + macro("confiform-list", SRC + "|sort=seats DESC LIMIT 1", "<p>X:[entry.name]</p>")
                + "<h2>3</h2>" + macro("confiform-card", SRC + "|filter=team:red|limit=0", null));
        assertEquals(List.of("Bob", "Dee", "Ann", "Cid"), all("X:([^<]*)<", part(html, "1")), html);
        // LIMIT inside sort keeps only the highest seat count, 10.
        assertEquals(List.of("Bob"), all("X:([^<]*)<", part(html, "2")));
        // limit=0 is expected to keep both red entries rather than none.
        assertEquals(List.of("Ann", "Cid"), all(NAMES, part(html, "3")));
    }

    @Test
    void aFilterMatchingNothingShowsTheEmptyMessage() throws Exception {
        String html = view("View empty", "<h2>T</h2>" + macro("confiform-table", SRC + "|filter=seats:99|messageToShowWhenEmpty=No rows", null)
                + "<h2>C</h2>" + macro("confiform-card", SRC + "|filter=name:Nobody|messageToShowWhenEmpty=No cards", null));
        // No row ids appear, so no empty row is rendered alongside the message.
        assertTrue(part(html, "T").contains("<p class=\"cf-empty\">No rows</p>") && !part(html, "T").contains("row_"), html);
        assertTrue(part(html, "C").contains("No cards") && !part(html, "C").contains("row_"));
    }
}
