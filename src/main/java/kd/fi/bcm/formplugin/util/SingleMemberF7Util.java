/*
 * Builds and configures single-member F7 selector controls for dimension members, and checks and
 * caches the user's member permissions for them. The two cacheSingleMemberF7ByModelId methods
 * reach the view's cacheControls map through reflection and store a newly built selector under
 * each F7 key. The create methods load the dimension, choose a selector subclass through getBdEdit
 * or LTreeRListEdit, and attach a model, leaf and permission filter. The page-cache entries
 * "modelPrem" and "<f7Key>Prem", written by cacheModelPrem, getAndCacheDimPrem and cacheDimPrem,
 * are read back by isSureReturn. Writing them first spares isSureReturn a permission query.
 */
package kd.fi.bcm.formplugin.util;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.disclosure.enums.DmDimMemberEntityEnum;
import kd.fi.bcm.business.exchangeRate.ExchageRateServiceHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.adjust.report.BasedataEditSingleMemberF74NoLeaf;
import kd.fi.bcm.formplugin.adjust.report.BasedataEditSingleMemberF74Root;
import kd.fi.bcm.formplugin.adjust.report.BasedataEditSingleMemberF7Custom;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.database.LTreeRListEdit;
import kd.fi.bcm.formplugin.disclosure.report.BasedataEditSingleMemberF7Dm;
import kd.fi.bcm.formplugin.exchangeRate.BasedataEditSingleMemberF7Ext;
import kd.fi.bcm.formplugin.invest.sheet.BaseDataEditSingleMemberF7ExtDim;

/**
 * Holds only static helpers and one constant key, so it keeps no state between calls.
 */
