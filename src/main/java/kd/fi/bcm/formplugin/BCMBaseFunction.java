/*
 * Default helper methods shared by BCM form plugins; the implementer supplies its plugin through
 * getPlugin, and the helpers reach the view, data model and page cache through it. The
 * consolidation model id is taken from the model field, the page cache or a custom parameter, and
 * a non-zero id is kept in the thread cache; many permission, F7-filter and organisation-tree
 * helpers depend on it. When the implementer is also a DynamicPage, value reads and writes,
 * property changes, entity-type cloning and control lookup go through the page's cached elements
 * rather than only the data model. The organisation-permission helpers write the isroot and
 * permMap page-cache keys, and the checkOrgMember methods read them back, so a writer must run
 * before those checks. Other helpers check licences and upgrade state on open, compute button
 * permissions, persist the user's last selections and export records through an import template.
 */
package kd.fi.bcm.formplugin;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.PermissionControlType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.exchangeRate.ExchageRateServiceHelper;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.permission.cache.BcmPermSingleModel;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.business.util.UpgradeStatusUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.DownFileUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.formplugin.disclosure.util.DmUserSelectUtil;
import kd.fi.bcm.formplugin.invest.InvRelationReportPlugin;
import kd.fi.bcm.formplugin.licence.BcmLicenceControl;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.perm.UnionPermCommon;
import kd.fi.bcm.formplugin.report.ReportListPlugin;
import kd.fi.bcm.formplugin.template.model.ISupportPageCacheProxy;
import kd.fi.bcm.formplugin.util.OrgUtils;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.formplugin.util.TemplateUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 表单插件通用的公共方法
 */
@SDKMark()
public interface BCMBaseFunction {

    /**
     * Interface fields are implicitly static and final, so every implementer shares this one
     * logger; the export helpers use it to record the first cause of a failure.
     */
    WatchLogger watchlogger = BcmLogFactory.getWatchLogInstance(true, BCMBaseFunction.class);

    /**
     * The only abstract member; every default method reaches the view, model and page cache
     * through the plugin returned here, so it must return a plugin whose view is already
     * available.
     */
    AbstractFormPlugin getPlugin();


    /**
     * 启动单据界面
     *
     * @param e
     */
    default void bcmPreOpen(PreOpenFormEventArgs e) {
        // The source is cast to FormShowParameter and marked as having rights before any check
        // runs; each check below can still cancel the open by setting a cancel message.
        FormShowParameter fs = (FormShowParameter) e.getSource();
        fs.setHasRight(true);
        String formId = fs.getFormId();
        // 单据界面许可校验
        String appId = e.getFormShowParameter().getAppId();
        // The version licence check comes first; a non-empty message cancels the open and ends the
        // method, so the upgrade and app licence checks are skipped.
        String msg = BcmLicenceControl.checkByVersion(fs);
        if (StringUtils.isNotEmpty(msg)) {
            e.setCancel(true);
            e.setCancelMessage(msg);
            return;
        }
        // 当体系未升级时，提示升级
        if (!UpgradeStatusUtil.isInWhiteList(fs)) {
            // For forms outside the upgrade whitelist, the model comes from the user's saved
            // selection for this form's default fields and application, not from the form itself.
            UserSelectModel userSelect = UserSelectServiceHelper.getUserSelect(RequestContext.get().getUserId(), UserSelectServiceHelper.getDefaultFileds(formId), ApplicationTypeEnum.getApplication(appId));
            Long modelId = LongUtil.toLong(userSelect.getModel());
            // A model id of 0 means nothing was selected, so the upgrade check is skipped; the
            // model record is loaded only to put its name into the cancel message.
            if (modelId != 0L && !UpgradeStatusUtil.isModelUpgraded(modelId)) {
                DynamicObject modelobj = BusinessDataServiceHelper.loadSingle(modelId, "bcm_model");
                //如果体系未升级，提示取消
                String modelName = modelobj.getString("name");
                e.setCancel(true);
                e.setCancelMessage(String.format(ResManager.loadKDString("应用已升级，“%s”体系需先升级才能使用。", "BCMBaseFunction_4", "fi-bcm-formplugin", new Object[0]), modelName));
                return;
            }
        }

        LicenseCheckResult re = null;
        // The application-level licence check runs last; a null result counts as a pass, and only
        // an explicit missing licence cancels the open.
        re = BcmLicenceControl.check(appId, formId);
        if (re != null && !re.getHasLicense()) {
            e.setCancel(true);
            e.setCancelMessage(re.getMsg());
        }
    }

    default PermissionService getPermService(Long modelId) {
        // One permission service is obtained per model id through
        // PermissionServiceImpl.getInstance.
        return PermissionServiceImpl.getInstance(modelId);
    }

    default IFormView getParentView() {
        // If the plugin's view throws KDException when asked for its parent, the fallback looks
        // the parent up by its page id through getViewNoPlugin, which returns the view without
        // running its plugins.
        try {
            return getPlugin().getView().getParentView();
        } catch (KDException e) {
            return getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
        }

    }


    default long getModelId() {
        // The key is the fixed string getModelId, so within one thread every caller gets the first
        // non-zero id stored, whichever view asks.
        Object model = ThreadCache.get("getModelId");
        if (model != null) {
            return (Long) model;//避免反复取体系值，缓存住
        }
        long modelid = loadModelId();
        // Zero is never cached, so a thread that found no model tries loadModelId again on its
        // next call.
        if (modelid != 0L) {
            ThreadCache.put("getModelId", modelid);
        }
        return modelid;
    }

    default Long loadModelId() {
        // Lookup order is the model field of the data entity when it holds a DynamicObject, then
        // the page cache key KEY_MODEL_ID, then the form custom parameter of the same name.
        if (getPlugin().getView().getModel().getDataEntityType().getProperties().containsKey("model")) {
            Object model = getPlugin().getView().getModel().getValue("model");
            if (model instanceof DynamicObject) {
                return ((DynamicObject) model).getLong("id");
            }
        }
        String modelId = getPlugin().getPageCache().get("KEY_MODEL_ID");
        if (StringUtils.isEmpty(modelId)) {
            // The custom parameter is converted with toString, so an Integer 0 stored by the
            // fallback below reads back as the string 0.
            modelId = getFormCustomParam("KEY_MODEL_ID") == null ? "" : getFormCustomParam("KEY_MODEL_ID").toString();
        }
        // The literal text null counts as absent; any other non-numeric text makes Long.parseLong
        // throw NumberFormatException.
        if (!StringUtils.isEmpty(modelId) && !"null".equals(modelId)) {
            return Long.parseLong(modelId);
        }
        //取不到体系时写入默认值0
        getPlugin().getPageCache().put("KEY_MODEL_ID", "0");
        getPlugin().getView().getFormShowParameter().setCustomParam("KEY_MODEL_ID", 0);
        return 0L;
    }

    default boolean isCMModel() {
        long modelId = getModelId();
        // With no model the answer is false and no query runs.
        if(Objects.isNull(modelId) || modelId == 0L) return false;
        // The result is kept in the thread cache under isCMModel_ plus the id, so each model is
        // queried at most once per thread; it is true only when the model's reporttype equals the
        // CM application's OIndex, and false when the model record is missing.
        return ThreadCache.get("isCMModel_" + modelId, ()->{
            DynamicObject dy = QueryServiceHelper.queryOne("bcm_model", "reporttype",
                    new QFilter[]{new QFilter("id","=",modelId)});
            if(dy == null) return false;
            if(ApplicationTypeEnum.CM.getOIndex().equals(dy.getString("reporttype")))
                return true;
            return false;
        });
    }

    default Long getUserSelect() {
        // An empty id from DmUserSelectUtil yields 0 at once; otherwise the id is kept only if the
        // user has permission on all fidm_model objects or on this one, and 0 is returned in every
        // other case.
        String strdmmodelId = DmUserSelectUtil.getDmModelIdAfterCreateNewData(getView());
        if (StringUtils.isEmpty(strdmmodelId)) {
            return 0L;
        }
        Long dmmodelId = LongUtil.toLong(strdmmodelId);

        HasPermDimObjResult permresult = PermissionServiceHelper.getUserHasPermDimObjs(RequestContext.get().getCurrUserId(), "fidm_model");
        //有全部权限或有该数据权限 则不用清空
        if (permresult.hasAllDimObjPerm()) {
            return LongUtil.toLong(dmmodelId);
        } else if (permresult.getHasPermDimObjs().contains(dmmodelId)) {
            return dmmodelId;
        } else {
            return 0L;
        }
    }

    default boolean isExistDimension(String modelNum, String dimNum) {
        // Existence is decided by MemberReader from the model number and the dimension number, not
        // from ids.
        return MemberReader.isExistDimension(modelNum, dimNum);
    }

    default boolean isExistAuditTrailDimension() {
        // Both no-argument checks use the model resolved by getModelId, so they report false when
        // no model has been picked.
        return isExistAuditTrailDimension(getModelId());
    }

    default boolean isExistChangeTypeDimension() {
        return isExistChangeTypeDimension(getModelId());
    }

    default boolean isExistAuditTrailDimension(long modelId) {
        // The model id is turned into its number through MemberReader before the preset
        // audit-trail dimension number is looked up.
        return isExistDimension(MemberReader.findModelNumberById(modelId), PresetConstant.AUDITTRIAL_DIM);
    }

    default boolean isExistChangeTypeDimension(long modelId) {
        return isExistDimension(MemberReader.findModelNumberById(modelId), PresetConstant.CHANGETYPE_DIM);
    }

