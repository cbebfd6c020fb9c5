/*
 * Builds four period columns for start month, start day, end month and end day. It uses its own
 * final createListColumn, so every column differs from the base version only in the value passed
 * to setVisible.
 */
package kd.fi.bcm.formplugin.dimension.vo;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.list.ListColumn;

/**
 * Description 期间维度动态混合列
 */
public class PeriodColumns extends BaseColumns {

    private static final long serialVersionUID = 1L;

    public PeriodColumns() {
        // These fields carry none of the aggregation, storage or modifier columns that the other
        // dimensions share.
        String[][] arrays = { new String[] { ResManager.loadKDString("开始月", "PeriodColumns_0", "fi-bcm-formplugin"), "effmonth" }, new String[] { ResManager.loadKDString("开始日", "PeriodColumns_1", "fi-bcm-formplugin"), "effday" }, new String[] { ResManager.loadKDString("结束月", "PeriodColumns_2", "fi-bcm-formplugin"), "expmonth" }, new String[] { ResManager.loadKDString("结束日", "PeriodColumns_3", "fi-bcm-formplugin"), "expday" } };
        for (String[] arr : arrays) {
            // This call resolves to the override below, so all four columns take its visible
            // setting rather than the base one.
            this.add(createListColumn(arr));
        }
    }

    @Override
    protected final ListColumn createListColumn(String[] arr) {
        ListColumn listColumn = new ListColumn();
        listColumn.setCaption(new LocaleString(arr[0]));
        listColumn.setClassName("className");
        listColumn.setFieldName(arr[1]);
        listColumn.setKey("key" + arr[1]);
        listColumn.setListFieldKey(arr[1]);
        listColumn.setSeq(2);
        listColumn.setVisible(0);
        if ("number".equals(listColumn.getFieldName())) {
            listColumn.setHyperlink(true);
        }
        return listColumn;
    }
}
