package kd.fi.bcm.formplugin.util;

import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 列表/动态表单动态打开
 */
public class FormShowUtil {

    /**
     * 打开动态表单
     *
     * @param currView    当前view
     * @param title       标题
     * @param pageKey     动态表单key
     * @param showType    打开方式
     * @param paramMap    参数
     * @param closeCallBack 关闭回调
     */
    public static void openDynamicPage(IFormView currView, String title, String pageKey, ShowType showType, Map<String, Object> paramMap,
                                       CloseCallBack closeCallBack) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(pageKey);
        // A blank title keeps the form's default caption.
        if (!StringUtils.isBlank(title)) {
            fsp.setCaption(title);
        }
        if (paramMap != null) {
            fsp.setCustomParams(paramMap);
        }
        if (closeCallBack != null) {
            fsp.setCloseCallBack(closeCallBack);
        }
        // The show type is set on every call. A null value is passed through unchanged.
        fsp.getOpenStyle().setShowType(showType);
        currView.showForm(fsp);
    }

    /**
     * 打开动态表单
     *
     * @param currView    当前view
     * @param title       标题
     * @param pageKey     动态表单key
     * @param paramMap    参数
     * @param closeCallBack 关闭回调
     */
    public static void openDynamicPage(IFormView currView, String title, String pageKey, Map<String, Object> paramMap,
                                       CloseCallBack closeCallBack) {
        // Defaults to a modal window.
        openDynamicPage(currView, title, pageKey, ShowType.Modal, paramMap,closeCallBack);
    }

    /**
     * 打开动态表单
     *
     * @param currView    当前view
     * @param pageKey     动态表单key
     * @param paramMap    参数
     * @param closeCallBack 关闭回调
     */
    public static void openDynamicPage(IFormView currView, String pageKey, Map<String, Object> paramMap,
                                       CloseCallBack closeCallBack) {
        // Null title, so the form's own caption is used.
        openDynamicPage(currView,null, pageKey, paramMap, closeCallBack);
    }

    /**
     * 打开列表页面
     *
     * @param currView    当前view
     * @param pageKey     列表单据key
     * @param showType    打开方式
     * @param paramMap    参数
     * @param qFilter     列表过滤
     * @param closeCallBack 关闭回调
     */
    public static void openListPage(IFormView currView, String pageKey, ShowType showType, Map<String, Object> paramMap,
                             QFilter qFilter, CloseCallBack closeCallBack) {
        ListShowParameter lsp = new ListShowParameter();
        lsp.setBillFormId(pageKey);
        lsp.getOpenStyle().setShowType(showType);
        if (qFilter != null) {
            // A null filter leaves the list unfiltered.
            lsp.getListFilterParameter().setFilter(qFilter);
        }
        if (paramMap != null) {
            lsp.setCustomParams(paramMap);
        }
        if (closeCallBack != null) {
            lsp.setCloseCallBack(closeCallBack);
        }
        currView.showForm(lsp);
    }

    /**
     * 打开列表页面
     *
     * @param currView    当前view
     * @param pageKey     列表单据key
     * @param paramMap    参数
     */
    public static void openListPage(IFormView currView, String pageKey, Map<String, Object> paramMap) {
        // Opens the list as a modal with no filter and no close callback, so the caller is not
        // notified when it closes.
        openListPage(currView, pageKey, ShowType.Modal, paramMap, null, null);
    }
}
