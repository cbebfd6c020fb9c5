/*
 * Static helpers for form plugins that fill combo options, set up bill lists from list metadata,
 * close pages, check list selection and find the home page. They share no state; each call acts
 * only on the view, control or ids it is given. The selection check either runs the caller's
 * consumer on the selected rows or shows a tip or a confirm box, so a plugin can choose what to do
 * when nothing is selected.
 */
package kd.fi.bcm.formplugin.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ControlTypes;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.fi.bcm.common.util.DynamicEnum;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class FormUtils {
    /**
     * The list is sized to the number of input pairs; forEach hands every pair to a DynamicEnum
     * that holds this list, and the list then becomes the combo's whole option set.
     */
    public static void customDynamicEnum(List<String[]> keysAndValues, ComboEdit edit) {
        List<ComboItem> items = new ArrayList<>(keysAndValues.size());
        keysAndValues.forEach(new DynamicEnum(items));
        edit.setComboItems(items);
    }

    /**
     * 创建列表时，判断动态列表(二开)
     *
     * @param billlist
     * @param billFormId
     */
    public static void setBillFormId4FormBill(BillList billlist, String billFormId) {
        // The cached list metadata may be null or lack a BillList entry; in either case the
        // control falls back to plain setBillFormId below.
        Map<String, Object> meta = FormUtils.getListMetadata(billFormId);
        if (meta != null && meta.containsKey(BillList.class.getSimpleName())) {
            String strBillList = (String) meta.get(BillList.class.getSimpleName());
            BillList list = (BillList) ControlTypes.fromJsonString(strBillList);
            billlist.setPageRow(list.getPageRow());
            billlist.setEntityId(list.getEntityId());
            // Items are cleared before copying so the control ends up with exactly the columns
            // from metadata, not its own plus the copied ones.
            billlist.getItems().clear();
            billlist.getItems().addAll(list.getItems());
        } else {
            billlist.setBillFormId(billFormId);
        }
    }

    private static Map<String, Object> getListMetadata(String billFormId) {
        return FormMetadataCache.getListMeta(billFormId);
    }

    public static void closePage(IFormView view, String pageId) {
        List<Map<String, String>> tabListClose = new ArrayList();
        IFormView formView = view.getView(pageId);
        // If no view is open under pageId, nothing is closed and no client action is sent.
        if (formView == null) {
            return;
        }
        formView.close();
        HashMap<String, String> arg = new HashMap<>();
        arg.put("pageId", pageId);
        tabListClose.add(arg);
        IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
        // Besides closing the server-side view, the client is told to close the window for this
        // one pageId, sent as a single-entry list of maps.
        clientViewProxy.addAction("closeWindow", tabListClose);
    }

    /**
     * 列表点击：检查列表是否有行被选中 1.没有选中行，直接提示 2.有选中行抛出选中的行
     *
     * @param view
     * @param billListId
     * @param noRowTip
     * @param yesOpt
     */
    public static void clickCheckBillListSelect(IFormView view, String billListId
            , String noRowTip, Consumer<ListSelectedRowCollection> yesOpt) {
        // With a null plugin and blank confirm texts, an empty selection always ends in the tip,
        // never a confirm box.
        clickCheckBillListSelect(null, view, billListId, noRowTip, "", "", yesOpt);
    }

    /**
     * 列表点击：检查列表是否有行被选中 1.没有选中行，直接提示 2.有选中行抛出选中的行
     *
     * @param view
     * @param billListId
     * @param noRowTip
     * @param noSelectTip
     * @param yesOpt
     */
    public static void clickCheckBillListSelect(IFormPlugin formPlugin, IFormView view, String billListId
            , String noRowTip, String noSelectTip, String confirmFlag, Consumer<ListSelectedRowCollection> yesOpt) {
        BillList billList = view.getControl(billListId);
        ListSelectedRowCollection selectRows = billList.getSelectedRows();
        if (CollectionUtils.isEmpty(selectRows)) {
            // The tip is shown when noSelectTip and confirmFlag are both blank, when there is no
            // plugin to receive a callback, or when the list has no rows at all; for example an
            // empty list with a plugin and both texts set still gets the tip.
            if (StringUtils.isAllBlank(noSelectTip, confirmFlag) || Objects.isNull(formPlugin)
                    || CollectionUtils.isEmpty(billList.getCurrentListAllRowCollection())) {
                view.showTipNotification(noRowTip);
            } else {
                // The OK/Cancel answer comes back to formPlugin's confirm callback tagged with
                // confirmFlag.
                view.showConfirm(noSelectTip, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(confirmFlag, formPlugin));
            }
        } else {
            yesOpt.accept(selectRows);
        }
    }

    public static IFormView findHomePage(IFormView parentView) {
        // Walks up the parent chain from the given view itself; it returns null when no ancestor
        // is one of the two home page entities, or when parentView is null.
        while (parentView != null && !isHomePage(parentView)) {
            parentView = parentView.getParentView();
        }
        return parentView;
    }

    private static boolean isHomePage(IFormView parentView) {
        return "bcm_apphome".equals(parentView.getEntityId()) || "report_apphome_new".equals(parentView.getEntityId());
    }
}