    /**
     * 获得用户id
     *
     * @return
     */
    default long getUserId() {
        // The request context stores the user id as text; a non-numeric value makes parseLong
        // throw NumberFormatException.
        return Long.parseLong(RequestContext.get().getUserId());
    }

    /**
     * 反序列化
     *
     * @param serial 序列化缓存
     * @param <T>    真实类型
     * @return 解序列化的对象
     */
    default <T> T deSerializedBytes(String serial) {
        // A null string gives null without calling the serializer; the cast is unchecked, so a
        // wrong target type only fails with ClassCastException where the caller assigns the
        // result.
        return serial == null ? null : (T) ObjectSerialUtil.deSerializedBytes(serial);
    }

    /**
     * 序列化
     *
     * @param t 要序列化的对象
     * @return 字节序列化的字符串
     */
    default String toByteSerialized(Object t) {
        return ObjectSerialUtil.toByteSerialized(t);
    }


    /**
     * 获取自定义组件参数对象
     *
     * @param key
     * @return
     */
    default <T> T getFormCustomParam(String key) {
        // The cast is unchecked, so the caller's expected type decides what the value is treated
        // as, and a mismatch fails at the caller.
        return (T) getPlugin().getView().getFormShowParameter().getCustomParam(key);
    }

    /**
     * 用于控件注册时,将类型变成对应的枚举
     *
     * @param dimKeys 要转化的成员key集合
     * @param type    单据成员类型
     * @param map     需要填充的映射
     */
    default void asMapF7toType(List<String> dimKeys, SingleF7TypeEnum type, Map<String, SingleF7TypeEnum> map) {
        // Each key is mapped to the same type and overwrites any earlier mapping for that key, so
        // callers build a mixed map by calling this once per type.
        dimKeys.forEach(k -> {
            map.put(k, type);
        });
    }

    default void initSingleMemberF7(Map<String, SingleF7TypeEnum> map) {
        // The keys are registered as custom controls and the whole map is serialized into the page
        // cache under dimKeyMap2Type, so a later request on the same page can restore the
        // key-to-type mapping.
        getPlugin().getView().addCustomControls(map.keySet().toArray(new String[0]));
        getPlugin().getPageCache().put("dimKeyMap2Type", toByteSerialized(map));
    }

