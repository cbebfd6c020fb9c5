/*
 * Drives the edit form for one task configuration in a task catalog: it fills the form for a new
 * or an existing task, keeps start time, end time, planned days and predecessor tasks consistent
 * as fields change, and limits which report templates and predecessor tasks can be picked.
 * afterCreateNewData branches on the savetype show parameter into intiNewModel or editModel, and
 * both rely on the taskcatalogid and id show parameters that the pickers read again later.
 * propertyChanged sends date and predecessor edits to helpers that rewrite each other's fields and
 * bound the date controls through setMinTime and setMaxTime. The report-template picker combines
 * catalog, task-type, dimension-range and permission filters, and afterDoOperation switches the
 * form into edit mode after a save and writes an operation log for new saves.
 */
package kd.fi.bcm.formplugin.task;

import com.google.common.collect.ArrayListMultimap;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.formop.Close;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.TaskTypeEnum;
import kd.fi.bcm.formplugin.AbstractBaseBasicPlugIn;

import org.apache.commons.collections4.CollectionUtils;

/**
 *
 * 任务配置编辑界面
 * 界面传递参数：taskcatalogid、id、parentid、actionname、savetype（edit 为修改）
 */

public class TaskConfigPlugin extends AbstractBaseBasicPlugIn implements  BeforeF7SelectListener {

    /**
     * SELECT_ID is a page-cache key and TASK_CATALOG_ID a show-parameter key; SAVE_TYPE is both a
     * show parameter and a model field, and the rest name model fields or the date and picker
     * controls.
     */
    private final static String SELECT_ID = "selectid";
    private final static String START_TIME = "starttime";
    private final static String END_TIME = "endtime";
    private final static String PLAN_USE_TIME = "planusetime";
    private final static String PRE_TASKS = "pretasks";
    private final static String TASK_TYPE = "tasktype";
    private final static String DATE_FIELD = "datefield";
    private final static String REPORT_TEMPLATES = "reporttemplates";
    private final static String SAVE_TYPE = "savetype";
    private final static String NUMBER = "number";
    private final static String TASK_CATALOG_ID = "taskcatalogid";
    private final static String TASK_CATALOG = "taskcatalog";
    private final static String LEVEL = "level";
    private final static String IS_LEAF = "isleaf";
    private final static String LONG_NUMBER = "longnumber";
    private final static String TABLE_FKID = "tablefkid";

    /**
     * 监听字段值是否发生了变化
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e){
        // Routes edits by field key. A start-time change also makes the new start the earliest end
        // time allowed. A task-type change clears the chosen templates, because getTemplateFilter
        // offers a different template set for each type.
        String key = e.getProperty().getName();
        switch(key){
            case START_TIME:
                setPlanUseTime();
                Date startDate = (Date) this.getModel().getValue("starttime");
                setMinTime(startDate,END_TIME);
                break;

            case END_TIME:
                setPlanUseTime();
                break;
            case PLAN_USE_TIME:
                setEndTimeByPlanUseTime();
                break;
            case PRE_TASKS:
                setStartTimeByPreTask();
                break;
            case TASK_TYPE:
                this.getModel().setValue(REPORT_TEMPLATES,null);
                break;
            default:
                break;
        }
    }

    /**
         * 设置任务配置的计划使用时间
         *
         */
    private  void setPlanUseTime(){
        // 获取开始时间
        Date startDate = (Date) this.getModel().getValue("starttime");
        // 获取结束时间
        Date endDate = (Date) this.getModel().getValue("endtime");
        // Plan days count both ends of the range, and any part day rounds up. For example, an end
        // 2 days after the start gives ceil(2) = 2 and then 3, an end 1.5 days later also gives 3,
        // and equal times give 1.
        if(startDate != null && endDate != null && TaskUtil.compareDate(endDate,startDate) > -1){
                //获取计划使用用时：结束时间 - 开始时间
                long date = TaskUtil.getCalendar(endDate).getTimeInMillis() -
                        TaskUtil.getCalendar(startDate).getTimeInMillis();
                double planDate = Math.ceil(date / (24.0 * 60 * 60 * 1000)) ;
                this.getModel().setValue("planusetime",planDate == 0 ? 1 :(int) planDate + 1 );
        }else{
               // When either date is missing or the end is earlier than the start, the end snaps
               // back to the start, or becomes empty if the start is empty.
               this.getModel().setValue(END_TIME,startDate);
        }
        // 设置填报日期范围控制
        setMinTime(startDate,DATE_FIELD);//填报日期最小控制时间
        // The reminder date field is bounded by the current start and end even when one of them is
        // empty.
        setMaxTime(endDate,DATE_FIELD);//填报日期最大控制时间

    }

