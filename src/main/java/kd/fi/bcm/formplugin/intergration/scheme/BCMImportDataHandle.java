/*
 * Template for loading Excel rows, held as a JSON array, into a form's data model. A subclass
 * supplies validate, preData and fillData, and handle calls them in that order inside one trace
 * span. If validate returns false, nothing else runs and nothing is logged. The span cost is
 * logged once after preData and again for the fill step.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import com.alibaba.fastjson.JSONArray;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * @description: BCM导入数据处理类
 */
abstract class BCMImportDataHandle {
    protected IFormView formView;
    protected IDataModel dataModel;
    protected JSONArray excelData;
    //缓存已处理过的服务数据
    protected Map<String, Map<String, Object>> dataCache = new HashMap<>();
    /**
     * Starts as an empty map, so subclasses built with the three-argument constructor can still
     * read it. The four-argument constructor replaces it with the caller's map.
     */
    protected Map<String, Object> custom = new HashMap<>();
    protected static final Log logger = LogFactory.getLog(BCMImportDataHandle.class);

    public BCMImportDataHandle(IFormView formView, IDataModel dataModel, JSONArray excelData, Map<String, Object> custom) {
        this(formView, dataModel, excelData);
        this.custom = custom;
    }

    public BCMImportDataHandle(IFormView formView, IDataModel dataModel, JSONArray excelData) {
        this.formView = formView;
        this.dataModel = dataModel;
        this.excelData = excelData;
    }

    /**
     * Gate for handle: returning false skips preData, fillData and both timing logs.
     */
    protected abstract boolean validate();

    public void handle() {
        if (validate()) {
            try (TraceSpan span = Tracer.create("BCM", "kd.fi.bcm.formplugin.intergration.scheme.BCMImportDataHandle.handle")) {
                span.addTag("key", this.getClass().getName());
                // 执行前置数据获取方法
                preData();
                // 导入批量数据
                long start = span.getCost();
                logger.info("load data speed " + start);
                // fillData runs between beginInit and endInit so bulk writes to the model happen
                // in init mode; endInit runs even when fillData throws.
                dataModel.beginInit();
                try {
                    fillData();
                } finally {
                    dataModel.endInit();
                }
                // Subtracting start, which is the span cost up to the end of preData, gives the
                // time taken by the init-mode fill alone.
                long end = span.getCost();
                logger.info("load data speed " + (end - start));
            }
        }
    }

    protected abstract void preData();

    protected abstract void fillData();
}
