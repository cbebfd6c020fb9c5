/*
 * Fills the read-only view of a check report after the parent page has loaded, using the report
 * and check set stored in the thread cache under "chkreport" and "chkset". It derives the
 * dimension display text from the report's full left formula, copies the set's description and
 * effect type, and then locks all three fields.
 */
package kd.fi.bcm.formplugin.checkupchk;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;

/**
 * 此界面用于查看勾稽校验报告，说明、影响类型及维度组合字段只能查看。
 */
public class CheckedReportReadPlugin extends CheckedNoteEditPlugin {

    @Override
    protected void loadPage(long reportid) {
        super.loadPage(reportid);
        // Both objects come from the per-thread cache, so they must already have been stored
        // earlier in the same request; a missing entry makes the reads below fail.
        DynamicObject report = (DynamicObject) ThreadCache.get("chkreport");
        DynamicObject chkset = (DynamicObject) ThreadCache.get("chkset");
        //获取公式组成描述说明
        String mapdim = ChkCheckServiceHelper.getShowDimByFullFormula(report.getString("fulllformula"), chkset.getLong("id"));
        String descrition = chkset.getString("description");
        String chkeffecttype = chkset.getString("chkeffecttype");
        getModel().setValue("mapdim", mapdim);
        getModel().setValue("description", descrition);
        getModel().setValue("chkeffecttype", chkeffecttype);
        //填报界面只能查看
        getView().setEnable(false, "description");
        getView().setEnable(false, "chkeffecttype");
        getView().setEnable(false, "mapdim");
    }

}
