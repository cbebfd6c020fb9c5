/*
 * Keeps an operation log for deleting investment-elimination rule templates from a list. Before a
 * delete runs, beforeDoOperation looks up the id and name of each selected template and parks them
 * as JSON in the page cache under "nameMap". After the delete, afterDoOperation reads that map
 * back to label the deleted bill numbers and writes one log entry marked as success or failure.
 * Row packaging of the list control is routed to the inherited packageData.
 */
package kd.fi.bcm.formplugin.invest;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

/**
 * @Description 投资消除规则模板列表插件
 */
public class InvelimTemplateListPlugin extends AbstractBaseListPlugin {


    private static final String BILL_LIST_AP = "billlistap";

    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, InvelimTemplateListPlugin.class);


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {//在执行操作之前触发此事件
        super.beforeDoOperation(args);
        // Names are captured here because once the delete completes the rows can no longer be
        // queried. The cache is what carries them over to afterDoOperation, which runs later in
        // the same page.
        if (args.getSource() instanceof Delete) {//如果是删除
            ListSelectedRowCollection listSelectedData = args.getListSelectedData();//列表界面被选中的行操作类
            Object[] primaryKeyValues = listSelectedData.getPrimaryKeyValues();
            QFilter qf = new QFilter("id", "in", primaryKeyValues);
            DynamicObjectCollection datas = QueryServiceHelper.query("bcm_invelimtemplate", "id,name", qf.toArray());
            Map<Long, String> nameMap = new HashMap<>(16);
            for (DynamicObject dyn : datas) {
                nameMap.put(dyn.getLong("id"), dyn.getString("name"));
            }
            // The map is stored as a JSON string because the page cache holds strings;
            // afterDoOperation parses it back with fastjson.
            getPageCache().put("nameMap", JSON.toJSONString(nameMap));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {//在执行完操作之后，触发此事件
        super.afterDoOperation(afterDoOperationEventArgs);
        // Each bill number from the operation result is paired with its cached name. One success
        // or failure label is appended to the whole text, and both branches write the same delete
        // log item.
        if ("delete".equals(afterDoOperationEventArgs.getOperateKey())) {//操作标识
            String nameMapStr = getPageCache().get("nameMap");
            Map<Long, String> nameMap = JSON.parseObject(nameMapStr, HashMap.class);
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            Map<Object, String> billNos = operationResult.getBillNos();//成功操作数据的单据主键值和编号
            StringBuilder result = new StringBuilder();
            for (Map.Entry<Object, String> map : billNos.entrySet()) {
                    result.append(map.getValue()).append(" ").append(nameMap.get(Long.valueOf((String)map.getKey())));
            }
            if(afterDoOperationEventArgs.getOperationResult().isSuccess()){
                result.append(ResultStatusEnum.SUCCESS.getName());
                //写入操作日志
                writeOperationLog(OpItemEnum.DELETE.getName(), result.toString());
            }else{
                result.append(ResultStatusEnum.FAIL.getName());
                writeOperationLog(OpItemEnum.DELETE.getName(), result.toString());
            }
        }

    }

    //不做权限校验
    @Override
    protected void doCheckPermission(String entityNum, String permItemId) {
        return;
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The listener is added after the data is created, so each packaging pass of the
        // billlistap list goes through packageData.
        BillList billList = this.getView().getControl(BILL_LIST_AP);
        billList.addPackageDataListener(packageDataEvent ->
                packageData(packageDataEvent));
    }

}
