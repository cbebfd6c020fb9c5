/*
 * Dialog for configuring batch creation of adjustment and elimination entries; it returns an
 * AdjustBatchCreateParam to the calling form. registerListener limits both multi-select pickers to
 * the current model. The common papers picker is also limited to status "1" and to catalogs under
 * the PRTADJUST longnumber. The invested templates picker is also limited to billstatus "C".
 * afterCreateNewData sets the model and, for a leaf organisation node, hides and clears the
 * elimination-related options. On "btnok" the dialog requires at least one business type and at
 * least one entry type, then collects the ids selected in both pickers.
 */
package kd.fi.bcm.formplugin.adjust;

import java.util.EventObject;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustBatchCreateParam;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class AdjustCreateAutoElimSetPlugin extends AbstractBaseFormPlugin {


    private static final String COMMON_PAPERS = "commonpapers";
    private static final String INVESTED_TEMPLATES = "investedtemplates";

    @Override
    public void initialize() {
        super.initialize();
        if(BlackListUtils.hasFeatureInCm("CMRpt")) {
            // When the CMRpt feature is flagged, both paper-selection checkboxes are hidden.
            getView().setVisible(false, "iscommonpaperselected","isinvsheetpaperselected");
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");
        MulBasedataEdit commonPapers = this.getControl(COMMON_PAPERS);
        commonPapers.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            Object modelId = this.getFormCustomParam("model");
            TemplateCatalogEnum catalogEnum = TemplateCatalogEnum.PRTADJUST;
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add("model","=",modelId)
                    .add("longnumber", "like", catalogEnum.getLongnumber() + "%");
            // Two steps: first collect the ids of every paper catalog whose longnumber starts with
            // the PRTADJUST prefix, then show only templates in those catalogs.
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_papertemplatecatalog", "id", qfBuilder.toArray());
            Set<Long> catalogIds = dynamicObjects.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());
            QFilter customQFilter = new QFilter("model", "=", modelId);
            customQFilter.and("status","=","1");
            customQFilter.and("templatecatalog","in",catalogIds);
            beforeF7SelectEvent.addCustomQFilter(customQFilter);

            FormShowParameter formShowParameter = beforeF7SelectEvent.getFormShowParameter();
            // Passes the catalog number to the picker form as its "catalog" parameter.
            formShowParameter.setCustomParam("catalog", catalogEnum.getNumber());
        });

        MulBasedataEdit investedTemplates = this.getControl(INVESTED_TEMPLATES);
        investedTemplates.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            QFilter customQFilter = new QFilter("model", "=", this.getFormCustomParam("model"));
            customQFilter.and("billstatus", "=", "C");
            beforeF7SelectEvent.addCustomQFilter(customQFilter);
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getModel().setValue("model", this.getFormCustomParam("model"));

        Long selectNodeId = LongUtil.toLong(this.getFormCustomParam("selectNodeId"));
        // Looks up the node chosen by the caller among the entity members of the current model.
        IDNumberTreeNode org = MemberReader.findEntityMemberById(MemberReader.findModelNumberById(getModelId()), selectNodeId);
        // For a leaf node, the elimination options are hidden and set to false, so click reads
        // false for them even though they are not visible.
        if(org.isLeaf()) {
            getView().setVisible(false,  "radiofield1", "createelim", "isinvsheetpaperselected");
            getModel().setValue("createelim", false);
            getModel().setValue("isinvsheetpaperselected", false);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String btnKey = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(btnKey)) {
            AdjustBatchCreateParam dataCreateParam = new AdjustBatchCreateParam();
            // The scope is parsed from the string form of "orgscope", so the field must hold an
            // integer value.
            dataCreateParam.setScope(Integer.parseInt(this.getModel().getValue("orgscope").toString()));
            dataCreateParam.setCreateAdjust((Boolean) this.getValue("createadjust"));
            dataCreateParam.setCreateElim((Boolean) this.getValue("createelim"));
            // Both createadjust and createelim false means there is nothing to create. The dialog
            // shows a tip and stays open.
            if(!dataCreateParam.isCreateElim() && !dataCreateParam.isCreateAdjust()) {
                this.getView().showTipNotification(ResManager.loadKDString("业务类型不能为空。","AdjustCreateAutoElimSetPlugin_0", "fi-bcm-formplugin", new Object[0]));
                return;
            }

            dataCreateParam.setCommonPaperSelected((Boolean) this.getValue("iscommonpaperselected"));
            dataCreateParam.setInvestTempSelected((Boolean) this.getValue("isinvesttempselected"));
            dataCreateParam.setInvSheetPaperSelected((Boolean) this.getValue("isinvsheetpaperselected"));
            // Likewise, at least one of the three entry sources must be ticked.
            if(!dataCreateParam.isCommonPaperSelected() && !dataCreateParam.isInvestTempSelected() && !dataCreateParam.isInvSheetPaperSelected()) {
                this.getView().showTipNotification(ResManager.loadKDString("分录类型不能为空。","AdjustCreateAutoElimSetPlugin_1", "fi-bcm-formplugin", new Object[0]));
                return;
            }

            DynamicObjectCollection commonPapers = (DynamicObjectCollection) this.getModel().getValue(COMMON_PAPERS);
            // Each picker row holds the selected base data under "fbasedataid". Its id is taken,
            // and the set drops duplicates.
            Set<Long> commonPaperIds = commonPapers.stream().map(dy -> dy.getDynamicObject("fbasedataid")).map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toSet());
            dataCreateParam.setCommonPaperIds(commonPaperIds);
            DynamicObjectCollection investedTemplates = (DynamicObjectCollection) this.getModel().getValue(INVESTED_TEMPLATES);
            Set<Long> investedTemplateIds = investedTemplates.stream().map(dy -> dy.getDynamicObject("fbasedataid")).map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toSet());
            dataCreateParam.setInvestedTemplateIds(investedTemplateIds);

            this.getView().returnDataToParent(dataCreateParam);
            this.getView().close();
        }
    }
}
