package kd.fi.bcm.business.formula.calculate.ctx;

import java.util.List;
import java.util.Map;

public interface ICalContext {

    void setProperty(String text, long entityId);

    void setProperty(String text, String tempNumber);

    void setProperty(String text, boolean flag);

    void setProperty(String text, Map<String,List<String>> org2TempNums);

    Object getOrg();

    void setProperty(String text, List<Long> v);

    void setProperty(String text, Long entityId);

}
