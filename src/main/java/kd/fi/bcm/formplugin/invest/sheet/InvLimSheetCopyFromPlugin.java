/*
 * Dialog for copying working papers from another period into the current one. On open it embeds
 * the caller's form in its own panel under a page id built from this page and the current user.
 * That embedded view holds the source model, scenario, year, period and scheme, plus the selected
 * rows. On copy, the dialog checks required fields and runs the service's validation. It then
 * either copies straight away or, when target papers exist, asks first and copies in the confirm
 * callback. Either path returns the result pair to the parent and closes.
 */
package kd.fi.bcm.formplugin.invest.sheet;

import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.fi.bcm.business.invest.sheet.InvLimSheetCopyFromService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * 从其他期间复制底稿插件
 */
public class InvLimSheetCopyFromPlugin extends AbstractBaseFormPlugin {
    /**
     * Callback id linking the confirm box raised in click to confirmCallBack.
     */
    private static final String COPY_CONFIRM = "copy_confirm";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = new FormShowParameter();
        // A predictable page id lets later code find this embedded view again through
        // getView(getInnerPageId()).
        parameter.setPageId(getInnerPageId());
        // The embedded form is the caller's own form, shown inside the "flexpanelap" container.
        parameter.setFormId(this.getView().getFormShowParameter().getParentFormId());
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("flexpanelap");
        // The opener's custom parameters are passed on, so the embedded form starts in the same
        // context.
        parameter.setCustomParams(this.getView().getFormShowParameter().getCustomParams());
        this.getView().showForm(parameter);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_copy");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (StringUtils.equals("btn_copy", key)) {
            // true means at least one required field on the embedded form is empty, so the copy is
            // refused.
            if(validataPageDim()){
                this.getView().showErrorNotification(ResManager.loadKDString("请填写必填项。", "InvLimSheetCopyFromPlugin_1",
                        "fi-bcm-formplugin", new Object[0]));
                return;
            }
            InvLimSheetCopyFromService invLimSheetCopyFromService = buildInvLimSheetCopyFromService();
            // Any validation message blocks the copy. All messages are joined into one tip.
            List<String> msg = invLimSheetCopyFromService.copyValidate();
            if (!msg.isEmpty()) {
                // 错误提示
                this.getView().showTipNotification(String.join("\n ",msg));
                return;
            }
            // 有数据提示
            Pair<StringJoiner, StringJoiner> pair = invLimSheetCopyFromService.getSrcAndTargetTipNumber();
            // p1 fills the source slot of the prompt and p2 the target-deletion slot. When p2 is
            // empty there is nothing to delete, so the copy runs without asking.
            if (pair.p2.length()==0) {
                Pair<String, String> result = invLimSheetCopyFromService.doCopyAndReturn();
                this.getView().returnDataToParent(result);
                this.getView().close();
            } else {
                // The text is loaded with its placeholders intact and filled by String.format on
                // the next line.
                String tip = ResManager.loadKDString("复制底稿【%1$s】，将删除目标期间底稿【%2$s】及对应的分录，是否继续？", "InvLimSheetCopyFromPlugin_0",
                        "fi-bcm-formplugin", new Object[0]);
                this.getView().showConfirm(String.format(tip, pair.p1, pair.p2),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener(COPY_CONFIRM, this));
            }

        }

    }

    /**
     * 必填项有空值时返回true
     */
    private boolean validataPageDim() {
        // Reads the embedded view, where the source fields are entered, not this dialog's own
        // model.
        IFormView parent = this.getView().getView(this.getInnerPageId());
        IDataModel dataModel = parent.getModel();
        DynamicObject yearDyn = (DynamicObject) dataModel.getValue("year");
        DynamicObject modelDyn = (DynamicObject) dataModel.getValue("model");
        DynamicObject periodDyn = (DynamicObject) dataModel.getValue("period");
        DynamicObject cslSchemeDyn = (DynamicObject) dataModel.getValue("cslscheme");
        DynamicObject sceneDyn = (DynamicObject) dataModel.getValue("scenario");
        // All five fields (model, year, period, scheme and scenario) must be set.
        if(Objects.isNull(modelDyn) ||  Objects.isNull(yearDyn) ||  Objects.isNull(periodDyn) ||  Objects.isNull(cslSchemeDyn) || Objects.isNull(sceneDyn) ){
            return true;
        }
        return false;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        // Any answer other than Yes, or any other callback id, leaves the dialog open without
        // copying. The service is rebuilt here, so the copy uses the selections on screen when Yes
        // is pressed.
        if (COPY_CONFIRM.equals(callBackId) && MessageBoxResult.Yes.equals(event.getResult())) {
            InvLimSheetCopyFromService invLimSheetCopyFromService = buildInvLimSheetCopyFromService();
            Pair<String, String> result = invLimSheetCopyFromService.doCopyAndReturn();
            this.getView().returnDataToParent(result);
            this.getView().close();
        }
    }

    private String getInnerPageId() {
        // For page id "abc" and user 42 this gives "copyFrom_abc_42". Both the embedding and every
        // later lookup use this format.
        return String.format("%s_%s_%s", "copyFrom", this.getView().getPageId(), RequestContext.get().getCurrUserId());
    }

    private InvLimSheetCopyFromService buildInvLimSheetCopyFromService(){
        IFormView view = this.getView();
        IFormView parent = this.getView().getView(this.getInnerPageId());
        // The primary keys of the rows selected in the embedded list become the ids passed to the
        // service.
        BillList billList = (BillList) parent.getControl("billlistap");
        ListSelectedRowCollection listSelectedRows = billList.getSelectedRows();
        Object[] selectIds = listSelectedRows.getPrimaryKeyValues();
        // The selected entity node comes from the embedded view through the list plugin's helper,
        // for the same model.
        IDNumberTreeNode selectNode = InvelimSheetListPlugin.getSelectedEntity(parent, getModelId());
        // The target comes from this dialog's show parameters. The source comes from the embedded
        // view's fields.
        FixedItem tarF7 = getTarFixedItem(view);
        FixedItem srcF7 = getSrcFixedItem(parent);
        return new InvLimSheetCopyFromService(selectIds,selectNode,tarF7,srcF7);
    }

    private FixedItem getTarFixedItem(IFormView view){
        // Scenario, year and period ids are read from custom parameters and resolved to members
        // under the model's number.
        Long modelId = LongUtil.toLong( view.getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        Object sceneId = view.getFormShowParameter().getCustomParam("bcm_scenemember");
        Object yearId = view.getFormShowParameter().getCustomParam("bcm_fymembertree");
        Object periodId =  view.getFormShowParameter().getCustomParam("bcm_periodmembertree");

        String modelNumber = MemberReader.findModelNumberById(modelId);
        String modelShowNumber = MemberReader.findModelSNumberById(modelId);
        IDNumberTreeNode sceneMember = MemberReader.findScenaMemberById(modelNumber, LongUtil.toLong(sceneId));
        IDNumberTreeNode fyMember = MemberReader.findFyMemberById(modelNumber, LongUtil.toLong(yearId));
        IDNumberTreeNode periodMember = MemberReader.findPeriodMemberById(modelNumber, LongUtil.toLong(periodId));

        // Members are passed in the order model, scenario, year, period, and the scheme is set
        // separately. The target scheme carries only its id, with a null number.
        FixedItem tarF7 = FixedItem.newOne(SimpleItem.newOne(modelId, modelShowNumber), SimpleItem.newOne(sceneMember.getId(), sceneMember.getNumber()),
                SimpleItem.newOne(fyMember.getId(), fyMember.getNumber()), SimpleItem.newOne(periodMember.getId(), periodMember.getNumber()));
        tarF7.setScheme(SimpleItem.newOne(view.getFormShowParameter().getCustomParam("cslscheme"), null));
        return tarF7;
    }

    private FixedItem getSrcFixedItem(IFormView parent){
        IDataModel dataModel = parent.getModel();
        DynamicObject yearDyn = (DynamicObject) dataModel.getValue("year");
        DynamicObject modelDyn = (DynamicObject) dataModel.getValue("model");
        DynamicObject periodDyn = (DynamicObject) dataModel.getValue("period");
        DynamicObject cslSchemeDyn = (DynamicObject) dataModel.getValue("cslscheme");
        DynamicObject sceneDyn = (DynamicObject) dataModel.getValue("scenario");
        // Repeats the required-field check but throws a business exception. Building the service
        // without these fields therefore fails rather than returning null parts.
        if(Objects.isNull(modelDyn) ||  Objects.isNull(yearDyn) ||  Objects.isNull(periodDyn) ||  Objects.isNull(cslSchemeDyn) || Objects.isNull(sceneDyn) ){
            throw new KDBizException(ResManager.loadKDString("请填写必填项。", "InvLimSheetCopyFromPlugin_1", "fi-bcm-formplugin", new Object[0]));
        }
        // The model uses its "shownumber"; the other members use "number".
        FixedItem srcF7 = FixedItem.newOne(SimpleItem.newOne(modelDyn.getLong("id"), modelDyn.getString("shownumber")),
                SimpleItem.newOne(sceneDyn.getLong("id"), sceneDyn.getString("number")),
                SimpleItem.newOne(yearDyn.getLong("id"), yearDyn.getString("number")),
                SimpleItem.newOne(periodDyn.getLong("id"), periodDyn.getString("number")));
        srcF7.setScheme(SimpleItem.newOne(cslSchemeDyn.getLong("id"), cslSchemeDyn.getString("number")));
        return srcF7;
    }
}
