/*
 * Tests the plug-in's Jira and Insight servlets, its Jira field mapping, its Jira form fields and
 * an issue-creating rule against a JiraStandIn server. That server's base URL is put in the
 * confluence.applink.url system property before any test runs. The class teardown clears the
 * property, stops the server and removes the licence that a test set. Text endpoints are read
 * through the get helper as one user and must answer 200. Images are fetched as PNG, laid on a
 * white margin and decoded with zxing, so each test can compare the decoded text with what it
 * sent.
 */
package com.calnetor.confluence.plugins.confiforms.host;

import static com.calnetor.confluence.plugins.confiforms.host.Host.macro;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.upm.api.license.entity.LicenseType;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.jira.JiraStandIn;

/** Jira and Insight through the host's application link to the Jira stand-in; QR codes and barcodes read back with zxing. */
class JiraCodesJobsTest {
    /**
     * Started once for the class; its base URL also appears in the expected picker image URL.
     */
    static JiraStandIn jira;

    @BeforeAll
    static void linkJira() throws Exception {
        jira = JiraStandIn.start();
        // Set before any test calls the host, and cleared again after the last test.
        System.setProperty("confluence.applink.url", jira.getBaseUrl());
    }

    @AfterAll
    static void unlinkJira() throws Exception {
        System.clearProperty("confluence.applink.url");
        jira.stop();
        // The host is shared across classes, so the commercial licence set in the form test must
        // not reach later classes.
        Host.license(null);
    }

    static String get(String path) throws Exception {
        HttpResponse<String> resp = Host.get("alice", path);
        // Uses the body as the failure message, so the report shows the error page. The not-found
        // checks below rely on the servlet answering 200 with an error text inside.
        assertEquals(200, resp.statusCode(), resp.body());
        return resp.body();
    }

    @Test
    void jiraProxyFindsIssuesByKeyJqlAndPicker() throws Exception {
        String proxy = "/plugins/servlet/confiform/jira?appLink=Jira";
        // The lower-case key demo-1 is expected to be answered as DEMO-1: a link to the issue plus
        // its status lozenge.
        assertTrue(get(proxy + "&key=demo-1").contains("/browse/DEMO-1\" target=\"_blank\"><b>DEMO-1</b> - Printer is broken</a>"
                + " - <span class=\"aui-lozenge\"><b>Open</b>"));
        // raw=true returns the issue JSON instead of the rendered link.
        assertEquals("Order new chairs", new JSONObject(get(proxy + "&key=DEMO-2&raw=true")).getJSONObject("fields").getString("summary"));
        // A jql search returns Jira's search JSON with total and issues; the query is URL-encoded
        // because it holds spaces and quotes.
        JSONObject found = new JSONObject(get(proxy + "&jql=" + Host.enc("project = DEMO AND text ~ \"chairs\"")));
        assertEquals(1, found.getInt("total"));
        assertEquals("DEMO-2", found.getJSONArray("issues").getJSONObject(0).getString("key"));
        // With forPicker=true the result is an array of summary, img and key, where img points at
        // the Jira server's base URL.
        assertEquals("[{\"summary\":\"Printer is broken\",\"img\":\"" + jira.getBaseUrl() + "/images/bug.png\",\"key\":\"DEMO-1\"}]",
                new JSONObject(get(proxy + "&forPicker=true&jql=printer")).getJSONArray("result").toString());
        // A picker query that is itself an issue key finds that issue.
        assertEquals("OPS-1", new JSONObject(get(proxy + "&forPicker=true&jql=OPS-1")).getJSONArray("result").getJSONObject(0).getString("key"));
        assertTrue(get(proxy + "&key=DEMO-99").contains("Request could not be completed: Status: 404"));
    }

    @Test
    void insightProxyShowsObjectsByKeyAndId() throws Exception {
        String insight = "/plugins/servlet/confiform/insight?appLink=Jira";
        // Insight keys are upper-cased the same way, and the link points at the object's assets
        // page.
        assertTrue(get(insight + "&key=cmdb-2").contains("/secure/insight/assets/CMDB-2\" target=\"_blank\"><b>CMDB-2</b> - Server rack A</a>"));
        // A plain number is taken as an object id rather than a key.
        assertEquals("Laptop 17", new JSONObject(get(insight + "&key=1&raw=true")).getString("label"));
        assertTrue(get(insight + "&key=CMDB-77").contains("Request could not be completed: Status: 404"));
    }

