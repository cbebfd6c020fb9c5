/*
 * Rebuilds an AdjustModel's common-view and spread-view dimension entries from the model's
 * dimension metadata, and supplies helpers for the spreadsheet panel of an adjustment form.
 * fillBack2AdjustModel asks getPointEntry for every dimension, each tagged with a "panel" of
 * commom or spread. It picks a default member id for each common dimension and hands the two lists
 * to handleCommomEntryFilltoAdjustModel and handleSpreadEntryFilltoAdjustModel, which clear and
 * refill the model's entry lists. Other methods read header row 0 of a Sheet into column maps,
 * turn sheet rows into maps, pack parameter maps for client spreadsheet calls, find an
 * adjustment's largest group number, and build the business-type combo list. The only shared state
 * is constants, so each call works solely on the model, form and sheet passed in.
 */
package kd.fi.bcm.formplugin.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.model.RptAdjustTemplateModel;
import kd.fi.bcm.business.adjust.model.SpreadDimensionEntry;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AdjustTypeEnum;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

/**
 * 工具类：将视图数据转换为对象
 * 
 */
public class AdjustModelUtil {

	// 交叉视图类型
	public static final String COMMOM = "commom";// 普通视图
	/**
	 * The two values written into each point map under "panel" by getPointEntry;
	 * fillBack2AdjustModel routes each map to the common or spread list by comparing against them.
	 */
	public static final String SPREAD = "spread";// 电子表

	private static final String ALL = "allPoint";

	// 内置字段
	public static final String CVTBEFORE = "cvtbefore";// 转换前
	public static final String CVTBEFOREDEBIT = "cvtbeforedebit";// 转换前借方
	public static final String CVTBEFORECREDIT = "cvtbeforecredit";// 转换前贷方
	public static final String CVTBEFORESUMMONEY = "cvtbeforesummoney";// 转换前金额
	public static final String RATE = "rate";// 汇率
	public static final String DEBIT = "debit";// 借方
	public static final String CREDIT = "credit";// 贷方
	public static final String SUMMONEY = "summoney";// 合计金额
	public static final String GRPUPNUM = "groupnum";// 组号
	/**
	 * Column holding a dimension's order in dimension rows; getPointEntry copies its value into
	 * the "seq" key, and the handle methods match that value to pick the dimension row.
	 */
	public static final String SEQ = "dseq";
	
	public static final String DESCRIPTION = "description";// 备注
	public static final String MERGENODE = "bcm_mergenode";// 父级组织
	public static final String MAXGRP = "maxgroup";// 当前单据的最大组
	public static final String ENTRYSOURCE = "entrysource"; // 分录来源
	public static final String ENTRYROWTYPE = "entryrowtype"; // 分录行对象
	public static final String LINKSOURCE = "linksource"; // 链接来源
	public static final String ISCHANGED = "ischanged"; // 是否修改
	
	public static final String IS_DEFAULT_CURRENCY = "isdefaultcurrency"; //公共字段：当前币是否为交易币
	public static final String DEFAULT_CURRENCY = "1"; // 交易币
	public static final String NON_DEFAULT_CURRENCY = "0"; // 非交易币
	private static final String FOREIGN_CONVERT_DIFF = "1"; // 外币折算差额
	public static final String RATE_CONVERT_DIFF = "2"; // 折算差额
	
	public static final String REALVALUE = "realvalue";// 实际值key
	public static final String ENTITY = "entity";
	public static final String RULEEXPR = "ruleexpr";// 原币规则
	public static final String RULEEXPR_DC = "ruleexpr_DC";//原币借方规则
	public static final String CALCULATE_CONTENT = "calculatecontent";//折算内容
	public static final String ADJUSTDATA_INFO_INNER_CELL="adjustDataInfo";
	 
	
	// 无权限时显示的掩码值
	public static final String NOPERMVALUELARGE="********************************************************************************";
	public static final String NOPERMVALUESMALL="***";
	public static final int MAXROW = 4000;
	
	/**
	 * Amount columns before and after currency conversion; RATE is left out because it is a
	 * factor, not an amount.
	 */
	public static final List<String> moneyCols = Arrays.asList(CVTBEFOREDEBIT,CVTBEFORECREDIT,CVTBEFORESUMMONEY ,DEBIT,CREDIT,SUMMONEY);
			
	/**
	 * Built-in entry fields that are not dimensions. The anonymous HashSet subclass fills itself
	 * in its instance initializer before being wrapped, so add or remove on the wrapper throws
	 * UnsupportedOperationException.
	 */
	public static final Set<String> NOT_DIMENSION =  Collections.unmodifiableSet(new HashSet<String>(16){
		private static final long serialVersionUID = 1L;

		{
			add(CVTBEFOREDEBIT);
			add(CVTBEFORECREDIT);
			add(CVTBEFORESUMMONEY);
			add(RATE);
	        add(DEBIT);
	        add(CREDIT);
	        add(SUMMONEY);
	        add(GRPUPNUM);
	        add(SEQ);
	        add(DESCRIPTION);
	        add(ENTRYROWTYPE);
	        add(ENTRYSOURCE);
	        add(LINKSOURCE);
	        add(ISCHANGED);
	    }
	});
	
	
	/**
	 * 回调填充到调整表中
	 */
	public static boolean fillBack2AdjustModel(AbstractFormPlugin pageview, AdjustModel adjust) {
		// A null template means no default members from a saved layout, and getPointEntry falls
		// back to its fixed list of common dimensions.
		return  fillBack2AdjustModel(pageview, adjust, null);
	}

