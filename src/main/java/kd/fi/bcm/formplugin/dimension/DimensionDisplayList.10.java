package kd.fi.bcm.formplugin.dimension;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.OlapPresetHelper;
import kd.fi.bcm.business.dimension.struct.ShareNodeStructSyncHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryTreenodeHelper;
import kd.fi.bcm.business.upgrade.DimNodeType;
import kd.fi.bcm.business.util.DimMemberSortUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.analysishelper.AnalysisPageServiceHelper;

/**
 * List plugin for dimensions and their members. Most of its logic is in closedCallBack, which
 * dispatches on the action ID of the child form that just closed.
 */
public class DimensionDisplayList extends AbstractBaseFormPlugin implements BeforeF7SelectListener,
		ClickListener, HyperLinkClickListener, TreeNodeQueryListener, SelectRowsEventListener, IListPlugin {

	protected final static WatchLogger log = BcmLogFactory.getWatchLogInstance(DimensionDisplayList.class);

	/**
	 * Action ID of the callback that refreshes the dimension tree.
	 */
	protected static String dimenRefreshKey = "research";
	/**
	 * Action ID of the callback sent after members are added or edited.
	 */
	protected static String dimenMemRefreshKey = "memresearch";

	/**
	 * Page cache key holding the selected dimension ID.
	 */
	protected static String dimensionCacheKey = "select";
	/**
	 * Page cache key holding the entity name of the current member tree.
	 */
	protected static String memberformCacheKey = "memberformCache";

	// 需要检查重定向成员的成员树实体
	public static final List<String> memberModels = Arrays.asList(new String[] { "bcm_accountmembertree",
			"bcm_icmembertree", "bcm_userdefinedmembertree", "bcm_processmembertree", "bcm_audittrialmembertree",
			"bcm_mycompanymembertree", "bcm_rulemembertree" });

	/**
	 * Passed to searchDimension: C after a new dimension is added, E for an ordinary refresh.
	 */
	public enum EnumTime {
		A, B, C, D, E
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// 根据回调ID的不同进行处理
		if (dimenRefreshKey.equalsIgnoreCase(closedCallBackEvent.getActionId())) { // 新增维度回调
			// 树控件重新设置一下
			if(!"show_table".equals(getPageCache().get("pageItem"))){
			TreeView tree = (TreeView) this.getView().getControl("treeviewap");
			tree.deleteAllNodes();
			// Null return data becomes "", so it takes the else branch: a plain tree refresh plus
			// a member reload.
			String returndataString = closedCallBackEvent.getReturnData() == null ? "" : closedCallBackEvent.getReturnData().toString();
			if ("addNew".equals(returndataString)) {
				searchDimension(EnumTime.C, null);
				// 扩展模型时按钮状态处理
				switchExtendsModelBtnMode();
			} else {
				searchDimension(EnumTime.E, null);
				refreshMembers();
			}
			}else{
				buildMemberList();
			}
		} else if (dimenMemRefreshKey.equalsIgnoreCase(closedCallBackEvent.getActionId())) { // 添加成员回调
			if(!"show_table".equals(getPageCache().get("pageItem"))){
			// This must run before the tree is rebuilt and before memberformCacheKey is read
			// below, because it may switch the cached entity name and dimension ID to the ones the
			// member form returned.
			updatePageCache(closedCallBackEvent);
			// 树控件重新设置一下
			TreeView tree = (TreeView) this.getView().getControl("treeviewap");
			tree.deleteAllNodes();
			searchDimension(EnumTime.E, null);

			// 如果因为维度刷新，则不判断回调值了，肯定要刷
			String memberId = (String) this.getPageCache().get(memberformCacheKey);
			// The branch is entered through a case-insensitive match, but this test is
			// case-sensitive. Only an exact "memresearch" refreshes unconditionally; otherwise
			// members reload only when the returned data equals the cached entity name.
			if(dimenMemRefreshKey.equals(closedCallBackEvent.getActionId()) || 
					( closedCallBackEvent.getReturnData() != null
					&& memberId.equals(closedCallBackEvent.getReturnData().toString()))){
				refreshMembers();
			}

			// 实体成员属性处理
			DynamicObject selectDimensionDynamicObject = getDimension();
			if (selectDimensionDynamicObject != null && SysDimensionEnum.Entity.getNumber().equals(selectDimensionDynamicObject.getString("number"))) {
				TreeEntryGrid control = this.getControl("treeentryentity");
				int[] selectRows = control.getSelectRows();
				// Only with exactly one selected row and non-empty entry data. A selected shared
				// virtual node of the Entity dimension is made read-only.
				if (selectRows.length == 1 && control.getEntryData().getEndIndex() != 0) {
					DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("treeentryentity", selectRows[0]);
					if (entryRowEntity != null && DimNodeType.SHARE_V.getValue().equals(entryRowEntity.getString("nodetype"))) {
						editEnable(false);
					}
				}
			}
			
			// 更新维度成员的变更时间
			String dimensionID = getPageCache().get(dimensionCacheKey);
			String modelID = getPageCache().get("KEY_MODEL_ID");
			// 维度成员按照方案排序,需要取方案的变更时间
			//默认方案
			Long cslschemeId = 0L;
			if ("bcm_entitymembertree".equals(memberId)) {
				if (isRPT()) {
					QFilter qf = new QFilter("number", "=", "DefaultScheme");
					DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_cslscheme","id", qf.toArray());
					cslschemeId = dynamicObject.getLong("id") ;
				} else if (isCM()) {
					cslschemeId = Long.parseLong(getPageCache().get("csltreenodeclick"));
				}
			}
			DimMemberSortUtil.upadteDimChangeTime(Long.parseLong(modelID), cslschemeId, Long.parseLong(dimensionID),
					"changetime");
			
			}else{
				buildMemberList();
			}
		} else if ("bdcurrency".equals(closedCallBackEvent.getActionId())) {
			Object returnData = closedCallBackEvent.getReturnData();
			if(returnData == null){
				return;
			}
			// Currency members, process members and the operation log share one transaction. Any
			// Throwable rolls all of them back, and refreshMembers below is not reached.
			try (TXHandle tx = TX.required("bcm_CYImp")){
				try {
					ListSelectedRowCollection returnData1 = (ListSelectedRowCollection)returnData;
					List<ListSelectedRow> collect = returnData1.stream().collect(Collectors.toList());
					List<String> opDescriotions = new ArrayList<>();
					for (ListSelectedRow bdCY : collect) {
						DynamicObject curr = DimensionServiceHelper.createCurrencyMember(getModelId(), ((DynamicObject) getModel().getValue("model"))
								.getString("number"), bdCY.getNumber(), bdCY.getName(), this.getClass().getName());

						// A null result skips that row: no process member is created and no log
						// line is written. batchCurrencyModifyLog below still gets every selected
						// row.
						if (curr != null) {
							DimensionServiceHelper.createProcessMember(getModelId(), curr, ((DynamicObject) getModel().getValue("model"))
									.getString("number"), this.getClass().getName());
							curr.set("dimension.number", "Currency");
							opDescriotions.add(curr.getString("number")+"  "+curr.getString("name"));
						}
					}
					batchCurrencyModifyLog(returnData1);

					if (opDescriotions.size() > 0) {
						//添加操作日志
						opDescriotions = opDescriotions.stream().
								map(desc -> String.format(ResManager.loadKDString("“%1$s ”系统引入成功。",
										"DimensionDisplayList_106", "fi-bcm-formplugin", new Object[0]), desc))
								.collect(Collectors.toList());
						OperationLogUtil.batchWriteOperationLog(this.getView(),ResManager.loadKDString("系统引入",
								"DimensionDisplayList_107", "fi-bcm-formplugin", new Object[0]), opDescriotions, getModelId());
					}
				} catch (Throwable e) {
					tx.markRollback();
					log.error("error", e);
					throw new KDBizException(e.getMessage());
				}
			}
			refreshMembers();
		} else if("importPage".equals(closedCallBackEvent.getActionId())){
			//引入成员回调
			refreshMembers();
		}else if("btnaddgroup".equals(closedCallBackEvent.getActionId()) || "btneditgroup".equals(closedCallBackEvent.getActionId())){
			//增加成员组别
			buildCslTree();
		}else if(!"isfileimport".equals(closedCallBackEvent.getActionId())){
		if("dimension_quote_report".equals(closedCallBackEvent.getActionId())
				&& closedCallBackEvent.getReturnData() != null){
				FormShowParameter parameter = new FormShowParameter();
				parameter.setFormId("bcm_dimensionreport");
				parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				// When delete_refer is cached, the member reference report opens for the selected
				// members and the dimension report is not shown.
				if (getPageCache().get("delete_refer") != null) {
					parameter.setFormId("bcm_memreferreport");
					List<Long> selectIds = SerializationUtils.fromJsonString(getPageCache().get("currentSelectMember"), List.class);
					parameter.setCustomParam("memIds", selectIds);
					parameter.setCustomParam("model", getModelId());
					parameter.setCustomParam("dimension", Long.parseLong(getPageCache().get(DimensionDisplayList.dimensionCacheKey)));
					parameter.setCustomParam("entityName", getPageCache().get(DimensionDisplayList.memberformCacheKey));
					getView().showForm(parameter);
					return;
				}
				parameter.setCaption(ResManager.loadKDString("维度引用报告", "DimensionDisplayList_110", "fi-bcm-formplugin", new Object[0]));
				// Only the rule data actually present in the page cache is passed to the report.
				if(getPageCache().get("bizRule") != null){
					parameter.setCustomParam("bizRule", SerializationUtils.fromJsonString(getPageCache().get("bizRule"), Map.class));
				}
				if(getPageCache().get("convertDiff") != null){
					parameter.setCustomParam("convertDiff", SerializationUtils.fromJsonString(getPageCache().get("convertDiff"), Map.class));
				}
				if(getPageCache().get("convertSetting") != null){
					parameter.setCustomParam("convertSetting", SerializationUtils.fromJsonString(getPageCache().get("convertSetting"), Map.class));
				}
				getView().showForm(parameter);
		} else if ("delete_close".equals(closedCallBackEvent.getActionId())
				&& MessageBoxResult.Yes.equals(closedCallBackEvent.getReturnData())) {
			// The flag is put on the current thread's cache before deleteMemberImpl runs.
			ThreadCache.put("isDeleteForce",false);
			deleteMemberImpl();
			this.getView().setEnable(Boolean.TRUE, new String[] { "baritemaddsub", "baritemaddlevel" });
			// 维度成员需要删除 维度成员权限数据
			String entityName = getPageCache().get(DimensionDisplayList.memberformCacheKey);
			long modelId = Long.parseLong(getPageCache().get("KEY_MODEL_ID"));
			long dimensionID = Long.parseLong(getPageCache().get(DimensionDisplayList.dimensionCacheKey));
			// The shared-node structure is resynchronised after the delete, and then permission
			// data for the cached member IDs is removed.
			ShareNodeStructSyncHelper.resyncShareNodeStructure(entityName,modelId,dimensionID);
			// 删除维度成员权限数据
			List<String> list = SerializationUtils.fromJsonString(getPageCache().get("allMembers"),List.class);
			// allMembers is cached as a JSON list of strings, so each entry is converted to Long
			// here.
			List<Long> listLong = list.stream().map(Long::valueOf).collect(Collectors.toList());
			PermClassEntityHelper.deleteEntities(listLong, modelId);
		}else if("delete_close_share".equals(closedCallBackEvent.getActionId()) 
				&& MessageBoxResult.Yes.equals(closedCallBackEvent.getReturnData())){
			String entityName = getPageCache().get(DimensionDisplayList.memberformCacheKey);
			String dimensionID = getPageCache().get(DimensionDisplayList.dimensionCacheKey);
			// The selected shared nodes are expanded to their child nodes here. Inside the
			// transaction each child is expanded again to all of its descendants, which are the
			// IDs actually deleted.
			Set<String> deleteTreeMember = new HashSet<>(16);
			Map<String, Map<String, String>> treesMap = QueryTreenodeHelper.getallnodeAndCopy(entityName,dimensionID, getPageCache().get("KEY_MODEL_ID"));
			//得到下级子节点
			Set<String> setchild =new HashSet<>(16);
			List<Long> nodeIds = SerializationUtils.fromJsonString(getPageCache().get("currentSelectMember"), List.class);
			nodeIds.forEach(nodeId -> {
				setchild.addAll(QueryTreenodeHelper.queryChildNodeCopy(nodeId.toString(), treesMap,new HashSet<String>()));
			});
			// Parents of the deleted child nodes, kept so their leaf flag can be recomputed after
			// the delete.
			Set<Long> setParent = new HashSet<Long>(16);
			try (TXHandle tx = TX.required("bcm_delete_comfirm_share")) {
				try {
					String modelId = getPageCache().get("KEY_MODEL_ID");
					String modelNum = MemberReader.findModelNumberById(modelId);
					String dimNum = getPageCache().get("dimensionNum");
					Multimap<String, Pair<String,Integer>> multimap = ArrayListMultimap.create();
					List<String> opDescriptions = new ArrayList<>(10);
					for(String s : setchild){
						deleteTreeMember.addAll(QueryTreenodeHelper.queryAllChildNodeSet(s, treesMap.values(), new HashSet<String>()));
						DynamicObject current = BusinessDataServiceHelper.loadSingle(s, entityName, "id,number,name,parent.id,parent.number,aggoprt");
						opDescriptions.add(String.format(ResManager.loadKDString("编码“%1$s”(共享)  ，名称“%2$s”。","DimensionDisplayList_93", "fi-bcm-formplugin", new Object[0]),current.getString("number"),current.getString("name")));
						setParent.add(current.getLong("parent.id"));
						String parentNumber = current.getString("parent.number");
						String storageType = current.getString("parent.storagetype");
						//删除Mo上数据
						if("bcm_entitymembertree".equals(entityName) && !StorageTypeEnum.isShare(storageType)){
							OlapServiceHelper.dropDimensionMemberForce(modelNum, dimNum, OlapPresetHelper.getDeriveNum(current, parentNumber));
						}
						int aggOprt = current.getInt("aggoprt");
						// Pairs of child number and aggregation operator are grouped by parent
						// number, so batchDropAggFactor can drop the aggregation factors per
						// parent in one call.
						multimap.put(parentNumber, Pair.onePair(current.getString("number"),aggOprt));
					}
					//日志
					if (opDescriptions.size() > 0) {
						opDescriptions = opDescriptions.stream().
								map(desc -> String.format(ResManager.loadKDString("“%1$s”删除成功。",
										"DimensionDisplayList_94", "fi-bcm-formplugin", new Object[0]), desc))
								.collect(Collectors.toList());
						OperationLogUtil.batchWriteOperationLog(this.getView(),ResManager.loadKDString("删除",
								"DimensionDisplayList_95", "fi-bcm-formplugin", new Object[0]), opDescriptions, getModelId());
					}
					//删除所有子节点包括不满足查询条件的下级
					deleteAccountpart(deleteTreeMember.toArray());
					// 添加维度变化日志
					addDimensionChangeLog(deleteTreeMember);

					//检查重定向成员是否需要修改
					if(memberModels.contains(entityName)){
						String selectFields = "id,name,member,storagetype,model,dimension,number,parent.number,parent.id,parent.storagetype,aggoprt";
						// The redirect check queries the descendants by ID, so it has to run
						// before DeleteServiceHelper.delete removes those rows.
						DynamicObjectCollection docs = QueryServiceHelper.query(entityName,selectFields,new QFilter[]{new QFilter("id", "in", LongUtil.toLongList(deleteTreeMember))});
						updateRedirectMember(docs, entityName);
					}
					// 删除逻辑 ，删除选中的节点并且修改父级的叶子节点状态
					DeleteServiceHelper.delete(BusinessDataServiceHelper.newDynamicObject(entityName).getDataEntityType(), deleteTreeMember.toArray());

					//更新解析帮助
					AnalysisPageServiceHelper.checkAnalysisHelperMember(deleteTreeMember);
					// Parents are updated only after the delete, so their leaf state reflects the
					// removed children.
					for (Long pid : setParent){
						updateParentIsLeafByParent(getModelId(), pid,entityName);
					}
					//删除mo 中的 聚合因子
					OlapServiceHelper.batchDropAggFactor(modelNum,dimNum,multimap);
					//删除自定义属性
					deleteCustomProValues(getModelId(),deleteTreeMember);
				} catch (Throwable e) {
					// Any failure rolls back the whole shared-node deletion and rethrows only the
					// message. The cache clear and tree rebuild that follow are then skipped.
					tx.markRollback();
					throw new KDBizException(e.getMessage());
				}
			}
			deleteSearchCache();
			TreeView tree = (TreeView) this.getView().getControl("treeviewap");
			tree.deleteAllNodes();
			this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "DimensionDisplayList_96", "fi-bcm-formplugin", new Object[0]));
			searchDimension(EnumTime.E, null);
			// 刷新成员
			refreshMembers();
		}else if(closedCallBackEvent.getActionId().equals("addNewDim")){
			String dimChoice = (String) closedCallBackEvent.getReturnData();
			if (dimChoice == null || dimChoice.isEmpty())
				return;

			// Choice "2" creates an extension dimension, and a model may have only one. Any other
			// choice goes to the confirmation step.
			if (dimChoice.equals("2")) {
				QFilter qf = new QFilter("model","=",getModelId());
				boolean exists = QueryServiceHelper.exists("bcm_dimension_ext", qf.toArray());
				if (exists) {
					this.getView().showMessage(
							ResManager.loadKDString("一个体系仅能创建一个拓展维度。", "ExtDimEditPlugin_179",
									"fi-bcm-formplugin", new Object[0]));
				} else {
					FormShowParameter param = new FormShowParameter();
					param.setStatus(OperationStatus.ADDNEW);
					param.getOpenStyle().setShowType(ShowType.Modal);
					param.getOpenStyle().setTargetKey("_submaintab_");
					param.setCaption(ResManager.loadKDString("拓展维度-新增", "ExtDimEditPlugin_181", "fi-bcm-formplugin",
							new Object[0]));
					param.setFormId("bcm_extdimedit");
					param.setCustomParam("model", getModelId());
					// Closing the extension form comes back through the dimenRefreshKey branch,
					// which rebuilds the dimension tree.
					CloseCallBack closeCallBack = new CloseCallBack(this, dimenRefreshKey);
					param.setCloseCallBack(closeCallBack);
					this.getView().showForm(param);
				}
				return;
			}
			addNewDimConfirm("addnewdim_confirm_two");
		}else if(closedCallBackEvent.getActionId().equals("show_config_callback")){
			String dimChoice = (String) closedCallBackEvent.getReturnData();
			// 对话框窗口close，不进行处理
			if (dimChoice == null || dimChoice.isEmpty())
				return;
			
			String dimensionID = getPageCache().get(dimensionCacheKey);
			if (StringUtils.isEmpty(dimensionID)) {
				throw new KDBizException(ResManager.loadKDString("请选择体系。", "ICEntityDisplayList_1", "fi-bcm-formplugin",
						new Object[0]));
			}
			DynamicObject dimension = this.getDimension(dimensionID);
			// Stored so later callbacks know whether the table view ("show_table") is active.
			this.getPageCache().put("pageItem", dimChoice);
			buildMembersData(dimension);
		}else if("custom_pro_imp_cb".equals(closedCallBackEvent.getActionId())){
			Object returnData = closedCallBackEvent.getReturnData();
			// The return data is cast to boolean, and only true shows the notification.
			if(returnData != null && (boolean)closedCallBackEvent.getReturnData()){
				this.getView().showSuccessNotification(ResManager.loadKDString("导入成功",
						"DimensionDisplayList_219", "fi-bcm-formplugin", new Object[0]));
			}
		}
		}
	}

	/**
	 * When the member form returns flag "member_edit", the cached entity name and dimension ID are
	 * switched to the ones it returned, so the following refresh loads that tree.
	 */
	private void updatePageCache(ClosedCallBackEvent closedCallBackEvent){
		Map<String,String> returnData1 = (Map<String,String>)closedCallBackEvent.getReturnData();
		if(returnData1 != null){
			if("member_edit".equals(returnData1.get("flag"))){
				String entityNameOld = getPageCache().get(DimensionDisplayList.memberformCacheKey);
				String dimIdOld = getPageCache().get(DimensionDisplayList.dimensionCacheKey);
				String entityName = returnData1.get("entityName");
				String dimId = returnData1.get("dimId");
				// The cache is written only when the entity name or the dimension ID differs.
				if(!entityNameOld.equals(entityName) || !dimIdOld.equals(dimId)){
					getPageCache().put(DimensionDisplayList.memberformCacheKey, entityName);
					getPageCache().put(DimensionDisplayList.dimensionCacheKey, dimId);
				}
			}
		}

	}

}
