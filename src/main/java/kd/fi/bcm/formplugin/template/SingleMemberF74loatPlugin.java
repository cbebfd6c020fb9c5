/*
 * Reuses the single-member tree selector to choose where a new member goes. On open it locks the
 * dimension, presets the scope from the caller and may hide it. On return it checks the chosen
 * tree row against several rules. Each rule that fails shows a tip and returns, so the form stays
 * open. Only a row that passes every rule reaches the parent class's exitAndReturn.
 */
package kd.fi.bcm.formplugin.template;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.formplugin.dimension.SingleMemberF7Plugin;

/**
 * 
 * 复用此单维度选择界面
 *
 */
public class SingleMemberF74loatPlugin extends SingleMemberF7Plugin {

	private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
	private static final String SCOPE = "scope";
	private static final String NEWMEMBAS = "newmembas";

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 维度不可切换
		getView().setEnable(false, "dimensioncombo");
		// The caller must pass scope, because the int cast fails on null. 0 keeps the model's
		// default scope.
		int scope = (int) this.getView().getFormShowParameter().getCustomParam(SCOPE);
		if (scope != 0) {
			this.getModel().setValue(SCOPE, this.getView().getFormShowParameter().getCustomParam(SCOPE));
		}
		// When newmembas is passed, the scope field is hidden unless scope is 2.
		if (this.getView().getFormShowParameter().getCustomParam(NEWMEMBAS) != null && scope!=2) {
			// 隐藏范围选择
			this.getView().setVisible(false, SCOPE);
		}

	}

	@Override
	protected void exitAndReturn(IDataModel iDataModel) {
		int row = iDataModel.getEntryCurrentRowIndex("treeentryentity");
		// Scope is read back as a string and compared below with "1", which the messages treat as
		// adding a subordinate, and "2", which they treat as adding at the same level.
		String scope = (String) iDataModel.getValue(SCOPE);

		// Row 0 is treated as the tree root and cannot be chosen.
		if (row == 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("不可选择根节点", "SingleMemberF74loatPlugin_0", FI_BCM_FORMPLUGIN, new Object[] {}));
			return;
		}

		DynamicObject selectedRow = iDataModel.getEntryRowEntity("treeentryentity", row);

		if (selectedRow == null) {
			this.getView().close();
			return;
		}
		String entity = (String) this.getView().getFormShowParameter().getCustomParam("entity");
		QFilter qFilter = new QFilter("id", "=", selectedRow.getPkValue());
		// The storage type is read from the entity named by the caller's "entity" parameter, and
		// shared members are rejected.
		DynamicObject dy = QueryServiceHelper.queryOne(entity, "storagetype", new QFilter[] { qFilter });
		// 不能选择共享节点
		if (StorageTypeEnum.SHARE.getOIndex().equals(dy.getString("storagetype"))) {
			this.getView().showTipNotification(
					ResManager.loadKDString("该成员不可新增成员作为下级。", "SingleMemberF74loatPlugin_3", FI_BCM_FORMPLUGIN,
							new Object[] {}));
			return;
		}

		// For IC members the id comes from the model's memberid field, not from the selected row.
		// ICOEntity itself is allowed except with scope "2". Any other member must have a
		// longnumber containing "!ICOEntity!".
		if ("bcm_icmembertree".equals(entity)) {
			// 外部组织只能选择平级、下级，不能选择外部组织根节点增加成员
			long id = (long) iDataModel.getValue("memberid");
			DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, "bcm_icmembertree");
			String longnumber = obj.getString("longnumber");
			String number = obj.getString("number");
			if ("ICOEntity".equals(number)) {
				if ("2".equals(scope)) {
					this.getView().showTipNotification(
							ResManager.loadKDString("往来组织不可新增成员作为外部组织成员的平级。", "SingleMemberF74loatPlugin_1",
									FI_BCM_FORMPLUGIN, new Object[] {}));
					return;
				}
			} else if (!longnumber.contains("!ICOEntity!")) {
				this.getView().showTipNotification(
						ResManager.loadKDString("往来组织只能选择外部组织及其下级作为新增成员位置。", "SingleMemberF74loatPlugin_2",
								FI_BCM_FORMPLUGIN, new Object[] {}));
				return;
			}
		}

		// 自定义维度的None成员不可增加成员为下级
		if ("bcm_userdefinedmembertree".equals(entity)) {
			long id = (long) iDataModel.getValue("memberid");
			DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(
					"bcm_userdefinedmembertree", "dimension.shortnumber,number",
					new QFilter[] { new QFilter("id", "=", id) });

			// 维度简码空指针问题处理
			// obj.getString("dimension.shortnumber")+"None" 此方式是根据系统生成自定义维度编码生成规则
			String dimShortNumber = obj.getString("dimension.shortnumber");
			String number = obj.getString("number");
			// The None member's number is the dimension short number plus "None"; for example,
			// short number "C1" gives "C1None". It is blocked only for scope "1". A null short
			// number skips the check.
			if (dimShortNumber != null && (dimShortNumber + "None").equals(number)) {
				if ("1".equals(scope)) {
					this.getView().showTipNotification(
							ResManager.loadKDString("该成员不可新增成员作为下级。", "SingleMemberF74loatPlugin_3",
									FI_BCM_FORMPLUGIN, new Object[] {}));
					return;
				}
			}

		}
		// Reached only when every check above has passed.
		super.exitAndReturn(iDataModel);
	}

}
