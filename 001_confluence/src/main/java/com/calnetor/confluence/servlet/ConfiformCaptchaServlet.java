/*
 * Makes a five-character code, stores it in the HTTP session and draws it as a 160x50 PNG with
 * noise lines and shifted, rotated glyphs. isValidCaptcha compares a submitted value with that
 * stored code, and resetCaptcha removes it. The session attribute is the only state linking the
 * three methods, so validation needs the session that fetched the image.
 */
package com.calnetor.confluence.servlet;

import com.atlassian.annotations.security.UnrestrictedAccess;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.security.SecureRandom;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;

/**
 * Serves a new captcha image (PNG) for each request; its text is kept in the user's HTTP session
 * until the form is saved.
 */
@UnrestrictedAccess
public class ConfiformCaptchaServlet extends HttpServlet {
    private static final String CAPTCHA_SESSION_ATTRIBUTE = "confiforms_captcha";
    private static final String CAPTCHA_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final SecureRandom random = new SecureRandom();

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            text.append(CAPTCHA_CHARS.charAt(random.nextInt(CAPTCHA_CHARS.length())));
        }
        // getSession(true) creates a session when the client has none, so a first request still
        // gets a code to check against.
        req.getSession(true).setAttribute(CAPTCHA_SESSION_ATTRIBUTE, text.toString());

        BufferedImage image = new BufferedImage(160, 50, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(new Color(240, 240, 240));
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            g.setStroke(new BasicStroke(1.5f));
            // Line channels run from 80 to 239, while glyph channels below run from 0 to 89, which
            // keeps the text darker than the noise on the light background.
            for (int i = 0; i < 8; i++) {
                g.setColor(new Color(random.nextInt(160) + 80, random.nextInt(160) + 80, random.nextInt(160) + 80));
                g.drawLine(random.nextInt(160), random.nextInt(50), random.nextInt(160), random.nextInt(50));
            }
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 30));
            for (int i = 0; i < text.length(); i++) {
                AffineTransform transform = g.getTransform();
                // Each glyph sits 28 px after the previous one (x = 14, 42, 70, 98, 126) on a
                // baseline of 33 to 39 px, then turns by up to 0.3 radians either way.
                g.translate(14 + i * 28, 36 + random.nextInt(7) - 3);
                g.rotate((random.nextDouble() - 0.5) * 0.6);
                g.setColor(new Color(random.nextInt(90), random.nextInt(90), random.nextInt(90)));
                g.drawString(String.valueOf(text.charAt(i)), 0, 0);
                // Restoring the saved transform keeps translations and rotations from adding up
                // across glyphs.
                g.setTransform(transform);
            }
        } finally {
            g.dispose();
        }

        resp.setContentType("image/png");
        // no-store keeps browsers and proxies from reusing an image whose code the session has
        // since replaced.
        resp.setHeader("Cache-Control", "no-store, no-cache");
        ImageIO.write(image, "png", resp.getOutputStream());
    }

    /**
     * The value must match the text of the last image served to this session (case ignored).
     */
    public static boolean isValidCaptcha(String value, HttpServletRequest request) {
        // getSession(false) never creates a session, so a null request or a request without a
        // session fails validation.
        HttpSession session = request == null ? null : request.getSession(false);
        Object captcha = session == null ? null : session.getAttribute(CAPTCHA_SESSION_ATTRIBUTE);
        return captcha != null && StringUtils.isNotBlank(value) && captcha.toString().equalsIgnoreCase(value.trim());
    }

    public static void resetCaptcha(HttpServletRequest request) {
        HttpSession session = request == null ? null : request.getSession(false);
        if (session != null) {
            session.removeAttribute(CAPTCHA_SESSION_ATTRIBUTE);
        }
    }
}
