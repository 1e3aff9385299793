// Stand-in for the outside library QRGen: QR code PNG images, made with zxing.
package net.glxn.qrgen.javase;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import net.glxn.qrgen.core.scheme.Schema;

public class QRCode {
    private final String text;
    private int width = 125;
    private int height = 125;

    private QRCode(String text) {
        this.text = text;
    }

    public static QRCode from(String text) {
        return new QRCode(text);
    }

    public static QRCode from(Schema schema) {
        return new QRCode(schema.generateString());
    }

    public QRCode withSize(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public ByteArrayOutputStream stream() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // This always encodes the text as UTF-8, while QRGen adds a character set hint only
            // when withCharset is called.
            MatrixToImageWriter.writeToStream(new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height,
                    Map.of(EncodeHintType.CHARACTER_SET, "UTF-8")), "PNG", out);
        } catch (WriterException e) {
            // QRGen throws its own QRGenerationException here, not IllegalArgumentException.
            throw new IllegalArgumentException("Cannot encode '" + text + "' as a QR code", e);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out;
    }
}
