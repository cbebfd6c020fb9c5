/*
 * Form plugin that displays one saved report version. On load it reads the bcm_reportversion row
 * whose id is passed in the RPTVERID custom parameter. It fills the version number and name
 * fields, pushes the saved spreadjson into the spread control and locks the sheet named by the
 * sheetname parameter. When the user changes the version number, it looks up the version with the
 * same entity, scene, year, period, currency and template. If one exists, it shows that version;
 * if not, it restores the previous number and shows a tip.
 */
package kd.fi.bcm.formplugin.report.reportversion;

import java.util.Collections;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;

/**
 * 报表版本数据查看
 */
public class ReportVersionDataViewPlugin extends AbstractTemplateBasePlugin {

    private static final String SPREADKEY = "template_spread";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long pkId = (Long) this.getView().getFormShowParameter().getCustomParam(ReportVersionDataHandle.RPTVERID);
        DynamicObject rptVerDy = BusinessDataServiceHelper.loadSingle(pkId, "bcm_reportversion");
        setViewParam(rptVerDy);
    }

    private void setViewParam(DynamicObject rptVerDy) {
        //sheet数据
        String spreadjson = rptVerDy.getString("spreadjson");
        String versionnumber = rptVerDy.getString("versionnumber");
        String versionname = rptVerDy.getString("versionname");
        // Values are set inside beginInit/endInit so that writing versionnumber does not fire
        // propertyChanged and start another lookup.
        this.getModel().beginInit();
        this.getModel().setValue("versionnumber", versionnumber);
        this.getModel().setValue("versionname", versionname);
        this.getModel().endInit();
        //同步数据
        this.getView().updateView("versionname");
        //回写spread
        SpreadClientInvoker.invokeSetSpreadJsonMethod(this.getClientViewProxy(), SPREADKEY, spreadjson);
        // Locking follows loading the JSON, so the lock applies to the sheet just rendered.
        String sheetname = (String) this.getView().getFormShowParameter().getCustomParam("sheetname");
        SpreadClientInvoker.invokeLockSheetMethod(this.getClientViewProxy(), SPREADKEY, Collections.singletonList(sheetname));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first change entry is read; both values are taken before the property name is
        // checked.
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        if ("versionnumber".equals(e.getProperty().getName())) {
            // The row from the opening parameter is reloaded each time, so every switch is matched
            // against the dimensions of the version first opened.
            Long pkId = (Long) this.getView().getFormShowParameter().getCustomParam(ReportVersionDataHandle.RPTVERID);
            DynamicObject rptVerDy = BusinessDataServiceHelper.loadSingle(pkId, "bcm_reportversion");
            rptVerDy = ReportVersionDataHandle.getReportVersion(rptVerDy.getLong("entityid.id"), rptVerDy.getLong("sceneid.id"), rptVerDy.getLong("yearid.id"),
                    rptVerDy.getLong("periodid.id"), rptVerDy.getLong("currencyid.id"), rptVerDy.getString("templateid.number"), newValue.toString());
            // No version under the new number: the old number is put back without firing this
            // handler again, and the spread keeps its current content.
            if (rptVerDy == null) {
                this.getModel().beginInit();
                this.getModel().setValue("versionnumber", oldValue);
                this.getModel().endInit();
                this.getView().updateView("versionnumber");
                this.getView().showTipNotification(ResManager.loadKDString("当前报表没有该报表版本数据。", "ReportVersionDataViewPlugin_0", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            //更新报表数据
            setViewParam(rptVerDy);
        }
    }
}
