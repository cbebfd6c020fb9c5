/*
 * Queries operation log records for a chosen model within a time window and shows them in a
 * read-only grid. When the form is created, the start time defaults to midnight today. Show and
 * refresh first run validate, then loadEntityData. That method clears the grid, builds query
 * parameters from the form fields, fetches one page through TransactionLogESHelper, writes a count
 * summary to the label and copies each record into a grid row. Reset empties the log fields and
 * restores the default start time.
 */
package kd.fi.bcm.formplugin.logmanage;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.fi.bcm.business.log.TransactionLogESHelper;
import kd.fi.bcm.common.Page;
import kd.fi.bcm.common.auditlog.TransactionLogBill;
import kd.fi.bcm.common.oplog.OpLogs;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

public class BcmOpLogListPlugin extends AbstractBaseListPlugin {

    /**
     * 体系
     */
    private static final String MODEL = "model";
    /**
     * 工具条
     */
    private static final String TOOLBARAP = "toolbarap";
    /**
     * 显示
     */
    private static final String BARITEMSHOWLOG = "baritemshowlog";
    /**
     * 刷新
     */
    private static final String BARITEMREFRESH = "baritemrefresh";
    /**
     * 重置
     */
    private static final String BARITEMRESET = "baritemreset";
    /**
     * 导出
     */
    private static final String BARITEMDOWNLOAD = "baritemdownload";
    /**
     * 表格1
     */
    private static final String ENTRYENTITY = "entryentity";
    /**
     * 默认页码
     */
    private static final int DEFAULT_PAGE = 1;
    /**
     * 默认每页最大行数
     */
    private static final int DEFAULT_PAGESIZE = 10000;
    /**
     * 开始时间
     */
    private static final String START_DATETIME = "startdatetime";
    /**
     * 结束时间
     */
    private static final String END_DATETIME = "enddatetime";
    /**
     * 操作类别
     */
    private static final String TRANSACTION = "opcategories";
    /**
     * 用户
     */
    private static final String USER = "user";
    /**
     * 动态属性前缀
     */
    private static final String F7KEYPREFIX = "bcm_";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers one listener on the whole toolbar, so every bar item's key reaches itemClick.
        this.addItemClickListeners(TOOLBARAP);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setDefaultValue();
        refreshBillByUserSelect(new ArrayList<>(), false);
        // The grid only displays query results, so it is disabled to stop edits.
        getView().setEnable(Boolean.FALSE, ENTRYENTITY);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    private void setDefaultValue() {
        // 默认日期
        LocalDate now = LocalDate.now();
        // Turns today's date into midnight in the server's default zone, so at any time of day the
        // default window begins at 00:00 of that day.
        ZonedDateTime zonedDateTime = now.atStartOfDay().atZone(ZoneId.systemDefault());
        Date startTime = Date.from(zonedDateTime.toInstant());
        this.getModel().setValue(START_DATETIME, startTime);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Only show and refresh are validated; reset and download skip the checks. A failed check
        // shows a tip and loads nothing.
        if (BARITEMSHOWLOG.equals(itemKey) || BARITEMREFRESH.equals(itemKey)) {
            Optional<String> validateMsg = validate();
            if (validateMsg.isPresent()) {
                this.getView().showTipNotification(validateMsg.get());
                return;
            }
        }
        switch (itemKey) {
            // Download has no action in this plugin.
            case BARITEMDOWNLOAD:
                break;
            case BARITEMSHOWLOG:
            case BARITEMREFRESH:
                loadEntityData();
                break;
            case BARITEMRESET:
                //清空基本信息下的字段
                MainEntityType dataEntityType = this.getModel().getDataEntityType();
                // Reset walks every field of the bcm_transaction_log entity from the form's
                // metadata, not a fixed list of keys.
                Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
                EntityType bcmAuditLogFields = allEntities.get("bcm_transaction_log");
                Map<String, IDataEntityProperty> fieldsMap = bcmAuditLogFields.getFields();
                fieldsMap.forEach((key, fieldProperty) -> {
                    // The model field is kept, because validate rejects any later query without
                    // it.
                    if (MODEL.equals(key)) {
                        return;
                    }
                    // Every other field is set to an empty string; keys starting with bcm_ also
                    // drop the page cache entry stored under the same key.
                    this.getModel().setValue(key, "");
                    if (key.startsWith(F7KEYPREFIX)) {
                        getPageCache().remove(key);
                    }
                });
                // The loop also emptied the start time, so the default is restored; without this,
                // the next show would fail the start-time check.
                setDefaultValue();
                this.getView().updateView();
                break;
            default:
                break;
        }
    }

