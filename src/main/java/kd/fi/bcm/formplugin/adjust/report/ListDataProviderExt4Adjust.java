/*
 * Post-processes each page of list rows so that they show readable text instead of codes. After
 * the base provider loads a page, it reads the model from the first row. It uses that model to
 * turn every row's semicolon-separated process numbers into member names from
 * bcm_processmembertree, and each bussnesstype code into the display text given by
 * AdjustBusinessTypeUtil.getBizType.
 */
package kd.fi.bcm.formplugin.adjust.report;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustBusinessTypeUtil;

public class ListDataProviderExt4Adjust  extends ListDataProvider{

    /**
     * The process member numbers whose names are fetched; any other number in a row has no name in
     * the lookup map.
     */
    private List<String> select =  Arrays.asList("IRpt","CS","DADJ","DEJE","ADJ","EJE",
            "EICA","EIT","EOE","ECF","EOther","CCADJ","CADJ","ERAdj","RAdj");
    @Override
    public DynamicObjectCollection getData(int start, int limit) {

        DynamicObjectCollection doc = super.getData(start, limit);
        DynamicObject model = null;
        if (doc.size()>0) {
            // The names are looked up only for the first row's model and applied to every row on
            // the page.
            model = doc.get(0).getDynamicObject("model");
            long modelId = model.getLong("id");
            Map<String, String> bizTypeShow = AdjustBusinessTypeUtil.getBizType(modelId);
            Map<String,String> map=getProcessName4Numbers(modelId);
            for (DynamicObject dd:doc){
                String numbers = dd.getString("process");
                String snumber[] = numbers.split(";");
                StringBuilder sb=new StringBuilder();
                for (String key:snumber) {
                    if (sb.length()>0){
                        sb.append(';');
                    }
                    // An unknown number makes the builder append the text "null"; for example,
                    // "ADJ;XYZ" becomes "<ADJ name>;null".
                    sb.append(map.get(key));
                }
                dd.set("process",sb.toString());
                String bt = dd.getString("bussnesstype");
                // Codes with no display text keep their original value.
                if (null != bizTypeShow.get(bt)) {
                    dd.set("bussnesstype", bizTypeShow.get(bt));
                }
            }
            return doc;

        }else{
            return doc;
        }
    }


    private Map<String,String> getProcessName4Numbers(Long modelId) {
        // Matches by number within the given model, giving a number-to-name map for this model
        // only.
        QFilter filter1 = new QFilter("number", "in", select.toArray());
        QFilter filter2 = new QFilter("model", "=", modelId);
        Map<String, String> map = new HashMap<>(16);
        QueryServiceHelper.query("bcm_processmembertree", "id,name,number", new QFilter[]{filter1, filter2}).
                forEach(p -> map.put(p.getString("number"), p.getString("name")));
        return map;
    }
}