	/**
	 * 回调填充到调整表中
	 */
	public static boolean fillBack2AdjustModel(AbstractFormPlugin pageview, AdjustModel adjust,
			String defautSpread) {
		// Point maps are split by panel: common ones get a member id and go through
		// handleCommomEntryFilltoAdjustModel, spread ones only need their dimension.
		List<Map<String, String>> commom = new ArrayList<>(10);
		List<Map<String, String>> spread = new ArrayList<>(10);
		String opentype = (String) pageview.getView().getFormShowParameter().getCustomParam("opentype");
		// Keyed by dimension number; p2 holds a preset member id, or "0" when none is set, and a
		// non-"0" value overrides the template default below.
		Map<String, Pair<Boolean, String>> userDefineDimSet = AdjustmentServiceHelper
				.getUserDefineDimSet(adjust.getModelId(), adjust.getPermClass());
		// Dimension number to member id taken from the template's common entries; an entry without
		// a member is stored as null so later defaults can fill it.
		Map<String, String> dimNum2MemIdMap = new HashMap<>(16);
		if (StringUtils.isNotEmpty(defautSpread)) {
			AdjustModel templateModel = (AdjustModel) ObjectSerialUtil.deSerializedBytes(defautSpread);
			templateModel.getCommDimensionEntries().forEach(entry -> {
				dimNum2MemIdMap.put(entry.getDimension().getNumber(),
						entry.getMember() == null ? null : String.valueOf(entry.getMember().getId()));
			});
		}
		// Passing true makes the currency dimension common when no template is given; with a
		// template, the template's spread dimensions decide the panel instead.
		for (Map<String, String> map : getPointEntry(pageview, adjust, defautSpread, true)) {
			if (COMMOM.equals(map.get("panel"))) {// 当前维度位于普通视图
				String memberId = dimNum2MemIdMap.get(map.get("number"));
				Pair<Boolean, String> userDefineDim = userDefineDimSet.get(map.get("number"));
				// Precedence for the starting id: preset member from userDefineDimSet, else
				// template member, else null; the switch below may still replace it.
				if (!"0".equals(userDefineDim.p2)) {
					memberId = userDefineDim.p2;
				}

				// The switch is keyed on the dimension's member entity. Scenario, year and period
				// are taken from the adjustment itself whatever the template says, while audit
				// trail, rule, data sort and user-defined dimensions only get a default when no id
				// was found.
				switch (map.get("entity")) {
				// Looks up the member numbered "Entity"; if none exists, the earlier id is kept.
				case "bcm_entitymembertree":
					DynamicObject obj = QueryDimensionServiceHelper.getMemberMsgByNumber(adjust.getModelId(),
							"Entity", "bcm_entitymembertree");
					if (obj != null) {
						memberId = obj.getString("id");
					}
					break;
				case "bcm_scenemembertree":
					// String.valueOf on the adjustment's id, so an unset scenario gives whatever
					// that getter returns in text form.
					memberId = String.valueOf(adjust.getScenarioId());
					break;
				case "bcm_fymembertree":
					memberId = String.valueOf(adjust.getYearId());
					break;
				case "bcm_periodmembertree":
					memberId = String.valueOf(adjust.getPeriodId());
					break;
				case "bcm_audittrialmembertree":
					// With no template or preset value the adjustment's own audit trail is used;
					// otherwise the chosen id is also written back into the adjustment so both
					// agree.
					if (memberId == null) {
						memberId = String.valueOf(adjust.getAudittrail());
					} else
						adjust.setAudittrail(LongUtil.toLong(memberId));
					break;
				case "bcm_processmembertree":
					String number = "";
					// The process member depends on how the form was opened. For any other open
					// type the number stays empty, and when the lookup returns null memberId keeps
					// its earlier value.
					if (AdjustTypeEnum.RPT.getValue().equals(opentype)) {
						number = "IRpt";
					} else if (AdjustTypeEnum.ADJUST.getValue().equals(opentype)) {
						number = "ADJ";
					} else if (AdjustTypeEnum.ELIM.getValue().equals(opentype)) {

					}
					// Queried by number within this model and the process member entity.
					DynamicObject pro = QueryDimensionServiceHelper.getMemberMsgByNumber(adjust.getModelId(), number,
							"bcm_processmembertree");
					if (pro != null) {
						memberId = pro.getString("id");
					}
					break;
				case "bcm_currencymembertree":
					// The currency dimension is set to the member numbered "EC" whenever that
					// member exists, overriding template and preset values.
					DynamicObject ecMember = QueryDimensionServiceHelper.getMemberMsgByNumber(adjust.getModelId(), "EC",
							"bcm_currencymembertree");
					if (ecMember != null) {
						memberId = ecMember.getString("id");
					}
					break;
				case "bcm_rulemembertree":
					// The member numbered "PRCGAAP" is only a fallback; a template or preset rule
					// member wins.
					if (memberId == null) {
						DynamicObject rule = QueryDimensionServiceHelper.getMemberMsgByNumber(adjust.getModelId(),
								"PRCGAAP", "bcm_rulemembertree");
						if (rule != null) {
							memberId = rule.getString("id");
						}
					}

					break;
				case "bcm_datasortmembertree":
					if (memberId == null) {
						DynamicObject datasort = QueryDimensionServiceHelper.getMemberMsgByNumber(adjust.getModelId(),
								"Actual", "bcm_datasortmembertree");
						if (datasort != null) {
							memberId = datasort.getString("id");
						}
					}
					break;
				case "bcm_userdefinedmembertree":
					// Default user-defined member is the one numbered shortnumber plus "None",
					// e.g. shortnumber "C1" looks for "C1None"; when several match, the first by
					// level then dseq is taken.
					if (memberId == null) {
						QFBuilder qf = new QFBuilder("model", "=", adjust.getModelId());
						qf.add("dimension.number", "=", map.get("number"));
						qf.add("number", "=", map.get("shortnumber") + "None");
						List<Object> pks = QueryServiceHelper.queryPrimaryKeys("bcm_userdefinedmembertree",
								qf.toArray(), "level,dseq", 1);
						if (pks.size() > 0) {
							memberId = pks.get(0).toString();
						}
					}

					break;
				default:
					break;
				}
				// handleCommomEntryFilltoAdjustModel reads this key; null, empty or "0" there
				// means the entry gets no member.
				map.put("viewmemb_Id", memberId);
				commom.add(map);
			} else if (SPREAD.equals(map.get("panel"))) {
				spread.add(map);
			}
		}

		// When checkIcEnt is false, getPointEntry skipped the intercompany dimension, so it is
		// added here as a common entry fixed to the member numbered "ICNone".
		if (!QueryDimensionServiceHelper.checkIcEnt(adjust.getModelId())) {
			Map<String, String> map = new HashMap<>(16);
			map.put(ENTITY, "bcm_icmembertree");
			// The seq must be the intercompany dimension's own dseq, because the handle method
			// matches dimension rows by member entity and seq.
			map.put("seq",
					QueryDimensionServiceHelper.getMsgByNumber(adjust.getModelId(), DimTypesEnum.INTERCOMPANY.getNumber()).getString(SEQ));
			String selectFields = "id";
			QFilter fmodelid = new QFilter("model", "=", adjust.getModelId());
			QFilter fmodelid2 = new QFilter("number", "=", "ICNone");
			QFilter[] filters = { fmodelid, fmodelid2 };
			// Exactly one row is expected for this model and number; its id becomes the entry's
			// member.
			DynamicObject member = QueryServiceHelper.queryOne("bcm_icmembertree", selectFields, filters);
			String memberId = String.valueOf(member.get("id"));
			map.put("viewmemb_Id", memberId);
			commom.add(map);
		}

		// Common entries are rebuilt before spread entries; each handle method clears its own list
		// first, so this call replaces rather than appends.
		handleCommomEntryFilltoAdjustModel(adjust, commom,pageview);
		
		
		handleSpreadEntryFilltoAdjustModel(adjust, spread,pageview);

		// Returns true at the end of every run; failures surface as exceptions from the lookups
		// instead.
		return true;
	}

