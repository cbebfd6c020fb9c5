/*
 * Drives the edit form for one integration scheme stored as bcm_isscheme. It either loads an
 * existing scheme or seeds a new one from the show parameters, then keeps visible fields, required
 * fields and combo options in step with the target type and data-source type as the user edits. A
 * page-cache entry holds the scheme id, which is either loaded or generated up front, and save,
 * confirm, unconfirm and mapping cleanup all read it; other cache entries track unsaved changes
 * and the current extra required fields. Saving runs field, code/name, date and parameter checks
 * and may first ask about the special-mapping switch through confirm callbacks. It then writes the
 * scheme, its parameter rows, permission class and initial dimension mappings inside
 * PlatUtil.executeWithTX.
 */
package kd.fi.bcm.formplugin.intergration.di;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.FieldInfo;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.integration.di.service.DIBaseEntAutoCreateService;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.business.integration.mapping.MappingService;
import kd.fi.bcm.business.integrationnew.util.ISImportModeUtil;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.integration.DimMappTypeEnum;
import kd.fi.bcm.common.enums.integration.ISImpModeEnum;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;
import kd.fi.bcm.common.enums.integration.di.DIDataSrcTypeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.IOperationLog;
import kd.fi.bcm.formplugin.intergration.util.DISchemeUtil;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Form plugin for the scheme editor; it registers itself as the F7 listener for import mode and
 * extends model, and as the confirm callback target for its own dialogs.
 */
public class DISchemeEditPlugin extends AbstractBaseListPlugin implements UploadListener, IOperationLog, BeforeF7SelectListener {

	private static final String MODEL = "model";
	private static final String TEMPLATECATALOG = "templatecatalog";
	private static final String NUMBER = "number";
	private static final String NAME = "name";
	private static final String VERSIONNUMBER = "versionnumber";
	private static final String EFFECTIVEDATE = "effectivedate";
	private static final String EXPIRINGDATE = "expiringdate";
	private static final String ISTARG = "istarg";
	private static final String ISSRC = "issrc";
	private static final String DATASRCTYPE = "datasrctype";
	private static final String SOURCESYS = "sourcesys";
	private static final String SOURCEOBJ = "sourceobj";
	private static final String EXTENDSMODEL = "extendsmodel";
	private static final String EXTENDSTABLE = "extendstable";
	private static final String SERVICEFLOW = "serviceflow";
	private static final String TARGETSYS = "targetsys";
	private static final String TARGETTYPE = "targtype";
	private static final String TARGETOBJ = "targetobj";
	private static final String ISCDATACOPY = "iscdatacopy";
	private static final String ISCDATACOPYTRIGGER = "iscdatacopytrigger";
	private static final String MODELCONFIG = "modelconfig";
	private static final String SINGLEMETRIC = "singlemetric";
	private static final String TEXTFIELD = "textfield";
	private static final String IMPORTMODEID = "importmodeid";
	private static final String OLAPDATASYSTEM = "1";
	private static final String EXTENDDATASYSTEM = "2";
	private static final String ENTRYENTITY = "entryentity";
	private static final String PARAMNAME = "paramname";
	private static final String CANBENULL = "canbenull";
	private static final String ISSYSPRESET = "issyspreset";
	private static final String SRCPARAMNUMBER = "srcparamnumber";
	private static final String DEFAULTVALUE = "defaultvalue";
	private static final String FLOWPARAM = "flowparam";
	private static final String SRCEXTMODEL = "srcextmodel";
	private static final String BTN_SAVE = "btn_save";
	private static final String BTN_EXIT = "btn_exit";
	/**
	 * Page-cache key for the scheme id as a decimal string; it is set in afterCreateNewData and
	 * parsed with Long.parseLong by every save, check and delete path, so it must be set before
	 * any toolbar action runs.
	 */
	private static final String DISCHEME_ID = "discheme_id";
	private static final String ENABLE = "enable";
	private static final String DISABLE = "disable";
	/**
	 * Page-cache key set to "1" by propertyChanged when a value changes and removed after a save
	 * or a discarded close; beforeClosed only prompts while it is "1".
	 */
	private static final String IS_CHANGED = "is_changed";
	/**
	 * Boolean special-mapping switch; actionSave compares its form value with the stored state to
	 * decide whether a confirm dialog is needed before saving.
	 */
	private static final String IS_SPECIAL_MAPPING = "specialmappingable";
	private static final String STARTODEFAULT = "startodefault";
	/**
	 * Field key shown and required only for the EAS report push data-source type.
	 */
	private static final String SRC_SYS = "isscheme";
	private static final String PERM_CLASS = "permclass";

	/**
	 * Header fields copied from the stored scheme into the form by fillMainData and back by
	 * doSaveScheme, so a key added here is both loaded and saved and must exist on the entity and
	 * on the form.
	 */
	private static final String[] mainDataSelector = new String[] { MODEL, NUMBER, NAME, TEMPLATECATALOG,
			VERSIONNUMBER, EFFECTIVEDATE, EXPIRINGDATE, ISTARG, ISSRC, DATASRCTYPE, MODELCONFIG, SOURCEOBJ, SOURCESYS,
			TARGETTYPE, TARGETSYS, TARGETOBJ, ISCDATACOPY, ISCDATACOPYTRIGGER, SINGLEMETRIC, IMPORTMODEID, EXTENDSMODEL,
			EXTENDSTABLE, SERVICEFLOW, TEXTFIELD, IS_SPECIAL_MAPPING, STARTODEFAULT, SRC_SYS, SRCEXTMODEL };

	/**
	 * The same entry fields qualified with the entry key, appended to the load selector so the
	 * parameter rows come back with the header.
	 */
	private static final String[] paramSelector = new String[] { ENTRYENTITY + "." + PARAMNAME,
			ENTRYENTITY + "." + CANBENULL, ENTRYENTITY + "." + ISSYSPRESET, ENTRYENTITY + "." + SRCPARAMNUMBER,
			ENTRYENTITY + "." + DEFAULTVALUE, ENTRYENTITY + "." + FLOWPARAM };

	/**
	 * Per-row fields copied from each form row into a new stored row on save.
	 */
	private static final String[] entryFields = new String[] { PARAMNAME, CANBENULL, ISSYSPRESET, SRCPARAMNUMBER,
			DEFAULTVALUE, FLOWPARAM };
	/**
	 * Fields required for every data-source type; checkMustInputNotSaveInValidator merges them
	 * with the type-specific list cached by setFieldVisibleAndMustInput.
	 */
	private static final String[] mustInput4All = new String[] { NUMBER, NAME, EFFECTIVEDATE, TARGETTYPE, DATASRCTYPE,
			IMPORTMODEID };

	/**
	 * Localized operation name used when logging a confirm (enable) action.
	 */
	public static String operationEnable() {
		return ResManager.loadKDString("确认", "DISchemeEditPlugin_1", "fi-bcm-formplugin", new Object[0]);
	}

	/**
	 * Localized operation name used when logging an unconfirm (disable) action.
	 */
	public static String operationDisable() {
		return ResManager.loadKDString("反确认", "DISchemeEditPlugin_2", "fi-bcm-formplugin", new Object[0]);
	}

	@Override
	public void initialize() {
		super.initialize();

	}

