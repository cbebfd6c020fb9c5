/*
 * Backs the page where a consolidation model is created or edited. On load it fills the start
 * fiscal-year list and the enabled states of the period-detail options. Field changes keep the
 * dependent options in step and ask the user to confirm toggling the source and lock measures. A
 * new model is saved through the standard save operation, and afterDoOperation then applies
 * config, OLAP partitions and the log. An existing model is saved by the edit button, which in one
 * transaction adds fiscal years, the 13th period, new period members and measures and moves
 * effective dates. initEdit and propertyChanged store the page-cache entries startfy, presetyear,
 * datasource_id and startfyIsChange, which click and updateBeginDateReference later read.
 */
package kd.fi.bcm.formplugin.model;

import com.google.common.collect.Sets;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.datasource.DatasourceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.interfaces.IInitSpecialTree;
import kd.fi.bcm.business.dimension.model.AbstractDimensionMemTree;
import kd.fi.bcm.business.dimension.predimensionhelper.DimensionXmlFactory;
import kd.fi.bcm.business.dimension.predimensionhelper.PreDimensionUtil;
import kd.fi.bcm.business.dimension.util.ModelDataClearUtils;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.FyEnum;
import kd.fi.bcm.common.enums.PeriodLangENEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.BCMBaseFunction;
import kd.fi.bcm.formplugin.IOperationLog;
import kd.fi.bcm.formplugin.util.FormUtils;

/**
 * 模型列表修改页面插件
 */
public class ModelEdit extends AbstractFormPlugin implements ClickListener,BCMBaseFunction, IOperationLog {

    /**
     * Watch logger; updateBeginDateReference uses it to record failures of the date parse and the
     * template update.
     */
    private final static WatchLogger log = BcmLogFactory.getWatchLogInstance(ModelEdit.class);

    /**
     * Keys of form fields and controls; several of them double as model property names on
     * bcm_model and as page-cache keys, so renaming one changes all three uses.
     */
    private static final String SYSPERIOD = "sysperiod";
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    private final static String NUMBER = "number";
    private final static String MODEL = "model";
    private static final String START_FY = "startfy";
    /**
     * Key of the preset-year field; initEdit also stores the original preset year in the page
     * cache under this key, and propertyChanged reads it from there.
     */
    private static final String PRESENT_FY = "presetyear";
    private static final String DIMENSION = "dimension";
    private static final String BTN_EDIT = "btn_edit";
    private static final String GLOABLEDIMENSION = "gloabledimension";
    private static final String ISDETAILTOMONTH = "isdetailtomonth";
    private static final String MINCLUDEQRT = "mincludeqrt";
    private static final String MINCLUDEYEAR = "mincludeyear";
    private static final String MONTHINCLUDE13 = "monthinclude13";

    private static final String ISDETAILTOQRT = "isdetailtoqrt";
    private static final String QRTINCLUDEYEAR = "qrtincludeyear";
    private static final String ISDETAILTODAY = "isdetailtoday";
    private static final String QRTINCLUDEMOUTH = "qrtincludemouth";
    private static final String BEGINYEAROFMONTH = "beginyearofmonth";
    private static final String BEGINPERIOD = "beginperiod";
    private static final String ISSPPTMYCOMPANY = "isspptmycompany";
    private static final String ISDETAILTOHALFYEAR = "isdetailtohalfyear";
    /**
     * Confirm-box callback ids: propertyChanged raises each box and confirmCallBack matches on the
     * id. On Cancel, the SOURCE and LOCK ids put the flag back to false and the CLOSE and UNLOCK
     * ids put it back to true.
     */
    private static final String CALLBACK_SAVE_SOURCE = "callback_save_source";
    private static final String CALLBACK_SAVE_SOURCE_CLOSE = "callback_save_source_close";
    private static final String CALLBACK_SAVE_LOCK = "callback_save_lock";
    private static final String CALLBACK_SAVE_UNLOCK = "callback_save_unlock";

    /**
     * Localized status and operation texts that writeOperationLog appends to its log entry; each
     * call loads the text again instead of keeping it in a constant.
     */
    private String getOperationStstusFail(){
        return ResManager.loadKDString("失败","ModelEdit_2",FI_BCM_FORMPLUGIN,new Object[0]);
    }

    private String getOperationStstusSuccess(){
        return ResManager.loadKDString("成功","ModelEdit_1",FI_BCM_FORMPLUGIN,new Object[0]);
    }

    private String getOperationCreateNew(){
        return ResManager.loadKDString("新增保存","ModelEdit_0",FI_BCM_FORMPLUGIN,new Object[0]);
    }

    /**
     * Marks the show parameter as already having permission before the form opens.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e){
        super.preOpenForm(e);
        FormShowParameter fs=(FormShowParameter)e.getSource();
        fs.setHasRight(true);
    }

    /**
     * Replaces the start fiscal-year combo items with a list built from the current date, so the
     * years offered move with the calendar instead of being fixed in the form.
     */
    @Override
    public void initialize() {
        super.initialize();
        ComboEdit edit = (ComboEdit) this.getView().getControl(START_FY);
        // 修改默认的起始年为动态年
        LocalDate today = LocalDate.now();
        int curYear = today.getYear();
        // Year indexes count 1997 as 1, so index = year − 1996; afterCreateNewData,
        // updateBeginDateReference and insertYear use the same base.
        int firstYear = 1997;
        int index = curYear - firstYear + 1;
        // The list starts 50 years before the current year and holds 56 entries, up to five years
        // ahead. For 2025 the index is 29, the first entry is title 1975 with value −21, 2025 has
        // value 29 and the last entry is 2030 with value 34.
        int startTitle = curYear - 50;
        int startValue = index - 50;
        // True for any UI language other than simplified or traditional Chinese; those languages
        // get plain year digits as titles, and Chinese gets the year suffix character appended.
        boolean language = !Lang.get().equals(Lang.zh_CN) && !Lang.get().equals(Lang.zh_TW);
        List<String[]> keysAndValues = new ArrayList<>(56);
        for (int i = 0; i <= 55; i++) {
            String[] keysAndValue = new String[2];
            keysAndValue[0] = language ? String.valueOf(startTitle) : startTitle + "年";
            keysAndValue[1] = String.valueOf(startValue);
            keysAndValues.add(keysAndValue);
            startTitle++;
            startValue++;
        }

        // Item keys are the year indexes as strings, which is the form that START_FY holds and
        // that later code parses with Integer.parseInt.
        FormUtils.customDynamicEnum(keysAndValues, edit);
    }

