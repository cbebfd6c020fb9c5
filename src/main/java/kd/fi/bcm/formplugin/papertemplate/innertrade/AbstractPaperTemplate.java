/*
 * Lazily gives a form plugin two models: a paper template model and a spread model, each cached in
 * the page cache. Both getters check the instance field first, then the page cache, then a
 * fallback source, and write the value back to the cache on a miss. The template model is
 * byte-serialized and the spread model is stored as JSON. getPageCache wraps the parent cache in a
 * proxy and registers it as the view's IPageCache service. destory pushes the proxy's buffered
 * values and restores the original service. Subclasses supply checkIsExistReport and may override
 * isTemplatePlugin, beforeDestroy and buildSpreadManager.
 */
package kd.fi.bcm.formplugin.papertemplate.innertrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IPageCache;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.report.IntrTemplateHelper;
import kd.fi.bcm.business.papertemplate.CommonPaperTemplateModel;
import kd.fi.bcm.business.papertemplate.InnerTradeTemplateModel;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateSpreadKeyEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.spread.SpreadBasePlugin;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.model.IPageCacheProxy;
import kd.fi.bcm.formplugin.template.model.ISpreadModelSupplier;
import kd.fi.bcm.formplugin.template.model.ISupportPageCacheProxy;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

/**
 *基础报表模板插件基类，主要处理报表模型和模板实例的数据生命周期
 *
 */
public abstract class AbstractPaperTemplate extends SpreadBasePlugin implements ISpreadModelSupplier , ISupportPageCacheProxy {

    /**
     * 报表模板模型 key
     */
    protected final String KEY_TEMPLATE_MODEL = "paper_template_model";
    /**
     * 报表模型key
     */
    protected final String KEY_SPREAD_MODEL = "KEY_SPREAD_MODEL";
    /**
     * 绑定spread的key
     */
    protected final String SPREAD_KEY = PaperTemplateSpreadKeyEnum.INTERNAL_TRANSACTION.getKey();

