package kd.fi.bcm.business.util;

import kd.bos.dataentity.entity.DynamicObject;

public class CommonSqlMsgUtil {
    public static void create(DynamicObject easmap) {
        // PENDING formplugin/intergration/EasMemberMapPlugin.java:504; formplugin/intergration/EasMemberMapPlugin.java:594
    }

    public static Object modifi(DynamicObject dyo) {
        // PENDING formplugin/template/util/TemplateImportPlugin.java:374; formplugin/template/multiview/TemplateFormulaViewPlugin.java:568
        return null;
    }

}
