/*
 * Runs a small dialog that sets one execution order on one or more paper templates, whose ids
 * arrive in the "ids" form parameter. When the dialog opens, the field is filled in only if a
 * single template was passed. On OK, the value is checked first. The old rows are then read, all
 * passed ids are updated in one SQL batch, and the model/scenario cache is cleared. Finally, one
 * operation-log entry is written per template before the parent view is told the save succeeded
 * and the dialog closes.
 */
package kd.fi.bcm.formplugin.adjust.report;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.form.control.Control;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustTemplateHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

public class RptAdjustPaperTmplOrderPlugin extends AbstractBaseListPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The "ids" parameter is supplied by the opening form; if it is missing, the field simply
        // stays empty.
        JSONArray ids = (JSONArray) getFormCustomParam("ids");
        // With several templates there is no single current order to show, so the field is
        // prefilled only for exactly one id.
        if (ids != null && ids.size() == 1) {
            DynamicObject dy = QueryServiceHelper.queryOne("bcm_papertemplate", "id,executeorder",
                    new QFilter[] { new QFilter("id", QCP.equals, ids.get(0)) });
            if (dy != null) {
                this.getModel().setValue("executeorder", dy.getBigDecimal("executeorder"));
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("btnok".equals(key)) {
            JSONArray ids = (JSONArray) getFormCustomParam("ids");
            BigDecimal executeorder = (BigDecimal) this.getModel().getValue("executeorder");
            // An empty field stops here with a tip and leaves the dialog open for another try.
            if (executeorder == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入执行顺序。", "RptAdjustTemplateEditPlugin_52", "fi-bcm-formplugin"));
                return;
            }
            // The value must lie in [1, 99998] and carry at most two decimals by scale. For
            // example, 12.5 (scale 1) passes, 0.99 fails the lower bound, and 1.005 (scale 3)
            // fails the scale check.
            if (executeorder.compareTo(new BigDecimal("1")) < 0 || executeorder.compareTo(new BigDecimal("99998")) > 0
                    || executeorder.scale() > 2) {
                this.getView().showTipNotification(ResManager.loadKDString("执行顺序只能输入范围为[1,99998]内最多2位小数的数字。", "RptAdjustPaperTmplOrderPlugin_01", "fi-bcm-formplugin"));
                return;
            }
            // The rows are read before the update so that recordLog can show each template's
            // previous order next to the new one.
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_papertemplate", "id,model.shownumber,scenario.number,number,name,executeorder", new QFilter[] { new QFilter("id", QCP.in, ids) });

            if (ids != null && ids.size() > 0) {
                Long userId = LongUtil.toLong(RequestContext.getOrCreate().getUserId());
                Date now = TimeServiceHelper.now();
                String updateSql = "update t_bcm_papertemplate set fexecuteorder = ?,fmodifierid = ? ,fmodifytime =? where fid = ?";
                // Each parameter row binds, in SQL order, the new order, the modifier, the modify
                // time and the template id, so every id gets the same order and timestamp.
                List<Object[]> paramsList = new ArrayList<>(10);
                for (Object id : ids) {
                    Object[] params = new Object[4];
                    params[0] = executeorder;
                    params[1] = userId;
                    params[2] = now;
                    params[3] = id;
                    paramsList.add(params);
                }
                // The update goes straight to the table through the BCM route, bypassing the ORM
                // save path.
                DB.executeBatch(BCMConstant.DBROUTE, updateSql, paramsList);
                Object secneId = getFormCustomParam("KEY_SCENARIO_ID");
                // The distribute map cached for this model and scenario is cleared so later reads
                // do not use the old execution order.
                AdjustTemplateHelper.clearDistributeMapFromAllCache((Long) getFormCustomParam("KEY_MODEL_ID"), LongUtil.toLong(secneId));
                recordLog(dynamicObjects, executeorder);
                getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功。", "RptAdjustTemplateEditPlugin_41", "fi-bcm-formplugin"));
            }
            // The dialog closes even when no ids were passed, and in that case nothing is written.
            getView().close();
        }
    }

    /**
     * Builds one log entry per template read before the update, then writes them in batches of
     * 1000. A null collection writes nothing.
     */
    private void recordLog(DynamicObjectCollection dynamicObjects, BigDecimal executeorder) {
        ILogService logService = ServiceFactory.getService(ILogService.class);
        List<AppLogInfo> logList = new ArrayList<>(16);
        if (dynamicObjects != null) {
            for (DynamicObject dyn : dynamicObjects) {
                StringBuilder des=new StringBuilder(16);
                // stripTrailingZeros plus toPlainString gives compact text. For example, an old
                // order of 12.50 and a new order of 3 log as "12.5—>3", and 100 stays "100" rather
                // than "1E+2".
                des.append(dyn.getString("scenario.number")).append(" ")
                        .append(dyn.getString("number")).append(" ")
                        .append(dyn.getString("name")).append(" ")
                        .append(dyn.getBigDecimal("executeorder").stripTrailingZeros().toPlainString()).append("—>")
                        .append(executeorder.stripTrailingZeros().toPlainString()).append(" ")
                        .append(ResManager.loadKDString("保存成功。", "RptAdjustTemplateEditPlugin_41", "fi-bcm-formplugin"));
                AppLogInfo logInfo = OperationLogUtil.buildLogInfo(ResManager.loadKDString("通用分录模版-设置执行顺序", "RptAdjustTemplateEditPlugin_51", "fi-bcm-formplugin"),
                        des.toString(), (Long) getFormCustomParam("KEY_MODEL_ID"), "bcm_papertemplate");
                logList.add(logInfo);
            }
        }
        if (!CollectionUtils.isEmpty(logList)) {
            BatchProcessHelper.batchConsume(logList, 1000, logService::addBatchLog);
        }
    }
}
