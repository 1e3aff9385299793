/*
 * Integration tests that drive the form plugin's entry actions over HTTP as different users, then
 * read the stored entry back as admin through getById to check the result. Each test first calls
 * setUp, which builds a fresh page holding a form, an editable table and one entry saved by alice.
 * setUp also fills the shared pageId and form fields that save, call and stored read, so it must
 * run before any of them. Licensing is turned on before every test and reset with null after it,
 * so a failed test does not leave the host licensed.
 */
package com.calnetor.confluence.plugins.confiforms.host;

import static com.calnetor.confluence.plugins.confiforms.host.Host.macro;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.upm.api.license.entity.LicenseType;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Work on one stored entry: edit, copy, inline edit, delete, print, quick actions; refusals of users without edit rights. */
class EntryJobsTest {
    /**
     * Storage markup for an embedded register plus eight field definitions, one for each field
     * type the tests touch. The action button "done" carries extras=status=closed, which is what
     * makes a quick action set status to closed. The page-type field "ref" is the target of the
     * reference-rename test.
     */
    static final String FIELDS = macro("confiform-entry-register", "type=embedded", "<p></p>")
            + macro("confiform-field-definition", "fieldName=name|fieldLabel=Name|type=text", null)
            + macro("confiform-field-definition", "fieldName=status|fieldLabel=Status|type=text", null)
            + macro("confiform-field-definition", "fieldName=doc|fieldLabel=Doc|type=file", null)
            + macro("confiform-field-definition", "fieldName=voters|fieldLabel=Voters|type=voting", null)
            + macro("confiform-field-definition", "fieldName=people|fieldLabel=People|type=enroll", null)
            + macro("confiform-field-definition", "fieldName=talk|fieldLabel=Talk|type=comment", null)
            + macro("confiform-field-definition", "fieldName=done|fieldLabel=Done|type=action_button|values=Close|extras=status=closed", null)
            + macro("confiform-field-definition", "fieldName=ref|fieldLabel=Ref|type=page", null);

    /**
     * Page that holds both the form and its data; set by setUp and reused by every helper.
     */
    long pageId;
    String form;

    /** A form on its own page that only admin may edit (so alice and bob have no form admin rights), with alice's entry. */
    String setUp(String name, boolean restricted) throws Exception {
        form = name;
        // The table wraps an entry-edit macro with showBoth=true, whose edit control the view-page
        // assertions look for next to each entry id.
        pageId = Host.page("Entries " + name, macro("confiform", "formName=" + name + "|readonlyAfterRegistration=false", FIELDS)
                + macro("confiform-table", "formName=" + name, macro("confiform-entry-edit", "showBoth=true", null)));
        if (restricted) {
            // After this only admin may edit the page; the tests still expect alice to edit her
            // own entry, while bob is refused.
            Host.restrictEdit(pageId, "admin");
        }
        // Returns the id of alice's entry, with name Ann and status open.
        return id(save("alice", Map.of("name", "Ann", "status", "open")));
    }

    @BeforeEach
    void license() throws Exception {
        Host.license(LicenseType.COMMERCIAL);
    }

    @AfterEach
    void unlicense() throws Exception {
        Host.license(null);
    }

    String save(String user, Map<String, String> values) throws Exception {
        return call(user, "save", values);
    }

    String call(String user, String action, Map<String, String> values) throws Exception {
        // Both pageId and storagePageId point at the same page, because the form stores its data
        // on the page it sits on. The map is copied into a HashMap because Map.of is immutable,
        // and the caller's values, put afterwards, override any of these three keys.
        Map<String, String> all = new HashMap<>(Map.of("pageId", "" + pageId, "storagePageId", "" + pageId, "registrationFormName", form));
        all.putAll(values);
        return Host.post(user, "/ajax/confiforms/" + action + ".action", all).body();
    }

    String stored(String entryId) throws Exception {
        // Read as admin so that edit or view restrictions never hide the entry being checked; f is
        // the form name and id the entry id.
        return Host.get("admin", "/ajax/confiforms/rest/getById.action?pageId=" + pageId + "&f=" + form + "&id=" + entryId).body();
    }

    static String id(String saveResult) {
        // Takes the first {"id":"…" in a save answer, so for {"id":"a1",…} it returns a1. The
        // assertion passes the whole body as its message, which makes a refused save readable when
        // the test fails.
        Matcher m = Pattern.compile("\\{\"id\":\"([^\"]+)\"").matcher(saveResult);
        assertTrue(m.find(), saveResult);
        return m.group(1);
    }

