/*
 * Enumerates two app catalog types, each pairing a localized display name, a type code and an app
 * id. getCatalogByAppId maps "far" to FAR_CATALOG and every other value, including null, to
 * FIDM_CATALOG.
 */
package kd.fi.bcm.formplugin.disclosure.Enums;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum AppCatalogTypeEnum {
    FIDM_CATALOG(new MultiLangEnumBridge("披露报告","AppCatalogTypeEnum_1","fi-bcm-formplugin"),"1","fidm"),
    FAR_CATALOG(new MultiLangEnumBridge("绩效分析","AppCatalogTypeEnum_2","fi-bcm-formplugin"),"2","far");
    private final String type;
    private final MultiLangEnumBridge bridge;
    private final String appId;

    AppCatalogTypeEnum(MultiLangEnumBridge bridge,String type,String appId) {
        this.type = type;
        this.bridge = bridge;
        this.appId = appId;
    }

    /**
     * The name is loaded through the bridge on each call rather than stored as a string.
     */
    public String getName() {
        return bridge.loadKDString();
    }

    public String getType() {
        return type;
    }

    public String getAppId() {
        return appId;
    }

    public static AppCatalogTypeEnum getCatalogByAppId(String appId){
        // The literal comes first, so a null appId falls through to the FIDM default instead of
        // throwing.
        if ("far".equals(appId)){
            return FAR_CATALOG;
        }
        return FIDM_CATALOG;
    }

}