    /**
     * 获取开始时间、 计划使用用时
     * 设置结束时间
     */
    private void setEndTimeByPlanUseTime(){
        // valueStr is the plan-days text as entered. It is checked below, after the value has
        // already been parsed.
        String  valueStr = this.getModel().getValue(PLAN_USE_TIME).toString();
        // 获取开始时间
        Date startDate = (Date) this.getModel().getValue("starttime");
        // 获取结束时间
        Date endDate = (Date) this.getModel().getValue("endtime");
        double planDate = 0;
        if(startDate != null && endDate != null){

            // Recomputes the day count from the current dates with the same rule as
            // setPlanUseTime. The count is also allowed when the start is later than the end by
            // less than one day.
            if(startDate.before(endDate) || (startDate.getTime() - endDate.getTime()) <(24 * 60 * 60 *1000)){

                //获取计划使用用时：结束时间 - 开始时间
                long date =  endDate.getTime() - startDate.getTime();
                planDate = Math.ceil(date / (24.0 * 60 * 60 * 1000));
                planDate = planDate == 0 ? 1: (int) planDate + 1 ;
            }
        }
        if(!StringUtils.isEmpty(this.getModel().getValue("planusetime").toString())){

                int value = Integer.parseInt(this.getModel().getValue("planusetime").toString());
                // If the entered count already matches the dates, for example because
                // setPlanUseTime just wrote it, the end time is left alone.
                if(value == planDate || StringUtils.isEmpty(valueStr)){
                    return;
                }
                startDate = (Date) this.getModel().getValue("starttime");
                if(value == 1){
                    this.getModel().setValue(END_TIME,startDate);
                    return;
                }
                // The end is the start plus (value - 1) days, so 3 plan days from a start gives
                // start + 2 days. The reminder date range is then re-bounded to match.
                Calendar c=Calendar.getInstance();
                c.setTime(startDate);
                c.add(Calendar.DATE, value - 1);
                this.getModel().setValue(END_TIME,c.getTime());
                //动态设置填报日期最大控制时间
                setMaxTime(c.getTime(),DATE_FIELD);
                //动态设置填报日期最小控制时间
                setMinTime(startDate,DATE_FIELD);
        }
    }


