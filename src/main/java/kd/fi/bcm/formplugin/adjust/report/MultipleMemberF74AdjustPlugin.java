/*
 * Extends the multi-member F7 selector with special rules for the Process, Currency and Entity
 * dimensions. Process members come from a preset number list, or from the adjust types in the
 * opentype parameter, instead of the parent query. They are reattached to the root when their
 * parent is not loaded and ordered as in processSelect. Currency and Entity lists are trimmed when
 * the parent view's page cache names EntryCvtCurrencySettingPlugin as the opener. Entity members
 * are also filtered by the merge structure of every year and period, then merged. Members that
 * cannot be chosen are removed from the built list or unchecked with a tip on click, and the code
 * depends on the mnumber and membermodel keys in the page cache.
 */
package kd.fi.bcm.formplugin.adjust.report;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.common.enums.AdjustTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.template.MultipleMemberF7TemPlugin;

public class MultipleMemberF74AdjustPlugin extends MultipleMemberF7TemPlugin {

	/**
	 * This order is both the default number filter when no opentype is given and the display order
	 * applied by orderByTheDataList.
	 */
	private final static List<String> processSelect = Arrays.asList(new String[] {
			 "Process","IRpt","CS","DADJ","DEJE", "ADJ","CADJ",  "CCADJ",
			"EJE", "EICA", "EIT", "EOE", "ECF", "EOther" });

