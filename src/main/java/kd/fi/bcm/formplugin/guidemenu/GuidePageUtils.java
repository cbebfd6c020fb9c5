/*
 * Static helpers that let pages opened from the guide share one context of model, scenario, year,
 * period, currency, consolidation scheme and entity. Filter values move between form models and id
 * maps, and getCommonInfo reads the shared context from a serialized custom parameter or, failing
 * that, from the main view's filters. openApp resolves the app and page id and hands off to
 * openMenuPage, which builds a FormShowParameter, fills its fields by reflection and shows it in
 * the "tabpageap" container. resetGuideMenuBaseInfos syncs bcm_menubase records with the visible
 * menus and Qing menus of the "cm" app in one transaction, deleting records that no longer match
 * any menu.
 */
package kd.fi.bcm.formplugin.guidemenu;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.permission.UserDistributeServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.business.template.TemplatePermCrossUtil;
import kd.fi.bcm.common.enums.GuideCustomSetEmum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;

public class GuidePageUtils {
    /**
     * Keys used three ways: as model field names in getFilterMap and loadFilterMapF7, and as
     * property names in getUserSelectMap; "entity" is kept out of this list and handled separately
     * by each method.
     */
    private static final String[] FILTERS = new String[]{"model", "scenario", "year", "period", "currency", "cslscheme"};
    private static Log LOGGER = LogFactory.getLog(GuidePageUtils.class);
    /**
     * Custom-parameter key whose map openMenuPage merges with the menu's own parameters.
     */
    public static final String CUSTOMPARAMETERS = "customparameters";
    /**
     * Custom-parameter key whose mere presence makes isFromGuide return true.
     */
    public static final String FROM_GUIDE_PAGE = "from_guide_page";
    /**
     * Custom-parameter key holding the serialized shared context that getCommonInfo deserializes.
     */
    public static final String COMMON_GUIDE_PAGE = "common_guide_page";
    /**
     * Prefix for the guide page ids that openApp builds; openMenuPage later assigns the result to
     * the shown form.
     */
    private static final String GUIDEMAIN = "&guidemain";
    private static final String PAGEID = "pageId";

    //从当前页面上获取条件控件参数
    public static Map<String, Long> getFilterMap(IFormView view, boolean isCheckBlank) {
        // Stores each filled F7 field's id under its field key. With isCheckBlank, the first empty
        // field makes the whole result null; without it, empty fields are left out. For example,
        // model id 100 with scenario empty and isCheckBlank false gives {model=100, entity=...}.
        Map<String, Long> filterMap = Maps.newHashMapWithExpectedSize(FILTERS.length);
        DynamicObject filterData = null;
        for (String filter : FILTERS) {
            filterData = (DynamicObject) view.getModel().getValue(filter);
            if (filterData == null) {
                if (isCheckBlank) {    //校验是否存在为null的值
                    return null;
                }
            } else {
                filterMap.put(filter, filterData.getLong("id"));
            }
        }
        // Read after the loop and put even when empty, so any non-null result always has an
        // "entity" key, unlike the FILTERS keys.
        Object org = view.getModel().getValue("entity");
        filterMap.put("entity", org == null ? null : ((DynamicObject) org).getLong("id"));
        return filterMap;
    }


    public static Map<String, Long> getUserSelectMap(DynamicObject param) {
        // Returns an empty map for a null param and null if any FILTERS property is 0, so callers
        // never get a partly filled map; entity is not read here.
        Map<String, Long> filterMap = Maps.newHashMapWithExpectedSize(FILTERS.length);
        if (param != null) {
            // Copying the full range gives the same keys in the same order as FILTERS.
            String[] commonF7 = Arrays.copyOfRange(FILTERS, 0, FILTERS.length);
            for (String filter : commonF7) {
                // An id of 0 counts as unset.
                if (param.getLong(filter) == 0L) {
                    return null;
                }
                filterMap.put(filter, param.getLong(filter));
            }
        }
        return filterMap;
    }

    //用户选择控件参数加载到F7控件上
    public static boolean loadFilterMapF7(IFormView view, Map<String, Long> filterMap, boolean isCheckBlank) {
        // Writes the FILTERS values into the form's F7 fields in FILTERS order, then entity, and
        // returns true. A null or empty map writes nothing and returns false.
        if (filterMap == null || filterMap.isEmpty()) {
            return false;
        }
        for (String filter : FILTERS) {
            // Stops at the first missing key, but the fields before it in FILTERS order have
            // already been set, so a false result can leave a partly updated form; without the
            // check, a missing key writes null and clears that field.
            if (isCheckBlank && filterMap.get(filter) == null) {//校验是否存在为null的值
                return false;
            } else {
                view.getModel().setValue(filter, filterMap.get(filter));
            }
        }
        view.getModel().setValue("entity", filterMap.get("entity"));
        return true;
    }

