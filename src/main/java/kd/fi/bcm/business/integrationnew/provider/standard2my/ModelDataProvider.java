package kd.fi.bcm.business.integrationnew.provider.standard2my;

import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.spread.datacollect.SpecialCalLogic;
import kd.bos.util.StringUtils;

import java.util.Map;

import java.util.List;

public class ModelDataProvider {
    public Object QueryServiceHelper;
    public Object ConvertUtil;
    public List<Object> StringUtils;
    public Object JsonSerializerUtil;
    public Object SpecialCalLogic;
    public Object ConfigServiceHelper;

    public static Map<String, Object> queryOlap(String text, List<String> list, Map<String,Object> map, Object value) {
        // Missing: the OLAP query engine is not in this repo.
        return null;
    }

}
