package com.calnetor.confluence.plugins.confiforms.host;

import static com.calnetor.confluence.plugins.confiforms.host.Host.macro;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.upm.api.license.entity.LicenseType;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;

import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlFileInput;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.html.HtmlSelect;
import org.htmlunit.html.HtmlTextArea;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The host's pages in a browser that runs the page's own script. */
class BrowserJobsTest {
    WebClient web;

    @BeforeEach
    void browser() throws Exception {
        web = new WebClient();
        web.addRequestHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString("alice:alice".getBytes()));
        Host.license(LicenseType.COMMERCIAL);
    }

    @AfterEach
    void close() throws Exception {
        web.close();
        Host.license(null);
    }

    HtmlPage open(String path) throws Exception {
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

    /** Submits the page's form as a click on its button does; returns the saved entry's id. */
    String submit(HtmlPage page) throws Exception {
        String result = ((HtmlPage) page.<HtmlElement>querySelector("form[action$='save.action'] input[type=submit]").click()).asXml();
        return result.replaceAll("(?s).*\\{\"id\":\"([^\"]+)\".*", "$1");
    }

    @Test
    void ruleHidesAFieldAndSetsAValue() throws Exception {
        long pageId = Host.page("Browser rules", register("br1", FormJobsTest.RULES));
        HtmlPage page = open("/pages/viewpage.action?pageId=" + pageId);
        HtmlSelect meal = page.getHtmlElementById("i_meal");
        meal.setSelectedAttribute("veg", true);
        web.waitForBackgroundJavaScript(5000);
        assertFalse(page.<HtmlElement>querySelector(".i_holdingrow_notes").isDisplayed());
        meal.setSelectedAttribute("meat", true);
        web.waitForBackgroundJavaScript(5000);
        assertEquals("steak", page.<HtmlTextArea>getHtmlElementById("i_notes").getText());
    }

    @Test
    void multiRowRowIsAddedAndSaved() throws Exception {
        long pageId = Host.page("Browser multirow", macro("confiform", "formName=items", text("item")) + macro("confiform-table", "formName=items", null)
                + register("orders", text("title") + macro("confiform-field-definition", "fieldName=lines|fieldLabel=Lines|type=smartmultirow|values=[@self:items]item", null)));
        HtmlPage page = open("/pages/viewpage.action?pageId=" + pageId);
        page.<HtmlElement>querySelector(".cf-mr-add").click();
        web.waitForBackgroundJavaScript(5000);
        page.<HtmlElement>querySelector("input[name$=lines__item]").type("Pen");
        page.<HtmlElement>querySelector("input[name=title]").type("Order 1");
        submit(page);
        assertTrue(Host.get("alice", "/pages/viewpage.action?pageId=" + pageId).body().contains(">Pen</span>"));
    }

    @Test
    void classifierChoiceFillsTheValue() throws Exception {
        long pageId = Host.page("Browser classifier", macro("confiform", "formName=cars", text("make") + text("model"))
                + register("pick", macro("confiform-field-definition", "fieldName=car|fieldLabel=Car|type=smartclass|values=[@self:cars]make,model", null)));
        Host.post("alice", "/ajax/confiforms/save.action", Map.of("pageId", "" + pageId, "registrationFormName", "cars", "make", "Audi", "model", "A4"));
        String a6 = Host.post("alice", "/ajax/confiforms/save.action", Map.of("pageId", "" + pageId, "registrationFormName", "cars", "make", "Audi", "model", "A6")).body();
        HtmlPage page = open("/pages/viewpage.action?pageId=" + pageId);
        page.<HtmlSelect>getHtmlElementById("i_car_make").setSelectedAttribute("Audi", true);
        HtmlSelect model = page.getHtmlElementById("i_car_model");
        assertTrue(model.isDisplayed() && model.getOptionSize() == 3, model.asXml());
        model.setSelectedAttribute("A6", true);
        assertTrue(a6.contains("\"id\":\"" + page.<HtmlElement>getHtmlElementById("i_car").getAttribute("value") + "\""), a6);
    }

    @Test
    void uploadedFileIsDeleted() throws Exception {
        long pageId = Host.page("Browser file", register("docs", text("name") + macro("confiform-field-definition", "fieldName=doc|fieldLabel=Doc|type=file", null)));
        HtmlPage page = open("/pages/viewpage.action?pageId=" + pageId);
        File file = File.createTempFile("note", ".txt");
        Files.writeString(file.toPath(), "hello");
        page.<HtmlFileInput>querySelector("input[name=doc]").setFiles(file);
        String id = submit(page);
        String edit = "/ajax/confiforms/edit.action?pageId=" + pageId + "&storagePageId=" + pageId + "&registrationFormName=docs&entryId=" + id;
        page = open(edit);
        page.<HtmlElement>querySelector("a[id=del_attachment_doc_btn]").click();
        web.waitForBackgroundJavaScript(5000);
        assertNull(page.querySelector(".cf_file_preview_item"));
        assertNull(open(edit).querySelector(".cf_file_preview_item"));
    }
}