    @Test
    void projectsIssueTypesAndFieldMappingFromJira() throws Exception {
        String projects = "/plugins/servlet/confiform/jiraprojects?appLink=Jira";
        // Without projectKey the servlet lists projects; index 1 is the second project.
        assertEquals("Operations", new org.json.JSONArray(get(projects)).getJSONObject(1).getString("name"));
        // With projectKey it lists that project's issue types; index 2 is the third type.
        assertEquals("Sub-task", new org.json.JSONArray(get(projects + "&projectKey=DEMO")).getJSONObject(2).getString("name"));
        // Adding issueType and mandatoryOnly gives a create template with only the required
        // fields, and summary holds a form-field placeholder.
        assertEquals("{\"fields\":{\"summary\":\"Summary [entry.field_name]\",\"issuetype\":{\"name\":\"Bug\"},\"project\":{\"key\":\"DEMO\"}}}",
                new JSONObject(get(projects + "&projectKey=DEMO&issueType=Bug&mandatoryOnly=true")).toString());

        String mapping = "/ajax/confiforms/rest/jiramapping.action?applinkName=Jira&projectKey=";
        // Without applinkName the mapping action offers one option for each application link.
        assertTrue(get("/ajax/confiforms/rest/jiramapping.action").contains("<option value=\"Jira\">Jira</option>"));
        String types = get(mapping + "DEMO");
        assertTrue(types.contains("<h1>Demo project (DEMO)</h1>") && types.contains("<option value=\"Bug\">Bug</option>"), types);
        // Sub-task is listed by the projects servlet above but is left out of the mapping's type
        // options.
        assertFalse(types.contains("Sub-task"), types);
        String fields = get(mapping + "DEMO&issueType=Task");
        // Each field is expected to map to a placeholder by its kind: the due date to the current
        // date, priority to a named option, and a custom user field to the current user.
        assertTrue(fields.contains("\"duedate\": \"[entry._now.jiraDate]\"") && fields.contains("\"priority\": {\"name\": \"Priority [entry.field_name]\"}")
                && fields.contains("\"customfield_10100\": {\"name\": \"[entry._user]\"}"), fields);
        assertTrue(get(mapping + "NOPE").contains("Could not load metadata for project NOPE (not found)"));
    }

    @Test
    void formShowsJiraAndInsightFieldsAndRuleCreatesIssue() throws Exception {
        // A rule that fires on each new entry and creates an OPS issue from the JSON in its
        // noformat body. The [entry.name] and [entry.asset] placeholders are filled from the saved
        // entry.
        String rule = macro("confiform-ifttt", "action=Create JIRA Issue|event=onCreated|extras=Jira",
                "<ac:structured-macro ac:name=\"noformat\"><ac:plain-text-body><![CDATA[{\"fields\": {\"project\": {\"key\": \"OPS\"}, "
                        + "\"issuetype\": {\"name\": \"Task\"}, \"summary\": \"Kit for [entry.name]\", \"description\": \"Asset [entry.asset]\"}}]]>"
                        + "</ac:plain-text-body></ac:structured-macro>");
        String fields = macro("confiform-field-definition", "fieldName=name|fieldLabel=Name|type=text", null)
                + macro("confiform-field-definition", "fieldName=issue|fieldLabel=Issue|type=jira", null)
                + macro("confiform-field-definition", "fieldName=asset|fieldLabel=Asset|type=insight", null)
                + macro("confiform-field-definition", "fieldName=kit|fieldLabel=Kit|type=insightselect|values=5", null);
        // The register, the field definitions and the rule all sit inside the confiform macro; the
        // table after it shows the saved entries on the same page.
        long pageId = Host.page("Jira fields", macro("confiform", "formName=jf", macro("confiform-entry-register", "type=embedded", "<p></p>") + fields + rule)
                + macro("confiform-table", "formName=jf", null));
        String form = get("/pages/viewpage.action?pageId=" + pageId);
        assertTrue(form.contains("value=\"CMDB-2\">CMDB-2 - Server rack A</option>") && !form.contains("Berlin office"), form);

        // Set before both saves and removed in unlinkJira.
        Host.license(LicenseType.COMMERCIAL);
        String saved = Host.post("alice", "/ajax/confiforms/save.action", Map.of("pageId", "" + pageId, "registrationFormName", "jf",
                "name", "Ann", "issue", "DEMO-1", "asset", "CMDB-3", "kit", "CMDB-2")).body();
        // A successful save answers with JSON that starts with an id field.
        assertTrue(saved.contains("{\"id\":\""), saved);
        // Saves a second entry whose issue key the Jira server does not know; only how the table
        // renders it is checked.
        Host.post("alice", "/ajax/confiforms/save.action", Map.of("pageId", "" + pageId, "registrationFormName", "jf", "name", "Bo", "issue", "DEMO-42"));
        String view = get("/pages/viewpage.action?pageId=" + pageId);
        assertTrue(view.contains("<b>DEMO-1</b> - Printer is broken</a>") && view.contains("<b>CMDB-3</b> - Berlin office</a>")
                && view.contains("<b>CMDB-2</b> - Server rack A</a>"), view);
        // An unknown key renders as plain text with an error lozenge instead of a link.
        assertTrue(view.contains("DEMO-42 - <span class=\"aui-lozenge aui-lozenge-error\">Not found</span>"), view);

        JSONObject created = new JSONObject(get("/plugins/servlet/confiform/jira?appLink=Jira&jql=" + Host.enc("project = OPS AND summary ~ \"Kit for\"")));
        // Two matches, one for each save, since each new entry fires the rule. The first gets
        // OPS-2 because OPS-1 already exists, as the picker test shows.
        assertEquals(2, created.getInt("total"));
        JSONObject issue = created.getJSONArray("issues").getJSONObject(0);
        assertEquals("OPS-2", issue.getString("key"));
        assertEquals("Kit for Ann", issue.getJSONObject("fields").getString("summary"));
        assertEquals("Asset CMDB-3", issue.getJSONObject("fields").getString("description"));
    }

