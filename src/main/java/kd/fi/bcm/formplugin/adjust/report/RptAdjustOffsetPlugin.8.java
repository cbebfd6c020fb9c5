package kd.fi.bcm.formplugin.adjust.report;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.controller.AdjustShowStyleController;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.util.AdjustDimRedirectHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.DataEntityUtils;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.formplugin.util.TemplateDimSettingUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.model.IDimension;

/**
 * Form plugin for the offset adjustment draft. It keeps the header dimension fields, the cached
 * adjust model and the entry spreadsheet in step, and builds the F7 controls and lookup filters
 * for both.
 */
public class RptAdjustOffsetPlugin extends AbstractRptAdjustDraftBasePlugin {

	@Override
	public void setVisible() {
		AdjustShowStyleController.refreshSpreadShowStyle(this.getView(), this.getOperationPerm(), isLinkPage(), getAdjustModel());
		// The report panel is hidden once the adjustment is ratified, committed or audited, or
		// when the user lacks operation permission.
		boolean isHiden = Arrays.asList(RptAdjustStatusEnum.RATIFY.status(), RptAdjustStatusEnum.COMMIT.status(), RptAdjustStatusEnum.AUDIT.status()).contains(this.getAdjustModel().getStatus());
		this.setReportPanel(isHiden || !this.getOperationPerm());
		if (BlackListUtils.hasFeatureInCm("CMLink")) {
			this.getView().setVisible(false, new String[] {"btn_viewlinkage", "btn_checkTarLinkRepeat", "btn_entrysearch", "linkcreatetype"});
		}

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		this.getModel().setDataChanged(true);
		String changesign = e.getProperty().getName();

		// Input mode changes return early, so they never mark the page as modified.
		if ("inputmode".equalsIgnoreCase(changesign)) {
			return;
		}

		// Dimension F7 keys look like "bcm_<entity>_<dim>". The dimension number is the text after
		// the last underscore, so "bcm_currencymembertree_currency" gives "currency", which is
		// matched case-insensitively.
		if (changesign.startsWith("bcm_")) {
			String number = changesign.substring(changesign.lastIndexOf('_') + 1);

			for (CommDimensionEntry com : getAdjustModel().getCommDimensionEntries()) {
				if (!com.getDimension().getNumber().equalsIgnoreCase(number)) {
					continue;
				}
				
				DynamicObject temp = (DynamicObject) this.getModel().getValue(changesign);
				Member member = null;
				if (temp != null) {
					IDNumberTreeNode node = AdjustDimRedirectHelper.getParentRedirectChildMember(this.getModelId(), com.getNumber(), temp);
					// Only leaf members are accepted, after any parent-to-child redirect. Anything
					// else clears the field, and the entry's member stays null.
					if (node == IDNumberTreeNode.NotFoundTreeNode || !node.isLeaf()) {
						this.getView().showTipNotification(ResManager.loadKDString("请选择明细成员。","RptAdjustOffsetPlugin_54","fi-bcm-formplugin",new Object[0]));
						this.getModel().setValue(changesign, null);
					} else {
						if (DimTypesEnum.MYCOMPANY.getNumber().equals(com.getDimension().getNumber()) && SystemVarsEnum.isDimVarsByNumber(node.getNumber()) && !SystemVarsEnum.RELATE_ENTITY.getNumber().equals(node.getNumber())) {
							this.getView().showTipNotification(ResManager.loadKDString("该成员无法用于分录解析。","RptAdjustTemplateEditPlugin_48","fi-bcm-formplugin",new Object[0]));
							this.getModel().setValue(changesign, null);
						} else {
							member = TemplateDimSettingUtil.convertMemberTree2Member(node, DimensionServiceHelper.getDimMembEntityNumByDimNum(node.getDimNumber()));
							member.setDimension(com.getDimension());
							// If the redirect picked a different member than the one selected, the
							// field is rewritten with the redirected id.
							if (node.getId().longValue() != temp.getLong("id")) {
								this.getModel().setValue(e.getProperty().getName(), node.getId());
							}

							// A change type switch alters how entry rows are evaluated, so the
							// effective rows are recalculated.
							if ("ChangeType".equalsIgnoreCase(com.getDimension().getNumber())) {
								convertRowData(getRealEffectRows());
							}
						}
					}
				}

				com.setMember(member);
				cacheAdjustModel(adjust);
				break;
			}

			if (("bcm_scenemembertree_scenario").equals(changesign)) {
				DimensionServiceHelper.checkSPConfig(false,
						(DynamicObject) this.getModel().getValue("bcm_scenemembertree_scenario"),
						this.getModelId(), this.getModel(), "bcm_periodmembertree_period");
			}
			
			if (("bcm_currencymembertree_currency").equals(changesign)) {
				// While a dimension setting reload is running, the currency handler is skipped.
				// dealDimSetting sets this flag and removes it afterwards.
				String dimSetting = this.getPageCache().get("DIM_SETTING");
				if (dimSetting != null) {
					return;
				}
				Optional<CommDimensionEntry> curOp = getAdjustModel().getCommDimensionEntries().stream().filter(entry -> "Currency".equals(entry.getDimension().getNumber())).findFirst();
				DynamicObject obj = (DynamicObject) e.getChangeSet()[0].getNewValue();
				// Currency cannot be cleared. The old value is put back inside beginInit/endInit
				// so that this handler is not entered again.
				if (obj == null) {
					Object oldValue = e.getChangeSet()[0].getOldValue();
					this.getModel().beginInit();
					this.getModel().setValue(changesign, oldValue);
					this.getModel().endInit();
					return;
				}
				if (curOp.isPresent()) {
					Member curMem = curOp.get().getMember();
					if (curMem == null) {
						curMem = new Member();
						curOp.get().setMember(curMem);
					}
					curMem.setId(obj.getLong("id"));
				}
				this.getPageCache().put("currencyId", obj.getString("id"));
				CommandParam com = new CommandParam("bcm_adjustoffset_entry", "bcm_adjustoffset_bottom", "changeCurrency");
				sendMsg(this.getView(), com);
				setColumnVisble();
				cacheSpreadModel();
			}

		} else if (changesign.equals("entity")) {
			this.updateEntityCellCurrency();
			cacheAdjustModel(this.getAdjustModel());
			cacheSpreadModel();
		} else if (changesign.equals("bussnesstype")) {
			if (e.getChangeSet()[0].getNewValue() == null) {
				this.getModel().setValue("bussnesstype", e.getChangeSet()[0].getOldValue());
				return;
			}
			String processNumber = null;
			BusinessTypeEnum newValue = BusinessTypeEnum
					.searchByName(e.getChangeSet()[0].getNewValue().toString());
			// Only these two business types map to a process (CADJ or ADJ). Any other value
			// reverts the field.
			if (BusinessTypeEnum.ADJUSTLAYERLEVEL == newValue) {
				processNumber = "CADJ";
				this.getAdjustModel().setProcess(processNumber);
			} else if (BusinessTypeEnum.ADJUSTSUBLEVEL == newValue) {
				processNumber = "ADJ";
				this.getAdjustModel().setProcess(processNumber);
			} else {
				this.getModel().setValue("bussnesstype", e.getChangeSet()[0].getOldValue());
			}
			if (newValue != null) {
				this.getModel().setValue("businesstypetext", newValue.getText());
				this.getAdjustModel().setBussnesstype(newValue.getName());
			}
			DynamicObject process = BusinessDataServiceHelper.loadSingle("bcm_processmembertree",
					"id,name,number", new QFilter[]{
							new QFilter("model", "=", this.getAdjustModel().getModelId()),
							new QFilter("number", "=", processNumber)});
			if (process != null) {
				this.getAdjustModel().getCommDimensionEntries().stream()
						.filter(com -> com.getDimension().getNumber().equals("Process"))
						.forEach(com -> {
							com.getMember().setId(process.getLong("id"));
							com.getMember().setNumber(process.getString("number"));
							com.getMember().setName(process.getString("name"));
						});
				cacheAdjustModel(getAdjustModel());
				this.adjust = null;
				// Setting the process field below runs propertyChanged again, which marks the data
				// as changed. The flag is reset before and after so this programmatic update does
				// not count as a user edit.
				this.getModel().setDataChanged(false);
				this.getModel().setValue(this.sugarF7Key("bcm_processmembertree", "Process"), process);
				this.getModel().setDataChanged(false);
				

			}
			this.setTitle();

		} else if ("number".equals(changesign)) {
			this.getAdjustModel().setNumber(e.getChangeSet()[0].getNewValue().toString());
			cacheAdjustModel(getAdjustModel());

		} else if ("name".equals(changesign)) {
			this.getAdjustModel().setName(e.getChangeSet()[0].getNewValue().toString());
			cacheAdjustModel(getAdjustModel());

		}  else if ("balancetype".equals(changesign)) {
			this.getAdjustModel().setBalancetype(Integer.parseInt(e.getChangeSet()[0].getNewValue().toString()));
			cacheAdjustModel(getAdjustModel());

		} else if ("templatecatalog".equals(changesign)) {

			Object catalogId = this.getValue("templatecatalog_id");
			this.getAdjustModel().setTemplatecatalog(catalogId == null ? null : catalogId.toString());
			cacheAdjustModel(getAdjustModel());

		}
		// These display-only fields do not set the modified status.
		if ("linkagename".equals(changesign) || "linkagenumber".equals(changesign)
				|| "multiplecurrencytext".equals(changesign)) {
			return;
		}
		this.setModifyStatus(true);

	}

