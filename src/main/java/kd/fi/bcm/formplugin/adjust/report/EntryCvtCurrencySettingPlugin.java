/*
 * Backs a per-model settings form with five entries: multi-currency settings (entity and currency
 * members plus business types), one row of dimensions for entry foreign-currency report conversion
 * differences, rate conversion difference rows, and RateCvtSetScheme rows of type 0 and type 1.
 * Choosing a model reloads the multi-currency and scheme entries from storage and writes dimension
 * data to the page cache, which clicks, picker callbacks and onGetControl read back. Edits set
 * change markers (optype, ischange, hasModify, ratecvtdiffModify) that decide what the save button
 * writes after checking required fields. Saving mostly deletes the model's stored records, saves
 * new ones, then reloads.
 */
package kd.fi.bcm.formplugin.adjust.report;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.model.AdjustEntryConfig;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.RateCvtSetScheme;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.MulTiF7FilterTempleUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.cslscheme.CslSchemeUtils;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ClassUtils;

/**
 * Instance state: dimKeys, dim_hideList, dim_HidePreSet and dim_showlist are filled by the
 * constructor and reshaped by setDimColView. dimKeys is also written to the page cache there and
 * read back in onGetControl, which replaces the instance map with the cached one.
 */
public class EntryCvtCurrencySettingPlugin extends AbstractBaseListPlugin {
	/* dimension cache */
	private static final String CACHE_DIM = "cache_dim";
	/* data entity */
	private static final String ENTRY_ENTITY = "entryentity";
	/* delete cache key */
	private static final String DELETE_IDS_CACHE = "deleteIdsCache";

	/**
	 * Java runs the instance field initializers before this body, so the collections declared
	 * further down already exist here. dimKeys starts with the five preset field keys.
	 * dim_hideList starts with all six custom columns, and setDimColView later drops the ones the
	 * model maps. dim_HidePreSet holds three preset dimension numbers that stay hidden unless the
	 * model lists them as system dimensions.
	 */
	public EntryCvtCurrencySettingPlugin() {
		/** k-字段标识；v-维度编码 **/
		dimKeys.put(ACCOUNT, DimTypesEnum.ACCOUNT.getNumber());
		/* 变动类型 */
		dimKeys.put(CHANGE_TYPE, DimTypesEnum.CHANGETYPE.getNumber());
		dimKeys.put(MY_COMPANY, DimTypesEnum.MYCOMPANY.getNumber());
		/* 内部公司 */
		dimKeys.put(INTERNAL_COMPANY, DimTypesEnum.INTERCOMPANY.getNumber());
		/* 准则 */
		dimKeys.put(MULTIGAAP, DimTypesEnum.MULTIGAAP.getNumber());

		/* 自定义维度*/
		dim_hideList.add(DIM_1);
		dim_hideList.add(DIM_2);
		dim_hideList.add(DIM_3);
		dim_hideList.add(DIM_4);
		dim_hideList.add(DIM_5);
		dim_hideList.add(DIM_6);

		// These dimension numbers are later passed straight to setVisible as control keys by
		// setPreDimColVisible.
		dim_HidePreSet.add(DimTypesEnum.MYCOMPANY.getNumber());
		dim_HidePreSet.add(DimTypesEnum.INTERCOMPANY.getNumber());
		dim_HidePreSet.add(DimTypesEnum.MULTIGAAP.getNumber());
	}

	/** K-F7代码；v-实体编码 **/
	private static final BiMap<String, String> multiF7Keys = HashBiMap.create();

	/**
	 * RATESET and RATEDIFF pick the entry (ratesettingentry or ratediffentry), the field prefix
	 * (sd_ or rate_) and the scheme column (scheme or rate_scheme). The same value is stored as
	 * the type of bcm_ratecvtset records and is used to query them.
	 */
	private static final int RATESET = 0;

	private static final int RATEDIFF = 1;

	/* 消除EIC列表 */
	public static final List<String> EICA_LIST = Arrays.asList(BusinessTypeEnum.OFFSETEICA.getName(), BusinessTypeEnum.OFFSETEIT.getName(), BusinessTypeEnum.OFFSETECF.getName(), BusinessTypeEnum.OFFSETEOE.getName(), BusinessTypeEnum.OFFSETEOther.getName());

	/**
	 * multiF7Keys maps this display field to entity, the hidden field that holds the picked
	 * members as a JSON array of id, scope, number and name maps.
	 */
	private static final String ENTITY_TXT = "entitytxt";
	private static final String CURRENCY_TXT = "currencytxt";
	private static final String BTN_SAVE = "btn_save";
	private static final String BTN_CANCEL = "btn_cancel";
	private static final String ENTRY_ENTITY_1 = "entryentity1";
	private static final String BCM_ENTRYEXCHANGE = "bcm_entryexchange";
	/**
	 * Fields loaded for an existing bcm_entryexchange record in actionSave: model plus the eleven
	 * dimension fields that method copies from the first row of entryentity1.
	 */
	private static final String SELECT_STR = "model, account, changetype, mycompany, internalcompany, multigaap, dim1, dim2, dim3, dim4, dim5, dim6";
	private static final String ACCOUNT = "account";
	private static final String CHANGE_TYPE = "changetype";
	private static final String MY_COMPANY = "mycompany";
	private static final String INTERNAL_COMPANY = "internalcompany";
	private static final String MULTIGAAP = "multigaap";
	private static final String AUDITTRAIL = "audittrail";
	private static final String DIM_1 = "dim1";
	private static final String DIM_2 = "dim2";
	private static final String DIM_3 = "dim3";
	private static final String DIM_4 = "dim4";
	private static final String DIM_5 = "dim5";
	private static final String DIM_6 = "dim6";
	private static final String NUMBER = "number";

	/**
	 * Preset columns of ratecvtdiffentity; each has a companion field named with the _hidden
	 * suffix that holds the picked members as JSON.
	 */
	private static final String CTL_ACCOUNT = "cl_account";
	private static final String CL_MY_COMPANY = "cl_mycompany";
	private static final String CL_MULTIGAAP = "cl_multigaap";
	private static final String CL_INTERNAL_COMPANY = "cl_internalcompany";
	private static final String CL_AUDITTRAIL = "cl_audittrail";

	private static final String SCHEME = "scheme";
	private static final String RATE_SCHEME = "rate_scheme";

	private static final String BUSINESS_TYPE = "businesstype";
	private static final String MODEL = "model";

	private static final String TYPE = "type";

	private static final String SCOPE = "scope";

	private static final String OP_TYPE = "optype";
	private static final String IS_CHANGE = "ischange";
	/**
	 * Suffix of the companion field that stores the member JSON for a ratecvtdiffentity display
	 * column, as written in closedCallBack and read in collectRateCvtDiffDimData.
	 */
	private static final String _HIDDEN = "_hidden";
	private static final String DIMENSION = "dimension";
	/* 判定多级是否修改 */
	private static final String HAS_MODIFY = "hasModify";
	/**
	 * Resource project passed to ResManager.loadKDString for every message text here.
	 */
	private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
	private static final String MEMBER_ID = "memberid";
	private static final String DIMENSION_NUM = "dimensionnum";
	private static final String MEMBER_NUM = "membernum";
	/* 多币别设置字段列表 */
	private static Set<String> cvtFiledsSet = Sets.newHashSet();
	/**
	 * Fields of entryentity1. propertyChanged sets the hasModify cache flag when any of them
	 * changes, and that flag decides whether itemClick calls actionSave.
	 */
	private static Set<String> currencyCvtFiledsSet = Sets.newHashSet();
	/* 汇率折算差分录 */
	private static final String RATE_CVT_DIFF_ENTITY = "ratecvtdiffentity";
	/**
	 * A non-zero value marks a ratecvtdiffentity row loaded from storage. beforeDeleteRow raises
	 * ratecvtdiffModify only for such rows, so deleting rows that were never saved does not by
	 * itself force a save.
	 */
	private static final String RATE_CVT_DIFF_ID = "ratecvtdiffid";

	static {
		// Keys are the three clickable multi-pick fields of entryentity and values are their
		// hidden fields. businesstype maps to itself; click finds no cache_dim entry for it, so
		// clicking it opens no member form there.
		multiF7Keys.put(ENTITY_TXT, "entity");
		multiF7Keys.put(CURRENCY_TXT, "currency");
		multiF7Keys.put(BUSINESS_TYPE, BUSINESS_TYPE);
		// Edits to these fields mark the edited entryentity row through its optype column in
		// propertyChanged.
		cvtFiledsSet.add(ENTITY_TXT);
		cvtFiledsSet.add(CURRENCY_TXT);
		cvtFiledsSet.add(BUSINESS_TYPE);

		currencyCvtFiledsSet.add(ACCOUNT);
		currencyCvtFiledsSet.add(CHANGE_TYPE);
		currencyCvtFiledsSet.add(MY_COMPANY);
		currencyCvtFiledsSet.add(INTERNAL_COMPANY);
		currencyCvtFiledsSet.add(MULTIGAAP);
		currencyCvtFiledsSet.add(DIM_1);
		currencyCvtFiledsSet.add(DIM_2);
		currencyCvtFiledsSet.add(DIM_3);
		currencyCvtFiledsSet.add(DIM_4);
		currencyCvtFiledsSet.add(DIM_5);
		currencyCvtFiledsSet.add(DIM_6);

	}
	/**
	 * 汇率折算差控件列表
	 */
	public static final List<String> MULTILPLEMEMBERLIST = Collections
			.unmodifiableList(Arrays.asList(CTL_ACCOUNT, CL_MY_COMPANY, CL_INTERNAL_COMPANY, CL_MULTIGAAP,
					"listcolumnap1", "listcolumnap2", "listcolumnap3", "listcolumnap4", "listcolumnap5", "listcolumnap6"));

	/**
	 * 汇率设置控件编号列表
	 */
	public static final List<String> RATESETMEMBERLIST = Collections.unmodifiableList(Arrays
			.asList("sd_account", "sd_changetype", "sd_mycompany", "sd_internalcompany", "sd_multigaap", "sd_dim1", "sd_dim2", "sd_dim3", "sd_dim4", "sd_dim5", "sd_dim6"));

	/**
	 * 汇率折算差控件编号列表
	 */

