// Stand-in for the Confluence host API: an outgoing HTTP request, sent with Apache HttpClient 4.
package com.atlassian.sal.api.net;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Request {
    public enum MethodType { GET, POST, PUT, DELETE, HEAD, OPTIONS, TRACE }

    private final MethodType methodType;
    private final String url;
    private final Map<String, List<String>> headers = new LinkedHashMap<>();
    private String body;
    private List<RequestFilePart> files;
    private int connectionTimeout = -1;
    private int soTimeout = -1;

    public Request(MethodType methodType, String url) {
        this.methodType = methodType;
        this.url = url;
    }

    /**
     * This and the other setters return nothing here, whereas SAL's request setters return the
     * request so that calls can be chained.
     */
    public void addHeader(String name, String value) {
        headers.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
    }

    public void setHeader(String name, String value) {
        headers.put(name, new ArrayList<>(List.of(value)));
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public void setRequestBody(String body) {
        this.body = body;
    }

    public void setEntity(Object entity) {
        this.body = entity == null ? null : entity.toString();
    }

    public void setFiles(List<RequestFilePart> files) {
        this.files = files;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public void setSoTimeout(int soTimeout) {
        this.soTimeout = soTimeout;
    }

    // Sends the request to the URL given and reads the whole answer.
    public Response executeAndReturn() throws ResponseException {
        // SAL's executeAndReturn hands the response to a ReturningResponseHandler it is given;
        // this one takes no handler and returns a Response whose body has already been read as
        // UTF-8 text.
        RequestBuilder rb = RequestBuilder.create(methodType.name()).setUri(url)
                .setConfig(RequestConfig.custom().setConnectTimeout(connectionTimeout).setSocketTimeout(soTimeout).build());
        headers.forEach((name, values) -> values.forEach(v -> rb.addHeader(name, v)));
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            if (files != null && !files.isEmpty()) {
                String boundary = UUID.randomUUID().toString();
                rb.removeHeaders("Content-Type");
                rb.setEntity(new ByteArrayEntity(multipart(boundary), ContentType.create("multipart/form-data")
                        .withParameters(new BasicNameValuePair("boundary", boundary))));
            } else if (body != null) {
                rb.setEntity(new StringEntity(body, StandardCharsets.UTF_8));
            }
            HttpResponse resp = client.execute(rb.build());
            Map<String, String> respHeaders = new LinkedHashMap<>();
            for (Header h : resp.getAllHeaders()) {
                respHeaders.put(h.getName(), h.getValue());
            }
            String text = resp.getEntity() == null ? null : EntityUtils.toString(resp.getEntity(), StandardCharsets.UTF_8);
            return new Response(resp.getStatusLine().getStatusCode(), resp.getStatusLine().getReasonPhrase(), respHeaders, text);
        } catch (IOException e) {
            throw new ResponseException("Request to " + url + " failed: " + e.getMessage(), e);
        }
    }

    private byte[] multipart(String boundary) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (RequestFilePart part : files) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + part.getParameterName() + "\"; filename=\""
                    + part.getFileName() + "\"\r\nContent-Type: " + part.getContentType() + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(Files.readAllBytes(part.getFile().toPath()));
            out.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }
}