	/**
	 * 普通视图回调填充到调整表中
	 */
	public static void handleCommomEntryFilltoAdjustModel(AdjustModel model, List<Map<String, String>> entries,
			AbstractFormPlugin pageview) {
		// Clearing first means the model's common entries end up exactly matching the given list,
		// in list order.
		model.getCommDimensionEntries().clear();
		DynamicObject temp = null;
		DynamicObject tempMemDy = null;
		for (Map<String, String> entry : entries) {
			CommDimensionEntry viewentry = new CommDimensionEntry(model);
			if (MERGENODE.equals((String) entry.get("number"))) {
				viewentry.setNumber(MERGENODE);
				viewentry.setName(ResManager.loadKDString("父级组织","AdjustModelUtil_0","fi-bcm-formplugin", new Object[0]));
			} // 如果是父级组织给维度赋默认值
			// Each map must carry a numeric "seq"; a missing or non-numeric value throws
			// NumberFormatException.
			viewentry.setSeq(Integer.parseInt(entry.get("seq")));
			String selectFields = "id,number,name,membermodel,dseq";
			QFilter fmodelid = new QFilter("membermodel", "=", entry.get(ENTITY));
			QFilter fmodelid2 = new QFilter("model", "=", model.getModelId());
			QFilter[] filters = { fmodelid, fmodelid2 };
			// Several dimensions can share one member entity, so all of the model's dimensions
			// with that entity are fetched and the one whose dseq equals the map's seq is chosen.
			DynamicObjectCollection dcs = QueryServiceHelper.query("DimMetaUtil", "bcm_dimension", selectFields, filters,
					null);
			if (dcs != null && dcs.size() > 0)
				for (DynamicObject dynamicObject : dcs) {
					if (dynamicObject.getString("dseq").equals(entry.get("seq"))) {
						temp = dynamicObject;
						break;
					}
				}
			Dimension dim = TemplateDimSettingUtil.convertDynaObj2Dimension(temp);
			viewentry.setDimension(dim);
			tempMemDy = null;
			// An empty id or "0" means no member; the entry is then added with only its dimension.
			if (StringUtils.isNotEmpty(entry.get("viewmemb_Id"))&&!entry.get("viewmemb_Id").equals("0")) {
				tempMemDy = TemplateDimSettingUtil.loadMemberObject(dim.getMemberEntityNumber(), entry.get("viewmemb_Id"));
			} 
			if (tempMemDy != null) {
				Member member = TemplateDimSettingUtil.convertDynaObj2Member(tempMemDy);
				member.setDimension(dim);
				viewentry.setMember(member);
				// The dimension records the entity type the member was really loaded from, which
				// can differ from the dimension row's own entity.
				dim.setDataEntityNumber(tempMemDy.getDataEntityType().getName());
			}
			// The final entry number comes from "sign" or the member entity, replacing any number
			// set at the top of the loop.
			if (MERGENODE.equals(entry.get("sign"))) {
				viewentry.setNumber(MERGENODE);
			} else {
				viewentry.setNumber(entry.get(ENTITY));
			}
			model.getCommDimensionEntries().add(viewentry);
		}
	}
	


	/**
	 * 普通视图回调填充到调整表中
	 */
	public static void handleCommomEntryFilltoAdjustModel(AdjustModel model, List<Map<String, Object>> entries) {
		// Same as the form-based overload, except each map already holds the dimension object
		// under "dimension" and the member id as an Object, so no dimension query is made.
		model.getCommDimensionEntries().clear();
		DynamicObject temp = null;
		DynamicObject tempMemDy = null;
		for (Map<String, Object> entry : entries) {
			CommDimensionEntry viewentry = new CommDimensionEntry(model);
			if (MERGENODE.equals((String) entry.get("number"))) {
				viewentry.setNumber(MERGENODE);
				viewentry.setName(ResManager.loadKDString("父级组织","AdjustModelUtil_0","fi-bcm-formplugin", new Object[0]));
			} // 如果是父级组织给维度赋默认值
			viewentry.setSeq(Integer.parseInt((String) entry.get("seq")));
			// A missing "dimension" value is passed to convertDynaObj2Dimension as null.
			temp = (DynamicObject) entry.get("dimension");
			Dimension dim = TemplateDimSettingUtil.convertDynaObj2Dimension(temp);
			viewentry.setDimension(dim);
			tempMemDy = null;
			// The id is cast to String for the empty check, so this overload expects string member
			// ids.
			if (StringUtils.isNotEmpty((String) entry.get("viewmemb_Id"))&&!entry.get("viewmemb_Id").equals("0")) {
				tempMemDy = TemplateDimSettingUtil.loadMemberObject(dim.getMemberEntityNumber(), entry.get("viewmemb_Id"));
			} 
			if (tempMemDy != null) {
				Member member = TemplateDimSettingUtil.convertDynaObj2Member(tempMemDy);
				member.setDimension(dim);
				viewentry.setMember(member);
				dim.setDataEntityNumber(tempMemDy.getDataEntityType().getName());
			}
			model.getCommDimensionEntries().add(viewentry);
		}
	}