    default SingleMemberF7Util.ISingleMemberF7Handle getSingleMemberF7Handle(List<String> dimKeys) {
        // The handle shapes a single-member F7 before it opens; dimKeys lists the dimension fields
        // present on the form and gates the scenario and year checks for the period field.
        SingleMemberF7Util.ISingleMemberF7Handle handle = new SingleMemberF7Util.ISingleMemberF7Handle() {
            @Override
            public void beforeSingleMemberF7Select(BeforeF7SelectEvent event) {
                FormShowParameter formShowParameter = event.getFormShowParameter();
                formShowParameter.setCaption(ResManager.loadKDString("成员选择", "BCMBaseFunction_0", "fi-bcm-formplugin", new Object[0]));

                long modelId = BCMBaseFunction.this.getModelId();
                // Without a model no member list can be filtered, so the F7 is stopped with a
                // business exception.
                if (0L == modelId) {
                    throw new KDBizException(ResManager.loadKDString("请先选择体系。", "BCMBaseFunction_1", "fi-bcm-formplugin", new Object[0]));
                }
                BasedataEditSingleMemberF7 source = (BasedataEditSingleMemberF7) event.getSource();
                String f7Name = source.getFieldKey();
                // This replaces the source's filter list with one combined filter; the steps below
                // either append to that list or replace it.
                BCMBaseFunction.this.setSingleF7Filter(source);//设置自定义F7成员控件的过滤条件
                //设置组织的权限，和模糊搜索,基础资料的模糊搜索,
                OrgUtils.resetBasedataFuzzySearchQFilter2Org(event, modelId);
                Map<String, Object> customData = source.getCustomData();
                if (customData != null) {
                    // Only the string true in ifFifterDataSource triggers this, and it replaces
                    // the whole filter list, including the one just built by setSingleF7Filter,
                    // with a leaf, datasource and model filter.
                    Object ifFifterDataSource = customData.get("ifFifterDataSource");
                    if ("true".equals(ifFifterDataSource)) {
                        QFilter qf = new QFilter("datasource", "=", "3");
                        qf.and("isleaf", "=", "1");
                        qf.and("model", "=", BCMBaseFunction.this.getModelId());
                        List<QFilter> qflist = new ArrayList<>();
                        qflist.add(qf);
                        source.setQFilters(qflist);
                    }
                }
                // The list is read after the possible replacement above, so the storage-type
                // filter lands on whichever list is current.
                List<QFilter> sourceqFilters = source.getQFilters();
                if (source.getCustomData() != null) {
                    // Copying the custom data into the show parameter lets the opened selection
                    // form read the same keys the field was configured with.
                    formShowParameter.getCustomParams().putAll(source.getCustomData());
                    Object isContainShare = formShowParameter.getCustomParam("isContainShare");//是否含共享实体
                    if (isContainShare != null) {
                        // Only an explicit false adds the storage-type filter; a missing value or
                        // true leaves the list unchanged, and a non-Boolean value throws
                        // ClassCastException.
                        if (!(Boolean) isContainShare) {
                            sourceqFilters.add(QFilter.of("storagetype != ?", "3"));
                        }
                    }
                }
                //处理期间的情景过滤，以及期间的条件
                if (BCMBaseFunction.this.getPeriodLogo().equals(f7Name) && dimKeys.contains("scenario")) {
                    DynamicObject scenarioDy = (DynamicObject) source.getModel().getValue("scenario");
                    if (scenarioDy == null)
                        scenarioDy = (DynamicObject) BCMBaseFunction.this.getValue("scenario");

                    // The scenario's period configuration is checked before the period filter is
                    // built from the model and scenario ids.
                    DimensionServiceHelper.checkSPConfig(true, scenarioDy, BCMBaseFunction.this.getModelId(), BCMBaseFunction.this.getPlugin().getView().getModel(), BCMBaseFunction.this.getPeriodLogo());
                    DimensionServiceHelper.buildPeriodFilter(BCMBaseFunction.this.getModelId(), scenarioDy.getLong("id"), formShowParameter);

                    // Full fuzzy search is added unless the property's parent entity is
                    // bcm_taskcatalogedit; a missing property or parent counts as not matching, so
                    // the search is added.
                    if(Objects.isNull(event.getProperty()) || Objects.isNull(event.getProperty().getParent())
                            || !Objects.equals(event.getProperty().getParent().getName(),"bcm_taskcatalogedit")) {
                        //期间F7支持全模糊搜索
                        DimensionServiceHelper.hazySearch(BCMBaseFunction.this.getModelId(), scenarioDy.getLong("id"), source);
                    }
                }

                // 这些界面选期间时不校验年度
                Set<String> excludeViewSet = Sets.newHashSet("bcm_dispatchparam", "bcm_periodsetting");
                // Forms in this set let a period be picked without a fiscal year.
                boolean notCheckYearForSelectPeriod = excludeViewSet.contains(source.getView().getFormShowParameter().getFormId());

                // All four conditions must hold: the form is not excluded, the source model has a
                // year property, the field is the period field and year is among dimKeys; the year
                // may then come from the source model or from getValue, and bcm_doc_uploads is
                // exempt from the error.
                if (!notCheckYearForSelectPeriod && source.getModel().getDataEntityType().getProperties().containsKey("year") && BCMBaseFunction.this.getPeriodLogo().equals(f7Name) && dimKeys.contains("year")) {
                    DynamicObject yearDy = (DynamicObject) source.getModel().getValue("year");//点击期间F7时，如果年度没有选择，则提示，并拦截
                    if (yearDy == null) {
                        if (BCMBaseFunction.this.getValue("year") == null) {
                            if (!"bcm_doc_uploads".equals(source.getView().getFormShowParameter().getFormId()))
                                throw new KDBizException(ResManager.loadKDString("请先选择财年。", "RptAdjustQueryEditPlugin_1", "fi-bcm-formplugin", new Object[0]));
                        }
                    }
                }
                //如果有参数，设置下，如果没参数，直接本身的过滤
                String keyField = event.getProperty().toString();
                // The property's toString is used as the field key and compared below with
                // currency, period, year, version and entity.
                if (keyField != null) {
                    //提供一个默认的过滤参数, 避免 过滤参数丢弃
                    if (formShowParameter instanceof ListShowParameter) {
                        // For list F7s the list parameter's filters are cleared and refilled from
                        // the source filters, so the list shows exactly what the steps above built
                        // before the field-specific additions.
                        ListShowParameter showParameter = (ListShowParameter) formShowParameter;
                        ListFilterParameter listFilterParameter = ((ListShowParameter) formShowParameter).getListFilterParameter();
                        if (listFilterParameter != null) {
                            List<QFilter> paramFilters = listFilterParameter.getQFilters();
                            paramFilters.clear();
                            paramFilters.addAll(source.getQFilters());

                            if ("currency".equals(keyField)) {
                                if ("bcm_reportlistmultiexport".equals(source.getView().getFormShowParameter().getFormId())) {
                                    // Only on the multi-report export form is the currency
                                    // numbered DC left out of the currency list.
                                    paramFilters.add(new QFilter("number", "!=", "DC"));
                                }
                            }

                            if ("period".equals(keyField)) {
                                // periodFilter holds a byte-serialized QFilter, which is restored
                                // with ObjectSerialUtil and appended; an empty value adds nothing.
                                String periodFilter = (String) showParameter.getCustomParam("periodFilter");
                                if (StringUtils.isNotEmpty(periodFilter)) {
                                    QFilter pFilter = (QFilter) ObjectSerialUtil.deSerializedBytes(periodFilter);
                                    paramFilters.add(pFilter);
                                }
                            }
                        }
                    }

                    // MessageDigest.isEqual compares the byte arrays of the two strings. For year,
                    // the members numbered CurrentYear and LastYear are excluded and the list is
                    // limited to leaf members of the current model, appended to an existing list
                    // parameter or set as a new one.
                    if (MessageDigest.isEqual("year".getBytes(), keyField.getBytes())) {
                        //年度加过滤
                        if (formShowParameter instanceof ListShowParameter) {
                            ListShowParameter showParameter = (ListShowParameter) formShowParameter;
                            List<QFilter> qFilters = new ArrayList<>();
                            QFilter filter1 = new QFilter("number", "<>", "CurrentYear");
                            QFilter filter2 = new QFilter("number", "<>", "LastYear");
                            QFilter filter3 = new QFilter("model", "=", BCMBaseFunction.this.getModelId());
                            QFilter isleaf = new QFilter("isleaf", "=", "1");
                            qFilters.add(filter1);
                            qFilters.add(filter2);
                            qFilters.add(filter3);
                            qFilters.add(isleaf);
                            ListFilterParameter listFilterParameter = ((ListShowParameter) formShowParameter).getListFilterParameter();
                            if (listFilterParameter != null) {
                                listFilterParameter.getQFilters().addAll(qFilters);
                            }
                            ((ListShowParameter) formShowParameter).setListFilterParameter((listFilterParameter == null
                                    ? new ListFilterParameter(qFilters, null) : listFilterParameter));
                        }
                    } else if (MessageDigest.isEqual(BCMBaseFunction.this.getPeriodLogo().getBytes(), keyField.getBytes())) {
                        // For the period field the members numbered CurrentPeriod and LastPeriod
                        // are excluded and the list is limited to the current model.
                        if (formShowParameter instanceof ListShowParameter) {
                            ListShowParameter showParameter = (ListShowParameter) formShowParameter;
                            List<QFilter> qFilters = new ArrayList<>();
                            QFilter filter1 = new QFilter("number", "<>", "CurrentPeriod");
                            QFilter filter2 = new QFilter("number", "<>", "LastPeriod");
                            QFilter filter3 = new QFilter("model", "=", BCMBaseFunction.this.getModelId());
                            // The leaf-only restriction is left off when the plugin is a
                            // ReportListPlugin or a subclass of it, so non-leaf periods can be
                            // picked there.
                            boolean isFromReportList = BCMBaseFunction.this.getPlugin() instanceof ReportListPlugin;
                            if(!isFromReportList) {
                                QFilter isleaf = new QFilter("isleaf", "=", "1");
                                qFilters.add(isleaf);
                            }
                            qFilters.add(filter1);
                            qFilters.add(filter2);
                            qFilters.add(filter3);

                            ListFilterParameter listFilterParameter = ((ListShowParameter) formShowParameter).getListFilterParameter();
                            if (listFilterParameter != null) {
                                listFilterParameter.getQFilters().addAll(qFilters);
                            }
                            ((ListShowParameter) formShowParameter).setListFilterParameter((listFilterParameter == null
                                    ? new ListFilterParameter(qFilters, null) : listFilterParameter));
                        }
                    } else if (MessageDigest.isEqual("version".getBytes(), keyField.getBytes())) {
                        // For version, the members numbered ACTUAL and Version are excluded and
                        // the list is limited to the current model.
                        if (formShowParameter instanceof ListShowParameter) {
                            ListShowParameter showParameter = (ListShowParameter) formShowParameter;
                            List<QFilter> qFilters = new ArrayList<>();
                            QFilter actualqcf = new QFilter("number", "!=", "ACTUAL").and("number", "!=", "Version");
                            QFilter filter3 = new QFilter("model", "=", BCMBaseFunction.this.getModelId());
                            qFilters.add(actualqcf);
                            qFilters.add(filter3);

                            ListFilterParameter listFilterParameter = ((ListShowParameter) formShowParameter).getListFilterParameter();
                            if (listFilterParameter != null) {
                                listFilterParameter.getQFilters().addAll(qFilters);
                            }
                            ((ListShowParameter) formShowParameter).setListFilterParameter((listFilterParameter == null
                                    ? new ListFilterParameter(qFilters, null) : listFilterParameter));
                        }
                    }

                    // === 主体下钻或者编辑 ===
                    if (customData != null && customData.get("from") != null && "DimDesignerControlPlugin".equalsIgnoreCase(customData.get("from").toString())
                            && MessageDigest.isEqual("entity".getBytes(), keyField.getBytes())) {
                        // For entity drill-down from DimDesignerControlPlugin, a search of the
                        // form x#P1_C1 is split on # and then on _, so the search becomes x#C1 and
                        // a filter parent.number like P1 is added; a value lacking either
                        // separator, or with an empty child part, leaves the search untouched.
                        if (source.getSearchFilter() != null && source.getSearchFilter().getValue() != null) {
                            String value = source.getSearchFilter().getValue().toString();
                            if (value.contains("#") && value.contains("_")) {
                                String[] strings = value.split("#");
                                if (strings.length > 1) {
                                    String searchParam1 = strings[0];
                                    String searchParam2 = strings[1];
                                    String[] s = searchParam2.split("_");
                                    if (s.length > 1) {
                                        String fatherNumber = s[0];
                                        String childNumber = s[1];
                                        if (StringUtils.isNotEmpty(childNumber)) {
                                            String finalValue = searchParam1 + "#" + childNumber;
                                            source.getSearchFilter().__setValue(finalValue);
                                            ListShowParameter showParameter = (ListShowParameter) formShowParameter;
                                            List<QFilter> qFilters = new ArrayList<>();
                                            QFilter filter = new QFilter("parent.number", "like", fatherNumber);
                                            qFilters.add(filter);
                                            ListFilterParameter listFilterParameter = ((ListShowParameter) formShowParameter).getListFilterParameter();
                                            if (listFilterParameter != null) {
                                                listFilterParameter.getQFilters().addAll(qFilters);
                                            }
                                            ((ListShowParameter) formShowParameter).setListFilterParameter((listFilterParameter == null
                                                    ? new ListFilterParameter(qFilters, null) : listFilterParameter));
                                        }
                                    }
                                }
                            }
                        }

                        // After a pick, the chosen member is loaded and its number is set to
                        // parentNumber_memberNumber on that loaded object, then the object is
                        // written to the field on the view model; a root member keeps its own
                        // number.
                        source.addAfterF7SelectListener(new AfterF7SelectListener() {
                            @Override
                            public void afterF7Select(AfterF7SelectEvent evt) {
                                if (evt.getInputValue() != null) {
                                    DynamicObject org = BusinessDataServiceHelper.loadSingle(evt.getInputValue(), "bcm_entitymembertree");
                                    DynamicObject parent = org.getDynamicObject("parent");
                                    if (parent != null) {
                                        String code = parent.getString("number") + "_" + org.getString("number");
                                        org.set("number", code);
                                    }
                                    // The thread-cache flag is set before the model value is
                                    // written, so code running in the same thread can tell that
                                    // the change came from this drill-down selection.
                                    ThreadCache.put("from_entity_refresh", true);
                                    //非列表时,需要手动赋值模型数据
                                    BCMBaseFunction.this.getView().getModel().setValue(f7Name, org);
                                }
                            }
                        });
                    }
                }

                // When the nested show parameter is a list and the custom data carries filter, the
                // list is limited to ids in that value.
                if (formShowParameter.getShowParameter() instanceof ListShowParameter && source.getCustomData() != null) {
                    if(source.getCustomData().get("filter") != null)
                        ((ListShowParameter)formShowParameter.getShowParameter()).getListFilterParameter().getQFilters()
                                .add(new QFilter("id", "in", source.getCustomData().get("filter")));
                }
            }
        };
        return handle;
    }

    /**
     * Every period-specific branch compares field keys with this value, so a subclass whose period
     * field has another key overrides it here.
     */
    default String getPeriodLogo() { //方便子类重写
        return "period";
    }