	private void convertRowData(List<Integer> effectRows) {
		Table<Integer, Integer, Object> groupDataTable = HashBasedTable.create();
		// Each effective row gets an empty placeholder in column 0, only so that its summary
		// values are recomputed.
		effectRows.forEach(row -> groupDataTable.put(row, 0, ""));
		this.handleMutiUpdateSummuryValue(groupDataTable);
		this.doAfterSpreadEventHandle();
	}

	private void bindCtrlMapping() {
		String f7MapFields = this.getPageCache().get("f7MapFields");

		if (StringUtils.isEmpty(f7MapFields)) {
			return;
		}

		// f7MapFields is a semicolon-separated list of F7 keys. Only keys the entity type does not
		// already have are added as fields.
		String[] fields = f7MapFields.split(";");
		MainEntityType mainEntityType = this.getModel().getDataEntityType();
		DataEntityPropertyCollection props = mainEntityType.getProperties();

		for (String field : fields) {

			if (!props.containsKey(field)) {

				DataEntityUtils.addBasedataF7ToMainEntity(
						(Container) ((Container) this.getControl("fieldsetpanelap")),
						mainEntityType, field, unpackEntityNumber(field), this.getModel(),
						this.getView());
			}
		}

	}

	/**
	 * Strips the trailing "_<dim>" part, so "bcm_entitymembertree_entity" gives
	 * "bcm_entitymembertree". The key must contain an underscore, or substring throws.
	 */
	private String unpackEntityNumber(String f7Key) {
		return f7Key.substring(0, f7Key.lastIndexOf('_'));
	}

