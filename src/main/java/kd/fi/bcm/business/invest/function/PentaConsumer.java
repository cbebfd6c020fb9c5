package kd.fi.bcm.business.invest.function;

import kd.bos.dataentity.entity.DynamicObject;

public interface PentaConsumer<T,U,V,W,X> {
    void accept(DynamicObject model, DynamicObject scenario, DynamicObject year, DynamicObject period, String selectedNodeId);

}