    /**
     * Routes clicks on the edit button and the global-dimension control to click(); only the edit
     * button has a branch there.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTN_EDIT, GLOABLEDIMENSION);
    }

    /**
     * Keeps dependent fields consistent when a driving field changes, and starts the confirm flow
     * for the two measure flags.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change entry is read; the detail flags are compared through toString()
        // against "true", so a non-boolean new value counts as off.
        Object propValue = changeSet[0].getNewValue();
        switch (propName) {
            // Turning monthly detail off disables the three month options and also clears them, so
            // a saved model never keeps a month option whose parent flag is off.
            case ISDETAILTOMONTH:
                if ("true".equals(propValue.toString())) {
                    this.getView().setEnable(true, MINCLUDEQRT);
                    this.getView().setEnable(true, MINCLUDEYEAR);
                    this.getView().setEnable(true, MONTHINCLUDE13);
                } else {
                    this.getView().setEnable(false, MINCLUDEQRT);
                    this.getView().setEnable(false, MINCLUDEYEAR);
                    this.getView().setEnable(false, MONTHINCLUDE13);
                    getModel().setValue(MINCLUDEQRT, false);
                    getModel().setValue(MINCLUDEYEAR, false);
                    getModel().setValue(MONTHINCLUDE13, false);
                }
                break;
            case ISDETAILTOQRT:
                if ("true".equals(propValue.toString())) {
                    this.getView().setEnable(true, QRTINCLUDEYEAR);
                } else {
                    this.getView().setEnable(false, QRTINCLUDEYEAR);
                    getModel().setValue(QRTINCLUDEYEAR, false);
                }
                break;
            // Turning daily detail on also ticks the quarter-includes-month option by default;
            // turning it off disables and clears it.
            case ISDETAILTODAY:
                if ("true".equals(propValue.toString())) {
                    this.getView().setEnable(true, QRTINCLUDEMOUTH);
                    getModel().setValue(QRTINCLUDEMOUTH, true);
                } else {
                    this.getView().setEnable(false, QRTINCLUDEMOUTH);
                    getModel().setValue(QRTINCLUDEMOUTH, false);
                }
                break;
            // Rebuilds the begin-period list. When the fiscal year starts in the previous calendar
            // year (FyEnum.PRE), only months 2–12 are offered; otherwise months 1–12 are offered.
            case BEGINYEAROFMONTH:
                List<String[]> months = new ArrayList<>();
                if (FyEnum.PRE.index.equals(getModel().getValue(BEGINYEAROFMONTH))) {
                    for (int i = 2; i < 13; i++) {
                        months.add(new String[]{PeriodLangENEnum.getMouthByIndex(i), i + ""});
                    }
                } else {
                    for (int i = 1; i < 13; i++) {
                        months.add(new String[]{PeriodLangENEnum.getMouthByIndex(i), i + ""});
                    }
                }
                ComboEdit monthcom = (ComboEdit) this.getView().getControl(BEGINPERIOD);
                FormUtils.customDynamicEnum(months, monthcom);
                // Selects the first offered month, so PRE ends up with 2 and any other setting
                // with 1. Without this the field could keep a month that is no longer in the list.
                getModel().setValue(BEGINPERIOD, months.get(0)[1]);
                break;
            // Applies only in edit mode. The new start index is compared with the original from
            // the page cache. Example: original 29, chosen 27 gives diff 2, and the preset year
            // becomes its stored value plus 2.
            case START_FY:
                if (OperationStatus.EDIT==this.getView().getFormShowParameter().getStatus()){
                    String orify = getPageCache().get(START_FY);
                    String oldpresetyear = getPageCache().get(PRESENT_FY);
                    String fy = (String) getModel().getValue(START_FY);
                    int diff = Integer.parseInt(orify) - Integer.parseInt(fy);
                    // A later start year (diff < 0) is refused: the original index is written
                    // straight into the data entity rather than through setValue, and the preset
                    // year stays as it was.
                    if (diff < 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("不允许选择比原本大的财年。", "ModelEdit_4", FI_BCM_FORMPLUGIN, new Object[0]));
                        this.getModel().getDataEntity().set(START_FY, orify);
                    } else {
                        int presetyear = Integer.parseInt(oldpresetyear) + diff;
                        this.getModel().setValue(PRESENT_FY, presetyear);
                    }
                    // Set in both branches; updateBeginDateReference reads this marker and moves
                    // effective dates only when it exists.
                    this.getPageCache().put("startfyIsChange", "true");
                }
                break;
            // A ThreadCache marker stops re-entry. When this branch resets the flag to false
            // itself, the nested change event for that reset returns here without raising a
            // dialog.
            case "issourcemeasure":{
                if (ThreadCache.exists("issourcemeasure")){
                    return;
                }
                boolean isSourceMeasure = (Boolean) getModel().getValue("issourcemeasure");
                if (isSourceMeasure) {
                  //当前多维库版本是否支持启用数据来源标记
                    DynamicObject ds = (DynamicObject)getModel().getValue("datasource");
                    // The OLAP version check runs only when a datasource is selected; with no
                    // datasource the code goes straight to the confirm box.
                    if (ds!=null && !OlapServiceHelper.canAddMeasure(ds.getLong("id"))){
                        ThreadCache.put("issourcemeasure",true);
                        getModel().setValue("issourcemeasure",false);
                        getView().showErrorNotification(ResManager.loadKDString("当前多维库版本不支持开启，请升级多维库版本后再开启。", "OlapServiceHelper_22", "fi-bcm-business", new Object[0]));
                        return;
                    }
                    // The answer arrives in confirmCallBack under CALLBACK_SAVE_SOURCE; OK keeps
                    // the new value and Cancel reverts it.
                    getView().showConfirm(ResManager.loadKDString("启用数据来源标记后,会在多维库中增加一个名为FSOURCE的度量，用于记录多维数据的来源标记。确认开启？", "ModelEdit_12", FI_BCM_FORMPLUGIN, new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACK_SAVE_SOURCE, this));
                } else {
                    getView().showConfirm(ResManager.loadKDString("关闭数据来源标记后,不再记录多维数据的来源标记。确认关闭？", "ModelEdit_17", FI_BCM_FORMPLUGIN, new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACK_SAVE_SOURCE_CLOSE, this));
                }
                break;
            }
            // Same flow as the source flag, but for the lock measure: ThreadCache guards the
            // self-reset and confirmCallBack handles the answer.
            case "islockmeasure":{
                if (ThreadCache.exists("islockmeasure")){
                    return;
                }
                boolean isLockmeasure = (Boolean) getModel().getValue("islockmeasure");
                if (isLockmeasure) {
                    //当前多维库版本是否支持启用报表数据锁定标记
                    DynamicObject ds = (DynamicObject)getModel().getValue("datasource");
                    // Without OLAP support the flag is forced back to false before any dialog
                    // appears, and the marker keeps that reset from looping back into this case.
                    if (ds!=null && !OlapServiceHelper.canAddMeasure(ds.getLong("id"))){
                        ThreadCache.put("islockmeasure",true);
                        getModel().setValue("islockmeasure",false);
                        getView().showErrorNotification(ResManager.loadKDString("当前多维库版本不支持开启，请升级多维库版本后再开启。", "OlapServiceHelper_22", "fi-bcm-business", new Object[0]));
                        return;
                    }
                    getView().showConfirm(ResManager.loadKDString("开启报表数据锁定标记后，会在多维库中增加一个名为FLOCK的度量，在报表上报时会写入锁定标记用于锁定报表数据；且开启后，CM034参数会强制开启，父级组织报表上报时要求下级组织报表必须先上报，且已上报的报表不允许执行状态重置。确认开启？", "ModelEdit_14", FI_BCM_FORMPLUGIN, new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACK_SAVE_LOCK, this));
                } else {
                    getView().showConfirm(ResManager.loadKDString("关闭报表数据锁定标记后，报表上报不再锁定数据，且需手工检查CM034参数设置，按需重新设置。确认关闭？", "ModelEdit_16", FI_BCM_FORMPLUGIN, new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACK_SAVE_UNLOCK, this));
                }
                break;
            }
        }
    }

    /**
     * Moves the first effective dates of entity records and version-1 templates to the new model
     * start date, but only after propertyChanged has set startfyIsChange in this page.
     */
    private void updateBeginDateReference(Object modelID) {
        // 判断起始财年是否有变化
        if (this.getPageCache().get("startfyIsChange") == null) {
            return;
        }

        // 获取更新的日期
        int firstYear = Integer.parseInt((String) getModel().getValue(START_FY)) + 1997 - 1;
        int firstMonth = Integer.parseInt((String) getModel().getValue(BEGINPERIOD));
        String beginYearType = (String) getModel().getValue(BEGINYEAROFMONTH);
        // A fiscal year that starts in the previous calendar year moves the date back one year, so
        // the same input with FyEnum.PRE gives "2024-4-01".
        if (FyEnum.PRE.index.equals(beginYearType)) {
            firstYear--;
        }
        String dateStr = String.valueOf(firstYear).concat("-").concat(String.valueOf(firstMonth)).concat("-01");
        // Pattern "yyyy-M-dd" accepts the single-digit months produced above, such as "2025-4-01".
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-M-dd");

        long userId = this.getUserId();
        Date nowDate = TimeServiceHelper.now();
        // The parameter order matches the placeholders of all three updates: new date, modifier,
        // modify time, model id. The same array is reused for each statement.
        Object[] parms = new Object[4];
        try {
            parms[0] = dateFormat.parse(dateStr);
        } catch (ParseException e) {
            this.log.error("error", e);
        }
        parms[1] = userId;
        parms[2] = nowDate;
        parms[3] = ConvertUtil.convertObjToLong(modelID);

        // 修改 t_bcm_entitybizrecord,t_bcm_entitynamerecord，t_bcm_currencyrecord 的第一条记录的生效日期，由建模界面初次设置
        DBRoute route = new DBRoute("bcm");
        try {
            DB.execute(route, "update t_bcm_entitybizrecord set feffdate = ?,FMODIFIER = ?,FMODIFYTIME = ? where fseq = 1 and fid in ( SELECT fid from t_bcm_structofent WHERE fmodelid = ?)", parms);
            DB.execute(route, "update t_bcm_entitynamerecord set feffdate = ?,FMODIFIER = ?,FMODIFYTIME = ? where fseq = 1 and fid in ( SELECT fid from t_bcm_structofent WHERE fmodelid = ?)", parms);
            DB.execute(route, "update t_bcm_currencyrecord set fcurrencyeffdate = ?,FCURRENCYMODIFIER = ?,FCURRENCYMODIFYTIME = ? where fseq = 1 and fid in ( SELECT fid from t_bcm_structofent WHERE fmodelid = ?)", parms);
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("修改失败：更新组织的变更记录的生效日期的引用失败。", "ModelEdit_3", FI_BCM_FORMPLUGIN, new Object[0]));
        }

