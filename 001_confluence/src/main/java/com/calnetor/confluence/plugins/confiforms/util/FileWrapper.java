/*
 * Holds a fully read body as bytes, together with its MIME type and charset, built from raw bytes
 * or by draining an InputStream, for example from an HttpClient response via create. Each stream
 * constructor leads into the byte-array constructor, which splits a "type;charset=..." value into
 * the stored content type and encoding and logs the body. getContentAsString decodes the bytes
 * with that encoding, and equals and hashCode use bytes, content type and encoding together.
 */
package com.calnetor.confluence.plugins.confiforms.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

public class FileWrapper implements Serializable {

    // Format of the given string (for example, text/html;charset=UTF-8), must be parsed to Content-Type and charset
    private String encoding;

    byte[] content; // not reference, as the input stream can be closed outside of the object
    String contentType;

    /**
     * content must be non-null, since its length is read for logging.
     */
    public FileWrapper(byte[] content, String contentType, String charset) {
        this.content = content;
        this.contentType = contentType;
        // A blank charset argument defaults to UTF-8; a non-blank one is used unless the content
        // type carries a charset.
        encoding = StringUtils.isBlank(charset) ? "UTF-8" : charset;

        // Only the segment after the first semicolon is checked: "text/html;charset=ISO-8859-1"
        // gives type "text/html" and encoding "ISO-8859-1", while "text/html; q=1; charset=X"
        // keeps the charset argument.
        if (contentType != null && contentType.contains(";")) {
            final String[] contentTypeAndEncoding = contentType.split(";");

            if (contentTypeAndEncoding.length > 1) {
                this.contentType = contentTypeAndEncoding[0];

                String charsetPart = contentTypeAndEncoding[1].trim();
                if (charsetPart.startsWith("charset=")) {
                    encoding = charsetPart.substring("charset=".length());
                }
            }
        }

        // contentType here is the unsplit parameter, which shadows the field, logged beside the
        // given charset and the chosen encoding.
        ConfiLogger.log("Content (bytes) size: " + content.length + " bytes, Content-Type: " + contentType + ", charset: " + charset + " ("+ encoding + ")" + ", base64: " + GeneralUtils.encodeBase64String(content));
        ConfiLogger.log("Response body bytes to string " + GeneralUtils.bytesToString(content));
        try {
            // Decoding for the log runs only with debug on, and a failure is swallowed so
            // construction still completes.
            if (ConfiLogger.isDebugEnabled()) {
                String contentAsString = getContentAsString();
                ConfiLogger.log("Content (string): '" + contentAsString + "', length: " + contentAsString.length() + " bytes");
            }
        }
        catch (IOException ioException) {
            // ignore
        }
    }

    public FileWrapper(InputStream inputStream, String contentType, Header encodingHeader) throws IOException {
        // Header may be null
        this(inputStream, contentType, encodingHeader == null ? null : encodingHeader.getValue());
    }

    public FileWrapper(InputStream inputStream, String contentType, String charset) throws IOException {
        // A null stream becomes an empty array; the stream is read fully inside this() and closed
        // only afterwards, as no statement may precede a this() call.
        this(inputStream == null ? new byte[0] : IOUtils.toByteArray(inputStream), contentType, charset);
        IOUtils.closeQuietly(inputStream);
    }

    public FileWrapper(InputStream inputStream, String contentType, String[] headers) throws IOException {
        // Header array may be null or empty
        this(inputStream, contentType, headers == null || headers.length == 0 ? (String) null : headers[0]);
    }

    public static FileWrapper create(HttpResponse response) throws IOException {
        final HttpEntity entity = response.getEntity();
        // A missing Content-Type becomes an empty string, and the Content-Encoding header value is
        // passed as the charset; an unsupported charset name ends in the UTF-8 fallback of
        // getContentAsString.
        return new FileWrapper(entity.getContent(), entity.getContentType() == null ? "" : entity.getContentType().getValue(), entity.getContentEncoding());
    }

    public String getContentType() {
        return contentType;
    }

    public String getContentAsString() throws IOException {
        try {
            return new String(content, StringUtils.isBlank(encoding) ? "UTF-8" : encoding);
        }
        catch (UnsupportedEncodingException e) {
            // unknown encoding, fall back to UTF-8
            return new String(content, StandardCharsets.UTF_8);
        }
    }

    /**
     * Returns the stored array itself, so caller changes alter this object and its equality.
     */
    public byte[] getContentAsRaw() {
        return content;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FileWrapper that = (FileWrapper) o;

        // Bytes are compared by contents; the same bytes under different encodings are unequal.
        if (!Arrays.equals(content, that.content)) return false;
        if (contentType != null ? !contentType.equals(that.contentType) : that.contentType != null) return false;
        return encoding != null ? encoding.equals(that.encoding) : that.encoding == null;
    }

    @Override
    public int hashCode() {
        int result = encoding != null ? encoding.hashCode() : 0;
        result = 31 * result + (content != null ? Arrays.hashCode(content) : 0);
        result = 31 * result + (contentType != null ? contentType.hashCode() : 0);
        return result;
    }

}