    public static void openApp(String appId, String appNumber, String menuId, Map<String, Object> map, IFormView myappView) {
        // Opens a menu page of the given app inside the guide. If the app or the view cannot be
        // resolved, it only logs.
        AppInfo app = AppMetadataCache.getAppInfo(appId);
        if (app == null || myappView == null) {
            LOGGER.error("OpenPageUtils----openApp----appId or view in map is null");
            return;
        }

        String appMainNumber = app.getHomeNum();
        IFormView mainPageView = myappView.getMainView();
        String appName = app.getName().getLocaleValue();
        // The display name falls back from the current locale, to Simplified Chinese, to the app
        // number.
        if (StringUtils.isBlank(appName)) {
            appName = app.getName().getLocaleValue_zh_CN();
        }

        if (StringUtils.isBlank(appName)) {
            appName = app.getNumber();
        }

        // The default map has no "formnumber", so with a null map openMenuPage will log and return
        // without showing anything.
        if (map == null) {
            map = Maps.newHashMapWithExpectedSize(3);
            map.put("view", myappView);
            map.put("appname", appName);
            map.put("appmainnumber", appMainNumber);
        }

        // The page id is always prefixed with GUIDEMAIN; a caller's id "123" becomes
        // "&guidemain123".
        if (Objects.isNull(map.get(PAGEID))) {
            map.put(PAGEID, GUIDEMAIN);
        } else {

            map.put(PAGEID, GUIDEMAIN + map.get(PAGEID));
            Tab tab = mainPageView.getControl("_submaintab_");
            // If a view with that page id is already open under the main view and the sub-main tab
            // exists, the existing page is activated instead of opening it a second time.
            if (mainPageView.getView(map.get(PAGEID).toString()) != null && tab != null) {
                tab.activeTab("tabpageap");
                myappView.sendFormAction(mainPageView);
                return;
            }
        }

        // The menuId value itself is not used further; only its presence decides whether a page is
        // opened.
        if (menuId != null) {
            openMenuPage(appId, appNumber, menuId, map);
        }

    }

    public static String getInitFlag(IFormView view) {
        // Reads the "initflag" field of the main view's model as a string; getTabPageId and
        // getMenuPageId append this kind of flag to page ids.
        return view.getMainView().getModel().getValue("initflag").toString();
    }

    /**
     * Forwards to the three-argument overload; the menu id is dropped.
     */
    @Deprecated
    private static void openMenuPage(String appID, String appNumber, String menuid, Map<String, Object> map) {
        openMenuPage(appID, appNumber, map);
    }

    private static void openMenuPage(String appID, String appNumber, Map<String, Object> map) {

        // Needs "view", "formnumber", "menuname" and "pageId" in the map; the first two are
        // checked here, while the last two are read later without a check.
        IFormView view = (IFormView) map.get("view");
        if (appID == null || map.get("view") == null || map.get("formnumber") == null) {
            LOGGER.info("OpenPageUtils----openMenuPage----appID or parameter in map is error [143]");
            return;
        }
        // The parameter type chooses between list and form parameters in showFormParameter; with
        // no value it defaults to a plain FormShowParameter.
        String parameterType = "";
        Object objParamType = map.get("parametertype");
        if (objParamType == null) {
            parameterType = "FormShowParameter";
        } else {
            parameterType = objParamType.toString();
        }
        String formNumber = map.get("formnumber").toString();
        Map<String, Object> parameter = new HashMap<>();
        // The menu's own parameters come as a JSON string; when it is blank, an empty map is used.
        Object parameterStr = map.get("parameter");
        if (StringUtils.isNotBlank(parameterStr)) {
            parameter = SerializationUtils.fromJsonString(parameterStr.toString(), Map.class);
        }
        IFormView appPageView = view;
        if (appPageView != null) {
            if (appPageView.getPageId().equalsIgnoreCase(view.getPageId())) {
                appPageView = view;
            }
            FormShowParameter fsp = showFormParameter(formNumber, parameterType, parameter, map);
            fsp.setHasRight(true);
            // The app id shown to the framework is the app number, while the custom "appid" entry
            // set below gets appID.
            fsp.setAppId(appNumber);
            fsp.setPageId(map.get(PAGEID).toString());
            // The menu parameters overwrite any same-named keys in the caller's custom-parameter
            // map, and that map itself is changed, then becomes the form's custom parameters.
            Map<String, Object> params = (Map<String, Object>) map.get(CUSTOMPARAMETERS);
            if (params != null) {
                params.putAll(parameter);
                fsp.setCustomParams(params);
            }

            // A fresh map is made only when the form has no custom parameters, so "appid" can
            // always be added.
            Map<String, Object> customMap = fsp.getCustomParams();
            if (customMap == null) {
                customMap = Maps.newHashMapWithExpectedSize(2);
            }
            fsp.setCaption(map.get("menuname").toString());
            // 增加对AI语音运营的支持
            Boolean isAIVoiceRequest = (Boolean) customMap.get("isAIVoiceRequest");
            if (isAIVoiceRequest != null && isAIVoiceRequest) {
                Map<String, String> openStyleCustParam = fsp.getOpenStyle().getCustParam() != null ? fsp.getOpenStyle().getCustParam() : new HashMap<>();
                openStyleCustParam.put("isFullScreen", "true");
                fsp.getOpenStyle().setCustParam(openStyleCustParam);
            }
            customMap.put("appid", appID);
            fsp.setCustomParams(customMap);

            // The close callback goes to the first plugin of the calling view under the action id
            // "close_menupage", so that plugin's close handler runs when the menu page closes.
            List<IFormPlugin> pluginList = appPageView.getService(FormViewPluginProxy.class).getPlugIns();
            if (pluginList != null && pluginList.size() > 0) {
                fsp.setCloseCallBack(new CloseCallBack(pluginList.get(0), "close_menupage"));
            }
            view.showForm(fsp);
        }

    }