    @Test
    void entryIsEditedInItsDialogAndCopied() throws Exception {
        String ann = setUp("ed1", true);
        String dialog = Host.get("alice", "/ajax/confiforms/edit.action?pageId=" + pageId + "&storagePageId=" + pageId
                + "&registrationFormName=ed1&entryId=" + ann).body();
        assertTrue(dialog.contains("name=\"entryId\" value=\"" + ann + "\"") && dialog.contains("name=\"name\" class=\"text large-field cf_text \" title=\"Name\" value=\"Ann\""), dialog);
        // Saving with an existing entryId updates that entry in place, so the id that comes back
        // is the same.
        assertEquals(ann, id(save("alice", Map.of("entryId", ann, "name", "Ann Lee", "status", "open"))));
        // copiedFromId makes a new entry with its own id, leaving the source entry unchanged.
        String copy = id(save("alice", Map.of("copiedFromId", ann, "name", "Ann Copy", "status", "open")));
        assertFalse(copy.equals(ann));
        assertTrue(stored(ann).contains("\"name\":\"Ann Lee\""), stored(ann));
        assertTrue(stored(copy).contains("\"name\":\"Ann Copy\""), stored(copy));
        String view = Host.get("alice", "/pages/viewpage.action?pageId=" + pageId).body();
        assertTrue(view.contains("/ajax/confiforms/edit.action") && view.contains("name=\"entryId\" value=\"" + ann + "\""), view);
    }

    @Test
    void oneFieldIsEditedInline() throws Exception {
        String ann = setUp("ed2", true);
        // The quickedit answer is HTML inside a JSON string, so its attribute quotes arrive
        // escaped as \" in the body.
        String quick = call("alice", "quickedit", Map.of("entryId", ann, "fieldName", "name", "mode", "edit"));
        assertTrue(quick.contains("name=\\\"name\\\"") && quick.contains("value=\\\"Ann\\\""), quick);
        String row = call("alice", "inlineedit", Map.of("entryId", ann, "_sourceType", "table", "edit", "true"));
        assertTrue(row.contains("row_" + ann) && row.contains("<form ") && row.contains("name=\"entryId\" value=\"" + ann + "\"") && row.contains("value=\"Ann\""), row);
        // An inline save sends only the edited field; the check below shows that status keeps its
        // old value "open".
        save("alice", Map.of("entryId", ann, "name", "Ann Inline", "inlineEdit", "true"));
        assertTrue(stored(ann).contains("\"name\":\"Ann Inline\"") && stored(ann).contains("\"status\":\"open\""), stored(ann));
    }

