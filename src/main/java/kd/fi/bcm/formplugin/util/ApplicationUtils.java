/*
 * Returns true only when the view is non-null and ModelUtil reports one of the six listed
 * budget-type applications for its model.
 */
package kd.fi.bcm.formplugin.util;

import kd.bos.form.IFormView;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;

public class ApplicationUtils {

    /**
     * 模型是否启用预算模块
     *
     * @param view
     * @return boolean
     */
    public static boolean hasBudget(IFormView view) {
        boolean re = false;
        // A null view yields false without querying the application type.
        if (view == null){
            return re;
        }
        ApplicationTypeEnum app = ModelUtil.queryApp(view);
        if (ApplicationTypeEnum.EB == app || ApplicationTypeEnum.BGBD == app || ApplicationTypeEnum.BGMD == app || ApplicationTypeEnum.BGM == app|| ApplicationTypeEnum.BGC == app || ApplicationTypeEnum.WF == app){
            re = true;
        }
        return re;
    }
}
