package kd.fi.bcm.business.integration.di.service;

import kd.bos.dataentity.entity.DynamicObject;

import java.util.List;

public class DIExtendDim4SchemeService {
    private List<Object> fieldNumber2Name_DT_ID;

    public List<Object> getFieldNumber2Name_DT_ID() {
        return fieldNumber2Name_DT_ID;
    }

    public DIExtendDim4SchemeService(DynamicObject scheme) {
        // PENDING ctor formplugin/intergration/di/DIExecuteDetailPlugin.java:360
    }

}
