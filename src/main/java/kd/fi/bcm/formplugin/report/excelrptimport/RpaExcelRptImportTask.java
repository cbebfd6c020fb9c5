/*
 * Runs Excel report imports as a background schedule task. execute reads a list of serialized
 * contexts from the "ctx" parameter and turns each one into an ExcelRptImportContext through
 * buildExcelRptImportContext. It then passes each context to ExcelRptImportHandler.importRpt and
 * collects the map returned for each file. Progress is reported before each file, and a stop
 * request is checked between files. The outcome goes back as custom data holding either failRpts
 * or errorMsg.
 */
package kd.fi.bcm.formplugin.report.excelrptimport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ImportDataUnitEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ThrowableHelper;

/**
 * rpt导入后台调度任务类
 */
public class RpaExcelRptImportTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(RpaExcelRptImportTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        feedbackProgress( 0, ResManager.loadKDString("已经进入任务执行环节，开始执行任务","RpaExcelRptImportTask_0","fi-bcm-formplugin",new Object[0]), null);

        List<Map<String,Object>> ctxs = (List<Map<String,Object>>)params.get("ctx");
        List<Map<String,Object>> failRpts = new ArrayList<>(1);
        String errorMsg="";
        try {
            int i = 0;
            for (Map<String,Object> param : ctxs) {
                String desc = String.format(ResManager.loadKDString("开始导入第  %s 个文件","RpaExcelRptImportTask_1","fi-bcm-formplugin",new Object[0]),i+1);
                // Progress stays at 50 for every file; it does not grow with the file count.
                int progress = 50;
                feedbackProgress( progress, desc, null);
                if (isStop()){
                    stop();
                }

                ExcelRptImportContext ctx = buildExcelRptImportContext(param);
                Map<String,Object> failRpt = ExcelRptImportHandler.importRpt(ctx);
                // failRpts gets one entry per imported file, in input order.
                failRpts.add(failRpt);
                i++;
            }
        } catch (Exception e) {
            log.error(e);
            // Any other exception is rethrown as a KDBizException built from its first cause, so
            // no custom data is sent. A KDBizException's message is kept and reported instead.
            if (!(e instanceof KDBizException)) {
                throw new kd.bos.exception.KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
            }
            errorMsg = e.getMessage();
        }

        HashMap<String, Object> result = new HashMap<>(16);
        // When a business error occurred, the results of files already imported are not returned;
        // only errorMsg is sent.
        if(errorMsg.isEmpty()){
            result.put("failRpts", failRpts);
        }else{
            result.put("errorMsg", errorMsg);
        }
        feedbackCustomdata(result);

    }

    /**
     * Each dimension arrives as a map with "p1" as the id and "p2" as the number or name, which is
     * rebuilt into a Pair.
     */
    private ExcelRptImportContext buildExcelRptImportContext(Map<String,Object> param){
        Pair<Long, String> model=Pair.onePair((Long) ((Map)param.get("model")).get("p1"),(String) ((Map)param.get("model")).get("p2"));
        Pair<Long, String>  org = Pair.onePair((Long) ((Map)param.get("org")).get("p1"),(String) ((Map)param.get("org")).get("p2"));
        Pair<Long, String>  scene = Pair.onePair((Long) ((Map)param.get("scene")).get("p1"),(String) ((Map)param.get("scene")).get("p2"));
        Pair<Long, String> year = Pair.onePair((Long) ((Map)param.get("year")).get("p1"),(String) ((Map)param.get("year")).get("p2"));
        Pair<Long, String> period = Pair.onePair((Long) ((Map)param.get("period")).get("p1"),(String) ((Map)param.get("period")).get("p2"));
        Pair<Long, String> currency = Pair.onePair((Long) ((Map)param.get("currency")).get("p1"),(String) ((Map)param.get("currency")).get("p2"));
        Map<Long,String> all4Import = new HashMap<>(16);
        // After serialization the keys may be strings or longs; for example, the key "1001"
        // becomes 1001L and the value is kept.
        for(Map.Entry<Object, String> entry : ((Map<Object, String>) param.get("all4Import")).entrySet()){
            if(entry.getKey() instanceof String){
                all4Import.put(Long.parseLong((String) entry.getKey()),entry.getValue());
            }else{
                all4Import.put((Long) entry.getKey(),entry.getValue());
            }
        }
        Long fschemeid=(Long) param.get("scheme");
        String dataunitIndex = (String) param.get("dataunit");
        String url = (String) param.get("url");

        Map<String,Map<Integer,Pair<Integer,Integer>>> floatConfig = new HashMap<>(16);
        // Outer keys are sheet names; inner row keys may be strings or integers, and values are
        // maps with "p1" and "p2". For example, {"Sheet1": {"5": {p1:2, p2:3}}} becomes {"Sheet1":
        // {5: Pair(2,3)}}.
        for(Map.Entry<String, Map<Object, Pair<Integer,Integer>>> entry : ((Map<String, Map<Object, Pair<Integer,Integer>>>) param.get("floatConfig")).entrySet()){
            Map<Integer, Pair<Integer, Integer>> temp = new HashMap<>(16);
            for(Map.Entry<Object, Pair<Integer,Integer>> entry1: entry.getValue().entrySet()){
                if(entry1.getKey() instanceof String){
                    temp.put(Integer.parseInt((String)entry1.getKey()),Pair.onePair((Integer) ((Map)entry1.getValue()).get("p1"),(Integer) ((Map)entry1.getValue()).get("p2")));
                }else{
                    temp.put((Integer) entry1.getKey(),Pair.onePair((Integer) ((Map)entry1.getValue()).get("p1"),(Integer) ((Map)entry1.getValue()).get("p2")));
                }

            }
            floatConfig.put(entry.getKey(),temp);
        }
        // The constructor queries the database to resolve the organization and its base currency.
        ExcelRptImportContext ctx=new ExcelRptImportContext(model,org,scene,year,period,currency,fschemeid,url,all4Import);
        // The data unit is looked up from its string index.
        ctx.setDataUnit(ImportDataUnitEnum.getValueByIndex(dataunitIndex));
        ctx.setFloatConfig(floatConfig);
        ctx.setUserId(LongUtil.toLong(param.get("userId")));
        return ctx;
    }
}