    /**
     * Forwards without the map; it is not used.
     */
    @Deprecated
    private static FormShowParameter showFormParameter(String formNumber, String parameterType, Map<String, Object> parameter, Map<String, Object> map) {
        return showFormParameter(formNumber, parameterType, parameter);
    }

    private static FormShowParameter showFormParameter(String formNumber, String parameterType, Map<String, Object> parameter) {
        // Builds the show parameter from the menu parameter map, which is changed in place:
        // "type", "billFormId" or "formId" may be added, and the whole map becomes the custom
        // parameters.
        FormShowParameter sp;
        if (parameterType.equalsIgnoreCase("ListShowParameter")) {
            parameter.put("type", "list");
            String billFormId = (String) parameter.get("billFormId");
            // billFormId is filled from the form number only when the form's entity is a bill
            // entity; an "empty" entity type or a non-bill entity leaves it unset.
            if (billFormId == null) {
                String entityId = FormMetadataCache.getFormConfig(formNumber).getEntityTypeId();
                if (!"empty".equalsIgnoreCase(entityId)) {
                    MainEntityType dt = EntityMetadataCache.getDataEntityType(entityId);
                    if (dt instanceof BillEntityType) {
                        parameter.put("billFormId", formNumber);
                    }
                }
            }
            sp = FormShowParameter.createFormShowParameter(parameter);
        } else {
            // A caller-supplied formId is kept; otherwise the form number is used.
            if (parameter.get("formId") == null) {
                parameter.put("formId", formNumber);
            }
            sp = FormShowParameter.createFormShowParameter(parameter);
        }

        // Reflection fills any fields that createFormShowParameter left unset; the open style is
        // then forced to show inside the "tabpageap" container regardless of the parameters.
        setParameterValue(sp, parameter);
        sp.getOpenStyle().setShowType(ShowType.InContainer);
        sp.getOpenStyle().setTargetKey("tabpageap");
        sp.setCustomParams(parameter);
        return sp;
    }

    /**
     * 将parameter中的值按照k-v的key-value字段值，赋值给showParameter
     *
     * @param showParameter FormShowParameter的子类ListShowParameter或者普通FormShowParameter
     * @param params        存储了需要赋值给对应字段值的k-v
     */
    private static void setParameterValue(FormShowParameter showParameter, Map<String, Object> params) {
        // Any exception during reflection is logged and swallowed, so fields set before the
        // failure keep their values and the rest are skipped.
        if (params != null) {
            Class<?> clazz = showParameter.getClass();
            try {
                exeClass(showParameter, params, clazz);
            } catch (Exception e) {
                LOGGER.error(e);
            }
        }
    }

