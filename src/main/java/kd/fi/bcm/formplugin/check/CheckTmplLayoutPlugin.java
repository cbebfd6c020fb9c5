/*
 * Backs a dialog where the user sorts the columns of a check-difference report layout into a
 * "show" area and a "hide" area by drag and drop. A spreadsheet preview shows the header of the
 * visible columns. Layouts are rows of bcm_checktmpllayout keyed by model and user. User 0 holds
 * the shared template, and when the page is opened from bcm_checkdetail the current user's own
 * copy is used. Opening the form makes sure the template exists and is current, loads a layout
 * into the two areas, and caches a column-to-label map. Each drop is checked, the areas are
 * rebuilt, and the preview is redrawn; confirm writes the visibility and order back.
 */
package kd.fi.bcm.formplugin.check;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.business.page.model.util.DragUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.CheckCreateTypeEnum;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.spread.domain.view.Sheet;

/**
 * 描写作用： 用于核对差异报告布局
 */
public class CheckTmplLayoutPlugin extends AbstractTemplateBasePlugin implements DynamicPage {

    /**
     * Columns that may never be dropped into the hide area; checkParameter rejects such drops with
     * a tip.
     */
    private static final List<String> mustShowList = Collections.unmodifiableList(Arrays.asList("checktmpl", "entity", "myentity", "oppositeentity", "entryaccount", "cvtdifmoney", "entryocmoney"));
    /**
     * Columns that cannot be reordered: a drop onto an element is refused when either the dragged
     * column or the target column is in this list.
     */
    private static final List<String> unchangeOrderList = Collections.unmodifiableList(Arrays.asList("checktmpl", "entity", "myentity"));
    /**
     * group0 to group3 set where a column lands when it is dropped on an area rather than on an
     * element; see getDefaultIndexInArea. The four groups share no entries.
     */
    private static final List<String> group0 = Collections.unmodifiableList(Arrays.asList("entryaudittrail", "entrychangetype", "entrydim1", "entrydim2", "entrydim3", "entrydim4", "entrydim5", "entrydim6"));
    private static final List<String> group1 = Collections.unmodifiableList(Arrays.asList("entryocmoney", "entryecmoney", "entrycvtpath", "entrycvtmoney", "entrydccvtmoney"));
    private static final List<String> group2 = Collections.unmodifiableList(
            Arrays.asList("entryelimmoney", "entryelimdcmoney"));
    private static final List<String> group3 = Collections.unmodifiableList(Arrays.asList("adjustnumber", "isautoelim", "diffmode", "difftype", "status", "modifier", "modifytime", "mark"));
    private static final String HIDE = "hide";
    private static final String SHOW = "show";
    /**
     * Key of the spreadsheet control that shows the header preview; getSpreadKey also returns it.
     */
    private static final String spreadKey = "layout_view";


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The model id must be passed as a Long custom parameter; it is cached as a string for
        // later requests.
        Long model = (Long) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        getPageCache().put("KEY_MODEL_ID", model.toString());

        // Reset is only offered for per-user layouts, because it reloads the shared template over
        // the user's arrangement.
        getView().setVisible(isFromCheckDetaillReport(), "btn_reset");
        initializeData();

