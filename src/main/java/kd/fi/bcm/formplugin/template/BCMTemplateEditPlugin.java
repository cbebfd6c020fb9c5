/*
 * Edit page plugin for a standard report template that copies the save-by-dimension,
 * auto-calculate and allow-add flags between the form and a TemplateModel in both directions,
 * skips both directions in EPM mode, and hides fields according to where the page was opened from.
 */
package kd.fi.bcm.formplugin.template;

import java.util.EventObject;

import kd.bos.form.field.BasedataEdit;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.template.model.TemplateModel;

/**
 * 标准报表编辑页插件
 **/
public class BCMTemplateEditPlugin extends TemplateEditPlugin{
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The permission class picker is limited by the model id passed in as custom parameter
        // "KEY_MODEL_ID".
        PermClassEntityHelper.setPermClassFilter((BasedataEdit) this.getControl("permclass"), this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
    }

    @Override
    protected  void diffBackCommonPart(TemplateModel template, boolean isNew){
        if(isEPM()){
            return;
        }
        template.setSaveByDim((Boolean) getValueOnModel("issavebydim"));
       
        template.setAutoCalculate((Boolean) getValueOnModel("isautocalculate"));

        template.setAllowaddic((Boolean) getValueOnModel("isallowaddic"));
        // Defaults are written only for new templates, so saving an existing template keeps its
        // stored reclass, check-status and default-authorisation values.
        if(isNew){//新建时的默认值
            template.setAccountreclass("6");
            template.setIsCheckStatus(false);
            template.setIsDefaultHasAuth(true);
        }
    }

    @Override
    protected void diffBackWebPage(TemplateModel template) {
        if(isEPM()){
            return;
        }

        setValueOnModel("issavebydim", template.isSaveByDim());
        setValueOnModel("isautocalculate", template.isAutoCalculate());
        setValueOnModel("isallowaddic", template.isAllowaddic());
        setValueOnModel("accountreclass", template.getAccountreclass());
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
         // The workbook source is checked first, so a page opened from a workbook never reaches
         // the branch that hides description.
         if(isFromWp()){//来源为工作簿 隐藏如下字段
             //目录
             getView().setVisible(false, new String[]{"templatecatalog"});
             //按行存储
             getView().setVisible(false, new String[]{"issavebydim"});
             //只读
             getView().setVisible(false, new String[]{"isonlyread"});
             //用途
             getView().setVisible(false, new String[]{"usage"});
             //集团内单位
             getView().setVisible(false, new String[]{"dataunit"});
         }else if(isFromTemplateList()){//从模板列表进来的 不能输入外部描述
             getView().setVisible(false, new String[]{"description"});
         }
    }
}
