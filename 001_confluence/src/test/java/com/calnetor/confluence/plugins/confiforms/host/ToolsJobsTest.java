/*
 * Pages are built from form, which puts a form macro and a table of the same form on one page, and
 * from field. Records are added as a non-admin user through save, and app settings change through
 * setting. The host licence is shared state: tests that save records grant it, and unlicense
 * clears it after each test. storageEditorEnabled is reset in a finally block so a failing
 * assertion cannot leave it on. Most checks read rendered pages or action output as text.
 */
package com.calnetor.confluence.plugins.confiforms.host;

import static com.calnetor.confluence.plugins.confiforms.host.Host.macro;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.upm.api.license.entity.LicenseType;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Form admin tools, storage maintenance, wizard, storage editor, search and cloud migration through the host. */
class ToolsJobsTest {
    static String form(String name, String params, String fields) {
        // params is appended straight after the form name, so it must begin with the | separator.
        // For example, "|export=true" gives formName=s|export=true, and an empty string adds
        // nothing.
        return macro("confiform", "formName=" + name + params, fields) + macro("confiform-table", "formName=" + name, null);
    }

    static String field(String name, String type) {
        // The label equals the field name, so rendered labels and messages show the name as given.
        return macro("confiform-field-definition", "fieldName=" + name + "|fieldLabel=" + name + "|type=" + type, null);
    }

    static String save(long pageId, String form, String... fieldValues) throws Exception {
        Map<String, String> values = new java.util.HashMap<>();
        // fieldValues alternates name and value. An odd count makes fieldValues[i + 1] throw
        // ArrayIndexOutOfBoundsException, and a repeated name keeps its last value.
        for (int i = 0; i < fieldValues.length; i += 2) {
            values.put(fieldValues[i], fieldValues[i + 1]);
        }
        // The record is posted as the non-admin user through FormJobsTest.post, and its answer is
        // returned.
        return FormJobsTest.post("alice", pageId, form, values);
    }

    /** An app setting saved by the admin through the settings action, with the session's anti-forgery token. */
    static void setting(String name, String value) throws Exception {
        // The token is fetched through the same Browser that then posts the setting.
        AdminJobsTest.Browser admin = new AdminJobsTest.Browser("admin");
        HttpResponse<String> saved = admin.post("/admin/confiforms/savesetting.action", "parameter", name, "paramState", value,
                "atl_token", admin.token("/plugins/confiforms/usersettings.action"));
        // A successful save redirects to the configuration page. get() throws
        // NoSuchElementException if there is no Location header.
        assertTrue(saved.headers().firstValue("Location").get().contains("configuration.action"), saved.toString());
    }

    @AfterEach
    void unlicense() throws Exception {
        Host.license(null);
    }

    @Test
    void adminTableAndFormToolPagesOfferTheForm() throws Exception {
        long pageId = Host.page("Tools form", form("t", "", field("name", "text") + field("seats", "number")));
        Host.license(LicenseType.COMMERCIAL);
        save(pageId, "t", "name", "Ann Lee", "seats", "3");
        save(pageId, "t", "name", "Bob Ray", "seats", "5");
        // admin.action renders the records of the named form as a table.
        String table = Host.get("admin", "/ajax/confiforms/admin.action?pageId=" + pageId + "&registrationFormName=t").body();
        assertTrue(table.contains(">Ann Lee</span>") && table.contains(">Bob Ray</span>"), table);

        for (String tool : new String[] {"cleanup", "recovery", "import", "migrationassistant"}) {
            String page = Host.get("admin", "/plugins/confiforms/" + tool + ".action?pageId=" + pageId).body();
            // Each tool page offers the form as an option whose value is formName:pageId.
            assertTrue(page.contains("value=\"t:" + pageId + "\""), tool + ": " + page);
        }
    }