	/**
	 * 创建普通视图维度分录
	 */
	public static CommDimensionEntry createCommomEntry(RptAdjustTemplateModel model, String number, String name,
			int seq, DynamicObject dimDy, Long memId) {
		// Builds a single common entry for a report-adjustment template; the entry number and name
		// are taken as given, not derived.
		CommDimensionEntry viewentry = new CommDimensionEntry(model);
		viewentry.setNumber(number);
		viewentry.setName(name);
		viewentry.setSeq(seq);
		Dimension dim = TemplateDimSettingUtil.convertDynaObj2Dimension(dimDy);
		viewentry.setDimension(dim);
		// A null or zero memId leaves the entry without a member; a member id that loads nothing
		// is treated the same way.
		if(memId!=null && memId!=0){
			DynamicObject temp = TemplateDimSettingUtil.loadMemberObject(dim.getMemberEntityNumber(), memId);
			if (temp!=null) {
				Member member = TemplateDimSettingUtil.convertDynaObj2Member(temp);
				member.setDimension(dim);
				viewentry.setMember(member);
				dim.setDataEntityNumber(temp.getDataEntityType().getName());
			}
		}
		return viewentry;
	}

	/**
	 * 创建电子表维度分录
	 */
	public static SpreadDimensionEntry createSpreadEntry(RptAdjustTemplateModel model, String number, String name,
			int seq, DynamicObject dimDy) {
		// Spread entries hold only a dimension; their members come from the sheet cells, one per
		// row.
		SpreadDimensionEntry viewentry = new SpreadDimensionEntry(model);
		viewentry.setNumber(number);
		viewentry.setName(name);
		viewentry.setSeq(seq);
		Dimension dim = TemplateDimSettingUtil.convertDynaObj2Dimension(dimDy);
		viewentry.setDimension(dim);
		return viewentry;
	}

	/**
	 * 电子表回调填充到调整表中
	 */
	public static void handleSpreadEntryFilltoAdjustModel(AdjustModel model, List<Map<String, Object>> entries) {
		// Like the common version, this clears the spread entries first so the result matches the
		// given list.
		model.getSpreadDimensionEntries().clear();
		DynamicObject temp = null;
		for (Map<String, Object> entry : entries) {
			SpreadDimensionEntry viewentry = new SpreadDimensionEntry(model);
			if (MERGENODE.equals((String) entry.get("number"))) {
				viewentry.setNumber(MERGENODE);
				viewentry.setName(ResManager.loadKDString("父级组织","AdjustModelUtil_0","fi-bcm-formplugin", new Object[0]));
			} // 如果是父级组织给维度赋默认值
			viewentry.setSeq(Integer.parseInt((String) entry.get("seq")));
			temp = (DynamicObject) entry.get("dimension");
			// Maps without a "dimension" object are skipped, so the rebuilt list can be shorter
			// than the input.
			if (temp != null){
				Dimension dim = TemplateDimSettingUtil.convertDynaObj2Dimension(temp);
				viewentry.setDimension(dim);
				dim.setDataEntityNumber(temp.getDataEntityType().getName());
				model.getSpreadDimensionEntries().add(viewentry);
			}
		}
	}

	/**
	 * 电子表回调填充到调整表中
	 */
	public static void handleSpreadEntryFilltoAdjustModel(AdjustModel model, List<Map<String, String>> entries,
			AbstractFormPlugin pageview) {
		// Same lookup as the common form-based method, but the query also fetches fieldmapped so
		// the spread dimension carries it.
		model.getSpreadDimensionEntries().clear();
		DynamicObject temp = null;
		for (Map<String, String> entry : entries) {
			SpreadDimensionEntry viewentry = new SpreadDimensionEntry(model);
			if (MERGENODE.equals((String) entry.get("number"))) {
				viewentry.setNumber(MERGENODE);
				viewentry.setName(ResManager.loadKDString("父级组织","AdjustModelUtil_0","fi-bcm-formplugin", new Object[0]));
			} // 如果是父级组织给维度赋默认值
			viewentry.setSeq(Integer.parseInt(entry.get("seq")));
			// Dimension rows are fetched by member entity and this model, then matched on dseq as
			// in the common method.
			String selectFields = "id,number,name,membermodel,dseq,fieldmapped";
			QFilter fmodelid = new QFilter("membermodel", "=", entry.get(ENTITY));
			QFilter fmodelid2 = new QFilter("model", "=", model.getModelId());
			QFilter[] filters = { fmodelid, fmodelid2 };
			DynamicObjectCollection dcs = QueryServiceHelper.query("DimMetaUtil", "bcm_dimension", selectFields, filters,
					null);
			if (dcs != null && dcs.size() > 0)
				for (DynamicObject dynamicObject : dcs) {
					if (dynamicObject.getString("dseq").equals(entry.get("seq"))) {
						temp = dynamicObject;
						break;
					}
				}
			// An entry is added only when a dimension row was chosen; no member is attached for
			// spread entries.
			if (temp != null) {
				Dimension dim = TemplateDimSettingUtil.convertDynaObj2Dimension(temp);
				viewentry.setDimension(dim);
				dim.setDataEntityNumber(temp.getDataEntityType().getName());
				model.getSpreadDimensionEntries().add(viewentry);
			}
			// The number is set after the entry is added; the list holds the same object, so the
			// stored entry still gets it.
			if (MERGENODE.equals(entry.get("sign"))) {
				viewentry.setNumber(MERGENODE);
			} else {
				viewentry.setNumber(entry.get(ENTITY));
			}
			
		}
	}
		
	
	/**
	 * 获取所有的点。 spread  ： 电子表的维度 commom ： 普通表的维度
	 * 
	 */
	public static List<Map<String, String>> getPointEntry(AbstractFormPlugin page, AdjustModel tem) {
		// A page-cache value of "0" marks the tree-style list, which places the currency and
		// parent-organization dimensions in the common view.
		boolean isOrgTreeType = "0".equals(page.getPageCache().get("adjustListStype")); // 树型列表
		return getPointEntry(page, tem, null, isOrgTreeType);
	}

