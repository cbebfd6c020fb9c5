/*
 * Snapshots each entry row's isshow value into the page cache when data is bound, passes that
 * cache to OperationLogUtil.writeConfigLog after a save, and deletes those cache keys before the
 * form closes. The three handlers share the page cache as their state, and each key is the row's
 * presetname followed by the page id. afterBindData must run before the save so that the log call
 * receives the values the rows had when the form opened. In view status the save button is hidden,
 * so only an editable form can reach the save branch.
 */
package kd.fi.bcm.formplugin.intergration;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.config.AbstractConfigBatchPlugin;

public class AcctCollectConfigPlugin extends AbstractConfigBatchPlugin {
    private static final String PRESETNAME = "presetname";
    private static final String ISSHOW = "isshow";
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 查看状态,隐藏保存按钮
        if (OperationStatus.VIEW.equals(this.getView().getFormShowParameter().getStatus())) {
            this.getView().setVisible(false, "btnsave");
        }
        // 存储原始状态到缓存
        DynamicObjectCollection entry = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
        IPageCache pageCache = this.getPageCache();
        String pageId = this.getView().getPageId();
        if (entry != null && entry.size() > 0) {
            for (DynamicObject row : entry) {
                // Appending the page id keeps the keys of two open pages of this form apart. Two
                // rows with the same preset name on one page share a key, so the later row's value
                // wins.
                pageCache.put(row.getString(PRESETNAME) + pageId, row.getString(ISSHOW));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // 保存后记录日志
        if ("save".equals(e.getOperateKey())) {
            DynamicObjectCollection entry = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
            IPageCache pageCache = this.getPageCache();
            IFormView view = this.getView();
            long modelId = this.getModelId();
            // Passes the rows as they are after the save together with the cache that still holds
            // the values captured at bind time.
            OperationLogUtil.writeConfigLog(entry,pageCache,view,modelId,true);
        }
    }
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // 删除缓存中的数据
        DynamicObjectCollection entry = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        if (entry != null && entry.size() > 0) {
            String pageId = this.getView().getPageId();
            IPageCache pageCache = this.getPageCache();
            for (DynamicObject row : entry) {
                // Only keys holding a non-empty value are removed, so rows added after binding,
                // which have no key, are skipped.
                String originStatus = pageCache.get(row.getString(PRESETNAME) + pageId);
                if (StringUtils.isNotEmpty(originStatus)) {
                    pageCache.remove(row.getString(PRESETNAME) + pageId);
                }
            }
        }
    }
}
