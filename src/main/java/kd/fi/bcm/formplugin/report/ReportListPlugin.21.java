package kd.fi.bcm.formplugin.report;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.collect.TreeMultimap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.carry.CarryContext;
import kd.fi.bcm.business.carry.CarryServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.business.util.CurrencyTool;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.business.util.TemplateStartPeriodUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.dimension.DataFromEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.util.ShowOperationMsgUtil;

/**
 * desc: 已编制报表查询
 */
public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener, IRefreshList, MainPage {
	private static final String period = "period";

	private static final String currency = "currency";

	private static final Set<String> dimKeys = Sets.newHashSet("scenario", "year", "period", currency, "entity");

	/**
	 * 日志对象
	 */
	protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(ReportListPlugin.class);

	/**
	 * 时间期间和组织模板的笛卡尔积, 得出在该时间期间对应的模板或组织下应有的报表
	 */
	private void aligningTemplate(TreeMultimap<String, DynamicObject> period2Templates, List<Long> period, Set<Long> orgrange,
			Map<String, DynamicObject> selectTmplNumMap, HashMultimap<Long, String> selectOrg2TmplMap) {
		// 添加在当前时间期间应有但未添加的报表
		List<List<Object>> cartesList = Lists.cartesianProduct(
				Arrays.asList(period, isSelectEntityTab() ? new ArrayList<>(orgrange) : new ArrayList<>(selectTmplNumMap.keySet())));
		// 克隆，避免对重复引用的 DynamicObject 进行二次操作
		CloneUtils clone = new CloneUtils(true, true);
		List<DynamicObject> notExistRecords = null;
		// 缓存每个模板的委派分发组织, 减少循环查询
		Map<Long, Set<Long>> distributeMap = getDistributeMapFromCacheNew(this.getModelId(),
				new HashSet<>(Lists.transform(new ArrayList<>(selectTmplNumMap.values()),
						dynamicObject -> dynamicObject.getLong("template.id"))),
				orgrange);
		// 模型信息，用于计算期间起止日期
		DynamicObject modelDo = EntityVersioningUtil.getModelFilter(this.getModelId());
		// 获取年份下模板
		Map<Long, List<DynamicObject>> templateGroups = kd.fi.bcm.business.util.TemplateUtil
				.getAllInPeriodTmpl(selectTmplNumMap.values().stream().map(t -> t.getLong("template.id")).collect(Collectors.toSet()));
		// The year must be selected; its number is used to compute the date range of every period.
		String yearNum = ((DynamicObject) this.getModel().getValue("year")).getString("number");
		Map<Long, DynamicObject> id2Periods = EntityVersioningUtil.mapIdPeriod2Entity(this.getModelId());
		// Each item pairs a period ID with an org ID on the entity tab, or with a template number
		// otherwise. For example, 2 periods × 3 orgs gives 6 keys to check for missing reports.
		for (List<Object> item : cartesList) {
			// 期间+模板/组织 作为一个记录唯一标识
			String key = joiner(Arrays.asList(getPeriodNumber((Long) item.get(0)), item.get(1)));
			// 当期已经存在的记录
			Map<Object, DynamicObject> templateNumber2DynaMap = templateNumber2DynaMap(period2Templates.get(key));
			if (isSelectEntityTab()) {
				// 按模板
				notExistRecords = selectTmplNumMap.values().stream()
						.filter(tmplRecord -> !templateNumber2DynaMap.keySet().contains(tmplRecord.getString("template.number")))
						.collect(Collectors.toList());
				// 通过拷贝省略 日期、实体的相关赋值
				notExistRecords.forEach(notExistRecord -> {
					Set<Long> dispenseOrgIds = distributeMap.get(notExistRecord.getLong("template.id"));
					// A template with no distribution entry applies to every org. Otherwise the
					// org must be in its distribution set, and the org must also have this
					// template number among its selected templates.
					if ((dispenseOrgIds == null || dispenseOrgIds.contains(item.get(1)))
							&& selectOrg2TmplMap.get((Long) item.get(1)).contains(notExistRecord.getString("template.number"))) {
						// 克隆，避免对重复引用的 DynamicObject 进行二次操作
						DynamicObject copy = (DynamicObject) clone.clone(notExistRecord);
						// 重置ID
						copy.set("report.id", null);
						copy.set("period.id", item.get(0));
						copy.set("entity.id", item.get(1));
						// The multimap may hold several records under one period|org key, one per
						// template that was missing there.
						period2Templates.put(key, copy);
						// When several period templates cover this period's start range, the last
						// match wins, because each one overwrites template.id. If none match, the
						// copy keeps the selected template's ID.
						for (DynamicObject periodTmpl : templateGroups.get(notExistRecord.getLong("template.id"))) {
							// The period and its first and last dates depend only on item.get(0),
							// not on periodTmpl.
							DynamicObject periodDo = id2Periods.get(item.get(0));
							Date firstDate = EntityVersioningUtil.getFilterDay(true, modelDo, yearNum, periodDo);
							Date lastDate = EntityVersioningUtil.getFilterDay(false, modelDo, yearNum, periodDo);
							if (TemplateStartPeriodUtil.isRangeForStartPeriod(getModelId(), firstDate, lastDate, periodTmpl, periodDo, null)) {
								copy.set("template.id", periodTmpl.getLong("id"));
							}
						}
					}
				});
			} else {
				// 按组织
				List<Long> notExistOrgRecords = orgrange.stream().filter(orgId -> !templateNumber2DynaMap.keySet().contains(orgId))
						.collect(Collectors.toList());
				Set<Long> dispenseOrgIds = null;
				for (Long org : notExistOrgRecords) {
					// In this branch item.get(1) is a template number, which is why it is used as
					// the key into selectTmplNumMap.
					DynamicObject template = selectTmplNumMap.get(item.get(1));
					dispenseOrgIds = distributeMap.get(template.getLong("template.id"));
					if ((dispenseOrgIds == null || dispenseOrgIds.contains(org))
							&& selectOrg2TmplMap.get(org).contains(template.getString("template.number"))) {
						// 克隆，避免对重复引用的 DynamicObject 进行二次操作
						DynamicObject copy = (DynamicObject) clone.clone(template);
						// 重置ID
						copy.set("report.id", null);
						copy.set("period.id", item.get(0));
						copy.set("entity.id", org);
						period2Templates.put(key, copy);
					}
				}
			}
		}
	}

	/**
	 * 将 DynamicObject 数据的分录按键值对去重，包装成 Map
	 *
	 * @param templates 待去重的 DynamicObject
	 * @return 去重后的 Map，键为 entity.id 或者 template.number，值则为 DynamicObject 子项
	 */
	private Map<Object, DynamicObject> templateNumber2DynaMap(Iterable<DynamicObject> templates) {
		Map<Object, DynamicObject> templateNumMap = new HashMap<>(16);
		templates.forEach(dynaObj -> {
			// The key type follows the tab: a String template number on the entity tab, a Long
			// entity ID otherwise. The filters in aligningTemplate compare against keys of these
			// same types.
			templateNumMap.put(isSelectEntityTab() ? dynaObj.getString("template.number") : dynaObj.getLong("entity.id"), dynaObj);
		});
		return templateNumMap;
	}

	/**
	 * 打包报表主数据的关键字段当作依据键值对
	 * 
	 * @param dyna 主数据
	 * @return 关键字段当作依据
	 */
	private String packPeriodAndOrgKey(DynamicObject dyna) {
		// This must build the same period|org-or-template key as aligningTemplate, so that
		// existing and generated records land under one key.
		return joiner(Arrays.asList(getPeriodNumber(dyna.getLong("period.id")),
				isSelectEntityTab() ? dyna.getLong("entity.id") : dyna.getString("template.number")));
	}

	private String getModelNum() {
		return ((DynamicObject) getModel().getValue("model")).getString("number");
	}

	private String getPeriodNumber(Long periodId) {
		// 从缓存读取期间成员
		return MemberReader.findPeriodMemberById(getModelNum(), periodId).getNumber();
	}

	private String joiner(List<?> keys) {
		// With period number "P1" and org ID 1001 the key is "P1|1001". Null elements would throw
		// here, so every part must be set.
		return Joiner.on('|').join(keys);
	}

	/**
	 * 返回表单数据selelct 字段
	 *
	 * @return select 字段
	 */
	private String getRptSelector() {
		// aligningTemplate and the key builders read template.id, template.number, period.id and
		// entity.id, so these fields must stay in the select list.
		return "id,template.id,template.number,template.isfintemplate,scene.id,period.id,period.number,fyear.id,fyear.number,model.id,entity.id,entity.number,currency.id,currency.number";
	}

	/**
	 * 是否选择EC列
	 *
	 * @return 是否选择了EC币种
	 */
	private boolean isSelectEC() {
		DynamicObject currencyDyna = (DynamicObject) getModel().getValue("currency");
		if (currencyDyna != null) {
			// With no currency selected this returns false.
			return CurrencyEnum.EC.number.equals(currencyDyna.getString("number"));
		}
		return false;
	}
	
	/**
	 * 获取上年同期回调
	 */
	private void callbackCopyHis(ClosedCallBackEvent evt) {
		Object rt = evt.getReturnData();
		if (rt instanceof Integer) {
			int type = (int) rt;
			// Only return values 1 and 2 start the copy. Any other value, or a non-Integer,
			// including a dialog closed without a choice, does nothing.
			if (type == 1 || type == 2) {
				executeCopyHis(type);
			}
		}
	}

	/**
	 * 获取上年同期实体执行方法
	 */
	private void executeCopyHis(int type) {
		DynamicObject obj = getSelectedEntity();
		if (obj == null) {
			return;
		}
		Pair<Long, String> entityPair = Pair.onePair(obj.getLong("id"), obj.getString("number"));
		Pair<Long, String> modelPair = getPair("model");
		Pair<Long, String> scenePair = getPair("scenario");
		Pair<Long, String> yearPair = getPair("year");
		Pair<Long, String> periodPair = getPair("period");
		Pair<Long, String> currencyPair = getPair(currency);
		Map<String, Long> orgNumToIdMap = new HashMap<>(16);// 将组织转为组织ID,号做key,ID做value
		// 查询模型下 isexchangerate 为 1 的组织
		QFBuilder qf = new QFBuilder();
		// getPair throws when model, scenario, year, period or currency is empty, so the whole
		// operation stops before any query runs.
		qf.add("model", "=", getPair("model").p1);
		qf.add("isexchangerate", "=", "1");
		DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_entitymembertree", "id, number, parent.number", qf.toArray());
		// 版本实体过滤
		EntityVersioningUtil.filterVersionOrgTree(dcs, modelPair.p1, yearPair.p1, periodPair.p1, scenePair.p1);
		
		dcs.forEach(row -> orgNumToIdMap.put(row.getString("number"), row.getLong("id")));
		// Type 1 adds only the selected entity. Type 2 adds the selected entity and everything
		// under it, matched by longnumber prefix.
		if (type == 1) {
			// 是选择了叶子
			orgNumToIdMap.put(entityPair.p2, entityPair.p1);
		} else {
			// 获取选择的组织信息
			DynamicObject org = QueryDimensionServiceHelper.getMemMsgById(entityPair.p1.toString(), "bcm_entitymembertree");
			// 获取选择的下属组织信息
			DynamicObjectCollection result = QueryServiceHelper.query("bcm_entitymembertree", "id, number, parent.number",
					new QFilter[] { new QFilter("longnumber", "like", org.getString("longnumber") + "%"), new QFilter("model", "=", getPair("model").p1) });
			// 版本实体过滤
			EntityVersioningUtil.filterVersionOrgTree(result, modelPair.p1, yearPair.p1, periodPair.p1, scenePair.p1);
			
			result.forEach(row -> {
				orgNumToIdMap.put(row.getString("number"), row.getLong("id"));
				// Each descendant is also stored under a "parent_child" key. Because "P_C" ends
				// with "C", the endsWith check below drops both forms once C has a finished
				// report.
				orgNumToIdMap.put(row.getString("parent.number") + "_" + row.getString("number"), row.getLong("id"));
			});
		}
		OperationResult operationResult = new OperationResult();
		Set<Long> templateids = new HashSet<>(10);
		qf.clear();
		qf.add("id", "in", getSelectedPks());
		operationResult.setBillCount(getSelectedPks().length);
		QueryServiceHelper.query("bcm_reportlistentity", "id, template", qf.toArray()).forEach(row -> templateids.add(row.getLong("template")));
		qf.clear();
		qf.add("template.id", "in", templateids);
		qf.and("entity.number", "in", orgNumToIdMap.keySet());
		qf.add("model", "=", modelPair.p1);// 模型
		qf.and("fyear", "=", yearPair.p1);// 年
		qf.and("scene", "=", scenePair.p1);// 场景
		qf.and("period", "=", periodPair.p1);// 期间
		// EC and DC are not real currency members, so the query is not narrowed by currency for
		// them. Any other currency filters by its bcm_currency ID.
		if(!"EC".equals(currencyPair.p2) && !"DC".equals(currencyPair.p2)) {
			// 非EC,DC生效，传入bcm_currency的ID
			qf.and(currency, "=", currencyPair.p1);
		}
		//过滤报表状态为“已编制”和“已上报”
		qf.and("reportstatus", "in", new String[] {ReportStatusEnum.COMPLETE.status(), ReportStatusEnum.COMMIT.status()});
		DynamicObjectCollection col = QueryServiceHelper.query("bcm_reportentity", "id, template,template.name,template.id,entity.number, reportstatus", qf.toArray());
		DynamicObjectCollection error = new DynamicObjectCollection();
		// The query already keeps only completed and committed reports, so every returned row is
		// reported as an error and excluded from the carry below.
		col.forEach(row -> {
			if (row.getString("reportstatus").equals(ReportStatusEnum.COMPLETE.status())
					|| row.getString("reportstatus").equals(ReportStatusEnum.COMMIT.status())) {
				OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
				operateErrorInfo.setMessage(String.format(
						ResManager.loadKDString("%s: 编制完成或已上报的报表无法执行此操作。", "ReportListPlugin_141", "fi-bcm-formplugin", new Object[0]), row.getString("template.name")));
				operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
				operationResult.addErrorInfo(operateErrorInfo);
				error.add(row);
			}
		});
		
		// 获取启用的变动方式
		qf.clear();
		Set<String> changetypes = new HashSet<>();
		qf.add("model", "=", modelPair.p1);// 模型
		qf.add("ismerge", "=", false);
		qf.add("datafrom", "!=", DataFromEnum.NULL.getValue());
		QueryServiceHelper.query("bcm_changetypemembertree", "id, number, datafrom", qf.toArray()).forEach(row -> {
			changetypes.add(row.getString("number"));
		});
		// With no enabled non-merge change type nothing is carried, but the result message is
		// still shown.
		if (!changetypes.isEmpty()) {
			//同样组织+模板，在多个报表里面的情况，根据同样组织+模板取所有需同期数的组织
			Map<Long, Set<String>> confirmedOrgsMap = new HashMap<>();
			// For each template this collects the entity numbers whose report is already finished;
			// those orgs are skipped for that template only.
			col.forEach(row -> {
				Set<String> confirmedOrgs = confirmedOrgsMap.get(row.getLong("template"));
				if(confirmedOrgs == null) {
					confirmedOrgs = new HashSet<>();
					confirmedOrgsMap.put(row.getLong("template"), confirmedOrgs);
				}
				confirmedOrgs.add(row.getString("entity.number"));
			});
			templateids.forEach(templateid -> {
	            Set<String> confirmedOrgs = confirmedOrgsMap.get(templateid);
	            Map<String, Long> orgs = new HashMap<>(16);
	            orgNumToIdMap.forEach((entityNum, entityId) -> {
	                if (confirmedOrgs == null || !confirmedOrgs.stream().anyMatch(confirmedOrg -> entityNum.endsWith(confirmedOrg))) {
	                    orgs.put(entityNum, entityId);
	                }
	            });
	            
	            // A template whose orgs are all finished gets no carry call.
	            if(orgs.size() > 0) {
	            	carryByTemplate(templateid, modelPair, entityPair, scenePair, yearPair,
	                        periodPair, currencyPair, changetypes, orgs);
	            }
	        });
		}
		ShowOperationMsgUtil.showOperationResultMulti(operationResult, "", this.getView(), null, error.size(), 5);

		HashMap<String, ArrayList<Object>> map = null;
		// Failures while writing the operation log are only logged, so they never undo or hide a
		// carry that already ran.
		try {
			map = getlogMessageMap();
			String yearNum = yearPair.p2;
			String periodNum = periodPair.p2;
			// 遍历每一行的数据
			for (Map.Entry<String, ArrayList<Object>> entry : map.entrySet()) {
				ArrayList<Object> value = entry.getValue();
				// Each log row holds the org name at index 0, a number at index 2 and a name at
				// index 3.
				String orgName = (String) value.get(0);
				String number = (String) value.get(2);
				String name = (String) value.get(3);
				writeLog(ResManager.loadKDString("获取上年同期数", "ReportListPlugin_70", "fi-bcm-formplugin", new Object[0]),
						String.format(
								ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s,获取上年同期数成功",
										"ReportListPlugin_71", "fi-bcm-formplugin", new Object[0]),
								yearNum, periodNum, orgName, number, name));
			}

		} catch (Exception e) {
			logger.error(e);
		}

	}

    /**
     * 按模板查询上年同期，只处理在指定的模板下，安照变动方式来取上年同期的场景
     * 
     * @param templateid 模板ID
     * @param modelPair 模型
     * @param entityPair 合并（调整）主体
     * @param scenePair 场景
     * @param yearPair 年
     * @param periodPair 期间
     * @param currencyPair 币种
     * @param changetypes 变动方式
     * @param orgs 组织
     */
    private void carryByTemplate(Long templateid, Pair<Long, String> modelPair, Pair<Long, String> entityPair, Pair<Long, String> scenePair,
            Pair<Long, String> yearPair, Pair<Long, String> periodPair, Pair<Long, String> currencyPair, Set<String> changetypes,
            Map<String, Long> orgs) {
        Set<String> accounts = new HashSet<>(16);
        Set<String> cts = new HashSet<>(16);
        TemplateModel templateModel = kd.fi.bcm.business.util.TemplateUtil.getTempModel(templateid);
        // 查找模板中包含的动态表单科目和变动方式区域
        List<Map<String, Set<String>>> scope = SpreadMemUtil
                .analysisMemberFromSheet(SpreadMemUtil.querySpreadManager(templateid), kd.fi.bcm.business.util.TemplateUtil.getTempModel(templateid),
                        new String[] { DimTypesEnum.CHANGETYPE.getNumber(), DimTypesEnum.ACCOUNT.getNumber() });
        scope.forEach(scopeItem -> {
            // A sheet area counts only if at least one of its change types is enabled; all of its
            // accounts and change types are then gathered.
            if (scopeItem.get(PresetConstant.CHANGETYPE_DIM) != null
                    && scopeItem.get(PresetConstant.CHANGETYPE_DIM).stream().anyMatch(changetype -> changetypes.contains(changetype))) {
                accounts.addAll(scopeItem.get(PresetConstant.ACCOUNT_DIM));
                cts.addAll(scopeItem.get(PresetConstant.CHANGETYPE_DIM));
            }
        });
        //过滤掉没启用的变动方式,如果模板没有包括可查询的变动，表示模板在这次查询范围中无须查询
        cts.removeIf(ct -> changetypes.stream().noneMatch(ct::equals));
        
        if(!cts.isEmpty()) {
            // 如果是外币，按币种明细组织，分批次查询上年同期数据
            Pair<Long, String> processedCurrencyPair = null;
            // For a translated currency, orgs are grouped by the currency resolved for each one,
            // and one carry runs per currency group.
            if (CurrencyTool.isTransCurrency(currencyPair.p2)) {
                String process = null;
                for (ViewPointDimensionEntry viewPointDimensionEntry : templateModel.getViewPointDimensionEntries()) {
                    if (DimTypesEnum.PROCESS.getNumber().equals(viewPointDimensionEntry.getDimension().getNumber())) {
                        process = viewPointDimensionEntry.getMember().getNumber();
                        break;
                    }
                }
                // When the template's view point has no process dimension, "EIRpt" is used.
                if (process == null) {
                    process = "EIRpt";
                }
                
                Map<String, Set<String>> currencyEntityGroup = new HashMap<>();
                String finalProcess = process;
                //先取TOP组织数据
                // 找看有没有设置币种
                Pair<String, String> defaultCurrencyPair = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), entityPair.p1, process, currencyPair.p2, 0L, 0L);
                // 不区分场景， 暂不区分版本
                orgs.forEach((orgNum, orgId) -> {
                    Pair<String, String> transCurrencyPair = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), orgId, finalProcess, currencyPair.p2, 0L, 0L);
                    //如果组织找不到币种，则使用TOP组织的币种
                    if(transCurrencyPair.p2 == null) {
                        transCurrencyPair = new Pair<>(transCurrencyPair.p1, defaultCurrencyPair.p2);
                    }
                    currencyEntityGroup.putIfAbsent(transCurrencyPair.p2, new HashSet<>());
                    currencyEntityGroup.get(transCurrencyPair.p2).add(orgNum);
                });
                currencyEntityGroup.forEach((currencyKey, entities) -> {
                    // The currency is passed by number only, with a null ID.
                    CarryServiceHelper.carry(new CarryContext(modelPair, entityPair, scenePair, yearPair, periodPair, Pair.onePair(null, currencyKey), entities, accounts, cts));
                });
            } else {
               processedCurrencyPair = currencyPair;
               CarryServiceHelper.carry(new CarryContext(modelPair, entityPair, scenePair, yearPair, periodPair, processedCurrencyPair, orgs.keySet(), accounts, cts));
            }
        }   
    }

	/**
	 * 根据不同字段获取公用属性
	 * 
	 * @param field 字段
	 */
	private Pair<Long, String> getPair(String field) {
		DynamicObject obj = (DynamicObject) getModel().getValue(field);
		if (obj == null) {
			throw new KDBizException(ResManager.loadKDString("请选择通用过滤条件。", "ReportListPlugin_72", "fi-bcm-formplugin", new Object[0]));
		} else {
			return Pair.onePair(obj.getLong("id"), obj.getString("number"));
		}
	}

	/**
	 * 查询非财务采集表
	 * 
	 * @param template 主数据实体DynamicObject
	 * @return 非财务采集表ID
	 */
	private Long getNoFinanaialPK(DynamicObject template) {
		// Year, period and currency must all be selected; a null here throws.
		DynamicObject dobyear = this.getModel().getDataEntity().getDynamicObject("year");
		DynamicObject dobperiod = this.getModel().getDataEntity().getDynamicObject("period");
		DynamicObject dobcurrency = this.getModel().getDataEntity().getDynamicObject(currency);
		Long entityid = template.getLong("entity.id");
		Long modelid = template.getLong("model.id");
		Long templateid = template.getLong("template.id");
		QFilter qf1 = new QFilter("year", "=", dobyear.getLong("id"));
		QFilter qf2 = new QFilter("period", "=", dobperiod.getLong("id"));
		QFilter qf3 = new QFilter(currency, "=", dobcurrency.getLong("id"));
		QFilter qf4 = new QFilter("entity", "=", entityid);
		QFilter qf5 = new QFilter("model", "=", modelid);
		QFilter qf6 = new QFilter("template", "=", templateid);
		DynamicObjectCollection dyob = QueryServiceHelper.query("bcm_nofinancialentity", "id", new QFilter[] { qf1, qf2, qf3, qf4, qf5, qf6 });
		// When no record exists this returns 0L; if several match, the first row's ID is used.
		if (dyob == null || dyob.isEmpty()) {
			return 0L;
		} else {
			return dyob.get(0).getLong("id");
		}
	}

	/**
	 * 拼装维度信息JSON字符串
	 * 
	 * @param template 主数据实体DynamicObject
	 * @return JSONString
	 */
	private String getDimensionPK(DynamicObject template) {
		// This local list shadows the field of the same name and leaves out entity, which comes
		// from the record instead.
		List<String> dimKeys = Lists.newArrayList("scenario", "year", period, currency);
		JSONObject dimInfoMap = new JSONObject();
		for (String key : dimKeys) {
			DynamicObject dimObj = this.getModel().getDataEntity().getDynamicObject(key);
			dimInfoMap.put(key, dimObj.getLong("id"));
		}
		dimInfoMap.put("entity", template.getLong("entity.id"));
		// The model ID is written as a string, while the other dimensions are written as longs.
		dimInfoMap.put("model", template.getString("model.id"));
		return dimInfoMap.toJSONString();
	}

}
