/*
 * Serves a PNG QR code built from the request's "code" and "type" parameters, handling GET and
 * POST alike, and carries the UnrestrictedAccess annotation. generate unescapes the code, then
 * chooses an e-mail, MMS or SMS scheme by a case-insensitive match on type. Any other type encodes
 * the text as it is at 200x200. A blank code returns the fixed bytes from emptyImage instead.
 */
package com.calnetor.confluence.servlet;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.calnetor.confluence.plugins.confiforms.service.ValuesHolder;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.glxn.qrgen.core.scheme.EMail;
import net.glxn.qrgen.core.scheme.MMS;
import net.glxn.qrgen.core.scheme.SMS;
import net.glxn.qrgen.javase.QRCode;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

@UnrestrictedAccess
public class ConfiformQrcodeServlet extends HttpServlet {

  /**
   * Decodes a constant hex string on every call. A DecoderException is rewrapped as IOException,
   * so callers deal with only one checked exception type.
   */
  byte[] emptyImage() throws IOException {
    try {
      return Hex.decodeHex("89504e470d0a1a0a0000000d494844520000000100000001010300000025db56ca00000003504c5445000000a77a3dda0000000174524e530040e6d8660000000a4944415408d76360000000020001e221bc330000000049454e44ae426082");
    } catch (DecoderException e) {
      throw new IOException(e);
    }
  }

  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    doGet(req, resp);
  }

  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    resp.setContentType("image/png");

    ServletOutputStream os = null;
    try {
      os = resp.getOutputStream();
      // The whole image is produced in memory before anything is written. The finally block closes
      // the stream even if generate throws, and the null check covers a failure in
      // getOutputStream.
      os.write(generate(req));
    } finally {
      if (os != null) {
        IOUtils.closeQuietly(os);
      }
    }
  }

  public byte[] generate(HttpServletRequest request) throws IOException {
    ValuesHolder vh = ValuesHolder.create(request.getParameterMap());
    String code = vh.getValue("code");
    String type = vh.getValue("type");

    // The blank check comes before unescape, so an empty code never reaches the QR library.
    if (StringUtils.isBlank(code)) {
      return emptyImage();
    }
    code = GeneralUtils.unescape(code);
    // For e-mail the code is used as the address, while for MMS and SMS it is set as the number.
    // These scheme branches keep the library's default size, and only the fallback below sets
    // 200x200.
    if ("email".equalsIgnoreCase(type)) {
      EMail email = new EMail(code);
      return QRCode.from(email).stream().toByteArray();
    }
    if ("mms".equalsIgnoreCase(type)) {
      MMS mms = new MMS();
      mms.setNumber(code);
      return QRCode.from(mms).stream().toByteArray();
    }
    if ("sms".equalsIgnoreCase(type)) {
      SMS sms = new SMS();
      sms.setNumber(code);
      return QRCode.from(sms).stream().toByteArray();
    }
    // A missing or unmatched type, for example "url", ends here and the raw code text is encoded.
    return QRCode.from(code).withSize(200, 200).stream().toByteArray();
  }
}
