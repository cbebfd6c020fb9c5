/*
 * Builds the list columns for the account dimension: seven caption and field pairs are each turned
 * into a column by the inherited createListColumn and appended in array order. That array order
 * becomes the column order.
 */
package kd.fi.bcm.formplugin.dimension.vo;

import kd.bos.dataentity.resource.ResManager;

/**
 * Description 科目维度动态混合列
 */
public class AccountColumns extends BaseColumns {

    private static final long serialVersionUID = 1L;

    public AccountColumns() {
        // Captions are loaded by resource key. Each row must keep the caption at index 0 and the
        // field name at index 1, as createListColumn reads them.
        String[][] arrays = { new String[] { ResManager.loadKDString("聚合算法", "AccountColumns_0", "fi-bcm-formplugin"), "aggoprt" }, new String[] { ResManager.loadKDString("存储类型", "AccountColumns_1", "fi-bcm-formplugin"), "storagetype" }, new String[] { ResManager.loadKDString("科目类型", "AccountColumns_2", "fi-bcm-formplugin"), "accounttype" }, new String[] { ResManager.loadKDString("借贷算法", "AccountColumns_3", "fi-bcm-formplugin"), "drcrdirect" }, new String[] { ResManager.loadKDString("数据类型", "AccountColumns_4", "fi-bcm-formplugin"), "datatype" }, new String[] { ResManager.loadKDString("最后修改人", "AccountColumns_5", "fi-bcm-formplugin"), "modifier.name" }, new String[] { ResManager.loadKDString("最后修改时间", "AccountColumns_6", "fi-bcm-formplugin"), "modifytime" } };
        for (String[] arr : arrays) {
            this.add(createListColumn(arr));
        }
    }
}
