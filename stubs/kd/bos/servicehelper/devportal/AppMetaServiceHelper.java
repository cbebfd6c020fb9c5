// Stand-in for the host platform: the metadata (menus) of an application, from entity/apps.properties.
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.metadata.devportal.AppMetadata;

public class AppMetaServiceHelper {

    public static AppMetadata loadAppMetadataById(String appId) {
        AppMetadata md = new AppMetadata();
        for (AppMenuInfo m : AppMetadataCache.getAppMenusInfoByAppId(appId)) {
            AppMenuElement e = new AppMenuElement();
            e.setId(m.getId());
            e.setName(new LocaleString(m.getName()));
            e.setFormId(m.getFormId());
            e.setFormNumber(m.getFormId());
            e.setNumber(m.getFormId());
            e.setParameter(m.getParams());
            md.getAppMenus().add(e);
        }
        return md;
    }

    public static AppMetadata loadAppMetadataById(String appId, boolean withMenus) {
        return loadAppMetadataById(appId);
    }
}
