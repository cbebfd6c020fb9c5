/*
 * Builds a ReportTabModel for a report tab by choosing which spread JSON and serialized sheet data
 * to load. For a REPORT tab it first reads the saved report row and rebuilds its float records,
 * reprocessing formulas when the org has its own template. If that yields no JSON, or the tab is
 * of another type, dealString initializes from the template. dealString picks between the org
 * template, a template saved by dimension, or the new my-template mode. Results pass between the
 * two methods as a map keyed spreadjson, data, sm and isFromTemplateModel.
 */
package kd.fi.bcm.formplugin.report.multi;

import com.google.common.collect.Table;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.MyTemplateUtil;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatUtil;
import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;
import kd.fi.bcm.spread.datacollect.SpecialCalLogic;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;

public class ModelDataProvider {

    public static final String SPREADJSON = "spreadjson";
    public static final String DATA = "data";

    /**
     * The last argument to initReportTabModel is the inverse of isFromTemplateModel. That flag
     * stays false whenever saved report JSON was used, and otherwise takes dealString's value.
     */
    public ReportTabModel query4Cache(ReportTabInfo tab,IPageCache cache) {
        ReportTabModel item = new ReportTabModel(tab.getTabKey(),cache);
        TemplateModel template = getTemplateModel(tab.getTemplateId());
        String spreadSerial = null;
        String spreadJson = null;
        SpreadManager sm = null;
        boolean isFromTemplateModel = false;
        String orgid = tab.getOrg();
        if (ReportModelTypeEnum.REPORT == tab.getModelType()) {
            // Only the first row for the report id is read. Try-with-resources closes the DataSet
            // even when processing throws.
            try(DataSet ds = QueryServiceHelper.queryDataSet("", "bcm_reportentity",SPREADJSON + "," + DATA,
                    new QFilter("id","=", ConvertUtil.convertObjToLong(tab.getReportId())).toArray(),null)){
                if(ds.hasNext()){
                    Row row = ds.next();
                    Tuple<String, String,SpreadManager> tuple= AutoFloatUtil.dealAlternateFloatRecordV2(template,row.getString(DATA), row.getString(SPREADJSON));
                    spreadSerial = tuple.p1;
                    spreadJson = tuple.p2;
                    sm=tuple.p3;
                    // getOrg must yield a numeric string here, or Long.parseLong throws
                    // NumberFormatException.
                    DynamicObject orgTmp=MyTemplateUtil.getOwnOrgTemplate(template, Long.parseLong(orgid));
                    String dealJson=null;
                    if(orgTmp!=null) {
                        if(!StringUtils.isEmpty(spreadJson)) {
                            // The float step may return no SpreadManager; one is then deserialized
                            // from the data so the formulas can be reprocessed.
                            if(sm==null) {
                                sm=JsonSerializerUtil.toSpreadManager(spreadSerial);
                            }
                            dealJson=TempFormulaUtil.dealSpreadJson(sm,spreadJson);
                        }
                    }
                    // With no org template the saved JSON is kept. With one, the reprocessed JSON
                    // replaces it. When the saved JSON is empty, the template's report JSON is
                    // used.
                    spreadJson=(!StringUtils.isEmpty(spreadJson))?(orgTmp==null)?spreadJson:dealJson:template.getRptSpreadJson();
                }
            }
        }

        // Reached when the tab is not REPORT, when no report row exists, or when every source
        // above left the JSON empty.
        if(StringUtils.isEmpty(spreadJson)) {
            //没有报表数据时按模板初始化
          Map<String, Object> stringMap = dealString(template, orgid);
          spreadJson = (String) stringMap.get(SPREADJSON);
          spreadSerial = (String) stringMap.get(DATA);
          sm = (SpreadManager)stringMap.get("sm");
          // The flag travels through the map as a string and is parsed back here.
          isFromTemplateModel = Boolean.parseBoolean((String) stringMap.get("isFromTemplateModel"));
        }

        item.initReportTabModel(spreadJson,spreadSerial,sm,!isFromTemplateModel);
        item.setTemplateModel(template);
        return item;
    }

