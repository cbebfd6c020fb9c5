/*
 * Lets the user reorder inner-trade paper templates by dragging them, then saves that order as
 * each template's sequence. On new data it reads the model id and an optional scenario id from the
 * show parameters. It keeps templates that match the type, the scene and the user's read/write
 * permission, and groups them by "group". It renders one text element per group in the "datapanel"
 * area of a dynamic page. Drop events move elements inside that area and re-render the page.
 * Confirming, or answering Yes to the cancel prompt, writes each group's position to every
 * template in it and returns true to the parent. The page stored for the view is the shared state
 * read by the click, drop and callback handlers.
 */
package kd.fi.bcm.formplugin.papertemplate.innertrade;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.page.model.PageBasicInfo;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.business.page.model.util.DragUtil;
import kd.fi.bcm.business.papertemplate.filterchain.PaperTmplChainFilter;
import kd.fi.bcm.business.papertemplate.filterchain.filter.ReadOrWriteAuthFilter;
import kd.fi.bcm.business.papertemplate.filterchain.filter.SceneFilter;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @description 对账模板顺序设置
 */
public class IntrTmplOrderPlugin  extends AbstractBaseListPlugin implements DynamicPage {


    /**
     * Sign of the only area holding the sortable elements; click and confirmCallBack both look the
     * area up by this sign.
     */
    private static String PANEL = "datapanel";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok","btncancel");
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The custom parameter must hold a Long; any other numeric type makes this cast throw
        // ClassCastException.
        Long modelId = (Long) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        this.getModel().setValue("model",modelId );
        listCheckTmpl();
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // No page is stored when the query found no templates, because bindEntry skips building
        // one; both buttons then just close.
        if(this.getPage(getView()) == null && ("btnok".equals(key) || "btncancel".equals(key))) {
            getView().close();
            return;
        }
        Area area =  (Area)this.getPage(getView()).seaechSign(PANEL);
        List<Element> elementList = area.getElementListList();
        // An empty area leaves the form open and saves nothing.
        if(CollectionUtils.isEmpty(elementList))return;
        switch (key) {
            case "btnok":
                //确定
                updateTmplsOrder(elementList);
                // The result handed back to the parent is true only when an order was actually
                // saved.
                getView().setReturnData(true);
                getView().returnDataToParent(true);
                getView().close();
                break;
            case "btncancel":
                 //取消

                if (checkChangedSeq(elementList)) {
                    //弹窗确认框
                    this.getView().showConfirm(ResManager.loadKDString("对账模板顺序发生了变化，是否进行保存？", "CheckTmplOrderPlugin_1",
                            "fi-bcm-formplugin", new Object[]{}), MessageBoxOptions.YesNo, new ConfirmCallBackListener("exit_save", this));
                }else{
                    // The order is unchanged, so the form closes without asking.
                    getView().close();
                }
            default:
                break;
        }
    }


    /**
     * Each element's "seq" holds its 1-based position at render time, so any element whose seq
     * differs from its current 1-based index was moved; for example, seqs 2,1,3 fail at index 0,
     * where 1 is expected, and return true.
     */
    private boolean checkChangedSeq(List<Element> elementList) {

        for(int i=0;i< elementList.size();i++){
            // The seq was stored as an int, so it is read back through toString and parsed.
            long seq  =Long.parseLong(elementList.get(i).getUserObject("seq").toString());
            if(seq!=i+1){
                return  true;
            }
        }
        return  false;
    }

    /**
     * 列示模板
     */
    private void listCheckTmpl() {

        // sceneId stays null when the parameter is absent or converts to 0; otherwise it carries
        // the converted id into SceneFilter.
        Long sceneId = null;
        Object sceneObj = this.getView().getFormShowParameter().getCustomParam("KEY_SCENARIO_ID");
        if (sceneObj != null && (LongUtil.toLong(sceneObj) != 0)) {
            sceneId = LongUtil.toLong(sceneObj);
        }
        // The chain's filters narrow the candidates to template ids, and doFilter's result becomes
        // the value of the "in" condition below.
        PaperTmplChainFilter filter = new PaperTmplChainFilter(this.getModelId(), PaperTemplateTypeEnum.INNERTRADE, true);
        filter.addFilter(new SceneFilter(sceneId));
        filter.addFilter(new ReadOrWriteAuthFilter(this.getUserId()));
        // The sort order decides both the order in which groups appear and which template
        // represents each group, because the multimap keeps insertion order.
        DynamicObjectCollection tmpls = QueryServiceHelper.query("bcm_papertemplate",
                "id,number,name,group", new QFilter[]{new QFilter("id", "in", filter.doFilter(null))}, "sequence asc,number asc,versionnumber asc");
        this.bindEntry(tmpls);
    }

    /**
     * 绑定
     */
    private void bindEntry(DynamicObjectCollection tmpls) {

        this.getModel().beginInit();
        // LinkedHashMultimap keeps the keys, and each key's values, in insertion order; rows
        // (g5,A),(g7,B),(g5,C) give groups 5 then 7, and group 5 holds A,C with A shown.
        Multimap<Long, DynamicObject> multimap = LinkedHashMultimap.create();
        for (DynamicObject doc : tmpls)
            multimap.put(doc.getLong("group"), doc);
        if (tmpls.size() > 0) {
            Page page = new Page();
            Area area = new Area(PANEL);
            String sign = "";
            LocaleString width = new LocaleString("90%");
            int seq = 1;
            for (Long group : multimap.keySet()) {
                Collection<DynamicObject> docs = multimap.get(group);
                DynamicObject tmp = docs.iterator().next();
                // The element sign comes from the id of the group's first template; it is
                // lower-cased at creation and rebuilt the same way when values are filled.
                sign = "sign_" + tmp.getString("id");
                TextEditElement textEditElement = createTextEditElement(tmp.getString("number"),
                        sign.toLowerCase(Locale.ENGLISH), width, 1);
                // The starting 1-based position, compared later by checkChangedSeq to detect a
                // reorder.
                textEditElement.addUserObject("seq", seq);
                // Every template id in the group, comma-joined, so that saving gives all of them
                // the same sequence.
                textEditElement.addUserObject("template_number_id",docs.stream().map(e->String.valueOf(e.getLong(("id")))).collect(Collectors.joining(",")));
                textEditElement.addUserObject("template_number",tmp.getString("number"));
                area.addElement(textEditElement);
                seq++;
            }
            page.addArea(area);
            this.setPage(getView(), page);
            page.updatePage(getView());
            //页面为可修改，
            page.setChangeable(true);
            //将元素设置可拖放
            setDraggable(page);
            //值回填
            for (Long group : multimap.keySet()) {
                // Runs after updatePage so that each sign names a rendered field; it shows "number
                // | name" of the group's first template.
                Collection<DynamicObject> docs = multimap.get(group);
                DynamicObject tmpl= docs.iterator().next();
                sign = "sign_" + tmpl.getString("id");
                this.setValue(sign, tmpl.getString("number") + " | " + tmpl.getString("name"));
            }
        }

        this.getModel().endInit();
        this.getView().updateView();
    }

    /**
     * Builds a left-aligned, 30px-high text field with no label and lock "new"; bindEntry passes
     * editStyle 1 and a width of 90%.
     */
    private TextEditElement createTextEditElement(String name, String sign, LocaleString width, int editStyle) {
        TextEditElement textEditElement = new TextEditElement(name, sign, "");
        textEditElement.setEditStyle(editStyle);
        textEditElement.setWidth(width);
        textEditElement.setFieldStyle(1);
        textEditElement.setShowLabel(false);
        textEditElement.setHeight(new LocaleString("30px"));
        textEditElement.setLabelWidth(new LocaleString("0%"));
        textEditElement.setFieldTextAlign("left");
        textEditElement.setLock("new");
        return textEditElement;
    }

    /**
     * 按拖放顺序更新模板顺序
     */
    private void updateTmplsOrder(List<Element> elementList) {
        // The element at index i gives sequence i+1 to every id in its group; ids are split on
        // commas, converted with LongUtil and de-duplicated through a Set; for example, the second
        // element holding "11,14" yields id 11 and id 14, both with sequence 2.
        List<DynamicObject> tmpList = new ArrayList<>(elementList.size());
        for(int i=0;i< elementList.size();i++){
            int sequence  = i+1;
            String templateids = elementList.get(i).getUserObject("template_number_id").toString();
            Set<Long> groupTmplIds = Arrays.stream(templateids.split(",")).map(LongUtil::toLong).collect(Collectors.toSet());
            for(Long templateId:groupTmplIds){
                // Each row carries only id and sequence, and the batch is sent to
                // SaveServiceHelper.update.
                DynamicObject tmpl= BusinessDataServiceHelper.newDynamicObject("bcm_papertemplate");
                tmpl.set("id",templateId);
                tmpl.set("sequence",sequence);
                tmpList.add(tmpl);
            }
        }
        OperateOption op = OperateOption.create();
        // The "updateModifyDate" and "currentUserId" option variables are both passed as "false"
        // with this update.
        op.setVariableValue("updateModifyDate", "false");
        op.setVariableValue("currentUserId", "false");
        SaveServiceHelper.update(tmpList.toArray(new DynamicObject[0]),op);
        OperationLogUtil.writeOperationLog(OpItemEnum.SAVE.getName(),ResManager.loadKDString("内部交易底稿模板排序 保存成功","IntrTmplOrderPlugin_1",
                "fi-bcm-formplugin", new Object[]{}), this.getModelId(),"bcm_intrtmpl_order");

    }

    /**
     * Only the "drop" event is handled; after rebuilding, the page is re-rendered, stored again
     * and the drag flags are reapplied to the rendered controls.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        String name = e.getEventName();
        if ("drop".equals(name)) {
            String eventArgs = e.getEventArgs();
            Page page = this.getPage(getView());
            boolean rebuildPageState = rebuildPage(page, eventArgs);
            if (rebuildPageState) {
                page.updatePage(getView());
                this.setPage(getView(), page);
                setDraggable(page);
            }
        }
    }


    /**
     * dnd前后的指令就渲染
     * 将被拖拽的元素从页面移除，放置到触发拖拽目标区域的下面
     */
    private boolean rebuildPage(Page page, String command) {
        // DragUtil.translateMessage yields the target sign at index 0 and the dragged sign at
        // index 1; the target's index is taken before removal and the source is inserted there.
        // For A,B,C, dropping C on A gives C,A,B, while dropping A on C gives B,C,A.
        String[] msg = DragUtil.translateMessage(command);
        PageBasicInfo target = page.seaechSign(msg[0]);
        Element source = (Element) page.seaechSign(msg[1]);
        String dropSign = source.getSign();
        Area sourceArea = source.getArea();
        Area targetArea = ((Element) target).getArea();
        Element dropElement = source;
        int index = targetArea.getElementListList().indexOf(target);
        targetArea.removeElememt(dropSign);
        sourceArea.removeElememt(dropSign);
        dropElement.setArea(targetArea);
        targetArea.getElementListList().add(index, dropElement);
        return true;
    }

    /**
     * 设置页面元素为可拖放的
     */
    private void setDraggable(Page page) {
        // Every element in every area is made both a drag source and a drop target.
        page.getAreaList().forEach(a -> {
            a.getElementListList().forEach(e -> {
                getView().getControl(e.getSign()).setDroppable(true);
                getView().getControl(e.getSign()).setDraggable(true);
            });
        });
    }




    /**
     * Handles the "exit_save" prompt raised by cancel: Yes saves exactly as btnok does and returns
     * true, while any other answer closes without saving.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String key = e.getCallBackId();
        if ("exit_save".equals(key)) {
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                Area area =  (Area)this.getPage(getView()).seaechSign(PANEL);
                updateTmplsOrder(area.getElementListList());
                getView().setReturnData(true);
                getView().returnDataToParent(true);
                getView().close();
            } else {
                this.getView().close();
            }
        }
    }

    /**
     * Returns the id of the base-data value under keyName, or 0 when the field is empty.
     */
    private Long getValueId(String keyName) {
        DynamicObject obj = (DynamicObject) getModel().getValue(keyName);
        Long res = 0L;
        if (obj != null) {
            res = obj.getLong("id");
        }
        return res;
    }




}