    /**
     * Runs once when the form opens. The pre-task picker filter needs tablefkid, which editModel
     * sets, so it is applied after either branch.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        String savetype = (String) getView().getFormShowParameter().getCustomParam(SAVE_TYPE);
        // 判断界面类型
       if(!"edit".equals(savetype)){
           // 1.新增保存、新增其兄弟节点 、新增其子节点
           intiNewModel();
        }else{
           //2.修改
           // 2.1初始化界面信息 设置信息
           getView().setEnable(false, NUMBER);
           editModel();
        }
        // 设置前置不可以选择本身
        setPreTaskF7Qfilter();
        // Clears the changed flag so that the values filled in by code do not count as unsaved
        // user edits.
        getModel().setDataChanged(false);
    }

    /**
     * 保存界面传递的客户参数
     */
    private void intiNewModel(){

        // Each parameter is unboxed as a long, so the caller must pass taskcatalogid, id and
        // parentid as Long values. id is the tree node the action started from and is also cached
        // under selectid.
        long taskcatalogid = (long) this.getView().getFormShowParameter().getCustomParam(TASK_CATALOG_ID);
        long id = (long) this.getView().getFormShowParameter().getCustomParam("id");
        long parentid = (long) this.getView().getFormShowParameter().getCustomParam("parentid");
        String actionName = (String) this.getView().getFormShowParameter().getCustomParam("actionname");
        String model = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        this.getModel().setValue(TASK_CATALOG,taskcatalogid);
        this.getPageCache().put(SELECT_ID, String.valueOf(id));
        this.getModel().setValue("parent", parentid);
        getModel().setValue(SAVE_TYPE,actionName);
        getModel().setValue("model",model);
        // 2.设置任务起始时间
        Date today = TaskUtil.getNeedTime(0,0,0,0);
        // A new task starts and ends on the same date from TaskUtil.getNeedTime, and the end
        // control may not go earlier than it.
        getModel().setValue(START_TIME,today);
        getModel().setValue(END_TIME,today);
        DateEdit endtimede = getView().getControl(END_TIME);
        endtimede.setMinDate(today);
		//3.设置任务父项
        if("baritemaddsub".equals(actionName)){//新增子节点
            // For a new child, the level is one below the selected node, kseq is one past
            // TaskUtil.getMaxDSeq for the selected node, and the long number is queried from the
            // selected node. New nodes are always marked as leaves.
            DynamicObject dy = BusinessDataServiceHelper.loadSingle(id, "bcm_taskconfig", "level,kseq,isleaf");
            getModel().setValue("level", dy.getInt("level")+1);
            int kseq = TaskUtil.getMaxDSeq(id,"bcm_taskconfig",this.getClass().getName());
            getModel().setValue("kseq",  kseq +1);
            getModel().setValue("isleaf", 1);
            String longNumber = TaskUtil.queryLongNum(id,"bcm_taskconfig",this.getClass().getName());
            getModel().setValue(LONG_NUMBER, longNumber);
        }else if("baritemaddlevel".equals(actionName)){//新增同级节点
            // A sibling copies the selected node's level but takes kseq and the long number from
            // parentid. For example, a selected node at level 2 gives level 2 and the parent's max
            // sequence plus one. Any other action name leaves level, kseq and isleaf unset.
            DynamicObject dy = BusinessDataServiceHelper.loadSingle(id, "bcm_taskconfig", "level,kseq,isleaf");
            getModel().setValue("level", dy.getInt("level"));
            int kseq = TaskUtil.getMaxDSeq(parentid,"bcm_taskconfig",this.getClass().getName());
            getModel().setValue("kseq",kseq +1);
            getModel().setValue("isleaf", 1);
            String longNumber = TaskUtil.queryLongNum(parentid,"bcm_taskconfig",this.getClass().getName());
            getModel().setValue(LONG_NUMBER, longNumber);

        }
    }


