/*
 * List plugin for bcm_configsetting records that opens one selected record in its edit form and
 * logs deletions. Before a delete, the selected records are read and each one's entry is removed
 * from ConfigServiceHelper's cache. A map from an id/number/name key to the model id is then
 * stored as JSON in the page cache. After the delete, that map is read back and one success or
 * failure log line is written per record, depending on whether its id is among the successful
 * keys. writeLog takes its model id from a second page-cache key that afterDoOperation sets just
 * before each call, so that order must hold.
 */
package kd.fi.bcm.formplugin.config;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.Delete;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.IOperationLog;

/***bcm_configsetting 列表插件
 * 
 *
 */
public class BgConfigListPlugin extends AbstractListPlugin implements IOperationLog {
    /**
     * Page-cache key holding the model id that the next writeLog call reads.
     */
    private static String CURMODEL = "curmodel";

    /**
     * Page-cache key for the JSON map carried from beforeDoOperation to afterDoOperation of a
     * delete.
     */
    private static String CONFIGMAP = "configmap";
	/**
	 * 列表控件key
	 */
	private static final String BILL_LIST_AP = "billlistap";
	/*
	 * (non-Javadoc)
	 * 
	 * @see kd.bos.form.plugin.AbstractFormPlugin#itemClick(kd.bos.form.control.
	 * events.ItemClickEvent)
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		switch (key) {
		// The edit form opens only when exactly one row is selected. No selection shows one tip,
		// and several selected rows show another; both stop there.
		case "openconfigedit": {
			BillList billList = (BillList) this.getView().getControl(BILL_LIST_AP);
			if (billList.getSelectedRows().size() > 0) {
				Object[] selectNodeIds = billList.getSelectedRows().getPrimaryKeyValues();
				if (selectNodeIds == null) {
					return;
				}
				if (selectNodeIds.length > 1) {
					this.getView().showTipNotification(ResManager.loadKDString("该操作暂不支持多行。", "DimensionDisplayList_54", "fi-bcm-formplugin", new Object[0]));
					return;
				} else {
					openView(selectNodeIds[0]);
				}
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("请选择行。", "DmMyReportListPlugin_0", "fi-bcm-formplugin", new Object[0]));
				return;
			}
		}
		default:
			break;
		}
	}

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof Delete) {
            Delete de = (Delete) args.getSource();
            // The query runs before the delete, while the records still exist, to capture number,
            // name and model id for the log lines.
            DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("bcm_configsetting" , "id,number,name,model.id",
                    new QFilter[]{new QFilter("id", "in" , de.getListSelectedData().getPrimaryKeyValues())});
                if (dynamicObjectCollection != null && dynamicObjectCollection.size() >0){

                    Map<String, Long> configMap = Maps.newHashMapWithExpectedSize(dynamicObjectCollection.size());
                    for (DynamicObject cofigObject : dynamicObjectCollection) {

                        long modelId = cofigObject.getLong("model.id");
                        String number = cofigObject.getString("number");
                        String name = cofigObject.getString("name");
                        // The key is id/number/localized name; id 1 with CM005 and name N gives
                        // "1/CM005/N". Each row has its own key, keeping its model id and log
                        // line.
                        StringBuilder configBuilder = new StringBuilder();
                        configBuilder.append(cofigObject.getLong("id"));
                        configBuilder.append("/");
                        configBuilder.append(number);
                        configBuilder.append("/");
                        configBuilder.append(ResManager.loadKDString(name, "ConfigEnum_" + number, "fi-bcm-common"));
                        configMap.put(configBuilder.toString(),modelId);

                        // Each record's cached value is removed here, before the delete itself
                        // runs.
                        ConfigServiceHelper.remove(modelId, number);
                    }


                    // The page cache stores strings, so the map travels as JSON. If the query
                    // found no records, nothing is stored under this key.
                    getPageCache().put(CONFIGMAP, SerializationUtils.toJsonString(configMap));

                }


            }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if (e.getSource() instanceof Delete) {

            // The values are only passed to String.valueOf, so their runtime number type after the
            // JSON round trip does not matter.
            Map<String, Long> configMap = (Map<String, Long>) SerializationUtils.fromJsonString(getPageCache().get(CONFIGMAP), Map.class);
            for (Map.Entry<String, Long> config : configMap.entrySet()) {
                // The key splits into [0] id, [1] number and [2] localized name, as built in
                // beforeDoOperation.
                String[] configKey = config.getKey().split("/");
                String number = configKey[1];
                String name = configKey[2];
                // Set before writeLog runs, because writeLog reads the model id back from this
                // key.
                getPageCache().put(CURMODEL, String.valueOf(config.getValue()));
                // Each entry is logged as deleted only if its id is among the operation's
                // successful primary keys.
                if (e.getOperationResult().getSuccessPkIds().stream().anyMatch(pk -> String.valueOf(pk).equals(configKey[0]))){
                    writeLog(ResManager.loadKDString("删除参数","BgConfigListPlugin_0","fi-bcm-formplugin"),
                            String.format(ResManager.loadKDString(" %1$s %2$s,删除成功","BgConfigListPlugin_1","fi-bcm-formplugin"),number,name));
                }else {
                    writeLog(ResManager.loadKDString("删除参数","BgConfigListPlugin_0","fi-bcm-formplugin"),
                            String.format(ResManager.loadKDString(" %1$s %2$s,删除失败","BgConfigListPlugin_2","fi-bcm-formplugin"),number,name));
                }

            }

        }

    }

    @Override
    public void writeLog(String opName, String opDescriotion) {
        // LongUtil converts the cached string that afterDoOperation stored. The log entry is
        // tagged with that model and with this list's entity name.
        long modelId = LongUtil.toLong(getPageCache().get(CURMODEL));
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, modelId, getBizEntityNumber());
        logService.addLog(logInfo);
    }

    @Override
    public String getBizEntityNumber() {
        // The list's data entity type name serves as the business entity on each log entry.
        return this.getModel().getDataEntityType().getName();
    }

    @Override
    public String getBizAppId() {
        return getView().getFormShowParameter().getAppId();
    }

	private void openView(Object pkid) {
		BaseShowParameter param = new BaseShowParameter();
		DynamicObject dy = QueryServiceHelper.queryOne("bcm_configsetting", "number,model", new QFilter[] {new QFilter("id", "=", pkid)});
		Long modelId = dy.getLong("model");
		ConfigEnum configEnum = ConfigEnum.getConfigDataByNumber(dy.getString("number"));
		// A config number with no dedicated form opens the bcm_configsetting record itself by its
		// id. Otherwise, the dedicated form's record for the same model and number is looked up.
		// If found, it is opened by its own id and the setting id is passed as bcmconfigid; if
		// not, no pkId is set and the custom "id" keeps the setting id.
		if (configEnum.getForm() == null) {
			param.setPkId(pkid);
			param.setFormId("bcm_configsetting");
		} else {
			QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
			qfBuilder.add("number", "=", configEnum.getNumber());
			param.setCustomParam("id", pkid);
			DynamicObject childconfig = QueryServiceHelper.queryOne(configEnum.getForm(), "id", qfBuilder.toArray());
			if (childconfig != null) {
				param.setCustomParam("id", childconfig.getLong("id"));
				param.setPkId(childconfig.getLong("id"));
				param.setCustomParam("bcmconfigid", pkid);
			}
			// AbstractConfigBatchPlugin.getConfigNumber reads this value to pick its enum and
			// child settings.
			param.setCustomParam("ConfigNumber", configEnum.getNumber());
			param.setFormId(configEnum.getForm());
		}
		// The form always opens in edit status, non-modal, and carries the queried model id as
		// KEY_MODEL_ID.
		param.setStatus(OperationStatus.EDIT);
		param.setCustomParam("KEY_MODEL_ID", modelId);
		param.getOpenStyle().setShowType(ShowType.NonModal);
		getView().showForm(param);
	}
}
