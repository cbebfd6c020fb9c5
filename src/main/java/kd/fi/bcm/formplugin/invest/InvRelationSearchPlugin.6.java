package kd.fi.bcm.formplugin.invest;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.api.helper.InvRelationSearchHelper;
import kd.fi.bcm.business.invest.function.TripleConsumer;
import kd.fi.bcm.business.invest.helper.InvRelationTypeHelper;
import kd.fi.bcm.business.invest.relation.InvRelationLogService;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.mergecontrol.MergeStatusHelper;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;

public class InvRelationSearchPlugin extends AbstractInvShareBasePlugin implements BeforeF7SelectListener,
		TabSelectListener, TreeNodeClickListener, IRefreshList, RowClickEventListener, EntryGridBindDataListener {

    /**
     * The item key ends with the grid suffix after "btn_linktemp". For example, "btn_linktemp3"
     * targets entryentity3. A key without that marker makes btnSplit[1] throw
     * ArrayIndexOutOfBoundsException.
     */
    private void openEffectTempConfig(String itemKey) {
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        DynamicObject scenario = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject year = (DynamicObject) this.getModel().getValue("year");
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        String[] btnSplit = itemKey.split("btn_linktemp");
        String key = btnSplit[1];
        EntryGrid eg = (EntryGrid)this.getControl("entryentity" + key);
        int[] selectRows = eg.getSelectRows();
        if (selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请至少选择一行股比记录。", "InvRelationSearchPlugin_20", "fi-bcm-formplugin", new Object[0]));
        } else {
            if (model == null || scenario == null || year == null || period == null) {
                throw new KDBizException(ResManager.loadKDString("体系、情景、财年、期间不能为空。", "InvRelationSearchPlugin_21", "fi-bcm-formplugin", new Object[0]));
            }

            // This runs before the form is built, so inconsistent change types stop the open.
            Pair<String, InvRelationTypeConstant.CatalogEnum> changeTypePair = getChangeType(key, eg, selectRows);
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bcm_invrlt_effect_temp");
            showParameter.setCustomParam("model", this.getModelId());
            String linkTempId;
            String dataEntityString;
            // Current templates are preselected only when a single row is chosen. With several
            // rows the form opens with none selected.
            if (selectRows.length == 1) {
                DynamicObject[] dataEntities = eg.getEntryData().getDataEntitys();
                DynamicObject dataEntity = dataEntities[selectRows[0]];
                linkTempId = "linktempid" + key;
                dataEntityString = dataEntity.getString(linkTempId);
                String linkTempNewId ="linktempnewid"+ key;
                String dataEntityNewString = dataEntity.getString(linkTempNewId);
                showParameter.setCustomParam("selectedTemp", dataEntityString);
                showParameter.setCustomParam("selectedTempNew", dataEntityNewString);

            }

            // This replaces the "model" value set above with the id of the model field.
            showParameter.setCustomParam("model", model.get("id"));
            showParameter.setCustomParam("scenario", scenario.get("id"));
            showParameter.setCustomParam("year", year.get("id"));
            showParameter.setCustomParam("period", period.get("id"));
            showParameter.setCustomParam("bcm_invrelatype", changeTypePair.p1);
            showParameter.setCustomParam("categorized", changeTypePair.p2.getCode());
            // The selection and grid suffix are kept in the page cache because the result arrives
            // in a later request, when the modal form closes.
            this.getPageCache().put("linkTempSelectRows", toByteSerialized(selectRows));
            this.getPageCache().put("linkTempSelectKey", key);
            showParameter.setCloseCallBack(new CloseCallBack(this, showParameter.getFormId()));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);
        }

    }

    /**
     * Suffix "100" is the change-type grid. All selected rows there must have a change type, and
     * all must share the same one. Any other suffix is returned unchanged with the relation
     * catalog.
     */
    private Pair<String, InvRelationTypeConstant.CatalogEnum> getChangeType(String suffix, EntryGrid eg, int[] selectRows) {
        if (!"100".equals(suffix)) {
            return Pair.onePair(suffix, InvRelationTypeConstant.CatalogEnum.relation);
        } else {
            DynamicObject[] dataEntities = eg.getEntryData().getDataEntitys();
            Set<String> changeTypeNumber = new HashSet<>(16);

            for (int i : selectRows) {
                String typeNumber = dataEntities[i].getString("changetype.number");
                if (typeNumber == null) {
                    // The row number in the message is 1-based.
                    throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行，请选择变更类型，请重新选择。", "InvRelationSearchPlugin_118", "fi-bcm-formplugin", new Object[0]), i + 1));
                }

                changeTypeNumber.add(typeNumber);
            }

            // The caller guarantees at least one selected row, so a size other than 1 means the
            // types are mixed.
            if (changeTypeNumber.size() != 1) {
                throw new KDBizException(ResManager.loadKDString("所选投资对变更类型不一致，请重新选择。", "InvRelationSearchPlugin_100", "fi-bcm-formplugin", new Object[0]));
            } else {
                return Pair.onePair(changeTypeNumber.iterator().next(), InvRelationTypeConstant.CatalogEnum.change_type);
            }
        }
    }

    private void openInvRelation() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_invrelation_set");
        this.openPage(showParameter, this.getView());
    }

    /**
     * A missing scenario, year or period is passed as 0L. The page id joins the current page id,
     * the model id and the form id, so the same inputs give the same page id.
     */
    private void openPage(FormShowParameter showParameter, IFormView view) {
        showParameter.setCustomParam("modelId", this.getModelId());
        showParameter.setCustomParam("scenario", (Long)Optional.ofNullable(this.getModel().getValue("scenario")).map(DynamicObject.class::cast).map((dy) -> {
            return dy.getLong("id");
        }).orElseGet(() -> {
            return 0L;
        }));
        showParameter.setCustomParam("yearId", (Long)Optional.ofNullable(this.getModel().getValue("year")).map(DynamicObject.class::cast).map((dy) -> {
            return dy.getLong("id");
        }).orElseGet(() -> {
            return 0L;
        }));
        showParameter.setCustomParam("periodId", (Long)Optional.ofNullable(this.getModel().getValue("period")).map(DynamicObject.class::cast).map((dy) -> {
            return dy.getLong("id");
        }).orElseGet(() -> {
            return 0L;
        }));
        showParameter.setCustomParam("orgId", this.getPageCache().get("nodeSelected"));
        showParameter.setPageId(this.getView().getPageId() + this.getModelId() + showParameter.getFormId());
        showParameter.setHasRight(true);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(showParameter);
        this.getView().sendFormAction(view);
    }

	private void addRow(String itemKey) {
		// For example, "addentry2" adds a row to "entryentity2".
		getModel().createNewEntryRow(itemKey.replace("addentry", "entryentity"));
	}

	private void checkDim() {
		Object model = this.getModel().getValue("model");
		Object scenario = this.getModel().getValue("scenario");
		Object year = this.getModel().getValue("year");
		Object period = this.getModel().getValue("period");
		if (model == null || scenario == null || year == null || period == null) {
			throw new KDBizException(ResManager.loadKDString("体系、情景、财年、期间不能为空。", "InvRelationSearchPlugin_21", "fi-bcm-formplugin", new Object[0]));
		}
	}

    /**
     * Runs handleCustomEntry in a required transaction. Any failure logs a failed save, marks the
     * transaction for rollback and is rethrown. The data-changed flag is reset only when no
     * exception escaped.
     */
    private void saveData(InvRelationLogService logService) {
        try (TXHandle tx = TX.required()) {
            try {
                this.handleCustomEntry(logService);
                this.writeOperationLog(this.getOperationSave(), this.getOperationStstusSuccess());
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "InvRelationSearchPlugin_22", "fi-bcm-formplugin", new Object[0]));
            } catch (Throwable e) {
                this.writeOperationLog(this.getOperationSave(), this.getOperationStstusFail());
                tx.markRollback();
                throw e;
            }
        }

        this.setDataChanged(false);
    }

	/**
	 * The model id comes from the page cache, not the model field. If any dimension is empty it
	 * returns before clearing "changedOrgMerge"; otherwise the entry is cleared even when nothing
	 * was saved.
	 */
	private void saveMergeDataSet() {
		String model = getPageCache().get("KEY_MODEL_ID");
		DynamicObject scenario = (DynamicObject) this.getModel().getValue("scenario");
		DynamicObject year = (DynamicObject) this.getModel().getValue("year");
		DynamicObject period = (DynamicObject) this.getModel().getValue("period");
		if (scenario == null || year == null || period == null) {
			return;
		}
		Map<String, String> mergeMap = this.cacheOrgMerge(null, null);
		if (mergeMap != null && !mergeMap.isEmpty()) {
			// Keys must be numeric strings, or Long.valueOf throws NumberFormatException.
			Map<Long, String> map = mergeMap.entrySet().stream().collect(Collectors.toMap(t -> {
				return Long.valueOf(t.getKey());
			}, Map.Entry::getValue));
			MergeControlHelper.saveMergeDataSet(LongUtil.toLong(model), LongUtil.toLong(scenario.getPkValue()),
					LongUtil.toLong(year.getPkValue()), LongUtil.toLong(period.getPkValue()), map);
			// The cache is reset for the same dimensions just saved.
			MergeControlHelper.resetMergeDataSetCache(LongUtil.toLong(model), LongUtil.toLong(scenario.getPkValue()),
					LongUtil.toLong(year.getPkValue()), LongUtil.toLong(period.getPkValue()));
		}
		getPageCache().remove("changedOrgMerge");
	}

	/**
	 * Replaces the merge structure info stored under the selected node's number. When
	 * isMergeStructChanged reports a change, the calculation status is reset for the node and its
	 * parents.
	 */
	private void saveMergeStructInfo() {
		if (!checkValue()) {
			return;
		}
		IPageCache pageCache = getPageCache();
		String selectedNodeId = pageCache.get("nodeSelected");
		if (StringUtil.isEmptyString(selectedNodeId)) {
			return;
		}
		if (checkValue()) {
			long scenarioId = ((DynamicObject) this.getModel().getValue("scenario")).getLong("id");
			long fyId = ((DynamicObject) this.getModel().getValue("year")).getLong("id");
			long periodId = ((DynamicObject) this.getModel().getValue("period")).getLong("id");
			long modelId = ((DynamicObject) this.getModel().getValue("model")).getLong("id");

			Long orgId = LongUtil.toLong(selectedNodeId);
			IDNumberTreeNode selectedNode = MemberReader.findEntityMemberById(modelId, orgId);
			String parentNumber = selectedNode.getNumber();
			Set<Long> parentIdsTotal = new HashSet<>(16);
			Pair<Boolean, List<DynamicObject>> booleanListPair = isMergeStructChanged(selectedNodeId);
			if (booleanListPair.p1) {
				IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
				DynamicObjectCollection orgParents = MergeControlHelper.getOrgParents(modelId, orgNode.getLongNumber(),
						true);
				Collection<Long> parentIds = (Collection) orgParents.stream().map(o -> {
					return o.getLong("id");
				}).collect(Collectors.toSet());
				parentIds.add(orgId);
				parentIdsTotal.addAll(parentIds);
			}

			List<DynamicObject> list = booleanListPair.p2;
			PlatUtil.executeWithTXNew(tx -> {
				QFilter qcf = getDimFilter(false);
				qcf.and("orgpnumber", "=", parentNumber);
				// The delete runs even when list is empty, which leaves no structure info for this
				// parent. The settings cache is cleared only when rows are saved.
				DeleteServiceHelper.delete("bcm_mergestructinfo", qcf.toArray());
				if (!list.isEmpty()) {
					SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
					InvestServiceHelper.clearMergeStructInfoSettingCache(this.getModelId(), scenarioId, fyId, periodId);
				}
				if (CollectionUtils.isNotEmpty(parentIdsTotal)) {
					MergeStatusHelper.batchUpdateCalcStatus(modelId, scenarioId, fyId, periodId, parentIdsTotal);
				}
			});
		}
	}


    /**
     * Rebuilds every bcm_invrelation row for the selected dimensions and organisation from grids
     * entryentity1 to entryentity25. Grid N becomes invrelatype N. If any dimension or the
     * selected node is missing, nothing is written.
     */
    private void handleCustomEntry(InvRelationLogService logService) {
        DynamicObject modelDy = (DynamicObject)this.getModel().getValue("model");
        DynamicObject scenario = (DynamicObject)this.getModel().getValue("scenario");
        DynamicObject year = (DynamicObject)this.getModel().getValue("year");
        DynamicObject period = (DynamicObject)this.getModel().getValue("period");
        String orgIdStr = this.getPageCache().get("nodeSelected");
        if (modelDy != null && scenario != null && year != null && period != null && !StringUtils.isEmpty(orgIdStr)) {
            long orgId = Long.parseLong(orgIdStr);
            DynamicObject orgDy = BusinessDataServiceHelper.loadSingle("bcm_entitymembertree", "id,name,number", (new QFilter("id", "=", getEntityBaseMemberId(orgId))).toArray());
            QFilter dimQFilter = this.getDimFilter(false);
            dimQFilter.and("orgunit.number", "=", orgDy.getString("number"));
            HashMultimap<Integer, String> newInvRelas = HashMultimap.create();
            List<DynamicObject> list = new ArrayList(10);
            Map<Long, DynamicObject> relas = new HashMap(16);
            Map<String, String> number2NameMap = new HashMap(16);
            List<Long> tempIds = new LinkedList();
            List<Consumer<Map<Object, DynamicObject>>> fillRowActions = new LinkedList();
            List<Long> tempNewIds=new LinkedList<>();
            List<BiConsumer<Map<Object,DynamicObject>,Map<Object,DynamicObject>>>fillRowNewActions=new LinkedList<>();
            InvRelationTypeHelper.consumeStaticRelationsType(modelDy.getLong("id"),
                    (TripleConsumer) (number, name, isUse) -> _lambda$handleCustomEntry$92(number2NameMap,
                    (String) number, (ILocaleString) name, (Boolean) isUse));
            long currUserId = RequestContext.get().getCurrUserId();
            Date now = TimeServiceHelper.now();
            // The grid suffixes run from 1 to 25. The same numbers are the relation types written
            // to invrelatype.
            int rows = 25;

            for(int i = 1; i <= rows; ++i) {
                DynamicObjectCollection entryColl = this.getModel().getEntryEntity("entryentity" + i);
                int seq = 1;

                for (DynamicObject en : entryColl) {
                    DynamicObject dynamicObject = en.getDynamicObject("invrelation" + i);
                    DynamicObject shareholder = en.getDynamicObject("shareholder" + i);
                    DynamicObject investedCompany = en.getDynamicObject("investeecompany" + i);
                    // Only types 1 to 5 are recorded here, which matches the type limit used when
                    // classifying existing rows below.
                    if (i < 6) {
                        newInvRelas.put(i, String.format("%s!%s", shareholder.getString("number"), investedCompany.getString("number")));
                    }

                    BigDecimal confirmscale;
                    BigDecimal minconfirmscale;
                    BigDecimal equvscale;
                    boolean isusedinvrule = false;
                    boolean isconfirmed = false;
                    switch (i) {
                        case 1:
                        case 3:
                            confirmscale = en.getBigDecimal("confirmscale" + i);
                            minconfirmscale = en.getBigDecimal("minconfirmscale" + i);
                            equvscale = en.getBigDecimal("equvscale" + i);
                            break;
                        case 2:
                            minconfirmscale = en.getBigDecimal("minconfirmscale" + i);
                            equvscale = en.getBigDecimal("equvscale" + i);
                            confirmscale = en.getBigDecimal("confirmscale" + i);
                            isusedinvrule = en.getBoolean("isusedinvrule" + i);
                            isconfirmed = en.getBoolean("isconfirmed" + i);
                            break;
                        case 4:
                        case 5:
                            equvscale = en.getBigDecimal("equvscale" + i);
                            minconfirmscale = en.getBigDecimal("minconfirmscale" + i);
                            // For types 4 and 5 the confirmed scale always equals the minimum. The
                            // previous relation object is aligned the same way.
                            confirmscale = minconfirmscale;
                            if (dynamicObject != null) {
                                dynamicObject.set("confirmscale", dynamicObject.get("minconfirmscale"));
                            }
                            break;
                        default:
                            confirmscale = en.getBigDecimal("confirmscale" + i);
                            // Worked example: confirmscale 60 gives minconfirmscale 40 and
                            // equvscale 60.
                            minconfirmscale = BigDecimal.valueOf(100L).subtract(en.getBigDecimal("confirmscale" + i));
                            equvscale = confirmscale;
                    }

                    DynamicObject dy = new DynamicObject(EntityMetadataCache.getDataEntityType("bcm_invrelation"));
                    dy.set("model", modelDy);
                    dy.set("scenario", scenario);
                    dy.set("year", year);
                    dy.set("period", period);
                    dy.set("orgunit", orgDy);
                    dy.set("shareholder", shareholder);
                    dy.set("investeecompany", investedCompany);
                    dy.set("invrelatype", i);
                    dy.set("creator", currUserId);
                    dy.set("createtime", now);
                    dy.set("modifier", currUserId);
                    dy.set("modifytime", now);
                    dy.set("confirmscale", confirmscale);
                    dy.set("minconfirmscale", minconfirmscale);
                    dy.set("equvscale", equvscale);
                    dy.set("isusedinvrule", isusedinvrule);
                    dy.set("isconfirmed", isconfirmed);
                    // The sequence restarts at 1 for each grid.
                    dy.set("relaseq", seq++);
                    DynamicObjectCollection oldTemp = dy.getDynamicObjectCollection("invelimtemplate");
                    oldTemp.clear();
                    DynamicObjectCollection effectTemp = dy.getDynamicObjectCollection("effecttemp");
                    effectTemp.clear();
                    //选取股权新模板
                    String tmpConfig = en.getString("linktempid"+i);
                    InvRelationSearchHelper.collectTempAndFillRowAction(tmpConfig, effectTemp, tempIds, fillRowActions);
                    String tmpNewConfig = en.getString("linktempnewid"+i);
                    InvRelationSearchHelper.collectTempNewAndFillRowAction(tmpNewConfig, effectTemp, tempNewIds, fillRowNewActions);
                    // Worked example: for types 4 and 5 the comparison uses minconfirmscale, which
                    // equals confirmscale here. For types 6 to 25, minconfirmscale is 100 minus
                    // confirmscale, so equvscale (60) is compared with 40 and sharecase is set
                    // only when confirmscale is exactly 50.
                    BigDecimal confirmScale = i > 3 ? minconfirmscale : confirmscale;
                    if (equvscale.compareTo(confirmScale) == 0) {
                        dy.set("sharecase", en.get("investcase" + i));
                    }

                    list.add(dy);
                    // Rows with no previous relation all share key 0L, so only the last of them
                    // stays in this map. list still holds every row.
                    relas.put(dynamicObject == null ? 0L : dynamicObject.getLong("id"), dy);
                    logService.collectStaticChange(dy, dynamicObject == null ? Collections.emptyList() : Lists.newArrayList(new DynamicObject[]{dynamicObject}));
                }
            }

            // This must run after the grid loop and before the save. The template ids from all
            // rows are queried together here, and the deferred fill actions then populate each
            // row's effecttemp collection.
            InvRelationSearchHelper.queryDataAndDoFillRowAction(tempIds, fillRowActions,tempNewIds,fillRowNewActions);
            Set<Long> toDeleteRelas = new HashSet(16);
            Set<Long> toClearRelas = new HashSet(16);

            try (DataSet ds = QueryServiceHelper.queryDataSet("bcm_invrelation", "bcm_invrelation", "id,invrelatype,isdelete,shareholder.number,investeecompany.number", dimQFilter.toArray(), null)) {
                // relations of type 1-5 no longer on the form are flagged as deleted; the others are removed and saved again
                ds.forEachRemaining((row) -> {
                    Integer invrelatype = row.getInteger("invrelatype");
                    // A row whose type is null or above 5, or whose shareholder!investee pair is
                    // still on the form for that type, is removed outright, because the rows
                    // rebuilt in list take its place. Any other row that is not yet flagged gets
                    // soft-deleted below. Rows already flagged are left alone.
                    if (invrelatype == null || invrelatype > 5 || newInvRelas.containsEntry(invrelatype, String.format("%s!%s", row.getString("shareholder.number"), row.getString("investeecompany.number")))) {
                        toClearRelas.add(row.getLong("id"));
                    } else if (!row.getBoolean("isdelete")) {
                        toDeleteRelas.add(row.getLong("id"));
                    }

                });
                if (!toDeleteRelas.isEmpty()) {
                    DynamicObject[] toDeleteDatas = BusinessDataServiceHelper.load(toDeleteRelas.toArray(), BusinessDataServiceHelper.newDynamicObject("bcm_invrelation").getDynamicObjectType());
                    Arrays.stream(toDeleteDatas).forEach((p) -> {
                        // When a soft-deleted relation is also the previous relation of a rebuilt
                        // row, both carry ismodified "1".
                        if (relas.containsKey(p.getLong("id"))) {
                            relas.get(p.getLong("id")).set("ismodified", "1");
                            p.set("ismodified", "1");
                        }

                        p.set("isdelete", "1");
                        logService.collectStaticDelete(p);
                        list.add(p);
                    });
                }

                if (!toClearRelas.isEmpty()) {
                    DeleteServiceHelper.delete("bcm_invrelation", new QFilter[]{new QFilter("id", "in", toClearRelas)});
                }

                // list holds the rebuilt rows and the soft-deleted rows. The hard delete above
                // runs first, in the same transaction opened by saveData.
                SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
            }
        }
    }

}
