/*
 * Fills the list with the four shared columns: aggregation, storage type, last modifier and last
 * modify time. Each is built by the inherited createListColumn and appended in array order.
 */
package kd.fi.bcm.formplugin.dimension.vo;

import kd.bos.dataentity.resource.ResManager;

/**
 * 其他维度列表混合列
 */
public class OtherColumns extends BaseColumns {
    private static final long serialVersionUID = 1L;

    public OtherColumns() {
        // Field names match FYColumns, but captions load under OtherColumns_ resource keys.
        String[][] arrays = { new String[] { ResManager.loadKDString("聚合算法", "OtherColumns_0", "fi-bcm-formplugin"), "aggoprt" }, new String[] { ResManager.loadKDString("存储类型", "OtherColumns_1", "fi-bcm-formplugin"), "storagetype" }, new String[] { ResManager.loadKDString("最后修改人", "OtherColumns_2", "fi-bcm-formplugin"), "modifier.name" }, new String[] { ResManager.loadKDString("最后修改时间", "OtherColumns_3", "fi-bcm-formplugin"), "modifytime" } };
        for (String[] arr : arrays) {
            this.add(createListColumn(arr));
        }
    }
}