    default void setSingleF7Filter(BasedataEditSingleMemberF7 bdEdit) {
        // Every condition is ANDed onto modelFilter, and the method ends by setting a one-element
        // list holding only that filter on the edit.
        boolean isTrue = true;
        boolean isFalse = false;
        QFilter modelFilter = new QFilter("model", "=", bdEdit.getModelId());
        // The dimension number is normalized without regard to case through
        // QueryDimensionServiceHelper before the dimension record is looked up from the cache.
        QFilter numberFilter = new QFilter("number", "=", QueryDimensionServiceHelper.getDimNumberEgnoreCase(bdEdit.getDimNumber(), bdEdit.getModelId()));
        DynamicObject dimObj = BusinessDataServiceHelper.loadSingleFromCache("bcm_dimension",
                "id,number,name,dseq,memberform", new QFilter[]{modelFilter, numberFilter});
        if (dimObj != null) {
            // When the dimension is found, its id, dseq and memberform are copied onto the edit;
            // the id is read back below for the dimension filter.
            bdEdit.setDimId(dimObj.getLong("id"));
            bdEdit.setF7Value(dimObj.getInt("dseq"));
            bdEdit.setEntity(dimObj.getString("memberform"));
            QFilter permissonFilter = SingleMemberF7Util.getPermissionFilter(dimObj.getString("memberform"), dimObj.getLong("id"), bdEdit.getModelId());
            Map<String, Object> customData = bdEdit.getCustomData();
            if (customData != null) {
                // An explicit true for queryExchangeRateEntity limits the list to exchange-rate
                // members; otherwise, including when the key is absent or there is no custom data,
                // the exchange-rate plan filter is applied for the member form.
                Boolean queryexchangerate = (Boolean) customData.get("queryExchangeRateEntity");
                if (queryexchangerate != null && queryexchangerate.booleanValue()) {
                    modelFilter.and("isexchangerate", "=", "1");
                } else {
                    ExchageRateServiceHelper.delExchangeRatePlanFilter(modelFilter, dimObj.getString("memberform"));
                }
            } else {
                ExchageRateServiceHelper.delExchangeRatePlanFilter(modelFilter, dimObj.getString("memberform"));
            }
            if (permissonFilter != null)
                modelFilter.and(permissonFilter);
            // Limits members to the found dimension; when no dimension is found only the model
            // filter and the type condition below apply.
            modelFilter.and(QFilter.of("dimension = ?", bdEdit.getDimId()));
        }
        // LEAF keeps leaf members, NOLEAF keeps non-leaf members and ROOT drops members at level
        // 1; any other type adds no condition.
        switch (bdEdit.getType()) {
            case LEAF:
                modelFilter.and(new QFilter("isleaf", "=", Boolean.valueOf(isTrue)));
                break;
            case NOLEAF:
                modelFilter.and(new QFilter("isleaf", "=", Boolean.valueOf(isFalse)));
                break;
            case ROOT:
                modelFilter.and(new QFilter("level", "!=", 1));
                break;
        }

        List<QFilter> qfilters = Lists.newArrayListWithCapacity(1);
        qfilters.add(modelFilter);
        bdEdit.setQFilters(qfilters);
    }

    /**
     * 界面初始化，绑定动态页面的控件映射
     */
    default void bcmInit() {
        // Only DynamicPage implementers bind controls; when the page is changeable the data entity
        // is read before the control mapping is bound to the view.
        if (this instanceof DynamicPage) {
            DynamicPage dp = (DynamicPage) this;
            Page page = dp.getPage(getPlugin().getView());
            if (page != null) {
                if (page.isChangeable()) {
                    getPlugin().getView().getModel().getDataEntity();
                }
                ((DynamicPage) this).getPage(getPlugin().getView()).bindCtrlMapping(getPlugin().getView());
            }
        }
    }

    /**
     * 属性变化时调用，需要放在propertychanged方法中
     *
     * @param e
     */
    default void bcmProChange(PropertyChangedArgs e) {
        // For a cached DynamicPage, the changed property's element receives the new value of the
        // first change row and the page is stored again; BcmBasePluginUtil.propertyChanged runs
        // for every implementer either way.
        if (this instanceof DynamicPage) {
            String propertyName = e.getProperty().getName();
            DynamicPage dp = (DynamicPage) this;
            if (dp.needCache()) {
                Page page = dp.getPage(getPlugin().getView());
                if (page != null) {
                    Element ele = page.findElementBySign(propertyName);
                    if (ele != null) {
                        // Only index 0 of the change set is written, so when one event carries
                        // several rows only the first row's value reaches the element cache.
                        ele.setValue(getPlugin().getPageCache(), e.getChangeSet()[0].getNewValue());
                        dp.setPage(getPlugin().getView(), page);
                    }
                }
            }
        }
        BcmBasePluginUtil.propertyChanged(getPlugin(), e);
    }

