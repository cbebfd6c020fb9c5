package kd.fi.bcm.formplugin.adjust.report;
import com.google.common.collect.Lists;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.link.LinkageMappingService;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.model.SpreadDimensionEntry;
import kd.fi.bcm.business.adjust.operation.AdjustSaveOperation;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MutexServiceHelper;
import kd.fi.bcm.common.enums.AdjustTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.RptAdjustCheckStatusEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;
import kd.fi.bcm.common.enums.log.DataPermLogMultiLangEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.model.DimMember;

public class AbstractRptAdjustDraftBasePlugin extends AbstractAdjustBasePlugin implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener, IAfterEventHandle {


    /**
     * 保存
     */

    public void actionSave(String spreadJson) {
        String oldStatus = getAdjustModel().getStatus();
        IPageCache pageCache = this.getPageCache();
        DynamicObject datetmp;
        //这里如果是修改会update,取不到id值的时候会insert
        AdjustModel model = getAdjustModel();
        boolean isNewAdd = Boolean.FALSE;
        Long adjustid = null;
        // A zero id marks an unsaved adjustment, so a new global id is generated here and the save
        // is later logged as a new add rather than an edit.
        if (model.getId() != 0) {
            adjustid = model.getId();
        } else {
            adjustid = GlobalIdUtil.genGlobalLongId();
            isNewAdd = Boolean.TRUE;
        }
        model.setId(adjustid);
        // This row is a template for bcm_rptadjustdata that carries the common dimension member
        // ids; the data rows built below are derived from it.
        datetmp = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
        model.setModelId(((DynamicObject) this.getModel().getValue("model")).getLong("id"));
        datetmp.set("model", model.getModelId());
        datetmp.set("adjust", adjustid);
        String opentype = (String) getFormCustomParam("opentype");
        AdjustTypeEnum type = AdjustTypeEnum.getAdjustTypeByVal(opentype);
        // Any common dimension without a member stops the save before anything is written. A
        // missing entity outside the RPT open type gets its own message.
        for (CommDimensionEntry commEntry : (List<CommDimensionEntry>) (List) model.getCommDimensionEntries()) {
            if (commEntry.getMember() == null) {
                if (this.getModel().getValue("entity") == null && type != AdjustTypeEnum.RPT) {
                    getErrorCatcher().collectMsg(-1, ResManager.loadKDString("请选择合并节点", "AbstractRptAdjustDraftBasePlugin_60", "fi-bcm-formplugin", new Object[0]));
                } else {
                    getErrorCatcher().collectMsg(-1, String.format(ResManager.loadKDString("请选择%s成员", "AbstractRptAdjustDraftBasePlugin_61", "fi-bcm-formplugin", new Object[0]), commEntry.getDimension().getName()));
                }

                getErrorCatcher().throwError();
                return;
            }

            if (commEntry.getDimension().getNumber().equals(DimTypesEnum.YEAR.getNumber())) {
                model.setYearId(commEntry.getMember().getId());
                datetmp.set("year", model.getYearId());

            } else if (commEntry.getDimension().getNumber().equals(DimTypesEnum.PERIOD.getNumber())) {
                model.setPeriodId(commEntry.getMember().getId());
                datetmp.set("period", model.getPeriodId());

            } else if (commEntry.getDimension().getNumber().equals(DimTypesEnum.SCENARIO.getNumber())) {
                model.setScenarioId(commEntry.getMember().getId());
                datetmp.set("scenario", model.getScenarioId());
            } else if (commEntry.getDimension().getNumber().equals(DimTypesEnum.AUDITTRIAL.getNumber())) {
                model.setAudittrail(commEntry.getMember().getId());
                datetmp.set("audittrail", model.getAudittrail());
            } else if (commEntry.getDimension().getNumber().equals(DimTypesEnum.PROCESS.getNumber())) {
                // For the process dimension the model keeps the member number, while the data row
                // stores the member id.
                model.setProcess(commEntry.getMember().getNumber());
                datetmp.set("process", commEntry.getMember().getId());
            } else if (commEntry.getDimension().getNumber().equals(DimTypesEnum.ENTITY.getNumber())) {
                datetmp.set(commEntry.getDimension().getNumber().toLowerCase(Locale.ENGLISH), commEntry.getMember().getId());
            } else if (commEntry.getDimension().getMemberEntityNumber().equals("bcm_userdefinedmembertree")) {
                String field = getFiledNameByNumber(model.getModelId(), commEntry.getDimension().getNumber());
                datetmp.set(field, commEntry.getMember().getId());
            } else
                datetmp.set(commEntry.getDimension().getNumber().toLowerCase(Locale.ENGLISH), commEntry.getMember().getId()); //其它维度

        }
        model.setNumber(this.getModel().getValue("number").toString());
        model.setName(this.getModel().getValue("name").toString());
        model.setBalancetype(Integer.parseInt(this.getModel().getValue("balancetype").toString()));
        model.setJournaltype(Integer.parseInt(this.getModel().getValue("journaltype").toString()));
        model.setInputMode(this.getModel().getValue("inputmode").toString());
        model.setDescription(this.getModel().getValue("description").toString());
        // The target status comes from the page cache, which the button that triggered the save
        // sets.
        RptAdjustStatusEnum saveStatus = RptAdjustStatusEnum.getStatusByNumber(pageCache.get("saveStatus"));
        model.setStatus(saveStatus.status());

        // Modifier and modify time are updated for every status except commit.
        if (!RptAdjustStatusEnum.COMMIT.status().equals(saveStatus.status())) {
            model.setModifierId(getUserId());
            model.setModifyTime(getCurrentSysTime());
        }
        model.setCheckStatus(RptAdjustCheckStatusEnum.NOTCHECKED.getStatus());
        model.setIsContinuous("");
        // When no link-create type is set, it defaults to automatically creating the linked
        // adjustment.
        String linkcreatetype = null == getValue("linkcreatetype") ? AdjustLinkCreateEnum.AUTOCREATEADJUST.getStatus() : getValue("linkcreatetype").toString();
        model.setLinkCreateType(linkcreatetype);
        model.setBussnesstype(this.getModel().getValue("bussnesstype").toString());
        model.setUpdatecycle((this.getModel().getValue("updatecycle").toString()));
        model.setEntrySource((String) this.getModel().getValue("entrysource"));


        List<DynamicObject> datalist = null;
        if (!isMultiCurrencySave()) {
            datalist = getData2Save(datetmp);
        } else {
            List<DimMember> multipleCurrency = getMultipleCurrency(false);
            Map<String, Integer> muitlCurrencyIndexMap = getMuitlCurrencyIndexMap();
            datalist = getMultiCurrencyDataList(datetmp, multipleCurrency, muitlCurrencyIndexMap);
        }
        // Link pages leave the spread snapshot alone. Otherwise it is kept only for
        // single-currency saves when the model parameter isNoKeepAdjustSpreadJson is off, and
        // cleared in every other case.
        if (!isLinkPage()) {
            if (!isMultiCurrencySave() && !ConfigServiceHelper.getBoolParam(getAdjustModel().getModelId(), "isNoKeepAdjustSpreadJson")) {
                model.setData(getSpreadModelSerial());
                model.setSpreadJson(spreadJson);
            } else {
                model.setData(null);
                model.setSpreadJson(null);
            }
        }
        // Entry ids are reset to 0 because the header is deleted and saved again below, so every
        // entry row is written as new.
        model.getSpreadDimensionEntries().forEach(spreadEntry -> spreadEntry.setId(0L));
        model.getCommDimensionEntries().forEach(commEntry -> commEntry.setId(0L));

        DynamicObject adjustObj = model.genDynamicObject();
        adjustObj.set("id", adjustid);
        DynamicObject adjust = null;

        // The stored header is read before it is deleted, so its values can be carried over. If
        // the load fails, adjust stays null and the save proceeds as for a new record.
        try {
            adjust = BusinessDataServiceHelper.loadSingle(adjustid, "bcm_rptadjust");
        } catch (Exception ex) {
        }

        // Errors collected while building the data rows end the save here. No database write
        // happens, and the cached model reverts to temp-save.
        if (getErrorCatcher().needThrow()) {

            getAdjustModel().setStatus(RptAdjustStatusEnum.TEMPSAVE.status());
            cacheAdjustModel(getAdjustModel());
            setVisible();
            afterCollectError();
            return;
        }

        // All deletes and saves below share one transaction. Any exception rolls them back and is
        // rethrown as a KDBizException that keeps the business message.
        try (TXHandle tx = TX.required()) {//开启事务
            try {
                dealCheckRecordEntryList();
                long linkagelinksourceId = 0l;
                // These values are taken from the stored header so they survive the
                // delete-and-resave. The source type is kept only when it is in
                // NOCHANGESOURCETYPESET; otherwise it becomes manual.
                if (adjust != null) {
                    linkagelinksourceId = adjust.getLong("linkagelinksource"); //联动关联的分录Id
                    adjustObj.set("extend", adjust.get("extend"));
                    adjustObj.set("extendfrom", adjust.get("extendfrom"));
                    adjustObj.set("entrysource", adjust.get("entrysource"));
                    adjustObj.set("allshareorg", adjust.get("allshareorg"));
                    if (AdjustSaveOperation.NOCHANGESOURCETYPESET.contains(adjust.getInt("sourcetype"))) {
                        adjustObj.set("sourcetype", adjust.get("sourcetype"));
                    } else {
                        adjustObj.set("sourcetype", ElimRptAdjSourceTypeEnum.MANUAL.getValue());
                    }
                    DynamicObjectCollection shareEntry = adjust.getDynamicObjectCollection("shareentry");
                    DynamicObjectCollection newEntry = adjustObj.getDynamicObjectCollection("shareentry");
                    shareEntry.forEach(shareItem -> {
                        DynamicObject addNew = newEntry.addNew();
                        addNew.set("shareorg", shareItem.get("shareorg.id"));
                        addNew.set("shareadjust", shareItem.get("shareadjust.id"));
                    });
                }
                adjustObj.set("templatecatalog", this.getModel().getValue("templatecatalog_id"));
                QFBuilder qf = new QFBuilder();
                qf.add("model", "=", model.getModelId());
                qf.add("adjust", "=", adjustid);
                // A link page replaces only the data rows whose entry source is 2, 4 or 6. Other
                // pages replace the rows whose entry source is in
                // EntrySourceEnum.getEntrySources().
                if (isLinkPage()) {
                    adjustObj.set("sourcetype", ElimRptAdjSourceTypeEnum.LINK.getValue());
                    qf.add("entrysource", "in", new String[]{"2", "4", "6"});
                } else {
                    if (adjustObj.get("sourcetype") == null) {
                        adjustObj.set("sourcetype", ElimRptAdjSourceTypeEnum.MANUAL.getValue());
                    }
                    qf.add("entrysource", "in", EntrySourceEnum.getEntrySources());
                }

                // Order matters: the old header and its data rows are removed first, then the
                // header is saved, and its permission class is stored after it exists.
                DeleteServiceHelper.delete(adjustObj.getDataEntityType(), new Object[]{adjustid});//直接把主数据删了把
                DeleteServiceHelper.delete("bcm_rptadjustdata", qf.toArray());
                SaveServiceHelper.save(adjustObj.getDataEntityType(), new DynamicObject[]{adjustObj});
                adjustObj.set("permission", this.getModel().getValue("permclass"));
                PermClassEntityHelper.savePermClassAndLog(adjustObj, getModelId(), getBizAppId(), DataPermLogMultiLangEnum.PermCLASS_RPT_ADJUST, "permission");
                // Data rows are saved only when at least one was built; an empty list leaves the
                // adjustment without data rows.
                if (datalist != null && datalist.size() > 0) {
                    SaveServiceHelper.save(datetmp.getDataEntityType(), datalist.toArray());
                }
                if (isNewAdd) {
                    writeOperationLogForConsole(ResManager.loadKDString("新增保存", "AbstractRptAdjustDraftBasePlugin_64", "fi-bcm-formplugin", new Object[0]), true);
                }
                // Only the first source-to-linkage pair is used. An empty map makes get() throw,
                // which rolls the transaction back.
                Map<Long, Long> sourceId2LinkageIdMap = LinkageMappingService.newObject(adjustObj,
                        EntrySourceEnum.MANUALLINKAGECREATE).resetHistoryLinkageAdjustData();
                long newSourceid;
                long newLinkid;
                newSourceid = sourceId2LinkageIdMap.keySet().stream().findFirst().get();
                newLinkid = sourceId2LinkageIdMap.values().stream().findFirst().get();
                if (isLinkPage()) {
                    // Under CM017 a link page works on the linkage record itself. A linkage id of
                    // 0 means the source/link relation no longer matches the page.
                    if (isCM017()) {
                        if (newLinkid == 0L) {
                            throw new KDBizException(ResManager.loadKDString("源分录和联动分录关系发生变化，请重新进入。", "AbstractRptAdjustDraftBasePlugin_66", "fi-bcm-formplugin", new Object[0]));
                        }
                        model.setId(newLinkid);
                        model.setLinkagelinksourceId(newSourceid);
                        QFBuilder linkageTournalQF = new QFBuilder();
                        linkageTournalQF.add("model", "=", adjust.getLong("model.id"));
                        linkageTournalQF.and("number", "=", "LinkageJournal");
                        DynamicObject atDy = BusinessDataServiceHelper.loadSingleFromCache("bcm_audittrialmembertree", "id", linkageTournalQF.toArray());
                        // If the model has a LinkageJournal audit-trail member, the linkage record
                        // gets it. Otherwise the linkage record takes the page's audit trail, and
                        // the model takes the source record's.
                        if (atDy != null) {
                            DynamicObject linkAdjust = BusinessDataServiceHelper.loadSingle(newLinkid, "bcm_rptadjust");
                            linkAdjust.set("audittrail", atDy);
                            SaveServiceHelper.update(linkAdjust);
                            model.setAudittrail(atDy.getLong("id"));
                        } else {
                            DynamicObject linkAdjust = BusinessDataServiceHelper.loadSingle(newLinkid, "bcm_rptadjust");
                            DynamicObject sourceAdjust = BusinessDataServiceHelper.loadSingle(newSourceid, "bcm_rptadjust");
                            linkAdjust.set("audittrail", model.getAudittrail());
                            SaveServiceHelper.update(linkAdjust);
                            model.setAudittrail(sourceAdjust.getLong("audittrail.id"));
                        }
                        //主键直接使用联动Id
                    } else {
                        model.setId(newSourceid);
                        model.setLinkagelinksourceId(0L);
                        // When the stored record was linked to a source, the model is reloaded
                        // from that source record.
                        if (linkagelinksourceId != 0) {
                            DynamicObject sourceAdjust = BusinessDataServiceHelper.loadSingle(newSourceid, "bcm_rptadjust");
                            List<SpreadDimensionEntry> sdes = model.getSpreadDimensionEntries();
                            model.getSpreadDimensionEntries().clear();
                            model.loadDynaObj2Model(sourceAdjust);
                            model.getSpreadDimensionEntries().clear();
                            model.getSpreadDimensionEntries().addAll(sdes);
                        }
                        // adjustid now points at the source record, so the status update after the
                        // transaction writes to it.
                        adjustid = newSourceid;
                    }
                } else { //非联动分录特殊处理
                    model.setId(newSourceid);
                    model.setLinkagelinksourceId(newLinkid);
                    // createLink runs only outside CM017 and may return a different status for the
                    // steps below.
                    if (!isCM017()) {
                        saveStatus = createLink(oldStatus, saveStatus, newSourceid, pageCache, model, adjustObj);
                    }
                }
                removeCache("showNumber");
            } catch (Exception ex) {
                tx.markRollback();
                throw new KDBizException(ex instanceof KDBizException ? ex.getMessage() : ThrowableHelper.toString(ex));
            }
        }

        //保存历史
        AdjustmentServiceHelper.saveContinueHistory(Lists.newArrayList(adjustObj));

        RptAdjustCheckStatusEnum checkStatus = RptAdjustCheckStatusEnum.NOTCHECKED;
        Map<String, String> checkResultMap = null;
        if (RptAdjustStatusEnum.TEMPSAVE != saveStatus) {
            checkResultMap = null;
            if (checkResultMap != null) {
                if ("false".equals(checkResultMap.get("isPass"))) {
                    checkStatus = RptAdjustCheckStatusEnum.FAIL;
                    // 检查不通过
                    getView().showMessage(ResManager.loadKDString("勾稽检查不通过，请点击“展示详情”", "AbstractRptAdjustDraftBasePlugin_67", "fi-bcm-formplugin", new Object[0]), checkResultMap.get("msg"), MessageTypes.Default);
                } else if (checkResultMap.get("msg").length() > 0) {
                    checkStatus = RptAdjustCheckStatusEnum.FAILCANCOMMIT;
                    getView().showMessage(ResManager.loadKDString("勾稽检查不通过但可提交，请点击“展示详情”", "AbstractRptAdjustDraftBasePlugin_68", "fi-bcm-formplugin", new Object[0]), checkResultMap.get("msg"), MessageTypes.Default);
                } else {
                    checkStatus = RptAdjustCheckStatusEnum.SUCCESS;
                }
            } else {
                checkStatus = RptAdjustCheckStatusEnum.SUCCESS;
            }
        }

        // A commit whose check failed is stored as a plain save instead.
        if (RptAdjustStatusEnum.COMMIT == saveStatus && RptAdjustCheckStatusEnum.FAIL == checkStatus) {
            saveStatus = RptAdjustStatusEnum.SAVE;
        }
        if (RptAdjustStatusEnum.COMMIT == saveStatus) {
            actionSubmit(checkStatus);
        } else {
            // For a plain save, status and check status are written again onto the stored record,
            // outside the transaction.
            if (RptAdjustStatusEnum.SAVE == saveStatus) {
                model.setCheckStatus(checkStatus.getStatus());
                DynamicObject one = getRptAdjustById(adjustid);
                one.set("status", RptAdjustStatusEnum.SAVE.status());
                one.set("checkstatus", checkStatus.getStatus());
                SaveServiceHelper.save(new DynamicObject[]{one});
            }
            model.setStatus(saveStatus.status());
            // New records were already logged as a new-add save inside the transaction, so only
            // edits are logged here.
            if (!isNewAdd) {
                writeOperationLogForConsole(RptAdjustStatusEnum.SAVE.text(), true);
            }
            // The success notification appears only when the page cache flag isSuccess is "true".
            if ("true".equals(pageCache.get("isSuccess"))) {
                this.getView().showSuccessNotification(saveStatus.text().concat(ResManager.loadKDString("成功。", "AbstractRptAdjustDraftBasePlugin_69", "fi-bcm-formplugin", new Object[0])));
            }
        }


        setDisplayContent(saveStatus.text());
        this.cacheTrueOrFalseFlag("close_window", true);
        this.cacheAdjustModel(model);
        lockAuditedSheet();
        resetMoney();
        setModifyStatus(false);
        // Messages collected during the save are raised only after the view and cache have been
        // refreshed.
        getErrorCatcher().throwError();
        // After the first save of a new record, an edit lock is requested on the model id joined
        // to the number. For example, model 1001 and number "ADJ01" give "1001ADJ01". The form
        // then switches to edit status.
        if (isAddNew()) {
            String number = getAdjustModel().getModelId() + getAdjustModel().getNumber();
            MutexServiceHelper.request(number, "bcm_rptadjust", ResManager.loadKDString("修改", "AbstractRptAdjustDraftBasePlugin_21", "fi-bcm-formplugin", new Object[0]));
            this.getView().getFormShowParameter().setStatus(OperationStatus.EDIT);
        }
        // 保存后事件执行
        doAfterSpreadEventHandle();
    }

}
