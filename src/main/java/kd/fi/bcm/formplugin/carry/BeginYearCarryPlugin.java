/*
 * Drives a form that sets up the year-opening carry-forward. It has one row per period enabled for
 * the current scenario, mapping the current year and period to a source scenario and prior-year
 * period. A special entry holds excluded dimension ranges, each with opening and source periods.
 * On new data or bind, the model, scenario and year from the show parameters fill the header, the
 * dimension ids go to the page cache, and refreshEntry rebuilds the period rows through
 * insertEntry while keeping each row's existing source choices. Later header changes rerun that
 * rebuild, and beforeF7Select narrows every picker; saving passes checkSetting, a permission check
 * and seq renumbering, then writes a log entry.
 */
package kd.fi.bcm.formplugin.carry;

import com.google.common.collect.ArrayListMultimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.formop.Close;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.formplugin.AbstractBaseBasicPlugIn;
import kd.fi.bcm.formplugin.BcmBasePluginUtil;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;

public class BeginYearCarryPlugin extends AbstractBaseBasicPlugIn {
	private static final String modelkey = "model";
	private static final String scenariokey = "scenario";
	private static final String yearkey = "year";
	private static final String orgkey = "orgid";
	private static final String entryentitykey = "entryentity";
	private static final String CUR_YEAR = "curyear";
	private static final String CUR_PERIOD = "curperiod";
	private static final String LAST_SCENARIO = "lastscenario";
	private static final String DIM_SCENARIO_ID = "dim_scenario_id";
	private static final String LAST_YEAR = "lastyear";
	private static final String LAST_PERIOD = "lastperiod";
	private static final String DIM_PREIOD_ID = "dim_poeriod_id";
	private static final String DIMENSION = "dimension";
	private static final String ACCOUNT_SCOPE = "accountscope";
	private static final String DIMENSION_SCOPE = "dimensionscope";
	private static final String SPECIAL_ENTRY = "specialentry";
	private static final String BEFORE_YEAR = "beforeperiod";
	private static final String SOURCE_YEAR = "sourceperiod";

	private static final String getOperationBeginningOfTheYear() {
        return ResManager.loadKDString("年初结转", "BeginYearCarryPlugin_0", "fi-bcm-formplugin",
                new Object[0]);
    }
	private static final String getOperationStstusSuccess() {
        return ResManager.loadKDString("成功", "BeginYearCarryPlugin_1", "fi-bcm-formplugin",
                new Object[0]);
    }

	@Override
	public void initialize(){
		super.initialize();
		BasedataEdit lastperiodBE = this.getControl(LAST_PERIOD);
		lastperiodBE.setF7BatchFill(false);
		BasedataEdit lastsceneBE = this.getControl(LAST_SCENARIO);
		lastsceneBE.setF7BatchFill(false);
	}

