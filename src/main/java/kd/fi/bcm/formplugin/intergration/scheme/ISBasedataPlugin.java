/*
 * Configures a base data record that belongs to an integration scheme and checks it before it is
 * saved. When a new record is created, the scheme is read from the parent view. Its source number
 * decides whether the "middlelibfield" combo is filled from a middle-library entity's fields, from
 * an extend table's columns or from a remote dimension list. The lookups that a later combo pick
 * needs are stored in the page cache. propertyChanged reads that cache to fill name, number,
 * entitynumber and entityform. The same source number also picks the F7 filter for "entityform",
 * and the outcome of each save is written to the operation log.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.encrypt.impl.KAESEncrypter;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integration.util.DimMappingHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;
import kd.fi.bcm.formplugin.IOperationLog;

/**
 * 集成方案维护基础数据
 */

public class ISBasedataPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener, IOperationLog {

    /**
     * Operation key that afterDoOperation compares against; only this operation is logged.
     */
    private static final String SAVE = "save";

    /**
     * Localized label used both as the log operation name and as the tail of the log description.
     */
    public static String getOperationMaintainBasicData() {
        return ResManager.loadKDString("保存", "ISBasedataPlugin_0", "fi-bcm-formplugin");
    }

    /**
     * Status text appended to the log description when the save succeeds; the next method gives
     * the failure text.
     */
    public static String getOperationStstusSuccess() {
        return ResManager.loadKDString("成功", "ISBasedataPlugin_1", "fi-bcm-formplugin");
    }

    public static String getOperationStstusFail() {
        return ResManager.loadKDString("失败", "ISBasedataPlugin_2", "fi-bcm-formplugin");
    }

    /**
     * Attaches the F7 hook only when the form actually has an "entityform" control, so forms
     * without it still open.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit basedataEdit = getControl("entityform");
        if (basedataEdit != null) {
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    /**
     * Narrows the base data list shown for "entityform" by the scheme's source number: NGACC
     * allows numbers like "bd_%", NGBGMODEL and NGCMMODEL/NGFRMODEL allow only the member models
     * collected by the helpers below, and any other source allows "ds_%". The filter is added to
     * the list's existing filters, not swapped in for them.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The scheme must already be on the model; afterCreateNewData sets it from the parent
        // view's custom parameter.
        String srcNum = ((DynamicObject) this.getModel().getValue("scheme")).getString("issrc.number");
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        QFilter filter;
        if (IntegrateProductEnum.NGACCProduct.getNumber().equals(srcNum)) {
            filter = new QFilter("number", "like", "bd_%");
        } else if(IntegrateProductEnum.NGBGMODELProduct.getNumber().equals(srcNum)){
            filter = new QFilter("number","in", getNGACCNumber());
        } else if (IntegrateProductEnum.NGCMMODELProduct.getNumber().equals(srcNum) || IntegrateProductEnum.NGFRMODELProduct.getNumber().equals(srcNum)) {
            filter = new QFilter("number", "in", NGCMAndFRMODELNumber());
        }else {
            filter = new QFilter("number", "like", "ds_%");
        }
        showParameter.getListFilterParameter().getQFilters().add(filter);
    }

    /**
     * Collects member models for an NGBGMODEL source. The path is scheme issrcmodel.id, then
     * bcm_isngmodel.modelsource, then the eb_dataset with that id and its dimension entries, then
     * the Account dimension of the dataset's model in epm_dimension. The set drops any member
     * model that repeats.
     */
    private Set<String> getNGACCNumber(){
        Set<String> dims = new HashSet<>(16);
        Long ngModelId = ((DynamicObject) this.getModel().getValue("scheme")).getLong("issrcmodel.id");
        DynamicObject model = QueryServiceHelper.queryOne("bcm_isngmodel", "id,modelsource", new QFilter("id", QCP.equals, ngModelId).toArray());
        Long modelSourceId = model.getLong("modelsource");
        QFilter modelId = new QFilter("id",QCP.equals,modelSourceId);
        QFilter[] filterModel = {modelId};
        DynamicObjectCollection dimDyns = QueryServiceHelper.query("eb_dataset", "model,entryentity.datasetdim.number,entryentity.datasetdim.name,entryentity.datasetdim.membermodel", filterModel);
        // The query returns one row per dataset dimension entry of a single dataset, so the first
        // row's model serves for all of them.
        long srcModelId = dimDyns.get(0).getLong("model");
        // The Account dimension's member model is added even when the dataset entries do not list
        // it.
        DynamicObject AccountDyn = QueryServiceHelper.queryOne("epm_dimension", "membermodel",
                new QFilter("model", QCP.equals, srcModelId).and(new QFilter("number", QCP.equals,"Account")).toArray());
        dims.add(AccountDyn.getString("membermodel"));
        for (DynamicObject obj : dimDyns) {
            String memberModel = obj.getString("entryentity.datasetdim.membermodel");
            dims.add(memberModel);
        }
        return dims;
    }