    /**
     * 修改界面初始化model数据
     */
    private void editModel(){

        long  id = (long) this.getView().getFormShowParameter().getCustomParam("id");
        // Loads the full stored task whose id came in as a show parameter. Fields are copied one
        // by one into the form model.
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(id, "bcm_taskconfig");
        //1. 设置基础数据
        this.getModel().setValue(TABLE_FKID,id);
        this.getModel().setValue(NUMBER, dy.getString(NUMBER));
        this.getModel().setValue("name", dy.getString("name"));
        this.getModel().setValue(TASK_TYPE, dy.getInt(TASK_TYPE));
        // The form's description field is filled from the stored field named discription.
        this.getModel().setValue("description",dy.getString("discription"));

        // 2.根据任务类型显示相应的界面
        if(3 ==dy.getInt(TASK_TYPE)|| dy.getInt(TASK_TYPE) == TaskTypeEnum.UNFITASK.getValue() ){
            // 2.1 设置填报模板
            Object[] objs =TaskUtil.getTaskTem(id);
            // Templates, predecessors, dates and reminder settings are restored only for type 3
            // and UNFITASK tasks. Other types keep only the basic and hidden fields.
            if(objs != null){
                this.getModel().setValue(REPORT_TEMPLATES,objs);
            }
            //2.2 设置前置任务
            objs = TaskUtil.getTaskForPre(id);
            if(objs != null ){
                this.getModel().setValue(PRE_TASKS,objs);
                // The earliest allowed start is set to the latest predecessor end plus one day. It
                // is reapplied on each pass, so the final bound reflects every predecessor: ends
                // on days 10 and 12 leave the start bound at day 13.
                Date latedEndTime = TaskUtil.queryEndTime((long)objs[0], this.getClass().getName());
                Date endTime;
                for(Object dyId :objs){
                    endTime = TaskUtil.queryEndTime((long)dyId, this.getClass().getName());
                    if(latedEndTime.before(endTime)){
                        latedEndTime = endTime;
                    }
                    setMinTime(new Date(latedEndTime.getTime()
                            + 24 * 60 * 60 * 1000),START_TIME);
                }
            }
            // 设置时间
            Date endtime = dy.getDate(END_TIME);
            // The end's lower bound is set from the stored start before the stored values are
            // written into the controls.
            setMinTime(dy.getDate(START_TIME),END_TIME);

            this.getModel().setValue(START_TIME,dy.getDate(START_TIME));//开始时间
            this.getModel().setValue(END_TIME,dy.getDate(END_TIME));//结束时间

            this.getModel().setValue(PLAN_USE_TIME,dy.getInt(PLAN_USE_TIME));

            int value = dy.getInt("warningbegintype");
            this.getModel().setValue("radiogroupfield",value);

            switch (value){
                case 2:
                    int frequency = dy.getInt("warningfrequency");//提醒频率
                    setRadioGroupKey(frequency,"radiogroupfield1");//设置提醒频率
                    Date warningbegintime = dy.getDate("warningbegintime");//距离填报截止日期边界值
                    // Converts the stored warning start into whole days before the end time, with
                    // integer division truncating. A gap of 3.5 days shows as 3, and a gap of 0
                    // shows as 1.
                    int planusetime = (int)((endtime.getTime() - warningbegintime.getTime())/1000/60/60/24);
                    this.getModel().setValue("integerfield",planusetime == 0 ? 1 : planusetime );
                    break;
                case 3:
                    frequency = dy.getInt("warningfrequency");//提醒频率
                    setRadioGroupKey(frequency,"radiogroupfield1");//设置提醒频率
                    // Warning type 3 keeps an explicit reminder date rather than a day offset.
                    Date datefield = dy.getDate("warningbegintime");
                    this.getModel().setValue("datefield",datefield);
                    break;
                default:
                    break;
            }
            // 设置报送单位提醒频率
            setRadioGroupKey(dy.getInt("outfrequency"),"radiogroupfield11");
        }
        // The hidden fields are restored for every task type, so a later save keeps catalog,
        // parent, model, tree level and sequence unchanged.
        long taskcatalogid = (long) this.getView().getFormShowParameter().getCustomParam(TASK_CATALOG_ID);
        int tasktype = dy.getInt(TASK_TYPE);
        long parentid = dy.getLong("parent.id");
        String savetype = (String) getView().getFormShowParameter().getCustomParam(SAVE_TYPE);
        long modelId = dy.getLong("model.id");
        // 3.设置传递的隐藏字段属性
        this.getModel().setValue(TASK_CATALOG, taskcatalogid);
        this.getPageCache().put(SELECT_ID, String.valueOf(id));
        this.getModel().setValue("parent", parentid);
        this.getModel().setValue(TASK_TYPE, tasktype);
        this.getModel().setValue(SAVE_TYPE, savetype);
        this.getModel().setValue("model", modelId);
        this.getModel().setValue(LEVEL, dy.getInt(LEVEL));
        this.getModel().setValue("kseq", dy.getInt("kseq"));
        // The stored boolean leaf flag becomes 1 or 0 to match the value that intiNewModel writes.
        this.getModel().setValue(IS_LEAF, dy.getBoolean(IS_LEAF)? 1 : 0);
        getModel().setValue(LONG_NUMBER, dy.getString(LONG_NUMBER));
        //结束时间不晚于后置任务的开始时间；查看状态下不可保存
        setEndTimeByAfterTask();
        // In view status the save button is disabled, while the fields themselves stay as set
        // above.
        if (OperationStatus.VIEW.equals(getView().getFormShowParameter().getStatus())) {
            getView().setEnable(Boolean.FALSE, "bar_save");
        }
        // 设置任务类型 不能改
        getView().setEnable(false,TASK_TYPE);
    }

