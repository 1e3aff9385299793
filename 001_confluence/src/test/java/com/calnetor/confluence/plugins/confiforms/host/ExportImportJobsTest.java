/*
 * Integration tests for moving form entries out of and into the plugin: the export servlet and
 * action in CSV, JSON, XML and three Excel types, the import preview followed by row-by-row import
 * from CSV, xls and xlsx, raw dataset download, replace and remove, and choice lookups that read
 * attached CSV and Excel files. Pages are built with a two-field form that has a required name and
 * a numeric seats field. Helpers fetch bytes as admin, assemble multipart bodies by hand with the
 * boundary XB, and replay the preview's row forms the way its buttons would. Apache POI is used to
 * write workbooks and to turn them back into comma-joined rows. pageWithEntries turns licensing
 * on, and the AfterEach method resets it after each test.
 */
package com.calnetor.confluence.plugins.confiforms.host;

import static com.calnetor.confluence.plugins.confiforms.host.Host.macro;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.upm.api.license.entity.LicenseType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ExportImportJobsTest {
    /**
     * A single client is shared by every request in these tests that is not sent through Host.get
     * or Host.post.
     */
    static final HttpClient HTTP = HttpClient.newHttpClient();

    static String form(String name) {
        // Requiring name and typing seats as a number is what lets the import test produce an
        // error on a row whose seats value is not numeric.
        return macro("confiform", "formName=" + name, macro("confiform-entry-register", "type=embedded", "<p></p>")
                + macro("confiform-field-definition", "fieldName=name|fieldLabel=Name|type=text|required=true", null)
                + macro("confiform-field-definition", "fieldName=seats|fieldLabel=Seats|type=number", null));
    }

    /** A licensed page holding the given forms, the first one filled with Ann 3, Bob 1, Cid 2 through save.action. */
    static long pageWithEntries(String title, String... forms) throws Exception {
        StringBuilder storage = new StringBuilder();
        // All forms go on one page; only forms[0] receives entries below, so any later form stays
        // empty and can serve as an import or replace target.
        for (String f : forms) {
            storage.append(form(f));
        }
        long pageId = Host.page(title, storage.toString());
        Host.license(LicenseType.COMMERCIAL);
        // Three saves through save.action, in this order, give the unsorted order that the export
        // assertions expect.
        for (String[] r : new String[][] {{"Ann", "3"}, {"Bob", "1"}, {"Cid", "2"}}) {
            Host.post("alice", "/ajax/confiforms/save.action", Map.of("pageId", "" + pageId, "registrationFormName", forms[0], "name", r[0], "seats", r[1]));
        }
        return pageId;
    }

    static HttpResponse<byte[]> bytes(String path) throws Exception {
        // Sent as admin and read as bytes, so binary Excel bodies are not damaged by text
        // decoding.
        return HTTP.send(Host.request("admin", path).GET().build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    static String export(long pageId, String form, String query) throws Exception {
        // fd names the form as form:pageId; query is appended unchanged, so callers must begin it
        // with &.
        return new String(bytes("/plugins/servlet/confiform/export?pageId=" + pageId + "&fd=" + form + ":" + pageId + query).body(), StandardCharsets.UTF_8);
    }

    static HttpResponse<String> multipart(String path, Map<String, String> fields, String fileName, byte[] file) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Map.Entry<String, String> f : fields.entrySet()) {
            // Each field becomes its own part; the boundary XB must not appear in any value.
            body.write(("--XB\r\nContent-Disposition: form-data; name=\"" + f.getKey() + "\"\r\n\r\n" + f.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        // A null fileName leaves out the file part; this is used when replaying row forms and when
        // checking the missing-file answer. A file is always sent as field rawFile with a generic
        // binary type.
        if (fileName != null) {
            body.write(("--XB\r\nContent-Disposition: form-data; name=\"rawFile\"; filename=\"" + fileName + "\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            body.write(file);
            body.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        body.write("--XB--\r\n".getBytes(StandardCharsets.UTF_8));
        return HTTP.send(Host.request("admin", path).header("Content-Type", "multipart/form-data; boundary=XB")
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Posts the import preview's row forms to tryimport.action as the user's "Import row" buttons do; returns the answers. */
    static List<String> importRows(String preview) throws Exception {
        List<String> answers = new ArrayList<>();
        // Captures the tryimport path and the inner HTML of each row form. DOTALL lets a form span
        // several lines, and the lazy match ends at the first closing tag, giving one match per
        // form.
        Matcher form = Pattern.compile("action=\"[^\"]*(/ajax/confiforms/tryimport\\.action)\"[^>]*>(.*?)</form>", Pattern.DOTALL).matcher(preview);
        while (form.find()) {
            Map<String, String> fields = new LinkedHashMap<>();
            // A row value comes either as a hidden input, which fills groups 1 and 2, or as a
            // hidden textarea, which fills groups 3 and 4.
            Matcher input = Pattern.compile("<input type=\"hidden\" name=\"([^\"]+)\" value=\"([^\"]*)\"/>|<textarea name=\"([^\"]+)\" hidden>(.*?)</textarea>", Pattern.DOTALL).matcher(form.group(2));
            while (input.find()) {
                fields.put(input.group(1) != null ? input.group(1) : input.group(3), input.group(1) != null ? input.group(2) : input.group(4));
            }
            // Each row is posted as multipart without a file, and the answers are kept in the
            // order of the forms on the page.
            answers.add(multipart(form.group(1), fields, null, null).body());
        }
        return answers;
    }

    static List<String> rows(byte[] excel) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(excel))) {
            // Reads only the first sheet. DataFormatter gives each cell's displayed text, so a
            // numeric 3.0 with general format comes out as "3".
            for (Row row : wb.getSheetAt(0)) {
                List<String> cells = new ArrayList<>();
                row.forEach(c -> cells.add(new DataFormatter().formatCellValue(c)));
                rows.add(String.join(",", cells));
            }
        }
        return rows;
    }

    static byte[] excel(Workbook wb, Object[][] rows) throws Exception {
        Sheet sheet = wb.createSheet("s");
        for (int i = 0; i < rows.length; i++) {
            Row row = sheet.createRow(i);
            for (int j = 0; j < rows[i].length; j++) {
                // Numbers are written as numeric cells and everything else is cast to String, so a
                // cell of any other type would fail here. The workbook passed in decides whether
                // the bytes are xls or xlsx.
                if (rows[i][j] instanceof Number) {
                    row.createCell(j).setCellValue(((Number) rows[i][j]).doubleValue());
                } else {
                    row.createCell(j).setCellValue((String) rows[i][j]);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wb.write(out);
        return out.toByteArray();
    }

    @AfterEach
    void unlicense() throws Exception {
        Host.license(null);
    }

    @Test
    void exportServletAndActionGiveTheEntriesInEveryFormat() throws Exception {
        long pageId = pageWithEntries("Export formats", "exp");
        String csv = export(pageId, "exp", "&t=csv&fields=name,seats");
        // Carriage returns are removed and the text trimmed, so the comparison ignores line-ending
        // style.
        assertEquals("Name,Seats\nAnn,3\nBob,1\nCid,2", csv.trim().replace("\r", ""));
        assertEquals("Name,Seats\nAnn,3\nBob,1\nCid,2", export(pageId, "exp", "&t=flatten.csv&fields=name,seats").trim().replace("\r", ""));
        // headers renames the columns, the filter seats:>1 drops Bob, and sorting by name DESC
        // puts Cid (2) before Ann (3).
        String picked = export(pageId, "exp", "&t=csv&fields=name,seats&headers=Who,How+many&filter=" + Host.enc("seats:>1") + "&sort=" + Host.enc("name DESC"));
        assertEquals("Who,How many\nCid,2\nAnn,3", picked.trim().replace("\r", ""));
        String json = export(pageId, "exp", "&t=json");
        // seats is exported as a JSON number, not a quoted string.
        assertTrue(json.startsWith("{\"total\":3,") && json.contains("\"name\":\"Bob\"") && json.contains("\"seats\":1"), json);
        String xml = export(pageId, "exp", "&t=xml&filter=" + Host.enc("name:Cid"));
        assertTrue(xml.contains("<name>Cid</name>") && xml.contains("<seats>2</seats>") && !xml.contains("Ann"), xml);
        for (String t : new String[] {"xls", "xlsx", "flatten.xlsx"}) {
            HttpResponse<byte[]> excel = bytes("/plugins/servlet/confiform/export?pageId=" + pageId + "&fd=exp:" + pageId + "&t=" + t + "&fields=name,seats&sort=seats");
            // All three Excel types are served under the same download name, exp.xlsx. Sorting by
            // seats ascending gives Bob 1, Cid 2, Ann 3.
            assertEquals("attachment;filename=exp.xlsx", excel.headers().firstValue("Content-Disposition").orElse(""));
            assertEquals(List.of("Name,Seats", "Bob,1", "Cid,2", "Ann,3"), rows(excel.body()));
        }
        // The action answers with a 302 to the export servlet. Following it applies seats:<3,
        // which leaves Bob and Cid; sorting by name and limit=1 then keep only Bob.
        HttpResponse<String> redirect = Host.get("admin", "/ajax/confiforms/export.action?pageId=" + pageId + "&fd=exp:" + pageId
                + "&t=csv&fields=name&filter=" + Host.enc("seats:<3") + "&sort=name&limit=1");
        assertEquals(302, redirect.statusCode());
        String location = redirect.headers().firstValue("Location").orElse("");
        assertTrue(location.startsWith(Host.get().getBaseUrl() + "/plugins/servlet/confiform/export?pageId=" + pageId), location);
        assertEquals("Name\nBob", new String(bytes(location.substring(Host.get().getBaseUrl().length())).body(), StandardCharsets.UTF_8).trim().replace("\r", ""));
    }

    @Test
    void exportServletGivesNoEntriesOfAPageTheUserMayNotView() throws Exception {
        long pageId = Host.page("Export restricted", macro("confiform", "formName=xr|export=true", macro("confiform-entry-register", "type=embedded", "<p></p>")
                + macro("confiform-field-definition", "fieldName=name|fieldLabel=Name|type=text", null)));
        Host.license(LicenseType.COMMERCIAL);
        Host.post("alice", "/ajax/confiforms/save.action", Map.of("pageId", "" + pageId, "registrationFormName", "xr", "name", "Ann"));
        // The view restriction is added only after alice's entry is saved; the export must then
        // hide that entry from bob.
        Host.restrictView(pageId, "alice");
        String path = "/plugins/servlet/confiform/export?pageId=" + pageId + "&fd=xr:" + pageId + "&t=csv&fields=name";
        assertTrue(Host.get("alice", path).body().contains("Ann"));
        assertFalse(Host.get("bob", path).body().contains("Ann"));
    }

    @Test
    void exportedExcelImportsIntoAnEmptyForm() throws Exception {
        long pageId = pageWithEntries("Round trip", "source", "target");
        byte[] xlsx = bytes("/plugins/servlet/confiform/export?pageId=" + pageId + "&fd=source:" + pageId + "&t=xlsx&fields=name,seats").body();
        // skipRows=1 drops the exported header row; mappingFields assigns the columns in order, so
        // col0 is name and col1 is seats.
        String preview = multipart("/ajax/confiforms/rest/importdata.action", Map.of("pageId", "" + pageId, "fd", "target:" + pageId,
                "skipRows", "1", "mappingFields", "name,seats"), "source.xlsx", xlsx).body();
        assertTrue(preview.contains("3 rows, 2 columns.") && preview.contains("<th>col0: name</th><th>col1: seats</th>"), preview);
        for (String answer : importRows(preview)) {
            // A successful row returns an empty error list and a 36-character id made of hex
            // digits and dashes.
            assertTrue(answer.contains("\"errors\":[]") && answer.matches(".*\"id\":\"[0-9a-f-]{36}\".*"), answer);
        }
        assertEquals("Name,Seats\nAnn,3\nBob,1\nCid,2", export(pageId, "target", "&t=csv&fields=name,seats").trim().replace("\r", ""));
    }

    @Test
    void csvAndExcelImportHonourTheirOptionsAndReportABadRow() throws Exception {
        long pageId = pageWithEntries("Import options", "imp");
        // Encoded as ISO-8859-1 so that the ë depends on the encoding option. The quoted first
        // value contains the ; delimiter, and the first line is skipped.
        byte[] csv = "skip;me\n\"Dee; Jr\";4\nZo\u00eb;5\n".getBytes(StandardCharsets.ISO_8859_1);
        String preview = multipart("/ajax/confiforms/rest/importdata.action", Map.of("pageId", "" + pageId, "fd", "imp:" + pageId, "delimiter", ";",
                "quoteChar", "\"", "encoding", "ISO-8859-1", "skipRows", "1", "mappingFields", "name,seats", "updateKey", "name"), "people.csv", csv).body();
        assertTrue(preview.contains("<td>Dee; Jr</td><td>4</td>") && preview.contains("<td>Zo\u00eb</td><td>5</td>") && !preview.contains("<td>me</td>"), preview);
        // The updateKey option reaches both the preview markup and each row form.
        assertTrue(preview.contains("data-update-key=\"name\"") && preview.contains("name=\"updateKey\" value=\"name\""), preview);
        // A tab-delimited preview with no skipped rows checks that a tab inside quotes stays in
        // the value; this preview is never imported.
        String tabs = multipart("/ajax/confiforms/rest/importdata.action", Map.of("pageId", "" + pageId, "fd", "imp:" + pageId, "delimiter", "\t",
                "mappingFields", "name,seats"), "tabs.csv", "Hal\t6\n\"Ida\tJr\"\t8\n".getBytes(StandardCharsets.UTF_8)).body();
        assertTrue(tabs.contains("<td>Hal</td><td>6</td>") && tabs.contains("<td>Ida\tJr</td><td>8</td>"), tabs);
        List<String> answers = importRows(preview);
        assertEquals(2, answers.size());
        // Zoë's id comes from the second answer; if no id were present, replaceAll would return
        // the whole answer unchanged.
        String zoeId = answers.get(1).replaceAll(".*\"id\":\"([^\"]+)\".*", "$1");

        // An entryId column in the file, mapped as entryId, makes the import update Zoë's existing
        // entry instead of adding a new one.
        byte[] xls = excel(new HSSFWorkbook(), new Object[][] {{"entryId", "name", "seats"}, {zoeId, "Zo\u00eb", 9}});
        String update = multipart("/ajax/confiforms/rest/importdata.action", Map.of("pageId", "" + pageId, "fd", "imp:" + pageId,
                "skipRows", "1", "mappingFields", "entryId,name,seats"), "update.xls", xls).body();
        assertTrue(update.contains("<th>col0: entryId</th>"), update);
        assertTrue(importRows(update).get(0).contains("\"id\":\"" + zoeId + "\""));

        // Without skipRows both rows are imported. "lots" fails the numeric seats field, so Gus
        // gets an error and an empty id, while Fay is saved.
        byte[] xlsx = excel(new XSSFWorkbook(), new Object[][] {{"Fay", 7}, {"Gus", "lots"}});
        List<String> bad = importRows(multipart("/ajax/confiforms/rest/importdata.action", Map.of("pageId", "" + pageId, "fd", "imp:" + pageId,
                "mappingFields", "name,seats"), "more.xlsx", xlsx).body());
        assertTrue(bad.get(0).contains("\"errors\":[]"), bad.get(0));
        assertTrue(bad.get(1).contains("\"fieldsWithError\":[\"seats\"]") && bad.get(1).contains("Value lots is not allowed for field Seats")
                && bad.get(1).contains("\"id\":\"\""), bad.get(1));
        // The final form holds the first three entries, then Dee, then Zoë with 9 seats and not
        // twice, then Fay; Gus is absent.
        assertEquals("Name,Seats\nAnn,3\nBob,1\nCid,2\nDee; Jr,4\nZo\u00eb,9\nFay,7",
                export(pageId, "imp", "&t=csv&fields=name,seats").trim().replace("\r", ""));
        assertTrue(multipart("/ajax/confiforms/rest/importdata.action", Map.of("pageId", "" + pageId, "fd", "imp:" + pageId), null, null).body()
                .contains("File to process was not found"));
    }

    @Test
    void rawDataDownloadsReplacesAndRemoves() throws Exception {
        long pageId = pageWithEntries("Raw data", "rawsrc", "rawdst");
        // The raw answer is JSON whose data string holds an XML list, with slashes escaped as <\/.
        String raw = Host.get("admin", "/ajax/confiforms/rest/raw.action?pageId=" + pageId + "&fd=rawsrc:" + pageId).body();
        assertTrue(raw.startsWith("{\"data\":\"<list>") && raw.contains("<name>Ann<\\/name>") && raw.contains("<seats>2<\\/seats>"), raw);
        // A null user sends the request without login, and it is refused.
        assertTrue(Host.get(null, "/ajax/confiforms/rest/raw.action?pageId=" + pageId + "&fd=rawsrc:" + pageId).body().contains("Permission denied"));
        // The downloaded raw JSON is uploaded unchanged into the empty form rawdst with subAction
        // replace, which imports its three records.
        String replaced = multipart("/ajax/confiforms/rest/raw.action", Map.of("pageId", "" + pageId, "fd", "rawdst:" + pageId, "subAction", "replace"),
                "rawsrc.raw.json", raw.getBytes(StandardCharsets.UTF_8)).body();
        assertTrue(replaced.contains("Dataset has been uploaded to page = " + pageId + ", form = rawdst. Imported 3 records"), replaced);
        // Removing with seats:<3 deletes Bob and Cid (two rows) from rawdst only; rawsrc keeps all
        // three.
        String removed = Host.get("admin", "/ajax/confiforms/rest/raw.action?pageId=" + pageId + "&fd=rawdst:" + pageId
                + "&subAction=remove&filter=" + Host.enc("seats:<3")).body();
        assertTrue(removed.contains("form = 'rawdst', affected rows count = 2"), removed);
        assertEquals("Name\nAnn", export(pageId, "rawdst", "&t=csv&fields=name").trim().replace("\r", ""));
        assertEquals("Name\nAnn\nBob\nCid", export(pageId, "rawsrc", "&t=csv&fields=name").trim().replace("\r", ""));
    }

    @Test
    void choiceLookupsReadAttachedCsvAndExcelFiles() throws Exception {
        // The page has no form; attachments are saved directly through the host's
        // AttachmentManager.
        long pageId = Host.page("Lookup lists", "<p>lists</p>");
        // The last label is numeric in the Excel files, so the lookups must give it back as the
        // string "42".
        Object[][] list = {{"id", "label"}, {"k1", "Kiwi"}, {"k2", "Apple"}, {"k3", 42}};
        Map<String, byte[]> files = Map.of("list.csv", "id,label\nk1,Kiwi\nk2,Apple\nk3,42\n".getBytes(StandardCharsets.UTF_8),
                "list.xls", excel(new HSSFWorkbook(), list), "list.xlsx", excel(new XSSFWorkbook(), list));
        // Ids are looked up by file name, so the unspecified iteration order of Map.of does not
        // matter.
        Map<String, Long> ids = new LinkedHashMap<>();
        for (Map.Entry<String, byte[]> f : files.entrySet()) {
            Attachment attachment = new Attachment();
            attachment.setFileName(f.getKey());
            attachment.setContainer(Host.get().getService(PageManager.class).getAbstractPage(pageId));
            Host.get().getService(AttachmentManager.class).saveAttachment(attachment, null, new ByteArrayInputStream(f.getValue()));
            ids.put(f.getKey(), attachment.getId());
        }
        // Each file is read through an ajax action that takes attachmentId as a query parameter
        // and through a REST path that ends with the id.
        String[][] calls = {{"list.csv", "/ajax/confiforms/rest/csv2json.action?attachmentId=", "/rest/confiforms/1.0/csv/"},
                {"list.xls", "/ajax/confiforms/rest/excel2json.action?attachmentId=", "/rest/confiforms/1.0/excel/"},
                {"list.xlsx", "/ajax/confiforms/rest/excel20072json.action?attachmentId=", "/rest/confiforms/1.0/excel2007/"}};
        for (String[] c : calls) {
            long id = ids.get(c[0]);
            // Skipping the header and choosing columns 0 and 1 as id and label gives the three
            // data rows.
            assertEquals("[{\"id\":\"k1\",\"label\":\"Kiwi\"},{\"id\":\"k2\",\"label\":\"Apple\"},{\"id\":\"k3\",\"label\":\"42\"}]",
                    Host.get("bob", c[1] + id + "&skipRows=1&idCellNum=0&labelCellNum=1").body(), c[0]);
            // With no column options the answer uses cellN keys, and lookupValue "app" matches
            // only the Apple row.
            assertEquals("[{\"cell2\":\"Apple\",\"cell1\":\"k2\"}]", Host.get("bob", c[1] + id + "&lookupValue=app").body(), c[0]);
            // With the columns swapped and exactMatch set, the lookup for k1 returns Kiwi as id
            // and k1 as label.
            assertEquals("[{\"id\":\"Kiwi\",\"label\":\"k1\"}]", Host.get("bob", c[2] + id + "?skipRows=1&idCellNum=1&labelCellNum=0&lookupValue=k1&exactMatch=true").body(), c[0]);
            // With no options the header row is included too, so splitting on },{ gives four
            // objects.
            assertEquals(4, Host.get("bob", c[2] + id).body().split("\\},\\{").length, c[0]);
            assertEquals("[]", Host.get(null, c[2] + id).body(), c[0]);
        }
        // An xlsx attachment can also be read through the /excel/ path when format=2007 is passed.
        assertEquals("[{\"id\":\"k2\",\"label\":\"Apple\"}]", Host.get("bob", "/rest/confiforms/1.0/excel/" + ids.get("list.xlsx") + "?format=2007&skipRows=1&idCellNum=0&labelCellNum=1&lookupValue=Apple").body());
    }
}