    /**
     * Same first two steps as getNGACCNumber, but here modelsource is used as the model id on
     * bcm_dimension, and the member model of every dimension of that model is collected.
     */
    private Set<String> NGCMAndFRMODELNumber(){
        Set<String> dims = new HashSet<>(16);
        Long ngModelId = ((DynamicObject) this.getModel().getValue("scheme")).getLong("issrcmodel.id");
        DynamicObject model = QueryServiceHelper.queryOne("bcm_isngmodel", "id,modelsource", new QFilter("id", QCP.equals, ngModelId).toArray());
        Long modelSourceId = model.getLong("modelsource");
        QFilter modelId = new QFilter("model",QCP.equals,modelSourceId);
        DynamicObjectCollection dimDyns = QueryServiceHelper.query("bcm_dimension", "membermodel", modelId.toArray());
        for (DynamicObject obj : dimDyns) {
            String memberModel = obj.getString("membermodel");
            dims.add(memberModel);
        }
        return dims;

    }

    /**
     * Runs only for a new record. Without a "scheme" custom parameter on the parent view, nothing
     * source-specific happens and only "filter" is hidden.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView parentView = this.getView().getParentView();
        Object customParam = parentView.getFormShowParameter().getCustomParam("scheme");
        if (customParam != null) {
            // The value passed in is resolved to the scheme object, which the next line reads back
            // as a DynamicObject to get the source number.
            this.getModel().setValue("scheme", customParam);
            String srcNum = ((DynamicObject) this.getModel().getValue("scheme")).getDynamicObject("issrc").getString("number");
            // These literal comparisons are case-sensitive, while the enum comparisons below
            // ignore case. NGACC locks number, name and entityform because propertyChanged fills
            // them from asstacttype.
            if (!"NGACC".equals(srcNum)) {
                this.getView().setVisible(Boolean.FALSE, "asstacttype");
            } else {
                this.getView().setEnable(Boolean.FALSE, "number", "name", "entityform");
            }
            // MIDLIB and XEXTEND both replace the entityform picker with the combo. Selecting a
            // combo item then sets entityform through the page cache.
            if ("MIDLIB".equals(srcNum)) {
                this.getView().setVisible(Boolean.FALSE, "entityform", "filter");
                this.initMiddlelibField(customParam);
            }
            if (IntegrateProductEnum.XExtendProduct.getNumber().equalsIgnoreCase(srcNum)) {
                this.getView().setVisible(Boolean.FALSE, "entityform", "filter");
                this.initXExtendField(customParam);
            }
            if (IntegrateProductEnum.NGCMMODELProduct.getNumber().equalsIgnoreCase(srcNum)
                    || IntegrateProductEnum.NGFRMODELProduct.getNumber().equalsIgnoreCase(srcNum)
                    || IntegrateProductEnum.NGBGMODELProduct.getNumber().equalsIgnoreCase(srcNum)) {
                // The remote branch is taken only when the bcm_isngmodel row exists. If the row is
                // missing, entityform stays visible and the local F7 filters apply.
                Long ngModelId = ((DynamicObject) this.getModel().getValue("scheme")).getLong("issrcmodel.id");
                DynamicObject model = QueryServiceHelper.queryOne("bcm_isngmodel",
                        "id,modelsource,usertype,datasource,number,apptype,phonenumber,userurl,password,modelsourcenum",
                        new QFilter("id", QCP.equals, ngModelId).toArray());
                // 跨租户或跨数据中心时从远端获取维度信息
                if (model != null
                        && (!"1".equalsIgnoreCase(model.getString("usertype")) ||
                        !RequestContext.get().getAccountId()
                                .equalsIgnoreCase(model.getString("datasource")))) {
                    // entityform is hidden because a pick in the combo later sets it to the
                    // bcm_model form.
                    this.getView().setVisible(Boolean.FALSE, "entityform", "filter");
                    initCrossTenantAndDataCenter(model, srcNum);
                }
            }
        }
        // "filter" is hidden in every case, whether or not a scheme was passed.
        this.getView().setVisible(Boolean.FALSE, "filter");
    }

    /**
     * Decrypts the stored password, logs in through DimMappingHelper and sends the token as the
     * "accessToken" header. NGCMMODEL and NGFRMODEL post the model number with reportType CM or
     * RPT to the dimensionInfo endpoint. NGBGMODEL posts modelsourcenum and number as modelNumber
     * and dataSetNumber to modelMemberQuery instead.
     */
    private void initCrossTenantAndDataCenter(DynamicObject model, String srcNum) {
        String dataSource = model.getString("datasource");
        String phoneNumber = model.getString("phonenumber");
        KAESEncrypter ken = new KAESEncrypter();
        String password = ken.decode(model.getString("password"));
        String userUrl = model.getString("userurl");

        String loginToken = DimMappingHelper.getLoginTokenWithPass(userUrl, dataSource, phoneNumber, password);
        Map<String, String> requestHeader = new HashMap<>(4);
        requestHeader.put("accessToken", loginToken);
        Map<String, Object> params = new HashMap<>();
        if (IntegrateProductEnum.NGCMMODELProduct.getNumber().equalsIgnoreCase(srcNum)) {
            params.put("number", model.getString("number"));
            params.put("reportType", ApplicationTypeEnum.CM.index);
        } else if (IntegrateProductEnum.NGFRMODELProduct.getNumber().equalsIgnoreCase(srcNum)) {
            params.put("number", model.getString("number"));
            params.put("reportType", ApplicationTypeEnum.RPT.index);
        } else if (IntegrateProductEnum.NGBGMODELProduct.getNumber().equalsIgnoreCase(srcNum)) {
            params.put("modelNumber", model.getString("modelsourcenum"));
            params.put("dataSetNumber", model.getString("number"));
        }
        try {
            String fullUrl;
            if (IntegrateProductEnum.NGBGMODELProduct.getNumber().equalsIgnoreCase(srcNum)) {
                fullUrl = userUrl + "/kapi/app/bgm/modelMemberQuery";
            } else {
                fullUrl = userUrl + "/kapi/app/cm/dimensionInfo";
            }
            String paramStr = JSONObject.toJSONString(params);
            String response = HttpClientUtils.postjson(fullUrl, requestHeader, paramStr, 1000, 1800000);
            ApiResult res = JSONObject.parseObject(response, ApiResult.class);
            // This exception is raised inside the try, so the catch below wraps it again. Callers
            // see the generic message, with this one kept as the cause.
            if (!res.getSuccess()) {
                throw new KDException(BosErrorCode.systemError, "get dimensionInfo error" + res.getMessage());
            }
            // Each element must carry "number", "name" and "membermodel". A missing key fails on
            // toString and ends in the catch block. A repeated number overwrites the map entries
            // but adds a second combo item.
            List<Map<String, Object>> data = (List<Map<String, Object>>) res.getData();
            Map<String, String> itemMapCache = new HashMap<>();
            List<ComboItem> itemList = new ArrayList<>();
            Map<String, String> mapData = new HashMap<>();
            // A null or empty list clears the combo and still caches "entityform4Model" as an
            // empty JSON object.
            if (data != null && !data.isEmpty()) {
                for (Map<String, Object> datum : data) {
                    mapData.put(datum.get("number").toString(), datum.get("membermodel").toString());
                    ComboItem item = new ComboItem();
                    item.setCaption(new LocaleString(datum.get("name").toString()));
                    item.setValue(datum.get("number").toString());
                    itemMapCache.put(datum.get("number").toString(), datum.get("name").toString());
                    itemList.add(item);
                }
            }
            ComboEdit combo = this.getControl("middlelibfield");
            combo.setComboItems(itemList);
            // Maps each dimension number to its member model as JSON. propertyChanged reads it
            // back when "entityform4Middle" is absent, which is true only on this path.
            itemMapCache.put("entityform4Model", JSONObject.toJSONString(mapData));
            // The page cache outlives this request, so a later combo pick can resolve the display
            // name and member model.
            this.getPageCache().put(itemMapCache);
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.systemError, "get dimensionInfo error");
        }
    }

    /**
     * 给集成方案类型是拓展表的类型设置名称下拉框字段
     */
    private void initXExtendField(Object schemeId) {
        // Loads only the scheme's "extendstable" field. An empty table name shows a tip and
        // returns, leaving the combo and the cache unchanged.
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle("bcm_isscheme", "extendstable",
                new QFilter[]{new QFilter("id", QCP.equals, schemeId)});
        String tableName = scheme.getString("extendstable");
        if (StringUtils.isEmpty(tableName)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前集成方案没有设置拓展表，请维护后重试！", "ISBasedataPlugin_11", "fi-bcm-formplugin"));
            return;
        }
        getTableFiled(tableName);

        List<ComboItem> itemlist = new ArrayList<>();
        Map<String, String> itemMapCache = new HashMap<>();
        // Each column name is used as caption, value and cached name, so picking a column later
        // sets both name and number to that column name.
        getTableFiled(tableName).forEach(k -> {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(k));
            item.setValue(k);
            itemMapCache.put(k, k);
            itemlist.add(item);
        });
        ComboEdit combo = this.getControl("middlelibfield");
        combo.setComboItems(itemlist);
        // entityform points at the bcm_structofextend form, and entitynumber at the table name.
        // The "XExtendField" marker tells propertyChanged to lock the number field.
        DynamicObject form = QueryServiceHelper.queryOne("bos_formmeta", "id", QFilter.of("number=?", "bcm_structofextend").toArray());
        itemMapCache.put("entityform4Middle", form.getString("id"));
        itemMapCache.put("entitynumber4Middle", tableName);
        itemMapCache.put("XExtendField", IntegrateProductEnum.XExtendProduct.getNumber());
        this.getPageCache().put(itemMapCache);

    }

    /**
     * Reads column names from information_schema.COLUMNS on the BCMConstant.DBROUTE route. The
     * table name is lowercased and bound as a parameter. An unknown table yields an empty list,
     * and the finally block closes the DataSet even if reading fails.
     */
    private List<String> getTableFiled(String tableName) {
        List<String> tableFiled = new ArrayList<>(16);
        String sql = "select COLUMN_NAME from information_schema.COLUMNS where table_name = ?;";
        DataSet dataSet= DB.queryDataSet("getTableFiled",BCMConstant.DBROUTE,sql,new Object[]{tableName.toLowerCase()});
        try {
            while (dataSet.hasNext()) {
                String name = dataSet.next().getString("COLUMN_NAME");
                tableFiled.add(name);
            }
        } finally {
            dataSet.close();
        }
        return tableFiled;
    }

    /**
     * 为中间表类型方案的实体字段设置下拉框选项。
     * 该方法通过查询集成方案中的中间表配置，动态设置实体字段的下拉选项。
     *
     * @param schemeid 集成方案的ID，用于查询相关的中间表配置
     */
    private void initMiddlelibField(Object schemeid) {
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle("bcm_isscheme", "middlelib",
                new QFilter[]{new QFilter("id", QCP.equals, schemeid)});
        // "middlelib" refers to entity metadata, and its number is used as the entity type name.
        // When no middle library is chosen, a tip is shown and the combo stays unfilled.
        DynamicObject metadata = scheme.getDynamicObject("middlelib");
        if (metadata == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("当前集成方案没有选择中间表，请维护后重试！", "ISBasedataPlugin_3", "fi-bcm-formplugin"));
            return;
        }
        String middle = metadata.getString("number");

        Map<String, String> itemMapCache = new HashMap<>();
        List<ComboItem> itemlist = new ArrayList<>();
        // Every field of the entity type becomes an option: the key is the field name and the
        // caption is its display name. The cache maps the key to the display text so
        // propertyChanged can set "name".
        EntityMetadataCache
                .getDataEntityType(middle).getAllFields().forEach((k, v) -> {
                    ComboItem item = new ComboItem();
                    item.setCaption(v.getDisplayName());
                    item.setValue(k);
                    itemMapCache.put(k, v.getDisplayName().toString());
                    itemlist.add(item);
                });
        ComboEdit combo = this.getControl("middlelibfield");
        combo.setComboItems(itemlist);
        // The presence of "entityform4Middle" is what sends propertyChanged down the
        // middle-library path instead of the remote-model path.
        itemMapCache.put("entityform4Middle", metadata.getString("id"));
        itemMapCache.put("entitynumber4Middle", metadata.getString("number"));
        this.getPageCache().put(itemMapCache);
    }

    /**
     * Runs when a saved record is opened. For records that are not system records, entityform is
     * rebuilt from entitynumber and fields are locked per source. NGACC then locks the identifying
     * fields, other sources hide asstacttype, and "filter" is always hidden.
     */
    @Override
    public void afterLoadData(EventObject e) {

        IDataModel model = this.getModel();
        Object isSys = model.getValue("issys");
        String srcNum = ((DynamicObject) this.getModel().getValue("scheme")).getString("issrc.number");
        if (!(Boolean) isSys) {
            String entityNumber = (String) model.getValue("entitynumber");
            DynamicObject form = QueryServiceHelper.queryOne("bos_formmeta", "id",
                    QFilter.of("number=?", entityNumber).toArray());
            if (form != null) {
                model.setValue("entityform", form.getString("id"));
                // Restoring entityform from stored data should not count as a user edit, so the
                // dirty flag is cleared again.
                model.setDataChanged(false);
            }
            if ("XEXTEND".equals(srcNum)) {
                this.getView().setEnable(Boolean.valueOf(false),
                        new String[]{"entityform", "number", "name"});
                this.getView().setVisible(false, new String[]{"middlelibfield", "save"});
            } else {
                // When BaseDataRefrenceHelper reports the record as referenced, entityform, number
                // and name are locked and save is hidden. For example, a record already used
                // elsewhere opens read-only in those fields.
                boolean isRefrence = BaseDataRefrenceHelper.isRefrenced((BasedataEntityType) model.getDataEntityType(), model.getValue("id"));
                this.getView().setEnable(Boolean.valueOf(!isRefrence),
                        new String[]{"entityform", "number", "name"});
                this.getView().setVisible(!isRefrence, new String[]{"save"});
            }
            // Placed after the reference check so that, for MIDLIB, entityform stays locked even
            // when the record is not referenced.
            if ("MIDLIB".equals(srcNum)) {
                this.getView().setVisible(false, new String[]{"middlelibfield"});
                this.getView().setEnable(Boolean.valueOf(false),
                        new String[]{"entityform"});
            }
        }
        if ("NGACC".equals(srcNum)) {
            this.getView().setEnable(Boolean.FALSE, "number", "name", "entityform");
        } else {
            this.getView().setVisible(Boolean.FALSE, "asstacttype");
        }
        this.getView().setVisible(Boolean.FALSE, "filter");
    }

    /**
     * Validates Save operations in order: required fields, then the number pattern, then a trial
     * query with the filter. Each failure cancels the save and shows one tip.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        if (source instanceof Save) {
            IDataModel model = this.getModel();
            String filter = (String) model.getValue("filter");
            String number = (String) model.getValue("number");
            String name = ((OrmLocaleValue) model.getValue("name")).getLocaleValue();
            String entityNumber = (String) model.getValue("entitynumber");

            // Each missing field appends a label that ends in an enumeration comma. The last
            // character is then swapped for a full stop. For example, with number and entitynumber
            // missing, the prompt lists those two labels and ends with "。".
            StringBuilder errMsg = new StringBuilder(ResManager.loadKDString("请填写", "ISBasedataPlugin_7", "fi-bcm-formplugin"));
            if (number == null || number.isEmpty()) {
                errMsg.append(ResManager.loadKDString("“编码”、", "ISBasedataPlugin_8", "fi-bcm-formplugin"));
                args.setCancel(true);
            }
            if (name == null || name.isEmpty()) {
                errMsg.append(ResManager.loadKDString("“名称”、", "ISBasedataPlugin_9", "fi-bcm-formplugin"));
                args.setCancel(true);
            }
            if (entityNumber == null || entityNumber.isEmpty()) {
                errMsg.append(ResManager.loadKDString("“实体标识”、", "ISBasedataPlugin_10", "fi-bcm-formplugin"));
                args.setCancel(true);
            }
            if (args.isCancel()) {
                errMsg.replace(errMsg.length() - 1, errMsg.length(), "。");
                this.getView().showTipNotification(errMsg.toString());
                return;
            }
            // Runs only after all required fields are present, so doNumberCheck never sees null or
            // an empty string here.
            if (!doNumberCheck(number)) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "编码不可包含数字，字母，中划线和下划线以外的字符，请修改后重试。", "ISBasedataPlugin_6",
                        "fi-bcm-formplugin"));
                args.setCancel(true);
                return;
            }

            // The filter is tested only when both the filter and entitynumber are set. The query
            // result is discarded; a parse or query exception alone cancels the save and its
            // message is shown.
            if (!kd.fi.bcm.fel.common.StringUtils.isEmpty(filter) && !kd.fi.bcm.fel.common.StringUtils.isEmpty(entityNumber)) {
                try {
                    QueryServiceHelper.queryOne(entityNumber, "id, number", QFilter.of(filter).toArray());
                } catch (Exception e) {
                    args.setCancel(true);
                    this.getView().showTipNotification(
                            String.format(ResManager.loadKDString("过滤条件设置错误：%s", "ISBasedataPlugin_4", "fi-bcm-formplugin"), e.getMessage()));
                }
            }
        }
    }

    /**
     * The whole number must match one or more of [A-Za-z0-9_] or "-", since Java's \w is
     * ASCII-only by default. For example, "A-01_x" passes while "A 01" and Chinese characters
     * fail.
     */
    private Boolean doNumberCheck(String name) {
        Pattern pattern;
        Matcher matcher;
        String regEx = "^[\\w-]+$";
        pattern = Pattern.compile(regEx);
        matcher = pattern.matcher(name);
        if (!matcher.matches()) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Logs every "save" whether or not it succeeded. The description has the form "model:
     * <shownumber>, scheme: <number>, number: <number>, <save label>", followed by the status
     * text.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (operateKey.equals(SAVE)) {
            DynamicObject scheme = (DynamicObject) this.getModel().getValue("scheme");
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            String entityNumber = (String) this.getModel().getValue("number");
            String result = "model: " + scheme.getString("model.shownumber") + ", scheme: " + scheme.getString("number") + ", number: " + entityNumber + ", " + getOperationMaintainBasicData();
            if (operationResult.isSuccess()) {
                // Uses the three-argument writeLog, so the log is tied to the scheme's model id
                // rather than to this record's id.
                writeLog(getOperationMaintainBasicData(), result + getOperationStstusSuccess(), scheme.getLong("model.id"));
            } else {
                writeLog(getOperationMaintainBasicData(), result + getOperationStstusFail(), scheme.getLong("model.id"));
            }
        }
    }

    /**
     * Keeps number, name, entitynumber and entityform in step with the two pickers. Clearing a
     * picker clears the fields it fills.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        switch (key) {
            case "asstacttype":
                Object newValue = this.getModel().getValue("asstacttype");
                if (newValue == null) {
                    this.getModel().setValue("name", null);
                    this.getModel().setValue("number", null);
                    this.getModel().setValue("entityform", null);
                    break;
                }
                // Name and number are copied from the selected asstacttype. entityform is then
                // looked up by its valuesource number in bos_formmeta and is left unchanged when
                // no form matches.
                this.getModel().setValue("name", ((DynamicObject) newValue).getString("name"));
                this.getModel().setValue("number", ((DynamicObject) newValue).getString("number"));

                String entityForm = ((DynamicObject) newValue).getString("valuesource.number");
                QFilter filter = new QFilter("number", "=", entityForm);
                DynamicObject entity = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta", "id",
                        new QFilter[]{filter});
                if (entity != null) {
                    this.getModel().setValue("entityform", entity.get("id"));
                }

                break;
            // The combo value is a field key, a column name or a dimension number, depending on
            // which init method filled it. It is used both as the new number and as the cache key
            // for the display name.
            case "middlelibfield":
                Object fieldValue = this.getModel().getValue("middlelibfield");
                if (fieldValue == null) {
                    this.getModel().setValue("name", null);
                    this.getModel().setValue("number", null);
                    this.getModel().setValue("entitynumber", null);
                    this.getModel().setValue("entityform", null);
                    break;
                }
                this.getModel().setValue("name", this.getPageCache().get((String) fieldValue));
                this.getModel().setValue("number", fieldValue);
                // Only the remote-model path leaves "entityform4Middle" uncached. Its entitynumber
                // comes from the JSON member-model map, and entityform is always the bcm_model
                // form.
                if (this.getPageCache().get("entityform4Middle") == null) {
                    this.getModel().setValue("entitynumber",
                            JSON.parseObject(this.getPageCache().get("entityform4Model"), HashMap.class)
                                    .get(fieldValue));
                    DynamicObject form = QueryServiceHelper.queryOne("bos_formmeta", "id",
                            QFilter.of("number=?", "bcm_model").toArray());
                    // Only this path sets entityform between beginInit and endInit; the
                    // middle-library path below sets it normally.
                    this.getModel().beginInit();
                    this.getModel().setValue("entityform", form.getString("id"));
                    this.getModel().endInit();
                    break;
                }
                this.getModel().setValue("entitynumber", this.getPageCache().get("entitynumber4Middle"));
                this.getModel().setValue("entityform", this.getPageCache().get("entityform4Middle"));
                break;
            // Fires also when the combo sets number. After an extend-table column is picked, the
            // number field becomes read-only, while other sources never lock it here.
            case "number":
                if (this.getPageCache().get("XExtendField") != null && this.getPageCache().get("XExtendField").equals(IntegrateProductEnum.XExtendProduct.getNumber())) {
                    this.getView().setEnable(Boolean.FALSE, "number");
                }
                break;
            default:
                break;
        }
    }

    /**
     * The entity name of the form's data type; both writeLog overloads pass it as the business
     * entity of the log.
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
     * Logs against this record's own id, which is cast to Long from the model.
     */
    @Override
    public void writeLog(String opName, String opDescriotion) {
        IDataModel model = this.getModel();
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, (Long) model.getValue("id"), getBizEntityNumber());
        logService.addLog(logInfo);
    }

    /**
     * Same as the overload above, except the caller chooses the id; afterDoOperation passes the
     * scheme's model id.
     */
    public void writeLog(String opName, String opDescription, Long modelId) {
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescription, modelId, getBizEntityNumber());
        logService.addLog(logInfo);
    }

    /**
     * Builds "objNumber objName,opName" and appends the result, localized under a fixed resource
     * key with the passed text as its default.
     */
    public void writeOperationLog(String opName, String objNumber, String objName, String result) {
        writeLog(opName, objNumber + " " + objName + "," + opName + ResManager.loadKDString(result, "AbstractBaseFormPlugin_5", "fi-bcm-formplugin"));
    }

    /**
     * Same as above without the object number and name, so the description is just the operation
     * name followed by the localized result.
     */
    public void writeOperationLog(String opName, String result) {
        writeLog(opName, opName + ResManager.loadKDString(result, "AbstractBaseFormPlugin_5", "fi-bcm-formplugin"));
    }

}
