// Stand-in for the outside library QRGen: a structured QR payload that encodes to its text form.
package net.glxn.qrgen.core.scheme;

public abstract class Schema {
    public abstract String generateString();
}
