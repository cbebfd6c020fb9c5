package kd.fi.bcm.business.invest.function;

import kd.bos.dataentity.entity.DynamicObject;

public interface QuadraConsumer<T,U,V,W> {
    void accept(DynamicObject model, DynamicObject scenario, DynamicObject year, DynamicObject period);

}
