/*
 * Holds one report tab's spreadsheet state and persists it in the page cache under its cacheKey
 * plus fixed suffixes, so the tab can be rebuilt on a later request. Only cacheKey and templateId
 * survive Java serialization; the spread manager, template, JSON, original serial and cache are
 * transient and reloaded lazily: the spread manager from the cached working serial, else from the
 * original serial, which itself comes from the cache or from the template's report data. After
 * deserialization setPageCache must be called before any getter that reads the cache.
 */
package kd.fi.bcm.formplugin.report.multi;

import java.io.Serializable;

import kd.bos.cache.ThreadCache;
import kd.bos.form.IPageCache;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 *
 * 多页签的数据模型，每个模型都存在缓存中
 * 多页签切换就是切换每个报表页签的模型， 并渲染到前端
 * 多页签的模型管理类是 
 * @see kd.fi.bcm.formplugin.report.multi.ReportTabSwitcher
 */
public class ReportTabModel implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final String SPREAD_SERIAL = "_spreadserial";
    public static final String SPREAD_JSON = "_spreadjson";
    public static final String ORI_SPREAD_SERIAL = "_ori_spreadserial";
    public static final String REPORT_TAB_MODEL = "report_tab_model";
    // 页签对应的报表对象
    private transient SpreadManager sm;
    // 模板对象
    private transient TemplateModel templateModel;
    // 执行体的缓存key
    private String cacheKey;
    // 源数据
    private transient String spreadJson;

    // 查询执行后的额报表对象json序列化值
    private transient String initSpreadModelSerial;
    // 缓存
    private transient IPageCache cache;
    // 是否改写了原始数据
    private transient boolean isOverWriteOriginalData = false;

    /**
     * Not transient, so after deserialization getTemplateModel can reload the template from this
     * id.
     */
    private Object templateId;

    public ReportTabModel(String cacheKey, IPageCache cache) {
        this.cacheKey = cacheKey;
        this.cache = cache;
    }

    public String getCacheKey() {
        return cacheKey;
    }

    public void setPageCache(IPageCache cache) {
        this.cache = cache;
    }

    // 设置报表对象
    public void setSpreadModel(SpreadManager sm) {
        this.sm = sm;
    }

    public TemplateModel getTemplateModel() {
        if (templateModel == null) {
            templateModel = ModelDataProvider.getTemplateModel(templateId);
        }
        return templateModel;
    }

    public void setTemplateModel(TemplateModel templateModel) {
        this.templateModel = templateModel;
        // Keeps templateId in step with the template, so a lazy reload later finds the same one.
        this.templateId = templateModel.getId();
    }

    public void setSpreadJson(String spreadJson) {
        this.spreadJson = spreadJson;
    }
    /**
     * Unlike the one-argument setter, this and the next overload also replace the original serial
     * and set the overwrite flag, so cache() then stores both under the ORI_SPREAD_SERIAL and
     * SPREAD_JSON keys.
     */
    public void setSpreadJson(String spreadJson, SpreadManager spread){
        this.spreadJson = spreadJson;
        setInitSpreadModelSerial(JsonSerializerUtil.toJson(spread));
        isOverWriteOriginalData = true;
    }
    public void setSpreadJson(String spreadJson, String spread){
        this.spreadJson = spreadJson;
        setInitSpreadModelSerial(spread);
        isOverWriteOriginalData = true;
    }

    public void initReportTabModel(String spreadJson, String spread, SpreadManager psm, boolean isOverWriteOriginalData){
        this.spreadJson = spreadJson;
        this.isOverWriteOriginalData = isOverWriteOriginalData;
        // A supplied psm is used as is; spread is only deserialized when psm is null.
        if (psm == null) {
            sm = JsonSerializerUtil.toSpreadManager(spread);
        } else {
            sm = psm;
        }
        // 清除报表对象上的过滤对象，并重新序列化
        if(sm.getFilter()!=null) {
            sm.setFilter(null);
            spread = JsonSerializerUtil.toJson(sm);
        }
        // The area manager's owner is set to the instance now held, so it points at this sm rather
        // than at any earlier copy.
        sm.getAreaManager().setSm(sm);
        setInitSpreadModelSerial(spread);
    }

    // 设置初始化报表的json值
    public void setInitSpreadModelSerial(String initSpreadModelSerial) {
        this.initSpreadModelSerial = initSpreadModelSerial;
    }

    // 获取报表对象
    public SpreadManager getSpreadModel() {
        if (sm == null) {
            // The working serial written by cache() takes precedence over the original data.
            String spreadSerial = cache.get(getCacheKey() + SPREAD_SERIAL);
            if (spreadSerial != null) {
                sm = JsonSerializerUtil.toSpreadManager(spreadSerial);
            } else {
                sm = JsonSerializerUtil.toSpreadManager(getOriginalSpreadModelSerial());
                // the template's report data may carry the sheet editor's filter; as in initReportTabModel the tab's own is built
                sm.setFilter(null);
            }
        }
        // The area manager link is restored on every call, also when sm was already held, and
        // skipped when there is no area manager.
        if (sm.getAreaManager() != null) {
            sm.getAreaManager().setSm(sm);
        }

        return sm;
    }

    /** 原始的value对象*/
    private String getOriginalSpreadModelSerial(){
        // The cache is read only while nothing is held; an empty cached value falls through to the
        // template's report data.
        if (initSpreadModelSerial == null) {
            initSpreadModelSerial = cache.get(getCacheKey() + ORI_SPREAD_SERIAL);
            if (StringUtils.isEmpty(initSpreadModelSerial)) {
                initSpreadModelSerial = this.getTemplateModel().getRptData();
            }
        }
        return initSpreadModelSerial;
    }

    /** value的json值*/
    public String getSpreadJson() {
        if (spreadJson == null) {
            spreadJson = cache.get(getCacheKey() + SPREAD_JSON);
            if (StringUtils.isEmpty(spreadJson)) {
                spreadJson = this.getTemplateModel().getRptSpreadJson();
            }
        }
        return spreadJson;
    }

    // 重置报表对象
    public void reInitSpreadModel() {
        SpreadManager initSm = JsonSerializerUtil.toSpreadManager(getOriginalSpreadModelSerial());
        // getSpreadModel runs before sm is replaced, so the filter carried over is the current
        // working model's, loading it from the cache first if needed.
        initSm.setFilter( getSpreadModel().getFilter());
        sm = initSm;
    }

    public void cache() {
        // Besides the thread-local entry, the page cache gets the byte-serialized object under the
        // bare cacheKey, which carries only the non-transient fields.
        ThreadCache.put(REPORT_TAB_MODEL + cacheKey, this);
        cache.put(getCacheKey(),  ObjectSerialUtil.toByteSerialized(this));
        // Without the overwrite flag the original serial and JSON are not written, and the getters
        // fall back to the template's data.
        if(isOverWriteOriginalData){
            if (initSpreadModelSerial != null) {
                cache.put(getCacheKey() + ORI_SPREAD_SERIAL, initSpreadModelSerial);
            }
            if(spreadJson != null){
                cache.put(getCacheKey() + SPREAD_JSON, spreadJson);
            }
        }

        if (sm != null) {
            cache.put(getCacheKey() + SPREAD_SERIAL, JsonSerializerUtil.toJson(sm));
        }
    }

    /**
     * Writes only the serialized object, leaving the spread serial and JSON entries as they were.
     */
    public void lightCache(){
        cache.put(getCacheKey(),  ObjectSerialUtil.toByteSerialized(this));
    }

}
