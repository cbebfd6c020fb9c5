/*
 * Lets the user pick carry-forward members for the entity and account fields and returns the picks
 * to the calling form. Picks come from the dimension custom parameter or from a member selector
 * opened on click. They are kept in the page cache under dimension as one serialised map from
 * field key to a list of member maps with id, scope, number, name and pid. Each change rewrites
 * that map and the field's display text, and clearing a field drops its entry. OK needs at least
 * one field filled, then returns the cached map and closes.
 */
package kd.fi.bcm.formplugin.carry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.data.DimensionMsgCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AccountTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * description: 结转维度配置
 */
public class CarryDimSettingPlugin extends AbstractBaseFormPlugin {

    private static final String  DIMENSION  = "dimension";

    private static final String  ENTITY  = "entity";

    private static final String  ACCOUNT  = "account";

    private static final String  BUTTON_OK  = "button_ok";

    /**
     * 注册事件监听器
     *
     * @param registerListener 事件对象
     */
    @Override
    public void registerListener(EventObject registerListener) {
        super.registerListener(registerListener);
        addClickListeners(ENTITY, ACCOUNT, BUTTON_OK);
    }

    /**
     * 新数据显示事件
     *
     * @param args 事件参数
     */
    @Override
    public void afterCreateNewData(EventObject args) {
        super.afterCreateNewData(args);
        if(getFormCustomParam(DIMENSION) != null){
            // Each key of the passed map must match a field on this form, because it is used
            // directly in setValue.
            Map<String, List<Map<String, String>>> mapParams = (Map)getFormCustomParam(DIMENSION);
            //显示维度外观
            mapParams.forEach((key,val) ->{
                setValue(key, getDimAppearStr(key, val));
            });

            // Seeds the page cache so that later selections and OK work from the same map the
            // caller passed in.
            getView().getPageCache().put(DIMENSION, toByteSerialized(mapParams));
        }
    }

