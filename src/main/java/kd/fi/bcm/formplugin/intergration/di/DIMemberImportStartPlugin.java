/*
 * Drives the upload dialog for importing member mappings into one scheme. An upload records the
 * file URL in the model and swaps the upload panel for the file panel. The download button writes
 * an Excel template for the scheme and sends it to the client. The mapping picker stores the
 * chosen names in a text field and their ids as JSON in the page cache. The OK button then passes
 * the file, scheme, model number, chosen or all mapping ids and the delete-before-save flag to the
 * importer, and shows the resulting counts and error messages in a modal tip form.
 */
package kd.fi.bcm.formplugin.intergration.di;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.ImportStartData;
import kd.bos.form.plugin.ImportStartPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integration.di.service.DIMemberMapExportImp;
import kd.fi.bcm.business.integration.di.service.DIMemberMapImportImp;
import kd.fi.bcm.business.integration.di.service.IDIExportService;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.util.ImportAndExportUtil;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 导入起始页插件
 */
public class DIMemberImportStartPlugin extends ImportStartPlugin {
    /**
     * Used only to log the message of an IOException raised while writing the export template.
     */
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(DIMemberImportStartPlugin.class);
    /**
     * Page cache key for a JSON array of the mapping ids picked in the F7 list; closedCallBack
     * writes it and importData reads it.
     */
    private static final String DIMMAPPINGIDS = "dimMappingIds";

