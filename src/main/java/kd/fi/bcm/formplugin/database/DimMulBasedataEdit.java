/*
 * A multi-select dimension-member control that opens bcm_mulmemberf7base_tem, or a subclass's form
 * id, as a modal picker. The picker is titled with the dimension name looked up from paramvalue
 * and the model id in the page cache. On close, it serializes the picked rows into the page cache
 * under the control key and records under key + "pro" whether the first row has a pid. It compares
 * that with whether the key ends in "p" to choose between setting member ids on the field and
 * flagging a change via changesign. Subclasses can supply a form id and extra parameters, and can
 * override both outcome methods.
 */
package kd.fi.bcm.formplugin.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.MulBasedataEdit;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;

/**
 * 批量成员选择框
 * 
 */
public class DimMulBasedataEdit extends MulBasedataEdit{
	private int paramvalue;
	private String sign;
	

	
    /**
     * 用于传递额外参数
     */
    private Map<String,Object> params = new HashMap<>();

    @Override
    public void click() {
        FormShowParameter para = null;
        para = new FormShowParameter();
        para.setFormId(getFormId());
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setCustomParams(getCustomParams());
        IPageCache pageCache = this.getView().getService(IPageCache.class);
        // KEY_MODEL_ID must already be in the page cache, and getDimByDseq must find a dimension
        // for paramvalue, because getString is called on its result directly for the caption.
        String modelId = pageCache.get("KEY_MODEL_ID");
        para.setCaption(String.format(ResManager.loadKDString("成员选择 - %s", "DimMulBasedataEdit_0", "fi-bcm-formplugin", new Object[0]), QueryDimensionServiceHelper.getDimByDseq(paramvalue, modelId).getString("name")));
        CloseCallBack closeCallBack = new CloseCallBack();
        closeCallBack.setControlKey(this.getKey());
        para.setCloseCallBack(closeCallBack);
        this.getView().showForm(para);
    }


	public void setParams(int param) {
		this.paramvalue = param;
	}
	public void setSign(String sign) {
		this.sign = sign;
	}
	public void getLookUpList(List<Object> arg) {
	}
    /**
     * f7选择页面对应form id
     * @return
     */
    protected String getFormId(){
        return "bcm_mulmemberf7base_tem";
    }

    /**
     * 设置额外参数，需要开放给子类/其它插件
     * @param params
     */
    protected void setCustomParams(Map<String,Object> params){
        this.params.putAll(params);
    }
    private Map<String,Object> getCustomParams(){
        // dimension is sent as a string, so 3 becomes "3". These two keys overwrite any same-named
        // keys passed in through setCustomParams.
        params.put("dimension", this.paramvalue + "");
        params.put("sign", sign);
        return params;
    }

    public void setItemByNumber(String number) {
    	// Clears both the cached row list and the field value for this control's key.
    	IPageCache pageCache = this.getView().getService(IPageCache.class);
    	pageCache.put(this.getKey(), null);
        this.getModel().setValue(this.getKey(), null);
    }
    public void closedCallBack(ClosedCallBackEvent e) {
        DynamicObjectCollection doc = (DynamicObjectCollection) e.getReturnData();
        if (doc == null) {
            return;
        }
        IPageCache pageCache = this.getView().getService(IPageCache.class);
        // before is "true" for a key ending in p and "false" otherwise. It is compared with the
        // pid flag stored under key + "pro" below.
        String before = this.getKey().endsWith("p") ? "true":"false";
        if (doc != null && doc.size() > 0) {
            // Only the first row decides the pro flag: a null or blank pid in column 6 gives
            // "false", anything else gives "true".
            if(doc.get(0).get(6) == null || StringUtils.isEmpty(doc.get(0).getString(6).trim())) {
                pageCache.put(this.getKey()+"pro", "false");
            } else {
                pageCache.put(this.getKey()+"pro", "true");
            }
            List<Map<String,String>> list = new ArrayList<>(doc.size());
            Object[] ids = new Object[doc.size()];
            for (int i = 0; i < doc.size(); i++) {
                // The ids array holds column 4 of each row in order and is what
                // setDimensionMemberValue writes into the field.
                ids[i]=doc.get(i).get(4);
                Map<String,String> map = new HashMap<>();
                // Columns are read by position (4 id, 5 scope, 2 number, 3 name, 6 pid); a null in
                // any of them except pid throws here.
                map.put("id", doc.get(i).get(4).toString());
                map.put("scope", doc.get(i).get(5).toString());
                map.put("number", doc.get(i).get(2).toString());
                map.put("name", doc.get(i).get(3).toString());
                map.put("pid", doc.get(i).get(6) == null ? null : doc.get(i).get(6).toString());
                list.add(map);
            }
            // The cached JSON list keeps id, scope, number, name and pid for every row, replacing
            // any earlier list for this key.
            pageCache.put(this.getKey(), SerializationUtils.toJsonString(list));
            String after = pageCache.get(this.getKey() + "pro");
            // For example, a key ending in p with a first row that has a pid gives true and true,
            // so change is "false" and the ids are set. The same key with no pid gives a mismatch,
            // so change is "true" and only changesign is written.
            if(before.equals(after)) {
                pageCache.put("change", "false");
                setDimensionMemberValue(ids,pageCache);
            }else {
                pageCache.put("change", "true");
                setdeafultPropertyValue(pageCache);
            }
        } else {
        	// An empty collection clears the field to an empty array and removes the cached list.
        	// A null result returned earlier and leaves everything unchanged.
        	this.getModel().setValue(this.getKey(), new Object[] {});
            pageCache.put(this.getKey(), null);
            this.getView().updateView(this.getKey());
        }
    }


	protected void setdeafultPropertyValue(IPageCache pageCache) {
		// Stores this control's key in the changesign field instead of setting member ids, so the
		// field value itself is left as it was.
		this.getModel().setValue("changesign", this.getKey());
	}


	protected void setDimensionMemberValue(Object[] ids, IPageCache pageCache) {
		// The field is set to the raw id array and then refreshed in the view so the new members
		// show.
		this.getModel().setValue(this.getKey(), ids);
        this.getView().updateView(this.getKey());
	}



}