	/**
	 * 事件注册
	 */
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners("toolbarap");
		// 期间监听
		BasedataEdit lastperiodBE = this.getControl(LAST_PERIOD);
		// All four F7 listeners go to the same beforeF7Select, which tells the fields apart by
		// property name to choose a filter.
		lastperiodBE.addBeforeF7SelectListener(this);
		// 情景监听
		BasedataEdit lastscenario = this.getControl(LAST_SCENARIO);
		lastscenario.addBeforeF7SelectListener(this);
		// 期间监听
		BasedataEdit beforeYear = this.getControl(BEFORE_YEAR);
		beforeYear.addBeforeF7SelectListener(this);
		// 期间监听
		BasedataEdit sourceYear = this.getControl(SOURCE_YEAR);
		sourceYear.addBeforeF7SelectListener(this);
		// 排除维度设置点击监听
		addClickListeners(DIMENSION);
		this.addItemClickListeners("advcontoolbarap");
	}

	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		// The dialog opens only for the current special-entry row; with no current row (index
		// below zero) the click does nothing.
		if (key.equals(DIMENSION)) {
			int row = this.getModel().getEntryCurrentRowIndex(SPECIAL_ENTRY);
			this.getView().getPageCache().put(DIMENSION, null);
			if (row >= 0) {
				Map<String, List<Map<String, String>>> mapParams = new HashMap<>(2);
				/* 排除特殊维度弹框界面打开时，加载的维度数据，需要兼容之前的配置数据，之前的排除科目维度的配置数据为
				 * <p>
				 * 格式：[{scope:2,name:正式,number:ZS},{scope:2,name:财务资本结构-调整,number:ZS}]
				 * </p> 新的数据结构为：{"Account":[{scope:2,name:正式,number:ZS},{scope:2,name:财务资本结构-调整,
				 * number:ZS}]}
				 */
				if (StringUtils.isNotEmpty(
						this.getModel().getValue(ACCOUNT_SCOPE, row).toString())) {
					// A legacy accountscope value wins over dimensionscope. If both are empty, the
					// dialog receives an empty map.
					mapParams = transOldSetting(this.getModel().getValue(ACCOUNT_SCOPE, row).toString());
				} else if(StringUtils.isNotEmpty(
						this.getModel().getValue(DIMENSION_SCOPE, row).toString())) {
					mapParams = transDimSetting(this.getModel().getValue(DIMENSION_SCOPE, row).toString());
				}
				FormShowParameter para = new FormShowParameter();
				para.setFormId("bcm_carrydimsetting");
				para.setCustomParam(DIMENSION, mapParams);
				// The model id is passed as a string; the action id given to the callback must
				// match the one closedCallBack checks.
				para.setCustomParam("KEY_MODEL_ID", String.valueOf(this.getModelId()));
				CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_carrydimsetting");
				para.setCloseCallBack(closeCallBack);
				para.getOpenStyle().setShowType(ShowType.Modal);
				this.getView().showForm(para);
			}
		}
	}

	private Map<String, List<Map<String, String>>> transDimSetting(String accounts) {
		// The stored JSON is keyed by dimension sign; the lists hold raw maps straight from the
		// JSON parser, with no per-element conversion.
		return SerializationUtils.fromJsonString(accounts, Map.class);
	}

	private Map<String, List<Map<String, String>>> transOldSetting(String accounts) {
		// Wraps the legacy bare list under the Account sign, so a value such as
		// [{scope:2,number:ZS}] becomes {Account sign: [{scope:2,number:ZS}]}, the same shape the
		// dialog takes for new settings.
		Map<String, List<Map<String, String>>> mapParams = new HashMap<>(2);
		List<Map<String, String>> list = SerializationUtils.fromJsonString(accounts, List.class);
		mapParams.put(SysDimensionEnum.Account.getSign(), list);
		return mapParams;
	}

	public void closedCallBack(ClosedCallBackEvent cb) {
		super.closedCallBack(cb);
		String key = cb.getActionId();
		if (key.equals("bcm_carrydimsetting")) {
			// The dialog returns a serialized string, which is decoded with deSerializedBytes and
			// re-encoded as JSON; the row written to is the current special-entry row when the
			// dialog closes.
			Object data = cb.getReturnData();
			if (data != null) {
				Map<String, List<Map<String, String>>> newMap = (Map<String, List<Map<String, String>>>) deSerializedBytes(
						(String) data);
				int row = this.getModel().getEntryCurrentRowIndex(SPECIAL_ENTRY);
				String newVal = SerializationUtils.toJsonString(newMap);
				this.getModel().setValue(DIMENSION, getDimStr(newVal), row);
				this.getModel().setValue(DIMENSION_SCOPE, newVal, row);
				// Clearing accountscope moves the row to the new format, so later loads read
				// dimensionscope instead of the legacy list.
				this.getModel().setValue(ACCOUNT_SCOPE, null, row);
			}
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// A saved record (nonzero id) reruns afterCreateNewData so its period rows are rebuilt
		// from the scenario's current periods, keeping each row's saved source choices.
		if (this.getModel().getValue("id") != null && (Long) this.getModel().getValue("id") != 0) {
			this.afterCreateNewData(e);
		}
		// 排除维度的数据格式转换成需要展示的格式
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(SPECIAL_ENTRY);
		// The manual row counter keeps the setValue index in step with the loop, because the
		// display field is written through the model by row index.
		int row = 0;
		for (DynamicObject entry : entryEntity) {
			String accounts = entry.getString(ACCOUNT_SCOPE);
			if (StringUtils.isNotEmpty(accounts)) {
				// 切换界面展示内容
				this.getModel().setValue(DIMENSION, getAccountStr(entry.getString(ACCOUNT_SCOPE)), row);
			} else if (StringUtils.isNotEmpty(entry.getString(DIMENSION_SCOPE))) {
				this.getModel().setValue(DIMENSION, getDimStr(entry.getString(DIMENSION_SCOPE)), row);
			}
			row++;
		}
		// Writing the display text above marks the model as changed; resetting the flag keeps a
		// freshly loaded record from counting as edited.
		this.getModel().setDataChanged(false);
	}

	/**
	 * Renders the legacy account list as the account dimension name followed by one segment per
	 * item, each ending in a semicolon and space.
	 */
	private String getAccountStr(String accounts) {
		StringBuilder sb = new StringBuilder();
		List<Map<String, String>> list = SerializationUtils.fromJsonString(accounts, List.class);
		sb.append(DimEntityNumEnum.ACCOUNT.getName()).append(":");
		for (Map<String, String> doc : list) {
			// Items whose scope is RangeEnum.VALUE_10 are looked up in the model's account
			// dimension and shown as number plus member name; items not found are skipped. Other
			// scopes show number, stored name, a localized connector and the range name.
			if (RangeEnum.getRangeByVal(Integer.parseInt(doc.get("scope"))) == RangeEnum.VALUE_10 ) {
				IDNumberTreeNode node = MemberReader.findMemberByNumber(
						MemberReader.findModelNumberById(getModelId()),
						PresetConstant.ACCOUNT_DIM, doc.get("number"));
				if (node != IDNumberTreeNode.NotFoundTreeNode) {
					sb.append(doc.get("number")).append(' ');
					sb.append(node.getName()).append(';').append(' ');
				}
			} else {
				sb.append(doc.get("number")).append(' ').append(doc.get("name"))
						.append(ResManager.loadKDString("的", "BeginYearCarryPlugin_18", "fi-bcm-formplugin",
				                new Object[0]))
						.append(RangeEnum.getRangeByVal(Integer.parseInt(doc.get("scope")))
						.getName()).append(';').append(' ');
			}
		}
		// The builder is never empty, since the prefix is always appended, so this drops only the
		// final space. For two found members the result is "Account:N1 Name1; N2 Name2;".
		return sb.toString().length() > 0 ? sb.substring(0, sb.length() - 1) : "";
	}

	/**
	 * Same rendering as getAccountStr, repeated for each dimension key in the parsed map, each key
	 * opening with its dimension name and a colon. Segments for several dimensions run together,
	 * and the final space is kept.
	 */
	private String getDimStr(String dims) {
		StringBuilder sb = new StringBuilder();
		Map<String, List<Map<String, String>>> map = SerializationUtils.fromJsonString(dims, Map.class);
		map.forEach((key, val) -> {
			sb.append(DimEntityNumEnum.getNameByNumber(key)).append(":");
			// A null list for a key leaves just the dimension label in the text.
			if(val != null) {
				for (Map<String, String> doc : val) {
					if (RangeEnum.getRangeByVal(Integer.parseInt(doc.get("scope"))) == RangeEnum.VALUE_10 ) {
						IDNumberTreeNode node = MemberReader.findMemberByNumber(
								MemberReader.findModelNumberById(getModelId()),
								DimEntityNumEnum.getNumberByLowercaseNumber(key), doc.get("number"));
						if (node != IDNumberTreeNode.NotFoundTreeNode) {
							sb.append(doc.get("number")).append(' ');
							sb.append(node.getName()).append(';').append(' ');
						}
					} else {
						sb.append(doc.get("number")).append(' ').append(doc.get("name"))
								.append(ResManager.loadKDString("的", "BeginYearCarryPlugin_18", "fi-bcm-formplugin",
				                new Object[0]))
								.append(RangeEnum.getRangeByVal(Integer.parseInt(doc.get("scope")))
								.getName()).append(';').append(' ');
					}
				}
			}
		});
		return sb.toString();
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 模型
		Long model = (Long) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
		// 缓存期间和情景维度id
		if (model != null && model != 0) {
			this.cacheId(model);
		}

		// F7字段对应的维度
		Map<String, String> f7Key2Dim = new HashMap<>();
		f7Key2Dim.put("lastscenario", DimTypesEnum.SCENARIO.getNumber());
		f7Key2Dim.put("lastperiod", DimTypesEnum.PERIOD.getNumber());
		// The mapping from F7 key to dimension number is kept in the page cache in serialized
		// form.
		getPageCache().put("f7Key2Dim", toByteSerialized(f7Key2Dim));

		// 情景
		Long scenario = (Long) this.getView().getFormShowParameter().getCustomParam("scenario");
		// 年
		Long year = (Long) this.getView().getFormShowParameter().getCustomParam("year");
		this.getModel().setValue(modelkey, model);
		this.getModel().setValue(scenariokey, scenario);
		this.getModel().setValue(yearkey, year);
		// 展现数据
		this.refreshEntry(model, scenario, year);
		// A new record (id null or zero) starts with no exclusion rows; a saved record keeps its
		// special entry.
		if (this.getModel().getValue("id") == null || (Long) this.getModel().getValue("id") == 0) {
			this.getModel().deleteEntryData("specialentry");
		}
	}

	/**
	 * 根据模型缓存期间和情景维度id
	 */
	private void cacheId(Long model) {
		// 期间
		String id = QueryDimensionServiceHelper.getDimIdByNumber(DimTypesEnum.PERIOD.getNumber(),
				String.valueOf(model));
		// Both ids are looked up by dimension number within the given model and kept as strings in
		// the page cache.
		getPageCache().put(DIM_PREIOD_ID, id);
		// 情景
		String scenarioId = QueryDimensionServiceHelper.getDimIdByNumber(DimTypesEnum.SCENARIO.getNumber(),
				String.valueOf(model));
		getPageCache().put("dim_scenario_id", scenarioId);
	}

	/**
	 * 根据字段的变化重新设置分录的数据
	 *
	 * @param model
	 *            模型
	 * @param scenario
	 *            当前情景
	 * @param year
	 *            当前年
	 */
	private void refreshEntry(Long model, Long scenario, Long year) {
		// Any missing or zero id among model, scenario and year leaves the period entry as it is.
		if (null == model || null == scenario || null == year || model == 0 || scenario == 0 || year == 0) {
			return;
		}

		// 横向获取分录的期间
		QFilter modelQFilter = new QFilter("model", "=", model);
		// 情景包含的期间
		DynamicObject dot = BusinessDataServiceHelper.loadSingle(scenario, "bcm_scenemembertree", "sceneperiod");
		// Collects the ids of the periods the scenario enables, read from its sceneperiod
		// multi-select.
		List<Long> ids = new ArrayList<>();
		DynamicObjectCollection scenePeriod = dot.getDynamicObjectCollection("sceneperiod");
		scenePeriod.forEach(p -> {
			ids.add(p.getDynamicObject("fbasedataid").getLong("id"));
		});
		QFilter idsQFilter = new QFilter("id", "in", ids);
		// Checks only that at least one of those ids is a period member of this model; if none is,
		// a tip is shown and the rows stay unchanged.
		boolean exists = QueryServiceHelper.exists("bcm_periodmembertree", new QFilter[] { modelQFilter, idsQFilter });
		if (exists) {
			// 保存在当前情景下的结转配置,即上次修改的结转数据
			Map<Long, Pair<DynamicObject, DynamicObject>> periodToSetting = new HashMap<>(16);
			DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
			for (DynamicObject carry : entryentity) {
				periodToSetting.put(carry.getLong("curperiod.id"),
						new Pair<>(carry.getDynamicObject(LAST_SCENARIO), carry.getDynamicObject(LAST_PERIOD)));
			}
			// 按照排序字段对当前计算出来的 ids 进行排序
			List<DynamicObject> orderPeriods = DimensionUtil.getOrderedMembers(model, "bcm_periodmembertree",
					new HashSet<>(ids));
			// 处理期间调整数据的展示
			String yearNumber = MemberReader.findFyMemberById(MemberReader.findModelNumberById(model), year)
					.getNumber();
			// Adjustment periods are dropped unless their useyear text contains the current year
			// number; ordinary periods are always kept, in the dseq-based order from
			// getOrderedMembers.
			orderPeriods.removeIf(
					m -> m.getBoolean("isadjust") && !m.getString("useyear").contains(yearNumber));
			// 设置上一年默认值
			insertEntry(orderPeriods, year, scenario,
					(Long) this.getView().getFormShowParameter().getCustomParam("lastyear"), periodToSetting);
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("请至少开启一个数据期间。",
					"BeginYearCarryPlugin_20", "fi-bcm-formplugin",
			                new Object[0]));
		}
	}

	/**
	 * 判断情景维度和期间维度是否均存在成员，并删除多余的数据
	 *
	 * @return true：无多余数据，false：无数据或已删除多余数据
	 */
	private boolean queryTheSubtableData(DynamicObjectCollection carryobj) {
		if (null == carryobj || carryobj.isEmpty()) {
			return false;
		}
		Set<Long> entryentity = new HashSet<>();
		// 当期年的成员id不存在时，赋值子表id
		for (DynamicObject dynamicObject : carryobj) {
			if (dynamicObject.getLong("entryentity.curyear") == 0) {
				entryentity.add(dynamicObject.getLong("id"));
			}
		}
		if (!entryentity.isEmpty()) {
			// 删除多余账套数据
			QFilter qff1 = new QFilter("id", "in", entryentity);
			QFilter[] filters1 = new QFilter[] { qff1 };
			DeleteServiceHelper.delete("bcm_carrymap", filters1);
			return false;
		}
		return true;
	}


	/**
	 * 根据period的顺序将信息插入分录，注意上一年期间的处理
	 *
	 * @param periods
	 *            排好序的id列表
	 * @param curYear
	 *            当前年
	 * @param curScenario
	 *            当前情景
	 * @param lastYear
	 *            上一年
	 */
    private void insertEntry(List<DynamicObject> periods, Long curYear, Long curScenario, Long lastYear,
			Map<Long, Pair<DynamicObject, DynamicObject>> periodToSetting) {
		// The model number comes from getModelId(), not from the model argument refreshEntry
		// received.
		String modelNum = MemberReader.findModelNumberById(getModelId());
		DynamicObject lastYearEntity = QueryServiceHelper.queryOne("bcm_fymembertree", "id,number",
				new QFilter("id", "=", lastYear).toArray());
		DynamicObject scenarioEntity = BusinessDataServiceHelper.loadSingle(curScenario, "bcm_scenemembertree");
        // The default source period is asked for relative to the first period of the current year,
        // Q_Q1 when the scenario number contains QRpt and M_M01 otherwise. When the call with true
        // returns nothing, a second call with false is tried; lastP may still end up null.
        Optional<String> lastPeriod = PeriodUtils.getLastPeriod(modelNum,
                MemberReader.findFyMemberById(modelNum, curYear).getNumber(),
                scenarioEntity.getString("number").contains("QRpt") ? "Q_Q1" : "M_M01", true);
        String lastP;
        DynamicObject defaultLastPeriod = null;
        if (!lastPeriod.isPresent()) {
            Optional<String> lp = PeriodUtils.getLastPeriod(modelNum,
                    MemberReader.findFyMemberById(modelNum, curYear).getNumber(),
                    scenarioEntity.getString("number").contains("QRpt") ? "Q_Q1" : "M_M01", false);
            lastP = lp.orElse(null);
        } else {
            lastP = lastPeriod.get();
        }
        // periodMap maps each scenario period number to its period object, so the fallback below
        // can return the scenario's own object for an ordered period.
        Set<Long> ids = new HashSet<>();
        Map<String, DynamicObject> periodMap = new HashMap<>(16);
        DynamicObjectCollection scenePeriod = scenarioEntity.getDynamicObjectCollection("sceneperiod");
        scenePeriod.forEach(p -> {
            periodMap.put(p.getDynamicObject("fbasedataid").getString("number"),
                    p.getDynamicObject("fbasedataid"));
            ids.add(p.getDynamicObject("fbasedataid").getLong("id"));
        });
        List<DynamicObject> orderPeriods = DimensionUtil.getOrderedMembers(getModelId(), "bcm_periodmembertree",
                new HashSet<>(ids));
        String lastYearNum = lastYearEntity.getString("number");
        // 去除不属于上一年的调整期
        orderPeriods.removeIf(m -> m.getBoolean("isadjust") && !m.getString("useyear").contains(lastYearNum));
        // 上一年期间获取默认期间
        for (DynamicObject orderPeriod : orderPeriods) {
            // The ordered periods are scanned for a number equal to lastP; if several match, the
            // last one wins.
            if (orderPeriod.getString("number").equals(lastP)) {
                defaultLastPeriod = orderPeriod;
            }
        }
        // 获取不到上一期间，则取数据期间的最后一个期间
        if (defaultLastPeriod == null && !orderPeriods.isEmpty()) {
            // Falls back to the last ordered period. With no periods, defaultLastPeriod stays null
            // and new rows get no source period.
            defaultLastPeriod = periodMap.get(orderPeriods.get(orderPeriods.size() - 1).getString("number"));
        }
        // 第几行
        int i = 0;
		// All cell writes run between beginInit and endInit, and the entry is redrawn once with
		// updateView at the end.
		getModel().beginInit();
		// Existing rows are deleted and exactly one row is created per period, so row i always
		// belongs to periods.get(i).
		getModel().deleteEntryData(entryentitykey);
		getModel().batchCreateNewEntryRow(entryentitykey, periods.size());
		for (DynamicObject period : periods) {
			long curPeriod = period.getLong("id");
			getModel().setValue(CUR_YEAR, curYear, i);
			getModel().setValue(CUR_PERIOD, period, i);
            getModel().setValue(LAST_YEAR, lastYearEntity.get("id"), i);
			// A period seen before the rebuild keeps its saved pair, even if one side is null.
			// Otherwise the row gets the current scenario and the default period. Example: with
			// periods P1 and P2 and only P1 saved, row 0 keeps P1's pair and row 1 gets the
			// defaults.
			if (periodToSetting.get(curPeriod) != null) {
				getModel().setValue(LAST_SCENARIO, periodToSetting.get(curPeriod).p1, i);
				getModel().setValue(LAST_PERIOD, periodToSetting.get(curPeriod).p2, i);
			} else {
				// 将上一年期间Id 设置到默认期间中
				getModel().setValue(LAST_SCENARIO, scenarioEntity.getLong("id"), i);
				if (defaultLastPeriod != null) {
					getModel().setValue(LAST_PERIOD, defaultLastPeriod.getLong("id"), i);
				}
			}
			i++;
		}
		getModel().endInit();
		this.getView().updateView(entryentitykey);
	}


	/**
	 * 当字段id变化时，重绑数据，刷新表前分录信息
	 *
	 * @param e
	 *            事件参数
	 */
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// 模型
		Long model = defaultIfNull(this.getModel().getValue(modelkey), 0L, v -> ((DynamicObject) v).getLong("id"));
		// Row-level edits of source scenario or period never rebuild the entry. Changing the
		// scenario clears that row's source period, because the period picker's choices depend on
		// the scenario.
		if (e.getProperty().getName().equals(LAST_SCENARIO) || e.getProperty().getName().equals(LAST_PERIOD)) {
			if (e.getProperty().getName().equals(LAST_SCENARIO)) {//切换情景，重置年初期间
				this.getModel().setValue(LAST_PERIOD, null, e.getChangeSet()[0].getRowIndex());
			}
			return;
		} else if ("dimension".equals(e.getProperty().getName())) {
			// Clearing the dimension text clears both stored scopes on the current row; other
			// edits of the text leave the stored scopes as they are.
			int rowIndex = this.getModel().getEntryCurrentRowIndex(SPECIAL_ENTRY);
			//当输入框清空时清除数据
			if(StringUtils.isEmpty(e.getChangeSet()[0].getNewValue().toString())) {
				this.getModel().setValue(ACCOUNT_SCOPE, null, rowIndex);
				this.getModel().setValue(DIMENSION_SCOPE, null, rowIndex);
			}
			return;
		} else if (Arrays.asList(new String[] {ACCOUNT_SCOPE,DIMENSION_SCOPE,SOURCE_YEAR,BEFORE_YEAR}).contains(e.getProperty().getName())) {
			return;
		}
		// 情景
		Long scenario = defaultIfNull(this.getModel().getValue(scenariokey), 0L,
				v -> ((DynamicObject) v).getLong("id"));
		// 年
		Long year = defaultIfNull(this.getModel().getValue(yearkey), 0L, v -> ((DynamicObject) v).getLong("id"));
		// Only a model change refreshes the cached period and scenario dimension ids.
		if (e.getProperty().getName().equals(modelkey)) {
			// 模型变化时重新设置期间id
			this.cacheId(model);
		}
		// 新增状态
		this.getView().getFormShowParameter().setStatus(OperationStatus.ADDNEW);
		// Any other property change, such as scenario or year, rebuilds the period rows with the
		// form's status set to ADDNEW.
		this.refreshEntry(model, scenario, year);
		// Re-caching the show parameter keeps the ADDNEW status set above on the cached form
		// parameter.
		this.getView().cacheFormShowParameter();
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		String itemKey = evt.getItemKey();
		// Only the baritesave item is validated; when checkSetting fails the click is cancelled,
		// so no save runs.
		if ("baritesave".equals(itemKey)) {
			if (!this.checkSetting()) {
				evt.setCancel(true);
			}
		}
	}

	/**
	 * 保存前检查分录设置是否完整
	 */
	private boolean checkSetting() {
		// Each loop stops at its first bad row and shows one tip with a 1-based row number. Both
		// loops always run, so up to two tips can appear.
		boolean res = true;
		DynamicObjectCollection entries = this.getModel().getEntryEntity(entryentitykey);
		int index = 0;
		// 上一年情景和期间不能为空
		for (DynamicObject entry : entries) {
			// Source scenario is checked before source period on each row, so a row missing both
			// reports only the scenario.
			if (entry.get(LAST_SCENARIO) == null) {
				res = false;
				this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行情景不能为空。",
						"BeginYearCarryPlugin_13", "fi-bcm-formplugin",
			                new Object[0]), (index + 1)));
				break;
			}
			if (entry.get(LAST_PERIOD) == null) {
				res = false;
				this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行上年期间不能为空。",
						"BeginYearCarryPlugin_14", "fi-bcm-formplugin",
			                new Object[0]), (index + 1)));
				break;
			}
			index++;
		}
		int row = 0;
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(SPECIAL_ENTRY);
		for (DynamicObject entry : entryEntity) {
			if (StringUtils.isEmpty(entry.getString("dimension"))) {
				res = false;
				this.getView().showTipNotification(String.format(
						ResManager.loadKDString("第%s行维度范围不能为空。",
								"BeginYearCarryPlugin_15", "fi-bcm-formplugin",
			                new Object[0]), (row + 1)));
				break;
			}
			// Opening periods are a multi-select collection and must not be empty; source period
			// must be set. The dimension text is checked before both.
			if (CollectionUtils.isEmpty(entry.getDynamicObjectCollection(BEFORE_YEAR))) {
				res = false;
				this.getView().showTipNotification(String.format(
						ResManager.loadKDString("第%s行年初期间不能为空。",
								"BeginYearCarryPlugin_16", "fi-bcm-formplugin",
			                new Object[0]), (row + 1)));
				break;
			}
			if (Objects.isNull(this.getModel().getValue(SOURCE_YEAR, row))) {
				res = false;
				this.getView().showTipNotification(String.format(
						ResManager.loadKDString("第%s行来源期间设置不能为空。",
								"BeginYearCarryPlugin_17", "fi-bcm-formplugin",
			                new Object[0]), (row + 1)));
				break;
			}
			row++;
		}
		return res;
	}

	/**
	 * 工具栏上按钮事件监听
	 */
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		evt.getItemKey();
	}

	/**
	 * 保存后记录日志，新增分录时默认带出年初期间和来源期间
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		// On save, a success log is written whose text joins the setting name, the save name and
		// the success name.
		if (e.getSource() instanceof Save) {
			String des = ResManager.loadKDString("年初结转设置",
					"BeginYearCarryListPlugin_13", "fi-bcm-formplugin",
			        new Object[0]);
			writeLog(OpItemEnum.SAVE.getName(), des + OpItemEnum.SAVE.getName() + ResultStatusEnum.SUCCESS.getName());
		} else if (e.getSource() instanceof NewEntry) {
			// A new special-entry row is filled only when the source period read without a row
			// index is set. Its opening periods become all valid periods of the current year,
			// written without a row index.
			int index = this.getModel().getEntryCurrentRowIndex(SPECIAL_ENTRY);
			if (this.getModel().getValue(LAST_PERIOD) != null) {
				List<String> validatePeriods = getValidatePeriods(
						((DynamicObject) this.getModel().getValue(yearkey)).getString("number"));
				if (!validatePeriods.isEmpty()) {
					Long[] ids = new Long[validatePeriods.size()];
					for (int i = 0; i < validatePeriods.size(); i++) {
						ids[i] = LongUtil.toLong(validatePeriods.get(i));
					}
					this.getModel().setValue(BEFORE_YEAR, ids);
				}
				// If row 0's source period id is among those valid periods, the new row's source
				// period is set to it. For example, with valid ids 11 and 12 and row 0 on 12, the
				// new row gets 12.
				if (validatePeriods.contains(((DynamicObject) this.getModel().getValue(LAST_PERIOD, 0)).getString("id"))) {
					this.getModel().setValue(SOURCE_YEAR, ((DynamicObject) this.getModel().getValue(LAST_PERIOD, 0)).getLong("id"), index);
				}
			}
		}
	}

	private List<String> getValidatePeriods(String yearNum) {
		// Results are cached per year number under periods_ plus that number, so repeat calls for
		// a year skip the queries.
		String periods = this.getPageCache().get("periods_" + yearNum);
		List<String> ids = new ArrayList<>();
		if (StringUtils.isEmpty(periods)) {
			Long scenarioId = ((DynamicObject) this.getModel().getValue(scenariokey)).getLong("id");
			DynamicObject dot = BusinessDataServiceHelper.loadSingle(scenarioId, "bcm_scenemembertree", "sceneperiod");
			DynamicObjectCollection sceneperiod = dot.getDynamicObjectCollection("sceneperiod");
			for (DynamicObject p : sceneperiod) {
				// Ids are kept as strings in the scenario's order; the query only decides which
				// ids to drop.
				ids.add(p.getDynamicObject("fbasedataid").getString("id"));
			}
			DynamicObjectCollection members = QueryServiceHelper.query("bcm_periodmembertree","id,isleaf,isadjust,useyear,dseq",
					new QFilter("model.id", "=", getModelId()).and("id", "in", ConvertUtil.convertListToLong(ids)).toArray(), "level,dseq");
			for (DynamicObject member : members) {
				// Only adjustment periods the query returns and whose useyear lacks yearNum are
				// removed; scenario ids the query does not return stay in the list.
				if(member.getBoolean("isadjust") && !member.getString("useyear").contains(yearNum)){
					ids.remove(member.getString("id"));
				}
			}
			this.getPageCache().put("periods_" + yearNum, toByteSerialized(ids));
		} else {
			ids = (List<String>) deSerializedBytes(periods);
		}
		return ids;
	}

	/**
	 * Returns defaultValue for null and otherwise applies f. For an empty year field,
	 * defaultIfNull(null, 0L, ...) gives 0L.
	 */
	private <R> R defaultIfNull(Object v, R defaultValue, Function<Object, R> f) {
		Predicate<Object> p = t-> t == null;
		if (p.test(v)) {
			return defaultValue;
		}
		return f.apply(v);
	}

	/**
	 * F7选择前按字段设置过滤条件
	 *
	 * @param e
	 *            事件参数
	 */
	public void beforeF7Select(BeforeF7SelectEvent e) {
		super.beforeF7Select(e);

		String key = e.getProperty().getName();
		// Every filter starts from the current model; only the opening and source period branches
		// use this one.
		QFilter qFilter = new QFilter("model", "=", getModelId());
		if (key.equals(LAST_PERIOD)) {
			// The source period picker is narrowed only when the row already has a source
			// scenario; otherwise it opens without the extra filter.
			if (this.getModel().getValue(LAST_SCENARIO, e.getRow()) != null) {
				setF7Qfilter(e);
			}
		} else if (key.equals(LAST_SCENARIO)) {
			// The scenario picker hides scenarios the user is denied; an empty set, as for model
			// managers, leaves it unfiltered.
			Set<Long> perm = getPerm();
			if (!perm.isEmpty()) {
				ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
				ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
				listFilterParameter.setFilter(new QFilter("id", "not in", perm));
			}
		} else if (key.equals(BEFORE_YEAR) || key.equals(SOURCE_YEAR)) {
			// Opening periods are checked against the current year and source periods against the
			// last year read without a row index, each through getValidatePeriods.
			String yearNum = key.equals(BEFORE_YEAR) ? ((DynamicObject) this.getModel().getValue(yearkey)).getString("number") : ((DynamicObject)this.getModel().getValue(LAST_YEAR)).getString("number");
			List<Long> havePeriods = getValidatePeriods(yearNum).stream().map(p -> LongUtil.toLong(p)).collect(Collectors.toList());
			// With no valid periods, a tip is shown and the picker is cancelled.
			if (!havePeriods.isEmpty()) {
				qFilter.and("id", "in", havePeriods);
				ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
				ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
				listFilterParameter.setFilter(qFilter);
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("请选到具体期间。", "BeginYearCarryPlugin_10", "fi-bcm-formplugin",
				                new Object[0]));
				e.setCancel(true);
			}
		}
	}

	private void setF7Qfilter(BeforeF7SelectEvent e){
		List<QFilter> qFilters = new ArrayList<>();
		qFilters.add(new QFilter("model", "=", getModelId()));
		// The row's source scenario sets the candidate periods, and the row's last year decides
		// which adjustment periods stay.
		Long scenarioid = ((DynamicObject) this.getModel().getValue(LAST_SCENARIO, e.getRow())).getLong("id");
		DynamicObject dot = BusinessDataServiceHelper.loadSingle(scenarioid, "bcm_scenemembertree", "sceneperiod");
		List<Long> ids = new ArrayList<>();
		DynamicObjectCollection sceneperiod = dot.getDynamicObjectCollection("sceneperiod");
		sceneperiod.forEach(p -> {
			ids.add(p.getDynamicObject("fbasedataid").getLong("id"));
		});
		// All period members of the model are queried, so the removal loop checks every member,
		// not just the scenario's.
		DynamicObjectCollection members = QueryServiceHelper.query("bcm_periodmembertree","id,isleaf,isadjust,useyear,dseq",
				new QFilter("model.id", "=", getModelId()).toArray(), "level,dseq");
		for (DynamicObject member : members) {
			if(member.getBoolean("isadjust") && !member.getString("useyear").contains(((DynamicObject)this.getModel().getValue(LAST_YEAR, e.getRow())).getString("number"))){
				// Boxing to Long makes remove drop the id by value rather than by position.
				ids.remove(Long.valueOf(member.getLong("id")));
			}
		}
		qFilters.add(new QFilter("id", "in", ids));
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
		// The list is limited to this model and the remaining ids and sorted by dseq.
		listFilterParameter.setQFilters(qFilters);
		listFilterParameter.setOrderBy("dseq");
	}

	private Set<Long> getPerm() {
		// Model managers get an empty set, which beforeF7Select reads as no restriction.
		boolean modelManager = MemberPermHelper.isModelManager(getModelId());
		Set<Long> set = new HashSet<>();
		if (modelManager) {
			return set;
		}
		ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap("bcm_scenemembertree",
				String.valueOf(getModelId()), String.valueOf(getUserId()));
		Collection<Map.Entry<String, Long>> entries = map.entries();
		for (Map.Entry<String, Long> entrie : entries) {
			// Keeps only scenario ids filed under the DataTypeEnum.NO index in the permission
			// multimap.
			if (DataTypeEnum.NO.getIndex().equals(entrie.getKey())) {
				set.add(entrie.getValue());
			}
		}
		return set;
	}

	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// Close passes straight through with no checks.
		if (args.getSource() instanceof Close) {
			return;
		} else if (args.getSource() instanceof Save) {
			int is = BcmBasePluginUtil.checkPermission(getUserId(), getModelId(),
					(AppMetadataCache.getAppInfo(getBizAppId())).getId(), "bcm_carrylist", "/=NAF=U/PB06");
			// When the check returns 0, the save goes on only for users with root permission on
			// the model; anyone else gets a KDBizException and the save stops.
			if(is==0) {
				if(MemberPermHelper.ifUserHasRootPermByModel(getUserId(), String.valueOf(getModelId()))) {
					return;
				}else {
					throw new KDBizException(
				            ResManager.loadKDString("您没有此操作权限！",
				                    "BeginYearCarryPlugin_19", "fi-bcm-formplugin", new Object[]{}));
				}
			}
			// 保存前进行对顺序进行操作
			DynamicObjectCollection entryentity = this.getModel().getEntryEntity(entryentitykey);
			int index = 0;
			// seq is renumbered from 0 in grid order on both entries, so three rows get 0, 1 and 2
			// and the saved order matches what the user sees.
			for (DynamicObject object : entryentity) {
				object.set("seq", index);
				index++;
			}
			DynamicObjectCollection specialentry = this.getModel().getEntryEntity("specialentry");
			index = 0;
			for (DynamicObject object : specialentry) {
				object.set("seq", index);
				index++;
			}
		}
	}
	@Override
	public void writeLog(String opName,String opDescriotion) {
		// Builds the log record with the model id and the form's data entity name, then hands it
		// to the log service taken from ServiceFactory.
		ILogService logService = ServiceFactory.getService(ILogService.class);
		AppLogInfo logInfo =
				OperationLogUtil.buildLogInfo(opName, opDescriotion, getModelId(), getModel().getDataEntityType().getName());
		logService.addLog(logInfo);
	}

}
