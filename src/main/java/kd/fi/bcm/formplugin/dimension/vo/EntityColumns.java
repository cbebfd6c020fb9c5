/*
 * Builds the entity dimension's list columns from six caption and field pairs. Each pair is turned
 * into a column by the inherited createListColumn and appended in array order, which sets the
 * column order.
 */
package kd.fi.bcm.formplugin.dimension.vo;

import kd.bos.dataentity.resource.ResManager;

/**
 * Description 实体维度动态混合列
 */
public class EntityColumns extends BaseColumns {

    private static final long serialVersionUID = 1L;

    public EntityColumns() {
        // Unlike the other dimensions here, this set has no modifier or modify-time columns. It
        // adds default currency, effective date, expiry date and clearing flag fields instead.
        String[][] arrays = { new String[] { ResManager.loadKDString("聚合算法", "EntityColumns_0", "fi-bcm-formplugin"), "aggoprt" }, new String[] { ResManager.loadKDString("存储类型", "EntityColumns_1", "fi-bcm-formplugin"), "storagetype" }, new String[] { ResManager.loadKDString("默认币别", "EntityColumns_2", "fi-bcm-formplugin"), "currency.name" }, new String[] { ResManager.loadKDString("生效日期", "EntityColumns_3", "fi-bcm-formplugin"), "effdate" }, new String[] { ResManager.loadKDString("失效日期", "EntityColumns_4", "fi-bcm-formplugin"), "expdate" }, new String[] { ResManager.loadKDString("是否清算", "EntityColumns_5", "fi-bcm-formplugin"), "isclearorg" } };
        for (String[] arr : arrays) {
            this.add(createListColumn(arr));
        }
    }
}
