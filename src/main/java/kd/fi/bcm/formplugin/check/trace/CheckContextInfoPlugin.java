/*
 * Form plugin that shows the state of a check context as JSON, for one entity at a time. When new
 * data is created, it reads the serialized "checkParam" form parameter, caches the model id,
 * preselects that parameter's entity and renders. Each change to the entity field clears both
 * labels and renders again. refreshInfo rebuilds a CheckContext from the parameter with the chosen
 * entity. It writes the context to labelap and its template map to labelap1.
 */
package kd.fi.bcm.formplugin.check.trace;

import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Label;
import kd.fi.bcm.business.check.CheckContext;
import kd.fi.bcm.business.check.CheckParam;
import kd.fi.bcm.business.check.model.key.CheckTmpl;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.check.CheckBalanceProcessPlugin;

public class CheckContextInfoPlugin extends AbstractBaseFormPlugin {
    /**
     * Field initializers run before this body, so dimKeys already exists here.
     */
    public CheckContextInfoPlugin() {
        this.dimKeys.put("entity", "entity");
    }
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(CheckBalanceProcessPlugin.class);
    private final Map<String, String> dimKeys = new HashMap<>();
    @Override
    public void initialize() {
        super.initialize();

        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        // Maps each key in dimKeys to the COMMON F7 type, which here gives a single-member picker
        // for "entity" only.
        asMapF7toType(new ArrayList<>(dimKeys.keySet()), SingleF7TypeEnum.COMMON, map);
        initSingleMemberF7(map);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // If the parameter is missing or does not deserialize, nothing is cached or preselected
        // and the labels stay empty.
        CheckParam checkparam = (CheckParam) deSerializedBytes((String) this.getFormCustomParam("checkParam"));
        if (null != checkparam) {
            // The model id is cached as a string, so an id of 100 is stored as "100".
            this.getPageCache().put("KEY_MODEL_ID", checkparam.getModel().p1 + "");
            this.getModel().setValue("entity", checkparam.getEntity().p1);
            refreshInfo();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        if ("entity".equals(e.getProperty().getName())) {
            Label lblTip = (Label)this.getControl("labelap");
            // Clearing both labels first means old output does not stay on screen if the refresh
            // returns early or fails.
            lblTip.setText("");
            Label lblTip1 = (Label)this.getControl("labelap1");
            lblTip1.setText("");
            refreshInfo();
        }
    }


    private void refreshInfo() {
        try{
            // Read again on each call, so the entity set below only lives in this call's copy.
            CheckParam checkparam = (CheckParam) deSerializedBytes((String) this.getFormCustomParam("checkParam"));
            if (null == checkparam) {
                return;
            }
            Object entity = this.getModel().getValue("entity");
            // With no entity chosen, the parameter keeps the entity it was serialized with.
            if (null != entity){
                DynamicObject entityDy = (DynamicObject)entity;
                checkparam.setEntity(Pair.onePair(entityDy.getLong("id"),entityDy.getString("number")));
            }
            CheckContext ctx = new CheckContext(checkparam);
            // Taken before being set to null below, so it can still be shown in the second label.
            Map<String, List<CheckTmpl>> checkTmplMap = ctx.getCheckTmplMap();
            // Clearing these entries and the template map keeps them out of the context JSON.
            ctx.putProperty("TmplCellMemberRangeMap",null);
            ctx.putProperty("TmplSingleMemberRangeMap",null);
            ctx.setCheckTmplMap(null);
            Label lblTip = (Label)this.getControl("labelap");
            // WriteMapNullValue writes null-valued map entries instead of dropping them.
            lblTip.setText(ObjectSerialUtil.toJson(ctx, new SerializerFeature[]{
                SerializerFeature.PrettyFormat,
                SerializerFeature.WriteMapNullValue,
                SerializerFeature.WriteDateUseDateFormat}));
            // With no template map, labelap1 keeps whatever text it already had.
            if(null != checkTmplMap){
                Label lblTip1 = (Label)this.getControl("labelap1");
                lblTip1.setText(ObjectSerialUtil.toJson(checkTmplMap, new SerializerFeature[]{
                    SerializerFeature.PrettyFormat,
                    SerializerFeature.WriteMapNullValue,
                    SerializerFeature.WriteDateUseDateFormat}));
            }
        }catch (Exception e){
            // Only the exception text is logged, and labels already set are left unchanged.
            logger.error(e.toString());
        }


     }
}
