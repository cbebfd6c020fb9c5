/*
 * Fills a read-only summary page for one model with counts and labels, and opens the matching list
 * or form when a summary control is clicked. afterCreateNewData reads the model id from the custom
 * parameters, keeps it in the page cache and builds the shared filter mfilter, which every count
 * query reuses, so it must run before any of the set methods. The app number chooses between the
 * full fill in setData and the reduced fill in setEbData. Counts are shown by writing label text
 * and by toggling count label pairs against empty-state image and label pairs. Clicks first check
 * that the model row still exists, then open views through showListView with the cached model id
 * and the grandparent page id.
 */
package kd.fi.bcm.formplugin.model;

import java.util.EventObject;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FyEnum;
import kd.fi.bcm.common.enums.PeriodLangENEnum;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.BCMBaseFunction;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.formplugin.util.OpenMenuPageUtil;
import kd.fi.bcm.formplugin.util.PageParamModel;

public class ModelDetailsViewEditPlugin extends AbstractFormPlugin implements BCMBaseFunction {

    /**
     * Model id filter built in afterCreateNewData and null until then; each count query combines
     * it with its own conditions.
     */
    private QFilter mfilter = null;

    @Override
    public void initialize() {
        super.initialize();
        // Both the section title controls and their count labels are registered, so clicking
        // either one reaches the same case in click.
        addClickListeners("model", "dimension", "template", "bizrule", "taskconfig", "checked", "workpaper", "checktmpl");
        addClickListeners("dsum", "msum", "ldsum", "tsize", "bsize", "labelc21", "labelc11", "tcsize", "confsize");
        // When BlackListUtils reports the CMTask feature, the task config entry is hidden.
        if (BlackListUtils.hasFeatureInCm("CMTask")) {
            this.getView().setVisible(false, new String[]{"taskconfig"});
        }

    }

    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        // Without custom parameters the page keeps its design-time content and mfilter stays null.
        if (map == null) {
            return;
        }
        String modelId = map.get("KEY_MODEL_ID").toString();
        // Kept as a string because click, closedCallBack and showListView read the id back from
        // the page cache rather than from a field.
        this.getPageCache().put("KEY_MODEL_ID", modelId);
        long longModelId = Long.parseLong(modelId);
        this.mfilter = new QFilter("model", "=", Long.valueOf(longModelId));
        String appNum = ModelUtil.queryApp(this.getView()).appnum;
        // EB, BGMD and BGBD apps take the reduced path, which skips the model header data and
        // hides the rule, task and user sections.
        if(appNum.equals(ApplicationTypeEnum.EB.appnum) || appNum.equals(ApplicationTypeEnum.BGMD.appnum)|| appNum.equals(ApplicationTypeEnum.BGBD.appnum)){
            this.setEbData();
        }else{
            this.setData(longModelId);
        }

