package kd.fi.bcm.formplugin.dimension;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.DynamicComputingServiceHelper;
import kd.fi.bcm.business.dimension.helper.MemberServiceHelper;
import kd.fi.bcm.business.dimension.helper.OlapPresetHelper;
import kd.fi.bcm.business.dimension.helper.SaveDimMemberHelper;
import kd.fi.bcm.business.mq.consumer.MQMessagePublisherServiceHelper;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.upgrade.DimNodeType;
import kd.fi.bcm.business.util.DimMemberSortUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.cache.factory.CacheGenFactory;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.log.DimMemberOperateTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.dimension.action.DimemberBaseAction;
import kd.fi.bcm.formplugin.dimension.factory.DimensionFactory;

public class DimensionDisplayList extends AbstractBaseFormPlugin implements BeforeF7SelectListener, ClickListener,
		HyperLinkClickListener, TreeNodeQueryListener, SelectRowsEventListener, IListPlugin {

    protected static String dimensionCacheKey="select";
    protected static String memberformCacheKey="memberformCache";


    /**
     * Moves the selected member one place up or down among its siblings, then refreshes the list
     * and clears the member caches. The key is "baritemup" for up and "baritemdowm" for down; any
     * other key does nothing.
     */
    private void downAndUpMember(String key) {
		DynamicObject dot = getSelectMember();
		if(dot == null){
			this.getView().showTipNotification(ResManager.loadKDString("请选择行。", "DimensionDisplayList_30", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		String dimNum = getPageCache().get("dimensionnumber");
		long modelId = getModelId();
		String modelNum = MemberReader.findModelNumberById(modelId);
		if(DimTypesEnum.PERIOD.getNumber().equals(dimNum)){
			Optional<IDNumberTreeNode> period = PeriodUtils.getNodeByNumber(modelNum , dot.getString("number"));
			// Adjustment periods keep a fixed position, so they cannot be moved.
			if(period.isPresent() && (Boolean) period.get().getProperty("isadjust")){
				this.getView().showTipNotification(ResManager.loadKDString("调整期不支持上下移动。", "DimensionDisplayList_202", "fi-bcm-formplugin", new Object[0]));
				return;
			}
		}
		String entityName = getPageCache().get(memberformCacheKey);
		long id =dot.getLong("id");
		DimNodeType nodeType = getCurrentRowNodeType();
		if(nodeType == DimNodeType.SHARE_V){
			this.getView().showTipNotification(ResManager.loadKDString("不能移动虚节点。", "DimensionDisplayList_48", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		boolean isMoved = false;
		if ("baritemup".equals(key)) {
			isMoved = moveUpMember(entityName,id);
		}else if("baritemdowm".equals(key)){
			isMoved = moveDownMember(entityName,id);
		}

		// When nothing moved, the refresh, the change-time update and the cache clearing are all
		// skipped.
		if(!isMoved){
			return;
		}
		refreshMembers();
		this.deleteSearchCache();
	    DynamicObjectCollection objs = getModel().getEntryEntity("treeentryentity");
	    List<String> ids = new ArrayList<>();
	    for(DynamicObject obj : objs){
	    	ids.add(obj.getString("longnumber"));
	    }
	    // The row is found again by longnumber, because refreshMembers reloads the rows and the
	    // moved member's row index changes.
	    int fo = ids.indexOf(dot.getString("longnumber"));
	    TreeEntryGrid tEntry = (TreeEntryGrid)this.getControl("treeentryentity");
	    tEntry.selectRows(fo);
	    // Stays 0 for every dimension except the entity dimension.
	    Long schemeId=0L;
	    if(DimTypesEnum.ENTITY.getNumber().equals(dimNum)){
	        if(isRPT()){
				QFilter qf=new QFilter("number","=","DefaultScheme");
				DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_cslscheme", "id", qf.toArray());
				schemeId=dynamicObject.getLong("id");
			}else{
				schemeId=LongUtil.toLong(this.getPageCache().get("csltreenodeclick"));
			}
		}
		// Records a change time for this dimension so that anything comparing change times sees
		// the new order.
		DimMemberSortUtil.upadteDimChangeTime(modelId, schemeId, MemberReader.getDimensionIdByNum(modelId, dimNum ), "changetime");
        // Clears every common-cache key that starts with the model number. The published message
        // does the same for member caches on other nodes.
        CacheGenFactory.getCommonCache().invalidateStartsWithKey(modelNum);
		MQMessagePublisherServiceHelper.publishClearDimMemberCache(modelNum, dimNum);
	}
	
	/**
	 * 维度成员剪切和粘贴
	 */
	private void memberCutAndPaste(String key){
		// Cut records the selected member and its whole subtree in the page cache. Paste checks
		// the target and then asks for confirmation. The actual move runs in pasteUpdate after the
		// "paste_comfirm" callback.
		List<Long> selectMembers = getSelectMembers();
		// On the entity tree an empty selection gets past this check. checkOrgSelect then stops it
		// with the same tip.
		if(checkSelectMember(selectMembers)){
			return;
		}
		if(this.checkOrgSelect(selectMembers)){
		    return;
		}
		String dimId = this.getPageCache().get(dimensionCacheKey);
		String dimNum = MemberReader.getDimensionNumById(LongUtil.toLong(dimId));
		Long selectMemberId = selectMembers.get(0);
		String entityName = getPageCache().get(memberformCacheKey);
		String modelId = getPageCache().get("KEY_MODEL_ID");
		if("baritemcut".equals(key)){
			TreeView treeView = ((TreeView) this.getControl("cslschemetree"));
			Long schemeId = LongUtil.toLong(treeView.getTreeState().getFocusNodeId());
			DimemberBaseAction action=DimensionFactory.getMemberCutAction(String.valueOf(selectMemberId), "", entityName, "", modelId, schemeId);
			String message=action.checkCutOperation(selectMemberId,schemeId);
			if(!StringUtils.isEmpty(message)){
				this.getView().showTipNotification(message);
				return;
			}
			List<Long> memberIds = MemberReader.findMemberById(LongUtil.toLong(modelId), entityName, selectMemberId).getAllChildren().stream().map(m -> m.getId()).collect(Collectors.toList());
			// The cut member goes first, followed by all of its descendants.
			memberIds.add(0,selectMemberId);
			// Despite its name, this is the selected member itself. The query below tests its
			// parent.
			IDNumberTreeNode parent = MemberReader.findMemberById(LongUtil.toLong(modelId), entityName, selectMemberId);
			//判断成员的父级是否为共享节点
			if(QueryServiceHelper.exists(entityName, new QFilter[]{new QFilter("model","=", LongUtil.toLong(modelId))
					,new QFilter("storagetype","=", StorageTypeEnum.SHARE.index)
					, new QFilter("copyfrom", "=", parent.getParent().getId())})){
				this.getView().showTipNotification(ResManager.loadKDString("该维度成员父级已共享至其他成员下，不支持剪切。", "DimensionDisplayList_192", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			List<String> numbers = memberIds.stream().map(id -> {
				return MemberReader.findMemberById(LongUtil.toLong(modelId), entityName, id).getNumber();
			}).collect(Collectors.toList());
			// Checks for multidimensional data on the cut member and on every descendant.
			if(checkHasDataB4DelMemb(numbers, dimNum)){
				this.getView().showTipNotification(ResManager.loadKDString("该维度成员已存在多维数据，剪切失败。", "DimensionDisplayList_49", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			getPageCache().put("cutmember", String.valueOf(selectMemberId));
			String str = memberIds.toString();
			// Stored without brackets or spaces. For example, [5, 7, 9] becomes "5,7,9", which is
			// split on "," again at paste time.
			getPageCache().put("allcutmember", str.substring(1, str.length()-1).replace(" ", ""));
			BatchProcessHelper.handleAsync(() -> SaveDimMemberHelper.saveSingleMemberOperateLog(entityName, selectMemberId, getUserId(), DimMemberOperateTypeEnum.CUT));
		}else if("baritempaste".equals(key)){
			IDNumberTreeNode pasteNode = MemberReader.findMemberById(LongUtil.toLong(modelId), entityName, selectMemberId);
			DimemberBaseAction action=new DimemberBaseAction("","",entityName,"",modelId);
			String message = action.checkAddEnable(pasteNode.getNumber(), modelId, dimNum, entityName, "baritemaddsub", "", true);
			if(!StringUtils.isEmpty(message)){
				this.getView().showTipNotification(message);
				return;
			}
			String allMembers = getPageCache().get("allcutmember");
			if(StringUtils.isEmpty(allMembers)){
				this.getView().showTipNotification(ResManager.loadKDString("请先剪切维度成员。", "DimensionDisplayList_50", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			message=action.checkPasteOperation(selectMemberId,allMembers.split(","));
			if(!StringUtils.isEmpty(message)){
				this.getView().showTipNotification(message);
				return;
			}
			// Only a leaf target is checked, because pasting under it turns a member that holds
			// data into a parent.
			if(pasteNode.isLeaf() && checkHasDataB4DelMemb(Lists.newArrayList(pasteNode.getNumber()), dimNum)){
				this.getView().showTipNotification(ResManager.loadKDString("被选中的维度成员有多维数据并且为明细成员，不能粘贴至其下级，粘贴失败。", "DimensionDisplayList_51", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			// Read back by the confirm callback to find the paste target.
			getPageCache().put("selectedpasteId", String.valueOf(selectMemberId));
			this.getView().showConfirm(ResManager.loadKDString("是否确定将剪切选择的成员编码及其所有下级成员移动作为粘贴选择的成员编码的下级成员？", "DimensionDisplayList_53", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("paste_comfirm", this));
		}
	}

	/**
	 * 剪切维度及其下级成员并向新位置粘贴
	 */
	private void pasteUpdate(String entityName,Long modelId,DynamicObject cutTree, DynamicObject pasteTree){
		// Saved before cutTree.parent is replaced below.
		long cutParentId = cutTree.getLong("parent.id");
		String cutParentNum = cutTree.getString("parent.number");
		String[] members = getPageCache().get("allcutmember").split(",");
		Long[] pks = LongUtil.toLongList(Arrays.asList(members)).toArray(new Long[members.length]);
		int oldLevel = cutTree.getInt("level");
		// The new level of the cut member. Descendants are shifted by the same amount.
		int pasteLevel = pasteTree.getInt("level") + 1;
		cutTree.set("parent", pasteTree);
		cutTree.set("level", pasteTree.getInt("level") + 1);
		cutTree.set("longnumber", pasteTree.getString("longnumber") + '!' + cutTree.getString("number"));
        // Places the cut member after the last existing child of its new parent.
        cutTree.set("dseq",  MemberServiceHelper.getMaxSeqByParent(entityName, modelId, pasteTree.getLong("id")) + 1);
		DynamicObject[] allMembers = BusinessDataServiceHelper.load(pks, cutTree.getDynamicObjectType());
		for(int i = 0; i < allMembers.length;i++){
			// The freshly loaded copy of the cut member is swapped for cutTree. Otherwise the save
			// would write the old parent, level and longnumber back.
			if(allMembers[i].getLong("id") ==  cutTree.getLong("id")){
				allMembers[i] = cutTree;
				continue;
			}
			// Keeps relative depth. For example, with oldLevel 3 and a paste target at level 1,
			// pasteLevel is 2, so a descendant at level 5 moves to level 4.
			allMembers[i].set("level", pasteLevel + allMembers[i].getInt("level") - oldLevel);
			assemSysField(allMembers[i]);
			setLongNumber(allMembers[i] , cutTree);
		}
		// The paste target now has children.
		pasteTree.set("isleaf", 0 );
		List<DynamicObject> saveMembers = new ArrayList(16);
		saveMembers.addAll(Arrays.asList(allMembers));
		saveMembers.add(pasteTree);
		String modelNum = MemberReader.findModelNumberById(modelId);
		String dimNum = getPageCache().get("dimensionNum");
		QFilter filter = new QFilter("model", "=", modelId);
		filter.and(new QFilter("parent.id", "=", cutParentId));
		filter.and(new QFilter("id", "!=", cutTree.getLong("id")));
		// If the old parent has no other children left, it becomes a leaf.
		if(!QueryServiceHelper.exists(entityName, filter.toArray())){
			DynamicObject parent = BusinessDataServiceHelper.loadSingle(cutParentId, entityName);
			parent.set("isleaf", 1 );
			saveMembers.add(parent);
		}
		// The member save, the OLAP changes and the repair all run in one transaction. Any
		// throwable marks it for rollback and is rethrown.
		try(TXHandle tx = TX.required("bcm_memberPaste")){
			try{
				SaveServiceHelper.save(saveMembers.toArray(new DynamicObject[0]));
				if("bcm_entitymembertree".equals(entityName)){
					//在多维库中移动派生成员
					OlapServiceHelper.dropDimensionMember(modelNum, dimNum, OlapPresetHelper.getDeriveNum(cutTree , cutParentNum));
					// Derived members are named from the parent number, so the old one is dropped
					// and a new one is created under the paste target.
					OlapServiceHelper.createMember(modelNum, dimNum , OlapPresetHelper.getDeriveNum(cutTree , pasteTree.getString("number")));
				}
				// Repairs dynamic computing for both the new and the old parent.
				DynamicComputingServiceHelper.repairModelByParents(modelNum, dimNum, true, Lists.newArrayList(pasteTree.getLong("id"), cutParentId));
				AppCacheServiceHelper.removeTemplateDispenseCache(modelNum);
			}catch(Throwable e){
				tx.markRollback();
				throw e;
			}
		}
	}

	/**
	 * 判断所选维度为实体维度时,是否选择了成员
	 */
	private boolean checkOrgSelect(List<Long> selectMembers) {
	    DynamicObject dim = getDimension();
		if(dim != null){
	        String entityName = DimEntityNumEnum.getEntieyNumByNumber(dim.getString("number"));
	        if("bcm_entitymembertree".equals(entityName) && selectMembers.size() == 0){
	            this.getView().showTipNotification(ResManager.loadKDString("请选择行。", "DimensionDisplayList_30", "fi-bcm-formplugin", new Object[0]));
	            return true;
	        }
	    }
	    return false;
    }

	/**
	 * Returns true when the caller should stop. An empty selection is allowed through only on the
	 * entity tree, and more than one row is always rejected.
	 */
	private boolean checkSelectMember(List<Long> selectMembers){
		if(selectMembers.size() == 0){
			DynamicObject dim = getDimension();
			if(dim != null){
				String entityName = DimEntityNumEnum.getEntieyNumByNumber(dim.getString("number"));
				if("bcm_entitymembertree".equals(entityName)){
					return false;
				}
				this.getView().showTipNotification(ResManager.loadKDString("请选择行。", "DimensionDisplayList_30", "fi-bcm-formplugin", new Object[0]));
				return true;
			}
		}else if(selectMembers.size() > 1){
			this.getView().showTipNotification(ResManager.loadKDString("该操作暂不支持多行。", "DimensionDisplayList_54", "fi-bcm-formplugin", new Object[0]));
			return true;
		}
		return false;
	}
	
	/**
	 * 枚举性维度值编辑
	 */
	private void enumEvent() {
		long modelId = getModelId();
		String dimID=this.getPageCache().get(dimensionCacheKey);
		QFilter filter=new QFilter("id", "=", LongUtil.toLong(dimID));
		DynamicObject dimDoc=QueryServiceHelper.queryOne("bcm_dimension", "name,number,issysdimension", filter.toArray());
		boolean isSysDimension = dimDoc.getBoolean("issysdimension");
		String dimName = dimDoc.getString("name");
		String dimNum = dimDoc.getString("number");
		// Opens the enum editor only for the account, scenario and change-type dimensions, or for
		// any dimension that is not a system dimension.
		if((DimTypesEnum.ACCOUNT.getNumber().equals(dimNum) || DimTypesEnum.SCENARIO.getNumber().equals(dimNum) || DimTypesEnum.CHANGETYPE.getNumber().equals(dimNum)) || !isSysDimension){
			FormShowParameter showParameter = new FormShowParameter ();
			showParameter.setFormId("bcm_enumedit");
			showParameter.setCustomParam("dimensionName", dimName);
			showParameter.setCustomParam("dimensionID", dimID);
			showParameter.setCustomParam("KEY_MODEL_ID", String.valueOf(modelId));
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setCaption(String.format(ResManager.loadKDString("枚举-%s", "DimensionDisplayList_55", "fi-bcm-formplugin", new Object[0]),dimName));
			getView().showForm(showParameter);
		}else {
			getView().showTipNotification(ResManager.loadKDString("只有科目、情景、变动类型、自定义维度和拓展维可以使用枚举。", "DimensionDisplayList_56", "fi-bcm-formplugin", new Object[0]));
		}
	}
}