    @Test
    void entryAndItsUploadedFileAreDownloadedAndDeleted() throws Exception {
        // The page is left unrestricted so that bob can view it and download the file.
        setUp("ed3", false);
        String boundary = "cfboundary";
        // Hand-built multipart body in which the file field "doc" carries note.txt with the
        // content "hello".
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"pageId\"\r\n\r\n" + pageId + "\r\n"
                + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"registrationFormName\"\r\n\r\ned3\r\n"
                + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"name\"\r\n\r\nWith file\r\n"
                + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"doc\"; filename=\"note.txt\"\r\nContent-Type: text/plain\r\n\r\nhello\r\n"
                + "--" + boundary + "--\r\n";
        String saved = HttpClient.newHttpClient().send(Host.request("alice", "/ajax/confiforms/save.action").header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8)).build(), HttpResponse.BodyHandlers.ofString()).body();
        String entry = id(saved);
        // The file field's value is a JSON string nested inside the entry JSON, which is why its
        // quotes appear escaped.
        assertTrue(stored(entry).contains("\\\"fileName\\\":\\\"note.txt\\\""), stored(entry));
        // The first digits-only id in that nested JSON is taken as the attachment id that
        // deleteattachment needs.
        Matcher att = Pattern.compile("\\\\\"id\\\\\":\\\\\"(\\d+)\\\\\"").matcher(stored(entry));
        assertTrue(att.find(), stored(entry));
        // Bob follows the version-1 download link rendered on the page view; the checks that
        // follow expect the original bytes and their text/plain type.
        Matcher link = Pattern.compile("href=\"[^\"]*(/download/attachments/" + pageId + "/note\\.txt\\?version=1)\"").matcher(Host.get("bob", "/pages/viewpage.action?pageId=" + pageId).body());
        assertTrue(link.find());
        HttpResponse<String> file = Host.get("bob", link.group(1));
        assertEquals("hello", file.body());
        assertEquals("text/plain", file.headers().firstValue("Content-Type").orElse(""));
        // After the attachment is deleted, the entry's doc field is stored as an empty string.
        String deleted = call("alice", "deleteattachment", Map.of("entryId", entry, "fieldName", "doc", "attachmentId", att.group(1), "attachmentVersion", "1"));
        assertTrue(deleted.contains("\"status\":\"DELETED\""), deleted);
        assertTrue(stored(entry).contains("\"doc\":\"\""), stored(entry));
        assertTrue(call("alice", "delete", Map.of("entryId", entry)).contains("\"status\":\"DELETED\""));
        // After the entry is deleted, getById reports zero matches.
        assertTrue(stored(entry).contains("\"total\":0"), stored(entry));
    }

    @Test
    void entryIsSavedAfterTheNewestIsDeletedWithActualDeletes() throws Exception {
        setUp("ed8", false);
        // This switches the host-wide setting on, and the finally block switches it back so later
        // tests keep the default. The case under test is a save that follows deleting the newest
        // entry.
        ToolsJobsTest.setting("actualDeleteSupportEnabled", "true");
        try {
            String bo = id(save("alice", Map.of("name", "Bo")));
            assertTrue(call("alice", "delete", Map.of("entryId", bo)).contains("\"status\":\"DELETED\""));
            String cy = id(save("alice", Map.of("name", "Cy")));
            assertTrue(stored(cy).contains("\"name\":\"Cy\""), stored(cy));
        } finally {
            ToolsJobsTest.setting("actualDeleteSupportEnabled", "false");
        }
    }

    @Test
    void entryIsPrinted() throws Exception {
        String ann = setUp("ed4", true);
        String print = Host.get("alice", "/ajax/confiforms/print.action?pageId=" + pageId + "&storagePageId=" + pageId + "&registrationFormName=ed4&entryId=" + ann).body();
        assertTrue(print.contains("cf-print") && print.contains(">Ann</span>") && print.contains(">open</span>"), print);
    }

    @Test
    void oneClickInteractionsChangeTheEntry() throws Exception {
        String ann = setUp("ed5", true);
        // The button's extras are applied to the entry; actionValues only has to be present.
        call("alice", "quickaction", Map.of("entryId", ann, "fieldName", "done", "actionValues", "x"));
        assertTrue(stored(ann).contains("\"status\":\"closed\""), stored(ann));
        // The answer is the rendered vote counter, which shows 1 after bob's single vote.
        assertTrue(call("bob", "quickvote", Map.of("entryId", ann, "fieldName", "voters", "voteOrRemove", "true")).contains("votesCountHolder_voters\">1<"));
        // Enrolling stores the current user's name in the enroll field.
        call("bob", "quickenroll", Map.of("entryId", ann, "fieldName", "people"));
        assertTrue(stored(ann).contains("\"people\":\"bob\""), stored(ann));
        String comments = call("bob", "quickcommentadd", Map.of("entryId", ann, "fieldName", "talk", "fieldValue", "Nice one"));
        assertTrue(comments.contains("Nice one"), comments);
        // The first data-hash on the page view identifies bob's comment, and it is passed back as
        // commentHash to remove it.
        Matcher hash = Pattern.compile("data-hash=\"([^\"]+)\"").matcher(Host.get("bob", "/pages/viewpage.action?pageId=" + pageId).body());
        assertTrue(hash.find());
        assertFalse(call("bob", "quickcommentremove", Map.of("entryId", ann, "fieldName", "talk", "commentHash", hash.group(1))).contains("Nice one"));
        assertFalse(stored(ann).contains("Nice one"), stored(ann));
        // autoenroll returns the form with the name field prefilled from the name query parameter.
        String enroll = Host.get("alice", "/ajax/confiforms/rest/autoenroll.action?pageId=" + pageId + "&f=ed5&name=Auto").body();
        assertTrue(enroll.contains("title=\"Name\" value=\"Auto\""), enroll);
    }

    @Test
    void referencedValueIsRenamed() throws Exception {
        String ann = setUp("ed6", false);
        // The page field first gets the value "1", and tryfixref then rewrites the old value 1 to
        // 2; the check below finds it stored as the number 2.
        save("alice", Map.of("entryId", ann, "name", "Ann", "ref", "1"));
        String fixed = Host.post("alice", "/ajax/confiforms/tryfixref.action",
                Map.of("pageId", "" + pageId, "formName", "ed6", "entryId", ann, "field", "ref", "oldVal", "1", "newVal", "2")).body();
        assertTrue(fixed.contains("Reference updated for 'ref'"), fixed);
        assertTrue(stored(ann).contains("\"ref\":2"), stored(ann));
    }

    @Test
    void usersWithoutEditRightsAreRefused() throws Exception {
        String ann = setUp("ed7", true);
        // Bob is neither the entry's owner nor an editor of the restricted page, so every write
        // and every edit view below must be refused.
        assertTrue(save("bob", Map.of("entryId", ann, "name", "Hacked")).contains("You are not allowed to change this record."));
        String dialog = Host.get("bob", "/ajax/confiforms/edit.action?pageId=" + pageId + "&storagePageId=" + pageId + "&registrationFormName=ed7&entryId=" + ann).body();
        assertFalse(dialog.contains("name=\"name\""), dialog);
        assertFalse(call("bob", "quickedit", Map.of("entryId", ann, "fieldName", "name", "mode", "edit")).contains("name=\\\"name\\\""));
        assertFalse(call("bob", "delete", Map.of("entryId", ann)).contains("DELETED"));
        assertTrue(call("bob", "deleteattachment", Map.of("entryId", ann, "fieldName", "doc", "attachmentId", "1")).contains("Not allowed to delete."));
        assertTrue(Host.post("bob", "/ajax/confiforms/tryfixref.action", Map.of("pageId", "" + pageId, "formName", "ed7", "entryId", ann,
                "field", "ref", "oldVal", "1", "newVal", "2")).body().contains("You have to be form admin"));
        String view = Host.get("bob", "/pages/viewpage.action?pageId=" + pageId).body();
        assertFalse(view.contains("name=\"entryId\" value=\"" + ann + "\""), view);
        // After all the refused calls, the entry still holds Ann and is the form's only entry.
        assertTrue(stored(ann).contains("\"name\":\"Ann\"") && stored(ann).contains("\"total\":1"), stored(ann));
    }
}
