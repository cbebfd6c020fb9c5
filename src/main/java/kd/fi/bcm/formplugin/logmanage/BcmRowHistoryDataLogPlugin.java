/*
 * Shows, for one cell's dimension members, the audit log history of data changes in a read-only
 * entry grid. When the form opens, it builds a panel of locked member fields for the dimensions
 * the caller passed, then registers those fields on the form's entity. It fills them with member
 * names from the caller's "initMap" and then loads the grid. A search of the audit log service
 * fills the grid, filtered by the chosen member of each dimension. DIMENSION_ENTRY_MAP is filled
 * while the panel is built, and loadEntryData depends on it; the refresh button rebuilds the map
 * before it reloads.
 */
package kd.fi.bcm.formplugin.logmanage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.container.Container;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.log.AuditLogESHelper;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.common.Page;
import kd.fi.bcm.common.auditlog.AuditLogBill;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;

public class BcmRowHistoryDataLogPlugin extends AbstractBaseFormPlugin implements DynamicPage {

	/**
	 * 模型ID
	 */
	private Long MODELID = 0L;

	/**
	 * 视点页面维度信息
	 */
	private JSONArray array;

	/**
	 * 单元格行信息
	 */
	private JSONArray rowAndCellArr;

	/**
	 * 视点维度控件所在的面板
	 */
	private static final String FIELD_SET_PANEL = "fieldsetpanelap";
	
	/**
	 * 页面缓存中视点维度文本字段的键
	 */
	private static final String TEXTMAPFIELDSCACHEKEY = "textMapFields";

	/**
	 * Key of the shortcut selection in "initMap". It is also the key of the form field that shows
	 * it and an extra entry in the cached field list.
	 */
	private static final String SHORTCUT_SELECT = "shortcut_select";

	/**
	 * Dimension number for which an empty shortcut selection widens the filter from one member to
	 * a range of members.
	 */
	private static final String AUDITTRAIL = "AuditTrail";

	/**
	 * 维度控件与维度的关联关系,<控件标识，维度编码>
	 */
	private final HashMap<String, String> DIMENSION_ENTRY_MAP = new HashMap<>(16);

