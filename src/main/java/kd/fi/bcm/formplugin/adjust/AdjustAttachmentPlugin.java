/*
 * Attachment panel for one adjustment (bill type bcm_rptadjust). initialize resolves which
 * adjustment owns the attachments and stores that id back into "pkId", so every later step works
 * on the owner. afterBindData lists the owner's attachments in the panel. afterRemove collects the
 * uids of removed files in a serialized set in the page cache. On "btnok", rows are deleted whose
 * fnumber is one of the panel uids or removed uids, and then a fresh record is saved for every
 * file still in the panel.
 */
package kd.fi.bcm.formplugin.adjust;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.attachment.AdjustAttachmentHelper;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 业务场景：调整日志内附件面板
 */
public class AdjustAttachmentPlugin extends AbstractFormPlugin implements UploadListener {

    /**
     * Page cache key holding the serialized set of uids removed since the last save.
     */
    protected static final String DEL_CACHE_ASIGN = "attachmentDeleteRecords";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");
        AttachmentPanel attachmentPanel = this.getView().getControl("attachmentpanelap");
        attachmentPanel.addUploadListener(this);
    }

    @Override
    public void initialize() {
        super.initialize();
        long adjustId = (long) this.getView().getFormShowParameter().getCustomParam("pkId");
        Map<Long, Long> adjust = AdjustAttachmentHelper.getAttachmentSrcAdjust(Collections.singletonList(adjustId));
        Long srcAdjustId = adjust.getOrDefault(adjustId,adjustId);
        // When the helper maps this adjustment to another source, for example 10 to 7, the panel
        // and the OK button are disabled. The panel then shows the source's attachments read-only.
        if(!srcAdjustId.equals(adjustId)) {
            getView().setEnable(false,"attachmentpanelap","btnok");
        }
        // Overwrites "pkId" with the owning id. Later reads in showAttachmentPanel and click
        // depend on this replacement.
        this.getView().getFormShowParameter().setCustomParam("pkId", adjust.getOrDefault(adjustId,adjustId));
    }

    @Override
    public void afterBindData(EventObject e) {
        //附件panel展示列表
        showAttachmentPanel();
    }


    protected void showAttachmentPanel() {
        long adjustId = (long) this.getView().getFormShowParameter().getCustomParam("pkId");
        AttachmentPanel attachmentPanel = this.getControl("attachmentpanelap");
        List<Map<String, Object>> attachs = new ArrayList<>(16);
        // Loads the attachments stored for the bill type, the adjustment id as a string, and this
        // panel key.
        attachs.addAll(AttachmentServiceHelper.getAttachments("bcm_rptadjust", adjustId + "", "attachmentpanelap"));
        attachmentPanel.bindData(attachs);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            long adjustId = (long) this.getView().getFormShowParameter().getCustomParam("pkId");
            PlatUtil.executeWithTXNew(tx -> {
                List<Object> deleteSet = new ArrayList<>(16);
                List<DynamicObject> urlList = new ArrayList<>(16);
                AttachmentPanel attachmentPanel = this.getView().getControl("attachmentpanelap");
                List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
                if (!CollectionUtils.isEmpty(attachmentData)) {
                    // Each file still in the panel has its uid deleted and a new record built.
                    // Saving after deleting replaces existing rows instead of duplicating them.
                    for (Map<String, Object> url : attachmentData) {
                        deleteSet.add(url.get("uid"));
                        urlList.add(createDynamicObject(url, adjustId));
                    }
                }
                // Adds the removed uids and empties the cache, so a second save does not repeat
                // those deletions.
                deleteSet.addAll(getDeleteAndClearCache());
                if (!deleteSet.isEmpty()) {
                    // The delete is limited to this adjustment's records whose fnumber is in the
                    // collected uids.
                    QFBuilder qf = new QFBuilder("fInterID","=",adjustId+"");
                    qf.add("fnumber","in",deleteSet);
                    DeleteServiceHelper.delete("bos_attachment", qf.toArray());
                }
                if (!urlList.isEmpty()) {
                    SaveServiceHelper.save(urlList.toArray(new DynamicObject[0]));
                }
            });
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AdjustAttachmentPlugin_0", "fi-bcm-formplugin", new Object[0]));
        }
    }


    @Override
    public void afterRemove(UploadEvent evt) {
        if(evt.getUrls()!=null&&evt.getUrls().length>0) {
            // Each removed file contributes its "uid" value, or an empty string when the entry has
            // none.
            cacheDelete((Set<String> set)->set.addAll(Arrays.stream(evt.getUrls()).map(url->((Map)url).getOrDefault("uid","").toString()).collect(Collectors.toList())));
        }
    }

    /**
     * Read-modify-write of the cached uid set. It deserializes the set, or starts an empty one
     * when none is cached, lets the consumer change it, then serializes it back.
     */
    public void cacheDelete(Consumer<Set<String>> consumer) {
        String cache = this.getPageCache().get(DEL_CACHE_ASIGN);
        Set<String> set = (cache!=null)?(Set<String>) ObjectSerialUtil.deSerializedBytes(cache):new HashSet<>(16);
        consumer.accept(set);
        this.getPageCache().put(DEL_CACHE_ASIGN, ObjectSerialUtil.toByteSerialized(set));
    }

    /**
     * Returns the cached set and removes it in the same step. With no cache, an empty set is
     * returned.
     */
    public Set<String> getDeleteAndClearCache() {
        String cache = this.getPageCache().get(DEL_CACHE_ASIGN);
        this.getPageCache().remove(DEL_CACHE_ASIGN);
        return (cache!=null)?(Set<String>) ObjectSerialUtil.deSerializedBytes(cache):new HashSet<>(16);
    }

    /**
     * Builds a bos_attachment record from one panel entry. The file at the entry's "url" is saved
     * to the file service through saveTempToFileService, and the returned path is stored as
     * fFileId.
     */
    public static DynamicObject createDynamicObject(Map<String, Object> url, Long pkId) {
        String urlstr = AttachmentServiceHelper.saveTempToFileService(url.get("url").toString(), "bcm", "bcm_rptadjust", pkId, url.get("name").toString());
        DynamicObject dynObj = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
        dynObj.set("fBillType", "bcm_rptadjust");
        dynObj.set("fnumber", url.get("uid"));
        dynObj.set("fInterID", pkId);
        dynObj.set("fFileId", urlstr);
        dynObj.set("fAttachmentName", url.get("name"));
        String name = (String)url.getOrDefault("name","");
        String[] split = name.split("\\.");
        // The extension is the text after the last dot, so "report.v2.xlsx" gives "xlsx". A name
        // without a dot, such as "readme", takes the entry's "type" instead.
        if(split.length>1) {
            dynObj.set("fExtName", split[split.length-1]);
        }else {
            dynObj.set("fExtName", url.get("type"));
        }

        dynObj.set("fAttachmentSize", url.get("size"));
        dynObj.set("FBillStatus", "A");
        dynObj.set("fCreateMen_Id", RequestContext.get().getCurrUserId());
        dynObj.set("fCreateTime", url.get("createdate"));
        dynObj.set("fModifyMen_Id", RequestContext.get().getCurrUserId());
        dynObj.set("fModifyTime", url.get("lastModified"));
        dynObj.set("fattachmentpanel", "attachmentpanelap");
        dynObj.set("fdescription", url.get("description"));
        return dynObj;
    }
}
