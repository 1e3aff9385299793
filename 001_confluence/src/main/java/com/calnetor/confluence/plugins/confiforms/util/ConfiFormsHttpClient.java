/*
 * Sends outbound HTTP requests for the forms code and returns the response body as a string.
 * makeRequest and uploadAttachment wrap their payload in a SetBody callback and pass it to
 * sendData. sendData builds a fresh pooled Apache HttpClient for each call, with basic or NTLM
 * credentials, an optional proxy from JVM system properties, and retry and redirect settings. It
 * then picks the request type from the method name, adds headers parsed by parseHeaders, and
 * executes the request. Success codes yield the decoded body, one redirect is followed by hand,
 * and any other status becomes an IOWithDebugException carrying the server's response text.
 */
package com.calnetor.confluence.plugins.confiforms.util;

import com.calnetor.confluence.plugins.confiforms.service.FileAttachment;
import com.calnetor.confluence.plugins.confiforms.service.ValueFinder;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.AuthSchemes;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.auth.NTLMSchemeFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.ProxyAuthenticationStrategy;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

public class ConfiFormsHttpClient {

    /**
     * Method names are compared case-insensitively with the trimmed method argument in sendData; a
     * null or blank method falls back to GET.
     */
    public static final String GET = "GET";
    public static final String POST = "POST";
    public static final String PUT = "PUT";
    public static final String DELETE = "DELETE";
    public static final String PATCH = "PATCH";

    /**
     * Default timeout in milliseconds, used by the short makeRequest overloads and whenever
     * sendData gets a timeout of zero or below, or above 300000.
     */
    public static final int TIMEOUT = 30000;

    public static String uploadAttachment(String url, FileAttachment fileAttachment, String username, String password,
            String host, String domain, String method, String headers, String paramName, int timeout) throws IOException {

        if (StringUtils.isNotBlank(paramName)) {
            // The parameters must be read from the full URL before the next step cuts the query
            // off.
            Map<String, String> parametersMap = MacroUtils.splitQuery(new URL(url));
            if (url.contains("?")) {
                url = url.substring(0, url.indexOf("?"));
            }
            //Extract parameters if they exist.
            MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

            for (Entry<String, String> paramValue : parametersMap.entrySet()) {
                entity.addPart(paramValue.getKey(), new StringBody(paramValue.getValue()));
            }

            // The file name passes through ValueFinder.replaceAccents before it goes into the
            // part; the part is declared with the attachment's media type and UTF-8.
            entity.addPart(paramName,
                    new FileBody(fileAttachment.getFile(),
                            ValueFinder.replaceAccents(fileAttachment.getAttachment().getFileName()),
                            fileAttachment.getAttachment().getMediaType(),
                            "UTF-8"));

            // The lambda returns this same entity on every call, so when sendData calls the
            // callback again for an error message it gets this multipart entity, for which getBody
            // returns "".
            return sendData(url, username, password, host, domain, method, headers, () -> entity, timeout);
        } else {
            // A Content-Type given in the headers wins; otherwise the file is sent as
            // application/octet-stream.
            String contentType = getContentTypeFromHeaders(headers);
            if (StringUtils.isBlank(contentType)) {
                contentType = "application/octet-stream";
            }

            // Copied to a final local so the lambda can capture it, since contentType is
            // reassigned above.
            final String finalContentType = contentType;
            return sendData(url, username, password, host, domain, method, headers,
                    () -> new FileEntity(fileAttachment.getFile(), finalContentType), timeout);

        }
    }

    /**
     * Shorthand without credentials, using the 30 second default timeout.
     */
    public static String makeRequest(String url, String body, String method, String headers) throws IOException {
        return makeRequest(url, body, null, null, null, null, method, headers, TIMEOUT);
    }

    public static String makeRequest(String url, String body, String method, String headers, int timeout) throws IOException {
        return makeRequest(url, body, null, null, null, null, method, headers, timeout);
    }

