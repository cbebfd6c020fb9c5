/*
 * Edit form for a task catalog's parameters. initialize renames the year, period and currency
 * pickers after the model's dimension names and maps the dimension pickers to leaf members.
 * afterCreateNewData either points the new record at the chosen catalog or, in copy mode,
 * pre-fills it from the source catalog's parameters moved on by one period. After a successful
 * save it renames the catalog's parameter-type bcm_taskconfig row from the saved year, period and
 * currency names and stamps time and user. It then returns copysuccess or savesuccess to the
 * parent and closes.
 */
package kd.fi.bcm.formplugin.task;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.task.MyTaskServiceHelper;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.TaskTypeEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class TaskParamEdit extends AbstractBaseFormPlugin {
    private static final String YEAR = "year";
    private static final String PERIOD = "period";
    private static final String CURRENCY ="currency";
    /**
     * Fields whose pickers are mapped to leaf members; scenario is included here, though
     * alterF7Name renames only year, period and currency.
     */
    private static final List<String> dimKeys =  Lists.newArrayList("scenario",YEAR,PERIOD,CURRENCY);

    private static final String ACTION_NAME = "actionname";
    private static final String TASK_CATALOG = "taskcatalog";

    @Override
    public void initialize() {
        super.initialize();
        String modelid=(String)this.getView().getFormShowParameter().getCustomParam("model");//传过来的模型id
        // Without a model parameter, the captions and picker types are left as they are and
        // nothing is cached.
        if(modelid!=null){
            this.alterF7Name();//该方法获取维度成员name和字段名称
            this.getPageCache().put("KEY_MODEL_ID",modelid);
            Map<String,SingleF7TypeEnum> map = new HashMap<>();
            asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
            initSingleMemberF7(map);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Copy mode is chosen only when the opener passes actionname "copy"; otherwise
        // taskcatalogid must arrive as a Long.
        if("copy".equals(this.getView().getFormShowParameter().getCustomParam(ACTION_NAME))){
            long modelId = getModelId();
        	Object copycatalogid = this.getView().getFormShowParameter().getCustomParam("copycatalogid");//传入新任务目录对象id
            Object catalogid = this.getView().getFormShowParameter().getCustomParam("catalogid");//传入选中任务目录id
            this.getModel().setValue(TASK_CATALOG, copycatalogid);
            QFilter filter =new QFilter(TASK_CATALOG, QCP.equals,catalogid);
            DynamicObject dy= BusinessDataServiceHelper.loadSingle("bcm_taskparam",MyTaskServiceHelper.getTaskParamSelector(),new QFilter[]{filter});//加载选中任务目录实体对象
            if(dy!=null){
                // TaskUtil.getNextPeriod yields the period after the source one; an empty result
                // falls back to reusing the source period number.
                String periodStr=TaskUtil.getNextPeriod(dy.getString("period.number"));
                if(periodStr.isEmpty()){ periodStr=dy.getString("period.number"); }
                // A result whose first four characters are "year" means the next period falls in
                // the following year, and the characters after them are the period number. A year
                // number of the form FY plus digits is then raised by one, e.g. FY2023 becomes
                // FY2024.
                if(YEAR.equals(periodStr.substring(0,4))){
                   String number = dy.getString("year.number");
                   if(number.startsWith("FY")){
                       String yearStr = number.substring(2);
                       int fy = Integer.parseInt(yearStr)+1;
                       number = "FY"+fy;
                   }
                    // If the raised year is not a member of this model's year tree, the source
                    // year is kept.
                    Long fyYearId = TaskUtil.getIdByNumAndModel(number, modelId, "bcm_fymembertree");
                    if(Objects.isNull(fyYearId)){
                        this.getModel().setValue(YEAR, dy.getLong("year.id"));
                    }else{
                        this.getModel().setValue(YEAR, fyYearId);
                    }
                   String periodNum = periodStr.substring(4);
                   Long periodDy = TaskUtil.getIdByNumAndModel(periodNum, modelId, "bcm_periodmembertree");
                   this.getModel().setValue(PERIOD, periodDy);
               }else {
                   this.getModel().setValue(YEAR, dy.getLong("year.id"));
                   Long periodDy = TaskUtil.getIdByNumAndModel(periodStr, modelId, "bcm_periodmembertree");
                   this.getModel().setValue(PERIOD, periodDy);
               }
                // The currency is looked up by the source catalog's currency member number.
                Long currencyDy = TaskUtil.getIdByNumAndModel(dy.getString("currency.number"), modelId, "bcm_currencymembertree");
                this.getModel().setValue(CURRENCY, currencyDy);
            }
        }else{
            long taskcatalogid=(long)this.getView().getFormShowParameter().getCustomParam("taskcatalogid");//传入选中任务目录id
            this.getModel().setValue(TASK_CATALOG, taskcatalogid);
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Validation success is read from the operation result, which this line needs to be
        // present.
        boolean issuccess =e.getOperationResult().getValidateResult().isSuccess();
        if (e.getSource() instanceof Save && issuccess){
            long taskcatalogid = 0;
            // The catalog whose config is renamed follows the mode: the new catalog when copying,
            // else the edited one.
            if("copy".equals(this.getView().getFormShowParameter().getCustomParam(ACTION_NAME))){
                taskcatalogid = (long) this.getView().getFormShowParameter().getCustomParam("copycatalogid");
            }else{
               taskcatalogid = (long) this.getView().getFormShowParameter().getCustomParam("taskcatalogid");
            }
            QFilter qf1 = new QFilter("taskcatalog",QCP.equals,taskcatalogid);
            QFilter qf2 = new QFilter("tasktype",QCP.equals, TaskTypeEnum.PARAM.getValue());
            // Only the catalog filter applies to the parameter query; the type filter is used for
            // the config lookup below. With no parameter row, the config is left untouched, but
            // the parent is still notified.
            DynamicObjectCollection paramTab = QueryServiceHelper.query("bcm_taskparam",MyTaskServiceHelper.getTaskParamNameSelector(),new QFilter[]{qf1});
            if (paramTab !=null && paramTab.size() != 0){
                String year = paramTab.get(0).getString("year.name");
                String period = paramTab.get(0).getString("period.name");
                String currency = paramTab.get(0).getString("currency.name");
                StringBuilder sb = new StringBuilder();
                // For names Y, P and C, the result is the localized prefix followed by Y，P，C,
                // joined with full-width commas.
                sb.append(ResManager.loadKDString("任务参数：","TaskParamEdit_0","fi-bcm-formplugin",new Object[0])).append(year).append('，').append(period).append('，').append(currency);//命名规则：参数：年，期间，币种
                DynamicObject dt = BusinessDataServiceHelper.loadSingle("bcm_taskconfig", "name,modifytime,modifier", new QFilter[]{qf1,qf2});
                if (dt != null) {
                    dt.set("name", sb.toString());
                    dt.set("modifytime", TimeServiceHelper.getCurrentSystemTime());//从公共服务中取时间戳
                    dt.set("modifier", RequestContext.get().getUserId());
                    Object[] dataEntities = new Object[]{dt};
                    BusinessDataServiceHelper.save(dt.getDataEntityType(), dataEntities);
                }
            }
            // The returned string lets the parent tell a copy from a plain save.
            if("copy".equals(this.getView().getFormShowParameter().getCustomParam(ACTION_NAME))){
                this.getView().returnDataToParent("copysuccess");
            }else{
                this.getView().returnDataToParent("savesuccess");
            }
            this.getView().close();
        }
    }

    // 设置维度名称
    private void alterF7Name(){
        // Looks up the model's year, period and currency dimensions and uses their names as picker
        // captions. Elements are taken by position (0 for year, 1 for period, 2 for currency), so
        // the result is expected in the requested order.
        String modelid=(String)this.getView().getFormShowParameter().getCustomParam("model");//传过来的模型id
        if(modelid!=null){
            List<String> listnumber = new ArrayList<String>();
            listnumber.add(DimTypesEnum.YEAR.getNumber());
            listnumber.add(DimTypesEnum.PERIOD.getNumber());
            listnumber.add(DimTypesEnum.CURRENCY.getNumber());
            DynamicObject[] namecol =QueryDimensionServiceHelper.getMoreMsgByNumber(Long.parseLong(modelid),listnumber);
            if(namecol!=null){
                //获取控件
                BasedataEdit bdeyear =(BasedataEdit)this.getControl(YEAR);
                BasedataEdit bdeperiod =(BasedataEdit)this.getControl(PERIOD);
                BasedataEdit bdecurrency =(BasedataEdit)this.getControl(CURRENCY);
                //设置控件名称
                bdeyear.setCaption(new LocaleString(namecol[0].getString("name")));
                bdeperiod.setCaption(new LocaleString(namecol[1].getString("name")));
                bdecurrency.setCaption(new LocaleString(namecol[2].getString("name")));
            }
        }

    }
}
