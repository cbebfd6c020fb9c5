/*
 * A fluent builder for a ListShowParameter that sets its show type, target tab, bill form, page
 * id, caption, right flag, custom parameters and close callback. Each setter returns the builder
 * so calls can be chained. build returns the single instance held here, so later setter calls
 * still change it.
 */
package kd.fi.bcm.formplugin.builder;

import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;

public class ListFormParamBuilder {
    private final ListShowParameter lfpb = new ListShowParameter();

    public ListShowParameter build() {
        return lfpb;
    }

    public ListFormParamBuilder showType(ShowType showType) {
        lfpb.getOpenStyle().setShowType(showType);
        return this;
    }

    public ListFormParamBuilder targetKey(String tab) {
        lfpb.getOpenStyle().setTargetKey(tab);
        return this;
    }

    public ListFormParamBuilder billFormId(String formId) {
        lfpb.setBillFormId(formId);
        return this;
    }

    public ListFormParamBuilder pageId(String pageId) {
        lfpb.setPageId(pageId);
        return this;
    }

    public ListFormParamBuilder caption(String value) {
        lfpb.setCaption(value);
        return this;
    }

    public ListFormParamBuilder hasRight(boolean hasRight) {
        lfpb.setHasRight(hasRight);
        return this;
    }

    /**
     * Adds one named parameter at a time, unlike FormParamBuilder, which replaces the whole map;
     * repeating the call adds more entries.
     */
    public ListFormParamBuilder customParam(String name, Object value) {
        lfpb.setCustomParam(name, value);
        return this;
    }

    /**
     * The callback fires on the owning plugin when the opened list closes.
     */
    public ListFormParamBuilder closeCallBack(CloseCallBack closeCallBack) {
        lfpb.setCloseCallBack(closeCallBack);
        return this;
    }
}
