/*
 * Exercises form rendering, saving, rules and sub-forms through Host: pages are built from macro
 * strings, entries are posted to /ajax/confiforms/save.action or its sibling actions, and the page
 * view is read back to check what was stored and shown. Saving needs
 * Host.license(LicenseType.COMMERCIAL), and the @AfterEach hook passes null so that a licence set
 * in one test does not carry into the next. FIELDS, form and post are shared helpers that
 * AdminJobsTest also uses.
 */
package com.calnetor.confluence.plugins.confiforms.host;

import static com.calnetor.confluence.plugins.confiforms.host.Host.macro;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.upm.api.license.entity.LicenseType;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class FormJobsTest {
    /**
     * A required text field name and a number field seats, meant to sit inside a confiform macro
     * body.
     */
    static final String FIELDS = macro("confiform-field-definition", "fieldName=name|fieldLabel=Name|type=text|required=true", null)
            + macro("confiform-field-definition", "fieldName=seats|fieldLabel=Seats|type=number", null);

    /**
     * Places the table macro for the same form outside the confiform macro, so a saved entry
     * appears on the page view.
     */
    static String form(String name) {
        return macro("confiform", "formName=" + name, macro("confiform-entry-register", "type=embedded", "<p></p>") + FIELDS)
                + macro("confiform-table", "formName=" + name, null);
    }

    @AfterEach
    void unlicense() throws Exception {
        Host.license(null);
    }

    @Test
    void formPageRendersThroughThePluginsMacros() throws Exception {
        // No page is created here; the test reads the Registrations page of the DEMO space and
        // expects it to render the form.
        HttpResponse<String> page = Host.get("admin", "/display/DEMO/Registrations");
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("name=\"name\""), page.body());
        assertTrue(page.body().contains("Persian day"));
        // The form posts to an absolute URL built from the host's base URL.
        assertTrue(page.body().contains("action=\"" + Host.get().getBaseUrl() + "/ajax/confiforms/save.action\""));
    }

    @Test
    void registeredEntryIsStoredAndShownInTheView() throws Exception {
        // Only the name field in FIELDS has a required parameter, so the replace gives just that
        // field the css parameter class:"wide"; the view shows its quotes escaped inside the class
        // attribute.
        long pageId = Host.page("Form save", form("f1").replace("<ac:parameter ac:name=\"required\">",
                "<ac:parameter ac:name=\"css\">class:\"wide\"</ac:parameter><ac:parameter ac:name=\"required\">"));
        Host.license(LicenseType.COMMERCIAL);
        // Posted directly without storagePageId, unlike the post helper.
        HttpResponse<String> saved = Host.post("alice", "/ajax/confiforms/save.action",
                Map.of("pageId", "" + pageId, "registrationFormName", "f1", "name", "Ann Lee", "seats", "3"));
        assertTrue(saved.body().contains("{\"id\":\""), saved.body());
        String view = Host.get("alice", "/pages/viewpage.action?pageId=" + pageId).body();
        assertTrue(view.contains(">Ann Lee</span>") && view.contains(">3</span>"), view);
        assertTrue(view.contains(" class=\"&quot;wide&quot;\" cf-field=\"name\" id=\"i_sel_name\">Ann Lee</span>"), view);
    }

    @Test
    void saveIsRefusedWithoutLicenceOrRequiredValue() throws Exception {
        long pageId = Host.page("Form refusals", form("f2"));
        // No licence is set yet, since @AfterEach cleared it, so the save must be refused as
        // unlicensed.
        String unlicensed = Host.post("alice", "/ajax/confiforms/save.action",
                Map.of("pageId", "" + pageId, "registrationFormName", "f2", "name", "Bo", "seats", "1")).body();
        assertTrue(unlicensed.contains("Unlicensed version"), unlicensed);
        Host.license(LicenseType.COMMERCIAL);
        // A blank value for the required name field must not produce an entry id.
        HttpResponse<String> empty = Host.post("alice", "/ajax/confiforms/save.action",
                Map.of("pageId", "" + pageId, "registrationFormName", "f2", "name", "", "seats", "1"));
        assertFalse(empty.body().contains("{\"id\":\""), empty.body());
        // the next page view in the refused save's session shows its message once
        String next = HttpClient.newHttpClient().send(Host.request("alice", "/pages/viewpage.action?pageId=" + pageId)
                .header("Cookie", empty.headers().firstValue("Set-Cookie").orElse("").split(";")[0]).build(), HttpResponse.BodyHandlers.ofString()).body();
        // split with limit -1 keeps trailing empty pieces, so exactly one occurrence gives 2
        // pieces; two occurrences would give 3.
        assertEquals(2, next.split("Field Name is required", -1).length, next);
        assertFalse(next.contains("id=\"row_"));
    }

    /**
     * Starts from pageId, storagePageId and form name, then putAll lets values override any of
     * those keys; the HashMap copy is needed because Map.of is immutable.
     */
    static String post(String user, long pageId, String form, Map<String, String> values) throws Exception {
        Map<String, String> all = new HashMap<>(Map.of("pageId", "" + pageId, "storagePageId", "" + pageId, "registrationFormName", form));
        all.putAll(values);
        return Host.post(user, "/ajax/confiforms/save.action", all).body();
    }

    /**
     * meal is written as raw storage markup because its values contain the '|' that separates
     * parameters in the macro(...) strings. The two rules hide notes when meal is veg, and set
     * notes to steak when it is meat.
     */
    static final String RULES = macro("confiform-field-definition", "fieldName=name|fieldLabel=Name|type=text", null)
            + "<ac:structured-macro ac:name=\"confiform-field-definition\"><ac:parameter ac:name=\"fieldName\">meal</ac:parameter>"
            + "<ac:parameter ac:name=\"fieldLabel\">Meal</ac:parameter><ac:parameter ac:name=\"type\">select</ac:parameter>"
            + "<ac:parameter ac:name=\"values\">veg=Vegetarian|meat=Meat</ac:parameter></ac:structured-macro>"
            + macro("confiform-field-definition", "fieldName=day|fieldLabel=Day|type=date", null)
            + macro("confiform-field-definition", "fieldName=agree|fieldLabel=Agree|type=checkbox", null)
            + macro("confiform-field-definition", "fieldName=notes|fieldLabel=Notes|type=textarea", null)
            + macro("confiform-field-definition", "fieldName=owner|fieldLabel=Owner|type=user", null)
            + macro("confiform-field-definition", "fieldName=pday|fieldLabel=Persian day|type=persiandate", null)
            + macro("confiform-field-definition-rules", "actionFieldName=meal|condition=meal:veg|action=Hide field|fieldName=notes", null)
            + macro("confiform-field-definition-rules", "actionFieldName=meal|condition=meal:meat|action=Set value|fieldName=notes|values=notes=steak", null);

    @Test
    void definedFormRendersItsFieldTypesAndStoresTheirValues() throws Exception {
        // A button register, the RULES fields, and an onCreated rule whose page title and body use
        // [entry.name].
        long pageId = Host.page("Form ifttt", macro("confiform", "formName=f3", macro("confiform-entry-register", "type=button", "<p></p>") + RULES
                + macro("confiform-ifttt", "event=onCreated|action=Create Page|title=Reg [entry.name]", "<p>Entry by [entry.name]</p>"))
                + macro("confiform-table", "formName=f3", null));
        String page = Host.get("alice", "/pages/viewpage.action?pageId=" + pageId).body();
        // Checks one sign of each field type: the button summary, a select option, the persiandate
        // class and the user field's input id.
        assertTrue(page.contains("<summary class=\"aui-button\">") && page.contains("<option  value=\"meat\">Meat</option>")
                && page.contains("class=\"text large-field confiformpersiandate \"") && page.contains("name=\"owner\" id=\"i_owner_Value\""), page);
        Host.license(LicenseType.COMMERCIAL);
        String saved = post("alice", pageId, "f3", Map.of("name", "Ann Lee", "meal", "meat", "day", "Dec 01, 2026", "agree", "true", "owner", "bob"));
        assertTrue(saved.contains("{\"id\":\""), saved);
        String view = Host.get("alice", "/pages/viewpage.action?pageId=" + pageId).body();
        // The owner was posted as bob and must appear as the display name Bob Baker.
        assertTrue(view.contains(">Ann Lee</span>") && view.contains(">Dec 01, 2026</span>") && view.contains("Bob Baker"), view);
    }

    @Test
    void fieldRulesAnswerThePostedValues() throws Exception {
        long pageId = Host.page("Form rules", macro("confiform", "formName=f4", RULES));
        // fld names the field whose value changed; applyrules answers with the actions that the
        // posted values trigger.
        Map<String, String> veg = Map.of("pageId", "" + pageId, "storagePageId", "" + pageId, "registrationFormName", "f4", "fld", "meal", "meal", "veg");
        String hide = Host.post("alice", "/ajax/confiforms/applyrules.action", veg).body();
        assertTrue(hide.contains("\"action\":\"Hide field\"") && hide.contains("\"field\":\"notes\"") && !hide.contains("steak"), hide);
        // Copied into a HashMap because the Map.of original cannot be changed.
        Map<String, String> meat = new HashMap<>(veg);
        meat.put("meal", "meat");
        String set = Host.post("alice", "/ajax/confiforms/applyrules.action", meat).body();
        assertTrue(set.contains("\"action\":\"Set value\"") && set.contains("\"value\":\"steak\"") && !set.contains("Hide field"), set);
        // Adds two Show container rules on .box, one for veg and one for meat with
        // withReverseRule=true; posting veg must show the container and yield no Hide container.
        long boxes = Host.page("Form container rules", macro("confiform", "formName=f7", RULES
                + macro("confiform-field-definition-rules", "actionFieldName=meal|condition=meal:veg|action=Show container|values2=.box", null)
                + macro("confiform-field-definition-rules", "actionFieldName=meal|condition=meal:meat|action=Show container|withReverseRule=true|values2=.box", null)));
        Map<String, String> shown = new HashMap<>(veg);
        // Keeps fld and meal from the veg map, but points the page and form at the container-rules
        // page.
        shown.putAll(Map.of("pageId", "" + boxes, "storagePageId", "" + boxes, "registrationFormName", "f7"));
        String container = Host.post("alice", "/ajax/confiforms/applyrules.action", shown).body();
        assertTrue(container.contains("\"action\":\"Show container\"") && !container.contains("Hide container"), container);
    }

    @Test
    void multiRowSubFormRendersAndStoresItsRows() throws Exception {
        // items has no register and is filled through the orders form's smartmultirow field, whose
        // values name the items form on the same page and its columns item and qty; the table
        // shows items entries.
        long pageId = Host.page("Form multirow", macro("confiform", "formName=items", macro("confiform-field-definition", "fieldName=item|fieldLabel=Item|type=text", null)
                + macro("confiform-field-definition", "fieldName=qty|fieldLabel=Qty|type=number", null))
                + macro("confiform", "formName=orders", macro("confiform-entry-register", "type=embedded", "<p></p>")
                + macro("confiform-field-definition", "fieldName=title|fieldLabel=Title|type=text", null)
                + macro("confiform-field-definition", "fieldName=lines|fieldLabel=Lines|type=smartmultirow|values=[@self:items]item,qty", null))
                + macro("confiform-table", "formName=items", null));
        // A rendered row has a lines__mrk marker input and inputs named with a row prefix ahead of
        // lines__qty.
        String row = Host.get("alice", "/ajax/confiforms/rendermultirow.action?pageId=" + pageId + "&formName=items&fields=item,qty&fieldName=lines").body();
        assertTrue(row.contains("name=\"lines__mrk\"") && row.matches("(?s).*name=\"\\w+lines__qty\".*"), row);
        Host.license(LicenseType.COMMERCIAL);
        // lines__mrk=r1 gives the row prefix, so r1lines__item and r1lines__qty carry that row's
        // values; the items table then shows Pen and 2.
        Map<String, String> values = new HashMap<>(Map.of("title", "Order 1", "lines", "", "lines__mrk", "r1", "r1lines__item", "Pen", "r1lines__qty", "2"));
        assertTrue(post("alice", pageId, "orders", values).contains("{\"id\":\""));
        String view = Host.get("alice", "/pages/viewpage.action?pageId=" + pageId).body();
        assertTrue(view.contains("cf-field=\"item\" id=\"i_sel_item\">Pen</span>") && view.contains("cf-field=\"qty\" id=\"i_sel_qty\">2</span>"), view);
    }

    @Test
    void captchaImageIsServedAndAWrongAnswerRefused() throws Exception {
        long pageId = Host.page("Form captcha", macro("confiform", "formName=f5", macro("confiform-entry-register", "type=link", "<p></p>")
                + macro("confiform-field-definition", "fieldName=name|fieldLabel=Name|type=text", null)
                + macro("confiform-field-definition", "fieldName=code|fieldLabel=Code|type=captcha", null)) + macro("confiform-table", "formName=f5", null));
        assertTrue(Host.get("alice", "/pages/viewpage.action?pageId=" + pageId).body().contains("/plugins/servlet/confiform/captcha\" id=\"i_codeCaptcha\""));
        HttpResponse<String> image = Host.get("alice", "/plugins/servlet/confiform/captcha");
        assertEquals("image/png", image.headers().firstValue("Content-Type").orElse(""));
        // The body is read as text, so the non-text first byte of the PNG signature arrives as
        // U+FFFD before "PNG".
        assertTrue(image.body().startsWith("\uFFFDPNG"));
        Host.license(LicenseType.COMMERCIAL);
        // No captcha answer was taken for this session; WRONG is refused, and the table then shows
        // no row.
        String refused = post("alice", pageId, "f5", Map.of("name", "Bot", "code", "WRONG"));
        assertTrue(refused.contains("Value WRONG of field Code does not match"), refused);
        assertFalse(Host.get("alice", "/pages/viewpage.action?pageId=" + pageId).body().contains("id=\"row_"));
    }

    @Test
    void saveRulesRefuseWhatTheFormForbids() throws Exception {
        // The form allows one record per user and at most two records, and code must match
        // [A-Z]{3}.
        long pageId = Host.page("Form save rules", macro("confiform", "formName=f6|uniqueByUser=true|maxCapacity=2|readonlyAfterRegistration=true",
                macro("confiform-entry-register", "type=embedded", "<p></p>") + macro("confiform-field-definition", "fieldName=name|fieldLabel=Name|type=text", null)
                + macro("confiform-field-definition", "fieldName=code|fieldLabel=Code|type=text|validation=[A-Z]{3}|validationMessage=Three capitals please", null))
                + macro("confiform-table", "formName=f6", null));
        // Editing the page is restricted to admin before any entry is saved.
        Host.restrictEdit(pageId, "admin");
        Host.license(LicenseType.COMMERCIAL);
        // The order matters: the lowercase code fails validation, alice's first valid save
        // succeeds, her second hits the per-user rule, bob's fills the second place, so admin's
        // save hits the capacity limit.
        assertTrue(post("alice", pageId, "f6", Map.of("name", "A", "code", "abc")).contains("Three capitals please"));
        String ann = post("alice", pageId, "f6", Map.of("name", "A", "code", "ABC"));
        assertTrue(ann.contains("{\"id\":\""), ann);
        assertTrue(post("alice", pageId, "f6", Map.of("name", "A2", "code", "ABD")).contains("Only one record per user is allowed."));
        assertTrue(post("bob", pageId, "f6", Map.of("name", "B", "code", "BOB")).contains("{\"id\":\""));
        assertTrue(post("admin", pageId, "f6", Map.of("name", "C", "code", "ADM")).contains("This form has reached its maximum number of records."));
        // Extracts the id from alice's save answer; if the pattern does not match, replaceAll
        // returns the answer unchanged.
        String entryId = ann.replaceAll("(?s).*\\{\"id\":\"([^\"]+)\".*", "$1");
        String quick = Host.post("alice", "/ajax/confiforms/quickedit.action", Map.of("pageId", "" + pageId, "storagePageId", "" + pageId,
                "registrationFormName", "f6", "entryId", entryId, "fieldName", "name", "mode", "edit")).body();
        // The answer escapes quotes as \" inside a JSON string; alice must not get an editable
        // name input for her entry.
        assertFalse(quick.contains("name=\\\"name\\\""), quick);
        String view = Host.get("alice", "/pages/viewpage.action?pageId=" + pageId).body();
        // The view shows the A and B entries but not C, which was refused for capacity.
        assertTrue(view.contains(">A</span>") && view.contains(">B</span>") && !view.contains(">C</span>"), view);
    }
}
