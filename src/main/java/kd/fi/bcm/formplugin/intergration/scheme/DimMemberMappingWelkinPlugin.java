/*
 * Edits how members of a model's source dimension map to members of a target dimension within an
 * integration scheme, with one entry row per mapping and a relation code on each row. Choosing a
 * model, scheme, source or target dimension fires propertyChanged, which refreshes page-cache
 * keys, F7 filters and the rows that fillDataToEntry reloads from saved data. The member fields
 * open bcm_multiselect_f7, and closedCallBack writes the picked names and numbers, plus ';'-joined
 * hidden id and number caches, into the selected row. Saving writes a new bcm_dimmembermapping
 * header with its entries and bcm_srcdimmembentry records, then deletes older headers for the same
 * model, scheme and dimension pair. A has_changed page-cache flag, ignored while is_init is true,
 * decides whether switching a dimension first asks the user to confirm.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.export.ExportExecute;
import kd.fi.bcm.business.integration.model.SrcDimCommonModel;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

/**
 * Description: 维度成员映射
 */
@Deprecated
public class DimMemberMappingWelkinPlugin extends AbstractBaseFormPlugin {

	private static final Log logger = LogFactory.getLog(DimMemberMappingWelkinPlugin.class);

	/* 单据标识 */
	private static final String BCM_DIMMAPPINGWELKIN = "bcm_dimmappingwelkin";

	/* 基础页面界面标识 */
	private static final String ctl_model = "model";
	/**
	 * Header and entry-grid field keys. The four *cache fields hold the ';'-joined ids and numbers
	 * of the picked members, and the save reads these instead of the displayed text.
	 */
	private static final String ctl_srcsys = "srcsys";
	private static final String ctl_tagsys = "tagsys";
	private static final String ctl_scheme = "scheme";
	private static final String ctl_schemenumber = "schemenumber";
	private static final String ctl_entryentity = "entryentity";
	private static final String ctl_relation = "relation";
	private static final String ctl_srcdim = "srcdim";
	private static final String ctl_tagdim = "tagdim";
	private static final String ctl_tagdimmemb = "tagdimmemb";
	private static final String ctl_srcdimmemb = "srcdimmemb";
	private static final String ctl_tagdimmembnumber = "tagdimmembnumber";
	private static final String ctl_srcdimmembnumber = "srcdimmembnumber";
	private static final String ctl_srcfieldselect = "srcfieldselect";
	private static final String ctl_periodselect = "periodselect";
	private static final String ctl_srcdimidcache = "srcdimidcache";
	private static final String ctl_srcdimnumbercache = "srcdimnumbercache";
	private static final String ctl_tagdimidcache = "tagdimidcache";
	private static final String ctl_tagdimnumbercache = "tagdimnumbercache";
	private static final String ctl_modifier = "modifier";
	private static final String ctl_modifytime = "modifytime";
	private static final String ctl_periodnumber = "periodnumber";

	/* 页面缓存信息 */
	private static final String CACHE_SCHEME_ID = "scheme_id"; // 方案ID
	/**
	 * Page-cache keys. changeSrcDim writes the source dimension's member-tree entity and its
	 * display name, which the source picker and ruleMappingAuto read. ruleMappingAuto also reads
	 * the target base-data entity key.
	 */
	private static final String CACHE_SRCDIM_ID = "srcdimid";
	private static final String CACHE_SRCDIM_ENTITY = "srcdimbasedata";
	private static final String CACHE_TAGDIM_ENTITY_NAME = "tagdimbasedata_name";
	private static final String CACHE_SRCDIM_ENTITY_NAME = "srcdimbasedata_name";
	private static final String CACHE_TAGDIM_ENTITY = "tagdimbasedata";
	/**
	 * The same close-callback id serves both member pickers. closedCallBack tells them apart by
	 * the ismulti value in the returned data.
	 */
	private static final String CLOSE_CALL_BACK_MULTIF7 = "multif7"; // 多选f7弹窗查询多维度
	private static final String CLOSE_CALL_BACK_NOMAPPING = "nomapping"; // 未映射的弹窗
	private static final String SCHEME_SRC_SYSID = "schemeSrcSysId";
	private static final String PARENT_CLASS_NAME = "parentClassName";// 窗口类名
	/* 按钮标识 */
	private static final String btn_save = "btn_confirm";
	private static final String btn_add = "newentry";
	private static final String btn_delete = "deleteentry";
	private static final String btn_nomapping = "btn_nomapping";
	// 映射未映射的按钮
	private static final String BTN_NUMBERMAPAUTO = "btn_numbermapauto";// 编码自动映射
	private static final String BTN_NAMEMAPAUTO = "btn_namemapauto";// 名称自动映射
	// 导入导出
	private static final String BTN_EXPORT = "btn_export";
	private static final String BTN_IMPORT = "btn_import";