    @Override
    public void initialize() {
        // btnupload is an Image whose upload listener is this plugin, so uploaded file URLs arrive
        // in upload().
        this.addClickListeners("btnok", "btndownload", "btnresetfile", "btnimgzipdelete", "txttardimmapping");
        Image uploadImage = this.getControl("btnupload");
        uploadImage.addUploadListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 设置文件拖放区域不可见
        this.getView().setVisible(Boolean.FALSE, new String[]{"filepanel"});
        // The opener must supply a "title" custom parameter, which is shown in the title label.
        FormShowParameter showParam = this.getView().getFormShowParameter();
        String titleName = showParam.getCustomParam("title").toString();
        Label title = this.getControl("title");
        title.setText(titleName);
        // Defaults the import type to OVERRIDENEW, which importData maps to deleteBeforeSave =
        // false.
        this.getModel().setValue("importtype", ImportStartData.ImportStartTypeEnum.OVERRIDENEW.getType());
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            // Clearing both fields makes the blank check under btnok fail until another file is
            // uploaded.
            case "btnresetfile":
                this.getModel().setValue("filename", "");
                this.getModel().setValue("filepath", "");
                this.getView().setVisible(Boolean.FALSE, new String[]{"filepanel"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"uploadpanel"});
                break;
            case "btnok":
                String filePath = (String) this.getModel().getValue("filepath");
                // Blank covers null, empty and whitespace-only paths, so no import starts without
                // an uploaded file.
                if (StringUtils.isBlank(filePath)) {
                    this.getView()
                            .showErrorNotification(ResManager.loadKDString("请上传数据文件后操作。", "DIMemberImportStartPlugin3",
                                    "fi-bcm-formplugin", new Object[0]));
                } else {
                    importData();
                }
                break;
            case "btndownload":
                FormShowParameter parameter = this.getView().getFormShowParameter();
                // schemeId and schemeName come from the opener's custom parameters; the name fills
                // %1$s in the template file name.
                Long schemeId = (Long) parameter.getCustomParam("schemeId");
                String schemeName = (String) parameter.getCustomParam("schemeName");
                IDIExportService exportService = new DIMemberMapExportImp();
                XSSFWorkbook workbook = exportService.exportTemplate(schemeId);
                String url;
                try {
                    url = ImportAndExportUtil.writeFile(workbook,
                            String.format(ResManager.loadKDString("%1$s_成员映射导出模板", "DIMemberImportStartPlugin1", "fi-bcm-formplugin", new Object[0]), schemeName));
                    // When writeFile returns an empty URL the branch ends without sending any
                    // download action.
                    if (!kd.bos.util.StringUtils.isNotEmpty(url)) {
                        break;
                    }
                    // Asks the client to download the file written at this URL.
                    this.getView().getService(IClientViewProxy.class).addAction("download", url);
                } catch (IOException e) {
                    // The IOException is logged and then turned into a business exception carrying
                    // a localized message for the user.
                    logger.error(e.getMessage());
                    throw new KDBizException(ResManager.loadKDString("导出模板失败", "DIMemberImportStartPlugin2", "fi-bcm-formplugin", new Object[0]));
                }
                break;
            case "txttardimmapping":
                showDimMappingF7();
                break;
            default:
        }
    }

    /**
     * 弹出成员联查映射选择弹窗
     */
    private void showDimMappingF7() {
        // The scheme id is forwarded to the picker as a custom parameter.
        Long schemeId = (Long) getView().getFormShowParameter().getCustomParam("schemeId");
        // 成员映射多选f7
        ListShowParameter showParameter = new ListShowParameter();
        // 单据标识
        showParameter.setBillFormId("di_dimmappingf7");
        // A multi-select lookup over the list form, shown as a modal 960 x 580 dialog with its
        // filters hidden.
        showParameter.setMultiSelect(true);
        showParameter.setFormId("bos_listf7");
        showParameter.setLookUp(true);
        showParameter.setCustomParam("schemeId", schemeId);
        showParameter.setShowFilter(false);
        showParameter.setShowQuickFilter(false);
        OpenStyle openStyle = showParameter.getOpenStyle();
        openStyle.setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("960");
        css.setHeight("580");
        openStyle.setInlineStyleCss(css);
        showParameter.setShowTitle(false);
        // Closing the picker returns to closedCallBack with the action id dimMapCallBack.
        showParameter.setCloseCallBack(new CloseCallBack(this, "dimMapCallBack"));
        getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (actionId.equals("dimMapCallBack")) {
            // 成员映射回调事件
            ListSelectedRowCollection dimMaps = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            // Null return data means the picker closed without a selection, so the earlier text
            // and cached ids stay as they were.
            if (null == dimMaps) {
                return;
            }
            // Primary keys are turned into Longs and names are joined with ";". For example, picks
            // "A" (id 11) and "B" (id 12) give the text "A;B" and cache [11,12].
            List<Long> dimMapIds =
                    Arrays.stream(dimMaps.getPrimaryKeyValues()).map(x -> LongUtil.toLong(x)).collect(Collectors.toList());

            List<String> names = dimMaps.stream().map(x -> x.getName()).collect(Collectors.toList());
            String dimMappingNames = String.join(";", names);
            this.getModel().setValue("txttardimmapping", dimMappingNames);
            this.getPageCache().put(DIMMAPPINGIDS, JSONObject.toJSONString(dimMapIds));
        }
    }

    /**
     * 导入数据
     */
    private void importData() {
        String url = (String) this.getModel().getValue("filepath");
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Long schemeId = (Long) parameter.getCustomParam("schemeId");
        String modelNumber = (String) parameter.getCustomParam("modelNumber");

        DIMemberMapImportImp imp = new DIMemberMapImportImp();
        // 导入方式
        String impType = this.getModel().getValue("importtype").toString();
        // deleteBeforeSave is true for any import type other than OVERRIDENEW.
        boolean deleteBeforeSave = !ImportStartData.ImportStartTypeEnum.OVERRIDENEW.getType().equals(impType);

        //获取该方案下是否有成员联查映射
        List<Long> selectedDimMappingIds;
        // The cached ids are used only when both the cache and the text field are non-empty. If
        // the user clears the text field, the import falls back to all of the scheme's mappings
        // even though ids are still cached.
        if (StringUtils.isEmpty(getPageCache().get(DIMMAPPINGIDS))
                || StringUtils.isEmpty(this.getModel().getValue("txttardimmapping").toString())) {
            //获取该方案下的所有成员映射
            selectedDimMappingIds = getDimMapIds(schemeId);
        } else {
            //获取已选的成员映射
            selectedDimMappingIds = (List<Long>) JSONObject.parseObject(getPageCache().get(DIMMAPPINGIDS), List.class);
        }

        // Error messages and the success count are read afterwards from this same importer
        // instance, so they reflect this call.
        imp.importData(url, schemeId, modelNumber, selectedDimMappingIds, deleteBeforeSave);

        //显示导入错误信息
        this.openTipsPage(imp.getErrorMsgs(), imp.getSuccessCount());
    }

    /**
     * 获取成员联查映射
     */
    protected List<Long> getDimMapIds(Long schemeId) {
        // Keeps only the scheme's mappings whose isdimmapsrcentry is set. If there are none, the
        // result is an empty list.
        QFilter qFilter = new QFilter("scheme.id", "=", LongUtil.toLong(schemeId));
        qFilter.and(new QFilter("isdimmapsrcentry.id", "!=", null));
        return QueryServiceHelper.query("bcm_isdimmap", "id", qFilter.toArray()).stream().map(x -> x.getLong("id")).collect(Collectors.toList());
    }

    private void openTipsPage(List<Object> errorMsgs, Integer successCount) {
        String titleInfo;
        // For example, 5 rows imported with 2 errors gives the variant that points to the details;
        // with no errors the plain count is shown.
        if (errorMsgs.size() > 0) {
            titleInfo = String.format(ResManager.loadKDString("导入成功%1$s行，展开详情查看失败数据",
                    "DIDeriveRuleStartPlugin_5", "fi-bcm-formplugin", new Object[0]), successCount);
        } else {
            titleInfo = String.format(ResManager.loadKDString("导入成功%1$s行", "DIDeriveRuleStartPlugin_4",
                    "fi-bcm-formplugin", new Object[0]), successCount);
        }

        String detailInfo = "";
        // At most 2000 messages are joined when there are more than 2000; with exactly 2000 or
        // fewer, all are shown.
        if (errorMsgs.size() > 2000) {
            // The messages are joined with no separator between them.
            detailInfo = errorMsgs.subList(0, 2000).stream().map(Object::toString).collect(Collectors.joining(""));
        } else {
            detailInfo = errorMsgs.stream().map(Object::toString).collect(Collectors.joining(""));
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("di_membmapimporttip");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("title", titleInfo);
        // isAllSuccess depends only on the error list, so 0 successes with 0 errors still counts
        // as all success.
        showParameter.setCustomParam("isAllSuccess", errorMsgs.size() == 0);
        showParameter.setCustomParam("detail", detailInfo);
        this.getView().showForm(showParameter);
    }

    @Override
    public void upload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        // Only the first uploaded URL is used, and an empty array leaves the form unchanged.
        if (urls.length > 0) {
            String url = (String) urls[0];
            IFormView view = getView();
            view.setVisible(Boolean.TRUE, new String[]{"filepanel"});
            view.setVisible(Boolean.FALSE, new String[]{"uploadpanel"});
            IDataModel model = getModel();
            // The file name is the text after the last '/'. For example, ".../tmp/map.xlsx" gives
            // "map.xlsx"; a URL with no '/' gives -1 + 1 = 0, so the whole URL is kept.
            model.setValue("filename", url.substring(url.lastIndexOf("/") + 1));
            model.setValue("filepath", url);
        }
    }

    /**
     * The empty body keeps the base class's before-close handling from running.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
    }
}