	/**
	 * Wires the toolbar clicks, the F7 filters and the source-field cell listener before the form
	 * shows.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Both toolbars report through itemClick, which dispatches on the item key.
		this.addItemClickListeners(new String[] { "advcontoolbarap", "advcontoolbarap1" });
		BasedataEdit importmode = this.getControl("importmodeid");
		importmode.addBeforeF7SelectListener(this);
		BasedataEdit extendsModel = this.getControl("extendsmodel");
		extendsModel.addBeforeF7SelectListener(this);
		BasedataEdit permClass = this.getControl("permclass");
		// The permission-class control may be absent from the form, so the model filter is only
		// applied when the control exists.
		if (permClass != null) {
			PermClassEntityHelper.setPermClassFilter(permClass, getModelId());
		}

		EntryGrid entry = this.getControl(ENTRYENTITY);
		// Clicking or double-clicking a source-field cell rebuilds its options, so the list
		// reflects the source object, table or adaptor chosen at that moment rather than when the
		// form opened.
		entry.addCellClickListener(new CellClickListener() {

			@Override
			public void cellClick(CellClickEvent cellClickEvent) {
				if (cellClickEvent.getFieldKey().equals(SRCPARAMNUMBER)) {
					setSrcParamItems();
				}
			}

			@Override
			public void cellDoubleClick(CellClickEvent cellClickEvent) {
				if (cellClickEvent.getFieldKey().equals(SRCPARAMNUMBER)) {
					setSrcParamItems();
				}
			}
		});
	}

	/**
	 * Builds the option lists for the row source field, the metric field and the text field from
	 * the current data-source type. itemlist gathers every usable column; singleMetricList gathers
	 * only columns fit to hold a measure. Types with no branch below, such as EAS report push,
	 * leave both lists empty, so the combos are cleared.
	 */
	private void setSrcParamItems() {

		String dataSrcType = (String) this.getModel().getValue(DATASRCTYPE);

		List<ComboItem> itemlist = new ArrayList<>(8);
		List<ComboItem> singleMetricList = new ArrayList<>(8);

		// The service-object branch needs a chosen source object; without one, the lists stay
		// empty.
		if (this.getModel().getValue(SOURCEOBJ) != null &&
				DIDataSrcTypeEnum.InServiceObj.getValue().equals(dataSrcType)) {
			DynamicObject srcObj = (DynamicObject) this.getModel().getValue(SOURCEOBJ);
			// Loads the referenced schema record with its group and its property rows, whose names
			// and labels become combo values and captions.
			DynamicObject src = BusinessDataServiceHelper.loadSingle(Long.valueOf(srcObj.getLong("id")),
					"isc_metadata_schema", "group,prop_entryentity.prop_name,prop_entryentity.prop_label,data_type");

			DynamicObjectCollection prop_entryentity = src.getDynamicObjectCollection("prop_entryentity");

			prop_entryentity.forEach(p -> {
				ComboItem item = new ComboItem();
				item.setCaption(new LocaleString(p.getString("prop_label")));
				item.setValue(p.getString("prop_name"));
				itemlist.add(item);

			});
			// Metric candidates are properties typed bigint or int, or any type starting with
			// "decimal"; for example "decimal(19,6)" passes while "varchar" and a null type do
			// not.
			singleMetricList = prop_entryentity.stream().filter(
					p -> p.getString("data_type") != null && (("bigint".equalsIgnoreCase(p.getString("data_type"))
							|| "int".equalsIgnoreCase(p.getString("data_type"))
							|| p.getString("data_type").toLowerCase().startsWith("decimal"))))
					.map(p -> getComboItem(p.getString("prop_label"), p.getString("prop_name")))
					.collect(Collectors.toList());

			// Copies the schema's group into the source-system field as a side effect of building
			// the lists.
			this.getView().getModel().setValue(SOURCESYS, src.get("group"));
		}
		// 源字段选择本表字段
		else if (DIDataSrcTypeEnum.CurSysTable.getValue().equals(dataSrcType)) {
			String value = (String) this.getView().getModel().getValue(EXTENDSTABLE);
			// The table must exist on the BCM route, matched case-insensitively by name or by name
			// plus "$0"; for example "t_data" matches "T_DATA" or "t_data$0". The columns are then
			// read from the entered name itself.
			if (StringUtils.isNotEmpty(value) && DB.getTables(BCMConstant.DBROUTE).stream()
					.anyMatch(e -> e.equalsIgnoreCase(value) || e.equalsIgnoreCase(value + "$0"))) {
				List<String> columnNames = DB.getColumnNames(BCMConstant.DBROUTE, value);
				// Lower-casing with Locale.ENGLISH keeps column values the same whatever the
				// server's default locale.
				columnNames.forEach(p -> itemlist.add(new ComboItem(new LocaleString(p.toLowerCase(Locale.ENGLISH)), p.toLowerCase(Locale.ENGLISH))));
				List<FieldInfo> fieldInfo = DB.getFieldInfo(BCMConstant.DBROUTE, value);
				// 可用的度量空间
				singleMetricList = fieldInfo.stream().filter(info ->
								info.getDataType() != null && !info.getDataType().toLowerCase(Locale.ENGLISH).contains("char"))
						.map(info -> info.getFieldName().toLowerCase(Locale.ENGLISH))
						.map(name -> getComboItem(name, name))
						.collect(Collectors.toList());
			}

		} else if (DIDataSrcTypeEnum.ModelAdptor.getValue().equals(dataSrcType)) {
			DynamicObject modelConfigObj = (DynamicObject) this.getModel().getValue(MODELCONFIG);
			// Adaptor options are only built when the adaptor config belongs to the current
			// account (datacenter) and its apptype is "1"; otherwise the lists stay empty.
			if (modelConfigObj != null) {
				String accountId = RequestContext.get().getAccountId();
				if (accountId.equals(modelConfigObj.getString("datacenter"))
						&& "1".equals(modelConfigObj.getString("apptype"))) {
					Long modelId = MemberReader.findModelIdByShowNum(modelConfigObj.getString("modelNum"));
					// For target type "1" the options are the model's dimensions in dseq order,
					// valued by lower-cased number, plus fixed "money" and "text" items that match
					// the defaults set by setMetric4ModelAdpter.
					if ("1".equals(this.getModel().getValue(TARGETTYPE))) {
						QFilter qf = new QFilter(MODEL, "=", modelId);
						QueryServiceHelper
								.query("bcm_dimension", "number,name", new QFilter[] { qf }, "dseq")
								.forEach(dimDyn -> itemlist
										.add(new ComboItem(new LocaleString(dimDyn.getString("name")),
												dimDyn.getString("number").toLowerCase())));

						itemlist.add(new ComboItem(new LocaleString("money"), "money"));
						itemlist.add(new ComboItem(new LocaleString("text"), "text"));
					} else {

						// For other target types this branch only fills the extends-model combo;
						// the source-field options come later from setSrcParamNumber.
						setSrcExtModelItem(modelId);
					}

				}
			}
		}

		// Target type "2" with a model adaptor takes its options from the chosen extends model, so
		// the lists built above are dropped in that case.
		if (("2".equals(this.getModel().getValue(TARGETTYPE)) &&
				DIDataSrcTypeEnum.ModelAdptor.getValue().equals(dataSrcType))) {
			setSrcParamNumber();
		} else {
			ComboEdit srcParamNumber = (ComboEdit) this.getControl(SRCPARAMNUMBER);
			srcParamNumber.setComboItems(itemlist);
			ComboEdit singleMetric = this.getControl(SINGLEMETRIC);
			// A model adaptor puts the full list (including "money") into the metric combo, while
			// other types offer only the numeric-only list.
			if (DIDataSrcTypeEnum.ModelAdptor.getValue().equals(dataSrcType)) {
				singleMetric.setComboItems(itemlist);
			} else {
				singleMetric.setComboItems(singleMetricList);
			}
			ComboEdit textField = this.getControl(TEXTFIELD);
			textField.setComboItems(itemlist);
		}

	}

	private ComboItem getComboItem(String caption, String value) {
		ComboItem item = new ComboItem();
		item.setCaption(new LocaleString(caption));
		item.setValue(value);
		return item;
	}

	/**
	 * Offers data-source values "1", "2" and "4" for every target type and adds "5" (EAS report
	 * push) only when the target type is "1".
	 */
	private void setDataSrcTypeItems() {
		String targetType = (String) this.getModel().getValue(TARGETTYPE);
		ComboEdit dataSrcType = (ComboEdit) this.getControl(DATASRCTYPE);
		List<ComboItem> itemlist = new ArrayList<>();
		String type1 = ResManager.loadKDString("集成服务云对象", "DIDataSrcTypeEnum_1", "fi-bcm-common",
				new Object[0]);
		String type2 = ResManager.loadKDString("自定义数据表", "DIDataSrcTypeEnum_2", "fi-bcm-common",
				new Object[0]);
		String type4 = ResManager.loadKDString("体系集成适配器", "DIDataSrcTypeEnum_4", "fi-bcm-common",
				new Object[0]);
		String type5 = ResManager.loadKDString("EAS报表推送", "DIDataSrcTypeEnum_5", "fi-bcm-common",
				new Object[0]);

		itemlist.add(new ComboItem(new LocaleString(type1), "1"));
		itemlist.add(new ComboItem(new LocaleString(type2), "2"));
		itemlist.add(new ComboItem(new LocaleString(type4), "4"));
		if ("1".equals(targetType)) {
			itemlist.add(new ComboItem(new LocaleString(type5), "5"));
		}
		dataSrcType.setComboItems(itemlist);
	}

