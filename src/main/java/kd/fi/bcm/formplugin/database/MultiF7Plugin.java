/*
 * Intermediate form that opens a multi-member selector for one dimension and relays the selection
 * to its own parent. afterCreateNewData loads the dimension named by dimId, builds a sign from
 * member model and dimension number, and stores any previous selection in the page cache under
 * that sign. It then opens the selector; if the dimension is not found, nothing opens. On the
 * selector's close, closedCallBack turns the returned rows into MultiF7Results and returns them in
 * one of two shapes, depending on whether the caller is qing. The form then always closes itself.
 */
package kd.fi.bcm.formplugin.database;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.IFrameMessage;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.basedata.MultiF7Results;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class MultiF7Plugin extends AbstractBaseFormPlugin {

    /**
     * These four fields are set in afterCreateNewData and read by showMulTiF7 to configure the
     * selector.
     */
    private String entity;
    private String sign;
    private long dimId;
    private DynamicObject dim;


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // dimId must be passed as a Long for this cast to succeed.
        dimId = (long) getFormCustomParam("dimId");
        dim = BusinessDataServiceHelper
                .loadSingleFromCache("bcm_dimension", "dseq,number,name,model.id,membermodel", new QFilter[] {new QFilter("id", "=", dimId)});
        if (dim != null) {
            entity = dim.getString("membermodel");
            // For member model "m" and dimension number "Entity" the sign is "m!Entity"; the same
            // string is passed to the selector as its sign parameter.
            sign = entity + "!" + dim.getString("number");
            String value = (String) getFormCustomParam("value");
            if (StringUtils.isNotEmpty(value)) {
                // The incoming value has the JSON form this class returns in closedCallBack, so an
                // earlier selection can be fed back in and cached as a list.
                MultiF7Results mps = JSONObject.parseObject(value, MultiF7Results.class);
                getPageCache().put(sign, SerializationUtils.toJsonString(mps.toList()));
            }
            showMulTiF7();
        }

    }

    private void showMulTiF7() {
        if (dim != null) {
            Map<String, Object> params = new HashMap<String, Object>();
            // 成员选择
            FormShowParameter para = new FormShowParameter();
            // The intercompany dimension, matched case-insensitively by number, gets its own
            // selector form; every other dimension uses the base one.
            if (DimTypesEnum.INTERCOMPANY.getNumber().equalsIgnoreCase(dim.getString("number"))) {
                para.setFormId("bcm_mulmemberf7_tem_ic");
            } else {
                para.setFormId("bcm_mulmemberf7base_tem");
            }
            para.getOpenStyle().setShowType(ShowType.Modal);
            // The model id is stored in this page cache and in the plugin's page cache.
            this.getPageCache().put("KEY_MODEL_ID", dim.getString("model.id"));
            getPlugin().getPageCache().put("KEY_MODEL_ID", dim.getString("model.id"));

            params.put("dimension", dim.getInt("dseq") + "");
            params.put("sign", sign);
            para.setCustomParams(params);
            para.setCustomParam("isincludeorg", ResManager.loadKDString("合并录入,个别报表,合并报表", "MultiF7Plugin_0",
                    "fi-bcm-formplugin", new Object[0]));//控制返回的成员类型
            para.setCaption(String.format(ResManager.loadKDString("成员选择 - %s", "MultiF7Plugin_1",
                    "fi-bcm-formplugin", new Object[0]), dim.getString("name")));
            // The callback ties the selector's close event back to closedCallBack of this plugin.
            CloseCallBack closeCallBack = new CloseCallBack(this, "key");
            para.setCloseCallBack(closeCallBack);
            getView().showForm(para);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent cb) {
        super.closedCallBack(cb);
        DynamicObjectCollection doc = (DynamicObjectCollection) cb.getReturnData();
        MultiF7Results mps = MultiF7Results.buildParam(doc);

        // When no result is built, nothing goes back to the parent, but the form still closes
        // below.
        if (mps != null) {
            String callFrom = (String) getFormCustomParam("callFrom");

            // A qing caller gets an iframe message of type qing_hierarchy_filter whose origin is
            // the qing page id. It is wrapped with the control key so the parent can route it.
            if("qing".equals(callFrom)){
                //在qing控件中使用
                String qingPageId =(String) getFormCustomParam("qingPageId");
                String controlKey =(String) getFormCustomParam("controlKey");
                String hierarchy =(String) getFormCustomParam("hierarchy");
                IFrameMessage message = new IFrameMessage();
                message.setType("qing_hierarchy_filter");
                message.setOrigin(qingPageId);

                Map<Object, Object> rs = new HashMap<>();
                rs.put("hierarchy ",hierarchy);
                rs.put("value", JSONObject.toJSON(mps).toString());
                rs.put("text", mps.getShowText());
                rs.put("pageId", qingPageId);
                message.setContent(rs);

                Map<String, Object> map = new HashMap<>();
                map.put("controlKey",controlKey);
                map.put("msg",message);
                getView().returnDataToParent(map);
            }else{
                // Every other caller gets the display text and the JSON form of the results.
                Map<String, String> map = new HashMap<>();
                map.put("text", mps.getShowText());
                map.put("value", JSONObject.toJSON(mps).toString());
                getView().returnDataToParent(map);
            }
        }
        getView().close();
    }

}