    /**
     * 获取数据模型中的值，如果页面需要缓存且能找到对应元素，则从缓存中取值，其他的直接从模型中取值
     *
     * @param sign 标记
     * @return
     */
    default Object getValue(String sign) {
        // Values are read from the page cache only for a DynamicPage that needs caching and has an
        // element for the sign; every other case reads the data model directly.
        if (this instanceof DynamicPage) {
            DynamicPage dp = (DynamicPage) this;
            if (dp.needCache()) {
                Page page = dp.getPage(getPlugin().getView());
                // A missing page means no scenario has been picked yet, so the user gets a tip and
                // the caller receives null.
                if(null == page) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择情景", "BCMBaseFunction_2", "fi-bcm-formplugin", new Object[0]));
                    return null;
                }
                Element ele = page.findElementBySign(sign);
                if (ele != null) {
                    Object ori = getPlugin().getView().getModel().getValue(sign);
                    // Multi-select fields are rebuilt in place: the model collection is cleared
                    // and one row is added per cached object, stored under fbasedataid; with
                    // nothing cached, the model's own collection is returned.
                    if (ori instanceof DynamicObjectCollection) {
                        List<DynamicObject> relist = (List<DynamicObject>) ele.getValue(getPlugin().getPageCache());
                        if (relist == null) {
                            return getPlugin().getView().getModel().getValue(sign);
                        } else {
                            DynamicObjectCollection result = (DynamicObjectCollection) ori;
                            result.clear();
                            for (DynamicObject oo : relist) {
                                DynamicObject addnew = result.addNew();
                                addnew.set("fbasedataid", oo);
                            }
                            return result;
                        }
                    }
                    return ele.getValue(getPlugin().getPageCache());
                }
            }
        }
        return getPlugin().getView().getModel().getValue(sign);
    }

    default void setValue(String sign, Object value){
        // The two-argument form always stores the page again after updating the element.
        setValue(sign,value,true);
    }
    /**
     * 设置数据模型中的值，与getValue一一对应
     *
     * @param sign 标记
     */
    default void setValue(String sign, Object value, boolean cachePage) {
        // The model is written first, and the element then caches the value read back from the
        // model, so the cache holds what the model actually stored; with cachePage false the
        // element changes but the page is not stored again.
        getPlugin().getView().getModel().setValue(sign, value);
        if (this instanceof DynamicPage) {
            DynamicPage dp = (DynamicPage) this;
            if (dp.needCache()) {
                Page page = dp.getPage(getPlugin().getView());
                Element ele = page.findElementBySign(sign);
                if (ele != null) {
                    ele.setValue(getPlugin().getPageCache(), getPlugin().getView().getModel().getValue(sign));
                   if(cachePage) dp.setPage(getPlugin().getView(), page);
                }
            }
        }
    }

    /**
     * 刷新实体类型，仅在getEntityType方法时调用
     *
     * @param e
     */
    default void getBcmEntityType(GetEntityTypeEventArgs e) {
        if (this instanceof DynamicPage) {
            try {
                // Working on a clone leaves the original entity type as it was; the page then
                // caches the clone's main properties, and CloneNotSupportedException is rethrown
                // unchecked.
                MainEntityType copy = (MainEntityType) e.getOriginalEntityType().clone();
                e.setNewEntityType(copy);
                Page page = ((DynamicPage) this).getPage(getPlugin().getView());
                if (page != null) {
                    page.cacheMainProp(getPlugin().getPageCache(), copy.getProperties());
                }
            } catch (CloneNotSupportedException ex) {
                throw new RuntimeException(ex);
            }
        }

    }

    /**
     * 获取动态页面中元素对应的BCM控件
     *
     * @param e
     */
    default void getBcmControl(OnGetControlArgs e) {
        // A control key that matches a page element is answered with that element's control; any
        // other key is left for the default lookup.
        if (this instanceof DynamicPage) {
            DynamicPage dp = (DynamicPage) this;
            Page page = dp.getPage(getPlugin().getView());
            if (page != null) {
                Element ele = page.findElementBySign(e.getKey());
                if (ele != null) {
                    e.setControl(ele.getControl(getPlugin().getView()));
                }
            }
        }
    }

    /**
     * 判断控件的key是否为模板控件
     */
    default boolean checkControlKeyPrefix(IFormView view, String controlKey) {
        // Whether a control key belongs to a template control is decided by TemplateUtil for the
        // given view.
        return TemplateUtil.isCtrl(view, controlKey);
    }

    /**
     * 是否是战略管理
     *
     * @return 是否是战略管理
     */
    @Deprecated
    default boolean isEPM() {
        // Always returns false.
        return false;
    }

    /**
     * 是否是费用分摊
     *
     * @return
     */
    default boolean isFIDM() {
        // True only when the form's app id equals the FIDM application number; a null app id gives
        // false.
        String appId = getView().getFormShowParameter().getAppId();
        return java.util.Objects.equals(ApplicationTypeEnum.FIDM.appnum, appId);
    }

    /**
     * 是否是固定资产
     *
     * @return
     */
    default boolean isFAR() {
        String appId = getView().getFormShowParameter().getAppId();
        return java.util.Objects.equals(ApplicationTypeEnum.FAR.appnum, appId);
    }

    /**
     * 是否是报表系统
     *
     * @return
     */
    default boolean isRPT() {
        // isRPT, isCM and isDI each ask ModelUtil.queryApp for the view's application on every
        // call and compare the result by identity with one enum constant.
        ApplicationTypeEnum sign = ModelUtil.queryApp(getPlugin().getView());
        return ApplicationTypeEnum.RPT == sign;
    }

    /**
     * 是否是合并系统
     *
     * @return
     */
    default boolean isCM() {
        ApplicationTypeEnum sign = ModelUtil.queryApp(getPlugin().getView());
        return ApplicationTypeEnum.CM == sign;
    }

    default boolean isDI() {
        ApplicationTypeEnum sign = ModelUtil.queryApp(getPlugin().getView());
        return ApplicationTypeEnum.DI == sign;
    }

    /**
     * 判断缓存值是否为true表示
     *
     * @return
     */
    default boolean isTrueFlagInCache(String key) {
        // A missing or empty entry gives false; otherwise only text that Boolean.parseBoolean
        // reads as true, ignoring case, gives true.
        String str = getPlugin().getPageCache().get(key);
        return StringUtils.isEmpty(str) ? false : Boolean.parseBoolean(str);
    }

    /**
     * 获得实体的基础id
     *
     * @param id 成员id
     * @return 实体的基础id
     */
    default long getEntityBaseMemberId(Object id) {
        // The id is converted through toString, so a Long or a numeric String both work; other
        // text throws NumberFormatException.
        return TreeStructureServiceHelper.getEntityBaseMemberId(Long.parseLong(id.toString()));
    }

    /**
     * 获得实体的基础id
     *
     * @param ids 成员id集合
     * @return 实体的基础id集合
     */
    default Map<Long, Long> getEntityBaseMemberIds(Collection<Long> ids) {
        return TreeStructureServiceHelper.getEntityBaseMemberIds(ids);
    }

    /**
     * 获得实体的基础number
     *
     * @param ids 成员id集合
     * @return 实体的基础number集合
     */
    default Map<String, Long> getEntityBaseMemberNumbers(Collection<Long> ids) {
        return TreeStructureServiceHelper.getEntityBaseMemberNumbers(ids);
    }

    default Map<Long, String> getEntityBaseMemberid2Numbers(Collection<Long> ids) {
        return TreeStructureServiceHelper.getEntityBaseMemberid2Numbers(ids);
    }

    default ApplicationTypeEnum getApplicationType() {
        return ModelUtil.queryApp(getPlugin().getView());
    }

    //过滤组织的权限
    default void delOrgMenberPerm(DynamicObjectCollection doc, Object modelid) {
        // If this model is in the user's limited model list, isroot is set to true and the
        // collection is left unfiltered; otherwise isroot is false and rows the user may not see
        // are removed in place.
        Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser();
        if (modelIds.contains(Long.valueOf(modelid.toString()))) {
            getPlugin().getPageCache().put("isroot", "true");
            return;
        }
        getPlugin().getPageCache().put("isroot", "false");
        //获得组织维
        long dimensionId = queryDimensionId(modelid, PresetConstant.ENTITY_DIM);
        // The member permissions of the entity dimension are stored as JSON under permMap, where
        // the checkOrgMember methods read them back.
        Map<Long, Integer> permMap = MemberPermHelper.getMemberPermission("bcm_entitymembertree", dimensionId, modelid);
        getPlugin().getPageCache().put("permMap", SerializationUtils.toJsonString(permMap));
        // The parent-child map is built from the same collection, so memberCanShow can decide each
        // row with its children in view.
        Map<Long, List<Long>> relationMap = MemberPermHelper.BuildPCRelation(doc);
        Iterator<DynamicObject> permIt = doc.iterator();
        while (permIt.hasNext()) {
            DynamicObject dd = permIt.next();
            boolean flag = MemberPermHelper.memberCanShow(dd.getLong("id"), permMap, relationMap);
            if (!flag) {
                // Rows are removed through the iterator, so the caller's collection is changed
                // directly.
                permIt.remove();
            }
        }
    }

    /**
     * 根据维度编码，获取对应的维度ID
     */
    default long queryDimensionId(Object modelid, String dimNum) {
        QFilter filter = new QFilter("model", "=", LongUtil.toLong(modelid));
        filter.and("number", "=", dimNum);
        // The id comes from MemberReader by model and dimension number, and a missing dimension
        // gives 0.
        Long dimensionId = MemberReader.getDimensionIdByNum(LongUtil.toLong(modelid),dimNum);
        return dimensionId == null ? 0L : dimensionId;
    }

    default DynamicObjectCollection getOrgDynamicObjectCollection(Object modelid) {
        // Same as the custom variant with no extra builder.
        return getCustomOrgDynamicObjectCollection(modelid, null);
    }

    default DynamicObjectCollection getCustomOrgDynamicObjectCollection(Object modelid, QFBuilder builder) {
        // A null model id becomes an empty string for the query parameter.
        String modelId = (null == modelid ? "" : "" + modelid);
        CslSchemeServiceHelper.QueryOrgParam param = CslSchemeServiceHelper.QueryOrgParam.of("model", modelId);
        param.setBuilder(builder);
        // The scheme filter applies in the CM, RPT and DI applications; the scheme-model filter
        // applies when the model's reporttype is CM or the application is RPT or DI.
        param.setNeedSchemeFilter(isCM() || isRPT() || isDI());
        param.setNeedSchemeModelFilter(isCMModel() || isRPT() || isDI());
        DynamicObject dataEntity = getPlugin().getView().getModel().getDataEntity(true);
        DataEntityPropertyCollection properties = dataEntity.getDynamicObjectType().getProperties();
        // Each field is read from the form's model when it has that property, otherwise from a
        // custom parameter; absent values leave the parameter unset.
        buildQueryParam(param, properties, "cslscheme", "number");
        buildQueryParam(param, properties, "year", "number");
        buildQueryParam(param, properties, "period", "id");
        buildQueryParam(param, properties, "scenario", "id");
        // With no scheme picked, the user's permitted schemes, without rate schemes, are used;
        // this set is keyed by getModelId, not by the modelid argument.
        if(param.getCslScheme() == null) {
            Set<Long> cslSet = CslSchemeServiceHelper.getCurrUserHavePermCslSchemeIdNotRateScheme(String.valueOf(getModelId()), false);
            param.setCslSchemeSet(cslSet);
        }
        return CslSchemeServiceHelper.getOrgDynamicObjectCollection(param);
    }

    default void buildQueryParam(CslSchemeServiceHelper.QueryOrgParam param, DataEntityPropertyCollection properties, String field, String propertyField) {
        DynamicObject dyn = null;
        // A field on the form is read from the model; otherwise the custom parameter is expected
        // as entity&id, so X&42 loads the id and number of record 42 of entity X from the cache.
        if (properties.containsKey(field)) {
            dyn = (DynamicObject) getPlugin().getView().getModel().getValue(field);
        } else {
            String value = (String) getPlugin().getView().getFormShowParameter().getCustomParam(field);
            if (StringUtils.isNotEmpty(value)) {
                String[] vs = value.split("&");
                dyn = BusinessDataServiceHelper.loadSingleFromCache(vs[0], "id,number",
                        new QFilter[]{new QFilter("id", "=", LongUtil.toLong(vs[1]))});
            }
        }
        // No value found leaves the parameter unchanged.
        if(dyn == null)
            return;

        if (dyn != null) {
            // The scheme is stored as an id and number pair; other fields store the property named
            // by the caller, such as the year's number or the period's id as text.
            if ("cslscheme".equals(field)) {
                param.setCslScheme(Pair.of(dyn.getLong("id"), dyn.getString("number")));
            } else {
                param.set(field, dyn.getString(propertyField));
            }
        }
    }


    /**
     * 把自身pagecache内容转移到父容器
     *
     * @param key
     * @param v
     */
    default void putCache2ParentView(String key, String v) {
        // 先取到插件页面
        IFormView view = getPlugin().getView();
        // 拿到父页面
        if (view.getParentView() != null) {
            // Nothing happens without a parent view. The first parent plugin implementing
            // ISupportPageCacheProxy gets the value and pushes its cache, and only when none
            // exists is the value written to the parent's page cache service.
            view = view.getParentView();

            FormViewPluginProxy pluginProxy = view
                    .getService(FormViewPluginProxy.class);
            List<IFormPlugin> plugins = pluginProxy.getPlugIns();
            IPageCache pageCache = null;
            for (IFormPlugin p : plugins) {
                if (ISupportPageCacheProxy.class.isAssignableFrom(p.getClass())) {
                    pageCache = ISupportPageCacheProxy.class.cast(p).getPageCache();
                    pageCache.put(key, v);
                    ISupportPageCacheProxy.class.cast(p).pushCache();
                    break;
                }
            }
            // 如果没有找到绑定成功的插件，则直接进入父容器的缓存
            if (pageCache == null) {
                pageCache = view.getService(IPageCache.class);
                pageCache.put(key, v);
            }
        }
    }

    /**
     * 检查单据的按钮的权限，无权限不可见
     *
     * @param buttons
     */
    default void checkItemAuthForHide(String... buttons) {
        // Buttons with permission 0 are hidden and the others shown; buttons without a permission
        // entry are not in the map, so their visibility is left alone.
        Map<String, Integer> btnPerms = getButtonsPerm(buttons);
        IFormView view = getPlugin().getView();
        btnPerms.forEach((btnStr, perm) -> {
            view.setVisible(perm != 0, new String[]{btnStr});
        });
    }

    /**
     * 获取按钮的权限
     *
     * @param buttons
     */
    default Map<String, Integer> getButtonsPerm(String... buttons) {
        // Permissions are looked up under the entity id of the plugin's own view.
        return getButtonsPermByPage(getPlugin().getView().getEntityId(), buttons);
    }

    /**
     * 获取按钮的权限
     *
     * @param buttons
     */
    default Map<String, Integer> getButtonsPermByPage(String entity, String... buttons) {
        Map<String, Integer> btnPerms = Maps.newHashMapWithExpectedSize(16);


        // A null button array gives an empty map.
        if (buttons == null) return btnPerms;
        boolean hasModel = getModelId() != 0L;
        IFormView view = getPlugin().getView();
        //按钮权限的配置，格式为 实体@权限项
        Map<String, Map<String, String>> permitem = BcmPermSingleModel.getInstance().getPermitem();
        // The permission configuration maps entity to button to a value of the form
        // entity@permission item; an entity with no entries gives an empty map.
        Map<String, String> map = permitem.get(entity);
        if (map == null || map.size() < 1) {
            return btnPerms;
        }
        for (String button : buttons) {
            if (map.get(button) == null)
                continue;
            String[] perm = map.get(button).split("@");
            // Values that split into fewer than two parts are skipped, so those buttons get no
            // entry.
            if (perm.length < 2) continue;
            int permIndex = 0;
            // Without a model every configured button gets 0; for example a form with no model
            // picked hides all its configured buttons in checkItemAuthForHide.
            if (hasModel)
                permIndex = BcmBasePluginUtil.checkPermission(getUserId(), getModelId(),
                        AppMetadataCache.getAppInfo(view.getFormShowParameter().getAppId()).getId(), perm[0], perm[1]);
            btnPerms.put(button, permIndex);
        }

        return btnPerms;
    }


    /**
     * 保存体系选择时，同时保存其他的主要成员值
     */
    default void savetUserSelectWhenOtherChange(String key, UserSelectModel userSelectModel) {
        // Nothing is saved until a model is selected; only the field named by key is refreshed
        // from the view, and the other fields keep whatever the passed model already holds.
        String modelId = UserSelectUtil.getF7SelectId(getView(), "model");
        if (modelId == null) return;
        ApplicationTypeEnum application = kd.fi.bcm.formplugin.dimension.util.ModelUtil.queryApp(getView());
        userSelectModel.setModel(modelId);

        // Marks the record as carrying more than the model and stamps the application and the
        // current user as modifier.
        userSelectModel.setOnlyModel(false);
        userSelectModel.setApplication(application);
        userSelectModel.setModifier(RequestContext.get().getUserId());

        if ("scenario".equals(key)) {
            //保存情景
            userSelectModel.setScene(UserSelectUtil.getF7SelectId(getView(), "scenario"));
        }

        if ("year".equals(key)) {
            //保存年
            userSelectModel.setYear(UserSelectUtil.getF7SelectId(getView(), "year"));
        }

        if ("period".equals(key)) {
            //保存期间
            userSelectModel.setPeriod(UserSelectUtil.getF7SelectId(getView(), "period"));
        }

        if ("currency".equals(key)) {
            //保存币种
            userSelectModel.setCurrency(UserSelectUtil.getF7SelectId(getView(), "currency"));
        }

        if ("entity".equals(key)) {
            //保存组织
            userSelectModel.setOrg(UserSelectUtil.getF7SelectId(getView(), "entity"));
        }

        if ("version".equals(key)) {
            //保存版本
            userSelectModel.setVersion(UserSelectUtil.getF7SelectId(getView(), "version"));
        }

        if ("cslscheme".equals(key)) {// 合并方案
            userSelectModel.setCslScheme(UserSelectUtil.getF7SelectId(getView(), "cslscheme"));
        }

        // Persists the updated selection through UserSelectUtil.
        UserSelectUtil.savetUserSelect(userSelectModel);
    }

    default IFormView getView() {
        return getPlugin().getView();
    }

    /**
     * 过滤该用户是否是体系管理员
     *
     * @param modelId
     */
    default boolean isModelManager(long modelId) {
        // Besides answering, this writes isroot, which the checkOrgMember methods read; it does
        // not write permMap.
        Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser();
        if (modelIds.contains(modelId)) {
            getPlugin().getPageCache().put("isroot", "true");
            return true;
        }
        getPlugin().getPageCache().put("isroot", "false");
        return false;
    }


    default boolean checkOrgMemberIsReadWrite(String memId) {
        // Model administrators always pass; a member with no entry passes too, and only an
        // explicit no-permission value fails. Keys are strings because the map comes back from
        // JSON.
        if (Boolean.parseBoolean(getPlugin().getPageCache().get("isroot")))
            return true;
        Map<String, Integer> permMap = getPermMapFromCache();
        Integer permNum = permMap.get(memId);
        if (permNum != null) {
            if (PermEnum.NOPERM.getValue() == permNum)
                return false;
        }
        return true;
    }


    default boolean checkOrgMemberIsWrite(String memId) {
        if (Boolean.parseBoolean(getPlugin().getPageCache().get("isroot")))
            return true;
        Map<String, Integer> permMap = getPermMapFromCache();
        Integer permNum = permMap.get(memId);
        // Only an entry equal to the read-write value passes, apart from administrators, who
        // always pass.
        if (!(PermEnum.READWRITE.getValue() == permNum)) {
            return false;
        }
        return true;
    }


    default boolean checkOrgMemberIsOnlyRead(String memId) {
        // Administrators are never reported as read-only; otherwise only an entry equal to the
        // read-only value gives true.
        if (Boolean.parseBoolean(getPlugin().getPageCache().get("isroot")))
            return false;
        Map<String, Integer> permMap = getPermMapFromCache();
        Integer permNum = permMap.get(memId);
        if (permNum != null) {
            if (PermEnum.READONLY.getValue() == permNum)
                return true;
        }
        return false;
    }

    default Map<String, Integer> getPermMapFromCache() {
        String permMapSerial = getPlugin().getPageCache().get("permMap");
        // With no stored map an empty one is returned, so each check falls back to its default for
        // missing members.
        if (StringUtil.isEmptyString(permMapSerial))
            return Maps.newHashMapWithExpectedSize(16);
        return SerializationUtils.fromJsonString(permMapSerial, Map.class);
    }

    /**
     * Visibility is set on header base-data fields whose base entity equals entity and on matching
     * entry fields; for the audit-trail and change-type member trees, entry text fields whose
     * names end with that dimension's lowercased number are set too.
     */
    default void hideATAndCT(IFormView formView, String entity, boolean visible) {
        String entityId = formView.getEntityId();

        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityId);
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        for (IDataEntityProperty property : properties) {
            if (property instanceof BasedataProp) {
                String baseEntityId = ((BasedataProp) property).getBaseEntityId();
                if (entity.equals(baseEntityId)) {
                    formView.setVisible(visible, property.getName());
                }
            } else if (property instanceof EntryProp) {
                DataEntityPropertyCollection items = ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperties();
                for (IDataEntityProperty item : items) {
                    if (item instanceof BasedataProp) {
                        if (entity.equals(((BasedataProp) item).getBaseEntityId())) {
                            formView.setVisible(visible, item.getName());
                        }
                    } else if (item instanceof TextProp) {
                        String name = "";
                        if (entity.equals("bcm_audittrialmembertree")) {
                            name = DimTypesEnum.AUDITTRIAL.getNumber().toLowerCase();
                        } else if (entity.equals("bcm_changetypemembertree")) {
                            name = DimTypesEnum.CHANGETYPE.getNumber().toLowerCase();
                        }
                        if (StringUtils.isNotEmpty(name) && item.getName().endsWith(name)) {
                            formView.setVisible(visible, item.getName());
                        }
                    }
                }
            }
        }

    }

    /**
     * 操作权限检查，体系管理员直接放行
     *
     * @param metadataName 实体
     * @param permItem     权限项
     * @return 是否有权限
     */
    default boolean checkOperationPermission(String metadataName, String permItem) {
        // Model administrators pass without a per-item check; otherwise any non-zero result from
        // BcmBasePluginUtil.checkPermission counts as allowed.
        boolean admin = MemberPermHelper.ifUserHasRootPermByModel(getUserId(), String.valueOf(getModelId()));
        if (admin)
            return true;
        String appId = AppMetadataCache.getAppInfo(getView().getFormShowParameter().getAppId()).getId();
        int have = BcmBasePluginUtil.checkPermission(getUserId(), getModelId(), appId, metadataName, permItem);
        if (have == 0) {
            return false;
        } else
            return true;
    }


    default void doCheckUnionPerm(String[] perm) {
        long modelId = getModelId();
        long userId = getUserId();
        String bizAppId = getView().getFormShowParameter().getAppId();
        // A form without an app id is checked as the CM application.
        if (bizAppId == null) bizAppId = ApplicationTypeEnum.CM.appnum;
        DynamicObjectCollection permClassEntities =
                UnionPermCommon.getPermClassId("bcm_entitymembertree", modelId, unionPermEntityIdsToAll(), bizAppId);
        // With no permission classes for the entity tree there is nothing to check.
        if (CollectionUtils.isEmpty(permClassEntities)) return;
        for (DynamicObject entity : permClassEntities) {
            Long permClassId = entity.getLong("permclass.id");
            ApplicationTypeEnum applicationTypeEnum = ModelUtil.queryApp(getView());
            // A permission set with no union permission id in this application is skipped for that
            // class.
            Long unionPermId = UnionPermCommon.getUnionPermId(perm, applicationTypeEnum);
            if (unionPermId == null) {
                continue;
            }
            DynamicObject[] userAllPermission = UnionPermCommon.getUserAllPermission(permClassId, modelId, userId);
            if (userAllPermission.length == 0) continue;
            for (DynamicObject authInfo : userAllPermission) {
                DynamicObjectCollection entryEntity = authInfo.getDynamicObjectCollection("entryentity");
                for (DynamicObject dynamicObject : entryEntity) {
                    // An entry whose ischeck is false and whose union permission id matches the
                    // requested one blocks the operation with a business exception.
                    boolean check = (Boolean) dynamicObject.get("ischeck");
                    Long unionPermIdInConfig = (Long) dynamicObject.get("unionpermid");
                    if (!check && unionPermIdInConfig.equals(unionPermId)) {
                        throw new KDBizException(ResManager.loadKDString(
                                "您没有此组织操作的联合权限。", "BCMBaseFunction_3", "fi-bcm-formplugin", new Object[0]));
                    }
                }
            }

        }
    }

    /**
     * Returns an empty set unless overridden, so unionPermEntityIdsToAll returns an empty set and
     * runs no query.
     */
    default Set<Long> unionPermEntityIds() {
        return Collections.emptySet();
    }

    default Set<Long> unionPermEntityIdsToAll() {
        Set<Long> ids = unionPermEntityIds();
        // An empty id set returns early without building or running the query.
        if (ids.size() == 0) return Collections.emptySet();
        long modelId = getModelId();
        Set<Long> idSet = Sets.newHashSetWithExpectedSize(16);
        // The self-join returns every structure row in the current model sharing a number with a
        // given id; for example ids 5 and 9 with numbers E01 and E02 yield all rows numbered E01
        // or E02.
        String sql = String.format("select  a.fid from t_bcm_structofent a ,t_bcm_structofent b where a.fnumber = b.fnumber and a.fmodelid = b.fmodelid and b.fid in (%s) and a.fmodelid = %s",
                ids.stream().map(id -> String.valueOf(id)).collect(Collectors.joining(",")),
                modelId);
        // try-with-resources closes the DataSet once all ids are read.
        try (DataSet dataSet = DB.queryDataSet("t_bcm_structofent", BCMConstant.DBROUTE, sql);) {
            Iterator<Row> iterator = dataSet.iterator();
            while (iterator.hasNext()) {
                Row next = iterator.next();
                Long id = next.getLong("fid");
                idSet.add(id);
            }
        }

        return idSet;

    }

    default void buildMultiF7ShowName(StringBuilder sb, String name, String number, int rangeVal) {
        // Appends the name, then for any range except VALUE_10 a connector and the range name,
        // then always a trailing comma.
        RangeEnum rangeEnum = RangeEnum.getRangeByVal(rangeVal);
        StringBuilder rangeName = new StringBuilder();
        if (rangeEnum != RangeEnum.VALUE_10) {
            rangeName.append(ResManager.loadKDString("的", "BCMBaseFunction_5", "fi-bcm-formplugin", new Object[0]))
                    .append(rangeEnum.getName());
        }
        sb.append(name).append(rangeName).append(",");
    }

    default boolean checkIsExistExtDimension(long modelId, boolean isShowTip) {
        QFilter qf = new QFilter("model", "=", modelId);
        // Existence is checked on bcm_dimension_ext for the model, and the tip is shown only when
        // none exists and isShowTip is true.
        boolean exist = QueryServiceHelper.exists("bcm_dimension_ext", qf.toArray());
        if(!exist && isShowTip) {
            getView().showTipNotification(ResManager.loadKDString("获取拓展维信息失败，请到维度界面新增拓展维后重试。", "BCMBaseFunction_6", "fi-bcm-formplugin", new Object[0]));
        }
        return exist;
    }

    default List<IDNumberTreeNode> getOrgNodes(long modelId, Predicate<IDNumberTreeNode> filterCondition, Map<String, List<Long>> need2RemoveNodes){
        // A non-null predicate replaces the parameter's node filter before nodes are read from the
        // cache.
        CslSchemeServiceHelper.QueryOrgParam param = buildQueryOrgParam(modelId,null);
        if(filterCondition != null) param.setFilterCondition(filterCondition);

        Map<Long, IDNumberTreeNode> orgNodesFromCache = CslSchemeServiceHelper.getOrgNodesFromCache(param);
        // Version filtering needs both a year number and a period id; its ids are only recorded
        // under filterVersionNodeIds and are not removed from the returned list here.
        if(StringUtils.isNotEmpty(param.getYearNum()) && StringUtils.isNotEmpty(param.getPeriodId())) {
            List<Long> filterVersionNodeIds = EntityVersioningUtil.filterVersionOrgTreeNodes(orgNodesFromCache, modelId, LongUtil.toLong(param.getSceneId()), param.getYearNum(), LongUtil.toLong(param.getPeriodId()));
            need2RemoveNodes.put("filterVersionNodeIds", filterVersionNodeIds);
        }
        return removeNoPermAndNoMergeNodes(modelId,orgNodesFromCache,need2RemoveNodes);
    }

    /**
     * Returns false unless overridden; an override returning true keeps nodes the user lacks
     * permission for.
     */
    default boolean isIgnoreOrgPermFilter() {
        return false;
    }

    default CslSchemeServiceHelper.QueryOrgParam buildQueryOrgParam(long modelId, QFBuilder builder){
        CslSchemeServiceHelper.QueryOrgParam param = CslSchemeServiceHelper.QueryOrgParam.of("model", modelId);
        param.setBuilder(builder);
        param.setNeedSchemeFilter(isCM() || isRPT() || isDI());
        param.setNeedSchemeModelFilter(isCMModel() || isRPT() || isDI());
        DynamicObject dataEntity = getPlugin().getView().getModel().getDataEntity(true);
        DataEntityPropertyCollection properties = dataEntity.getDynamicObjectType().getProperties();
        // The comparison is by exact class, so a subclass of InvRelationReportPlugin still filters
        // by year, period and scenario.
        boolean filterYear = InvRelationReportPlugin.class != getPlugin().getClass();
        buildQueryParam(param, properties, "cslscheme", "number");
        if (filterYear) { // InvRelationReportPlugin 不按年度、期间、情景过滤
            buildQueryParam(param, properties, "year", "number");
            buildQueryParam(param, properties, "period", "id");
            buildQueryParam(param, properties, "scenario", "id");
        }
        if (param.getCslScheme() == null) {
            Set<Long> cslSet = CslSchemeServiceHelper.getCurrUserHavePermCslSchemeIdNotRateScheme(String.valueOf(getModelId()), false);
            param.setCslSchemeSet(cslSet);
        }
        return param;
    }
    default List<IDNumberTreeNode> removeNoPermAndNoMergeNodes(long modelId, Map<Long,IDNumberTreeNode> orgNodesFromCache, Map<String, List<Long>> need2RemoveNodes){
        IPageCache pageCache = getPlugin().getPageCache();
        IDataModel model = getView().getModel();

        Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser();
        // isroot is true only when the model is in the user's limited model list, and it is stored
        // for the checkOrgMember methods.
        pageCache.put("isroot", String.valueOf(modelIds.contains(modelId)));
        //获得组织维
        long dimensionId = queryDimensionId(modelId, PresetConstant.ENTITY_DIM);
        //一次性获取该维度的所有成员权限
        Map<Long, Integer> permMap = MemberPermHelper.getMemberPermission("bcm_entitymembertree", dimensionId, modelId);
        // Stored as JSON for later checks against single members.
        pageCache.put("permMap", SerializationUtils.toJsonString(permMap));
        DataEntityPropertyCollection properties = model.getDataEntityType().getProperties();

        Long yearId = null;
        Long scenarioId = null;
        Long periodId = null;
        // Each id is read only when the form has that property; otherwise null is passed to the
        // merge-structure lookup.
        if(properties.containsKey("year")){
            yearId = OrgUtils.getF7Id(model,"year");
        }
        if(properties.containsKey("scenario")){
            scenarioId = OrgUtils.getF7Id(model,"scenario");
        }
        if(properties.containsKey("period")){
            periodId = OrgUtils.getF7Id(model,"period");
        }

        List<Long> noMergeNodeIds = Lists.newArrayListWithExpectedSize(orgNodesFromCache.size());
        List<Long> noPermNodeIds = Lists.newArrayListWithExpectedSize(orgNodesFromCache.size());

        Map<Long, List<Long>> relationMap = Maps.newHashMapWithExpectedSize(orgNodesFromCache.size());

        // Rows are parent numbers, columns child numbers; a missing cell gives null, so only an
        // explicit FALSE marks a node as having no merge relation.
        Table<String, String, Boolean> isMergeMap = MergeControlHelper.getAllStructInfoForTable(modelId,scenarioId,yearId,periodId);
        orgNodesFromCache.forEach((id,node)->{
            Long orgId = node.getId();

            IDNumberTreeNode parent = node.getParent();
            if(parent != null) {
                String orgNumber = node.getNumber();
                String parentNumber = parent.getNumber();
                //Table 的排列方式是 rowKey(父节点) columnKey(子节点)
                relationMap.computeIfAbsent(parent.getId(), k -> new ArrayList<>()).add(orgId);
                //无合并关系
                if(Boolean.FALSE.equals(isMergeMap.get(parentNumber, orgNumber)))
                    noMergeNodeIds.add(orgId);
            }
        });

        // Permission filtering is skipped when isIgnoreOrgPermFilter is overridden to return true.
        if(!isIgnoreOrgPermFilter() ) {
            orgNodesFromCache.forEach((id, node) -> {
                if (!MemberPermHelper.memberCanShow(node.getId(), permMap, relationMap)) noPermNodeIds.add(node.getId());
            });
        }

        // The model parameter CM030 decides whether nodes without a merge relation stay visible;
        // the non-leaf setting decides whether a non-leaf such node takes its descendants with it.
        boolean showNoMergeOrg = ConfigServiceHelper.getBoolParam(modelId,"CM030");
        boolean showNoMergeOrgOfNonLeaf = ConfigServiceHelper.getNonLeafOfCM030(modelId);

        // === 下级是否全部无合并时，按上级的要求，父级也无合并（即没有合并关系的父节点的下级也全部默认无合并 ） ===
        Set<Long> noMergeChilds = new HashSet<>(10);

        // Leaf ids always stay in the list. ArrayList.removeIf tests every element before removing
        // any, so hasMergeNodes sees the full original list; for example P marked no-merge with
        // leaf children C1, merged, and C2, no-merge, keeps C2 while P leaves the list because C1
        // still merges.
        if(!showNoMergeOrg && CollectionUtils.isNotEmpty(noMergeNodeIds)) {
            noMergeNodeIds.removeIf(id->{
                IDNumberTreeNode node = orgNodesFromCache.get(id);
                if(node.isLeaf()) return Boolean.FALSE;
                // When non-leaf nodes are not shown, the node and the children collected by
                // OrgServiceHelper.addAllChildrens are added back after removeIf, so they are
                // removed even if the node itself left the list.
                if(!showNoMergeOrgOfNonLeaf) {
                    //只向下收集无合并节点的所有下级
                    noMergeChilds.add(node.getId());
                    OrgServiceHelper.addAllChildrens(node, noMergeChilds);
                }
                return hasMergeNodes(noMergeNodeIds,node.getChildren());
            });
        }
        if(noMergeChilds.size() > 0){
            noMergeNodeIds.addAll(noMergeChilds);
        }
        Set<Long> orgIds = new HashSet<>();

        // Permission removal applies only to users who are not administrators of this model, and
        // only then are the permission ids recorded for the caller.
        if(!modelIds.contains(modelId)){
            //无组织权限
            orgIds.addAll(noPermNodeIds);
            need2RemoveNodes.put("noPermNodeIds",noPermNodeIds);
        }
        // No-merge nodes are hidden only when CM030 is off.
        if(!showNoMergeOrg){
            //无合并组织
            orgIds.addAll(noMergeNodeIds);
        }

        List<IDNumberTreeNode> orgNodes = new ArrayList<>();
        // Nodes are returned in the iteration order of the map passed in.
        orgNodesFromCache.forEach((id,node)->{
            if(orgIds.contains(id)) return;
            orgNodes.add(node);
        });

        // The no-merge ids are always recorded, even when those nodes stay visible, so the caller
        // can still mark them.
        need2RemoveNodes.put("noMergeNodeIds",noMergeNodeIds);
        return orgNodes;
    }

    //判断下级中（含下级的下级）是否存在有合并关系的叶子节点
     default boolean hasMergeNodes(List<Long> noMergeNodeIds,List<IDNumberTreeNode> nodes){
        // True when any leaf below the given nodes, at any depth, is absent from the no-merge
        // list; an empty child list gives false.
        return nodes.stream().anyMatch(node->{
            boolean hasMergeNode;
            if(node.isLeaf())
                hasMergeNode = !noMergeNodeIds.contains(node.getId());
            else
                hasMergeNode = hasMergeNodes(noMergeNodeIds,node.getChildren());
            return hasMergeNode;
        });
    }


    /**
     * The builder is ignored and the predicate accepts every node; implementers override this to
     * filter.
     */
    default Predicate<IDNumberTreeNode> dealBuilder(QFBuilder builder) {
        return node->{
            return true;
        };

    }

    /**
     * 执行权限检查。
     *
     * @param entityNum  实体编码； 必录； 不能为空；
     * @param permItemId 权限项编码
     */
    @SDKMark(description = "")
    default void doCheckPermission(String entityNum, String permItemId, Long modelId, String curAppId) {
        // For entities published to chosen apps, the check is skipped when the current app is
        // neither the entity's owner nor in the publish list.
        PermissionControlType pct = EntityMetadataCache.getPermissionControlType(entityNum);
        if (pct != null) {
            List<String> publishApps = pct.getPublishApps();
            // 如果发布到指定应用
            if (publishApps != null) {
                String appId = BizAppServiceHelp.getAppIdByFormNum(entityNum);
                // The incoming app number is turned into the app info id before comparing with the
                // owner id.
                String currAppId = AppMetadataCache.getAppInfo(curAppId).getId();
                if (!currAppId.equals(appId) && !(publishApps.contains(currAppId))) {
                    return;
                }
            }
        }
        int is = BcmBasePluginUtil.checkPermission(getUserId(), modelId, AppMetadataCache.getAppInfo(curAppId).getId(), entityNum, permItemId);
        // A zero result still passes for administrators of the given model; everyone else gets a
        // business exception.
        if (is == 0) {
            //体系管理员放行所有操作
            if (isCurModelAdmin(modelId)) {
                return;
            }
            throw new KDBizException(ResManager.loadKDString("您没有此操作权限。", "AbstractBaseListPlugin_4", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * 判断当前选中的 modelId 是否是 管理员
     *
     * @param modelId
     * @return
     */
    default boolean isCurModelAdmin(Long modelId) {
        // Asks MemberPermHelper whether the user holds root permission on the model, passing the
        // id as text.
        return MemberPermHelper.ifUserHasRootPermByModel(getUserId(), String.valueOf(modelId));
    }

    /**
     * 导出
     */
    default void exportData(String entityName, QFilter[] qFilters, String filename, String templateNumber) {
        // An empty filter array exports nothing; a blank file name gets a localized default.
        if (qFilters.length == 0) return;
        if (StringUtils.isEmpty(filename)) filename = ResManager.loadKDString("导出数据", "BCMBaseFunction_7", "fi-bcm-formplugin", new Object[0]);
        String entityNameImp = entityName;
        QFBuilder filters = new QFBuilder();
        //按模板编码或业务对象查找模板
        if (StringUtil.isEmptyString(templateNumber)) {
            filters.add(new QFilter("bizobject.number", "=", entityNameImp));
        } else {
            filters.add(new QFilter("number", "=", templateNumber));
        }
        String tempLateType = "templatetype";
        // Templates match by business-object number or by explicit number, with type IMPT or no
        // type; at most two keys are fetched and the first is used.
        filters.add(new QFilter(tempLateType, "=", "IMPT").or(new QFilter(tempLateType, "is null", null))); //模板类型
        List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("export", "bos_importtemplate",
                filters.toArray(), StringUtils.getEmpty(), 2);
        try {
            // If no template was found, pkIds.get(0) throws, which the generic catch turns into
            // the message asking to check the export template.
            FormView formView = (FormView) getView();
            String routeAppId = formView.getFormShowParameter().getServiceAppId();
            DynamicObject[] dys = BusinessDataServiceHelper.loadFromCache(entityName, qFilters).values().toArray(new DynamicObject[0]);
            // The loaded records pass through the handleDys hook before they are written to the
            // workbook.
            this.handleDys(dys);
            String url = ExportUtil.export(dys, pkIds.get(0), routeAppId, entityNameImp, filename + ".xlsx");
            if (StringUtils.isNotEmpty(url)) {
                // The URL is authorized first and then sent to the client as a download action.
                authorizedDownLoadFileUrl(url);
                getView().getService(IClientViewProxy.class).addAction("download", url);
            }
        } catch (KDBizException e) {
            watchlogger.info(ThrowableHelper.generateFirstThreadCauseMessageInfo(e,30));
            // Business exceptions are logged and rethrown with only their message, dropping the
            // original stack.
            throw new KDBizException(e.getMessage());
        } catch (Exception e) {
            //记录错误栈、返回更加友好的提示语给界面
            watchlogger.info(ThrowableHelper.generateFirstThreadCauseMessageInfo(e,30));
            throw new KDBizException(e, new ErrorCode(StringUtils.getEmpty(),
                    ResManager.loadKDString("请检查导出模板是否存在。", "BCMBaseFunction_8", "fi-bcm-formplugin", new Object[0])), new Object[0]);
        }

    }

    default void authorizedDownLoadFileUrl(String url) {
        try { //有授权标记时，对导出文件url授权
            // Authorization runs only when the authDownloadFileFlag custom parameter is present;
            // any failure is logged and the download still proceeds.
            if (getView().getFormShowParameter().getCustomParam("authDownloadFileFlag") != null) {
                DownFileUtil.authorizedDownLoadFileUrl4CM(url, getView().getEntityId());
            }
        } catch (Exception e) { //授权失败不阻断主流程，只记录异常
            watchlogger.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
        }
    }

    default void exportData(String entityName, QFilter[] qFilters, String filename) {
        // Uses an empty template number, so the template is found by the entity's business object.
        exportData(entityName, qFilters, filename, StringUtils.getEmpty());
    }

    /**
     * Empty by default; implementers override it to change the loaded records before export.
     */
    default void handleDys(DynamicObject[] dys) {
    }

    /**
     * 页面不稳定时，把各元素的值刷新到数据包中
     */
    default void resetDyValue(Page page) {
        // Only unstable pages are copied: each element's value from getValue, which may come from
        // the page cache, is written into the data entity under its sign.
        if (page.isUnStable()) {
            page.getAreaList().forEach(a -> {
                a.getElementListList().forEach(e -> {
                    this.getView().getModel().getDataEntity().set(e.getSign(), getValue(e.getSign()));
                });
            });
        }
    }

    /**
     * 禁用自定义参数中指定的F7控件
     */
    default void setF7Disable() {
        // The f7_disable_list custom parameter lists control keys; keys without a matching control
        // on the view are skipped.
        List<String> f7Keys = (List<String>) getPlugin().getView().getFormShowParameter().getCustomParam("f7_disable_list");
        if (CollectionUtils.isNotEmpty(f7Keys)) {
            for (String f7Key : f7Keys) {
                if (null != getPlugin().getView().getControl(f7Key)) {
                    getPlugin().getView().setEnable(Boolean.valueOf(false), new String[]{f7Key});
                }
            }
        }
    }
}