    /**
     * 设置提醒频率
     * @param value 提醒频率枚举
     * @param fieldName 提醒频率radiogroup
     */
    private void setRadioGroupKey(int value,String fieldName){
        // Maps the stored frequency values 2, 4, 6 and 8 to radio keys 1 to 4. Any other stored
        // value selects key 0.
        int key = 0;
        switch (value){
            case 2:
                key = 1;
                break;
            case 4:
                key = 2;
                break;
            case 6:
                key = 3;
                break;
            case 8:
                key = 4;
                break;
            default:
                break;
        }
        this.getModel().setValue(fieldName,key);
    }



    /**
     * 监听保存按钮是否点击
     * @param e
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {

        // Both branches below and the log entry depend on validation success, not on the operation
        // key alone.
        boolean issuccess = e.getOperationResult().getValidateResult().isSuccess();
        Object saveTypeValue = getModel().getValue(SAVE_TYPE);
        // The save type is read before a successful save overwrites it with edit, so the log check
        // below still sees the original mode, such as baritemaddsub.
        String savaType = saveTypeValue == null ? "" : saveTypeValue.toString();
        // A successful save reaches here as a Donothing operation. The form then switches to edit
        // mode, locks number and type, and records the new primary key.
        if (e.getSource() instanceof Donothing && issuccess) {
            getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "TaskConfigPlugin_0", "fi-bcm-formplugin", new Object[0]));
            //刷新界面
            savaType = getModel().getValue(SAVE_TYPE).toString();
            getModel().setValue(SAVE_TYPE,"edit");
            getView().setEnable(false, NUMBER);
            getView().setEnable(false,TASK_TYPE);
            // Only the first success key is used, since the form holds a single task.
            getModel().setValue(TABLE_FKID,e.getOperationResult().getSuccessPkIds().get(0));//主键id
            // Re-run now that tablefkid holds the saved id, so the task can no longer pick itself
            // as a predecessor.
            setPreTaskF7Qfilter();
            // 返回指定数据
            getView().returnDataToParent("bcm_taskconfig");
            getModel().setDataChanged(false);
        } else if (e.getSource() instanceof Close && issuccess) {
            getView().returnDataToParent("bcm_taskconfig");
        }
        String operateKey = e.getOperateKey();
        // A log entry is written only for saves that began in a non-edit mode, and it is written
        // on failure as well as on success.
        if ("save".equals(operateKey) && StringUtils.isNotEmpty(savaType)
                && !savaType.equals("edit") ) {
            String desc = issuccess
                    ?ResManager.loadKDString("“%1$s” 新增保存成功。", "TaskConfigPlugin_1", "fi-bcm-formplugin", new Object[0])
                    :ResManager.loadKDString("“%1$s ”新增保存失败。", "TaskConfigPlugin_2", "fi-bcm-formplugin", new Object[0]);
            String opdescriptione = String.format(desc, getModel().getValue("name"));

            OperationLogUtil.writeOperationLog(getView(),
                    ResManager.loadKDString("新增保存", "TaskConfigPlugin_3", "fi-bcm-formplugin", new Object[0]),
                    opdescriptione,
                    Long.valueOf(Long.parseLong((String)getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"))));
        }
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The listener is attached only to the report-template picker, so beforeF7Select sees only
        // that field.
        MulBasedataEdit bs = this.getView().getControl(REPORT_TEMPLATES);
        bs.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String propertyName = e.getProperty().getName();
        if ("reporttemplates".equals(propertyName)){

            // Appends to any filters the list already carries instead of replacing them.
            ListShowParameter showParam = (ListShowParameter)e.getFormShowParameter();
            ListFilterParameter filterParam = showParam.getListFilterParameter();
            List<QFilter> qFilters = getTemplateFilter();
            if(filterParam.getQFilters() != null){
                filterParam.getQFilters().addAll(qFilters);
            }else{
                filterParam.setQFilters(qFilters);
            }
        }
    }

    /**
     * 获取模板权限
     * @return  返回无权限的模板id
     */
    private Set<Long> getPerm() {
        // Model managers get an empty set, which means no template is hidden for permission
        // reasons.
        boolean modelManager = MemberPermHelper.isModelManager(this.getModelId());
        Set<Long> set = new HashSet<>();
        if(modelManager){
            return  set;
        }
        ArrayListMultimap<String, Long> map = PermClassEntityHelper
                .getPermissionMap( "bcm_templateentity",
                        String.valueOf(this.getModelId()),
                        String.valueOf(this.getUserId()));
        Collection<Map.Entry<String,Long>>  entries = map.entries();
        for(Map.Entry<String,Long> entry : entries) {
            // Only entries keyed by the NO permission index are collected, so the set holds
            // template ids the user may not use.
            if (DataTypeEnum.NO.getIndex().equals(entry.getKey())) {
                set.add(entry.getValue());
            }
        }
        return set;
    }


