package kd.fi.bcm.formplugin;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.util.StringUtils;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.AppUtil;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.ThreadCacheUtil;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;

import org.apache.commons.collections4.map.CaseInsensitiveMap;

/**
 * 基础表单功能
 * 加载模型逻辑等常用基础方法
 **/
public class AbstractBaseBasicPlugIn extends AbstractBasePlugIn implements BeforeF7SelectListener, BCMBaseFunction, IOperationLog {
    protected static final String F7KEY2DIM = "f7Key2Dim";
    /**
     * Keys are case-insensitive, so a cached control is found whatever case the event key uses.
     */
    protected Map<String, Control> cacheControls = new CaseInsensitiveMap();

    private Map<String, SingleF7TypeEnum> map;


    @Override
    public void registerListener(EventObject e) {
        // Returns null when the form has no control under the model sign. In that case no listener
        // is registered.
        BasedataEdit basedataEdit = (BasedataEdit) this.getControl(getModelSign());
        if (basedataEdit != null) {
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }


    @Override
    public void initialize() {
        super.initialize();
        bcmInit();
        // Runs after bcmInit, so the app id is recorded once the BCM setup is done.
        ThreadCacheUtil.putCurrentAppId(getView());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        bcmProChange(e);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        //EPM不走模型管理的打开过程。
        if (!AppUtil.isEpmAppId(e.getFormShowParameter().getAppId())) {
            bcmPreOpen(e);
        } else {
            FormShowParameter fs = (FormShowParameter) e.getSource();
            fs.setHasRight(true);
        }
    }

    /**
     * 获取模型对应的字段名称
     *
     * @return String
     */
    public String getModelSign() {
        return "model";
    }

    /**
     * 初始化单维度成员F7
     *
     * @param dimkeys
     */
    protected void initSingleMemberF7(List<String> dimkeys, SingleF7TypeEnum f7type) {
        Map<String, SingleF7TypeEnum> f7map = Maps.newHashMapWithExpectedSize(16);
        // A null key list is treated as empty. The map is still handed on, so the caller always
        // reaches the map overload.
        if (dimkeys == null) {
            dimkeys = Lists.newArrayListWithExpectedSize(16);
        }
        dimkeys.forEach(dimkey -> f7map.put(dimkey, f7type));
        initSingleMemberF7(f7map);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        getBcmControl(e);
        String f7Key = e.getKey();
        // pagekey keeps the key the page asked for, while f7Key may be remapped below. For
        // example, if F7KEY2DIM maps "entity2" to "entity", the F7 is built for "entity" but
        // cached under "entity2".
        String pagekey = e.getKey();
        if (getDimKeysFromCache().containsKey(f7Key)) {
            SingleF7TypeEnum type = getDimKeysFromCache().get(f7Key);
            Map<String, String> f7Key2Dim = null;
            if (StringUtils.isNotEmpty(getPageCache().get(F7KEY2DIM))) {
                f7Key2Dim = (Map<String, String>) deSerializedBytes(getPageCache().get(F7KEY2DIM));
                // An unmapped key, or one mapped to an empty value, keeps its own name.
                f7Key = f7Key2Dim != null && StringUtils.isNotEmpty(f7Key2Dim.get(f7Key)) ? f7Key2Dim.get(f7Key) : f7Key;

            }
            Control ctrl = cacheControls.get(pagekey);
            if (ctrl != null) {
                e.setControl(ctrl);
            } else {
                BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.getBasedataEditSingleMemberF7(
                        getView(), getModel(), this.getModelId(), f7Key, pagekey, ev -> getSingleMemberF7Handle(Lists.newArrayList(getDimKeysFromCache().keySet())).beforeSingleMemberF7Select(ev), false, type);
                f7.setDisplayProp("name");
                e.setControl(f7);
                cacheControls.put(pagekey, f7);

            }
        }
    }

    private Map<String, SingleF7TypeEnum> getDimKeysFromCache() {
        if (map == null) {
            // Loaded at most once per plugin instance. A missing or empty "dimKeyMap2Type" gives
            // an empty map, so no key is treated as a single-member F7.
            String searialDimKeys = getPageCache().get("dimKeyMap2Type");
            map = StringUtils.isNotEmpty(searialDimKeys) ? (Map<String, SingleF7TypeEnum>) deSerializedBytes(searialDimKeys) : new HashMap<>(0);
        }
        return map;


    }


    /**
     * 基于模型的F7数据加载过滤
     *
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // 模型字段过滤
        if (((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().equals(getModelSign()) && StringUtils.isNotEmpty(getModelSign()) && this.getControl(getModelSign()) != null) {
            // Reached only for the model field's own F7. The field's existing filters are kept and
            // the model filter is appended to them.
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilterList = ((BasedataEdit) this.getControl(getModelSign())).getQFilters();
            if (qFilterList == null) {
                qFilterList = Lists.newArrayListWithExpectedSize(16);
            }
            qFilterList.addAll(ModelUtil.getModelFilter(getView()));
            // 默认加上模型的过滤条件
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }
    }


    @Override
    public AbstractFormPlugin getPlugin() {
        return this;
    }


    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // Dynamic pages build their entity type through the BCM hook instead of the default.
        if (this instanceof DynamicPage) {
            getBcmEntityType(e);
        } else {
            super.getEntityType(e);
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    /**
     * 给导引页使用的销毁页面处理
     * @param e
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Only guide-opened pages whose id starts with "&guidemain" are handled here.
        if (GuidePageUtils.isFromGuide(getView())&&getView().getPageId().startsWith("&guidemain")) {
            Tab tab = getView().getMainView().getControl("_submaintab_");
            // The main window is closed only while its sub-tab "tabpageap" is current and it was
            // opened from the guide page.
            if (tab!=null&&"tabpageap".equals(tab.getCurrentTab())) {
                IFormView mainView = getView().getMainView();
                if (mainView!=null && mainView.getFormShowParameter().getCustomParam("from_guide_page")!=null){
                    Map<String,Object> arg=new HashMap(16);
                    arg.put("pageId",mainView.getPageId());
                    IClientViewProxy clientViewProxy =  mainView.getService(IClientViewProxy.class);
                    // Asks the client to close the main window, identified by its page id.
                    clientViewProxy.addAction("closeWindow",arg);
                }

            }
        }

    }

    @Override
    public String getBizEntityNumber() {
        return this.getModel().getDataEntityType().getName();
    }

    @Override
    public String getBizAppId() {
        return getView().getFormShowParameter().getAppId();
    }

    @Override
    public void writeLog(String opName, String opDescriotion) {
        long modelId = this.getModelId();
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, modelId, getBizEntityNumber());
        logService.addLog(logInfo);
    }

    public void writeOperationLog(String opName, String objNumber, String objName, String result) {
        // For example, objNumber "A01", objName "Cash" and opName "Save" give "A01 Cash,Save"
        // followed by the localized result text.
        writeLog(opName, objNumber + " " + objName + "," + opName + ResManager.loadKDString(result,"AbstractBaseFormPlugin_5","AbstractBaseBasicPlugIn_0"));
    }

    /**
     * 兼容不用打开单据，进行操作日志记录的情形
     *
     * @param entityNumber 单据标识
     * @param opName       操作名称
     * @param opDescriotion 操作描述
     */
    public void writeLogWithEntityNumber(String entityNumber, String opName, String opDescriotion) {
        long modelId = this.getModelId();
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, modelId, entityNumber);
        logService.addLog(logInfo);
    }


    /**
     * 常用操作日志写入，比如分配，方案保存...
     *
     * @param entityNumber 单据标识
     * @param objNumber    对象编码
     * @param opName       操作名称
     */
    public void writeSuccessLogWithEntityNumber(String entityNumber, String opName, String objNumber) {
            // For example, objNumber "R1" and opName "Save" give the localized text "编号R1，Save成功".
            writeLogWithEntityNumber(entityNumber, opName,
                    String.format(ResManager.loadKDString("编号%1$s，%2$s成功", "AbstractBaseBasicPlugIn_1", "fi-bcm-formplugin"), objNumber, opName));
    }

}