    /**
     * Returns the message of the first failed check, in the order model, start time, then start
     * after end. An empty end time passes. Example: start 10:00 and end 09:00 on the same day
     * returns the third message.
     */
    private Optional<String> validate() {
        IDataModel model = this.getModel();
        DynamicObject modelValue = (DynamicObject) model.getValue(MODEL);
        if(Objects.isNull(modelValue)) {
            return Optional.of(ResManager.loadKDString("请选择体系。", "BcmAuditLogListPlugin_0", "fi-bcm-formplugin"));
        }
        Date startTime = (Date) model.getValue(START_DATETIME);
        if (Objects.isNull(startTime)) {
            return Optional.of(ResManager.loadKDString("请指定开始时间。", "BcmAuditLogListPlugin_1", "fi-bcm-formplugin"));
        }
        Date endTime = (Date) model.getValue(END_DATETIME);
        if (Objects.nonNull(endTime) && startTime.getTime() > endTime.getTime()) {
            return Optional.of(ResManager.loadKDString("开始时间不能大于结束时间。", "BcmAuditLogListPlugin_2", "fi-bcm-formplugin"));
        }
        return Optional.empty();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent cbe) {
        super.closedCallBack(cbe);
    }

    /**
     * Field changes do nothing here; data loads only from toolbar clicks.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {

    }

    /**
     * Deletes rows only when the grid has at least one.
     */
    private void clearEntity() {
        int entryRowCount = this.getModel().getEntryRowCount(ENTRYENTITY);
        if (entryRowCount > 0) {
            getModel().deleteEntryData(ENTRYENTITY);
        }
    }

    private void loadEntityData() {
        clearEntity();
        IDataModel model = this.getModel();
        DynamicObject modelValue = (DynamicObject) model.getValue(MODEL);
        Date startTime = (Date) model.getValue(START_DATETIME);
        // An empty end time means the window runs up to the moment of the query.
        Date endTime = Objects.isNull(model.getValue(END_DATETIME)) ? new Date() : (Date) model.getValue(END_DATETIME);
        // This check runs after clearEntity, so a start time in the future leaves the grid empty
        // and only a tip is shown.
        if (startTime.getTime() > new Date().getTime()) {
            this.getView().showTipNotification(ResManager.loadKDString("开始时间不能大于当前时间。", "BcmAuditLogListPlugin_11", "fi-bcm-formplugin"));
            return;
        }

        // The builder always carries the model id and the time window. The operation type is added
        // only when it is neither null nor an empty string, and the user id only when a user is
        // selected.
        final TransactionLogESHelper.TransactionLogQueryParam.Builder builder = new TransactionLogESHelper.TransactionLogQueryParam.Builder(
                modelValue.getLong("id"), startTime, endTime);
        if (Objects.nonNull(model.getValue(TRANSACTION)) && !"".equals(model.getValue(TRANSACTION))) {
            builder.setTransactionType(model.getValue(TRANSACTION).toString());
        }
        if (Objects.nonNull(model.getValue(USER))) {
            builder.setUserId(((DynamicObject) model.getValue(USER)).getLong("id"));
        }

        // Fetches only page 1 with a page size of 10000, so records beyond the first page cannot
        // be reached from this form.
        Page<TransactionLogBill> pageBill = TransactionLogESHelper.search(modelValue.getLong("id"), builder.build(), DEFAULT_PAGE, DEFAULT_PAGESIZE);
        Label title = this.getControl("listtips");
        // When the total exceeds the page's size, the label shows both numbers. For example, a
        // total of 12000 with a size of 10000 gives the "listed" variant; otherwise only the total
        // is shown.
        if (pageBill.getTotal() > pageBill.getSize()) {
            title.setText(String.format(ResManager.loadKDString("共%1$s条, 列出%2$s条。", "BcmOpLogListPlugin_1", "fi-bcm-formplugin", new Object[0]), pageBill.getTotal(), pageBill.getSize()));
        } else {
            title.setText(String.format(ResManager.loadKDString("共%1$s条", "BcmOpLogListPlugin_2", "fi-bcm-formplugin", new Object[0]), pageBill.getTotal()));
        }
        model.deleteEntryData(ENTRYENTITY);
        model.getDataEntity(true);
        if (!pageBill.getRecords().isEmpty()) {
            model.beginInit();
            // Creates exactly one row per returned record, so row i in the loop below matches
            // record i.
            model.batchCreateNewEntryRow(ENTRYENTITY, pageBill.getRecords().size());
            model.endInit();
            DynamicObjectCollection entryRows = model.getEntryEntity(ENTRYENTITY);
            for (int i = 0; i < entryRows.size(); i++) {
                DynamicObject entity = entryRows.get(i);
                TransactionLogBill x = pageBill.getRecords().get(i);
                entity.set("opuser", x.getUser());
                entity.set("ipfield", x.getIp());
                // The operation type code and the status name are turned into display text through
                // the OpLogs enums before they are stored.
                entity.set("op", OpLogs.OpCategory.getTextByCode(x.getOperateType()));
                entity.set("subsourcekey", x.getOperate());
                entity.set("status", OpLogs.OpStatus.getTextByName(x.getStatus()));
                entity.set("opstarttime", x.getOperateBeginTime());
                entity.set("opendtime", x.getOperateEndTime());
                entity.set("costtime", x.getCosttime());
            }
            // Repaints only the grid. With no records, the grid stays empty and the label alone
            // reports the zero total.
            this.getView().updateView(ENTRYENTITY);
        }
    }
}