    /**
         * 获取任务模板的条件
         */
    private List<QFilter> getTemplateFilter(){

        // Both show parameters are unboxed as long and must be present when the picker opens.
        long taskcatalogid = (long) this.getView().getFormShowParameter().getCustomParam(TASK_CATALOG_ID);
        long id = (long) this.getView().getFormShowParameter().getCustomParam("id");

        List<QFilter> filters = new ArrayList<>();
        long modelId = this.getModelId();
            String actionName = (String) this.getView().getFormShowParameter().getCustomParam("actionname");//点击节点
            //过滤条件：1.该目录下没有创建任务的模板
        filters.add(new QFilter("model.id","=", modelId));
        List<Long> ls;
        // Adding a sub node, or having no action name, passes the node id to getTaskTemplate.
        // Other actions pass 0.
        if(actionName != null && !actionName.equals("baritemaddsub")) {
            ls = TaskUtil.getTaskTemplate(taskcatalogid, 0L);
        }else{
            ls = TaskUtil.getTaskTemplate(taskcatalogid, id);
        }
            // Templates already used by tasks of this catalog are excluded, as returned by
            // TaskUtil.getTaskTemplate.
            filters.add(new QFilter("id", "not in", ls.toArray()));
        // The task type is compared as the text "3" or "5". Type 3 requires financial templates of
        // usage 1, and type 5 requires non-financial ones.
        if ("3".equals(getModel().getValue(TASK_TYPE))) {//基础表任务
            filters.add(new QFilter("isfintemplate", "!=", Character.valueOf('0')));
            filters.add(new QFilter("usage", "=", Character.valueOf('1')));// 属于模板管理的标准报表

        } else if("5".equals(getModel().getValue(TASK_TYPE))){
            filters.add(new QFilter("isfintemplate","=",Character.valueOf('0')));//关联报表的模板为非财务模板
        }
            //自定义范围 过滤模板
        List<Long> list = getDimfilIds(filters);
        //模板无权限的需要过滤
        Set<Long> perm = getPerm();
        // With no range matches, the basic filters plus the permission exclusion are returned;
        // this also covers a catalog with no task parameters.
        if(list.isEmpty()){
            if(!perm.isEmpty()){
                filters.add(new QFilter("id", "not in", perm.toArray()));
            }
            return filters;
        }
        // Range-matched ids were queried with all base filters already, so a single id-in filter
        // replaces them. No-permission ids are removed first, and if none are left the in-list is
        // empty.
        if(!perm.isEmpty()){
            list.removeAll(perm);
        }
        QFilter q = new QFilter("id", "in", list);
        List<QFilter> ql = new ArrayList<>();
        ql.add(q);
        return ql;
    }

