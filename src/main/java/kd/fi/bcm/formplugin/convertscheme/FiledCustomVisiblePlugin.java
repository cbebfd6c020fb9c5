/*
 * Hides the namerds column in a list by setting its visibility to 0 before the list columns are
 * created.
 */
package kd.fi.bcm.formplugin.convertscheme;

import java.util.EventObject;
import java.util.List;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.IListColumn;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * @description: 隐藏列表中的namerds字段
 */
public class FiledCustomVisiblePlugin extends AbstractListPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        //控制栏目字段显示隐藏
        List<IListColumn> listColumns = args.getListColumns();
        listColumns.forEach(col -> {
            //隐藏namerds字段
            if (col.getListFieldKey().equals("namerds")) {
                // Only the column whose list field key is exactly "namerds" is changed; every
                // other column keeps its visibility.
                col.setVisible(0);
            }
        });
    }




}
