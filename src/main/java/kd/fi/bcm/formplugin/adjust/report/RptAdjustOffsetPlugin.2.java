package kd.fi.bcm.formplugin.adjust.report;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.operation.AdjustCheckTarLinkRepeatOperation;
import kd.fi.bcm.business.adjust.operation.AdjustCopyOperation;
import kd.fi.bcm.business.adjust.operation.AdjustOperationThreadHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.adjust.servicehelper.AdjustModelBuildServiceHelper;
import kd.fi.bcm.formplugin.adjust.websocket.AdjustWebSocketCommandProcessor;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.ShowOperationMsgUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

public class RptAdjustOffsetPlugin extends AbstractRptAdjustDraftBasePlugin {


    // Commands for another form are forwarded to the split-screen page when one is open
    @Override
    public void disPatchMsg(IFormView curview, CommandParam com) {
        String spiltScreanPageId = getSpiltScreanPageId();
        // Only a command addressed to another form is forwarded, and only while a split-screen
        // page id exists. The receiver is passed as both target form ids, and the split page id as
        // both page ids.
        if (!com.getReceiver().equals(curview.getFormShowParameter().getFormId()) && spiltScreanPageId != null) {
            AdjustWebSocketCommandProcessor.sendCommandParam(com.getReceiver(), com.getReceiver(), spiltScreanPageId, spiltScreanPageId, com);
        } else {
            super.disPatchMsg(curview, com);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("btn_spiltscrean".equals(key)) {
            if (isSpiltScreanModel()) {
                getView().showTipNotification(ResManager.loadKDString("分屏模式已经开启，请勿重复打开。", "RptAdjustOffsetPlugin_63", "fi-bcm-formplugin", new Object[0]));
            } else {
                Map<String, String> map = getPagePool(getPageCache());
                Optional<String> pageIdOp = map.entrySet().stream().filter((p) -> {
                    return StringUtil.equals(p.getValue(), "bcm_adjustoffset_bottom");
                }).map(Map.Entry::getKey).findFirst();
                if (pageIdOp.isPresent()) {
                    IFormView bottomView = getView().getView(pageIdOp.get());
                    if (bottomView != null) {
                        FormViewPluginProxy proxy = (FormViewPluginProxy)bottomView.getService(FormViewPluginProxy.class);
                        // Looks for the template plugin on the bottom report page. If that plugin
                        // holds report data not yet turned into entries, the user is asked first
                        // and the split screen is not opened here.
                        Optional<IFormPlugin> pluginOp = proxy.getPlugIns().stream().filter((p) -> {
                            return p instanceof RptAdjustOffsetTemplatePlugin;
                        }).findFirst();
                        if (pluginOp.isPresent()) {
                            RptAdjustOffsetTemplatePlugin plugin = (RptAdjustOffsetTemplatePlugin)pluginOp.get();
                            if (plugin.needUpdateListToMainPage()) {
                                this.getView().showConfirm(ResManager.loadKDString("已经在报表中填写了数据，是否要生成分录？", "RptAdjustOffsetTemplatePlugin_1", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("addEntry_comfirm", this));
                                return;
                            }
                        }
                    }
                }

                // Reached when there is no bottom page, no template plugin, or no pending report
                // data.
                this.showSpiltScreanView();
            }
        } else if (!"btn_last".equals(key) && !"btn_next".equals(key)) {
            if ("btn_addentry".equalsIgnoreCase(key)) {
                CommandParam com = new CommandParam("bcm_adjustoffset_entry", "bcm_adjustoffset_bottom", "getEntry");
                this.sendMsg(this.getView(), com);
            } else if ("btn_inputmode".equalsIgnoreCase(key)) {
                String inputMode = this.getModel().getValue("inputmode").toString();
                Map<String, Object> inputCaptionInfo = new HashMap(16);
                // This toggles between "summoney" and "debit". The caption is set to the mode the
                // next click will switch to.
                if ("summoney".equals(inputMode)) {
                    this.setInputMode(false);
                    this.getModel().setValue("inputmode", "debit");
                    inputCaptionInfo.put("text", new LocaleString(ResManager.loadKDString("金额式", "RptAdjustOffsetPlugin_5", "fi-bcm-formplugin", new Object[0])));
                } else {
                    this.setInputMode(true);
                    this.getModel().setValue("inputmode", "summoney");
                    inputCaptionInfo.put("text", new LocaleString(ResManager.loadKDString("借贷式", "RptAdjustOffsetPlugin_6", "fi-bcm-formplugin", new Object[0])));
                }

                this.getView().updateControlMetadata("btn_inputmode", inputCaptionInfo);
                this.setColumnVisble();
            } else if ("btn_showcalcount".equals(key)) {
                this.switchHoverBtn(key);
            } else if ("btn_showsamecolmun".equals(key)) {
                this.switchHoverBtn(key);
            } else if (!"btn_back".equals(key) && !"btn_audit".equals(key) && !"btn_ratify".equals(key)) {
                if ("btn_sharesetting".equals(key)) {
                    this.openShareSettingPage();
                } else if ("btn_shareentrysearch".equals(key)) {
                    this.openShareSearchPage();
                } else if ("btn_saveastmp".equals(key)) {
                    BaseShowParameter bs = new BaseShowParameter();
                    bs.setFormId("bcm_adjusttemplate");
                    bs.setCustomParam("KEY_MODEL_ID", this.getModelId());
                    bs.setCustomParam("bussnesstype", this.getModel().getValue("bussnesstype"));
                    bs.setCustomParam("balancetype", this.getModel().getValue("balancetype"));
                    bs.setCustomParam("journaltype", this.getModel().getValue("journaltype"));
                    bs.setCustomParam("cslscheme", this.getView().getFormShowParameter().getCustomParam("cslscheme"));
                    bs.getOpenStyle().setShowType(ShowType.Modal);
                    bs.setCloseCallBack(new CloseCallBack(this, "saveAsTmp"));
                    this.getView().showForm(bs);
                } else {
                    if ("btn_adddiffentry".equals(key)) {
                        // Unsaved changes are first offered for saving through the
                        // "save_comfirm_adddiffentry" callback. The method returns in both cases,
                        // so nothing below runs for this key.
                        if (this.isModifyStatus()) {
                            this.getView().showConfirm(ResManager.loadKDString("分录发生了变化，是否进行保存？", "RptAdjustOffsetPlugin_7", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("save_comfirm_adddiffentry", this));
                        } else {
                            this.adddiffentry();
                        }

                        return;
                    }

                    if ("btn_showmorecurrency".equals(key)) {
                        Map<String, Object> captionInfo = new HashMap(16);
                        // A cached "1" means other currencies are shown. Any other value,
                        // including a missing key, counts as hidden, so the first click shows
                        // them.
                        if ("1".equals(this.getPageCache().get("showMoreCurrencyValue"))) {
                            this.getPageCache().put("showMoreCurrencyValue", "0");
                            captionInfo.put("text", new LocaleString(ResManager.loadKDString("显示其他币别", "RptAdjustOffsetPlugin_9", "fi-bcm-formplugin", new Object[0])));
                        } else {
                            this.getPageCache().put("showMoreCurrencyValue", "1");
                            captionInfo.put("text", new LocaleString(ResManager.loadKDString("隐藏其他币别", "RptAdjustOffsetPlugin_8", "fi-bcm-formplugin", new Object[0])));
                        }

                        this.getView().updateControlMetadata("btn_showmorecurrency", captionInfo);
                        this.setColumnVisble();
                    } else {
                        if ("btn_layout".equals(key)) {
                            this.openDimSettingPage();
                        } else if ("dcsort".equals(key)) {
                            this.showSortDc(true);
                        } else if ("cdsort".equals(key)) {
                            this.showSortDc(false);
                        } else if ("btn_set_style".equals(key)) {
                            this.showSetStyle();
                        } else if ("btn_refresh_style".equals(key)) {
                            // A refresh discards unsaved edits, so it runs directly only when
                            // nothing is modified. Otherwise the user confirms through
                            // "refreshSpreadData".
                            if (!this.isModifyStatus()) {
                                this.refresh();
                            } else {
                                this.getView().showConfirm(ResManager.loadKDString("数据已经修改，要放弃修改的内容直接刷新吗？", "RptAdjustOffsetPlugin_10", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("refreshSpreadData", this));
                            }
                        } else if ("btn_viewcheckrecord".equals(key)) {
                            this.openCheckDetailPage();
                        } else{
                            if ("btn_checkTarLinkRepeat".equals(key)) {
                                // The finally block hides the loading mask even when the check
                                // throws, and also after the return inside try.
                                try {
                                    this.getView().showLoading(ResManager.getLocaleString("正在校验中，请稍后...", "RptAdjustOffsetPlugin_12", "fi-bcm-formplugin"));
                                    AdjustCheckTarLinkRepeatOperation tarLinkCheckService = new AdjustCheckTarLinkRepeatOperation(this.getAdjustModel().getModelId(), this.getAdjustModel().getScenarioId(), this.getAdjustModel().getYearId(), this.getAdjustModel().getPeriodId(), Collections.singletonList(this.getAdjustModel().getId()));
                                    tarLinkCheckService.excute();
                                    OperationResult result = tarLinkCheckService.getOperationResult();
                                    ShowOperationMsgUtil.showOperationResultMulti(result, "", this.getView(), null);
                                    return;
                                } finally {
                                    this.getView().hideLoading();
                                }
                            }

                            if ("btn_recollectdata".equals(key)) {
                                // The flag records success for the operation log. The finally
                                // block writes that log even when the catch block returns early,
                                // and an exception is reported as a tip rather than rethrown.
                                boolean flag = true;

                                try {
                                    this.getView().showLoading(ResManager.getLocaleString("正在计算中，请稍后...", "RptAdjustOffsetPlugin_13", "fi-bcm-formplugin"));
                                    this.recollectdata();
                                    this.getView().showSuccessNotification(ResManager.loadKDString("重新取数成功。", "RptAdjustOffsetPlugin_48", "fi-bcm-formplugin", new Object[0]));
                                } catch (Exception e) {
                                    flag = false;
                                    this.getView().showTipNotification(ResManager.loadKDString("重新取数失败：%s", "RptAdjustOffsetPlugin_49", "fi-bcm-formplugin", new Object[]{e.getMessage()}));
                                    return;
                                } finally {
                                    this.getView().hideLoading();
                                    this.writeOperationLogForConsole(ResManager.loadKDString("重新取数", "RptAdjustOffsetPlugin_50", "fi-bcm-formplugin", new Object[0]), flag);
                                }
                            } else {
                                if ("btn_attachment".equals(key)) {
                                    FormShowParameter showParameter = new FormShowParameter();
                                    showParameter.setFormId("bcm_adjustattchemt");
                                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                                    showParameter.setCustomParam("pkId", this.getAdjustModel().getId());
                                    this.getView().showForm(showParameter);
                                } else {
                                    if ("btn_copy".equals(key)) {
                                        // Copying works from the stored entry, so unsaved edits
                                        // must be saved first.
                                        if (this.isModifyStatus()) {
                                            this.getView().showTipNotification(ResManager.loadKDString("分录有了修改，请先保存。", "AbstractRptAdjustDraftBasePlugin_43", "fi-bcm-formplugin", new Object[0]));
                                            return;
                                        }

                                        this.openNewAdjustPageAfterCopy();
                                    }

                                }
                            }
                        }
                    }
                }
            } else {
                this.resetMoney();
                this.setVisible();
                this.setColumnVisble();
            }
        } else {
            // Previous/next navigation within the list passed in through the "showAdjustList" form
            // parameter. If the current adjustment is not in that list, or the list is empty, the
            // click does nothing.
            List<Long> adjustList = this.getShowAdjustList();
            int nowIndex = -1;

            for (int i = 0; i < adjustList.size(); ++i) {
                // If the id appears more than once, the last matching position wins.
                if (this.getAdjustModel().getId() == adjustList.get(i)) {
                    nowIndex = i;
                }
            }

            if (nowIndex == -1) {
                return;
            }

            if ("btn_last".equals(key)) {
                if (nowIndex == 0) {
                    this.getErrorCatcher().collectMsg(-1, ResManager.loadKDString("当前已经是第一条,无法执行上一条操作。", "RptAdjustOffsetPlugin_67", "fi-bcm-formplugin", new Object[0]));
                    return;
                }

                --nowIndex;
            } else if ("btn_next".equals(key)) {
                if (nowIndex == adjustList.size() - 1) {
                    this.getErrorCatcher().collectMsg(-1, ResManager.loadKDString("当前已经是最后一条，无法执行下一条操作。", "RptAdjustOffsetPlugin_68", "fi-bcm-formplugin", new Object[0]));
                    return;
                }

                ++nowIndex;
            }

            // With no unsaved edits, the form parameters are rebuilt from the target adjustment
            // and the page is reloaded. Otherwise the target id is carried in the confirm callback
            // key "refreshSpreadData_<id>", so the callback can navigate after the user agrees to
            // discard the edits.
            if (!this.isModifyStatus()) {
                adjust = AdjustModelBuildServiceHelper.buildAdjustModel(adjustList.get(nowIndex));
                this.getView().getFormShowParameter().setCustomParam("isLinkPage", (ElimRptAdjSourceTypeEnum.LINK.getValue() + "").equals(this.getAdjustModel().getSourceType()));
                this.getView().getFormShowParameter().setCustomParam("maxgroup", AdjustModelUtil.getMaxGroupIndex(adjust.getId()));
                this.getView().getFormShowParameter().setCustomParam("process", adjust.getProcess());
                this.getView().getFormShowParameter().setCustomParam("selectOrgId", Long.toString(this.getAdjustModel().getMergeId()));
                this.getView().getFormShowParameter().setCustomParam("templatecatalog", adjust.getTemplatecatalog());
                this.getView().getFormShowParameter().setCustomParam("bussinessType", adjust.getBussnesstype());
                this.getView().getFormShowParameter().setCustomParam("isRADJ", adjust.isRADJ());
                this.getView().getFormShowParameter().setCustomParam("scenarioId", adjust.getScenarioId());
                this.getView().getFormShowParameter().setCustomParam("yearId", adjust.getYearId());
                this.getView().getFormShowParameter().setCustomParam("perioId", adjust.getPeriodId());

                // The updated custom parameters are cached before refresh so that the reload reads
                // the target adjustment's scenario, year and period.
                this.getView().cacheFormShowParameter();
                this.refresh();
            } else {
                this.getView().showConfirm(ResManager.loadKDString("数据已经修改，要放弃修改的内容直接刷新吗？", "RptAdjustOffsetPlugin_10", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("refreshSpreadData_" + adjustList.get(nowIndex), this));
            }
        }
    }

    /**
     * The order matters. Cached spread state is cleared, base data is reloaded before spread data,
     * the split-screen page is closed, and only then is the modified flag cleared.
     */
    private void refresh() {
        this.clearSpreadModel();
        this.refreshBaseData();
        this.refreshSpreadData();
        this.closeSpiltScreanPage();
        this.setModifyStatus(false);
    }

    private List<Long> getShowAdjustList() {
        String showAdjustListStr = (String)this.getFormCustomParam("showAdjustList");
        // An empty or missing parameter yields an empty list, which makes previous/next a no-op.
        return StringUtil.isEmptyString(showAdjustListStr) ? Collections.emptyList() : (List)ObjectSerialUtil.deSerializedBytes(showAdjustListStr);
    }

    private void openNewAdjustPageAfterCopy() {
        // The record must exist in bcm_rptadjust; an entry that was never saved or has been
        // deleted cannot be copied.
        if (QueryServiceHelper.exists("bcm_rptadjust", this.getAdjustModel().getId())) {
            AdjustCopyOperation copyOperation = new AdjustCopyOperation(this.getAdjustModel().getModelId(), this.getAdjustModel().getScenarioId(), this.getAdjustModel().getYearId(), this.getAdjustModel().getPeriodId(), Collections.singletonList(this.getAdjustModel().getId()), false);
            // The operation record is loaded before execution and the log is ended after it, so
            // the log spans the whole copy.
            copyOperation.getAdjLog().loadRecord(AdjustOperationThreadHelper.createAdjustOperRecord(AdjustOperTypeEnum.COPYOPERATION, this.getAdjustModel().getModelId(), this.getAdjustModel().getScenarioId(), this.getAdjustModel().getYearId(), this.getAdjustModel().getPeriodId(), 1));
            copyOperation.excute();
            copyOperation.getAdjLog().endLog();
            OperationResult operationResult = copyOperation.getOperationResult();
            Long newAdjustId = (Long)copyOperation.getSrc2tarAdjustIdMap().get(this.getAdjustModel().getId());
            // A missing or zero target id means the copy did not produce a new adjustment.
            if (newAdjustId != null && newAdjustId != 0) {
                (new RptAdjustOffsetPlugin.OpenAdjustPage(newAdjustId)).openPage();
            } else {
                // The failure text is built from the result message plus Error-level details only,
                // joined with ";". If both are empty, a generic copy-failed message is shown.
                List<String> errorInfo = new ArrayList(16);
                if (StringUtils.isNotEmpty(operationResult.getMessage())) {
                    errorInfo.add(operationResult.getMessage());
                }

                if (operationResult.getAllErrorInfo() != null && !operationResult.getAllErrorInfo().isEmpty()) {
                    operationResult.getAllErrorInfo().forEach((e) -> {
                        if (e.getLevel() == ErrorLevel.Error) {
                            errorInfo.add(e.getMessage());
                        }

                    });
                }

                if (!errorInfo.isEmpty()) {
                    this.getView().showErrorNotification(String.join(";", errorInfo));
                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString("复制失败。", "RptAdjustOffsetPlugin_66", "fi-bcm-formplugin", new Object[0]));
                }
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("分录复制失败，当前分录未保存或已被删除。", "RptAdjustOffsetPlugin_37", "fi-bcm-formplugin", new Object[0]));
        }

    }

    private void showSpiltScreanView() {
        // A fresh global id is registered as the split-screen page relation before the container
        // form is built. The container receives the split-screen and main page ids so the two
        // windows can address each other.
        this.setPageRelation(this.getView().getPageId(), GlobalIdUtil.genGlobalLongId() + "");
        FormShowParameter bs = new FormShowParameter();
        OpenStyle os = bs.getOpenStyle();
        os.setShowType(ShowType.NewWindow);
        bs.setFormId("bcm_adjust_container");
        bs.getCustomParams().putAll(this.getCommonCustomParamMap());
        bs.setCustomParam("name", this.getAdjustModel().getName());
        bs.setCustomParam("number", this.getAdjustModel().getNumber());
        bs.setCustomParam("spiltscrean_pageId", this.getSpiltScreanPageId());
        bs.setCustomParam("spiltscrean_pageId", this.getSpiltScreanPageId());
        bs.setCustomParam("mainview_pageId", this.getMainPageId());
        // The guide-page origin is passed on so the container knows it was opened from the guide.
        if (GuidePageUtils.isFromGuide(this.getView())) {
            bs.setCustomParam("from_guide_page", Boolean.TRUE);
        }

        this.getView().showForm(bs);
        // The report panel flag is set only after the container window has been requested.
        this.setReportPanel(true);
    }

    /**
     * Column visibility is reapplied after every save, because saving may change which columns
     * apply.
     */
    protected void invokeSaveEvent(String saveStatus) {
        super.invokeSaveEvent(saveStatus);
        this.setColumnVisble();
    }

    private boolean isBtnKeyShow(String btnKey) {
        return ConfigServiceHelper.resolverConfigParam(this.getPageCache().get(btnKey));
    }

    /**
     * The flag is stored as "1" when on and removed when off, so it never stays in the page cache
     * as an explicit false value.
     */
    private void setBtnKeyShow(String btnKey, boolean isShow) {
        if (isShow) {
            this.getPageCache().put(btnKey, "1");
        } else {
            this.getPageCache().remove(btnKey);
        }

    }

    /**
     * Toggles the stored flag and reapplies column visibility. The caption is then set from the
     * state read back from the cache, so it always matches what was stored.
     */
    private void switchHoverBtn(String btnKey) {
        this.setBtnKeyShow(btnKey, !this.isBtnKeyShow(btnKey));
        this.setColumnVisble();
        this.setBtnKeyShowName(btnKey, this.isBtnKeyShow(btnKey));
    }
}
