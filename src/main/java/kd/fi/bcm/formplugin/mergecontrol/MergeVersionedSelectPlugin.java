/*
 * Selection dialog that returns the chosen include option and a copy flag to the form that opened
 * it. The custom parameter isVersioned controls the layout: when it is absent the OK button is
 * hidden, otherwise the copy checkbox shows only when the value is Boolean true.
 */
package kd.fi.bcm.formplugin.mergecontrol;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;

import org.apache.commons.lang.StringUtils;

public class MergeVersionedSelectPlugin extends AbstractBaseFormPlugin implements DynamicPage  {

    @Override
    public void registerListener(EventObject e) {

        super.registerListener(e);
        this.addClickListeners("btn_ok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object isVersioned = getView().getFormShowParameter().getCustomParam("isVersioned");
        if(isVersioned == null){
            getView().setVisible(false,"btn_ok");
        }else{
            // Any non-null value other than Boolean.TRUE, such as the string "true", hides iscopy.
            getView().setVisible(Boolean.TRUE.equals(isVersioned),"iscopy");
        }
    }

    @Override
    public void click(EventObject evt) {
        // Only btn_ok is registered, so the source key is not checked.
        super.click(evt);
        Map<String,Object> resultMap = new HashMap<>(16);
        String includeOption = (String) getModel().getValue("includeoption");
        // A null or non-Boolean value counts as not copying.
        boolean isCopy = Boolean.TRUE.equals(getModel().getValue("iscopy"));
        if(StringUtils.isBlank(includeOption)){
            getView().showTipNotification(ResManager.loadKDString("请先选择","MergeVersionedSelectPlugin_1","fi-bcm-formplugin",new Object[0]));
            return;
        }
        resultMap.put("includeOption",includeOption);
        resultMap.put("iscopy",isCopy);
        // Data is returned under the keys includeOption and iscopy before the view closes; a blank
        // option returns nothing and leaves the dialog open.
        getView().returnDataToParent(resultMap);
        getView().close();
    }

}