    /**
     * Shared by every instance; destory writes the cache-monitor JSON through it.
     */
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, AbstractPaperTemplate.class);

    /**
     * 报表模板实例
     */
    protected CommonPaperTemplateModel template;

    /**
     * 报表模型实例
     */
    protected SpreadManager spread;

    /**
     * newInstancePaperTemplate picks the template class from this key, so overriding it changes
     * the model built on a cache miss. invokeSpreadUpdateValueMethod uses SPREAD_KEY directly
     * instead.
     */
    @Override
    public String getSpreadKey() {
        return SPREAD_KEY;
    }

    /**
     * 获取报表模型，没有则直接构建
     */
    @Override
    public SpreadManager getSpreadModel() {
        // Lookup order is the field, then the cached JSON, then the template's data (for template
        // plugins only), then a newly built model.
        if (null != spread)
            return spread;
        String spreadModelSerial = getPageCache().get(KEY_SPREAD_MODEL);
        boolean hasCache = true;
        if (StringUtils.isEmpty(spreadModelSerial)) {
            // When isTemplatePlugin returns false, a cache miss skips the template data and falls
            // through to buildSpreadManager.
            if (isTemplatePlugin()) {
                spreadModelSerial = getTemplateModel().getData();
            }
            hasCache = false;
        }
        if (!StringUtils.isEmpty(spreadModelSerial)) {
            this.spread = JsonSerializerUtil.toSpreadManager(spreadModelSerial);
        } else {
            spread = buildSpreadManager();
        }
        if (!hasCache) {
            cacheSpreadModel(spread);
        }
        return spread;
    }

    /**
    * @Title: buildSpreadManager
    * @Description: 构建报表模型
    *
    * @return: {@link SpreadManager}
    */
    protected SpreadManager buildSpreadManager() {
        // Calls getTemplateModel, which may itself load or create the template and write it to the
        // page cache.
        SpreadManager spread = new SpreadManager(getTemplateModel().getName(), null);
        // The new model is passed to IntrTemplateHelper.repairTableRow before it is serialized, so
        // the cached JSON holds the result of that call.
        IntrTemplateHelper.repairTableRow(spread);
        this.spread = spread;
        getPageCache().put(KEY_SPREAD_MODEL, toSerialSpreadModel(this.spread));
        return spread;
    }

    /**
    * @Title: cacheSpreadModel
    * @Description: 更新报表模型
    * @Param:
    * @return: {@link }
    */
    public void cacheSpreadModel(){
       // Resolves the model (loading or building it if needed) and then stores its current
       // in-memory state, including any edits since loading.
       cacheSpreadModel(getSpreadModel());
    }
    /**
    * @Title: cacheSpreadModel
    * @Description: 更新报表模型
    * @Param: [spread]
    * @return: {@link }
    */
    @Override
    public void cacheSpreadModel(SpreadManager spread) {
        // Writes the same JSON as toSerialSpreadModel.
        getPageCache().put(KEY_SPREAD_MODEL, JsonSerializerUtil.toJson(spread));
    }

    /**
    * @Title: getTemplateModel
    * @Description: 获取模板实例
    * @Param: []
    * @return: {@link CommonPaperTemplateModel}
    */
    public CommonPaperTemplateModel getTemplateModel() {
        // Order is the field, then the page cache, then the "paper_template_model" form custom
        // parameter, then a new instance. Only the cache-miss branch writes back.
        if (null != template)
            return template;
        String serial = getPageCache().get(KEY_TEMPLATE_MODEL);
        if (StringUtils.isEmpty(serial)) {
            serial = (String) getFormCustomParam(KEY_TEMPLATE_MODEL);
            if (!StringUtils.isEmpty(serial)) {
                this.template = getTemplateModelFromSerial(serial);
            } else {
                this.template = newInstancePaperTemplate();
            }
            // After this, later lookups that find the field empty read the page cache instead of
            // the custom parameter.
            getPageCache().put(KEY_TEMPLATE_MODEL, toSerialTemplateModel(this.template));
        } else {
            this.template = getTemplateModelFromSerial(serial);
        }
        return template;
    }
    /**
    * @Title: newInstancePaperTemplate
    * @Description: 初始化模板实例对应报表类型，需要添加分支
    */
     private CommonPaperTemplateModel newInstancePaperTemplate() {
        // Both INTERNAL_TRANSACTION and INV give an InnerTradeTemplateModel; every other key gives
        // a plain CommonPaperTemplateModel.
        PaperTemplateSpreadKeyEnum paperTemplateSpreadKeyEnum =  PaperTemplateSpreadKeyEnum.getSpreadKeyEnumByKey(getSpreadKey());
        switch (paperTemplateSpreadKeyEnum){
            case INTERNAL_TRANSACTION:
                return new InnerTradeTemplateModel();
            case INV:
                return new InnerTradeTemplateModel();
            default:
                return new CommonPaperTemplateModel();
        }
     }

    /**
     * 获取报表模型中第一个页签
     *
     */
    protected Sheet getEffectiveSheet() {
        // Always sheet index 0, so the spread model's book must hold at least one sheet.
        return getSpreadModel().getBook().getSheet(0);
    }

    protected CommonPaperTemplateModel getTemplateModelFromSerial(String serial) {
        // The serial must come from toSerialTemplateModel, the byte form, not JSON; the cast
        // expects a CommonPaperTemplateModel or a subclass.
        return (CommonPaperTemplateModel) deSerializedBytes(serial);
    }

    protected String getTemplateModelSerial() {
        return toSerialTemplateModel(getTemplateModel());
    }

    protected String getSpreadModelSerial() {
        return toSerialSpreadModel(getSpreadModel());
    }

    protected SpreadManager getSpreadModelFromSerial(String serial) {
        return JsonSerializerUtil.toSpreadManager(serial);
    }

    protected String toSerialTemplateModel(CommonPaperTemplateModel model) {
        // Byte serialization, unlike the spread model's JSON, so the two cache entries cannot be
        // read with each other's method.
        return toByteSerialized(model);
    }

    public String toSerialSpreadModel(SpreadManager spread) {
        return JsonSerializerUtil.toJson(spread);
    }


    protected void cacheTemplateModel() {
        // Loads the template first if needed, then stores its current state.
        getPageCache().put(KEY_TEMPLATE_MODEL, getTemplateModelSerial());
    }

    public void cacheTemplateModel(CommonPaperTemplateModel model) {
        getPageCache().put(KEY_TEMPLATE_MODEL, toSerialTemplateModel(model));
    }

    /**
     * pageCacheProxy is the IPageCache view handed out; proxy keeps the wrapper that can push
     * buffered values and return the original cache.
     */
    private IPageCache pageCacheProxy = null;
    private IPageCacheProxy.PageCacheProxy proxy;

    @Override
    public IPageCache getPageCache() {
        // Created once per plugin instance and registered on the view, so other code that asks the
        // view for IPageCache gets this proxy.
        if (null == this.pageCacheProxy) {
            IPageCacheProxy.PageCacheProxy newProxy = new IPageCacheProxy.PageCacheProxy(super.getPageCache());
            this.pageCacheProxy = newProxy.getProxy();
            this.proxy = newProxy;
            this.getView().addService(IPageCache.class, this.pageCacheProxy);
        }
        return this.pageCacheProxy;
    }

    @Override
    public void destory() {
        // Only acts if the proxy was created; it pushes buffered values, puts the original page
        // cache back as the service, and logs the proxy's monitor data.
        super.destory();
        if (null != proxy) {
            forcePushCache();
            this.getView().addService(IPageCache.class, proxy.getOriginalPageCache());
            log.info(String.format("class[%s],bcm-pageCache-monitor-->%s", getClass().getSimpleName(), proxy.toJsonMonitor()));
        }
    }

    /**
     * 推送代理中的缓存
     */
    protected void forcePushCache() {
        if (null != this.proxy) {
            // The hook runs before pushCache, so values a subclass writes to the cache there are
            // included in the push.
            this.beforeDestroy();
            this.proxy.pushCache();
        }
    }

    protected void beforeDestroy() {
    }

    protected boolean isTemplatePlugin() {
        // Default true; a subclass returning false never seeds the spread model from template
        // data.
        return true;
    }

    /**
     * 更新spread 单元格信息
     */
    protected void invokeJsUpdateCellValues(int r, int c, IntrField field) {
        // A null field clears the cell. The server-side sheet is updated first, then the same
        // value is sent to the client spread.
        String msg = field == null ? null : field.getName();
        this.getEffectiveSheet().getCell(r, c).setValue(msg);
        List<Map<String, Object>> cellValues = new ArrayList<>();
        cellValues.add(packedUpdateCellMap(r, c, msg));
        invokeSpreadUpdateValueMethod(cellValues);
    }

    protected void invokeSpreadUpdateValueMethod(List<Map<String, Object>> cellValues) {
        // Sends the whole list in one client call, so several cells can be updated together.
        SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), SPREAD_KEY, cellValues);
    }

    /**
     * 打包单元格值更新所需js参数
     */
    public Map<String, Object> packedUpdateCellMap(int r, int c, Object value) {
        // One entry per key: row, column and value. For example, (2, 3, "x") gives R=2, C=3,
        // V="x".
        Map<String, Object> valMap = new HashMap<>();
        valMap.put(SpreadProperties.UpdataValueMethod.R.k(), r);
        valMap.put(SpreadProperties.UpdataValueMethod.C.k(), c);
        valMap.put(SpreadProperties.UpdataValueMethod.V.k(), value);
        return valMap;
    }
    /**
     * 判断报表是否存在
     */
    public abstract boolean checkIsExistReport();
}
