package kd.fi.bcm.business.invest.changecase;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class InvChangeTypeServiceHelper {

    public static DynamicObjectCollection findChangeType(long modelId) {
        // PENDING formplugin/invest/InvDynamicStockRadioImportPlugin.java:165
        return null;
    }

    public static QFilter invShareRelaF7ChangeTypeFilter(long modelId) {
        // PENDING formplugin/invest/InvShareChangePlugin.java:909
        return null;
    }

}
