package kd.fi.bcm.formplugin.dimension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.dimension.util.AccountMemberUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.dimension.action.DimemberBaseAction;
import kd.fi.bcm.formplugin.dimension.factory.DimensionFactory;

public class DimensionDisplayList extends AbstractBaseFormPlugin implements BeforeF7SelectListener, ClickListener, HyperLinkClickListener, TreeNodeQueryListener, SelectRowsEventListener, IListPlugin {

	/**
	 * Action id of the close callback on the member forms opened here, so closing one can be told
	 * apart from other callbacks.
	 */
	protected static String dimenMemRefreshKey = "memresearch";
	protected static String dimensionCacheKey = "select";
	protected static String memberformCacheKey = "memberformCache";


	private void addNew(String key) {
		if (checkIsRate()) {
			getView().showTipNotification(ResManager.loadKDString("汇率组织视图不可新增成员，请前往汇率管理新增。", "DimensionDisplayList_43", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		String selectMemberId = null;
		List<Long> selectMembers = getSelectMembers();
		if (!CollectionUtils.isEmpty(selectMembers))
			selectMemberId = ((Long) selectMembers.get(0)).toString();
		String entityNumber = getPageCache().get(memberformCacheKey);
		String cslSchemeId = getPageCache().get("csltreenodeclick");
		// member id and action key, may be replaced by the csl scheme check
		String[] exchangeTemp = {selectMemberId, key};
		// A true result means the scheme check did not pass, so nothing is opened.
		if (addNewCheckCslScheme(entityNumber, cslSchemeId,exchangeTemp))
			return;
		selectMemberId = exchangeTemp[0];
		key = exchangeTemp[1];
		if (StringUtils.isEmpty(selectMemberId)) {
			getView().showTipNotification(ResManager.loadKDString("请选择行。", "DimensionDisplayList_30", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		String dimensionID = getPageCache().get(dimensionCacheKey);
		// Only adding a child runs the control-organisation check; adding a sibling skips it.
		if (key.equals("baritemaddsub"))
			checkCtrlOrgNumber(dimensionID, selectMemberId);
		if (!AccountMemberUtil.allowAddNew(key, selectMemberId, getPageCache().get("KEY_MODEL_ID"))) {
			String message = "baritemaddsub".equals(key) ? ResManager.loadKDString("当前维度成员不可新增下级。", "DimensionDisplayList_79", "fi-bcm-formplugin", new Object[0]) : ResManager.loadKDString("当前维度成员不可新增平级。", "DimensionDisplayList_80", "fi-bcm-formplugin", new Object[0]);
			getView().showTipNotification(message);
			return;
		}
		String selectFields = "name,number,memberform,membermodel,model.id";
		QFilter fdimenId = new QFilter("id", "=", LongUtil.toLong(dimensionID));
		QFilter[] filters = {fdimenId};
		DynamicObjectCollection dcs = QueryServiceHelper.query(getClass().getName(), "bcm_dimension", selectFields, filters, "");
		// Opens nothing unless exactly one dimension row matches the cached dimension id.
		if (dcs != null && dcs.size() == 1) {
			String dimensionNumber = ((DynamicObject) dcs.get(0)).getString("number");
			String dimensionName = ((DynamicObject) dcs.get(0)).getString("name");
			String entityId = ((DynamicObject) dcs.get(0)).getString("membermodel");
			String modelId = ((DynamicObject) dcs.get(0)).getString("model.id");

			deleteSearchCache();
			TreeEntryGrid treeEntry = (TreeEntryGrid) getControl("treeentryentity");
			// Uses the last selected grid row; with no selection it stays 0, so the rule below
			// treats "nothing selected" like the root row.
			int selectIndex = 0;
			int[] selectIndexs = treeEntry.getSelectRows();
			if (selectIndexs != null && selectIndexs.length > 0)
				selectIndex = selectIndexs[selectIndexs.length - 1];
			// In the Entity dimension, row 0 is the root, and adding a sibling to it is refused.
			if ("Entity".equals(dimensionNumber) && selectIndex == 0 && "baritemaddlevel".equals(key)) {
				getView().showTipNotification(ResManager.loadKDString("组织根成员不能重复添加，请选中其它成员。", "DimensionDisplayList_81", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			if ("baritemaddsub".equals(key) && !CollectionUtils.isEmpty(selectMembers)) {
				List<String> memberNums = new ArrayList<>(10);
				QFilter qcf = new QFilter("id", "in", LongUtil.toLong(selectMemberId));
				DynamicObjectCollection data = QueryServiceHelper.query(entityNumber, "isleaf,number,name,storagetype", new QFilter[]{qcf});
				if (data != null && !data.isEmpty()) {
					data.forEach(oneData -> memberNums.add(oneData.getString("number")));
					// Only a leaf that already holds multidimensional data blocks adding a child;
					// a leaf without data, or a non-leaf, may take children.
					if (((DynamicObject) data.get(0)).getBoolean("isleaf") && checkHasDataB4DelMemb(memberNums, dimensionNumber)) {
						getView().showTipNotification(ResManager.loadKDString("该维度成员已存在多维数据并且为明细成员，新增下级失败。", "DimensionDisplayList_82", "fi-bcm-formplugin", new Object[0]));
						return;
					}
				}
			}

			DimemberBaseAction action = DimensionFactory.getDimesionMemberAction("", dimensionNumber, entityId, key);
			action.setAppId(getView().getFormShowParameter().getAppId());
			String message = action.checkOpen(selectMemberId);
			if (!StringUtils.isEmpty(message)) {
				getView().showTipNotification(message);
				return;
			}
			BaseShowParameter showParameter = new BaseShowParameter();
			showParameter.setFormId(entityId);
			showParameter.setCustomParam("id", selectMemberId);
			showParameter.setCustomParam("dimensionName", dimensionName);
			showParameter.setCustomParam("entityId", entityId);
			showParameter.setCustomParam("KEY_MODEL_ID", modelId);
			showParameter.setCustomParam("actionName", key);
			showParameter.setCustomParam("dimensionId", dimensionID);
			showParameter.setCustomParam("pageid", getView().getPageId());
			if ((isCM() || isRPT()) && "bcm_entitymembertree".equals(entityNumber)) {
				// Under RPT the cached scheme id is dropped and the model's default consolidation
				// scheme is passed instead.
				if (isRPT())
					cslSchemeId = String.valueOf(CslSchemeServiceHelper.getRptDefaultSchemeId(Long.parseLong(modelId)));
				showParameter.setCustomParam("cslscheme", cslSchemeId);
			}
			showParameter.setCaption(String.format(ResManager.loadKDString("%s成员", "DimensionDisplayList_84", "fi-bcm-formplugin", new Object[0]), new Object[]{dimensionName}));
			selectFields = "level,number,issysmember,isleaf";
			fdimenId = new QFilter("id", "=", LongUtil.toLong(selectMemberId));
			filters = new QFilter[]{fdimenId};
			dcs = QueryServiceHelper.query(getClass().getName(), entityId, selectFields, filters, "");
			// If the selected member row is not found, the add check and the level are skipped and
			// the form still opens.
			if (dcs != null && dcs.size() == 1) {
				DimemberBaseAction daction = new DimemberBaseAction("", "", getPageCache().get(memberformCacheKey), "", getPageCache().get("KEY_MODEL_ID"));
				message = daction.checkAddEnable(((DynamicObject) dcs.get(0)).getString("number"), modelId, dimensionNumber, entityId, key, ((DynamicObject) dcs.get(0)).getString("issysmember"), false);
				// For AuditTrail under CM the result of checkAddEnable is replaced: only a preset
				// leaf member that gets a child is refused, and every other case is let through.
				if ("AuditTrail".equals(dimensionNumber) && isCM()) {
					if (key.equals("baritemaddsub") && ((DynamicObject) dcs.get(0)).getBoolean("isleaf") && ((DynamicObject) dcs.get(0)).getBoolean("issysmember")) {
						message = ResManager.loadKDString("该审计线索成员为预置明细成员,不可新增下级。", "DimensionDisplayList_85", "fi-bcm-formplugin", new Object[0]);
					} else {
						message = "";
					}
				}
				if (!StringUtils.isEmpty(message)) {
					getView().showTipNotification(message);
					return;
				}
				// A child is one level below the selected member and a sibling is on the same
				// level, e.g. level 3 gives 4 for a child and 3 for a sibling.
				int level = ((DynamicObject) dcs.get(0)).getInt("level");
				if ("baritemaddsub".equals(key)) {
					showParameter.setCustomParam("level", String.valueOf(level + 1));
				} else if ("baritemaddlevel".equals(key)) {
					showParameter.setCustomParam("level", String.valueOf(level));
				}
			}
			showParameter.setCustomParam("opType", "new");
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			showParameter.getOpenStyle().setTargetKey("_submaintab_");
			CloseCallBack closeCallBack = new CloseCallBack(this, dimenMemRefreshKey);
			showParameter.setCloseCallBack(closeCallBack);
			getView().showForm(showParameter);
		}
	}

	/**
	 * 新增调整期
	 */
	private void addAdjustPeriod() {
		List <Long> selectMembers = getSelectMembers();
		// Only one period may be selected; the adjustment period is opened as a sibling of it.
		if (selectMembers.size() > 1) {
			getView().showTipNotification(ResManager.loadKDString("该操作暂不支持多行。", "DimensionDisplayList_54", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		DynamicObject period = QueryServiceHelper.queryOne("bcm_periodmembertree", "number,level", new QFilter[]{new QFilter("id", "=", selectMembers.get(0))});
		// Only a standard month period may take an adjustment period.
		if(!PeriodUtils.isStandardMonthPeriod(period.getString("number"))){
			getView().showTipNotification(ResManager.loadKDString("仅允许选择月度期间添加调整期。", "DimensionDisplayList_201", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		String dimensionID = getPageCache().get(dimensionCacheKey);
		BaseShowParameter showParameter = new BaseShowParameter();
		showParameter.setFormId("bcm_periodmembertree");
		showParameter.setCustomParam("id", selectMembers.get(0).toString());
		showParameter.setCustomParam("dimensionName", MemberReader.getDimensionNameById(LongUtil.toLong(dimensionID)));
		showParameter.setCustomParam("entityId", "bcm_periodmembertree");
		showParameter.setCustomParam("KEY_MODEL_ID", String.valueOf(getModelId()));
		showParameter.setCustomParam("actionName", "baritemaddlevel");
		showParameter.setCustomParam("dimensionId", dimensionID);
		showParameter.setCustomParam("pageid", getView().getPageId());
		showParameter.setCaption(String.format(ResManager.loadKDString("%s成员", "DimensionDisplayList_84", "fi-bcm-formplugin", new Object[0]), new Object[]{MemberReader.getDimensionNameById(LongUtil.toLong(dimensionID).longValue())}));
		showParameter.setCustomParam("opType", "new");
		// The new period takes the selected period's level, matching the sibling action set above.
		showParameter.setCustomParam("level", period.getString("level"));
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.getOpenStyle().setTargetKey("_submaintab_");
		CloseCallBack closeCallBack = new CloseCallBack(this, dimenMemRefreshKey);
		showParameter.setCloseCallBack(closeCallBack);
		getView().showForm(showParameter);


	}

	// 新增时校验并处理csl
	public boolean addNewCheckCslScheme(String entityNumber, String cslSchemeId, String[] exchangeTemp) {
		// Inverted, so a true result means the add must stop.
		return !checkCslSchemeOp(entityNumber, cslSchemeId, cslScheme -> {
			DynamicObjectCollection dyc = getModel().getEntryEntity("treeentryentity");
			// Only when the grid has no rows: the model's Entity root then becomes the target and
			// the action turns into adding a child, since there is no row to select.
			if (null == dyc || 0 == dyc.size()) {
				QFilter filter = new QFilter("number", "=", "Entity");
				filter.and("model", "=", Long.valueOf(getModelId()));
				DynamicObject root = QueryServiceHelper.queryOne(entityNumber, "id", new QFilter[]{filter});
				if (root != null) {
					exchangeTemp[0] = root.getString("id");
					exchangeTemp[1] = "baritemaddsub";
				}
			}
		});
	}

	private void clearQuotePageCache() {
		getPageCache().remove("bizRule");
		getPageCache().remove("convertDiff");
		getPageCache().remove("convertSetting");
	}

	/**
	 * 查看、分配成员权限
	 */
	protected void showMemberPermView() {
		FormShowParameter param = new FormShowParameter();
		param.setCaption(ResManager.loadKDString("成员权限分配", "DimensionDisplayList_92", "fi-bcm-formplugin", new Object[0]));
		param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		param.setFormId("bcm_memberperm_view");
		String modelId = getPageCache().get("KEY_MODEL_ID");
		param.setCustomParam("KEY_MODEL_ID", modelId);
		param.setCustomParam("dimensionId", getPageCache().get(dimensionCacheKey));
		String entityName = getPageCache().get(memberformCacheKey);
		if(entityName.equals("bcm_entitymembertree")){
			// CM takes the scheme focused in the scheme tree, and none is passed when nothing is
			// focused; RPT always takes the model's default scheme.
			if(isCM()){
				TreeView treeView = (TreeView) this.getControl("cslschemetree");
				String schemeId = treeView.getTreeState().getFocusNodeId();
				if (!Objects.isNull(schemeId))
					param.setCustomParam("cslscheme", schemeId);
			}else if(isRPT()){
				long rptDefaultSchemeId = CslSchemeServiceHelper.getRptDefaultSchemeId(Long.parseLong(modelId));
				param.setCustomParam("cslscheme", String.valueOf(rptDefaultSchemeId));
			}
		}
		getView().showForm(param);
	}

	private void refreshMembers() {
		TreeEntryGrid tEntry = (TreeEntryGrid) getControl("treeentryentity");
		int selectedRow = (getModel().getEntryCurrentRowIndex("treeentryentity"));
		// Marks the tree rebuild in progress; it is reset to false at the end of this method.
		getPageCache().put("keepTree", "true");
		// Expanded nodes are remembered by member id because reloading the dimension below
		// rebuilds the grid rows.
		List <String> expandIds = (List) tEntry.getExpandNodes();
		List <String> expandMembers = new ArrayList<>(16);
		DynamicObjectCollection entityObj = getModel().getEntryEntity("treeentryentity");
		for (DynamicObject obj : entityObj) {
			String id = obj.getString("id");
			if (expandIds != null &&  expandIds.contains(id)) {
				expandMembers.add(obj.getString("memberid"));
			}
		}
		TreeView tree = (TreeView) getView().getControl("treeviewap");
		String nodeID = getPageCache().get(dimensionCacheKey);
		// Reloads the grid for the current dimension, collapsing all of it.
		tree.treeNodeClick("root", nodeID);


		List <Integer> expandRows = new ArrayList<>(10);
		TreeEntryGrid treeEntry = (TreeEntryGrid) getControl("treeentryentity");
		// Each pass expands the first remaining member found among the current rows; loading its
		// children adds new rows, so nested members become visible to later passes and parents are
		// restored before children.
		while (expandMembers.size() > 0) {
			List <Integer> rows = new ArrayList<>(10);
			entityObj = getModel().getEntryEntity("treeentryentity");
			for (int i = 0; i < entityObj.size(); i++) {
				if (expandMembers.contains(((DynamicObject) entityObj.get(i)).getString("memberid"))) {
					rows.add(Integer.valueOf(i));
					expandMembers.remove(((DynamicObject) entityObj.get(i)).getString("memberid"));
					break;
				}
			}
			// Stops when no remaining member is among the rows, e.g. it was deleted or its parent
			// was not restored.
			if (rows.size() == 0) break;
			for (Integer rid : rows) {
				Map<String, Object> map = new HashMap<>(16);
				map.put("rowkey", rid);
				map.put("id", ((DynamicObject) entityObj.get(rid)).get("id"));
				treeEntry.loadChildrenData(map);
				expandRows.add(rid);
			}
		}
		if (expandRows.size() > 0) {
			int[] expandArray = new int[expandRows.size()];
			for (int i = 0; i < expandRows.size(); i++) {
				expandArray[i] = ((Integer) expandRows.get(i)).intValue();
			}
			// Collapses the grid and then expands only the rows restored above.
			treeEntry.setCollapse(true);
			treeEntry.expandOne(expandArray);
		}
		treeEntry.selectRows(selectedRow, true);
		getPageCache().put("keepTree", "false");
		// The buttons are refreshed after the row is reselected, so they match the restored
		// selection.
		refreshButtonOnCurrentRow();
	}

	private DynamicObject getSelectMember() {
		int selectIndex = 0;
		TreeEntryGrid treeEntry = (TreeEntryGrid) getControl("treeentryentity");
		int[] selectIndexs = treeEntry.getSelectRows();
		if (selectIndexs != null && selectIndexs.length > 0)
			selectIndex = selectIndexs[selectIndexs.length - 1];
		// A negative index or one past the end of the grid gives null.
		if (selectIndex < 0)
			return null;
		DynamicObjectCollection dyc = getModel().getEntryEntity("treeentryentity");
		if (null != dyc && !dyc.isEmpty() && dyc.size() > selectIndex) {
			DynamicObject selectDynamicObject = (DynamicObject) dyc.get(selectIndex);
			return selectDynamicObject;
		}
		return null;
	}

	/**
	 * 多选取数据id
	 */
	private List<Long> getSelectMembers() {
		IDataModel model = getModel();
		// Intercompany members are listed in a bill list, so their ids come from its selected
		// primary keys rather than from tree grid rows.
		if ("bcm_icmembertree".equals(getPageCache().get(memberformCacheKey))) {
			BillList billList = (BillList) getControl("billlistap");
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();
			if(CollectionUtils.isEmpty(selectedRows))
				return new ArrayList<>(10);
			return selectedRows.stream().map(row -> (Long)row.getPrimaryKeyValue()).collect(Collectors.toList());
		} else {
			TreeEntryGrid control = (TreeEntryGrid) getControl("treeentryentity");
			int[] selectRows = control.getSelectRows();
			// A grid whose end index is 0 counts as empty; selected rows with no entity behind
			// them are skipped.
			if (selectRows != null && selectRows.length != 0 && control.getEntryData().getEndIndex() != 0)
				return Arrays.stream(selectRows)
						.filter(f -> model.getEntryRowEntity("treeentryentity", f) != null)
						.mapToLong(index -> model.getEntryRowEntity("treeentryentity", index).getLong("id"))
						.boxed().collect(Collectors.toList());
			// An empty list is returned rather than null, so callers can test its size directly.
			return new ArrayList<>(10);
		}
	}

}