    static BufferedImage png(String path) throws Exception {
        // Uses its own client with a byte-array body handler, because the Host helpers read bodies
        // as strings; request still adds the user's authorization.
        HttpResponse<byte[]> resp = HttpClient.newHttpClient().send(Host.request("alice", path).GET().build(), HttpResponse.BodyHandlers.ofByteArray());
        // A missing Content-Type compares as the empty string, so the test fails.
        assertEquals("image/png", resp.headers().firstValue("Content-Type").orElse(""));
        return ImageIO.read(new ByteArrayInputStream(resp.body()));
    }

    static String decode(String path) throws Exception {
        BufferedImage image = png(path);
        // on white paper: the barcodes come without a quiet zone
        BufferedImage paper = new BufferedImage(image.getWidth() + 80, image.getHeight() + 80, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = paper.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, paper.getWidth(), paper.getHeight());
        g.drawImage(image, 40, 40, null);
        // MultiFormatReader tries every format it supports, so the test need not name the
        // symbology, and TRY_HARDER spends more time searching the whole image. If nothing
        // decodes, it throws NotFoundException and the test fails.
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(paper))),
                Map.of(DecodeHintType.TRY_HARDER, true)).getText();
    }

    @Test
    void qrCodesDecodeToTheirInput() throws Exception {
        // The code is sent with an HTML entity and is expected back with a plain ampersand.
        assertEquals("Room 4 & lunch", decode("/plugins/servlet/confiform/qrcode?code=" + Host.enc("Room 4 &amp; lunch")));
        // type selects the payload scheme: email adds a mailto: prefix, and sms and mms use SMSTO:
        // and MMSTO: with the number and an empty message after the last colon.
        assertEquals("mailto:ann@example.com", decode("/plugins/servlet/confiform/qrcode?type=email&code=ann@example.com"));
        assertEquals("SMSTO:+4917012345:", decode("/plugins/servlet/confiform/qrcode?type=sms&code=" + Host.enc("+4917012345")));
        assertEquals("MMSTO:+4917012345:", decode("/plugins/servlet/confiform/qrcode?type=mms&code=" + Host.enc("+4917012345")));
    }

    @Test
    void barcodesDecodeToTheirInput() throws Exception {
        // qr hands on to the QR servlet; ITF-14 is the one barcode drawn with its quiet zone
        Map<String, String> codes = Map.of("qr", "https://example.com/a?b=1", "Code128", "CF-2024/17", "ITF-14", "10012345678902");
        for (Map.Entry<String, String> c : codes.entrySet()) {
            // Map.of iterates in no fixed order, so the barcode type is passed as the assertion
            // message to show which case failed.
            assertEquals(c.getValue(), decode("/plugins/servlet/confiform/barcode?type=" + c.getKey() + "&code=" + Host.enc(c.getValue())), c.getKey());
        }
    }
}
