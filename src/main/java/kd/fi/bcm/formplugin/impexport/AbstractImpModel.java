/*
 * Holds one imported record as two maps filled by the put methods: plain field values and
 * base-data members, both keyed by column key. A repeated key replaces the earlier entry, and the
 * getters return the maps themselves.
 */
package kd.fi.bcm.formplugin.impexport;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractImpModel implements ImpModel {

    protected Map<String, Object> singleFields;
    protected Map<String, ImpBaseDataModel> basedatas;

    protected AbstractImpModel() {
        this.singleFields = new HashMap<>(16);
        this.basedatas = new HashMap<>(16);
    }

    public void putSingeFields(String key, Object value){
        this.singleFields.put(key, value);
    }

    public void putBaseDatas(String key, ImpBaseDataModel basedata){
        this.basedatas.put(key, basedata);
    }

    public Map<String, Object> getSingleFields() {
        return singleFields;
    }

    public Map<String, ImpBaseDataModel> getBasedatas() {
        return basedatas;
    }

}
