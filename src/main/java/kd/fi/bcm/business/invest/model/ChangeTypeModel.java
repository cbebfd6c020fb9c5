package kd.fi.bcm.business.invest.model;

import kd.bos.dataentity.entity.DynamicObject;


public class ChangeTypeModel {

    public String number() {
        // PENDING formplugin/util/TreeEntryEntityUtil.java:175; formplugin/util/TreeEntryEntityUtil.java:177
        return null;
    }

    public boolean GetIsdefault() {
        // PENDING formplugin/util/TreeEntryEntityUtil.java:175; formplugin/dimension/util/DimensionUtil.java:624
        return false;
    }

    public Object change() {
        // PENDING formplugin/util/TreeEntryEntityUtil.java:175; formplugin/dimension/util/DimensionUtil.java:625
        return null;
    }

    public String name() {
        // PENDING formplugin/util/TreeEntryEntityUtil.java:177; formplugin/invest/InvrelationSearchSetPlugin.java:139
        return null;
    }

    public boolean isdefault() {
        // PENDING formplugin/invest/InvrelationSearchSetPlugin.java:140; formplugin/excel/ExcelSerivce.java:1900
        return false;
    }

    public Object getRealChangeType() {
        // PENDING formplugin/invest/InvRelationSearchPlugin.java:4449
        return null;
    }

    public ChangeTypeModel(DynamicObject dy) {
        // PENDING ctor formplugin/dimension/util/DimensionUtil.java:633
    }

}
