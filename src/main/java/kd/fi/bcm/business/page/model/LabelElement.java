package kd.fi.bcm.business.page.model;

import kd.bos.dataentity.entity.LocaleString;

public class LabelElement extends Element {

    public LabelElement(String arg0, String arg1, LocaleString arg2) {
    }
}