    private static void exeClass(FormShowParameter showParameter, Map<String, Object> params, Class<?> clazz) throws IllegalArgumentException, IllegalAccessException, IOException {
        // Walks from the concrete class up to Object, one class per recursive call, so fields of
        // every superclass are filled too.
        if (clazz == Object.class) {
            return;
        }
        // Each declared field is matched to a parameter key by name, ignoring case; only the first
        // matching entry is applied to a field, because each handled case breaks out of the entry
        // loop.
        Field[] fields = clazz.getDeclaredFields();
        for (Field field : fields) {
            ReflectionUtils.makeAccessible(field);
            String paramName = field.getName();
            String type = field.getGenericType().getTypeName();
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                String pName = entry.getKey();
                // "status" must be a numeric string; for example "1" is parsed to 1 and passed to
                // OperationStatus.forValue.
                if (pName.equalsIgnoreCase("status") && paramName.equalsIgnoreCase(pName)) {
                    int paramValue = Integer.parseInt((String) entry.getValue());
                    field.set(showParameter, OperationStatus.forValue(paramValue));
                    break;
                }
                // "listFilterParameter" is a string that is wrapped in a new ListFilterParameter
                // through setQFilter, not assigned directly.
                if (pName.equalsIgnoreCase("listFilterParameter") && paramName.equalsIgnoreCase(pName)) {
                    String paramValue = (String) entry.getValue();
                    ListFilterParameter filterParameter = new ListFilterParameter();
                    filterParameter.setQFilter(paramValue);
                    field.set(showParameter, filterParameter);
                    break;
                }
                if (paramName.equalsIgnoreCase(pName)) {
                    String paramValue = "";
                    // A map value is read as a LocaleString and reduced to its current-locale
                    // text, a string is used as is, and any other value becomes an empty string.
                    if (entry.getValue() instanceof LinkedHashMap) {
                        LinkedHashMap paramLinkedHashMap = (LinkedHashMap) entry.getValue();
                        LocaleString captionName = LocaleString.fromMap(paramLinkedHashMap);
                        String captionLocalName = captionName.getLocaleValue();
                        paramValue = captionLocalName;
                    } else if (entry.getValue() instanceof String) {
                        paramValue = (String) entry.getValue();
                    }

                    // The field kind is chosen by the suffix of its generic type name, so
                    // "java.lang.Long" and "long" both take the Long branch.
                    if (type.endsWith("Object")) {
                        field.set(showParameter, paramValue);
                        break;
                    } else if (type.endsWith("String")) {
                        String className = clazz.getName();
                        // The CAPTION field of a list parameter is skipped with continue rather
                        // than break, so the scan moves on to the other entries and the caption is
                        // not overwritten here.
                        if ("kd.bos.list.ListShowParameter".equals(className)
                                && "CAPTION".equals(paramName)) {
                            continue;
                        }
                        field.set(showParameter, paramValue);
                        break;
                    } else if (type.endsWith("int") || type.endsWith("Integer")) {
                        // Numeric branches parse the string; a non-numeric or empty value throws,
                        // and setParameterValue then stops all remaining assignment, superclass
                        // fields included.
                        field.set(showParameter, Integer.valueOf(paramValue));
                        break;
                    } else if (type.endsWith("double") || type.endsWith("Double")) {
                        field.set(showParameter, Double.valueOf(paramValue));
                        break;
                    } else if (type.endsWith("boolean") || type.endsWith("Boolean")) {
                        field.set(showParameter, Boolean.valueOf(paramValue));
                        break;
                    } else if (type.endsWith("float") || type.endsWith("Float")) {
                        field.set(showParameter, Float.valueOf(paramValue));
                        break;
                    } else if (type.endsWith("short") || type.endsWith("Short")) {
                        field.set(showParameter, Short.valueOf(paramValue));
                        break;
                    } else if (type.endsWith("long") || type.endsWith("Long")) {
                        field.set(showParameter, Long.valueOf(paramValue));
                        break;
                    } else if (type.endsWith("byte") || type.endsWith("Byte")) {
                        field.set(showParameter, Byte.valueOf(paramValue));
                        break;
                    } else if (type.endsWith("Map<java.lang.String, java.lang.Object>")) {
                        field.set(showParameter, SerializationUtils.fromJsonString(paramValue, Map.class));
                        break;
                    } else {
                        break;
                    }
                }
            }
        }
        Class<?> clazzs = clazz.getSuperclass();
        exeClass(showParameter, params, clazzs);
    }

    public static boolean isFromGuide(IFormView formView) {
        // True when the form carries the guide flag parameter, is the guide initialize form, or
        // its main view's main view is a guide form; a null view gives false.
        if (formView != null) {
            boolean isHasFromGuidePageParams = formView.getFormShowParameter().getCustomParam(FROM_GUIDE_PAGE) != null;
            boolean isGuideInitialize = formView.getEntityId().contains("bcm_guideinitialize");
            boolean isGuideMainView = formView.getMainView() != null && formView.getMainView().getMainView().getEntityId().contains("bcm_guide");
            return isHasFromGuidePageParams || isGuideInitialize || isGuideMainView;
        }
        return false;
    }

    public static Map<String, Object> getCommonInfo(IFormView formView) {
        // The serialized guide context wins; when it is absent or deserializes to an empty map,
        // the main view's current filters are read without the blank check, so the result always
        // has an "entity" key.
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        String commonStr = (String) formShowParameter.getCustomParam(COMMON_GUIDE_PAGE);
        Map commonInfo = new HashMap();
        if (StringUtils.isNotEmpty(commonStr)) {
            commonInfo = (Map) ObjectSerialUtil.deSerializedBytes(commonStr);
        }
        if (commonInfo.size() == 0) {
            commonInfo = getFilterMap(formView.getMainView(), false);
        }
        return commonInfo;
    }

    public static void afterCreateNewData4Rpt(IFormView view) {
        // Pages opened from the guide hide their batch operation button.
        if (isFromGuide(view)) {
            view.setVisible(false, "btn_batchoprt");
        }
    }


    public static boolean refreshBillByUserSelect4List(List<String> dimKeys, IFormView view) {
        // Copies the guide context into the list's model and dimension fields. The writes sit
        // between beginInit and endInit, and the method returns true only when the view came from
        // the guide.
        if (isFromGuide(view)) {
            view.getModel().beginInit();
            Map commonInfo = GuidePageUtils.getCommonInfo(view);
            Object model = commonInfo.get("model");
            view.getModel().setValue("model", model);
            IPageCache pageCache = view.getService(IPageCache.class);
            // The model is cached as a string under "KEY_MODEL_ID" and then parsed back to a Long,
            // so the context must hold a numeric model.
            String modelStr = "" + model;
            pageCache.put("KEY_MODEL_ID", modelStr);
            SingleMemberF7Util.cacheModelPrem(pageCache, Long.valueOf(modelStr), ModelUtil.queryApp(view));
            // Each dimension key is read from the context under the same name; a key missing from
            // the context writes null.
            dimKeys.forEach(k -> {
                view.getModel().setValue(k, commonInfo.get(k));
            });
            view.getModel().endInit();
            return true;
        }
        return false;
    }

    public static boolean setDefaultCslSchemeValue(IFormView view, Object modelid) {

        // Sets the consolidation scheme from the guide context only when the view is a guide page
        // for this same model.
        if (isguideModel(view, modelid)) {
            Map commonInfo = getCommonInfo(view);
            view.getModel().setValue("cslscheme", commonInfo.get("cslscheme"));
            return true;
        }
        return false;
    }

    public static Object getEntity(IFormView view) {
        // Returns the guide context's entity, or null for pages not opened from the guide;
        // getUserSelectOrg passes it as a method reference.
        if (isFromGuide(view)) {
            Map<String, Object> commonInfo = getCommonInfo(view);
            return commonInfo.get("entity");
        }
        return null;
    }

    public static boolean isguideModel(IFormView view, Object modelid) {
        // Compares the context's "model_id" entry to modelid with null-safe equals, so a Long and
        // a String with the same digits do not match.
        return isFromGuide(view) && ObjectUtils.nullSafeEquals(getCommonInfo(view).get("model_id"), modelid);
    }


    public static boolean hasMenuPerm(Long entryid) {
        // The user counts alongside every group they belong to; the returned set is changed to add
        // the user's own id before it is used in the filter.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        Set<Long> groupIds = UserDistributeServiceHelper.queryAllGroupByUserId(userId);
        groupIds.add(userId);
        // Access is granted if the user created the menu, or if any permission entry lists the
        // user or one of their groups.
        boolean menuIds = QueryServiceHelper.exists("bcm_guidemenu", QFilter.of("id = ? and creator = ?", entryid, userId).toArray());
        boolean menuIds2 = QueryServiceHelper.exists("bcm_guidemenuperm", QFilter.of("id = ?", entryid).and(new QFilter("guidepermentry.eusers", "in", groupIds)).toArray());
        return menuIds || menuIds2;
    }


    public static String getUserSelectOrg(IFormView iFormView, long userid, long modelid, boolean isCsl, boolean isBaseMember) {
        // Outside a guide page for this model, the user's stored entity selection is returned as
        // is.
        if (!isguideModel(iFormView, modelid)) {
            return (String) UserSelectServiceHelper.getEntity(userid, modelid);
        }
        Object appUserSelect = UserSelectServiceHelper.getEntity(userid, modelid, GuidePageUtils::getEntity, iFormView);
        String selectnode = null;
        // With no stored or guide entity, the guide falls back to the tree node whose parent has
        // number "Entity" for this scheme and model.
        if (appUserSelect == null || StringUtils.isEmpty(appUserSelect.toString())) {
            if (isFromGuide(iFormView)) {
                Object cslSchemeid = GuidePageUtils.getCommonInfo(iFormView).get("cslscheme");
                DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bcm_entitymembertree", "isleaf,parent",
                        new QFilter[]{new QFilter("cslscheme", "=", cslSchemeid), new QFilter("parent.number", "=", "Entity"), new QFilter("model", "=", modelid)});
                selectnode = org == null ? null : org.getString("id");
            }
        } else { //否则，使用用户已选择的组织
            selectnode = appUserSelect.toString();
        }
        // For consolidation use, a leaf node is replaced by its parent. For example, a stored leaf
        // 5001 whose parent is 5000 returns "5000".
        if (!StringUtil.isEmptyString(selectnode) && isCsl) {
            if (isBaseMember) {
                // The id is wrapped in a one-element set, so the single converted base member is
                // the only item taken.
                selectnode = QueryMemberDetailsHelper.change2BaseMember(new HashSet<>(Collections.singletonList(Long.parseLong(selectnode)))).iterator().next().toString();
            }
            DynamicObject dimension = QueryServiceHelper.queryOne("bcm_entitymembertree", "isleaf,parent",
                    new QFilter[]{new QFilter("id", "=", selectnode)});
            if (dimension != null) {
                selectnode = dimension.getBoolean("isleaf") ? dimension.get("parent").toString() : selectnode;
            }
        }
        return selectnode;
    }


    public static QFilter filterCatalogTree(IFormView view, QFilter qFilter) {
        // Only guide pages whose context model equals the view's "model_id" get extra conditions;
        // the and calls are applied to the passed filter, which is then returned.
        if (isFromGuide(view)) {
            Map<String, Object> commonInfos = getCommonInfo(view);
            if (!ObjectUtils.nullSafeEquals(commonInfos.get("model"), view.getModel().getValue("model_id"))) {
                return qFilter;
            }
            // The guide menu's id comes from the context entry "menu"; if no such menu is found,
            // the filter is returned unchanged.
            Object pkid = commonInfos.get("menu");
            DynamicObject menu = BusinessDataServiceHelper.loadSingleFromCache("bcm_guidemenu",  // 获取菜单的报表分页维护
                    "classification,entryentity.open,entryentity.isdelete", new QFilter("id", "=", LongUtil.toLong(pkid)).toArray());
            if (menu == null) {
                return qFilter;
            }
            // Report numbers marked deleted in the menu's entry list are excluded from the result.
            Set<String> numbers = menu.getDynamicObjectCollection("entryentity").stream()
                    .filter(s -> s.getBoolean("isdelete"))
                    .map(bill -> bill.getString("open_number"))
                    .collect(Collectors.toSet());
            if (CollectionUtils.isNotEmpty(numbers)) {
                qFilter.and("number", "not in", numbers);
            }
            // Builds a map from each parent id, as a string, to its child catalog ids; nodes with
            // an empty parent are left out.
            DynamicObjectCollection doc = TemplatePermCrossUtil.getCatalogDyos(LongUtil.toLong(commonInfos.get("model")));  //获取目录节点
            Map<String, List<Long>> templateCalogs = new HashMap<>(16);
            doc.stream().forEach(p -> {
                String parent = p.getString("parent");
                if (StringUtils.isNotEmpty(parent)) {
                    templateCalogs.computeIfAbsent(parent, k -> new ArrayList<>()).add(p.getLong("id"));
                }
            });
            List<Long> guideTemplates = new ArrayList<>(16);
            //将该报表主目录以及下面的所有分目录都在这里找出来
            findAllTemplates(guideTemplates, templateCalogs, //没有菜单上则取父目录
                    ObjectUtils.isEmpty(menu.getString("classification")) ? templateCalogs.get("0").get(0) : LongUtil.toLong(menu.getString("classification")));
            qFilter.and("templatecatalog", "in", guideTemplates);
        }
        return qFilter;
    }

    /**
     * 找到报表目录下的所有子目录
     */
    private static void findAllTemplates(List<Long> guideTemplates, Map<String, List<Long>> templateCalogs, Long classification) {
        // Adds the node first and then recurses into each child, so the list is in depth-first
        // pre-order.
        guideTemplates.add(classification);
        if (templateCalogs.get(classification.toString()) != null) {
            templateCalogs.get(classification.toString()).stream().forEach(classification1 -> findAllTemplates(guideTemplates, templateCalogs, classification1));
        }
    }

    /**
     * 递归获取所有的子菜单
     */
    public static void getAllChildMenus(List<Object> rootMenuids, Set<Object> menuids) {
        // The roots are added first; each call then queries one whole level of children by parent
        // id and recurses until a level comes back empty, so menuids ends up holding the full
        // subtree.
        menuids.addAll(rootMenuids);
        List<Object> children = QueryServiceHelper.queryPrimaryKeys("bcm_guidemenu",
                new QFilter[]{new QFilter("parent.id", "in", rootMenuids)}, "", -1);
        if (children != null && !children.isEmpty()) {
            getAllChildMenus(children, menuids);
        }
    }

    public static String resetGuideMenuBaseInfos() {
        // Returns null on success and the exception message on failure. The app id is looked up by
        // the number "cm" and is used both to load the menu metadata and to stamp each record's
        // "appid".
        String bcmAppId = GuidePageUtils.getAppIdByAppNumber("cm");//业务应用ID
        Map<Object, DynamicObject> menuBases = BusinessDataServiceHelper.loadFromCache("bcm_menubase", null);
        // The ids start as every existing record; each menu that matches a record removes its id,
        // and whatever is left is deleted below.
        Set<Object> menuids = menuBases.keySet();

        AppMetadata metadata = AppMetaServiceHelper.loadAppMetadataById(bcmAppId, true);//获取所有菜单ID、名称、表单ID、参数
        List<DynamicObject> needSaveDys = Lists.newArrayListWithCapacity(16);

        for (AppMenuElement appMenuElement : metadata.getAppMenus()) {
            // Menus with no form number, guide or menubase forms, no number, or a visibility other
            // than "true" are skipped, so their records stay in the set and are deleted.
            if (StringUtil.isEmptyString(appMenuElement.getFormNumber()) || //标识表单标识为null
                    appMenuElement.getFormNumber().contains("guide") ||
                    appMenuElement.getFormNumber().contains("menubase") ||
                    StringUtil.isEmptyString(appMenuElement.getNumber()) ||
                    !"true".equals(appMenuElement.getVisible())//菜单不可见
            )
                continue;
            buildSaveDy(appMenuElement, menuids, menuBases, bcmAppId, false, needSaveDys);
        }

        JSONArray qingMenus = getQingMenuArray(bcmAppId);
        if (qingMenus != null) {
            ListIterator<Object> qingMenusListIterator = qingMenus.listIterator();
            while (qingMenusListIterator.hasNext()) {

                JSONObject qingObj = (JSONObject) qingMenusListIterator.next();
                // Each Qing menu is wrapped in an anonymous AppMenuElement; its form number also
                // serves as its number, and its form parameters become the parameter that gets the
                // "&qing" suffix.
                buildSaveDy(new AppMenuElement() {{
                    setId(qingObj.getString("qingMenuId"));
                    setName(new LocaleString(qingObj.getString("qingMenuName")));
                    setFormNumber(qingObj.getString("formNumber"));
                    setNumber(qingObj.getString("formNumber"));
                    setParameter(qingObj.getString("formParams"));
                }}, menuids, menuBases, bcmAppId, true, needSaveDys);
            }
        }

        // Deletes and saves run in one required transaction; on any failure it is marked for
        // rollback and the message is returned instead of thrown.
        try (TXHandle tx = TX.required()) {
            try {
                if (CollectionUtils.isNotEmpty(menuids)) {//删除menuids中剩余的菜单
                    DeleteServiceHelper.delete("bcm_menubase", new QFilter("id", "in", menuids).toArray());
                }
                if (CollectionUtils.isNotEmpty(needSaveDys)) {
                    SaveServiceHelper.save(needSaveDys.toArray(new DynamicObject[0]));
                }
            } catch (Exception e) {
                tx.markRollback();
                LOGGER.error(e);
                return e.getMessage();
            }
        }
        return null;
    }

    private static JSONArray getQingMenuArray(String appNumber) {
        // Returns null for a blank argument, an unknown app, or any failure of the remote call or
        // JSON parsing, so the caller then skips Qing menus.
        if (appNumber == null || "".equals(appNumber.trim()))
            return null;
        AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
        if (appInfo == null || StringUtil.isEmptyString(appInfo.getId()))
            return null;

        JSONArray qingMenus = null;
        try {
            Map<String, String> params = Maps.newHashMapWithExpectedSize(1);
            String appId = appInfo.getId();
            params.put("appId", appId);
            // The Qing service returns UTF-8 JSON bytes whose "data" member holds the menu array.
            byte[] result =
                    (byte[]) DispatchServiceHelper.invokeBOSService("qing", "QingService", "doGetAppQingMenu",
                            new Object[]{params});
            String res = new String(result, "UTF-8");
            JSONObject qingObj = JSONObject.parseObject(res);
            String qingMenuStr = qingObj.get("data").toString();
            qingMenus = JSONArray.parseArray(qingMenuStr);
        } catch (Exception e) {
            return null;
        }
        return qingMenus;
    }


    public static String getAppIdByAppNumber(String appNumber) {
        // Returns the id of the devportal business app with this number, or null if none exists.
        DynamicObject app = BusinessDataServiceHelper.loadSingleFromCache(
                "bos_devportal_bizapp", new QFilter("number", "=", appNumber).toArray());
        return app == null ? null : app.getString("id");
    }

    private static int propertyHasChangedTimes(DynamicObject dy, String key, String value) {
        // Returns 1 after writing a differing value and 0 when the string values already match, so
        // a sum over several calls counts the changed fields.
        if (Objects.equals(dy.getString(key), value)) {
            return 0;
        } else {
            dy.set(key, value);
            return 1;
        }
    }

    private static void buildSaveDy(AppMenuElement appMenuElement, Set<Object> menuids, Map<Object, DynamicObject> menuBases, String AppId, boolean isQingMenu, List<DynamicObject> dys) {
        // A record keyed by the element's form id takes precedence over one keyed by its menu id;
        // only when neither exists is a new record built with the menu id as its primary key.
        if (menuids.contains(appMenuElement.getFormId())) {//表单标识存在该数据，则更新
            existFormId(appMenuElement, menuids, menuBases, isQingMenu, dys);
            return;
        }
        if (menuids.contains(appMenuElement.getId())) { //如果菜单ID存在修改
            existId(appMenuElement, menuids, menuBases, AppId, isQingMenu, dys);
            return;
        } else {//不存在新增一条数据
            DynamicObject menubase = BusinessDataServiceHelper.newDynamicObject("bcm_menubase");
            menubase.set("id", appMenuElement.getId());
            menubase.set("menuid", appMenuElement.getId());//菜单ID
            menubase.set("appid", AppId);//应用ID
            // Qing menus store their parameter with "&qing" appended, so a parameter "x" becomes
            // "x&qing"; other menus take the setting mapped from their form number.
            if (isQingMenu) {//自助分析
                menubase.set("customsetting", appMenuElement.getParameter() + "&qing");

            } else { //非自助分析
                menubase.set("customsetting", GuideCustomSetEmum.getCustomsettingByFormNumber(appMenuElement.getFormNumber()));

            }
            menubase.set("number", appMenuElement.getNumber());//菜单标识
            menubase.set("name", appMenuElement.getName().getLocaleValue());
            menubase.set("formid", appMenuElement.getFormNumber());//表单标识
            dys.add(menubase);
        }
    }

    private static void existId(AppMenuElement appMenuElement, Set<Object> menuids, Map<Object, DynamicObject> menuBases, String AppId, boolean isQingMenu, List<DynamicObject> dys) {


        // All six fields are compared and updated. The record is queued only when at least one
        // changed, and its id is removed in every case so it survives the delete step.
        DynamicObject menubase = menuBases.get(appMenuElement.getId());
        int changedTimes = 0;
        changedTimes += propertyHasChangedTimes(menubase, "menuid", appMenuElement.getId());
        changedTimes += propertyHasChangedTimes(menubase, "appid", AppId);
        changedTimes += propertyHasChangedTimes(menubase, "number", appMenuElement.getNumber());
        changedTimes += propertyHasChangedTimes(menubase, "name", appMenuElement.getName().getLocaleValue());
        changedTimes += propertyHasChangedTimes(menubase, "formid", appMenuElement.getFormNumber());

        if (isQingMenu) {//自助分析
            changedTimes += propertyHasChangedTimes(menubase, "customsetting", appMenuElement.getParameter() + "&qing");
        } else {
            changedTimes += propertyHasChangedTimes(menubase, "customsetting", GuideCustomSetEmum.getCustomsettingByFormNumber(appMenuElement.getFormNumber()));
        }

        if (changedTimes > 0)
            dys.add(menubase);
        menuids.remove(appMenuElement.getId());
    }

    private static void existFormId(AppMenuElement appMenuElement, Set<Object> menuids, Map<Object, DynamicObject> menuBases, boolean isQingMenu, List<DynamicObject> dys) {


        // Only number, name and form id are refreshed here, plus the setting for Qing menus;
        // menuid, appid and non-Qing settings keep their stored values.
        DynamicObject menubase = menuBases.get(appMenuElement.getFormId());
        int changedTimes = 0;
        changedTimes += propertyHasChangedTimes(menubase, "number", appMenuElement.getNumber());
        changedTimes += propertyHasChangedTimes(menubase, "name", appMenuElement.getName().getLocaleValue());
        changedTimes += propertyHasChangedTimes(menubase, "formid", appMenuElement.getFormNumber());
        if (isQingMenu) {
            changedTimes += propertyHasChangedTimes(menubase, "customsetting", appMenuElement.getParameter() + "&qing");
        }

        if (changedTimes > 0)
            dys.add(menubase);
        menuids.remove(appMenuElement.getFormId());
    }


    public static UserSelectModel getUserSelectAfterCreateNewData(IFormView formView) {
        // Builds a user selection from the guide context for pages opened from the guide, else
        // returns null. Each of the six keys must be present, and the entity is not copied.
        if (isFromGuide(formView)) {
            Map<String, Object> commonInfos = GuidePageUtils.getCommonInfo(formView);
            UserSelectModel userSelect = new UserSelectModel();
            userSelect.setModel(commonInfos.get("model").toString());
            userSelect.setScene(commonInfos.get("scenario").toString());
            userSelect.setPeriod(commonInfos.get("period").toString());
            userSelect.setCurrency(commonInfos.get("currency").toString());
            userSelect.setCslScheme(commonInfos.get("cslscheme").toString());
            userSelect.setYear(commonInfos.get("year").toString());
            return userSelect;
        } else {
            return null;
        }
    }

    public static String getTabPageId(GuideTreeMenu.GuideTreeMenuNode guideMenu, IFormView iFormView, String initFlag, boolean isParent) {
        // By operator precedence, isParent returns the bare parent id with nothing appended;
        // otherwise the id is menu id, form id, app id, view page id and init flag, in that order.
        // For example, "m1", "f", "a", "p", "1" gives "m1fap1".
        String pageId = iFormView.getPageId() + initFlag;
        if (guideMenu == null) {
            return pageId;
        } else {
            return isParent ? guideMenu.get_Parentid() : guideMenu.get_Id() + guideMenu.getFormId() + guideMenu.getAppId() + pageId;
        }
    }

    public static String getMenuPageId(GuideTreeMenu.GuideTreeMenuNode guideMenu, IFormView iFormView, String initFlag) {
        // The id is parent id, app id, form id, view page id and init flag, so app and form come
        // in the reverse order from getTabPageId. A null menu gives just the view page id plus the
        // flag.
        String pageId = iFormView.getPageId() + initFlag;
        if (guideMenu == null) {
            return pageId;
        } else {
            return guideMenu.get_Parentid() + guideMenu.getAppId() + guideMenu.getFormId() + pageId;
        }
    }


}