    /**
     * Sends a string body. A non-blank username switches on authentication in sendData, and a
     * non-blank host or domain alongside it selects NTLM instead of basic.
     */
    public static String makeRequest(String url, String body, String username, String password, String host, String domain,
            String method, String headers, int timeout) throws IOException {

        // A path starting with "/" never goes through the HTTP client. It is handed to
        // LocalResourceForward with the method, the body and a content type chosen as for remote
        // calls; username, password, timeout and the remaining headers are not passed on.
        if (url.startsWith("/")) {
            String contentType = getContentTypeFromHeaders(headers);
            contentType = getContentType(body, contentType);
            return LocalResourceForward.makeRequest(url, method, body, contentType);
        }
        if (    // Search endpoints are requested without paging unless a limit is given
                (url.startsWith("https://app.assetforms.com/rest/api/v1/asset/search")
                        || url.startsWith("https://app.confiforms.net/rest/api/v1/search"))
                        && !url.contains("&limit")
        ) {
            // The flag is joined with "?" only when the URL has neither "?" nor "&". So
            // ".../search" becomes ".../search?noPaging=true", and ".../search?q=x" becomes
            // ".../search?q=x&noPaging=true".
            if (!url.contains("&") && !url.contains("?")) {
               url += "?noPaging=true";
            } else {
               url += "&noPaging=true";
            }
        }

        // The callback builds a new StringEntity on each call. sendData calls it once for POST,
        // PUT and PATCH and again when composing an error message, so the body is logged each
        // time.
        return sendData(url, username, password, host, domain, method, headers, new SetBody() {
            @Override
            public HttpEntity getBody() throws UnsupportedEncodingException {
                // Decide content type
                ConfiLogger.log("Request body = '" + body + "'");

                // The body passes through GeneralUtils.unnullify and is encoded as UTF-8, with the
                // type chosen by discoverContentType.
                return new StringEntity(GeneralUtils.unnullify(body), discoverContentType(body), "UTF-8");
            }

            private String discoverContentType(final String contents) {
                String contentType = getContentTypeFromHeaders(headers);
                return getContentType(contents, contentType);
            }
        }, timeout);
    }

    /**
     * An explicit content type wins. Otherwise a body starting with "<" is XML, and anything else
     * is JSON, including null, "[" or "{" bodies and plain text. For example, ("<a/>", null) gives
     * application/xml and ("hello", "") gives application/json.
     */
    private static String getContentType(String contents, String contentType) {
        if (StringUtils.isNotBlank(contentType)) {
            return contentType;
        } else if (contents != null && contents.startsWith("<")) {
            return "application/xml";
        } else if (contents != null && (contents.startsWith("[") || contents.startsWith("{"))) {
            return "application/json";
        }
        // back up content type in case the actual content type could not be set
        return "application/json";
    }

