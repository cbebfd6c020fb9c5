/*
 * Extends a multiple-member picker so that closing it hands back the selection it opened with, and
 * so that the cslscheme lookup hides records the current user is not permitted to use.
 * afterCreateNewData saves a snapshot of the entry rows as a Base64 string in the page cache. The
 * close button later reads that snapshot and returns it to the parent view, so edits made in the
 * dialog are dropped. The snapshot must therefore exist before the close button is clicked.
 */
package kd.fi.bcm.formplugin.logmanage;

import com.google.common.collect.ArrayListMultimap;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.formplugin.template.MultipleMemberF7TemPlugin;

import org.apache.commons.lang3.StringUtils;

public class AuditLogMultipleMemberF7Plugin extends MultipleMemberF7TemPlugin {

    private static final String CACHE_KEY_INIT_SELECTED_ITEMS = "init_selected_items";
    private static final String KEY_CLOSE = "btnclose";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(KEY_CLOSE);
    }

    @Override
    public void click(EventObject evt) {
        if (KEY_CLOSE.equals(((Control) evt.getSource()).getKey())) {
            // The string was written in afterCreateNewData; deserializing it builds a separate
            // collection, so later edits to the form's entry do not reach what is returned.
            String initSelectedItems = getPageCache().get(CACHE_KEY_INIT_SELECTED_ITEMS);
            // 反序列化
            DynamicObjectCollection initSelectedItem = (DynamicObjectCollection) SerializationUtils.deSerializeFromBase64(initSelectedItems);
            // 点击关闭按钮返回初始选中的数据
            getView().returnDataToParent(initSelectedItem);
            getView().close();
        } else {
            super.click(evt);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IPageCache pageCache = this.getPageCache();
        // 初始选中记录序列化后存入页面缓存
        DynamicObjectCollection selectedItem = getModel().getEntryEntity(entryentity);
        // Taken after the superclass has run, so it holds whatever rows the entry has when the
        // dialog first opens.
        pageCache.put(CACHE_KEY_INIT_SELECTED_ITEMS, SerializationUtils.serializeToBase64(selectedItem));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        super.beforeF7Select(e);
        String key = ((Control) e.getSource()).getKey();
        if ("cslscheme".equals(key)) {
            List<Long> noPermListIds = getAllNoPermListIds();
            // Excludes every id returned by getAllNoPermListIds; with an empty model id that list
            // is empty.
            QFilter qFilter = new QFilter("id", "not in", noPermListIds);
            e.getCustomQFilters().add(qFilter);
        }
    }

    private List<Long> getAllNoPermListIds() {
        List<Long> noPermListIds = new ArrayList<>();
        String modelId = String.valueOf(getModelId());
        if (StringUtils.isNotEmpty(modelId)) {
            // Fetches the user's permission map for bcm_cslscheme in this model; the ids kept
            // under key "1" are the ones removed from the cslscheme lookup.
            ArrayListMultimap<String, Long> permissionMapBatch = PermClassEntityHelper.getPermissionMapBatch("bcm_cslscheme", modelId, RequestContext.get().getUserId());
            noPermListIds = permissionMapBatch.get("1");
        }
        return noPermListIds;
    }
}
