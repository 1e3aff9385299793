// Stand-in for the outside library QRGen: an e-mail address payload ("mailto:address").
package net.glxn.qrgen.core.scheme;

public class EMail extends Schema {
    private final String email;

    public EMail(String email) {
        this.email = email;
    }

    @Override
    public String generateString() {
        return "mailto:" + email;
    }
}
