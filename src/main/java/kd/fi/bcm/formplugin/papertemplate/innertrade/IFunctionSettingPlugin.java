/*
 * Provides default behaviour for function-setting dialogs that pick an extend model and field
 * through the bcm_structofextend_f7 picker. setFormShowParameter opens the picker modally and
 * seeds it, via getParams, with the current selection, the three control keys and context values
 * taken from the host form's custom params. When the picker closes, setExtendValue writes the
 * returned model id, field id and combined name text back under those control keys. getTemplateDyn
 * loads the paper template named by the templateid custom param.
 */
package kd.fi.bcm.formplugin.papertemplate.innertrade;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.formplugin.BCMBaseFunction;

public interface IFunctionSettingPlugin extends IFormPlugin, BCMBaseFunction {


    /**
     * This is the action id set on the picker's close callback; setExtendValue acts only on
     * callbacks that carry it.
     */
    String ACTION_ID="extendmodel";


    default void setFormShowParameter(IDataModel dataModel,FormShowParameter formShowParameter,
                                      String actionId,String caption,String keyModel,String keyField,String keyText){
        //设置弹出到哪张表单
        formShowParameter.setFormId("bcm_structofextend_f7");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        if (StringUtils.isEmpty(caption)){
            caption = ResManager.loadKDString("可选拓展维度成员列表", "AbstractFunctionSettingPlugin_0","fi-bcm-formplugin", new Object[0]);
        }
        formShowParameter.setCaption(caption);
        formShowParameter.getCustomParams().putAll(getParams(dataModel,keyModel,keyField,keyText));
        // setExtendValue applies the result only when the caller passes ACTION_ID as actionId
        // here.
        formShowParameter.setCloseCallBack(new CloseCallBack(this,actionId));
    }

    default Map<String,Object> getParams(IDataModel dataModel,String keyModel,String keyField,String keyText){
        Map<String,Object> params = new HashMap<>();
        DynamicObject modelDyn = (DynamicObject)dataModel.getValue(keyModel);
        // The model and field are sent only when set, and a field id of 0 counts as unset, so an
        // empty form opens the picker with no preselection.
        if(Objects.nonNull(modelDyn)){
            params.put("model",modelDyn.getLong("id"));
        }
        Long fieldId = (Long)dataModel.getValue(keyField);
        if (fieldId != null && fieldId != 0){
            params.put("field",fieldId);
        }
        params.put("KEY_MODEL_ID",getModelId());
        // The three control keys go to the picker as a Tuple and are read back in setExtendValue
        // as a JSONObject under p1, p2 and p3.
        params.put("controlKey",new Tuple<>(keyModel,keyField,keyText));
        params.put("templateid",getFormCustomParam("templateid"));
        params.put("seller",getFormCustomParam("seller"));
        params.put("purchaser",getFormCustomParam("purchaser"));
        params.put("mergenode",getFormCustomParam("mergenode"));
        return params;
    }

    default void setExtendValue(IDataModel dataModel,String actionId,Object returnData){
        if (!ACTION_ID.equals(actionId)) {
            return;
        }
        // Return data that is not a Tuple, including null, leaves every value untouched.
        if(returnData instanceof Tuple){
            Tuple data = (Tuple)returnData;
            JSONObject controlKey = (JSONObject) data.p3;
            if (Objects.isNull(controlKey)) {
                return;
            }
            Long extendModelId = (Long)data.p1;
            if (Objects.nonNull(extendModelId)){
                dataModel.setValue((String) controlKey.get("p1"),extendModelId);
            }
            // The field tuple carries the id in p1 and the name in p3. When a model comes back
            // without a field, the field is cleared so no field from an earlier model remains.
            Tuple<Long,String,String> extendField = (Tuple<Long,String,String>)data.p2;
            if(extendField != null){
                dataModel.setValue((String) controlKey.get("p2"),extendField.p1);
            }else if(extendModelId != null){
                dataModel.setValue((String) controlKey.get("p2"),null);
            }

            DynamicObject p1Dyn = (DynamicObject)getValue((String) controlKey.get("p1"));

            String p1Name =  Objects.nonNull(p1Dyn) ? p1Dyn.getString("name") : "";
            String fieldName = extendField != null ? extendField.p3 : "";
            // The text is rewritten as model name@field name, with either side empty when missing,
            // so a model named Sales without a field gives "Sales@".
            dataModel.setValue((String) controlKey.get("p3"), p1Name + "@" + fieldName);
        }
    }

    /**
     * Reads the template whose id is the templateid custom param, returning its id, number, name,
     * seller, purchaser and mergenode.
     */
    default DynamicObject getTemplateDyn(){
        Long templateId=(Long) this.getFormCustomParam("templateid");
        QFilter templateFilter = new QFilter("id", "=", templateId);
        return QueryServiceHelper.queryOne("bcm_papertemplate", "id,number,name,seller,purchaser,mergenode",
                new QFilter[]{templateFilter});
    }
}
