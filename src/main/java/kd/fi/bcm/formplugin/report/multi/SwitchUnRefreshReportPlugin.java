/*
 * Hosts several consolidation reports as tabs of one container, each tab opening its report form
 * inside the tab only the first time it is selected, so switching back to an open tab does not
 * reload it. Tab records live in a ReportTabManager that is memoized in a field and serialized
 * into the page cache after each change, while a per-tab cache flag marks tabs whose form is
 * already shown. New tabs come from a report postman, which is split into one single-pair postman
 * per tab. Closing one tab, several tabs or the whole form first checks the child report forms for
 * unsaved changes and asks for confirmation with links to the changed tabs, finishing in
 * confirmCallBack.
 */
package kd.fi.bcm.formplugin.report.multi;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxLink;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.util.BcmDLockUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.report.IIncreaseReportTab;
import kd.fi.bcm.formplugin.report.csl.CslReportProcessPlugin;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;

/**
 * 切换报表后 不触发切换的页面刷新
 */
@SuppressWarnings("all")
public class SwitchUnRefreshReportPlugin extends AbstractBaseFormPlugin implements TabSelectListener, IIncreaseReportTab {

    /**
     * Key of the tab container; each page inside it uses its tab key both as the page key and as
     * the target container of the report form shown there.
     */
    protected final static String REPORT_TAB = "tabap";
    /**
     * Serves both as the client custom event that closes one tab and as the client command sent
     * back once a tab has been closed.
     */
    private final static String CMDNAMEKEY = "closeTab";
    /**
     * Client custom event that closes several tabs; its argument is a JSON array of objects whose
     * "id" is a tab key.
     */
    private final static String CMDNAMEKEYS = "closeTabs";
    private static final String KEY_TAB_MANAGER = "KEY_TAB_MANAGER";
    private static final String PAGEID = "pageId";
    /**
     * Page-cache key for the serialized tab keys awaiting the answer to the unsaved-changes
     * prompt; when absent, a Yes answer closes every tab.
     */
    private static final String CLOSETABKEYS = "closeTabKeys";

    /**
     * Memo for the current plugin instance only; changes reach later requests only through
     * cacheReportTabInfoManager.
     */
    private ReportTabManager manager;

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab reporttab = getControl(REPORT_TAB);
        if (reporttab != null) {
            // Without this listener a tab switch would never open its report form lazily.
            reporttab.addTabSelectListener(this);
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The tab records must exist before the tab control is built from them.
        initReportTabInfoByPostman();
        contructReportTab();
    }