	/**
	 * These currency numbers cannot be chosen; the query filter, afterBuildDataList and the node
	 * click check all exclude them.
	 */
	private final static Set<String> noChooseCurrency = Sets.newHashSet("EC","PC","DC","Currency","OC");
	private final static List<String> noChooseProcess = Arrays.asList("Process", "EJE");

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		String sign = "" + getView().getFormShowParameter().getCustomParam("sign");
		// A missing sign becomes the text "null", so the common field radio is then hidden.
		boolean isNeedCommonField = sign.startsWith("bcm_accountmembertree") || sign.startsWith("bcm_entitymembertree");
		getView().setVisible(isNeedCommonField, new String[] { "commonfieldradio" });
	}

	@Override
	protected DynamicObjectCollection queryMember(String dimensionid) {
		String dimNumber = QueryDimensionServiceHelper.getDimNumberById(dimensionid);
		if ("Process".equals(dimNumber)) {
			return getPresetMemberDoc4Process(dimensionid);
		}
		DynamicObjectCollection doc = super.queryMember(dimensionid);
		// The openViewPlugin, yearNum and periodId values are read from the parent view's page
		// cache, not this form's.
		IPageCache pageCache  = getView().getParentView().getService(IPageCache.class);
		boolean isEntryCvt = "EntryCvtCurrencySettingPlugin".equals(pageCache.get("openViewPlugin"));
		if ("Currency".equals(dimNumber) && isEntryCvt) {
			List<DynamicObject> list = Lists.newArrayList();
			for (DynamicObject obj : doc) {
				// Besides the listed numbers, CNone and any member with parent 0 (the root) are
				// removed.
				if (noChooseCurrency.contains(obj.getString("number")) || "CNone".equals(obj.getString("number")) || obj.getLong("parent") == 0L) {
					list.add(obj);
				}
			}
			// Matches are gathered first and removed afterwards so the collection is not changed
			// while it is being iterated.
			doc.removeAll(list);
		}
		if ("Entity".equals(dimNumber)) {
			// 从折算设置打开时移除叶子节点和根节点
			if (isEntryCvt) {
				List<DynamicObject> leafList = Lists.newArrayList();
				for (DynamicObject obj : doc) {
					if (obj.getBoolean("isleaf") || obj.getLong("parent") == 0L) {
						leafList.add(obj);
					}
				}
				doc.removeAll(leafList);
			}
			// 按各年度、期间的合并结构过滤组织并去重
			String yearNum = pageCache.get("yearNum");
			String periodId = pageCache.get("periodId");
			// Both values are comma-separated, and every year is paired with every period; two
			// years and three periods give six filtered copies.
			String[] splitYear = yearNum.split(",");
			String[] splitPeriod = periodId.split(",");
			List<DynamicObjectCollection> toFilterList = new ArrayList<>(10);
			long sceneId = this.getScenarioId();
			for (int i = 0 ; i < splitYear.length ; i++) {
				for(int j = 0 ; j < splitPeriod.length ; j++) {
					// Each pass filters its own copy of the full list, so one year and period's
					// filtering does not shrink the input of the next.
					DynamicObjectCollection clone = (DynamicObjectCollection)doc.clone();
					FilterOrgStructParam param = new FilterOrgStructParam(getModelId(), sceneId, splitYear[i], LongUtil.toLong(splitPeriod[j]));
					EntityVersioningUtil.filterOrgsByMergeStruct(param, clone);
					toFilterList.add(clone);
				}
			}
			DynamicObjectCollection result = new DynamicObjectCollection();
			List<String> tmpIds = new ArrayList<>(10);
			// Walking the copies from last to first keeps the first object seen for each id, so
			// copies from later year and period pairs win duplicates.
			for (int i = toFilterList.size() - 1 ; i >= 0 ; i--) {
				DynamicObjectCollection tmp = toFilterList.get(i);
				tmp.forEach(d -> {
					if (!tmpIds.contains(d.getString("id"))) {
						result.add(d);
						tmpIds.add(d.getString("id"));
					}
				});
			}
			// Orders the merged list by level ascending, then by dseq within a level.
			result.sort(new Comparator<DynamicObject>() {
				@Override
				public int compare(DynamicObject o1, DynamicObject o2) {
					if (o1.getInt("level") < o2.getInt("level"))
						return -1;
					else if (o1.getInt("level") == o2.getInt("level")) {
						if (o1.getInt("dseq") < o2.getInt("dseq"))
							return -1;
						else if (o1.getInt("dseq") == o2.getInt("dseq"))
							return 0;
						else
							return 1;
					} else {
						return 1;
					}
				};
			});
			doc = result;
		}
		return doc;
	}

	@Override
	protected void setDefaultState() {
		super.setDefaultState();
		if ("Process".equals(getPageCache().get("mnumber"))) {
			// 流程维度禁用成员范围和分录
			getView().setEnable(false, new String[]{"memrangdecombo"});
			getView().setEnable(false, new String[]{"entryentity1"});
		}
	}

	@Override
	protected void afterBuildDataList(List<Map<String, String>> newmemberlist) {
		// mnumber holds the current dimension number, and only Process and Currency lists are
		// trimmed.
		switch (getPageCache().get("mnumber")) {
			case "Process":
				removeCanNotChooseMember(newmemberlist, noChooseProcess);
				break;
			case "Currency":
				removeCanNotChooseMember(newmemberlist, new ArrayList<>(noChooseCurrency));
				break;
			default:
				break;
		}
	}

	@Override
	protected void filterFyAndPeriod(QFilter filter, String membermodel) {
		super.filterFyAndPeriod(filter, membermodel);
		// 币别维度排除非实际币别成员
		if ("bcm_currencymembertree".equals(membermodel)) {
			// Non-actual currency numbers are excluded at query time as well as from the built
			// list.
			filter.and(new QFilter("number", "not in",noChooseCurrency));
		}
	}

	/**
	 * 移除不可选择成员
	 */
	private void removeCanNotChooseMember(List<Map<String, String>> newmemberlist, List<String> list) {
		Iterator<Map<String,String>> iter = newmemberlist.iterator();
		while (iter.hasNext()) {
			Map<String,String> map = iter.next();
			if (list.contains(map.get("number"))) {
				iter.remove();
			}
		}
	}

	private DynamicObjectCollection getPresetMemberDoc4Process(String dimensionid) {
		String entityName = getPageCache().get("membermodel");
		String selectFields = "id,name,number,parent,storagetype";
		QFilter filter1 = new QFilter("dimension", "=", dimensionid);
		QFilter filter2;
		Object openType = this.getView().getFormShowParameter().getCustomParam("opentype");
		// Without opentype the processSelect numbers are used; otherwise each comma-separated
		// adjust type adds its numbers plus Process, and ELIM also adds EJE.
		if (openType == null){
			 filter2 = new QFilter("number","in", processSelect.toArray());
		}else {
			String openTypes[] = openType.toString().split(",");
			List<String> numbers1 = new ArrayList<>(10);
			for (String openTypeTemp : openTypes) {
				AdjustTypeEnum type = AdjustTypeEnum.getAdjustTypeByVal(openTypeTemp);
				List<String> numbers = type.getNumbers();
				numbers1.addAll(numbers);
				numbers1.add("Process");
				if (type == AdjustTypeEnum.ELIM){
					numbers1.add("EJE");
				}
			}
			filter2 = new QFilter("number","in",numbers1.toArray());
		}
		QFilter[] filters = { filter1, filter2 };
		String orderBys = "level,dseq";
		DynamicObjectCollection doc = QueryServiceHelper.query(entityName, selectFields, filters, orderBys);
		// rootId is the first member with parent 0 in level order; it stays 0 when none is loaded.
		long rootId = 0L;
		for (DynamicObject one : doc) {
			if (one.getLong("parent") == 0L) {
				rootId = one.getLong("id");
				break;
			}
		}
		int temp = 0;
		// Each non-root member is checked for a parent in the loaded set; if the scan reaches the
		// last member without a match, the member is reattached to the root so the tree stays
		// connected.
		for (DynamicObject one : doc) {
			long parentId = one.getLong("parent");
			if (parentId == 0L) {
				continue;
			}
			temp = 0;
			for (DynamicObject two : doc) {
				temp++;
				if (two.getLong("id") == parentId) {
					break;
				}
				if (temp == doc.size()) {
					one.set("parent", rootId);
				}
			}
		}
		return orderByTheDataList(doc);
	}

	/**
	 * Keeps one member per number in processSelect order, so loaded members whose number is not in
	 * processSelect are dropped even if opentype asked for them.
	 */
	private DynamicObjectCollection orderByTheDataList(DynamicObjectCollection doc) {
		DynamicObjectCollection newdoc = new DynamicObjectCollection(doc.getDynamicObjectType(), null);
		for (String number : processSelect) {
			for (DynamicObject dd : doc) {
				if (number.equals(dd.getString("number"))) {
					newdoc.add(dd);
					break;
				}
			}
		}
		return newdoc;
	}

	@Override
	protected void memberNodeClick(TreeNodeEvent ev) {
		super.memberNodeClick(ev);
		String number = getPageCache().get("mnumber");
		switch (number) {
			case "Process":
				// A node directly under the node with id "0", or the EJE node, is unchecked with a
				// tip asking for a detail node.
				if ("0".equals(ev.getParentNodeId()) || "EJE".equals(getNodeNumber(ev.getNodeId()))){
					resetTipMessage(ResManager.loadKDString("请选择明细节点。", "MultipleMemberF74AdjustPlugin_0",
							"fi-bcm-formplugin", new Object[0]), ev.getNodeId());
				}
				break;
			case "Currency":
				String val = (String)getModel().getValue("radio");
				// The non-actual currency check runs only when radio holds "10".
				if ("10".equals(val)) {
					Object id = ev.getNodeId();
					// 不能选择非实际币别成员
					if (noChooseCurrency.contains(queryCurrencyMember(id).getString("number"))) {
						resetTipMessage(ResManager.loadKDString("不可选择非实际币别成员。", "MultipleMemberF74AdjustPlugin_1",
								"fi-bcm-formplugin", new Object[]{}), id);
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected boolean checkHasMembers(Set<Long> orgIds) {
		// Always reports members present, so the parent's check on the org ids never blocks
		// selection here.
		return true;
	}

	private void resetTipMessage(String msg, Object id) {
		TreeView memberTree = getControl("membertreeap");
		// Only the clicked node is unchecked; its children keep their state.
		memberTree.unCheckNodeWithoutChild(String.valueOf(id));
		getView().showTipNotification(msg);
	}
	// 查询币别成员
	private DynamicObject queryCurrencyMember(Object id) {
		return BusinessDataServiceHelper.loadSingle(id,"bcm_currencymembertree","number");
	}


	private String getNodeNumber(Object id){
		QFilter filter = new QFilter("id", "=", id);
		DynamicObject member = QueryServiceHelper.queryOne("bcm_processmembertree", "number", new QFilter[] { filter });
		return member.getString("number");
	}
}