        // 获取布局DS
        Long userId = isFromCheckDetaillReport() ? LongUtil.toLong(RequestContext.get().getUserId()) : 0L;
        // The layout is loaded after initializeData, so the template row (user 0) exists. A user
        // with no saved layout of their own is shown the template.
        DynamicObject dimen = getDimensionDyn(userId);
        if(dimen == null && isFromCheckDetaillReport()){
            dimen = getDimensionDyn(0L);
        }
        if(dimen != null) {
            initPageArea(dimen);
        }
        refreshSpread();
    }

    /**
     * Fills both areas from a stored layout: visible and hidden entries, each sorted by sortorder,
     * become the elements of the show and hide areas. Every element's model field is given its
     * display label, and the radio group takes the layout's iscompany value.
     */
    private void initPageArea(DynamicObject dimen){
        QFilter query = new QFilter("model", "=", getModelId());
        QFilter query2 = new QFilter("issysdimension", "=", "0");
        // Non-system dimensions of the model, used to label dimension columns. Their column
        // numbers are "entry" plus the mapped field, e.g. fieldmapped "dim1" gives key
        // "entrydim1".
        DynamicObjectCollection dimensionCollection = QueryServiceHelper.query("bcm_dimension", "id,name,number,fieldmapped", new QFilter[]{query,query2},"fieldmapped");
        // Collectors.toMap throws IllegalStateException on a duplicate key, so two dimensions with
        // the same fieldmapped would stop the page from loading.
        Map<String, String> dimMap = dimensionCollection.stream().collect(Collectors.toMap(row -> "entry" + row.getString("fieldmapped"), row -> row.getString("name")));
        DynamicObjectCollection dy = dimen.getDynamicObjectCollection("entryentity");
        // With the CMTra feature on, the tenth entry of the loaded layout is dropped before
        // display. Only this in-memory copy changes, and confirm reloads from storage.
        if (BlackListUtils.hasFeatureInCm("CMTra")) {
            dy.remove(9);
        }
        Map<String, String> collect = dy.stream().collect(Collectors.toMap(row -> row.getString("columnnumber"), row -> {
            return CheckHelper.getColumnNameByColumnSign(row.getString("columnnumber"), dimMap);
        }));
        // Entries keep their stored sortorder within each area; ties keep the collection order
        // because the sort is stable.
        List<String> show = dy.stream().filter(row -> row.getBoolean("isshow")).sorted(Comparator.comparing(row -> row.getInt("sortorder"))).map(row -> row.getString("columnnumber")).collect(Collectors.toList());
        List<String> hide = dy.stream().filter(row -> !row.getBoolean("isshow")).sorted(Comparator.comparing(row -> row.getInt("sortorder"))).map(row -> row.getString("columnnumber")).collect(Collectors.toList());
        // 填充数据
        getModel().setValue("radiogroup", dimen.getString("iscompany"));
        // Show is passed as the first area and hide as the second, with the area signs matching
        // the lists.
        addItems(hide, show,SHOW,HIDE);
        getItems(collect);
        // Both areas accept drops, and each drop arrives later in customEvent as a "drop" event.
        getControl(SHOW).setDroppable(true);
        getControl(HIDE).setDroppable(true);
        // The column-to-label map is kept in the page cache because later drop requests need it.
        // setTheDisplay uses it to re-label elements, and checkParameter uses it to name columns
        // in tips.
        getPageCache().put("columMap", ObjectSerialUtil.toByteSerialized(collect));
    }

    /**
     * Each element's field key is its column number, so writing the label into that field shows it
     * as the element text.
     */
    private void getItems(Map<String, String> collect) {
        for (Map.Entry<String, String> entry : collect.entrySet()) {
            getModel().setValue(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        getBcmControl(e);
    }

    /**
     * Replaces the whole page with two freshly built areas instead of patching them. Every drop
     * and reset goes through here, so the view always matches the two lists.
     */
    private void addItems(List<String> hides,List<String> shows,String isShow,String isHide) {
        // 页面
        Page page = new Page();
        page.addArea(getArea(shows,isShow));
        page.addArea(getArea(hides,isHide));
        // 设置页面
        setPage(getView(), page);
        page.updatePage(getView());
        // Drag support is registered again after every rebuild, because the elements are new.
        DragUtil.allDrag(getView(), page);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btn_confirm", "btn_reset");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btn_confirm".equals(key)) {
            // User 0 is the shared template; a real user id is used only when the page comes from
            // the check-detail report.
            Long userId = isFromCheckDetaillReport() ? LongUtil.toLong(RequestContext.get().getUserId()) : 0L;
            DynamicObject dimensionDyn = getDimensionDyn(userId);
            // A user without a layout gets a deep clone of the template with a new global id and
            // their user set. The clone is then saved as a new row. If this is not a check-detail
            // call, or no template exists, nothing is saved.
            if(dimensionDyn == null) {
                DynamicObject adminDyn = getDimensionDyn(0L);
                if (adminDyn != null && isFromCheckDetaillReport()) {
                    CloneUtils cloneUtil = new CloneUtils(true, true);
                    dimensionDyn = (DynamicObject) cloneUtil.clone(adminDyn);
                    dimensionDyn.set("id", GlobalIdUtil.genGlobalLongId());
                    DynamicObject bosUser = BusinessDataServiceHelper.newDynamicObject("bos_user");
                    bosUser.set("id", LongUtil.toLong(RequestContext.get().getUserId()));
                    dimensionDyn.set("user", bosUser);
                }
            }
            if(dimensionDyn != null) {
                DynamicObjectCollection  dy = dimensionDyn.getDynamicObjectCollection("entryentity");
                List<String> hide = getCommonElementEntity(HIDE);
                List<String> show = getCommonElementEntity(SHOW);
                dimensionDyn.set("iscompany", getModel().getValue("radiogroup"));
                // sortorder becomes the position within the column's area, e.g. the third element
                // of the hide area gets isshow=false and sortorder 2. Entries in neither area keep
                // their stored values.
                dy.forEach(e -> {
                    if(hide.contains(e.getString("columnnumber"))) {
                        e.set("isshow", false);
                        e.set("sortorder", hide.indexOf(e.getString("columnnumber")));
                    }else if(show.contains(e.getString("columnnumber"))){
                        e.set("isshow", true);
                        e.set("sortorder", show.indexOf(e.getString("columnnumber")));
                    }
                });
                SaveServiceHelper.save(new DynamicObject[]{dimensionDyn});
            }
            // The parent receives TRUE whether or not anything was saved.
            getView().returnDataToParent(Boolean.TRUE);
            getView().close();
        }else if("btn_reset".equals(key)) {
            // Reset only rebuilds the areas from the template; nothing is stored until confirm,
            // and the preview is not redrawn here.
            DynamicObject dimen = getDimensionDyn(0L);
            if (dimen != null) {
                initPageArea(dimen);
            }
            getView().showTipNotification(ResManager.loadKDString("当前报告布局设置已按最新模板设置更新，确认保存后生效。", "CheckTmplLayoutPlugin_3", "fi-bcm-formplugin",new Object[0]), 10000);
        }
    }

    /**
     * The preview header depends on the radio group value, so it is rebuilt when that value
     * changes.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if ("radiogroup".equalsIgnoreCase(e.getProperty().getName())) {
            refreshSpread();
        }
    }

    /**
     * Builds an area with the given sign and one element per column number, in list order.
     */
    private Area getArea(List<String> collect,String key) {
        Area area = new Area(key);
        collect.forEach(e->{
            // The element sign is the column number; customEvent and getCommonElementEntity read
            // columns back through it.
            TextEditElement text = new TextEditElement("",e,"entity");
            text.setShowLabel(false);
            text.setEditStyle(0);
            text.setFieldStyle(2);
            text.setFieldTextAlign("center");
            text.setTextAlign("left");
            text.setWidth(new LocaleString("130px"));
            text.setFontSize(13);
            Style style = new Style();
            Margin margin = new Margin();
            margin.setRight("5px");
            margin.setLeft("5px");
            margin.setTop("20px");
            margin.setBottom("10px");
            style.setMargin(margin);
            text.setStyle(style);
            area.addElement(text);
        });
        return area;
    }

    /**
     * 作用：初始化
     */
    private void initializeData(){
        // Works only on the template layout (user 0). If it is missing, CheckHelper creates the
        // layouts for the model.
        DynamicObject dy = getDimensionDyn(0L);
        Long modle = (Long) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        if(null != dy) {
            List<String> don = CheckHelper.getSysDimension(modle).stream().map(e -> "entry" + e.getString("fieldmapped")).collect(Collectors.toList());
            List<String> collect = dy.getDynamicObjectCollection("entryentity").stream().map(e -> e.getString("columnnumber")).collect(Collectors.toList());
            boolean isNeedAddOcDiffMoney = CheckHelper.isOpenOC(modle) && !collect.contains("ocdiffmoney");
            // A rebuild is triggered in three cases: the template lacks a column for any system
            // dimension, CheckHelper reports that the original-currency columns need updating, or
            // original currency is on and no ocdiffmoney column exists.
            if(!collect.containsAll(don) || CheckHelper.isNeedUpdateOCColum(modle) || isNeedAddOcDiffMoney){
                // 布局需更新时 先删除再重建
                QFilter qf = new QFilter("model", "=",modle);
                // The filter is by model only, so every user's layout for the model is deleted
                // along with the template.
                DeleteServiceHelper.delete("bcm_checktmpllayout", qf.toArray());
                CheckHelper.insertionUsing(modle);
            }
        }else {
            CheckHelper.insertionUsing(modle);
        }
    }

    /**
     * 作用：根据用户id查询出差异核对模板数据
     *
     * @param userId 用户id
     * @return 布局数据，不存在时为 null
     */
    private DynamicObject getDimensionDyn(Long userId) {
        // The model id comes from the form parameters, not from the page cache.
        Long modle = (Long) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        QFilter qf = new QFilter("model", "=", modle);
        qf.and(new QFilter("user", "=", userId));
        DynamicObject[] dy = BusinessDataServiceHelper.load("bcm_checktmpllayout", "id,model,user,iscompany,entryentity,entryentity.columnnumber,entryentity.isshow,entryentity.sortorder", qf.toArray());
        // When several rows match, the first one loaded is used.
        return  dy.length == 0 ? null : dy[0];
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String name = e.getEventName();
        if ("drop".equals(name)) {
            String eventArgs = e.getEventArgs();
            // Drop arguments come as a bracketed list of quoted strings; the first is the target
            // (an area sign or another column) and the second is the dragged column.
            String[] msg = translateMessage(eventArgs);
            String target = msg[0];
            String source = msg[1];
            // 校验
            if(!checkParameter(target,source)) {
                return;
            }
            // 处理
            List<String> hideList = getCommonElementEntity(HIDE);
            List<String> showList = getCommonElementEntity(SHOW);
            // Dropped on the show area: nothing happens if the column is already shown, otherwise
            // it moves from hide to its default slot.
            if(SHOW.equals(target)){

                if(showList.contains(source)) {
                    return;
                }
                setTheDisplay(hideList,showList,source,SHOW,HIDE,null);
            }else if (HIDE.equals(target)){
                if(hideList.contains(source)) {
                    return;
                }
                setTheDisplay(showList,hideList,source,HIDE,SHOW,null);
            }else {
                // Dropped on a column: a hidden target makes the source join the hide area next to
                // it, which reorders if it was already hidden. A shown target with a hidden source
                // moves the source to its default slot in show. Two shown columns are reordered
                // within show.
                if(hideList.contains(target)) {
                    setTheDisplay(showList,hideList,source,HIDE,SHOW,target);
                }else if(hideList.contains(source)){
                    setTheDisplay(hideList,showList,source,SHOW,HIDE,null);
                }else {
                    setTheDisplay(hideList,showList,source,SHOW,HIDE,target);
                }
            }
            refreshSpread();
        }
    }

    /**
     * 作用：将字段从 hide 区域移到 show 区域，指定 target 时放在其旁边，否则放在默认位置
     */
    private void setTheDisplay(List<String> hide,List<String> show,String source,String isShow,String isHide,String target) {
        // The parameter names describe only the show direction. Callers swap the lists and signs
        // to move a column into hide, so "show" here always means the destination list and "hide"
        // the origin.
        Map<String, String> collect = (Map<String, String>) deSerializedBytes(getPageCache().get("columMap"));
        if(StringUtils.isNotEmpty(target)) {

            // Read before removal: -1 means the column comes from the other list, and any other
            // value means a reorder within this list.
            int indexsource = show.indexOf(source);
            show.removeIf(e -> source.equals(e));
            int indextar = show.indexOf(target);
            int index;
            // The opposite-entity column only goes to position 3 when dragged toward the front.
            // Otherwise it goes right after the last shown group1 or group2 column, or to position
            // 4 if none is shown.
            if ("oppositeentity".equals(source)) {
                if (indexsource > indextar) {
                    index = 3;
                } else {
                    List<Integer> g1 = new ArrayList<>(16);
                    for (String sign : group1) {
                        if (show.indexOf(sign) != -1) {
                            g1.add(show.indexOf(sign));
                        }
                    }
                    for (String sign : group2) {
                        if (show.indexOf(sign) != -1) {
                            g1.add(show.indexOf(sign));
                        }
                    }
                    if (g1.size() == 0) {
                        index = 4;
                    } else {
                        Integer integer = g1.stream().max(Integer::compareTo).get();
                        index = integer + 1;
                    }
                }
            } else {
                // Drops the source before the target when moving left and after it otherwise.
                // Example: [a,b,c,d], d onto b gives [a,d,b,c]; a onto c gives [b,c,a,d]. A column
                // coming from the other list has index -1, so it always lands after the target.
                index = indexsource > indextar ? indextar : indextar + 1;
            }
            show.add(index, source);
        }else {
            int index = getDefaultIndexInArea(source, show);
            show.add(index,source);
        }
        // The source is removed from the origin list last, so for an in-area reorder the list
        // already holds its new position.
        hide.removeIf(p -> p.equals(source));
        addItems(hide, show,isShow,isHide);
        getItems(collect);
    }

    /**
     * Picks where a column dropped on an area goes. For a column in one of the four groups, it
     * goes right after the first member of that group, in group order, found in the list. Example:
     * list [checktmpl,entity,myentity,entryaccount,entrydim2] with entrydim1 gives 5. Otherwise
     * the result is the end of the list, or 3 for oppositeentity.
     */
    private int getDefaultIndexInArea(String sign, List<String> list){
        int index = list.size();
        if (group0.contains(sign)){
            for (String groupSign : group0){
                if (list.contains(groupSign)){
                    index = list.indexOf(groupSign) + 1;
                    return index;
                }
            }
            // A group0 column with no group partner in the list goes after entryaccount. If
            // entryaccount is also absent, indexOf gives -1 and the result is 0.
            return list.indexOf("entryaccount") + 1;
        }
        if (group1.contains(sign)){
            for (String groupSign : group1){
                if (list.contains(groupSign)){
                    index = list.indexOf(groupSign) + 1;
                    return index;
                }
            }
        }
        if (group2.contains(sign)){
            for (String groupSign : group2){
                if (list.contains(groupSign)){
                    index = list.indexOf(groupSign) + 1;
                    return index;
                }
            }
        }
        if (group3.contains(sign)){
            for (String groupSign : group3){
                if (list.contains(groupSign)){
                    index = list.indexOf(groupSign) + 1;
                    return index;
                }
            }
        }
        // Groups 1 to 3 fall through to here when no partner is present; since the groups share no
        // entries, they reach the end-of-list default.
        if ("oppositeentity".equals(sign)){
            index = 3;
        }
        return index;
    }

    /**
     * Strips the first and last character of the whole text, splits on commas, then strips each
     * part the same way. For example ["show","entrydim1"] gives show and entrydim1. A value
     * containing a comma would be split.
     */
    private String[] translateMessage(String text) {
        text = text.substring(1, text.length() - 1);
        String[] msg = text.split(",");
        for (int i = 0; i < msg.length; i++) {
            msg[i] = msg[i].substring(1, msg[i].length() - 1);
        }
        return msg;
    }


    /**
     * 作用：获取区域内字段
     * @param common    区域标记
     * @return 区域内字段标识
     */
    private List<String> getCommonElementEntity(String common) {
        // Reads the signs from the page stored on the view, so the result follows the latest
        // addItems call.
        Area area = getPage(getView()).findAreaBySign(common);
        List<String> list = new ArrayList<>(area.getElementListList().size());
        for (Element element : area.getElementListList()) {
            list.add(element.getSign());
        }
        return list;
    }

    /**
     * Returns false, with a tip where one is shown, for drops the layout rules forbid; customEvent
     * then changes nothing.
     */
    private Boolean checkParameter(String target,String source) {
        Map<String, String> collect = (Map<String, String>) deSerializedBytes(getPageCache().get("columMap"));
        // Target is a column, not an area.
        if (!HIDE.equals(target) && !SHOW.equals(target)){
            /* 固定字段不允许改变顺序 */
            if (unchangeOrderList.contains(source) || unchangeOrderList.contains(target) || target.equals("oppositeentity")){
                getView().showTipNotification(String.format(ResManager.loadKDString("%1$s 和 %2$s 不允许改变顺序。", "CheckTmplLayoutPlugin_1", "fi-bcm-formplugin", new Object[0]),collect.get(source),collect.get(target)));
                return false;
            }
            /* 必显示字段不允许被隐藏 */
            if (mustShowList.contains(source) && getCommonElementEntity(HIDE).contains(target)) {
                getView().showTipNotification(String.format(ResManager.loadKDString("%s不可隐藏。","CheckTmplLayoutPlugin_0","fi-bcm-formplugin",new Object[0]),collect.get(source)));
                return false;
            }
            /* 拖动对方组织时提示可放置的位置 */
            if("oppositeentity".equals(source)){
                // Dragging the opposite-entity column is allowed, but the tip always explains
                // where it may go, because setTheDisplay decides its final slot itself.
                getView().showTipNotification(String.format(ResManager.loadKDString("%1$s 只能放在 %2$s 或 对账金额 后。", "CheckTmplLayoutPlugin_2", "fi-bcm-formplugin", new Object[0]),collect.get("oppositeentity"),collect.get("myentity")));
                return true;
            }
        }else {
            /* 必显示字段不允许被隐藏 */
            if(mustShowList.contains(source)&&HIDE.equals(target)) {
                getView().showTipNotification(String.format(ResManager.loadKDString("%s不可隐藏。","CheckTmplLayoutPlugin_0","fi-bcm-formplugin",new Object[0]),collect.get(source)));
                return false;
            }else if(mustShowList.contains(source) && (getCommonElementEntity(SHOW).contains(source))){
                // Dropping a shown must-show column on the show area is refused without a tip,
                // since there is nothing to move.
                return false;
            }
        }
        return true;
    }

    /**
     * Redraws the preview: the sheet is cleared and reset to an empty layout. Header columns are
     * built from the show area order and the radio group value, each is given width 60, and the
     * result is cached. Commands are queued in batch mode and sent by startToInvoke.
     */
    private void refreshSpread(){
        Sheet sheet = getEffectiveSheet();
        SearchHelper.clearSheet(sheet, spreadKey, getClientViewProxy());
        SpreadEasyInvoker spreadEasyInvoker = new SpreadEasyInvoker(getClientViewProxy(), spreadKey);
        spreadEasyInvoker.setBatch(true);

        // The same 8 and 40 are passed to the empty-sheet json and to the cell lock below, so both
        // cover the same range.
        String json = AdjustModelUtil.getEmptyJson(8, 40);
        SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), spreadKey, json);
        SpreadClientInvoker.invokeCloseToolBar(getClientViewProxy(), spreadKey);
        // 表头
        Map<Integer, Pair<String, String>> indexSignConfig = CheckHelper.getColumnConfigBySortedSign(getCommonElementEntity(SHOW), getModelId(), CheckCreateTypeEnum.CHECKADJUST_CREATE.value,getModel().getValue("radiogroup").toString());
        // Returns each header sign's column index, which the width loop then uses.
        Map<String, Integer> signIndexConfig = CheckHelper.buildTableHead(getModelId(), sheet, indexSignConfig,spreadEasyInvoker);
        setColumnWidth(signIndexConfig,60,spreadEasyInvoker);
        spreadEasyInvoker.setFrozenSheet(2,0,0,0,"gray",0);
        spreadEasyInvoker.startToInvoke();
        // The lock is sent after the batch, so it applies to the sheet just built.
        SearchHelper.lockOrUnlockCell(getClientViewProxy(), spreadKey, true,0,0,8,40);
        cacheSpreadModel();
    }

    @Override
    public String getSpreadKey() {
        return spreadKey;
    }

    private void setColumnWidth(Map<String, Integer> signIndexConfig, int width, SpreadEasyInvoker spreadEasyInvoker){
        for (Integer col : signIndexConfig.values()){
            spreadEasyInvoker.setColumnsWidth(col,width);
        }
    }

    /**
     * True only when the PAGE_FROM parameter is bcm_checkdetail; this decides between the per-user
     * layout and the shared template.
     */
    private boolean isFromCheckDetaillReport(){
        return "bcm_checkdetail".equals(getFormCustomParam("PAGE_FROM"));
    }
}
