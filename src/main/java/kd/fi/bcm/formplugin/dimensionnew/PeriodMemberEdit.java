/*
 * Drives the edit form for period dimension members, filling day pickers from the chosen month,
 * pre-filling new members and checking values before an operation runs. When a new member is
 * created, addAdjustmentPeriod stores a "1"/"0" flag in the page cache, and beforeDoOperation
 * later reads that flag to decide whether system prefixes are allowed. After data is bound,
 * addAdjustPeriod builds either the last-period list (for standard month periods) or the
 * enabled-year list (for other periods), and it links new M_M members to the selected tree node.
 * Any step that writes model values resets the dirty flag afterwards, so the close prompt does not
 * appear on a form the user has not touched.
 */
package kd.fi.bcm.formplugin.dimensionnew;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.dimensionnew.prpertychangeaction.PropertyChangeTips;
import kd.fi.bcm.formplugin.util.FormUtils;
import kd.fi.bcm.spread.common.util.StringUtil;

public class PeriodMemberEdit extends DimensionMemberBaseEdit {
    /**
     * Indexed directly by month number 1–12 (index 0 is unused) and gives how many day options the
     * day combo gets; for example, month 4 gives 30 entries.
     */
    private static int[] dayofMonth = new int[] { 0, 31, 29, 31, 30, 31, 30, 31, 31, 30,	31, 30, 31 };
    public static final String effmonthID = "effmonth";
    public static final String expmonthID = "expmonth";
    private static final String LAST_PERIOD = "lastperiod";
    private static final String USE_YEAR ="useyear";
    private static final String IS_ADJUST ="isadjust";
    /**
     * Keyed by the month string as stored in effmonth/expmonth and used only to decide whether an
     * already chosen day still fits; month "2" allows up to 28.
     */
    private static final Map<String, Integer> month2Dys = new HashMap<String, Integer>(){{
        put("1",31);
        put("2",28);
        put("3",31);
        put("4",30);
        put("5",31);
        put("6",30);
        put("7",31);
        put("8",31);
        put("9",30);
        put("10",31);
        put("11",30);
        put("12",31);
    }};
    @Override
    protected String getModelType() {
        // Entity name of the member record being edited.
        return "bcm_periodmember";
    }

    @Override
    protected String getTreeModelType() {
        // Tree entity used by the queries that look up the selected node, sibling periods and
        // existing numbers.
        return "bcm_periodmembertree";
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Builds the combos and relation fields before the root-level lock is applied and the
        // change tips are shown.
        addAdjustPeriod();
        setRootMemberProp();
        // 维度 最后一次属性内容变更明细
        PropertyChangeTips.afterOpenPage(getModel(), this.getView());
    }


    /**
     * 根节点设置简称和共享维度不可编辑
     */
    private void setRootMemberProp() {
        Integer level = (Integer) getModel().getValue("level");
        // Level 1 is the root member, whose short name and shared-dimension fields stay locked.
        if(level == 1){
            getView().setEnable(false, new String[]{"simplename","shielddim"});
        }
    }

