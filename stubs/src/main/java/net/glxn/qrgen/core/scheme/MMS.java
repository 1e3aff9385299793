// Stand-in for the outside library QRGen: a multimedia-message payload ("MMSTO:number:").
package net.glxn.qrgen.core.scheme;

public class MMS extends Schema {
    private String number;

    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public String generateString() {
        return "MMSTO:" + number + ":";
    }
}
