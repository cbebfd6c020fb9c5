package kd.fi.bcm.formplugin.invest;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.bcm.business.adjust.trace.TraceLogUtil;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.invest.invratio.InvRelationSearchService;
import kd.fi.bcm.business.invest.invstructuretable.InvDynamicStockService;
import kd.fi.bcm.business.invest.relation.InvRelationLogContext;
import kd.fi.bcm.business.invest.relation.InvRelationLogService;
import kd.fi.bcm.business.invest.shareholder.InvCalculateShareRelaService;
import kd.fi.bcm.business.invest.shareholder.model.InvRelationSearchConfig;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.business.util.WatchLoggerUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.spread.common.util.StringUtil;

public class InvRelationSearchPlugin extends AbstractInvShareBasePlugin implements BeforeF7SelectListener,
    TabSelectListener, TreeNodeClickListener, IRefreshList, RowClickEventListener, EntryGridBindDataListener {
    private static final List<String> dimKeys = Lists.newArrayList("scenario", "year", "period");

    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        Object resultObj = messageBoxClosedEvent.getResult();
        if ("treeNodeClickTip".equals(callBackId)) {
            // Declining keeps the current org, so focus goes back to the last valid node instead
            // of the one that was clicked.
            if (messageBoxClosedEvent.getResult() != MessageBoxResult.Yes) {
                //重新选中当前的有效节点
                TreeView tree = (TreeView)this.getControl("tree_org");
                String selectnode = null;
                // With no cached selection, selectnode stays null. The last entry in the list is
                // the most recently selected node.
                if (this.getPageCache().get("selectorgs") != null) {
                    List<String> selects = (List)ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("selectorgs"));
                    selectnode = (String)selects.get(selects.size() - 1);
                }

                AbstractTreeNode<Object> root = null;
                root = (AbstractTreeNode)new OrgTreeNode(selectnode, "");
                TreeNode fouRoot = findCacheNode((AbstractTreeNode)root);
                tree.focusNode(fouRoot);
                this.getPageCache().put("nodeSelected", selectnode);
            } else {
                // Accepting discards the unsaved edits: the cached values and rule usage are
                // dropped before moving to the new node.
                this.getPageCache().put("valueCacheMap", null);
                this.getPageCache().put("usedInvRuleCacheMap", null);
                this.setDataChanged(false);
                this.gotoNode();
            }
        } else if ("propertyChangedTip".equals(callBackId)) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                if (this.getPageCache().get("ischangeModel") != null) {
                    this.initConfig(this.getModelIdCache());
                }

                this.getPageCache().put("valueCacheMap", null);
                this.getPageCache().put("usedInvRuleCacheMap", null);
                this.getPageCache().put("ischangeModel", null);
                this.setDataChanged(false);
                this.doDimChange(this.getPageCache().get("doDimChangeKey"));
            } else {
                String json = this.getPageCache().get("doDimChangeOldValue");
                String key = this.getPageCache().get("doDimChangeKey");
                DynamicObject dy = (DynamicObject)deSerializedBytes(json);
                this.getPageCache().put("refillData", "1");
                this.getModel().setValue(key, dy.get("id"));
                // setValue re-fires propertyChanged, so the "refillData" flag set just before
                // makes that call only clear the flag. Without it, restoring the old value would
                // be handled as a new user change and prompt again.
                if (InvRelationSearchPlugin.dimKeys.contains(key)) {
                    this.savetUserSelectWhenOtherChange(key, new UserSelectModel());
                }

                if ("scenario".equals(key)) {
                    // This is the period captured in propertyChanged before the scenario change
                    // went through. Restoring the scenario alone would leave the period from the
                    // rejected change.
                    String periodCache = (String)this.getPageCache().get("oldPeriodCache");
                    DynamicObject period = (DynamicObject)this.deSerializedBytes(periodCache);
                    // The flag was used up by the setValue above, so it is set again before the
                    // period is put back.
                    this.getPageCache().put("refillData", "1");
                    this.getModel().setValue("period", period.get("id"));
                    this.getPageCache().put("oldPeriodCache", null);
                    this.savetUserSelectWhenOtherChange("period", new UserSelectModel());
                }

                if ("cslscheme".equals(key)) {
                    this.saveUserChangedCslscheme(dy);
                }

                if ("model".equals(key)) {
                    this.propertyChangedModelUse(InvRelationSearchPlugin.dimKeys);
                }
            }
        } else if ("exitTip".equals(callBackId)) {
            if (messageBoxClosedEvent.getResult() != MessageBoxResult.Yes) {
                return;
            }

            this.getView().close();
        } else if ("refreshPage".equals(callBackId) && resultObj == MessageBoxResult.Yes) {
            this.getPageCache().put("valueCacheMap", null);
            this.getPageCache().put("usedInvRuleCacheMap", null);
            this.setDataChanged(false);
            this.refreshPage();
        } else if ("validateTemplationRef".equals(callBackId)) {
            // The save runs whether or not the user agrees to clear the unreferenced templates.
            if (resultObj == MessageBoxResult.Yes) {
                this.clearNotRefTemplation();
            }

            this.saveOp();
        }

    }

    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        if ("scenario".equals(propertyName) && this.getDataChanged()) {
            Object oldValue = this.getValue("period");
            // The current period is saved before super.propertyChanged runs. If the user then
            // declines the unsaved-data prompt, the period can be put back together with the
            // scenario.
            if (oldValue != null) {
                String json = this.toByteSerialized(oldValue);
                this.getPageCache().put("oldPeriodCache", json);
            }
        }

        super.propertyChanged(e);
        // This is a one-shot flag set by confirmCallBack while it restores a declined dimension
        // value. That change is not treated as an edit and does not reach the dimension handling.
        if (this.getPageCache().get("refillData") != null) {
            this.getPageCache().put("refillData", null);
        } else if (!"model".equals(propertyName) && !"scenario".equals(propertyName) && !"year".equals(propertyName) && !"period".equals(propertyName) && !"cslscheme".equals(propertyName)) {
            if ("showorgtype".equals(propertyName)) {
                String showType = (String)this.getModel().getValue("showorgtype");
                this.getPageCache().put("showorgtype", showType);
                String modelId = this.getPageCache().get("KEY_MODEL_ID");
                this.refreshTree(modelId);
            } else if (propertyName != null && (propertyName.startsWith("confirmscale") || propertyName.startsWith("minconfirmscale"))) {
                this.changeScale(propertyName);
                this.setDataChanged(true);
            } else if (propertyName != null && (propertyName.startsWith("isusedinvrule") || propertyName.startsWith("isconfirmed") || propertyName.startsWith("equvscale"))) {
                this.setDataChanged(true);
            } else {
                if (propertyName != null && propertyName.startsWith("shareholder")) {
                    // The digits after the prefix pick the paired column. For example,
                    // "shareholder3" is checked against "investeecompany3" in the same row. A
                    // non-numeric suffix makes parseInt throw.
                    int index = Integer.parseInt(propertyName.substring("shareholder".length()));
                    DynamicObject shareholder = (DynamicObject)this.getModel().getValue(propertyName, e.getChangeSet()[0].getRowIndex());
                    DynamicObject investeecompany = (DynamicObject)this.getModel().getValue("investeecompany" + index, e.getChangeSet()[0].getRowIndex());
                    // Members are compared by number, ignoring case. The exception rejects the
                    // edit before the data is marked changed.
                    if (shareholder != null && investeecompany != null && shareholder.getString("number").equalsIgnoreCase(investeecompany.getString("number"))) {
                        throw new KDBizException(ResManager.loadKDString("投资单位和被投资单位不能相同。", "InvRelationSearchPlugin_8", "fi-bcm-formplugin", new Object[0]));
                    }

                    this.setDataChanged(true);
                } else if (propertyName != null && propertyName.startsWith("investeecompany")) {
                    int index = Integer.parseInt(propertyName.substring("investeecompany".length()));
                    DynamicObject investeecompany = (DynamicObject)this.getModel().getValue(propertyName, e.getChangeSet()[0].getRowIndex());
                    DynamicObject shareholder = (DynamicObject)this.getModel().getValue("shareholder" + index, e.getChangeSet()[0].getRowIndex());
                    if (shareholder != null && investeecompany != null && shareholder.getString("number").equalsIgnoreCase(investeecompany.getString("number"))) {
                        throw new KDBizException(ResManager.loadKDString("投资单位和被投资单位不能相同。", "InvRelationSearchPlugin_8", "fi-bcm-formplugin", new Object[0]));
                    }

                    this.setDataChanged(true);
                } else {
                    if (propertyName != null && propertyName.startsWith("linktemptxt")) {
                        this.getModel().setDataChanged(true);
                    } else {
                        if ("mergedatasource".equals(propertyName)) {
                            Object newMergeSource = e.getChangeSet()[0].getNewValue();
                            // The merge source is always stored against the org of the first
                            // mergeentry row.
                            DynamicObject mergeEntryData = this.getModel().getEntryRowEntity("mergeentry", 0);
                            String orgid = mergeEntryData.getString("orgid");
                            this.cacheOrgMerge(orgid, newMergeSource == null ? null : newMergeSource.toString());
                            this.setDataChanged(true);
                        } else if (!"ismerge".equals(propertyName) && !"mergemethod".equals(propertyName) && !"userdefined1".equals(propertyName) && !"userdefined2".equals(propertyName) && !"userdefined3".equals(propertyName)) {
                            if ("mergeorg".equals(propertyName)) {
                                DynamicObject period = (DynamicObject)this.getModel().getValue("period");
                                DynamicObject year = (DynamicObject)this.getModel().getValue("year");
                                DynamicObject scenario = (DynamicObject)this.getModel().getValue("scenario");
                                if (Objects.isNull(period) || Objects.isNull(year) || Objects.isNull(scenario)) {
                                    return;
                                }

                                ChangeData[] data = e.getChangeSet();
                                DynamicObject newValue = (DynamicObject)data[0].getNewValue();
                                int rowIndex = data[0].getRowIndex();
                                OrgToStruct orgToStruct = new OrgToStruct();
                                if (Objects.nonNull(newValue)) {
                                    orgToStruct = this.buildOrgToStruct(period, year, scenario, newValue);
                                }

                                IDataModel rowObj = this.getModel();
                                rowObj.setValue("mergeorgname", orgToStruct.getMergeOrgName(), rowIndex);
                                rowObj.setValue("mergeorgnumber", orgToStruct.getMergeOrgNumber(), rowIndex);
                                rowObj.setValue("orgcurrency", orgToStruct.getOrgCurrency(), rowIndex);
                                rowObj.setValue("orgbizchangetype", orgToStruct.getOrgBizChangeType(), rowIndex);
                                rowObj.setValue("orgbizimpact", orgToStruct.getOrgBizImpact(), rowIndex);
                                this.setDataChanged(true);
                            } else if ("confirmopenscale".equals(propertyName) || "confirmsharescale".equals(propertyName)) {
                                Object start = this.getModel().getValue("confirmopenscale", e.getChangeSet()[0].getRowIndex());
                                Object end = this.getModel().getValue("confirmsharescale", e.getChangeSet()[0].getRowIndex());
                                if (start != null && end != null) {
                                    // The change scale is the closing share minus the opening
                                    // share, for example 45 - 30 = 15. Nothing is written until
                                    // both values are present. This branch does not mark the data
                                    // as changed.
                                    this.getModel().setValue("confirmchangescale", ((BigDecimal)end).subtract((BigDecimal)start), e.getChangeSet()[0].getRowIndex());
                                }
                            }
                        } else {
                            this.setDataChanged(true);
                        }
                    }
                }
            }
        } else {
            ChangeData[] data = e.getChangeSet();
            DynamicObject oldValue = (DynamicObject)data[0].getOldValue();
            DynamicObject newValue = (DynamicObject)data[0].getNewValue();
            this.propertyChangedModelUse(new ArrayList(InvRelationSearchPlugin.dimKeys));
            if (InvRelationSearchPlugin.dimKeys.contains(propertyName)) {
                this.savetUserSelectWhenOtherChange(propertyName, new UserSelectModel());
            }

            if ("cslscheme".equals(propertyName)) {
                this.saveUserChangedCslscheme((DynamicObject)e.getChangeSet()[0].getNewValue());
            }

            // With no unsaved edits, the dimension change is applied at once. Otherwise the key
            // and the serialized old value are stashed, so the "propertyChangedTip" callback can
            // either apply the change or restore the old value.
            if (!this.getDataChanged()) {
                if ("model".equals(propertyName) && newValue != null) {
                    this.initConfig(String.valueOf(newValue.getLong("id")));
                    this.propertyChangedModelUse(InvRelationSearchPlugin.dimKeys);
                }

                this.doDimChange(propertyName);
            } else if (oldValue != null) {
                String json = this.toByteSerialized(oldValue);
                this.getPageCache().put("doDimChangeKey", propertyName);
                this.getPageCache().put("doDimChangeOldValue", json);
                if ("model".equals(propertyName)) {
                    this.getPageCache().put("ischangeModel", "1");
                }

                this.getView().showConfirm(ResManager.loadKDString("有未保存的数据，是否继续操作", "InvRelationSearchPlugin_6", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("propertyChangedTip", this));
            }
        }

    }

    /**
     * Derives the merge org's name, number, currency and change details for the chosen year,
     * period and scenario from the versioned entity data.
     */
    private OrgToStruct buildOrgToStruct(DynamicObject period, DynamicObject year, DynamicObject scenario, DynamicObject newValue) {
        long id = newValue.getLong("id");
        DynamicObject org = BusinessDataServiceHelper.loadSingle(Long.valueOf(id), MetadataServiceHelper.getDataEntityType("bcm_entitymembertree"));
        String periodNum = period.getString("number");
        String yearNum = year.getString("number");
        DynamicObject modelDo = EntityVersioningUtil.getModelFilter(this.getPageCache().get("KEY_MODEL_ID"));
        DynamicObject periodDo = EntityVersioningUtil.getPeriodFilter(period.getLong("id"));
        Date firstDate = EntityVersioningUtil.getFilterDay(true, modelDo, yearNum, periodDo);
        Date lastDate = EntityVersioningUtil.getFilterDay(false, modelDo, yearNum, periodDo);
        // Without both bounds of the year/period range no versioned name can be resolved. The
        // empty struct then fills the row's org fields with its defaults.
        if (!Objects.isNull(firstDate) && !Objects.isNull(lastDate)) {
            long scenarioId = scenario.getLong("id");
            String modelNumber = MemberReader.findModelNumberById(this.getModelIdCache());
            Map<Long, String> orgNameByFYAndPeriod = EntityVersioningUtil.getOrgNameByFYAndPeriodById(modelNumber, org.getLong("id"), yearNum, periodNum, scenarioId);
            // The name map is keyed by org id, so the name for this org at the chosen year, period
            // and scenario is looked up by that id.
            String orgName = (String)orgNameByFYAndPeriod.get(org.getLong("id"));
            OrgToStruct orgToStruct = this.getOrgToStruct(yearNum, firstDate, lastDate, orgName, org);
            return orgToStruct;
        } else {
            return new OrgToStruct();
        }
    }

    private Map<String, String> cacheOrgMerge(String orgid, String val) {
        String mergeStr = (String)this.getPageCache().get("changedOrgMerge");

        try {
            if (mergeStr == null) {
                mergeStr = "{}";
            }

            Map<String, String> mergeMap = (Map)JSONUtils.cast(mergeStr, Map.class);
            // A new value replaces the whole stored map, so only the latest org and its value are
            // kept. A null org or value returns the stored map unchanged. A parse failure returns
            // null.
            if (orgid != null && val != null) {
                mergeMap = new HashMap();
                mergeMap.put(orgid, val);
                this.getPageCache().put("changedOrgMerge", JSONUtils.toString(mergeMap));
            }

            return mergeMap;
        } catch (Exception e) {
            return null;
        }
    }

    private void setDataChanged(boolean flag) {
        // A null value removes the key. The presence of the key alone means "unsaved changes".
        this.getPageCache().put("dataChange", flag ? "1" : null);
    }

    private boolean getDataChanged() {
        return this.getPageCache().get("dataChange") != null;
    }

    private void doDimChange(String propertyName) {
        String modelId = null;
        if ("model".equals(propertyName)) {
            Object value = this.getModel().getValue("model");
            if (value != null) {
                modelId = ((DynamicObject)value).getString("id");
                this.getPageCache().put("KEY_MODEL_ID", modelId);
                this.initCslschemeValue(modelId, false);
            } else if (value == null) {
                this.getPageCache().put("KEY_MODEL_ID", null);
            }

            // The thread-level model id entry is dropped so later lookups in this request see the
            // newly chosen model.
            ThreadCache.remove("getModelId");
        }

        this.rebuildList();
        String nodeSelected = (String)this.getPageCache().get("nodeSelected");
        if (!StringUtil.isEmptyString(nodeSelected)) {
            // Buttons are shown only for a node the user may write and that is not marked
            // read-only.
            if (this.checkOrgMemberIsReadWrite(nodeSelected) && !this.checkOrgMemberIsOnlyRead(nodeSelected)) {
                this.setBtnVisible(true);
            } else {
                this.setBtnVisible(false);
            }
        }

    }

    private void changeScale(String propertyName) {
        // confirmscale4 and confirmscale5 have no paired minimum and are left as entered.
        if (!"confirmscale4".equals(propertyName) && !"confirmscale5".equals(propertyName)) {
            String[] split = null;
            if (propertyName.startsWith("confirmscale")) {
                // The suffix names the tab's entry grid. For example, "confirmscale3" splits to
                // ["", "3"], which gives "entryentity3".
                split = propertyName.split("confirmscale");
            } else if (propertyName.startsWith("minconfirmscale")) {
                split = propertyName.split("minconfirmscale");
            } else {
                if (!"equvscale2".equals(propertyName)) {
                    return;
                }

                split = propertyName.split("equvscale");
            }

            String key = split[1];
            int[] selectRows = ((EntryGrid)this.getView().getControl("entryentity" + key)).getSelectRows();
            // With no selected row there is nothing to update, and the data is not marked changed.
            if (selectRows.length == 0) {
                return;
            }

            this.setDataChanged(true);
            BigDecimal value = BigDecimal.ZERO;
            // These minimum scales are edited on their own. The data is marked changed, but
            // nothing is derived from them.
            if ("minconfirmscale6".equals(propertyName) || "minconfirmscale7".equals(propertyName) || "minconfirmscale8".equals(propertyName)) {
                return;
            }

            // the minimum scale is kept as the complement of the confirmed scale to 100
            BigDecimal subtract;
            // Only a confirmscale edit writes the minimum, and only for the first selected row.
            // For example, 60 gives a minimum of 40. Writing minconfirmscale re-enters
            // propertyChanged, but that path falls through here without writing anything, so the
            // two fields do not keep updating each other.
            if (propertyName.startsWith("confirmscale")) {
                value = (BigDecimal)this.getModel().getValue("confirmscale" + key, selectRows[0]);
                subtract = (new BigDecimal(100)).subtract(value);
                this.getModel().setValue("minconfirmscale" + key, subtract, selectRows[0]);
            } else if (propertyName.equalsIgnoreCase("equvscale2")) {
                value = (BigDecimal)this.getModel().getValue("equvscale2", selectRows[0]);
                subtract = (new BigDecimal(100)).subtract(value);
                this.getModel().setValue("minconfirmscale2", subtract, selectRows[0]);
            }
        }

    }

    /**
     * Recalculates share relations for the selected org. It returns false when the control-org
     * check or the service pre-check stops it, and true once the calculation has run and its log
     * has been saved.
     */
    private boolean calculateShareRela(boolean isCalcStaticStock, boolean isCalcDynamicStock, int calcType, int calcRange, boolean checkCtrlOrgSetting) {
        String model = this.getPageCache().get("KEY_MODEL_ID");
        Long scenario = (Long)this.getModel().getValue("scenario_id");
        Long year = (Long)this.getModel().getValue("year_id");
        Long period = (Long)this.getModel().getValue("period_id");
        String selectedNodeId = (String)this.getPageCache().get("nodeSelected");
        // An org whose ctrlorg is 0 has no holding company set, so calculation is refused before
        // any work is done.
        if (checkCtrlOrgSetting && StringUtils.isNotEmpty(selectedNodeId) && QueryServiceHelper.exists("bcm_entitymembertree", QFilter.of("id = ?", new Object[]{Long.valueOf(selectedNodeId)}).and("ctrlorg", "=", 0L).toArray())) {
            this.getView().showTipNotification(ResManager.loadKDString("当前组织未设置控股公司。", "InvRelationSearchPlugin_10", "fi-bcm-formplugin", new Object[0]));
            return false;
        } else {
            TreeModel<? extends AbstractTreeNode<Object>> treeModel = TreeModel.toTreeModel(this.getPageCache(), "cache_treeentity");
            Set<Long> orgNodes = new HashSet(16);
            // The selected org is always included. With the includeSub range, every descendant in
            // the cached tree that has a non-empty id is added too.
            orgNodes.add(LongUtil.toLong(selectedNodeId));
            if (calcRange == InvDynamicStockService.CalcRangeEnum.includeSub.getCode()) {
                orgNodes.addAll((Collection)treeModel.seekAllChildren(selectedNodeId, (p) -> {
                    return StringUtils.isNotEmpty(p.getId());
                }).stream().map((t) -> {
                    return LongUtil.toLong(t.getId());
                }).collect(Collectors.toSet()));
            }

            Long modelId = LongUtil.toLong(model);
            // The org set is passed to these helpers before the service is built, so the service
            // receives the set as it stands after both calls.
            InvRelationSearchService.dealNoPermOrg(orgNodes, modelId);
            InvRelationSearchService.dealPeriodOpen(modelId, orgNodes, scenario, year, period);
            InvRelationSearchConfig config = new InvRelationSearchConfig(LongUtil.toLong(model), scenario, year, period, LongUtil.toLong(selectedNodeId));
            InvCalculateShareRelaService reCalService = new InvCalculateShareRelaService(config, isCalcStaticStock, isCalcDynamicStock, calcType, calcRange, orgNodes);
            List<String> checkRs = reCalService.doCheck();
            // Any pre-check message stops the run, and nothing is calculated or logged.
            if (!checkRs.isEmpty()) {
                this.getView().showTipNotification(String.join("\n", checkRs));
                return false;
            } else {
                List<String> calculateRs = reCalService.doCalculate();
                Long mergeOrgId = LongUtil.toLong(selectedNodeId);
                // The log is recorded against the base tree node of the selected org's entity
                // member.
                InvRelationLogContext logContext = new InvRelationLogContext(modelId, scenario, year, period, MemberReader.findEntityMemberById(modelId, mergeOrgId).getBaseTreeNode().getId());
                InvRelationLogService invRelationLogService = InvRelationLogService.logWithoutStaticChange(logContext);
                invRelationLogService.logReCalculate(isCalcStaticStock, isCalcDynamicStock, calcType, calcRange, reCalService.isSupportRuleExc());
                invRelationLogService.saveLogs(InvRelationLogService.OperationEnum.CALCULATE);
                this.getView().showSuccessNotification(String.join("\n", calculateRs));
                if (WatchLoggerUtil.isDebug()) {
                    TraceLogUtil.showRedisLogDetail(this.getView());
                }

                return true;
            }
        }
    }

}