        // 修改 报表模板（bcm_templateentity）的生效日期
        try {
            Date newEffectiveDate = (Date) parms[0];
            QFilter qFilter = new QFilter(MODEL, "=", ConvertUtil.convertObjToLong(modelID));
            qFilter.and("versionnumber", "=", 1);
            DynamicObject[] templates = BusinessDataServiceHelper.load("bcm_templateentity", "effectivedate,modifier,modifytime", new QFilter[]{qFilter});
            if (templates != null && templates.length > 0) {
                for (DynamicObject template : templates) {
                    template.set("effectivedate", newEffectiveDate);
                    template.set("modifier", userId);
                    template.set("modifytime", nowDate);
                }
                SaveServiceHelper.save(templates);
            }
        } catch (Exception e) {
            this.log.error("error", e);
            throw new KDBizException(ResManager.loadKDString("修改失败：更新报表模板生效日期失败。", "ModelEdit_6", FI_BCM_FORMPLUGIN, new Object[0]));
        }

        // Clears the marker so that another save in the same page moves dates only after a further
        // start-year change.
        this.getPageCache().remove("startfyIsChange");
    }

    /**
     * Reads a detail flag as a boolean: null gives false, and otherwise Boolean.parseBoolean on
     * its text, so any value other than "true" in any letter case is false.
     */
    private boolean getPreperiod(String preperiod) {
        Object isdetailtomonth = getModel().getValue(preperiod);
        if (isdetailtomonth != null) {
            return Boolean.parseBoolean(isdetailtomonth.toString());
        }
        return false;
    }

    private boolean isEDIT(){
       return OperationStatus.EDIT == this.getView().getFormShowParameter().getStatus();
    }


    /**
     * Order matters: the generic enables come first, and then initEdit can lock options already
     * saved on the model in edit mode.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        boolean isdetailtomonth = getPreperiod(ISDETAILTOMONTH);
        this.getView().setEnable(isdetailtomonth, MINCLUDEQRT);
        this.getView().setEnable(isdetailtomonth, MINCLUDEYEAR);
        this.getView().setEnable(isdetailtomonth, MONTHINCLUDE13);
        boolean isdetailtoqrt = getPreperiod(ISDETAILTOQRT);
        this.getView().setEnable(isdetailtoqrt, QRTINCLUDEYEAR);

        boolean isdetailtoday = getPreperiod(ISDETAILTODAY);
        this.getView().setEnable(isdetailtoday, QRTINCLUDEYEAR);
        this.getView().setEnable(isdetailtoday, QRTINCLUDEMOUTH);

        // The source-measure flag is shown only when the global parameter isOpenDataSourceTemp is
        // on.
        this.getView().setVisible(ConfigServiceHelper.getGlobalBoolParam("isOpenDataSourceTemp"), "issourcemeasure");

        hideItems();
        this.initEdit();
        this.initGloableValue();
        setIsSpptMyCompanyEnable();

        // Resets the dirty flag, so values written while binding (sysperiod, flags, dimension
        // lists) are not treated as user edits on close.
        getModel().setDataChanged(false);
    }

    /**
     * In edit mode, the "support my company" flag is recalculated from whether the model already
     * has that dimension and is then locked; visibility follows global parameter CM01 in both
     * modes.
     */
    private void setIsSpptMyCompanyEnable() {
        if (OperationStatus.EDIT==this.getView().getFormShowParameter().getStatus()){
            getModel().setValue(ISSPPTMYCOMPANY,DimensionServiceHelper.existsMyCompanyDim((Long)getModel().getValue("id")));
            this.getView().setEnable(false, ISSPPTMYCOMPANY);
        }
        this.getView().setVisible(ConfigServiceHelper.getGlobalBoolParam("CM01"),"isspptmycompany");

    }

    /**
     * In edit mode, fills derived read-only fields from the database; for a new model it only
     * hides the user-dimension list.
     */
    private void initGloableValue() {
        if (OperationStatus.EDIT==this.getView().getFormShowParameter().getStatus()){
            boolean ismonth = (boolean) getModel().getValue(ISDETAILTOMONTH);
            boolean isqrt = (boolean) getModel().getValue(ISDETAILTOQRT);
            // Encodes the finest saved granularity: 2 when monthly detail is on, 1 when only
            // quarterly detail is on, 0 otherwise.
            int value = ismonth?2:isqrt?1:0;
            getModel().setValue(SYSPERIOD,value);
            Object modelid = ((BaseShowParameter) this.getView().getFormShowParameter()).getPkId();
            if(modelid != null){
                Long modelIdLong = Long.valueOf(modelid.toString());
                QFilter modelQfilter = new QFilter(MODEL, "=", modelIdLong);
                QFilter gloableQfilter = new QFilter("issysdimension", "=", "1");
                QFilter userdefiedQfilter = new QFilter("issysdimension", "=", "0");
                QFilter modelidQfilter = new QFilter("id", "=", modelIdLong);
                // Reloads both measure flags from the stored model so the form shows the persisted
                // state.
                DynamicObject modelobj = QueryServiceHelper.queryOne("bcm_model",
                    "issourcemeasure,islockmeasure,isspptproject", new QFilter[]{modelidQfilter});
                // Preset dimensions kept out of the displayed global list; currency is hidden as
                // well when the model has no isspptproject support.
                Set<String> notseeItems = Sets.newHashSet(DimEntityNumEnum.SCENARIO.getNumber(), DimEntityNumEnum.PROCESS.getNumber(), DimEntityNumEnum.CHANGETYPE.getNumber(), DimEntityNumEnum.AUDITTRIAL.getNumber(), DimEntityNumEnum.DATETYPE.getNumber(), DimEntityNumEnum.INTERCOMPANY.getNumber());
                if (!modelobj.getBoolean("isspptproject")) {
                    notseeItems.add(DimEntityNumEnum.CURRENCY.getNumber());
                }
                boolean isSourcemeasure =modelobj.getBoolean("issourcemeasure");
                getModel().setValue("issourcemeasure", isSourcemeasure);

                boolean isLockMeasure =modelobj.getBoolean("islockmeasure");
                getModel().setValue("islockmeasure", isLockMeasure);

                DynamicObjectCollection gloableObjs = QueryServiceHelper.query("bcm_dimension", "name, number", new QFilter[]{
                        modelQfilter, gloableQfilter});
                DynamicObjectCollection userObjs = QueryServiceHelper.query("bcm_dimension", "name", new QFilter[]{
                        modelQfilter, userdefiedQfilter});

                final StringBuilder sbGlo = new StringBuilder();
                final StringBuilder sbUser = new StringBuilder();
                // 预置维度上层概念, 系统中已经设置, 用户不可感知, 最终在展示上的时候进行过滤

                gloableObjs.forEach(e -> {
                    String number = e.getString(NUMBER);
                    if (!notseeItems.contains(number)) {
                        sbGlo.append(e.getString("name")).append('，');
                    }
                });

                userObjs.forEach(e -> {
                    sbUser.append(e.getString("name")).append('，');
                });

                // With no visible dimensions the builder stays empty and the field keeps its bound
                // value.
                if (sbGlo.length() > 0) {
                    getModel().setValue(GLOABLEDIMENSION, sbGlo.substring(0, sbGlo.length() - 1));
                }
                if (sbUser.length() > 0) {
                    getModel().setValue("userdimension", sbUser.substring(0, sbUser.length() - 1));
                }

            }
        }else {
            this.getView().setVisible(false,"userdimension");
        }

    }

    /**
     * Sets up edit mode: the edit button replaces save, the original values are cached for
     * comparison, and granularity that is already saved is locked so it can be added but not
     * removed.
     */
    private void initEdit() {
        if (isEDIT()){
            this.getView().setVisible(true, BTN_EDIT);
            this.getView().setVisible(false, "btn_save");
            // Once the 13th period has been saved as enabled it cannot be switched off here.
            if (getModel().getValue(MONTHINCLUDE13).toString().equals("true")) {
                this.getView().setEnable(false, MONTHINCLUDE13);
            }
            String fy = (String) getModel().getValue(START_FY);
            // Original start index, preset year and datasource id go into the page cache;
            // propertyChanged and click compare the form against them.
            this.getPageCache().put(START_FY, fy);
            String presetyear = getModel().getValue(PRESENT_FY).toString();
            this.getPageCache().put(PRESENT_FY, presetyear);

            this.getView().setEnable(true,"datasource");
            Object datasource = getModel().getValue("datasource");
            if (datasource!=null){
                getPageCache().put("datasource_id",((DynamicObject)datasource).getString("id"));

            }
            boolean isdetailtoday = getPreperiod(ISDETAILTODAY);
            // A detail level that is already on disables its own panel, which matches
            // updateSceneAndPeriodDimensionMembers acting only on levels newly turned on.
            this.getView().setEnable(!isdetailtoday, "flexpanelap11");
            boolean isdetailtomonth = getPreperiod(ISDETAILTOMONTH);
            // When monthly detail is already saved, its two month options and the month flag
            // itself become read-only.
            this.getView().setEnable(!isdetailtomonth, MINCLUDEQRT, MINCLUDEYEAR,ISDETAILTOMONTH );
            boolean isdetailtoQRT = getPreperiod(ISDETAILTOQRT);
            this.getView().setEnable(!isdetailtoQRT, "flexpanelap1");
            boolean isdetailtohalfyear = getPreperiod(ISDETAILTOHALFYEAR);
            this.getView().setEnable(!isdetailtohalfyear, "flexpanelap3");//非精细化到半年时,半年配置可编辑
            Object modelId = ((BaseShowParameter) this.getView().getFormShowParameter()).getPkId();
            boolean isOpenAdjust = ConfigServiceHelper.getBoolParam(LongUtil.toLong(modelId), "isOpenAdjust");
            // The 13th period stays editable only when monthly detail is on and the model's
            // isOpenAdjust parameter is off.
            if (isOpenAdjust || !isdetailtomonth) {
                this.getView().setEnable(false,"monthinclude13");
            }
        }
    }

    /**
     * New-model defaults: the start year is the current year's index (2025 gives "29"), and an
     * OLAP datasource is picked if one exists.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        LocalDate today = LocalDate.now();
        int curYear = today.getYear();
        int firstYear = 1997;
        int index = curYear - firstYear + 1;
        getModel().setValue(START_FY, String.valueOf(index));

        //默认选择可用的OLAP数据源
        long datasource = OlapServiceHelper.selectDatasource(false);
        // A returned id of 0 means no OLAP service is available; the datasource stays empty and
        // the user gets a tip.
        if (datasource==0){
            this.getView().showTipNotification(ResManager.loadKDString("无可用的OLAP服务，请联系系统管理员配置后重试。","ModelEdit_7",FI_BCM_FORMPLUGIN,new Object[0]));
        }else {
            getModel().setValue("datasource", datasource);
        }
        hideItems();
        this.getView().setEnable(getPreperiod("isdetailtoday"), QRTINCLUDEMOUTH);
    }

    /**
     * For the RPT application, every operation stamps reporttype with the RPT index first; other
     * application types leave it unchanged.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        ApplicationTypeEnum application = ModelUtil.queryApp(this.getView());
        switch (application) {
            case RPT:
                getModel().setValue("reporttype", ApplicationTypeEnum.RPT.index);
            default:
                break;
        }
    }

    /**
     * Handles the standard save, which the page uses only for new models because edit mode hides
     * the save button. Success runs config upgrades and OLAP setup; failure writes a failed log
     * entry.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        if ("save".equals(key)) {
            // Success requires both validation and the operation itself to have succeeded.
            boolean issuccess = e.getOperationResult().getValidateResult().isSuccess() && e.getOperationResult().isSuccess();
            if(issuccess){
                // The first success pk is the new model id; it goes back to the parent form and is
                // used for all follow-up calls.
                this.getView().returnDataToParent(e.getOperationResult().getSuccessPkIds().get(0));
                Long modelId = (Long)e.getOperationResult().getSuccessPkIds().get(0);
                ConfigServiceHelper.upgradeConfig(modelId);
                // With model parameter CM006 on, the process shield rule is applied in OLAP using
                // the model number.
                if (ConfigServiceHelper.getBoolParam(modelId, "CM006")) {
                    DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "bcm_model", "number");
                    if(model != null){
                        OlapServiceHelper.setProcessShieldRule(model.getString("number"));
                    }
                }
                DynamicObject dy = QueryServiceHelper.queryOne("bcm_model", "name,shownumber,number,islockmeasure", new QFilter[]{new QFilter("id", "=", modelId)});
                // A new model created with the lock measure gets CM034 forced on, as the edit path
                // does.
                if (dy.getBoolean("islockmeasure")) {
                    ConfigServiceHelper.lockCM034(modelId);
                }
                this.writeOperationLog(this.getOperationCreateNew(),dy.getString("shownumber"),dy.getString("name"),this.getOperationStstusSuccess());
                this.getView().close();
                //建立改应用模型之间的连接
                OlapServiceHelper.addPartitions(MemberReader.findModelNumberById(modelId));
            } else {
                List<IOperateInfo> errorInfos = e.getOperationResult().getAllErrorOrValidateInfo();
                StringBuilder message = new StringBuilder();
                // Name and show number for the failure log come from page-cache entries under
                // these keys; missing entries are concatenated as null.
                String name = getPageCache().get("name");
                String shownumber = getPageCache().get("shownumber");
                //写入操作日志
                this.writeOperationLog(this.getOperationCreateNew(),shownumber,name,this.getOperationStstusFail());

                // A message is shown only when there are no error or validation entries and the
                // message does not mention Olap in either case.
                if(errorInfos.isEmpty()){
                    if(e.getOperationResult().getMessage()!=null&&!e.getOperationResult().getMessage().contains("Olap")&&!e.getOperationResult().getMessage().contains("olap")){
                        message.append(e.getOperationResult().getMessage());
                        this.getView().showTipNotification(message.toString());
                    }
                }
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

    }

    /**
     * Only Cancel matters: it puts the toggled measure flag back to its value before the toggle.
     * OK leaves the new value for the edit button to persist.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        switch (callBackId) {
            case CALLBACK_SAVE_SOURCE:{
                if (MessageBoxResult.Cancel.equals(event.getResult())) {
                    updateValue("issourcemeasure",false);
                }
                break;
             }
            case CALLBACK_SAVE_LOCK:{
                if (MessageBoxResult.Cancel.equals(event.getResult())) {
                    updateValue("islockmeasure",false);
                }
                break;
            }
            case CALLBACK_SAVE_SOURCE_CLOSE:{
                if (MessageBoxResult.Cancel.equals(event.getResult())) {
                    updateValue("issourcemeasure",true);
                }
                break;
            }
            case CALLBACK_SAVE_UNLOCK:{
                if (MessageBoxResult.Cancel.equals(event.getResult())) {
                    updateValue("islockmeasure",true);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Sets the value between beginInit and endInit so propertyChanged is not raised again, which
     * would reopen the confirm box. updateView then pushes the value to the client.
     */
    private void updateValue(String name,boolean value) {
        IDataModel model = getModel();
        model.beginInit();
        model.setValue(name, value);
        model.endInit();
        getView().updateView(name);
    }

    /**
     * The system-period field and the global flex panel are hidden for both new and edited models;
     * their values are still filled in.
     */
    private void hideItems() {
        String [] hideitems  = new String[]{SYSPERIOD, "gloableflex"};
        this.getView().setVisible(false, hideitems);
    }

    /**
     * Saves an edited model. Every database write runs in one required transaction; any Throwable
     * marks it for rollback and is rethrown as a Model_modifyError business error.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_EDIT.equals(key)) {
            OrmLocaleValue name = (OrmLocaleValue) getModel().getValue("name");
            // A missing name stops the save before any data is loaded or written.
            if (name == null){
                throw new KDBizException(ResManager.loadKDString("名称不能为空。","ModelEdit_8",FI_BCM_FORMPLUGIN,new Object[0]));
            } else {
                String orify = getPageCache().get(START_FY);
                String fy = getModel().getValue(START_FY).toString();
                long modelId = LongUtil.toLong(((BaseShowParameter) this.getView().getFormShowParameter()).getPkId());
                DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "bcm_model");
                final String modelNum = model.getString(NUMBER);
                try (TXHandle tx = TX.required()){
                    try {
                        // 更新到月期间的13期配置
                        if (Boolean.parseBoolean(getModel().getValue(MONTHINCLUDE13).toString())) {
                            if (!model.getBoolean(MONTHINCLUDE13)) {
                                this.saveM13Period(model);
                                model.set(MONTHINCLUDE13, 1);
                            }
                        }

                        // An earlier start year adds the missing fiscal years, and the page cache
                        // is updated so later comparisons in this page use the new values.
                        if (!fy.equals(orify)) {
                            this.insertYear(orify, fy, model);
                            model.set(START_FY, fy);
                            model.set(PRESENT_FY, getModel().getValue(PRESENT_FY));
                            getPageCache().put(START_FY, fy);
                            getPageCache().put(PRESENT_FY, getModel().getValue(PRESENT_FY).toString());
                        }
                        String description = getModel().getValue("description").toString();
                        model.set("description", description);

                        if(getModel().getValue("datasource")==null){
                            throw new KDBizException(ResManager.loadKDString("数据源不能为空。","ModelEdit_9",FI_BCM_FORMPLUGIN,new Object[0]));
                        }

                        // Only a real change between the form and the stored model updates the
                        // flag, stamps its operation time and writes a log entry; an unchanged
                        // flag leaves all three alone.
                        boolean isSourceMeasure = (Boolean) getModel().getValue("issourcemeasure");
                        if (isSourceMeasure && !model.getBoolean("issourcemeasure")) {
                            model.set("issourcemeasure", Boolean.TRUE);
                            model.set("sourcemeasureoptime", TimeServiceHelper.now());
                            String logs = String.format("%s,%s%s", name,ResManager.loadKDString("启用数据来源标记", "ModelEdit_13", FI_BCM_FORMPLUGIN, new Object[0]), ResultStatusEnum.SUCCESS.getName());
                            writeLog(OpItemEnum.BTN_EDIT.getName(), logs);
                        } else if (!isSourceMeasure && model.getBoolean("issourcemeasure")) {
                            model.set("issourcemeasure", Boolean.FALSE);
                            model.set("sourcemeasureoptime", TimeServiceHelper.now());
                            String logs = String.format("%s,%s%s", name,ResManager.loadKDString("关闭数据来源标记", "ModelEdit_18", FI_BCM_FORMPLUGIN, new Object[0]), ResultStatusEnum.SUCCESS.getName());
                            writeLog(OpItemEnum.BTN_EDIT.getName(), logs);
                        }

                        boolean isLockMeasure = (Boolean) getModel().getValue("islockmeasure");
                        // Turning the lock on forces CM034 on for the model and then removes the
                        // model-level CM034 parameter entry.
                        if (isLockMeasure && !model.getBoolean("islockmeasure")) {
                            model.set("islockmeasure", Boolean.TRUE);
                            model.set("lockmeasureoptime", TimeServiceHelper.now());
                            //启用报表数据锁定标记后强制开启CM034
                            ConfigServiceHelper.lockCM034(modelId);
                            //清理模型下的CM034参数
                            ConfigServiceHelper.remove(modelId, "CM034");

                            String logs = String.format("%s,%s%s", name, ResManager.loadKDString("启用报表数据锁定标记", "ModelEdit_15", FI_BCM_FORMPLUGIN, new Object[0]), ResultStatusEnum.SUCCESS.getName());
                            writeLog(OpItemEnum.BTN_EDIT.getName(), logs);
                        } else if (!isLockMeasure && model.getBoolean("islockmeasure")) {
                            model.set("islockmeasure", Boolean.FALSE);
                            model.set("lockmeasureoptime", TimeServiceHelper.now());
                            String logs = String.format("%s,%s%s", name,ResManager.loadKDString("关闭报表数据锁定标记", "ModelEdit_19", FI_BCM_FORMPLUGIN, new Object[0]), ResultStatusEnum.SUCCESS.getName());
                            writeLog(OpItemEnum.BTN_EDIT.getName(), logs);
                        }

                        model.set("datasource",getModel().getValue("datasource"));
                        model.set("modifier", RequestContext.get().getCurrUserId());
                        model.set("modifytime", TimeServiceHelper.now());
                        //更新场景维和期间维成员
                        this.updateSceneAndPeriodDimensionMembers(model);
                        model.set("name", name);
                        BusinessDataWriter.save(model.getDataEntityType(), new Object[]{model});
                        // Runs after the model save, so the effective-date updates belong to the
                        // same transaction and roll back together with it.
                        this.updateBeginDateReference(modelId);
                        ModelDataClearUtils.reMoveCatalogCache(model.getString(NUMBER));

                        // Creates a reference for the new datasource. The old datasource's
                        // reference is dropped only when no model, including this one just saved,
                        // still points at it.
                        DatasourceHelper.CreatedataSourceQuote(model.getLong("datasource.id"));
                        long datasourceId = ((DynamicObject) getModel().getValue("datasource")).getLong("id");
                        String oldDatasource = getPageCache().get("datasource_id");
                        if (StringUtils.isNotEmpty(oldDatasource) &&!oldDatasource.equals(String.valueOf(datasourceId))){
                            if (!QueryServiceHelper.exists("bcm_model", new QFilter[]{new QFilter("datasource","=",Long.parseLong(oldDatasource))})){
                                DatasourceHelper.deletedataSourceQuote(Long.parseLong(oldDatasource));
                            }
                        }
                        // 按需创建来源、锁定度量并设置度量锁定
                        Set<String> measures = OlapServiceHelper.getCubeMeasures(modelNum);
                        if (isSourceMeasure && !measures.contains(FacTabFieldDefEnum.FIELD_SOURCE.getField())) {
                            OlapServiceHelper.createMeasureSchemes(modelNum, true,FacTabFieldDefEnum.FIELD_SOURCE.getField());
                            measures.add(FacTabFieldDefEnum.FIELD_SOURCE.getField());
                        }
                        if (isLockMeasure && !measures.contains(FacTabFieldDefEnum.FIELD_LOCK.getField())) {
                            OlapServiceHelper.createMeasureSchemes(modelNum, true,FacTabFieldDefEnum.FIELD_LOCK.getField());
                            measures.add(FacTabFieldDefEnum.FIELD_LOCK.getField());
                        }
                        // The lock state is applied only when the lock measure exists in the cube,
                        // so turning the lock off unlocks the money and source measures without
                        // deleting the lock measure.
                        if(measures.contains(FacTabFieldDefEnum.FIELD_LOCK.getField())){
                            OlapServiceHelper.lockMeasure(modelNum,FacTabFieldDefEnum.FIELD_MONEY.getField(),isLockMeasure);
                            if(measures.contains(FacTabFieldDefEnum.FIELD_SOURCE.getField())){
                                OlapServiceHelper.lockMeasure(modelNum,FacTabFieldDefEnum.FIELD_SOURCE.getField(),isLockMeasure);
                            }
                        }
                        // Clears the measure cache and the datasource-check cache for this model
                        // number so later reads see the new state.
                        AppCacheServiceHelper.clearMeasureCache(modelNum);
                        GlobalCacheServiceHelper.getCommonCache().invalidateByKey("checkOlapDataSourceIsEffect" + model.getString(NUMBER));

                    } catch (Throwable e){
                        tx.markRollback();
                        throw new KDBizException(new ErrorCode("Model_modifyError",e.getMessage()),new Object[]{e});
                    }
                }
                // Runs after the transaction block has closed, so the success notice and close
                // happen only when no exception was thrown.
                getModel().setDataChanged(false);
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。","ModelEdit_10",FI_BCM_FORMPLUGIN,new Object[0]));
                this.getView().close();
            }
        }
    }

    /**
     * Adds period members and scenario settings only for detail levels turned on in this edit, and
     * copies those flags onto the stored model.
     */
    private void updateSceneAndPeriodDimensionMembers(DynamicObject model) {
        if (isEDIT()){
            //modelCopy为模型拷贝，其精细化标记只保留本次新开启的项，用于生成新增的场景和期间成员
            DynamicObject modelCopy = (DynamicObject)  OrmUtils.clone(model, model.getDataEntityType(), false, false);
            boolean oldisdetailtoday =  !model.getBoolean(ISDETAILTODAY) && getPreperiod(ISDETAILTODAY);
            boolean oldisdetailtomonth = !model.getBoolean(ISDETAILTOMONTH) && getPreperiod(ISDETAILTOMONTH);
            boolean oldisdetailtoqrt =  !model.getBoolean(ISDETAILTOQRT) && getPreperiod(ISDETAILTOQRT);
            boolean oldisdetailtohalfyear =  !model.getBoolean(ISDETAILTOHALFYEAR) && getPreperiod(ISDETAILTOHALFYEAR);

            modelCopy.set("isdetailtoday",oldisdetailtoday);
            modelCopy.set(ISDETAILTOMONTH,oldisdetailtomonth);
            modelCopy.set(ISDETAILTOQRT,oldisdetailtoqrt);
            modelCopy.set(ISDETAILTOHALFYEAR,oldisdetailtohalfyear);

            //1.本次新开启精细化到日
            if (oldisdetailtoday) {
                boolean qrtincludemouth = this.getPreperiod(QRTINCLUDEMOUTH);
                modelCopy.set(QRTINCLUDEMOUTH,qrtincludemouth);
                model.set(ISDETAILTODAY, true);
                model.set(QRTINCLUDEMOUTH,qrtincludemouth);
            }
            //2.本次新开启精细化到月
            if(oldisdetailtomonth){
                boolean mincludeqrt = getPreperiod(MINCLUDEQRT);
                boolean mincludeyear = getPreperiod(MINCLUDEYEAR);
                modelCopy.set(MINCLUDEQRT, mincludeqrt);
                modelCopy.set(MINCLUDEYEAR, mincludeyear);
                model.set(ISDETAILTOMONTH, true);
                model.set(MINCLUDEQRT, mincludeqrt);
                model.set(MINCLUDEYEAR, mincludeyear);
            }

            //3.本次新开启精细化到季
            if(oldisdetailtoqrt){
                boolean qrtincludeyear = getPreperiod(QRTINCLUDEYEAR);
                modelCopy.set(QRTINCLUDEYEAR,qrtincludeyear);
                model.set(ISDETAILTOQRT, true);
                model.set(QRTINCLUDEYEAR,qrtincludeyear);
            }

            //4.本次新开启精细化到半年
            if(oldisdetailtohalfyear){
                model.set(ISDETAILTOHALFYEAR, true);
            }
            // Scenario checks and the period tree template both run on the copy, so members that
            // already exist for old levels are not generated again.
            PreDimensionUtil.checkAndSetScenario(modelCopy);

            AbstractDimensionMemTree treemodel = DimensionXmlFactory.getXmlTreemodel(DimTypesEnum.PERIOD.getNumber());
            treemodel.setModel(modelCopy);

            QFilter modelFilter = new QFilter(MODEL,"=",model.getPkValue());
            QFilter dimensionFilter = new QFilter(NUMBER,"=",DimTypesEnum.PERIOD.getNumber());
            DynamicObject dimensionId = QueryServiceHelper.queryOne("bcm_dimension","id",new QFilter[]{modelFilter,dimensionFilter});
            DynamicObject dimension = BusinessDataServiceHelper.loadSingle(dimensionId.getLong("id"),"bcm_dimension");

            treemodel.setDimension(dimension);

            // 查询期间维根节点ID
            Long root = BusinessDataServiceHelper.loadSingleFromCache("bcm_periodmembertree",new QFilter[]{modelFilter,new QFilter("longnumber","=",DimTypesEnum.PERIOD.getNumber())}).getLong("id");
            treemodel.setLongnumber(DimTypesEnum.PERIOD.getNumber());
            treemodel.setNumber(DimTypesEnum.PERIOD.getNumber());
            ((IInitSpecialTree) treemodel).initSpecialTrees();

            treemodel.setModel(model);
            // New children are numbered after the existing ones. Example: a root with 3 children
            // gets new branches with dseq 4 and 5.
            int max = BusinessDataServiceHelper.loadFromCache("bcm_periodmembertree",new QFilter[]{modelFilter,new QFilter("parent","=",root)}).size();

            for (AbstractDimensionMemTree treeDimensionModel : treemodel.getChildren()) {
                max++;
                treeDimensionModel.setDseq(max);
                treeDimensionModel.setParent(root);
                // Each new branch is saved both to the database and to OLAP.
                treeDimensionModel.actionSaveTreeMemAndOlap(true,true);
            }
            
            // 模型编辑中初始化预置维度的特殊节点
            PreDimensionUtil.presetSPConfig(modelCopy);
        }
    }

    /**
     * When the page was opened from either model-list view, "success" is returned to that parent
     * on close.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e){
        super.beforeClosed(e);
        String page = ((BaseView)e.getSource()).getFormShowParameter().getParentFormId();
        if ("bcm_modelview".equals(page)||"eb_modelview".equals(page)) {
            this.getView().returnDataToParent("success");
        }
    }

    /**
     * Adds the fiscal years between the new earlier start and the old start under AllYear. It
     * expects fy to index an earlier year than orify, as propertyChanged enforces, and expects
     * AllYear to have at least one child.
     */
    private void insertYear(String orify, String fy, DynamicObject model) {
        // Indexes become calendar years. Example: orify 29 (2025) and fy 27 (2023) give num 2, so
        // FY2023 and FY2024 are created with dseq 1 and 2.
        int oldfy = 1997 + Integer.parseInt(orify) - 1;
        int newfy = 1997 + Integer.parseInt(fy) - 1;
        int num = oldfy - newfy;
        DynamicObject[] mem = new DynamicObject[num];
        DynamicObject[] memTree = new DynamicObject[num];
        QFilter qfmodel = new QFilter(MODEL, "=", model.get("id"));
        QFilter qfdim = new QFilter("parent.number", "=", "AllYear");
        // Sorted by dseq descending, so olds[0] is the last existing year; it supplies the
        // dimension, level and parent for the new members.
        DynamicObject[] olds = BusinessDataServiceHelper.load("bcm_fymembertree",
                "id,name,number,model,dimension,dseq,parent,parent.longnumber,level", new QFilter[]{qfdim, qfmodel}, "dseq desc");

        boolean language = !Lang.get().equals(Lang.zh_CN) && !Lang.get().equals(Lang.zh_TW);
        for (int i = 0; i < num; i++) {
            String number = "FY" + (newfy + i);
            String name = language ? String.valueOf(newfy + i) : (newfy + i) + "年";
            DynamicObject lastmemtree = olds[0];
            DynamicObject fymem = BusinessDataServiceHelper.newDynamicObject("bcm_fymember");
            fymem.set(NUMBER, number);
            fymem.set("id", GlobalIdUtil.genGlobalLongId());
            fymem.set("name", name);
            fymem.set(MODEL, model);
            fymem.set(DIMENSION, lastmemtree.get(DIMENSION));
            fymem.set("status", "C");
            fymem.set("enable", 1);
            fymem.set("modifier", RequestContext.get().getUserId());
            fymem.set("modifytime", TimeServiceHelper.now());
            fymem.set("creator", RequestContext.get().getUserId());
            fymem.set("createtime", TimeServiceHelper.now());

            DynamicObject fymemtree = BusinessDataServiceHelper.newDynamicObject("bcm_fymembertree");
            fymemtree.set(MODEL, model);
            fymemtree.set(DIMENSION, lastmemtree.get(DIMENSION));
            fymemtree.set("member", fymem);
            fymemtree.set("aggoprt", AggOprtEnum.ADD.sign);
            fymemtree.set("storagetype", StorageTypeEnum.UNSHARE.index);
            fymemtree.set("level", lastmemtree.get("level"));
            fymemtree.set("isleaf", Boolean.TRUE);
            fymemtree.set(NUMBER, number);
            fymemtree.set("name", name);
            fymemtree.set("issysmember", 1);
            fymemtree.set("dseq", i + 1);
            fymemtree.set("parent", lastmemtree.get("parent"));
            // The long number extends the parent's long number with the new number, such as
            // "<parent>!FY2023".
            fymemtree.set("longnumber", lastmemtree.getString("parent.longnumber") + '!' + number);
            fymemtree.set("status", "C");
            fymemtree.set("enable", 1);
            fymemtree.set("modifier", RequestContext.get().getUserId());
            fymemtree.set("modifytime", TimeServiceHelper.now());
            fymemtree.set("creator", RequestContext.get().getUserId());
            fymemtree.set("createtime", TimeServiceHelper.now());

            mem[i] = fymem;
            memTree[i] = fymemtree;
        }
        BusinessDataWriter.save(mem[0].getDataEntityType(), mem);
        BusinessDataWriter.save(memTree[0].getDataEntityType(), memTree);

        // Existing year children move down by num so the new years sit first in the ordering.
        for (DynamicObject obj : olds) {
            obj.set("dseq", obj.getInt("dseq") + num);
        }
        BusinessDataWriter.save(olds[0].getDataEntityType(), olds);
        // OLAP members under AllYear are created only after all database rows have been saved.
        for (int i = 0; i < num; i++) {
            String number = "FY" + (newfy + i);
            OlapServiceHelper.createMember(model.getString(NUMBER), DimTypesEnum.YEAR.getNumber(), number, 1, "AllYear");
        }

    }

    /**
     * Adds the 13th period after M_M12. It returns early when M_M13 already exists, so repeated
     * saves add nothing.
     */
    private void saveM13Period(DynamicObject model) {
        QFilter qfmodel = new QFilter(MODEL, "=", model.get("id"));
        QFilter filter = new QFilter(NUMBER, "=", "M_M13");
        if (QueryServiceHelper.exists("bcm_periodmember", new QFilter[]{qfmodel, filter})) {
            return;
        }

        // The M_M12 member and tree node act as templates; both must exist for the model.
        QFilter qfdim = new QFilter(NUMBER, "=", "M_M12");
        DynamicObject m12Mem = BusinessDataServiceHelper.loadSingle("bcm_periodmember",
                "id,name,number,model,dimension", new QFilter[]{qfdim, qfmodel});
        DynamicObject permem = BusinessDataServiceHelper.newDynamicObject("bcm_periodmember");
        permem.set(NUMBER, "M_M13");
        permem.set("name", ResManager.loadKDString("13期", "ModelEdit_11", FI_BCM_FORMPLUGIN, new Object[0]));
        permem.set(MODEL, model);
        permem.set(DIMENSION, m12Mem.get(DIMENSION));
        permem.set("status", "C");
        permem.set("enable", 1);
        permem.set("modifier", RequestContext.get().getUserId());
        permem.set("modifytime", TimeServiceHelper.now());
        BusinessDataWriter.save(permem.getDynamicObjectType(), new Object[]{permem});

        DynamicObject m12MemTree = BusinessDataServiceHelper.loadSingle("bcm_periodmembertree",
                "id,name,number,model,dimension,dseq,parent,parent.number,parent.longnumber,level,expdate,effdate,expmonth,expday,effmonth,effday", new QFilter[]{qfdim, qfmodel});
        DynamicObject entityTree = BusinessDataServiceHelper.newDynamicObject("bcm_periodmembertree");
        entityTree.set(MODEL, model);
        entityTree.set(DIMENSION, m12MemTree.get(DIMENSION));
        entityTree.set("member", permem);
        // The 13th period is stored but set to SKIP for aggregation, sits right after M12 (dseq +
        // 1) under the same parent, and is marked as an adjustment period linked to M_M12.
        entityTree.set("aggoprt", AggOprtEnum.SKIP.sign);
        entityTree.set("storagetype", StorageTypeEnum.STORAGE.index);
        entityTree.set("level", m12MemTree.get("level"));
        entityTree.set("isleaf", Boolean.TRUE);
        entityTree.set(NUMBER, "M_M13");
        entityTree.set("name", ResManager.loadKDString("13期", "ModelEdit_11", FI_BCM_FORMPLUGIN, new Object[0]));
        entityTree.set("issysmember", 1);
        entityTree.set("dseq", m12MemTree.getInt("dseq") + 1);
        entityTree.set("parent", m12MemTree.get("parent"));
        entityTree.set("longnumber", m12MemTree.getString("parent.longnumber") + '!' + "M_M13");
        entityTree.set("status", "C");
        entityTree.set("enable", 1);
        entityTree.set("creator", RequestContext.get().getUserId());
        entityTree.set("createtime", TimeServiceHelper.now());
        entityTree.set("modifier", RequestContext.get().getUserId());
        entityTree.set("modifytime", TimeServiceHelper.now());
        // Both the effective and expiry values come from M12's expiry fields, so the 13th period
        // starts and ends where period 12 ends.
        entityTree.set("expdate", m12MemTree.getString("expdate"));
        entityTree.set("effdate", m12MemTree.getString("expdate"));
        entityTree.set("expmonth", m12MemTree.getString("expmonth"));
        entityTree.set("expday", m12MemTree.getString("expday"));
        entityTree.set("effmonth", m12MemTree.getString("expmonth"));
        entityTree.set("effday", m12MemTree.getString("expday"));
        entityTree.set("relatednumber", "M_M12");
        entityTree.set("isadjust", "1");
        // The use-year field receives the model's full list of years in use, taken from
        // DimensionServiceHelper.
        String yearNum = DimensionServiceHelper.getAllUseYear(model.getLong("id"));
        entityTree.set("useyear", yearNum);
        BusinessDataWriter.save(entityTree.getDynamicObjectType(), new Object[]{entityTree});


        // The OLAP member is created under the same parent number as M12, after both database
        // saves.
        OlapServiceHelper.createMember(model.getString(NUMBER), DimTypesEnum.PERIOD.getNumber(), "M_M13", 5, m12MemTree.getString("parent.number"));

    }

    @Override
    public AbstractFormPlugin getPlugin() {
        return this;
    }

    /**
     * The operation log is filed under this form's data entity type name.
     */
    @Override
    public String getBizEntityNumber() {
        return this.getModel().getDataEntityType().getName();
    }

    @Override
    public String getBizAppId() {
        return this.getView().getFormShowParameter().getAppId();
    }

    /**
     * Builds one application log record through OperationLogUtil and adds it with the platform log
     * service.
     */
    @Override
    public void writeLog(String opName, String opDescriotion) {
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, null, this.getBizEntityNumber());
        logService.addLog(logInfo);
    }

    /**
     * Joins the description without separators between number and name. Example: number N, name X,
     * op O and result R give "NX,OR".
     */
    public void writeOperationLog(String opName,String objNumber,String objName,String result) {
        this.writeLog(opName,objNumber + objName + ","+opName+result);
    }

}
