/*
 * Adds a consolidation-scheme field to the multi-select member picker, used only for the Entity
 * dimension in the consolidation app. setCslscheme shows the field and picks an initial scheme.
 * beforeF7Select limits the scheme choices to the current model's nodetype-1 schemes. Changing the
 * scheme rebuilds the member tree, whose rows come from getPresetMemberDoc filtered by dimension,
 * scheme, optional root and exclusion rules. The model id and member entity are read from the page
 * cache keys "modelid" and "membermodel", so those keys must be set before these methods run.
 */
package kd.fi.bcm.formplugin.dimension;

import java.util.Arrays;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.exchangeRate.ExchageRateServiceHelper;
import kd.fi.bcm.common.AppUtil;
import kd.fi.bcm.common.enums.CslSchemeEnum;
import kd.fi.bcm.formplugin.database.MultipleMemberF7BasePlugin;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;

/**
 * description: 维度成员多选F7
 *
 */
public class MultipleMemberF7DimPlugin extends MultipleMemberF7BasePlugin implements BeforeF7SelectListener {
    private final static String cslscheme = "cslscheme"; //合并报表方案

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit scheme = this.getControl(cslscheme);
        scheme.addBeforeF7SelectListener(this);
    }

    @Override
    protected void setCslscheme(DynamicObject dim) {
        // The scheme field is shown only in the consolidation app for the dimension numbered
        // "Entity"; everywhere else it is hidden.
        if(this.isCM()&& dim.getString("number").equals("Entity")){
            this.getView().setVisible(true, cslscheme);
            // 合并: 根据成员ID，配置方案ID-----取方案中默认的，默认的不存在，取第一
            String schemeId = (String)this.getView().getFormShowParameter().getCustomParam(cslscheme);
            // With no scheme passed, the scheme numbered as the Default enum is chosen, or else
            // the first by level. If the model has no nodetype-1 schemes, the field stays empty.
            if(schemeId == null) {
                QFilter filter = new QFilter("model", QCP.equals, this.getModelId());
                filter.and("nodetype", QCP.equals, Integer.valueOf(1));
                DynamicObjectCollection coll = QueryServiceHelper.query("bcm_cslscheme","id,number", new QFilter[] {filter},"level");
                if (!coll.isEmpty()) {
                    for (DynamicObject dot : coll) {
                        if (CslSchemeEnum.Default.getNumber().equals(dot.getString("number"))) {
                            this.getModel().setValue(cslscheme, dot.getLong("id"));
                            return;
                        }
                    }
                    this.getModel().setValue(cslscheme, coll.get(0).getLong("id"));
                }
            }else {
                DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "bcm_cslscheme");
                // A passed scheme of nodetype 1 is used as is. Otherwise the first nodetype-1
                // scheme, ordered by level and long number, whose long number starts with the
                // default number is taken, or else the first one.
                if (scheme.getInt("nodetype") == 1) {
                    this.getModel().setValue(cslscheme, scheme.getLong("id"));
                } else {
                    QFilter filter = new QFilter("model", QCP.equals, this.getModelId());
                    QFilter filter2 = new QFilter("nodetype", QCP.equals, Integer.valueOf(1));
                    DynamicObjectCollection collection = QueryServiceHelper.query("bcm_cslscheme", "id,longnumber",new QFilter[] { filter,filter2}, "level,longnumber");
                    if (!collection.isEmpty()) {
                        for (DynamicObject dot : collection) {
                            if (dot.getString("longnumber").startsWith(CslSchemeEnum.Default.getNumber())) {
                                this.getModel().setValue(cslscheme, dot.getLong("id"));
                                return;
                            }
                        }
                        this.getModel().setValue(cslscheme, collection.get(0).getLong("id"));
                    }
                }
            }
        }else {
            this.getView().setVisible(false, cslscheme);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String key = event.getProperty().getName();
        if (key.equals(cslscheme)) {
            ListShowParameter l = (ListShowParameter) event.getFormShowParameter();
            ListFilterParameter lsp = l.getListFilterParameter();
            // The scheme F7 lists only this model's nodetype-1 schemes, the same set setCslscheme
            // chooses from.
            lsp.getQFilters().add(new QFilter("model",QCP.equals, this.getModelId()));
            lsp.getQFilters().add(new QFilter("nodetype", QCP.equals, "1"));
        }
    }

    @Override
    public long getModelId() {
        // Long.parseLong throws NumberFormatException when "modelid" is absent from the page
        // cache.
        return  Long.parseLong(this.getPageCache().get("modelid"));
    }

    @Override
    protected DynamicObjectCollection getPresetMemberDoc(String dimensionid) {
        // 从缓存取成员模型
        String entityName = this.getPageCache().get("membermodel");
        String selectFields = "id,name,number,parent,storagetype,longnumber";
        QFilter filter1 = new QFilter("dimension", QCP.equals, dimensionid);

        // The entity member tree also selects level and dseq. In the consolidation app it is
        // filtered by the chosen scheme.
        if ("bcm_entitymembertree".equals(entityName)) {
            selectFields = selectFields.concat(",level,dseq");

            if (this.isCM()) {
                //过滤合并方案
                DynamicObject scheme = (DynamicObject)this.getModel().getValue(cslscheme);
                if (scheme == null) {
                    // The always-false "1 = 0" condition returns no Entity members until a scheme
                    // is chosen.
                    filter1.and("1", QCP.equals, Integer.valueOf(0));
                } else {
                    filter1.and(cslscheme, QCP.equals, scheme.getLong("id"));
                }
            }
        }
        // A "rootid" param limits the rows to that member's descendants, matched by long number
        // prefix, plus the root itself by id.
        if (this.getView().getFormShowParameter().getCustomParam("rootid") != null) {
            long rootId = (long) this.getView().getFormShowParameter().getCustomParam("rootid");
            DynamicObject oo = QueryServiceHelper.queryOne(entityName, "longnumber",
                    new QFilter[] { new QFilter("id", QCP.equals, rootId) });
            String longnumber = oo.getString("longnumber");
            filter1.and(new QFilter("longnumber", QCP.like, longnumber + "!%"));
            filter1.or(new QFilter("id", QCP.equals, rootId));
        }
        //剔除运行期的汇率方案
        ExchageRateServiceHelper.delExchangeRatePlanFilter(filter1, entityName);
        //添加财年和财务期间过滤
        filterFyAndPeriod(filter1, entityName);

        //排除试算表的ADJE、CWP、ManualJournal、AutoJournal成员
        if("bcm_audittrialmembertree".equals(entityName) && AppUtil.isEpmAppId(ModelUtil.queryApp(this.getView()).getAppnum())){
            // In the EPM app the audit trial tree never offers the four listed journal members.
            filter1.and(new QFilter("number", QCP.not_in, Arrays.asList("ADJE", "CWP","ManualJournal", "AutoJournal")));
        }
        QFilter[] filters = new QFilter[] { filter1 };
        String orderBys = this.getPresetMemberOrder();

        // In the EPM app, offset entities on the entity tree are removed in memory after the
        // query, based on entitypart.isoffsetentry.
        if(AppUtil.isEpmAppId(this.getView().getFormShowParameter().getAppId()) && "bcm_entitymembertree".equals(entityName)){
            selectFields = selectFields + ",entitypart.isoffsetentry";
            DynamicObjectCollection query = QueryServiceHelper.query(entityName, selectFields, filters, orderBys);
            //移除抵消实体
            query.removeIf(dy -> dy.getBoolean("entitypart.isoffsetentry"));
            return query;
        }
        return QueryServiceHelper.query(entityName, selectFields, filters, orderBys);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // A new scheme changes which Entity members qualify, so the tree is rebuilt.
        if(cslscheme.equals(key)){
            this.setMenberTree();
        }
    }
}
