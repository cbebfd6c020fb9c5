package kd.fi.bcm.formplugin.report;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.integration.ExportFileRuleEnum;
import kd.fi.bcm.common.enums.integration.RpaIniFileEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.report.export.FYPeriodPair;
import kd.fi.bcm.formplugin.report.util.ReportDataSchemeUtil;

public class ReportMultiExportPlugin extends AbstractBaseFormPlugin {

    /**
     * A LinkedHashMap keeps the file type options in insertion order, which is the order the
     * filetype combo shows them. The map is static, so every instance of this plugin shares it.
     */
    protected static final Map<String, String> fileTypeMap = new LinkedHashMap<>(3);


    /**
     * 获取集成方案数据，设置下拉框。
     */
    private void setSchemeComboItem() {
        // 集成操作来源
        DynamicObject JQSource = QueryServiceHelper.queryOne("bcm_isproduct", "id", new QFilter[]{new QFilter("number", "=", "JQ")});
        // With no JQ source product there is nothing to filter on, so the scheme combo keeps its
        // current items.
        if (JQSource == null){
            return;
        }
        long id = JQSource.getLong("id");
        List<ComboItem> comboItems = new ArrayList<>();
        DynamicObjectCollection schemeList = QueryServiceHelper.query("bcm_isscheme", "id,number,name,versionnumber",
                new QFilter[]{new QFilter("model", "=", getModelId()), new QFilter("issrc", "=", id),
                        new QFilter("status", "=", "1")});
        for (DynamicObject dynObj : schemeList){
            ComboItem comboItem = new ComboItem();
            // The caption is number-name-V plus the version, e.g. S01-Group-V2, so several
            // versions of one scheme can be told apart.
            comboItem.setCaption(new LocaleString(dynObj.get("number")+"-"+dynObj.get("name")+"-V"+dynObj.get("versionnumber")));
            comboItem.setValue(dynObj.get("id").toString());
            comboItems.add(comboItem);
        }
        ComboEdit comboEdit = this.getControl("schemename");
        comboEdit.setComboItems(comboItems);
    }

    private void loadFileTypeCombo(String excelFileType) {

        List<ComboItem> comboItems = new ArrayList<>();

        fileTypeMap.forEach((k,v) -> {
            // 非集成类型时不提供文件类型4
            if (!"3".equals(excelFileType) && "4".equals(k)) {
                return;
            }
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(v));
            comboItem.setValue(k);
            comboItems.add(comboItem);
        });

