/*
 * Fills the list with five columns: aggregation, storage type, history-record flag, last modifier
 * and last modify time. Each is built by the inherited createListColumn and appended in array
 * order.
 */
package kd.fi.bcm.formplugin.dimension.vo;

import kd.bos.dataentity.resource.ResManager;

/**
 * Description 场景维度动态混合列
 */
public class SceneColumns extends BaseColumns {

    private static final long serialVersionUID = 1L;

    public SceneColumns() {
        // The history-record flag field, enablehisrec, is the one column this set adds over
        // OtherColumns.
        String[][] arrays = { new String[] { ResManager.loadKDString("聚合算法", "SceneColumns_0", "fi-bcm-formplugin"), "aggoprt" }, new String[] { ResManager.loadKDString("存储类型", "SceneColumns_1", "fi-bcm-formplugin"), "storagetype" }, new String[] { ResManager.loadKDString("是否启用历史记录", "SceneColumns_2", "fi-bcm-formplugin"), "enablehisrec" }, new String[] { ResManager.loadKDString("最后修改人", "SceneColumns_3", "fi-bcm-formplugin"), "modifier.name" }, new String[] { ResManager.loadKDString("最后修改时间", "SceneColumns_4", "fi-bcm-formplugin"), "modifytime" } };
        for (String[] arr : arrays) {
            this.add(createListColumn(arr));
        }
    }
}