    /**
     *
     * @param template 模版
     * @param orgid 组织id
     * @return 初始化好的模版字符串
     */
    public static Map<String, Object> dealString(final TemplateModel template, final String orgid) {
        final Map<String, Object> map = new HashMap<>(8);
        SpreadManager sm = null;
        String  spreadJson = template.getRptSpreadJson();
        String spreadSerial = null;
        // The template's report data is preferred, and its plain data is used only when the report
        // data is empty.
        if (StringUtils.isNotEmpty(template.getRptData())) {
            spreadSerial = template.getRptData();
        }else {
            spreadSerial = template.getData();
        }
        boolean isFromTemplateModel = true;

        DynamicObject orgTmp=MyTemplateUtil.getOwnOrgTemplate(template, Long.parseLong(orgid));

        //3种保存模版
            if(orgTmp!=null) {
                // An org template without its own data takes formulas and locks from the template
                // data. The JSON is then rewritten for those cells on the first sheet.
                if (StringUtils.isEmpty(orgTmp.getString(DATA))) {
                    //组织模版没有data时, 按模版的data加载公式和锁定
                    sm = JsonSerializerUtil.toSpreadManager(spreadSerial);
                    List<Cell> cells = SpecialCalLogic.loadMyTemplateFormulasAndLocks(sm, template.getModelId(), template.getId(), Long.parseLong(orgid), true);
                    spreadJson = TempFormulaUtil.dealSpreadJson(cells, sm.getBook().getSheet(0).getSheetName(), spreadJson);
                }else{
                    //使用组织模版保存的spreadjson和data
                    spreadJson = orgTmp.getString(SPREADJSON);
                    spreadSerial = orgTmp.getString(DATA);
                    sm = JsonSerializerUtil.toSpreadManager(spreadSerial);
                }
                //后继会更新sm中的公式(若新模型没有这个公司了,sm中的公式序列要清掉,否则保存的时候出错)
                spreadJson = TempFormulaUtil.removeAccFormula(sm, spreadJson);
                //sm中会带上公式数据, 一并传到前端
                spreadSerial = JsonSerializerUtil.toJson(sm);
                isFromTemplateModel = false;
            } else if (template.isSaveByDim()){
                //按维度保存的模版
                sm = JsonSerializerUtil.toSpreadManager(spreadSerial);
                // For a template saved by dimension, locks are applied only when the model enables
                // the new my-template parameter.
                if (ConfigServiceHelper.getBoolParam(template.getModelId(),"isSupportNewMytemplate")) {
                    //处理锁
                    List<Cell> cells = SpecialCalLogic.loadMyTemplateFormulasAndLocks(sm, template.getModelId(), template.getId(), Long.parseLong(orgid), true);
                    spreadJson = TempFormulaUtil.dealSpreadJson(cells, sm.getBook().getSheet(0).getSheetName(), spreadJson);
                }
                final Table table = TempFormulaUtil.collectFormulas(template, sm, Long.parseLong(orgid));
                //没有收集到公式时跳过
                if (null != table) {
                    final Map<String, String> managerAndSpreadJson = TempFormulaUtil.dealSpreadManagerAndSpreadJson(table, sm, spreadJson);
                    spreadJson = managerAndSpreadJson.get(SPREADJSON);
                    isFromTemplateModel = false;
                }
                spreadSerial = JsonSerializerUtil.toJson(sm);
            } else if (ConfigServiceHelper.getBoolParam(template.getModelId(),"isSupportNewMytemplate")){
                //启用新版我的模版时, 生成新的spreadjson和data
                sm = JsonSerializerUtil.toSpreadManager(spreadSerial);
                List<Cell> cells = SpecialCalLogic.loadMyTemplateFormulasAndLocks(sm, template.getModelId(),template.getId(), Long.parseLong(orgid), true);
                spreadJson = TempFormulaUtil.dealSpreadJson(cells, sm.getBook().getSheet(0).getSheetName(), spreadJson);
                spreadSerial = JsonSerializerUtil.toJson(sm);
            }
        map.put(SPREADJSON, spreadJson);
        map.put(DATA, spreadSerial);
        map.put("sm", sm);
        map.put("isFromTemplateModel", Boolean.toString(isFromTemplateModel));
        return map;
    }

    //以下方法实际调用的是TemplateUtil中的方法
    public static List<TemplateModel> batchGetTemplateModel(List<Long> templateIds,Long modelId) {
        return TemplateUtil.batchGetTemplateModel(templateIds, modelId,true);
    }

    public static TemplateModel getTemplateModel(Object templateId) {
        return TemplateUtil.getTemplateModel(templateId);
    }

}
