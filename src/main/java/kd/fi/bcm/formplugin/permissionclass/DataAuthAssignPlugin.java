/*
 * Lets a user set one data-permission level and per-approval-step choices for a batch of
 * permission records picked by the caller, then saves them and logs the change. When the form
 * opens, it hides the step panel for the report app; otherwise it loads the model's approval
 * steps, labels the step controls and hides the unused ones. Confirm loads the records for the
 * model and the passed ids and applies the radio values to each. It then checks grant rights,
 * saves rows and change logs in one transaction, writes one operation log per row, and returns the
 * outcome to the parent view.
 */
package kd.fi.bcm.formplugin.permissionclass;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.log.DataPermLogHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.log.DataPermLogMultiLangEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.DataAuthUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.util.GrantPermUtil;

public class DataAuthAssignPlugin extends AbstractBaseListPlugin {

	public static final String BTN_CONFIRM = "confirm";
	private static final String RADIOGROUP = "radiogroup";
	private static final String NAME = "name";
    private static final String NUMBER = "number";
    private static final String ID = "id";
	private static final String USERS_NAME = "users.name";
	private static final String DATA_AUTH = "data_auth";
    /**
     * Fields loaded per record; level1 to level12 hold the ids of the approval steps chosen for
     * that record.
     */
    private static final String selectFields = "id,users.number,users.name,usertype,data_auth,authclass.number,authclass.id,level1,level2,level3,level4,level5,level6,level7,level8,level9,level10,level11,level12";
    private static final DynamicObject[] nullDyobjAry = new DynamicObject[0];
    /**
     * Turns the radio value into the log's permission code, swapping 1 and 3: form "1" (write)
     * logs as "3", "2" (read) stays "2", "3" (no permission) logs as "1".
     */
    private static final Map<String,String> dataAuthVO2LogMap= ImmutableMap.of("1","3","2","2","3","1");

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		//根据应用来源隐藏审核顺序，内部新建时，应用为报表，不需要显示；外部新建时，需要显示
		String appId = this.getView().getFormShowParameter().getAppId();
		if (Objects.equals(appId, ApplicationTypeEnum.RPT.getAppnum())){
			getView().setVisible(false,"flexpanelap1");
		}else {
			//获取模型下的审批顺序信息;approvalInfo格式为[{id:节点Id,name:节点名称,sequence:包装序号},{...}]
			DynamicObject[] approvalInfo = DataAuthUtil.getApprovalInfo((Long) getFormCustomParam("model"));
			//显示的label的个数没有固定，默认只有后两个，隐藏多余的label
			if (approvalInfo.length >= 2 && approvalInfo.length <=12){
				// The first length-2 steps use level1 onward, and the last two steps use level11
				// and level12, so the slots from level(length-1) to level10 are hidden. With 4
				// steps, i runs from 2 to 9 and hides level3 to level10. Outside 2 to 12 steps,
				// nothing is hidden here.
				for (int i = approvalInfo.length-2;i < 10;i++){
					getView().setVisible(false,"level"+(i+1));
				}
			}
			getPageCache().put("data", Arrays.toString(approvalInfo));
			buildPage(approvalInfo);
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(BTN_CONFIRM);
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Button)evt.getSource()).getKey();
		switch(key){
		case "confirm":
			actionSave();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Expects at least two steps, since the last two are always read. The middle steps name label1
	 * onward, and the last two name label11 and label12; with 4 steps that is label1, label2,
	 * label11 and label12.
	 */
	private void buildPage(DynamicObject[] approvalInfo){
		for(int i=1;i<=approvalInfo.length-2;i++){
			Label label=(Label)this.getView().getControl("label"+i);
			label.setText(approvalInfo[i-1].getString(NAME));
		}
		Label commit=(Label)this.getView().getControl("label11");
		commit.setText(approvalInfo[approvalInfo.length-2].getString(NAME));
		Label repulse=(Label)this.getView().getControl("label12");
		repulse.setText(approvalInfo[approvalInfo.length-1].getString(NAME));

	}
	
	private void actionSave()
	{
		List<Long> ids = (List<Long>)getFormCustomParam("ids");

		// The model id is read here through getModelSign(), while afterCreateNewData reads the
		// "model" parameter.
		long modelId = (Long) getFormCustomParam(getModelSign());
		//获取模型下的审批顺序信息;approvalInfo格式为[{id:节点Id,name:节点名称,sequence:包装序号},{...}]
		DynamicObject[] approvalInfo = DataAuthUtil.getApprovalInfo(modelId);
		List<DynamicObject> dataList = new ArrayList<>(10);
		// Limits the load to the current model and to the ids passed by the caller.
		QFBuilder qfb = new QFBuilder(getModelSign(),"=",modelId);
		qfb.and(ID,"in",ids);
        DynamicObject[] authInfos = BusinessDataServiceHelper.load("bcm_auth_info", selectFields, qfb.toArray());
		// dALogs gets an entry only for rows whose data permission actually changes; dAOptLogs
		// gets one text per loaded row.
		List<DynamicObject> dALogs = Lists.newArrayListWithExpectedSize(ids.size());
		List<StringBuilder> dAOptLogs = Lists.newArrayListWithExpectedSize(ids.size());
		for (int i = 0; i < authInfos.length; i++) {
			StringBuilder logs = new StringBuilder();
			// Rows are read by position over the loaded rows only, so ids that no longer load are
			// skipped, and row order need not match ids order.
			DynamicObject updateObject = authInfos[i];
			Object usertype = updateObject.get("usertype");
			// Only the "bos_user" type is logged as a user; any other type is logged as a user
			// group.
			if("bos_user".equals(usertype)) {
				logs.append(OpItemEnum.USER.getName());
			} else {
				logs.append(OpItemEnum.USERGROUP.getName());
			}
			logs.append(" ");
			logs.append(updateObject.getString(USERS_NAME));
			logs.append(" ");
			logs.append(OpItemEnum.PERMCLASS.getName());
			logs.append(" ");
			DynamicObject authclass = (DynamicObject)updateObject.get("authclass");
			String authClassNumber = authclass.getString(NUMBER);
			logs.append(authClassNumber);
			logs.append(" ");
			logs.append(OpItemEnum.DATAPERM.getName());
			// One radio value applies to every row; the row is changed and a change log is added
			// only when it differs from the stored value.
			String dataAuth = (String)getValue(RADIOGROUP);
			if (!Objects.equals(dataAuth, updateObject.getString(DATA_AUTH))) {
				dALogs.add(DataPermLogHelper.newDataPermControlLog(modelId, dataAuthVO2LogMap.get(dataAuth), updateObject.getString("authclass.number"),
						DataPermLogMultiLangEnum.DataPerm_MODIFY.getOperateName(), updateObject.getString("users.number"),
						updateObject.getString(USERS_NAME), getBizAppId()));
				updateObject.set(DATA_AUTH, dataAuth);
			}
			if ("2".equals(dataAuth)) {
				logs.append(OpItemEnum.READ.getName());
			} else if ("1".equals(dataAuth)) {
				logs.append(OpItemEnum.WRITE.getName());
			} else if ("3".equals(dataAuth)) {
				logs.append(OpItemEnum.NOPERM.getName());
			}
			// For each step, radio value 2 stores that step's id, 1 leaves the stored value as it
			// is, and any other value clears it. The last two steps read radiogroup11 and
			// radiogroup12 and write level11 and level12. Every other step j uses radiogroup(j+1)
			// and level(j+1).
			for (int j = 0; j < approvalInfo.length; j++) {
				logs.append(" ");
				logs.append(approvalInfo[j].getString(NAME));
				if (j == approvalInfo.length-2) {
					String value = (String) getValue("radiogroup11");
					if (2 == Integer.parseInt(value)) {
						updateObject.set("level11", approvalInfo[j].getLong("id"));
						logs.append(OpItemEnum.SELECT.getName());
					} else if (1 == Integer.parseInt(value)) {
						logs.append(OpItemEnum.IGNORE.getName());
					} else {
						updateObject.set("level11", null);
						logs.append(OpItemEnum.NOSELECT.getName());
					}
				} else if (j == approvalInfo.length-1) {
					String value = (String) getValue("radiogroup12");
					if (2 == Integer.parseInt(value)) {
						updateObject.set("level12", approvalInfo[j].getLong("id"));
						logs.append(OpItemEnum.SELECT.getName());
					} else if (1 == Integer.parseInt(value)) {
						logs.append(OpItemEnum.IGNORE.getName());
					} else {
						updateObject.set("level12", null);
						logs.append(OpItemEnum.NOSELECT.getName());
					}
				} else {
					String value = (String) getValue("radiogroup" + (j + 1));
					if (2 == Integer.parseInt(value)) {
						updateObject.set("level" + (j + 1), approvalInfo[j].getLong("id"));
						logs.append(OpItemEnum.SELECT.getName());
					} else if (1 == Integer.parseInt(value)) {
						logs.append(OpItemEnum.IGNORE.getName());
					} else {
						updateObject.set("level" + (j + 1), null);
						logs.append(OpItemEnum.NOSELECT.getName());
					}
				}
			}
			// Clears the slots that no step uses. With 4 steps it clears level3 to level10, even
			// if they held old values.
			for (int j = approvalInfo.length-2; j < 10; j++) {
				updateObject.set("level" + (j + 1), null);
			}
			dataList.add(updateObject);
			logs.append(",");
			logs.append(OpItemEnum.BATCH.getName());
			dAOptLogs.add(logs);
		}
		// The permission check runs before anything is written. If it fails, the user sees a tip
		// and the form stays open, with no save and no logs.
		try {
			checkGrantPerm(modelId, dataList);
		} catch (KDBizException e) {
			getView().showTipNotification(e.getMessage());
			return;
		}
		boolean optRes;
		// Row updates and change-log inserts share one transaction. Any exception marks a rollback
		// so neither is kept, and the outcome is recorded as a failure.
		TXHandle tx = TX.required();
		try {
			SaveServiceHelper.update(dataList.toArray(nullDyobjAry));
			if (!CollectionUtils.isEmpty(dALogs)) {
				DataPermLogHelper.batchInsertDataPermLog(dALogs);
			}
			optRes = Boolean.TRUE;
		} catch (Exception e) {
			tx.markRollback();
			log.error("batch_update_submit_with_auth rollback, error:" + e.getMessage(), e);
			optRes = Boolean.FALSE;
		} finally {
			tx.close();
		}
		// Operation logs are written whether the save worked or not, each ending with a success or
		// fail mark.
		List<String> opDescriptions = Lists.newArrayListWithExpectedSize(ids.size());
		for (StringBuilder log : dAOptLogs) {
			log.append(optRes ? ResultStatusEnum.SUCCESS.getName() : ResultStatusEnum.FAIL.getName());
			opDescriptions.add(log.toString());
		}
		OperationLogUtil.batchWriteOperationLog(OpItemEnum.BATCHPERM.getName(), opDescriptions, modelId, getBizEntityNumber());
		// The parent view gets the boolean outcome before this form closes.
		getView().getParentView().setReturnData(optRes);
		getView().close();
	}

	/**
	 * Admins skip the check. For anyone else, every row's permission class must be one they may
	 * grant, and the first row that fails stops the whole batch with a localized error.
	 */
	private void checkGrantPerm(Long modelId, List<DynamicObject> dataList) {
		if (PermissionServiceImpl.getInstance(modelId).isAdmin()) {
			return;
		}
		Set<Long> permClass = GrantPermUtil.getPermClass(modelId);

		Optional<DynamicObject> noPerm = dataList.stream().filter(t -> !permClass.contains(t.getLong("authclass.id"))).findFirst();
		if (noPerm.isPresent()) {
			throw new KDBizException(ResManager.loadKDString("您没有操作权限，请检查“分配权”相关配置。",
					"DataAuthAssignPlugin_1", "fi-bcm-formplugin", new Object[0]));
		}
	}

}
