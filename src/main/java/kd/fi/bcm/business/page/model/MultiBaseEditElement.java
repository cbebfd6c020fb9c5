/*
 * A base data element with several values, drawn as a MulBasedataEdit.
 */
package kd.fi.bcm.business.page.model;

public class MultiBaseEditElement extends BaseEditElement {

    public MultiBaseEditElement(String name, String sign, String entity) {
        super(name, sign, entity);
    }
}
