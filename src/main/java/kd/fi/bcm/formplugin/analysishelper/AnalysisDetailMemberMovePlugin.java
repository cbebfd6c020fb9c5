/*
 * Shows a popup list of members that the user can reorder by dragging, then returns them in the
 * new order. The members arrive as a JSON list of pairs (member id, member name) in the entry
 * custom param. bindEntry turns each pair into a text field in the datapanel area, numbered from
 * 1, and stores that number, the id and the name on the field. A drop event moves the dragged
 * field to the target's position and renumbers the shown text. OK, or Yes on the cancel prompt,
 * hands the pairs back to the parent in their current order, while cancel closes without a prompt
 * when no field has moved.
 */
package kd.fi.bcm.formplugin.analysishelper;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.page.model.PageBasicInfo;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.business.page.model.util.DragUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.json.JSONObject;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;

public class AnalysisDetailMemberMovePlugin extends AbstractBaseListPlugin implements DynamicPage {

    /**
     * Sign of the single area that holds all member fields; click looks the area up by it.
     */
    private static String PANEL = "datapanel";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok", "btncancel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        this.getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
        List<Object> memberList = SerializationUtils.fromJsonString((String) getView().getFormShowParameter().getCustomParam("entry"), List.class);
        // The name field holds the list's header text: sequence, member code and member name.
        getModel().setValue("name", ResManager.loadKDString("序号 | 成员编码 | 成员名称", "AnalysisDetailMemberMovePlugin_0", "fi-bcm-formplugin"));
        // Each element is re-serialized and parsed back as a Pair; p1 is then used as the member
        // id and p2 as the member name.
        List<Pair<String, String>> memberPair = memberList.stream()
                .map(v -> (Pair<String, String>) JSONObject.parseObject(SerializationUtils.toJsonString(v), Pair.class))
                .collect(Collectors.toList());
        bindEntry(memberPair);
    }

    private void bindEntry(List<Pair<String, String>> adjustStatus) {
        // Field values are set between beginInit and endInit, and updateView at the end refreshes
        // the page.
        getModel().beginInit();
        // With an empty member list no page or area is built or stored here.
        if (adjustStatus.size() > 0) {
            Page page = new Page();
            Area area = new Area(PANEL);
            String sign = "";
            LocaleString width = new LocaleString("90%");
            Long seq = 0L;
            for (int curIndex = 0; curIndex < adjustStatus.size(); curIndex++) {
                // The sign is sign_ plus the member id, so each member needs a distinct id to get
                // its own field.
                sign = "sign_" + adjustStatus.get(curIndex).p1;
                TextEditElement textEditElement = createTextEditElement(adjustStatus.get(curIndex).p2, sign.toLowerCase(), width, 1, seq);
                // seq is 1-based: three members get 1, 2 and 3.
                textEditElement.addUserObject("seq", curIndex + 1);
                textEditElement.addUserObject("member_id", adjustStatus.get(curIndex).p1);
                textEditElement.addUserObject("member_name", adjustStatus.get(curIndex).p2);
                area.addElement(textEditElement);
            }
            page.addArea(area);
            setPage(getView(), page);
            page.updatePage(getView());
            page.setChangeable(true);
            // Dragging is enabled only after updatePage, because setDraggable fetches each field's
            // control from the view by its sign.
            setDraggable(page);
            for (int curIndex = 0; curIndex < adjustStatus.size(); curIndex++) {
                String controlSeq = String.valueOf(area.getElementListList().get(curIndex).getUserObject("seq"));
                sign = "sign_" + adjustStatus.get(curIndex).p1;
                // The shown text is the seq number, a bar and the member name, e.g. '2 | Cash' for
                // a second member named Cash.
                setValue(sign, controlSeq + " | " + adjustStatus.get(curIndex).p2);
            }

        }
        getModel().endInit();
        getView().updateView();
    }

    /**
     * Every field gets the same fixed layout: label hidden, 30px high, left-aligned text and lock
     * state new.
     */
    private TextEditElement createTextEditElement(String name, String sign, LocaleString width, int editStyle, long seq) {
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
     * Both droppable and draggable are set on every field of every area, so any field can be
     * picked up or dropped on.
     */
    private void setDraggable(Page page) {
        page.getAreaList().forEach(a -> a.getElementListList()
                .forEach(e -> {
                    getView().getControl(e.getSign()).setDroppable(true);
                    getView().getControl(e.getSign()).setDraggable(true);
                }));
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String name = e.getEventName();
        // Only drop events are handled; after the rebuild the page is redrawn, stored back, and
        // the drag flags are applied again to the redrawn controls.
        if ("drop".equals(name)) {
            //拖拽后重建页面
            String eventArgs = e.getEventArgs();
            Page page = getPage(getView());
            boolean rebuildPageState = rebuildPage(page, eventArgs);
            if (rebuildPageState) {
                page.updatePage(getView());
                setPage(getView(), page);
                setDraggable(page);
            }
        }

    }

    private boolean rebuildPage(Page page, String command) {
        // The translated message is read with the target sign first and the dragged source sign
        // second.
        String[] msg = DragUtil.translateMessage(command);
        // 排放目标
        PageBasicInfo target = page.seaechSign(msg[0]);
        Element source = (Element)page.seaechSign(msg[1]);
        // 源
        String dropSign = source.getSign();
        Area sourceArea = source.getArea();

        // 目标所在区域
        Area targetArea = ((Element)target).getArea();

        Element dropElement = source;
        // The target's index is taken before the source is removed. With A, B, C, dropping C on A
        // gives index 0 and the order C, A, B; dropping A on C gives index 2, and once A is
        // removed the order becomes B, C, A, so a field moved down lands after its target.
        int i = targetArea.getElementListList().indexOf(target);
        // Removing from both areas covers moves within one area and across areas; the element is
        // then attached to the target area.
        targetArea.removeElememt(dropSign);
        sourceArea.removeElememt(dropSign);
        dropElement.setArea(targetArea);
        targetArea.getElementListList().add(i, dropElement);

        // Numbering restarts at 1 in the new order, so after C, A, B the fields read 1, 2 and 3 in
        // that order.
        int curIndex = 1;
        for (Element element : targetArea.getElementListList()) {
            // Only the shown numbers follow the new order; seq keeps the first position, which
            // templateChangedSeq compares against.
            String sign = element.getSign();
            String oldValue = String.valueOf(element.getValue(getPlugin().getPageCache()));
            String[] oldValueSplit = oldValue.split("\\|", 3);
            String memberName = oldValueSplit[1] + "|" + oldValueSplit[2];
            String newValue = curIndex + " | " + memberName;
            setValue(sign, newValue);

            curIndex++;
        }

        // Always reports success, so customEvent redraws after every drop.
        return true;
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // A failed validator stops both buttons before anything else happens.
        if (!validator()) {
            return;
        }
        // With no stored page or no datapanel area, both buttons show the no-data tip, and only
        // cancel also closes the popup.
        Page page = getPage(getView());
        if (page == null) {
            this.getView().showTipNotification(ResManager.loadKDString("没有任何数据，不需要保存。", "TemplateListOrderPopupPlugin_1", "fi-bcm-formplugin"));
            if ("btncancel".equals(key)) {
                this.getView().close();
            }
            return;
        }
        Area area = (Area) page.seaechSign(PANEL);
        if (area == null) {
            this.getView().showTipNotification(ResManager.loadKDString("没有任何数据，不需要保存。", "TemplateListOrderPopupPlugin_1", "fi-bcm-formplugin"));
            if ("btncancel".equals(key)) {
                this.getView().close();
            }
            return;
        }
        //排序修改保存
        List<Element> elementList = area.getElementListList();
        switch (key) {
            case "btnok":
                // OK with an empty area keeps the popup open with the tip; otherwise the current
                // order is returned before closing.
                if (elementList.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("没有任何数据，不需要保存。", "TemplateListOrderPopupPlugin_1", "fi-bcm-formplugin"));
                    return;
                } else {
                    exitAndReturn(elementList);
                    this.getView().close();
                }
                break;
            case "btncancel":
                // templateChangedSeq returns true when the order is unchanged, so cancel closes at
                // once in that case and asks about saving only after a move.
                if (templateChangedSeq(elementList)) {
                    this.getView().close();
                } else {
                    this.getView().showConfirm(ResManager.loadKDString("模板顺序发生了变化，是否进行保存？", "AnalysisDetailMemberMovePlugin_1", "fi-bcm-formplugin"),
                            MessageBoxOptions.YesNo, new ConfirmCallBackListener("exit_save", this));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        if ("exit_save".equals(e.getCallBackId())) {
            // Yes returns the new order as OK does; No closes without it.
            if (MessageBoxResult.Yes == e.getResult()) {
                // The list is read again from the stored page, so it reflects the latest drop.
                exitAndReturn(((Area) getPage(getView()).seaechSign(PANEL)).getElementListList());
            }
            this.getView().close();
        }
    }

    private void exitAndReturn(List<Element> elementList) {
        // Pairs are built from the member_id and member_name user objects in the current field
        // order, not from the shown text, so the renumbered labels do not reach the parent.
        List<Pair<String, String>> returnData = new ArrayList<>(elementList.size());
        for (int i = 0; i < elementList.size(); i++) {
            Element obj = elementList.get(i);
            String memberId = obj.getUserObject("member_id").toString();
            String memberName = obj.getUserObject("member_name").toString();
            returnData.add(Pair.onePair(memberId, memberName));
        }
        this.getView().returnDataToParent(returnData);
    }

    private boolean templateChangedSeq(List<Element> elementList) {
        for (int i = 0; i < elementList.size(); i++) {
            // The first field whose seq differs from its position ends the check: after dragging
            // the third field to the top, the field at position 1 has seq 3, so the result is
            // false.
            if (Long.parseLong(elementList.get(i).getUserObject("seq").toString()) != i + 1) {
                return false;
            }
        }
        return true;
    }
}