    @Test
    void storageWrittenInOldVersionsReadsBackAfterMigrations() throws Exception {
        // No licence is needed here: the record is written straight into a content property
        // instead of being posted.
        long pageId = Host.page("Old storage", form("v", "", field("name", "text")));
        com.atlassian.confluence.pages.AbstractPage page = Host.get().getService(PageManager.class).getAbstractPage(pageId);
        ContentPropertyManager properties = Host.get().getService(ContentPropertyManager.class);
        // The analysis below calls this property V1 storage. It holds every record of form v as
        // one XML list; this record's id is e-1.
        properties.setTextProperty(page, "confiform_contentv", "<list><entry><id>e-1</id><recordId>1</recordId><ownedBy>alice</ownedBy>"
                + "<createdBy>alice</createdBy><created>1700000000000</created><fields class=\"fields\"><name>Old Value</name></fields></entry></list>");

        String analyzed = Host.get("admin", "/admin/confiforms/analyzestorage.action?spaceKey=DEMO").body();
        assertTrue(analyzed.contains("form 'v' on page with id = '" + pageId + "': Uses V1 legacy storage"), analyzed);
        String query = "?pageId=" + pageId + "&formName=v";
        // Version 2 moves each record into its own property named from form and record id, here
        // cf_v_e-1, and takes the value out of the shared one.
        assertTrue(Host.get("admin", "/admin/confiforms/storagemigrationv2.action" + query).body().contains("migrated to version 2"));
        assertFalse(String.valueOf(properties.getTextProperty(page, "confiform_contentv")).contains("Old Value"));
        assertTrue(properties.getTextProperty(page, "cf_v_e-1").contains("Old Value"));
        // Going back to version 1 puts the value into the shared property again.
        assertTrue(Host.get("admin", "/admin/confiforms/storagemigrationv1.action" + query).body().contains("migrated to version 1"));
        assertTrue(properties.getTextProperty(page, "confiform_contentv").contains("Old Value"));
        // Version 3 takes it out of the shared property once more; the record is then checked only
        // through the rendered page and the integrity check.
        assertTrue(Host.get("admin", "/admin/confiforms/storagemigrationv3.action" + query).body().contains("migrated to version 3"));
        assertFalse(String.valueOf(properties.getTextProperty(page, "confiform_contentv")).contains("Old Value"));

        // The non-admin view still shows the record after all three migrations.
        assertTrue(Host.get("alice", "/pages/viewpage.action?pageId=" + pageId).body().contains(">Old Value</span>"));
        String check = Host.get("admin", "/admin/confiforms/storageintegritycheck.action" + query).body();
        assertTrue(check.contains("\"totalRowsCount\": 1") && check.contains("\"e-1\""), check);
        assertTrue(Host.get("admin", "/admin/confiforms/analyzestorage.action?spaceKey=DEMO").body()
                .contains("form 'v' on page with id = '" + pageId + "': Uses V3 storage, data is migrated"));
        // Automigration over the space still reports the form as migrated to version 3.
        assertTrue(Host.get("admin", "/admin/confiforms/automigration.action?spaceKey=DEMO").body()
                .contains("Storage for form 'v' on page with id = '" + pageId + "' has been migrated to version 3"));
    }

