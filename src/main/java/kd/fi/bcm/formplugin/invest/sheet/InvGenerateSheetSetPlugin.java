/*
 * Settings dialog for generating working papers. The user chooses a generation type and possibly
 * an org range, and the template way also requires a template selection. The template field starts
 * hidden and follows the generation radio. Its F7 lookup is limited to templates of the current
 * model. On OK the chosen values are returned to the parent as one map, and the dialog closes.
 */
package kd.fi.bcm.formplugin.invest.sheet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.invest.InvElimTemplateService;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetConstant;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 底稿生成设置
 */
public class InvGenerateSheetSetPlugin extends AbstractBaseFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_ok");

        BasedataEdit invsheettemplate = (BasedataEdit) this.getControl("invsheettemplate");
        // Registering this plugin as the F7 listener is what routes template lookups through
        // beforeF7Select.
        invsheettemplate.addBeforeF7SelectListener(this);

    }
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        if (StringUtils.equals("generateradio",fieldKey)) {
            // Only the two known codes change visibility. Any other value leaves the template
            // field as it was.
            String key = (String) this.getModel().getValue("generateradio");
            if(InvSheetConstant.GenerateTypeEnum.INVEST_WAY.getCode().equals(key)){
                this.getView().setVisible(false, new String[] { "invsheettemplate"});
            } else if (InvSheetConstant.GenerateTypeEnum.TEMPLATION_WAY.getCode().equals(key)){
                this.getView().setVisible(true, new String[] { "invsheettemplate"});
            }

        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter params = this.getView().getFormShowParameter();
        IDataModel dataModel = this.getModel();
        // Copies the "model" parameter passed by the opener into the form's model field.
        dataModel.setValue("model", params.getCustomParam("model"));
        // The field stays hidden until propertyChanged sees the template way chosen.
        this.getView().setVisible(false, new String[] { "invsheettemplate"});
    }
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key =  ((Control) evt.getSource()).getKey();
        if ("btn_ok".equals(key)) {
            HashMap<String, Object> radios = new HashMap<>();
            // Each radio is read only when the form's entity type defines that field, so forms
            // lacking one of them still work. A field that exists is expected to hold a value,
            // since toString is called on it.
            if(this.getModel().getDataEntity().getDynamicObjectType().getProperties().containsKey("orgrangeradio")){
                radios.put("orgrangeradio", this.getModel().getValue("orgrangeradio").toString());
            }
            if(this.getModel().getDataEntity().getDynamicObjectType().getProperties().containsKey("generateradio")){
                radios.put("generateradio", this.getModel().getValue("generateradio").toString());
                // With the template way chosen and no template selected, a tip is shown and
                // nothing is returned. The cast treats the template value as a collection.
                if (InvSheetConstant.GenerateTypeEnum.TEMPLATION_WAY.getCode().equals(this.getModel().getValue("generateradio")) && CollectionUtils.isEmpty((Collection<?>) this.getModel().getValue("invsheettemplate"))){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择模板！", "ReCalculateFormPlugin_1",
                            "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                // The template selection is returned whenever the generation radio exists,
                // whichever way was chosen.
                radios.put("invsheettemplate", this.getModel().getValue("invsheettemplate"));
            }
            this.getView().returnDataToParent(radios);
            this.getView().close();
        }
    }




    /**
     * F7设置过滤条件
     */
    @Override
    public void beforeF7Select(final BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String key = beforeF7SelectEvent.getProperty().getName();
        if ("invsheettemplate".equals(key)) {
            // 获取模型下的底稿模板
            DynamicObjectCollection templateColls = InvElimTemplateService.getTemplateColls(getModelId());
            // The lookup offers only templates the service returns for this model. It is filtered
            // both by model equal to getModelId() and by id within that set.
            Set<Long> templateIds = templateColls.stream().map(tpl -> tpl.getLong("id")).collect(Collectors.toSet());
            final List<QFilter> qFilterList = new ArrayList<>(10);
            qFilterList.add(new QFilter("model", "=", getModelId()));
            qFilterList.add(new QFilter("id", "in", templateIds));
            beforeF7SelectEvent.setCustomQFilters(qFilterList);
        }
    }



}
