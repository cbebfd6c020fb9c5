// Stand-in for the host platform: the business applications (from entity/apps.properties).
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;

public class BizAppServiceHelp {

    /** id, number and name of each application. */
    public static DynamicObjectCollection getAllBizApps() {
        DynamicObjectType type = new DynamicObjectType("bos_devportal_bizapp");
        DynamicObjectCollection apps = new DynamicObjectCollection(type, null);
        for (String number : AppMetadataCache.getAppNumbers()) {
            AppInfo info = AppMetadataCache.getAppInfo(number);
            DynamicObject o = new DynamicObject(type);
            o.set("id", info.getId());
            o.set("number", info.getNumber());
            o.set("name", info.getName().getLocaleValue());
            apps.add(o);
        }
        return apps;
    }

    /** The application an entity (form) belongs to. */
    public static String getAppIdByFormNum(String formNumber) {
        return EntityMetadataCache.getDataEntityType(formNumber).getAppId();
    }
}