	public static final List<String> RATEDIFFMEMBERLIST = Collections.unmodifiableList(Arrays
			.asList("rate_account", "rate_changetype", "rate_mycompany", "rate_internalcompany", "rate_multigaap", "rate_dim1", "rate_dim2", "rate_dim3", "rate_dim4", "rate_dim5", "rate_dim6"));

	/**
	 * Dimension numbers for the four preset ratecvtdiffentity columns. The listcolumnap columns
	 * have no entry, so collectRateCvtDiffDimData derives their number from a control key cached
	 * under the column name.
	 */
	private static HashMap<String, String> MULTIPLE_MEMBER_NUMBER_MAP = new HashMap<>(4);
	static {
		MULTIPLE_MEMBER_NUMBER_MAP.put(CTL_ACCOUNT, DimEntityNumEnum.ACCOUNT.getNumber());
		MULTIPLE_MEMBER_NUMBER_MAP.put(CL_MY_COMPANY, DimEntityNumEnum.MYCOMPANY.getNumber());
		MULTIPLE_MEMBER_NUMBER_MAP.put(CL_INTERNAL_COMPANY, DimTypesEnum.INTERCOMPANY.getNumber());
		MULTIPLE_MEMBER_NUMBER_MAP.put(CL_MULTIGAAP, DimTypesEnum.MULTIGAAP.getNumber());
	}

	/**
	 * Field of the entryentity1 row read by actionSave. Null or zero there means a new
	 * bcm_entryexchange record is built; any other value means the stored one is loaded and
	 * updated.
	 */
	private static final String modelCol = "modelCol";

	/**
	 * Maps a field key to a dimension number. setCollection adds the custom columns the model
	 * maps, and onGetControl uses the map to find the dimension of an F7 field.
	 */
	private Map<String, String> dimKeys = Maps.newHashMap();
	/**
	 * Custom columns still to hide; setDimColView removes the ones the current model maps before
	 * hiding the rest.
	 */
	private List<String> dim_hideList = Lists.newArrayList();
	/* 前置隐藏列表*/
	private HashSet<String> dim_HidePreSet = Sets.newHashSet();
	/* 显示的维度列*/
	private List<String> dim_showlist = Lists.newArrayList();


	/* 汇率设置标识 */
	private static final String RATESETTINGENTRY = "ratesettingentry";
	/* 汇率折算差标识 */
	private static final String RATEDIFFENTRY = "ratediffentry";

	@Override
	public void initialize() {
		super.initialize();

	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners(multiF7Keys.keySet().toArray(new String[0]));
		// Registers the multi-pick fields and every sd_ and rate_ field for click. For the 11-item
		// lists an array of 10 is too small, so toArray returns a new array of full size and all
		// 11 keys are registered.
		addClickListeners(RATESETMEMBERLIST.toArray(new String[10]));
		addClickListeners(RATEDIFFMEMBERLIST.toArray(new String[10]));
		// Item clicks from these two toolbars are routed to itemClick, where this plugin handles
		// btn_save and btn_cancel.
		addItemClickListeners("toolbarap", "advcontoolbarap3");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 初始化
		if (getModelId() != 0L && !MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(getModelId())))
			dim_showlist.remove(CHANGE_TYPE);

		refreshBillByUserSelect(Lists.newArrayList(), false);
		// modelChange must run before the scheme refreshes below, because it writes the
		// dimensionScheme cache that getSchemeContext reads in refreshRateSetDimCol and
		// loadRateSetData.
		modelChange();
		setDimColView();

