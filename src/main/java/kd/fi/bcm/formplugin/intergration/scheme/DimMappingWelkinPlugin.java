/*
 * Drives a form that maps the dimensions of a consolidation model onto the dimension basedata of a
 * scheme's external system. When the form is created, it syncs any source dimension basedata that
 * is missing for the system and adapter passed in the form parameters. On binding, it caches the
 * model id in the page cache and selects the scheme; a scheme change then either reloads a saved
 * mapping or builds one row per model dimension, paired with targets by a set order. Edits to
 * source or target dimensions recompute the combine indexes of all rows, row clicks narrow the
 * target picker, and a default-member picker writes its joined selection back to the selected row.
 * A successful save deletes older mapping records of the same model and scheme, and every
 * propertyChanged branch waits until a model id is cached.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.bill.OperationStatus;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integration.model.SrcDimCommonModel;
import kd.fi.bcm.business.integration.util.DimMappingHelper;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.integration.EASCslDimTypesEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

/**
 * 维度映射插件，已废弃
 *
 */
@Deprecated
public class DimMappingWelkinPlugin extends AbstractBaseFormPlugin implements RowClickEventListener {
	// 模型
	private static final String ctl_model = "model";
	// 源维度
	private static final String ctl_srcdim = "srcdim";
	// 源维度编码
	private static final String ctl_srcdimnumber = "srcdimnumber";
	// 目标维度
	private static final String ctl_tagdim = "tagdim";
	// 目标维度编码
	private static final String ctl_tagdimnumber = "tagdimnumber";
	// 源聚合维度
	private static final String ctl_srctocombine = "srctocombine";
	// 目标维汇总维度
	private static final String ctl_tagtocombine = "tagtocombine";
	// 方案
	private static final String ctl_scheme = "scheme";
	// 方案编码
	private static final String ctl_schemenumber = "schemenumber";
	// 映射行
	private static final String ctl_entryentity = "entryentity";
	// 方案源系统
	private static final String ctl_srcsys = "srcsys";
	// 方案目标系统
	private static final String ctl_tagsys = "tagsys";

	// 默认值
	private static final String ctl_defaultitem = "defaultitem";

	/**
	 * Operation keys handled in afterDoOperation; only save and deleteentry have behaviour there,
	 * newentry falls through to nothing.
	 */
	private static final String btn_save = "save";
	private static final String btn_add = "newentry";
	private static final String btn_delete = "deleteentry";
	/**
	 * Count of leading rows whose source and target dimension fields are locked when a saved
	 * mapping is reloaded in propertyChanged.
	 */
	private static final int LOCK_ROWCOUNT = 8;
	/**
	 * Action id of the default-member picker; closedCallBack checks the literal "multif7", so this
	 * value and that check must change together.
	 */
	private static final String CLOSE_CALL_BACK_MULTIF7 = "multif7";
	private static final String PARENT_CLASS_NAME = "parentClassName";

	/**
	 * Target dimension number for each row position when a new mapping is built: row j gets the
	 * target whose number equals entry j, so row 0 gets Entity and row 1 gets RptItem. The empty
	 * entries at positions 7 and 9 match no target unless one has an empty number, which leaves
	 * those rows for the user.
	 */
	private static final String[] TAG_NUMBER_ORDER = { "Entity", "RptItem", "ReportPeriod", "Year", "Period",
			"ReportType", "Currency", "", "DataElement", "" };

	/**
	 * Dimension numbers kept out of the source dimension picker by initF7Filters.
	 */
	private static final List<String> SRC_NUMBER_FILTER = Lists.newArrayList("Entity", "Account", "Year", "Period",
			"Scenario", "Process", "Currency", "AuditTrail", "ChangeType", "DataSort", "MultiGAAP");

	/**
	 * Numbers treated as system dimensions in entryRowClick; any other source number is handled as
	 * user-defined when the target picker is narrowed.
	 */
	private static final String[] systemDim = { "Entity", "Account", "Year", "Period", "Scenario", "Process",
			"Currency", "AuditTrail", "ChangeType", "InternalCompany", "MultiGAAP", "DataSort" };

	@Override
	public void initialize() {
		super.initialize();
		// If the page cache holds no model id yet, initF7Filters returns without setting any
		// picker filter.
		initF7Filters();
	}

