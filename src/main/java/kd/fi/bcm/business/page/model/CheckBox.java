package kd.fi.bcm.business.page.model;

public class CheckBox extends Element {
    private String number;

    public CheckBox(String arg0, String arg1) {
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
