package com.calnetor.confluence.plugins.confiforms.host;

import static com.calnetor.confluence.plugins.confiforms.host.Host.macro;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.upm.api.license.entity.LicenseType;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class FormJobsTest {
    static final String FIELDS = macro("confiform-field-definition", "fieldName=name|fieldLabel=Name|type=text|required=true", null)
            + macro("confiform-field-definition", "fieldName=seats|fieldLabel=Seats|type=number", null);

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
        HttpResponse<String> page = Host.get("admin", "/display/DEMO/Registrations");
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("name=\"name\""), page.body());
        assertTrue(page.body().contains("Persian day"));
        assertTrue(page.body().contains("action=\"" + Host.get().getBaseUrl() + "/ajax/confiforms/save.action\""));
    }

    @Test
    void registeredEntryIsStoredAndShownInTheView() throws Exception {
        long pageId = Host.page("Form save", form("f1"));
        Host.license(LicenseType.COMMERCIAL);
        HttpResponse<String> saved = Host.post("alice", "/ajax/confiforms/save.action",
                Map.of("pageId", "" + pageId, "registrationFormName", "f1", "name", "Ann Lee", "seats", "3"));
        assertTrue(saved.body().contains("{\"id\":\""), saved.body());
        String view = Host.get("alice", "/pages/viewpage.action?pageId=" + pageId).body();
        assertTrue(view.contains(">Ann Lee</span>") && view.contains(">3</span>"), view);
    }

    @Test
    void saveIsRefusedWithoutLicenceOrRequiredValue() throws Exception {
        long pageId = Host.page("Form refusals", form("f2"));
        String unlicensed = Host.post("alice", "/ajax/confiforms/save.action",
                Map.of("pageId", "" + pageId, "registrationFormName", "f2", "name", "Bo", "seats", "1")).body();
        assertTrue(unlicensed.contains("Unlicensed version"), unlicensed);
        Host.license(LicenseType.COMMERCIAL);
        String empty = Host.post("alice", "/ajax/confiforms/save.action",
                Map.of("pageId", "" + pageId, "registrationFormName", "f2", "name", "", "seats", "1")).body();
        assertFalse(empty.contains("{\"id\":\""), empty);
        assertTrue(empty.contains("Name"), empty);
        assertFalse(Host.get("alice", "/pages/viewpage.action?pageId=" + pageId).body().contains("id=\"row_"));
    }
}
