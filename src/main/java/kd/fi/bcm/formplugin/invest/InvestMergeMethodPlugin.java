/*
 * Backs the modal form used to add or edit a merge method. The mode comes from the parent view's
 * page cache: "btn" holds the add or edit toolbar key and "focusnodeid" the record id, the same
 * keys InvestMergeMethodTreePlugin writes before opening the bcm_mergemethod form. In edit mode
 * afterCreateNewData locks the number and preloads number, name and remark. Clicking confirm then
 * calls addMethod or updateMethod, each of which saves, writes an operation log and closes the
 * form so the parent's close callback can reload its grid.
 */
package kd.fi.bcm.formplugin.invest;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

public class InvestMergeMethodPlugin extends AbstractBaseListPlugin {
    private static final String bcm_mergemethod = "bcm_mergemethod";
    private static final String btn_confirm = "confirm";
    private static final String btn_addgroup = "btn_addmtehod";
    private static final String btn_editgroup = "btn_editmtehod";

    private static String getOperationAdd() {
        return ResManager.loadKDString("新增", "InvestMergeMethodPlugin_2", "fi-bcm-formplugin",new Object[0]);
    }

    private static String getOperationUpdate() {
        return ResManager.loadKDString("修改", "InvestMergeMethodPlugin_3", "fi-bcm-formplugin",new Object[0]);
    }

    private static String getOperationStstusSuccess() {
        return ResManager.loadKDString("成功", "InvestMergeMethodPlugin_4", "fi-bcm-formplugin",new Object[0]);
    }

    @Override
    public void initialize() {
        super.initialize();
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        // This reads the parent's cache, not this form's own, so the form depends on being opened
        // from a parent that set "btn" beforehand.
        IPageCache iPageCache = getView().getParentView().getService(IPageCache.class);
        String pageId = iPageCache.get("btn");
        if (btn_editgroup.equals(pageId)) {
            // The number is the key the parent uses to find the record, and updateMethod never
            // writes it, so it stays read-only while editing.
            getView().setEnable(false, "number");

            //通过fid 获取记录
            Long fId = LongUtil.toLong(iPageCache.get("focusnodeid"));
            QFilter qFilter = new QFilter("id","=",fId);
            DynamicObject dy = QueryServiceHelper.queryOne(bcm_mergemethod, "number,name,remark", qFilter.toArray());
            //赋值
            this.getModel().setValue("number",dy.getString("number"));
            this.getModel().setValue("name",dy.getString("name"));
            this.getModel().setValue("remark",dy.getString("remark"));
        }

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(btn_confirm);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        IPageCache iPageCache = this.getView().getParentView().getService(IPageCache.class);
        String pageId = iPageCache.get("btn");
        // LongUtil.toLong converts the cached string id; addMethod does not use it.
        Long fid = LongUtil.toLong(iPageCache.get("focusnodeid"));
        // Any other value of "btn", including null, leaves the click without effect.
        if (btn_addgroup.equals(pageId)) {
            addMethod();
        } else if (btn_editgroup.equals(pageId)) {
            updateMethod(fid);
        }
    }

    /**
     * 判断是不是字母或者数字
     */
    public static boolean isLetterDigit(String str){
        // The string needs at least one character, and every character must be an ASCII letter or
        // digit: "AB12" passes, while "A-1" and the empty string fail.
        String regex = "^[a-z0-9A-Z]+$";
        return str.matches(regex);
    }

    /**
     * 新增按钮
     */
    public void addMethod(){
        String number = (String)getModel().getValue("number");
        //校验编码只含字母和数字
        if (!isLetterDigit(number)){
            getView().showTipNotification(ResManager.loadKDString("编码只能输入字母跟数字。","InvestMergeMethodPlugin_0", "fi-bcm-formplugin",new Object[0]));
            return;
        }

        // The owning model id arrives as the "model" custom parameter of the form. It scopes both
        // the duplicate check and the new record.
        Object modelId = this.getView().getFormShowParameter().getCustomParam("model");
        DynamicObject dyObj = BusinessDataServiceHelper.newDynamicObject(bcm_mergemethod);
        QFilter qNumber =  new QFilter("number","=",number);
        QFilter qModel =  new QFilter("model","=",modelId);
        DynamicObject dyNumber = QueryServiceHelper.queryOne("bcm_mergemethod","number",new QFilter[]{qNumber,qModel});
        // Uniqueness is checked only within one model, so the same number may exist under a
        // different model.
        if (dyNumber != null && number.equals(dyNumber.get("number"))) {
            getView().showTipNotification(ResManager.loadKDString("编码不可重复。","InvestMergeMethodPlugin_1", "fi-bcm-formplugin",new Object[0]));
            return;
        }

        dyObj.set("number", number);
        dyObj.set("name", getModel().getValue("name"));
        dyObj.set("remark", getModel().getValue("remark"));
        dyObj.set("modifier", RequestContext.get().getUserId());
        dyObj.set("modifytime", TimeServiceHelper.now());
        // A new method is always created as a top-level leaf with parent 0 and level 0. Its long
        // number is "root!" followed by the number, so number "M01" gives "root!M01".
        dyObj.set("isleaf", true);
        dyObj.set("parent", 0);
        dyObj.set("longnumber", "root!" + number);
        dyObj.set("level", 0);
        dyObj.set("model",modelId);

        SaveServiceHelper.save(new DynamicObject[]{dyObj});
        //写入操作日志
        String name = ((OrmLocaleValue)getModel().getValue("name")).getLocaleValue();
        // The log text is the number, a space, the name and a comma, followed by the operation and
        // status labels. For example, number M01 named Equity begins "M01 Equity,".
        String log = String.format("%s %s,%s%s", number, name, getOperationAdd(), getOperationStstusSuccess());
        OperationLogUtil.writeOperationLog(getView(), getOperationAdd(), log, (Long) modelId);

        //关闭窗体
        getView().close();
    }

    public void updateMethod(Long fid){
        QFilter qFilter = new QFilter("id","=",fid);
        Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("model");
        // The full field list is loaded so those fields are present on the object written back,
        // but only name, remark, modifier and modify time are changed below.
        DynamicObject dyObj = BusinessDataServiceHelper.loadSingle(bcm_mergemethod, "id,number,name,remark,modifier,modifytime,isleaf,longnumber,parent,level,model", qFilter.toArray());
        dyObj.set("name", getModel().getValue("name"));
        dyObj.set("remark", getModel().getValue("remark"));
        dyObj.set("modifier", RequestContext.get().getUserId());
        dyObj.set("modifytime", TimeServiceHelper.now());

        SaveServiceHelper.update(new DynamicObject[]{dyObj});

        //写入操作日志
        String name = ((OrmLocaleValue)getModel().getValue("name")).getLocaleValue();
        String number = (String)getModel().getValue("number");
        String log = String.format("%s %s,%s%s", number, name, getOperationUpdate(), getOperationStstusSuccess());
        OperationLogUtil.writeOperationLog(getView(), getOperationUpdate(), log, modelId);
        //关闭界面
        getView().close();
    }
}
