/*
 * Static helpers for a Confluence forms plugin. They find the current servlet request and the site
 * base URL, and keep an anti-forgery token in the HTTP session. They also escape or sanitise text
 * for HTML, XML, JavaScript, JSON and URLs, and resolve bracketed references in filters through
 * ValueFinder. The rest split and convert strings, numbers, dates, JSON and base64. The only
 * shared state is the static SecureRandom and the session token: generateAtlToken must run in an
 * earlier request of the same session before isAtlTokenValid can pass. Many helpers pass input
 * through unnullify, so null text comes back as an empty string rather than failing.
 */
package com.calnetor.confluence.plugins.confiforms.util;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.ValueFinder;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.TextNode;
import org.jsoup.safety.Cleaner;
import org.jsoup.safety.Safelist;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class GeneralUtils {

    /**
     * Session attribute name and request parameter name under which the anti-forgery token is
     * stored and checked.
     */
    private static final String ATL_TOKEN = "atl_token";
    /**
     * One SecureRandom shared by every generateRandom call, so tokens and ids come from a
     * cryptographic source.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    // outputs that never run the page's scripts
    private static final Set<String> NO_SCRIPT_OUTPUTS = new HashSet<>(Arrays.asList("pdf", "word", "html_export", "email", "feed"));
    /**
     * Relaxed jsoup safelist plus hr, s and font tags, and style, class and title on every tag;
     * relative links are kept as written.
     */
    private static final Safelist HTML_POLICY = Safelist.relaxed().addTags("hr", "s", "font").addAttributes(":all", "style", "class", "title").preserveRelativeLinks(true);
    /**
     * The same as HTML_POLICY without font and without style attributes, so inline styling is
     * removed.
     */
    private static final Safelist HTML_POLICY_NO_STYLING = Safelist.relaxed().addTags("hr", "s").addAttributes(":all", "class", "title").preserveRelativeLinks(true);
    // only resolves relative links for the policy check; they are kept as written
    private static final String RELATIVE_LINKS_BASE = "http://localhost/";

    /**
     * No instances; every member is static.
     */
    private GeneralUtils() {
    }

    // ---- request / platform

    public static HttpServletRequest getRequest() {
        // The action context's request is preferred; the thread-local servlet request is the
        // fallback, and null comes back only when both are absent.
        HttpServletRequest request = AppActionContext.getRequest();
        return request != null ? request : ServletContextThreadLocal.getRequest();
    }

    public static HttpServletResponse getResponse() {
        // Unlike getRequest there is no fallback here, so the result can be null where getRequest
        // still finds a request.
        return AppActionContext.getResponse();
    }

    public static ServletContext getServletContext() {
        // Derived from the current request, so it is null wherever getRequest is null.
        HttpServletRequest request = getRequest();
        return request == null ? null : request.getServletContext();
    }

    public static String getBaseUrl() {
        String baseUrl = null;
        try {
            // The configured global base URL wins. Any runtime failure while looking up the
            // settings manager is logged and treated as "not configured".
            PluginContainerManager containerManager = PluginContainerManagerImpl.getInstance();
            if (containerManager != null) {
                baseUrl = containerManager.getComponent("settingsManager", SettingsManager.class).getGlobalSettings().getBaseUrl();
            }
        } catch (RuntimeException e) {
            ConfiLogger.logWarnOnDebug("Settings manager not available for the base URL", e);
        }
        HttpServletRequest request = getRequest();
        if (StringUtils.isBlank(baseUrl) && request != null) {
            baseUrl = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + request.getContextPath();
        }
        // A trailing slash is removed, so callers can append paths starting with "/". With no
        // settings and no request the result is "".
        return StringUtils.removeEnd(unnullify(baseUrl), "/");
    }

    /** The page the user is on: the referring page of the current request, else the request's own URL. */
    public static String getCurrentUrl() {
        HttpServletRequest request = getRequest();
        if (request == null) {
            return "";
        }
        String referer = request.getHeader("Referer");
        if (StringUtils.isNotBlank(referer)) {
            return referer;
        }
        // Without a Referer the URL is rebuilt from the request itself, with the query string
        // appended only when one exists.
        return request.getRequestURL() + (request.getQueryString() == null ? "" : "?" + request.getQueryString());
    }

    public static String getPageUrl(AbstractPage page) {
        // Relies on getBaseUrl having no trailing slash and on the page path starting with "/".
        return getBaseUrl() + page.getUrlPath();
    }

    public static Attachment getAttachment(AttachmentManager attachmentManager, long attachmentId) {
        return attachmentManager.getAttachment(attachmentId);
    }

    public static String dumpParameters(HttpServletRequest request) {
        if (request == null) {
            return "";
        }
        // Formats "name=v1,v2" pairs separated by ", " for log messages; a multi-valued parameter
        // keeps all its values.
        return request.getParameterMap().entrySet().stream()
                .map(e -> e.getKey() + "=" + StringUtils.join(e.getValue(), ","))
                .collect(Collectors.joining(", "));
    }

    public static String dumpParameters(Map<String, String> parameters) {
        if (parameters == null) {
            return "";
        }
        // Same "key=value" log format for a single-valued map; null gives "".
        return parameters.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining(", "));
    }

    public static String dumpContextDetails(ConversionContext conversionContext) {
        ContentEntityObject entity = conversionContext.getEntity();
        // A null entity is printed as "null" rather than failing, so this is usable for logging
        // any context.
        return "output type = " + conversionContext.getOutputType() + ", output device type = " + conversionContext.getOutputDeviceType()
                + ", space key = " + conversionContext.getSpaceKey() + ", entity = " + (entity == null ? null : entity.getId());
    }

    /** Stores a fresh anti-forgery token in the session and returns it. */
    public static String generateAtlToken() {
        // 32 random ASCII letters. Each call replaces any token already in the session, so only
        // the most recent token validates.
        String token = generateRandom(32);
        HttpServletRequest request = getRequest();
        if (request != null) {
            // A session is created if needed. Without a request the token is still returned but is
            // never stored, so it can never validate.
            request.getSession(true).setAttribute(ATL_TOKEN, token);
        }
        return token;
    }

    public static boolean isAtlTokenValid() {
        HttpServletRequest request = getRequest();
        // getSession(false) never creates a session, so a request without one fails validation
        // instead of starting a session.
        HttpSession session = request == null ? null : request.getSession(false);
        if (session == null) {
            return false;
        }
        String token = request.getParameter(ATL_TOKEN);
        // The parameter must be non-blank and exactly equal to the stored attribute; a missing
        // attribute makes equals return false.
        return StringUtils.isNotBlank(token) && token.equals(session.getAttribute(ATL_TOKEN));
    }

    public static void verifyVersion() {
        String version = GeneralUtil.getVersionNumber();
        // Only the major number counts: "7.19.2" gives 7 and passes, while "6.15" throws. A
        // non-numeric major part becomes 0 through toNumber and also throws.
        if (toNumber(StringUtils.substringBefore(version, ".")) < 7) {
            throw new IllegalStateException("Unsupported Confluence version: " + version);
        }
    }

    public static boolean shouldRenderScripts(ConversionContext conversionContext) {
        // Scripts are suppressed when the device type is "email" or the output type is in
        // NO_SCRIPT_OUTPUTS; every other context renders them.
        return !"email".equals(conversionContext.getOutputDeviceType()) && !NO_SCRIPT_OUTPUTS.contains(conversionContext.getOutputType());
    }

    public static Map<String, Object> createDefaultVelocityContext() {
        // A new mutable map on each call, so callers can add their own keys without affecting
        // other renders.
        Map<String, Object> context = new HashMap<>();
        context.put("generalUtil", new GeneralUtil());
        context.put("baseUrl", getBaseUrl());
        context.put("req", getRequest());
        return context;
    }

    public static boolean isFormDebugMode(String formName, List<MacroDefinition> formMacros) {
        return isFormFlagSet(formName, formMacros, "debugMode");
    }

    public static boolean isFormShouldShowOriginalErrors(String formName, List<MacroDefinition> formMacros) {
        return isFormFlagSet(formName, formMacros, "showOriginalErrors");
    }

    /**
     * The first macro whose formName matches decides the result, even if a later macro with the
     * same name sets the flag. A null formName matches a macro that has no formName parameter.
     */
    private static boolean isFormFlagSet(String formName, List<MacroDefinition> formMacros, String flag) {
        if (formMacros != null) {
            for (MacroDefinition macro : formMacros) {
                if (StringUtils.equals(formName, macro.getParameter("formName"))) {
                    // parseBoolean gives false for a missing or non-"true" value, so the flag is
                    // on only when written as "true", in any case.
                    return Boolean.parseBoolean(macro.getParameter(flag));
                }
            }
        }
        return false;
    }

    /**
     * Prepares a filter before matching: comparators written as HTML entities (":&lt;=", ":&gt;")
     * become plain, "[now]" / "[today]" and the context references ("[entry._user]",
     * "[entry._now]", "[entry._page]" = the given page, "[entry._count]", ...) are filled in, and
     * with a context entry every "[entry.field]" takes that entry's stored value.
     */
    public static String prepareFilter(String filter, List<RegEntryDef> defs, Long pageId, UserServiceContext userServiceContext, RegEntry contextEntry) {
        if (StringUtils.isBlank(filter)) {
            return filter;
        }
        // Only entity comparators that directly follow a colon are decoded; any other "&lt;" in
        // the filter is left alone.
        String prepared = StringUtils.replace(StringUtils.replace(filter, ":&lt;", ":<"), ":&gt;", ":>");
        // With no bracket there is nothing to resolve, so the working context is never built.
        if (prepared.indexOf('[') < 0) {
            return prepared;
        }
        Map<String, String> context = ValueFinder.getWorkingContext(userServiceContext);
        if (pageId != null) {
            // The page id is added to the working context so that "[entry._page]" resolves to it.
            context.put("_page", String.valueOf(pageId));
        }
        RegEntry entry = ValueFinder.createCopyWithContext(contextEntry, context, userServiceContext);
        final boolean allRefs = contextEntry != null;
        // Group 1 is the optional "entry." prefix and group 2 the name inside the brackets; nested
        // brackets are not matched.
        Matcher m = Pattern.compile("\\[(entry\\.)?([^\\[\\]]+)\\]").matcher(prepared);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // A bare "[now]" or "[today]" becomes the name "_now" or "_today"; any other bracketed
            // text without the prefix gets a null name and stays as written.
            String name = m.group(1) == null ? ("now".equals(m.group(2)) || "today".equals(m.group(2)) ? "_" + m.group(2) : null) : m.group(2).trim();
            // Without a context entry only references whose root ValueFinder reports as a context
            // variable are resolved; other "[entry.x]" references are copied back unchanged.
            if (name == null || !allRefs && !ValueFinder.isContextVariable(ValueFinder.extractRoot(name))) {
                // quoteReplacement keeps "$" and "\" literal, both in the copied text and in
                // looked-up values below.
                m.appendReplacement(sb, Matcher.quoteReplacement(m.group()));
            } else {
                m.appendReplacement(sb, Matcher.quoteReplacement(ValueFinder.lookupFieldValue(entry, name, RegEntry.findRegEntryDef(name, defs), defs,
                        userServiceContext, ValueFinder.isFieldWithCollectionOperation(name), true)));
            }
        }
        // Copies the text after the last match. Without this step the end of the filter would be
        // lost.
        m.appendTail(sb);
        return sb.toString();
    }

    // ---- escaping / sanitising

    public static String xssSafe(String value) {
        // replaceEach works in a single pass, so the "&" produced for "<" is not escaped again:
        // "<a&b>" becomes "&lt;a&amp;b&gt;".
        return StringUtils.replaceEach(unnullify(value), new String[]{"&", "<", ">", "\"", "'"}, new String[]{"&amp;", "&lt;", "&gt;", "&quot;", "&#39;"});
    }

    /** With noDoubleEscape, entities already in the value are decoded first, so they are not escaped twice. */
    public static String xssSafe(String value, boolean noDoubleEscape) {
        // Example: "&amp;" is decoded to "&" and escaped back to "&amp;", instead of becoming
        // "&amp;amp;".
        return xssSafe(noDoubleEscape ? StringEscapeUtils.unescapeHtml(value) : value);
    }

    public static String xssSafe(Object value) {
        return value == null ? "" : xssSafe(value.toString());
    }

    public static String escapeXml(String value) {
        return escapeXml(value, true);
    }

    /** Without escapeNonAscii only the markup characters are escaped and other text stays as typed. */
    public static String escapeXml(String value, boolean escapeNonAscii) {
        if (escapeNonAscii) {
            // The library escape also turns non-ASCII characters into numeric entities. Null is
            // returned as "".
            return unnullify(StringEscapeUtils.escapeXml(value));
        }
        // The apostrophe becomes "&apos;" here, whereas xssSafe uses "&#39;".
        return StringUtils.replaceEach(unnullify(value), new String[]{"&", "<", ">", "\"", "'"}, new String[]{"&amp;", "&lt;", "&gt;", "&quot;", "&apos;"});
    }

    public static String xssOWASPSafe(String html) {
        return sanitize(html, HTML_POLICY);
    }

    public static String xssOWASPSafe(Object value) {
        return value == null ? "" : xssOWASPSafe(value.toString());
    }

    public static String xssOWASPSafeNoStyling(String html) {
        return sanitize(html, HTML_POLICY_NO_STYLING);
    }

    private static String sanitize(String html, Safelist policy) {
        // Null or empty input gives "" without parsing.
        if (StringUtils.isEmpty(html)) {
            return "";
        }
        // The base URI lets the safelist check the protocol of relative links; because the
        // safelist preserves relative links, they keep their original form in the output.
        Document clean = new Cleaner(policy).clean(Jsoup.parseBodyFragment(html, RELATIVE_LINKS_BASE));
        // Turning pretty printing off keeps the fragment's whitespace and line layout as given.
        clean.outputSettings().prettyPrint(false);
        // quotes in text are encoded too, so the result is also safe inside an attribute value
        clean.body().forEachNode(node -> {
            if (node instanceof TextNode) {
                ((TextNode) node).text(((TextNode) node).getWholeText().replace('"', '\uE000').replace('\'', '\uE001'));
            }
        });
        // The placeholders become numeric entities only after serialisation; attribute values are
        // left as jsoup writes them.
        return clean.body().html().replace("\uE000", "&#34;").replace("\uE001", "&#39;");
    }

    public static String escapeForJavascript(String value) {
        // Null input gives "" rather than null.
        return unnullify(StringEscapeUtils.escapeJavaScript(value));
    }

    public static String escapeJSON(String value) {
        // quote returns the value wrapped in double quotes; the substring removes them. For
        // example, a"b gives a\"b.
        String quoted = JSONObject.quote(unnullify(value));
        return quoted.substring(1, quoted.length() - 1);
    }

    public static String sanitizeUrl(String url) {
        String trimmed = StringUtils.trimToEmpty(url);
        // Whitespace is removed and case is folded only for the scheme check, so "Java Script:" is
        // caught. The returned URL keeps its case.
        String lower = trimmed.toLowerCase(Locale.ROOT).replaceAll("\\s", "");
        if (lower.startsWith("javascript:") || lower.startsWith("vbscript:") || lower.startsWith("data:")) {
            // Any javascript:, vbscript: or data: URL is replaced by "#"; every other URL is
            // trimmed and markup-escaped.
            return "#";
        }
        return escapeXml(trimmed, false);
    }

    public static String sanitizeImageUrl(String url) {
        String lower = StringUtils.trimToEmpty(url).toLowerCase(Locale.ROOT);
        // Only data:image/ URLs are allowed through here; every other data: URL still becomes "#"
        // via sanitizeUrl. url is non-null in the first branch because the prefix test needs text.
        return lower.startsWith("data:image/") ? escapeXml(url.trim(), false) : sanitizeUrl(url);
    }

    public static String unescape(String value) {
        return StringEscapeUtils.unescapeHtml(value);
    }

    public static String removeCRLFs(String value) {
        // Both CR and LF are removed without replacement, so "a\r\nb" becomes "ab". Null passes
        // through as null.
        return StringUtils.replaceEach(value, new String[]{"\r", "\n"}, new String[]{"", ""});
    }

    public static String removeSingleQuoteAndApos(String value) {
        // Removes the literal apostrophe and its three common entity forms in one pass.
        return StringUtils.replaceEach(value, new String[]{"'", "&#39;", "&apos;", "&#x27;"}, new String[]{"", "", "", ""});
    }

    public static String removeHeightSettingCSS(String css) {
        List<String> kept = new ArrayList<>();
        for (String declaration : StringUtils.split(unnullify(css), ";")) {
            // The property name is trimmed and lower-cased, so " Max-Height" is recognised.
            String property = StringUtils.substringBefore(declaration, ":").trim().toLowerCase(Locale.ROOT);
            // Drops "height" and any "*-height" property except line-height. Example:
            // "color:red;max-height:9px;line-height:2" keeps "color:red;line-height:2".
            if (!property.equals("height") && !property.endsWith("-height") || property.equals("line-height")) {
                kept.add(declaration);
            }
        }
        return StringUtils.join(kept, ";");
    }

    public static String extractText(String html) {
        // Returns only the visible text, with tags removed and entities decoded; blank input gives
        // "".
        return StringUtils.isBlank(html) ? "" : Jsoup.parseBodyFragment(html).text();
    }

    // ---- strings

    public static String unnullify(String value) {
        return value == null ? "" : value;
    }

    public static String[] splitWithTrim(String value, String separator) {
        List<String> parts = new ArrayList<>();
        // The whole separator string is matched, not single characters. Blank parts are dropped
        // and the rest trimmed: " a, ,b " gives ["a","b"].
        for (String part : StringUtils.splitByWholeSeparator(unnullify(value), separator)) {
            if (StringUtils.isNotBlank(part)) {
                parts.add(part.trim());
            }
        }
        return parts.toArray(new String[0]);
    }

    public static String[] splitByFirst(String value, String separator) {
        int pos = unnullify(value).indexOf(separator);
        // Only the first occurrence splits: "k=v=w" with "=" gives ["k","v=w"]. Without the
        // separator a one-element array holding the input is returned.
        return pos < 0 ? new String[]{value} : new String[]{value.substring(0, pos), value.substring(pos + separator.length())};
    }

    /** Splits a field list on the commas that are not inside brackets, e.g. "a, b.f(x,y)" gives "a" and "b.f(x,y)". */
    public static String[] extractFields(String list) {
        List<String> fields = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        int depth = 0;
        for (char c : unnullify(list).toCharArray()) {
            // Commas count only at depth zero, that is outside all parentheses.
            if (c == ',' && depth == 0) {
                fields.add(current.toString().trim());
                current.setLength(0);
                continue;
            }
            // A ")" with no open "(" does not make the depth negative, so later commas still
            // split.
            depth += c == '(' ? 1 : c == ')' && depth > 0 ? -1 : 0;
            current.append(c);
        }
        // The last field is always added, so empty input gives one empty string and a trailing
        // comma gives a final empty field.
        fields.add(current.toString().trim());
        return fields.toArray(new String[0]);
    }

    public static String asString(Collection<?> values) {
        return values == null ? "" : StringUtils.join(values, ",");
    }

    public static String asString(Map<String, String[]> values) {
        if (values == null) {
            return "";
        }
        // Same "key=v1,v2" format as the request variant of dumpParameters.
        return values.entrySet().stream().map(e -> e.getKey() + "=" + StringUtils.join(e.getValue(), ",")).collect(Collectors.joining(", "));
    }

    public static String truncate(String value, int length) {
        // A negative length gives "", and a length beyond the text returns the whole text.
        return StringUtils.left(unnullify(value), length);
    }

    public static String removeEmptyValues(String csv) {
        // Example: "a,,b , " gives "a,b".
        return StringUtils.join(splitWithTrim(csv, ","), ",");
    }

    public static boolean containsOnlyLatinLetters(String value) {
        // Digits are allowed as well, and the empty string matches.
        return value != null && value.matches("[A-Za-z0-9]*");
    }

    /** A column given as "Label:expression". */
    public static boolean isExpression(String columnName) {
        return columnName != null && columnName.contains(":");
    }

    public static String decodeParam(String value) {
        if (value == null) {
            return null;
        }
        try {
            // Form decoding, so "+" becomes a space. A malformed escape such as "%zz" throws
            // IllegalArgumentException and the raw value is returned.
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return value;
        }
    }

    public static String urlEncode(Object value) {
        try {
            // Form encoding: spaces become "+", and null gives "".
            return value == null ? "" : URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Percent-encoding for a value put into a service URL (spaces as %20). */
    public static String encodeUrl(String value) {
        // A literal "+" is already encoded as %2B, so only spaces are changed: "a b+c" becomes
        // "a%20b%2Bc".
        return StringUtils.replace(urlEncode(value), "+", "%20");
    }

    public static String concatUrl(String base, String path) {
        String tail = unnullify(path);
        return StringUtils.removeEnd(unnullify(base), "/") + (tail.startsWith("/") || tail.isEmpty() ? tail : "/" + tail);
    }

    public static String generateRandom() {
        return generateRandom(10);
    }

    // letters only, so the value can start an element id or a script name
    public static String generateRandom(int length) {
        // With start and end both 0 and letters only, RandomStringUtils picks from the ASCII
        // letters A–Z and a–z.
        return RandomStringUtils.random(length, 0, 0, true, false, null, RANDOM);
    }

    public static String bytesToString(byte[] bytes) {
        // Bytes are always decoded as UTF-8, independent of the platform charset.
        return bytes == null ? "" : new String(bytes, StandardCharsets.UTF_8);
    }

    // ---- numbers and dates

    public static boolean isNumber(String value) {
        try {
            // BigDecimal accepts forms such as "-1.5" and "1e3". Null or non-numeric text throws,
            // which the catch turns into false.
            new BigDecimal(value.trim());
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static boolean isLongNumber(String value) {
        try {
            // A value outside the long range also returns false.
            Long.parseLong(value.trim());
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static boolean isOnlyNumbers(Collection<String> values) {
        // allMatch is true for an empty collection; a null element fails isNumber.
        return values.stream().allMatch(GeneralUtils::isNumber);
    }

    public static BigDecimal createBigDecimal(String value) {
        // Unlike isNumber this throws on null or invalid input, so check with isNumber first.
        return new BigDecimal(value.trim());
    }

    public static long toLong(String value) {
        // Null, non-numeric or out-of-range text gives 0.
        return isLongNumber(value) ? Long.parseLong(value.trim()) : 0;
    }

    public static int toNumber(String value) {
        try {
            // The value is parsed as an int, so a value beyond the int range also gives 0.
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** Numbers keep their value (e.g. a timestamp), text is parsed; 0 on null or invalid. */
    public static long toNumber(Object value) {
        // A fractional Number is truncated: 2.9 becomes 2.
        return value instanceof Number ? ((Number) value).longValue() : value == null ? 0 : toLong(value.toString());
    }

    /** The timestamp is not at midnight (JVM zone). */
    public static boolean hasTime(long timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        // All three fields are non-negative, so the sum is zero only at exact midnight;
        // milliseconds are ignored, so 00:00:00.500 counts as no time.
        return calendar.get(Calendar.HOUR_OF_DAY) + calendar.get(Calendar.MINUTE) + calendar.get(Calendar.SECOND) != 0;
    }

    public static long getPeriodInWorkDays(Long start, Long end) {
        return getPeriodInWorkDays(start, end, "");
    }

    /** Monday to Friday days from the start day to the end day (both counted), less the holidays (yyyy-MM-dd or timestamps). */
    public static long getPeriodInWorkDays(Long start, Long end, String holidaysCSV) {
        // A missing start or end gives 0; an end before the start also gives 0, because the loop
        // never runs.
        if (start == null || end == null) {
            return 0;
        }
        Set<LocalDate> holidays = new HashSet<>();
        for (String holiday : splitWithTrim(holidaysCSV, ",")) {
            // Numeric entries are taken as epoch milliseconds and reduced to their day. Others
            // must be ISO dates, and an invalid one throws DateTimeParseException.
            holidays.add(isLongNumber(holiday) ? toDay(Long.parseLong(holiday)) : LocalDate.parse(holiday));
        }
        long count = 0;
        // Both ends are counted. From a Friday to the following Monday with no holidays the result
        // is 2.
        for (LocalDate day = toDay(start); !day.isAfter(toDay(end)); day = day.plusDays(1)) {
            if (day.getDayOfWeek() != DayOfWeek.SATURDAY && day.getDayOfWeek() != DayOfWeek.SUNDAY && !holidays.contains(day)) {
                count++;
            }
        }
        return count;
    }

    private static LocalDate toDay(long timestamp) {
        // Days are taken in the JVM default zone, so timestamps near midnight can fall on
        // different days on servers in other zones.
        return Instant.ofEpochMilli(timestamp).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    public static long parseDateToTimestamp(String value, String pattern, Locale locale) {
        try {
            // A new formatter for each call avoids sharing a SimpleDateFormat between threads.
            // Parsing starts at the beginning of the text and may ignore trailing text.
            return new SimpleDateFormat(pattern, locale).parse(value).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date in the format " + pattern + ": " + value, e);
        }
    }

    public static String readableFileSize(long size) {
        if (size <= 0) {
            return "0";
        }
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        // The unit is the integer part of log base 1024 of the size, capped at TB. For example,
        // 1536 gives group 1, and 1536/1024 is shown as "1.5 KB".
        int group = Math.min((int) (Math.log10(size) / Math.log10(1024)), units.length - 1);
        // The pattern adds grouping separators and at most one decimal digit, in the JVM default
        // locale.
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, group)) + " " + units[group];
    }

    // ---- JSON, base64, files, misc

    public static boolean isJSON(String value) {
        // Only an object or array at the top level counts, not a bare string or number.
        return isJSONObject(value) || isJSONArray(value);
    }

    public static boolean isJSONObject(String value) {
        try {
            new JSONObject(value);
            return true;
        } catch (RuntimeException e) {
            // Any parse failure, including null input, returns false.
            return false;
        }
    }

    public static boolean isJSONArray(String value) {
        try {
            new JSONArray(value);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static String toJSON(String value) {
        if (isJSONObject(value)) {
            return new JSONObject(value).toString();
        }
        // Valid JSON comes back re-serialised in compact form; any other text is returned
        // unchanged.
        return isJSONArray(value) ? new JSONArray(value).toString() : value;
    }

    public static String encodeBase64String(String value) {
        // Text is encoded as UTF-8 bytes first; null encodes like "".
        return encodeBase64String(unnullify(value).getBytes(StandardCharsets.UTF_8));
    }

    public static String encodeBase64String(byte[] bytes) {
        return Base64.encodeBase64String(bytes);
    }

    public static byte[] decodeBase64String(String value) {
        // Null decodes like "", which gives an empty byte array.
        return Base64.decodeBase64(unnullify(value));
    }

    public static String encryptAndEncode(String value) {
        // The encrypted result is form-encoded so it can be placed in a URL parameter.
        return urlEncode(CryptoTools.encrypt(value));
    }

    public static File createTempFileFromBase64Contents(String fileName, String base64) throws IOException {
        // Characters other than letters, digits, dot, underscore and hyphen are replaced in the
        // suffix: "my file.pdf" becomes "_my_file.pdf".
        File file = File.createTempFile("confiforms", "_" + fileName.replaceAll("[^A-Za-z0-9._-]", "_"));
        // The file is removed when the JVM exits; until then it stays in the temp directory unless
        // the caller deletes it.
        file.deleteOnExit();
        FileUtils.writeByteArrayToFile(file, decodeBase64String(base64));
        return file;
    }

    public static boolean isEmptyBody(HttpEntity body) {
        // An unknown length (-1) is not treated as empty; only an absent entity or a declared
        // length of zero counts.
        return body == null || body.getContentLength() == 0;
    }

    public static String getExceptionStackTrace(Throwable e) {
        return ExceptionUtils.getStackTrace(e);
    }

    public static boolean isValidEmail(String value) {
        // Surrounding whitespace is trimmed before matching.
        return value != null && EMAIL.matcher(value.trim()).matches();
    }

    public static boolean verifyEmail(String value) {
        return isValidEmail(value);
    }

    public static boolean isValidURL(String value) {
        try {
            // Checks syntax only and opens no connection; the protocol must be one the JVM has a
            // handler for.
            new URL(value);
            return true;
        } catch (MalformedURLException e) {
            return false;
        }
    }
}