    /**
     * 查询满足的id
     * @param filters
     * @return
     */
    private List<Long> getDimfilIds(List<QFilter> filters) {
        List<Long> rids = new ArrayList<>();
        long id = (long) this.getView().getFormShowParameter().getCustomParam(TASK_CATALOG_ID);
        // Reads the catalog's year, currency, period and scenario members. With no task
        // parameters, no range filtering happens.
        DynamicObject d = QueryServiceHelper.queryOne("bcm_taskparam", "year,currency,period,scenario",
                new QFilter(TASK_CATALOG, "=", id).toArray());
        if (d == null) {
            return rids;
        }
        // Only templates that pass the base filters are checked against the ranges.
        DynamicObjectCollection dc = QueryServiceHelper.query("bcm_templateentity", "id",
                filters.toArray(new QFilter[0]));
        if (CollectionUtils.isEmpty(dc)) {
            return rids;
        }
        ArrayList<Object> ids = new ArrayList<>();
        for (DynamicObject dynamicObject : dc) {
            ids.add(dynamicObject.getLong("id"));
        }
        //list设置range
        List<TemplateModel> templist = TemplateRangeService.getTemplateModels(ids, this.getModelId(), false, true);

        // A template is kept only if its range contains all four members. Any miss skips it.
        for (TemplateModel templateModel : templist) {
            if (!TemplateRangeService.isInnerRange("bcm_fymembertree",
                    templateModel, d.getLong("year")))
                continue;
            if (!TemplateRangeService.isInnerRange("bcm_scenemembertree",
                    templateModel, d.getLong("scenario")))
                continue;
            if (!TemplateRangeService.isInnerRange("bcm_currencymembertree",
                    templateModel, d.getLong("currency")))
                continue;
            if (!TemplateRangeService.isInnerRange("bcm_periodmembertree",
                    templateModel, d.getLong("period")))
                continue;
            // true 加入
            rids.add(templateModel.getId());
        }
        return rids;
    }



    /**
     *设置前置任务过滤属性
     */
    private void setPreTaskF7Qfilter(){

        // The pre-task picker lists only tasks of types 3 and 5 in the same catalog.
        MulBasedataEdit bs = (MulBasedataEdit) this.getView().getControl(PRE_TASKS);
        List<QFilter> filters = new ArrayList<>();
        long taskcatalogid = (long) this.getView().getFormShowParameter().getCustomParam(TASK_CATALOG_ID);
        //传递任务目录
        filters.add(new QFilter(TASK_CATALOG,"=",taskcatalogid));
        //去除本身任务
        Object value = this.getModel().getValue(TABLE_FKID);
        // tablefkid is empty or 0 before the first save, and in that case no self-exclusion is
        // added.
        if(!StringUtils.isEmpty(value.toString()) && !"0".equals(value.toString())) {
            filters.add(new QFilter("id", "!=", Long.valueOf(value.toString())));
        }
        //任务类型为3、5的任务
        filters.add(new QFilter(TASK_TYPE,"in",new char[]{'3','5'}));
        bs.setQFilters(filters);
    }


