/*
 * Holds the spreadsheet state of one tab and mirrors it into the page cache under keys built from
 * the cache key. The serializable fields are stored under the key itself. The spread JSON, the
 * original data and the current data are transient, so they go under suffixed keys instead.
 * Getters load lazily: the current spread manager comes from the current-data key when present,
 * and from the original data otherwise. cache() writes the whole state, and lightCache() rewrites
 * only the serialized fields.
 */
package kd.fi.bcm.formplugin.invest.multi;

import java.io.Serializable;

import kd.bos.cache.ThreadCache;
import kd.bos.form.IPageCache;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;

public class SheetTabModel implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final String SPREAD_SERIAL = "_spreadserial";// 单据当前数据
    public static final String SPREAD_JSON = "_spreadjson";// 单据当前模型结构
    public static final String ORI_SPREAD_SERIAL = "_ori_spreadserial";// 单据初始化数据
    public static final String REPORT_TAB_MODEL = "report_tab_model";

    // 电子表格模型
    private transient SpreadManager sm;
    private transient TemplateModel templateModel;

    /**
     * Serialized, and the base of every cache key this model writes; SheetDataProvider sets it to
     * the tab key.
     */
    private String cacheKey;
    // modelid
    private String modelid;
    // 状态
    private String status;

    private String name;
    // cache
    private transient String spreadJson;
    private transient String initSpreadModelSerial;
    private transient IPageCache cache;
    /**
     * When true, cache() also writes the original data and the JSON. The field is transient, so a
     * deserialized model reads false until a setter or initReportTabModel sets it.
     */
    private transient boolean isOverWriteOriginalData = false;

    public SheetTabModel(String cacheKey, IPageCache cache) {
        this.cacheKey = cacheKey;
        this.cache = cache;
    }

    public String getCacheKey() {
        return this.cacheKey;
    }

    public void setPageCache(IPageCache cache) {
        this.cache = cache;
    }

    public void setSpreadModel(SpreadManager sm) {
        this.sm = sm;
    }

    /**
     * @return the modelid
     */
    public String getModelid() {
        return modelid;
    }

    /**
     * @param modelid the modelid to set
     */
    public void setModelid(String modelid) {
        this.modelid = modelid;
    }

    /**
     * @return the status
     */
    public String getStatus() {
        return status;
    }

    /**
     * @param status the status to set
     */
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the templateModel
     */
    public TemplateModel getTemplateModel() {
        return templateModel;
    }

    /**
     * @param templateModel the templateModel to set
     */
    public void setTemplateModel(TemplateModel templateModel) {
        this.templateModel = templateModel;
    }

    public void setSpreadJson(String spreadJson) {
        this.spreadJson = spreadJson;
    }

    /**
     * Stores the serialized form of the given manager as the new original data; sm itself is not
     * changed.
     */
    public void setSpreadJson(String spreadJson, SpreadManager spread) {
        this.spreadJson = spreadJson;
        setInitSpreadModelSerial(JsonSerializerUtil.toJson(spread));
        isOverWriteOriginalData = true;
    }

    public void setSpreadJson(String spreadJson, String spread) {
        this.spreadJson = spreadJson;
        setInitSpreadModelSerial(spread);
        isOverWriteOriginalData = true;
    }

    /**
     * Builds sm from the given data right away, so the current state starts out equal to the
     * original.
     */
    public void initReportTabModel(String spreadJson, String spread, boolean isOverWriteOriginalData) {
        this.spreadJson = spreadJson;
        this.setInitSpreadModelSerial(spread);
        this.isOverWriteOriginalData = isOverWriteOriginalData;
        sm = JsonSerializerUtil.toSpreadManager(spread);
    }

    public void setInitSpreadModelSerial(String initSpreadModelSerial) {
        this.initSpreadModelSerial = initSpreadModelSerial;
    }

    /**
     * For example, with key "t1" it reads "t1_spreadserial"; if that is absent it uses the
     * original data held in memory or "t1_ori_spreadserial". The result is kept, so later changes
     * to the cache are not seen by this instance.
     */
    public SpreadManager getSpreadModel() {
        if (this.sm == null) {
            String spreadSerial = null;
            spreadSerial = cache.get(this.getCacheKey() + SheetTabModel.SPREAD_SERIAL);
            if (spreadSerial != null) {
                this.sm = JsonSerializerUtil.toSpreadManager(spreadSerial);
            } else {
                this.sm = JsonSerializerUtil.toSpreadManager(this.getOriginalSpreadModelSerial());
            }
        }
        return this.sm;
    }

    private String getOriginalSpreadModelSerial() {
        if (this.initSpreadModelSerial == null) {
            initSpreadModelSerial = cache.get(this.getCacheKey() + ORI_SPREAD_SERIAL);
        }
        return this.initSpreadModelSerial;
    }

    public String getSpreadJson() {
        if (this.spreadJson == null) {
            spreadJson = cache.get(this.getCacheKey() + SheetTabModel.SPREAD_JSON);
        }
        return spreadJson;
    }

    /**
     * Drops the current edits by rebuilding from the original data while keeping the current
     * filter; reading the filter may first load sm through getSpreadModel.
     */
    public void reInitSpreadModel() {
        SpreadManager initSm = JsonSerializerUtil.toSpreadManager(getOriginalSpreadModelSerial());
        initSm.setFilter(this.getSpreadModel().getFilter());
        this.sm = initSm;
    }

    public void cache() {
        // Also keeps this instance in the thread cache under "report_tab_model" plus the key.
        ThreadCache.put(REPORT_TAB_MODEL + cacheKey, this);
        cache.put(this.getCacheKey(), ObjectSerialUtil.toByteSerialized(this));
        // The original data and the JSON are written only when the overwrite flag is set, so a
        // model read back from the cache does not rewrite them.
        if (isOverWriteOriginalData) {
            if (this.initSpreadModelSerial != null) {
                cache.put(this.getCacheKey() + ORI_SPREAD_SERIAL, this.initSpreadModelSerial);
            }
            if (this.spreadJson != null) {
                cache.put(this.getCacheKey() + SheetTabModel.SPREAD_JSON, this.spreadJson);
            }
        }
        // The current data is written whenever sm exists; edits to sm reach the cache only when
        // cache() is called.
        if (this.sm != null) {
            cache.put(this.getCacheKey() + SheetTabModel.SPREAD_SERIAL, JsonSerializerUtil.toJson(this.sm));
        }
    }

    /**
     * Leaves out the thread cache and every spread key; only the serialized fields are stored.
     */
    public void lightCache() {
        cache.put(this.getCacheKey(), ObjectSerialUtil.toByteSerialized(this));
    }
}