    @Test
    void storageFixOwnerDetailsAndMigrationAssistantData() throws Exception {
        // The ref field is of type page and stores a page id.
        String fields = field("name", "text") + field("ref", "page");
        long oldId = Host.page("Owner old", form("o", "", fields));
        // The id of the space's Home page is used as the reference value.
        long homeId = Host.get().getService(PageManager.class).getPage("DEMO", "Home").getId();
        Host.license(LicenseType.COMMERCIAL);
        save(oldId, "o", "name", "Moved Row", "ref", "" + homeId);

        String details = Host.get("admin", "/admin/confiforms/showstoragedetails.action?pageId=" + oldId + "&formName=o").body();
        // The storage details list the page reference with its type, id and title.
        assertTrue(details.contains("\"type\":\"page\"") && details.contains("\"id\":" + homeId) && details.contains("\"name\":\"Home\""), details);
        // The details go back as an uploaded file with the referenced title changed to the form
        // page's own title. The answer maps the old reference id, homeId, to the id of the page
        // now bearing that title, oldId.
        String meta = ExportImportJobsTest.multipart("/ajax/confiforms/rest/migrationassistantdata.action", Map.of("pageId", "" + oldId, "fd", "o:" + oldId),
                "data.txt", details.replace("\"name\":\"Home\"", "\"name\":\"Owner old\"").getBytes(StandardCharsets.UTF_8)).body();
        assertTrue(meta.contains("name=\"oldVal\" value=\"" + homeId + "\"") && meta.contains("name=\"newVal\" value=\"" + oldId + "\""), meta);
        assertTrue(Host.get("admin", "/admin/confiforms/fixstorage.action?pageId=" + oldId + "&formName=o").body().contains("re-migrated"));

        // A second page carries the same form o, and changestorageformowner moves the records from
        // the old page to it.
        long newId = Host.page("Owner new", form("o", "", fields));
        String moved = Host.get("admin", "/admin/confiforms/changestorageformowner.action?pageId=" + newId + "&oldPageId=" + oldId + "&formName=o").body();
        assertFalse(moved.contains("not found"), moved);
        assertTrue(Host.get("alice", "/pages/viewpage.action?pageId=" + newId).body().contains(">Moved Row</span>"));
        // The moved row appears on the new page and no longer on the old one.
        assertFalse(Host.get("alice", "/pages/viewpage.action?pageId=" + oldId).body().contains("Moved Row"));
    }

    @Test
    void wizardCreatesPageWithReadyView() throws Exception {
        long pageId = Host.page("Wizard form", form("w", "", field("name", "text")));
        Host.license(LicenseType.COMMERCIAL);
        save(pageId, "w", "name", "Wiz Value");
        assertTrue(Host.get("admin", "/plugins/confiforms/wizard.action?pageId=" + pageId).body().contains("createpagewithview.action"));
        // createpagewithview makes a child page of the form page with a table view of form w.
        HttpResponse<String> created = Host.post("admin", "/ajax/confiforms/rest/createpagewithview.action",
                Map.of("pageId", "" + pageId, "formName", "w", "viewType", "table-view", "parentPageId", "" + pageId));
        // The new page's address comes from the redirect Location, or from the body when there is
        // no redirect.
        String location = created.headers().firstValue("Location").orElse(created.body());
        assertTrue(location.contains("/pages/editpage.action?pageId="), location);
        // The greedy match drops everything up to the last pageId=, which leaves the new page's
        // id.
        String view = Host.get("alice", "/pages/viewpage.action?pageId=" + location.replaceAll(".*pageId=", "")).body();
        assertTrue(view.contains("table-view for w") && view.contains(">Wiz Value</span>"), view);
    }

    @Test
    void storageEditorShownWhenEnabledChangesThePage() throws Exception {
        long pageId = Host.page("Storage edited", "<p>Before edit</p>");
        String path = "/pages/viewpage.action?pageId=" + pageId;
        // With the setting off, the view has no editor link, and a post to the servlet leaves the
        // page as it was.
        assertFalse(Host.get("admin", path).body().contains("storageeditor"));
        Host.post("admin", "/plugins/servlet/confiform/storageeditor?pageId=" + pageId, Map.of("pageStorage", "<p>While off</p>"));
        assertTrue(Host.get("bob", path).body().contains("<p>Before edit</p>"));
        setting("storageEditorEnabled", "true");
        try {
            assertTrue(Host.get("admin", path).body().contains("/plugins/servlet/confiform/storageeditor?pageId=" + pageId + "\">Edit storage format</a>"));
            String editor = Host.get("admin", "/plugins/servlet/confiform/storageeditor?pageId=" + pageId).body();
            // The editor shows the current storage HTML-escaped inside a textarea.
            assertTrue(editor.contains("&lt;p&gt;Before edit&lt;/p&gt;</textarea>"), editor);
            HttpResponse<String> saved = Host.post("admin", "/plugins/servlet/confiform/storageeditor?pageId=" + pageId, Map.of("pageStorage", "<p>After edit</p>"));
            // Saving redirects to the page's view address.
            assertTrue(saved.headers().firstValue("Location").get().endsWith(path));
            assertTrue(Host.get("bob", path).body().contains("<p>After edit</p>"));
        } finally {
            setting("storageEditorEnabled", "false");
        }
    }