        ComboEdit comboEdit = this.getControl("filetype");
        if (comboEdit != null) {
            comboEdit.setComboItems(comboItems);
            // 设置后检测是否仍能回显
            if ("4".equals(this.getModel().getValue("filetype")) && !"3".equals(excelFileType)) {
                this.getModel().setValue("filetype", "0");
            }
        }

    }

    private void setControlVisible() {
        String excelFileType = (String) this.getModel().getValue("excelfiletype");
        String fileType = (String) this.getModel().getValue("filetype");
        if ("3".equals(excelFileType)){
            //集成类型：显示集成报表执行方案、流程状态
            this.getView().setVisible(Boolean.TRUE,"schemename","entityflowstatus");
            // The ini controls are hidden first and then shown again below to match the file type,
            // so the result depends on this order.
            this.getView().setVisible(Boolean.FALSE,"createinifile","mergeinifile","inientitycoderule","iniclick","reportdata","pack_download");
            // 文件类型4时只显示ini组织编码规则配置
            if ("4".equals(fileType)) {
                this.getView().setVisible(true, "inientitycoderule", "iniclick");
                this.getView().setVisible(false,"createinifile","mergeinifile","labelap21221","fileclick","labelap2122","sheetclick","fileaddress");
            } else {
                this.getView().setVisible(true,"createinifile","mergeinifile","inientitycoderule","iniclick","labelap21221","fileclick","labelap2122","sheetclick","fileaddress");
            }
        } else {
            //非集成类型：显示文件名、sheet名命名规则及报表数据，隐藏集成相关配置
            if (this.getView().getFormShowParameter().getFormId().equals("bcm_reportlistmultiprint")){
                this.getView().setVisible(Boolean.FALSE,"pack_download");
                this.getView().setVisible(Boolean.TRUE,"sheetclick","fileclick","reportdata","labelap2122","labelap21221");
            }else {
                this.getView().setVisible(Boolean.TRUE,"sheetclick","fileclick","reportdata","labelap2122","labelap21221","pack_download");
            }
            this.getView().setVisible(Boolean.FALSE,"schemename","entityflowstatus","createinifile","mergeinifile","inientitycoderule","iniclick","fileaddress");
        }
    }

    private void refreshTempWithJQ(List<Object> tempList) {
        // Only the first org id is used below; it is turned into its base entity member, so the
        // org entry always ends with the rows built from that single member.
        Long[] orgIds = ((JSONArray) getView().getFormShowParameter().getCustomParam("org")).toArray(new Long[]{});
        Object[] tempIds = tempList.toArray();
        Map<Object, DynamicObject> map = TemplateServiceHelper.getTemplates(tempIds);
        // When no template is found the report entry is left as it was, not emptied.
        if (map.size() > 0) {
            // The template service returns a map whose order is not relied on; copying by the
            // incoming id order keeps the report rows in the order the caller passed. An id with
            // no template still gets a key here, mapped to null.
            Map<Object, DynamicObject> sortMap = new LinkedHashMap<>(16);
            for (Object id : tempIds) {
                sortMap.put(id, map.get(id));
            }
            EntryGrid reportEntryGrid = this.getView().getControl("reportentry");
            // Existing rows are cleared before the new batch is created, so the grid holds exactly
            // one row per template rather than appending to an earlier load.
            reportEntryGrid.getModel().deleteEntryData("reportentry");
            reportEntryGrid.getModel().batchCreateNewEntryRow("reportentry", sortMap.size());
            this.initEntryModel("report_number", reportEntryGrid, sortMap.size(), sortMap, null);
        }
        if (orgIds != null && orgIds.length > 0) {
            // 设置组织分录
            long entityBaseMemberId = TreeStructureServiceHelper.getEntityBaseMemberId(orgIds[0]);
            Map<Object, DynamicObject> orgMap = this.getBaseOrgMap(new Object[]{entityBaseMemberId});
            this.getView().setVisible(Boolean.TRUE, "cynumber");
            this.getView().setVisible(Boolean.TRUE, "org_ec");


            EntryGrid orgEntryGrid = this.getView().getControl("orgentry");
            orgEntryGrid.getModel().deleteEntryData("orgentry");
            orgEntryGrid.getModel().batchCreateNewEntryRow("orgentry", orgMap.size());
            this.initEntryModel("org_number", orgEntryGrid, orgMap.size(), orgMap, null);
            this.initShowFiledControl();
            DynamicObjectCollection doc = this.getModel().getEntryEntity("orgentry");
            for (DynamicObject value : doc) {
                // An org with no currency keeps an empty cynumber instead of failing on the null
                // currency.
                if(value.getDynamicObject("org_number").getDynamicObject("currency")==null)
                {
                    continue;
                }
                String cyNumber=value.getDynamicObject("org_number").getDynamicObject("currency").getString("number");
                value.set("cynumber",cyNumber);
            }
            // The values were set directly on the entry objects, so the grid is refreshed
            // explicitly to show them.
            this.getView().updateView("orgentry");
        }
    }


    private void setAllCheckbox(boolean value) {
        // The checkbox keys are box_ followed by each status number, so all of them are set from
        // one value.
        for (ReportStatusEnum reportStatusEnum : ReportStatusEnum.values()) {
            this.setCheckbox("box_" + reportStatusEnum.number(), value);
        }
    }

    private void setCheckbox(String key, boolean value) {
        // A box_ key is set only when the form really has that property, so status values without
        // a checkbox on this form are skipped and do not fail.
        DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
        IDataEntityProperty iDataEntityProperty = properties.get(key);
        if (iDataEntityProperty != null) {
            this.getModel().setValue(key, value);
            this.getView().updateView(key);
        }
    }

    private void setLabelName(String excelfiletype) {
        Label sheetclicklabel = this.getView().getControl("sheetclick");
        Label fileclicklabel = this.getView().getControl("fileclick");
        if ("0".equals(excelfiletype)) {

            // Each branch holds the same four cache entries: the serialized selection the rule
            // dialog pre-selects, and the joined rule string. The file rule is joined with "_",
            // e.g. yearname_periodname_orgnumber, and the sheet rule with no separator.
            List<String> sheetRuleNumbers = Lists.newArrayList("reportname");// 默认sheetname
            List<String> fileRuleNumbers = Lists.newArrayList("yearname", "periodname", "orgnumber");// 默认文件名
            Map<String, String> caches = new HashMap<>(16);
            caches.put("fileruleselect", toByteSerialized(fileRuleNumbers));
            caches.put("sheetruleselect", toByteSerialized(sheetRuleNumbers));
            caches.put("filerule", String.join("_", fileRuleNumbers));
            caches.put("sheetrule", String.join("", sheetRuleNumbers));
            this.getPageCache().put(caches);

            // 组合显示
            String fileClick = ResManager.loadKDString("财年名称_期间名称_组织编码", "ReportMultiExportPlugin_0", "fi-bcm-formplugin", new Object[0]);
            String sheetClick = ResManager.loadKDString("报表名称", "ReportMultiExportPlugin_1", "fi-bcm-formplugin", new Object[0]);

            fileclicklabel.setText(fileClick);
            sheetclicklabel.setText(sheetClick);
            // 缓存中文
            this.saveFileNameRule("filerule", "_", fileRuleNumbers, "", fileClick);
            this.saveFileNameRule("sheetrule", "", sheetRuleNumbers, "", sheetClick);
        } else if ("1".equals(excelfiletype)) {

            List<String> sheetRuleNumbers = Lists.newArrayList("orgnumber");// 默认sheetname
            List<String> fileRuleNumbers = Lists.newArrayList("yearname", "periodname", "reportname");// 默认文件名
            Map<String, String> caches = new HashMap<>(16);
            caches.put("fileruleselect", toByteSerialized(fileRuleNumbers));
            caches.put("sheetruleselect", toByteSerialized(sheetRuleNumbers));
            caches.put("filerule", String.join("_", fileRuleNumbers));
            caches.put("sheetrule", String.join("", sheetRuleNumbers));
            this.getPageCache().put(caches);

            // 组合显示
            String fileClick = ResManager.loadKDString("财年名称_期间名称_报表名称", "ReportMultiExportPlugin_8", "fi-bcm-formplugin", new Object[0]);
            String sheetClick = ResManager.loadKDString("组织编码", "ReportMultiExportPlugin_9", "fi-bcm-formplugin", new Object[0]);

            fileclicklabel.setText(fileClick);
            sheetclicklabel.setText(sheetClick);
            // 缓存中文
            this.saveFileNameRule("filerule", "_", fileRuleNumbers, "", fileClick);
            this.saveFileNameRule("sheetrule", "", sheetRuleNumbers, "", sheetClick);
        } else if ("2".equals(excelfiletype)) {

            List<String> sheetRuleNumbers = Lists.newArrayList("yearname", "periodname");// 默认sheetname
            List<String> fileRuleNumbers = Lists.newArrayList("orgnumber", "reportname");// 默认文件名
            Map<String, String> caches = new HashMap<>(16);
            caches.put("fileruleselect", toByteSerialized(fileRuleNumbers));
            caches.put("sheetruleselect", toByteSerialized(sheetRuleNumbers));
            caches.put("filerule", String.join("_", fileRuleNumbers));
            caches.put("sheetrule", String.join("", sheetRuleNumbers));
            this.getPageCache().put(caches);

            // 组合显示
            String fileClick = ResManager.loadKDString("组织编码_报表名称", "ReportMultiExportPlugin_10", "fi-bcm-formplugin", new Object[0]);
            String sheetClick = ResManager.loadKDString("财年名称期间名称", "ReportMultiExportPlugin_11", "fi-bcm-formplugin", new Object[0]);

            fileclicklabel.setText(fileClick);
            sheetclicklabel.setText(sheetClick);
            // 缓存中文
            this.saveFileNameRule("filerule", "_", fileRuleNumbers, "", fileClick);
            this.saveFileNameRule("sheetrule", "", sheetRuleNumbers, "", sheetClick);
        } else if ("3".equals(excelfiletype)) {

            List<String> sheetRuleNumbers = Lists.newArrayList("reportname");// 默认sheetname
            List<String> fileRuleNumbers = Lists.newArrayList(ExportFileRuleEnum.ORG_NAME.getCode(), ExportFileRuleEnum.REPORTDATATYPE.getCode());// 默认文件名
            Map<String, String> caches = new HashMap<>(16);
            caches.put("fileruleselect", toByteSerialized(fileRuleNumbers));
            // Only this branch caches connectstr; the file rule dialog reads it. For the other
            // types that entry stays as it was before.
            caches.put("connectstr", "_");
            caches.put("sheetruleselect", toByteSerialized(sheetRuleNumbers));
            caches.put("filerule", String.join("_", fileRuleNumbers));
            caches.put("sheetrule", String.join("", sheetRuleNumbers));
            this.getPageCache().put(caches);

            // 组合显示
            String fileClick = ResManager.loadKDString("组织名称_报表数据", "ReportMultiExportPlugin_41", "fi-bcm-formplugin", new Object[0]);
            String sheetClick = ResManager.loadKDString("报表名称", "ReportMultiExportPlugin_1", "fi-bcm-formplugin", new Object[0]);

            fileclicklabel.setText(fileClick);
            sheetclicklabel.setText(sheetClick);
            // 缓存中文
            this.saveFileNameRule("filerule", "_", fileRuleNumbers, "", fileClick);
            this.saveFileNameRule("sheetrule", "", sheetRuleNumbers, "", sheetClick);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("bar_confirm".equals(key)) {
            this.getView().showLoading(new LocaleString(ResManager.loadKDString("导出中", "ReportMultiExportPlugin_7", "fi-bcm-formplugin", new Object[0])));
            // The isExportV0 parameter of the current model chooses the export path; the default,
            // when it is false, is the newer path.
            if(!ConfigServiceHelper.getBoolParam(getModelId(), "isExportV0")){
                this.initAndRefreshSpeadReport();
            }else{
                this.initAndRefreshSpeadReportV0();
            }
            // The loading mask is hidden only when the export returns normally; an exception from
            // either path leaves the mask up.
            this.getView().hideLoading();
        } else if ("filterdim".equals(key)){
            int[] selectIndexs = ((EntryGrid) this.getView().getControl("reportentry")).getSelectRows();
            // Only the first selected row is used. With no selection, index 0 does not exist and
            // this throws.
            long tempId = ((DynamicObject) this.getModel().getEntryEntity("reportentry").get(selectIndexs[0])).getLong("report_number.id");
            // An id of 0 means the row's template reference no longer resolves, so the dialog is
            // not opened.
            if (tempId == 0){
                this.getView().showErrorNotification(ResManager.loadKDString("该模板已被删除。", "ReportMultiExportPlugin_53", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            String filterdimdata = ((DynamicObject) this.getModel().getEntryEntity("reportentry").get(selectIndexs[0])).getString("filterdimdata");

            FormShowParameter fp = new FormShowParameter();
            fp.setFormId("bcm_rptfilterdimsetting");
            fp.setCustomParam("KEY_MODEL_ID",getModelId());
            fp.setCustomParam("tempid",tempId);
            fp.setCustomParam("filterdimdata",filterdimdata);
            fp.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack closeCallBack = new CloseCallBack(this, key);
            fp.setCloseCallBack(closeCallBack);
            // 显示
            this.getView().showForm(fp);
        }
        else {
            // Any other clicked key opens the naming rule dialog; keys it does not recognise still
            // open it with the base parameters only.
            showFileSheetNameRuleView(key);
        }
    }

    public void showFileSheetNameRuleView(String key) {
        FormShowParameter fp = new FormShowParameter();
        fp.setFormId("bcm_filesheetnamerule");
        fp.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, key);
        fp.setCloseCallBack(closeCallBack);
        Map<String, Object> params = new HashMap<>(16);
        params.put("filestyle", this.getModel().getValue("excelfiletype"));

        if (isFromWorkPaper()) {
            params.put("isFromWorkPaper", isFromWorkPaper());
        }

        if ("fileclick".equals(key)) {
            params.put("connectstr", this.getPageCache().get("connectstr"));
            params.put("txt", this.getPageCache().get("fileruletxt"));
            params.put("defaultruleselect", this.getPageCache().get("fileruleselect"));
            params.put("issheetclick", Boolean.FALSE);
            // The file style is the raw excelfiletype value, so this matches only when that value
            // is the string "3".
            if("3".equals(params.get("filestyle"))){
                params.put("isRpaSchemeType","1");
            }
            fp.setCaption(ResManager.loadKDString("文件命名规则-文件名", "ReportMultiExportPlugin_12", "fi-bcm-formplugin", new Object[0]));
        } else if ("sheetclick".equals(key)) {
            params.put("connectstr", this.getPageCache().get("sheetconectstr"));
            params.put("txt", this.getPageCache().get("sheetruletxt"));
            params.put("defaultruleselect", this.getPageCache().get("sheetruleselect"));
            params.put("issheetclick", Boolean.TRUE);
            fp.setCaption(ResManager.loadKDString("文件命名规则-文件内sheet工作表名", "ReportMultiExportPlugin_13", "fi-bcm-formplugin", new Object[0]));
        } else if ("iniclick".equals(key)) {
            // ini文件组织编码规则，未配置时取默认规则
            Long schemeid = getIsSchemeId();
            // 0 stands for no scheme chosen; the error stops the dialog before any query runs.
            if(schemeid == 0){
                throw new KDBizException(ResManager.loadKDString("请选择集成方案。", "ReportMultiExportPlugin_34", "fi-bcm-formplugin", new Object[0]));
            }
            // The form id set above is replaced, so this key opens the ini naming rule form and
            // not the file and sheet rule form.
            fp.setFormId("bcm_isinienamerule");
            List<String> selectList = new LinkedList<>();
            QFilter pf = new QFilter("scheme", "=", schemeid);
            DynamicObjectCollection datas = QueryServiceHelper.query("bcm_iniruledata", "value", new QFilter[]{pf}, "ordernum asc");
            // The stored rule values are read in ordernum order; when the scheme has none, the
            // enterprise code and report type code pair is used as the default rule.
            if(!datas.isEmpty()){
                for (DynamicObject data : datas) {
                    selectList.add(data.getString("value"));
                }
            }else{
                selectList.add(RpaIniFileEnum.ENTERPRISECODE.getCode());
                selectList.add(RpaIniFileEnum.REPORTTYPECODE.getCode());
            }
            params.put("defaultruleselect", selectList);
            fp.setCaption(ResManager.loadKDString("久其组织编码规则", "ISDimMemberAndComSettingPlugin_28", "fi-bcm-formplugin", new Object[0]));
        }
        fp.setCustomParams(params);
        // 显示
        this.getView().showForm(fp);
    }

    /**
     * 初始化报表数据选择方案：默认币别取DC，没有时取EC，并加载报表数据下拉项
     */
    public void initDataScheme() {
        this.getView().setVisible(false,"currency");
        //设置币别
        QFBuilder qfBuilder = new QFBuilder("model","=",getModelId());
        qfBuilder.add("number","=","DC");
        DynamicObject cyDy = BusinessDataServiceHelper.loadSingle("bcm_currencymembertree", "id,number,name", qfBuilder.toArray());
        // DC is the first choice and EC the fallback; if neither exists, currency is set to null.
        if(cyDy==null)
        {
            qfBuilder = new QFBuilder("model","=",getModelId());
            qfBuilder.add("number","=","EC");
            cyDy = BusinessDataServiceHelper.loadSingle("bcm_currencymembertree", "id,number,name", qfBuilder.toArray());
        }
        this.getModel().setValue("currency", cyDy);
        // 加载下拉框项点
        ComboEdit combo = (ComboEdit) this.getView().getControl("reportdata");
        List<ComboItem> comboItems = getShortcutSelectItems();
        combo.setComboItems(comboItems);
        this.getView().updateView("reportdata");
        // 没有下拉项时不设置默认值
        if (comboItems.isEmpty()) {
            return;
        }
        //设置默认值
        this.getModel().setValue("reportdata",comboItems.get(0).getValue());
    }

    private List<ComboItem> getShortcutSelectItems() {
        List<ComboItem> list = new ArrayList<>();
        ReportDataSelectScheme rdss = ReportDataSchemeUtil.getReportDataSelectScheme(new SchemeContext(getModelId()),"2");
        list.addAll(rdss.getExportComboItems());
        // The selected scheme is cached in the page cache, and the items are taken from it.
        rdss.cacheReportDataSelectScheme(this.getPageCache());
        return list;
    }

    public boolean isReport = false;
    String excelfiletype;
    List<FYPeriodPair> fyPeriodPairs;
    Map<String, DynamicObject> auditMap = new HashMap<>(16);
    Map<String, DynamicObject> processMap = new HashMap<>(16);
    String rptType = null;
    protected DynamicObject startYear;
    protected DynamicObject endYear;
    protected DynamicObject startPeriod;
    protected DynamicObject endPeriod;
    protected DynamicObjectCollection tempDoc;
    protected DynamicObjectCollection orgDoc;
    protected String sourcestyle = "1";
    protected String floatdisplay = "0";
    protected String filetype = "3";
    /**
     * Default report data type for the export, used until the form picks another.
     */
    protected static final String defalutDataType="ERpt#ATTotal";
    protected String reportDataType = defalutDataType;
    protected String watermark;

}