	/**
	 * Drops every parameter row and recreates the four preset rows Entity, Year, Period and
	 * Currency. Each gets canbenull "1", issyspreset "0", an empty source and default, and
	 * flowparam i+1. Row index i also picks the name, so the entry is emptied first and the new
	 * rows are expected to be 0 to 3; for example row 2 becomes "Period" with flowparam "3". Every
	 * caller therefore discards parameters the user had edited.
	 */
	private void updateSchemeParam() {

		this.getModel().deleteEntryData(ENTRYENTITY);
		List<String> preDatas = Arrays.asList("Entity", "Year", "Period", "Currency");
		int[] rows = this.getModel().batchCreateNewEntryRow(ENTRYENTITY, preDatas.size());
		for (int i : rows) {
			this.getModel().setValue(PARAMNAME, preDatas.get(i), i);
			this.getModel().setValue(CANBENULL, "1", i);
			this.getModel().setValue(ISSYSPRESET, "0", i);
			this.getModel().setValue(SRCPARAMNUMBER, "", i);
			this.getModel().setValue(DEFAULTVALUE, "", i);
			this.getModel().setValue(FLOWPARAM, "" + (i + 1), i);
			// Preset rows get their name, nullable flag and preset flag locked; only source,
			// default and flow number stay editable.
			this.getView().setEnable(false, i, new String[] { CANBENULL, PARAMNAME, ISSYSPRESET });
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
		if (ObjectUtils.isNotEmpty(map.get("scheme"))) {
			Long schemeId = (Long) map.get("scheme");
			this.getPageCache().put(DISCHEME_ID, String.valueOf(schemeId));
			fillMainData(schemeId);
			setFieldVisibleAndMustInput(false);
			this.setControlEnable();
		} else if (map.containsKey(TEMPLATECATALOG)) {
			setNewSchemeFields(map);
			// Clearing the dirty flag means the defaults seeded just above do not count as user
			// changes.
			this.getModel().setDataChanged(false);
			// A new scheme gets its id now rather than at save, so doSaveScheme writes it under
			// this id and later exists() checks switch to the update path.
			this.getPageCache().put(DISCHEME_ID, String.valueOf(GlobalIdUtil.genGlobalLongId()));
			this.getPageCache().put("KEY_MODEL_ID", String.valueOf(map.get("KEY_MODEL_ID")));
			setFieldVisibleAndMustInput(false);
		} else {
			return;
		}
		// Combo lists are built only after the fields are filled, because both methods read the
		// target type and data-source type.
		setDataSrcTypeItems();
		setSrcParamItems();
	}

	/**
	 * Hides every controlled field and clears its required flag, then shows and requires the set
	 * chosen by target type and data-source type. With isClearValue true the controlled fields are
	 * also emptied; callers pass true on a user type change and false on load. For example target
	 * type "2" with data-source type CurSysTable shows extendsmodel and extendstable, both
	 * required.
	 */
	private void setFieldVisibleAndMustInput(boolean isClearValue) {

		String[] needControlFields = new String[] { TARGETSYS, SOURCEOBJ, SOURCESYS, MODELCONFIG, SINGLEMETRIC,
				TEXTFIELD, EXTENDSMODEL, EXTENDSTABLE, IS_SPECIAL_MAPPING, STARTODEFAULT, SRC_SYS, SRCEXTMODEL };

		String tarType = (String) this.getModel().getValue(TARGETTYPE);

		String dataSrcType = this.getModel().getValue(DATASRCTYPE) == null ? ""
				: (String) this.getModel().getValue(DATASRCTYPE);

		String[] mustInput;
		String[] show;
		if ("2".equals(tarType)) {
			if (DIDataSrcTypeEnum.InServiceObj.getValue().equals(dataSrcType)) {
				mustInput = new String[] { TARGETSYS, SOURCEOBJ, SOURCESYS, EXTENDSMODEL };
				show = new String[] { TARGETSYS, SOURCEOBJ, SOURCESYS, EXTENDSMODEL };
			} else if (DIDataSrcTypeEnum.CurSysTable.getValue().equals(dataSrcType)) {
				mustInput = new String[] { EXTENDSMODEL, EXTENDSTABLE };
				show = new String[] { EXTENDSMODEL, EXTENDSTABLE };
			} else if (DIDataSrcTypeEnum.ModelAdptor.getValue().equals(dataSrcType)) {
				mustInput = new String[] { MODELCONFIG, SRCEXTMODEL };
				show = new String[] { MODELCONFIG, SRCEXTMODEL };
			}else {
				mustInput = null;
				show = null;
			}
			// For target type "2" extendsmodel is taken out of the controlled set, so it is never
			// hidden, cleared or made optional here; it keeps its state unless the show list names
			// it.
			needControlFields = Arrays.stream(needControlFields).filter(e -> {
				return !e.equals(EXTENDSMODEL);
			}).toArray(String[]::new);

		} else if (DIDataSrcTypeEnum.InServiceObj.getValue().equals(dataSrcType)) {
			mustInput = new String[] { TARGETSYS, SOURCEOBJ, SOURCESYS, SINGLEMETRIC };
			show = new String[] { TARGETSYS, SOURCEOBJ, SOURCESYS, SINGLEMETRIC, TEXTFIELD, IS_SPECIAL_MAPPING, STARTODEFAULT };
		} else if (DIDataSrcTypeEnum.CurSysTable.getValue().equals(dataSrcType)) {
			mustInput = new String[] { EXTENDSTABLE, SINGLEMETRIC };
			show = new String[] { EXTENDSTABLE, SINGLEMETRIC, TEXTFIELD, IS_SPECIAL_MAPPING, STARTODEFAULT };
		}
		else if (DIDataSrcTypeEnum.ModelAdptor.getValue().equals(dataSrcType)) {
			mustInput = new String[] { MODELCONFIG, SINGLEMETRIC, TEXTFIELD };
			show = new String[] { MODELCONFIG, SINGLEMETRIC, TEXTFIELD, IS_SPECIAL_MAPPING, STARTODEFAULT };
		} else if (DIDataSrcTypeEnum.EASReportPush.getValue().equals(dataSrcType)) {
			mustInput = new String[] { SRC_SYS };
			show = new String[] { SRC_SYS, SERVICEFLOW };
		} else {
			mustInput = null;
			show = null;
		}
		// Import mode is handled separately: hidden and emptied for EAS report push, shown
		// otherwise.
		setImportModeVisible(dataSrcType);

		if (isClearValue) {
			for (String e : needControlFields) {
				this.getModel().setValue(e, null);
			}
		}

		// Everything controlled is hidden first and the show list is applied afterwards, so a
		// field in both ends up visible.
		this.getView().setVisible(false, needControlFields);
		// 高级设置显示不显示
		if (show != null) {
			List<String> showList = Arrays.asList(show);
			if (showList.contains(IS_SPECIAL_MAPPING) || showList.contains(STARTODEFAULT)) {
				this.getView().setVisible(true, new String[] { "flexpanelap3" });
			} else {
				this.getView().setVisible(false, new String[] { "flexpanelap3" });
			}
		}

		if (show != null) {
			this.getView().setVisible(true, show);
		}
		this.setMustInput(needControlFields, false);
		if (mustInput != null) {
			this.setMustInput(mustInput, true);
		}
		// Caches the type-specific required fields as a comma-joined string, or an empty string
		// when none matched, for the save-time required check.
		this.getPageCache().put("mustInput", mustInput == null ? "" : String.join(",", mustInput));
	}

	/**
	 * EAS report push clears and hides the import mode; checkMustInputNotSaveInValidator also
	 * skips import mode for that type so the empty value passes.
	 */
	private void setImportModeVisible(String dataSrcType) {
		if (DIDataSrcTypeEnum.EASReportPush.getValue().equals(dataSrcType)) {
			this.getModel().setValue(IMPORTMODEID, null);
			this.getView().setVisible(false, new String[]{IMPORTMODEID});
		} else {
			this.getView().setVisible(true, new String[]{IMPORTMODEID});
		}
	}

	/**
	 * Every key passed here must map to a FieldEdit control, since each control is cast before its
	 * required flag is set.
	 */
	private void setMustInput(String[] fields, boolean mustInput) {
		Arrays.stream(fields).forEach(f -> {
			((FieldEdit) this.getControl(f)).setMustInput(mustInput);
		});
	}

	/**
	 * Seeds a new scheme: model and catalog come from the show parameters, the effective date from
	 * the model's begin date, and source and target products by their numbers, with id 0 when the
	 * product is not found.
	 */
	private void setNewSchemeFields(Map<String, Object> map) {
		this.getModel().setValue(MODEL, map.get("KEY_MODEL_ID"));
		this.getModel().setValue(TEMPLATECATALOG, map.get(TEMPLATECATALOG));
		this.getModel().setValue(EFFECTIVEDATE, EntityVersioningUtil.getModelBeginDate(map.get("KEY_MODEL_ID")));
		// 默认目标系统是NG
		this.getModel().setValue(ISTARG, getProduct(IntegrateProductEnum.NGProduct.getNumber()));

		// 默认源系统是DI
		this.getModel().setValue(ISSRC, getProduct(IntegrateProductEnum.DIProduct.getNumber()));

	}

	private void fillMainData(Long schemeId) {

		// One load brings back the header fields and the parameter rows together.
		DynamicObject schemeDyn = BusinessDataServiceHelper.loadSingle(schemeId, "bcm_isscheme",
				String.join(",", mainDataSelector) + "," + String.join(",", paramSelector));
		Arrays.stream(mainDataSelector).forEach(field -> {
			this.getModel().setValue(field, schemeDyn.get(field));
		});
		// The permission class lives in a separate relation entity, so it is read through
		// getPermClass rather than from the scheme record.
		this.getModel().setValue(PERM_CLASS, this.getPermClass(schemeId));
		DynamicObjectCollection dynCols = schemeDyn.getDynamicObjectCollection(ENTRYENTITY);
		// A scheme stored without parameter rows falls back to the four preset rows.
		if (dynCols.size() == 0) {
			updateSchemeParam();
			return;
		}
		// Rows are created in stored order, so form row i mirrors stored row i in the loop below.
		this.getModel().batchCreateNewEntryRow(ENTRYENTITY, dynCols.size());
		for (int i = 0; i < dynCols.size(); i++) {
			this.getModel().setValue(PARAMNAME, dynCols.get(i).get(PARAMNAME), i);
			this.getModel().setValue(CANBENULL, dynCols.get(i).get(CANBENULL), i);
			this.getModel().setValue(ISSYSPRESET, dynCols.get(i).get(ISSYSPRESET), i);
			this.getModel().setValue(SRCPARAMNUMBER, dynCols.get(i).get(SRCPARAMNUMBER), i);
			this.getModel().setValue(DEFAULTVALUE, dynCols.get(i).get(DEFAULTVALUE), i);
			this.getModel().setValue(FLOWPARAM, dynCols.get(i).get(FLOWPARAM), i);
			// 系统预置数据不可编辑
			if ("0".equals(dynCols.get(i).getString(ISSYSPRESET))) {
				this.getView().setEnable(false, i, new String[] { CANBENULL, PARAMNAME, ISSYSPRESET });
			}
		}
	}

	/**
	 * 检查维度映射完整性，通过后启用方案
	 */
	protected void checkDimCompletion() {
		// Fails with an error notice when the cached id has no stored scheme yet, that is when the
		// scheme was never saved.
		Long schemeId = Long.parseLong(this.getPageCache().get(DISCHEME_ID));
		DynamicObject scheme = getScheme(schemeId);
		if (scheme == null) {
			this.getView().showErrorNotification(ResManager.loadKDString("请确认方案基本信息。", "DISchemeEditPlugin_3",
					"fi-bcm-formplugin", new Object[0]));
			return;
		}
		MappingService service = new MappingService(scheme);
		// checkDim returns the problems found; any entry blocks confirmation and the whole list is
		// shown as one string.
		List<String> error = service.checkDim();
		if (error.size() > 0) {
			this.getView().showErrorNotification(error.toString());
		} else {
			scheme.set(ENABLE, true);
			// 启用
			scheme = BusinessDataServiceHelper.loadSingle(scheme.get("id"), "bcm_isscheme",
					"id, enable,model.name,name,number");
			// The reload carries only the enable flag plus the model name, number and name, so the
			// save writes the flag and the same record supplies the log text.
			scheme.set(ENABLE, true);
			SaveServiceHelper.save(new DynamicObject[] { scheme });
			String modelName = scheme.getString("model.name");
			String schemeNumber = scheme.getString("number");
			String result = String.format(ResManager.loadKDString("model:%1$s, scheme:%2$s,确认成功。", "DISchemeEditPlugin_4",
					"fi-bcm-formplugin", new Object[0]), modelName, schemeNumber);
			writeLog(operationEnable(), result);
			this.getView().showSuccessNotification(ResManager.loadKDString("确认成功。", "DISchemeEditPlugin_5",
					"fi-bcm-formplugin", new Object[0]));
		}
	}

	private void disableDim() {
		// Unconfirm is refused when no scheme is stored or when its status flag is true; only a
		// scheme whose status is false can be unconfirmed.
		Long schemeId = Long.parseLong(this.getPageCache().get(DISCHEME_ID));
		DynamicObject scheme = this.getScheme(schemeId);
		if (scheme == null) {
			this.getView().showErrorNotification(ResManager.loadKDString("请选择方案。", "DISchemeEditPlugin_6", "fi-bcm-formplugin", new Object[0]));
			return;
		} else if (scheme.getBoolean("status")) {
			this.getView().showErrorNotification(ResManager.loadKDString("只有禁用状态的方案，维度映射才能进行反确认。",
					"DISchemeEditPlugin_7", "fi-bcm-formplugin", new Object[0]));
			return;
		} else {
			// Read before the reload, because the narrower record loaded below does not include
			// extendstable.
			boolean isExtendstable = org.apache.commons.lang3.StringUtils.isNotBlank(scheme.getString("extendstable"));
			scheme.set(ENABLE, false);
			// 禁用
			scheme = BusinessDataServiceHelper.loadSingle(scheme.get("id"), "bcm_isscheme",
					"id, enable, status,model.name,number,name");
			scheme.set(ENABLE, false);
			SaveServiceHelper.save(new DynamicObject[] { scheme });
			String modelName = scheme.getString("model.name");
			String schemeNumber = scheme.getString("number");
			String result = String.format(ResManager.loadKDString("model:%1$s, scheme:%2$s,反确认成功。",
					"DISchemeEditPlugin_8", "fi-bcm-formplugin", new Object[0]), modelName, schemeNumber);
			writeLog(operationDisable(), result);
			// Schemes without an extends table have their import mode set back to MERGEIMPORT
			// after unconfirming.
			if (!isExtendstable) {
				ISImportModeUtil.updateImportMode(Tuple.create(scheme.getLong("id"), scheme.getString("number"),
						scheme.getString("name")), ISImpModeEnum.MERGEIMPORT);
			}
			// Also deletes the clear-data configuration rows that reference this scheme.
			QFilter[] qFilters = new QFilter[] { new QFilter("isscheme", "=", scheme.getLong("id")) };
			DeleteServiceHelper.delete("bcm_iscleardataconfig", qFilters);
			this.getView().showSuccessNotification(
					ResManager.loadKDString("反确认成功。", "DISchemeEditPlugin_9", "fi-bcm-formplugin", new Object[0]));

		}
	}

	/**
	 * Looks up a product by number and returns its id, or 0 when no product has that number.
	 */
	private Long getProduct(String name) {
		DynamicObject product = QueryServiceHelper.queryOne("bcm_isproduct", "id",
				new QFilter[] { new QFilter("number", "=", name) });
		return product == null ? 0 : product.getLong("id");
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// Cancels the whole row delete when any selected row is a preset row (issyspreset "0");
		// non-preset rows in the same selection are not deleted either.
		if (args.getSource() instanceof DeleteEntry) {
			EntryGrid entry = this.getControl(ENTRYENTITY);
			int[] selectRows = entry.getSelectRows();

			for (int selectRow : selectRows) {
				DynamicObject dy = this.getModel().getEntryRowEntity(ENTRYENTITY, selectRow);
				if ("0".equals(dy.getString(ISSYSPRESET))) {
					this.getView().showTipNotification(ResManager.loadKDString("系统预置数据不可删除。",
							"DISchemeEditPlugin_28", "fi-bcm-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		// A freshly added row is marked non-preset and locked, and its flow number becomes the
		// current maximum plus one. The new row is itself in the stream, so its own initial value
		// takes part; for example rows numbered 1 to 4 plus a new row at 0 give the new row 5.
		if (args.getSource() instanceof NewEntry) {
			int selectRow = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
			this.getView().setEnable(false, selectRow, new String[] { ISSYSPRESET });
			Optional<Integer> flowparam = this.getModel().getEntryEntity(ENTRYENTITY).stream()
					.map(e -> e.getInt(FLOWPARAM)).max(Comparator.comparing(x -> x));
			if (flowparam.isPresent()) {
				this.getModel().setValue(FLOWPARAM, flowparam.get() + 1, selectRow);
			}
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		// btn_save runs the full save path, enable confirms dimension mapping, disable unconfirms,
		// and btn_exit does nothing here.
		switch (key) {
			case "btn_save":
				actionSave();
				break;
			case ENABLE:
				checkDimCompletion();
				break;
			case DISABLE:
				disableDim();
				break;
			case "btn_exit":
			default:
				break;
		}

	}

	@Override
	public void checkPerm(String opkey) {
		// Save is checked as an add permission when the form opened in ADDNEW status and as an
		// edit permission otherwise.
		if (BTN_SAVE.equals(opkey)) {
			OperationStatus status = this.getView().getFormShowParameter().getStatus();
			if (OperationStatus.ADDNEW == status) {
				opkey = "btn_add";
			} else {
				opkey = "btn_edit";
			}
		}
		super.checkPerm(opkey);
	}

	@Override
	public String getPermEntity(String entityId) {
		// Permissions are always checked against the scheme list entity, whatever entity is passed
		// in.
		return "di_schemelist";
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		switch (name) {
			case "sourceobj":
				// Replacing an already chosen source object deletes this scheme's base-entity list
				// and its dimension mappings in the database at once, before any save.
				if (e.getChangeSet()[0].getOldValue() != null
						&& e.getChangeSet()[0].getOldValue() != e.getChangeSet()[0].getNewValue()) {
					Long schemeId = Long.parseLong(this.getPageCache().get(DISCHEME_ID));
					cleanBaseEntList(schemeId);
					cleanMapping(schemeId);
					this.getModel();
				}
				// Any source-object change rebuilds the options and resets the parameter rows.
				this.setSrcParamItems();
				this.updateSchemeParam();
				break;
			case "targtype":
				// The data-source value is corrected before its items are rebuilt and the fields
				// re-laid out, so the layout is computed from a value the new target type offers.
				this.updateDataSrcTypeValue();
				this.setDataSrcTypeItems();
				this.setFieldVisibleAndMustInput(true);
				this.setSrcParamItems();
				this.updateSchemeParam();
				break;
			case "datasrctype":
				this.setFieldVisibleAndMustInput(true);
				this.setSrcParamItems();
				// The adaptor defaults for metric and text are applied after the option lists are
				// built.
				this.setMetric4ModelAdpter();
				this.updateSchemeParam();
				break;
			case "modelconfig":
				this.setSrcParamItems();
				break;
			case "extendstable":
				this.setSrcParamItems();
				this.updateSchemeParam();
				break;

			case "textfield":
			case "singlemetric":
				// Metric and text must differ; the field the user did not just edit is cleared.
				// For example picking "amount" as text while the metric is "amount" clears the
				// metric.
				if (StringUtils.isNotEmpty((String) this.getValue(TEXTFIELD))
						&& StringUtils.isNotEmpty((String) this.getValue(SINGLEMETRIC))
						&& this.getValue(TEXTFIELD).equals(this.getValue(SINGLEMETRIC))) {
					this.getModel().setValue(TEXTFIELD.equals(name) ? SINGLEMETRIC : TEXTFIELD, null);
					this.getView().showTipNotification(ResManager.loadKDString("度量值字段和文本值字段不可设置相同的选项。",
							"DISchemeEditPlugin_12", "fi-bcm-formplugin", new Object[0]));
				}
				break;
			case FLOWPARAM:
				Integer newValue = (Integer) e.getChangeSet()[0].getNewValue();
				// rowIndex is zero-based and seq one-based, so adding 1 excludes the edited row
				// itself from the duplicate check. For example editing row index 2 (seq 3) to 1
				// while seq 1 already holds 1 restores the old value.
				int rowIndex = e.getChangeSet()[0].getRowIndex() + 1;
				if (this.getModel().getEntryEntity(ENTRYENTITY).stream().filter(a -> a.getInt("seq") != rowIndex)
						.anyMatch(a -> a.getInt(name) == newValue.intValue())) {
					this.getView().showTipNotification(ResManager.loadKDString("流程参数序号不可存在相同值。",
							"DISchemeEditPlugin_31", "fi-bcm-formplugin", new Object[0]));
					this.getView().getModel().setValue(name, e.getChangeSet()[0].getOldValue(),
							e.getChangeSet()[0].getRowIndex());
					// Returning here also skips marking the page as changed, since the value was
					// restored.
					return;
				}
				break;
			case SRCEXTMODEL:
				this.setSrcParamNumber();
				if (e.getChangeSet()[0].getOldValue() != null
						&& e.getChangeSet()[0].getOldValue() != e.getChangeSet()[0].getNewValue()) {
					// Parameter rows are only reset when a previously chosen extends model is
					// replaced, not on the first choice.
					this.updateSchemeParam();
				}
				break;

			default:
				break;
		}
		// Marks the page as having unsaved changes whenever old and new values differ, including
		// after the cases above.
		if (e.getChangeSet()[0].getOldValue() != e.getChangeSet()[0].getNewValue()) {
			this.getPageCache().put(IS_CHANGED, "1");
		}
	}

	/**
	 * For target type "2" with a model adaptor of the current account (apptype "1") and a chosen
	 * extends model, fills the source-field and metric combos with the model's fixed dimensions,
	 * then the extends model's dimensions, then its fields. All values are lower-cased numbers. In
	 * any other case both combos get an empty list.
	 */
	private void setSrcParamNumber() {
		DynamicObject modelConfigObj = (DynamicObject) this.getModel().getValue(MODELCONFIG);

		List<ComboItem> itemlist = new ArrayList<>();
		if (modelConfigObj != null) {
			String accountId = RequestContext.get().getAccountId();
			if (accountId.equals(modelConfigObj.getString("datacenter"))
					&& "1".equals(modelConfigObj.getString("apptype"))) {
				Long modelId = MemberReader.findModelIdByShowNum(modelConfigObj.getString("modelNum"));
				if ("2".equals(this.getModel().getValue(TARGETTYPE)) && this.getModel().getValue(SRCEXTMODEL) != null) {
					String srcExtModel = (String) this.getModel().getValue(SRCEXTMODEL);
					DISchemeUtil.getFixedDim(modelId).forEach((k, v) -> {
						itemlist.add(new ComboItem(new LocaleString(v), k.toLowerCase()));
					});
					Long extendsModelId = DISchemeUtil.getExtendsModelId(srcExtModel, modelId);
					DISchemeUtil.getDimNumber2Name(extendsModelId).forEach((k, v) -> {
						itemlist.add(new ComboItem(new LocaleString(v), k.toLowerCase()));
					});
					DISchemeUtil.getFieldNumber2NameDTID(extendsModelId).forEach((k, v) -> {
						itemlist.add(new ComboItem(new LocaleString(v.p1), k.toLowerCase()));
					});
				}
			}
		}
		ComboEdit srcParamNumber = (ComboEdit) this.getControl(SRCPARAMNUMBER);
		srcParamNumber.setComboItems(itemlist);
		ComboEdit singleMetric = this.getControl(SINGLEMETRIC);
		singleMetric.setComboItems(itemlist);
	}

	/**
	 * A model adaptor fixes metric to "money" and text to "text" and locks both; any other type
	 * clears them and unlocks them.
	 */
	private void setMetric4ModelAdpter() {
		if (this.getModel().getValue(DATASRCTYPE) != null
				&& DIDataSrcTypeEnum.ModelAdptor.getValue().equals(this.getModel().getValue(DATASRCTYPE))) {
			this.getModel().setValue(SINGLEMETRIC, "money");
			this.getModel().setValue(TEXTFIELD, "text");
			this.getView().setEnable(false, new String[] { SINGLEMETRIC, TEXTFIELD });
		} else {
			this.getModel().setValue(SINGLEMETRIC, null);
			this.getModel().setValue(TEXTFIELD, null);
			this.getView().setEnable(true, new String[] { SINGLEMETRIC, TEXTFIELD });
		}

	}

	/**
	 * 目标类型切换后，将不支持的数据源类别重置为集成服务云对象
	 */
	private void updateDataSrcTypeValue() {

		// Resets the data-source type to "1" when the new target type is "2" and the value is the
		// model adaptor or EAS report push, or when the target type is "1" and the value is the
		// model adaptor.
		String targetType = (String) this.getModel().getValue(TARGETTYPE);
		String dataSrcType = (String) this.getModel().getValue(DATASRCTYPE);

		if ("2".equals(targetType) && (DIDataSrcTypeEnum.ModelAdptor.getValue().equals(dataSrcType) ||
				DIDataSrcTypeEnum.EASReportPush.getValue().equals(dataSrcType))) {
			this.getModel().setValue(DATASRCTYPE, "1");
		}
		if ("1".equals(targetType) &&
				DIDataSrcTypeEnum.ModelAdptor.getValue().equals(dataSrcType)) {
			this.getModel().setValue(DATASRCTYPE, "1");
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// Prompts only for unsaved changes on a scheme whose status is not enabled, since an
		// enabled scheme cannot be saved anyway.
		if ("1".equals(this.getPageCache().get(IS_CHANGED)) && !isEnable()) {

			this.getView().showConfirm(ResManager.loadKDString("方案发生了变化，是否进行保存？",
							"DISchemeEditPlugin_13", "fi-bcm-formplugin", new Object[0]),
					MessageBoxOptions.YesNo,
					new ConfirmCallBackListener("save_comfirm", this));
			// 取消关闭，等待用户确认
			e.setCancel(true);
		}
	}

	private void cleanMapping(Long schemeId) {
		// Gathers the mapping ids for the scheme, then deletes them in their own transaction.
		Map<String, Set<Long>> ids = this.getDeleteMappingIds(schemeId);
		Set<Long> deleteIds = new HashSet<>(ids.get("deleteIds"));
		Set<Long> deleteTagIds = new HashSet<>(ids.get("deleteTagIds"));
		Set<Long> deleteSrcIds = new HashSet<>(ids.get("deleteSrcIds"));
		this.doDeleteMapping(deleteIds, deleteTagIds, deleteSrcIds);
	}

	private void cleanBaseEntList(Long schemeId) {
		// Deletes every base-entity list row tied to the scheme.
		QFilter filter = new QFilter("scheme", "=", schemeId);
		DeleteServiceHelper.delete("bcm_isbaseentlist", new QFilter[] { filter });
	}

	/**
	 * Returns null when no scheme has this id, which callers treat as an unsaved scheme.
	 */
	private DynamicObject getScheme(Long Id) {
		return BusinessDataServiceHelper.loadSingle("bcm_isscheme",
				"id,sourceobj,enable,issrc,istarg,model,status,extendstable",
				new QFilter[] { new QFilter("id", "=", Id) });
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {

		String callBackId = messageBoxClosedEvent.getCallBackId();
		// Yes saves through actionSave and keeps the form open; since a successful save removes
		// the changed flag, the next close does not prompt. No drops the flag and closes without
		// saving.
		if ("save_comfirm".equals(callBackId)) {
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				actionSave();
			} else {
				this.getPageCache().remove(IS_CHANGED);
				this.getView().close();
			}
		} else if ("specialmapping".equals(callBackId)) {
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				saveScheme();
				deleteSpecialMappingData();
				clearTableRout();
			} else if (messageBoxClosedEvent.getResult() == MessageBoxResult.No) {
				saveScheme();
				clearTableRout();
			}
			if (messageBoxClosedEvent.getResult() != MessageBoxResult.Cancel) {
				this.getPageCache().remove(IS_CHANGED);
			}
		} else if ("mapping".equals(callBackId)) {
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				saveScheme();
				clearTableRout();
			} else if (messageBoxClosedEvent.getResult() == MessageBoxResult.No) {
				// 复选框设置为false
				this.getModel().setValue(IS_SPECIAL_MAPPING, 0);
				this.getPageCache().remove(IS_CHANGED);
			}
		}
	}

	private void clearTableRout() {
		// Route data is only cleared when some exists for this scheme.
		if (DIIntegrationUtil.existTableRouteData(Long.parseLong(this.getPageCache().get(DISCHEME_ID)))) {
			DIIntegrationUtil.clearTableRoute(Long.parseLong(this.getPageCache().get(DISCHEME_ID)));
			log.info("do clearTableRoute。");
		}
	}

	private void saveScheme() {
		// Saves first, then locks the key fields and drops the changed flag, so a failing save
		// leaves the form editable and still marked as changed.
		doSaveScheme();
		this.setControlEnable();
		this.getView().showSuccessNotification(
				ResManager.loadKDString("保存成功。", "DISchemeEditPlugin_17", "fi-bcm-formplugin", new Object[0]),
				5000);
		this.getPageCache().remove(IS_CHANGED);
	}

	private void deleteSpecialMappingData() {
		// Finds this scheme's special-type dimension map with queryOne, then deletes its default
		// mappings, the map itself and its member mappings by that id.
		Long schemeId = Long.parseLong(this.getPageCache().get(DISCHEME_ID));
		QFBuilder qf = new QFBuilder();
		qf.add("scheme", "=", schemeId);
		qf.add("mappedtype", "=", DimMappTypeEnum.SPECIAL.getCode());
		Long mapTypeId = QueryServiceHelper.queryOne("bcm_isdimmap", "id", qf.toArray()).getLong("id");
		DISchemeUtil.deleteDefMapping(Collections.singleton(mapTypeId));
		DeleteServiceHelper.delete("bcm_isdimmap", new QFilter("id", "in", mapTypeId).toArray());
		DISchemeUtil.deleteMemberMap(Collections.singleton(mapTypeId));
	}

	/**
	 * Sorts the scheme's dimension maps by type. SINGLE maps are deleted whole; TARGET_DEFAULT and
	 * SRC_DEFAULT contribute their target or source entry row ids. Maps of any other type, such as
	 * SPECIAL, are left alone.
	 */
	private Map<String, Set<Long>> getDeleteMappingIds(Long schemeId) {
		Map<String, Set<Long>> ids = new HashMap<>();
		Set<Long> deleteIds = new HashSet<>();
		Set<Long> deletetagIds = new HashSet<>();
		Set<Long> deletesrcIds = new HashSet<>();
		QFilter filter = new QFilter("scheme", "=", schemeId);
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bcm_isdimmap",
				"id,mappedtype,isdimmaptargentry,isdimmapsrcentry", new QFilter[] { filter });
		for (DynamicObject dyo : dynamicObjects) {
			String mappedtype = dyo.getString("mappedtype");
			if (DimMappTypeEnum.SINGLE.getCode().equals(mappedtype)) {
				deleteIds.add(dyo.getLong("id"));
			} else if (DimMappTypeEnum.TARGET_DEFAULT.getCode().equals(mappedtype)) {
				DynamicObjectCollection dynamicObjectTag = (DynamicObjectCollection) dyo.get("isdimmaptargentry");
				for (DynamicObject dynamicObject : dynamicObjectTag) {
					deletetagIds.add(dynamicObject.getLong("id"));
				}

			} else if (DimMappTypeEnum.SRC_DEFAULT.getCode().equals(mappedtype)) {
				DynamicObjectCollection dynamicObjectSrc = (DynamicObjectCollection) dyo.get("isdimmapsrcentry");

				for (DynamicObject dynamicObject : dynamicObjectSrc) {
					deletesrcIds.add(dynamicObject.getLong("id"));
				}

			}
		}
		ids.put("deleteIds", deleteIds);
		ids.put("deleteTagIds", deletetagIds);
		ids.put("deleteSrcIds", deletesrcIds);
		return ids;
	}

	private void doDeleteMapping(Set<Long> deleteIds, Set<Long> deletetagIds, Set<Long> deletesrcIds) {
		try {
			// Runs in a new transaction. Entry rows are removed first because deleteDefMapping
			// adds maps left with no rows to deleteIds, which the last block then deletes together
			// with their single and group mappings. Failures are logged and rolled back, not
			// rethrown, so the calling property change carries on.
			try (TXHandle tx = TX.requiresNew()) {
				try {
					if (deletetagIds.size() > 0) {
						deleteDefMapping(deleteIds, deletetagIds, "isdimmaptargentry");
					}
					if (deletesrcIds.size() > 0) {
						deleteDefMapping(deleteIds, deletesrcIds, "isdimmapsrcentry");
					}

					if (deleteIds.size() > 0) {
						DeleteServiceHelper.delete("bcm_isdimmap",
								new QFilter("id", "in", deleteIds).toArray());
						DeleteServiceHelper.delete("bcm_issinglemap",
								new QFilter("dimmapid", "in", deleteIds).toArray());
						DeleteServiceHelper.delete("bcm_isgroupmap",
								new QFilter("dimmapid", "in", deleteIds).toArray());
					}

				} catch (Exception e1) {
					log.error(String.format("delete mapping inner failed: %s",
							ThrowableHelper.generateFirstThreadCauseMessageInfo(e1, 30)));
					tx.markRollback();
				}
			}
		} catch (Exception e) {
			log.error(String.format("delete mapping out failed: %s",
					ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30)));
		}
	}

	/**
	 * Loads every dimension map owning any listed entry row, removes those rows, and saves the
	 * maps. A map whose entry collection ends up empty has its id added to the caller's deleteIds
	 * set, so it is deleted afterwards; for example a map with two target rows, both listed, is
	 * removed entirely.
	 */
	private void deleteDefMapping(Set<Long> deleteIds, Set<Long> deletetagIds, String entry) {
		MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("bcm_isdimmap");
		List<Object> queryPrimaryKeys = QueryServiceHelper.queryPrimaryKeys("bcm_isdimmap",
				new QFilter(entry + ".id", "in", deletetagIds).toArray(), null, -1);
		DynamicObject[] loads = BusinessDataServiceHelper.load(queryPrimaryKeys.toArray(), dataEntityType);
		for (DynamicObject load : loads) {
			DynamicObjectCollection dynamicObjectCollection = load.getDynamicObjectCollection(entry);
			Iterator<DynamicObject> iterator = dynamicObjectCollection.iterator();
			while (iterator.hasNext()) {
				DynamicObject next = iterator.next();
				if (deletetagIds.contains(next.getLong("id"))) {
					iterator.remove();
				}
			}
			if (dynamicObjectCollection.size() <= 0) {
				deleteIds.add(load.getLong("id"));
			}
		}
		SaveServiceHelper.save(loads);
	}

	private void actionSave() {
		// A scheme whose stored status is true cannot be saved, and only a tip is shown.
		if (this.isEnable()) {
			this.getView().showTipNotification(
					ResManager.loadKDString("方案已启用不能保存。",
							"DISchemeEditPlugin_24", "fi-bcm-formplugin",
							new Object[0]),
					3000);
		} else if (checkMustInputNotSaveInValidator() && this.validateNumber() && this.validateDate()
				&& this.validateSchemeParam()) {
			if (QueryServiceHelper.exists("bcm_isscheme", Long.parseLong(this.getPageCache().get(DISCHEME_ID)))) {
				Boolean pageFlag = (Boolean) this.getModel().getValue(IS_SPECIAL_MAPPING);
				Boolean DBFlag = DIIntegrationUtil
						.getSpecialMappingStatus(Long.parseLong(this.getPageCache().get(DISCHEME_ID)));
				Boolean existTableRoute = DIIntegrationUtil
						.existTableRouteData(Long.parseLong(this.getPageCache().get(DISCHEME_ID)));
				// For a stored scheme, switching special mapping off asks whether to delete the
				// special mapping. Switching it on asks first only when route data already exists.
				// Every other case, and every new scheme, saves directly.
				if (!pageFlag && DBFlag) {
					// 提示关闭开关后会改变维度成员映射
					this.doConfirm(existTableRoute);
				} else if (!DBFlag && pageFlag && existTableRoute) {
					doSpecialMapping();
				} else {
					saveScheme();
				}
			} else {
				saveScheme();
			}
		}
	}

	/**
	 * Asks with Yes/No/Cancel whether to turn special mapping on; the answer arrives in
	 * confirmCallBack as "mapping".
	 */
	private void doSpecialMapping() {
		String noticeStr = ResManager.loadKDString("开启特殊映射开关将会改变维度映射字段并清除集成方案历史数据。",
				"DISchemeEditPlugin_37", "fi-bcm-formplugin", new Object[0]);
		String checkStr = ResManager.loadKDString("请选择是否开启特殊映射开关?", "DISchemeEditPlugin_38",
				"fi-bcm-formplugin", new Object[0]);
		this.getView().showConfirm(checkStr, noticeStr, MessageBoxOptions.YesNoCancel, ConfirmTypes.Default,
				new ConfirmCallBackListener("mapping", this));

	}

	/**
	 * Asks whether to delete the special and member mappings; the wording depends on whether route
	 * data exists, but both answers arrive as "specialmapping".
	 */
	private void doConfirm(Boolean existTableRoute) {
		String noticeStr = ResManager.loadKDString("关闭特殊映射开关将会改变维度映射字段并清除集成方案历史数据。",
				"DISchemeEditPlugin_35", "fi-bcm-formplugin", new Object[0]);
		String checkStr = ResManager.loadKDString("请选择是否删除方案特殊映射及成员映射?", "DISchemeEditPlugin_36",
				"fi-bcm-formplugin", new Object[0]);
		if (existTableRoute) {
			this.getView().showConfirm(checkStr, noticeStr, MessageBoxOptions.YesNoCancel, ConfirmTypes.Default,
					new ConfirmCallBackListener("specialmapping", this));
		} else {
			String prompt = ResManager.loadKDString("关闭特殊映射开关，是否删除方案的特殊映射及成员映射?",
					"DISchemeEditPlugin_32", "fi-bcm-formplugin", new Object[0]);
			this.getView().showConfirm(prompt, MessageBoxOptions.YesNoCancel,
					new ConfirmCallBackListener("specialmapping", this));
		}
	}

	/**
	 * 锁定已保存方案的目标类型、源对象、数据源类别、模型适配器和数据表
	 */
	private void setControlEnable() {
		// Called after loading and after each save, so a stored scheme's type, source, adaptor and
		// table can no longer be changed on this form.
		this.getView().setEnable(Boolean.FALSE,
				new String[] { TARGETTYPE, SOURCEOBJ, DATASRCTYPE, MODELCONFIG, EXTENDSTABLE });
		if (DIDataSrcTypeEnum.ModelAdptor.getValue().equals(this.getModel().getValue(DATASRCTYPE))) {
			this.getView().setEnable(false, new String[] { SINGLEMETRIC, TEXTFIELD });
		}
	}

	private boolean validateDate() {
		Date expiringDate = this.getModel().getValue(EXPIRINGDATE) == null ? null
				: (Date) this.getModel().getValue(EXPIRINGDATE);
		Date effectiveDate = (Date) this.getModel().getValue(EFFECTIVEDATE);
		// The expiring date is optional. Equal dates pass because after() is strict; for example
		// an effective date later than the expiring date fails.
		if (expiringDate != null && effectiveDate.after(expiringDate)) {
			this.getView().showTipNotification(ResManager.loadKDString("填写的“失效日期”不能早于“生效日期”。",
					"DISchemeEditPlugin_18", "fi-bcm-formplugin", new Object[0]));
			return false;
		}

		return true;
	}

	private boolean validateNumber() {
		String number = (String) this.getModel().getValue(NUMBER);
		// \w in Java matches ASCII letters, digits and underscore by default, so "A_01" passes and
		// "A-01" fails.
		String regEx = "^\\w+$";
		Pattern pattern = Pattern.compile(regEx);
		Matcher matcher = pattern.matcher(number);
		if (!matcher.matches()) {
			this.getView().showTipNotification(ResManager.loadKDString(
					"编码不可包含数字，字母和下划线以外的字符，请修改后重试。",
					"DISchemeEditPlugin_19", "fi-bcm-formplugin", new Object[0]));
			return false;
		}

		// Metric and text are checked for equality again at save, in case the values were set
		// without going through propertyChanged.
		if (StringUtils.isNotEmpty((String) this.getValue(TEXTFIELD))
				&& StringUtils.isNotEmpty((String) this.getValue(SINGLEMETRIC))
				&& this.getValue(TEXTFIELD).equals(this.getValue(SINGLEMETRIC))) {
			this.getView().showTipNotification(ResManager.loadKDString("度量值字段和文本值字段不可设置相同的选项。",
					"DISchemeEditPlugin_12", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		String extendstable = (String) this.getModel().getValue(EXTENDSTABLE);
		// The table name must pass the same pattern and must not start with a digit; for example
		// "t_1" passes and "1t" fails.
		if (StringUtils.isNotEmpty(extendstable) && (!pattern.matcher(extendstable).matches() || extendstable.matches("^\\d.*"))) {
			this.getView().showTipNotification(ResManager.loadKDString(
					"数据表不可包含数字，字母和下划线以外的字符，不能以数字开头，请修改后重试。",
					"DISchemeEditPlugin_33", "fi-bcm-formplugin", new Object[0]));
			return false;
		}

		String targetType = (String) this.getModel().getValue(TARGETTYPE);
		// Unless the target type is "2", the table must already exist on the BCM route under its
		// own name or with a "$map" suffix.
		if (!"2".equals(targetType) && StringUtils.isNotEmpty(extendstable)
				&& !DB.exitsTable(BCMConstant.DBROUTE, extendstable)
				&& !DB.exitsTable(BCMConstant.DBROUTE, extendstable + "$map")) {
			this.getView().showTipNotification(ResManager.loadKDString("当前数据表不存在。",
					"DISchemeEditPlugin_34", "fi-bcm-formplugin", new Object[0]), 5000);
			return false;
		}

		// Duplicate checks cover the other schemes of the same model, excluding this scheme's own
		// id: codes compare case-insensitively, names exactly.
		QFBuilder qf = new QFBuilder(MODEL, "=",
				((DynamicObject) this.getModel().getValue(MODEL)).getLong("id"));
		qf.add("id", "!=", Long.parseLong(this.getPageCache().get(DISCHEME_ID)));
		DynamicObjectCollection schemes = QueryServiceHelper.query("bcm_isscheme", "number,name", qf.toArray());
		if (schemes.stream().anyMatch(scheme -> number.equalsIgnoreCase(scheme.getString("number")))) {
			this.getView().showTipNotification(ResManager.loadKDString("存在相同编码的方案, 修改编码后重试。",
					"DISchemeEditPlugin_20", "fi-bcm-formplugin", new Object[0]), 5000);
			return false;
		}
		if (schemes.stream().anyMatch(scheme -> scheme.getString(NAME).equals(this.getValue(NAME).toString()))) {
			this.getView().showTipNotification(ResManager.loadKDString("存在相同名称的方案, 修改名称后重试。",
					"DISchemeEditPlugin_21", "fi-bcm-formplugin", new Object[0]), 5000);
			return false;
		}

		return true;
	}

	private boolean validateSchemeParam() {
		IClientViewProxy viewProxy = this.getView().getService(IClientViewProxy.class);
		Map<String, Object> controlMetaState = viewProxy.getControlMetaState(SRCPARAMNUMBER);
		if (controlMetaState.containsKey("st")) {
			// The "st" entry of the control's client state holds the combo items currently shown
			// for the source field. Each item is a list whose first element is used as the
			// item value. If the state has no "st" key, the whole parameter check is skipped and
			// the method returns true.
			List<List<String>> st = (List<List<String>>) controlMetaState.get("st");
			// This is the set of option values the source field combo currently offers. A source
			// field set on a parameter row passes only if its value is in this set.
			Set<String> itemLists = st.stream().map(e -> e.get(0)).collect(Collectors.toSet());
			List<DynamicObject> entryentity = this.getModel().getEntryEntity(ENTRYENTITY);
			// Flow numbers and names seen so far; a repeat of either stops the check at the row
			// where it recurs.
			Set<Integer> flowParams = new HashSet<>(16);
			Set<String> names = new HashSet<>(16);
			for (DynamicObject dy : entryentity) {
				// Per-row checks in order: empty name, repeated name, a row marked canbenull "0"
				// without a default, and a repeated flow number. The first failure shows that
				// row's seq.
				if (StringUtils.isEmpty(dy.getString(PARAMNAME))) {
					this.getView().showTipNotification(
							String.format(
									ResManager.loadKDString("方案参数列表中第%s行参数名称不可为空",
											"DISchemeEditPlugin_26",
											"fi-bcm-formplugin", new Object[0]),
									dy.get("seq")),
							3000);
					return false;
				}

				if (names.contains(dy.getString(PARAMNAME))) {
					this.getView().showTipNotification(
							String.format(
									ResManager.loadKDString("方案参数列表中第%s行参数名称已重复",
											"DISchemeEditPlugin_27",
											"fi-bcm-formplugin", new Object[0]),
									dy.get("seq")),
							3000);
					return false;
				}
				names.add(dy.getString(PARAMNAME));
				if ("0".equals(dy.getString(CANBENULL)) && StringUtils.isEmpty(dy.getString(DEFAULTVALUE))) {
					this.getView().showTipNotification(
							String.format(
									ResManager.loadKDString("方案参数列表中第%s行默认值不可为空",
											"DISchemeEditPlugin_25",
											"fi-bcm-formplugin", new Object[0]),
									dy.get("seq")),
							3000);
					return false;
				}
				if (flowParams.contains(dy.getInt(FLOWPARAM))) {
					this.getView().showTipNotification(
							String.format(
									ResManager.loadKDString("方案参数列表中第%s行流程参数序号已重复",
											"DISchemeEditPlugin_30",
											"fi-bcm-formplugin", new Object[0]),
									dy.get("seq")),
							3000);
					return false;
				}
				flowParams.add(dy.getInt(FLOWPARAM));
			}
			// Unlike the row checks, this collects every unavailable source value and reports them
			// all in one tip, comma-joined.
			List<String> errorFields = entryentity.stream()
					.map(e -> e.getString(SRCPARAMNUMBER))
					.filter(e -> StringUtils.isNotEmpty(e) && !itemLists.contains(e))
					.collect(Collectors.toList());
			if (!errorFields.isEmpty()) {
				this.getView().showTipNotification(String.format(
						ResManager.loadKDString("方案参数列表中源字段设置中存在不可用的值：%s", "DISchemeEditPlugin_29",
								"fi-bcm-formplugin", new Object[0]),
						String.join(",", errorFields)), 3000);
				return false;
			}
		}
		return true;
	}

	/**
	 * True only when the scheme is stored and its status flag is true; an unsaved scheme is never
	 * enabled.
	 */
	private boolean isEnable() {
		if (QueryServiceHelper.exists("bcm_isscheme", Long.parseLong(this.getPageCache().get(DISCHEME_ID)))) {
			DynamicObject scheme = BusinessDataServiceHelper.loadSingle(
					Long.parseLong(this.getPageCache().get(DISCHEME_ID)), "bcm_isscheme", "status");
			if (scheme != null && scheme.getBoolean("status")) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	private void doSaveScheme() {
		// Existence decides between updating the loaded record and building a new one under the
		// cached id.
		boolean newAdd = !QueryServiceHelper.exists("bcm_isscheme", Long.parseLong(this.getPageCache().get(DISCHEME_ID)));
		DynamicObject diScheme;
		if (!newAdd) {
			diScheme = BusinessDataServiceHelper.loadSingle(Long.parseLong(this.getPageCache().get(DISCHEME_ID)),
					"bcm_isscheme");
		} else {
			diScheme = BusinessDataServiceHelper.newDynamicObject("bcm_isscheme");
		}
		// 设置方案ID
		diScheme.set("id", this.getPageCache().get(DISCHEME_ID));
		// 是否修改了度量值字段或文本值字段选项
		boolean isSynClearRouteTable = !newAdd && (ObjectUtils.notEqual(diScheme.get(SINGLEMETRIC), this.getModel().getValue(SINGLEMETRIC))
				|| ObjectUtils.notEqual(diScheme.get(TEXTFIELD), this.getModel().getValue(TEXTFIELD)));
		Arrays.stream(mainDataSelector).forEach(f -> {
			diScheme.set(f, this.getModel().getValue(f));
		});
		// Every save sets the creator to the current user and resets status to "0".
		diScheme.set("creator", RequestContext.get().getCurrUserId());
		diScheme.set("status", "0");
		String tarType = diScheme.getString("targtype");
		String dataSrcType = diScheme.getString("datasrctype");
		String issrcNumber = null;
		// The source product follows the data-source type, with a distinct product for target type
		// "2" except for EAS report push. An unmatched type or an unknown product keeps the issrc
		// value copied from the form.
		if (DIDataSrcTypeEnum.InServiceObj.getValue().equals(dataSrcType)) {
			issrcNumber = "2".equals(tarType) ? IntegrateProductEnum.DIISCEXProduct.getNumber() : IntegrateProductEnum.DIProduct.getNumber();
		} else if (DIDataSrcTypeEnum.CurSysTable.getValue().equals(dataSrcType)) {
			issrcNumber = "2".equals(tarType) ? IntegrateProductEnum.DIMIDEXProduct.getNumber() : IntegrateProductEnum.DIMIDProduct.getNumber();
		} else if (DIDataSrcTypeEnum.ModelAdptor.getValue().equals(dataSrcType)) {
			issrcNumber = "2".equals(tarType) ? IntegrateProductEnum.DICMEXTProduct.getNumber() : IntegrateProductEnum.DICMProduct.getNumber();
		} else if (DIDataSrcTypeEnum.EASReportPush.getValue().equals(dataSrcType)) {
			issrcNumber = IntegrateProductEnum.DIPUSH2EASREPProduct.getNumber();
		}
		if (StringUtils.isNotEmpty(issrcNumber)) {
			DynamicObject middle = BusinessDataServiceHelper.loadSingle("bcm_isproduct", "id,name,number",
					new QFilter[] { new QFilter("number", "=", issrcNumber) });
			if (middle != null) {
				diScheme.set("issrc", middle);
			}
		}
		// Stored parameter rows are rebuilt from the form each time; rows with an empty name are
		// dropped.
		List<DynamicObject> entryentity = this.getModel().getEntryEntity(ENTRYENTITY);
		List<DynamicObject> entryEntityList = new ArrayList<>(entryentity.size());

		for (DynamicObject dyn : entryentity) {
			// 参数名称为空的行不保存
			if (ObjectUtils.isEmpty(dyn.get("paramname"))) {
				continue;
			}
			DynamicObject dyo = new DynamicObject(
					diScheme.getDynamicObjectCollection("entryentity").getDynamicObjectType());
			Arrays.stream(entryFields).forEach(f -> {
				dyo.set(f, dyn.get(f));
			});
			entryEntityList.add(dyo);
		}

		diScheme.set("entryentity", entryEntityList);
		Boolean pageFlag = (Boolean) this.getModel().getValue(IS_SPECIAL_MAPPING);

		// Inside one transactional call: save the scheme, save its permission class, run the
		// base-entity auto-creation, create default dimension maps only when the scheme has none,
		// build special maps when the switch is on, and clear route data when metric or text
		// changed.
		PlatUtil.executeWithTX((tx) -> {
			SaveServiceHelper.save(new DynamicObject[] { diScheme });
			PermClassEntityHelper.savePermClass("bcm_isscheme", diScheme.getLong("id"), diScheme.getLong("model.id"),
					this.getModel().getValue(PERM_CLASS));
			new DIBaseEntAutoCreateService(diScheme.getLong("id")).excute();
			if (needAddDimMap(diScheme.getLong("id"))) {
				this.saveDefDimMap(diScheme.getLong("id"));
			}
			if (pageFlag) {
				// 保存特殊映射
				this.saveAllDimMap(diScheme.getLong("id"));
			}
			if (isSynClearRouteTable) {
				DIIntegrationUtil.clearTableRoute(diScheme.getLong("id"));
			}
		});

	}

	/**
	 * 根据集成方案的ID，获取权限类
	 * 
	 * @param entityId
	 *                 集成方案Id
	 * @return 权限类Do
	 */
	private DynamicObject getPermClass(Long entityId) {
		// Looks in the cache for the permission-class link of this scheme within the current
		// model; returns null when none exists.
		QFilter qFilter = new QFilter(MODEL, "=", getModelId());
		qFilter.and("entityname", "=", "bcm_isscheme");
		qFilter.and("entityid", "=", entityId);
		DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache("bcm_permclass_entity",
				"permclass,permclass.number", qFilter.toArray());
		if (Objects.isNull(dy)) {
			return null;
		}
		return dy.getDynamicObject("permclass");
	}

	/**
	 * True when the scheme has no dimension map rows yet, so default maps are only created once.
	 */
	private Boolean needAddDimMap(Long schemeId) {
		QFBuilder filter = new QFBuilder("scheme", "=", schemeId);
		return !QueryServiceHelper.exists("bcm_isdimmap", filter.toArray());
	}

	private void saveDefDimMap(Long schemeId) {
		QFilter qfScheme = new QFilter("id", "=", schemeId);
		// Reloads the saved scheme with the fields the mapping service reads, including
		// datasrctype, which saveAllDimMap does not select.
		DynamicObject schemeDy = BusinessDataServiceHelper.loadSingle("bcm_isscheme",
				"id, name, number,model.id,extendstable,extendsmodel,datasrctype", qfScheme.toArray());
		DimMapService dimMapService = new DimMapService(schemeDy);
		dimMapService.insertDimPerData();
	}

	private void saveAllDimMap(Long schemeId) {
		QFilter qfScheme = new QFilter("id", "=", schemeId);
		DynamicObject schemeDy = BusinessDataServiceHelper.loadSingle("bcm_isscheme",
				"id, name, number,model.id,extendstable,extendsmodel", qfScheme.toArray());
		DimMapService dimMapService = new DimMapService(schemeDy);
		dimMapService.createSpecialDimMap();

	}

	private boolean checkMustInputNotSaveInValidator() {
		boolean canSave = true;
		// Insertion order is kept, so the always-required fields come first and then the
		// type-specific ones; a key present in both lists is counted once.
		Map<String, String> fieldMap = new LinkedHashMap<>(16);
		Arrays.stream(mustInput4All).forEach(f -> {
			String s = fieldMap.put(f, ((FieldEdit) this.getControl(f)).getProperty().getDisplayName().getLocaleValue());
		});

		String mustInput = this.getPageCache().get("mustInput");
		if (StringUtils.isNotEmpty(mustInput)) {
			String[] inputs = mustInput.split(",");
			Arrays.stream(inputs).forEach(f -> {
				String s = fieldMap.put(f, ((FieldEdit) this.getControl(f)).getProperty().getDisplayName().getLocaleValue());
			});
		}

		StringJoiner message = new StringJoiner("，");
		fieldMap.forEach((k, v) -> {
			Object value = this.getModel().getValue(k);
			// Multilingual values are turned into strings so an empty localized name counts as
			// empty.
			if (value instanceof OrmLocaleValue) {
				value = value.toString();
			}
			// Every empty field is focused and named, and all names go into one tip joined by a
			// full-width comma; import mode is exempt for EAS report push.
			if (ObjectUtils.isEmpty(value) && !iSEASReportPushAndImportMode(k)) {
				((FieldEdit) this.getControl(k)).setFocus(true);
				message.add("\"" + v + "\"");
			}
		});

		if (message.length() > 0) {
			this.getView().showTipNotification(ResManager.loadKDString("%s 等为必填项，不可为空。",
					"DISchemeEditPlugin_23", "fi-bcm-formplugin", new Object[] { message.toString() }),
					3000);
			canSave = false;
		}
		return canSave;
	}

	/**
	 * 当前字段是导入类型，并且数据源类别为EAS报表推送时返回true，跳过必填校验
	 */
	private Boolean iSEASReportPushAndImportMode(String k) {
		// True only for the import-mode field while the data-source type is EAS report push.
		if ("importmodeid".equals(k)
				&& DIDataSrcTypeEnum.EASReportPush.getValue().equals(this.getModel().getValue("datasrctype"))) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String key = evt.getProperty().getName();
		Long modelId = ((DynamicObject) this.getModel().getValue(MODEL)).getLong("id");
		switch (key) {
			// Import mode offers only modes of this model whose scheme is 0, that is modes not
			// bound to a scheme.
			case IMPORTMODEID:
				List<QFilter> qfList = new ArrayList<>();
				qfList.add(new QFilter("model", "=", modelId));
				qfList.add(new QFilter("scheme", "=", 0L));
				evt.setCustomQFilters(qfList);
				break;
			// Extends models and permission classes are limited to the scheme's model.
			case EXTENDSMODEL:
			case PERM_CLASS:
				List<QFilter> qfList1 = new ArrayList<>();
				qfList1.add(new QFilter("model", "=", modelId));
				evt.setCustomQFilters(qfList1);
				break;

			default:
				break;
		}
	}

	/**
	 * Each option shows "number name" and stores the number; the map is a HashMap, so option order
	 * is not fixed.
	 */
	private void setSrcExtModelItem(Long modelId) {
		ComboEdit ce = (ComboEdit) this.getControl(SRCEXTMODEL);
		List<ComboItem> items = new ArrayList<ComboItem>(10);
		this.getExtendsModel(modelId).forEach((k, v) -> {
			items.add(new ComboItem(new LocaleString(k + " " + v), k));
		});
		ce.setComboItems(items);
	}

	/**
	 * 获取当前模型下的所有扩展模型
	 * 
	 * @param modelId
	 *                模型id
	 */
	private Map<String, String> getExtendsModel(Long modelId) {
		Map<String, String> extMap = new HashMap<String, String>(10);
		QFilter filter = new QFilter("model", "=", modelId);

		DynamicObjectCollection collection = QueryServiceHelper.query("bcm_extendsmodel", "number,name",
				filter.toArray());

		// Returns an empty map when the model has no extends models, which leaves the combo empty.
		if (collection != null && collection.size() > 0) {
			for (DynamicObject extendsModel : collection) {
				extMap.put(extendsModel.getString("number"), extendsModel.getString("name"));
			}
		}
		return extMap;
	}

	@Override
	public String getBizEntityNumber() {
		// The log entity number is the form model's own entity name.
		return this.getModel().getDataEntityType().getName();
	}

	@Override
	public String getBizAppId() {
		return this.getView().getFormShowParameter().getAppId();
	}

	/**
	 * Builds an operation log entry for a given model id and adds it through ILogService; the
	 * two-argument writeLog calls in this class resolve to a different overload, not this one.
	 */
	public void writeLog(String opName, String opDescriotion, Long modelId) {
		ILogService logService = ServiceFactory.getService(ILogService.class);
		AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, modelId, this.getBizEntityNumber());
		logService.addLog(logInfo);
	}

}