		/* 加载汇率折算差配置 */
		refreshRateSetDimCol(1);
		// Each refresh precedes its load, so the sd_ or rate_ columns are shown for the dimensions
		// whose values loadRateSetData then writes.
		loadRateSetData(1);
		/* 加载汇率设置配置 */
		refreshRateSetDimCol(0);
		loadRateSetData(0);
		/* 支持变动类型维度 */
		if (MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(getModelId()))) {
			// The change type column of all three entries follows whether the model has a change
			// type dimension; propertyChanged repeats this check after every field change.
			this.getView().setVisible(true, CHANGE_TYPE,"ratecvtdiff_changetype","sd_changetype");
		} else {
			this.getView().setVisible(false, CHANGE_TYPE,"ratecvtdiff_changetype","sd_changetype");
		}
		// 数据改变状态修改为未改变
		getModel().setDataChanged(false);

	}

	/** 更新汇率设置维度列 **/
	private void refreshRateSetDimCol(int type) {
		// Hides all eleven prefixed fields of the chosen kind. It then shows only those whose
		// suffix is the fieldmapped value of a dimension in the cached scheme context, and puts
		// the model's name on custom dimension fields. A field whose dimension the model lacks
		// therefore stays hidden.
		List<String> memberList = new ArrayList<>();
		String temp = null;
		if (RATEDIFF == type) {
			memberList.addAll(RATEDIFFMEMBERLIST);
			temp = "rate_";
		} else if (RATESET == type) {
			memberList.addAll(RATESETMEMBERLIST);
			temp = "sd_";
		}
		String preString = temp;
		memberList.stream().forEach(p -> this.getView().setVisible(Boolean.FALSE, p));
		SchemeContext context = this.getSchemeContext();
		context.getDimensions().stream().forEach(dim -> {
			String key = preString + dim.getFieldmapped();
			this.getView().setVisible(Boolean.TRUE, key);
			// System dimensions keep their designed caption. For a custom dimension the control is
			// cast to TextEdit to receive the model's dimension name.
			if (!dim.isIssys()) {
				TextEdit edit = (TextEdit) this.getView().getControl(key);
				edit.setCaption(new LocaleString(dim.getName()));
			}
		});
	}

	/* 获取方案的实例 */
	private RateCvtSetScheme getRateCvtSetScheme(int index, int type) {
		// Each row keeps its RateCvtSetScheme serialized in the scheme or rate_scheme column. A
		// row with no string yet yields a new, empty scheme for the model and type. The result is
		// a deserialized object, so callers must serialize it back into the row for a change to
		// stick, as setValueIntoRCS does.
		String entryName = RATESETTINGENTRY;
		String schemeName = SCHEME;
		if (RATEDIFF == type) {
			entryName = RATEDIFFENTRY;
			schemeName = RATE_SCHEME;
		}
		String schemeStr = getModel().getEntryRowEntity(entryName, index).getString(schemeName);
		RateCvtSetScheme rateCvtSetScheme = null;

		if (StringUtils.isNotEmpty(schemeStr)) {
			rateCvtSetScheme = deSerializedBytes(schemeStr);
		} else {
			rateCvtSetScheme = new RateCvtSetScheme(getModelId(), type);
		}
		return rateCvtSetScheme;
	}

	/**
	 * @param dim             设置的维度
	 * @param ds              对应维度值
	 * @param index           行索引
	 * @param refreshScheme   是否刷新方案
	 * @param type 0，汇率设置   1，汇率折算差
	 */
	public void setValueIntoRCS(Dimension dim, DimensionScope ds, int index, boolean refreshScheme, int type) {
		// Writes the scope's text into the sd_ or rate_ field matching the dimension's fieldmapped
		// value, or null when ds is null. With refreshScheme, the row's scheme is read, the
		// dimension's scope is replaced and the scheme is serialized back. loadRateSetData passes
		// false because it stores the whole scheme itself after setting all fields.
		String preString = "sd_";
		String schemeName = SCHEME;
		if (RATEDIFF == type) {
			preString = "rate_";
			schemeName = RATE_SCHEME;
		}
		getModel().setValue(preString + dim.getFieldmapped(), ds != null ? ds.toString() : null, index);
		if (refreshScheme) {
			RateCvtSetScheme rateCvtSetScheme = getRateCvtSetScheme(index, type);
			rateCvtSetScheme.getSchemeDetails().put(dim, ds);
			getModel().setValue(schemeName, toByteSerialized(rateCvtSetScheme), index);
		}
	}

	/**
	 * 保存汇率设置，汇率折算差
	 * @param type 1,汇率折算差方案  0，汇率设置方案
	 */
	private void saveRateSetDimCol(int type) {
		// Rebuilds the stored bcm_ratecvtset records of one type from the entry rows. Rows without
		// a serialized scheme are skipped, every existing record of the model and type is deleted,
		// and one record per remaining row is saved through RateCvtSetScheme.toDy.
		String entryName = RATESETTINGENTRY;
		String temp = SCHEME;
		if (RATEDIFF == type) {
			entryName = RATEDIFFENTRY;
			temp = RATE_SCHEME;
		}
		String schemeName = temp;
		List<DynamicObject> toSaveData = new ArrayList<>();
		DynamicObjectCollection dys = getModel().getEntryEntity(entryName);
		dys.stream().forEach(dy -> {
			String schemeStr = dy.getString(schemeName);
			if (StringUtils.isNotEmpty(schemeStr)) {
				RateCvtSetScheme rateCvtSetScheme = deSerializedBytes(schemeStr);
				toSaveData.add(rateCvtSetScheme.toDy());
			}
		});
		// 删除，重新保存
		DeleteServiceHelper.delete("bcm_ratecvtset",
				new QFilter(MODEL, "=", getModelId()).and(TYPE, "=", Integer.toString(type)).toArray());
		SaveServiceHelper.save(toSaveData.toArray(new DynamicObject[0]));
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		// Handles three kinds of picker return. Action ids in multiF7Keys come from the form
		// opened in click and fill entryentity. Other ids returning a DynamicObjectCollection are
		// either ratecvtdiffentity column keys set by openMultipleF7, or sd_ and rate_ ids whose
		// members go into a rate scheme.
		String actionId = evt.getActionId();
		if (multiF7Keys.containsKey(actionId)) {
			// Drops the openViewPlugin marker that click put in the page cache before opening the
			// form.
			getPageCache().remove("openViewPlugin");
			Object returnData = evt.getReturnData();
			if (returnData instanceof HashMap) {
				HashMap<String, Object> dataMap = (HashMap) returnData;
				// A return map is applied only when its okbtn entry is the string true; any other
				// close leaves the row unchanged.
				if ("true".equals(dataMap.get("okbtn"))) {
					DynamicObjectCollection doc = (DynamicObjectCollection) dataMap.get("doc");
					IDataModel model = getModel();
					// An empty pick clears both the display text and the hidden JSON of the
					// current entryentity row.
					if (doc.isEmpty()) {
						int rowIndex = model.getEntryCurrentRowIndex(ENTRY_ENTITY);
						model.setValue(actionId, "", rowIndex);
						model.setValue(multiF7Keys.get(actionId), null, rowIndex);
						return;
					}
					StringBuilder sb = new StringBuilder();
					List<Map<String, String>> list = new ArrayList<>(doc.size());
					// Returned rows are read by position: index 4 is the member id, 5 the scope, 2
					// the number and 3 the name. Each row becomes one map in the hidden JSON.
					for (int i = 0; i < doc.size(); ++i) {
						Map<String, String> map = new HashMap<>();
						map.put("id", doc.get(i).get(4).toString());
						map.put(SCOPE, doc.get(i).get(5).toString());
						map.put(NUMBER, doc.get(i).get(2).toString());
						map.put("name", doc.get(i).get(3).toString());
						CslSchemeUtils.buildPageViewShowName(sb, doc.get(i).get(3).toString(), doc.get(i).getInt(5));
						list.add(map);
					}
					// Drops the final character of the text that buildPageViewShowName built
					// across all members.
					String showName = sb.substring(0, sb.length() - 1);
					// Results land in the row that is current in entryentity when the form closes.
					int rowIndex = model.getEntryCurrentRowIndex(ENTRY_ENTITY);
					model.setValue(actionId, showName, rowIndex);
					model.setValue(multiF7Keys.get(actionId), JSONArray.toJSONString(list), rowIndex);
				}
			}
		} else if (evt.getReturnData() instanceof DynamicObjectCollection) {
			DynamicObjectCollection returnData = (DynamicObjectCollection)evt.getReturnData();
			int index = 0;
			/* 非汇率设置和汇率折算差方案*/
			if ((!actionId.startsWith("sd_") && !actionId.startsWith("rate_"))) {
				StringBuilder sb = new StringBuilder();
				index = getModel().getEntryCurrentRowIndex(RATE_CVT_DIFF_ENTITY);
				if (returnData != null && !returnData.isEmpty()) {
					List<Map<String, String>> list = new ArrayList<>(returnData.size());
					for (int i = 0; i < returnData.size(); ++i) {
						Map<String, String> map = new HashMap<>();
						map.put("id", returnData.get(i).get(4).toString());
						map.put(SCOPE, returnData.get(i).get(5).toString());
						map.put(NUMBER, returnData.get(i).get(2).toString());
						map.put("name", returnData.get(i).get(3).toString());
						CslSchemeUtils.buildPageViewShowName(sb, returnData.get(i).get(3).toString(), returnData.get(i).getInt(5));
						list.add(map);
					}
					getModel().setValue(actionId, sb.substring(0, sb.length() - 1), index);
					getModel().setValue(actionId + "_hidden", JSONArray.toJSONString(list), index);
				} else {
					getModel().setValue(actionId, "", index);
					getModel().setValue(actionId + "_hidden", "", index);
				}
			} else { // 汇率设置、汇率折算差维度选择
				String preString = "sd_";
				String entryName = RATESETTINGENTRY;
				int type = 0;
				// A rate_ id targets ratediffentry and type 1; any other id here started with sd_
				// and targets ratesettingentry and type 0.
				if (actionId.startsWith("rate_")) {
					entryName = RATEDIFFENTRY;
					type = 1;
					preString = "rate_";
				}
				index = getModel().getEntryCurrentRowIndex(entryName);
				if (null != returnData) {
					// The action id set in openMultipleF7 is the prefix plus the dimension number,
					// so removing the prefix leaves the number to look up.
					Dimension dimension = this.getSchemeContext().getDimensionByNumber(actionId.replaceFirst(preString, ""));
					DimensionScope ds = new DimensionScope(Long.toString(getModelId()), dimension, returnData);
					// Passing true both shows the scope's text and stores the scope in the row's
					// serialized scheme.
					this.setValueIntoRCS(dimension, ds, index, true, type);
				}
			}
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent mbce) {
		super.confirmCallBack(mbce);
		// Only a Yes on the close_save_confirm box shown by the cancel button closes the view and
		// discards the unsaved edits; No keeps the form open.
		String callBackId = mbce.getCallBackId();

		if ("close_save_confirm".equals(callBackId)) {
			if (MessageBoxResult.Yes.equals(mbce.getResult())) {
				this.getView().close();
			}
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		// The save button runs every step in order and then reloads. Cancel asks for confirmation
		// only when the model reports changed data.
		String itemKey = evt.getItemKey();
		if (BTN_SAVE.equals(itemKey)) {
			// Checks the four entries in this order and stops at the first missing required field,
			// whose tip validateMustIput has already shown; nothing is saved in that case.
			if (validateMustIput(ENTRY_ENTITY) && validateMustIput(ENTRY_ENTITY_1) && validateMustIput(RATEDIFFENTRY) && validateMustIput(RATESETTINGENTRY)) {
				// 多级组织、多币别设置保存
				saveData();
				// 重新加载多币别分录
				buildEntryData();
				/* 保存分录外币报表折算差 */
				if (getEntryEntityDataChange()) {
					// Runs only when the hasModify page-cache flag was raised by an edit or row
					// deletion in entryentity1.
					actionSave();
				}
				/* 保存汇率折算差 */
				if (RateCvtDiffDataModify()) {
					// Runs only when a stored row was deleted or any row carries ischange, as
					// RateCvtDiffDataModify checks.
					saveRateCvtDiff();
				}
				/* 保存汇率折算方案 */
				saveRateSetDimCol(RATEDIFF);
				/* 保存汇率设置方案 */
				saveRateSetDimCol(RATESET);
				// The success tip and the reload follow even when the guarded saves above were
				// skipped.
				this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "CheckUpChkDisplayPlugin_2", FI_BCM_FORMPLUGIN));
				// Reloads the entries from storage, so the rows reflect what was saved, including
				// the record ids written into mid.
				modelChange();
				setDimColView();
				/* 加载汇率折算差配置 */
				refreshRateSetDimCol(RATEDIFF);
				loadRateSetData(RATEDIFF);
				/* 加载汇率设置配置 */
				refreshRateSetDimCol(RATESET);
				loadRateSetData(RATESET);
				// 数据改变状态修改为未改变
				getModel().setDataChanged(false);
				// 记录日志
				writeLog(OpItemEnum.SAVE.getName(), OpItemEnum.SAVE.getName() + ResultStatusEnum.SUCCESS.getName());
			}
		} else if (BTN_CANCEL.equals(itemKey)) {
			if (getModel().getDataChanged()) {
				this.getView().showConfirm(ResManager.loadKDString("数据发生了改变，未保存的数据将会丢失，确定退出么？", "EntryCvtCurrencySettingPlugin_1", FI_BCM_FORMPLUGIN, new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("close_save_confirm", this));
			} else {
				this.getView().close();
			}
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		/* F7多选 */
		if (multiF7Keys.containsKey(key)) {
			// Copies the current row's hidden member JSON into the page cache under the clicked
			// field key, or null when it is empty.
			int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
			String f7Value = (String) getModel().getEntryRowEntity(ENTRY_ENTITY, entryCurrentRowIndex)
					.get(multiF7Keys.get(key));
			if (StringUtils.isNotEmpty(f7Value)) {
				getPageCache().put(key, f7Value);
			} else {
				getPageCache().put(key, null);
			}
			// cache_dim, written by initCache, maps the lower-case numbers entity and currency to
			// their dseq. Looking up the hidden field name (entity or currency) gives the sequence
			// to open. businesstype finds nothing, so the method returns without opening a form.
			String cacheDimStr = getPageCache().get(CACHE_DIM);
			Map<String, Integer> dimIdMap = SerializationUtils.fromJsonString(cacheDimStr, Map.class);
			/* 维度序号 */
			Integer dimension = dimIdMap.get(multiF7Keys.get(key));
			if (dimension == null) {
				return;
			}
			// yearNum, periodId and openViewPlugin are set in the page cache before the form
			// opens; closedCallBack removes openViewPlugin again.
			this.getPageCache().put("yearNum", "");
			this.getPageCache().put("periodId", "0");
			this.getPageCache().put("openViewPlugin", "EntryCvtCurrencySettingPlugin");
			FormShowParameter multiF7FormShowParameter = CslSchemeUtils.genDimMultiF7FormShowParameter(getModelId(), dimension, key, new CloseCallBack(this, key));
			multiF7FormShowParameter.setCustomParam("cvtCurrencySet", "true");
			// A sequence of 1 gets the organisation caption and no extra filter. Any other
			// sequence gets the currency caption and a customFilter that leaves out the members
			// numbered EC and DC.
			String name = dimension == 1 ? ResManager.loadKDString("组织", "EntryCvtCurrencySettingPlugin_8", FI_BCM_FORMPLUGIN, new Object[0]) :
					ResManager.loadKDString("币别", "EntryCvtCurrencySettingPlugin_9", FI_BCM_FORMPLUGIN, new Object[0]);
			if (dimension != 1) {
				multiF7FormShowParameter.setCustomParam("customFilter", new QFilter(NUMBER, "not in", Arrays.asList("EC", "DC")).toSerializedString());
			}
			multiF7FormShowParameter.setCaption(
					String.format(ResManager.loadKDString("%s - 成员选择", "EntryCvtCurrencySettingPlugin_10", FI_BCM_FORMPLUGIN, new Object[0]), name));
			this.getView().showForm(multiF7FormShowParameter);
		} else if (key.startsWith("listcolumnap")) {
			/* 调用多级F7 */
			openMultipleF7(key, "userdefind");
		} else if (key.startsWith("cl_")){
			// cl_ columns of ratecvtdiffentity open the picker with a sequence from
			// dimName_DseqMap, and listcolumnap columns use a control key cached under the column.
			// sd_ and rate_ fields open the scheme member picker.
			openMultipleF7(key, "sys");
		} else if (key.startsWith("sd_")) {
			openMultipleF7(key, null);
		} else if (key.startsWith("rate_")) {
			openMultipleF7(key, null);
		}
	}

	private void openMultipleF7(String key, String type) {
		// Takes one of two paths. ratecvtdiffentity columns open bcm_mulmemberf7_tem_ic with the
		// dimension sequence and the row's stored member JSON. sd_ or rate_ fields open a filtered
		// multi-member form seeded from the row's scheme. The close callback id is the clicked key
		// on the first path and the prefix plus the lower-case dimension number on the second,
		// which is how closedCallBack tells them apart.
		int paramvalue = 0;
		boolean isRateSet = key.startsWith("sd_");
		boolean isRateDiff = key.startsWith("rate_");
		int index = 0;
		/* 非汇率设置，汇率折算差方案修改 */
		if (!isRateSet && !isRateDiff) {
			String ctrKey = key;
			boolean isSys = "sys".equals(type);
			if (isSys) {
				// dimName_DseqMap is read back from the page cache; when it is absent nothing
				// opens, otherwise the clicked key's entry gives the dimension sequence.
				Map<String, Integer> dimName_DseqMap = deSerializedBytes(getPageCache().get("dimName_DseqMap"));
				if (dimName_DseqMap == null) {
					return;
				}
				paramvalue = dimName_DseqMap.get(key).intValue();
			} else {
				// For listcolumnap columns a control key must be cached under the column name, and
				// the text after its last underscore is the dimension sequence. A cached key of
				// the form p_N_7 gives 7, while collectRateCvtDiffDimData reads N from the same
				// key as the dimension number.
				ctrKey = getPageCache().get(key);
				//多级
				paramvalue = Integer.parseInt(ctrKey.substring(ctrKey.lastIndexOf('_') + 1));
			}
			long modelIdl = getModelId();
			// 未选择体系
			if (0L == modelIdl) {
				// With no model chosen, only a tip is shown.
				this.getView().showTipNotification(ResManager.loadKDString("请选择体系", "EntryCvtCurrencySettingPlugin_2", FI_BCM_FORMPLUGIN, new Object[0]));
				return;
			}
			// 打开多选成员F7
			String modelId = String.valueOf(this.getModelId());
			Map<String, Object> params = new HashMap<>();
			params.put("sign", ctrKey);
			params.put("KEY_MODEL_ID", modelId);
			params.put("dimension", paramvalue + "");
			if (!isRateSet && !isRateDiff) {
				//多级
				index = getModel().getEntryCurrentRowIndex(RATE_CVT_DIFF_ENTITY);
				Object data = this.getModel().getValue(key + _HIDDEN, index);
				if (null != data && !"".equals(data)) {
					params.put(ctrKey, data);
				}
			} else { // 汇率设置、汇率折算差方案 修改
				String temp = "sd_";
				String entryName = RATESETTINGENTRY;
				int rateType = 0;
				if(isRateDiff) {
					temp = "rate_";
					entryName = RATEDIFFENTRY;
					rateType = 1;
				}
				String preString = temp;
				Dimension dim = this.getSchemeContext().getDimensions().stream().filter(p -> (preString + p.getFieldmapped()).equalsIgnoreCase(key)).findFirst().get();
				index = this.getModel().getEntryCurrentRowIndex(entryName);
				DimensionScope dimensionScope = getRateCvtSetScheme(index, rateType).getSchemeDetails().get(dim);
				if(dimensionScope != null) {
					//将选中值放入缓存
					this.getPageCache().put(ctrKey, kd.bos.login.actions.SerializationUtils.toJsonString(dimensionScope.getdimMembers()));
				}
			}
			// These entries go to the page cache service of the view, and any value cached under
			// ctrKey is removed before the form opens.
			IPageCache pageCache = this.getView().getService(IPageCache.class);
			pageCache.put("yearNum", "");
			pageCache.put("periodId", "0");
			pageCache.put("KEY_MODEL_ID", modelId);
			pageCache.remove(ctrKey);
			FormShowParameter para = new FormShowParameter();
			para.setFormId("bcm_mulmemberf7_tem_ic");
			para.getOpenStyle().setShowType(ShowType.Modal);
			para.setCustomParams(params);
			// The caption uses the name of the dimension whose sequence in this model is
			// paramvalue.
			para.setCaption(String.format(ResManager.loadKDString("成员选择 - %s", "EntryCvtCurrencySettingPlugin_3", FI_BCM_FORMPLUGIN, new Object[0]), QueryDimensionServiceHelper.getDimByDseq(paramvalue, modelId).getString("name")));
			// The clicked key becomes the action id, so closedCallBack treats the result as a
			// ratecvtdiffentity column.
			CloseCallBack closeCallBack = new CloseCallBack(this, key);
			para.setCloseCallBack(closeCallBack);
			this.getView().showForm(para);
		} else {
			String temp = "sd_";
			String entryName = RATESETTINGENTRY;
			int rateType = 0;
			//汇率折算差方案
			if(isRateDiff) {
				temp = "rate_";
				entryName = RATEDIFFENTRY;
				rateType = 1;
			}
			String preString = temp;
			// The key must equal, ignoring case, the prefix plus the fieldmapped value of a
			// dimension in the cached scheme context; with no such dimension, get() throws
			// NoSuchElementException.
			Dimension dimension = this.getSchemeContext().getDimensions().stream().filter(p -> (preString + p.getFieldmapped()).equalsIgnoreCase(key)).findFirst().get();
			String number = dimension.getNumber();
			// The helper can return null, in which case no form is shown.
			FormShowParameter para = MulTiF7FilterTempleUtils.createMulTiF7ShowParameter(getPageCache(), getModelId(), number, null);
			index = this.getModel().getEntryCurrentRowIndex(entryName);
			DimensionScope dimensionScope = getRateCvtSetScheme(index, rateType).getSchemeDetails().get(dimension);
			//恢复之前选择的成员
			if(dimensionScope != null) {
				// Earlier picks for this dimension in the current row are cached under the
				// dimension number and also passed as a parameter. The parameter is an empty JSON
				// array when the row has none.
				this.getPageCache().put(number, SerializationUtils.toJsonString(dimensionScope.getdimMembers()));
			}
			if (para != null) {
				para.setCustomParam("sign", number);
				para.setCustomParam(number, dimensionScope != null ? SerializationUtils.toJsonString(dimensionScope.getdimMembers()) : "[]");
				// The callback id is the prefix plus the lower-case dimension number, which
				// closedCallBack splits apart again.
				CloseCallBack closeCallBack = new CloseCallBack(this, preString + dimension.getNumber().toLowerCase(Locale.ENGLISH));
				para.setCloseCallBack(closeCallBack);
				this.getView().showForm(para);
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Reacts by field. entryentity multi-pick fields mark the row changed, and cleared sd_ and
		// rate_ fields empty the dimension's scope in the scheme. Model changes reload the form,
		// entryentity1 fields raise hasModify, and ratecvtdiffentity columns mark the row changed.
		String name = e.getProperty().getName(); // 哪个字段change
		ChangeData[] changeSet = e.getChangeSet(); // 改变的数组值
		if (cvtFiledsSet.contains(name)) {
			// Only the first change is read, so the row index of changeSet[0] is taken as the
			// edited row.
			int rowIndex = changeSet[0].getRowIndex();
			IDataModel model = getModel();
			DynamicObjectCollection entryEntityDC = model.getEntryEntity(ENTRY_ENTITY);
			if (rowIndex != -1 && CollectionUtils.isNotEmpty(entryEntityDC)) {
				// optype is set to true only while it is still false, marking the row as edited.
				if (!hasModify(entryEntityDC.get(rowIndex))) {
					model.setValue(OP_TYPE, true, rowIndex);
				}
			}
			//若维度被清空，所选择的数据也被清空
			if (null == changeSet[0].getNewValue() || "".equals(changeSet[0].getNewValue())) {
				model.setValue(multiF7Keys.get(name), null, rowIndex);
			}
		} else if (name.startsWith("sd_")) {
			int rowIndex = changeSet[0].getRowIndex();
			//若维度被清空，所选择的数据也被清空
			if (null == changeSet[0].getNewValue() || "".equals(changeSet[0].getNewValue())) {
				Dimension dimension = this.getSchemeContext().getDimensions().stream().filter(p -> ("sd_" + p.getFieldmapped()).equalsIgnoreCase(name)).findFirst().get();
				DimensionScope ds = new DimensionScope(Long.toString(getModelId()), dimension, new DynamicObjectCollection());
				this.setValueIntoRCS(dimension, ds, rowIndex, true, RATESET);
			}
		} else if (name.startsWith("rate_")) {
			int rowIndex = changeSet[0].getRowIndex();
			//若维度被清空，所选择的数据也被清空
			if (null == changeSet[0].getNewValue() || "".equals(changeSet[0].getNewValue())) {
				Dimension dimension = this.getSchemeContext().getDimensions().stream().filter(p -> ("rate_" + p.getFieldmapped()).equalsIgnoreCase(name)).findFirst().get();
				DimensionScope ds = new DimensionScope(Long.toString(getModelId()), dimension, new DynamicObjectCollection());
				this.setValueIntoRCS(dimension, ds, rowIndex, true, RATEDIFF);
			}
		}
		// A model change first lets beforeModelChange record the choice or restore the old value,
		// then rebuilds the entries for the model. setDataChanged(false) keeps the reload from
		// counting as an unsaved edit for the cancel button.
		if (MODEL.equals(name)) {
			// 体系切换前处理
			beforeModelChange(changeSet);
			modelChange();
			this.setDimColView();
			/* 加载汇率折算差配置 */
			refreshRateSetDimCol(RATEDIFF);
			loadRateSetData(RATEDIFF);
			/* 加载汇率设置配置 */
			refreshRateSetDimCol(RATESET);
			loadRateSetData(RATESET);
			getModel().setDataChanged(false);
		} else if (currencyCvtFiledsSet.contains(name)) {
			// Any edit in entryentity1 raises the flag that makes the save button call actionSave.
			getPageCache().put(HAS_MODIFY, "true");
		} else if (MULTILPLEMEMBERLIST.contains(name) || "ratecvtdiff_changetype".equals(name)) { /* 汇率折算差列表监听 */
			// The change type column of ratecvtdiffentity is watched along with the ten listed
			// columns. The edited row gets ischange, which RateCvtDiffDataModify checks before
			// saving.
			int rowIndex = changeSet[0].getRowIndex();
			IDataModel model = getModel();
			DynamicObjectCollection entryEntityDC = model.getEntryEntity(RATE_CVT_DIFF_ENTITY);
			if (rowIndex != -1 && CollectionUtils.isNotEmpty(entryEntityDC)) {
				if (!entryEntityDC.get(rowIndex).getBoolean(IS_CHANGE)) {
					model.setValue(IS_CHANGE, true, rowIndex);
				}
			}
			//若维度被清空，所选择的数据也被清空
			if (null == changeSet[0].getNewValue() || "".equals(changeSet[0].getNewValue())) {
				// The companion of an emptied column, named with the _hidden suffix, is cleared as
				// well.
				model.setValue(name + _HIDDEN, null, rowIndex);
			}
		}

		/* 变动类型控制*/
		if (MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(getModelId()))) {
			this.getView().setVisible(true, CHANGE_TYPE,"ratecvtdiff_changetype","sd_changetype");
		} else {
			this.getView().setVisible(false, CHANGE_TYPE,"ratecvtdiff_changetype","sd_changetype");
		}
	}

	/**
	 * 加载汇率设置，汇率折算差
	 *
	 * @param type 0,汇率设置；1，汇率折算差
	 */
	private void loadRateSetData(int type) {
		// Replaces the entry's rows with one row per stored scheme of this type, in the order
		// AdjustConvertUtil returns them. With none stored, the entry is left empty.
		String entity = RATESETTINGENTRY;
		String schemeValue = SCHEME;
		if (RATEDIFF == type) {
			entity = RATEDIFFENTRY;
			schemeValue = RATE_SCHEME;
		}
		// Existing rows are deleted first, so a reload after a save or a model change starts from
		// storage only.
		getModel().deleteEntryData(entity);
		List<RateCvtSetScheme> rateCvtSetSchemes = AdjustConvertUtil.queryRateCvtSetSchemes(getModelId(), type);
		if (rateCvtSetSchemes == null || rateCvtSetSchemes.isEmpty())
			return;
		/* 填充行 */
		getModel().batchCreateNewEntryRow(entity, rateCvtSetSchemes.size());
		for (int i = 0; i < rateCvtSetSchemes.size(); i++) {
			RateCvtSetScheme rateCvtSetScheme = rateCvtSetSchemes.get(i);
			int finalI = i;
			// Each dimension's scope is written here only as display text; the scheme is
			// serialized once per row right after.
			rateCvtSetScheme.getSchemeDetails().forEach((dim, dimscope) ->
					setValueIntoRCS(dim, dimscope, finalI, false, type));
			getModel().setValue(schemeValue, toByteSerialized(rateCvtSetScheme), i);
		}
	}

	private DynamicObject getDimMemberFromCacheMap(Map<Object, DynamicObject> members, String dimNumer) {
		// Returns the first member whose number equals dimNumer, or null when none does; the scan
		// is linear over the map.
		for (Map.Entry<Object, DynamicObject> entry : members.entrySet()) {
			if (dimNumer.equals(entry.getValue().getString(NUMBER))) {
				return entry.getValue();
			}
		}
		return null;
	}

	/* 按维度编码分组 */
	private String groupByDimnum(DynamicObject entity) {
		return entity.getString(DIMENSION_NUM);
	}

	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		// Records deletions per entry. entryentity1 raises hasModify, and entryentity adds ids to
		// the delete cache. ratecvtdiffentity raises ratecvtdiffModify when a stored row is among
		// the deleted rows.
		String name = e.getEntryProp().getName();
		if (ENTRY_ENTITY_1.equals(name)) {
			getPageCache().put(HAS_MODIFY, "true");
		} else if (ENTRY_ENTITY.equals(name)) {
			Set<Long> deleteIds = getDeleteIdsCache();
			// Every row of entryentity is taken, not only the rows being deleted: each row's mid
			// goes into the cached set and each row is marked with optype.
			DynamicObjectCollection entryEntityDC = getModel().getEntryEntity(ENTRY_ENTITY);
			for (DynamicObject obj : entryEntityDC) {
				deleteIds.add(obj.getLong("mid"));
				obj.set(OP_TYPE, true);
			}
			saveDeleteCache(deleteIds);
		} else if (RATE_CVT_DIFF_ENTITY.equals(name)) { /*  汇率折算差删除行*/
			// The flag is raised as soon as one deleted row has a non-zero ratecvtdiffid, and the
			// loop stops there.
			int[] rowIndexs = e.getRowIndexs();
			for (int rowIndex : rowIndexs) {
				DynamicObject obj = getModel().getEntryEntity(RATE_CVT_DIFF_ENTITY).get(rowIndex);
				if (obj.getLong(RATE_CVT_DIFF_ID) != 0) {
					getPageCache().put("ratecvtdiffModify", "true");
					return;
				}
			}
		}
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		// New entryentity rows are marked with optype right away, so they count as edited.
		String name = e.getEntryProp().getName();
		if (ENTRY_ENTITY.equals(name)) {
			RowDataEntity[] rowDataEntities = e.getRowDataEntities();
			for (RowDataEntity entity : rowDataEntities) {
				/* ID为空新增行*/
				entity.getDataEntity().set(OP_TYPE, true);
			}
		}
	}

	/*
	 * 维度列显示控制
	 */
	private void setDimColView() {
		// Reads the model from the model F7 and walks its dimensions. A custom dimension mapped to
		// dim1 to dim6 adds that column with the dimension's name and number. A system dimension
		// whose number is in dim_HidePreSet is queued for showing. The method then caches
		// dim_showlist and dimKeys, hides unused custom columns, sets the preset ones' visibility
		// and puts the model's names on the shown custom columns.
		String modelid = UserSelectUtil.getF7SelectId(getView(), "model");
		DynamicObjectCollection dims = QueryDimensionServiceHelper.getDimensionBaseInfos(modelid);
		dim_showlist.clear();
		List<String> list = Lists.newArrayList();
		Map<String, String> dimName_Map = Maps.newHashMap();
		String fieldmapped;
		String name;
		String number;
		HashSet<String> dim_ShowPreSet = Sets.newHashSet();
		for (DynamicObject dim : dims) {
			number = dim.getString("number");
			if (!dim.getBoolean("issysdimension")) {
				fieldmapped = dim.getString("fieldmapped");
				name = dim.getString("name");
				// A fieldmapped value other than dim1 to dim6 matches no case and is ignored.
				switch (fieldmapped) {
					case DIM_1:
						setCollection(list, dimName_Map, DIM_1, name, number);
						break;
					case DIM_2:
						setCollection(list, dimName_Map, DIM_2, name, number);
						break;
					case DIM_3:
						setCollection(list, dimName_Map, DIM_3, name, number);
						break;
					case DIM_4:
						setCollection(list, dimName_Map, DIM_4, name, number);
						break;
					case DIM_5:
						setCollection(list, dimName_Map, DIM_5, name, number);
						break;
					case DIM_6:
						setCollection(list, dimName_Map, DIM_6, name, number);
						break;
				}
			}else if (dim_HidePreSet.contains(number)){
				dim_ShowPreSet.add(number);
			}
		}
		// dim_showlist is rebuilt from the keys of dimKeys, which by now hold the five preset
		// fields plus the custom ones set through setCollection.
		dim_showlist.addAll(dimKeys.keySet());
		// Both lists go to the page cache in serialized form, and onGetControl restores dimKeys
		// from this entry.
		getPageCache().put("dim_showlist", toByteSerialized(dim_showlist));
		getPageCache().put("dimKeys", toByteSerialized(dimKeys));
		dim_hideList.removeAll(list);
		if (CollectionUtils.isNotEmpty(dim_hideList)) {
			String[] str_arry = dim_hideList.toArray(new String[dim_hideList.size()]);
			this.getView().setVisible(Boolean.FALSE, str_arry);
		}

		// 隐藏前置隐藏字段
		dim_HidePreSet.removeAll(dim_ShowPreSet);
		// 显示预置字段
		this.setPreDimColVisible(false, dim_HidePreSet);
		this.setPreDimColVisible(true, dim_ShowPreSet);

		if (CollectionUtils.isNotEmpty(list)) {
			String[] str_arry = list.toArray(new String[list.size()]);
			this.getView().setVisible(Boolean.TRUE, str_arry);

			for (String dimColName : list) {
				String dimName = dimName_Map.get(dimColName);
				// A custom column whose control is not found keeps its caption.
				BasedataEdit control = (BasedataEdit) this.getView().getControl(dimColName);
				if (control != null) {
					control.setCaption(new LocaleString(dimName));
				}
			}
		}
	}
	private void setCollection(List<String> list, Map<String, String> dimName_Map, String dim, String name, String number) {
		// Adds the column to the shown list, records its caption and maps it to the dimension
		// number in dimKeys for onGetControl.
		list.add(dim);
		dimName_Map.put(dim, name);
		dimKeys.put(dim, number);
	}

	/* 预置的维度控制隐藏*/
	private void setPreDimColVisible(boolean show, HashSet<String> set) {
		// An empty set returns early, so setVisible is never called without keys.
		if (set.isEmpty()) {
			return;
		}
		String[] strArray = new String[set.size()];
		int i = 0;
		for (String number : set) {
			strArray[i] = number;
			i++;
		}
		this.getView().setVisible(show, strArray);
	}

	private void saveRateCvtDiff() {
		// With no rows, every stored bcm_ratecvtdiff of the model is deleted and the modify flag
		// is cleared. Otherwise each row becomes a new bcm_ratecvtdiff holding the model, the
		// row's change type and one child row per picked member.
		DynamicObjectCollection rateCvtDiffCol = getModel().getEntryEntity(RATE_CVT_DIFF_ENTITY);
		/* 不存在时，删除数据库方案数据*/
		if (CollectionUtils.isEmpty(rateCvtDiffCol)) {
			DeleteServiceHelper.delete("bcm_ratecvtdiff", QFilter.of("model = ?", getModelId()).toArray());
			getPageCache().remove("ratecvtdiffModify");
			return;
		}
		List<DynamicObject> list = new ArrayList<>(rateCvtDiffCol.size());
		for (DynamicObject rateCvtObj : rateCvtDiffCol) {
			DynamicObject object = BusinessDataServiceHelper.newDynamicObject("bcm_ratecvtdiff");
			/* 体系 */
			object.set(MODEL, getModelId());
			object.set(CHANGE_TYPE, rateCvtObj.get("ratecvtdiff_changetype"));
			DynamicObjectCollection dimCollection = object.getDynamicObjectCollection(ENTRY_ENTITY);
			collectRateCvtDiffDimData(dimCollection, rateCvtObj);
			list.add(object);
		}
		if (!list.isEmpty()) {
			// The delete and the save run together in executeWithTX, so the model's stored set is
			// replaced as a whole; the flag is cleared inside it.
			PlatUtil.executeWithTX(txhandle->{
				DeleteServiceHelper.delete("bcm_ratecvtdiff", QFilter.of("model = ?", getModelId()).toArray());
				SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
				getPageCache().remove("ratecvtdiffModify");
			});
		}
	}

	/* 收集数据*/
	private void collectRateCvtDiffDimData(DynamicObjectCollection dimCollection, DynamicObject rateCvtObj) {
		// For each of the ten columns in MULTILPLEMEMBERLIST, a column with empty display text or
		// empty _hidden JSON adds nothing. Each member map in the JSON becomes one child row with
		// memberid, membernum, scope and the dimension number.
		DynamicObjectType type = dimCollection.getDynamicObjectType();
		for (String colName : MULTILPLEMEMBERLIST) {
			if (StringUtils.isEmpty(rateCvtObj.getString(colName)))
				continue;
			String colValue = rateCvtObj.getString(colName + "_hidden");
			if (StringUtils.isEmpty(colValue))
				continue;
			List<Map<String, String>> membColl = (List<Map<String, String>>) SerializationUtils.fromJsonString(colValue, List.class);
			for (Map<String, String> map : membColl) {
				DynamicObject dimObject = new DynamicObject(type);
				dimObject.set(MEMBER_ID, map.get("id"));
				dimObject.set(MEMBER_NUM, map.get("number"));
				dimObject.set(SCOPE, map.get(SCOPE));
				// Preset columns take the number from MULTIPLE_MEMBER_NUMBER_MAP. For the others,
				// the control key cached under the column is split on underscores and the
				// second-to-last part is used, so a key of the form p_N_7 gives N. A missing key
				// gives an empty number.
				String number = Optional.ofNullable(MULTIPLE_MEMBER_NUMBER_MAP.get(colName)).orElseGet(() -> {
					String ctrlKey = getPageCache().get(colName);
					if (!StringUtils.isEmpty(ctrlKey)) {
						String[] c = ctrlKey.split("_");
						return c[c.length - 2];
					}
					return "";
				});
				dimObject.set(DIMENSION_NUM, number);
				dimCollection.add(dimObject);
			}
		}

	}

	private void saveData() {
		// Builds one bcm_entrycvtcurrency record per entryentity row, in row order.
		// createSettingDyn is called with isNew true, so no stored id is copied and every save
		// writes new records.
		DynamicObjectCollection entryEntityDC = getModel().getEntryEntity(ENTRY_ENTITY);
		List<DynamicObject> waitSave = Lists.newLinkedList();
		MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("bcm_entrycvtcurrency");
		for (int i = 0; i < entryEntityDC.size(); i++) {
			DynamicObject entry = entryEntityDC.get(i);
			DynamicObject add = createSettingDyn(entry, dataEntityType, true, i);
			if(add != null) {
				waitSave.add(add);
			}
		}
		//使用PlatUtil保存数据
		PlatUtil.executeWithTX(txhandle->{
			// Deleting all of the model's records and saving the new ones happen in one
			// transaction, which also clears the model's cached conversion currency scheme in
			// AdjustEntryConfig.
			DeleteServiceHelper.delete("bcm_entrycvtcurrency", QFilter.of("model = ?", getModelId()).toArray());
			// With no rows the delete still runs, leaving the model with no stored settings.
			if (CollectionUtils.isNotEmpty(waitSave)) {
				SaveServiceHelper.save(waitSave.toArray(new DynamicObject[waitSave.size()]));
			}
			AdjustEntryConfig.get().clearAdjustCvtCurrencySchemeCache(getModelId());
		});
	}

	/**
	 * 判断数据的完整性
	 */
	private boolean check(DynamicObject entry) {
		// A row is complete only when both hidden JSON fields, entity and currency, are non-empty.
		return StringUtils.isNotEmpty(entry.getString("entity")) && StringUtils.isNotEmpty(entry.getString("currency"));
	}

	private DynamicObject createSettingDyn(DynamicObject entry, MainEntityType dataEntityType, boolean isNew, int row) {
		// Walks the properties of the bcm_entrycvtcurrency type and fills only id (from the row's
		// mid, and only when isNew is false), model, businesstype and the child entry. Other
		// properties keep the values createInstance gave them.
		DynamicObject createInstance = (DynamicObject) dataEntityType.createInstance();
		DataEntityPropertyCollection properties = dataEntityType.getProperties();
		String name = null;
		for (IDataEntityProperty pro : properties) {
			name = pro.getName();
			switch (name) {
				case "id":
					if (!isNew)
						createInstance.set(name, entry.get("mid"));
					break;
				case MODEL:
					createInstance.set(name, getModelId());
					break;
				case BUSINESS_TYPE:
					createInstance.set(name, entry.get(name));
					break;
				case ENTRY_ENTITY:
					DynamicObjectCollection dimCollection = createInstance.getDynamicObjectCollection(ENTRY_ENTITY);
					collectDimData(dimCollection, entry);
					break;
			}
		}
		return createInstance;
	}


	/**
	 * 收集数据
	 */
	private void collectDimData(DynamicObjectCollection collection, DynamicObject entry) {
		// Passes the literal numbers Entity and Currency, which collectDimDataSave compares with
		// the DimTypesEnum.ENTITY and CURRENCY numbers to find the dimension.
		DynamicObjectType type = collection.getDynamicObjectType();
		this.collectDimDataSave(collection, type, "Entity", entry.getString("entity"));
		this.collectDimDataSave(collection, type, "Currency", entry.getString("currency"));
	}

	/**
	 * 收集数据到dimCollection
	 */
	private void collectDimDataSave(DynamicObjectCollection collection, DynamicObjectType type, String dimNumber,
			String dimValue) {
		// An empty hidden field adds no child rows.
		if (StringUtils.isEmpty(dimValue)) {
			return;
		}
		// 转成list
		List<Map<String, String>> membList = (List<Map<String, String>>) SerializationUtils.fromJsonString(dimValue, List.class);
		DynamicObject dim = null;
		// Looks up the model's system dimension with the given number; any other number, or no
		// matching dimension, adds nothing.
		if (DimTypesEnum.ENTITY.getNumber().equals(dimNumber)) {
			dim = QueryServiceHelper.queryOne("bcm_dimension", "id, number",
					new QFBuilder().add(MODEL, "=", getModelId()).add("issysdimension", "=", "1")
							.add(NUMBER, "=", DimTypesEnum.ENTITY.getNumber()).toArray());
		} else if (DimTypesEnum.CURRENCY.getNumber().equals(dimNumber)) {
			dim = QueryServiceHelper.queryOne("bcm_dimension", "id, number",
					new QFBuilder().add(MODEL, "=", getModelId()).add("issysdimension", "=", "1")
							.add(NUMBER, "=", DimTypesEnum.CURRENCY.getNumber()).toArray());
		}
		if (dim == null)
			return;
		// Each picked member becomes a child row with its id, its scope and the dimension's id and
		// number. The number and name in the JSON are not stored; buildEntryData loads them again
		// from the member records.
		for (Map<String, String> map : membList) {
			DynamicObject dimObject = new DynamicObject(type);
			dimObject.set(MEMBER_ID, map.get("id"));
			dimObject.set(SCOPE, map.get(SCOPE));
			dimObject.set("dimension", dim.get("id"));
			dimObject.set(DIMENSION_NUM, dim.get(NUMBER));
			collection.add(dimObject);
		}
	}

	/**
	 * 判断新增分录
	 */
	private boolean isNew(DynamicObject entry) {
		// A mid of 0 marks a row with no stored record.
		return entry.getLong("mid") == 0L ? true : false;
	}

	/**
	 * 缓存待删除的分录ID
	 */
	private void saveDeleteCache(Set<Long> deleteIds) {
		// The id set is stored as JSON in the page cache, and buildEntryData removes it on every
		// reload.
		getPageCache().put(DELETE_IDS_CACHE, SerializationUtils.toJsonString(deleteIds));
	}

	private Set<Long> getDeleteIdsCache() {
		// Returns the cached set, or a new empty set when nothing is cached or the JSON gives
		// null.
		Set<Long> deleteIds = null;
		String deleteIdsStr = getPageCache().get(DELETE_IDS_CACHE);
		if (StringUtils.isNotEmpty(deleteIdsStr)) {
			deleteIds = (Set<Long>) SerializationUtils.fromJsonString(deleteIdsStr, Set.class);
		}
		if (deleteIds == null) {
			deleteIds = Sets.newHashSet();
		}
		return deleteIds;
	}

	private void beforeModelChange(ChangeData[] changeSet) {
		// A new model is remembered through UserSelectUtil. Clearing the required model field puts
		// the old value back and returns without updating KEY_MODEL_ID, though the caller still
		// goes on to rebuild the form. When both old and new values are null, KEY_MODEL_ID is
		// written with whatever getModelId returns.
		ChangeData changeData = changeSet[0];
		DynamicObject modelDyn = (DynamicObject) changeData.getNewValue();
		if (modelDyn != null) {
			UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelDyn.getString("id"));
		} else { // card必录字段，需要处理为空值的情况, 不让他为空
			if (changeData.getOldValue() != null) {
				this.getModel().setValue(MODEL, changeData.getOldValue());
				return;
			}
		}
		// 更新缓存
		this.getPageCache().put("KEY_MODEL_ID", "" + getModelId());
	}

	private void modelChange() {
		// Order matters: the business type combo and cache_dim come first, then the entryentity
		// rows are rebuilt from storage, and the dimensionScheme cache used by the sd_ and rate_
		// fields is written last.
		initMultiComb();
		initCache();
		buildEntryData();
		buildRateDimension();
	}

	/* 构建汇率维度*/
	private void buildRateDimension() {
		// Starts from every dimension of the model and removes the system dimensions other than
		// the five listed, so custom dimensions stay. The result is cached as dimensionScheme for
		// getSchemeContext.
		SchemeContext schemeContext = new SchemeContext(getModelId());
		List<String> dims = Arrays.asList(DimTypesEnum.MULTIGAAP.getNumber(), DimTypesEnum.CHANGETYPE.getNumber(), DimTypesEnum.ACCOUNT.getNumber(),
				DimTypesEnum.INTERCOMPANY.getNumber(), DimTypesEnum.MYCOMPANY.getNumber());
		schemeContext.removeIf(p -> p.isIssys() && !dims.contains(p.getNumber()));
		getPageCache().put("dimensionScheme", toByteSerialized(schemeContext));
	}

	/* 获取dimensionScheme*/
	private SchemeContext getSchemeContext() {
		// When dimensionScheme is not cached yet, a new context for the model is returned without
		// the filtering done in buildRateDimension.
		String dimensionSchemeCache = getPageCache().get("dimensionScheme");
		if (StringUtils.isEmpty(dimensionSchemeCache))
			return new SchemeContext(getModelId());
		return (SchemeContext) deSerializedBytes(dimensionSchemeCache);
	}

	/**
	 * 构造分录
	 */
	private void buildEntryData() {
		// Clears entryentity and the delete cache, then makes one row per stored
		// bcm_entrycvtcurrency record. Each row gets mid, businesstype, and entity and currency
		// fields built from the record's child rows. Every rebuilt row gets optype false, so only
		// later edits mark it changed.
		IDataModel model = getModel();
		model.deleteEntryData(ENTRY_ENTITY);
		getPageCache().remove(DELETE_IDS_CACHE);
		DynamicObject[] data = getAllSettingData();
		int size = data == null ? 0 : data.length;
		// With nothing stored, the entry stays empty and updateView is not called.
		if (size < 1)
			return;
		model.batchCreateNewEntryRow(ENTRY_ENTITY, size);
		int index = 0;
		for (DynamicObject entry : data) {
			model.setValue("mid", entry.get("id"), index);
			// A stored empty string for businesstype is shown as null.
			model.setValue(BUSINESS_TYPE, "".equals(entry.get(BUSINESS_TYPE)) ? null : entry.get(BUSINESS_TYPE), index);
			DynamicObjectCollection entryCol = entry.getDynamicObjectCollection(ENTRY_ENTITY);
			if (!entryCol.isEmpty()) {
				Map<Long, String> entity_idScopeMap = Maps.newHashMap();
				Map<Long, String> currency_idScopeMap = Maps.newHashMap();
				String dimNumber = null;
				// Child rows are split by dimension number into entity and currency maps of member
				// id to scope; a member id repeated in one record keeps only its last scope.
				for (DynamicObject membObj : entryCol) {
					dimNumber = membObj.getString(DIMENSION_NUM);
					if (DimEntityNumEnum.ENTITY.getNumber().equals(dimNumber)) {
						entity_idScopeMap.put(membObj.getLong(MEMBER_ID), membObj.getString(SCOPE));
					} else if (DimEntityNumEnum.CURRENCY.getNumber().equals(dimNumber)) {
						currency_idScopeMap.put(membObj.getLong(MEMBER_ID), membObj.getString(SCOPE));
					}
				}
				Map<Object, DynamicObject> members_Entity = null;
				Map<Object, DynamicObject> members_Currency = null;
				// Member names and numbers are loaded from the cache in one query per dimension;
				// the query is skipped when that dimension has no child rows.
				if (!entity_idScopeMap.keySet().isEmpty()) {
					members_Entity = BusinessDataServiceHelper.loadFromCache(DimEntityNumEnum.ENTITY.getEntityNum(),
							"name, number", new QFBuilder("id", "in", entity_idScopeMap.keySet()).toArray());
				}
				if (!currency_idScopeMap.keySet().isEmpty()) {
					members_Currency = BusinessDataServiceHelper.loadFromCache(DimEntityNumEnum.CURRENCY.getEntityNum(),
							"name, number", new QFBuilder("id", "in", currency_idScopeMap.keySet()).toArray());
				}
				loadMemb(entity_idScopeMap, members_Entity, model, index, ENTITY_TXT);
				loadMemb(currency_idScopeMap, members_Currency, model, index, CURRENCY_TXT);
			}
			model.setValue(OP_TYPE, false, index);
			index++;
		}
		this.getView().updateView(ENTRY_ENTITY);
	}

	/**
	 * 回填成员显示名称及对应的隐藏值
	 */
	private void loadMemb(Map<Long, String> idScopeMap, Map<Object, DynamicObject> members, IDataModel model, int index, String dimTextName) {
		// Fills the display field and its hidden JSON for one row. Ids whose member is not in the
		// loaded map are left out of both; when no id has a member, neither field is set.
		if (idScopeMap.isEmpty() || members == null || members.isEmpty()) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		List<HashMap<String, String>> list = new ArrayList<>(members.size());
		Iterator<Map.Entry<Long, String>> iterator = idScopeMap.entrySet().iterator();
		DynamicObject dy = null;
		long memberId;
		String scope;
		HashMap<String, String> map;
		Map.Entry<Long, String> next;
		while (iterator.hasNext()) {
			map = new HashMap<>(1);
			next = iterator.next();
			memberId = next.getKey();
			dy = members.get(memberId);
			if (dy != null) {
				scope = next.getValue();
				map.put("id", String.valueOf(memberId));
				map.put(SCOPE, scope);
				map.put(NUMBER, dy.getString(NUMBER));
				map.put("name", dy.getString("name"));
				// The stored scope is parsed as an int for the show name, while the JSON keeps the
				// original string.
				CslSchemeUtils.buildPageViewShowName(sb, dy.getString("name"), Integer.parseInt(scope));
				list.add(map);
			}
		}
		if (sb.length() > 0) {
			String showName = sb.substring(0, sb.length() - 1);
			model.setValue(dimTextName, showName, index);
			model.setValue(multiF7Keys.get(dimTextName), JSONArray.toJSONString(list), index);
		}
	}

	/**
	 * 查找设置数据
	 */
	private DynamicObject[] getAllSettingData() {
		// Takes the primary keys of all the model's settings first, then loads the full records,
		// child entries included, by those keys.
		List qfilter = QueryServiceHelper.queryPrimaryKeys("bcm_entrycvtcurrency",
				QFilter.of("model = ?", getModelId()).toArray(), null, -1);
		return BusinessDataServiceHelper.load(qfilter.toArray(), MetadataServiceHelper.getDataEntityType("bcm_entrycvtcurrency"));
	}

	/**
	 * 加载缓存
	 */
	private void initCache() {
		// Maps the lower-case numbers of the model's Currency and Entity dimensions to their dseq.
		// The map is stored as JSON under cache_dim, where click reads it to pick the dimension
		// for the entity and currency pickers.
		DynamicObjectCollection collection = QueryServiceHelper.query("bcm_dimension", "id, number, dseq",
				QFilter.of("model = ?", getModelId()).and(new QFilter(NUMBER, "in", Lists.newArrayList("Currency", "Entity"))).toArray());
		Map<String, Integer> dimensionIdMapping = Maps.newHashMap();
		for (DynamicObject obj : collection) {
			dimensionIdMapping.put(obj.getString(NUMBER).toLowerCase(Locale.ENGLISH), obj.getInt("dseq"));
		}
		getPageCache().put(CACHE_DIM, SerializationUtils.toJsonString(dimensionIdMapping));
	}

	/**
	 * 业务类型控件初始化
	 */
	private void initMultiComb() {
		// Fills the businesstype combo for the model. If the model has a CM005 business type
		// config, its entry rows supply the types and shown names; otherwise the BusinessTypeEnum
		// values from index 1 on supply them with their own texts. In both cases a type is kept
		// only when OrgRelaProcessMembPool.isRelaProcess accepts its process number.
		MulComboEdit mulCombo = (MulComboEdit) getControl(BUSINESS_TYPE);
		/* 下拉列表 */
		List<ComboItem> items = Lists.newArrayList();
		DynamicObject bizTypeConfig = BusinessDataServiceHelper.loadSingleFromCache("bcm_adjustbiztypeconfig",
				new QFBuilder("model", "=", getModelId()).and("number", "=", "CM005").toArray());
		QFilter qFilter = new QFilter("model", "=", getModelId());
		qFilter.and("number", "=", "EICA");
		DynamicObject obj = QueryServiceHelper.queryOne(DimEntityNumEnum.PROCESS.getEntityNum(), "id,number,name", new QFilter[] { qFilter });
		// Without an EICA process the five EICA_LIST types are skipped; with one,
		// ADJUSTOFFSETLEVEL is skipped instead.
		boolean noEICA = null == obj;
		// 如果存在业务类型配置，动态获取业务类型
		if (bizTypeConfig != null) {
			Recorder<Boolean> hasADJUSTCROSSLEVEL = new Recorder<>(false);
			bizTypeConfig.getDynamicObjectCollection("entryentity").forEach(entry -> {
				/* 没有维护EICA时，过滤EICA列表的显示 */
				if ((noEICA && EICA_LIST.contains(entry.getString("businesstypevalue"))) || (!noEICA && "ADJUSTOFFSETLEVEL".equals(entry.getString("businesstypevalue")))) {
					// Returning from the lambda skips only this config row.
					return;
				}
				BusinessTypeEnum busstypew = BusinessTypeEnum.searchByName(entry.getString("businesstypevalue"));
				// 如果过程和组织关系设置了属性，过滤不需要的业务类型
				if (OrgRelaProcessMembPool.isRelaProcess(busstypew.getProcessNumber())) {
					items.add(new ComboItem(new LocaleString(entry.getString("showname")), busstypew.getIndex()));
					// The combo is set again after each added item, so the last call carries the
					// full list. When no type is kept, setComboItems is not called at all.
					mulCombo.setComboItems(items);
					if (BusinessTypeEnum.ADJUSTCROSSLEVEL.getName().equals(entry.getString("businesstypevalue")))
						hasADJUSTCROSSLEVEL.setRecord(true);
				}
			});
		} else {
			BusinessTypeEnum[] values = BusinessTypeEnum.values();
			/* 从第1个开始 */
			for (int i = 1; i < values.length; i++) {
				/* 没有维护EICA时，过滤EICA列表的显示 */
				if ((noEICA && EICA_LIST.contains(values[i].getName())) || (!noEICA && "ADJUSTOFFSETLEVEL".equals(values[i].getName())))
					continue;
				if (OrgRelaProcessMembPool.isRelaProcess(values[i].getProcessNumber())) {
					items.add(new ComboItem(new LocaleString(values[i].getText()), values[i].getIndex()));
					mulCombo.setComboItems(items);
				}
			}

		}
	}

	/**
	 * 判断汇率折算差的是否改变
	 */
	private boolean RateCvtDiffDataModify() {
		// True when a stored row was deleted, as shown by the cache flag, or when any row still
		// has ischange set.
		if ("true".equals(getPageCache().get("ratecvtdiffModify"))) {
			return true;
		}
		DynamicObjectCollection entryEntityDC = getModel().getEntryEntity(RATE_CVT_DIFF_ENTITY);
		/* 判断是否有修改*/
		for (DynamicObject temp : entryEntityDC) {
			if (temp.getBoolean(IS_CHANGE)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Counts an empty entryentity as modified; otherwise returns true when any row has optype set.
	 */
	private boolean hasModify() {
		DynamicObjectCollection entryEntityDC = getModel().getEntryEntity(ENTRY_ENTITY);
		/* 无分录时视为已修改*/
		if (entryEntityDC.isEmpty()) {
			return true;
		}
		/* 判断是否有修改*/
		for (DynamicObject temp : entryEntityDC) {
			if (temp.getBoolean(OP_TYPE)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 是否有改变
	 */
	private boolean hasModify(DynamicObject entry) {
		return entry.getBoolean(OP_TYPE);
	}

	/**
	 * 校验数据填写是否完整
	 * @param type 分录类型
	 */
	private boolean validateMustIput(String type) {
		/* Check必录数据是否都存在*/
		DynamicObjectCollection entryEntity = getModel().getEntryEntity(type);
		// An empty entry passes. Properties come from the first row's type and are checked on
		// every row. The isMustInput method is found by reflection; properties without a public
		// one throw, and the empty catch skips them.
		if (entryEntity.isEmpty())
			return true;
		DynamicObjectType dynamicObjectType = entryEntity.get(0).getDynamicObjectType();
		DataEntityPropertyCollection properties = dynamicObjectType.getProperties();
		int rowIndex = 0;
		for (DynamicObject dyn : entryEntity) {
			// rowIndex is 1-based for the message, so a gap in the third row is reported as row 3.
			rowIndex += 1;
			for (IDataEntityProperty p : properties) {
				try {
					Method mustInputMethod = ClassUtils.getPublicMethod(p.getClass(), "isMustInput");
					boolean mustInput = (boolean) mustInputMethod.invoke(p);
					Object value = p.getValue(dyn);
					// A null value or an empty string counts as missing; any other value,
					// including a zero number, counts as filled.
					boolean isnull = value == null || (value instanceof String && StringUtils.isEmpty((String) value));
					if (mustInput && isnull) {
						// ratecvtdiffentity and ratediffentry share one message. Only the first
						// missing field is reported before the method returns false.
						if(RATE_CVT_DIFF_ENTITY.equals(type) || RATEDIFFENTRY.equals(type)){
							this.getView().showTipNotification(String.format(ResManager.loadKDString("【汇率折算差处理】第%1$d行，请输入必录字段：%2$s。", "EntryCvtCurrencySettingPlugin_4",FI_BCM_FORMPLUGIN, new Object[0]), rowIndex, p.getDisplayName().toString()));
						}else if(ENTRY_ENTITY_1.equals(type)){
							this.getView().showTipNotification(String.format(ResManager.loadKDString("【分录外币报表折算差】第%1$d行，请输入必录字段：%2$s。", "EntryCvtCurrencySettingPlugin_5",FI_BCM_FORMPLUGIN, new Object[0]), rowIndex, p.getDisplayName().toString()));
						}else if (RATESETTINGENTRY.equals(type)) {
							this.getView().showTipNotification(String.format(ResManager.loadKDString("【汇率配置表】第%1$d行，请输入必录字段：%2$s。", "EntryCvtCurrencySettingPlugin_7",FI_BCM_FORMPLUGIN, new Object[0]), rowIndex, p.getDisplayName().toString()));
						} else if (ENTRY_ENTITY.equals(type)) {
							this.getView().showTipNotification(String.format(ResManager.loadKDString("【多币别设置】第%1$d行，请输入必录字段：%2$s。", "EntryCvtCurrencySettingPlugin_6",FI_BCM_FORMPLUGIN, new Object[0]), rowIndex, p.getDisplayName().toString()));
						}
						return false;
					}
				} catch (SecurityException | NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
				}
			}
		}
		return true;
	}

	private void actionSave() {
		// Writes the single row of entryentity1 to bcm_entryexchange, and an empty entry deletes
		// the model's stored record. Otherwise only the first row is read. With no stored id, a
		// new record is built, the model's old one is deleted and the new one saved. With an id,
		// the stored record is loaded by model, overwritten field by field and updated.
		DynamicObjectCollection stepColls = getModel().getEntryEntity(ENTRY_ENTITY_1);
		if (CollectionUtils.isEmpty(stepColls)) {
			DeleteServiceHelper.delete(BCM_ENTRYEXCHANGE, QFilter.of("model = ?", getModelId()).toArray());
			return;
		}
		DynamicObject stepColl = stepColls.get(0);
		Long modelCol_id = stepColl.getLong(modelCol);
		// The model id for the record comes from the model F7, while the delete filter uses
		// getModelId.
		String modelid = UserSelectUtil.getF7SelectId(getView(), "model");
		DynamicObject step;
		if (modelCol_id == null || modelCol_id == 0) {
			step = BusinessDataServiceHelper.newDynamicObject(BCM_ENTRYEXCHANGE);
			step.set(MODEL, modelid);
		} else { // 是否有改变
			/* 没有修改则不保存*/
			if (!getEntryEntityDataChange()) {
				return;
			}
			QFilter fmodelid = new QFilter(MODEL, "=", modelid);
			QFilter[] filters = { fmodelid };
			// Loads the model's stored record with only the SELECT_STR fields.
			step = BusinessDataServiceHelper.loadSingle(BCM_ENTRYEXCHANGE, SELECT_STR, filters);
		}
		step.set(ACCOUNT, stepColl.get(ACCOUNT));
		step.set(CHANGE_TYPE, stepColl.get(CHANGE_TYPE));
		step.set(MY_COMPANY, stepColl.get(MY_COMPANY));
		step.set(INTERNAL_COMPANY, stepColl.get(INTERNAL_COMPANY));
		step.set(MULTIGAAP, stepColl.get(MULTIGAAP));
		step.set(DIM_1, stepColl.get(DIM_1));
		step.set(DIM_2, stepColl.get(DIM_2));
		step.set(DIM_3, stepColl.get(DIM_3));
		step.set(DIM_4, stepColl.get(DIM_4));
		step.set(DIM_5, stepColl.get(DIM_5));
		step.set(DIM_6, stepColl.get(DIM_6));
		DynamicObject[] dyObject = { step };
		if (modelCol_id == null || modelCol_id == 0) {
			// The page does not show the stored record, so a new row replaces the model's one.
			DeleteServiceHelper.delete(BCM_ENTRYEXCHANGE, QFilter.of("model = ?", getModelId()).toArray());
			SaveServiceHelper.save(dyObject);
		} else
			SaveServiceHelper.update(dyObject);
	}

	/**
	 * 分录外币报表折算差是否已修改
	 */
	private boolean getEntryEntityDataChange() {
		// True only when the page cache holds the string true under hasModify.
		String hasModify = getPageCache().get(HAS_MODIFY);
		if ("true".equals(hasModify)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onGetControl(OnGetControlArgs e) {
		// Restores dimKeys from the page cache when setDimColView has stored it, then adds the
		// rate conversion difference change type field. For a field listed by getDimKeysFromCache,
		// it returns the control kept in cacheControls or builds a single-member F7 for the
		// field's dimension number.
		Map<String, String> map = deSerializedBytes(getPageCache().get("dimKeys"));
		if (map != null && map.size() > 0) {
			dimKeys.clear();
			dimKeys.putAll(map);
		}
		// Added after the restore, so clearing dimKeys does not drop it.
		dimKeys.put("ratecvtdiff_changetype", DimTypesEnum.CHANGETYPE.getNumber());
		String f7Key = e.getKey();
		String pagekey = dimKeys.get(f7Key);
		// Fields not listed by getDimKeysFromCache get no control from here.
		if (getDimKeysFromCache().containsKey(f7Key)) {
			SingleF7TypeEnum type = getDimKeysFromCache().get(f7Key);
			Control ctrl = cacheControls.get(f7Key);
			if (ctrl != null) {
				e.setControl(ctrl);
			} else {
				// The single-member F7 is created once and kept under the field key, as the lookup
				// above reads it; pagekey holds the field's dimension number.
				BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.getBasedataEditSingleMemberF7(this.getView(), this.getModel(), getModelId(), pagekey, f7Key, ev -> getSingleMemberF7Handle(Lists.newArrayList(getDimKeysFromCache().keySet())).beforeSingleMemberF7Select(ev), false, type);
				f7.setDisplayProp("name");
				Map<String, Object> customData = f7.getCustomData();
				// Creates and attaches a custom data map when the F7 has none, so the flags below
				// always have a map to go into.
				if (customData == null) {
					customData = new HashMap<>();
					f7.setCustomData(customData);
				}
				customData.put("isContainShare", Boolean.TRUE);
				// Account and change type pickers also get isShowCslScheme set to false; every
				// picker built here gets isContainShare set to true.
				if (DimTypesEnum.ACCOUNT.getNumber().equals(pagekey) || DimTypesEnum.CHANGETYPE.getNumber().equals(pagekey)) {
					customData.put("isShowCslScheme", "false");
				}
				e.setControl(f7);
				cacheControls.put(f7Key, f7);
			}
		}
	}
}