	/**
	 * 获取所有的点。 spread ： 电子表的维度 commom ： 普通表的维度
	 * 
	 */
	public static List<Map<String, String>> getPointEntry(AbstractFormPlugin page, AdjustModel adjust,
			String defautSpread, boolean isOrgTreeType) {
		// Loaded before the branch because the no-template predicate below reads it for every
		// dimension that reaches its third test.
		Map<String, Pair<Boolean, String>> userDefineDimSet = AdjustmentServiceHelper.getUserDefineDimSet(
				adjust.getModelId(), adjust.getPermClass());
		List<Map<String, String>> allPoint;
		if (StringUtils.isNotEmpty(defautSpread)) {
			AdjustModel templateModel = (AdjustModel) ObjectSerialUtil.deSerializedBytes(defautSpread);
			// With a template, every dimension the template shows in its spread view goes to
			// spread and everything else becomes common.
			List<String> spreadDimNumList = templateModel.getSpreadDimensionEntries().stream()
					.map(com ->
			com.getDimension().getNumber()).collect(Collectors.toList());
			allPoint = getPointEntry(adjust.getModelId(), dimnum -> !spreadDimNumList.contains(dimnum));
		} else {
			// Without a template, panels come from fixed rules: the listed dimensions are always
			// common, and others depend on the list type and preset members.
			allPoint = new ArrayList<>(10);
			List<String> commonDimNumList = Arrays.asList(DimTypesEnum.SCENARIO.getNumber(), DimTypesEnum.YEAR.getNumber(),
					DimTypesEnum.PERIOD.getNumber(), DimTypesEnum.PROCESS.getNumber(),
					DimTypesEnum.DATASORT.getNumber(), DimTypesEnum.AUDITTRIAL.getNumber());
			// A synthetic parent-organization point is put first, with seq "1" and sign MERGENODE,
			// so later code can tell it apart from the real entity dimension.
			if (OrgRelaProcessMembPool.isRelaProcess(adjust.getProcess())) {// 过程成员关联组织关系时，增加父级组织维度
				Map<String, String> dimMap = new HashMap<>(16);
				dimMap.put("name", ResManager.loadKDString("父级组织","AdjustModelUtil_0","fi-bcm-formplugin", new Object[0]));
				dimMap.put(ENTITY, "bcm_entitymembertree");
				dimMap.put("sign", MERGENODE);
				dimMap.put("seq", "1");
				dimMap.put("number", "Entity");
				dimMap.put("panel", isOrgTreeType ? COMMOM : SPREAD);
				allPoint.add(dimMap);
			}
			// Since && binds tighter than ||, a dimension is common if it is currency in a tree
			// list, is in the fixed list, or is neither Account nor Entity and has a preset member
			// other than "0". Every dimension reaching that last test must have an entry in
			// userDefineDimSet.
			allPoint.addAll(
					getPointEntry(adjust.getModelId(),
							dimnum -> isOrgTreeType && DimTypesEnum.CURRENCY.getNumber().equals(dimnum)
									|| commonDimNumList.contains(dimnum)
									|| !"Account".equals(dimnum)&&!"Entity".equals(dimnum) && !"0".equals(userDefineDimSet.get(dimnum).p2)));
		}
		return allPoint;
	}

	/**
	 * 获取所有的点。 spread ： 电子表的维度 commom ： 普通表的维度
	 * 
	 */
	public static List<Map<String, String>> getPointEntry(long model, Predicate<String> commontest) {
		// Produces one map per dimension of the model in the order the metadata query returns
		// them; the predicate decides each map's panel.
		List<Map<String, String>> allPoint = new ArrayList<>(10);
		DynamicObjectCollection dimensions = QueryDimensionServiceHelper.getDimensionBaseInfos(model);

		for (DynamicObject dim : dimensions) {
			// The intercompany dimension is included only when checkIcEnt is true;
			// fillBack2AdjustModel adds it separately otherwise.
			if (!DimTypesEnum.INTERCOMPANY.getNumber().equals(dim.getString("number"))
					|| QueryDimensionServiceHelper.checkIcEnt(model)) {
				String number = dim.getString("number");
				String entity = dim.getString("membermodel");
				String seq = dim.getString(SEQ);
				Map<String, String> dimMap = new HashMap<>(16);
				dimMap.put("name", dim.getString("name"));
				dimMap.put(ENTITY, entity);// 维度视图名称
				// The sign suffix separates the two panels: membermodel "bcm_fymembertree" with
				// seq "3" gives "bcm_fymembertree3s" when common and "bcm_fymembertree3t" when
				// spread.
				dimMap.put("sign", entity + seq + "s");// 唯一标识
				dimMap.put("seq", seq);// 维度索引
				dimMap.put("number", number);
				dimMap.put("shortnumber", dim.getString("shortnumber"));
				// Only the dimension number is tested, so the predicate decides common versus
				// spread without seeing the rest of the row.
				if (commontest.test(number)) {
					dimMap.put("panel", COMMOM); //普通视图
				} else {
					dimMap.put("sign", dim.getString("membermodel") + seq + "t");
					dimMap.put("panel", SPREAD); // 电子表视图维度
				}
				allPoint.add(dimMap);
			}

			
		}
		return allPoint;
	}

	
	

