/*
 * Checks an adjustment entry before a toolbar operation runs. beforeValidate turns the operation
 * key into the target status and loads the stored header. dealValidate then runs the status,
 * name/number, general and linkage checks in that order, joined by && so the first failure stops
 * the rest; each failing check adds at most one form-level message. The header is shared state:
 * the status and number checks read it, while checkLinked may replace it with the linkage source
 * header.
 */
package kd.fi.bcm.formplugin.adjust.spreadvalidator;

import java.util.Arrays;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.BCMNumberRule;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * @desc: 调整分录校验相关校验内容
 */
public class AdjustCheckCommonSpreadValidator extends AbstractSpreadValidator {

    /**
     * 状态
     */
    private RptAdjustStatusEnum rptAdjustStatusEnum;

    /**
     * 页签头信息实体
     */
    private DynamicObject adjust;

    @Override
    protected void beforeValidate() {
        // Keys outside this list leave rptAdjustStatusEnum unchanged, so the status checks compare
        // against whatever value it already held.
        switch (getOperationKey()) {
            case "btn_tempsave": //暂存
                rptAdjustStatusEnum = RptAdjustStatusEnum.TEMPSAVE;
                break;
            case "btn_save": //保存
                rptAdjustStatusEnum = RptAdjustStatusEnum.SAVE;
                break;
            case "btn_submit": //提交
                rptAdjustStatusEnum = RptAdjustStatusEnum.COMMIT;
                break;
            case "btn_audit": //审核
                rptAdjustStatusEnum = RptAdjustStatusEnum.AUDIT;
                break;
            case "btn_back": //打回
                rptAdjustStatusEnum = RptAdjustStatusEnum.BACK;
                break;
            case "btn_ratify": //审批
                rptAdjustStatusEnum = RptAdjustStatusEnum.RATIFY;
                break;
            case "btn_cancel_submit": //撤销提交
                rptAdjustStatusEnum = RptAdjustStatusEnum.CANCEL_COMMIT;
                break;
            case "btn_cancel_ratify": //取消审批
                rptAdjustStatusEnum = RptAdjustStatusEnum.CANCEL_RATIFY;
                break;
            default:
                break;
        }
        // If this yields null, checkStatus passes, checkLinked skips its check, and a new number
        // always goes through the existence lookup.
        adjust = BusinessDataServiceHelper.loadSingleFromCache(getAdjustModel().getId(), "bcm_rptadjust");

    }

    @Override
    protected void dealValidate() {
        // Order matters: checkLinked can overwrite adjust, so running it earlier would make the
        // status and number checks see the linkage source header instead of this entry's.
        boolean boolan = checkStatus() && checkNameAndNumber() && checkCommon() && checkLinked();
    }

