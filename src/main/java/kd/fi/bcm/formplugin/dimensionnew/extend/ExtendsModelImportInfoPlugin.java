/*
 * Shows the outcome of an extension data model import and lets the user download its details as a
 * text file. The outcome arrives as a serialized three-part tuple in the result custom parameter:
 * a flag that disables the download button, a message shown in the message field and written to
 * the operation log, and a map of detail lines. No state is kept between load and click, so the
 * download handler deserializes the parameter again.
 */
package kd.fi.bcm.formplugin.dimensionnew.extend;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.fi.bcm.business.extdata.ExportExtModelServiceHelper;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * Description 导入拓展数据模型结果提示页面
 */
public class ExtendsModelImportInfoPlugin extends AbstractBaseFormPlugin {

    // 客户端下载动作
    private static final String DOWNLOAD = "download";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_download", "btn_close");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // p1 为true时禁用下载按钮，p2 提示信息，p3 下载日志的明细信息
        Tuple<Boolean, String, Map<String, String>> result =
                (Tuple<Boolean, String, Map<String, String>>) deSerializedBytes((String) getFormCustomParam("result"));
        // Without a result, the message stays empty, no operation log entry is written and the
        // download button stays enabled.
        if (result != null) {
            if (result.p1) {
                getView().setEnable(false, "btn_download");
            }
            getModel().setValue("message", result.p2);

            writeOperationLog(getOperationImport(), result.p2);
        }
    }

    /**
     * 导入拓展数据模型
     */
    private String getOperationImport() {
        // Localized operation name used for the operation log entry written on load.
        return ResManager.loadKDString("导入拓展数据模型",
                "ExtendsModelImportInfoPlugin_0", "fi-bcm-formplugin");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();

        // Any key other than the two registered buttons is ignored.
        switch (key) {
            case "btn_close":
                getView().close();
                break;
            case "btn_download":
                downloadLogFile();
                break;
            default:
                break;
        }
    }

    /**
     * 下载日志文件
     */
    private void downloadLogFile() {
        Tuple<Boolean, String, Map<String, String>> result =
                (Tuple<Boolean, String, Map<String, String>>) deSerializedBytes((String) getFormCustomParam("result"));
        Map<String, String> messageMap = result.p3;
        StringBuilder sb = new StringBuilder();
        // Each map entry becomes one key: value line ending in CRLF, in the map's iteration order;
        // an empty map gives an empty file.
        for (Map.Entry<String, String> entry : messageMap.entrySet()) {
            sb.append(entry.getKey()).append(": ").append(entry.getValue()).append("\r\n");
        }
        // The helper stores the text as a file and returns its URL, which the client is then told
        // to download.
        String url = ExportExtModelServiceHelper.downloadTxtFile(sb.toString());
        getView().getService(IClientViewProxy.class).addAction(DOWNLOAD, url);
    }
}
