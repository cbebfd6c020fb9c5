/*
 * Filters the enum-value F7 tree to one model and enum item, optionally hiding the descendants of
 * a given node and one record by id. Nodes are labelled "code name" and ordered by level, then
 * dseq.
 */
package kd.fi.bcm.formplugin.dimension;

import java.util.EventObject;

import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.common.util.LongUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * BCM-枚举值 F7 树 插件
 */
public class EnumValueF7Plugin extends AbstractTreeListPlugin {

    @Override
    public void initialize() {
        super.initialize();
        getTreeModel().setTextFormat("{code} {name}");
    }

    @Override
    public void initializeTree(EventObject e) {
        // 加滤
        super.initializeTree(e);
        // Cast to Long here, whereas the edit form receives this param as a String.
        long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        long id = LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam("pkid"));
        long enumItemId = LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam("enumitemKey"));
        String longNumber = (String) this.getView().getFormShowParameter().getCustomParam("longNumber");

        QFilter qf = new QFilter("model", "=", modelId);
        qf.and(new QFilter("enumitemid", "=", enumItemId));
        if(StringUtils.isNotEmpty(longNumber)) {
        	// Excludes descendants of the given node; e.g. longNumber "A" hides "A!B" but not "A"
        	// itself.
        	qf.and(new QFilter("longnumber", "not like", longNumber + "!%"));
        }
        // An id of 0 means no pkid was passed, so no record is excluded.
        if (id != 0L)
            qf.and(new QFilter("id", "!=", id));
        getTreeModel().getTreeFilter().add(qf);
    }

    /**
     * 展开树节点事件，设置树节点排序
     */
    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);
        TreeListModel treeModel = getTreeModel();
        // Ordered by level first, then dseq within each level.
        treeModel.getQueryParas().put("order", "level,dseq");
    }
}