    /**
     * Replaces the combo's items with dayCount entries whose key and value are both the day
     * number, so dayCount 30 yields "1" through "30".
     */
    public void addEnum(String controlKey, int dayCount) {
        ComboEdit edit = (ComboEdit) this.getView().getControl(controlKey);
        List<String[]> keysAndValues = new ArrayList<>(dayCount);
        int startDay = 1;
        int startValue = 1;
        for (int i = 0; i < dayCount; i++) {
            String[] keysAndValue = new String[2];
            keysAndValue[0] = String.valueOf(startDay);
            keysAndValue[1] = String.valueOf(startValue);
            keysAndValues.add(keysAndValue);
            startDay++;
            startValue++;
        }
        FormUtils.customDynamicEnum(keysAndValues, edit);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // A month change rebuilds its day list and clears a day that no longer fits; for example,
        // switching effmonth from "1" to "4" while effday is "31" gives maxDay 30, so effday is
        // set to null.
        if (effmonthID.equals(e.getProperty().getName())) {
            String monthStart = (String) this.getModel().getValue(effmonthID);
            // A cleared month leaves the day list unchanged, because the value cannot be used as
            // an array index.
            if (StringUtils.isEmpty(monthStart)) {
                return;
            }
            addEnum("effday", dayofMonth[Integer.parseInt(monthStart)]);
            Integer maxDay = month2Dys.get(monthStart);
            Object ob = this.getModel().getValue("effday");
            if(ob != null){
                Integer effday = Integer.parseInt((String) ob);
                if(effday < 0 || effday > maxDay)
                    getModel().setValue("effday", null);
            }
        }
        // Same handling for the end date, using expday and its own bound.
        if (expmonthID.equals(e.getProperty().getName())) {
            String monthEnd = (String) this.getModel().getValue(expmonthID);
            if (StringUtils.isEmpty(monthEnd)) {
                return;
            }
            addEnum("expday", dayofMonth[Integer.parseInt(monthEnd)]);
            Integer maxDay = month2Dys.get(monthEnd);
            Object ob = this.getModel().getValue("expday");
            if(ob != null){
                Integer expday = Integer.parseInt((String) ob);
                if(expday < 0 || expday > maxDay)
                    getModel().setValue("expday", null);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // This may write number, name and dates through setValue, which marks the model dirty, so
        // the dirty flag is reset afterwards.
        addAdjustmentPeriod();
        // 清空脏数据 防止刚进入新增页面 就点击了关闭按钮 出现数据关闭框
        IDataModel iDataModel = this.getModel();
        iDataModel.setDataChanged(false);
    }

    /**
     * @description 新增调整期间的判断
     */
    private boolean addAdjustmentPeriod() {
        // The opening tree page passes the toolbar action and the id of the node selected there.
        String actionName = (String)this.getView().getFormShowParameter().getCustomParam("actionName");
        String selectId = (String)this.getView().getFormShowParameter().getCustomParam("id");
        // 判断操作 是否是新增下级
        boolean addSub = "baritemaddsub".equals(actionName);
        // 判断操作 是否是新增同级
        boolean addLevel = "baritemaddlevel".equals(actionName);
        QFilter fid = new QFilter("id","=", LongUtil.toLong(selectId));
        String selectFields = null;
        // For add-child the selected node is the new member's parent, so its own number is read;
        // for add-sibling the parent's number is read instead. Any other action returns without
        // writing the page-cache flag, so the system-prefix check in beforeDoOperation, which
        // requires "0", does not apply.
        if (addSub) {
            selectFields = "number";
        } else {
            if (addLevel) {
                selectFields = "parent.number";
            } else {
                return false;
            }
        }
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(getTreeModelType(), selectFields, new QFilter[]{fid});
        boolean flag;
        //标识是否需要设置为调整期间
        boolean mFixNum ;
        //标识是否需要设置为调整期间
        boolean qFixNum;

        flag = false;
        if (null != dynamicObject) {
            String selectNumber = dynamicObject.getString(selectFields);
            //在 基础节点 M_YearTotal、M_HF、M_Q开头的 下面新增节点 自动设置 调整期间
            boolean yearTotal = selectNumber.equalsIgnoreCase("M_YearTotal");
            boolean qYearTotal =  selectNumber.equalsIgnoreCase("Q_YearTotal");
            boolean qHf2 = selectNumber.equalsIgnoreCase("Q_HF2");
            // Month-style parents are M_YearTotal or numbers starting with M_HF or M_Q;
            // quarter-style parents are only Q_YearTotal or Q_HF2. The first letters differ, so at
            // most one of the two createNumberName calls below runs.
            mFixNum = yearTotal || selectNumber.startsWith("M_HF") || selectNumber.startsWith("M_Q");
            qFixNum =  qYearTotal || qHf2;

            // On a new record this holds the field's initial value; only when it is false is the
            // number or name pre-filled.
            boolean isAdjust = (boolean) getModel().getValue(IS_ADJUST);
            //非调整期间时 新增M_M\Q_Q节点
            if (! isAdjust && (addSub || addLevel) && mFixNum){
                this.createNumberName("M_M");
                flag = true;
            }
            if ( ! isAdjust && (addSub || addLevel) && qFixNum){
                this.createNumberName("Q_Q");
                flag = true;
            }
            // The adjustment flag and enabled-year fields are offered only under month-style
            // parents.
            if(mFixNum){
                this.getView().setVisible(true,"isadjust");
                this.getView().setVisible(true,"useyear");
            }else {
                this.getView().setVisible(false,"isadjust");
                this.getView().setVisible(false,"useyear");
            }
        }
        // Stored as "1" when a number was pre-filled and "0" otherwise; beforeDoOperation reads
        // this value to allow system prefixes.
        this.getPageCache().put("addAdjustmentPeriod", flag ? "1" : "0");
        return flag;
    }

    /**
     * For "M_M" only the bare prefix is written as the number, and the save check then forces the
     * user to edit it. For "Q_Q" the next free numeric suffix among this model's numbers is
     * chosen, the name becomes that number plus a localized unit, and both dates are set to month
     * 12 day 31.
     */
    private void createNumberName(String preset) {
        Integer newNum = 0;
        String end = "";
        boolean mm = "M_M".equals(preset);
        boolean qq = "Q_Q".equals(preset);
        //根据编码查询有多少个
        QFilter numf = new QFilter("number", "like", preset + "%");
        QFilter modelf = new QFilter("model", "=", LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID")));
        QFilter[] filters = {numf, modelf};
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_periodmembertree", "number", filters);
        // With no existing match, the suffix is 1 and the unit text stays empty, so the name
        // becomes just "1".
        if (dynamicObjects != null && !dynamicObjects.isEmpty()) {
            if (mm) {
                end =ResManager.loadKDString("期","PeriodMemberEdit_0","fi-bcm-formplugin", new Object[0]);
            } else if (qq) {
                end =ResManager.loadKDString("季度","PeriodMemberEdit_1","fi-bcm-formplugin", new Object[0]);
            }
            Set<String> numbers = dynamicObjects.stream().map(row -> row.getString("number")).collect(Collectors.toSet());
            // The search starts past the match count; for example, existing Q_Q1, Q_Q2 and Q_Q4
            // give a size of 3, so Q_Q4 is tried first, found taken, and 5 is returned.
            newNum = getPeriodNumber(numbers, preset, dynamicObjects.size());
        } else {
            newNum = 1;
        }
        if (mm) {
            this.getModel().setValue("number", preset);
        } else {
            this.getModel().setValue("number", preset + newNum);
            this.getModel().setValue("name", newNum + end);
            this.getModel().setValue(effmonthID, "12");
            this.getModel().setValue("effday", "31");
            this.getModel().setValue(expmonthID, "12");
            this.getModel().setValue("expday", "31");
        }
    }

    /**
     * Pre-increments index and recurses while preset plus index is already used, returning the
     * first unused suffix.
     */
    private int getPeriodNumber(Set<String> numbers, String preset, int index) {
        if (numbers.contains(preset + ++index)) {
            return getPeriodNumber(numbers, preset, index);
        } else {
            return index;
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // 当值集来源为 共享成员时 则设置按钮不可编辑
        String storagetypecurrency = (String) this.getView().getFormShowParameter().getCustomParam("isstorage");
        // Members whose value set comes from a shared source, as shown by the localized "共享" text
        // in the isstorage parameter, cannot have their identifying fields edited.
        if (ResManager.loadKDString("共享","PeriodMemberEdit_2","fi-bcm-formplugin", new Object[0]).equals(storagetypecurrency)){
            getView().setEnable(false, new String[]{"name"});
            getView().setEnable(false, new String[]{"number"});
            getView().setEnable(false, new String[]{"storagetype"});
            getView().setEnable(false, new String[]{"description"});
            getView().setEnable(false, new String[]{"simplename"});
        }
        boolean isAdjust = (boolean) getModel().getValue(IS_ADJUST);
        String issysmember = (String)this.getView().getFormShowParameter().getCustomParam("issysmember");
        // Validity dates are locked for adjustment members, system members and shared members.
        if(isAdjust || "1".equals(issysmember) || ResManager.loadKDString("共享","PeriodMemberEdit_2","fi-bcm-formplugin", new Object[0]).equals(storagetypecurrency)){
            getView().setEnable(false, new String[]{effmonthID,"effday",expmonthID,"expday"});
        }
        // Both months must hold "1"–"12" here, because they are parsed and used directly as
        // dayofMonth indexes to rebuild the day lists.
        String monthStart = (String) this.getModel().getValue("effmonth");
        addEnum("effday", dayofMonth[Integer.parseInt(monthStart)]);
        String monthEnd = (String) this.getModel().getValue("expmonth");
        addEnum("expday", dayofMonth[Integer.parseInt(monthEnd)]);

        String number = (String)getModel().getValue("number");
        // The enabled-year picker is shown only for adjustment members.
        this.getView().setVisible(isAdjust,USE_YEAR);
        // 清空脏数据 防止刚进入新增页面 就点击了关闭按钮 出现数据关闭框
        IDataModel iDataModel = this.getModel();
        iDataModel.setDataChanged(false);
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The Save checks run in order; the first failure shows a tip, cancels the operation and
        // returns, so only one Save message appears at a time.
        super.beforeDoOperation(args);
        boolean isAdjust=(boolean)this.getModel().getValue("isadjust");
        String useYear =(String)this.getModel().getValue("useyear");
        String number =(String)this.getModel().getValue("number");
        String lastPeriod =(String)this.getModel().getValue(LAST_PERIOD);
        if( (args.getSource() instanceof Save)){
            // The bare M_M written by createNumberName must be renamed, and a new number that
            // PeriodUtils treats as a standard month is rejected as already existing.
            if(isNew() && number.equalsIgnoreCase("M_M")){ //新增M_M
                this.getView().showTipNotification(ResManager.loadKDString("请编辑维度成员编码。","PeriodMemberEdit_13","fi-bcm-formplugin", new Object[0]));
                args.setCancel(true);
                return ;
            }else  if(isNew() && PeriodUtils.isStandardMonthPeriod(number)){
                this.getView().showTipNotification(ResManager.loadKDString("“编码”已存在。","PeriodMemberEdit_14","fi-bcm-formplugin", new Object[0]));
                args.setCancel(true);
                return ;
            }
            else {
                if (isAdjust &&  !number.startsWith("M_M")) {
                    this.getView().showTipNotification(ResManager.loadKDString("期间编码必须以M_M开头。","PeriodMemberEdit_10","fi-bcm-formplugin", new Object[0]));
                    args.setCancel(true);
                    return ;
                }
            }

            // Every standard month period except the first, M_M01, needs a previous period.
            if(StringUtils.isEmpty(lastPeriod) &&  PeriodUtils.isStandardMonthPeriod(number) && ! "M_M01".equals(number) ){
                this.getView().showTipNotification(ResManager.loadKDString("上一期不能为空。","PeriodMemberEdit_11","fi-bcm-formplugin", new Object[0]));
                args.setCancel(true);
                return ;
            }

            if(isAdjust && StringUtil.isEmptyString(useYear)){
                this.getView().showTipNotification(ResManager.loadKDString("启用财年不能为空。","PeriodMemberEdit_8","fi-bcm-formplugin", new Object[0]));
                args.setCancel(true);
                return ;
            }
            // The flag is "0" only when no number was pre-filled, so manually added non-adjustment
            // members in ADDNEW status cannot use system prefixes.
            String isAdd = this.getPageCache().get("addAdjustmentPeriod");
            //如果不是调整期间的时候控制以下编码
            if (!isAdjust && "0".equals(isAdd) &&  PeriodUtils.hasSystemPrefix(number) && this.getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW)) {
                this.getView().showTipNotification(ResManager.loadKDString("手工新增期间编码不能以M_、Q_、YD_、YW_、HF_开头。","PeriodMemberEdit_3","fi-bcm-formplugin", new Object[0]));
                args.setCancel(true);
                return ;
            }
        }
        // The date checks apply to every operation, not only Save. When both days are empty, the
        // two messages are merged through the "%s,结束日期" format.
        String errorMessage ="";
        if(getModel().getValue("effday") == null ||  StringUtil.isEmptyString((String)getModel().getValue("effday"))){
            errorMessage = ResManager.loadKDString("请填写开始日期。","PeriodMemberEdit_4","fi-bcm-formplugin", new Object[0] );
        }
        if(getModel().getValue("expday") == null ||  StringUtil.isEmptyString((String)getModel().getValue("expday"))){
            if(errorMessage.length() >0){
                errorMessage  = String.format(ResManager.loadKDString("%s,结束日期","PeriodMemberEdit_6","fi-bcm-formplugin", new Object[0] ),errorMessage);
            }else {
                errorMessage =  ResManager.loadKDString("请填写结束日期。","PeriodMemberEdit_5","fi-bcm-formplugin", new Object[0] );
            }
        }
        if(errorMessage.length() >0){
            this.getView().showTipNotification(errorMessage );
            args.setCancel(true);
            return ;
        }
        if(getModel().getValue("effmonth") != null &&  getModel().getValue("effday") != null &&  getModel().getValue("expmonth") != null && getModel().getValue("expday") != null){
            int effmonth = Integer.parseInt(getModel().getValue("effmonth").toString());
            int effday = Integer.parseInt(getModel().getValue("effday").toString());
            int expmonth = Integer.parseInt(getModel().getValue("expmonth").toString());
            int expday = Integer.parseInt(getModel().getValue("expday").toString());
            // Dates are compared month first, then day; for example, a start of 3/15 with an end
            // of 3/10 is rejected. This cancel does not return, so effdate and expdate are still
            // written afterwards as text such as 3月15日.
            if(effmonth > expmonth  || (effmonth == expmonth && effday > expday)){
                this.getView().showTipNotification(ResManager.loadKDString("开始日期不能大于结束日期。","PeriodMemberEdit_7","fi-bcm-formplugin", new Object[0] ));
                args.setCancel(true);
            }
            getModel().setValue("effdate", effmonth +"月" +effday +"日");
            getModel().setValue("expdate", expmonth +"月" +expday +"日");
        }


        // For an already saved adjustment member with enabled years, each comma-separated year
        // number is resolved to its Year member id. Rows in bcm_userselect for this model that
        // point at this period but belong to any other year get their period set to 0 and are
        // saved.
        long id = LongUtil.toLong(this.getModel().getValue("id"));
        if(StringUtils.isNotEmpty(useYear) && isAdjust && id != 0){
            String modelNumber = ((DynamicObject)this.getModel().getValue("model")).getString("number");
            Set<Long> yearIds = new HashSet<>(16);
            Arrays.stream(useYear.split(",")).forEach( y ->{
                yearIds.add(MemberReader.findMemberByNumber(modelNumber,"Year", y).getId());
            });
            DynamicObject[] periods = BusinessDataServiceHelper.load("bcm_userselect", "year,period",
                    new QFilter[]{new QFilter("model.number", "=", modelNumber),
                            new QFilter("period", "=", id),
                            new QFilter("year", "not in", yearIds)});
            if(periods != null && periods.length > 0){
                Arrays.stream(periods).forEach(p ->{
                    p.set("period",0);
                });
                SaveServiceHelper.update(periods);
            }
        }
    }

    /**
     * 设置标准月度关系
     */
    private void addAdjustPeriod() {
        // Standard month periods get a previous-period list; all other periods get the
        // enabled-year list instead.
        String number =(String)this.getModel().getValue("number");
        DynamicObject model = (DynamicObject) getModel().getValue("model");
        QFilter mFilter = new QFilter("model", "=", model.getLong("id"));
        if (PeriodUtils.isStandardMonthPeriod(number)) {
            // The candidates are this model's leaf members under M_YearTotal, sorted by effmonth
            // (an empty value counts as 0) and then by dseq, so adjustment members follow the
            // standard month they share a start month with.
            QFilter pFilter = new QFilter("longnumber", "like", "Period!M_YearTotal!%");
            QFilter lFilter = new QFilter("isleaf", "=", "1");
            ComboEdit lastCombo = (ComboEdit) this.getControl(LAST_PERIOD);
            List<ComboItem> lastItems = new ArrayList<>(16);
            String lastPeriodNum = PeriodUtils.getLastStandardMonth(number);
            DynamicObjectCollection periods = QueryServiceHelper.query(getTreeModelType(), "id,number,name,isadjust,dseq,parent,relatednumber,effmonth", new QFilter[]{mFilter, pFilter, lFilter});
            Comparator<DynamicObject> comparator = Comparator.comparing(period -> StringUtils.isEmpty(period.getString(effmonthID))?0:Integer.parseInt(period.getString(effmonthID)));
            Comparator<DynamicObject> seqComparator = Comparator.comparing(period -> period.getInt("dseq"));
            periods.sort(comparator.thenComparing(seqComparator));
            // The loop stops at the edited member itself. It starts collecting at the previous
            // standard month and then keeps every later entry, so for M_M03 the list holds M_M02
            // followed by whatever sorts between M_M02 and M_M03. For M_M01 the loop never stops
            // early and keeps only M_M12 or members related to M_M12.
            for( DynamicObject dynamicObject :periods) {
                if (dynamicObject.getString("number").equals(number) && ! "M_M01".equals(number)) {
                    break;
                }
                if("M_M01".equals(number) && (dynamicObject.getString("number").equals("M_M12") || dynamicObject.getString("relatednumber").equals("M_M12"))){
                    lastItems.add(new ComboItem(new LocaleString(dynamicObject.getString("name")), dynamicObject.getString("number")));
                }
                else if (dynamicObject.getString("number").equals(lastPeriodNum)) {
                    lastItems.add(new ComboItem(new LocaleString(dynamicObject.getString("name")), dynamicObject.getString("number")));
                    }
                else {
                    if (!lastItems.isEmpty()) {
                        lastItems.add(new ComboItem(new LocaleString(dynamicObject.getString("name")), dynamicObject.getString("number")));
                    }
                }
            }
            // M_M01 also gets an empty choice, stored as the value M_M00.
            if("M_M01".equals(number)){ //设置为空
                lastItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("<空>","PeriodMemberEdit_12","fi-bcm-formplugin", new Object[0] )), "M_M00"));
            }
            lastCombo.setComboItems(lastItems);
            this.getView().setVisible(true, LAST_PERIOD);
        }else {
            // 动态加载 可用的启用财年
            QFilter yFilter = new QFilter("level", "=", 3);
            // The enabled years are the level-3 members of the fiscal-year tree in this model,
            // ordered by dseq.
            DynamicObjectCollection yearDoc = QueryServiceHelper.query("bcm_fymembertree", "id,number,name", new QFilter[]{mFilter, yFilter}, "dseq");
            ComboEdit yearCombo = (ComboEdit) this.getControl(USE_YEAR);
            List<ComboItem> yearItems = new ArrayList<>(16);
            for (DynamicObject yearObject :yearDoc) {
                yearItems.add(new ComboItem(new LocaleString(yearObject.getString("name")), yearObject.getString("number")));
            }
            yearCombo.setComboItems(yearItems);
            this.getView().setVisible(false, LAST_PERIOD);
        }
        // A new M_M member becomes an adjustment period tied to the selected tree node: it copies
        // that node's number into relatednumber, copies its validity dates, and locks those dates.
        if(isNew() && number.startsWith("M_M")){
            this.getModel().setValue(IS_ADJUST,true);
            String selectId = (String)this.getView().getFormShowParameter().getCustomParam("id");
            DynamicObject selectPeriod = QueryServiceHelper.queryOne(getTreeModelType(),
                    "number,effmonth,effday,expmonth,expday", new QFilter[]{new QFilter("id","=",LongUtil.toLong(selectId))});
            getModel().setValue("relatednumber",selectPeriod.getString("number"));
            getModel().setValue(effmonthID,selectPeriod.getString(effmonthID));
            getModel().setValue("effday",selectPeriod.getString("effday"));
            getModel().setValue(expmonthID,selectPeriod.getString(expmonthID));
            getModel().setValue("expday",selectPeriod.getString("expday"));
            getView().setEnable(false, new String[]{effmonthID,"effday",expmonthID,"expday"});

        }
        // The adjustment flag is shown only for M_M numbers, is never editable here, and is hidden
        // entirely when the model setting isOpenAdjust is false.
        getView().setVisible(number.startsWith("M_M"),IS_ADJUST);
        getView().setEnable(false, new String[]{IS_ADJUST});
        //是否允许添加调整期间
        long modelId = ((DynamicObject)getModel().getValue("model")).getLong("id");
        if(! ConfigServiceHelper.getBoolParam(modelId,"isOpenAdjust")) getView().setVisible(false,IS_ADJUST);
        // 清空脏数据 防止刚进入新增页面 就点击了关闭按钮 出现数据关闭框
        IDataModel iDataModel = this.getModel();
        // The setValue calls above mark the model dirty, so the flag is reset to keep an untouched
        // form from prompting on close.
        iDataModel.setDataChanged(false);
    }

}