	@Override
	public void onGetControl(OnGetControlArgs e) {
		super.onGetControl(e);
		String ctrlKey = e.getKey();
		// Keys ending in "entity" (but not "entity" itself) reuse the "org" control, rebound to
		// that key and filtered on merge nodes.
		if (ctrlKey.endsWith("entity") && !ctrlKey.equals("entity")) {
			BasedataEdit ed = (BasedataEdit) this.getControl("org");
			ed.setKey(ctrlKey);
			this.setOrgFilter(ed, -1, "bcm_mergenode");
			ed.addBeforeF7SelectListener(this);
			e.setControl(ed);
		} else if (ctrlKey.startsWith("bcm_")) {
			String dimNum = this.splitDimNumByF7key(ctrlKey);
			Map<String, Object> f7map = SerializationUtils.fromJsonString(this.getPageCache().get("f7KeyValueMap"), Map.class);
			// The cached map gives the dimension id for each dimension number. 0 means the
			// dimension is unknown and is an error; -1 means no F7 is built. A missing entry
			// yields "null" and fails to parse.
			long dimId = Long.parseLong(String.valueOf(f7map.get(dimNum)));
			if (dimId == 0L) {
				throw new KDBizException("not found dimension number ->" + dimNum);
			} else if (dimId == -1L) {
				return;
			}
			BasedataEditSingleMemberF7 sf7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(this.getView(), this.getModel(), this.getModelId(), dimId, ctrlKey, this, false, AdjustDimRedirectHelper.getSingeF7Type(dimNum));
			// The audit trail F7 only offers leaf members of this model with datasource 3.
			if ("bcm_audittrialmembertree_audittrail".equals(ctrlKey)) {
				QFilter qf = new QFilter("model", "=", this.getAdjustModel().getModelId());
				qf.and("isleaf", "=", "1");
				qf.and("datasource", "=", "3");
				sf7.setCustomFilter(qf);
			}

			e.setControl(sf7);

		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();

		// Callbacks from process, entity or org selectors write the chosen value into the selected
		// cell. All other action ids are dispatched by name.
		if (!actionId.endsWith("process") && !actionId.endsWith("entity") && !actionId.equals("org")) {
			if ("btn_sharesetting".equals(actionId)) {
				this.showShareentirySettingTip(evt);
			} else if ("btn_shareentrysearch".equals(actionId)) {
				openShareAdjustPage(evt);
			} else if ("saveAsTmp".equals(actionId)) {
				if (evt.getReturnData() != null) {
					DynamicObject obj = (DynamicObject) evt.getReturnData();
					FormShowParameter fs = new FormShowParameter();
					fs.setFormId("bcm_adjustoffset_common");
					fs.setCustomParam("adjusttmp_model", ObjectSerialUtil.toSerializedToDynaObj(obj));
					fs.setCustomParam("KEY_MODEL_ID", this.getModelId());
					fs.setCustomParam("model", this.getModelId());
					fs.setCustomParam("maxgroup", Integer.valueOf(0));
					fs.setCustomParam("entrysheet", toByteSerialized(getSpreadModel()));
					fs.setCustomParam("adjust_model",ObjectSerialUtil.toByteSerialized(getAdjustModel()));
					fs.getOpenStyle().setShowType(ShowType.MainNewTabPage);
					this.getView().showForm(fs);
				}
			} else if ("dim_setting".equals(actionId)) {
				dealDimSetting(evt);
				this.refreshSheetStyle();
			} else if ("setstyle".equals(actionId)) {
				this.refreshSheetStyle();
				this.refreshSheetPermStyle();
			}
		} else {
			if (ObjectUtils.isEmpty(evt.getReturnData())) {
				return;
			}

			this.setModifyStatus(true);
			int row = this.getSpreadSelector().getStartRow();
			int col = this.getSpreadSelector().getStartCol();
			Object input;
			// A list selection writes "name|number" of its first row, while a single object writes
			// its id.
			if (evt.getReturnData() instanceof ListSelectedRowCollection) {
				ListSelectedRow rows = ((ListSelectedRowCollection) evt.getReturnData()).get(0);
				input = rows.getName() + "|" + rows.getNumber();
			} else {
				DynamicObject dy = (DynamicObject) evt.getReturnData();
				input = dy.getLong("id");
			}
			this.handleUpdateCellvalue(row, col, input);
		}
		this.doAfterSpreadEventHandle();
	}

	private void dealDimSetting(ClosedCallBackEvent evt) {
		if (evt.getReturnData() != null) {
			// The flag makes the currency handler ignore field changes made during the reload. The
			// currency map is cleared so that it is rebuilt for the new model.
			this.getPageCache().put("DIM_SETTING", "dimsetting");
			this.getPageCache().put("otherCurrencyMap", null);
			batchLoadAfterDimSettingSheet(getAdjustModel(), getEffectiveSheet(), (AdjustModel) evt.getReturnData());
			this.getPageCache().remove("DIM_SETTING");
			convertRowData(getRealEffectRows());
		}
	}

	/**
	 * Rebuilds the sheet for the new model and carries the old cell values over. In effective
	 * rows, common dimensions other than Entity take the old header member id (0 when none was
	 * set). Currency cells are never copied.
	 */
	protected void batchLoadAfterDimSettingSheet(AdjustModel oldAdjustModel, Sheet oldSheet,AdjustModel newAdjustModel) {
		Map<String, Long> oldComMap = new HashMap<String, Long>(16);
		// The old header members, entries and effective rows must be read before the model and
		// spread are replaced below.
		oldAdjustModel.getCommDimensionEntries().stream().filter(entry -> !"Entity".equals(entry.getDimension().getNumber())).forEach(entry -> {oldComMap.put(entry.getDimension().getNumber(), entry.getMember() == null ? 0L : entry.getMember().getId());});
		LinkedHashMap<String, Map<String, Object>> oldEntryList = AdjustModelUtil.transSheetToEntry(oldSheet, false);
		List<Integer> effectRows = getRealEffectRows();
		// Dropping the spread json and data makes initPage lay out a fresh sheet instead of
		// restoring the old one.
		newAdjustModel.setSpreadJson(null);
		newAdjustModel.setData(null);
		clearSpreadModel();
		this.adjust = newAdjustModel;
		initPage();
		// Rows up to the larger of the old and new sheet sizes are covered. Row 0 is not
		// rewritten.
		int maxRow = Math.max(oldSheet.getMaxRowCount(),getEffectiveSheet().getMaxRowCount());
		List<LinkedHashMap<String, Object>> postDataInfoList = new ArrayList<>(50);
		Object value = null;

		for (int row = 1; row <= maxRow; row++) {
			boolean isEffectiveRow = effectRows.contains(row);
			String rowStr = Integer.toString(row);
			for (Map.Entry<String, Integer> p : getAreaPositionManger().createOrGetIndexMap().entrySet()) {
				if ("Currency".equals(p.getKey())) {
					continue;
				}
				if (isEffectiveRow && oldComMap.containsKey(p.getKey())) {
					value = oldComMap.get(p.getKey());
				} else {
					value = oldEntryList.getOrDefault(rowStr, Collections.EMPTY_MAP).get(p.getKey());
				}
				postDataInfoList.add(MapInitHelper.ofCvMap(row, p.getValue(), value));
			}
		}
		getAreaPositionManger().setSpreadManager(getSpreadModel(), true);
		handleUpdateMulvalueAfterEvent(postDataInfoList);
		setColumnVisble();
		cacheAdjustModel(adjust);
	}

	@Override
	public void spreadF7LookUpData(LookUpDataArgs args) {
		Cell header = this.getHeader(args.getC());
		if (header != null && !CollectionUtils.isEmpty(header.getDimensions())) {
			String dimNum = ((IDimension) header.getDimensions().get(0)).getNumber();
			String entitysign = (String) header.getUserObject("entitysign");
			// An always-true filter serves as the base that the conditions below are and-ed onto.
			QFilter filtdetail = new QFilter("1", "=", 1);

			// Shared-storage members are excluded, except in entity and merge-node columns.
			if (!entitysign.equals("bcm_entitymembertree") && !entitysign.equals("bcm_mergenode")) {
				filtdetail.and(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.index));
			}
			

			String yearNum = MemberReader.findFyMemberById(MemberReader.findModelNumberById(this.getAdjustModel().getModelId()), this.getAdjustModel().getYearId()).getNumber();
			String periodId = this.getAdjustModel().getPeriodId() + "";
			String sceneId = this.getAdjustModel().getScenarioId() + "";
			if (!entitysign.equals("bcm_entitymembertree") && !entitysign.equals("bcm_mergenode")) {
				DynamicObject tempFy;
				DynamicObject tempPeriod;
				// Account lookups use the header year and period when they are set, otherwise the
				// model's.
				if (entitysign.equals("bcm_accountmembertree")) {
					tempFy = (DynamicObject) this.getModel().getValue("bcm_fymembertree_year");
					if (tempFy != null) {
						yearNum = tempFy.getString("number");
					}

					tempPeriod = (DynamicObject) this.getModel().getValue("bcm_periodmembertree_period");
					if (tempPeriod != null) {
						periodId = tempPeriod.getString("id");
					}
				} else if (entitysign.equals("bcm_audittrialmembertree")) {
					QFilter qf = new QFilter("datasource", "=", "3");
					qf.and("isleaf", "=", "1");
					qf.and("model", "=", this.getModelId());
					filtdetail.and(qf);
				} else if (entitysign.equals("bcm_currencymembertree")) {
					QFilter qf = new QFilter("isleaf", "=", "1");
					qf.and("number", "not in", new String[] { "EC", "DC" });
					filtdetail.and(qf);
				} else if (AdjustDimRedirectHelper.isNoSupportRedirct(dimNum)) {
					filtdetail.and(new QFilter("isleaf", "=", "1"));
				}
			} else {
				for (QFilter qf : this.getOrgFilterList(this.parseOrgScope(), args.getR(), entitysign)) {
					filtdetail.and(qf);
				}
				// Merge-node columns are looked up in the entity member tree, with the org scope
				// filters for this row.
				entitysign = "bcm_entitymembertree";
			}

			this.dealSpecialDimensionFilter(dimNum, filtdetail);

			spreadF7LookUpDataFilter(filtdetail, args);
			// At most 10 matches are returned.
			args.setCountEnd(10);
			// Permission checks are skipped only for entity lookups when the process is a related
			// process.
			boolean needPerm = !entitysign.equals("bcm_entitymembertree")
					|| !OrgRelaProcessMembPool.isRelaProcess(this.adjust.getProcess());

			SpreadUtils.spreadF7lookUpData(getClientViewProxy(),
					"adjustreport", entitysign, dimNum, args, this.getModelId(),
					filtdetail, yearNum, periodId, true, sceneId, needPerm);
		}
	}
	
	/**
	 * Hook for subclasses to add filters for specific dimensions. It does nothing here.
	 */
	@SDKMark
	protected void dealSpecialDimensionFilter(String dimNum, QFilter filtdetail) {
		
	}

}