	/**
	 * is_init and has_changed drive the unsaved-change prompt. oldvalue holds the previous
	 * dimension, serialized, and changecolumn names the field being changed, so that
	 * confirmCallBack can restore it on cancel.
	 */
	private static final String CACHE_IS_INIT = "is_init";
	private static final String CACHE_HAS_CHANGED = "has_changed";
	private static final String CACHE_OLD_VALUE = "oldvalue";
	private static final String CACHE_CHANGE_COLUMN = "changecolumn";
	// 导入回调
	private static final String IMPORTDATABACK = "importdataback";

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Toolbar items are routed to itemClick. Clicks on the two member fields and on
		// btn_confirm are routed to click.
		this.addItemClickListeners("toolbarap");
		this.addClickListeners(ctl_tagdimmemb, ctl_srcdimmemb);
		this.addClickListeners(btn_save);
	}

	/**
	 * @param evt 事件对象
	 */
	@Override
	public void click(EventObject evt) {
		// The target picker opens with ismulti "false" and the source picker with "true".
		// closedCallBack uses the returned ismulti value to decide which side of the row to fill.
		Control source = (Control) evt.getSource();

		/* 当点击的是目标维度成员时弹出维度成员弹框 */
		if (StringUtils.equals(ctl_tagdimmemb, source.getKey())) {
			Map<String, Object> openParameter = new HashMap<>();
			openParameter.put("formId", "bcm_multiselect_f7");
			DynamicObject tagDimDyn = (DynamicObject) this.getModel().getValue(ctl_tagdim);
			// The target dimension's base data carries the entity number of its member table.
			// Without a target dimension the picker is not opened.
			String tagDim = tagDimDyn == null ? null : tagDimDyn.getString("entitynumber");
			if (tagDim == null) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择目标维度", "DimMemberMappingWelkinPlugin_0", "fi-bcm-formplugin"));
				return;
			}
			FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(openParameter);
			formShowParameter.setStatus(OperationStatus.EDIT);
			formShowParameter.setCustomParam("KEY_MODEL_ID", this.getPageCache().get("KEY_MODEL_ID"));

			// 为多选还是单选
			formShowParameter.setCustomParam("ismulti", "false");
			// 当前维度所对应维度成员
			formShowParameter.setCustomParam("entitynumber", tagDim);
			// 自定义维度，所对应ID
			String typeId = tagDimDyn.getString("id");
			// Target members are restricted to the scheme's target data system through the ssid
			// filter.
			DynamicObject scheme = (DynamicObject) this.getModel().getValue(ctl_scheme);
			Long srcSysId = scheme.getLong("targetdatasys.id");
			// typeId narrows the target members. Account members use the dimension's tracenumber
			// as their accounttable, ds_asstact members use its number as their groupnumber, and
			// every other entity uses only the ssid filter. Example: for ds_account the filters
			// become ssid = system id and accounttable = tracenumber.
			if ("ds_account".equals(tagDim)) {
				typeId = tagDimDyn.getString("tracenumber"); // 科目表
			} else if ("ds_asstact".equals(tagDim)) {
				typeId = tagDimDyn.getString("number"); // 辅助核算项的类别
			}
			// 初始化数据过滤条件
			QFilter[] filters = null;
			if ("ds_asstact".equals(tagDim)) {
				filters = new QFilter[] { new QFilter("ssid", "=", srcSysId),
						new QFilter("groupnumber", "=", typeId) };
			} else if ("ds_account".equals(tagDim)) {
				filters = new QFilter[] { new QFilter("ssid", "=", srcSysId),
						new QFilter("accounttable", "=", typeId) };
			} else {
				filters = new QFilter[] { new QFilter("ssid", "=", srcSysId) };
			}
			formShowParameter.setCustomParam(SCHEME_SRC_SYSID, srcSysId);
			// The filter array is handed to the picker serialized with ObjectSerialUtil. The
			// system id and typeId are passed separately as well.
			formShowParameter.setCustomParam("filters", ObjectSerialUtil.toByteSerialized(filters));
			formShowParameter.setCustomParam("typeId", typeId);
			formShowParameter.setCustomParam(PARENT_CLASS_NAME, this.getClass().getName());
			EntryGrid eg = (EntryGrid) this.getControl(ctl_entryentity);
			// The relation of the first selected row is passed to the picker. The picked result is
			// later written back into that same selected row.
			int selectIndex = eg.getSelectRows()[0];
			formShowParameter.setCustomParam("relation", this.getModel().getValue(ctl_relation, selectIndex));
			formShowParameter.setParentPageId(this.getView().getPageId());
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			formShowParameter.setCaption(tagDimDyn.getString("name"));
			formShowParameter.setCloseCallBack(new CloseCallBack(this, CLOSE_CALL_BACK_MULTIF7));
			this.getView().showForm(formShowParameter);
		} else if (StringUtils.equals(ctl_srcdimmemb, source.getKey())) {
			Map<String, Object> openParameter = new HashMap<>();
			openParameter.put("formId", "bcm_multiselect_f7");
			// The source picker depends on the member-tree entity cached by changeSrcDim. That
			// entity exists only after a source dimension with a saved dimension mapping has been
			// chosen.
			String srcDim = this.getPageCache().get(CACHE_SRCDIM_ENTITY);
			if (srcDim == null) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择目标维度", "DimMemberMappingWelkinPlugin_0", "fi-bcm-formplugin"));
				return;
			}
			FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(openParameter);
			formShowParameter.setStatus(OperationStatus.EDIT);
			formShowParameter.setCustomParam("KEY_MODEL_ID", this.getPageCache().get("KEY_MODEL_ID"));
			// 为多选还是单选
			formShowParameter.setCustomParam("ismulti", "true");
			// 当前源维度所对应维度成员
			formShowParameter.setCustomParam("entitynumber", srcDim);
			formShowParameter.setCustomParam(PARENT_CLASS_NAME, this.getClass().getName());
			EntryGrid eg = (EntryGrid) this.getControl(ctl_entryentity);
			int selectIndex = eg.getSelectRows()[0];
			formShowParameter.setCustomParam("relation", this.getModel().getValue(ctl_relation, selectIndex));
			String model = this.getPageCache().get("KEY_MODEL_ID");
			// Source members are limited to the cached model and the chosen source dimension, and
			// the CurrentYear and LastYear members are left out.
			DynamicObject srcDimDyn = (DynamicObject) this.getModel().getValue(ctl_srcdim);
			// 初始化数据过滤条件
			QFilter[] filters = new QFilter[] { new QFilter("model", "=", Long.valueOf(model)),
					new QFilter("dimension", "=", Long.valueOf(srcDimDyn.getLong("id"))),
					new QFilter("number", "!=", "CurrentYear"),
					new QFilter("number", "!=", "LastYear") };
			formShowParameter.setCustomParam("filters", ObjectSerialUtil.toByteSerialized(filters));
			formShowParameter.setParentPageId(this.getView().getPageId());
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			formShowParameter.setCaption(this.getPageCache().get(CACHE_SRCDIM_ENTITY_NAME));
			formShowParameter.setCloseCallBack(new CloseCallBack(this, CLOSE_CALL_BACK_MULTIF7));
			this.getView().showForm(formShowParameter);
		}
	}

	/**
	 * @param closedCallBackEvent 事件对象
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// 当返回数据为空时直接跳过当前事件
		final String actionId = closedCallBackEvent.getActionId();
		EntryGrid eg = (EntryGrid) this.getControl(ctl_entryentity);
		// Only a picker close that returns data is handled here. An import close instead reloads
		// the rows from saved data.
		if (CLOSE_CALL_BACK_MULTIF7.equals(actionId) && closedCallBackEvent.getReturnData() != null) {
			Map<String, Object> returndata = (Map) closedCallBackEvent.getReturnData();
			String isMulti = (String) returndata.get("ismulti");
			List<SrcDimCommonModel> selectObjs = (List<SrcDimCommonModel>) returndata.get("selectdata");
			StringBuilder dimNameBuild = new StringBuilder();
			StringBuilder dimNumberBuild = new StringBuilder();
			StringBuilder dimIdCacheBuilder = new StringBuilder();
			StringBuilder dimNumberCacheBuilder = new StringBuilder();
			// Builds the source display text according to the row's relation. Example with numbers
			// A01 and A02: relation "2" gives "A01 - A02", "3" gives "A01 * " from the first pick
			// only, and "4" gives "A01, A02, " with a trailing separator. Any other relation uses
			// the first pick, and so does the target side in every case.
			if (Boolean.parseBoolean(isMulti)) {
				String relation = this.getModel().getValue(ctl_relation, eg.getSelectRows()[0]).toString();
				if ("2".equals(relation)) {
					dimNumberBuild.append(selectObjs.get(0).getNumber()).append(" - ")
							.append(selectObjs.get(1).getNumber());
					dimNameBuild.append(selectObjs.get(0).getName()).append(" - ")
							.append(selectObjs.get(1).getName());
				} else if ("3".equals(relation)) {
					dimNumberBuild.append(selectObjs.get(0).getNumber()).append(" * ");
					dimNameBuild.append(selectObjs.get(0).getName()).append(" * ");
				} else if ("4".equals(relation)) {
					for (SrcDimCommonModel selectObj : selectObjs) {
						dimNumberBuild.append(selectObj.getNumber()).append(", ");
						dimNameBuild.append(selectObj.getName()).append(", ");
					}
				} else {
					dimNumberBuild.append(selectObjs.get(0).getNumber());
					dimNameBuild.append(selectObjs.get(0).getName());
				}
			} else {
				dimNumberBuild.append(selectObjs.get(0).getNumber());
				dimNameBuild.append(selectObjs.get(0).getName());
			}

			// Every pick goes into the hidden caches joined with ';', except a single pick, which
			// gets no separator. Example: ids 11 and 12 give "11;12;", and the trailing ';' is cut
			// below.
			for (SrcDimCommonModel selectObj : selectObjs) {
				// 唯一标识，保存时使用
				dimIdCacheBuilder.append(selectObj.getId())
						.append(selectObjs.size() == 1 ? "" : ";");
				dimNumberCacheBuilder.append(selectObj.getNumber())
						.append(selectObjs.size() == 1 ? "" : ";");
			}

			// ismulti true means the source picker, so its text lands in the source fields.
			// Otherwise it lands in the target fields of the same selected row.
			if (Boolean.parseBoolean(isMulti)) {
				this.getModel().setValue(ctl_srcdimmemb, dimNameBuild.toString(), eg.getSelectRows()[0]);
				this.getModel().setValue(ctl_srcdimmembnumber, dimNumberBuild.toString(), eg.getSelectRows()[0]);
			} else {
				this.getModel().setValue(ctl_tagdimmemb, dimNameBuild.toString(), eg.getSelectRows()[0]);
				this.getModel().setValue(ctl_tagdimmembnumber, dimNumberBuild.toString(), eg.getSelectRows()[0]);
			}
			// 设置缓存值
			String srcdimIdCache = dimIdCacheBuilder.toString();
			String srcdimNumberCache = dimNumberCacheBuilder.toString();
			// 去掉最后一个;
			if (!StringUtils.isEmpty(srcdimIdCache)) {
				srcdimIdCache = ";"
						.equals(String.valueOf(srcdimIdCache.charAt(srcdimIdCache.length() - 1)))
								? srcdimIdCache.substring(0, srcdimIdCache.length() - 1)
								: srcdimIdCache;
			}
			if (!StringUtils.isEmpty(srcdimNumberCache)) {
				srcdimNumberCache = ";"
						.equals(String.valueOf(srcdimNumberCache.charAt(srcdimNumberCache.length() - 1)))
								? srcdimNumberCache.substring(0, srcdimNumberCache.length() - 1)
								: srcdimNumberCache;
			}
			// The trimmed caches go to the side chosen above. The save and the validator read
			// these caches, not the display text.
			if (Boolean.parseBoolean(isMulti)) {
				this.getModel().setValue(ctl_srcdimidcache, srcdimIdCache, eg.getSelectRows()[0]);
				this.getModel().setValue(ctl_srcdimnumbercache, srcdimNumberCache, eg.getSelectRows()[0]);
			} else {
				this.getModel().setValue(ctl_tagdimidcache, srcdimIdCache, eg.getSelectRows()[0]);
				this.getModel().setValue(ctl_tagdimnumbercache, srcdimNumberCache, eg.getSelectRows()[0]);
			}
		} else if (IMPORTDATABACK.equals(actionId)) {
			// After an import, saved data is reloaded the same way as after a source dimension
			// change. The dirty flag is cleared last, so rows filled during the reload do not
			// leave the page marked as changed.
			this.changeSrcDim();
			DynamicObject tagdimObj = (DynamicObject) this.getModel().getValue(ctl_tagdim);
			if (tagdimObj != null) {
				this.fillDataToEntry();
			}
			this.dataChanged(false);
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		// btn_confirm, the save button, is handled here as a toolbar item.
		switch (key) {
		// 保存数据
		case btn_save:
			// Both dimensions must be chosen, because their ids go into the new header and into
			// the filters that remove older headers.
			if (this.getModel().getValue(ctl_srcdim) == null) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择源维度", "DimMemberMappingWelkinPlugin_2", "fi-bcm-formplugin"));
				return;
			}
			if (this.getModel().getValue(ctl_tagdim) == null) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择目标维度", "DimMemberMappingWelkinPlugin_0", "fi-bcm-formplugin"));
				return;
			}
			DynamicObjectCollection dycoll = this.getModel().getEntryEntity(ctl_entryentity);
			// Stops before anything is written if any row fails dimmembEntrySaveValidator.
			if (!dimmembEntrySaveValidator(dycoll)) {
				return;
			}
			// Each save creates a new header with a fresh global id instead of updating the
			// existing one. Older headers for the same model, scheme and dimension pair are
			// deleted further below.
			DynamicObject dimmemberDynObj = BusinessDataServiceHelper.newDynamicObject("bcm_dimmembermapping");
			// 主键ID
			long id = GlobalIdUtil.genGlobalLongId();
			dimmemberDynObj.set("id", id);
			dimmemberDynObj.set(ctl_model, this.getPageCache().get("KEY_MODEL_ID"));
			dimmemberDynObj.set(ctl_scheme, this.getPageCache().get(CACHE_SCHEME_ID));
			dimmemberDynObj.set(ctl_srcdim, ((DynamicObject) this.getModel().getValue(ctl_srcdim)).getLong("id"));
			dimmemberDynObj.set(ctl_tagdim, ((DynamicObject) this.getModel().getValue(ctl_tagdim)).getLong("id"));
			dimmemberDynObj.set(ctl_modifier, RequestContext.get().getUserId());
			dimmemberDynObj.set(ctl_modifytime, TimeServiceHelper.now());
			DynamicObjectCollection entryObjColl = dimmemberDynObj
					.getDynamicObjectCollection("entryentity");
			entryObjColl.clear();
			DynamicObjectCollection dcs = this.getModel().getEntryEntity(ctl_entryentity);
			// With no rows, nothing is written here, and the cleanup below then removes every
			// existing header for this model, scheme and dimension pair.
			if (dcs.size() > 0) {
				// 生成全局ID
				long[] entryIds = GlobalIdUtil.genGlobalLongIds(dcs.size());
				List<DynamicObject> entryObjList = new ArrayList<>(dcs.size());
				List<DynamicObject> mulEntryObjList = new ArrayList<>();
				for (int i = 0; i < dcs.size(); i++) {
					// A row whose target number cache is blank stops the save here. The
					// bcm_srcdimmembentry records are saved only after this loop, so nothing is
					// written for earlier rows.
					if ("".equals(dcs.get(i).getString(ctl_tagdimnumbercache).trim())) {
						this.getView().showTipNotification(
								ResManager.loadKDString("请选择正确的目标维度", "DimMemberMappingWelkinPlugin_3", "fi-bcm-formplugin"));
						return;
					}
					// Entry rows store the hidden caches, not the display text. The target id
					// cache becomes tagdimmemb and the target number cache becomes
					// tagdimmembnumber. seq is the 1-based row position.
					DynamicObject entryObj = new DynamicObject(entryObjColl.getDynamicObjectType());
					entryObj.set("id", entryIds[i]);
					// 行号
					entryObj.set("seq", i + 1);
					entryObj.set("relation", dcs.get(i).getString(ctl_relation));
					entryObj.set(ctl_tagdimmembnumber,
							dcs.get(i).getString(ctl_tagdimnumbercache));
					entryObj.set(ctl_tagdimmemb, dcs.get(i).getString(ctl_tagdimidcache));
					entryObj.set("fid", id);
					entryObjList.add(entryObj);
					// The source caches are split on ';', and one bcm_srcdimmembentry record is
					// built per source member, linked to the entry row's id. Ids and numbers are
					// paired by position: "11;12" with "A01;A02" gives the records (11, A01) and
					// (12, A02).
					String srcdimNumberCache = dcs.get(i).getString(ctl_srcdimnumbercache);
					String[] srcdimNumberCacheArray = srcdimNumberCache.split(";");
					String srcdimIdCache = dcs.get(i).getString(ctl_srcdimidcache);
					String[] srcdimIdCacheArray = srcdimIdCache.split(";");
					for (int j = 0; j < srcdimNumberCacheArray.length; j++) {
						DynamicObject mulEntryObj = BusinessDataServiceHelper
								.newDynamicObject("bcm_srcdimmembentry");
						mulEntryObj.set("dimmembentry", entryIds[i]);
						mulEntryObj.set("srcdimmemb", srcdimIdCacheArray[j]);
						mulEntryObj.set("srcdimmembnumber", srcdimNumberCacheArray[j]);
						// Each source record also carries the row's target member, the source and
						// target dimension numbers, and the relation. fillDataToEntry later reads
						// the relation back from the first of these records.
						mulEntryObj.set("tagdimmemb", entryObj.getLong(ctl_tagdimmemb));
						mulEntryObj.set(ctl_tagdimmembnumber, entryObj.getString(ctl_tagdimmembnumber));
						mulEntryObj.set("srcdimnumber",
								((DynamicObject) this.getModel().getValue(ctl_srcdim)).getString("number"));
						mulEntryObj.set("tardimnumber",
								((DynamicObject) this.getModel().getValue(ctl_tagdim)).getString("number"));
						mulEntryObj.set(ctl_relation, dcs.get(i).getString(ctl_relation));
						// Each source member record is collected inside the loop and saved after
						// it, before the entry rows and the header.
						mulEntryObjList.add(mulEntryObj);
					}
				}
				// The source-record save is skipped when no records were built. The first record's
				// type is used for the whole batch.
				if (!mulEntryObjList.isEmpty()) {
					SaveServiceHelper.save(mulEntryObjList.get(0).getDynamicObjectType(), mulEntryObjList.toArray());
				}
				SaveServiceHelper.save(entryObjColl.getDynamicObjectType(), entryObjList.toArray());
				SaveServiceHelper.save(dimmemberDynObj.getDynamicObjectType(),
						new Object[] { dimmemberDynObj });
			}
			// Cleanup starts by finding every header for this model, scheme and dimension pair,
			// highest id first.
			QFilter schemeIdFilter = new QFilter("scheme", "=",
					((DynamicObject) this.getModel().getValue(ctl_scheme)).getLong("id"));
			QFilter modelFilter = new QFilter("model", "=", LongUtil.toLong(this.getPageCache().get("KEY_MODEL_ID")));
			QFilter dimIdFilter = new QFilter("srcdim", "=",
					((DynamicObject) this.getModel().getValue(ctl_srcdim)).getLong("id"));
			QFilter tardimIdFilter = new QFilter("tagdim", "=",
					((DynamicObject) this.getModel().getValue(ctl_tagdim)).getLong("id"));
			DynamicObjectCollection entryMemberColl = QueryServiceHelper.query(
					this.getClass().getName(), "bcm_dimmembermapping",
					"id, srcdim, tagdim, modifytime,entryentity.id,entryentity.tagdimmemb, entryentity.tagdimmembnumber, entryentity.relation",
					new QFilter[] { modelFilter, schemeIdFilter, dimIdFilter, tardimIdFilter }, "ID DESC");
			DynamicObjectCollection srcEntryIdColl = null;
			if (entryMemberColl != null && entryMemberColl.size() > 0) {
				QFilter idLessFilter = null;
				// When rows were saved, the first result, which has the highest id, is kept and
				// only headers with a smaller id are removed. With no rows, the always-true filter
				// 1 = 1 removes all of them.
				if (dcs.size() > 0) {
					idLessFilter = new QFilter("id", "<", entryMemberColl.get(0).getLong("id"));
				} else {
					idLessFilter = new QFilter("1", "=", 1);
				}
				// The entry ids of the headers about to be removed are read before the delete,
				// because afterwards they can no longer be queried. These ids pick out the
				// bcm_srcdimmembentry records of the removed entries.
				srcEntryIdColl = QueryServiceHelper.query("bcm_dimmembermapping", "entryentity.id",
						new QFilter[] { modelFilter, schemeIdFilter, dimIdFilter, tardimIdFilter,
								idLessFilter });
				DeleteServiceHelper.delete("bcm_dimmembermapping",
						new QFilter[] { modelFilter, schemeIdFilter, dimIdFilter,
								tardimIdFilter, idLessFilter });
			}
			if (srcEntryIdColl != null) {
				Set<Long> srcDimEntryIds = new HashSet<>();
				for (DynamicObject entryMember : srcEntryIdColl) {
					srcDimEntryIds.add(entryMember.getLong("entryentity.id"));
				}
				QFilter entryFilter = new QFilter("dimmembentry", "in", srcDimEntryIds);
				DeleteServiceHelper.delete("bcm_srcdimmembentry", new QFilter[] { entryFilter });
			}
			// Clears both the model's dirty state and the page-cache flag, so a later dimension
			// switch does not ask for confirmation.
			this.getModel().setDataChanged(false);
			this.dataChanged(false);
			this.getView().showSuccessNotification(
					ResManager.loadKDString("保存成功。", "DimMemberMappingWelkinPlugin_4", "fi-bcm-formplugin"));
			break;
		case BTN_NAMEMAPAUTO:
			// 名称自动映射
			ruleMappingAuto("name");
			break;
		case BTN_NUMBERMAPAUTO:
			// 编码自动映射
			ruleMappingAuto("number");
			break;
		case btn_nomapping:
			// 弹出未映射页面
			Map<String, Object> openParameter = new HashMap<>();
			// Opens the unmapped-member view with the scheme id, the scheme type, the model id and
			// the source system id that this form itself received as a custom parameter.
			openParameter.put("formId", "bcm_nomappingwelkinview");
			FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);
			showParameter.setStatus(OperationStatus.EDIT);
			showParameter.setCustomParam("scheme_id", this.getPageCache().get("scheme_id"));
			showParameter.setCustomParam("schemetype",
					this.getView().getFormShowParameter().getCustomParam("schemetype"));
			showParameter.setCustomParam("model_id", this.getPageCache().get("KEY_MODEL_ID"));
			Long srcSysId = (Long) this.getView().getFormShowParameter().getCustomParams().get(SCHEME_SRC_SYSID);
			showParameter.setCustomParam(SCHEME_SRC_SYSID, srcSysId);
			showParameter.setCaption(ResManager.loadKDString("未映射查看", "DimMemberMappingWelkinPlugin_1", "fi-bcm-formplugin"));
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			CloseCallBack closeCallBack = new CloseCallBack(this, CLOSE_CALL_BACK_NOMAPPING);
			showParameter.setCloseCallBack(closeCallBack);
			this.getView().showForm(showParameter);
			break;
		case BTN_EXPORT:
			// Export and import both use the bcm_dimmembwelkin template entity.
			this.exportData("bcm_dimmembwelkin");
			break;
		case BTN_IMPORT:
			this.importData("bcm_dimmembwelkin");
			break;
		default:
			break;
		}
	}

	protected void dataChanged(boolean changed) {
		// Stores "true" or "false" in the page cache. changeSrcDimA and changeTargetDimA read this
		// value to decide whether to ask before reloading.
		this.getPageCache().put(CACHE_HAS_CHANGED, String.valueOf(changed));
	}

	private boolean dimmembEntrySaveValidator(DynamicObjectCollection dcs) {
		// Shows a tip and returns false on the first problem found. Every row needs a non-blank
		// source member, target member and relation. Target id caches must be unique unless the
		// source dimension's number is Period. Every id in any row's source id cache may appear
		// only once across all rows. Each row's relation must also match the separator in its
		// source number text.
		Set<String> tagIdSet = new HashSet<>();
		Set<String> srcIdSet = new HashSet<>();
		for (DynamicObject entryRow : dcs) {
			String tagDim = (String) entryRow.get(ctl_tagdimidcache);
			@SuppressWarnings("unused")
			String srcDim = (String) entryRow.get(ctl_srcdimmemb);
			// Runs over all rows for every outer row, so a blank field is reported with the
			// 1-based number of the first row that has it.
			for (int i = 0; i < dcs.size(); i++) {
				if (dcs.get(i).get(ctl_srcdimmemb) == null
						|| StringUtils.isEmpty(dcs.get(i).get(ctl_srcdimmemb).toString().trim())) {
					this.getView().showTipNotification(
							String.format(ResManager.loadKDString("第%s行请录入源维度成员",
									"DimMemberMappingWelkinPlugin_5", "fi-bcm-formplugin"), i + 1));
					return false;
				}
				if (dcs.get(i).get(ctl_tagdimmemb) == null || StringUtils
						.isEmpty(dcs.get(i).get(ctl_tagdimmemb).toString().trim())) {
					this.getView().showTipNotification(
							String.format(ResManager.loadKDString("第%s行请录入目标维度成员",
									"DimMemberMappingWelkinPlugin_6", "fi-bcm-formplugin"), i + 1));
					return false;
				}
				if (dcs.get(i).get(ctl_relation) == null
						|| StringUtils.isEmpty(dcs.get(i).get(ctl_relation).toString().trim())) {
					this.getView().showTipNotification(
							String.format(ResManager.loadKDString("第%s行请选择关系成员",
									"DimMemberMappingWelkinPlugin_7", "fi-bcm-formplugin"), i + 1));
					return false;
				}
			}
			// 目标维度成员不能重复
			if (tagIdSet.contains(tagDim)) {
				// A repeated target id cache is tolerated only when the source dimension's number
				// is Period.
				if (!"Period"
						.equals(((DynamicObject) this.getModel().getValue(ctl_srcdim)).getString("number"))) {
					this.getView().showTipNotification(ResManager.loadKDString("目标维度成员重复",
							"DimMemberMappingWelkinPlugin_9", "fi-bcm-formplugin"));
					return false;
				}
			} else {
				tagIdSet.add(tagDim);
			}
			// Example: rows with the source caches "11;12" and "12" fail on the second row,
			// because id 12 is already in srcIdSet. Rows with a blank cache are skipped.
			String srcCache = entryRow.getString(ctl_srcdimidcache);
			if (!StringUtils.isEmpty(srcCache.trim())) {
				// 源维度成员不能重复
				String[] idStrArray = srcCache.split(";");
				for (String id : idStrArray) {
					if (srcIdSet.contains(id)) {
						this.getView().showTipNotification(ResManager.loadKDString("源维度成员重复",
								"DimMemberMappingWelkinPlugin_10", "fi-bcm-formplugin"));
						return false;
					}
					srcIdSet.add(id);
				}
			}
		}
		// 判断选择的维度成员用的是关系，还是分录
		for (int rowIndex = 0; rowIndex < dcs.size(); rowIndex++) {
			// 如果关系选择的是拼接用" - "
			String relation = this.getModel().getValue(ctl_relation, rowIndex).toString();
			// The relation must match the separator that closedCallBack put into the source number
			// text. "2" needs " - ", "3" needs " *", and "4" needs ", ". Any other relation must
			// contain none of " - ", " *" or "; ". Example: relation 2 with the text "A01" alone
			// fails.
			if ("2".equals(relation)) {
				String srcdimNumbers = this.getModel().getValue(ctl_srcdimmembnumber, rowIndex).toString();
				if (srcdimNumbers.indexOf(" - ") == -1) {
					this.getView().showTipNotification(String.format(ResManager.loadKDString(
							"分录第%s行“关系”与选择的“源维度成员”不正确",
							"DimMemberMappingWelkinPlugin_11", "fi-bcm-formplugin"),
							rowIndex + 1));
					return false;
				}
			} else if ("3".equals(relation)) {
				String srcdimNumbers = this.getModel().getValue(ctl_srcdimmembnumber, rowIndex).toString();
				if (srcdimNumbers.indexOf(" *") == -1) {
					this.getView().showTipNotification(String.format(ResManager.loadKDString(
							"分录第%s行“关系”与选择的“源维度成员”不正确",
							"DimMemberMappingWelkinPlugin_11", "fi-bcm-formplugin"),
							rowIndex + 1));
					return false;
				}
			} else if ("4".equals(relation)) {
				String srcdimNumbers = this.getModel().getValue(ctl_srcdimmembnumber, rowIndex).toString();
				if (srcdimNumbers.indexOf(", ") == -1) {
					this.getView().showTipNotification(String.format(ResManager.loadKDString(
							"分录第%s行“关系”与选择的“源维度成员”不正确",
							"DimMemberMappingWelkinPlugin_11", "fi-bcm-formplugin"),
							rowIndex + 1));
					return false;
				}
			} else {
				String srcdimNumbers = this.getModel().getValue(ctl_srcdimmembnumber, rowIndex).toString();
				if (srcdimNumbers.indexOf(" - ") != -1 || srcdimNumbers.indexOf(" *") != -1
						|| srcdimNumbers.indexOf("; ") != -1) {
					this.getView().showTipNotification(String.format(ResManager.loadKDString(
							"分录第%s行“关系”与选择的“源维度成员”不正确",
							"DimMemberMappingWelkinPlugin_11", "fi-bcm-formplugin"),
							rowIndex + 1));
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The scheme id comes from the schemeObj_id custom parameter and is cached. When the model
		// parameter is empty or "0", the model falls back to one chosen by UserSelectUtil.
		// Otherwise the passed model is saved as the user's choice.
		String modelId = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
		Long schemeId = Long
				.valueOf(this.getView().getFormShowParameter().getCustomParam("schemeObj_id").toString());
		this.getPageCache().put(CACHE_SCHEME_ID, schemeId.toString());
		// 如果界面传入的模型为空则使用用户选择过的模型
		if (StringUtils.isEmpty(modelId) || modelId.equals("0")) {
			// 初始化模型,当前用户选择过的模型，如果不存在，则取第一个有权限的模型
			modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model");
		} else {
			// 为用户保存模型选择
			UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
		}
		// Without a usable model id, the scheme, the filters and the hidden period fields are left
		// untouched.
		if (StringUtils.isEmpty(modelId) || modelId.equals("0")) {
			return;
		}
		// 设置模型
		this.getModel().setValue("model", modelId);
		// 设置模型Id缓存
		this.modelChange(modelId);
		// The scheme is loaded only if it belongs to the cached model. The optional tagdim_id
		// parameter presets the target dimension.
		QFilter modelFilter = new QFilter("model", "=", LongUtil.toLong(this.getPageCache().get("KEY_MODEL_ID")));
		QFilter schemeIdFilter = new QFilter("id", "=", schemeId);
		DynamicObject[] dcs = BusinessDataServiceHelper.load("bcm_schemeentity",
				"id, name, number, sourcedatasys, targetdatasys", new QFilter[] { modelFilter, schemeIdFilter });
		if (dcs != null && dcs.length != 0) {
			this.getModel().setValue(ctl_scheme, dcs[0]);
			if (this.getView().getFormShowParameter().getCustomParam("tagdim_id") != null) {
				this.getModel().setValue(ctl_tagdim,
						Long.valueOf(this.getView().getFormShowParameter().getCustomParam("tagdim_id").toString()));
			}
		}
		// changeScheme fills the scheme's number and system names, clears both dimensions and the
		// rows when a scheme is set, and applies the F7 filters.
		this.changeScheme();
		this.getView().setVisible(Boolean.valueOf(false), new String[] { "periodnumber", "period" });
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs beforeArg) {
		super.beforeDoOperation(beforeArg);
		// The text before '@' in the operation source's string form is compared with the Save
		// operation's class name, to react only to saves.
		String key = beforeArg.getSource().toString();
		if (StringUtils.isEmpty(key)) {
			return;
		}
		if ("kd.bos.entity.operate.Save".equals(key.split("@")[0])) {
			// 保存时判断一行是否全为空，如果是则删除这一行
			List<Integer> nullRow = new ArrayList<>();
			DynamicObjectCollection dcs = this.getModel().getEntryEntity(ctl_entryentity);
			// Rows with both member fields null are collected first and then deleted in one call,
			// so deleting does not shift the indexes that are still being scanned.
			for (int rowIndex = 0; rowIndex < dcs.size(); rowIndex++) {
				if (this.getModel().getValue(ctl_srcdimmemb, rowIndex) == null
						&& this.getModel().getValue(ctl_tagdimmemb, rowIndex) == null) {
					nullRow.add(rowIndex);
				}
			}
			if (nullRow.size() > 0) {
				int[] rowIndexs = new int[nullRow.size()];
				for (int i = 0; i < nullRow.size(); i++) {
					rowIndexs[i] = nullRow.get(i);
				}
				this.getModel().deleteEntryRows(ctl_entryentity, rowIndexs);
			}
		}
	}

	/**
	 * 操作之后事件
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		switch (e.getOperateKey()) {
		case btn_add:
			@SuppressWarnings("unused")
			DynamicObjectCollection dcs = this.getModel().getEntryEntity(ctl_entryentity);
			break;
		case btn_delete:
			// Deleting a row counts as an unsaved change; adding a row does not change the flag.
			this.dataChanged(true);
			break;
		default:
			break;
		}
	}

	private String getFieldSelect(String ctlHeldField, Set sysdims) {
		// Maps the chosen dimension's number to a member-tree entity. Numbers outside sysdims use
		// bcm_userdefinedmembertree. Otherwise the name is "bcm_" + lowercase number +
		// "membertree", for example "Currency" gives bcm_currencymembertree if sysdims contains
		// it. Year, Scenario and InternalCompany get fixed names.
		String tagNumber = ((DynamicObject) this.getModel().getValue(ctlHeldField)).getString("number");
		String basedataNumber = "";
		if (!sysdims.contains(tagNumber)) {
			basedataNumber = "bcm_userdefinedmembertree";
			return basedataNumber;
		}

		basedataNumber = "bcm_" + tagNumber.toLowerCase(Locale.ENGLISH) + "membertree";
		if (tagNumber.equalsIgnoreCase("year")) {
			basedataNumber = "bcm_fymembertree";
		} else if (tagNumber.equalsIgnoreCase("scenario")) {
			basedataNumber = "bcm_scenemembertree";
		} else if (tagNumber.equalsIgnoreCase("internalcompany")) {
			basedataNumber = "bcm_icmembertree";
		}
		return basedataNumber;

	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
	}

	@Override
	public void beforePropertyChanged(PropertyChangedArgs e) {
		super.beforePropertyChanged(e);
		// Member edits mark the page dirty only when is_init is present and "false". Dimension
		// handlers set it to "true" while they run, so their own writes are not counted.
		String key = e.getProperty().getName();
		switch (key) {
		case ctl_tagdimmemb:
		case ctl_srcdimmemb:
			// 如果内容发生改变
			String isInit = this.getPageCache().get(CACHE_IS_INIT);
			if (!StringUtils.isEmpty(isInit) && !Boolean.parseBoolean(isInit)) {
				this.dataChanged(true);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Nothing reacts until a model id is cached. afterCreateNewData stores it through
		// modelChange, and changeModel keeps it up to date.
		if (!this.validate()) {
			return;
		}
		String key = e.getProperty().getName();
		switch (key) {
		// 方案
		case ctl_scheme:
			this.changeScheme();
			break;
		// 源维度
		case ctl_srcdim:
			this.changeSrcDimA(e);
			break;
		// 目标维度
		case ctl_tagdim:
			this.changeTargetDimA(e);
			break;
		case ctl_srcdimmemb:
			this.changeSrcDimmemb(e);
			break;
		case ctl_model:
			this.changeModel();
			break;
		default:
			break;
		}
	}

	private void changeSrcDimA(PropertyChangedArgs e) {
		// With unsaved changes, the old source dimension is serialized into the page cache and a
		// confirm opens, which confirmCallBack then completes or reverts. Otherwise the mapping is
		// reloaded at once and the flag cleared. is_init returns to "false" before the user
		// answers the confirm.
		this.getPageCache().put(CACHE_CHANGE_COLUMN, "srcdim");
		this.setInitCache(true);
		String hasChanged = this.getPageCache().get(CACHE_HAS_CHANGED);
		if (!StringUtils.isEmpty(hasChanged) && Boolean.parseBoolean(hasChanged)) {
			Object oldValue = e.getChangeSet()[0].getOldValue();
			this.getPageCache().put(CACHE_OLD_VALUE, ObjectSerialUtil.toByteSerialized(oldValue));
			this.getView().showConfirm(
					ResManager.loadKDString("数据已修改，未保存会导致数据丢失，是否继续操作？",
							"DimMemberMappingWelkinPlugin_13", "fi-bcm-formplugin"),
					MessageBoxOptions.OKCancel, new ConfirmCallBackListener("changesrcdim", this));
		} else {
			this.changeSrcDim();
			DynamicObject tagdimObj = (DynamicObject) this.getModel().getValue(ctl_tagdim);
			if (tagdimObj != null) {
				this.fillDataToEntry();
			}
			this.dataChanged(false);
		}
		this.setInitCache(false);
	}

	private void changeTargetDimA(PropertyChangedArgs e) {
		// Same flow as changeSrcDimA but without changeSrcDim. Both use the callback id
		// "changesrcdim", and changecolumn tells confirmCallBack which field changed.
		this.getPageCache().put(CACHE_CHANGE_COLUMN, "tagdim");
		this.setInitCache(true);
		String hasChanged = this.getPageCache().get(CACHE_HAS_CHANGED);
		if (!StringUtils.isEmpty(hasChanged) && Boolean.parseBoolean(hasChanged)) {
			Object oldValue = e.getChangeSet()[0].getOldValue();
			this.getPageCache().put(CACHE_OLD_VALUE, ObjectSerialUtil.toByteSerialized(oldValue));
			this.getView().showConfirm(
					ResManager.loadKDString("数据已修改，未保存会导致数据丢失，是否继续操作？",
							"DimMemberMappingWelkinPlugin_13", "fi-bcm-formplugin"),
					MessageBoxOptions.OKCancel, new ConfirmCallBackListener("changesrcdim", this));
		} else {
			DynamicObject tagdimObj = (DynamicObject) this.getModel().getValue(ctl_tagdim);
			if (tagdimObj != null) {
				this.fillDataToEntry();
			}
			this.dataChanged(false);
		}
		this.setInitCache(false);
	}

	/**
	 * 页面数据初始化标识
	 */
	protected void setInitCache(boolean init) {
		// Stored as "true" or "false". beforePropertyChanged ignores member edits only while the
		// value is "true".
		this.getPageCache().put(CACHE_IS_INIT, String.valueOf(init));
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		// On Yes, a source change reruns changeSrcDim, while a target change only refills the
		// rows. For any other answer, the deserialized old value's primary key is written back
		// into the field named by changecolumn between beginInit and endInit, and that field is
		// refreshed.
		if ("changesrcdim".equals(messageBoxClosedEvent.getCallBackId())) {
			if ("Yes".equals(messageBoxClosedEvent.getResultValue())) {
				// Load Tag Dim Info
				if (!"tagdim".equals(this.getPageCache().get(CACHE_CHANGE_COLUMN))) {
					this.changeSrcDim();
				}
				DynamicObject tagdimObj = (DynamicObject) this.getModel().getValue(ctl_tagdim);
				if (tagdimObj != null) {
					this.fillDataToEntry();
				}
				this.dataChanged(false);
			} else {
				DynamicObject oldValue = (DynamicObject) ObjectSerialUtil
						.deSerializedBytes(this.getPageCache().get(CACHE_OLD_VALUE));
				String column = this.getPageCache().get(CACHE_CHANGE_COLUMN);
				this.getModel().beginInit();
				this.getModel().setValue(column, oldValue == null ? null : oldValue.getPkValue());
				this.getModel().endInit();
				this.getView().updateView(column);
			}
		}
	}

	/**
	 * 模型的修改
	 */
	private void changeModel() {
		// An emptied model is replaced by the cached previous id. A different model updates the
		// cache, clears the scheme, the systems and both dimensions, and filters the F7s again.
		// Picking the same model changes nothing.
		DynamicObject model = (DynamicObject) this.getModel().getValue(ctl_model);
		String oldModelId = this.getPageCache().get("KEY_MODEL_ID");
		// 如果修改的模型为空，则重新设置旧的模型
		if (model == null) {
			this.getModel().setValue(ctl_model, oldModelId);
			return;
		}
		Long modelId = model.getLong("id");
		if (!oldModelId.equals(String.valueOf(modelId))) {
			this.getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
			// 切换模型的时需要清空其它选项
			this.getModel().setValue(ctl_scheme, null);
			this.getModel().setValue(ctl_schemenumber, null);
			this.getModel().setValue(ctl_srcsys, null);
			this.getModel().setValue(ctl_tagsys, null);
			this.getModel().setValue(ctl_srcdim, null);
			this.getModel().setValue(ctl_tagdim, null);
			// 过滤方案
			initF7Filters();
			// 重置数据修改状态
			this.getModel().setDataChanged(false);
			this.getView().updateView();
		}
	}

	/**
	 * 源维度成员修改时
	 */
	private void changeSrcDimmemb(PropertyChangedArgs e) {
		// After a source member changes, the number fields of that row are locked. The row comes
		// from the first change in the change set.
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		this.setFieldCtlEnable(ctl_srcdimmembnumber, false, rowIndex);
		this.setFieldCtlEnable(ctl_tagdimmembnumber, false, rowIndex);
	}

	/**
	 * 方案修改
	 */
	private void changeScheme() {
		// With a scheme chosen, its number and system names are shown, both dimensions and all
		// rows are cleared, and the shown fields and the target dimension are locked. The F7
		// filters are then rebuilt from the scheme.
		DynamicObject obj = (DynamicObject) this.getModel().getValue(ctl_scheme);
		if (obj != null) {
			this.getModel().setValue(ctl_schemenumber, obj.getString("number"));
			this.getModel().setValue(ctl_srcsys, obj.getString("sourcedatasys.name"));
			this.getModel().setValue(ctl_tagsys, obj.getString("targetdatasys.name"));
			this.getModel().setValue(ctl_srcdim, null);
			this.getModel().setValue(ctl_tagdim, null);
			this.getView().setEnable(Boolean.valueOf(false), new String[]{ctl_schemenumber, ctl_srcsys, ctl_tagsys, ctl_tagdim});
			this.getModel().deleteEntryData(ctl_entryentity);
		}
		// 需要根据方案设定过滤条件
		this.initF7Filters();
		this.getModel().setDataChanged(false);
		this.getView().updateView(ctl_srcdim);

	}

	/**
	 * 源维度修改，从系统维度中拖的就从以前的维度成员映射关系表中查源维度id对应的目标维度，做好缓存
	 */
	private void changeSrcDim() {
		// Looks for a dimension-mapping row for this scheme, model and source dimension. If one
		// exists, the source member-tree entity and name are cached, the target base-data entity
		// is cached, the rows are cleared and the target dimension is set from the mapping.
		// Callers refill the rows afterwards.
		DynamicObject srcdimObj = (DynamicObject) this.getModel().getValue(ctl_srcdim);
		if (srcdimObj != null) {
			QFilter schemeIdFilter = new QFilter(ctl_scheme, "=",
					((DynamicObject) this.getModel().getValue(ctl_scheme)).getLong("id"));
			QFilter modelFilter = new QFilter(ctl_model, "=",
					((DynamicObject) this.getModel().getValue(ctl_model)).getLong("id"));
			QFilter srcdimFilter = new QFilter("entryentity.srcdim", "=",
					srcdimObj.getLong("id"));
			// Only system dimensions of the model are listed. Their numbers decide in
			// getFieldSelect whether the source uses a built-in or a user-defined member tree.
			QFilter isSys = new QFilter("issysdimension", "=", true);
			QFilter[] filterArray = new QFilter[] { modelFilter, isSys };
			DynamicObject dimmappingRow = QueryServiceHelper.queryOne(BCM_DIMMAPPINGWELKIN,
					"entryentity.srcdim, entryentity.tagdim",
					new QFilter[] { schemeIdFilter, modelFilter, srcdimFilter });
			// 只在源维度为内部公司的时候目标维度可以修改
			if ("InternalCompany".equals(srcdimObj.getString("number"))) {
				this.getView().setEnable(Boolean.valueOf(true), new String[] { ctl_tagdim });
			} else {
				this.getView().setEnable(Boolean.valueOf(false), new String[] { ctl_tagdim });
			}
			if (dimmappingRow != null) {
				DynamicObjectCollection sysdims = QueryServiceHelper.query(
						"bcm_dimension", "number", filterArray);

				Set<String> sysdimSet = new HashSet<>();
				for (DynamicObject dim : sysdims) {
					sysdimSet.add(dim.getString("number"));
				}
				// The cached source dimension id comes from the mapping row, not from the field.
				// The target base data is looked up within the scheme's target data system.
				this.getPageCache().put(CACHE_SRCDIM_ID,
						dimmappingRow.getString("entryentity.srcdim"));
				// 获取源维度基础资料界面
				String srcdimbasedata = getFieldSelect(ctl_srcdim, sysdimSet);
				long tagSysId = ((DynamicObject) this.getModel().getValue(ctl_scheme)).getLong("targetdatasys.id");
				Long tagdimObj = dimmappingRow.getLong("entryentity.tagdim");
				DynamicObject tagdimbaseInfo = getdimbaseInfo(tagSysId, tagdimObj);
				// The target entity cache is refreshed only when base data matches the mapping
				// row's target. Otherwise the earlier cached value is kept.
				if (tagdimbaseInfo != null) {
					// 获取目标维度基础资料界面
					String tagdimbaseentity = tagdimbaseInfo.getString("entitynumber");
					String tagdimbasedataName = tagdimbaseInfo.getString("name");
					this.getPageCache().put(CACHE_TAGDIM_ENTITY, tagdimbaseentity);
					this.getPageCache().put(CACHE_TAGDIM_ENTITY_NAME, tagdimbasedataName);
				}
				this.getPageCache().put(CACHE_SRCDIM_ENTITY, srcdimbasedata);
				this.getPageCache().put(CACHE_SRCDIM_ENTITY_NAME,
						((DynamicObject) this.getModel().getValue(ctl_srcdim)).getString("name"));
				// for AutoGenerate Mapping
				this.getModel().deleteEntryData(ctl_entryentity);
				this.getModel().beginInit();
				this.getModel().setValue(ctl_tagdim,
						Long.valueOf(dimmappingRow.getLong("entryentity.tagdim")));
				this.getModel().endInit();
				this.getView().updateView(ctl_tagdim);
				this.getView().updateView(ctl_entryentity);
			} else {
				this.getModel().deleteEntryData(ctl_entryentity);
			}
		} else {
			// Clearing the source dimension also clears the target dimension, both cached entities
			// and all rows.
			this.getModel().setValue(ctl_tagdim, null);
			this.getPageCache().remove(CACHE_SRCDIM_ENTITY);
			this.getPageCache().remove(CACHE_TAGDIM_ENTITY);
			this.getModel().deleteEntryData(ctl_entryentity);
		}
		// 需要根据方案设定过滤条件
		initF7Filters();
	}

	/**
	 * 过滤F7，过滤源维度、目标维度 源维度在系统维度中过滤 目标维度根据所选方案和源维度进行过滤
	 */
	private void initF7Filters() {
		// Without a cached model id, or with id 0, no filter is changed.
		String modelidStr = this.getPageCache().get("KEY_MODEL_ID");
		if (modelidStr == null) {
			return;
		}
		long modelid = Long.parseLong(modelidStr);
		if (modelid == 0) {
			return;
		}
		// 获取到方案
		DynamicObject obj = (DynamicObject) this.getModel().getValue(ctl_scheme);
		QFilter modelFilter = new QFilter("model", "=", this.getModelId());
		List<String> srcdimnum = new ArrayList<>();
		List<Long> tagdimnum = new ArrayList<>();
		if (obj != null) {
			// The source F7 offers every source dimension of the scheme's mapping rows that have
			// both sides set. The target F7 offers the targets of rows whose source name equals
			// the cached source name. Example: rows Entity→T1 and Entity→T2, with Entity's name
			// cached, allow T1 and T2.
			DynamicObjectCollection entryColl = getEntryDimColl(modelid, obj.getLong("id"));
			if (entryColl != null) {
				for (DynamicObject row : entryColl) {
					String srcName = "";
					if (row.get(ctl_srcdim) != null && row.get(ctl_tagdim) != null) {
						srcdimnum.add(((DynamicObject) row.get(ctl_srcdim)).getString("number"));
						srcName = ((DynamicObject) row.get(ctl_srcdim)).getString("name");
					}
					String srcCurrentName = this.getPageCache().get(CACHE_SRCDIM_ENTITY_NAME);
					if (row.get(ctl_tagdim) != null && !StringUtils.isEmpty(srcCurrentName) && srcCurrentName.equals(srcName)) {
						tagdimnum.add(((DynamicObject) row.get(ctl_tagdim)).getLong("id"));
					}
				}
			}
		}
		QFilter srcdimFilter = new QFilter("number", "in", srcdimnum);
		// 头科目维度类型不能选择科目，需要过滤掉
		QFilter accountFilter = new QFilter("number", "!=", "Account");
		List<QFilter> srcFilterList = new ArrayList<>();
		srcFilterList.add(modelFilter);
		srcFilterList.add(srcdimFilter);
		srcFilterList.add(accountFilter);
		BasedataEdit srcdimF7 = (BasedataEdit) this.getControl(ctl_srcdim);
		srcdimF7.setQFilters(srcFilterList);

		// 方案
		BasedataEdit schemeF7 = (BasedataEdit) this.getControl(ctl_scheme);
		// The scheme F7 is limited to the current model.
		schemeF7.setQFilter(new QFilter("model", "=", this.getModelId()));

		// 目标维度
		if (tagdimnum.size() > 0) {
			QFilter tagdimFilter = new QFilter("id", "in", tagdimnum);
			List<QFilter> tagFilterList = new ArrayList<>();
			tagFilterList.add(tagdimFilter);
			BasedataEdit tagdimF7 = (BasedataEdit) this.getControl(ctl_tagdim);
			tagdimF7.setQFilters(tagFilterList);
		}
	}

	/**
	 * 获取维度映射分录
	 *
	 * @param modelId 模型ID
	 * @param schemeId 方案ID
	 */
	private DynamicObjectCollection getEntryDimColl(long modelId, long schemeId) {
		// Only the first matching dimension-mapping header's rows are used. The result is null
		// when the model and scheme have none.
		DynamicObjectCollection coll = null;
		QFilter schemeIdFilter = new QFilter(ctl_scheme, "=", schemeId);
		QFilter modelFilter = new QFilter(ctl_model, "=", modelId);
		DynamicObject[] dimmappingObjs = BusinessDataServiceHelper.load(BCM_DIMMAPPINGWELKIN,
				"id, srcdim, tagdim", new QFilter[] { modelFilter, schemeIdFilter });
		if (dimmappingObjs.length > 0) {
			coll = dimmappingObjs[0].getDynamicObjectCollection(ctl_entryentity);
		}
		return coll;
	}

	/**
	 * 获取成员映射所有子表信息
	 *
	 * @param modelId 模型ID
	 * @param schemeId 方案ID
	 * @param isSrc 是否是源维度
	 * @param dimId 维度ID
	 */
	private DynamicObjectCollection getEntryDimMembColl(long modelId, long schemeId, boolean isSrc, long dimId) {
		// isSrc chooses whether dimId is matched against srcdim or tagdim. The query returns one
		// row per entry row, ordered by seq ascending.
		DynamicObjectCollection coll = null;
		QFilter schemeIdFilter = new QFilter(ctl_scheme, "=", schemeId);
		QFilter modelFilter = new QFilter(ctl_model, "=", modelId);
		QFilter dimIdFilter = new QFilter(ctl_srcdim, "=", dimId);
		if (!isSrc) {
			dimIdFilter = new QFilter(ctl_tagdim, "=", dimId);
		}
		coll = QueryServiceHelper.query(this.getClass().getName(), "bcm_dimmembermapping",
				"id, srcdim, tagdim,  entryentity.id, entryentity.tagdimmemb, entryentity.tagdimmembnumber, entryentity.relation, "
				+ "entryentity.periodnumber, entryentity.period, entryentity.seq",
				new QFilter[] { modelFilter, schemeIdFilter, dimIdFilter }, "entryentity.seq ASC");
		return coll;
	}

	/**
	 * 校验模型
	 */
	private boolean validate() {
		// Returns false when the page cache holds no model id, which makes propertyChanged ignore
		// the edit.
		String modulid = this.getPageCache().get("KEY_MODEL_ID");
		if (StringUtils.isEmpty(modulid)) {
			return false;
		}
		return true;
	}

	/**
	 * 改变模型的时候设置模型ID
	 */
	private void modelChange(String modelid) {
		this.getPageCache().put("KEY_MODEL_ID", modelid);
	}

	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		// Gives the form a clone of the original main entity type. A clone failure is rethrown as
		// an unchecked exception.
		try {
			e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
		} catch (CloneNotSupportedException ex) {
			throw new RuntimeException(ex);
		}
	}

	// 进行规则自动映射
	private void ruleMappingAuto(String rule) {
		// Existing rows are kept, and their target numbers are excluded from the target query, so
		// targets that are already mapped are not proposed again. oldSize lets the end of the
		// method tell whether anything was added.
		DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true)
				.getDynamicObjectCollection(ctl_entryentity);
		// Check if there had non mapping data
		int oldSize = entryEntity.size();
		Set<String> tagNumbers = new HashSet<>();
		for (DynamicObject row : entryEntity) {
			tagNumbers.add(row.getString(ctl_tagdimmembnumber));
		}

		// 加载目标维度已有成员
		String tagDimEntity = this.getPageCache().get(CACHE_TAGDIM_ENTITY);
		// Auto mapping needs the target entity that changeSrcDim cached. Without it only a tip is
		// shown.
		if (tagDimEntity == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择目标维度", "DimMemberMappingWelkinPlugin_0", "fi-bcm-formplugin"));
			return;
		}
		// typeId is resolved the same way as in the target picker: tracenumber for accounts,
		// number for assist categories, otherwise the id.
		String typeId = ((DynamicObject) this.getModel().getValue(ctl_tagdim)).getString("id");
		DynamicObject scheme = (DynamicObject) this.getModel().getValue(ctl_scheme);
		Long srcSysId = scheme.getLong("targetdatasys.id");
		if ("ds_account".equals(tagDimEntity)) {
			typeId = ((DynamicObject) this.getModel().getValue(ctl_tagdim)).getString("tracenumber"); // 科目表
		} else if ("ds_asstact".equals(tagDimEntity)) {
			typeId = ((DynamicObject) this.getModel().getValue(ctl_tagdim)).getString("number"); // 辅助核算项的类别
		}
		QFilter[] filters = null;
		if ("ds_asstact".equals(tagDimEntity)) {
			filters = new QFilter[] { new QFilter("ssid", "=", srcSysId),
					new QFilter("groupnumber", "=", typeId), new QFilter("number", "not in", tagNumbers) };
		} else if ("ds_account".equals(tagDimEntity)) {
			filters = new QFilter[] { new QFilter("ssid", "=", srcSysId),
					new QFilter("accounttable", "=", typeId), new QFilter("number", "not in", tagNumbers) };
		} else {
			filters = new QFilter[] { new QFilter("ssid", "=", srcSysId),
					new QFilter("number", "not in", tagNumbers) };
		}
		DataSet tagDimAutoArray = QueryServiceHelper.queryDataSet(
				"kd.fi.bcm.formplugin.intergration.scheme.DimMemberMappingWelkinPlugin.ruleMappingAuto(1034)", tagDimEntity,
				"id tagid, name tagname, number tagnumber", filters, null);

		// 进行规则匹配
		// 加载源维度已有成员
		String srcDimEntity = this.getPageCache().get(CACHE_SRCDIM_ENTITY);
		// Source members are limited to the model, and CurrentYear, LastYear and storagetype "3"
		// are left out.
		String model = this.getPageCache().get("KEY_MODEL_ID");
		QFilter[] srcfilters = new QFilter[] { new QFilter("model", "=", Long.valueOf(model)),
				new QFilter("number", "!=", "CurrentYear"),
				new QFilter("number", "!=", "LastYear"), new QFilter("storagetype", "!=", "3") };
		DataSet srcDimAutoArray = QueryServiceHelper.queryDataSet(
				"kd.fi.bcm.formplugin.intergration.scheme.DimMemberMappingWelkinPlugin.ruleMappingAuto(1056)",
				srcDimEntity, "id srcid, name srcname, number srcnumber", srcfilters, null);

		// 使用DataSet查询自动生成已经能实现的数据
		DataSet resultDataSet = tagDimAutoArray.join(srcDimAutoArray).on("tag" + rule, "src" + rule)
				.select("tagid, tagnumber, tagname".split(","), "srcid, srcname, srcnumber".split(",")).finish();
		// The join matches tag<rule> with src<rule>, so rule "number" pairs tagnumber with
		// srcnumber. Each target id and each source id is used at most once, and the first joined
		// pair wins. Example: target 1001 matching sources 7 and 8 yields only the row with 7.
		Map<String, String> exisSrcRule = new HashMap<>();
		Map<String, String> exisTagRule = new HashMap<>();
		// 动态给分录赋值
		resultDataSet.forEach(dataRow -> {
			String ruleValue = dataRow.getString("tagid");
			String srcValue = dataRow.getString("srcid");
			// 用来判断是否有系统成员重复
			if (exisTagRule.get(ruleValue) == null && exisSrcRule.get(srcValue) == null) {
				exisTagRule.put(ruleValue, ruleValue);
				exisSrcRule.put(srcValue, srcValue);
				DynamicObject row = entryEntity.addNew();
				row.set(ctl_srcdimmembnumber, dataRow.getString("srcnumber"));
				row.set(ctl_srcdimmemb, dataRow.getString("srcname"));
				row.set(ctl_srcdimidcache, dataRow.getString("srcid"));
				row.set(ctl_srcdimnumbercache, dataRow.getString("srcnumber"));
				row.set(ctl_tagdimmemb, dataRow.getString("tagname"));
				row.set(ctl_tagdimmembnumber, dataRow.getString("tagnumber"));
				row.set(ctl_tagdimidcache, dataRow.getString("tagid"));
				row.set(ctl_tagdimnumbercache, dataRow.getString("tagnumber"));
				// Rows created automatically always get relation 1, a single source member.
				row.set(ctl_relation, Integer.valueOf(1));
			}
		});
		// The result DataSet is closed after it has been iterated.
		resultDataSet.close();

		int newSize = entryEntity.size();
		// Every row, old and new, has its member and number fields locked.
		for (int i = 0; i < entryEntity.size(); i++) {
			this.getView().setEnable(Boolean.valueOf(false), i,
					new String[] { ctl_srcdimmembnumber, ctl_srcdimmemb, ctl_tagdimmemb, ctl_tagdimmembnumber });
		}
		if (oldSize == newSize) {
			this.getView().showTipNotification(ResManager.loadKDString("该目标维度不存在需映射的目标成员",
					"DimMemberMappingWelkinPlugin_14", "fi-bcm-formplugin"));
		} else {
			// for Refresh Data
			this.getView().updateView(ctl_entryentity);
		}
	}

	// 按规则比较源与目标字段值是否相同
	protected boolean getRule(DynamicObject src, DynamicObject tag, String rule) {
		// Returns true only when both values are non-empty and equal, so two blanks never match.
		String srcFieldValue = src.getString(rule);
		String tagFieldValue = tag.getString(rule);
		return !StringUtils.isEmpty(srcFieldValue) && !StringUtils.isEmpty(tagFieldValue)
				&& srcFieldValue.equals(tagFieldValue);
	}

	/**
	 * Returns null when no base data row matches. changeSrcDim checks the result for null before
	 * reading it.
	 */
	private DynamicObject getdimbaseInfo(long syssourceId, long srcdimId) {
		// The system id and the base-data id must both match, so a dimension that belongs to
		// another system yields null.
		return QueryServiceHelper.queryOne("bcm_srcdimbasedata",
				"number, name, entitynumber", new QFilter[] {
						new QFilter("syssource", "=", syssourceId), new QFilter("id", "=", srcdimId) });
	}

	/**
	 * 自动填充维度到分录
	 */
	private void fillDataToEntry() {
		// Rebuilds all rows from saved mappings of the chosen target dimension. Each saved entry
		// row is combined with its bcm_srcdimmembentry records, and member names are looked up in
		// the source and target entities.
		IDataModel model = this.getModel();
		model.deleteEntryData(ctl_entryentity);
		long modelId = ((DynamicObject) model.getValue(ctl_model)).getLong("id");
		long schemeId = ((DynamicObject) model.getValue(ctl_scheme)).getLong("id");
		// 该值不会为空
		long dimId = ((DynamicObject) model.getValue(ctl_tagdim)).getLong("id");
		boolean isSrcdim = false;
		DynamicObjectCollection entryMemberColl = this.getEntryDimMembColl(modelId, schemeId, isSrcdim, dimId);

		DynamicObject tagDimDyn = (DynamicObject) this.getModel().getValue(ctl_tagdim);
		String tagDimEntity = tagDimDyn.getString("entitynumber");
		int index = 0;
		if (entryMemberColl != null && entryMemberColl.size() > 0) {
			List<Long> srcdimmembIDList = new ArrayList<>();
			List<String> tagdimmembIDList = new ArrayList<>();
			for (int i = 0; i < entryMemberColl.size(); i++) {
				// 获取子表中的子表
				DynamicObjectCollection srcdimmembRow = QueryServiceHelper.query("bcm_srcdimmembentry",
						"id,dimmembentry,srcdimmemb,srcdimmembnumber,tagdimmemb, relation",
						new QFilter[] {
								new QFilter("dimmembentry", "=",
										entryMemberColl.get(i).getLong("entryentity.id")) });
				// Saved entry rows without any source member records are skipped.
				if (srcdimmembRow.size() > 0) {
					StringBuilder srcdimnumber = new StringBuilder();
					// 维度成员id隐藏字段
					StringBuilder srcdimnumberHide = new StringBuilder();
					StringBuilder srcdimIdHide = new StringBuilder();
					String srcdimEntity = this.getPageCache().get(CACHE_SRCDIM_ENTITY);
					StringBuilder srcdimname = new StringBuilder();
					// The number text is joined with ", " and the hidden numbers with ";", with no
					// separator for a single record. Example: A01 and A02 give "A01, A02, " and
					// "A01;A02;". The ids collected here drive the name lookups.
					for (DynamicObject srcobj : srcdimmembRow) {
						srcdimnumber.append(srcobj.getString(ctl_srcdimmembnumber))
								.append(srcdimmembRow.size() == 1 ? "" : ", ");
						srcdimnumberHide.append(srcobj.getString(ctl_srcdimmembnumber))
								.append(srcdimmembRow.size() == 1 ? "" : ";");
						srcdimmembIDList.add(srcobj.getLong("srcdimmemb"));
						tagdimmembIDList.add(srcobj.getString("tagdimmemb"));
					}
					// 获取源维度成员
					DynamicObjectCollection srcEntityColl = QueryServiceHelper.query(srcdimEntity,
							"id,name", new QFilter[] { new QFilter("id", "in", srcdimmembIDList.toArray()) });
					// 如果是公式，名称拼接方式不一样
					String relation = srcdimmembRow.get(0).getString(ctl_relation);
					// Relations "2" and "3" rebuild the number and name text from the first
					// records, as closedCallBack does. "2" gives "A01 - A02" and "3" gives "A01 *
					// ".
					if ("2".equals(relation)) {
						srcdimnumber = new StringBuilder();
						srcdimnumber.append(srcdimmembRow.get(0).getString(ctl_srcdimmembnumber))
								.append(" - ")
								.append(srcdimmembRow.get(1).getString(ctl_srcdimmembnumber));
						srcdimname.append(srcEntityColl.get(0).getString("name")).append(" - ")
								.append(srcEntityColl.get(1).getString("name"));
					} else if ("3".equals(relation)) {
						srcdimnumber = new StringBuilder();
						srcdimnumber.append(srcdimmembRow.get(0).getString(ctl_srcdimmembnumber))
								.append(" * ");
						srcdimname.append(srcEntityColl.get(0).getString("name")).append(" * ");
					}

					// 获取目标维度成员
					DynamicObject tagEntityColl = QueryServiceHelper.queryOne(tagDimEntity,
							"id,name", new QFilter[] { new QFilter("id", "in", tagdimmembIDList.toArray()) });
					// 源维度成员不存在时不放入分录
					if (srcEntityColl != null && srcEntityColl.size() != 0) {
						// A row is inserted only when at least one source member still exists.
						// index advances only for inserted rows, so skipped mappings leave no
						// gaps.
						model.insertEntryRow(ctl_entryentity, index);
						this.setFieldCtlEnable(ctl_srcdimmembnumber, false, index);
						this.setFieldCtlEnable(ctl_tagdimmembnumber, false, index);
						// 需要append;分开
						for (DynamicObject srcobj : srcEntityColl) {
							// Names are appended for relation "1" with a single member and for
							// relation "4" with several members. Relations "2" and "3" already
							// have their names. Ids are always joined with ';'.
							if (srcEntityColl.size() == 1) {
								if ("1".equals(
										entryMemberColl.get(i).get("entryentity.relation")
										.toString())) {
									srcdimname.append(srcobj.getString("name"));
								}
								srcdimIdHide.append(srcobj.getString("id"));
							} else {
								if ("4".equals(entryMemberColl.get(i).get("entryentity.relation")
										.toString())) {
									srcdimname.append(srcobj.getString("name")).append(", ");
								}
								srcdimIdHide.append(srcobj.getString("id")).append(";");
							}
						}
						model.setValue(ctl_srcdimmemb, srcdimname.toString(), index);
						model.setValue(ctl_srcdimmembnumber, srcdimnumber.toString(), index);
						// The trailing ';' of both hidden caches is trimmed, as in closedCallBack.
						// The caches are written only when at least one id was found.
						if (!StringUtils.isEmpty(srcdimIdHide.toString())) {
							String srcdimidcacheHide = ";".equals(
									String.valueOf(srcdimIdHide.toString().charAt(srcdimIdHide.toString().length() - 1)))
											? srcdimIdHide.toString().substring(0, srcdimIdHide.toString().length() - 1)
											: srcdimIdHide.toString();
							String srcdimnumbercacheHider = ";".equals(String.valueOf(
									srcdimnumberHide.toString().charAt(srcdimnumberHide.toString().length() - 1)))
											? srcdimnumberHide.toString().substring(0,
													srcdimnumberHide.toString().length() - 1)
											: srcdimnumberHide.toString();
							model.setValue(ctl_srcdimidcache, srcdimidcacheHide, index);
							model.setValue(ctl_srcdimnumbercache, srcdimnumbercacheHider, index);
						}
						// The target name is shown only when the target member still exists. The
						// target id, the number and the relation come from the saved entry row.
						if (tagEntityColl != null) {
							model.setValue(ctl_tagdimmemb, tagEntityColl.getString("name"), index);
						}
						model.setValue(ctl_tagdimmembnumber,
								entryMemberColl.get(i).get("entryentity.tagdimmembnumber"), index);
						model.setValue(ctl_tagdimidcache, entryMemberColl.get(i).get("entryentity.tagdimmemb"),
								index);
						model.setValue(ctl_tagdimnumbercache,
								entryMemberColl.get(i).get("entryentity.tagdimmembnumber"), index);
						model.setValue(ctl_relation, entryMemberColl.get(i).get("entryentity.relation"),
								index);
						index++;
					}
				}
				// Both id lists are cleared after each saved entry row, so the lookups of one row
				// do not include members of another.
				srcdimmembIDList.clear();
				tagdimmembIDList.clear();
			}
		}
	}

	private void setFieldCtlEnable(String fieldCtl, boolean isEnable, int rowIndex) {
		// Enables or disables one field of a single entry row.
		FieldEdit fieldTagdim = (FieldEdit) this.getView().getControl(fieldCtl);
		fieldTagdim.setEnable(fieldCtl, isEnable, rowIndex);
	}

	/**
	 * 导出
	 *
	 * @param entityName 实体名称
	 */
	private void exportData(String entityName) {
		String entityNameImp = entityName;

		// Export needs the model and the chosen scheme. The template query stops after two ids,
		// which is enough to tell one template from several.
		long modelId = getModelId();
		long schemeId = ((DynamicObject) this.getModel().getValue(ctl_scheme)).getLong("id");

		// 只有一个导出模板时直接导出，否则弹出模板选择
		QFilter[] filters = new QFilter[]{new QFilter("bizobject.number", "=", entityNameImp),
			new QFilter("templatetype", "=", "IMPT").or(new QFilter(
				"templatetype", "is null", null))};
		List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("export",
			"bos_importtemplate", filters, "", 2);
		// With exactly one import template, the export runs directly and its download URL, if any,
		// is sent to the client.
		if (pkIds.size() <= 1 && pkIds.size() != 0) {
			try {
				FormView formView = (FormView) this.getView();
				String routeAppId = formView.getFormShowParameter().getServiceAppId();
				ExportExecute exportor = new ExportExecute();
				String url = "";
				if ("bcm_dimmembwelkin".equals(entityName)) {
					url = exportor.exportDimMemberMappingWelkin(routeAppId, entityNameImp, modelId, schemeId,
							(Long) pkIds.get(0), entityName);
				} else {
					url = exportor.exportDimMemberMapping(routeAppId, entityNameImp, modelId, schemeId,
							(Long) pkIds.get(0), entityName);
				}
				if (StringUtils.isNotEmpty(url)) {
					getClientViewProxy().addAction("download", url);
				}
			} catch (IOException e1) {
				// An IOException from the export is wrapped in a KDBizException.
				throw new KDBizException(e1, new ErrorCode("", ""));
			}
		} else {
			// With no template or more than one, a template selection form opens with the entity,
			// model and scheme.
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("bcm_selectexporttemplate");
			showParameter.setCustomParam("TemplateType", "IMPT");
			showParameter.setCustomParam("billFormId", entityNameImp);
			showParameter.setCustomParam("modelId", modelId);
			showParameter.setCustomParam("schemeId", schemeId);
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			this.getView().showForm(showParameter);
		}
	}

	/**
	 * 导入
	 *
	 * @param entityName 实体名称
	 */
	private void importData(String entityName) {
		invokeOperation(entityName);
	}

	/**
	 * 打开成员映射导入页面
	 *
	 * @param entityName 导入实体名称
	 */
	private void invokeOperation(String entityName) {
		// Opens the platform import start page with a plugin entry naming the import plugin class
		// and carrying the model id.
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("bos_importstart");
		Map<String, Object> parameter = new HashMap<>();

		List<Object> plugins = new ArrayList<>();
		Map<String, Object> plugin = new LinkedHashMap<>();
		plugin.put("Type", 0);
		plugin.put("_Type_", "Plugin");
		// 设置插件
		plugin.put("ClassName", "kd.fi.bcm.formplugin.intergration.scheme.DimMemberMappingWelkinImport");
		plugin.put("Enabled", true);
		plugin.put("rowKey", null);
		plugin.put("modelid", getModelId());
		// 将插件放入插件列表
		plugins.add(plugin);
		// 将插件列表放入参数
		parameter.put("plugins", plugins);
		showParameter.setCustomParams(parameter);
		showParameter.setCustomParam("BillFormId", entityName);
		showParameter.setCustomParam("BillFormName", entityName);
		showParameter.setCustomParam("OperateKey", "donothing");
		showParameter.setCustomParam("ServiceAppId",
			this.getView().getFormShowParameter().getServiceAppId());
		// 直接将模型保存进去
		showParameter.setCustomParam("modelid", getModelId());

		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		// When the import page closes, closedCallBack reloads the rows from saved data.
		showParameter.setCloseCallBack(new CloseCallBack(this, IMPORTDATABACK));
		this.getView().showForm(showParameter);
	}
}
