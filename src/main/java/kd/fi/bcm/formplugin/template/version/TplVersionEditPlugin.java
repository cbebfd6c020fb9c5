/*
 * Runs a version dialog for report templates in one of two modes, chosen by the "style" custom
 * parameter. With "new", it fills in the next version number and an effective date taken from the
 * group's highest version. With any other value, it loads the version given by "pkId" for editing.
 * Both toolbar actions first pass validateRetionality, which checks dates against the neighbouring
 * versions, the report records and the optional effective start period. Creating clones the latest
 * template and its dependent rows in one transaction, copies the permission class and start
 * period, and returns the new id to the parent; editing updates this version and may also set the
 * previous version's expiry. The model id is looked up once and kept in the page cache, where the
 * F7 filter and the checks reuse it.
 */
package kd.fi.bcm.formplugin.template.version;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.util.CommonSqlMsgUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.business.util.TemplateStartPeriodUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsDimMemService;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 *模板维护菜单管理列表：
 * 新增版本按钮打开的新增弹窗
 * 编辑版本信息按钮打开的过程表中的编辑弹窗，在同一张界面。
 *
 */
public class TplVersionEditPlugin extends AbstractBaseFormPlugin {

    /**
     * Toolbar item keys handled in itemClick; each mode hides the button it does not use.
     */
    private static final String btn_ok = "btn_ok";
    private static final String btn_createandopen = "btn_createandopen";

    private static final String STARTPERIOD = "startperiod";

    /**
     * Page-cache key for the model id that getModelId resolves.
     */
    private static final String CURRENT_MODEL = "currentmodel";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //初始化数据,有可能是空表。。。
        IFormView view = this.getView();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        String style = (String) formShowParameter.getCustomParam("style");