    /**
     * Returns the value of the first header named Content-Type in any letter case, or null when
     * there is none or headers is null, since parseHeaders then returns an empty map.
     */
    public static String getContentTypeFromHeaders(String headers) {
        // Get headers
        Map<String, String> headersMap = parseHeaders(headers);
        for (Entry<String, String> entry: headersMap.entrySet()) {
            if ("Content-Type".equalsIgnoreCase(entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * True when the body starts with "<" or the content type contains "xml" in any case; either
     * argument may be null.
     */
    public static boolean isXml(String contents, String contentType) {
        return contents != null && contents.startsWith("<")
                || contentType != null && contentType.toLowerCase().contains("xml");
    }

    /**
     * Builds a client for this call only and closes it on return through try-with-resources.
     * Returns the response body for status 200 to 205 and follows a single redirect by hand.
     * Throws IOWithDebugException for any other status, or when building the preemptive basic
     * header fails.
     */
    public static String sendData(String url, String username, String password,
            String host, String domain, String method, String headers, SetBody callback, int timeout) throws IOException {

        // Timeouts outside 1 to 300000 ms fall back to 30000, so 0 and 400000 both become 30000.
        if (timeout <= 0 || timeout > 300000) {
            timeout = TIMEOUT;
        }
        HttpClientBuilder httpClientBuilder = null;
        // Kept so setProxyIfNeeded can add proxy credentials to the same provider instead of
        // replacing the target credentials.
        CredentialsProvider targetCredsProvider = null;
        // Authentication is configured only for a non-blank username. With neither host nor domain
        // it is basic; if either is present, NTLM credentials are built with them.
        if (StringUtils.isNotBlank(username)) {
            if (!StringUtils.isNotBlank(host) && !StringUtils.isNotBlank(domain)) {
                ConfiLogger.log("About to use the basic auth with the username = '" + username + "' and the password = '" + obfuscate(password) + "'");
                CredentialsProvider credsProvider = new BasicCredentialsProvider();
                targetCredsProvider = credsProvider;
                // Credentials are scoped to the target host and port; URL.getPort returns -1 when
                // the URL names no port, which AuthScope treats as any port.
                credsProvider.setCredentials(
                        new AuthScope(new URL(url).getHost(), new URL(url).getPort()),
                        new UsernamePasswordCredentials(username, password));
                // Only the BASIC scheme factory is registered for this client.
                Registry<AuthSchemeProvider> authSchemeRegistry = RegistryBuilder.<AuthSchemeProvider> create()
                        .register(AuthSchemes.BASIC, new BasicSchemeFactory())
                        .build();
                RequestConfig config = RequestConfig.custom()
                        .setConnectTimeout(timeout)
                        .setConnectionRequestTimeout(timeout)
                        .setCookieSpec(CookieSpecs.DEFAULT)
                        .setTargetPreferredAuthSchemes(List.of(AuthSchemes.BASIC))
                        .build();

                httpClientBuilder = HttpClientBuilder.create()
                        .setDefaultCredentialsProvider(credsProvider)
                        .setDefaultAuthSchemeRegistry(authSchemeRegistry)
                        .setConnectionManager(new PoolingHttpClientConnectionManager())
                        .setDefaultCookieStore(new BasicCookieStore())
                        .setDefaultRequestConfig(config);
            } else {
                ConfiLogger.log("About to use the NTLM auth with the username = '" + username + "' and the password = '" + obfuscate(password) + "'");
                CredentialsProvider credsProvider = new BasicCredentialsProvider();
                targetCredsProvider = credsProvider;
                // Same scoping as the basic branch, with the workstation host and the domain
                // passed into NTCredentials.
                credsProvider.setCredentials(
                        new AuthScope(new URL(url).getHost(), new URL(url).getPort()),
                        new NTCredentials(username, password, host, domain));
                // Only the NTLM scheme factory is registered for this client.
                Registry<AuthSchemeProvider> authSchemeRegistry = RegistryBuilder.<AuthSchemeProvider> create()
                        .register(AuthSchemes.NTLM, new NTLMSchemeFactory())
                        .build();
                RequestConfig config = RequestConfig.custom()
                        .setConnectTimeout(timeout)
                        .setConnectionRequestTimeout(timeout)
                        .setCookieSpec(CookieSpecs.DEFAULT)
                        .setTargetPreferredAuthSchemes(Arrays.asList(AuthSchemes.NTLM, AuthSchemes.KERBEROS, AuthSchemes.SPNEGO))
                        .build();

                httpClientBuilder = HttpClientBuilder.create()
                        .setDefaultCredentialsProvider(credsProvider)
                        .setDefaultAuthSchemeRegistry(authSchemeRegistry)
                        .setConnectionManager(new PoolingHttpClientConnectionManager())
                        .setDefaultCookieStore(new BasicCookieStore())
                        .setDefaultRequestConfig(config);
            }
        }
        // Requests without a username get the same pooling, cookie store and timeouts, but no
        // credentials.
        if (httpClientBuilder == null) {
            RequestConfig config = RequestConfig.custom()
                    .setConnectTimeout(timeout)
                    .setConnectionRequestTimeout(timeout)
                    .setCookieSpec(CookieSpecs.DEFAULT)
                    .build();
            httpClientBuilder = HttpClientBuilder.create()
                    .setConnectionManager(new PoolingHttpClientConnectionManager())
                    .setDefaultCookieStore(new BasicCookieStore())
                    .setDefaultRequestConfig(config);
        }
        // Retries up to three times on I/O failure, but the false argument stops retries once a
        // request has been fully sent.
        httpClientBuilder.setRetryHandler(new DefaultHttpRequestRetryHandler(3, false));
        // Responses this strategy follows inside the client never reach the manual redirect branch
        // below.
        httpClientBuilder.setRedirectStrategy(new DefaultRedirectStrategy());
        // The proxy is applied last; its credentials, when set, are added to the target
        // credentials configured above.
        setProxyIfNeeded(httpClientBuilder, url, targetCredsProvider);
        // The client and its connection pool are closed when this block exits, whether by return
        // or by exception.
        try (CloseableHttpClient client = httpClientBuilder.build()) {

            // Held as Object and cast at each use. It stays null for an unknown method, which the
            // finally block relies on.
            Object httpRequest = null;
            // Surrounding whitespace is trimmed, and a null or blank method means GET.
            if (StringUtils.isNotBlank(method)) {
                method = method.trim();
            }
            if (StringUtils.isBlank(method)) {
                method = GET;
            }

            // GET and DELETE never call the callback, so this default stays. Unless the headers
            // give a Content-Type, the check further down sends them with Content-Type
            // application/json.
            String contentType = "application/json";
            // -1 stands for unknown in the log line below; it is replaced only when a non-empty
            // body is attached.
            long contentLength = -1;
            try {
                // The checks are separate ifs on one method string, so at most one of them
                // matches.
                if (GET.equalsIgnoreCase(method)) {
                    httpRequest = new HttpGet(url);
                }
                if (DELETE.equalsIgnoreCase(method)) {
                    httpRequest = new HttpDelete(url);
                }
                if (POST.equalsIgnoreCase(method)) {
                    httpRequest = new HttpPost(url);
                    // The entity's own content type becomes the Content-Type fallback even when
                    // the body turns out empty and is not attached.
                    final HttpEntity body = callback.getBody();

                    // getHeaderValue(Header) yields "" for an entity without a content type, and
                    // the blank check below then adds no Content-Type header.
                    contentType = getHeaderValue(body.getContentType());

                    // GeneralUtils.isEmptyBody decides whether the entity is attached; when it
                    // reports empty, the request goes out without a body.
                    if (!GeneralUtils.isEmptyBody(body)) {
                        contentLength = body.getContentLength();
                        ((HttpPost)httpRequest).setEntity(body);
                    }
                }
                // PUT here and PATCH below repeat the POST steps with their own request types.
                if (PUT.equalsIgnoreCase(method)) {
                    httpRequest = new HttpPut(url);
                    final HttpEntity body = callback.getBody();

                    contentType = getHeaderValue(body.getContentType());

                    if (!GeneralUtils.isEmptyBody(body)) {
                        contentLength = body.getContentLength();
                        ((HttpPut)httpRequest).setEntity(body);
                    }
                }
                if (PATCH.equalsIgnoreCase(method)) {
                    httpRequest = new HttpPatch(url);
                    final HttpEntity body = callback.getBody();

                    contentType = getHeaderValue(body.getContentType());

                    if (!GeneralUtils.isEmptyBody(body)) {
                        contentLength = body.getContentLength();
                        ((HttpPatch)httpRequest).setEntity(body);
                    }
                }

                ConfiLogger.log("Using content type = '" + contentType + "', content length = " + contentLength + " bytes");

                // Only AuthenticationException is caught, so this exception leaves the method, and
                // the finally block has no request to release.
                if (httpRequest == null) {
                    throw new IllegalArgumentException("Unsupported HTTP method : " + method);
                }

                // The User-Agent is set before the caller's headers, and addHeader appends, so a
                // User-Agent in headers is sent as a second header rather than replacing this one.
                ConfiLogger.log("Request method = " + method);
                ((HttpRequestBase)httpRequest).addHeader("User-Agent", "ConfiForms app for Confluence");

                // Set headers if there're any
                if (StringUtils.isNotBlank(headers)) {
                    // Each parsed header is appended in order, with its value logged as asterisks.
                    Map<String, String> headersMap = parseHeaders(headers);
                    for (Entry<String, String> entry: headersMap.entrySet()) {
                        ConfiLogger.log("Setting the header '" + entry.getKey() + "' with the value '" + obfuscate(entry.getValue()) + "'");
                        ((HttpRequestBase)httpRequest).addHeader(entry.getKey(), entry.getValue());
                    }
                }

                // The request-side getHeaderValue returns null when the header is missing, which
                // this test needs. A Content-Type from the caller's headers therefore suppresses
                // the one taken from the entity or the default.
                if (getHeaderValue(((HttpRequestBase)httpRequest), "Content-Type") == null && StringUtils.isNotBlank(contentType)) {
                    ((HttpRequestBase)httpRequest).addHeader("Content-Type", contentType);
                }
                // BasicScheme.authenticate builds the Authorization header, so the credentials go
                // out with the first request rather than after a 401 challenge. It can throw
                // AuthenticationException, which the catch below handles.
                if (StringUtils.isNotBlank(username) && StringUtils.isBlank(host) && StringUtils.isBlank(domain))
                    //Only do a preemptive add if the username given, and we are NOT using NTLM
                    ((HttpRequestBase)httpRequest)
                            .addHeader(new BasicScheme().authenticate(new UsernamePasswordCredentials(username, password), ((HttpRequestBase)httpRequest)));
                ConfiLogger.log("Requesting " + url + " with method = '" + method + "'...");

                CloseableHttpResponse response = client.execute((HttpUriRequest)httpRequest);
                int responseCode = response.getStatusLine().getStatusCode();

                ConfiLogger.log("Response code = " + responseCode);

                // Following redirects
                if (    responseCode == HttpStatus.SC_MOVED_PERMANENTLY
                        || responseCode == HttpStatus.SC_MOVED_TEMPORARILY
                        || responseCode == HttpStatus.SC_SEE_OTHER
                        || responseCode == HttpStatus.SC_NOT_MODIFIED
                        || responseCode == HttpStatus.SC_TEMPORARY_REDIRECT
                        || responseCode == 308
                ) {
                    // 304 is grouped with the redirect codes, so it also takes this branch. Only
                    // one hop is followed: the second response's body is returned whatever its
                    // status, and a redirect without Location returns "" with a warning.
                    final String location = getHeaderValue(response, "Location");
                    if (StringUtils.isNotBlank(location)) {
                        ConfiLogger.log("Trying to handle redirect to " + location + " from " + url);
                        final URI redirectUri = ((HttpRequestBase)httpRequest).getURI().resolve(location);
                        // A relative Location is resolved against the request URI, so it stays same
                        // origin and keeps the credentials.
                        if (!isSameOrigin(((HttpRequestBase)httpRequest).getURI(), redirectUri)) {
                            // Credentials given for the original server are not passed on to another server
                            ((HttpRequestBase)httpRequest).removeHeaders("Authorization");
                            ((HttpRequestBase)httpRequest).removeHeaders("Cookie");
                        }
                        ((HttpRequestBase)httpRequest).setURI(redirectUri);
                        ConfiLogger.log("Requesting " + location + "...");
                        // The same request object is sent again, so its method, entity and
                        // remaining headers go out once more.
                        response = client.execute((HttpUriRequest)httpRequest);
                        responseCode = response.getStatusLine().getStatusCode();
                        ConfiLogger.log("Response code after redirect = " + responseCode);
                        if (response.getEntity() != null) {
                            // FileWrapper receives the response stream with its Content-Type and
                            // Content-Encoding values ("" when absent) and turns it into text.
                            FileWrapper fileWrapper = new FileWrapper(response.getEntity().getContent(),
                                    getHeaderValue(response, "Content-Type"), getHeaderValue(response, "Content-Encoding"));
                            String contentAsString = fileWrapper.getContentAsString();
                            ConfiLogger.log("Requested '" + url + "', got response: '" + contentAsString + "'");
                            return contentAsString;
                        } else {
                            ConfiLogger.log("Requested '" + url + "', got no response");
                            return "";
                        }
                    } else {
                        ConfiLogger.logWarn("Requested '" + url + "', got " + responseCode + " as response code, but there is no location header to follow");
                        return "";
                    }
                } else if (responseCode == HttpStatus.SC_NO_CONTENT ||
                        responseCode == HttpStatus.SC_RESET_CONTENT ||
                        responseCode == HttpStatus.SC_NON_AUTHORITATIVE_INFORMATION ||
                        responseCode == HttpStatus.SC_OK ||
                        responseCode == HttpStatus.SC_ACCEPTED ||
                        responseCode == HttpStatus.SC_CREATED
                ) {
                    // A success response without an entity, as is usual for 204, returns "".
                    if (response.getEntity() != null) {
                        FileWrapper fileWrapper = new FileWrapper(response.getEntity().getContent(),
                                getHeaderValue(response, "Content-Type"), getHeaderValue(response, "Content-Encoding"));
                        String contentAsString = fileWrapper.getContentAsString();
                        ConfiLogger.log("Requested '" + url + "', got response: '" + contentAsString + "'");
                        return contentAsString;
                    } else {
                        ConfiLogger.log("Requested '" + url + "', got no response");
                        return "";
                    }

                } else {
                    // The server's body, read as UTF-8, becomes the first argument of the
                    // exception. The message also carries the status, reason phrase, method and
                    // the request body rebuilt from the callback.
                    String responseContents = extractResponse(response);
                    ConfiLogger.log("Requested to " + url + " has resulted in an error. Response code = " + responseCode + " " + response.getStatusLine().getReasonPhrase() + " (method ='" + method + "'). Response contents: '" + response + "', Request body = '" + (callback != null ? getBody(callback) : "") + "'");
                    throw new IOWithDebugException(
                            responseContents,
                            "Requested to " + url + " has resulted in an error. Response code = " + responseCode + " " + response.getStatusLine().getReasonPhrase() + " (method ='" + method + "'). Response contents: '" + response + "', Request body = '" + (callback != null ? getBody(callback) : "") + "'");
                }
            } catch (AuthenticationException e) {
                // Raised while building the preemptive basic header; it is rethrown with the text
                // "Authentication error" and the URL.
                throw new IOWithDebugException(
                        "Authentication error",
                        "Requested to " + url + " has resulted in an error. " + e.getMessage());
            } finally {
                // Returns the connection to the pool on every path once a request object exists,
                // before the client itself is closed.
                if (httpRequest != null) {
                    ((HttpRequestBase)httpRequest).releaseConnection();
                }
            }
        }
    }

    private static boolean isSameOrigin(URI from, URI to) {
        if (to.getHost() == null) {
            return true;
        }
        return from != null
                && to.getHost().equalsIgnoreCase(from.getHost())
                && StringUtils.equalsIgnoreCase(from.getScheme(), to.getScheme())
                && from.getPort() == to.getPort();
    }

    /**
     * Returns null when the header is absent, unlike the response and Header overloads below,
     * which return "".
     */
    private static String getHeaderValue(HttpRequestBase request, String headerName) {
        if (request != null) {
            final Header header = request.getFirstHeader(headerName);
            return header != null ? header.getValue() : null;
        }
        return null;
    }

    /**
     * Rebuilds the request body only for error messages. Multipart entities give "", so file
     * contents are not read into the text. Others are read whole, using the entity's
     * content-encoding value as the charset name, or UTF-8 when there is none.
     */
    private static String getBody(SetBody callback) throws IOException {
        if (callback == null) {
            return "";
        }
        final HttpEntity body = callback.getBody();
        if (body == null) {
            return "";
        }

        if (body instanceof MultipartEntity) {
            // This should typically be the case when a file is sent to the server
            return "";
        }

        final Header contentEncoding = body.getContentEncoding();

        return IOUtils.toString(body.getContent(), contentEncoding == null ? "UTF-8" : contentEncoding.getValue());
    }

    /**
     * Reads the whole error body as UTF-8 and closes the stream quietly; a missing entity or a
     * null stream gives "".
     */
    private static String extractResponse(CloseableHttpResponse serverResponse) throws IOException {
        if (serverResponse.getEntity() == null) {
            return "";
        }
        InputStream response = null;
        try {
            response = serverResponse.getEntity().getContent();
            return response == null ? "" : IOUtils.toString(response, StandardCharsets.UTF_8);
        } finally {
            if (response != null) {
                IOUtils.closeQuietly(response);
            }
        }
    }

    /**
     * Defers building the entity until sendData knows the method needs a body. It may be called
     * more than once, and each call may build a new entity.
     */
    private interface SetBody {

        HttpEntity getBody() throws UnsupportedEncodingException, FileNotFoundException;

    }

    /**
     * Masks a value for logging with one asterisk per character, so "secret" gives "******"; null
     * or blank gives "".
     */
    private static String obfuscate(String password) {
        StringBuilder sb = new StringBuilder();
        if (StringUtils.isNotBlank(password)) {
            sb.append("*".repeat(password.length()));
        }
        return sb.toString();
    }

    /**
     * Splits the header text on newlines when it has any, otherwise on ";", then splits each piece
     * on its first ":" via GeneralUtils.splitByFirst and trims both sides. Insertion order is
     * kept, and a repeated name keeps the last value. Pieces without a name and value are dropped,
     * except a "boundary=" piece, which is joined back onto an existing Content-Type.
     */
    public static Map<String, String> parseHeaders(String headers) {
        Map<String, String> headersMap = new LinkedHashMap<>();
        if (headers != null) {
            // Splitting on ";" also cuts inside values. "Content-Type: multipart/form-data;
            // boundary=x" becomes two pieces, and the second is reattached below to give
            // "multipart/form-data; boundary=x".
            String[] pairs = headers.contains("\n") ? headers.split("\n") : headers.split(";");
            for (String p : pairs) {
                if (StringUtils.isNotBlank(p)) {
                    String[] keyAndValue = GeneralUtils.splitByFirst(p, ":");
                    if (keyAndValue.length == 2) {
                        headersMap.put(keyAndValue[0].trim(), keyAndValue[1].trim());
                    } else if (keyAndValue.length == 0 && p.trim().startsWith("boundary=")) {
                        // The lookup is case-sensitive, so the boundary is kept only when the
                        // earlier header was written exactly as "Content-Type"; otherwise it is
                        // dropped.
                        final String contentType = headersMap.get("Content-Type");
                        if (StringUtils.isNotBlank(contentType)) {
                            // The header Content-Type: multipart/form-data; ... may be split into multiple lines or defined in the next header where ; is used
                            headersMap.put("Content-Type", contentType + ";" + p);
                        }
                    } // else ignore
                }
            }
        }
        return headersMap;
    }

    /**
     * Picks the proxy from JVM system properties that match the URL scheme: http.proxyHost and
     * http.proxyPort for http, https.proxyHost and https.proxyPort for https. The port must be
     * numeric, and the host must not match http.nonProxyHosts, which both schemes consult. Any
     * other scheme gets no proxy.
     */
    private static void setProxyIfNeeded(HttpClientBuilder httpClientBuilder, String url, CredentialsProvider targetCredsProvider) throws MalformedURLException {
        if ("http".equals(getProtocol(url))
                && StringUtils.isNotBlank(System.getProperty("http.proxyHost"))
                && StringUtils.isNotBlank(System.getProperty("http.proxyPort"))) {
            if (NumberUtils.isNumber(System.getProperty("http.proxyPort"))) {
                if (!shallBeIgnoredByProxy(url, System.getProperty("http.nonProxyHosts"))) {
                    setProxyForProtocol(httpClientBuilder, "http", System.getProperty("http.proxyHost"),
                            NumberUtils.toInt(System.getProperty("http.proxyPort")), targetCredsProvider);
                }
            }
        } else if ("https".equals(getProtocol(url))
                && StringUtils.isNotBlank(System.getProperty("https.proxyHost"))
                && StringUtils.isNotBlank(System.getProperty("https.proxyPort"))) {
            if (NumberUtils.isNumber(System.getProperty("https.proxyPort"))) {
                if (!shallBeIgnoredByProxy(url, System.getProperty("http.nonProxyHosts"))) {
                    setProxyForProtocol(httpClientBuilder, "https", System.getProperty("https.proxyHost"),
                            NumberUtils.toInt(System.getProperty("https.proxyPort")), targetCredsProvider);
                }
            }
        }
    }

    /**
     * Throws MalformedURLException for text that java.net.URL cannot parse, so sendData fails
     * before the request is built.
     */
    private static String getProtocol(String url) throws MalformedURLException {
        return new URL(url).getProtocol();
    }

    /**
     * Each "*" becomes ".*", the text is split on "|", and each alternative must match the whole
     * host. For example, "*.internal|localhost" gives ".*.internal" and "localhost", so host
     * "db.internal" bypasses the proxy. Other regex characters such as "." are used as written,
     * and a blank pattern bypasses nothing.
     */
    static boolean shallBeIgnoredByProxy(String url, String pattern) throws MalformedURLException {
        if (StringUtils.isBlank(pattern)) return false;
        URL u = new URL(url);
        pattern = StringUtils.replace(pattern, "*", ".*");
        String[] urls = StringUtils.split(pattern, '|');
        for (String s : urls) {
            if (Pattern.compile(s).matcher(u.getHost()).matches()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The proxy itself is always addressed over plain http, whatever type is. Credentials from
     * <type>.proxyUser and <type>.proxyPassword are scoped to the proxy host and port. They are
     * added to the target provider when one exists, so both sets stay available; otherwise a new
     * provider holds only the proxy's.
     */
    private static void setProxyForProtocol(HttpClientBuilder httpClientBuilder, String type, String proxyHost, int proxyPort, CredentialsProvider targetCredsProvider) {
        ConfiLogger.log("About to set proxy: " + type + ", host = " + proxyHost + ", port = " + proxyPort);
        HttpHost proxy = new HttpHost(proxyHost, proxyPort, "http");
        if (StringUtils.isNotBlank(System.getProperty(type + ".proxyUser"))) {
            // The proxy's credentials go beside the target server's, when there are any.
            CredentialsProvider credsProvider = targetCredsProvider != null ? targetCredsProvider : new BasicCredentialsProvider();
            final String username = System.getProperty(type + ".proxyUser");
            final String password = GeneralUtils.unnullify(System.getProperty(type + ".proxyPassword"));
            credsProvider.setCredentials(
                    new AuthScope(proxy.getHostName(), proxy.getPort()),
                    new UsernamePasswordCredentials(username, password));
            httpClientBuilder.setDefaultCredentialsProvider(credsProvider);
        }
        // setProxy and the route planner point at the same host. The proxy authentication strategy
        // lets the client answer 407 challenges with the credentials set above.
        final DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxy);
        httpClientBuilder.setProxy(proxy);
        httpClientBuilder.setProxyAuthenticationStrategy(new ProxyAuthenticationStrategy());
        httpClientBuilder.setRoutePlanner(routePlanner);
    }

    private static String getHeaderValue(CloseableHttpResponse response, String headerName) {
        final Header header = response != null ? response.getFirstHeader(headerName) : null;
        return header != null ? header.getValue() : "";
    }

    private static String getHeaderValue(Header header) {
        return header != null ? header.getValue() : "";
    }

}
