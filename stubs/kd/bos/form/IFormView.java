// Stand-in for the host platform: an open form page as plug-ins see it.
package kd.bos.form;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    String getPageId();

    String getEntityId();

    String getFormId();

    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    IPageCache getPageCache();

    <T extends Control> T getControl(String key);

    Control getRootControl();

    <T> T getService(Class<T> type);

    <T> void addService(Class<T> type, T service);

    IFormView getParentView();

    IFormView getMainView();

    IFormView getView(String pageId);

    IFormView getViewNoPlugin(String pageId);

    void showForm(FormShowParameter parameter);

    void sendFormAction(IFormView view);

    void close();

    void activate();

    void cacheFormShowParameter();

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void addCustomControls(String... keys);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void setStatus(kd.bos.bill.OperationStatus status);

    void setFormTitle(LocaleString title);

    void returnDataToParent(Object data);

    void setReturnData(Object data);

    Object getReturnData();

    void setClientReturnData(Object data);

    void showMessage(String message);

    void showMessage(String message, String detail, MessageTypes type);

    void showMessage(String message, String detail, MessageTypes type, MessageBoxOptions options,
            ConfirmCallBackListener listener);

    void showMessage(String message, MessageTypes type, ConfirmCallBackListener listener);

    void showTipNotification(String message);

    void showTipNotification(String message, Integer delay);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, Integer delay);

    void showErrorNotification(String message);

    void showConfirm(String message, MessageBoxOptions options);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener);

    void showConfirm(String message, List<MessageBoxLink> links, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener);

    void showOperationResult(kd.bos.entity.operate.result.OperationResult result);

    void showLoading(LocaleString text);

    void hideLoading();

    void showUpload(kd.bos.upload.UploadOption option, String callbackKey);

    void openUrl(String url);

    void download(String url);

    void executeClientCommand(String command, Object... args);

    void invokeControlMethod(String key, String method, Object... args);

    kd.bos.entity.operate.result.OperationResult invokeOperation(String operationKey);

    kd.bos.entity.operate.result.OperationResult invokeOperation(String operationKey,
            kd.bos.dataentity.OperateOption option);

    boolean existView(String pageId);
}
