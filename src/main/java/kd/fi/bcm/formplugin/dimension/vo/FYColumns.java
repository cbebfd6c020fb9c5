/*
 * Fills the list with four columns: aggregation, storage type, last modifier and last modify time.
 * Each is made by the inherited createListColumn and kept in array order.
 */
package kd.fi.bcm.formplugin.dimension.vo;

import kd.bos.dataentity.resource.ResManager;

/**
 * Description 年度维度动态混合列
 */
public class FYColumns extends BaseColumns {

    private static final long serialVersionUID = 1L;

    public FYColumns() {
        // OtherColumns uses the same four fields, but these captions load under FYColumns_ keys,
        // so each class can be translated separately.
        String[][] arrays = { new String[] { ResManager.loadKDString("聚合算法", "FYColumns_0", "fi-bcm-formplugin"), "aggoprt" }, new String[] { ResManager.loadKDString("存储类型", "FYColumns_1", "fi-bcm-formplugin"), "storagetype" }, new String[] { ResManager.loadKDString("最后修改人", "FYColumns_2", "fi-bcm-formplugin"), "modifier.name" }, new String[] { ResManager.loadKDString("最后修改时间", "FYColumns_3", "fi-bcm-formplugin"), "modifytime" } };
        for (String[] arr : arrays) {
            this.add(createListColumn(arr));
        }
    }
}
