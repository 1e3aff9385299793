/*
 * Renders a barcode for the code and type request parameters as PNG bytes, and hands type qr, in
 * any case, to the inherited QR servlet. The type selects a barcode4j bean from a static name map;
 * an unknown type returns the inherited empty image. The chosen bean draws onto a bitmap canvas
 * that writes into an in-memory stream, and that stream's bytes are returned.
 */
package com.calnetor.confluence.servlet;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.calnetor.confluence.plugins.confiforms.service.ValuesHolder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.krysalis.barcode4j.impl.AbstractBarcodeBean;
import org.krysalis.barcode4j.impl.codabar.CodabarBean;
import org.krysalis.barcode4j.impl.code128.Code128Bean;
import org.krysalis.barcode4j.impl.code128.EAN128Bean;
import org.krysalis.barcode4j.impl.code39.Code39Bean;
import org.krysalis.barcode4j.impl.fourstate.RoyalMailCBCBean;
import org.krysalis.barcode4j.impl.fourstate.USPSIntelligentMailBean;
import org.krysalis.barcode4j.impl.int2of5.ITF14Bean;
import org.krysalis.barcode4j.impl.int2of5.Interleaved2Of5Bean;
import org.krysalis.barcode4j.impl.pdf417.PDF417Bean;
import org.krysalis.barcode4j.impl.postnet.POSTNETBean;
import org.krysalis.barcode4j.impl.upcean.EAN13Bean;
import org.krysalis.barcode4j.impl.upcean.EAN8Bean;
import org.krysalis.barcode4j.impl.upcean.UPCABean;
import org.krysalis.barcode4j.impl.upcean.UPCEBean;
import org.krysalis.barcode4j.output.bitmap.BitmapCanvasProvider;

/**
 * Servlet generates barcodes
 */
@UnrestrictedAccess
public class ConfiformBarcodeServlet extends ConfiformQrcodeServlet {

    /**
     * Lookups are exact and case-sensitive, so "code128" finds nothing while "Code128" does. The
     * beans are created once and shared by all requests. EAN-128 and GS1-128 map to separate
     * EAN128Bean instances.
     */
    private static final Map<String, AbstractBarcodeBean> barcodeBeanFactory;

    static {
        barcodeBeanFactory = new HashMap<>();
        barcodeBeanFactory.put("Interleaved2of5", new Interleaved2Of5Bean());
        barcodeBeanFactory.put("Codabar", new CodabarBean());
        barcodeBeanFactory.put("ITF-14", new ITF14Bean());
        barcodeBeanFactory.put("Code39", new Code39Bean());
        barcodeBeanFactory.put("Code128", new Code128Bean());
        barcodeBeanFactory.put("EAN-128", new EAN128Bean());
        barcodeBeanFactory.put("GS1-128", new EAN128Bean());
        barcodeBeanFactory.put("UPC-A", new UPCABean());
        barcodeBeanFactory.put("UPC-E", new UPCEBean());
        barcodeBeanFactory.put("EAN-13", new EAN13Bean());
        barcodeBeanFactory.put("EAN-8", new EAN8Bean());
        barcodeBeanFactory.put("POSTNET", new POSTNETBean());
        barcodeBeanFactory.put("RoyalMail", new RoyalMailCBCBean());
        barcodeBeanFactory.put("USPS", new USPSIntelligentMailBean());
        barcodeBeanFactory.put("PDF417", new PDF417Bean());
    }

    @Override
    public byte[] generate(HttpServletRequest request) throws IOException {
        // Values are read from the full request parameter map.
        ValuesHolder vh = ValuesHolder.create(request.getParameterMap());
        String code = vh.getValue("code");
        String type = vh.getValue("type");
        if ("qr".equalsIgnoreCase(type)) {
            return super.generate(request);
        }
        AbstractBarcodeBean bean = findBarcodeGenerator(type);
        if (bean == null) {
            return emptyImage();
        }
        // Height and quiet zone are set again on every call because the bean is shared; barcode4j
        // measures height in millimetres.
        bean.setHeight(9.0f);
        bean.doQuietZone(bean instanceof ITF14Bean); // barcode4j refuses ITF-14 without its quiet zone
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 300 dpi, a one-bit black and white image, no antialiasing and no rotation, written into
        // out.
        BitmapCanvasProvider provider = new BitmapCanvasProvider(out, "image/x-png", 300, BufferedImage.TYPE_BYTE_BINARY, false, 0);
        bean.generateBarcode(provider, code);
        // finish() completes the image and writes it to out, so it has to come before the bytes
        // are read.
        provider.finish();
        return out.toByteArray();
    }

    private AbstractBarcodeBean findBarcodeGenerator(String type) {
        return barcodeBeanFactory.get(type);
    }
}