public class SingleMemberF7Util {
    /**
     * Every key gets a selector for the same dimension. If the view's class hierarchy has no
     * cacheControls field, the method does nothing and does not report it.
     */
    public static void cacheSingleMemberF7ByModelId(IFormView view, IDataModel iDataModel, long modelId, long dimId, List<String> f7Keys, ISingleMemberF7Handle handle) {
        Field field = getClassField((view).getClass(), "cacheControls");
        if (field != null) {
            ReflectionUtils.makeAccessible(field);
            try {
                Map<String, Control> ctrls = (Map<String, Control>) field.get(view);
                // Evaluating the method reference throws NullPointerException when handle is null.
                // Each selector then forwards its before-select event to handle.
                BeforeF7SelectListener beforeF7SelectListener = handle::beforeSingleMemberF7Select;
                for (String f7Key : f7Keys) {
                    // put replaces any control already cached under the same key. The
                    // seven-argument overload builds a COMMON-type selector that returns full
                    // members rather than ids only.
                    ctrls.put(f7Key, createBasedataEditSingleMemberF7(view, iDataModel, modelId, dimId, f7Key , beforeF7SelectListener, false));
                }
            } catch (IllegalArgumentException | IllegalAccessException e) {
                // Reflection failures are rethrown unchecked, so callers need no checked-exception
                // handling.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Pairs dimIds and f7Keys by index. f7Keys must hold at least dimIds.size() entries, or get
     * throws IndexOutOfBoundsException, and any extra keys are ignored.
     */
    public static void cacheSingleMemberF7ByModelId(IFormView view, IDataModel iDataModel, long modelId, List<Long> dimIds, List<String> f7Keys, ISingleMemberF7Handle handle) {
        Field field = getClassField(view.getClass(), "cacheControls");
        if (field != null) {
            ReflectionUtils.makeAccessible(field);
            try {
                Map<String, Control> ctrls = (Map<String, Control>) field.get(view);
                BeforeF7SelectListener beforeF7SelectListener = handle::beforeSingleMemberF7Select;
                for (int i=0; i<dimIds.size(); i++) {
                    String key = f7Keys.get(i);
                    BasedataEditSingleMemberF7  f7 = createBasedataEditSingleMemberF7(view, iDataModel, modelId, dimIds.get(i), key, beforeF7SelectListener, false);
                    // Only the key that equals the entity dimension's number, compared without
                    // case, gets the fuzzy-search filter. Other keys are cached unchanged.
                    if (DimTypesEnum.ENTITY.getNumber().equalsIgnoreCase(key)) {
                        // keep only entities whose consolidation scheme is enabled in this model
                        f7.addBasedataFuzzySearchListener(event -> {
                            // This query runs each time a fuzzy search fires, so the set of
                            // enabled schemes reflects current data rather than the state when the
                            // selector was built.
                            QFilter[] qFilters = new QFilter("model", "=", modelId).and("isenable", "=", "1").toArray();
                            Set<String> cslchemes = QueryServiceHelper.query("bcm_cslscheme", "number", qFilters).stream().map(dyn -> dyn.getString("number")).collect(Collectors.toSet());
                            List<Object> queryData = event.getQueryData();
                            if(!CollectionUtil.isEmpty(queryData)){
                                // Each row is a List whose first element is the member id. For
                                // example, a row whose member has cslscheme "A" is removed when
                                // "A" is not among this model's enabled scheme numbers.
                                queryData.removeIf(data -> !cslchemes.contains(MemberReader.findEntityMemberById(modelId,LongUtil.toLong(((List)data).get(0))).getProperty("cslscheme")));
                            }
                        });
                    }
                    ctrls.put(key, f7);
                }
            } catch (IllegalArgumentException | IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Searches declared fields, private ones included, starting at clazz and then each superclass.
     * The match nearest the subclass wins, and null is returned when no class up to Object
     * declares the name.
     */
    public static Field getClassField(Class<?> clazz, String fieldName) {
        Field field = null;
        Field[] fields = clazz.getDeclaredFields();
        for (Field f : fields) {
            if (fieldName.equals(f.getName())) {
                field = f;
                break;
            }
        }
        // Stopping at Object ends the recursion, because Object has no superclass to search.
        if (field == null && clazz != Object.class) {
            field = getClassField(clazz.getSuperclass(), fieldName);
        }
        return field;
    }

    /**
     * Unlike the create methods, this queries no dimension and sets no entity or QFilter; it
     * configures the selector from the dimension number alone. Intercompany, or any number outside
     * DimTypesEnum while BCMTreeUtils.getMaxCount(0L) is above zero, gets LTreeRListEdit. Every
     * other case takes the subclass for type.
     */
    public static BasedataEditSingleMemberF7 getBasedataEditSingleMemberF7(IFormView view, IDataModel iDataModel, Long modelId, String dimNumber, String f7Key, BeforeF7SelectListener beforeF7SelectListener, boolean isOnlyReturnId, SingleF7TypeEnum type) {
        BasedataEditSingleMemberF7 bdEdit;
        if (DimTypesEnum.INTERCOMPANY.getNumber().equalsIgnoreCase(dimNumber)
                || (!DimTypesEnum.include(dimNumber) && BCMTreeUtils.getMaxCount(0L) > 0)) {
            bdEdit = new LTreeRListEdit();
        } else {
            bdEdit = getBdEdit(type);
        }
        bdEdit.setKey(f7Key);
        bdEdit.setFieldKey(f7Key);
        bdEdit.setF7Name(f7Key);
        bdEdit.setView(view);
        bdEdit.setModel(iDataModel);
        bdEdit.setOnlyReturnId(isOnlyReturnId);
        bdEdit.setDisplayProp("name");
        bdEdit.setDimNumber(dimNumber);
        bdEdit.setType(type);
        // Only when the bound property belongs to an entry does the selector receive that entry's
        // name as its entry key. Header fields leave the entry key unset.
        if (bdEdit.getProperty() != null) {
            IDataEntityType parentProperty = bdEdit.getProperty().getParent();
            if (parentProperty instanceof EntryType) {
                bdEdit.setEntryKey(parentProperty.getName());
            }
        }
        // A null modelId leaves the selector's model id at whatever default it has.
        if (modelId != null) {
            bdEdit.setModelId(modelId);
        }
        if (beforeF7SelectListener != null) {
            bdEdit.addBeforeF7SelectListener(beforeF7SelectListener);
        }
        return bdEdit;
    }

    /**
     * Whenever the form's show parameters hold any non-null value under this key,
     * createBaseDataEditSingleMemberF7 builds no permission filter.
     */
    public static final String NOT_PERM_FILTER ="isNotPermFilterF7";
    /**
     * The filter comes from the per-model permission service and is applied to the member's "id"
     * field.
     */
    public static QFilter getPermissionFilter(String entityName, long dimensionId, long modelId) {
        return PermissionServiceImpl.getInstance(modelId).getReadOrWritePermFilter(dimensionId, entityName, "id");
    }

    /**
     * Stores "true" or "false" as text under "modelPrem". isSureReturn skips its checks only on
     * the exact text "true", so a missing entry leads to a full permission check.
     */
    public static Boolean cacheModelPrem(IPageCache iPageCache, Long modelId, ApplicationTypeEnum application){
        Boolean isModelPerm=false;
        if (MemberPermHelper.getLimitedModelListByUser(application).contains(modelId)){isModelPerm=true;}
        iPageCache.put("modelPrem",String.valueOf(isModelPerm));
        return isModelPerm;
    }

    /**
     * The map is cached as serialized bytes under f7Key plus "Prem". For example, key "entity" is
     * stored as "entityPrem", where isSureReturn looks for it.
     */
    public static Map<Long, Integer> getAndCacheDimPrem(IPageCache iPageCache,String f7Key, String entityName, long dimensionId, Object modelId){
        Map<Long, Integer> permissionMap = MemberPermHelper.getMemberPermission(entityName, dimensionId, modelId);
        iPageCache.put(f7Key+"Prem",ObjectSerialUtil.toByteSerialized(permissionMap));
        return permissionMap;
    }
    /**
     * Loads the requested dimensions of the model and caches a permission map for each one found.
     * The cache key is the dimension number in lower case, so a dimension numbered "Account" is
     * cached as "accountPrem".
     */
    public static void cacheDimPrem(IPageCache iPageCache,Object modelId,List<String> numbers){

        QFilter modelFilter = new QFilter("model", "=", LongUtil.toLong(modelId));
        QFilter numberFilter = new QFilter("number", "in", UserSelectUtil.getStandardDimKeys(numbers));
        DynamicObject[] dims = QueryServiceHelper.query("bcm_dimension", "id,number,name,dseq,memberform", new QFilter[]{modelFilter, numberFilter}).toArray(new DynamicObject[0]);
        for (DynamicObject dim : dims) {
            getAndCacheDimPrem(iPageCache,dim.getString("number").toLowerCase(Locale.ENGLISH), dim.getString("memberform"), dim.getLong("id"), modelId);
        }
    }

    /**
     * 判断是否返回成员
     */
    public static Boolean isSureReturn(IPageCache iPageCache,String f7Key,DynamicObject newValue,Boolean isOnlyLeaf){
        // No check is made, and true is returned, when model permission is cached as "true", when
        // there is no value, or when the id is a dimension system variable.
        if (!"true".equals(iPageCache.get("modelPrem")) && newValue!=null && !SystemVarsEnum.isDimVars(newValue.getString("id"))) {
            // A member whose type lacks a "model" property is reloaded in full by primary key, so
            // that the model id can be read on the next line.
            if (newValue.getDynamicObjectType().getProperties().get("model") == null) {
                newValue = BusinessDataServiceHelper.loadSingleFromCache(newValue.getPkValue(), newValue.getDynamicObjectType().getName());
            }
            Long modelId = newValue.getDynamicObject("model").getLong("id");
            Map<Long, Integer> permissionMap;
            String prem=iPageCache.get(f7Key+"Prem");
            if (StringUtils.isEmpty(prem)) {
                Long dimensionId = newValue.getLong("dimension.id");
                // A null or zero dimension id means the selected member carries no dimension, so
                // the member cannot be checked and the method raises a business error.
                if (dimensionId==null || dimensionId == 0L) {
                    throw new KDBizException(ResManager.loadKDString("F7未返回维度id。", "SingleMemberF7Util_0", "fi-bcm-formplugin", new Object[0]));
                }
                // The dimension's membermodel is used as the entity name. The computed map is
                // cached, so later calls with the same f7Key deserialize it rather than query
                // again.
                DynamicObject dimension = QueryServiceHelper.queryOne("bcm_dimension", "id,membermodel", new QFilter[]{new QFilter("id", "=", dimensionId)});
                permissionMap =getAndCacheDimPrem(iPageCache,f7Key, dimension.getString("membermodel"), dimensionId,modelId);
            }else{
                permissionMap= (Map<Long, Integer>) ObjectSerialUtil.deSerializedBytes(prem);
            }
            // A member absent from the map is rejected. A present member passes when its value is
            // not NOPERM, and also, when isOnlyLeaf is true, only if it is a leaf, so a permitted
            // non-leaf member with isOnlyLeaf set returns false.
            Integer permission = permissionMap.get(newValue.getLong("id"));
            if (permission == null) { return false;
            } else if (PermEnum.NOPERM.getValue() != permission && (!isOnlyLeaf || newValue.getBoolean("isleaf"))) {
                return true;
            }
            return false;
        }
        return true;
    }


    /**
     * Throws when the dimension id is unknown. isExtDimension forces the member entity to
     * bcm_structofextend. Intercompany, or a user-defined member tree while
     * BCMTreeUtils.getMaxCount(0L) is above zero, gets LTreeRListEdit; every other case takes the
     * subclass for type.
     */
    public static BasedataEditSingleMemberF7 createBaseDataEditSingleMemberF7(IFormView view, IDataModel iDataModel, Long modelId, Long dimId, String f7Key, BeforeF7SelectListener beforeF7SelectListener, boolean isOnlyReturnId, SingleF7TypeEnum type,boolean isExtDimension) {
        DynamicObject dimObj = MemberReader.getDimensionDynById(dimId);
        if (dimObj == null) {
            throw new KDBizException("not found dimension:{dimId:" + dimId + ";modelId:" + modelId + ";f7Key:" + f7Key + "}");
        }
        String memberModel = isExtDimension ? "bcm_structofextend" :dimObj.getString("membermodel");
        String dimNumber = dimObj.getString("number");
        BasedataEditSingleMemberF7 bdEdit;
        if (DimTypesEnum.INTERCOMPANY.getNumber().equalsIgnoreCase(dimNumber) || ("bcm_userdefinedmembertree".equals(memberModel) && BCMTreeUtils.getMaxCount(0L) > 0)) {
            bdEdit = new LTreeRListEdit();
        }else {
            bdEdit = getBdEdit(type);
        }
        // The default title is set only when the chosen subclass has not already set one.
        if (StringUtils.isEmpty(bdEdit.getF7title())) {
            bdEdit.setF7title(ResManager.loadKDString("成员选择","BCMBaseFunction_0","fi-bcm-formplugin", new Object[0]));
        }
        bdEdit.setKey(f7Key);
        bdEdit.setFieldKey(f7Key);
        bdEdit.setModelId(modelId);
        bdEdit.setDimId(dimId);
        bdEdit.setF7Name(f7Key);
        // The dimension's dseq becomes the selector's F7 value.
        bdEdit.setF7Value(dimObj.getInt("dseq"));
        bdEdit.setEntity(memberModel);
        bdEdit.setView(view);
        bdEdit.setOnlyReturnId(isOnlyReturnId);
        bdEdit.setModel(iDataModel);
        bdEdit.setDisplayProp("name");
        // The filter always limits members to the model. Entity trees also drop exchange-rate
        // members, and only LEAF and NOLEAF add an isleaf condition; ROOT, CUSTOM, COMMON and the
        // other types add none.
        QFilter filter = new QFilter("model", "=", modelId);
        if ("bcm_entitymembertree".equals(memberModel)) {
            filter.and(new QFilter("isexchangerate", "=", "0"));
        }
        switch (type) {
            case LEAF:
                filter.and(new QFilter("isleaf", "=", true));
                break;
            case NOLEAF:
                filter.and(new QFilter("isleaf", "=", false));
                break;
        }
        // permissonFilter is null when the form carries the NOT_PERM_FILTER parameter. Otherwise
        // it is the user's read-or-write filter for this dimension.
        QFilter permissonFilter= (view.getFormShowParameter().getCustomParam(NOT_PERM_FILTER)==null)?getPermissionFilter(memberModel,dimId,modelId):null;
        filter.and(permissonFilter);
        bdEdit.setQFilter(filter);
        if (beforeF7SelectListener != null) {
            bdEdit.addBeforeF7SelectListener(beforeF7SelectListener);
        }
        return bdEdit;
    }

    /**
     * Variant for disclosure models. Ext dimensions are read from bcm_dimension_ext, but modelType
     * 2 overrides that choice with epm_dimension. Outside ext dimensions, the member entity is
     * mapped through DmDimMemberEntityEnum. This variant sets no default title and adds no
     * permission filter.
     */
    public static BasedataEditSingleMemberF7 createBaseDataEditSingleMemberF7Dm(IFormView view, IDataModel iDataModel, Long modelId, Long dimId, String f7Key, BeforeF7SelectListener beforeF7SelectListener, boolean isOnlyReturnId, SingleF7TypeEnum type,boolean isExtDimension,int modelType) {
        String formDimension = isExtDimension ? "bcm_dimension_ext" :  "bcm_dimension";
        if(2 == modelType) {
            formDimension = "epm_dimension";
        }
        DynamicObject dimObj = BusinessDataServiceHelper.loadSingleFromCache(formDimension, "id,number,name,dseq,membermodel", new QFilter[]{new QFilter("id", "=", dimId)});
        if (dimObj == null) {
            throw new KDBizException("not found dimension:{dimId:" + dimId + ";modelId:" + modelId + ";f7Key:" + f7Key + "}");
        }
        String memberModel = isExtDimension ? "bcm_structofextend" :DmDimMemberEntityEnum.getNewEntityNum(dimObj.getString("membermodel"));
        BasedataEditSingleMemberF7 bdEdit =getBdEdit(type);
        bdEdit.setKey(f7Key);
        bdEdit.setFieldKey(f7Key);
        bdEdit.setModelId(modelId);
        bdEdit.setDimId(dimId);
        bdEdit.setF7Name(f7Key);
        bdEdit.setF7Value(dimObj.getInt("dseq"));
        bdEdit.setEntity(memberModel);
        bdEdit.setView(view);
        bdEdit.setOnlyReturnId(isOnlyReturnId);
        bdEdit.setModel(iDataModel);
        bdEdit.setDisplayProp("name");
        // The model, exchange-rate and leaf conditions are built into modelFilter here and then
        // set on bdEdit.
        QFilter modelFilter = new QFilter("model", "=", modelId);
        // The helper receives modelFilter together with the member entity and may add its
        // exchange-rate plan condition to it in place, before the leaf condition.
        ExchageRateServiceHelper.delExchangeRatePlanFilter(modelFilter,memberModel);
        switch (type){
            case LEAF:
                modelFilter.and(new QFilter("isleaf", "=", true)) ;
                break;
            case NOLEAF:
                modelFilter.and(new QFilter("isleaf", "=", false)) ;
                break;
        }
        bdEdit.setQFilter(modelFilter);
        if (beforeF7SelectListener != null) {
            bdEdit.addBeforeF7SelectListener(beforeF7SelectListener);
        }
        return bdEdit;
    }


    /**
     * Keeps isExtDimension false, so the member entity always comes from the dimension's own
     * membermodel.
     */
    public static BasedataEditSingleMemberF7 createBasedataEditSingleMemberF7(IFormView view, IDataModel iDataModel, Long modelId, Long dimId, String f7Key, BeforeF7SelectListener beforeF7SelectListener, boolean isOnlyReturnId,SingleF7TypeEnum type) {
        return createBaseDataEditSingleMemberF7(view, iDataModel,modelId,dimId,f7Key,beforeF7SelectListener, isOnlyReturnId, type,false);
    }

    /**
     * Custom data is set after construction, so listeners and filters are already attached when it
     * is applied.
     */
    public static BasedataEditSingleMemberF7 createBasedataEditSingleMemberF7(IFormView view, IDataModel iDataModel, Long modelId, Long dimId, String f7Key, BeforeF7SelectListener beforeF7SelectListener, boolean isOnlyReturnId, SingleF7TypeEnum type, Map<String, Object> customParam) {
        BasedataEditSingleMemberF7 baseDataEditSingleMemberF7 = createBaseDataEditSingleMemberF7(view, iDataModel,modelId,dimId,f7Key,beforeF7SelectListener, isOnlyReturnId, type,false);
        baseDataEditSingleMemberF7.setCustomData(customParam);
        return baseDataEditSingleMemberF7;
    }

    /**
     * Defaults the type to COMMON, which getBdEdit maps to the base selector class.
     */
    public static BasedataEditSingleMemberF7 createBasedataEditSingleMemberF7(IFormView view, IDataModel iDataModel, Long modelId, Long dimId, String f7Key, BeforeF7SelectListener beforeF7SelectListener, boolean isOnlyReturnId) {
        return createBasedataEditSingleMemberF7(view, iDataModel, modelId, dimId, f7Key, beforeF7SelectListener, isOnlyReturnId,SingleF7TypeEnum.COMMON);
    }



    /**
     * LEAF gets the exchange-rate extension class. COMMON, and any other type without a case here,
     * falls to the base class.
     */
    public static BasedataEditSingleMemberF7 getBdEdit(SingleF7TypeEnum type){
        switch (type){
            case LEAF:
                return new BasedataEditSingleMemberF7Ext();
            case NOLEAF :
                return new BasedataEditSingleMemberF74NoLeaf();
            case ROOT:
                return new BasedataEditSingleMemberF74Root();
            case CUSTOM:
                return new BasedataEditSingleMemberF7Custom();
            case EXT_DIM:
                return new BaseDataEditSingleMemberF7ExtDim();
            case DM:
                return new BasedataEditSingleMemberF7Dm();
            default:
                return new BasedataEditSingleMemberF7();
        }
    }

    /**
     * Callers implement this to adjust the selector just before it opens. The cache methods wrap
     * it as a BeforeF7SelectListener through a method reference.
     */
    public interface ISingleMemberF7Handle {
        void beforeSingleMemberF7Select(BeforeF7SelectEvent event);
    }

}
