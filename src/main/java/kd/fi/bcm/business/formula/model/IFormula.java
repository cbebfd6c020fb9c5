package kd.fi.bcm.business.formula.model;

import java.util.List;

public interface IFormula {

    List<Object> getParamList();

    String getUUID();

    String getName();

}
