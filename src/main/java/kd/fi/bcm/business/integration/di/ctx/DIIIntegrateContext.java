package kd.fi.bcm.business.integration.di.ctx;

import java.util.List;

public interface DIIIntegrateContext {

    List<DIMappedRow> getSimpleMappingByKey(String floatItemDim);

    List<Object> getDefMapping();

}