    /**
     * Returns null for a null list and "" for an empty one. Otherwise it returns "number name;"
     * per member, separated by spaces.
     */
    private String getDimAppearStr(String key, List<Map<String, String>> val) {
        StringBuilder sb = new StringBuilder();
        if(val == null){
            return null;
        }
        for(Map<String, String> doc:val){
            if (RangeEnum.getRangeByVal(Integer.parseInt(doc.get("scope"))) == RangeEnum.VALUE_10) {
                // A member not found in the current model is left out of the text but stays in the
                // cached list.
                IDNumberTreeNode node = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(getModelId()), DimEntityNumEnum.getNumberByLowercaseNumber(key), doc.get("number"));
                // 单个成员直接显示成员名称，找不到的成员跳过
                if (node != IDNumberTreeNode.NotFoundTreeNode) {
                    sb.append(doc.get("number")).append(' ');
                    sb.append(node.getName()).append(';').append(' ');
                }
            } else {
                // For other scopes the display uses the cached number and name plus the scope's
                // name instead of looking the member up.
                sb.append(doc.get("number")).append(' ').append(doc.get("name"))
                        .append(ResManager.loadKDString("的", "DimDesignerControlPlugin_6", "fi-bcm-formplugin", new Object[0]))
                        .append(RangeEnum.getRangeByVal(Integer.parseInt(doc.get("scope"))).getName()).append(';').append(' ');
            }
        }
        // Only the trailing space is cut: "A x; B y; " becomes "A x; B y;".
        return sb.toString().length()>0 ? sb.substring(0, sb.length() - 1):"";
    }

    /**
     * 单击事件
     *
     * @param evt 事件参数
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (BUTTON_OK.equals(key)) {
            // checkNull throws when both fields are empty, so nothing is returned and the form
            // stays open.
            checkNull();
            returnDataToParent(getCacheObject());
            getView().close();
        } else {
            // Any other clicked control is treated as a dimension field, and its key is turned
            // into the dimension number to open the selector for.
            String dimNumber = DimEntityNumEnum.getNumberByLowercaseNumber(key);
            FormShowParameter para = new FormShowParameter();
            DimensionMsgCache dmc = new DimensionMsgCache(getModelId());
            para.setFormId("bcm_mulmemberf7base_tem");
            para.getOpenStyle().setShowType(ShowType.Modal);
            // Stored under a fixed key, apparently for the selector page to read the model id.
            getPageCache().put("KEY_MODEL_ID", String.valueOf(getModelId()));
            Map<String, Object> params = new HashMap(16);
            params.put("dimension", String.valueOf(dmc.getSeq(dimNumber)));
            params.put("sign", key);
            //科目维度排除汇率类科目
            if (dimNumber.equals(DimEntityNumEnum.ACCOUNT.getNumber())) {
                QFBuilder notRate = new QFBuilder("model", "=", getModelId());
                // The filter lists the ids of every account member in the model except
                // exchange-rate accounts.
                notRate.add("accounttype", "!=", AccountTypeEnum.EXCHANGERATE.index);
                DynamicObjectCollection cols = QueryServiceHelper.query("bcm_accountmembertree", "id", notRate.toArray());
                List<String> ids = (List) cols.stream().map(col -> col.getString("id")).collect(Collectors.toList());
                params.put("filter", ids);
            }

            // The entry for this key is cleared first so that a selection left from an earlier
            // opening is not offered again when nothing is cached now.
            getView().getPageCache().put(key, null);
            //将已选成员放入页面缓存，供打开的成员选择页面读取
            if(getPageCache().get(DIMENSION) != null){
                Map<String, Object> map = (Map)deSerializedBytes(getPageCache().get(DIMENSION));
                if(map.get(key) != null){
                    getView().getPageCache().put(key, SerializationUtils.toJsonString(map.get(key)));
                }
            }

            para.setCustomParams(params);
            para.setCaption(
                String.format(ResManager.loadKDString("%s - 成员选择", "DimDesignerControlPlugin_8", "fi-bcm-formplugin", new Object[0]), dmc.getName(key)));
            // The field key becomes the action id, which closedCallBack uses to decide which field
            // and cache entry to update.
            CloseCallBack closeCallBack = new CloseCallBack(this, key);
            para.setCloseCallBack(closeCallBack);
            getView().showForm(para);
        }
    }

    private void checkNull() {
        Object entity = getValue(ENTITY);
        Object account = getValue(ACCOUNT);
        // Passes when either field has non-empty text, and throws only when both are null or
        // empty.
        if ((entity == null || StringUtils.isEmpty(entity.toString())) && (account == null || StringUtils.isEmpty(account.toString()))) {
            throw new KDBizException(ResManager.loadKDString("组织和科目不能同时为空。", "CarryDimSettingPlugin_0", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * 监听值改变
     *
     * @param e 值改变事件参数对象
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only the first change-set entry is checked; emptying a field removes its members from
        // the dimension map so OK no longer returns them.
        Object newValue = e.getChangeSet()[0].getNewValue();
        if (newValue == null || StringUtils.isEmpty(newValue.toString())) {
            updateDimCache(key, null);
        }
    }

    @Override
    // 获取返回的值
    public void closedCallBack(ClosedCallBackEvent cb) {
        super.closedCallBack(cb);
        String key = cb.getActionId();
        DynamicObjectCollection docs = (DynamicObjectCollection)cb.getReturnData();
        // When the selector returns null, the field and the cache stay as they were.
        if (cb.getReturnData() != null) {
            List<Map<String, String>> list = new ArrayList(docs.size());
            if (!docs.isEmpty()) {
                for(int i = 0; i < docs.size(); ++i) {
                    Map<String, String> map = new HashMap(16);
                    DynamicObject doc = docs.get(i);
                    // Reads the returned row's properties by position (4 id, 5 scope, 2 number, 3
                    // name, 6 pid), so a change to the selector's row layout breaks this mapping.
                    map.put("id", doc.get(4).toString());
                    map.put("scope", doc.get(5).toString());
                    map.put("number", doc.get(2).toString());
                    map.put("name", doc.get(3).toString());
                    map.put("pid", doc.get(6).toString());
                    list.add(map);
                }
            } else {
                // An empty result also drops the per-key cache entry, and updateDimCache below
                // removes the key from the dimension map.
                getPageCache().remove(key);
            }
            updateDimCache(key, list);
            setValue(key, getDimAppearStr(key, list));

        }
    }

    /**
     * 缓存维度成员
     *
     * @param key 关键
     * @param list 列表
     * @return {@link String}
     */
    private String updateDimCache(String key, List<Map<String, String>> list) {
        String setting = getPageCache().get(DIMENSION);
        Map<String, List<Map<String, String>>> map = null;
        if (StringUtils.isEmpty(setting)) {
            map = new HashMap(2);
        } else {
            map = (Map)deSerializedBytes(setting);
        }

        if (CollectionUtils.isEmpty(list)) {
            map.remove(key);
        } else {
            map.put(key, list);
        }

        String newCache = toByteSerialized(map);
        getPageCache().put(DIMENSION, newCache);
        return newCache;
    }

    /**
     * Returns an empty, immutable map when nothing was ever cached, so the parent gets an empty
     * map rather than null.
     */
    private Map<String, List<Map<String, String>>> getCacheObject() {
        String setting = getPageCache().get(DIMENSION);
        Map<String, List<Map<String, String>>> map = null;
        if (StringUtils.isEmpty(setting)) {
            map = Collections.emptyMap();
        } else {
            map = (Map)deSerializedBytes(setting);
        }

        return map;
    }



}