      //缓存上上级页面的 pageId，打开列表页面时使用
        if(!ObjectUtils.isEmpty(this.getView().getParentView())&&!ObjectUtils.isEmpty(this.getView().getParentView().getParentView())) {
            String parentPage = this.getView().getParentView().getParentView().getPageId();
            this.getPageCache().put("appPageId", parentPage);
        }
    }

    /**
     * Returns the row only when the id query yields exactly one row; zero or several rows give
     * null, which setModelData treats as nothing to show.
     */
    private DynamicObject queryModelData(long mId) {
        String selectFields =
                "id,number,name,presetyear,startfy,modifier.name,modifytime,beginperiodtext,shownumber,isspptproject,enable";
        QFilter qf = new QFilter("id", "=", Long.valueOf(mId));
        DynamicObjectCollection doc = QueryServiceHelper.query("model", "bcm_model", selectFields, qf.toArray(), null);
        if (doc.size() == 1) {
            return doc.get(0);
        }
        return null;
    }

    /**
     * Selects the dimensions whose counts are shown. Data type and metric are always excluded, and
     * the app number adds further exclusions. Returns null instead of an empty collection so that
     * setDimensionData can stop early.
     */
    private DynamicObjectCollection queryDimensionData(QFilter mfilter) {
        boolean result = isInterMem(mfilter);
        String selectFields = "id,name,number,issysdimension,membermodel,membertable";
        QFBuilder qBuilder = new QFBuilder();
        qBuilder.add("number", "!=", DimTypesEnum.DATATYPE.getNumber());
        qBuilder.add("number", "!=", DimTypesEnum.METRIC.getNumber());
        qBuilder.add(mfilter);
        String appNum = ModelUtil.queryApp(this.getView()).getAppnum();
        // For BGBD and BGMD, scenario and process are dropped, audit trail is dropped only when
        // the model has that dimension, and currency is dropped when the form value isspptproject
        // is false.
        if(appNum.equals(ApplicationTypeEnum.BGBD.appnum) || appNum.equals(ApplicationTypeEnum.BGMD.appnum)) {
            qBuilder.add("number", "!=", DimTypesEnum.SCENARIO.getNumber());
            if (MemberReader.isExistAuditTrailDimension(getModelId())) {
                qBuilder.add("number", "!=", DimTypesEnum.AUDITTRIAL.getNumber());
            }
            qBuilder.add("number", "!=", DimTypesEnum.PROCESS.getNumber());
            if (this.getModel().getValue("isspptproject").equals(false)) {
                qBuilder.add("number", "!=", DimTypesEnum.CURRENCY.getNumber());
            }
        }else if(appNum.equals(ApplicationTypeEnum.EB.appnum)) {
            qBuilder.add("number", "!=", DimTypesEnum.SCENARIO.getNumber());
            qBuilder.add("number", "!=", DimTypesEnum.PROCESS.getNumber());
        }
        // The intercompany dimension is counted only when isInterMem finds a non-system member for
        // this model.
        if (!result) {
            qBuilder.add("number", "!=", DimTypesEnum.INTERCOMPANY.getNumber());
        }
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_dimension", selectFields, qBuilder.toArray());
        if (!doc.isEmpty()) return doc;
        return null;
    }

    /**
     * True when the model has at least one intercompany member tree row whose issysmember is not
     * 1.
     */
    private boolean isInterMem(QFilter mfilter) {
        QFilter filter3 = new QFilter("issysmember", "!=", Integer.valueOf(1));
        QFilter[] filters = new QFilter[] {mfilter, filter3};
        return QueryServiceHelper.exists("bcm_icmembertree", filters);
    }

    public void click(EventObject evt) {
        super.click(evt);
        // Stops with a tip when the cached id no longer matches a bcm_model row, so no view opens
        // for a removed model.
        if (!this.isModelHasDelete()) {
            this.getView().showTipNotification(ResManager.loadKDString("当前体系已经不存在。",
                    "ModelDetailsViewEditPlugin_0", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // Title controls and their count labels share cases. For example, tsize and bsize open the
        // template list just as template does. Keys not listed match no case and do nothing.
        String key = ((Control) evt.getSource()).getKey();
        ListShowParameter listParam;
        FormShowParameter parm;
        switch (key) {
            case "template":
            case "tsize":
            case "bsize":
                this.showListView("bcm_templatelist", new ListShowParameter(), "bcm_templateentity");
                break;
            case "model":
                this.showBaseView(ShowType.Modal, "bcm_model", this.getPageCache().get("KEY_MODEL_ID"));
                break;
            case "bizrule":
            case "labelc21":
            case "labelc11":
                listParam = new ListShowParameter();
                listParam.setCaption(ResManager.loadKDString("业务规则列表", "ModelDetailsViewEditPlugin_5", "fi-bcm-formplugin", new Object[0]));
                this.showListView("bcm_bizrulelist", listParam, "bcm_bizrulealloprocess");
                break;
            case "taskconfig":
            case "tcsize":
            case "confsize":
                // A plain FormShowParameter is passed, so showListView does not use the null bill
                // form id.
                this.showListView("bcm_tasklist", new FormShowParameter(), null);
                break;
            case "checked":
                // The model id passed as the bill form id is not applied either, because this
                // parameter is not a ListShowParameter.
                this.showListView("bcm_checkuplist", new FormShowParameter(), this.getPageCache().get("KEY_MODEL_ID"));
                break;
            case "workpaper":
                this.showListView("bcm_paperlist", new ListShowParameter(), null);
                break;
            case "checktmpl":
                listParam = new ListShowParameter();
                listParam.setCaption(ResManager.loadKDString("对账模板列表", "ModelDetailsViewEditPlugin_3", "fi-bcm-formplugin", new Object[0]));
                this.showListView("bcm_checktmpllist", listParam, "bcm_checktmpl");
                break;
            case "dimension":
            case "dsum":
            case "msum":
            case "ldsum":
                parm = new FormShowParameter();
                // Only the caption differs: RPT titles the dimension manager as base data, and
                // other apps title it as dimension management.
                if (ApplicationTypeEnum.RPT == ModelUtil.queryApp(this.getView())) {
                    parm.setCaption(ResManager.loadKDString("基础资料", "ModelDetailsViewEditPlugin_1", "fi-bcm-formplugin", new Object[0]));
                } else {
                    parm.setCaption(ResManager.loadKDString("维度管理", "ModelDetailsViewEditPlugin_2", "fi-bcm-formplugin", new Object[0]));
                }

                this.showListView("bcm_dimensionmanager", parm, null);
        }

    }

    /**
     * True while a bcm_model row with the cached id exists; click continues only in that case.
     */
    private boolean isModelHasDelete() {
        return QueryServiceHelper.exists("bcm_model", this.getPageCache().get("KEY_MODEL_ID"));
    }

    /**
     * Order matters. setCalculateData and setMergeData hide the count pairs first, and
     * setCheckedData, setWorkPagper and setChecktmpl then show them again where rows are found.
     * Running the hides last would leave the found counts hidden.
     */
    private void setData(long mId) {
        this.setModelData(mId);
        this.setDimensionData();
        this.setTemplateData();
        this.setTaskData();
        this.setCalculateData(true);
        this.setMergeData(true);
        this.setWorkPagper();
        this.setChecktmpl();
    }

    /**
     * Reduced fill: template and dimension counts are shown, while the compute rule, task and user
     * label pairs are hidden and no model header data is set.
     */
    private void setEbData() {
        this.setTemplateData();
        this.setEbComputeRule();
        this.setEbTaskInfo();
        this.setEbTaskState();
        this.setEbUserInfo();
        this.setDimensionData();
    }

    /**
     * Counts formula settings for the model. When rows exist it shows labelc11/labelc12, which
     * setCalculateData hid just before, and hides the empty-state image and label.
     */
    private void setCheckedData() {
        int size = QueryServiceHelper.query("bcm_chkformulasetting", "id", new QFilter[]{this.mfilter}).size();
        if (size > 0) {
            this.setLabelText("labelc11", String.valueOf(size));
            this.setVisible(true, "labelc11", "labelc12");
            this.setVisible(false, "imagec1", "labelc1");
        } else {
            this.setVisible(false, "labelc11");
        }

    }

    /**
     * Makes two independent counts: task catalogs into tcsize, and task configs of type 3 or 5
     * into confsize. A zero count hides that count and its caption; otherwise its empty-state
     * image and label are hidden.
     */
    private void setTaskData() {
        int cSize = QueryServiceHelper.query("bcm_taskcatalog", "id", new QFilter[]{this.mfilter}).size();
        if (cSize > 0) {
            this.setLabelText("tcsize", String.valueOf(cSize));
            this.setVisible(false, "imagetc1", "labeltc1");
        } else {
            this.setVisible(false, "tcsize", "labeltc");
        }

        QFilter filter1 = new QFilter("tasktype", "in", new String[]{"3", "5"});
        int tSize = QueryServiceHelper.query("bcm_taskconfig", "id", new QFilter[]{this.mfilter, filter1}).size();
        if (tSize > 0) {
            this.setLabelText("confsize", String.valueOf(tSize));
            this.setVisible(false, "imagetc2", "labeltc2");
        } else {
            this.setVisible(false, "confsize", "labelconf");
        }

    }

    /**
     * Hides the business rule and check count pairs, which setEbData never fills.
     */
    private void setEbComputeRule() {
        this.setVisible(false, "labelc21", "labelc22");
        this.setVisible(false, "labelc11", "labelc12");
    }

    private void setEbTaskInfo() {
        this.setVisible(false, "labeltc", "tcsize");
        this.setVisible(false, "confsize", "labelconf");
    }

    private void setEbTaskState() {
        this.setVisible(false, "tcsize1", "labeltc3");
        this.setVisible(false, "confsize1", "labelconf1");
        this.setVisible(false, "confsize11", "labelconf11");
    }

    private void setEbUserInfo() {
        this.setVisible(false, "labelc211", "labelc221");
        this.setVisible(false, "labelc111", "labelc121");
    }

    /**
     * With true, as setData passes it, the check pair is hidden first so that setCheckedData
     * decides its final visibility; with false, the empty-state pair is hidden instead.
     */
    private void setCalculateData(boolean value) {
        if (value) {
            this.setVisible(false, "labelc11", "labelc12");
        } else {
            this.setVisible(false, "imagec1", "labelc1");
        }

        this.setBizRuleData();
        this.setCheckedData();
    }

    private void setBizRuleData() {
        // Only rules whose deletestatus is false are counted.
        QFilter filter = new QFilter("deletestatus", "=", Boolean.valueOf(false));
        int size = QueryServiceHelper.query("bcm_bizruleentity", "id", new QFilter[]{this.mfilter, filter}).size();
        if (size > 0) {
            this.setLabelText("labelc21", String.valueOf(size));
            this.setVisible(false, "imagec2", "labelc2");
        } else {
            this.setVisible(false, "labelc21", "labelc22");
        }

    }

    /**
     * With true, all four merge count pairs start hidden. setWorkPagper and setChecktmpl later
     * show the first two again when they find rows, and the third and fourth pairs stay hidden.
     */
    private void setMergeData(boolean value) {
        if (value) {
            this.setVisible(false, "labelm11", "labelm12", "labelm21", "labelm22", "labelm31", "labelm32",
                    "labelm41", "labelm42");
        } else {
            this.setVisible(false, "imagem1", "imagem2", "imagem3", "imagem4", "labelm1", "labelm2", "labelm3", "labelm4");
        }

    }

    /**
     * The control is cast without a check, so pname must name a Label on the form.
     */
    private void setLabelText(String pname, String text) {
        Label countLabel = (Label) this.getControl(pname);
        countLabel.setText(text);
    }

    private void setModelData(long mId) {
        DynamicObject dt = this.queryModelData(mId);
        if (dt == null) {
            return;
        }
        String strStartfy;
        // True for any language other than simplified or traditional Chinese; it selects the
        // English-style period and year texts below.
        boolean language =Lang.get()
                .equals(Lang.zh_CN)||Lang.get().equals(Lang.zh_TW)?false:true ;
        this.setLabelText("mnumber", dt.getString("shownumber") + " " + dt.getString("name"));
        this.setLabelText("presetyear", dt.getString("beginperiodtext"));
        String beginperiodtext=dt.getString("beginperiodtext");
        if(language) {
            // The first two characters are compared with the current and previous fiscal year
            // names. When the text also holds 年 and 月, the characters from index 2 up to the last
            // one are parsed as a month index and shown after the year string from FyEnum,
            // replacing the raw text set above.
            String year = dt.getString("beginperiodtext").substring(0,2);
            if((FyEnum.CURRENT.getName().equals(year) || FyEnum.PRE.getName().equals(year))&&beginperiodtext.contains("年")&&beginperiodtext.contains("月"))  {
                String mouth =beginperiodtext.substring(2,beginperiodtext.length()-1);
                String newyear= FyEnum.CURRENT.getName().equals(year)? FyEnum.getCurrentYearStr() : FyEnum.getLastYearStr();
                String newbeginperiodtext=newyear+  PeriodLangENEnum.getMouthByIndex(Integer.parseInt(mouth));
                this.setLabelText("presetyear", newbeginperiodtext);
            }
        }
        // The year shown is startfy + 1996, so startfy 25 gives 2021; Chinese languages append the
        // localized year suffix.
        strStartfy = language ? String.valueOf(dt.getInt("startfy") + 1997 - 1) :
                dt.getInt("startfy") + 1997 - 1 + ResManager.loadKDString("年",
                        "ModelDetailsViewEditPlugin_4", "fi-bcm-formplugin", new Object[0]);
        this.setLabelText("startfy", strStartfy);
        this.setLabelText("modifier", dt.getString("modifier.name"));
        // Shows the modify time text up to its last '.', so a value ending in .0 loses that
        // ending.
        this.setLabelText("modifytime", dt.getString("modifytime").substring(0, dt.getString("modifytime").lastIndexOf('.')));
    }

    /**
     * dsum counts every listed dimension, ldsum counts those not flagged as system, and msum adds
     * up each dimension's members counted in its own member entity, leaving out entity members
     * flagged isexchangerate.
     */
    private void setDimensionData() {
        DynamicObjectCollection doc = this.queryDimensionData(this.mfilter);
        if (doc == null) {
            return;
        }
        int dsum = 0;
        int msum = 0;

        for (DynamicObject d : doc) {
            // The flag is read as text and parsed, so any value other than true (ignoring case)
            // counts as non-system.
            if (Boolean.parseBoolean(d.getString("issysdimension"))) {
                dsum++;
            }

            QFilter[] filters = null;
            QFilter dFilter = new QFilter("dimension", "=", Long.valueOf(d.getLong("id")));
            if ("bcm_entitymembertree".equals(d.getString("membermodel"))) {
                QFilter filter = new QFilter("isexchangerate", "=", false);
                filters = new QFilter[]{this.mfilter, filter, dFilter};
            } else {
                filters = new QFilter[]{this.mfilter, dFilter};
            }

            // membermodel names the entity holding this dimension's members, so each dimension
            // costs one count query.
            msum += this.querySizeFromModel(d.getString("membermodel"), filters);
        }

        // Example: 10 dimensions with 7 system ones give dsum 10 and ldsum 3. With ldsum 0, the
        // empty-state image and label are shown instead.
        this.setLabelText("dsum", doc.size() + "");
        this.setLabelText("ldsum", doc.size() - dsum + "");
        if (doc.size() - dsum == 0) {
            this.setVisible(false, "ldsum", "labeld");
            this.setVisible(true, "imaged1", "labeld1");
        } else {
            this.setVisible(true, "ldsum", "labeld");
            this.setVisible(false, "imaged1", "labeld1");
        }

        this.setLabelText("msum", msum + "");
    }

    private void setVisible(boolean value, String... ctlKeys) {
        this.getView().setVisible(Boolean.valueOf(value), ctlKeys);
    }

    /**
     * Counts rows through ORM without loading them; the first argument is only a query name.
     */
    private int querySizeFromModel(String entityName, QFilter[] qFilters) {
        return ORM.create().count("querySizeFromModel", entityName, qFilters);
    }

    /**
     * tsize counts every template of the model and bsize counts those with usage 1. Each count
     * toggles its own label pair against its own empty-state image pair.
     */
    private void setTemplateData() {
        int tsize = this.querySizeFromModel("bcm_templateentity", new QFilter[]{this.mfilter});
        QFilter filter1 = new QFilter("usage", "=", "1");
        int bsize = this.querySizeFromModel("bcm_templateentity", new QFilter[]{filter1, this.mfilter});
        this.setLabelText("tsize", tsize + "");
        if (tsize == 0) {
            this.setVisible(false, "tsize", "labeltsize");
            this.setVisible(true, "imaget1", "labelt1");
        } else {
            this.setVisible(true, "tsize", "labeltsize");
            this.setVisible(false, "imaget1", "labelt1");
        }

        this.setLabelText("bsize", bsize + "");
        if (bsize == 0) {
            this.setVisible(false, "bsize", "labelbsize");
            this.setVisible(true, "imaget2", "labelt2");
        } else {
            this.setVisible(false, "imaget2", "labelt2");
            this.setVisible(true, "bsize", "labelbsize");
        }

    }

    /**
     * Opens the base data form in edit status for the given primary key; the close callback uses
     * action id status, which closedCallBack matches.
     */
    private void showBaseView(ShowType showtype, String formid, Object pkid) {
        BaseShowParameter param = new BaseShowParameter();
        param.getOpenStyle().setShowType(showtype);
        param.setFormId(formid);
        param.setPkId(pkid);
        param.setStatus(OperationStatus.EDIT);
        param.setCloseCallBack(new CloseCallBack(this, "status"));
        this.getView().showForm(param);
    }

    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // Only a return value of success reloads the model header labels; all other counts stay as
        // they were.
        if (actionId.equals("status") && "success".equals(event.getReturnData())) {
            String modelId = this.getPageCache().get("KEY_MODEL_ID");
            this.setModelData(Long.parseLong(modelId));
        }

    }
    /**
     * The bill form id is applied only to a ListShowParameter. The cached model id and appPageId
     * go with formId and param to OpenMenuPageUtil.
     */
    private void showListView(String formId, FormShowParameter param, String billFormId) {
        if (param instanceof ListShowParameter) {
            ((ListShowParameter) param).setBillFormId(billFormId);
        }
        PageParamModel pageModel = new PageParamModel(getView(), true, this.getPageCache().get("KEY_MODEL_ID"),
                this.getPageCache().get("appPageId"), formId, param);
        OpenMenuPageUtil.showFormViewByParam(pageModel);
    }

    @Override
    public AbstractFormPlugin getPlugin() {
        return this;
    }
   
    /**
     * Counts templates of templatetype 2 into labelm11 and shows the first merge pair again that
     * setMergeData hid; with none, the empty-state image and label are shown.
     */
    private void setWorkPagper() {
    	QFilter q = new QFilter("templatetype", "=", "2");
        DynamicObjectCollection dc= QueryServiceHelper.query("bcm_templateentity", "id", new QFilter[]{q,this.mfilter});
        int i=dc.size();
        if(i!=0) {
        	this.setLabelText("labelm11", i + "");
        	this.setVisible(true,"labelm11","labelm12");
        	this.setVisible(false,"imagem1","labelm1");
        }else {
        	this.setVisible( false,"labelm11","labelm12");
        	this.setVisible( true,"imagem1","labelm1");
        }
        
    }
    
    /**
     * Same pattern as setWorkPagper, applied to bcm_checktmpl rows counted through ORM into the
     * second merge pair.
     */
    private void setChecktmpl() {
        int i=this.querySizeFromModel("bcm_checktmpl",mfilter.toArray());
        if(i!=0) {
        	this.setLabelText("labelm21", i + "");
        	this.setVisible(true,"labelm21","labelm22");
        	this.setVisible(false,"imagem2","labelm2");
        }else {
        	this.setVisible( false,"labelm21","labelm22");
        	this.setVisible( true,"imagem2","labelm2");
        }
    }
    
  
        
}
