/*
 * Builds two trees, each under a root labelled with a localized string: an organization tree whose
 * rows are filtered by the user's member permissions, and a template catalog tree whose templates
 * are filtered by type and status by default and by template permissions. getOrgTree loads rows
 * through getOrgTreeListCollection, which queries CslSchemeServiceHelper, applies dealNoMergeOrgs
 * and strips rows the user may not see, and then TreeBuilder forms the tree. The template path
 * loads catalogs per model and lets TreeBuilder fetch templates with a filter assembled here. The
 * org path may store the permission map in the caller's page cache.
 */
package kd.fi.bcm.formplugin.tree.chk;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.business.tree.report.TemplateTreeNode;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.util.ReportListUtil;

import org.apache.commons.lang3.tuple.Pair;

public class ChkTreeBuilder extends TreeBuilder{
	private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
	private static final String MODEL = "model";
	/**
	 * Zero ids become empty strings in the query parameters, so periodId 0 sends a blank period
	 * while 105 sends "105". Only the first extra argument is read, as the scheme Pair; with no
	 * extra arguments, a null scheme is set.
	 */
	private static DynamicObjectCollection getOrgTreeListCollection(Long modelid,String fyNum,Long yearId,Long scenarioId,Long periodId,Long cslschemeId,IPageCache pageCache,Object... params) {

		 String yearNum=fyNum;
		 String _periodId=periodId==0?"":periodId+"";
		 String modelId=modelid==0?"":modelid+"";
		 Pair<Long, String> schemePair = ((params!=null && params.length > 0) ?(Pair<Long, String> )params[0] : null);
		 CslSchemeServiceHelper.QueryOrgParam param = CslSchemeServiceHelper.QueryOrgParam.of(MODEL, modelId);
		 param.set("period", _periodId);
		 param.set("year", yearNum);
		 param.set("scenario", scenarioId);
		param.setCslScheme(schemePair);
		DynamicObjectCollection doc = CslSchemeServiceHelper.getOrgDynamicObjectCollection(param);
		// Runs with no tree yet; getOrgTree runs it again with the built root.
		OrgServiceHelper.dealNoMergeOrgs(doc,modelid,scenarioId,yearId,periodId,null);
		delOrgMemberPerm(doc,modelid,pageCache);
		return doc;

	}

	//过滤org的维度成员权限
	private static void delOrgMemberPerm(DynamicObjectCollection doc,Object modelId,IPageCache pageCache){
		// 当模型都有权限时跳过
		Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser();
		// Both early returns leave doc unfiltered and put no permMap into the page cache.
		if(modelIds.contains(modelId)){return ;}

		QFilter filter = new QFilter("model", "=", modelId);
		DynamicObject dimension = QueryServiceHelper.queryOne("bcm_entitymembertree", "dimension", new QFilter[]{filter});
		if (dimension==null){return;}
		// 再判断权限件过滤
		long dimensionId = dimension.getLong("dimension");
		Map<Long, Integer> permMap = MemberPermHelper.getMemberPermission("bcm_entitymembertree", dimensionId, modelId);
		pageCache.put("permMap", SerializationUtils.toJsonString(permMap));//用于判断无授权情况
		// Built from the full list before any row is removed, so each memberCanShow check sees the
		// unfiltered parent-child relation.
		Map<Long, List<Long>> relationMap = MemberPermHelper.BuildPCRelation(doc);
		Iterator<DynamicObject> permIt = doc.iterator();
		while(permIt.hasNext()){
			DynamicObject dd = permIt.next();
			boolean flag = MemberPermHelper.memberCanShow(dd.getLong("id"), permMap, relationMap);
			if(!flag ){
				// Removing through the iterator keeps the loop valid while doc shrinks in place.
				permIt.remove();
			}
		}

	}

	private static DynamicObjectCollection getTempTreeListCollection(long modelId){
		QFBuilder qfBuilder=new QFBuilder();
		// With modelId 0 no condition is added and every catalog row is loaded; rows come back
		// ordered by sequence.
		if(modelId!=0){
			qfBuilder.add("model", "=",modelId);
			qfBuilder.add(TemplateCatalogTypeEnum.getTemplateCalcog());
		}
		DynamicObjectCollection doc = ReportListUtil.getCollection("bcm_templatecatalog", qfBuilder.toArray(), "sequence");
	
		return doc;
	}
	
	public static OrgTreeNode getOrgTree(Long modelId,String fyNum,Long yearId,Long scenarioId,Long period,Long cslschemeId, String showType,IPageCache pageCache,
			Object... params) {
		DynamicObjectCollection rootNodeList = getOrgTreeListCollection(modelId,fyNum,yearId,scenarioId,period,cslschemeId,pageCache,params);
		OrgTreeNode root = new OrgTreeNode("root", ResManager.loadKDString("全部", "ChkTreeBuilder_0", FI_BCM_FORMPLUGIN));
		OrgTreeNode orgRoot = TreeBuilder.getOrgTree(rootNodeList, root, showType);
		OrgServiceHelper.dealNoMergeOrgs(rootNodeList,modelId,scenarioId,yearId,period,orgRoot);
		return orgRoot;
	}
	
	/**
	 * Default filter: drops the MSN and OTHERWP template types, compared as strings, and keeps
	 * status '1'; the overload adds the model condition.
	 */
	public static TemplateTreeNode getTempTree(long modelId, String showType,boolean hasNoneTemp){
		QFilter qf = new QFilter("templatetype", "not in", Lists.newArrayList(TemplateTypeEnum.MSN.getType()+"",TemplateTypeEnum.OTHERWP.getType()+""));
		qf.and("status", "=", '1');
		return getTempTree(modelId, showType, qf,hasNoneTemp);
	}
	
	public static TemplateTreeNode getTempTree(long modelId, String showType,QFilter qFilter,boolean hasNoneTemp){
		DynamicObjectCollection rootNodeList = getTempTreeListCollection(modelId);
		TemplateTreeNode root = new TemplateTreeNode("root", ResManager.loadKDString("全部", "ChkTreeBuilder_0", FI_BCM_FORMPLUGIN));
		QFBuilder qfBuilder=new QFBuilder();
		qfBuilder.add(MODEL, "=",modelId);
		qfBuilder.add(qFilter);
		boolean ifUserHasRootPermByModel = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(modelId));
		if (!ifUserHasRootPermByModel){
			ArrayListMultimap<String,Long> map = PermClassEntityHelper.getPermissionMap("bcm_templateentity", String.valueOf(modelId), String.valueOf(RequestContext.getOrCreate().getCurrUserId()));
			// Ids under key "1" are hidden; an empty or missing list adds no exclusion.
			List<Long> noPermIds = map.get("1");
			if(!CollectionUtils.isEmpty(noPermIds)){
				qfBuilder.add("id",  "not in", noPermIds);//不显示无授权的模板
			}
		}
		// Passed as a method reference, so the array is built from the builder when TreeBuilder
		// calls it, by which point every condition above is in place.
		root = TreeBuilder.getTemplateTreeNew(rootNodeList, root,qfBuilder::toArray ,showType,null);
		if(hasNoneTemp){
			// The extra node is put at index 0 of the child list directly, not through addChild,
			// so it comes first.
			TemplateTreeNode child = new TemplateTreeNode("1", ResManager.loadKDString("不区分模板", "ChkTreeBuilder_1", FI_BCM_FORMPLUGIN), "TemplateNone", false);
			child.setParent(root);
			root.getChildren().add(0, child);
		}
		root.SetIsOpened(true);
		return root;
	}



}
