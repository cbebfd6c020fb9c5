package kd.fi.bcm.business.integrationnew.ctx;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.spread.domain.PageDimDomain;

public interface IIntegrateContext {

    PageDimDomain getCustomParam(String text);

    Object getFy();

    Object getPeriod();

    Object getModel();

    Object getOrg();

    void putCustomParam(String text, Map<String,String> mappedOrg);

    void putCustomParam(String text, List<TemplateModel> models);

    Object getCurrency();

    Object getSchema();

    void putCustomParam(String text, String text2);

    Set<Long> getTemplateIds();

    List<Object> getTargetDefaultValsMap();

    void putCustomParam(String text, int insertOlapCount);

    void putCustomParam(String text, Object value);

    Object getMappedRelation();

}