	public void registerListener(EventObject e) {
		super.registerListener(e);
		addItemClickListeners("toolbarap");
		// Row clicks on the mapping grid reach entryRowClick and clicks on the default item field
		// reach click only through these registrations.
		EntryGrid entryGrid = this.getView().getControl(ctl_entryentity);
		entryGrid.addRowClickListener(this);
		this.addClickListeners(ctl_defaultitem);

	}

	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Syncs missing source basedata before the form is shown; the changed flag is reset
		// afterwards so this creation does not count as a user edit.
		initBasedata();
		this.getModel().setDataChanged(false);
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// Clears the changed flag so the form is treated as unchanged when it closes, whatever was
		// edited.
		this.getModel().setDataChanged(false);
	}

	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		super.beforeDeleteRow(e);
		int[] index = e.getRowIndexs();
		// The changed flag is set before the check below, so it stays set even when the deletion
		// is cancelled.
		this.getModel().setDataChanged(true);
		QFilter modelFilter = new QFilter(ctl_model, "=",
				LongUtil.toLong(this.getPageCache().get("KEY_MODEL_ID")));
		// Rows below the count of model dimensions are the ones generated one per dimension, so
		// their indexes are protected. With 12 dimensions, deleting row 11 is cancelled while row
		// 12 may go; one protected row in a multi-row selection cancels the whole deletion.
		DynamicObjectCollection tagdims = QueryServiceHelper.query("bcm_dimension",
				"id, number, name", new QFilter[] { modelFilter });
		for (int i = 0; i < index.length; i++) {
			if (index[i] <= tagdims.size() - 1) {
				e.setCancel(true);
				this.getView().showTipNotification(
						ResManager.loadKDString("预置的维度映射行不能删除", "DimMappingWelkinPlugin_0", "fi-bcm-formplugin", new Object[0]));
			}
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 创建来源有模型传递获取
		String modelId = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
		// 来源方案ID
		Long schemeId = Long
				.valueOf(this.getView().getFormShowParameter().getCustomParam("schemeObj_id").toString());
		// The form must be opened with a schemeObj_id parameter, since toString above throws
		// without it. The id is cached as scheme_id, which propertyChanged overwrites when another
		// scheme is chosen.
		getPageCache().put("scheme_id", schemeId.toString());
		// 修改根据模型获取
		if (StringUtils.isEmpty(modelId) || modelId.equals("0")) {
			// A model id passed by the caller is saved as the user's selection; otherwise one is
			// taken from the user's earlier selection. If neither yields a non-zero id, the form
			// stays without model and scheme.
			modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), ctl_model);
		} else { // 创建，回写用户选择
			UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
		}
		if (StringUtils.isEmpty(modelId) || modelId.equals("0")) {
			return;
		}
		this.getModel().setValue(ctl_model, modelId);
		// Caches the model id, which validate, the picker filters and every model-scoped query
		// below read.
		modelChange(modelId);
		QFilter modelFilter = new QFilter(ctl_model, "=",
				LongUtil.toLong(this.getPageCache().get("KEY_MODEL_ID")));
		QFilter schemeIdFilter = new QFilter("id", "=", schemeId);
		// The scheme is loaded only if it belongs to the model just cached; otherwise the scheme
		// field stays empty.
		DynamicObject[] dcs = BusinessDataServiceHelper.load("bcm_schemeentity",
				"id, name, number, sourcedatasys, targetdatasys", new QFilter[] { modelFilter, schemeIdFilter });

		if (dcs == null || dcs.length == 0) {
			return;
		}
		this.getModel().setValue(ctl_scheme, dcs[0]);
	}

	private void modelChange(String modelid) {
		// Stores the model id under KEY_MODEL_ID, the key that validate checks and later queries
		// filter on.
		this.getPageCache().put("KEY_MODEL_ID", modelid);
		FilterParameter fp = new FilterParameter();
		QFilter filter = new QFilter(ctl_model, "=", modelid);
		fp.setFilter(filter);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// No branch below runs until a model id has been cached, see validate.
		if (!validate()) {
			return;
		}
		String key = e.getProperty().getName();
		switch (key) {
		case ctl_scheme:

			DynamicObject obj = (DynamicObject) this.getModel().getValue(ctl_scheme);
			if (obj == null) { // 为空不处理
				return;
			}
			// Switching schemes discards all current rows and rebuilds them, either from the saved
			// mapping of this model and scheme or from scratch.
			this.getPageCache().put("scheme_id", obj.getString("id"));

			this.getModel().setValue(ctl_schemenumber, obj.getString("number"));
			this.getModel().setValue(ctl_srcsys, obj.getString("sourcedatasys.name"));
			this.getModel().setValue(ctl_tagsys, obj.getString("targetdatasys.name"));
			this.getView().setEnable(false, new String[] { ctl_schemenumber, ctl_srcsys, ctl_tagsys });
			this.getModel().deleteEntryData(ctl_entryentity);
			QFilter modelFilter = new QFilter("model", "=",
					LongUtil.toLong(this.getPageCache().get("KEY_MODEL_ID")));
			QFilter schemeIdFilter = new QFilter("scheme", "=", obj.getLong("id"));
			// 加载方案对应的维度映射数据
			DynamicObject[] dimmappingObjs = BusinessDataServiceHelper.load("bcm_dimmappingwelkin",
					"id, srcdim, tagdim ,defaultitemid,defaultitemnumber,srctocombine ,tagtocombine",
					new QFilter[] { modelFilter, schemeIdFilter });
			// 如果维度映射中有数据，赋值
			if (dimmappingObjs.length > 0) {
				// Only the first saved mapping record is used; each of its entries becomes the row
				// at the same index, copying source, target and both combine indexes.
				DynamicObjectCollection entryColl = dimmappingObjs[0]
						.getDynamicObjectCollection("entryentity");
				for (int i = 0; i < entryColl.size(); i++) {
					this.getModel().insertEntryRow(ctl_entryentity, i);
					DynamicObject srcObj = (entryColl.get(i))
							.getDynamicObject("srcdim");
					this.getModel().setValue(ctl_srcdim, srcObj, i);
					this.getModel().setValue(ctl_tagdim, entryColl.get(i).get("tagdim"), i);
					this.getModel().setValue(ctl_srctocombine,
							entryColl.get(i).get("srctocombine"), i);
					this.getModel().setValue(ctl_tagtocombine,
							entryColl.get(i).get("tagtocombine"), i);
					// 默认值
					String defaultItemNumber = entryColl.get(i).getString("defaultitemnumber");
					// A stored default number is matched back to a member only when the row has a
					// source dimension; otherwise the default fields stay empty.
					if (defaultItemNumber != null && defaultItemNumber.trim().length() > 0 && srcObj != null) {

						// System dimensions other than Version look members up in their own member
						// tree. All others go to the user-defined member tree, keyed by the source
						// dimension.
						if (SysDimensionEnum
								.getEnumByNumber(srcObj.getString("number")) != null
								&& !"Version".equals(srcObj.getString("number"))) {
							setDefaultItem(srcObj,
									SysDimensionEnum.getEnumByNumber(srcObj.getString("number"))
											.getMemberTreemodel(),
									srcObj.getString("number"),
									entryColl.get(i)
											.getString("defaultitemnumber"),
									i);
						} else {
							setDefaultItem(srcObj, "bcm_userdefinedmembertree",
									srcObj.getString("number"),
									entryColl.get(i).getString("defaultitemnumber"), i);
						}

					}

					// The first LOCK_ROWCOUNT rows get their source and target dimension fields
					// locked; later rows stay editable.
					if (i < LOCK_ROWCOUNT) {
						FieldEdit srcItemField = (FieldEdit) this.getView().getControl(ctl_srcdim);
						FieldEdit srcItemFieldNumber = (FieldEdit) this.getView().getControl(ctl_srcdimnumber);
						srcItemField.setEnable(ctl_srcdim, false, i);
						srcItemFieldNumber.setEnable(ctl_srcdimnumber, false, i);

						FieldEdit fieldTagdim = (FieldEdit) this.getView().getControl(ctl_tagdim);
						fieldTagdim.setEnable(ctl_tagdim, false, i);
						FieldEdit fieldTagdimNumber = (FieldEdit) this.getView().getControl(ctl_tagdimnumber);
						fieldTagdimNumber.setEnable(ctl_tagdimnumber, false, i);

					}

				}
				return;

			}

			// No saved mapping exists, so a new one is built: one locked row per model dimension
			// in dseq order, with targets taken from the scheme's system and adapter.
			Long srcSysId = (Long) this.getView().getFormShowParameter().getCustomParam("schemeTarSysId");
			int adapter = (Integer) this.getView().getFormShowParameter()
					.getCustomParam("schemetype");

			DynamicObjectCollection srcdims = QueryServiceHelper.query("bcm_dimension",
					"id, number, name", new QFilter[] { modelFilter }, "dseq");
			DynamicObjectCollection tagdims = QueryServiceHelper.query("bcm_srcdimbasedata",
					"id, number, name", new QFilter[] {
							new QFilter("syssource", "=", srcSysId),
							new QFilter("adapter", "=", adapter) });
			int i = 0;
			for (DynamicObject srcdim : srcdims) {
				this.getModel().insertEntryRow(ctl_entryentity, i);
				this.getModel().setValue(ctl_srcdim, Long.valueOf(srcdim.getLong("id")), i);
				this.getModel().setValue(ctl_srcdimnumber, srcdim.getString("number"), i);
				setFieldCtlEnable(ctl_srcdim, false, i);
				setFieldCtlEnable(ctl_srcdimnumber, false, i);
				// AuditTrail rows also get their target fields locked, so no target can be picked
				// for them.
				if ("AuditTrail".equals(srcdim.getString("number"))) {
					setFieldCtlEnable(ctl_tagdim, false, i);
					setFieldCtlEnable(ctl_tagdimnumber, false, i);
				}
				i++;
			}

			// Pairs row j with the target numbered TAG_NUMBER_ORDER[j], so the dseq order of the
			// model dimensions decides which dimension receives which target. Rows matched to
			// DataElement keep the target field editable, while the number field is locked in
			// every matched row.
			for (int j = 0; j < TAG_NUMBER_ORDER.length; j++) {

				for (DynamicObject tagdim : tagdims) {
					if (TAG_NUMBER_ORDER[j].equals(tagdim.getString("number"))) {
						this.getModel().setValue(ctl_tagdim, tagdim.get("id"), j);
						this.getModel().setValue(ctl_tagdimnumber, tagdim.getString("number"), j);
						if (!EASCslDimTypesEnum.DATAELEMENT.getNumber().equals(TAG_NUMBER_ORDER[j])) {
							setFieldCtlEnable(ctl_tagdim, false, j);
						}
						setFieldCtlEnable(ctl_tagdimnumber, false, j);
					}
				}
			}
			// Computes the combine indexes for the rows just built.
			refreshCombineIndex();
			break;
		case ctl_srcdim:
			// Only the first change in the set is handled, and its row index selects the row.
			int rowIndex = e.getChangeSet()[0].getRowIndex();
			// 来源维度带出编码
			DynamicObject srcobj = (DynamicObject) this.getModel().getValue(ctl_srcdim, rowIndex);
			if (srcobj != null) {
				String tagdimNumber = srcobj.getString("number");
				this.getModel().setValue(ctl_srcdimnumber, tagdimNumber, rowIndex);
				// Choosing AuditTrail presets its default member to EntityInput from the audit
				// trail member tree, when that member exists in the model.
				if ("AuditTrail".equals(srcobj.getString("number"))) {
					setDefaultItem(srcobj, "bcm_audittrialmembertree",
							"AuditTrail", "EntityInput", rowIndex);
				}
			}
			refreshCombineIndex();

			break;
		case ctl_tagdim:
			int clickRowIndex = e.getChangeSet()[0].getRowIndex();
			DynamicObject tagobj = (DynamicObject) this.getModel().getValue(ctl_tagdim, clickRowIndex);
			// 为空，重置
			if (tagobj == null) {
				// Clearing the target resets the number and both combine indexes to 0;
				// refreshCombineIndex then skips this row unless its source is Account.
				this.getModel().setValue(ctl_tagdimnumber, "", clickRowIndex);
				this.getModel().setValue(ctl_srctocombine, 0, clickRowIndex);
				this.getModel().setValue(ctl_tagtocombine, 0, clickRowIndex);

			} else {
				this.getModel().setValue(ctl_tagdimnumber, tagobj.getString("number"), clickRowIndex);

			}
			refreshCombineIndex();

			break;
		case ctl_defaultitem:
			int defaultitemRowIndex = e.getChangeSet()[0].getRowIndex();
			// Emptying the default item text also clears its stored id and number, so a cleared
			// default is not saved with the old member.
			if ("".equals(this.getModel().getValue(ctl_defaultitem, defaultitemRowIndex))) {
				this.getModel().setValue("defaultitemid", 0, defaultitemRowIndex);
				// 原始默认项 维度编码
				this.getModel().setValue("defaultitemnumber", "", defaultitemRowIndex);
			}
			break;
		}

	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		switch (e.getOperateKey()) {
		case btn_save:
			// Both the validation result and the operation result must succeed; on failure only
			// the first error or validation message is shown.
			boolean isSuccess = (e.getOperationResult().getValidateResult().isSuccess())
					&& (e.getOperationResult().isSuccess());
			if (!isSuccess) { // 校验失败
				List<IOperateInfo> error = e.getOperationResult().getAllErrorOrValidateInfo();
				if ((error != null) && (error.size() > 0)) {
					this.getView().showErrorNotification(error.get(0).getMessage());
				}
				// Any failure returns here, so the cleanup and success tip run only on success.
				return;
			}
			// 删除该方案其他版本，只保留最近的一个

			DynamicObject schemeObj = (DynamicObject) this.getModel().getValue("scheme");
			// After a successful save, records of this model and scheme older than the newest
			// modify time are deleted. All records sharing the newest time are kept.
			Long schemeId=schemeObj.getLong("id");
			QFilter modelFilter = new QFilter("model", "=",
					LongUtil.toLong(this.getPageCache().get("KEY_MODEL_ID")));
			QFilter schemeIdFilter = new QFilter("scheme", "=", schemeId);
			DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(),
							"bcm_dimmapping",
							"id, modifytime", new QFilter[] { modelFilter, schemeIdFilter },
							"modifytime DESC");

			if (dcs != null && dcs.size() != 0) {
				QFilter modifytimeFilter = new QFilter("modifytime", "<",
						dcs.get(0).getDate("modifytime"));
				BusinessDataWriter.delete("bcm_dimmapping",
						new QFilter[] { modelFilter, schemeIdFilter, modifytimeFilter });
			}
			this.getView().showSuccessNotification(
					ResManager.loadKDString("保存成功", "DimMappingWelkinPlugin_1", "fi-bcm-formplugin", new Object[0]));
			break;
		case btn_delete:
			// Row deletion shifts the remaining rows, so the combine indexes are recomputed.
			refreshCombineIndex();
			break;
		case btn_add:
		default:
		}
	}

	/**
	 * Returns early when no model id, or id 0, is cached. The scheme picker is limited to the
	 * model, and the source dimension picker to the model minus the numbers in SRC_NUMBER_FILTER.
	 */
	private void initF7Filters() {
		String modelidStr = this.getPageCache().get("KEY_MODEL_ID");
		if (modelidStr == null) {
			return;
		}
		long modelid = Long.parseLong(modelidStr);
		if (modelid == 0L) {
			return;
		}

		QFilter modelFilter = new QFilter(ctl_model, "=", Long.valueOf(this.getModelId()));
		List<QFilter> filterList = new ArrayList<>();
		filterList.add(modelFilter);
		BasedataEdit schemeF7 = (BasedataEdit) this.getControl(ctl_scheme);
		schemeF7.setQFilters(filterList);
		BasedataEdit tagdimF7 = (BasedataEdit) this.getControl(ctl_srcdim);
		filterList.add(new QFilter("number", "not in", SRC_NUMBER_FILTER));
		tagdimF7.setQFilters(filterList);
	}

	public void click(EventObject evt) {
		// Needs a selected grid row: the first selected row supplies the source dimension number,
		// which is looked up in the model to get the member model, name and id passed to the
		// picker.
		Control source = (Control) evt.getSource();
		if (StringUtils.equals(ctl_defaultitem, source.getKey())) {
			EntryGrid eg = this.getControl("entryentity");
			int selectIndex = eg.getSelectRows()[0];
			String number = this.getModel().getValue(ctl_srcdimnumber, selectIndex).toString();
			// 获取来源维度信息
			DynamicObject srdimObj = getSrcdimbaseInfo(number);
			String srcdimEntity = srdimObj.getString("membermodel");
			String srcdimName = srdimObj.getString("name");
			Map<String, Object> openParameter = new HashMap<>();
			openParameter.put("formId", "bcm_multiselect_f7");
			FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(openParameter);
			// The picker hides members whose storage type is SHARE; the filters travel serialized
			// in a custom parameter.
			QFilter[] filters = { new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.index) };
			formShowParameter.setCustomParam("filters", ObjectSerialUtil.toByteSerialized(filters));
			formShowParameter.setStatus(OperationStatus.EDIT);
			formShowParameter.setCustomParam("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
			// 来源维度的成员模型
			formShowParameter.setCustomParam("srcdim", srcdimEntity);
			String typeId = ((DynamicObject) this.getModel().getValue("srcdim")).getString("id");
			formShowParameter.setCustomParam("typeId", typeId);
			formShowParameter.setCustomParam("dimensionid", srdimObj.getLong("id"));
			formShowParameter.setCustomParam(PARENT_CLASS_NAME, this.getClass().getName());
			formShowParameter.setParentPageId(getView().getPageId());
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			formShowParameter.setCaption(srcdimName);
			// On close, closedCallBack receives the picked members under this action id.
			formShowParameter.setCloseCallBack(new CloseCallBack(this, CLOSE_CALL_BACK_MULTIF7));
			this.getView().showForm(formShowParameter);
		}
	}

	public void entryRowClick(RowClickEvent evt) {
		Control source = (Control) evt.getSource();
		if (StringUtils.equals(ctl_entryentity, source.getKey())) {
			// Builds the target picker filter for the clicked row from the scheme's system, the
			// adapter and a number filter chosen from the row's source dimension.
			int rowIndex = evt.getRow();
			DynamicObject srcdimObj = (DynamicObject) this.getModel().getValue(ctl_srcdim, rowIndex);
			Long tagSysId = (Long) this.getView().getFormShowParameter().getCustomParam("schemeTarSysId");
			int adapter = (Integer) this.getView().getFormShowParameter()
					.getCustomParam("schemetype");
			// Always-true placeholder, kept when the row has no source dimension or its source is
			// a system dimension other than InternalCompany, MultiGAAP and DataSort.
			QFilter numberFilter = new QFilter("1", "=", 1);

			if (srcdimObj != null) {
				boolean isUserDefine = true;
				String dimName = srcdimObj.getString("number").trim();
				for (String dimNumber : systemDim) {
					if (dimName.equals(dimNumber)) {
						isUserDefine = false;
						break;
					}
				}
				// InternalCompany may only map to Supplier or Customer. User-defined dimensions,
				// MultiGAAP and DataSort may map to any assistant accounting type of the system
				// plus DataElement. A row with source Entity keeps the placeholder, so all targets
				// of the system and adapter are offered.
				if (!isUserDefine && !"MultiGAAP".equals(dimName) && !"DataSort".equals(dimName)) {
					if ("InternalCompany".equals(dimName)) {
						numberFilter = new QFilter("number", "in",
								Arrays.asList("Supplier", "Customer"));
					}
				} else {
					// getMappingDimNumber returns a new ArrayList, so DataElement can be appended
					// to it.
					List<String> asstacttypes = this.getMappingDimNumber(tagSysId, "ds_asstacttype");
					asstacttypes.add(EASCslDimTypesEnum.DATAELEMENT.getNumber());

					numberFilter = new QFilter("number", "in", asstacttypes);
				}

			}

			QFilter sysFilter = new QFilter("syssource", "=", tagSysId);
			QFilter adapterFilter = new QFilter("adapter", "=", adapter);
			List<QFilter> filterList = new ArrayList<>();
			filterList.add(sysFilter);
			filterList.add(adapterFilter);
			filterList.add(numberFilter);
			BasedataEdit srcdimF7 = (BasedataEdit) this.getControl(ctl_tagdim);
			srcdimF7.setQFilters(filterList);

		}
	}

	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		// A picker closed without a selection leaves the row unchanged.
		if (closedCallBackEvent.getReturnData() == null) {
			return;
		}
		EntryGrid eg = this.getControl("entryentity");
		if ("multif7".equals(actionId)) {
			List<SrcDimCommonModel> selectSrcObjs = (List) closedCallBackEvent.getReturnData();

			// Ids are joined with '#', names and numbers with ';'. Every append adds a trailing
			// separator, which the checks below remove: ids 11 and 12 give "11#12#" and then
			// "11#12".
			StringBuilder defaultid = new StringBuilder();
			StringBuilder defaultname = new StringBuilder();
			StringBuilder defaultnumber = new StringBuilder();
			for (SrcDimCommonModel srcdimObj : selectSrcObjs) {
				defaultid.append(srcdimObj.getId()).append('#');
				defaultname.append(srcdimObj.getName()).append(';');
				defaultnumber.append(srcdimObj.getNumber()).append(';');
			}

			String defautitemId = defaultid.toString();
			String defaultidName = defaultname.toString();
			String defaultNumber = defaultnumber.toString();
			if (!StringUtils.isEmpty(defautitemId)) {
				defautitemId = "#".equals(String.valueOf(defautitemId.charAt(defautitemId.length() - 1))) ? defautitemId.substring(0, defautitemId.length() - 1) : defautitemId;
			}

			if (!StringUtils.isEmpty(defaultidName)) {
				defaultidName = ";".equals(String.valueOf(defaultidName.charAt(defaultidName.length() - 1))) ? defaultidName.substring(0, defaultidName.length() - 1) : defaultidName;
			}

			if (!StringUtils.isEmpty(defaultNumber)) {
				defaultNumber = ";".equals(String.valueOf(defaultNumber.charAt(defaultNumber.length() - 1))) ? defaultNumber.substring(0, defaultNumber.length() - 1) : defaultNumber;
			}

			// Results go to the first selected row, which is the row that opened the picker as
			// long as the selection has not changed.
			this.getModel().setValue("defaultitemid", defautitemId, eg.getSelectRows()[0]);
			this.getModel().setValue("defaultitem", defaultidName, eg.getSelectRows()[0]);
			this.getModel().setValue("defaultitemnumber", defaultNumber, eg.getSelectRows()[0]);

		}
	}

	/**
	 * True only when a model id is cached; propertyChanged skips every branch otherwise.
	 */
	private boolean validate() {
		String modulid = this.getPageCache().get("KEY_MODEL_ID");
		if (StringUtils.isEmpty(modulid)) // 模型为空
		{
			return false;
		}
		return true;
	}

	/**
	 * Reads the source dimension numbers already present for the system and adapter once, then
	 * syncs each preset dimension type missing from that set from its ds_ entity.
	 */
	private void initBasedata() {
		Long srcSysId = (Long) this.getView().getFormShowParameter().getCustomParams()
				.get("schemeTarSysId");
		int adapter = (Integer) this.getView().getFormShowParameter()
				.getCustomParam("schemetype");

		DynamicObjectCollection srcdimentityColl = QueryServiceHelper.query("bcm_srcdimbasedata",
				"number",
				new QFilter[] { new QFilter("syssource", "=", srcSysId),
						new QFilter("adapter", "=", adapter) });
		Set<String> set = new HashSet<>();
		for (DynamicObject srcdimObj : srcdimentityColl) {
			set.add(srcdimObj.get("number").toString());
		}
		if (!set.contains(EASCslDimTypesEnum.ENTITY.getNumber())) {
			// 同步组织
			DimMappingHelper.synchSrcdimBasedata(EASCslDimTypesEnum.ENTITY.getNumber(),
					EASCslDimTypesEnum.ENTITY.getName(), "ds_orgunit", "", srcSysId, 4, adapter);
		}

		if (!set.contains(EASCslDimTypesEnum.PERIOD.getNumber())) {
			// 同步会计期间
			DimMappingHelper.synchSrcdimBasedata(EASCslDimTypesEnum.PERIOD.getNumber(),
					EASCslDimTypesEnum.PERIOD.getName(), "ds_fiscalperiod", "", srcSysId, 4, adapter);
		}
		if (!set.contains(EASCslDimTypesEnum.YEAR.getNumber())) {
			// 同步会计年度
			DimMappingHelper.synchSrcdimBasedata(EASCslDimTypesEnum.YEAR.getNumber(),
					EASCslDimTypesEnum.YEAR.getName(), "ds_fiscalyear", "", srcSysId, 4, adapter);
		}

		if (!set.contains(EASCslDimTypesEnum.REPORTTYPE.getNumber())) {
			// 同步报表类型
			DimMappingHelper.synchSrcdimBasedata(EASCslDimTypesEnum.REPORTTYPE.getNumber(),
					EASCslDimTypesEnum.REPORTTYPE.getName(), "ds_reporttype", "", srcSysId, 4, adapter);
		}

		if (!set.contains(EASCslDimTypesEnum.REPORTPERIOD.getNumber())) {
			// 同步报告期间
			DimMappingHelper.synchSrcdimBasedata(EASCslDimTypesEnum.REPORTPERIOD.getNumber(),
					EASCslDimTypesEnum.REPORTPERIOD.getName(), "ds_reportperiod", "", srcSysId, 4, adapter);
		}

		if (!set.contains(EASCslDimTypesEnum.CURRENCY.getNumber())) {
			// 同步币别
			DimMappingHelper.synchSrcdimBasedata(EASCslDimTypesEnum.CURRENCY.getNumber(),
					EASCslDimTypesEnum.CURRENCY.getName(), "ds_currency", "", srcSysId, 4, adapter);
		}

		if (!set.contains(EASCslDimTypesEnum.DATAELEMENT.getNumber())) {
			// 同步数据元素
			DimMappingHelper.synchSrcdimBasedata(EASCslDimTypesEnum.DATAELEMENT.getNumber(),
					EASCslDimTypesEnum.DATAELEMENT.getName(), "ds_dataelement", "", srcSysId, 4, adapter);
		}

		if (!set.contains(EASCslDimTypesEnum.CUSTOMER.getNumber())) {
			// 同步客户
			DimMappingHelper.synchSrcdimBasedata(EASCslDimTypesEnum.CUSTOMER.getNumber(),
					EASCslDimTypesEnum.CUSTOMER.getName(), "ds_customer", "", srcSysId, 4, adapter);
		}
		if (!set.contains(EASCslDimTypesEnum.SUPPLIER.getNumber())) {
			// 同步供应商
			DimMappingHelper.synchSrcdimBasedata(EASCslDimTypesEnum.SUPPLIER.getNumber(),
					EASCslDimTypesEnum.SUPPLIER.getName(), "ds_supplier", "", srcSysId, 4, adapter);
		}

		// Assistant accounting types of the system whose number is not yet synced and whose entity
		// is non-empty are synced too; the entity table name picks the ds_ entity.
		DynamicObjectCollection asstactitems = QueryServiceHelper.query("ds_asstacttype",
				"id,number,name,ssid,soid,entity", new QFilter[] { new QFilter("ssid", "=", srcSysId) });

		asstactitems.forEach(as -> {
			// 如果底表中没有同步编码，同步数据
			if (!set.contains(as.getString("number")) && !StringUtils.isEmpty(as.getString("entity"))) {
				String entity = as.getString("entity");
				// General assistant types are synced from ds_asstact with their soid.
				if ("T_BD_GeneralAsstActType".equalsIgnoreCase(entity)) // 综合核算
				{
					DimMappingHelper.synchSrcdimBasedata(as.getString("number"),
							as.getString("name"), "ds_asstact", as.getString("soid"),
							srcSysId, 4, adapter);
				} else if (entity.toUpperCase(Locale.ENGLISH).startsWith("T_BD")) {
					// The prefix is swapped for ds and the result lower-cased, so an entity
					// T_BD_Material becomes ds_material. Entities with any other prefix are not
					// synced.
					entity = entity.replace("T_BD", "ds").toLowerCase(Locale.ENGLISH);
					DimMappingHelper.synchSrcdimBasedata(as.getString("number"),
							as.getString("name"), entity, as.getString("soid"), srcSysId, 4,
							adapter);
				} else if (entity.toUpperCase(Locale.ENGLISH).startsWith("T_ORG")) {
					entity = entity.replace("T_ORG", "ds").toLowerCase(Locale.ENGLISH);
					DimMappingHelper.synchSrcdimBasedata(as.getString("number"),
							as.getString("name"), entity, as.getString("soid"), srcSysId, 4,
							adapter);
				} else if (entity.toUpperCase(Locale.ENGLISH).startsWith("T_FS")) {
					entity = entity.replace("T_FS", "ds").toLowerCase(Locale.ENGLISH);
					DimMappingHelper.synchSrcdimBasedata(as.getString("number"),
							as.getString("name"), entity, as.getString("soid"), srcSysId, 4,
							adapter);
				}
			}
		});
		// RptItem is checked against the same set read at the start.
		if (!set.contains(EASCslDimTypesEnum.RPTITEM.getNumber())) {
			// 同步报表项目
			DimMappingHelper.synchSrcdimBasedata(EASCslDimTypesEnum.RPTITEM.getNumber(),
					EASCslDimTypesEnum.RPTITEM.getName(), "ds_rptitem", "", srcSysId, 4, adapter);
		}

	}

	/**
	 * Enables or disables one field in a single row only.
	 */
	private void setFieldCtlEnable(String fieldCtl, boolean isEnable, int rowIndex) {
		FieldEdit fieldTagdim = (FieldEdit) this.getView().getControl(fieldCtl);
		fieldTagdim.setEnable(fieldCtl, isEnable, rowIndex);
	}

	/**
	 * 按编码获取当前模型下的维度信息
	 */
	private DynamicObject getSrcdimbaseInfo(String number) {
		// Returns the dimension of the cached model with the given number; click reads its
		// membermodel, name and id.
		QFilter modelFilter = new QFilter(ctl_model, "=",
				LongUtil.toLong(this.getPageCache().get("KEY_MODEL_ID")));
		QFilter numberFilter = new QFilter("number", "=", number);
		return QueryServiceHelper.queryOne("bcm_dimension", "id,number,name,dseq,membermodel",
				new QFilter[] { modelFilter, numberFilter });
	}

	/**
	 * Collects the number of every row of entityNumber whose ssid equals the given id, in query
	 * order, into a mutable list.
	 */
	private List<String> getMappingDimNumber(Long srcSysId, String entityNumber) {
		List<String> numberList = new ArrayList<>();
		QFilter sysFilter = new QFilter("ssid", "=", srcSysId);
		DynamicObjectCollection dimnumbers = QueryServiceHelper.query(entityNumber, "number", new QFilter[] { sysFilter });
		dimnumbers.forEach(obj -> {
			numberList.add(obj.getString("number"));
		});
		return numberList;
	}

	/**
	 * 设置默认值
	 */
	private void setDefaultItem(DynamicObject obj, String metadata, String dimNumber, String dimmembNumber,
			int rowIndex) {
		// Does nothing unless obj's number equals dimNumber. Then it matches dimmembNumber against
		// the member numbers of the metadata tree in the current model, limited to obj's dimension
		// for the user-defined tree.
		if (dimNumber.equals(obj.getString("number"))) {
			// Members are read from the tree of the current model; for the user-defined tree only
			// members of this source dimension qualify.
			QFBuilder qfb = new QFBuilder().add("model", "=", Long.valueOf(getModelId()));
			if ("bcm_userdefinedmembertree".equals(metadata)) {
				qfb.add("dimension", "=", obj.getLong("id"));
			}
			DynamicObjectCollection auditTrailMembs = QueryServiceHelper.query(metadata, "id, name, number",
					qfb.toArray());

			if (auditTrailMembs != null && auditTrailMembs.size() != 0) {
				for (DynamicObject memb : auditTrailMembs) {
					// Each member whose number equals the stored number is written to the row, so
					// with several matches the last one wins.
					if (dimmembNumber.equals(memb.getString("number"))) {
						this.getModel().setValue("defaultitemid", memb.get("id"), rowIndex);
						this.getModel().setValue("defaultitem", memb.getString("name"), rowIndex);
						this.getModel().setValue("defaultitemnumber", memb.getString("number"), rowIndex);
						// A default whose number does not end in None also locks the row's source
						// dimension fields, so the dimension cannot be changed under a chosen
						// member.
						if (!dimmembNumber.endsWith("None")) {
							FieldEdit srcItemField = (FieldEdit) this.getView().getControl(ctl_srcdim);
							FieldEdit srcItemFieldNumber = (FieldEdit) this.getView().getControl(ctl_srcdimnumber);
							srcItemField.setEnable(ctl_srcdim, false, rowIndex);
							srcItemFieldNumber.setEnable(ctl_srcdimnumber, false, rowIndex);
						}
					}
				}
			}
		}
	}

	/**
	 * 重新计算源聚合序号与目标汇总序号
	 */
	private void refreshCombineIndex() {
		// Recomputes source aggregation indexes and target summary indexes over all rows. Only
		// rows with a target number, or with source Account, take part; other rows keep their
		// values.
		DynamicObjectCollection doc = this.getModel().getDataEntity(true).getDynamicObjectCollection(ctl_entryentity);
		int tagCache = 0;
		// Preset indexes are 1 for Account and 2 for ChangeType; other eligible dimensions are
		// numbered from 3 in row order.
		int srcCache = 2;
		// Account、ChangeType 固定占用序号 1、2，其他维度从 3 开始按编码分配
		Map<String, Integer> defaultCacheMap = new HashMap<>();
		defaultCacheMap.put("Account", 1);
		defaultCacheMap.put("ChangeType", 2);
		// TreeMap keeps row indexes ascending, which decides the tie order when target indexes are
		// assigned.
		Map<Integer, Integer> rowMap = new TreeMap<>();
		for (int i = 0; i < doc.size(); i++) {
			DynamicObject row = doc.get(i);
			String tagNumber = row.getString(ctl_tagdimnumber).trim();
			String srcNumber = row.getString(ctl_srcdimnumber);
			if (tagNumber != null && tagNumber.length() != 0 || "Account".equals(srcNumber)) {
				switch (srcNumber) {
				case "Account":
					this.getModel().setValue(ctl_srctocombine, 1, i);
					rowMap.put(i, 1);
					break;
				case "ChangeType":
					this.getModel().setValue(ctl_srctocombine, 2, i);
					rowMap.put(i, 2);
					break;
				case "Entity":
				case "Year":
				case "Period":
				case "Scenario":
				case "Process":
				case "Currency":
				case "AuditTrail":
					// These system dimensions get no combine indexes and stay out of rowMap, so
					// they also get no target index.
					this.getModel().setValue(ctl_tagtocombine, null, i);
					this.getModel().setValue(ctl_srctocombine, null, i);
					break;
				case "MultiGAAP":
				case "DataSort":
				default:
					// The lookup hits only for a source number already numbered in an earlier row,
					// so rows sharing a source dimension share one aggregation index.
					Integer cached = defaultCacheMap.get(srcNumber);
					if (cached != null) {
						this.getModel().setValue(ctl_srctocombine, cached, i);
						rowMap.put(i, cached);
						break;
					}
					srcCache++;
					this.getModel().setValue(ctl_srctocombine, srcCache, i);
					defaultCacheMap.put(srcNumber, srcCache);
					rowMap.put(i, srcCache);
					break;
				}
			}
		}
		// 按源聚合序号从小到大依次分配目标汇总序号
		List<Integer> values = new ArrayList<>(rowMap.values());
		// Target indexes rank rows by aggregation index, with ties broken by row index. Rows 2
		// Account, 5 A, 7 ChangeType and 9 A get aggregation 1, 3, 2, 3 and then target 1, 3, 2,
		// 4. The keys set stops a row from being numbered again when its value repeats in the
		// sorted list.
		Set<Integer> keys = new HashSet<>();
		Collections.sort(values);
		for (int i = 0; i < values.size(); i++) {
			for (Map.Entry<Integer, Integer> entry : rowMap.entrySet()) {
				Integer key = entry.getKey();
				Integer value = entry.getValue();
				if (value != null && value.equals(values.get(i)) && keys.add(key)) {
					tagCache++;
					this.getModel().setValue(ctl_tagtocombine, tagCache, key.intValue());
				}
			}
		}
	}
}