    /**
     * Each failing branch adds one message and returns false. A max row count under 2 counts as no
     * entry lines, and a temporary save also needs at least one Entity member in the sheet.
     */
    private boolean checkCommon() {
        // 校验是否至少新增了一行
        if (getEffectiveSheet().getMaxRowCount() < 2) {
            //不存在分录，不允许操作。
            addErrorMessage(-1, ResManager.loadKDString("不存在分录，不允许操作。", "AdjustCheckCommonSpreadValidator_0", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        // 暂存时要校验组织维度必录
        if (RptAdjustStatusEnum.TEMPSAVE == rptAdjustStatusEnum) {
            Set<Long> entitySet = getSpreadMemIdSetByDimNumFromCache("Entity");
            if (entitySet.isEmpty()) {
                addErrorMessage(-1, ResManager.loadKDString("请至少输入一家组织。", "AdjustCheckCommonSpreadValidator_1", "fi-bcm-formplugin", new Object[0]));
                return false;
            }
        }

        // Sending back skips the share and sort checks, so a SHARE or SHARE_LINKAGE entry can
        // still be returned, and so can a link page that carries sortFlag after a debit/credit
        // sort.
        if (RptAdjustStatusEnum.BACK != rptAdjustStatusEnum) {
            // 共享类型的分录不能单独保存或者提交。
            if (ElimHeaderSourceEnum.SHARE.getValue().equals(getAdjustModel().getEntrySource())
                    || ElimHeaderSourceEnum.SHARE_LINKAGE.getValue().equals(getAdjustModel().getEntrySource())) {
                addErrorMessage(-1, ResManager.loadKDString("共享类型的分录不能单独保存或者提交。", "AdjustCheckCommonSpreadValidator_2", "fi-bcm-formplugin", new Object[0]));
                return false;
            }

            if (isLinkPage() && (getCtx().getProperty("sortFlag") != null)) {
                addErrorMessage(-1, ResManager.loadKDString("借贷排序后，需刷新或重新打开后编辑。", "AdjustCheckCommonSpreadValidator_3", "fi-bcm-formplugin", new Object[0]));
                return false;
            }
        }

        return true;
    }

    /**
     * Passes when the target status is one of canOpEnum; otherwise the message names the stored
     * status text and the attempted operation, e.g. stored COMMIT with btn_save.
     */
    private boolean validateStatus(RptAdjustStatusEnum... canOpEnum) {
        if (!Arrays.stream(canOpEnum).anyMatch(e -> (e == rptAdjustStatusEnum))) {
            addErrorMessage(-1, String.format(ResManager.loadKDString("当前分录是%1$s状态,不可执行%2$s操作。", "AdjustCheckCommonSpreadValidator_4", "fi-bcm-formplugin", new Object[0]),
                    RptAdjustStatusEnum.getStatusEnumBy(adjust.getString("status")).text(), rptAdjustStatusEnum.text()));
            return false;
        }
        return true;
    }

    /**
     * Allowed moves by stored status: TEMPSAVE to save or temporary save; SAVE or BACK to those or
     * commit; RATIFY to audit or cancel ratify; AUDIT only to send back; CANCEL_COMMIT to commit;
     * CANCEL_RATIFY to ratify. A null header passes, while an unlisted stored status fails without
     * adding a message.
     */
    private boolean checkStatus() {
        if (adjust == null) {
            return true;
        }
        String status = adjust.getString("status");

        if (RptAdjustStatusEnum.TEMPSAVE.status().equals(status)) {
            return validateStatus(RptAdjustStatusEnum.SAVE, RptAdjustStatusEnum.TEMPSAVE);
        }

        if (RptAdjustStatusEnum.SAVE.status().equals(status) || RptAdjustStatusEnum.BACK.status().equals(status)) {
            return validateStatus(RptAdjustStatusEnum.SAVE, RptAdjustStatusEnum.TEMPSAVE, RptAdjustStatusEnum.COMMIT);
        }

        if (RptAdjustStatusEnum.COMMIT.status().equals(status)) {
            // Example: stored COMMIT with btn_back passes when isHwApp is false; when it is true
            // only btn_ratify is accepted.
            return ConfigServiceHelper.isHwApp() ? validateStatus(RptAdjustStatusEnum.RATIFY) :
                    validateStatus(RptAdjustStatusEnum.AUDIT, RptAdjustStatusEnum.BACK);
        }

        if (RptAdjustStatusEnum.RATIFY.status().equals(status)) {
            return validateStatus(RptAdjustStatusEnum.AUDIT, RptAdjustStatusEnum.CANCEL_RATIFY);
        }

        if (RptAdjustStatusEnum.AUDIT.status().equals(status)) {
            return validateStatus(RptAdjustStatusEnum.BACK);
        }

        if (RptAdjustStatusEnum.CANCEL_COMMIT.status().equals(status)) {
            return validateStatus(RptAdjustStatusEnum.COMMIT);
        }

        if (RptAdjustStatusEnum.CANCEL_RATIFY.status().equals(status)) {
            return validateStatus(RptAdjustStatusEnum.RATIFY);
        }
        return false;
    }

    /**
     * 守护校验被下层联动过的数据
     */
    private boolean checkLinked() {

        // On a link page, a header whose entrysource is SOURCE_LINKAGE or SHARE_LINKAGE is swapped
        // for the header named by linkagelinksource, and the header finally checked must be in
        // audit status.
        if (adjust != null && isLinkPage()) {// 从拆分的分录卡片到调整分录卡片
            boolean isLinkageHeader = adjust.getString("entrysource").equals(ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue())// 拆分下联动分录
                    || adjust.getString("entrysource").equals(ElimHeaderSourceEnum.SHARE_LINKAGE.getValue());
            if (isLinkageHeader) {// 拆分下的联动分录
                long linkAdjustId = adjust.getLong("linkagelinksource");// 取联动源头调整分录的Id
                // This reassigns the shared field with only number, name and status loaded; a null
                // result fails the audit check below.
                adjust = QueryServiceHelper.queryOne("bcm_rptadjust", "number,name,status",
                        new QFBuilder("id", "=", linkAdjustId)
                                .toArray());
            }
            boolean isAudit = (adjust != null && adjust.getString("status").equals(RptAdjustStatusEnum.AUDIT.status()));
            if (!isAudit) {
                addErrorMessage(-1, ResManager.loadKDString("拆分状态下联动分录保存、审核或者提交都需要源分录为审核状态。", "AdjustCheckCommonSpreadValidator_5", "fi-bcm-formplugin", new Object[0]));
                return false;
            }
        }

        return true;
    }

    private boolean isLinkPage() {
        // A missing isLinkPage property counts as false; otherwise the property must hold a
        // Boolean.
        return getCtx().getProperty("isLinkPage") == null ? Boolean.FALSE : (Boolean) getCtx().getProperty("isLinkPage");
    }

    /**
     * 名称不能为空；
     * 编码不能为空，且唯一；
     *
     */
    private boolean checkNameAndNumber() {
        // 暂存or保存时有特殊处理
        if (RptAdjustStatusEnum.TEMPSAVE != rptAdjustStatusEnum
                && RptAdjustStatusEnum.SAVE != rptAdjustStatusEnum) {
            // Name and number are checked only for temporary save and save.
            return true;
        }
        // 1 名称不能为空
        if (StringUtils.isEmpty(getAdjustModel().getName())) {
            addErrorMessage(-1, ResManager.loadKDString("名称不能为空。", "AdjustCheckCommonSpreadValidator_7", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        // 2 编码不能为空且唯一
        String updateNumber = getAdjustModel().getNumber();
        if (StringUtils.isEmpty(updateNumber)) {
            addErrorMessage(-1, ResManager.loadKDString("编码不能为空。", "AdjustCheckCommonSpreadValidator_8", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        // Format is checked before uniqueness, so a malformed number never reaches the existence
        // lookup.
        if (!BCMNumberRule.checkNumber(updateNumber)) {
            addErrorMessage(-1, ResManager.loadKDString("模板编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。", "AdjustCheckCommonSpreadValidator_10", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        // An unchanged number is accepted without the existence lookup; a changed number, or any
        // number when no header is stored, must not exist yet.
        if (null != adjust && updateNumber.equals(adjust.getString("number"))) {
            return true;
        }
        if (!AdjustmentServiceHelper.adjustNumberIsExist(getAdjustModel(), updateNumber)) {
            return true;
        }
        addErrorMessage(-1, ResManager.loadKDString("编码已存在。", "AdjustCheckCommonSpreadValidator_9", "fi-bcm-formplugin", new Object[0]));
        return false;
    }

    @Override
    protected String getValidatorKey() {
        // No key is returned here, unlike the sibling validators that return their class name.
        return null;
    }
}