        // New-version mode: the form is prefilled only when the group already has a version; with
        // an empty group no field is set and neither button is hidden.
        if ("new".equals(style)) {//新增版本进来
            Long group = (Long) formShowParameter.getCustomParam("group");

            // Only the single highest version number in the group is read, which is the version
            // the new one follows.
            DynamicObjectCollection query = QueryServiceHelper.query("bcm_templateentity",
                    "id, versionnumber, group, effectivedate, expiringdate",
                    QFilter.of("group = ?", group).toArray(),
                    "versionnumber desc", 1);
            if (!query.isEmpty()) {
                DynamicObject template = query.get(0);

                IDataModel dataModel = this.getModel();
                // The next number is the latest number as a long plus one, shown with one decimal:
                // a latest versionnumber of 2 becomes "V3.0". copyAndReturnData later parses this
                // text back after dropping its first character.
                dataModel.setValue("versionnum", String.format("V%.1f", Float.valueOf(template.getLong("versionnumber") + 1L)));

                // 生效日期默认为最新版本失效日期的后一天，无失效日期时取当天
                Date effectiveDate = template.getDate("expiringdate");

                if (effectiveDate == null) {
                    effectiveDate = new Date();
                } else {
                    Calendar cal = Calendar.getInstance();
                    // Adds one day in milliseconds, so the new version starts the day after the
                    // latest one expires and the two periods do not overlap.
                    cal.setTimeInMillis(effectiveDate.getTime() + 24 * 3600 * 1000);
                    effectiveDate = cal.getTime();
                }
                dataModel.setValue("effectivedate", effectiveDate);

                // In new mode only create-and-open remains visible, so the first save always goes
                // through copyAndReturnData.
                view.setVisible(false, btn_ok);
            }
        } else {//版本编辑进来，正常CRUD编辑。
            Long pkId = (Long) formShowParameter.getCustomParam("pkId");

            DynamicObject query = QueryServiceHelper.queryOne("bcm_templateentity",
                    "id, versionnumber, group, effectivedate, expiringdate, versiondescription",
                    QFilter.of("id = ?", pkId).toArray());
            //初始化版本号，生效日期，失效日期
            if (query != null) {
                IDataModel dataModel = this.getModel();
                // In edit mode the stored decimal version is shown in the same "V" plus
                // one-decimal form as in new mode.
                dataModel.setValue("versionnum", String.format("V%.1f", query.getBigDecimal("versionnumber").floatValue()));

                Date effectiveDate = query.getDate("effectivedate");
                dataModel.setValue("effectivedate", effectiveDate);

                Date expiringdate = query.getDate("expiringdate");
                dataModel.setValue("expiringdate", expiringdate);

                String versiondescription = query.getString("versiondescription");
                dataModel.setValue("versiondescription", versiondescription);

                // Edit mode keeps only btn_ok, which routes to saveTemplateInfo.
                view.setVisible(false, btn_createandopen);

                // A zero id means no start period is stored for this template, so the field stays
                // empty.
                long periodId = TemplateStartPeriodUtil.getTempStartPeriod(pkId);
                if (periodId != 0L) {
                    dataModel.setValue("startperiod", periodId);
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();

        // Both actions run the same validation first; on failure a notification has already been
        // shown and nothing is saved.
        switch (itemKey) {
            case btn_ok:
                if (validateRetionality()) {
                    saveTemplateInfo();
                }
                break;
            case btn_createandopen:
                if (validateRetionality()) {
                    copyAndReturnData();
                }
                break;
            default:
                break;
        }
    }

    // 复制最新版本的模板及其关联数据，生成新版本并返回新模板id
    private void copyAndReturnData() {
        // Reads the latest version of the group again instead of relying on the prefill, so it
        // copies the version that is latest when the user confirms.
        IFormView view = this.getView();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        Long group = (Long) formShowParameter.getCustomParam("group");

        DynamicObjectCollection query = QueryServiceHelper.query("bcm_templateentity",
                "id,cycletable, versionnumber, group, model",
                QFilter.of("group = ?", group).toArray(),
                "versionnumber desc", 1);

        if (!query.isEmpty()) {
            IDataModel dataModel = this.getModel();
            String versionNumber = (String) dataModel.getValue("versionnum");
            // Parses the number after the leading character of the form text, e.g. "V3.0" gives
            // 3.0; text without a numeric tail throws NumberFormatException.
            Double versionNum = Double.valueOf(versionNumber.substring(1));

            // Stops with a business exception when the group already has a version with this
            // number, so the same version can't be created twice.
            if (QueryServiceHelper.exists("bcm_templateentity", QFilter.of("group = ? and versionnumber = ?",group,versionNum).toArray())) {
                throw new KDBizException(ResManager.loadKDString("当前版本已被创建，请检查","TplVersionEditPlugin_0","fi-bcm-formplugin",new Object[]{}));
            }

            DynamicObject template = query.get(0);
            // The query row holds only a few columns, so the full template is loaded before
            // cloning.
            template = BusinessDataServiceHelper.loadSingle(template.getLong("id"), "bcm_templateentity");

            // 待保存的数据
            CloneUtils cloneUtil = new CloneUtils(true, true);
            // Collects every new or changed object, keyed by entity name, so saveData can write
            // them all in one transaction.
            Multimap<String, DynamicObject> multiMap = ArrayListMultimap.create();

            // 拷贝模板基础信息
            DynamicObject genGlobalLongId = copyBaseInfo(dataModel, versionNum, template, cloneUtil, multiMap);

            // 来源模板的模型id 和 id
            long modelId = template.getDynamicObject("model").getLong("id");
            long templateId = template.getLong("id");

            // Dependent rows are matched on the source model and template id; the same filter pair
            // serves each copied entity.
            QFilter filter1 = new QFilter("model", "=", modelId);
            QFilter filter2 = new QFilter("template", "=", templateId);
            QFilter[] filters = new QFilter[]{filter1, filter2};

            //实现改模型下对应模板的自定义转换方案设置页面的复制功能
            this.copyEntityRecord(cloneUtil, multiMap, genGlobalLongId, filters, "bcm_userdefcvtformula");

            // 获取分配维度，
            this.copyEntityRecord(cloneUtil, multiMap, genGlobalLongId, filters, "bcm_distributionentity");

            // 期初数据
            this.copyEntityRecord(cloneUtil, multiMap, genGlobalLongId, filters, "bcm_beginperioddims");

            // 外部模型
            this.copyEntityRecord(cloneUtil, multiMap, genGlobalLongId, filters, "bcm_extmodelref");

            // 调整期规则
            this.copyEntityRecord(cloneUtil, multiMap, genGlobalLongId, filters, "bcm_tempdiscycletable");

            // 调整期数据集
            this.copyDataSetRecord(cloneUtil, multiMap, genGlobalLongId, filters, "bcm_reportdata_custseting");


            // Everything collected so far is saved together; the permission class and start period
            // below are written afterwards, outside that transaction.
            saveData(multiMap);

            // 权限分配
            copyPermClass(modelId, templateId, genGlobalLongId.getLong("id"));

            // 生效起始期间
            saveStartPeriod(genGlobalLongId.getLong("id"));

            // The parent form receives the new template id as return data.
            view.returnDataToParent(genGlobalLongId.getLong("id"));
            view.close();
        }
    }

    /**
     * Copies the permission class assignment of the source template to the new template in the
     * same model; nothing is written when the source has none.
     */
    private void copyPermClass(long modelId,long templateId, long newTemplateId) {
        QFilter permClassFilter = new QFilter("model", "=", modelId);
        permClassFilter = permClassFilter.and("entityname", "=", "bcm_templateentity");
        permClassFilter.and("entityid", "=", templateId);

        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bcm_permclass_entity","permclass",permClassFilter.toArray());
        if (dynamicObject != null) {
            // A fresh row is built rather than cloning the loaded one, so only entity name, model,
            // entity id and permclass are set.
            DynamicObject entity = BusinessDataServiceHelper.newDynamicObject("bcm_permclass_entity");
            entity.set("entityname","bcm_templateentity");
            entity.set("model",modelId);
            entity.set("entityid",newTemplateId);

            entity.set("permclass",dynamicObject.get("permclass"));
            SaveServiceHelper.save(new DynamicObject[]{entity});
         }
    }

    /**
     * Saves each entity group with one save call inside a new transaction; a failure in any group
     * rolls back all groups and surfaces as a KDException.
     */
    public void saveData(Multimap<String, DynamicObject> multiMap) {
        this.executeWithTX(handle ->
                multiMap.asMap().forEach((k, v) ->
                        SaveServiceHelper.save(v.toArray(new DynamicObject[0]))
                )
        );
    }


    /**
     * 单据视图表复制
     */
    private void copyEntityRecord(CloneUtils cloneUtil, Multimap<String, DynamicObject> multiMap, DynamicObject genGlobalLongId, QFilter[] filters, String entitySign) {
        // Only ids are queried first; the full rows are then loaded through the entity's own
        // metadata so the clone carries every field.
        DynamicObjectCollection tempCollection = QueryServiceHelper.query(
                entitySign,
                "id",
                filters
        );
        if (!tempCollection.isEmpty()) {
            DynamicObject[] load = BusinessDataServiceHelper.load(
                    tempCollection.stream().map(v -> v.get("id")).toArray(),
                    MetadataServiceHelper.getDataEntityType(entitySign)
            );

            if (load != null && load.length > 0) {
                //复制数据
                Stream.of(load).forEach(c -> {
                    // Each clone is pointed at the new template object before it is queued, so the
                    // source template's rows stay unchanged.
                    DynamicObject temp = (DynamicObject) cloneUtil.clone(c.getDataEntityType(), c);
                    temp.set("template", genGlobalLongId);
                    multiMap.put(entitySign, temp);
                });
            }
        }
    }

    /**
     * 数据集表
     */
    private void copyDataSetRecord(CloneUtils cloneUtil, Multimap<String, DynamicObject> multiMap, DynamicObject genGlobalLongId, QFilter[] filters, String entitySign) {
        // Same steps as copyEntityRecord: query ids, load full rows, clone each one and point it
        // at the new template.
        DynamicObjectCollection tempCollection = QueryServiceHelper.query(
                entitySign,
                "id",
                filters
        );
        if (!tempCollection.isEmpty()) {
            DynamicObject[] load = BusinessDataServiceHelper.load(
                    tempCollection.stream().map(v -> v.get("id")).toArray(),
                    MetadataServiceHelper.getDataEntityType(entitySign)
            );

            if (load != null && load.length > 0) {
                //复制数据
                Stream.of(load).forEach(c -> {
                    DynamicObject temp = (DynamicObject) cloneUtil.clone(c.getDataEntityType(), c);
                    temp.set("template", genGlobalLongId);
                    multiMap.put(entitySign, temp);
                });
            }
        }
    }



    /**
     * Clones the source template into the new version and takes dates and description from the
     * form. It may also change the passed source template, and it queues both objects under
     * "bcm_templateentity" in the multimap.
     */
    public DynamicObject copyBaseInfo(IDataModel dataModel, Double versionNum, DynamicObject template, CloneUtils cloneUtil, Multimap<String, DynamicObject> multiMap) {
        // 拷贝模板
        DynamicObject newTemplate = (DynamicObject) cloneUtil.clone(template);
        // 版本字段
        Date effectiveDate = (Date) dataModel.getValue("effectivedate");
        newTemplate.set("effectivedate", effectiveDate);
        newTemplate.set("expiringdate", dataModel.getValue("expiringdate"));
        newTemplate.set("versiondescription", dataModel.getValue("versiondescription"));
        newTemplate.set("versionnumber", versionNum);
        // The new version always starts with status "0", whatever the source's status is.
        newTemplate.set("status", "0");

        // 审计字段
        LocalDateTime localDateTime = LocalDateTime.now();
        Date now = Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
        RequestContext requestContext = RequestContext.get();

        newTemplate.set("creator", requestContext.getUserId());
        newTemplate.set("createtime", now);
        newTemplate.set("modifier", requestContext.getUserId());
        newTemplate.set("modifytime", now);

        // A new global id is set explicitly, so the clone is saved as a new row and does not
        // replace the source.
        long genGlobalLongId = GlobalIdUtil.genGlobalLongId();
        newTemplate.set("id", genGlobalLongId);

        // 保存时 还要考虑cycletable
        if (template.getLong("cycletable.id") != 0L) {
           newTemplate.set("cycletable", template.getLong("cycletable.id"));
        }
        multiMap.put("bcm_templateentity", newTemplate);

        // 维护原有版本的失效日期
        if (template.getDate("expiringdate") == null) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(effectiveDate.getTime() - 24 * 3600 * 1000);
            effectiveDate = cal.getTime();
            template.set("expiringdate", effectiveDate);

            multiMap.put("bcm_templateentity", template);
        }
        return newTemplate;
    }

    /**
     * Runs the consumer in a new transaction. An exception inside it marks the transaction for
     * rollback and is rethrown as a KDException with error code "TXException"; the outer catch
     * also wraps failures raised while closing the handle.
     */
    private void executeWithTX(Consumer<TXHandle> consumer) {
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                consumer.accept(txHandle);
            } catch (Exception e) {
                txHandle.markRollback();
                throw new KDException(new ErrorCode("TXException", e.getMessage()));
            }
        } catch (Exception e) {
            throw new KDException(new ErrorCode("TXException", e.getMessage()));
        }
    }


    /**
     * 编辑时保存更新操作,
     * 类似列表的编辑。
     */
    private void saveTemplateInfo() {
        IFormView view = this.getView();
        FormShowParameter formShowParameter = view.getFormShowParameter();

        Long pkId = (Long) formShowParameter.getCustomParam("pkId");
        String selectStr ="id,cycletable,model.id,number,name, versionnumber, group, effectivedate, expiringdate, versiondescription,modifier,modifytime";
        // Loads only the listed fields, which are the ones this method and the later log message
        // read or change.
        DynamicObject template = BusinessDataServiceHelper.loadSingle("bcm_templateentity",
                selectStr,
                QFilter.of("id = ?", pkId).toArray());

        if (template != null) {
            IDataModel dataModel = this.getModel();

            Date effectiveDate = (Date) dataModel.getValue("effectivedate");
            template.set("effectivedate", effectiveDate);
            template.set("expiringdate", dataModel.getValue("expiringdate"));
            template.set("versiondescription", dataModel.getValue("versiondescription"));
            // Applied to the edited template and, further down, to the previous version before
            // each update.
            CommonSqlMsgUtil.modifi(template);
            // p1 is the version with the next lower number and p2 the one with the next higher
            // number; see getVersionPair.
            Pair<DynamicObject, DynamicObject> versionPair = getVersionPair(template.getLong("group"), (Long) template.getLong("id"));

            DynamicObject frontVersion = versionPair.p1;

            List<DynamicObject> waitSave = Lists.newArrayListWithCapacity(2);
            waitSave.add(template);
            //前一版本没有失效时间
            if (frontVersion != null && frontVersion.getDate("expiringdate") == null) {
                //防止originaltemplate被污染
                frontVersion = BusinessDataServiceHelper.loadSingle(frontVersion.getLong("id"), "bcm_templateentity", selectStr);
                Calendar cal = Calendar.getInstance();
                // As when creating a version, the open-ended previous version now expires one day
                // before this version's effective date.
                cal.setTimeInMillis(effectiveDate.getTime() - 24 * 3600 * 1000);
                effectiveDate = cal.getTime();
                frontVersion.set("expiringdate", effectiveDate);
                CommonSqlMsgUtil.modifi(frontVersion);
                waitSave.add(frontVersion);
            }

            // Updates the edited template and, when needed, the previous version in one call.
            SaveServiceHelper.update(waitSave.toArray(new DynamicObject[0]));

            // Rewrites the start-period record for this template from the form's current value.
            saveStartPeriod(pkId);

            {
                BigDecimal versionNumber = (BigDecimal) template.get("versionnumber");
                String version = String.format("V%.1f", versionNumber.floatValue());
                // The log entry goes to the parent view and records the template's number, name
                // and version text, written as "V" plus one decimal.
                OperationLogUtil.writeOperationLog(
                        this.getView().getParentView(),
                        ResManager.loadKDString("修改版本信息", "TplVersionEditPlugin_10", "fi-bcm-formplugin", new Object[]{}),
                        String.format(ResManager.loadKDString("%1$s %2$s %3$s,版本信息修改成功", "TplVersionEditPlugin_8", "fi-bcm-formplugin", new Object[]{}),
                                template.getString("number"), template.getString("name"), version),
                        ConvertUtil.convertObjToLong(template.get("model.id"))
                );


            }


            this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("修改成功。","TplVersionEditPlugin_1","fi-bcm-formplugin",new Object[]{}));
            view.close();
        } else {
            // Reached when the version in "pkId" was deleted while the dialog was open.
            throw new KDBizException(ResManager.loadKDString("当前模板已不存在","TplVersionEditPlugin_2","fi-bcm-formplugin",new Object[]{}));
        }
    }


    /**
     *  重新保存模板的生效起始期间
     */
    private void saveStartPeriod(long templateId) {
        // Replaces, not merges: every existing start-period row for this model and template is
        // deleted first, so clearing the field removes the setting.
        long modelId = this.getModelId();
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("template", "=", templateId);
        DeleteServiceHelper.delete("bcm_temp_startperiod",qFilter.toArray());

        // A new row is written only when a period is selected in the form.
        if (this.getModel().getValue(STARTPERIOD) instanceof DynamicObject) {
            DynamicObject periodDyo = (DynamicObject) this.getModel().getValue(STARTPERIOD);
            DynamicObject entity = BusinessDataServiceHelper.newDynamicObject("bcm_temp_startperiod");
            entity.set("model",modelId);
            entity.set("template",templateId);
            entity.set("startperiod",periodDyo.getLong("id"));
            SaveServiceHelper.save(new DynamicObject[]{entity});
        }
    }

    /**
     * Decides whether the report record's period comes at or after the given start period. The
     * ordering check runs only when date and recordDate fall in the same year and month. In every
     * case it can't decide (no start period, no record, different month, unknown period), it
     * returns isDefault.
     */
    private boolean checkReportRecordForStartPeriod(DynamicObject recordDyo, long tempStartPeriod, Date date,Date recordDate,boolean isDefault) {

        if (tempStartPeriod == 0L || recordDyo == null) {
            return isDefault;
        }
        LocalDateTime localDate = TemplateStartPeriodUtil.dateToLocalDateTime(date);
        LocalDateTime localRecordDate = TemplateStartPeriodUtil.dateToLocalDateTime(recordDate);
        if (localDate.getYear() != localRecordDate.getYear() ||
            localRecordDate.getMonthValue() != localDate.getMonthValue()) {
            return isDefault;
        }
        long modelId = getModelId();
        // The map from period id to period object is cached per thread under a key holding the
        // model id, so repeated checks in one request build it only once.
        Map<Long, DynamicObject> idDyoMap = ThreadCache.get(
                String.join("_", "checkReportRecordForStartPeriod", modelId + ""),
                () -> TemplateStartPeriodUtil.getPeriodForMRpt(modelId)
                        .stream()
                        .collect(Collectors.toMap(k -> k.getLong("id"), v -> v))
        );
            // 比较于 tempStartPeriod，recordDyo 和 tempStartPeriod 的排序谁更靠后
        DynamicObject periodDyo = idDyoMap.get(tempStartPeriod);
        DynamicObject recordPeriodDyo = idDyoMap.get(recordDyo.getLong("period.id"));
        if (periodDyo == null || recordPeriodDyo == null) {
            return isDefault;
        }

        // Compares the period sort sequence: a start period with dseq 5 and a record period with
        // dseq 6 give true, and equal sequences also give true.
        boolean flag = periodDyo.getInt("dseq") <= recordPeriodDyo.getInt("dseq");
         // 12月时需区分调整期 M_M13
        if (localRecordDate.getMonthValue() == 12) {
            boolean is13Mrpt = "M_M13".equals(periodDyo.getString("number"));
            boolean isR13Mrpt = "M_M13".equals(recordPeriodDyo.getString("number"));

            // tempStartPeriod 为调整期时，仅当 recordDyo 也为调整期才成立
            if (is13Mrpt){
                flag = isR13Mrpt;
            } else if (isR13Mrpt) {
                // A record in "M_M13" counts as on or after any start period that is not "M_M13".
                flag = true;
            }
        }
        return flag;
    }

    /**
     * Overload that takes the start period from the form field; it returns isAfter unchanged when
     * there is no record date, no selected start period or no record.
     */
    private boolean checkReportRecordForStartPeriod(DynamicObject recordDyo , Date date, Date recordDate,boolean isAfter) {
        Object sPeriod = this.getModel().getValue(STARTPERIOD);
        if (recordDate == null ||
                !(sPeriod instanceof DynamicObject) ||
                recordDyo == null
        ) {
            return isAfter;
        }

        return checkReportRecordForStartPeriod(recordDyo, ((DynamicObject) sPeriod).getLong("id"), date ,recordDate,isAfter);
    }


    /**
     * Runs the checks in order and stops at the first failure, which shows an error notification
     * and returns false.
     */
    private boolean validateRetionality() {
        IDataModel model = this.getModel();

        // Dates are compared as fixed-width yyyyMMdd strings, so string order matches day order
        // and the time of day is ignored.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        //生效日期 不为空
        Date effectiveDate = (Date) model.getValue("effectivedate");
        if (effectiveDate == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请输入生效日期。","TplVersionEditPlugin_3","fi-bcm-formplugin",new Object[]{}));
            return false;
        }
        // 开始期间范围校验
        if (!validateStartPeriod()) {
            return false;
        }
        //失效日期 不能小于 生效日期
        Date expiringDate = (Date) model.getValue("expiringdate");
        // Equal effective and expiring days pass; only an expiring day strictly before the
        // effective day fails.
        if (expiringDate != null && format.format(expiringDate).compareTo(format.format(effectiveDate)) < 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("失效日期必须晚于生效日期。","TplVersionEditPlugin_4","fi-bcm-formplugin",new Object[]{}));
            return false;
        }
        DynamicObject frontVersion = null;
        DynamicObject behindVersion = null;


        IFormView view = this.getView();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        String style = (String) formShowParameter.getCustomParam("style");

        // In new mode the previous version is the group's current highest version and no later
        // version exists; in edit mode both neighbours come from getVersionPair.
        if ("new".equals(style)) {
            Long group = (Long) formShowParameter.getCustomParam("group");

            DynamicObjectCollection query = QueryServiceHelper.query("bcm_templateentity",
                    "id, model,versionnumber, group, effectivedate, expiringdate",
                    QFilter.of("group = ?", group).toArray(),
                    "versionnumber desc", 1);
            if (!query.isEmpty()) {
                DynamicObject template = query.get(0);
                frontVersion = template;
            }

        } else {
            Long pkId = (Long) formShowParameter.getCustomParam("pkId");
            DynamicObject tempGroup = QueryServiceHelper.queryOne("bcm_templateentity",
                    "id, group",
                    QFilter.of("id = ?", pkId).toArray());
            if (tempGroup != null) {
                Pair<DynamicObject, DynamicObject> versionPair = this.getVersionPair(tempGroup.getLong("group"), pkId);
                frontVersion = versionPair.p1;
                behindVersion = versionPair.p2;
            }
        }

        // A version that has a later version must be closed, otherwise the two would overlap.
        if (behindVersion != null && expiringDate == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("已存在后一版本，失效日期不允许为空。","TplVersionEditPlugin_5","fi-bcm-formplugin",new Object[]{}));
            return false;
        }

        Date frontDate = null;
        Date behindDate = null;

        //前一版本的失效日期（为空时取生效日期）若不为空 当前版本不能小于等于 这个日期
        if (frontVersion != null) {
            frontDate = frontVersion.getDate("expiringdate");
            if (frontDate == null) {
                frontDate = frontVersion.getDate("effectivedate");
            }
        }

        if (behindVersion != null) {
            behindDate = behindVersion.getDate("effectivedate");
        }

        // The effective day must be strictly after that bound; the same day fails.
        if (frontDate != null && format.format(effectiveDate).compareTo(format.format(frontDate)) <= 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("生效日期必须晚于上一版本的生效/失效日期。","TplVersionEditPlugin_6","fi-bcm-formplugin",new Object[]{}));
            return false;
        }


        //后一版本的生效日期不为空 当前版本失效日期不能大于等于 (后一版本的生效日期)
        if (behindDate != null && expiringDate != null && format.format(expiringDate).compareTo(format.format(behindDate)) >= 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("失效日期必须早于后一版本的生效日期。","TplVersionEditPlugin_7","fi-bcm-formplugin",new Object[]{}));
            return false;
        }

        // Checks the effective date against the previous version's latest report record, i.e. the
        // last period whose end date is built by getReportDate.
        if (frontVersion != null) {
            QFilter filter1 = new QFilter("model", "in", frontVersion.getLong("model"));
            QFilter filter2 = new QFilter("template.id", "in", frontVersion.getLong("id"));
            QFilter[] filters = new QFilter[]{filter1, filter2};

            DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("bcm_reportentity",
                    "id,fyear.number,fyear.name,period.id,period.number,period.expdate,period.expmonth,period.expday",
                    filters, "fyear.number desc");
            if (dynamicObjectCollection != null && !dynamicObjectCollection.isEmpty()) {
                // 财年和期间参加排序获取最大的一条数据
                List<DynamicObject> sortReports = this.getSortReports(dynamicObjectCollection);
                // After getSortReports the first element is the report with the highest fiscal
                // year and period.
                DynamicObject lastReport = sortReports.get(0);
                String expDate = getReportDate(lastReport);

                // An end date that can't be parsed leaves recordExpDate null, and both checks
                // below are skipped.
                Date recordExpDate = null;
                try {
                    recordExpDate = DateTimeUtils.parseStrDate(expDate);
                } catch (ParseException e) {
                    recordExpDate = null;
                }

                // 前一版本，生效日期 大于 存在报表编制记录的最晚财年期间的截止日期
                if (recordExpDate != null && format.format(effectiveDate).compareTo(format.format(recordExpDate)) <= 0 &&
                    this.checkReportRecordForStartPeriod(lastReport,effectiveDate,recordExpDate,true)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("生效日期必须晚于上一版本存在报表编制记录的最晚财年期间。","TplVersionEditPlugin_9","fi-bcm-formplugin",new Object[]{}));
                    return false;
                }
                // Reached when the start period excludes the record; the effective date may then
                // stay on or before the record's end, but not on the first day of a month.
                if (recordExpDate != null && format.format(effectiveDate).compareTo(format.format(recordExpDate)) <= 0) {
                    LocalDateTime effectiveTime = TemplateStartPeriodUtil.dateToLocalDateTime(effectiveDate);
                    if (effectiveTime.getDayOfMonth() == 1) {
                        this.getView().showErrorNotification(
                                ResManager.loadKDString("生效期间为调整期时，不可选择调整期所在自然月的第一天作为生效日期。"
                                        ,"TplVersionEditPlugin_15","fi-bcm-formplugin",new Object[]{}));
                        return false;
                    }
                }
            }
        }

        // Edit mode only: the version's own report records must stay inside its new effective and
        // expiring range.
        if (!"new".equals(style)) {
            Long pkId = (Long) formShowParameter.getCustomParam("pkId");

            // 校验当前编辑版本自身的报表编制记录
            QFilter filter2 = new QFilter("template.id", "in", pkId);
            QFilter[] filters = new QFilter[]{filter2};

            DynamicObjectCollection reports = QueryServiceHelper.query("bcm_reportentity",
                    "id,fyear.number,fyear.name,period.id,period.number,period.expdate,period.expmonth,period.expday",
                    filters, "fyear.number desc");
            if (reports != null && !reports.isEmpty()) {
                List<DynamicObject> sortReports = this.getSortReports(reports);

                DynamicObject lastReport = sortReports.get(0);
                String expDate = getReportDate(lastReport);
                Date recordExpDate = null;
                try {
                    recordExpDate = DateTimeUtils.parseStrDate(expDate);
                } catch (ParseException e) {
                    recordExpDate = null;
                }

                // Only an expiry strictly before the latest record's period end is examined; flag
                // starts as true, which means error.
                if (expiringDate != null && recordExpDate != null && format.format(expiringDate).compareTo(format.format(recordExpDate)) < 0) {
                    boolean flag = true;
                    // 判断失效期间所在的自然月是否为调整期所在的自然月
                    String periodNum = lastReport.getString("period.number");

                    Collection<IDNumberTreeNode> periods = MemberReader.getAllNodeByDimNum(DimTypesEnum.PERIOD.getNumber(), MemberReader.findModelNumberById(this.getModelId()));
                    // The period counts as adjustable when some period node names it as
                    // relatednumber, or when its own node is flagged isadjust.
                    boolean hasAdjPeriod = periods.stream().anyMatch(p -> periodNum.equals(p.getProperty("relatednumber")) ||
                            (periodNum.equals(p.getNumber()) && (boolean)p.getProperty("isadjust")));

                    LocalDateTime expiringDateTime = TemplateStartPeriodUtil.dateToLocalDateTime(expiringDate);
                    LocalDateTime reportDateTime = TemplateStartPeriodUtil.dateToLocalDateTime(recordExpDate);

                    // With an adjusting period, an expiry in the same calendar month as the
                    // record's end is allowed.
                    if (hasAdjPeriod) {
                        // 调整期所在自然月
                        flag = !(reportDateTime.getYear() == expiringDateTime.getYear() &&
                                reportDateTime.getMonth() == expiringDateTime.getMonth());
                    }

                    // 失效日期与后一版本生效日期同月时，按后一版本的生效起始期间判断
                    if (flag && behindVersion != null && expiringDate != null) {
                        if (behindDate != null) {
                            LocalDateTime behindDateTime = TemplateStartPeriodUtil.dateToLocalDateTime(behindDate);
                            if (expiringDateTime.getYear() == behindDateTime.getYear() &&
                                expiringDateTime.getMonthValue() == behindDateTime.getMonthValue()) {

                                flag = this.checkReportRecordForStartPeriod(lastReport,
                                        TemplateStartPeriodUtil.getTempStartPeriod(behindVersion.getLong("id")),
                                        behindDate ,recordExpDate,true);
                            }

                        }

                    }

                    if (flag) {
                        String msg = String.format(
                                ResManager.loadKDString("失效日期不能早于当前版本存在报表编制记录的最晚财年期间:%s。当存在调整期时，失效日期才可在最晚日期所在自然月最后一天之前。",
                                "TplVersionEditPlugin_11","fi-bcm-formplugin",new Object[]{}),
                                expDate
                        );
                        this.getView().showErrorNotification(msg);
                        return false;
                    }

                }


                // The last element after the descending sort is the earliest report record.
                int lastIndex = sortReports.size() - 1;

                DynamicObject firstReport = sortReports.get(lastIndex);
                String reportDate = getReportDate(firstReport);
                Date recordEffDate = null;
                try {
                    recordEffDate = DateTimeUtils.parseStrDate(reportDate);
                } catch (ParseException e) {
                    recordExpDate = null;
                }
                // 当前版本生效时间 要早于自身存在报表编制记录的最早时间
                if (recordEffDate != null && effectiveDate != null && format.format(effectiveDate).compareTo(format.format(recordEffDate)) >= 0 &&
                        !this.checkReportRecordForStartPeriod(firstReport, effectiveDate, recordEffDate,false)) {
                    String msg = String.format(
                            ResManager.loadKDString("生效日期必须早于当前版本存在报表编制记录的最早财年期间最后一天：%s ",
                            "TplVersionEditPlugin_12","fi-bcm-formplugin",new Object[]{}),
                            reportDate
                    );
                    this.getView().showErrorNotification(msg);
                    return false;
                }
            }
        }

        return true;
    }

    // 按财年、期间降序排列报表编制记录
    private List<DynamicObject> getSortReports(DynamicObjectCollection reports) {
        // Sort indexes of the model's year and period members are fetched, so records are ordered
        // by the dimension order rather than by text.
        long modelId = this.getModelId();

        Map<String, Integer> periodSort = AnalyticsDimMemService.getMemberSort(modelId, DimTypesEnum.PERIOD.getNumber(), null);
        Map<String, Integer> yearSort = AnalyticsDimMemService.getMemberSort(modelId, DimTypesEnum.YEAR.getNumber(), null);

        // Orders ascending by year index, then by period index, and reverses the whole order so
        // the latest year and period come first.
        List<DynamicObject> sortReports = reports.stream().sorted(
                TplVersionEditPlugin.yearComparator(yearSort).thenComparing(report -> periodSort.get(((DynamicObject)report).getString("period.number")),
                        Comparator.nullsLast(Integer::compareTo)
                ).reversed()
        ).collect(Collectors.toList());
        return sortReports;
    }

    /**
     * Builds the end date of a record's period as "year-month-day" without zero padding. The year
     * is the first four characters of fyear.name, which must be digits. For a non-leap year Y,
     * month 2 and day 29 become "Y-2-28".
     */
    private static String getReportDate(DynamicObject firstReport) {
        String year = firstReport.getString("fyear.name");

        int expmonth = firstReport.getInt("period.expmonth");
        int expday = firstReport.getInt("period.expday");

        int yearInt = Integer.parseInt(year.substring(0,4));

        expday = (expmonth == 2 && expday == 29 && !PeriodUtils.isLeapYear(yearInt)) ? 28: expday;

        return yearInt + "-" + expmonth + "-" + expday;
    }

    /**
     * Compares records by the sort index of fyear.number; years without an index compare after
     * those with one.
     */
    private static Comparator<Object> yearComparator(Map<String, Integer> yearSort) {
        return Comparator.comparing(
                report -> yearSort.get(((DynamicObject)report).getString("fyear.number")),
                Comparator.nullsLast(Integer::compareTo)
        );
    }

    /**
     * Finds the neighbours of pkId in its group, ordered by version number descending. The entry
     * before it (higher number) becomes p2, the later version; the entry after it (lower number)
     * becomes p1, the previous version. With versions 3, 2, 1 and pkId at version 2, p2 is 3 and
     * p1 is 1.
     */
    private Pair<DynamicObject, DynamicObject> getVersionPair(long groupId, Long pkId) {

        Pair<DynamicObject, DynamicObject> result = Pair.onePair(null, null);

        DynamicObjectCollection query = QueryServiceHelper.query("bcm_templateentity",
                "id, model,versionnumber, group, effectivedate, expiringdate",
                QFilter.of("group = ?", groupId).toArray(),
                "versionnumber desc");
        // When pkId is not in the group, index stays 0, so no later version is set and the second
        // row, if any, becomes p1.
        int index = 0;
        if (!query.isEmpty()) {
            for (int i = 0; i < query.size(); i++) {
                DynamicObject temp = query.get(i);
                if (temp.getLong("id") == pkId.longValue()) {
                    index = i;
                    break;
                }
            }
        }

        if (index - 1 >= 0) {
            result = Pair.onePair(result.p1, query.get(index - 1));
        }

        if (index + 1 < query.size()) {
            result = Pair.onePair(query.get(index + 1), result.p2);
        }
        return result;
    }


    /**
     * 添加界面监听
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Sends clicks on the "toolbarap" toolbar to itemClick.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void initialize() {
        super.initialize();
        BasedataEdit startPeriodEdit = (BasedataEdit) this.getControl(STARTPERIOD);
        // Registers this plugin so beforeF7Select can limit the start-period list.
        startPeriodEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public long getModelId() {
        // The cached id is reused when present; it is stored only after a successful lookup, so a
        // model id of 0 is looked up again on each call.
        if (this.getPageCache().get(CURRENT_MODEL) != null) {
            return LongUtil.toLong(this.getPageCache().get(CURRENT_MODEL));
        }

        String style = (String) this.getFormCustomParam("style");
        QFilter qFilter;
        // In new mode any version of the group supplies the model; in edit mode the edited version
        // does; a missing parameter is looked up as 0.
        if ("new".equals(style)) {
            qFilter = new QFilter("group", "=", this.getFormCustomParam("group", 0L));
        } else {
            qFilter = new QFilter("id", "=", this.getFormCustomParam("pkId", 0L));
        }
        DynamicObject object = QueryServiceHelper.queryOne(
                "bcm_templateentity",
                "model.id",
                qFilter.toArray());

        long modelId = 0L;

        if (object != null) {
            modelId = object.getLong("model.id");
            this.getPageCache().put(CURRENT_MODEL, Long.toString(modelId));
        }

        return modelId;
    }

    /**
     * 开始期间范围过滤
     */
    private QFilter getPeriodQFilter() {
        List<Long> periodIds =  this.getEffectStartPeriodIds();

        if (!CollectionUtils.isEmpty(periodIds) && periodIds.size() != 1) {
            return new QFilter("id", "in", periodIds);
        }

        return new QFilter("1", "=", 0);
    }

    /**
     * 获取生效起始期间范围
     */
    private List<Long> getEffectStartPeriodIds() {
        List<Long> ids = new ArrayList<>(16);
        if (this.getModel().getValue("effectivedate") == null) {
            return ids;
        }
        LocalDateTime effectDate = TemplateStartPeriodUtil.dateToLocalDateTime((Date) this.getModel().getValue("effectivedate"));

        LocalDateTime expiringdate = this.getModel().getValue("expiringdate") == null ? null : TemplateStartPeriodUtil.dateToLocalDateTime((Date) this.getModel().getValue("expiringdate"));
        List<DynamicObject> objects = TemplateStartPeriodUtil.getPeriodForMRpt(this.getModelId());
        for (DynamicObject object : objects) {
            if (TemplateStartPeriodUtil.isEffectStartPeriod(effectDate, expiringdate, object)) {
                ids.add(object.getLong("id"));
            }
        }

        return ids;
    }

    /**
     * An empty start period always passes; a selected one must be among the candidate periods, and
     * there must be more than one candidate.
     */
    private boolean validateStartPeriod() {
        if (this.getModel().getValue(STARTPERIOD) instanceof DynamicObject) {
            List<Long> periodIds = this.getEffectStartPeriodIds();
            if (periodIds.contains(((DynamicObject) this.getModel().getValue(STARTPERIOD)).getLong("id"))) {
                if (periodIds.size() > 1) {
                    return true;
                }
                this.getView().showErrorNotification(ResManager.loadKDString("所选生效日期不存在多个期间，生效起始期间设置失败。","TplVersionEditPlugin_13","fi-bcm-formplugin",new Object[]{}));
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("生效起始期间不在所选生效日期内，生效起始期间设置失败。","TplVersionEditPlugin_14","fi-bcm-formplugin",new Object[]{}));
            }
            return false;
        }
        return true;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        BasedataEdit source = (BasedataEdit) event.getSource();
        // 除了成员F7选中返回事件外，都需要权限过滤
        String methodName = PlatUtil.getOpMethod();
        long modelId = this.getModelId();
        Long dimId = MemberReader.getDimensionIdByNum(modelId, DimTypesEnum.PERIOD.getNumber());
        if ("click".equalsIgnoreCase(methodName) || "getLookupList".equalsIgnoreCase(methodName) || "showMore".equalsIgnoreCase(methodName)) {
            QFilter filter = new QFilter("model", "=", modelId);
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            List<QFilter> qFilters = new ArrayList<>(10);
            qFilters.add(filter);
            qFilters.add(SingleMemberF7Util.getPermissionFilter(DimEntityNumEnum.PERIOD.getEntityNum(), dimId, modelId));
            qFilters.add(this.getPeriodQFilter());
            showParameter.setListFilterParameter(new ListFilterParameter(qFilters, (String) null));
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();

        // Only a return for the "startperiod" action that carries data is copied into the
        // start-period field.
        if (STARTPERIOD.equals(actionId) && closedCallBackEvent.getReturnData() != null) {
            DynamicObject result = (DynamicObject) closedCallBackEvent.getReturnData();
            this.getModel().setValue(STARTPERIOD, result);
        }
    }

}
