/*
 * Form side of the role permission query report: it narrows the role picker and validates the
 * filter before a query runs.
 */
package kd.fi.bcm.formplugin.perm;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/**
 * 角色权限查询
 *
 */
public class BcmRolePermissionFormRpt extends AbstractReportFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        MulBasedataEdit filterContainer = (MulBasedataEdit) this.getView().getControl("publicrole");
        // Only roles whose business domain number equals the CM application number can be picked.
        QFilter filter = new QFilter("bizdomain.number", "=", ApplicationTypeEnum.CM.appnum);
        filterContainer.setQFilter(filter);
    }

    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filterInfo = queryParam.getFilter();
        // A role must be chosen. With neither roles nor permissions the user is asked to enter
        // query items, and permissions alone are refused with "cannot query permission items
        // only". A role, with or without permissions, goes on to the base check.
        if (filterInfo.getString("publicrole") == null && filterInfo.getString("selectperm") == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请输入查询项。", "BcmRolePermissionFormRpt_0"
                    , "fi-bcm-formplugin", new Object[0]));
            return false;
        } else if (filterInfo.getString("selectperm") != null && filterInfo.getString("publicrole") == null) {
            this.getView().showTipNotification(ResManager.loadKDString("不能只查询权限项。", "BcmRolePermissionFormRpt_1"
                    , "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        return super.verifyQuery(queryParam);
    }
}