	private static final String TOOLBAR = "toolbarap";
	private static final String REFRESH_BAR = "refreshbar";
	private static final int DEFAULT_PAGE = 1;
	/**
	 * Only one page of at most this many log records is ever fetched and shown.
	 */
	private static final int DEFAULT_PAGESIZE = 10000;
	private static final String ENTRYENTITY = "entryentity";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners(TOOLBAR);
	}

	/**
	 * Order matters: the panel must build the cached field list before bindCtrlMapping reads it,
	 * and those fields must exist before setDefaultValue writes into them. A model id of 0 leaves
	 * the form empty.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		MODELID = (Long) getView().getFormShowParameter().getCustomParam("modelid");
		array = (JSONArray) getView().getFormShowParameter().getCustomParam("dimensionsList");
		rowAndCellArr = (JSONArray) getView().getFormShowParameter().getCustomParam("rowAndCellList");

		if (MODELID.longValue() == 0L) {
			return;
		}

		initNewStylePageViewPanel(MODELID);

		bindCtrlMapping();

		// The grid only shows log rows and cannot be edited.
		this.getView().setEnable(Boolean.FALSE, new String[]{"entryentity"});

		JSONObject jsonObject = ruleCustomParamData();

		setDefaultValue(jsonObject);

		// A failed query or search shows its message as a notification, so the form still opens
		// with its filter fields filled.
		try {
			loadEntryData(jsonObject, MODELID);
		} catch (Exception ex) {
			this.getView().showErrorNotification(ex.getMessage());
		}

	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		// The map is rebuilt from every dimension of the model, since loadEntryData only filters
		// on the dimensions it holds.
		if (REFRESH_BAR.equals(itemKey)) {
			MODELID = (Long) getView().getFormShowParameter().getCustomParam("modelid");
			for (DynamicObject dim : getIntiDimension(MODELID)) {
				DIMENSION_ENTRY_MAP.put(sugarF7Key(dim.getString("membermodel"), dim.getString("number")), dim.getString("number"));
			}
			try {
				loadEntryData(ruleCustomParamData(), MODELID);
			} catch (Exception ex) {
				this.getView().showErrorNotification(ex.getMessage());
			}
			this.getView().updateView(ENTRYENTITY);
		}
	}

	/**
	 * The time window runs from the oldest dimension creation time of the model until now, so it
	 * covers every change to the model. Each map entry whose control key has an entry with a
	 * number in the domain map adds a filter on that dimension. Entries with no domain data are
	 * skipped, so no filter is set for them.
	 */
	private void loadEntryData(JSONObject jsonObject, Long modelId) {
		String selectFields = "createtime";
		QFilter fmodelid = new QFilter("model", "=", modelId);
		QFilter[] filters = {fmodelid};
		// Sorted by createtime ascending with a limit of 1, so this is the earliest dimension of
		// the model.
		DynamicObject queryOne = QueryServiceHelper.query("bcm_dimension", selectFields, filters, "createtime", 1).get(0);
		Timestamp timestamp = (Timestamp) queryOne.get(selectFields);
		Date startTime = new Date();
		startTime.setTime(timestamp.getTime());
		Date endTime = new Date();
		AuditLogESHelper.AuditLogQueryParam.Builder builder = new AuditLogESHelper.AuditLogQueryParam.Builder(modelId, startTime, endTime);
		DIMENSION_ENTRY_MAP.forEach((dimenNumber, value) -> {
			JSONObject json = jsonObject.getJSONObject(dimenNumber);
			if (json == null) {
				return;
			}
			String number = json.getString("number");
			if (number == null) {
				return;
			}
			Set<String> numberSet = new HashSet<>(16);
			Object map = this.getView().getFormShowParameter().getCustomParam("initMap");
			JSONObject jsonObj = (JSONObject) map;
			String selectValue = jsonObj.getString(SHORTCUT_SELECT);
			// The range filter applies only to the AuditTrail dimension, and only while no
			// shortcut selection is present; in all other cases just the single member number is
			// used.
			boolean bol = StringUtils.isEmpty(selectValue) && AUDITTRAIL.equals(value);
			if (bol) {
				QFilter qFilter = new QFilter("model", "=", MODELID);
				qFilter.and(new QFilter("number", "=", number));
				// The map key, which is the control key, is passed as the entity name for this
				// member lookup.
				DynamicObject dynamicObject = QueryServiceHelper.queryOne(dimenNumber, "id,number,name", qFilter.toArray());
				List<Map<String, Object>> maps = new ArrayList<>();
				Map<String, Object> map1 = new HashMap<>();
				map1.put("number", number);
				map1.put("id", dynamicObject.getString("id"));
				// Range code 40 is passed to RangeEnum.getRangeByVal to pick the range of members
				// around the chosen member.
				map1.put("scope", "40");
				maps.add(map1);
				numberSet.addAll(fetchMemberNumbersByRange(dimenNumber, maps));
			} else {
				numberSet.add(number);
			}
			// The dimension number picks the builder setter. Any number not listed counts as a
			// custom dimension and is added under its own number.
			switch (value) {
				case "Entity":
					builder.setEntityDims(numberSet);
					break;
				case "Account":
					builder.setAccountDims(numberSet);
					break;
				case "Year":
					builder.setYearDims(numberSet);
					break;
				case "Period":
					builder.setPeriodDims(numberSet);
					break;
				case "Scenario":
					builder.setScenarioDims(numberSet);
					break;
				case "Process":
					builder.setProcessDims(numberSet);
					break;
				case "Currency":
					builder.setCurrencyDims(numberSet);
					break;
				case AUDITTRAIL:
					builder.setAuditTrailDims(numberSet);
					break;
				case "ChangeType":
					builder.setChangeTypeDims(numberSet);
					break;
				case "InternalCompany":
					builder.setInternalCompanyDims(numberSet);
					break;
				default:
					builder.addCustomDims(value, numberSet);
					break;
			}
		});
		Page<AuditLogBill> pageBill = AuditLogESHelper.search(modelId, builder.build(), DEFAULT_PAGE, DEFAULT_PAGESIZE);
		List<AuditLogBill> records = pageBill.getRecords();
		// With no records the method returns early, so rows from an earlier load stay in the grid.
		if (records.size() == 0) {
			return;
		}
		IDataModel model = this.getModel();
		int entryRowCount = model.getEntryRowCount(ENTRYENTITY);
		if (entryRowCount > 0) {
			// Old rows are removed first, so a refresh replaces the grid instead of adding rows to
			// it.
			model.deleteEntryData(ENTRYENTITY);
			model.getDataEntity(true);
		}
		// Rows are created inside an init block, one per record, so row i matches record i in the
		// loop below.
		model.beginInit();
		model.batchCreateNewEntryRow(ENTRYENTITY, records.size());
		model.endInit();
		DynamicObjectCollection entryRows = model.getEntryEntity(ENTRYENTITY);
		for (int i = 0; i < entryRows.size(); i++) {
			DynamicObject entity = entryRows.get(i);
			AuditLogBill x = pageBill.getRecords().get(i);
			entity.set("userfield", x.getUserDy());
			entity.set("ipfield", x.getIp());
			entity.set("datetimefield", x.getOperateTime());
			entity.set("amountfield", x.getNewValue());
			entity.set("transaction", x.getTransactionType());
		}
		this.getView().updateView(ENTRYENTITY);
	}

	/**
	 * Each key in both arrays must have an entry in the domain map. Its "name" becomes the value
	 * of the field with that key, which shows the member name.
	 */
	private void setDefaultValue(JSONObject initMap) {
		array.forEach(key -> {
			String name = initMap.getJSONObject(key.toString()).getString("name");
			this.getModel().setValue(key.toString(), name);
		});
		rowAndCellArr.forEach(key -> {
			String name = initMap.getJSONObject(key.toString()).getString("name");
			this.getModel().setValue(key.toString(), name);
		});
		Object map = this.getView().getFormShowParameter().getCustomParam("initMap");
		JSONObject jsonObject = (JSONObject) map;
		String shortcutJson = jsonObject.getString(SHORTCUT_SELECT);
		if (shortcutJson != null) {
			this.getModel().setValue("shortcut_select", shortcutJson);
		}
	}

	/**
	 * 按范围解析成员编码
	 *
	 * @param dimEntity  维度实体
	 * @param maps       成员信息（编码、id、范围）
	 */
	private Set<String> fetchMemberNumbersByRange(String dimEntity, List<Map<String, Object>> maps) {
		// Each item's scope code is turned into a range, and MembRangeItem collects the number of
		// every member it matches. The sets are merged, so a number that appears under more than
		// one item is kept once.
		return maps.stream().flatMap(item -> {
			Set<String> numbers = new HashSet<>(8);
			RangeEnum range = RangeEnum.getRangeByVal(Integer.parseInt(item.get("scope").toString()));
			new MembRangeItem(dimEntity, Long.valueOf(item.get("id").toString()), item.get("number").toString(), range, false, MODELID).matchItems(e -> numbers.add(e.number));
			return numbers.stream();
		}).collect(Collectors.toSet());
	}

	/**
	 * The field list is stored as a string joined by semicolons. For example, keys "a" and "b"
	 * that pass the prefix check give "a;b;shortcut_select;". The last semicolon is cut off, which
	 * leaves "a;b;shortcut_select". Dimension fields come before row and cell fields in the panel.
	 */
	private void initNewStylePageViewPanel(Long modelId) {
		FlexPanelAp fieldsetpanelap = new FlexPanelAp();
		fieldsetpanelap.setKey(FIELD_SET_PANEL);
		fieldsetpanelap.setGrow(0);
		fieldsetpanelap.setName(
				new LocaleString(ResManager.loadKDString("视点页面维", "BcmRowHistoryDataLogPlugin_0", "fi-bcm-formplugin", new Object[0])));
		fieldsetpanelap.setOverflow("visible");
		DynamicObjectCollection dynamicObjects = getIntiDimension(modelId);
		addF7Items(fieldsetpanelap, dynamicObjects, array);
		addF7Items(fieldsetpanelap, dynamicObjects, rowAndCellArr);
		this.getView().updateControlMetadata(FIELD_SET_PANEL, fieldsetpanelap.createControl());
		StringBuilder sb = new StringBuilder();
		for (ControlAp<?> ap : fieldsetpanelap.getItems()) {
			if (Boolean.TRUE.equals(checkControlKeyPrefix(this.getView(), ap.getKey()))) {
				sb.append(ap.getKey()).append(';');
			}
		}
		sb.append(SHORTCUT_SELECT).append(";");
		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);
		}
		this.getPageCache().put(TEXTMAPFIELDSCACHEKEY, sb.toString());
	}

	/**
	 * Returns every dimension of the model, ordered by dseq, which sets the order of the fields in
	 * the panel.
	 */
	private static DynamicObjectCollection getIntiDimension(Long modelId) {
		String selectFields = "id,name,number,shortnumber,membermodel,issysdimension,dseq";
		QFilter fmodelid = new QFilter("model", "=", modelId);
		QFilter[] filters = {fmodelid};
		return QueryServiceHelper.query("bcm_dimension", selectFields, filters, "dseq");
	}



	/**
	 * Every dimension is recorded in DIMENSION_ENTRY_MAP, even one that gets no field. Fields are
	 * added only for keys in the given array. The method is called once for each array, so the
	 * second call writes the same map entries again.
	 */
	private void addF7Items(FlexPanelAp flexPanelAp, DynamicObjectCollection dimension, JSONArray array) {
		for (DynamicObject e : dimension) {
			String membermodel = e.getString("membermodel");
			String membermodelFieldKdy = sugarF7Key(membermodel, e.getString("number"));
			DIMENSION_ENTRY_MAP.put(membermodelFieldKdy, e.getString("number"));
			if (!array.contains(membermodelFieldKdy)) {
				continue;
			}
			EntryFieldAp f7Field = new EntryFieldAp();
			f7Field.setQuickAddNew(false);
			BasedataField basedata = new BasedataField();
			f7Field.setName(new LocaleString(e.getString("name")));
			f7Field.setLabelDirection("h");
			f7Field.setKey(membermodelFieldKdy);
			// Locked in the new, edit and view states, so the user can only read the member shown.
			f7Field.setLock("new,edit,view");
			initEntryFieldStyle(f7Field);
			basedata.setKey(membermodelFieldKdy);
			f7Field.setField(basedata);
			flexPanelAp.getItems().add(f7Field);
		}
	}

	/**
	 * 初始化视点页面维样式
	 *
	 * @param f7Field 视点页面维个对象
	 */
	private void initEntryFieldStyle(FieldAp f7Field) {
		// BGM forms get their own margins and no label width; every other application gets a 60px
		// label and the default margins.
		if (ApplicationTypeEnum.BGM.getAppnum().equals(this.getView().getFormShowParameter().getAppId())) {
			f7Field.setFieldTextAlign("left");
			f7Field.setTextAlign("left");
			f7Field.setAlignSelf("center");
			f7Field.setWidth(new LocaleString("250px"));
			Style style = new Style();
			Margin margin = new Margin();
			margin.setLeft("30px");
			margin.setBottom("22px");
			style.setMargin(margin);
			f7Field.setStyle(style);
		} else {
			f7Field.setFieldTextAlign("left");
			f7Field.setTextAlign("left");
			f7Field.setAlignSelf("center");
			f7Field.setLabelWidth(new LocaleString("60px"));
			f7Field.setWidth(new LocaleString("250px"));
			f7Field.setStyle(getDefaultStyle());
		}
	}

	/**
	 * 设置flex面板中每个文本控件Style
	 */
	private Style getDefaultStyle() {
		Style style = new Style();
		Margin margin = new Margin();
		margin.setRight("1px");
		margin.setLeft("20px");
		margin.setTop("1px");
		margin.setBottom("10px");
		style.setMargin(margin);
		return style;
	}

	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		try {
			e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
		} catch (CloneNotSupportedException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * 当前控件如果已经在主实体存在,不需要进行绑定<br/>
	 */
	private void bindCtrlMapping() {
		String f7MapFields = this.getPageCache().get(TEXTMAPFIELDSCACHEKEY);
		if (StringUtils.isEmpty(f7MapFields)) {
			return;
		}

		String[] fields = f7MapFields.split(";");
		MainEntityType mainEntityType = this.getModel().getDataEntityType();
		FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(mainEntityType.getName(), MetaCategory.Form), MetaCategory.Form);
		EntityMetadata entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(formMeta.getEntityId(), MetaCategory.Entity);
		DataEntityPropertyCollection props = mainEntityType.getProperties();
		for (String field : fields) {
			if (!props.containsKey(field)) {
				TextEditElement.addTextFieldToMainEntity((Container) this.getControl(FIELD_SET_PANEL), mainEntityType, entityMeta, field, this.getModel(), this.getView(), false);
			}
		}

	}

	/**
	 * With no "initMap" an empty object is returned, so every lookup in it finds nothing.
	 * Otherwise the nested "domainMap" is returned, which maps each control key to its member
	 * data.
	 */
	private JSONObject ruleCustomParamData() {
		Object initMap = this.getView().getFormShowParameter().getCustomParam("initMap");
		if (initMap == null) {
			return new JSONObject();
		}
		JSONObject jsonObject = (JSONObject) initMap;
		return jsonObject.getJSONObject("domainMap");
	}
}
