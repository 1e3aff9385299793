/*
 * Runs the current servlet request again against another URI in the same servlet context, inside
 * the server, and returns the output as a string instead of sending it to the client. makeRequest
 * wraps the current request so that the servlet path, method, content type and body come from its
 * arguments. It also wraps the current response in LocalResponse, which keeps all output in
 * memory, records status and error codes, and drops headers, cookies and redirects. After the
 * forward returns, the buffered output is decoded with the response's character encoding, with the
 * error code in front of it if sendError was called.
 */
package com.calnetor.confluence.plugins.confiforms.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.commons.lang.StringUtils;

public class LocalResourceForward {

    /**
     * A null method is sent as GET and a null input as an empty body. A failure thrown by the
     * forward returns a message naming the URI. Any other exception, such as an unknown character
     * encoding while decoding, returns the fixed preview text. Example: if the target calls
     * sendError(404, "Not found"), the method returns "404Not found" followed by any other bytes
     * the target wrote.
     */
    public static String makeRequest(String uri, String method, String input, String contentType) {
        try {
            ServletContext servletContext = GeneralUtils.getServletContext();

            RequestDispatcher rd = servletContext.getRequestDispatcher(uri);

            HttpServletRequest req = GeneralUtils.getRequest();
            // Methods that are not overridden here, such as headers, session and parameters, still
            // delegate to the original request.
            HttpServletRequest request = new HttpServletRequestWrapper(req) {
                @Override
                public String getServletPath() {
                    return uri;
                }

                @Override
                public String getMethod() {
                    return method == null ? "GET" : method;
                }

                @Override
                public String getContentType() {
                    // Cannot handle multi-part requests
                    if (StringUtils.isNotBlank(contentType) && contentType.startsWith("multipart/")) return "text/html";
                    return contentType;
                }

                @Override
                public ServletInputStream getInputStream() throws IOException {
                    // A new stream is built on each call, so every call replays the body from its
                    // first byte. The body is encoded as UTF-8, and a null input gives a stream
                    // whose read returns -1 at once.
                    final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(input == null ? new byte[0] : input.getBytes(StandardCharsets.UTF_8));
                    return new ServletInputStream() {

                        @Override
                        public int read() {
                            return byteArrayInputStream.read();
                        }

                        public boolean isFinished() {
                            // The body is all in memory, so the stream is finished once all its
                            // bytes are read, is always ready, and ignores read listeners.
                            return byteArrayInputStream.available() == 0;
                        }

                        public boolean isReady() {
                            return true;
                        }

                        public void setReadListener(javax.servlet.ReadListener readListener) {
                        }
                    };
                }
            };
            // The wrapper passes setAttribute on to the original request, so this attribute stays
            // on the real request after the call.
            request.setAttribute("javax.servlet.include.servlet_path", uri);

            // Output from the target lands in LocalResponse's buffers, and the methods it
            // overrides never reach the real response.
            LocalResponse localResponse = new LocalResponse(GeneralUtils.getResponse());

            try {
                // Catching Throwable keeps errors raised by the target from escaping; they are
                // logged and turned into a text result.
                rd.forward(request, localResponse);
            } catch (Throwable e) {
                ConfiLogger.logWarn("Could not finish request to url=" + uri, e);
                return "Could not finish request to url=" + uri + " " + e.getMessage();
            }

            if (localResponse.hasError()) {
                // getCharacterEncoding falls back to UTF-8 when the target set no encoding.
                return localResponse.getErrorCode() + new String(localResponse.getContents(), localResponse.getCharacterEncoding());
            } else {
                return new String(localResponse.getContents(), localResponse.getCharacterEncoding());
            }
        } catch (Exception e) {
            return "Preview is not available";
        }
    }

    /**
     * Overrides the {@link javax.servlet.http.HttpServletResponse}
     * <code>sendError</code> method to store the result code
     */
    static class LocalResponse extends HttpServletResponseWrapper {

        /**
         * Collects text written through getWriter. getContents reads it only when no bytes went to
         * the output stream.
         */
        StringWriter out = new StringWriter();
        final PrintWriter writer = new PrintWriter(out);
        /**
         * Collects bytes from getOutputStream and from sendError messages. When it is not empty,
         * it takes priority in getContents.
         */
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        /**
         * Each byte goes straight into os. The stream is always ready and ignores write listeners,
         * since nothing is sent asynchronously.
         */
        final ServletOutputStream sos = new ServletOutputStream() {
            @Override
            public void write(int b) throws IOException {
                os.write(b);
            }

            public boolean isReady() {
                return true;
            }

            public void setWriteListener(javax.servlet.WriteListener writeListener) {
            }
        };

