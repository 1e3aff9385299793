// Stand-in for the outside library QRGen: a text-message payload ("SMSTO:number:").
package net.glxn.qrgen.core.scheme;

public class SMS extends Schema {
    private String number;

    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public String generateString() {
        return "SMSTO:" + number + ":";
    }
}
