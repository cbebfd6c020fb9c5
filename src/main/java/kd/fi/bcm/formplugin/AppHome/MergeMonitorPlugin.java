/*
 * Plugin for the merge monitoring list page, built on the merge control list plugin. It falls back
 * to the app id "cm", hides the "filterdim" control, and sets the entity column's number/name
 * labels when data is created. It sets those labels again whenever the "model" field changes.
 */
package kd.fi.bcm.formplugin.AppHome;

import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.util.StringUtils;
import kd.fi.bcm.formplugin.mergecontrol.MergeControlListPlugin;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskCommonHelper;

/**
 * 合并监控
 *
 * @Name: MergeMonitorPlugin
 */
public class MergeMonitorPlugin extends MergeControlListPlugin {


    /**
     * Re-exposes the parent's dimension key lists under new public names.
     */
    public static final List<String> _DIM_KEYS = DIM_KEYS;
    public static final List<String> _NO_LEAF_KEYS = NO_LEAF_KEYS;

    @Override
    public String getBizAppId() {
        String appId = this.getView().getFormShowParameter().getAppId();
        // An empty app id from the show parameter falls back to "cm".
        return StringUtils.isNotEmpty(appId)?appId:"cm";
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setColumnDimName();
        this.getView().setVisible(false, new String[]{"filterdim"});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Column labels depend on the model, so they are rebuilt only when "model" changes.
        if("model".equals(e.getProperty().getName())){
            setColumnDimName();
        }
    }

    private void setColumnDimName(){
        TaskCommonHelper.setColumnDimNumAndName(this.getView(), this.getModelId(), new String[]{"number", "name"}, "entity");
    }


}
