/*
 * Holds one import row wrapper together with an enum-value entity, both set once in the
 * constructor and only read afterwards.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.enums;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportBillIndexWrap;

/**
 * <p>枚举值信息包装</p>
 */
public class PersistEntryEnum {
    // 导入数据行
    private ImportBillIndexWrap billWrap;

    private DynamicObject enumValueDy;

    public PersistEntryEnum(ImportBillIndexWrap billWrap, DynamicObject enumValueDy) {
        // Both references are stored as passed, not copied.
        this.billWrap = billWrap;
        this.enumValueDy = enumValueDy;
    }

    public ImportBillIndexWrap getBillWrap() {
        return billWrap;
    }

    public DynamicObject getEnumValueDy() {
        return enumValueDy;
    }
}
