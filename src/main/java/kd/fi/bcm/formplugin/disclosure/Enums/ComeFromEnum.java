/*
 * Lists three sources, each holding a localized name, a type code from "1" to "3" and an app id.
 * Unlike AppCatalogTypeEnum there is no lookup method here, so callers match on getType or
 * getAppId themselves.
 */
package kd.fi.bcm.formplugin.disclosure.Enums;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum ComeFromEnum {
    FIDM(new MultiLangEnumBridge("报告模板","ComeFromEnum_1","fi-bcm-formplugin"),"1","fidm"),
    CM(new MultiLangEnumBridge("报表模板","ComeFromEnum_2","fi-bcm-formplugin"),"2","cm"),
    FAR(new MultiLangEnumBridge("分析看板","ComeFromEnum_3","fi-bcm-formplugin"),"3","far");

    private final String type;
    private final MultiLangEnumBridge bridge;
    private final String appId;

    ComeFromEnum(MultiLangEnumBridge bridge, String type, String appId) {
        this.type = type;
        this.bridge = bridge;
        this.appId = appId;
    }

    public String getType() {
        return type;
    }

    public MultiLangEnumBridge getBridge() {
        return bridge;
    }

    public String getAppId() {
        return appId;
    }

    /**
     * Same text as getBridge().loadKDString(), loaded again on every call.
     */
    public String getName(){
        return getBridge().loadKDString();
    }

}
