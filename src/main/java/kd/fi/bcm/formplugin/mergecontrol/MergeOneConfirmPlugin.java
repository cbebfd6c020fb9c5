/*
 * Options dialog for one-key merge. Radio groups pick the merge scope and a condition for each
 * merge step, and changing mergeradiogroup copies its value into the EC and PC groups. On OK,
 * checkOrgStatusAndTip reads the FixedItem passed in ctxContext and the CM053 scene setting, then
 * looks for subordinate orgs that have not submitted. If any are found, a confirm box opens and
 * confirmCallBack decides later whether the filled condition is returned. Otherwise the condition
 * filled by fillConfirmData is returned at once and the dialog closes, and btn_close returns an
 * unconfirmed condition.
 */
package kd.fi.bcm.formplugin.mergecontrol;

import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.login.actions.SerializationUtils;
import kd.fi.bcm.business.mergecontrol.MergeCondition;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.taskmanage.helper.TaskRecordServiceHelper;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.config.CM053SettingEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.util.BlackListUtils;

public class MergeOneConfirmPlugin extends AbstractFormPlugin {

    private final MergeControlService mergeService = MergeControlService.getInstance();

    @Override
    public void initialize() {
        // When the CMTra feature is listed, panel flexpanelap5 is hidden.
        if (BlackListUtils.hasFeatureInCm("CMTra")) {
            getView().setVisible(Boolean.FALSE, "flexpanelap5");
        }
    }

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btn_close", "btn_ok");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        if ("mergeradiogroup".equals(propName)) {
            // Copies the merge choice into both rule groups, which stay editable only for "1".
            // Choosing "2" writes "2" into both groups and disables them.
            String newV = (String) e.getChangeSet()[0].getNewValue();
            getModel().setValue("ecradiogroup", newV);
            getModel().setValue("pcradiogroup", newV);
            getView().setEnable(newV.equals("1"), "ecradiogroup", "pcradiogroup");
        } else if ("mergescopegroup".equals(propName)) {
            String scope = (String) e.getChangeSet()[0].getNewValue();
            // Scope "2" only shows a tip: the direct subordinates' data is their latest merge or
            // calculation result and may not include the newest data of members below them.
            if ("2".equals(scope)) {
                getView().showTipNotification(ResManager.loadKDString("直接下级组织的数据为最近一次合并或计算结果，可能未包含其下级所有成员的最新数据。",
                        "MergeOneConfirmPlugin_0", "fi-bcm-formplugin"));
            }
        }
    }

    /**
     * Each radio group is read as an int. The confirmed flag is left untouched.
     */
    private void fillConfirmData(MergeCondition condition) {
        condition.setMergeScope(getModel().getDataEntity().getInt("mergescopegroup"));
        condition.setMergeCondition(getModel().getDataEntity().getInt("mergeradiogroup"));
        condition.setEcRuleCondition(getModel().getDataEntity().getInt("ecradiogroup"));
        condition.setPcRuleCondition(getModel().getDataEntity().getInt("pcradiogroup"));
        condition.setInterCheckCondition(getModel().getDataEntity().getInt("chkradiogroup"));
        condition.setInvElimCondition(getModel().getDataEntity().getInt("rightoffsetgroup"));
        condition.setCommonPaperElimCondition(getModel().getDataEntity().getInt("commonpapergroup"));
        condition.setIntrElimCondition(getModel().getDataEntity().getInt("intrradiogroup"));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey().toLowerCase(Locale.ENGLISH);
        MergeCondition condition = new MergeCondition();
        switch (key) {
            case "btn_ok":
                // On a failed check the dialog stays open, and confirmCallBack finishes the flow
                // from the confirm box.
                if (checkOrgStatusAndTip()) {
                    fillConfirmData(condition);
                    getView().returnDataToParent(condition);
                    getView().close();
                }
                break;
            case "btn_close":
                condition.setConfirmed(false);
                getView().returnDataToParent(condition);
                getView().close();
                break;
            // The condition is built but never returned here.
            default:
                condition.setConfirmed(false);
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // The condition is filled from the form values at the moment Yes is pressed.
        // forbiddenMerge closes the dialog on any answer without returning data.
        if (Objects.equals(callBackId, "checkflowstatus") && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            MergeCondition condition = new MergeCondition();
            fillConfirmData(condition);
            getView().returnDataToParent(condition);
            getView().close();
        }
        if (Objects.equals(callBackId, "forbiddenMerge")) {
            getView().close();
        }
    }

    private boolean checkOrgStatusAndTip() {
        FixedItem fixedItem = (FixedItem) SerializationUtils
                .deSerializeFromBase64((String) getView().getFormShowParameter().getCustomParam("ctxContext"));
        CM053SettingEnum settingEnum = ConfigServiceHelper.checkCM053SceneSetting(fixedItem.getModelId(),
                fixedItem.getScenarioId());
        // NOT_CONTROL skips every check and lets the merge go ahead.
        if (settingEnum != CM053SettingEnum.NOT_CONTROL) {
            boolean boolParam = ConfigServiceHelper.getBoolParam(fixedItem.getModelId(),
                    ConfigEnum.IS_CHECK_REPORTSSTATUS.getNumber());
            int mergeScope = getModel().getDataEntity().getInt("mergescopegroup");
            // Each tuple holds the org id in p1, while p2 and p3 are joined into one display line
            // per org.
            List<Tuple<Long, String, String>> unCommitOrgList = mergeService.getUnCommitOrgs(fixedItem, mergeScope);
            Set<Long> unCommitIds = unCommitOrgList.stream().map(s -> s.p1).collect(Collectors.toSet());
            // With IS_CHECK_REPORTSSTATUS on, only uncommitted orgs whose reports are also
            // uncommitted count. With three uncommitted orgs, one of them with uncommitted
            // reports, the count is 1 and only that org is listed. With the setting off, all three
            // count.
            if (boolParam) {
                Set<Long> unCommitReportIds = this.getUnCommitReportIds(unCommitIds, fixedItem);
                String info = unCommitOrgList.stream().filter(o -> unCommitReportIds.contains(o.p1))
                        .map(s -> s.p2 + " " + s.p3).collect(Collectors.joining("\n"));
                if (unCommitReportIds.size() > 0) {
                    oneKeyMergeConfirm(info, unCommitReportIds.size(), settingEnum, true);
                    return false;
                }
            } else {
                if (unCommitIds.size() > 0) {
                    String info = unCommitOrgList.stream().map(s -> s.p2 + " " + s.p3).collect(Collectors.joining("\n"));
                    oneKeyMergeConfirm(info, unCommitIds.size(), settingEnum, false);
                    return false;
                }
            }
        }
        return true;
    }

    private Set<Long> getUnCommitReportIds(Set<Long> unCommitIds, FixedItem fixedItem) {
        Map<Long, Boolean> orgCommitStatusMap = TaskRecordServiceHelper.getOrgDisReportCommitStatusMap(
                fixedItem.getModelId(), fixedItem.getScenarioId(), fixedItem.getFyId(), fixedItem.getPeriodId(),
                unCommitIds);
        // Removes the orgs whose status is true, so the returned key set holds only orgs with
        // false. Orgs missing from the map are never counted.
        orgCommitStatusMap.entrySet().removeIf(Map.Entry::getValue);
        return orgCommitStatusMap.keySet();
    }

    /**
     * ONLY_TIP asks whether to continue and uses the checkflowstatus callback, which can still
     * merge. Any other setting says the merge is not allowed and uses forbiddenMerge, which closes
     * the dialog. showReport chooses between the report wording and the flow-status wording.
     */
    private void oneKeyMergeConfirm(String detailMsg, int count, CM053SettingEnum settingEnum, boolean showReport) {
        if (settingEnum == CM053SettingEnum.ONLY_TIP) {
            String msg;
            if(showReport){
                msg = String.format(ResManager.loadKDString("存在组织未提交，其中%1$s家组织报表未上报完整，是否继续智能合并？",
                        "MergeOneConfirmPlugin_1", "fi-bcm-formplugin"), count);
            }else{
                msg = String.format(ResManager.loadKDString("%1$s家下级组织流程状态未提交，是否继续智能合并？",
                        "MergeOneConfirmPlugin_2", "fi-bcm-formplugin"), count);
            }
            getView().showConfirm(msg, detailMsg,
                    MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("checkflowstatus", this));
        } else {
            String msg;
            if(showReport){
                msg= String
                        .format(ResManager.loadKDString("%s 家下级组织报表尚未上报，不允许智能合并。","MergeOneConfirmPlugin_3", "fi-bcm-formplugin"),
                                count);
            }else{
                msg= String
                        .format(ResManager.loadKDString("%s 家下级组织流程状态尚未提交，不允许智能合并。", "MergeOneConfirmPlugin_4", "fi-bcm-formplugin"),
                                count);
            }
            getView().showConfirm(msg, detailMsg, MessageBoxOptions.OKCancel,
                    ConfirmTypes.Default, new ConfirmCallBackListener("forbiddenMerge", this));
        }
    }
}