    /**
     * 设置任务的开始时间  根据前置任务的结束日期
     */
    private void setStartTimeByPreTask(){

       // Each row of the multi-select value holds the chosen task object at index 1.
       DynamicObjectCollection dcs = (DynamicObjectCollection) this.getModel().getValue(PRE_TASKS);

        if(dcs != null && dcs.size() > 0){
            Date endTime = new Date();
            // The first predecessor's end time seeds the search for the latest end time.
            Date latedEndTime = TaskUtil.queryEndTime(((DynamicObject) dcs.get(0).get(1)).getLong("id"), this.getClass().getName());
            // 循环 获取所有任务中最大的结束时间  使日期默认为最大日期+1
            for(DynamicObject dy : dcs){
                //查询当前前置任务的结束时间
                endTime = TaskUtil.queryEndTime(((DynamicObject) dy.get(1)).getLong("id"), this.getClass().getName());
                if(latedEndTime != null && endTime != null && latedEndTime.before(endTime)){
                    latedEndTime = endTime;
                }
                // 查询前置任务是否出现大环
                boolean isCirclePre = TaskUtil.isCirclePre(Long.parseLong(this.getModel().getValue(TABLE_FKID).toString()), ((DynamicObject) dy.get(1)).getLong("id"), this.getClass().getName());
                // 如果存在  则不可以添加该前置任务
                if(isCirclePre){
                    this.getView().showTipNotification(ResManager.loadKDString("不可循环前置!", "TaskConfigPlugin_4", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
            }
           // 设置开始日期
            Date startDate = (Date)  this.getModel().getValue(START_TIME);
           // If the latest predecessor end is not before the start, the start moves to one day
           // after it. If that start is then at or past the end, the end and the reminder date
           // move to the same day.
           if(latedEndTime != null && startDate != null && TaskUtil.compareDate(latedEndTime,startDate) > -1){

               this.getModel().setValue(START_TIME,new Date(latedEndTime.getTime() + 24 * 60 * 60 *1000));
               // 判断时间大小 以及开始时间有没有被设置
               if(TaskUtil.compareDate((Date) this.getModel().getValue(START_TIME),(Date) this.getModel().getValue(END_TIME)) > -1){
                   // 设置结束时间
                   this.getModel().setValue(END_TIME,new Date(latedEndTime.getTime() + 24 * 60 * 60 * 1000));
                   // 设置提醒日期
                   this.getModel().setValue(DATE_FIELD,new Date(latedEndTime.getTime() + 24 * 60 * 60 * 1000));
               }
           }
            // Both the start and end controls get the lower bound of the latest predecessor end
            // plus one day.
            DateEdit starttimede = getView().getControl(START_TIME);
            DateEdit endtimede = getView().getControl(END_TIME);
            if(latedEndTime != null){
                starttimede.setMinDate(new Date(latedEndTime.getTime() + 24 * 60 * 60 * 1000));
                endtimede.setMinDate(new Date(latedEndTime.getTime() + 24 * 60 * 60 *1000));
            }

        }else{
            // Without predecessors, the start bound goes back to the fixed date given by
            // TaskUtil.getLastDayOfMonth.
            setMinTime(TaskUtil.getLastDayOfMonth(1990,1),START_TIME);//任务开始日期按照最小的日期控制
        }
    }

    /**
     * 联动设置结束时间
     */
    private void setEndTimeByAfterTask(){

        // Finds the tasks that list this task as a predecessor. Their taskconfig values are the
        // dependent task ids.
        QFilter filter = new QFilter("taskforpre.id","=",
                getView().getFormShowParameter().getCustomParam("id"));
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_taskforpre", "taskconfig",
                new QFilter[]{filter});
        List<Long> list = new ArrayList<>();
        if(doc != null && doc.size() > 0){
            for(DynamicObject dy : doc){
                list.add(dy.getLong("taskconfig"));
            }
        }
        // 查询任务配置  排序
       if(list.size() > 0){
           filter = new QFilter("id","in",list.toArray());
           doc = QueryServiceHelper.query("bcm_taskconfig", "starttime",
                   new QFilter[]{filter},"starttime");
           if(doc != null && doc.size() > 0){
               // 升序排序
               Date maxDate = new Date(doc.get(0).getDate("starttime").getTime()- 24 * 60 * 60 * 1000);
               setMaxTime(maxDate,END_TIME);
           }
       }
    }

    /**
     * setMinTime and setMaxTime look up the DateEdit by key and pass the date on unchanged, so a
     * null date is passed straight through to setMinDate or setMaxDate.
     */
    private void setMinTime(Date date,String controlName){
        DateEdit timeEdit = getView().getControl(controlName);
        timeEdit.setMinDate(date);
    }

    private void setMaxTime(Date date,String controlName){
        DateEdit timeEdit = getView().getControl(controlName);
        timeEdit.setMaxDate(date);
    }



}