    @Override
    public void tabSelected(TabSelectEvent evt) {
        // Holds the open-report lock for the host page during the switch; each exit path below
        // releases it.
        BcmDLockUtil.lockOpenReport(getView().getPageId());
        String tabKey = evt.getTabKey();
        // A missing cache entry under the tab key means the tab's report form has not been shown
        // yet; otherwise the already shown form is reused.
        if (getPageCache().get(tabKey) == null) {
            getReportTabInfoManager().setSelectReportTabInfo(tabKey);
            FormShowParameter formShowParameter = new FormShowParameter();
            // The child form inherits all host custom params and then gets the tab's own
            // single-pair postman.
            formShowParameter.getCustomParams().putAll(getView().getFormShowParameter().getCustomParams());
            if (getReportTabInfoManager() == null ||
                    getReportTabInfoManager().getCurrSelectReportTabInfo() == null ||
                    getReportTabInfoManager().getCurrSelectReportTabInfo().getListRecordInfo() == null) {
                BcmDLockUtil.unLockOpenReport(getView().getPageId());
                return;
            }
            Map<String, Object> recordInfo = getReportTabInfoManager().getCurrSelectReportTabInfo().getListRecordInfo();
            formShowParameter.getCustomParams().put("reportpostman", recordInfo.get("postman"));
            formShowParameter.setFormId("bcm_cslreportprocess");
            formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            formShowParameter.getOpenStyle().setTargetKey(tabKey);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, tabKey));
            if (recordInfo.containsKey("numtomems")) {
                // Removing the mapping from the record makes it apply once, so a later reselect
                // does not apply it again.
                formShowParameter.setCustomParam("numtomems", recordInfo.remove("numtomems"));
            }
            getView().showForm(formShowParameter);
            // Flags the form as shown, so later selections of this tab go through selectOldTab.
            getPageCache().put(tabKey, "1");
            // The child page id is kept so that checkTabIsChange and selectOldTab can find the
            // child view later.
            getReportTabInfoManager().getCurrSelectReportTabInfo().getListRecordInfo().put(PAGEID, formShowParameter.getPageId());
            cacheReportTabInfoManager(getReportTabInfoManager());
        } else {
            selectOldTab(tabKey);
        }
        BcmDLockUtil.unLockOpenReport(getView().getPageId());
    }

    /**
     * Re-selects an already opened tab. When a numtomems entry is pending, it is handed to the
     * child through ThreadCache, and the child's CslReportProcessPlugin instances reselect the
     * current report and annotation tab. sendFormAction then pushes the child view's pending
     * changes to the client.
     */
    private void selectOldTab(String tabKey) {
        getReportTabInfoManager().setSelectReportTabInfo(tabKey);
        Map<String, Object> recordInfo = getReportTabInfoManager().getCurrSelectReportTabInfo().getListRecordInfo();
        if (recordInfo.containsKey("numtomems")) {
            String repPageId = recordInfo.get(PAGEID).toString();
            ThreadCache.put("numtomems", recordInfo.remove("numtomems"));
            IFormView repView = getView().getView(repPageId);
            FormViewPluginProxy pluginProxy = repView.getService(FormViewPluginProxy.class);
            pluginProxy.getPlugIns().forEach(e -> {
                if (CslReportProcessPlugin.class.isAssignableFrom(e.getClass())) {
                    ((CslReportProcessPlugin) e).selectCurAgain();
                    ((CslReportProcessPlugin) e).selectCurAnnotateTabAgain();
                    ((CslReportProcessPlugin) e).destory();
                }
            });
            getView().sendFormAction(repView);
        }
        cacheReportTabInfoManager(getReportTabInfoManager());
    }

    @Override
    public void increaseReportTab(AbstractReportPostman postman) {
        // Adds one tab per pair of the given postman; tabs the manager already holds are not added
        // again, and then addReportTabInfo4List returns false. If at least one tab was added, the
        // control is rebuilt and the first added tab is activated; otherwise the existing tab
        // matching the first key is activated and receives any numtomems value from ThreadCache.
        String newTabSelKey = null;
        List<Map<String, Object>> msf = getTabMsgFromPm(postman);
        List<ReportTabInfo> insertInfo = new ArrayList<>(msf.size());
        for (Map<String, Object> tabMsg : msf) {
            ReportTabInfo tri = new ReportTabInfo(tabMsg.get("tabKey").toString(), tabMsg.get("tabName").toString(), null, null);
            tri.getListRecordInfo().put("postman", tabMsg.get("postman"));
            if (ThreadCache.exists("numtomems")) tri.getListRecordInfo().put("numtomems", ThreadCache.get("numtomems"));
            insertInfo.add(tri);
        }
        for (ReportTabInfo tabInfo : insertInfo) {
            boolean hasAdd = getReportTabInfoManager().addReportTabInfo4List(tabInfo);
            if (hasAdd && newTabSelKey == null) newTabSelKey = tabInfo.getTabKey();
        }
        Tab reporttab = getControl(REPORT_TAB);
        if (newTabSelKey != null) {
            contructReportTab();
            reporttab.activeTab(newTabSelKey);
        } else {
            String oldTabKey = findOldKey(insertInfo.get(0).getTabKey());
            if (ThreadCache.exists("numtomems")) {
                getReportTabInfoManager().searchTab(oldTabKey).getListRecordInfo().put("numtomems", ThreadCache.get("numtomems"));
            }
            reporttab.activeTab(oldTabKey);
            // When the matched tab is already current, selectOldTab is called directly so the
            // numtomems refresh still runs.
            if (oldTabKey.equals(getReportTabInfoManager().getCurrSelectReportTabInfo().getTabKey())) {
                selectOldTab(oldTabKey);
            }
        }
        cacheReportTabInfoManager(getReportTabInfoManager());
        // Releases the open-report lock for the host page.
        BcmDLockUtil.unLockOpenReport(getView().getPageId());
    }

    /**
     * Compares keys on their first two '|'-separated parts: for "a|b|x" an existing "a|b|y" is
     * returned. A key with fewer than two parts, or one with no match, comes back unchanged.
     */
    private String findOldKey(String key) {
        String[] newKeyArr = key.split("\\|");
        if (newKeyArr.length >= 2) {
            for (ReportTabInfo e : getReportTabInfoManager().getTabs()) {
                String[] oldKeyArr = e.getTabKey().split("\\|");
                if (oldKeyArr.length >= 2 &&
                        oldKeyArr[0].equals(newKeyArr[0]) &&
                        oldKeyArr[1].equals(newKeyArr[1])) {
                    return e.getTabKey();
                }
            }
        }
        return key;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The action id is the tab key given to CloseCallBack in tabSelected, so a child form that
        // closes also closes its own tab.
        String key = closedCallBackEvent.getActionId();
        doCloseTab(key);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent evt) {
        super.beforeClosed(evt);
        List<String> closeKeys = getAllTabKeys();
        // Clearing the pending list makes a later Yes on the prompt close every tab; closing the
        // host is cancelled while any tab has unsaved changes.
        getPageCache().remove(CLOSETABKEYS);
        if (!batchCheckAndCloseTab(closeKeys)) {
            evt.setCancel(true);
        }
        BcmDLockUtil.unLockOpenReport(getView().getPageId());
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String name = e.getEventName();
        String key = e.getEventArgs();
        if (CMDNAMEKEY.equals(name) || CMDNAMEKEYS.equals(name)) {
            // closeTab passes a single key, while closeTabs passes the JSON array parsed by
            // getCloseKeysFromArgs.
            List<String> closeKeys = new ArrayList<>();
            if (CMDNAMEKEY.equals(name)) {
                closeKeys = new ArrayList<>();
                closeKeys.add(key);
            }
            if (CMDNAMEKEYS.equals(name)) {
                closeKeys = getCloseKeysFromArgs(key);
            }
            // Stored because the confirm answer arrives in a later request and must close exactly
            // these tabs.
            getPageCache().put(CLOSETABKEYS, toByteSerialized(closeKeys));
            batchCheckAndCloseTab(closeKeys);
        }

    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();

        // Holds the value of the clicked message link, which is a tab key; it is empty when a
        // button was pressed instead.
        String tabKey = e.getCustomVaule();
        if ("jumpPage".equals(callBackId)) {
            // Clicking a link switches to that tab and closes nothing.
            if (StringUtils.isNotEmpty(tabKey)) {
                Tab reporttab = getControl(REPORT_TAB);
                reporttab.selectTab(tabKey);
                reporttab.activeTab(tabKey);
                getReportTabInfoManager().setSelectReportTabInfo(tabKey);
                cacheReportTabInfoManager(getReportTabInfoManager());
            } else if (MessageBoxResult.Yes == e.getResult()) {
                String closeTabkeysStr = getPageCache().get(CLOSETABKEYS);
                List<String> closeKeys = getAllTabKeys();
                // Without a pending list, as after beforeClosed, every tab is closed.
                if (closeTabkeysStr != null) {
                    closeKeys = deSerializedBytes(closeTabkeysStr);
                    getPageCache().remove(CLOSETABKEYS);
                }
                for (String closeKey : closeKeys) {
                    doCloseTab(closeKey);
                }
            }
        }
    }

    /**
     * Deserializes the host's full postman from its custom param on each call, so every caller
     * gets its own copy to change.
     */
    protected AbstractReportPostman getReportPostman() {
        String postmanSerial = (String) this.getFormCustomParam("reportpostman");
        if (StringUtils.isEmpty(postmanSerial)) throw new KDBizException("not found ReportPostman Info!");
        return deSerializedBytes(postmanSerial);
    }

    /**
     * Builds one message per postman pair, holding the tab key, the display name from the record
     * loaded for the pair's sort primary key, and a serialized copy of the host postman (from
     * getReportPostman, not the argument) that keeps only that pair. For example, pairs (p1,p2)
     * and (q1,q2) give two postmans, one with just (p1,p2) and one with just (q1,q2).
     */
    protected List<Map<String, Object>> getTabMsgFromPm(AbstractReportPostman postman) {
        List<Map<String, Object>> tabmsgs = new ArrayList<>(postman.getPairs().size());
        Map<Object, DynamicObject> names = collectSortNameByIds(postman);
        for (Pair<Object, Object> e : postman.getPairs()) {
            Map<String, Object> msg = new HashMap<>();
            msg.put("tabKey", postman.getTabKey(e));
            msg.put("tabName", names.get(postman.querySortPrimaryPK(e)).getString("name"));
            AbstractReportPostman newpm = getReportPostman();
            newpm.getPairs().clear();
            newpm.addPair(e.p1, e.p2);
            msg.put("postman", toByteSerialized(newpm));
            tabmsgs.add(msg);
        }
        return tabmsgs;
    }

    /**
     * Uses addReportTabInfo rather than the checked list variant, since it fills the manager right
     * after new data is created.
     */
    private void initReportTabInfoByPostman() {
        ReportTabManager rtm = getReportTabInfoManager();
        for (Map<String, Object> tabMsg : getTabMsgFromPm(getReportPostman())) {
            ReportTabInfo tri = new ReportTabInfo(tabMsg.get("tabKey").toString(), tabMsg.get("tabName").toString(), null, null);
            tri.getListRecordInfo().put("postman", tabMsg.get("postman"));
            rtm.addReportTabInfo(tri);
        }
        cacheReportTabInfoManager(rtm);
    }

    /**
     * Rebuilds the tab container metadata from the manager's tabs in stored order, adds a busy
     * tip, marks every page closable and activates the first page.
     */
    private void contructReportTab() {
        TabAp tabap = new TabAp();
        tabap.setKey(REPORT_TAB);
        tabap.setName(new LocaleString(REPORT_TAB));
        tabap.setGrow(0);
        List<String> keys = new ArrayList<String>(getReportTabInfoManager().getTabs().size());
        for (ReportTabInfo tabInfo : getReportTabInfoManager().getTabs()) {
            TabPageAp page = new TabPageAp();
            page.setKey(tabInfo.getTabKey());
            page.setName(new LocaleString(tabInfo.getTabName()));
            keys.add(page.getKey());
            tabap.getItems().add(page);
        }
        Map<String, Object> features = tabap.createControl();
        Map<String, Object> busyTips = new HashMap<String, Object>(1);
        busyTips.put("zh_CN", ResManager.loadKDString("数据加载中，请稍后...", "AbstractMultiReportPlugin_20"
                , "fi-bcm-formplugin"));
        features.put("busyTip", busyTips);
        getView().updateControlMetadata(REPORT_TAB, features);

        Map<String, Object> closeMap = new HashMap<String, Object>(2);
        closeMap.put("closable", true);
        keys.forEach(key -> {
            getView().updateControlMetadata(key, closeMap);
        });
        Tab reporttab = getControl(REPORT_TAB);
        reporttab.activeTab(keys.get(0));
    }

    /**
     * Removes the tab's record and its shown flag, so reopening the same key loads a fresh form.
     * Closing the last tab releases the lock and closes the host page. If the closed tab was
     * current, the key from getLastTabKey is activated, and the client is then told to remove the
     * tab page.
     */
    private void doCloseTab(String key) {
        if (StringUtils.isNotEmpty(key)) {
            ReportTabManager reportTabManager = getReportTabInfoManager();
            reportTabManager.releaseByKey(key);
            getPageCache().remove(key);
            if (reportTabManager.getTabCount() == 0) {
                //should to close parent page
                BcmDLockUtil.unLockOpenReport(getView().getPageId());
                getView().close();
                return;
            }
            Tab tab = getControl(REPORT_TAB);
            String cur = tab.getCurrentTab();
            // when the current tab is closed, activate the neighbouring one
            String lastTabKey = reportTabManager.getLastTabKey(key);
            if (lastTabKey != null) {
                if (key.equals(cur)) tab.activeTab(lastTabKey);
            }
            cacheReportTabInfoManager(reportTabManager);
            getView().executeClientCommand(CMDNAMEKEY, new Object[]{key});
        }
    }

    /**
     * Looks first in the field memo, then in the serialized page-cache copy, and otherwise starts
     * an empty manager.
     */
    protected ReportTabManager getReportTabInfoManager() {
        if (manager != null) return manager;
        String serial = getPageCache().get(KEY_TAB_MANAGER);
        if (StringUtils.isNotEmpty(serial))
            this.manager = ObjectSerialUtil.deSerializedBytes(serial);
        if (this.manager == null) manager = new ReportTabManager();
        return this.manager;
    }

    /**
     * Must follow every change to the manager, because the field memo does not outlive the current
     * request.
     */
    public void cacheReportTabInfoManager(ReportTabManager manager) {
        this.getPageCache().put(KEY_TAB_MANAGER, ObjectSerialUtil.toByteSerialized(manager));
    }

    /**
     * Loads in one query the records of the postman's form entity whose ids are the pairs' sort
     * primary keys, keyed by id. The entity member tree also loads leaf and parent fields, and
     * when there are no pairs no query runs and the map is empty.
     */
    private Map<Object, DynamicObject> collectSortNameByIds(AbstractReportPostman postman) {
        Map<Object, DynamicObject> nameMap = new HashMap<>(16);
        Set<Object> ids = new HashSet<>();
        postman.getPairs().forEach(e -> ids.add(postman.querySortPrimaryPK(e)));

        if (!ids.isEmpty()) {
            String tmplSelector = "id,name,number";
            String entitySelector = "id,name,number,isleaf,parent.id,parent.number";
            DynamicObject[] templates = BusinessDataServiceHelper.load(postman.getFormEntityNumber(),
                    "bcm_entitymembertree".equals(postman.getFormEntityNumber()) ? entitySelector : tmplSelector,
                    new QFilter[]{new QFilter("id", "in", ids)});
            for (DynamicObject d : templates) {
                nameMap.put(d.get("id"), d);
            }
        }
        return nameMap;
    }

    /**
     * A tab counts as changed only if its report form has been shown and one of that form's
     * CslReportProcessPlugin instances reports isModified; tabs never opened count as unchanged.
     */
    private boolean checkTabIsChange(ReportTabInfo page) {
        Object pageid = page.getListRecordInfo().get(PAGEID);
        if (pageid != null) {
            IFormView view = getView().getView(pageid.toString());
            if (view != null) {
                FormViewPluginProxy pluginProxy = view.getService(FormViewPluginProxy.class);
                return pluginProxy.getPlugIns().stream().anyMatch(e -> {
                    if (CslReportProcessPlugin.class.isAssignableFrom(e.getClass())) {
                        return ((CslReportProcessPlugin) e).isModified();
                    }
                    return false;
                });
            }
        }
        return false;
    }

    private static List<String> getCloseKeysFromArgs(String key) {
        JSONArray keyArray = JSONArray.parseArray(key);
        List<String> closeKeys = new ArrayList<>();
        for (Object o : keyArray) {
            JSONObject jsonObject = ((JSONObject) o);
            String closeKey = jsonObject.getString("id");
            closeKeys.add(closeKey);
        }
        return closeKeys;
    }

    /**
     * When none of the given tabs has unsaved changes, closes all of them and returns true.
     * Otherwise closes nothing, returns false and shows a Yes/No prompt whose text starts with one
     * #{n} placeholder per changed tab, e.g. "#{0} #{1} " for two. The placeholders match, in
     * order, links that carry the tab keys, and the answer arrives in confirmCallBack as
     * "jumpPage".
     */
    private boolean batchCheckAndCloseTab(List<String> closeKeys) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        List<MessageBoxLink> msgLinkList = new ArrayList<>();
        for (String closeKey : closeKeys) {

            ReportTabInfo changeTab = getReportTabInfoManager().searchTab(closeKey);
            if (changeTab != null && checkTabIsChange(changeTab)) {
                MessageBoxLink msgLink = new MessageBoxLink();
                msgLink.setText(changeTab.getTabName());
                msgLink.setValue(changeTab.getTabKey());
                msgLinkList.add(msgLink);
                sb.append("#{").append(i++).append("} ");
            }
        }
        if (msgLinkList.isEmpty()) {
            for (String closeKey : closeKeys) {
                doCloseTab(closeKey);
            }
            return true;
        } else {
            sb.append(ResManager.loadKDString("等报表已修改未保存，超链接可跳转至对应报表。是否直接关闭？",
                    "SwitchUnRefreshReportPlugin_1", "fi-bcm-formplugin"));
            getView().showConfirm(sb.toString(), msgLinkList,
                    MessageBoxOptions.YesNo,
                    ConfirmTypes.Default, new ConfirmCallBackListener("jumpPage", this));
        }
        return false;
    }

    /**
     * Returns the keys in the manager's tab order.
     */
    private List<String> getAllTabKeys() {
        List<String> closeKeys = new ArrayList<>(getReportTabInfoManager().getTabs().size());
        for (ReportTabInfo page : getReportTabInfoManager().getTabs()) {
            closeKeys.add(page.getTabKey());
        }
        return closeKeys;
    }
}