	/**
	 * idx_currencyid 组合key
	 * 
	 */
	private static String getColumnKey(String key, String currencyNumber) {
		// Joins a field key and a currency number with an underscore, e.g. "debit" and "USD" give
		// "debit_USD".
		return key + "_" + currencyNumber;
	}
	
	/**
	 * 设置列宽
	 */
	public static void setAddColumnWidth(int[] colIndex, int width, IClientViewProxy view, String spreadKey) {
		// The whole index array goes to the client under "index" with one width under "num", so
		// every listed column gets the same width.
		Map<String, Object> map = new HashMap<>(16);
		map.put("index", colIndex);// 起始索引，特指列
		map.put("num", width); // 宽度
		SpreadClientInvoker.invokeSetColumsWidthMethod(view, spreadKey, map);
	}
	
	
	/**
	 * 获取空白表样
	 */
	public static String getEmptyJson(int maxrow, int maxcol) {

		// Builds minimal workbook JSON with one sheet named sheet1; the row and column counts are
		// written as quoted strings.
		return "{\"version\":\"10.0.1\",\"sheets\":{\"sheet1\":{\"name\":\"sheet1\",\"rowCount\":\"" + maxrow + "\",\"columnCount\":\"" + maxcol + "\"}}}";
	}

	
	/**
	 * 设置BigDecimal值，包含实际值
	 */
	public static void setBigDecimalValue(Cell cell, BigDecimal bigDecimal) {
		// The amount is kept both as the cell value and under REALVALUE, so code reading the user
		// object gets the exact BigDecimal whatever the cell displays.
		cell.setValue(bigDecimal);
		cell.setUserObject(REALVALUE, bigDecimal);
	}
	
	
	/**
	 * 创建索引
	 * 
	 */
	public static Map<String, Integer> createOrGetIndexMap(Sheet effectiveSheet) {
		// Scans header row 0 only; a column counts as a field column when its header cell carries
		// an "entitysign" user object. LinkedHashMap keeps left-to-right column order, and a
		// repeated key keeps the rightmost column.
		Map<String, Integer> indexMap = new LinkedHashMap<>(16);
		for (int i = 0; i < effectiveSheet.getMaxColumnCount(); i++) {
			Cell cell = effectiveSheet.getCell(0, i);
			if (cell != null && cell.getUserObject("entitysign") != null) {// 说明是维度列
				String sign = (String) cell.getUserObject("entitysign");
				// Dimension columns, whose sign starts with "bcm_", are keyed by the header cell's
				// first dimension number; built-in fields and the parent-organization column are
				// keyed by the sign itself.
				if (StringUtils.isNotEmpty(sign) && sign.startsWith("bcm_") && !MERGENODE.equals(sign)) {
					indexMap.put(cell.getDimension(0).getNumber(), i);
				} else {
					indexMap.put(sign, i);
				}
			}
		}
		return indexMap;
	}

	/**
	 * 创建索引
	 * 
	 */
	public static Map<Integer, String> createOrGetSignMap(Sheet effectiveSheet) {
		// Inverse of createOrGetIndexMap: column index to the same key, built by the same header
		// rules, in a HashMap with no column order.
		Map<Integer, String> indexMap = new HashMap<>(16);
		for (int i = 0; i < effectiveSheet.getMaxColumnCount(); i++) {
			Cell cell = effectiveSheet.getCell(0, i);
			if (cell != null && cell.getUserObject("entitysign") != null) {// 说明是维度列
				String sign = (String) cell.getUserObject("entitysign");
				if (StringUtils.isNotEmpty(sign) && sign.startsWith("bcm_")&&!MERGENODE.equals(sign) ) {
					indexMap.put(i, cell.getDimension(0).getNumber());
				} else {
					indexMap.put(i, sign);
				}
			}
		}
		return indexMap;
	}
	
	/**
	 * 打包更新值参数
	 * 
	 */
	public static Map<String, Object> packedUpdateCellMap(int r, int c, Object value) {
		// Packs row, column and value under the client update method's property keys, for one cell
		// per map.
		Map<String, Object> valMap = new HashMap<>(16);
		valMap.put(SpreadProperties.UpdataValueMethod.R.k(), r);
		valMap.put(SpreadProperties.UpdataValueMethod.C.k(), c);
		valMap.put(SpreadProperties.UpdataValueMethod.V.k(), value);
		return valMap;
	}

