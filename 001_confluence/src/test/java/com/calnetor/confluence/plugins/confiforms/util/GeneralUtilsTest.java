/*
 * Checks the GeneralUtils helpers: HTML and XML escaping, attribute and URL sanitising, splitting
 * and field extraction, and number parsing with fallback values. It also checks the anti-forgery
 * token bound to the session of the current thread's request, and CryptoTools encryption of a
 * configuration password, including a tampered ciphertext. The token test binds a proxy-backed
 * request to ServletContextThreadLocal and always unbinds it afterwards.
 */
package com.calnetor.confluence.plugins.confiforms.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.core.filters.ServletContextThreadLocal;
import com.calnetor.confluence.plugins.confiforms.action.config.DBConfig;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.TextRegEntryDef;
import com.calnetor.confluence.servlet.ConfiFormsDataExportServlet;

import java.lang.reflect.Proxy;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.Test;

class GeneralUtilsTest {

    @Test
    void escapingAndSanitising() {
        // xssSafe escapes angle brackets, double and single quotes and ampersands; null gives an
        // empty string.
        assertEquals("&lt;b title=&quot;x&quot;&gt;Tom &amp; Jerry&#39;s&lt;/b&gt;", GeneralUtils.xssSafe("<b title=\"x\">Tom & Jerry's</b>"));
        assertEquals("", GeneralUtils.xssSafe((String) null));
        // With true, existing entities are kept, so "&amp;" is not escaped again.
        assertEquals("a &amp; b", GeneralUtils.xssSafe("a &amp; b", true));
        // By default escapeXml writes non-ASCII characters as numeric references; with false they
        // are kept as they are.
        assertEquals("&lt;&#1046;&gt;", GeneralUtils.escapeXml("<Ж>"));
        assertEquals("&lt;Ж&gt; &quot;&amp;&quot;", GeneralUtils.escapeXml("<Ж> \"&\"", false));
        // The bold tag survives while the event attribute and the script element with its content
        // are removed.
        assertEquals("<b>bold</b> x", GeneralUtils.xssOWASPSafe("<b onclick=\"steal()\">bold</b><script>alert(1)</script> x"));
        // Double quotes become &#34;, so the text cannot close an attribute.
        assertEquals("color: red&#34; onmouseover=&#34;x", GeneralUtils.xssOWASPSafe("color: red\" onmouseover=\"x"));
        // A leading space and mixed case do not get a javascript: URL through; it becomes "#".
        assertEquals("#", GeneralUtils.sanitizeUrl(" JavaScript:alert(1)"));
        // An allowed URL keeps its form, with "&" written as &amp;.
        assertEquals("/download/a.png?x=1&amp;y=2", GeneralUtils.sanitizeUrl("/download/a.png?x=1&y=2"));
    }

    @Test
    void splitting() {
        // Pieces are trimmed and empty ones are dropped; null gives an empty array.
        assertArrayEquals(new String[]{"a", "b", "c"}, GeneralUtils.splitWithTrim(" a, b,,c ,", ","));
        assertArrayEquals(new String[0], GeneralUtils.splitWithTrim(null, ","));
        // Only the first separator splits; without one the whole string is the single element.
        assertArrayEquals(new String[]{"SPACE", "Title: sub"}, GeneralUtils.splitByFirst("SPACE:Title: sub", ":"));
        assertArrayEquals(new String[]{"Title"}, GeneralUtils.splitByFirst("Title", ":"));
        // Commas inside parentheses do not split a field expression.
        assertArrayEquals(new String[]{"name", "amount.replaceWith(a,b)"}, GeneralUtils.extractFields("name, amount.replaceWith(a,b)"));
        List<RegEntryDef> defs = Arrays.asList(
                new TextRegEntryDef("name", "Name", "", "", false, null, null, null, false, RegEntryDef.Restrictions.NO_RESTRICTIONS),
                new TextRegEntryDef("amount", "Amount", "", "", false, null, null, null, false, RegEntryDef.Restrictions.NO_RESTRICTIONS));
        // Names without a definition are dropped and the rest keep their order.
        assertArrayEquals(new String[]{"name", "amount"}, ConfiFormsDataExportServlet.getFieldNamesToExport("name, unknown, amount", defs));
    }