        private Locale locale;
        private String characterEncoding;

        private String contentType;
        /**
         * Zero means sendError was never called; hasError and makeRequest rely on this.
         */
        private int errorCode = 0;
        /**
         * Set only by setStatus and exposed through getStatusCode; it does not decide whether
         * hasError is true.
         */
        private int statusCode = 0;

        public LocalResponse(HttpServletResponse response) {
            super(response);
        }

        public int getErrorCode() {
            return errorCode;
        }

        public int getStatusCode() {
            return statusCode;
        }

        /**
         * Example: a target that writes "abc" only through getWriter leaves os empty, so the
         * result is the UTF-8 bytes of "abc". If it also wrote bytes, only those bytes are
         * returned.
         */
        public byte[] getContents() {
            return os.size() > 0 ? os.toByteArray() : out.toString().getBytes(StandardCharsets.UTF_8);
        }

        /**
         * This and the other empty overrides below drop cookies, headers and content length, so
         * nothing set by the target reaches the real response.
         */
        @Override
        public void addCookie(Cookie cookie) {

        }

        @Override
        public boolean containsHeader(String s) {
            // Always false, which matches the fact that headers are never stored.
            return false;
        }

        @Override
        public String encodeURL(String s) {
            // URLs come back unchanged, with nothing added to them.
            return s;
        }

        @Override
        public String encodeRedirectURL(String s) {
            return s;
        }

        @Override
        public String encodeUrl(String s) {
            return s;
        }

        @Override
        public String encodeRedirectUrl(String s) {
            return s;
        }

        @Override
        public void sendError(int code, String message) throws IOException {
            if (message != null) {
                sos.write(message.getBytes(StandardCharsets.UTF_8));
            }
            errorCode = code;
        }

        @Override
        public void sendError(int code) throws IOException {
            sendError(code, null);
        }

        /**
         * A redirect is ignored: it sets no error code and writes no output, so the result is
         * whatever body the target wrote.
         */
        @Override
        public void sendRedirect(String s) throws IOException {

        }

        @Override
        public void setDateHeader(String s, long l) {

        }

        @Override
        public void addDateHeader(String s, long l) {

        }

        @Override
        public void setHeader(String s, String s1) {

        }

        @Override
        public void addHeader(String s, String s1) {

        }

        @Override
        public void setIntHeader(String s, int i) {

        }

        @Override
        public void addIntHeader(String s, int i) {

        }

        @Override
        public void setStatus(int statusCode) {
            this.statusCode = statusCode;
        }

        @Override
        public void setStatus(int statusCode, String s) {
            this.statusCode = statusCode;
        }

        @Override
        public String getCharacterEncoding() {
            // Defaults to UTF-8 when no encoding was set or a blank one was set.
            return StringUtils.isBlank(characterEncoding) ? "UTF-8" : characterEncoding;
        }

        @Override
        public String getContentType() {
            // Defaults to text/html when the target never set a content type.
            return StringUtils.isBlank(contentType) ? "text/html" : contentType;
        }

        @Override
        public ServletOutputStream getOutputStream() throws IOException {
            return sos;
        }

        @Override
        public PrintWriter getWriter() throws IOException {
            return writer;
        }

        @Override
        public void setCharacterEncoding(String charset) {
            characterEncoding = charset;
        }

        @Override
        public void setContentLength(int i) {

        }

        @Override
        public void setContentType(String type) {
            contentType = type;
        }

        @Override
        public void setBufferSize(int i) {

        }

        @Override
        public int getBufferSize() {
            // Reports no buffer size. The methods after this do nothing, and isCommitted is always
            // false, so a target can still call sendError or reset at any point.
            return 0;
        }

        @Override
        public void flushBuffer() throws IOException {

        }

        @Override
        public void resetBuffer() {

        }

        @Override
        public boolean isCommitted() {
            return false;
        }

        /**
         * Clears nothing; output already written stays in the buffers.
         */
        @Override
        public void reset() {

        }

        @Override
        public void setLocale(Locale locale) {
            // Kept only in this wrapper; getLocale returns null until a locale is set.
            this.locale = locale;
        }

        @Override
        public Locale getLocale() {
            return locale;
        }

        // Whether an error code was set with sendError()
        boolean hasError() {
            return errorCode != 0;
        }
    }

}