	/**
	 * 打包更新单元格背景颜色参数
	 * 
	 */
	public static Map<String, Object> packedUpdateCellBackColorMap(int r, int c, int rLength, int cLength, String color) {
		// One range starting at (r, c) spanning rLength rows and cLength columns, plus a style
		// that sets only the background color.
		Map<String, Object> features = new HashMap<>(16);
		List<Map<String, Object>> rangeList = new ArrayList<>(10);
		Map<String, Object> rangeMap = new HashMap<>(16);
		rangeMap.put(SpreadProperties.SetCellStyleMethod.R.k(), r);
		rangeMap.put(SpreadProperties.SetCellStyleMethod.C.k(), c);
		rangeMap.put(SpreadProperties.SetCellStyleMethod.RC.k(), rLength);
		rangeMap.put(SpreadProperties.SetCellStyleMethod.CC.k(), cLength);
		rangeList.add(rangeMap);

		Map<String, Object> styleMap = new HashMap<>(16);
		styleMap.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), color);

		features.put(SpreadProperties.SetCellStyleMethod.RANGE.k(), rangeList);
		features.put(SpreadProperties.SetCellStyleMethod.STYLE.k(), styleMap);
		return features;
	}

	/**
	 * 打包选中区域参数
	 * 
	 */
	public static Map<String, Object> packedSelectCellMap(int r, int c, int rLength, int cLength) {
		// Same start-and-size shape as the color range, under the field-insert method's keys.
		Map<String, Object> params = new HashMap<>(16);
		params.put(SpreadProperties.FieldInsertMethod.R.k(), r);
		params.put(SpreadProperties.FieldInsertMethod.C.k(), c);
		params.put(SpreadProperties.FieldInsertMethod.RC.k(), rLength);
		params.put(SpreadProperties.FieldInsertMethod.CC.k(), cLength);
		return params;
	}

	/**
	 * 根据调整单ID获取当前单据最大的组号
	 * 
	 */
	public static int getMaxGroupIndex(long adjustid) {
		// Reads every data row of this adjustment; the descending sort is textual, which is why
		// the loop below still checks every row.
		QFBuilder qf = new QFBuilder();
		qf.add("adjust", "=", adjustid);
		DynamicObjectCollection cols = QueryServiceHelper.query("bcm_rptadjustdata", GRPUPNUM, qf.toArray(), GRPUPNUM + " desc");
		int i = 0;
		for (DynamicObject obj : cols) {
			String group = obj.getString(GRPUPNUM);
			// Only group numbers shaped like "G<digits>-..." count; e.g. "G12-3" yields 12, while
			// "G1a-2" or a value without the leading "G" yields 0. Every row is checked and the
			// largest number is kept, since text order puts "G9" above "G10".
			if (StringUtils.isNotEmpty(group)&& group.startsWith("G")) {
				// Only the text before the first dash is used; e.g. "G-3" leaves an empty suffix,
				// which fails the digit test and counts as 0.
				String gNum = group.split("-")[0];
				String seqSuffix = gNum.substring(1,gNum.length());
				i=Math.max(i, seqSuffix.matches("^[0-9]+$")?Integer.parseInt(seqSuffix):0);
			}
		}
		// Zero when the adjustment has no rows or none with a well-formed group number.
		return i;
	}

	
	
	/**
	 * Shorthand with isKeyIndex false, so the stored business type is its name rather than its
	 * enum index.
	 */
	public static List<ComboItem> setBusinessType(IDataModel dataModel, final ComboEdit ce, final long modelId,
			final boolean orgIsLeaf, boolean isAdd, Object value, boolean iscontainslevel) {
		return setBusinessType(dataModel, ce, modelId, orgIsLeaf, isAdd, value, iscontainslevel, false);
	}
	
	/**
	 * 获取添加对应的业务类型下拉集合，格式为Pair业务名称，<业务编码>
	 * 
	* @param modelId 模型Id
	 */
	public static List<Pair<LocaleString, String>> getBussinessType(final long modelId, final boolean orgIsLeaf) {
		// A zero model id yields an immutable empty list before any lookup.
		if (modelId == 0) {
			return Collections.emptyList();
		}
		// Business types that are never offered; more are added below depending on the "EJE"
		// process member.
		Set<String> noContainsPr = new HashSet<>(16);
		noContainsPr.add(BusinessTypeEnum.RPTADJUSTSELFLEVEL.getName());
		noContainsPr.add(BusinessTypeEnum.ADJUSTCROSSLEVEL.getName());
		noContainsPr.add(BusinessTypeEnum.PADJ.getName());
		// The process member numbered "EJE" is read from the model's cached member tree; whether
		// it is a leaf decides which offset types are hidden.
		IDNumberTreeNode eje = MemberReader.findProcessMemberByNum(MemberReader.findModelNumberById(modelId), "EJE");
		// EJE为明细成员时，排除合并前抵消类业务类型
		if (eje.isLeaf()) {
			noContainsPr.add(BusinessTypeEnum.OFFSETEICA.getName());
			noContainsPr.add(BusinessTypeEnum.OFFSETEIT.getName());
			noContainsPr.add(BusinessTypeEnum.OFFSETEOE.getName());
			noContainsPr.add(BusinessTypeEnum.OFFSETECF.getName());
			noContainsPr.add(BusinessTypeEnum.OFFSETEOther.getName());
		} else {
			noContainsPr.add(BusinessTypeEnum.ADJUSTOFFSETLEVEL.getName());
		}
		// The per-model configuration record numbered "CM005" may rename or hide business types;
		// without it, every enum type passes the config check.
		QFBuilder qf = new QFBuilder("model", "=", modelId).add("number", "=", "CM005");
		DynamicObject bizTypeConfig = BusinessDataServiceHelper.loadSingle("bcm_adjustbiztypeconfig",
				"entryentity.businesstypevalue,entryentity.showname,entryentity.isshow", qf.toArray());
		// LinkedHashMap keeps the configuration's entry order, which becomes the order of the
		// first part of the result.
		Map<String, DynamicObject> num2BizMap = new LinkedHashMap<>(16);
		if (bizTypeConfig != null) {
			bizTypeConfig.getDynamicObjectCollection("entryentity").forEach(
					entry -> num2BizMap.put(entry.getString("businesstypevalue"), entry));
		}
		// A type is kept when it is not excluded and either has no config entry or has isshow set;
		// for a leaf organization only EADJ and RADJ can remain.
		Set<String> busNameSet = Arrays.stream(BusinessTypeEnum.values()).
				filter(p -> {
					DynamicObject config = num2BizMap.get(p.getName());
					boolean isShow= !noContainsPr.contains(p.getName()) && (config == null || config.getBoolean("isshow"));
					if(orgIsLeaf){
						isShow&= BusinessTypeEnum.EADJ.getName().equals(p.getName()) ||  BusinessTypeEnum.RADJ.getName().equals(p.getName());
					}
					return isShow;
				}).map(BusinessTypeEnum::getName).
				collect(Collectors.toSet());

		List<Pair<LocaleString, String>> allItems = new ArrayList<>(10);
		// Configured types come first, with their configured names; remove makes sure a type is
		// added once and only if it passed the filter.
		num2BizMap.forEach((businesstypevalue, configDy) -> {
			if (busNameSet.remove(businesstypevalue)) {
				allItems.add(Pair.onePair(new LocaleString(configDy.getString("showname")), businesstypevalue));
			}//存在的直接用参数表中的
		});
		// Types left in the set have no config entry and use the enum's own text; their order
		// follows HashSet iteration and is not fixed.
		busNameSet.forEach(busName -> {
			BusinessTypeEnum busEnum = BusinessTypeEnum.searchByName(busName);
			if (busEnum != null) {
				allItems.add(Pair.onePair(new LocaleString(busEnum.getText()), busEnum.getName()));
			}//参数表中不存在的直接用系统的
		});
		return allItems;
	}

	/**  
	 * 
	 * @param dataModel 数据
	 * @param ce  combo控件
	 * @param isKeyIndex 是否使用业务类型的index作为值
	 */
	public static List<ComboItem> setBusinessType(IDataModel dataModel, final ComboEdit ce, final long modelId,
			final boolean orgIsLeaf, boolean isAdd, Object value, boolean iscontainslevel,boolean isKeyIndex) {
		// The combo items mirror getBussinessType's order, and the same list is returned to the
		// caller.
		List<ComboItem> items = new ArrayList<>(10);
		List<Pair<LocaleString, String>> bussinessType = getBussinessType(modelId, orgIsLeaf);
		for (Pair<LocaleString, String> pair : bussinessType) {
			items.add(new ComboItem(pair.p1, pair.p2));
		}
		ce.setComboItems(items);
		// A new record defaults to the first offered type, or null when none is offered.
		String addSelect = items.isEmpty() ? null : items.get(0).getValue();
		if (isAdd) {
			dataModel.setValue("bussnesstype", addSelect);
		} else if (StringUtils.isNotEmpty((String) value)) {
			// When editing with a non-empty value, a leaf organization is forced to
			// RPTADJUSTSELFLEVEL; otherwise the given value is kept, converted to an index if
			// isKeyIndex is set.
			if (orgIsLeaf) {
				dataModel.setValue("bussnesstype", getBusinessTypeKey(BusinessTypeEnum.RPTADJUSTSELFLEVEL.getName(),isKeyIndex));
			} else {
				dataModel.setValue("bussnesstype", getBusinessTypeKey(((String) value),isKeyIndex));

			}
		}
		return items;
	}

	/**
	 * Gives a new mutable set in every case, empty for a null or empty list.
	 */
	public static Set<String>  getBussnesstypesFromCombo(List<ComboItem> itemList){
		if(itemList==null || itemList.isEmpty()){
			return new HashSet<>();
		}else {
			return itemList.stream().map(ComboItem::getValue).collect(Collectors.toSet());
		}
	}
	
	private static String getBusinessTypeKey(String businesstypevalue,boolean isKeyIndex) {
		// With isKeyIndex the name is turned into the enum's index, so the name must be one that
		// searchByName finds.
		return isKeyIndex?BusinessTypeEnum.searchByName(businesstypevalue).getIndex():businesstypevalue;
	}
	
	/**
	 * 将电子表转换为分录对象
	 * 
	 */
	public static LinkedHashMap<String, Map<String, Object>> transSheetToEntry(Sheet sheet, boolean hasFormula) {
		// Row maps are keyed by the row number as text, e.g. sheet row 3 becomes "3"; row 0 is the
		// header read by createOrGetIndexMap.
		LinkedHashMap<String, Map<String, Object>> result = new LinkedHashMap<>();
		Map<String, Integer> indexMap = AdjustModelUtil.createOrGetIndexMap(sheet);
		Map<String, Object> rowValue;
		int maxRow = sheet.getMaxRowCount();
		int col = 0;
		Cell selectCell;
		// Rows run from 1 to getMaxRowCount inclusive, and every indexed column must have a cell
		// in each of those rows.
		for (int row = 1; row <= maxRow; row++) {
			rowValue = new LinkedHashMap<>();
			// The parent-organization value is put first in each row map; the loop below skips
			// that key so it is not written twice.
			if (indexMap.containsKey(MERGENODE)) {
				selectCell = sheet.getCell(row, indexMap.get(MERGENODE));
				rowValue.put(MERGENODE,
						selectCell.getUserObject("membid") == null ? selectCell.getValue() : selectCell.getUserObject("membid"));
			}

			for (Map.Entry<String, Integer> entry : indexMap.entrySet()) {
				if (!entry.getKey().equals(MERGENODE)) {
					col = indexMap.get(entry.getKey());
					selectCell = sheet.getCell(row, col);
					// With hasFormula, a cell without a member id is stored as a map of its value
					// and formula; member cells always store the id.
					if (hasFormula) {
						if (selectCell.getUserObject("membid") == null) {
							Map<String, Object> map = new HashMap<>();
							map.put("value", selectCell.getValue());
							map.put("formula", selectCell.getFormula());
							rowValue.put(entry.getKey(), map);
							continue;
						}
					}
					rowValue.put(entry.getKey(),
							selectCell.getUserObject("membid") == null ? selectCell.getValue() : selectCell.getUserObject("membid"));
				}
			}
			// Rows are added even when every cell is empty, so the result holds one map per
			// scanned row.
			result.put(Integer.toString(row), rowValue);
		}
		return result;
	}

	public static Map<String, Object> getAdjustDataFromGroupNumCell(Cell groupNumCell) {
		// The adjustment data is looked up under ADJUSTDATA_INFO_INNER_CELL first, then under
		// "linkageInfo"; null comes back when the cell has neither.
		Map<String, Object> adjust = (Map<String, Object>)groupNumCell.getUserObject(ADJUSTDATA_INFO_INNER_CELL);
		if (adjust == null) {
			adjust = (Map<String, Object>) groupNumCell.getUserObject("linkageInfo");
		}
		return adjust;
	}
}