    @Test
    void numbers() {
        // Surrounding spaces are allowed, but a comma as decimal separator is not, and null is not
        // a number.
        assertTrue(GeneralUtils.isNumber(" -12.50 "));
        assertFalse(GeneralUtils.isNumber("12,5"));
        assertFalse(GeneralUtils.isNumber(null));
        assertEquals(42, GeneralUtils.toNumber("42"));
        // Input that cannot be parsed gives 0; a Long object comes back as the same long value,
        // and "1.5" gives 0 as a long.
        assertEquals(0, GeneralUtils.toNumber("4x"));
        assertEquals(1704067200000L, GeneralUtils.toNumber((Object) 1704067200000L));
        assertEquals(0L, GeneralUtils.toLong("1.5"));
        // Leading spaces are trimmed: 10.25 + 2.5 = 12.75. Non-numeric text throws
        // NumberFormatException.
        assertEquals("12.75", GeneralUtils.createBigDecimal("10.25").add(GeneralUtils.createBigDecimal(" 2.5")).toPlainString());
        assertThrows(NumberFormatException.class, () -> GeneralUtils.createBigDecimal("abc"));
    }

    @Test
    void antiForgeryTokenIsCheckedAgainstTheSession() {
        // With no request bound to the thread, the token is never valid.
        assertFalse(GeneralUtils.isAtlTokenValid()); // no request
        Map<String, Object> sessionAttributes = new HashMap<>();
        Map<String, String> parameters = new HashMap<>();
        // The session keeps attributes in a map, and every other method returns null; the request
        // answers only getSession and getParameter.
        HttpSession session = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{HttpSession.class}, (p, m, a) ->
                m.getName().equals("getAttribute") ? sessionAttributes.get(a[0]) : m.getName().equals("setAttribute") ? sessionAttributes.put((String) a[0], a[1]) : null);
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{HttpServletRequest.class}, (p, m, a) ->
                m.getName().equals("getSession") ? session : m.getName().equals("getParameter") ? parameters.get(a[0]) : null);
        // The finally block unbinds the request so it does not leak into other tests on this
        // thread.
        ServletContextThreadLocal.setRequest(request);
        try {
            String token = GeneralUtils.generateAtlToken();
            // The token is stored in the session, but the request does not carry it yet.
            assertFalse(GeneralUtils.isAtlTokenValid());
            parameters.put("atl_token", token);
            assertTrue(GeneralUtils.isAtlTokenValid());
            // Generating again replaces the session token, so the earlier one stops being valid.
            assertNotEquals(token, GeneralUtils.generateAtlToken()); // a save issues a new one
            assertFalse(GeneralUtils.isAtlTokenValid());
        } finally {
            ServletContextThreadLocal.setRequest(null);
        }
    }

    @Test
    void secretsAreEncryptedAndDecrypted() throws Exception {
        DBConfig config = new DBConfig();
        config.setPassword("s3cret päss");
        // getPasswordEncoded is URL-encoded. Decoding it gives the same text as encrypting the
        // password again, so equal input gives equal ciphertext.
        String encrypted = URLDecoder.decode(config.getPasswordEncoded(), "UTF-8");
        assertFalse(encrypted.contains("s3cret"));
        assertEquals(encrypted, CryptoTools.encrypt("s3cret päss")); // as StorageManager.saveDbConfig compares a sent-back encoded password
        assertEquals("s3cret päss", CryptoTools.decrypt(encrypted));
        char[] tampered = encrypted.toCharArray();
        // Changes one character of the ciphertext; decrypt then returns null rather than throwing
        // or giving back altered text.
        tampered[20] = tampered[20] == 'A' ? 'B' : 'A';
        assertNull(CryptoTools.decrypt(new String(tampered)));
    }
}
