/*
 * A text label element: its text is kept as the name and drawn as a Label.
 */
package kd.fi.bcm.business.page.model;

public class LabelElement extends Element {

    public LabelElement(String sign, String text, kd.bos.dataentity.entity.LocaleString width) {
        super(text, sign);
        setWidth(width);
    }
}
