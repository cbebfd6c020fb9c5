/*
 * Drives a dialog that either edits the dates and description of an existing paper template
 * version or creates a new version by copying the newest version in the same group and model. On
 * open, afterCreateNewData reads the parent's custom parameters "style", "group", "model" and
 * "pkId", prefills the fields and hides the button the mode does not use. Each toolbar action
 * first passes validateRetionality; edit mode then calls saveTemplateInfo, while "new" mode calls
 * copyAndReturnData, which clones the template and its dependent records into a multimap that
 * saveData writes in one new transaction. Both paths set the previous version's expiring date to
 * one day before the new effective date when that date was empty.
 */
package kd.fi.bcm.formplugin.papertemplate;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.papertemplate.PaperTemplateService;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

public class PaperTemplateEditVersionPlugin extends AbstractFormPlugin {

    /**
     * Toolbar item keys, also used as switch labels in itemClick; afterCreateNewData hides btn_ok
     * in "new" mode and btn_createandopen in edit mode, so each mode shows only its own action.
     */
    private static final String btn_ok = "btn_ok";
    private static final String btn_createandopen = "btn_createandopen";

    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);
        IFormView view = this.getView();
        // 获取父页面入参
        FormShowParameter formShowParameter = view.getFormShowParameter();
        String style = (String) formShowParameter.getCustomParam("style");
        Long group = (Long) formShowParameter.getCustomParam("group");
        Long  model = (Long)formShowParameter.getCustomParam("model");
        if ("new".equals(style)) {
            // Sorting by versionnumber descending with a limit of 1 returns only the newest
            // version of the group within the model.
            DynamicObjectCollection query = QueryServiceHelper.query(getTemplateEntity(),
                    "id, versionnumber, group, effectivedate, expiringdate",
                    QFilter.of("group = ? and model = ?", group, model).toArray(), "versionnumber desc", 1);
            // With no existing version nothing is prefilled and btn_ok stays visible.
            if (query.size() > 0) {
                DynamicObject template = query.get(0);
                IDataModel dataModel = this.getModel();
                // 当前版本最新版本+1
                dataModel.setValue("versionnum", String.format("V%.1f", (float) (template.getLong("versionnumber") + 1)));
                Date effectiveDate = template.getDate("expiringdate");
                // When the newest version has no expiring date, today is proposed as the effective
                // date.
                if (effectiveDate == null) {
                    effectiveDate = new Date();
                } else {
                    // 默认生效日期为上个版本的失效日期+1天
                    Calendar cal = Calendar.getInstance();
                    // Adds 86,400,000 ms, so an expiring date at midnight becomes midnight of the
                    // following day.
                    cal.setTimeInMillis(effectiveDate.getTime() + 1 * 24 * 60 * 60 * 1000);
                    effectiveDate = cal.getTime();
                }
                dataModel.setValue("effectivedate", effectiveDate);
                view.setVisible(false, new String[]{btn_ok});
            }
        } else {
            // Edit mode: a row is found only if pkId belongs to the given model; otherwise the
            // fields stay empty.
            Long pkId = (Long) formShowParameter.getCustomParam("pkId");
            DynamicObject query 
            = QueryServiceHelper.queryOne(getTemplateEntity(),  "id, versionnumber, group, effectivedate, expiringdate, versiondescription", 
            		QFilter.of("id = ? and model = ?", pkId,model).toArray());
            if (query != null) {
                IDataModel dataModel = this.getModel();
                // Shows the current number unchanged, so a stored 2 appears as "V2.0".
                dataModel.setValue("versionnum", String.format("V%.1f", (float) query.getLong("versionnumber")));
                Date effectiveDate = query.getDate("effectivedate");
                dataModel.setValue("effectivedate", effectiveDate);
                Date expiringdate = query.getDate("expiringdate");
                dataModel.setValue("expiringdate", expiringdate);
                String versiondescription = query.getString("versiondescription");
                dataModel.setValue("versiondescription", versiondescription);
                view.setVisible(false, new String[]{btn_createandopen});
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Both actions run the same date validation; on failure it has already shown a tip and
        // nothing is saved.
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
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

    /**
     * 校验日期合理性 1 生效日期必填 2 非创建最初模板，生效日期必须晚于上一版本的生效/失效日期，
     * 3 如果存在后一个版本，则本版本失效日期必填，小于下一个版本生效日期
     * 4 集团对账模板如果上一版本已生成编制记录，生效日期必须晚于编制记录最晚财年期间
     */
    private boolean validateRetionality() {
        IDataModel model = this.getModel();
        // All date checks compare yyyyMMdd strings; the fixed width makes string order match date
        // order and ignores the time of day.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        // 生效日期不能为空
        Date effectiveDate = (Date) model.getValue("effectivedate");
        if (effectiveDate == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请输入生效日期。", "TplVersionEditPlugin_3",
                    "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        Date expiringDate = (Date) model.getValue("expiringdate");
        // Uses a strict less-than, so an expiring date on the same day as the effective date is
        // accepted.
        if (expiringDate != null && format.format(expiringDate).compareTo(format.format(effectiveDate)) < 0) {
            this.getView().showTipNotification(ResManager.loadKDString("失效日期必须晚于生效日期。", "TplVersionEditPlugin_4",
                    "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        DynamicObject frontVersion = null;// 上一个版本
        DynamicObject behindVersion = null;// 下一个版本
        IFormView view = this.getView();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        String style = (String) formShowParameter.getCustomParam("style");
        // The always-true "1 = 1" filter lets the model condition be added only when a valid model
        // id was passed.
        QFilter modelqf = new QFilter("1", "=", 1);
        // Stays 0 when no valid model was passed, which makes getVersionPair skip its model filter
        // too.
        Long modelId =0L;
        if(LongUtil.isvalidLong(formShowParameter.getCustomParam("model"))) {
        	modelId =(Long)formShowParameter.getCustomParam("model");
        	modelqf.and("model", "=", formShowParameter.getCustomParam("model"));
        }
        // In "new" mode the version being created comes after the newest existing one, so only a
        // front version can exist.
        if ("new".equals(style)) {
            Long group = (Long) formShowParameter.getCustomParam("group");
            DynamicObjectCollection query = QueryServiceHelper.query(getTemplateEntity(),
                    "id,model,versionnumber, group, effectivedate, expiringdate,templatecatalog.longnumber",
                    new QFilter[]{QFilter.of("group = ?", group),modelqf}, "versionnumber desc", 1);
            if (query.size() > 0) {
                frontVersion = query.get(0);
            }
        } else {
            Long pkId = (Long) formShowParameter.getCustomParam("pkId");
            DynamicObject tempGroup = QueryServiceHelper.queryOne(getTemplateEntity(), "id, group", new QFilter[]{QFilter.of("id = ?", pkId),modelqf});
            if (tempGroup != null) {
                // Edit mode looks up the neighbours of the edited version within its group.
                Pair<DynamicObject, DynamicObject> versionPair = getVersionPair(tempGroup.getLong("group"), pkId, modelId);
                frontVersion = versionPair.p1;
                behindVersion = versionPair.p2;
            }
        }
        // 如果存在后一个版本，则本版本失效日期不能为空
        if (behindVersion != null && expiringDate == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("已存在后一版本，失效日期不允许为空。", "TplVersionEditPlugin_5", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        Date frontDate = null;
        Date behindDate = null;
        if (frontVersion != null) {
            // The front version's boundary is its expiring date, falling back to its effective
            // date when that is empty.
            frontDate = frontVersion.getDate("expiringdate");
            if (frontDate == null) {
                frontDate = frontVersion.getDate("effectivedate");
            }
        }
        if (behindVersion != null) {
            behindDate = behindVersion.getDate("effectivedate");
        }
        // The new effective date must fall on a later day; the same day as the boundary is
        // rejected.
        if (frontDate != null && format.format(effectiveDate).compareTo(format.format(frontDate)) <= 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("生效日期必须晚于上一版本的生效/失效日期。", "TplVersionEditPlugin_6", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        // The expiring date must fall strictly before the next version's effective day.
        if (behindDate != null && expiringDate != null && format.format(expiringDate).compareTo(format.format(behindDate)) >= 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("失效日期必须早于后一版本的生效日期。", "TplVersionEditPlugin_7", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        // 不为第一版本时校验上一版本的编制记录
        if (frontVersion != null) {
        	// 仅集团对账模板需要校验编制记录
        	if(!TemplateCatalogEnum.INNERTRADE.getTemplatetype().equals(PaperTemplateService.getTemplateTypeByLongnumber(frontVersion.getString("templatecatalog.longnumber")) )) {
        		return true;
        	}
            QFilter filter1 = new QFilter("model", "in", frontVersion.getLong("model"));
            QFilter filter2 = new QFilter("papertemplate.id", "in", frontVersion.getLong("id"));
            QFilter[] filters = new QFilter[]{filter1, filter2};
            // Ordering by year and period descending puts the latest record of the front version
            // first.
            DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("bcm_intrreportentity",
                    "id,year.number,year.name,period.number,period.expdate", filters, "year.number desc,period.number desc");
            if (dynamicObjectCollection != null && dynamicObjectCollection.size() > 0) {
                String period = dynamicObjectCollection.get(0).getString("period.expdate");
                String year = dynamicObjectCollection.get(0).getString("year.name");
                Date recordExpDate = null;
                try {
                    // The year name and the period's expiry text are joined and parsed; if parsing
                    // fails the record check is skipped and validation passes.
                    recordExpDate = DateTimeUtils.parseStrDate(year + period);
                } catch (ParseException e) {
                    recordExpDate = null;
                }
                if (recordExpDate != null && format.format(effectiveDate).compareTo(format.format(recordExpDate)) <= 0) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("生效日期必须晚于上一版本存在编制记录的最晚财年期间。",
                                    "PaperTemplateEditVersionPlugin_01", "fi-bcm-formplugin", new Object[0]));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 获取当前版本的前一个版本，与后一个版本
     */
    private Pair<DynamicObject, DynamicObject> getVersionPair(long groupId, Long pkId, Long modelId) {
        Pair<DynamicObject, DynamicObject> result = Pair.onePair(null, null);
        QFilter modelqf = new QFilter("1", "=", 1);
        if(LongUtil.isvalidLong(modelId)) {
        	modelqf.and("model", "=", modelId);
        }
        DynamicObjectCollection query = QueryServiceHelper.query(getTemplateEntity(),
                "id,model, versionnumber, group, effectivedate, expiringdate,templatecatalog.longnumber",
                new QFilter[]{QFilter.of("group = ?", groupId),modelqf}, "versionnumber desc");
        int index = 0;
        // 获取当前版本
        if (query.size() > 0) {
            for (int i = 0; i < query.size(); i++) {
                DynamicObject temp = query.get(i);
                if (temp.getLong("id") == pkId) {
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
     * Writes the edited dates and description back to the template loaded by pkId, and closes the
     * front version's open range when needed.
     */
    private void saveTemplateInfo() {
        IFormView view = this.getView();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        Long pkId = (Long) formShowParameter.getCustomParam("pkId");
        String selectProperties = "id, number, name, versionnumber, group, effectivedate, expiringdate, versiondescription,model, modifier, modifytime";
        DynamicObject template = BusinessDataServiceHelper.loadSingle(getTemplateEntity(), selectProperties,
                QFilter.of("id = ?", pkId).toArray());
        if (template != null) {
            IDataModel dataModel = this.getModel();
            Date effectiveDate = (Date) dataModel.getValue("effectivedate");
            // 【生效日期】
            template.set("effectivedate", effectiveDate);
            // 【失效日期】
            template.set("expiringdate", dataModel.getValue("expiringdate"));
            // 【版本描述】
            template.set("versiondescription", dataModel.getValue("versiondescription"));
            // Looks up neighbours with the template's own group, id and model, so the front
            // version matches what validateRetionality checked.
            Pair<DynamicObject, DynamicObject> versionPair = getVersionPair(template.getLong("group"), template.getLong("id"),template.getLong("model.id"));
            DynamicObject frontVersion = versionPair.p1;
            List<DynamicObject> waitSave = Lists.newArrayListWithCapacity(2);
            waitSave.add(template);
            // 更新上一个版本的失效日期
            if (frontVersion != null && frontVersion.getDate("expiringdate") == null) {
                // The query row is reloaded through BusinessDataServiceHelper with the same
                // properties before it is changed and saved.
                frontVersion = BusinessDataServiceHelper.loadSingle(frontVersion.getLong("id"), getTemplateEntity(),
                        selectProperties);
                // 上一版本失效日期默认为本版本生效日期-1天
                Calendar cal = Calendar.getInstance();
                // One day before the new effective date, so an effective date at midnight gives
                // the previous day's midnight.
                cal.setTimeInMillis(effectiveDate.getTime() - 1 * 24 * 60 * 60 * 1000);
                frontVersion.set("expiringdate", cal.getTime());
                waitSave.add(frontVersion);
            }
            // The template and, when changed, its front version are saved in a single save call.
            SaveServiceHelper.save(waitSave.toArray(new DynamicObject[0]));
            view.getParentView()
                    .showSuccessNotification(ResManager.loadKDString("修改成功。", "TplVersionEditPlugin_1",
                            "fi-bcm-formplugin", new Object[0]));
            view.close();
            // The log entry records the template's number, name and version number under its
            // model.
            OperationLogUtil.writeOperationLog(ResManager.loadKDString("修改版本信息", "PaperTemplateEditVersionPlugin_2", "fi-bcm-formplugin", new Object[0]),
                    String.format(ResManager.loadKDString("%1$s %2$s %3$s，版本信息修改成功", "PaperTemplateEditVersionPlugin_3", "fi-bcm-formplugin", new Object[0]),template.getString("number"),
                            template.getString("name"), template.getString("versionnumber")),
                    template.getLong("model.id"), getTemplateEntity());
        } else {
            // Raised when pkId no longer matches any template, for example after it was deleted.
            throw new KDBizException(
                    ResManager.loadKDString("当前模板已不存在", "TplVersionEditPlugin_2", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * 复制当前数据创建新版本 1 同组模板 2 复制主数据 （维度设置/领用记录/自定义公式）
     */
    private void copyAndReturnData() {
        IFormView view = this.getView();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        Long group = (Long) formShowParameter.getCustomParam("group");
        Long  model = (Long)formShowParameter.getCustomParam("model");
        QFilter fgroup = new QFilter("group ", "=", group);
        QFilter fmodel = new QFilter("model ", "=", formShowParameter.getCustomParam("model"));
        DynamicObjectCollection query = QueryServiceHelper.query(getTemplateEntity(),
                "id, versionnumber, group, model, effectivescope, templatetype", new QFilter[]{fgroup, fmodel},
                "versionnumber desc", 1);
        if (query.size() > 0) {
            IDataModel dataModel = this.getModel();
            String versionNumber = (String) dataModel.getValue("versionnum");
            // Drops the leading "V", so "V3.0" becomes 3.0; text without a number after the first
            // character makes Double.valueOf throw.
            Double versionNum = Double.valueOf(versionNumber.substring(1));
            // Rejects a version number that already exists in the same group and model.
            if (QueryServiceHelper.exists(getTemplateEntity(),
                    QFilter.of("group = ? and versionnumber = ? and model = ?", group, versionNum, model).toArray())) {
                throw new KDBizException(ResManager.loadKDString("当前版本已被创建，请检查", "TplVersionEditPlugin_0", "fi-bcm-formplugin", new Object[0]));
            }
            // 获取最新版本的模板信息，复制最新版本的模板数据
            DynamicObject template = query.get(0);
            // The query row is replaced by the full template, which every copy step below clones
            // from.
            template = BusinessDataServiceHelper.loadSingle(template.getLong("id"), getTemplateEntity());
            CloneUtils cloneUtil = new CloneUtils(true, true);
            // 保存需要批量提交的数据
            Multimap<String, DynamicObject> multiMap = ArrayListMultimap.create();
            DynamicObject genGlobalLongId =  //复制主模板数据
            		copyBaseInfo(dataModel, versionNum, template, cloneUtil, multiMap);
            // Template and model filters shared by the copy steps that look up records by their
            // "template" field.
            QFilter filter1 = new QFilter("model", "=", template.getDynamicObject("model").getLong("id"));
            QFilter filter2 = new QFilter("template", "=", template.getLong("id"));
            QFilter[] filters = new QFilter[]{filter1,filter2};
            //复制二维表信息
            copyInvSheetTemplateEntry(cloneUtil, multiMap, genGlobalLongId, template);
            //复制表样权限
            copyInvSheetAccLayout(cloneUtil, multiMap, genGlobalLongId, template);
            //复制规则抽取体系
            copyUserDefFormula(cloneUtil, multiMap, genGlobalLongId, filters);
            //复制模板领用记录
            copyDistributeRecord(cloneUtil, multiMap, genGlobalLongId, filters);
            //复制起始期间维度
            copyBeginPeriodDims(cloneUtil, multiMap, genGlobalLongId, filters);
            //如果模板为 集团对账模板，需要同时复制 多主体/多汇报主体调整关系
            if(TemplateCatalogEnum.INNERTRADE.getTemplatetype().equals(PaperTemplateService.getTemplateTypeByLongnumber(template.getString("templatecatalog.longnumber")))) {
            	copyAdjsetting(cloneUtil, multiMap, genGlobalLongId, template.getDynamicObject("model").getLong("id"),template.getLong("id"));
            }
            //批量保存所有的数据
            this.saveData(multiMap);
            // The id is the global id that copyBaseInfo assigned to the clone.
            view.returnDataToParent(genGlobalLongId.getLong("id"));
            view.close();
        }
    }

    /**
     * 在新事务中批量保存所有复制的数据
     */
    public void saveData(Multimap<String, DynamicObject> multiMap) {
        executeWithTX(tx -> multiMap.asMap().forEach((k, v) -> SaveServiceHelper.save(v.toArray(new DynamicObject[0]))));
    }

    /**
     * 复制多主体/多汇报主体调整
     */
	private void copyAdjsetting(CloneUtils cloneUtil, Multimap<String, DynamicObject> multiMap,
			DynamicObject genGlobalLongId, long model, long template) {
		// Adjustment settings point back to the template through the plain id field "templateid"
		// rather than a template reference.
		QFilter filter1 = new QFilter("model", "=", model);
        QFilter filter2 = new QFilter("templateid", "=", template);
        QFilter[] filters = new QFilter[]{filter1,filter2};
        DynamicObjectCollection tempCollection = QueryServiceHelper.query("bcm_adjsetting", "id",filters);
        if (tempCollection.size() >0) {
            // The query returns only ids; the full objects are loaded so that the clones carry all
            // fields.
            DynamicObject[] load = BusinessDataServiceHelper.load(tempCollection
                    .stream().map(v-> v.get("id")).toArray(),
                    MetadataServiceHelper.getDataEntityType("bcm_adjsetting"));
            if(load!=null&&load.length>0) {
                Stream.of(load).forEach(c->{ DynamicObject temp = (DynamicObject)cloneUtil.clone(c.getDataEntityType(), c);
	            // Stores the new template's id, not the object, because this field holds a long
	            // id.
	            temp.set("templateid", genGlobalLongId.getLong("id"));
	            multiMap.put("bcm_adjsetting",temp);
                });
            }
        }
	}    
    /**
     * 复制起始期间维度
     */
    public void copyBeginPeriodDims(CloneUtils cloneUtil, Multimap<String, DynamicObject> multiMap,
    		DynamicObject genGlobalLongId, QFilter[] filters) {
    	 // Same pattern as the other copy steps: query ids by the shared model and template
    	 // filters, load full objects, clone, then point the clone at the new template.
    	 DynamicObjectCollection tempCollection = QueryServiceHelper.query("bcm_beginperioddims", "id",filters);
         if (tempCollection.size() >0) {
             DynamicObject[] load = BusinessDataServiceHelper.load(tempCollection
                     .stream().map(v-> v.get("id")).toArray(),
                     MetadataServiceHelper.getDataEntityType("bcm_beginperioddims"));
             if(load!=null&&load.length>0) {
                 Stream.of(load).forEach(c->{  DynamicObject temp = (DynamicObject)cloneUtil.clone(c.getDataEntityType(), c);
	             // Repoints the clone from the old template to the new one before it is queued.
	             temp.set("template", genGlobalLongId);
	             multiMap.put("bcm_beginperioddims",temp);
                 });
             }
         }
	}

    
    /**
     * 复制模板领用记录
     */
    public void copyDistributeRecord(CloneUtils cloneUtil, Multimap<String, DynamicObject> multiMap, DynamicObject genGlobalLongId, QFilter[] filters) {
        // Assignment records are matched by the model and template filters built in
        // copyAndReturnData.
        DynamicObjectCollection tempCollection = QueryServiceHelper.query(getTemplateAssignEntity(), "id",filters);
        if (tempCollection.size() >0) {
            DynamicObject[] load = BusinessDataServiceHelper.load(tempCollection
                    .stream().map(v-> v.get("id")).toArray(),
                    MetadataServiceHelper.getDataEntityType("bcm_templateassignrecord"));
            if(load!=null&&load.length>0) {
                Stream.of(load).forEach(c->{ DynamicObject temp = (DynamicObject)cloneUtil.clone(c.getDataEntityType(), c);
	            temp.set("template", genGlobalLongId);
	            // Queued under the assignment entity name, so saveData writes all copied records
	            // in one call.
	            multiMap.put(getTemplateAssignEntity(),temp);
                });
            }
        }
    }

    /**
     * 复制表样权限
     */
    private void copyInvSheetAccLayout(CloneUtils cloneUtil,
                                       Multimap<String, DynamicObject> multiMap, DynamicObject newTemplate, DynamicObject oldTemplate) {
        // The identity operator leaves the filter as template = old id, with no extra condition.
        doCopy(cloneUtil, multiMap, newTemplate, oldTemplate.getLong("id"),
                new CopyEntity("bcm_invsheetacclayout", "id", "template"), qfBuilder -> qfBuilder);
    }

    /**
     * 复制二维表数据
     */
    private void copyInvSheetTemplateEntry(CloneUtils cloneUtil,
                                           Multimap<String, DynamicObject> multiMap, DynamicObject newTemplate, DynamicObject oldTemplate) {
        doCopy(cloneUtil, multiMap, newTemplate, oldTemplate.getLong("id"),
                new CopyEntity("bcm_invsheetttplentrys", "id", "sheettemplate"),
                qfBuilder -> qfBuilder.and("model", "=", oldTemplate.getDynamicObject("model").getLong("id")));
    }

    /**
     * Shared copy routine: the start filter is templateFieldName = oldTemplateId, and the operator
     * can add conditions before the ids are queried. Each loaded record is cloned, its template
     * field is set to the new template object, and the clone is queued under the entity name.
     */
    private void doCopy(CloneUtils cloneUtil,
                        Multimap<String, DynamicObject> multiMap, DynamicObject newTemplate, long oldTemplateId, CopyEntity copyEntity, UnaryOperator<QFBuilder> function) {
        QFBuilder qfBuilder = function.apply(new QFBuilder(copyEntity.templateFieldName, "=", oldTemplateId));
        DynamicObjectCollection  tempCollection
                = QueryServiceHelper.query(copyEntity.entityName, copyEntity.id, qfBuilder.toArray());
        if (!tempCollection.isEmpty()) {
            DynamicObject[] load = BusinessDataServiceHelper.load(tempCollection
                            .stream().map(v -> v.get(copyEntity.id)).toArray(),
                    MetadataServiceHelper.getDataEntityType(copyEntity.entityName));
            if (load != null && load.length > 0) {
                Stream.of(load).forEach(c -> {
                    DynamicObject temp = (DynamicObject) cloneUtil.clone(c.getDataEntityType(), c);
                    temp.set(copyEntity.templateFieldName, newTemplate);
                    multiMap.put(copyEntity.entityName, temp);
                });
            }
        }
    }


    /**
     * Describes one dependent entity for doCopy: its entity name, the field selected as its id,
     * and the field that references the template.
     */
    static class CopyEntity {
        private String entityName;
        private String id;
        private String templateFieldName;

        public CopyEntity(String entityName, String id, String templateFieldName) {
            this.entityName = entityName;
            this.id = id;
            this.templateFieldName = templateFieldName;
        }
    }

    /**
     * 复制规则抽取体系=》
     * 模板下的所有体系
     */
    public void copyUserDefFormula(CloneUtils cloneUtil, Multimap<String, DynamicObject> multiMap, DynamicObject genGlobalLongId, QFilter[] filters) {
        // Copies every rule extraction formula that belongs to the old template within its model.
        DynamicObjectCollection tempCollection = QueryServiceHelper.query("bcm_userdefcvtformula", "id",filters);
        if (tempCollection.size() >0) {
            DynamicObject[] load = BusinessDataServiceHelper.load(tempCollection
                    .stream().map(v-> v.get("id")).toArray(),
                    MetadataServiceHelper.getDataEntityType("bcm_userdefcvtformula"));
            if(load!=null&&load.length>0) {
                Stream.of(load).forEach(c->{ DynamicObject temp = (DynamicObject)cloneUtil.clone(c.getDataEntityType(), c);
	            // Points the cloned formula at the new template object.
	            temp.set("template", genGlobalLongId);
	            multiMap.put("bcm_userdefcvtformula",temp);
                });
            }
        }
    }

    /**
     * 复制主模板数据
     */
    public DynamicObject copyBaseInfo(IDataModel dataModel, Double versionNum, DynamicObject template, CloneUtils cloneUtil, Multimap<String, DynamicObject> multiMap) {
        // The new version starts as a clone of the newest version, and the fields below override
        // the values that must differ.
        DynamicObject newTemplate = (DynamicObject) cloneUtil.clone(template.getDataEntityType(), template);
        newTemplate.set("effective", null);
        Date effectiveDate = (Date) dataModel.getValue("effectivedate");
        // Takes the dates and description from the dialog; validation has already made sure the
        // effective date is set.
        newTemplate.set("effectivedate", effectiveDate);
        newTemplate.set("effectivescope", template.getString("effectivescope"));
        newTemplate.set("expiringdate", dataModel.getValue("expiringdate"));
        newTemplate.set("versiondescription", dataModel.getValue("versiondescription"));
        newTemplate.set("versionnumber", versionNum);
        // The new version starts with status "0" and an empty "effective" value, whatever the
        // source had.
        newTemplate.set("status","0");
        LocalDateTime localDateTime = LocalDateTime.now();
        // Converting LocalDateTime.now() back through the system zone gives the current instant as
        // a Date.
        Date now = Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
        RequestContext requestContext = RequestContext.get();
        // Creator and modifier are set to the current user, with the same timestamp for creation
        // and modification.
        newTemplate.set("creator", requestContext.getUserId());
        newTemplate.set("createtime", now);
        newTemplate.set("modifier", requestContext.getUserId());
        newTemplate.set("modifytime", now);
        long genGlobalLongId = GlobalIdUtil.genGlobalLongId();
        // A fresh global id replaces the cloned id so that saving inserts a new template; the
        // dependent clones reference this object.
        newTemplate.set("id", genGlobalLongId);
        multiMap.put(getTemplateEntity(),newTemplate);
        // If the source version was open-ended, its expiring date becomes the day before the new
        // effective date. The source is queued under the same key as the clone, so both are saved
        // together.
        if(template.getDate("expiringdate")==null){
            // 原版本失效日期默认为新版本生效日期-1天
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(effectiveDate.getTime() - 1 * 24 * 60 * 60 * 1000);
            effectiveDate= cal.getTime();
            template.set("expiringdate", effectiveDate);
            multiMap.put(getTemplateEntity(), template);
        }
        return newTemplate;
    }

    /**
     * Runs the consumer in a transaction opened by TX.requiresNew, separate from any surrounding
     * one. A failure inside the consumer marks the transaction for rollback and is rethrown as a
     * KDException with code "TXException". The handle is always closed; if closing fails while an
     * error is already pending, that close error is added as suppressed. The outer catch wraps any
     * exception, including that KDException, once more in a "TXException" KDException.
     */
    private void executeWithTX(Consumer<TXHandle> consumer) {
        try {
            final TXHandle txHandle = TX.requiresNew();
            Throwable e = null;
            try {
                try {
                    consumer.accept(txHandle);
                } catch (Exception ex) {
                    txHandle.markRollback();
                    throw new KDException(new ErrorCode("TXException", ex.getMessage()), new Object[0]);
                }
            } catch (Throwable t) {
                e = t;
                throw t;
            } finally {
                if (txHandle != null) {
                    if (e != null) {
                        try {
                            txHandle.close();
                        } catch (Throwable closeEx) {
                            e.addSuppressed(closeEx);
                        }
                    } else {
                        txHandle.close();
                    }
                }
            }
        } catch (Exception ex) {
            throw new KDException(new ErrorCode("TXException", ex.getMessage()), new Object[0]);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Sends clicks from the "toolbarap" toolbar to itemClick.
        addItemClickListeners(new String[]{"toolbarap"});
    }

    /**
     * Entity name used by every template query, load and save in this class, and as the multimap
     * key for template objects.
     */
    public String getTemplateEntity(){
        return "bcm_papertemplate";
    }

    /**
     * Entity name of the assignment records copied by copyDistributeRecord.
     */
    public String getTemplateAssignEntity(){
        return "bcm_templateassignrecord";
    }

}
