// Stand-in for the host platform: attachments of entities, kept as bos_attachment entities in the store
// (fbilltype, finterid, fnumber = uid, fattachmentname, ffileid = file path, fattachmentpanel).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class AttachmentServiceHelper {
    private static final String ATTACHMENT = "bos_attachment";

    /** Keeps a temporary upload in the file service for the entity, under /appId/entity/pk/name; that path. */
    public static String saveTempToFileService(String tempUrl, String appId, String entityNumber, Object pk, String name) {
        String path = "/" + appId + "/" + entityNumber + "/" + pk + "/" + name;
        java.io.InputStream temp = tempUrl == null ? null : kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(tempUrl);
        if (temp != null) {
            kd.bos.fileservice.FileServiceFactory.getAttachmentFileService().upload(new kd.bos.fileservice.FileItem(name, path, temp));
        }
        return path;
    }

    public static String saveTempToFileService(String tempUrl, String appId, String entityNumber, Object pk, String name,
            boolean encrypt, boolean addWatermark) {
        // The encrypt and addWatermark flags are ignored in this stub; the platform's overload
        // uses them to encrypt or watermark the stored file.
        return saveTempToFileService(tempUrl, appId, entityNumber, pk, name);
    }

    private static QFilter[] of(String entityNumber, Object pk) {
        return new QFilter[]{new QFilter("fbilltype", "=", entityNumber), new QFilter("finterid", "=", String.valueOf(pk))};
    }

    /** The attachments of an entity object shown in the panel: uid, name, url, size, type of each. */
    public static List<Map<String, Object>> getAttachments(String entityNumber, Object pk, String panelKey) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject a : EntityStore.select(ATTACHMENT, of(entityNumber, pk))) {
            String panel = a.getString("fattachmentpanel");
            if (panelKey != null && panel != null && !panelKey.equals(panel)) {
                continue;
            }
            Map<String, Object> m = new HashMap<>();
            m.put("id", a.getPkValue());
            m.put("uid", a.getString("fnumber"));
            m.put("name", a.getString("fattachmentname"));
            m.put("url", a.getString("ffileid"));
            m.put("size", a.get("fattachmentsize"));
            m.put("type", a.getString("fextname"));
            list.add(m);
        }
        return list;
    }

    public static void remove(String entityNumber, Object pk, String uid) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject a : EntityStore.select(ATTACHMENT, of(entityNumber, pk))) {
            if (uid == null || uid.equals(a.getString("fnumber")) || uid.equals(a.getString("fattachmentpanel"))) {
                ids.add(a.getPkValue());
            }
        }
        EntityStore.delete(ATTACHMENT, ids.toArray());
    }

    /** A saved object keeps the files newly uploaded onto its attachment panel: each into the file service and as a bos_attachment. */
    public static void keepPanel(String entityNumber, Object pk, String panelKey, List<Map<String, Object>> attachments) {
        for (Map<String, Object> file : attachments) {
            if (file.get("id") != null || !(file.get("url") instanceof String)) {
                continue;
            }
            String name = String.valueOf(file.get("name"));
            String path = saveTempToFileService((String) file.get("url"), "bcm", entityNumber, pk, name);
            DynamicObject a = BusinessDataServiceHelper.newDynamicObject(ATTACHMENT);
            a.set("fbilltype", entityNumber);
            a.set("finterid", String.valueOf(pk));
            a.set("fnumber", file.getOrDefault("uid", java.util.UUID.randomUUID().toString()));
            a.set("fattachmentname", name);
            a.set("fextname", file.get("type"));
            a.set("ffileid", path);
            a.set("fattachmentpanel", panelKey);
            EntityStore.save(new DynamicObject[]{a});
            file.put("id", a.getPkValue());
            file.put("url", path);
        }
    }

    public static AttachmentDto getAttachmentInfoByAttPk(Object attachmentPk) {
        DynamicObject a = EntityStore.load(ATTACHMENT, attachmentPk);
        return a == null ? null : new AttachmentDto(a.getPkValue(), a.getString("fattachmentname"), a.getString("ffileid"));
    }
}
