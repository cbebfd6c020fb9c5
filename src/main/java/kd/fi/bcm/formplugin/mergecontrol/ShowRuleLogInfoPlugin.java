/*
 * Shows the bizrulelog text of the bcm_mergeprogressentity row whose id equals the "pk" custom
 * parameter in the "log" code editor. When no row matches, the editor is left untouched.
 */
package kd.fi.bcm.formplugin.mergecontrol;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.CodeEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class ShowRuleLogInfoPlugin extends AbstractBaseFormPlugin  {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object pk = getFormCustomParam("pk");

        CodeEdit log = getControl("log");
        DynamicObject dyna = QueryServiceHelper.queryOne("bcm_mergeprogressentity", "id, bizrulelog",
                new QFilter[]{QFilter.of("id=?",pk)});
        if (dyna != null) {
            log.setText(dyna.getString("bizrulelog"));
        }
    }

}
