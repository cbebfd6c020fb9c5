/*
 * Base plugin for query main pages that keeps a tab manager for SQL and OLAP result tabs and
 * persists it in the page cache between requests. initialize wraps the page cache in a
 * QueryDataTabMangerCache, and getQueryDataTabManger reads the manager lazily from that cache. The
 * reset methods close result tabs and then write the manager back. Subclasses supply setMsg.
 */
package kd.fi.bcm.formplugin.dataquery;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;

/**
 * 主页插件
 *
 */
public abstract class MainQueryPlugin extends AbstractBaseFormPlugin implements DynamicPage {

    private boolean hideSql;
    private QueryDataTabManger queryDataTabManger;
    protected QueryDataTabMangerCache queryDataTabMangerCache;

    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // 初始化一个page
        setPage(this.getView(),new Page());

        // Only the exact string "true" hides SQL; a missing or different value leaves hideSql
        // false.
        hideSql = "true".equals(getFormCustomParam("hidesql"));
    }

    public void initialize() {
        super.initialize();
        // Must run before getQueryDataTabManger, autoInCache or the reset methods, which use this
        // field without a null check.
        queryDataTabMangerCache = new QueryDataTabMangerCache(getPageCache());
    }



    public void afterBindData(EventObject e) {

    }

    /**
     * Resolves in this order: the field, then the copy deserialized from the page cache, then a
     * fresh empty manager. A fresh manager reaches the page cache only through
     * cacheQueryDataTabManger.
     */
    protected QueryDataTabManger getQueryDataTabManger(){
        if(queryDataTabManger != null){
            return queryDataTabManger;
        }

        queryDataTabManger = queryDataTabMangerCache.getQueryDataTabManger();

        if (queryDataTabManger == null){
            queryDataTabManger =  new QueryDataTabManger();
        }

        return queryDataTabManger;
    }

    /**
     * The old entry is removed first. Strings, booleans, integers and doubles are stored as text,
     * so true becomes "true". Any other object is stored in ObjectSerialUtil's byte-serialized
     * form.
     */
    protected void autoInCache(String identity,Object object){
        queryDataTabMangerCache.remove(identity);
        if (object instanceof String  || object instanceof Boolean || object instanceof Integer|| object instanceof Double){
            queryDataTabMangerCache.put(identity,String.valueOf(object));
        } else {
            queryDataTabMangerCache.put(identity, ObjectSerialUtil.toByteSerialized(object));
        }
    }

    protected void cacheQueryDataTabManger(){
        if (!ObjectUtils.isEmpty(getQueryDataTabManger())){
            queryDataTabMangerCache.cacheQueryDataTabManger(getQueryDataTabManger());
        }
    }

    public long getModelId(){
        // model_id is read only when the entity type has a model property; an empty value or a
        // missing property gives 0.
        if(getModel().getDataEntity().getDataEntityType().getProperties().containsKey("model")) {
            Object id = getValue("model_id");
            return ObjectUtils.isEmpty(id) ? 0L : Long.parseLong(id.toString());
        }
        return 0L;
    }

    public String getModelNumber(){
        if(getModel().getDataEntity().getDataEntityType().getProperties().containsKey("model") && getValue("model") != null) {
            return ((DynamicObject)getValue("model")).getString("number");
        }

        return "";
    }


    /**
     * 切换到olap页面
     * 1.关闭olap结果页签
     * 2.清理会话
     */
    protected void resetOlapPage(){
        getQueryDataTabManger().resetOlapExcute(getView());
        // Written back so the next request sees the manager without the OLAP tab.
        cacheQueryDataTabManger();
    }


    /**
     * 切换到sql页面
     * 1.关闭sql结果页签
     * 2.清理会话
     */
    protected void resetSqlPage(){
        getQueryDataTabManger().resetSqlExecute(this.getView());
        cacheQueryDataTabManger();
    }


    public boolean isHideSql() {
        return hideSql;
    }

    public boolean needCache(){
        return false;
    }

    protected abstract void setMsg(String message);
}
