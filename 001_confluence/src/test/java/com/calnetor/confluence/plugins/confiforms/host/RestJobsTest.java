/*
 * Exercises the app's REST resource under API and its action endpoints under ACT on a running
 * host, as the admin user. Each test builds its own page through formPage or Host.page, grants a
 * commercial licence, creates records with create and reads them back through body or fields, so
 * each write is checked by a later read. The licence is host-wide state. unlicense clears it after
 * each test, and writesAreRefusedWithoutLicence clears it partway through to show that the write
 * paths are refused while the stored record keeps its values.
 */
package com.calnetor.confluence.plugins.confiforms.host;

import static com.calnetor.confluence.plugins.confiforms.host.Host.macro;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.upm.api.license.entity.LicenseType;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class RestJobsTest {
    /**
     * Base path of the REST resource; the calls below add an operation name and then page id, form
     * name and record id or filter as path segments.
     */
    static final String API = "/rest/confiforms/1.0/";
    /**
     * Base path of the action endpoints, which take the page and form as the pageId and f query
     * parameters instead of path segments.
     */
    static final String ACT = "/ajax/confiforms/rest/";
    /**
     * Shared by every call to send; a java.net.http client can be reused for many requests.
     */
    static final HttpClient HTTP = HttpClient.newHttpClient();

    @AfterEach
    void unlicense() throws Exception {
        // The licence is host-wide, so clearing it stops a licensed test from leaving writes
        // enabled for the next test.
        Host.license(null);
    }

    /** A page with form f (name required, seats number) and form g (a file field); licensed for the test. */
    static long formPage(String title) throws Exception {
        // Form f comes from FormJobsTest.form, and form g is added beside it on the same page with
        // a single file field named doc, which the upload calls need.
        long pageId = Host.page(title, FormJobsTest.form("f")
                + macro("confiform", "formName=g", macro("confiform-field-definition", "fieldName=doc|fieldLabel=Doc|type=file", null)));
        // The licence is granted only after the page exists and stays until unlicense runs.
        Host.license(LicenseType.COMMERCIAL);
        return pageId;
    }

    static HttpResponse<String> send(String method, String path, String json) throws Exception {
        // An empty body is sent when json is null, as the DELETE and PUT calls do. The body is
        // read as a string whatever the status, so callers check the status themselves.
        return HTTP.send(Host.request("admin", path).header("Content-Type", "application/json")
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json)).build(), HttpResponse.BodyHandlers.ofString());
    }

    static String create(long pageId, String form, String fields) throws Exception {
        // Wraps the field map as {"fields": ...}, posts it to create and returns the new record
        // id. A response without an id, such as a validation error, makes getString throw.
        return new JSONObject(send("POST", API + "create/" + pageId + "/" + form, "{\"fields\":" + fields + "}").body()).getString("id");
    }

    static String body(String path) throws Exception {
        // GET as admin; only the body is kept, so the status is not checked.
        return Host.get("admin", path).body();
    }

    static JSONObject fields(long pageId, String form, String id) throws Exception {
        // Takes the field map out of the first entry of the list that get answers, even though
        // only one id is asked for.
        return new JSONObject(body(API + "get/" + pageId + "/" + form + "/" + id)).getJSONObject("list").getJSONArray("entry").getJSONObject(0).getJSONObject("fields");
    }

    @Test
    void readCallsAnswerTheRecordAndTheForm() throws Exception {
        long p = formPage("Rest read");
        String id = create(p, "f", "{\"name\":\"Ann\",\"seats\":\"3\"}");
        String got = body(API + "get/" + p + "/f/" + id);
        // Seats was posted as the text "3" and comes back as the unquoted JSON number 3.
        assertTrue(got.contains("\"id\":\"" + id + "\"") && got.contains("\"name\":\"Ann\"") && got.contains("\"seats\":3"), got);
        String def = body(API + "definition/" + p + "/f");
        assertTrue(def.contains("\"formName\":\"f\"") && def.contains("\"name\":\"seats\"") && def.contains("\"type\":\"number\""), def);
        // The raw storage is XML inside a JSON string, so the slash of the closing tag is escaped.
        assertTrue(body(API + "raw/" + p + "/f").contains("<name>Ann<\\/name>"));
        // The single parameters value is built as form:pageId, an empty segment, the field list
        // and the view type, joined by semicolons.
        String table = body(API + "queryAndRender?parameters=" + Host.enc("f:" + p + ";;name|seats;table"));
        assertTrue(table.contains(">Ann</span>") && table.contains(">3</span>"), table);
        // The action endpoints answer the same record and definition data as the REST calls.
        assertTrue(body(ACT + "getById.action?pageId=" + p + "&f=f&id=" + id).contains("\"name\":\"Ann\""));
        assertTrue(body(ACT + "definition.action?pageId=" + p + "&f=f").contains("\"title\":\"Seats\""));
    }

    @Test
    void searchFiltersSortsAndPages() throws Exception {
        long p = formPage("Rest search");
        for (String n : new String[] {"Cy", "Ann", "Bo"}) {
            // Seats is set to each name's length, giving 2, 3 and 2, so exactly one record has 3
            // seats.
            create(p, "f", "{\"name\":\"" + n + "\",\"seats\":\"" + n.length() + "\"}");
        }
        assertEquals(3, new JSONObject(body(API + "search/" + p + "/f")).getInt("total"));
        // The filter is a field:value path segment; seats:3 matches only the three-letter name.
        String filtered = body(API + "search/" + p + "/f/seats:3");
        assertTrue(filtered.contains("\"total\":1") && filtered.contains("\"name\":\"Ann\""), filtered);
        // Descending by name reverses the alphabetical order. The expected single hit is the
        // middle name, so startAt=2 counts from one.
        String paged = body(API + "search/" + p + "/f?fields=name&sort=" + Host.enc("name DESC") + "&limit=1&startAt=2");
        assertTrue(paged.contains("\"name\":\"Bo\"") && !paged.contains("Cy") && !paged.contains("Ann"), paged);
        // filter.action takes the same field:value filter as its q parameter.
        String action = body(ACT + "filter.action?pageId=" + p + "&f=f&q=name:Cy");
        assertTrue(action.contains("\"total\":1") && action.contains("\"name\":\"Cy\""), action);
    }

    @Test
    void writeCallsCreateUpdateValidateAndUpload() throws Exception {
        long p = formPage("Rest write");
        String id = create(p, "f", "{\"name\":\"Ann\",\"seats\":\"3\"}");
        // create also answers success for a parameter map sent through Host.post instead of a JSON
        // body, and that record is one of the three counted at the end.
        assertTrue(Host.post("admin", API + "create/" + p + "/f", Map.of("name", "Form Post")).body().contains("\"status\":\"success\""));
        assertTrue(send("POST", API + "update/" + p + "/f/" + id, "{\"fields\":{\"name\":\"Ann B\"}}").body().contains("\"status\":\"success\""));
        // updateFieldValue picks records by the filter segment id:... and sets one field from fv
        // as field:value, here seats to 7, which the final check reads back.
        assertTrue(send("PUT", API + "updateFieldValue/" + p + "/f/id:" + id + "?fv=seats:7", null).body().contains("\"hasErrors\":false"));
        // validate checks the values without saving them, so it adds nothing to the final count.
        assertTrue(send("POST", API + "validate/" + p + "/f", "{\"fields\":{\"name\":\"x\"}}").body().contains("\"status\":\"success\""));
        // An upload body carries the file name, content type and base64 content as JSON fields.
        String file = "{\"fileName\":\"a.txt\",\"fileContentType\":\"text/plain\",\"fileContent\":\"" + Base64.getEncoder().encodeToString("hi".getBytes()) + "\"}";
        // The file field belongs to form g, so a record of g is made first with the field empty.
        String gid = create(p, "g", "{\"doc\":\"\"}");
        // The path names page, form, field and record in that order.
        assertTrue(send("POST", API + "upload/" + p + "/g/doc/" + gid, file).body().contains("\"hasErrors\":false"));
        assertTrue(body(API + "get/" + p + "/g/" + gid).contains("a.txt"));
        String q = "pageId=" + p + "&f=f&q=id:" + id;
        // A date text is written into the text field name; an empty errors list means it was
        // accepted.
        assertTrue(body(ACT + "update.action?" + q + "&fv=name:2024-01-31").contains("\"errors\":[]"));
        // fixdates rewrites the name field of the matched record using the given format. The
        // result is read only by the final check, which expects a millisecond number in name.
        body(ACT + "fixdates.action?" + q + "&fv=name:&format=yyyy-MM-dd");
        // Here fv holds the field name, a colon and the base64 file content. The response is not
        // checked, only the file name read back below.
        Host.post("admin", ACT + "upload.action", Map.of("pageId", "" + p, "f", "g", "q", "id:" + gid, "fv", "doc:aGk=", "fileName", "b.txt", "fileContentType", "text/plain"));
        assertTrue(body(API + "get/" + p + "/g/" + gid).contains("b.txt"));
        // Without entryId, save-or-update creates a record and answers its id.
        String saved = send("POST", ACT + "save-or-update.action?pageId=" + p + "&f=f", "{\"fields\":{\"name\":\"Sam\"}}").body();
        String sid = new JSONObject(saved).getString("id");
        // With entryId it updates that record. Only seats is sent, and the final check expects the
        // name from the first call to stay.
        send("POST", ACT + "save-or-update.action?pageId=" + p + "&f=f&_skipIfParamIsEmpty=true&entryId=" + sid, "{\"fields\":{\"seats\":\"9\"}}");
        assertTrue(send("POST", ACT + "validate-rest.action?pageId=" + p + "&f=f", "{\"fields\":{\"name\":\"x\"}}").body().contains("\"status\":\"success\""));
        // name now holds the millisecond value that fixdates made from the date text, and seats
        // holds the 7 set by updateFieldValue.
        assertEquals("1706659200000 7", fields(p, "f", id).get("name") + " " + fields(p, "f", id).get("seats"));
        assertEquals("Sam 9", fields(p, "f", sid).get("name") + " " + fields(p, "f", sid).get("seats"));
        String all = body(API + "search/" + p + "/f");
        // Three records: the JSON create, the parameter post and the save-or-update one.
        assertTrue(all.contains("\"name\":\"Form Post\"") && all.contains("\"total\":3"), all);
    }

    @Test
    void deleteCallsRemoveTheRecords() throws Exception {
        long p = formPage("Rest delete");
        // Seats values 1, 2, 2 and 4 give the seats:2 filter exactly two matches.
        String a = create(p, "f", "{\"name\":\"Ann\",\"seats\":\"1\"}");
        create(p, "f", "{\"name\":\"Bo\",\"seats\":\"2\"}");
        create(p, "f", "{\"name\":\"Cy\",\"seats\":\"2\"}");
        create(p, "f", "{\"name\":\"Dee\",\"seats\":\"4\"}");
        assertTrue(send("DELETE", API + "deleteById/" + p + "/f/" + a, null).body().contains("\"id\":\"" + a + "\""));
        String byFilter = send("DELETE", API + "deleteByFilter/" + p + "/f/seats:2", null).body();
        // Splitting on the quoted id key gives one piece more than the number of ids, so 3 pieces
        // means two records were deleted.
        assertTrue(byFilter.contains("\"hasErrors\":false") && byFilter.split("\"id\"").length == 3, byFilter);
        // remove.action deletes by its q filter and takes out the last remaining record.
        assertTrue(body(ACT + "remove.action?pageId=" + p + "&f=f&q=name:Dee").contains("\"errors\":[]"));
        assertEquals(0, new JSONObject(body(API + "search/" + p + "/f")).getInt("total"));

        // No licence call is needed here, because the one granted by formPage is still active. The
        // page's rule, Validate on delete, has a condition that matches one of the two names
        // created below.
        long r = Host.page("Rest delete rule", macro("confiform", "formName=f", FormJobsTest.FIELDS
                + macro("confiform-field-definition-rules", "actionFieldName=name|condition=name:Bo|action=Validate on delete|fieldName=name", null)));
        create(r, "f", "{\"name\":\"Bo\",\"seats\":\"2\"}");
        create(r, "f", "{\"name\":\"Cy\",\"seats\":\"2\"}");
        // The filter matches both records, but the rule blocks one of them, so the response
        // reports errors.
        assertTrue(send("DELETE", API + "deleteByFilter/" + r + "/f/seats:2", null).body().contains("\"hasErrors\":true"));
        String left = body(API + "search/" + r + "/f");
        // The other match is still removed, which leaves only the record the rule protects.
        assertTrue(left.contains("\"total\":1") && left.contains("\"name\":\"Bo\""), left);
    }

    @Test
    void updateByFilterChecksEachRecordsTimeOnItsOwn() throws Exception {
        // Field at starts as text, so creation accepts any value. The page body is then changed to
        // make it a time field.
        String at = macro("confiform-field-definition", "fieldName=at|fieldLabel=At|type=text", null);
        long p = Host.page("Rest times", macro("confiform", "formName=t", macro("confiform-field-definition", "fieldName=name|fieldLabel=Name|type=text", null) + at));
        Host.license(LicenseType.COMMERCIAL);
        create(p, "t", "{\"name\":\"Ann\",\"at\":\"noon\"}");
        String later = create(p, "t", "{\"name\":\"Bo\",\"at\":\"10:30 AM\"}");
        Page page = Host.get().getService(PageManager.class).getPage(p);
        // Changing the type after the records exist leaves one stored value that reads as a time
        // and one that does not.
        page.setBodyAsString(page.getBodyAsString().replace(at, at.replace(">text<", ">time<")));
        // One update covers both records; the answer is keyed by record id, with a fields list of
        // errors for each record.
        JSONObject updated = new JSONObject(body(ACT + "update.action?pageId=" + p + "&f=t&q=" + Host.enc("name:Ann OR name:Bo") + "&fv=name:Cy"));
        // The record holding a time value must report no field errors, even though the other
        // record in the same update does not hold one.
        assertEquals("[]", updated.getJSONObject(later).getJSONArray("fields").toString(), updated.toString());
    }

    @Test
    void optionsInfoAndDisabledLists() throws Exception {
        long p = formPage("Rest options");
        String id = create(p, "f", "{\"name\":\"Ann\"}");
        create(p, "f", "{\"name\":\"Bo\"}");
        // With refToValue=true, each matching option pairs the record id, as id, with the field
        // value, as text.
        String options = body(API + "getOptions/" + p + "/f/name?searchTerm=An&refToValue=true");
        assertTrue(options.contains("\"count\":1") && options.contains("{\"id\":\"" + id + "\",\"text\":\"Ann\"}"), options);
        JSONObject info = new JSONObject(body(API + "info"));
        assertEquals("Forms and records", info.getString("pluginName"));
        // The label reflects the commercial licence granted by formPage.
        assertTrue(info.getString("licenseType").startsWith("Commercial"), info.toString());
        // On this host all three disabled lists are empty.
        for (String list : new String[] {"disabledFieldTypes", "disabledIftttRules", "disabledFieldRules"}) {
            assertEquals("[]", body(API + list));
        }
    }

    @Test
    void writesAreRefusedWithoutLicence() throws Exception {
        long p = formPage("Rest unlicensed");
        String id = create(p, "f", "{\"name\":\"Ann\",\"seats\":\"3\"}");
        // The licence is removed after the record exists, so the checks below can show it was left
        // untouched.
        Host.license(null);
        String refusal = "Unlicensed version of ConfiForms app";
        for (HttpResponse<String> r : new HttpResponse[] {send("POST", API + "create/" + p + "/f", "{\"fields\":{\"name\":\"Bo\"}}"),
                send("POST", API + "update/" + p + "/f/" + id, "{\"fields\":{\"name\":\"Bo\"}}"),
                send("POST", API + "validate/" + p + "/f", "{\"fields\":{\"name\":\"Bo\"}}"),
                send("PUT", API + "updateFieldValue/" + p + "/f/id:" + id + "?fv=seats:1", null),
                send("POST", API + "upload/" + p + "/g/doc/" + id, "{}"),
                send("DELETE", API + "deleteById/" + p + "/f/" + id, null),
                send("DELETE", API + "deleteByFilter/" + p + "/f/seats:3", null)}) {
            // Every REST write answers 400 with the same refusal text, read-only notice included.
            assertEquals(400, r.statusCode(), r.body());
            assertTrue(r.body().contains(refusal + ". Please contact your system administrator to purchase the license. ConfiForms data is READONLY."), r.body());
        }
        String q = "pageId=" + p + "&f=f&q=id:" + id;
        // The action endpoints put the refusal in their body; their status is not checked.
        assertTrue(body(ACT + "update.action?" + q + "&fv=seats:1").contains(refusal));
        assertTrue(body(ACT + "fixdates.action?" + q + "&fv=seats:&format=yyyy").contains(refusal));
        // q=id:x names no record, and the refusal is expected anyway.
        assertTrue(Host.post("admin", ACT + "upload.action", Map.of("pageId", "" + p, "f", "g", "q", "id:x", "fv", "doc:aGk=",
                "fileName", "b.txt", "fileContentType", "text/plain")).body().contains(refusal));
        assertTrue(send("POST", ACT + "save-or-update.action?pageId=" + p + "&f=f", "{\"fields\":{\"name\":\"Bo\"}}").body().contains(refusal));
        // Nothing was written: still one record, with its original values.
        assertEquals(1, new JSONObject(body(API + "search/" + p + "/f")).getInt("total"));
        assertEquals("Ann 3", fields(p, "f", id).get("name") + " " + fields(p, "f", id).get("seats"));
    }

    @Test
    void unknownPageOrFormAndInvalidEntryAnswerThePluginsError() throws Exception {
        long p = formPage("Rest errors");
        // No page exists with id 999999, and each of these REST calls answers the same 404 JSON.
        for (HttpResponse<String> r : new HttpResponse[] {Host.get("admin", API + "get/999999/f/x"), Host.get("admin", API + "search/999999/f"),
                Host.get("admin", API + "definition/999999/f"), Host.get("admin", API + "raw/999999/f"), Host.get("admin", API + "getOptions/999999/f/name"),
                send("POST", API + "create/999999/f", "{\"fields\":{\"name\":\"Bo\"}}"), send("DELETE", API + "deleteById/999999/f/x", null)}) {
            assertEquals(404, r.statusCode(), r.body());
            assertEquals("{\"result\":\"Page was not found\"}", r.body());
        }
        // queryAndRender reports the missing page in its rendered text rather than as the JSON
        // error.
        assertTrue(body(API + "queryAndRender?parameters=" + Host.enc("f:999999;;name;table")).contains("Form page has not been found"));
        // definition.action uses the key error where the REST calls use result.
        assertEquals("{\"error\":\"Page was not found\"}", body(ACT + "definition.action?pageId=999999&f=f"));
        HttpResponse<String> remove = Host.get("admin", ACT + "remove.action?pageId=999999&f=f&q=id:x");
        // remove.action answers 500, with the page id XML-escaped in its message.
        assertTrue(remove.statusCode() == 500 && remove.body().contains("Page was not found [pageId = &apos;999999&apos;]"), remove.body());
        // An unknown form on an existing page is not an error here: definition answers an empty
        // field list.
        assertEquals("[]", new JSONObject(body(API + "definition/" + p + "/nosuch")).getJSONArray("fields").toString());
        HttpResponse<String> noField = send("POST", API + "upload/" + p + "/nosuch/doc/x", "{}");
        assertTrue(noField.statusCode() == 404 && noField.body().contains("The field was not found"), noField.body());
        HttpResponse<String> noRecord = send("DELETE", API + "deleteById/" + p + "/f/nope", null);
        assertTrue(noRecord.statusCode() == 404 && noRecord.body().contains("Record by id 'nope' was not found"), noRecord.body());

        // Both the missing required name and the non-numeric seats are reported in the same
        // response.
        String invalid = send("POST", API + "create/" + p + "/f", "{\"fields\":{\"seats\":\"abc\"}}").body();
        assertTrue(invalid.contains("\"status\":\"error\"") && invalid.contains("Field Name is required") && invalid.contains("Value abc is not allowed for field Seats"), invalid);
        HttpResponse<String> notJson = send("POST", API + "create/" + p + "/f", "not json");
        // A body that is not JSON is refused with 400 before any field is checked.
        assertTrue(notJson.statusCode() == 400 && notJson.body().contains("Cannot read and parse field values"), notJson.body());
        assertTrue(send("POST", ACT + "validate-rest.action?pageId=" + p + "&f=f", "{\"fields\":{\"name\":\"\"}}").body().contains("Field Name is required"));
        assertTrue(send("POST", ACT + "save-or-update.action?pageId=" + p + "&f=f", "{\"fields\":{\"seats\":\"abc\"}}").body().contains("Value abc is not allowed"));
        String id = create(p, "f", "{\"name\":\"Ann\"}");
        // An fv naming a field the form lacks is reported by name.
        assertTrue(body(ACT + "update.action?pageId=" + p + "&f=f&q=id:" + id + "&fv=nosuch:1").contains("Could not find field definition for the requested field: nosuch"));
        // None of the invalid posts stored its value.
        assertFalse(body(API + "search/" + p + "/f").contains("abc"));
    }
}