    @Test
    void searchFindsPageByStoredValue() throws Exception {
        long pageId = Host.page("Searchable form", form("s", "|export=true", field("city", "text")));
        // Before any record exists, searching for the value does not find the page.
        assertFalse(Host.get("admin", "/dosearchsite.action?queryString=Zanzibarville").body().contains("pageId=" + pageId + "\""));
        Host.license(LicenseType.COMMERCIAL);
        save(pageId, "s", "city", "Zanzibarville");
        // The lowercase query finds the value saved with a capital letter.
        String found = Host.get("admin", "/dosearchsite.action?queryString=zanzibarville").body();
        assertTrue(found.contains("<a href=\"/pages/viewpage.action?pageId=" + pageId + "\">Searchable form</a>"), found);
    }

    @Test
    void cloudMigrationJoinedToHostAndPreCheckReportsForms() throws Exception {
        // The persiandate field counts toward the report's total of two fields.
        long pageId = Host.page("Cloud form", form("c", "", field("name", "text") + field("born", "persiandate")));
        setting("apiToken", "test-token");
        // Points the migration settings at this host's own base URL.
        setting("confiServerUrl", Host.get().getBaseUrl());
        // A non-admin is refused with 403.
        assertEquals(403, Host.get("alice", "/admin/migration/start.action").statusCode());
        String migrated = Host.get("admin", "/admin/migration/start.action").body();
        // The app's migration data maps the form page id to itself.
        assertTrue(migrated.contains("com.calnetor.confluence.plugins.confiforms confluence-page: {") && migrated.contains("&quot;" + pageId + "&quot;:&quot;" + pageId + "&quot;"), migrated);
        // Takes the transfer id: the run of hex digits and dashes after "App migration " up to the
        // next tag. (?s) lets .* cross line breaks.
        String transferId = migrated.replaceAll("(?s).*App migration ([-0-9a-f]+)<.*", "$1");
        assertTrue(Host.get("admin", "/plugins/confiforms/migrationassistantcloud.action?pageId=" + pageId).body().contains(transferId));
        assertEquals("Done. See server logs.", Host.get("admin", "/ajax/confiforms/rest/migration.action?transferId=" + transferId).body());

        // Only report files modified since this moment, less one second of slack, are read.
        long started = System.currentTimeMillis();
        assertEquals("Done. See server logs.", Host.get("admin", "/ajax/confiforms/rest/migrationprecheck.action").body());
        File dir = new File(Host.get().getService(BootstrapManager.class).getFilePathProperty("struts.multipart.saveDir"));
        String report = "";
        // The report is polled for every 100 ms, up to 100 times (about ten seconds), until it
        // names the page.
        for (int i = 0; i < 100 && !report.contains("Page: 'Cloud form'"); i++) {
            Thread.sleep(100);
            for (File f : dir.listFiles((d, n) -> n.startsWith("confiforms-migration-pre-check-report-"))) {
                if (f.lastModified() >= started - 1000) {
                    report = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
                }
            }
        }
        // One form with two fields on the page.
        assertTrue(report.contains("Page: 'Cloud form', Forms count: 1, Total fields count: 2"), report);
        assertTrue(report.contains("DEMO:Cloud form : " + Host.get().getBaseUrl() + "/pages/viewpage.action?pageId=" + pageId), report);
    }
}
