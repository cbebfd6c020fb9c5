/*
 * Imports report templates, or formulas into existing templates, from a file uploaded through the
 * attachment panel. afterUpload stores the file URL and type in the page cache, and click reads
 * that temp file and dispatches on the button pressed. The plain OK button deserializes a template
 * array, checks each template's dimensions and members against the current model, and saves each
 * one as a new version with target-model ids, all in one transaction. The update and override
 * buttons parse a YAML list of cell formulas and write them into the spread data of matching
 * templates or organisation templates. The formula result is shown in a confirm box, whose
 * callback can download a failure log, refreshes the parent and closes the form.
 */
package kd.fi.bcm.formplugin.template.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.ThreadCache;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxLink;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.ColDimensionEntry;
import kd.fi.bcm.business.template.model.CustomProperty;
import kd.fi.bcm.business.template.model.FilterDimMember;
import kd.fi.bcm.business.template.model.FilterDimensionEntry;
import kd.fi.bcm.business.template.model.MembProperty;
import kd.fi.bcm.business.template.model.MembSettingBaseDetail;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimPropEntry;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.RowDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateCatalog;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.business.util.CommonSqlMsgUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.FiBcmErrorCode;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.cache.prop.DimPropList;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.enums.template.DisEffectWayEnum;
import kd.fi.bcm.common.enums.template.ImportTemplateTypeEnum;
import kd.fi.bcm.common.enums.template.OrgRptTemplateUpdateEnum;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;
import kd.fi.bcm.formplugin.template.multiview.validators.TemplateEntryFormulaCheck;
import kd.fi.bcm.formplugin.util.NewMyTemplateUtil;
import kd.fi.bcm.formplugin.util.TemplateDimSettingUtil;
import kd.fi.bcm.spread.datacollect.SpecialCalLogic;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.FloatDimInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.util.DataAndJsonTranslator;
import kd.fi.bcm.spread.util.GZIPUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

/**
 * description: 报表模板导入
 */
public class TemplateImportPlugin extends AbstractBaseFormPlugin implements UploadListener {
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(TemplateImportPlugin.class);
    /**
     * Keys of the three confirm buttons. click acts only on keys that start with "btnok", so a
     * click on BTNDOWNLOAD goes only to the base class handler.
     */
    private static final String BTNOK = "btnok";
    private static final String BTNOK_UPDATE = "btnok_update";
    private static final String BTNOK_OVERIDE = "btnok_overide";
    private static final String ATTACHMENTPANELAP = "attachmentpanelap";
    private static final String BTNDOWNLOAD = "btndownload";
    /**
     * Form custom parameter. True puts the form in formula-import mode, which changes the visible
     * buttons and the accepted file type.
     */
    private static final String IMPORTFORMULAS_FCP = "importFormulas";
    /**
     * Form custom parameter holding the template being edited. It is 0 when the form is opened
     * from the template list.
     */
    private static final String TEMPLATEID_FCP = "templateId";
    /**
     * Page cache keys. The file type and URL are written by afterUpload and cleared by
     * afterRemove.
     */
    private static final String CACHEKEY_FILE_TYPE = "file_type";
    private static final String CACHEKEY_FILE_URL = "file_url";
    /**
     * Carries the formula checker's tips from updateSpreadManager back to importFormulas, one
     * template at a time.
     */
    private static final String CACHEKEY_NOT_IMPORT_FORMULA_MESSAGE = "not_import_formula_message";
    /**
     * Set when at least one formula import succeeded. confirmCallBack reads it to decide whether
     * to return data to the parent view.
     */
    private static final String CACHEKEY_UPDATE_FORMULA = "update_formula";
    /**
     * Upload type values compared in checkFileType. A json file is only accepted for template
     * import, and a yaml file only for formula import.
     */
    private static final String JSON_FILETYPE = "json";
    private static final String YAML_FILETYPE = "yaml";
    /**
     * Used both as the confirm callback id and as the page cache key that holds the failure text
     * offered for download.
     */
    private static final String CALLBACK_SHOW_ERROR_DETAIL = "show_error_detail";
    /**
     * Value of the link in the result confirm box. confirmCallBack compares the clicked custom
     * value against it.
     */
    private static final String CONFIRM_CLICKTHIS = "clickthis";

    /**
     * Registers the button click listeners and makes this plugin the upload listener of the
     * attachment panel, so that afterUpload and afterRemove keep the page cache in step with the
     * uploaded file.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTNOK, BTNOK_UPDATE, BTNOK_OVERIDE, BTNDOWNLOAD);
        AttachmentPanel attach = this.getControl(ATTACHMENTPANELAP);
        attach.addUploadListener(this);
    }

    /**
     * Formula mode shows only the update and override buttons. Template mode shows only the plain
     * OK button, so click never receives a button that does not fit the mode.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        boolean flag = getFormCustomParam(IMPORTFORMULAS_FCP, false);
        this.getView().setVisible(flag, new String[]{BTNOK_UPDATE, BTNOK_OVERIDE});
        this.getView().setVisible(!flag, new String[]{BTNOK});
    }

    /**
     * Rejects a file whose upload type does not fit the current mode. A json file fails in formula
     * mode and a yaml file fails in template mode. A missing type or any other type passes through
     * to the parser.
     */
    private void checkFileType() {
        boolean flag = getFormCustomParam(IMPORTFORMULAS_FCP, false);
        String type = getPageCache().get(CACHEKEY_FILE_TYPE);
        if (type != null && ((JSON_FILETYPE.equals(type) && flag)
                || (YAML_FILETYPE.equals(type) && !flag))) {
            writeErrorLog(true);
            throw new KDBizException(ResManager.loadKDString("文件格式不正确或已损坏，请检查。",
                    "TemplateImportPlugin_2", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * Runs an import on any OK button: it locates the uploaded temp file, reads it as UTF-8 text,
     * and hands the text to template import or formula import.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Button) evt.getSource()).getKey();
        if (StringUtils.isNotEmpty(key) && key.startsWith("btnok")) {
            // The uploaded file lives in the temp file cache; the stored URL only carries the
            // lookup keys.
            TempFileCacheDownloadable fileCache = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory()
                    .getTempFileCache();
            try {
                String file_url = getPageCache().get(CACHEKEY_FILE_URL);
                // No URL in the page cache means nothing was uploaded, or the upload was removed
                // again.
                if (file_url == null) {
                    throw new KDBizException(ResManager.loadKDString("请先上传导入数据。",
                            "TemplateImportPlugin_0", "fi-bcm-formplugin", new Object[0]));
                }
                checkFileType();
                // Splits the URL query into name/value pairs to get configKey and id. A parameter
                // without "=" throws an index exception, which the catch below turns into an
                // import failure. Anything after a second "=" in a pair is dropped.
                String[] reqParams = new URL(file_url).getQuery().split("&");
                Map<String, String> map = new HashMap<>(reqParams.length);
                for (String param : reqParams) {
                    String[] p = param.split("=");
                    map.put(p[0], p[1]);
                }
                // Fetches the stored content with the two keys taken from the query.
                TempFileCacheDownloadable.Content content = fileCache.get(map.get("configKey"), map.get("id"));
                String jsonString;
                // The stream is closed by try-with-resources as soon as the text has been read.
                try (InputStream inputStream = content.getInputStream()) {
                    jsonString = getStringFromInputStream(inputStream);
                }
                switch (key) {
                    case BTNOK:
                        handleInputStream(jsonString);
                        // Only template import closes the form here. Formula import leaves it open
                        // so that its confirm box can call back, and confirmCallBack closes it.
                        this.getView().close();
                        break;
                    case BTNOK_UPDATE:
                        importFormulas(true, jsonString);
                        break;
                    case BTNOK_OVERIDE:
                        importFormulas(false, jsonString);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                log.error("error", e);
                throw new KDBizException(FiBcmErrorCode.create("fi.bcm.importFailed"), e.getMessage());
            }
        }
    }

    /**
     * 获取模板ID，“新增时，模板ID为0”；“编辑时，模板ID不可能为0”。
     *
     * @return 模板ID
     */
    private long getTemplateId() {
        // A non-zero value narrows checkAndPrepareData to this single template id. It also makes
        // showResult prefix its messages and suppresses the "not found" errors for other entries
        // in the file.
        return getFormCustomParam(TEMPLATEID_FCP, 0L);
    }

    /**
     * 获取我的模板的组织ID。
     *
     * @return 组织ID，0表示无组织，否则为我的模板
     */
    private long getMyTemplateOrgId() {
        // A non-zero organisation id sends formula import to organisation-level storage instead of
        // the shared template rows.
        return getFormCustomParam("orgId", 0L);
    }

    /**
     * Returns the localized word inserted as the third argument of the formula result messages.
     * Which one depends on whether an organisation id was passed.
     */
    private String getMyprefixTips() {
        return (getMyTemplateOrgId() != 0L)
                ? ResManager.loadKDString("我的", "MyTemplateProcessPlugin_8", "fi-bcm-formplugin",
                new Object[0])
                : ResManager.loadKDString("报表", "TemplateVerification_2", "fi-bcm-formplugin",
                new Object[0]);
    }

    /**
     * 导入公式。
     *
     * @param isUpdate 是否是追加公式
     * @param yamlText 导入的yaml公式数据
     */
    @SuppressWarnings("unchecked")
    private void importFormulas(boolean isUpdate, String yamlText) {
        // Formula import keeps this flow: parse the YAML, match each entry to a stored template by
        // number and version, rewrite the spread model and its JSON, save all changed objects,
        // then report.
        List<Map<String, Object>> list = new ArrayList<>(16);
        try {
            // The Yaml instance uses SafeConstructor, which builds only standard YAML types such
            // as maps, lists and scalars rather than arbitrary Java classes. The dumper options
            // affect output only.
            DumperOptions options = new DumperOptions();
            options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
            options.setDefaultScalarStyle(DumperOptions.ScalarStyle.PLAIN);
            Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()), new Representer(options), options);
            // The document must be a top-level sequence of mappings. A top-level mapping fails the
            // cast to List inside this try and is reported like a parse error.
            list = yaml.load(yamlText);
        } catch (Exception e) {
            // A parse failure writes the formula-import failure log entry before the error is
            // shown.
            this.writeErrorLog(true);
            throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 10));
        }
        List<DynamicObject> dynamicObjectList = new ArrayList<>(16);
        List<String> errorStrs = new ArrayList<>(16);
        List<String> successStrs = new ArrayList<>(16);
        List<Long> ids = new ArrayList<>(16);
        if (!list.isEmpty()) {
            /*
             * key: number|_|vx,val: DynamicObject
             */
            Map<String, DynamicObject> prepareData = this.checkAndPrepareData(list);
            if (!prepareData.isEmpty()) {
                list.forEach(map -> {
                    // Each entry supplies the template number, the version text and a map from
                    // cell position to formula, under the keys shared with the export plugin.
                    String number = this.getValueForKey(map, TemplateExportPlugin.TC_SIGN);
                    String versionNumber = this.getValueForKey(map, TemplateExportPlugin.V_SIGN);
                    // genKey normalizes the version text, so "V2" and "v2.0" both look up
                    // "number|_|V2.0".
                    DynamicObject dynamicObject = prepareData.get(this.genKey(number, versionNumber));
                    if (dynamicObject != null) {
                        Map<String, String> formulas = new HashMap<>(16);
                        if (map.get(TemplateExportPlugin.F_SIGN) != null) {
                            // checkAndPrepareData already required this value to be a Map, so the
                            // cast only narrows the generic type.
                            formulas = (Map<String, String>) map.get(TemplateExportPlugin.F_SIGN);
                        }
                        ImportTemplateTypeEnum importTemplateTypeEnum = null;
                        // 追加公式且无公式数据时不处理模板
                        if (!isUpdate || !formulas.isEmpty()) {
                            long id = dynamicObject.getLong("id");

                            // 1.保存sm
                            SpreadManager sm = null;
                            String json = dynamicObject.getString("spreadjson");
                            DynamicObject orgRptDyo = null;
                            // For an organisation ("my") template the formulas go to an
                            // organisation report record, not to the shared template row. The enum
                            // records which of three sources the spread model came from.
                            if (getMyTemplateOrgId() != 0L) {
                                // getOrgRptDyo always returns a record: either loaded for this
                                // template version range or newly created.
                                orgRptDyo = this.getOrgRptDyo();
                                // OLD: the organisation record already holds spread data, so both
                                // the model and the JSON come from it.
                                if (orgRptDyo != null && StringUtils.isNotEmpty(orgRptDyo.getString("data"))) {
                                    sm = JsonSerializerUtil.toSpreadManager(orgRptDyo.getString("data"));
                                    json = orgRptDyo.getString("spreadjson");
                                    importTemplateTypeEnum = ImportTemplateTypeEnum.OLD;
                                } else {
                                    // NEW: the model holds the template data with the
                                    // organisation's formulas and locks loaded in, and it is saved
                                    // later through saveNewMyTemplate.
                                    if (isNewMyTemplate()) {
                                        sm = getNewMyTemplateCellFormulas(dynamicObject);
                                        importTemplateTypeEnum = ImportTemplateTypeEnum.NEW;
                                    } else {
                                        // NO: there is no organisation data yet, so the model
                                        // starts from the template's report data while the JSON
                                        // stays the template's spreadjson.
                                        sm = JsonSerializerUtil.toSpreadManager(dynamicObject.getString("rptdata"));
                                        importTemplateTypeEnum = ImportTemplateTypeEnum.NO;
                                    }
                                }
                            } else {
                                // COMMON: the shared template row is edited directly, starting
                                // from its design data.
                                sm = JsonSerializerUtil.toSpreadManager(dynamicObject.getString("data"));
                                importTemplateTypeEnum = ImportTemplateTypeEnum.COMMON;
                            }
                            // This first pass checks the formulas and applies them. In override
                            // mode it also clears unlocked formulas and adds those cells to the
                            // formulas map with a null value.
                            sm = this.updateSpreadManager(sm, formulas, isUpdate, false, id);

                            // COMMON templates also get the same formulas written into rptdata.
                            // Because the first pass has already added the cleared cells, this
                            // second pass also sets their formulas to null and their values to 0.
                            if (ImportTemplateTypeEnum.COMMON == importTemplateTypeEnum) {
                                dynamicObject.set("data", JsonSerializerUtil.toJson(sm));
                                dynamicObject.set("rptdata",
                                        JsonSerializerUtil.toJson(
                                                this.updateSpreadManager(
                                                        JsonSerializerUtil.toSpreadManager(dynamicObject.getString("rptdata")),
                                                        formulas, isUpdate, true, id)));
                            } else if ((ImportTemplateTypeEnum.NO == importTemplateTypeEnum
                                    || ImportTemplateTypeEnum.OLD == importTemplateTypeEnum) && orgRptDyo != null) {
                                orgRptDyo.set("data", JsonSerializerUtil.toJson(sm));
                            }

                            // 2.保存json
                            // 公式数据存在时才处理模板的json。
                            if (!formulas.isEmpty()) {
                                JSONObject spreadjson;
                                if (ImportTemplateTypeEnum.NEW == importTemplateTypeEnum) {
                                    // The NEW path saves the model through NewMyTemplateUtil. The
                                    // organisation record from getOrgRptDyo is still queued for
                                    // saving with the others.
                                    saveNewMyTemplate(sm);
                                    dynamicObjectList.add(orgRptDyo);
                                } else {
                                    // Rewrites the cells of the stored spread JSON from the
                                    // formulas map. The result is an empty object when there is no
                                    // base JSON.
                                    spreadjson = this.updateJson(sm, json, formulas);
                                    if (ImportTemplateTypeEnum.COMMON == importTemplateTypeEnum) {
                                        // The template keeps the compressed JSON. Its report JSON
                                        // is derived from the same object through
                                        // TempFormulaUtil.removeAccFormula.
                                        dynamicObject.set("spreadjson", this.jsonToString(spreadjson));
                                        dynamicObject.set("rptspreadjson", TempFormulaUtil.removeAccFormula(sm, spreadjson));
                                        dynamicObjectList.add(dynamicObject);
                                    } else {
                                        if (orgRptDyo != null) {
                                            orgRptDyo.set("spreadjson", this.jsonToString(spreadjson));
                                            dynamicObjectList.add(orgRptDyo);
                                        }
                                    }
                                }
                                // Only templates whose JSON was rewritten get their model cache
                                // cleared after saving.
                                ids.add(id);
                            }
                        }
                        // Success is counted per entry with a non-empty formulas map, including
                        // maps that only gained null entries when cells were cleared.
                        if (!formulas.isEmpty()) {
                            successStrs.add(String.format(ResManager.loadKDString(
                                    "编码为【%1$s】版本为【%2$s】的%3$s模板模板公式导入成功。",
                                    "TemplateImportPlugin_23", "fi-bcm-formplugin", new Object[0]), number,
                                    versionNumber, this.getMyprefixTips()));
                        }
                        // Collects the tips this entry's formula check left in the page cache.
                        // Removing the key afterwards keeps them from being repeated for the next
                        // entry.
                        String message = getPageCache().get(CACHEKEY_NOT_IMPORT_FORMULA_MESSAGE);
                        if (StringUtils.isNotEmpty(message)) {
                            errorStrs.add(message);
                        }
                        getPageCache().remove(CACHEKEY_NOT_IMPORT_FORMULA_MESSAGE);
                    } else {
                        // A missing template is reported only when importing from the list. When
                        // editing one template, entries naming other templates are skipped without
                        // a message.
                        if (this.getTemplateId() == 0L) {
                            errorStrs.add(String.format(ResManager.loadKDString(
                                    "编码为【%1$s】版本为【%2$s】的%3$s模板在当前体系不存在，模板公式导入失败。",
                                    "TemplateImportPlugin_16", "fi-bcm-formplugin", new Object[0]), number,
                                    versionNumber, this.getMyprefixTips()));
                        }
                    }
                });
            }
        }
        if (!dynamicObjectList.isEmpty()) {
            // Every queued object passes through CommonSqlMsgUtil.modifi before it is persisted.
            dynamicObjectList.forEach(dyo -> CommonSqlMsgUtil.modifi(dyo));
            // Organisation records may be newly created by getOrgRptDyo, so they go through save.
            // Template rows already exist and go through update.
            if (getMyTemplateOrgId() != 0L) {
                SaveServiceHelper.save(dynamicObjectList.toArray(new DynamicObject[dynamicObjectList.size()]));
            } else {
                SaveServiceHelper.update(dynamicObjectList.toArray(new DynamicObject[dynamicObjectList.size()]));
            }
            // Drops the cached template models for the changed ids so that later reads see the new
            // formulas.
            TemplateServiceHelper.removeTemplateModelCacheByIds(getModelId(), ids.toArray());
        }
        if (!successStrs.isEmpty()) {
            // Marks that the parent view should be refreshed when the result box is closed.
            getPageCache().put(CACHEKEY_UPDATE_FORMULA, "true");
        }
        this.showResult(errorStrs, successStrs);
    }

    /**
     * Builds the spread model for the new-style "my template": first repair cell ids in the
     * template data, then load the organisation's formulas and lock settings into it.
     */
    private SpreadManager getNewMyTemplateCellFormulas(DynamicObject tem) {
        long modelId = getFormCustomParam("modelid", 0L);
        SpreadManager dataSm = JsonSerializerUtil.toSpreadManager(tem.getString("data"));
        // The repair only persists when it changed something. In that case rptdata is repaired too
        // and both are written back at once with BusinessDataWriter, outside the save at the end
        // of importFormulas.
        if (NewMyTemplateUtil.repairCellIdForSm(dataSm)) {
            SpreadManager rptDataSm = JsonSerializerUtil.toSpreadManager(tem.getString("rptdata"));
            NewMyTemplateUtil.repairCellIdForSm(rptDataSm);

            tem.set("rptdata", JsonSerializerUtil.toJson(rptDataSm));
            tem.set("data", JsonSerializerUtil.toJson(dataSm));
            BusinessDataWriter.update(tem.getDataEntityType(), new Object[]{tem});
        }
        // The formulas and locks are loaded into dataSm itself, which is returned as the model to
        // update.
        SpecialCalLogic.loadMyTemplateFormulasAndLocks(dataSm, modelId, getTemplateId(), getMyTemplateOrgId(), false);
        return dataSm;
    }

    private boolean isNewMyTemplate() {
        // Read from the model's configuration and keyed by the modelid form parameter.
        return ConfigServiceHelper.getBoolParam(getFormCustomParam("modelid", 0L),
                "isSupportNewMytemplate");
    }

    /**
     * 结果提示。
     *
     * @param errorStrs   失败提示集合
     * @param successStrs 成功提示集合
     */
    private void showResult(List<String> errorStrs, List<String> successStrs) {
        // Picks one of four messages from the two lists. A confirm box always appears with a link,
        // and the failure text is kept for download.
        StringBuilder message = new StringBuilder();
        String msg = "";
        boolean isFromEditTemplate = this.getTemplateId() != 0L;
        String prefix = isFromEditTemplate
                ? ResManager.loadKDString("当前", "TemplateImportPlugin_22", "fi-bcm-formplugin", new Object[0])
                : "";
        // Stays true in every case except complete success. It decides whether the error text is
        // cached for the link and written to the operation log.
        boolean flag = true;
        // Neither list has anything, for example when the file lists no template of this model.
        // The user gets the message about checking template numbers.
        if (errorStrs.isEmpty() && successStrs.isEmpty()) {
            msg = ResManager.loadKDString("导入完成，但无内容更新，请检查导入文件中的模板编码是否正确。",
                    "TemplateImportPlugin_28", "fi-bcm-formplugin", new Object[0]);
        } else if (errorStrs.isEmpty()) {
            msg = String.format(ResManager.loadKDString("%s模板公式导入成功。", "TemplateImportPlugin_24",
                    "fi-bcm-formplugin", new Object[0]), prefix);
            flag = false;
        } else if (successStrs.isEmpty()) {
            // The literal "#{0}" is written into the text next to the link list handed to
            // showConfirm below.
            msg = String.format(ResManager.loadKDString("%1$s模板公式导入失败，%2$s下载模板公式导入失败日志。",
                    "TemplateImportPlugin_25", "fi-bcm-formplugin", new Object[0]), prefix, "#{0}");
            errorStrs.forEach(error -> {
                message.append(error);
                message.append("\n");
            });
        } else {
            // The pattern mixes "%s" and "%2$s". The plain "%s" takes the first argument (the
            // prefix) and "%2$s" takes the second ("#{0}").
            msg = String.format(ResManager.loadKDString("%s模板公式导入部分成功，%2$s下载模板公式导入失败日志。",
                    "TemplateImportPlugin_26", "fi-bcm-formplugin", new Object[0]), prefix, "#{0}");
            errorStrs.forEach(error -> {
                message.append(error);
                message.append("\n");
            });
        }
        List<MessageBoxLink> msgLinkList = new ArrayList<>();
        MessageBoxLink msgLink = new MessageBoxLink();
        msgLink.setText(ResManager.loadKDString("点击此处", "TemplateImportPlugin_30", "fi-bcm-formplugin",
                new Object[0]));
        msgLink.setValue(CONFIRM_CLICKTHIS);
        msgLinkList.add(msgLink);
        // The callback id and the link value are both checked by confirmCallBack before it exports
        // the failure log.
        this.getView().showConfirm(msg, msgLinkList, MessageBoxOptions.OK, ConfirmTypes.Wait,
                new ConfirmCallBackListener(CALLBACK_SHOW_ERROR_DETAIL, this));
        if (flag) {
            // In the no-content case the cached text is empty, so the link would export an empty
            // log.
            getPageCache().put(CALLBACK_SHOW_ERROR_DETAIL, message.toString());
            this.writeLog(ResManager.loadKDString("模板公式导入", "TemplateImportPlugin_27", "fi-bcm-formplugin",
                    new Object[0]), message.toString());
        } else {
            this.writeLog(ResManager.loadKDString("模板公式导入", "TemplateImportPlugin_27", "fi-bcm-formplugin",
                    new Object[0]), msg);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        if (CALLBACK_SHOW_ERROR_DETAIL.equals(callBackId) && MessageBoxResult.CUSTOM == e.getResult()
                && CONFIRM_CLICKTHIS.equals(e.getCustomVaule())
                && getPageCache().get(CALLBACK_SHOW_ERROR_DETAIL) != null) {
            String message = getPageCache().get(CALLBACK_SHOW_ERROR_DETAIL);
            try {
                // A TemplateExportPlugin instance is created only for its exportFailLog and
                // getTimeStamp helpers. The file name carries the timestamp.
                TemplateExportPlugin exportor = new TemplateExportPlugin();
                String url = exportor.exportFailLog(message,
                        String.format(ResManager.loadKDString("模板公式导入错误日志_%s", "TemplateImportPlugin_31",
                                "fi-bcm-formplugin", new Object[0]), exportor.getTimeStamp()));
                if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(url)) {
                    this.getClientViewProxy().addAction("download", url);
                }
            } catch (Exception ex) {
                // Any export failure becomes the localized IO error, and the cached text is then
                // kept.
                throw new KDBizException(ResManager.loadKDString("IO异常", "TemplateImportPlugin_1", "fi-bcm-formplugin",
                        new Object[0]));
            }
            getPageCache().remove(CALLBACK_SHOW_ERROR_DETAIL);
        }
        if (getPageCache().get(CACHEKEY_UPDATE_FORMULA) != null) {
            // Returns true to the parent view only when importFormulas recorded at least one
            // success.
            this.returnDataToParent(true);
            getPageCache().remove(CACHEKEY_UPDATE_FORMULA);
        }
        this.getView().close();
    }

    /**
     * Gets org rpt dyo.
     *
     * @return the org rpt dyo
     */
    private DynamicObject getOrgRptDyo() {
        // Loads, or creates, the organisation report record for the edited template's current
        // version. Organisation versions are stored as template version × 100 + n. For template
        // version 3 the filter accepts values strictly between 300 and 400, and a new record gets
        // 301.
        int version = ModelDataProvider.getTemplateModel(getTemplateId()).getVersionNumber().intValue();
        long modelId = (Long) this.getFormCustomParam("modelid");
        QFilter versionfilter = new QFilter("version", ">", version * 100)
                .and("version", "<", (version + 1) * 100);
        QFilter filter = new QFilter("template", "=", this.getTemplateId())
                .and("org", "=", this.getMyTemplateOrgId())
                .and("model", "=", modelId)
                .and("isupdate", "=", OrgRptTemplateUpdateEnum.NO_UPDATE.getCode());
        DynamicObject obj = BusinessDataServiceHelper.loadSingle("bcm_orgrpttemplate",
                "spreadjson,data,modifier,modifytime,creator,createtime,isorgrpt, isupdate",
                new QFilter[]{filter, versionfilter});
        // No record found: create one in status 1 at the first organisation version of this
        // template version, with creation info filled by CommonSqlMsgUtil.create.
        if (obj == null) {
            obj = BusinessDataServiceHelper.newDynamicObject("bcm_orgrpttemplate");
            obj.set("model", modelId);
            obj.set("template", this.getTemplateId());
            obj.set("org", this.getMyTemplateOrgId());
            obj.set("status", Integer.valueOf(1));
            obj.set("version", version * 100 + 1);
            obj.set("isupdate", OrgRptTemplateUpdateEnum.NO_UPDATE.getCode());
            CommonSqlMsgUtil.create(obj);
        } else if (obj.get("creator") == null || "0".equals(obj.get("creator"))) {
            CommonSqlMsgUtil.create(obj);
        }
        // Set on both loaded and new records before they are returned.
        obj.set("isorgrpt", 1);
        return obj;
    }

    private void saveNewMyTemplate(SpreadManager sm) {
        // Resolves the organisation number from its id within the model, because
        // NewMyTemplateUtil.saveMyTemplateDyos takes the number.
        long modelId = (Long) this.getFormCustomParam("modelid");
        String orgNumber =
                MemberReader.findEntityMemberById(MemberReader.findModelNumberById(modelId), this.getMyTemplateOrgId())
                        .getNumber();
        NewMyTemplateUtil.saveMyTemplateDyos(modelId, getTemplateId(), orgNumber, sm, true);
    }

    /**
     * Applies imported formulas to a spread model. It also changes the caller's formulas map: in
     * override mode for design data it adds a null entry for every unlocked formula cell it
     * cleared that the file does not set. isRpt selects the plain path used for report data, which
     * writes the formulas without checking them.
     */
    private SpreadManager updateSpreadManager(SpreadManager sm, Map<String, String> formulas, boolean isUpdate,
                                              boolean isRpt, long templateId) {
        Map<String, String> delFormulas = new HashMap<>(16);
        // 若不是追加但原来存在公式，则需将原模板公式清空
        if (!isUpdate && !isRpt) {
            // 循环所有单元格，清空未锁定单元格的公式
            sm.getBook().getSheet(0).iteratorCells(cell -> {
                if (cell.hasFormula() && !cell.isLock()) {
                    cell.setFormula(null);
                    // Records cleared cells by position text. For example, if B3 had a formula and
                    // the file only sets A1, then B3 maps to null, which later removes its formula
                    // from the JSON and from rptdata.
                    String key = ExcelUtils.xy2Pos(cell.getCol(), cell.getRow());
                    if (formulas.get(key) == null) {
                        delFormulas.put(key, null);
                    }
                }
            });
        }
        // 非rpt数据时校验公式并记录未导入的提示
        if (!isRpt) {
            TemplateEntryFormulaCheck formulaCheck = new TemplateEntryFormulaCheck(
                    ModelDataProvider.getTemplateModel(templateId), sm);
            formulaCheck.checkFormulaForImport(formulas);
            sm = formulaCheck.getSm();
            getPageCache().put(CACHEKEY_NOT_IMPORT_FORMULA_MESSAGE, formulaCheck.getTips().toString());
        } else if (!formulas.isEmpty()) {
            // Report data takes the formulas without checks. Each target cell's value is set to 0
            // before its formula is set. pos2Point gives x as the column and y as the row, and
            // getCell takes the row first.
            for (Map.Entry<String, String> entry : formulas.entrySet()) {
                Point point = ExcelUtils.pos2Point(entry.getKey());
                Cell cell = sm.getBook().getSheet(0).getCell(point.y, point.x);
                cell.setValue(0);
                cell.setFormula(entry.getValue());
            }
        }
        // The null entries are merged only after the check above, so the checker never sees the
        // cleared cells, while updateJson and the report data pass do.
        if (!delFormulas.isEmpty()) {
            formulas.putAll(delFormulas);
        }
        return sm;
    }

    /**
     * 更新JSON。
     *
     * @param srcjson 基准JSON
     * @param formulas 新增的公式
     * @return 新的JSON
     */
    private JSONObject updateJson(SpreadManager sm, String srcjson, Map<String, String> formulas) {
        // Edits the uncompressed spread JSON of the first sheet in place and returns the parsed
        // root object. It returns an empty object when there is no base JSON or nothing to write.
        if (StringUtils.isNotEmpty(srcjson) && !formulas.isEmpty()) {
            // The stored JSON is compressed. parseObjectOrder keeps key order when parsing.
            JSONObject srcobject = JSONObjectUtil.parseObjectOrder(JsonSerializerUtil.uncompress(srcjson));
            JSONObject dataTable = DataAndJsonTranslator.getDataTable(srcobject,
                    sm.getBook().getSheet(0).getSheetName());
            formulas.forEach((k, f) -> {
                Point point = ExcelUtils.pos2Point(k);
                // The data table is keyed by the row index text and then by the column index text.
                // Missing row or cell objects are created so that any position can be written.
                JSONObject rowObject = (JSONObject) dataTable.get(point.y + "");
                if (rowObject == null) {
                    rowObject = new JSONObject();
                    dataTable.put(point.y + "", rowObject);
                }
                JSONObject cell = (JSONObject) rowObject.get(point.x + "");
                if (cell == null) {
                    cell = new JSONObject();
                    rowObject.put(point.x + "", cell);
                }
                // 移除值
                cell.remove("value");
                // An empty or null formula, such as an entry added for a cleared cell, removes the
                // formula instead of writing it.
                if (StringUtils.isNotEmpty(f)) {
                    cell.put("formula", f);
                } else {
                    cell.remove("formula");
                }
            });
            return srcobject;
        }
        return new JSONObject();
    }

    private String jsonToString(JSONObject object) {
        // Serializes, gzips and base64-encodes the JSON, then prefixes the marker text "base64".
        // Base64 output is plain ASCII, so the platform charset used by new String does not change
        // it.
        return "base64" + new String(Base64.getEncoder().encode(GZIPUtils.compress(object.toJSONString())));
    }

    private String genKey(String number, String versionNumber) {
        // Builds the lookup key in the same form checkAndPrepareData builds from stored rows. For
        // example ("T01", "V2") becomes "T01|_|V2.0".
        BigDecimal version = this.getTemplateVersion(versionNumber);
        return number + "|_|" + String.format("V%.1f", version.floatValue());
    }

    private void writeErrorLog(boolean isImportFormula) {
        Long modelId = (Long) this.getFormCustomParam("modelid");
        // Writes a failed-import operation log for the model. The message is the formula-specific
        // text or the generic "import" plus "fail" names.
        OperationLogUtil.writeOperationLog(OpItemEnum.IMPORT.getName(), isImportFormula
                ? ResManager.loadKDString("模板公式导入失败。", "TemplateImportPlugin_4", "fi-bcm-formplugin",
                new Object[0])
                : OpItemEnum.IMPORT.getName() + ResultStatusEnum.FAIL.getName(), modelId, "bcm_templateimport");
    }

    private String getValueForKey(Map<String, Object> map, String key) {
        // Returns the value as text, so a number parsed by YAML such as 1001 becomes "1001". A
        // missing key gives null.
        Object value = map.get(key);
        if (value != null) {
            return value.toString();
        }
        return null;
    }

    private Map<String, DynamicObject> checkAndPrepareData(List<Map<String, Object>> list) {
        // Validates every YAML entry and loads the matching stored templates in one query. Every
        // entry gets a key, so the result is empty only for an empty list. Keys of entries with no
        // stored match keep a null value.
        Map<String, DynamicObject> result = new HashMap<>(16);
        Long modelId = (Long) this.getFormCustomParam("modelid");
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("templatetype", "in", TemplateTypeEnum.getCommonTemplateType());
        QFilter templateFilter = null;
        for (Map<String, Object> map : list) {
            String number = this.getValueForKey(map, TemplateExportPlugin.TC_SIGN);
            String versionNumber = this.getValueForKey(map, TemplateExportPlugin.V_SIGN);
            // The number and version are required, and a version made only of digits is rejected.
            // So "2" throws while "V2" passes. One bad entry fails the whole import before
            // anything is loaded.
            if (StringUtils.isEmpty(number) || StringUtils.isEmpty(versionNumber)
                    || Pattern.matches("([0-9]+)", versionNumber)) {
                this.writeErrorLog(true);
                throw new KDBizException(ResManager.loadKDString("yaml文件中模板编码为空或模板版本不合法，模板公式导入失败。",
                        "TemplateImportPlugin_10", "fi-bcm-formplugin", new Object[0]));
            }
            // The formulas value must be a mapping. A missing key also fails, because null is not
            // an instance of Map.
            if (!(map.get(TemplateExportPlugin.F_SIGN) instanceof Map)) {
                this.writeErrorLog(true);
                throw new KDBizException(ResManager.loadKDString("yaml文件中公式设置不合法，模板公式导入失败。",
                        "TemplateImportPlugin_29", "fi-bcm-formplugin", new Object[0]));
            }
            // Adds "number and integer version" for this entry to one OR chain. The first entry's
            // filter object becomes the root that later entries are or-ed onto.
            QFilter qf = new QFilter("number", "=", number);
            BigDecimal version = this.getTemplateVersion(versionNumber);
            qf.and("versionnumber", "=", version.intValue());
            if (templateFilter == null) {
                templateFilter = qf;
            } else {
                templateFilter.or(qf);
            }
            // Placeholder, so that each file entry has a key even when no stored row matches it.
            result.put(this.genKey(number, versionNumber), null);
        }
        if (templateFilter != null) {
            long templateId = this.getTemplateId();
            // When editing a template, the OR chain is replaced by that template's id. Entries
            // naming other templates then keep their null placeholder.
            if (templateId != 0L) {
                templateFilter = new QFilter("id", "=", templateId);
            }
            DynamicObject[] dynamicObjects =
                    BusinessDataServiceHelper.load("bcm_templateentity",
                            "id,number,versionnumber,data,rptdata,spreadjson,rptspreadjson,modifier,modifytime",
                            filter.and(templateFilter).toArray());
            if (dynamicObjects.length != 0) {
                // Stored rows overwrite the placeholders under a key built from their decimal
                // version. Version 2 gives "V2.0", which matches what genKey produces for "V2".
                Arrays.stream(dynamicObjects).forEach(dyo -> result.put(
                        dyo.getString("number") + "|_|"
                                + String.format("V%.1f", ((BigDecimal) dyo.get("versionnumber")).floatValue()), dyo));
            }
        }
        return result;
    }

    /**
     * Takes the first run of digits that is not zero. "V2.0" gives 2, "V0.3" gives 3 because the
     * leading 0 is skipped, "V1.5" gives 1, and text with no digits or only zeros gives 0. A run
     * too long for an int throws NumberFormatException.
     */
    private BigDecimal getTemplateVersion(String versionNumber) {
        Pattern pattern = Pattern.compile("([0-9]+)");
        Matcher matcher = pattern.matcher(versionNumber);
        int version = 0;
        while (matcher.find()) {
            version = Integer.parseInt(matcher.group());
            if (version != 0) {
                break;
            }
        }
        return new BigDecimal(version);
    }

    /**
     * @Description : 将inputStream转化为String
     */
    private String getStringFromInputStream(InputStream inputStream) {
        // Decodes the whole stream as UTF-8. An IO error is logged and rethrown as the localized
        // IO exception.
        StringWriter writer = new StringWriter();
        try {
            IOUtils.copy(inputStream, writer, StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            log.error("io error", e);
            throw new KDBizException(ResManager.loadKDString("IO异常", "TemplateImportPlugin_1", "fi-bcm-formplugin",
                    new Object[0]));
        }
        return writer.toString();
    }

    /**
     * 模板按维度保存，但行列范围未设置扩展维度。
     *
     * @param templateModel 模板
     * @return 是否
     */
    private boolean isNotSetRcDimForExtTemplate(TemplateModel templateModel) {
        // 模板按维度保存，但维度设置未包含扩展维度的情况
        if (templateModel.isSaveByDim()) {
            // True for a template saved by dimension when it has no area ranges at all, or when
            // its sheet contains an extended area and none of the area ranges has any row or
            // column dimension. checkDimensionAndMemberNumber then skips the check for missing and
            // unknown dimensions.
            List<AreaRangeEntry> areaRangeEntries = templateModel.getAreaRangeEntries();
            if (areaRangeEntries.isEmpty()) {
                return true;
            }
            SpreadManager sm = JsonSerializerUtil.toSpreadManager(templateModel.getData());
            Set<PositionInfo> postionInfoSet = sm.getAreaManager().getPostionInfoSet();
            if (!postionInfoSet.isEmpty()
                    && postionInfoSet.stream().anyMatch(ps -> ps.getExtendInfo() != null)) {
                return areaRangeEntries.stream()
                        .allMatch(areaRangeEntry -> areaRangeEntry.getRowDimEntries().isEmpty()
                                && areaRangeEntry.getColDimEntries().isEmpty());
            }
        }
        return false;
    }

    private void handleInputStream(String content) {
        TemplateModel[] templateModels;
        try {
            // Deserializes the file, limited to the class set declared by
            // TemplateExportPlugin.FILE_CLASSES. Any failure, including a wrong result type, is
            // logged as a failed import and shown as a corrupt file.
            templateModels = (TemplateModel[]) ObjectSerialUtil.deSerializedBytes(content, TemplateExportPlugin.FILE_CLASSES);
        } catch (Exception e) {
            this.writeErrorLog(false);
            throw new KDBizException(ResManager.loadKDString("文件格式不正确或已损坏，请检查。", "TemplateImportPlugin_2",
                    "fi-bcm-formplugin", new Object[0]));
        }
        Long modelId = (Long) this.getFormCustomParam("modelid");
        // 校验通过的报表模板
        List<TemplateModel> passedTemplates = new ArrayList<>();
        // 校验不通过的报表模板（编码，错误信息）
        Map<String, String> nopassedTemplates = new HashMap<>();
        // 日志中未通过的报表模板
        Map<String, String> nopassedLog = new HashMap<>();
        // 校验维度和成员
        for (TemplateModel tmplModel : templateModels) {
            // Templates saved by dimension must pass the dimension and member check and then
            // singleCheckBeforeSave. A failure in either puts the number into the failure maps
            // with its message.
            if (tmplModel.isSaveByDim() && this.checkDimensionAndMemberNumber(tmplModel, nopassedTemplates, nopassedLog)) {
                try {
                    tmplModel.setModelId(modelId);
                    TemplateExtendModelRefUtil.singleCheckBeforeSave(tmplModel, null,
                            String.format(ResManager.loadKDString("编码为%s的报表模板导入失败", "TemplateImportPlugin_21",
                                    "fi-bcm-formplugin", new Object[0]), tmplModel.getNumber()),
                            new HashMap<>(), null);
                    passedTemplates.add(tmplModel);
                } catch (Exception e) {
                    nopassedTemplates.put(tmplModel.getNumber(), e.getMessage());
                    nopassedLog.put(tmplModel.getNumber(), tmplModel.getName());
                }
            }
            // Templates not saved by dimension are accepted without checks.
            if (!tmplModel.isSaveByDim()) {
                passedTemplates.add(tmplModel);
            }
        }
        // 按编码和版本排序，防止文件中数据顺序不正确
        if(!passedTemplates.isEmpty()) {
            // Sorting by number and then by version makes version numbering follow the versions in
            // the file, not the file order. For example, T01 V3 and T01 V1 with a stored maximum
            // of 5 become 6 (from V1) and 7 (from V3).
            Comparator<TemplateModel> numberComparator  = Comparator.comparing(t -> t.getNumber());
            Comparator<TemplateModel> versionComparator = Comparator.comparing(t -> t.getVersionNumber());
            passedTemplates = passedTemplates.stream().sorted(numberComparator.thenComparing(versionComparator)).collect(Collectors.toList());
        }

        // 提示信息
        Set<String> adjustEffectivedateTmpl = new HashSet<>();
        Map<String, Map<String, Map<String, List<IDimMember>>>> notExitMember = new HashMap<>(16);
        Set<String> unCheckEntityNums = new HashSet<>(16);
        Set<String> orgDimProps = new HashSet<>(16);

        if (passedTemplates.size() > 0) {
            // 需要判断模板表里的编码，版本号
            Map<String, Map<String, Object>> tmplNeedFields = this.getNeedExchangeFields(modelId,
                    passedTemplates.toArray(new TemplateModel[] {}));
            List<TemplateModel> newtemplateModels = new ArrayList<>(10);
            // Running highest version per number within this import, and one group id per number,
            // shared by all of its imported versions.
            Map<String, BigDecimal> templateMaxVersion = new HashMap<>(16);
            Map<String, Long> newGroupId = new HashMap<>();
            // Target-model custom properties and property values, keyed by "number!dimension
            // number", used to rebind page and filter property rows.
            Map<String, DynamicObject> propertymap = getSysProperty(modelId);
            Map<String, DynamicObject> propertyValueDynamicObj = getPropertyValueDynamicObj(modelId);
            // 替换和新增的报表模板
            for (TemplateModel templatemodel : passedTemplates) {
                newtemplateModels.add(this.replaceTemplateModel(templatemodel, tmplNeedFields, templateMaxVersion,
                        adjustEffectivedateTmpl, propertymap, propertyValueDynamicObj, newGroupId, notExitMember));
            }

            // 权限方案
            Map<Long, String> permclassMap = new HashMap<>(16);
            // Converts the new models to DynamicObjects after filtering their exception
            // organisations. It also fills permclassMap with template id to permission class
            // number.
            List<DynamicObject> successTemplates = this.dealUnCheckEntity(modelId, newtemplateModels, unCheckEntityNums,
                    orgDimProps, permclassMap);

            // 保存模板和关联关系
            try (TXHandle tx = TX.required("template_import_save")) {
                try {
                    if (!successTemplates.isEmpty()) {
                        SaveServiceHelper.save(successTemplates.toArray(new DynamicObject[] {}));
                        // 保存数据分发信息
                        this.setImportTemplatesDistribution(newtemplateModels, tmplNeedFields);
                        // 保存关联参数模型--关系表
                        TemplateExtendModelRefUtil.batchSaveExtModelRefTemplate(newtemplateModels);
                        // 权限方案
                        this.savePermClassData(modelId, permclassMap);
                    }
                } catch (Throwable e) {
                    tx.markRollback();
                    log.error("--templateImportSave--:\n" + ThrowableHelper.toString(e));
                    throw e;
                }
            }
        }

        // 写入操作日志
        writeImportLog(nopassedLog, passedTemplates, modelId);

        // 返回操作提示信息
        String needChangeMessage = "";
        // New versions of existing templates get no effective date, so the user is asked to
        // maintain it for these numbers.
        if (!adjustEffectivedateTmpl.isEmpty()) {
            needChangeMessage = String.format(ResManager.loadKDString(
                    "成功编码为：（%s）的模板需要维护导入生成的新版本生效日期，请点击版本化按钮进行维护。",
                    "TemplateImportPlugin_3", "fi-bcm-formplugin", new Object[0]),
                    String.join(",", adjustEffectivedateTmpl.toArray(new String[] {})));
        }

        // 提示浮点范围成员不存在
        if (!notExitMember.isEmpty()) {
            needChangeMessage += TemplateFloatUtil.getTipsForNotExitMember(notExitMember, true);
        }
        boolean entityNotExit = CollectionUtils.isNotEmpty(unCheckEntityNums);
        boolean orgDimProNotExit = CollectionUtils.isNotEmpty(orgDimProps);
        // Each format call prepends the message built so far. The result reads: earlier notes,
        // missing organisations, missing organisation property values, then the closing remark
        // about the exception organisations of the status check. Each set prints in list form,
        // such as [A, B].
        if (entityNotExit || orgDimProNotExit) {
            if (StringUtils.isNotEmpty(needChangeMessage)) {
                needChangeMessage += "\n";
            }
            if (entityNotExit) {
                needChangeMessage = String
                        .format(ResManager.loadKDString("%1$s组织%2$s不存在，", "TemplateImportPlugin_32",
                                "fi-bcm-formplugin", new Object[0]), needChangeMessage, unCheckEntityNums);
            }
            if (orgDimProNotExit) {
                needChangeMessage = String
                        .format(ResManager.loadKDString("%1$s组织维度自定义属性值%2$s不存在，", "TemplateImportPlugin_33",
                                "fi-bcm-formplugin", new Object[0]), needChangeMessage, orgDimProps);
            }
            needChangeMessage = String
                    .format(ResManager.loadKDString("%s报表与总账账簿的状态校验-例外组织设置跳过以上成员。",
                                    "TemplateImportPlugin_34", "fi-bcm-formplugin", new Object[0]),
                            needChangeMessage);
        }

        // 报表模板(编码)： 失败原因
        StringBuilder message = new StringBuilder(ResManager.loadKDString("失败原因如下:", "TemplateImportPlugin_5",
                "fi-bcm-formplugin", new Object[0]) + '\n');
        for (Map.Entry<String, String> entry : nopassedTemplates.entrySet()) {
            String key = entry.getKey();
            message.append(
                    ResManager.loadKDString("报表模板", "TemplateImportPlugin_6", "fi-bcm-formplugin", new Object[0]))
                    .append(key).append(':').append(entry.getValue()).append('\n');
        }
        // 提示结果给用户
        if (nopassedTemplates.size() == 0 && passedTemplates.size() > 0) {
            if (StringUtils.isEmpty(needChangeMessage)) {
                this.getView().getParentView()
                        .showSuccessNotification(ResManager.loadKDString("全部模板导入成功。", "TemplateImportPlugin_7",
                                "fi-bcm-formplugin", new Object[0]));
            } else {
                // 全部模板导入成功。 + needChangeMessage
                this.getView()
                        .showMessage(ResManager.loadKDString("全部模板导入成功。", "TemplateImportPlugin_7",
                                "fi-bcm-formplugin", new Object[0]), needChangeMessage, null);
            }

        } else if (nopassedTemplates.size() > 0 && passedTemplates.size() > 0) {
            // 部分模板导入成功。成功个数：成功个数 失败个数：失败个数nn + needChangeMessage + n + message
            this.getView().showMessage(
                    ResManager.loadKDString("部分模板导入成功。", "TemplateImportPlugin_8", "fi-bcm-formplugin",
                            new Object[0]),
                    String.format(
                            ResManager.loadKDString("成功个数：%1$s 失败个数：%2$s %3$s%4$s %5$s%6$s",
                                    "TemplateImportPlugin_9", "fi-bcm-formplugin", new Object[0]),
                            passedTemplates.size(), nopassedTemplates.size(), '\n', needChangeMessage, '\n', message),
                    null);
        } else {
            // 模板导入失败。 + message
            this.getView().showMessage(
                    ResManager.loadKDString("模板导入失败。", "TemplateImportPlugin_11", "fi-bcm-formplugin",
                            new Object[0]),
                    message.toString(), null);
        }
    }

    /**
     * Filters each model's exception organisation setting against the current model and converts
     * every model to its DynamicObject. Organisation numbers and entity property values that
     * cannot be resolved are added to the two sets for the user message.
     */
    private List<DynamicObject> dealUnCheckEntity(long modelId, List<TemplateModel> newtemplateModels,
                                                  Set<String> unCheckEntityNums, Set<String> orgDimProps, Map<Long, String> permclassMap) {
        Long dimensionId = MemberReader.getDimensionIdByNum(modelId, PresetConstant.ENTITY_DIM);
        DimPropList dimPropList = DimPropList.getDimPropList(dimensionId);
        List<DynamicObject> successTemplates = new ArrayList<>(16);
        newtemplateModels.forEach(model -> {
            String unCheckEntity = model.getUnCheckEntity();
            if (StringUtils.isNotEmpty(unCheckEntity)) {
                // Returns the organisations that still resolve. An empty result stores an empty
                // string, which clears the setting.
                List<Map<String, String>> result = TemplateUtil.getLegalSelectOrgs(modelId, dimPropList, unCheckEntity,
                        unCheckEntityNums, orgDimProps);
                if (CollectionUtils.isNotEmpty(result)) {
                    model.setUnCheckEntity(JSON.toJSONString(result));
                } else {
                    model.setUnCheckEntity("");
                }
            }
            DynamicObject t = model.genDynamicObject();
            successTemplates.add(t);
            // Only a permission class held as a DynamicObject is carried over, keyed by the new
            // template row's id and stored by number.
            if (model.getPermClass() instanceof DynamicObject) {
                permclassMap.put(t.getLong("id"), ((DynamicObject) model.getPermClass()).getString("number"));
            }
        });
        return successTemplates;
    }

    /**
     * Creates permission class links for imported templates by matching class numbers against the
     * target model's classes. A number with no class in the model is skipped. Nothing is saved
     * when either map is empty.
     */
    private void savePermClassData(Long modelId, Map<Long, String> permclassMap) {
        if (permclassMap.isEmpty()) {
            return;
        }
        Map<String, Long> permClassData = collectPermClassData(modelId);
        if (permClassData.isEmpty()) {
            return;
        }
        List<DynamicObject> dyos = new ArrayList<>(16);
        permclassMap.forEach((k, v) -> {
            if (permClassData.get(v) != null) {
                DynamicObject entity = BusinessDataServiceHelper.newDynamicObject("bcm_permclass_entity");
                entity.set("entityname", "bcm_templateentity");
                entity.set("model", modelId);
                entity.set("entityid", k);
                entity.set("permclass", permClassData.get(v));
                dyos.add(entity);
            }
        });
        SaveServiceHelper.save(dyos.toArray(new DynamicObject[0]));
    }

    /**
     * Maps permission class number to id for the model. With duplicate numbers the last row read
     * wins.
     */
    private Map<String, Long> collectPermClassData(Long modelId) {
        Map<String, Long> permclassDyos = new HashMap<>(16);
        DynamicObjectCollection objects =
                QueryServiceHelper.query("bcm_permissionclass", "id,number", new QFilter("model", "=", modelId).toArray());
        if (CollectionUtils.isNotEmpty(objects)) {
            objects.forEach(e -> {
                permclassDyos.put(e.getString("number"), e.getLong("id"));
            });
        }
        return permclassDyos;
    }

    /**
     * Writes up to two operation log entries: failed templates as "number name" pairs, and passed
     * templates the same way, each ending with the import name and the result status.
     */
    private void writeImportLog(Map<String, String> nopassedLog, List<TemplateModel> passedTemplates, Long modelId) {
        StringBuilder failLog = new StringBuilder();
        if (nopassedLog != null && nopassedLog.size() > 0) {
            Set<Map.Entry<String, String>> entries = nopassedLog.entrySet();
            for (Map.Entry<String, String> entry : entries) {
                failLog.append(entry.getKey());
                failLog.append(' ');
                failLog.append(entry.getValue());
                failLog.append(' ');
            }
            failLog.append(", ");
            failLog.append(OpItemEnum.IMPORT.getName());
            failLog.append(ResultStatusEnum.FAIL.getName());
            OperationLogUtil.writeOperationLog(this.getView(), OpItemEnum.IMPORT.getName(), failLog.toString(), modelId);
        }
        StringBuilder succLog = new StringBuilder();
        if (passedTemplates != null && passedTemplates.size() > 0) {
            for (TemplateModel templatemodel : passedTemplates) {
                succLog.append(templatemodel.getNumber());
                succLog.append(' ');
                succLog.append(templatemodel.getName());
                succLog.append(' ');
            }
            succLog.append(", ");
            succLog.append(OpItemEnum.IMPORT.getName());
            succLog.append(ResultStatusEnum.SUCCESS.getName());
            OperationLogUtil.writeOperationLog(this.getView(), OpItemEnum.IMPORT.getName(), succLog.toString(), modelId);
        }
    }

    /**
     * Gives each saved template distribution rows. A number already stored copies the rows of its
     * latest stored version under fresh ids. A new number gets one default organisation row when
     * the model has CM016 on and the template is not saved by dimension.
     */
    private void setImportTemplatesDistribution(List<TemplateModel> newtemplateModels,
                                                Map<String, Map<String, Object>> tmplNeedFields) {
        List<DynamicObject> toSaveList = new ArrayList<>();
        List<DynamicObject> toSaveList1 = new ArrayList<>();
        Long modelId = (Long) getFormCustomParam("modelid");
        String modelNumber = MemberReader.findModelNumberById(modelId);
        boolean flag = ConfigServiceHelper.getBoolParam(modelId, "CM016");
        for (TemplateModel newtemplate : newtemplateModels) {
            Map<String, Object> needFields = tmplNeedFields.get(newtemplate.getNumber());
            // Entries added by replaceTemplateModel for new numbers have no isExit key, so only
            // numbers found in the database count as existing.
            if (needFields == null || needFields.get("isExit") == null) {
                // 开启CM016参数且模板不按维度保存时，新增一条组织分发信息
                if (flag && !newtemplate.isSaveByDim()) {
                    // Uses the Entity dimension member numbered "Entity" with range VALUE_40 and
                    // the APPLY effect way.
                    IDNumberTreeNode numberTreeNode = MemberReader.findEntityMemberByNum(modelNumber, "Entity");
                    DynamicObject dd = BusinessDataServiceHelper.newDynamicObject("bcm_distributionentity");
                    dd.set("model", modelId);
                    dd.set("template", newtemplate.getId());
                    dd.set("entity", numberTreeNode.getId());
                    dd.set("memrangdecombo", RangeEnum.VALUE_40.getValue());
                    dd.set("effectway", DisEffectWayEnum.APPLY.getIndex());
                    dd.set("textname",
                            ResManager.loadKDString("组织", "MultiViewTemplateProcess_39", "fi-bcm-formplugin", new Object[0]));
                    toSaveList1.add(dd);
                }
                continue;
            }
            QFBuilder qf = new QFBuilder("model", "=", newtemplate.getModelId());
            qf.add("template.number", "=", newtemplate.getNumber());
            // needFields holds the id of the latest stored version, so every imported version of a
            // number copies the same source rows.
            qf.add("template.id", "=", needFields.get("id"));
            // 查询旧模板下的分发信息
            DynamicObject[] dyns = BusinessDataServiceHelper.load("bcm_distributionentity",
                    "id, model, entity, template, memrangdecombo, definedproperty, definedpropertyvalue, textname,effectway",
                    qf.toArray());
            for (DynamicObject dyn : dyns) {
                // A fresh global id makes the clone insert a new row instead of overwriting its
                // source, and both template fields point at the new template.
                DynamicObject newDy = (DynamicObject) OrmUtils.clone(dyn, true, true);
                long id = GlobalIdUtil.genGlobalLongId();
                newDy.set("id", id);
                newDy.set("template", newtemplate.get("id"));
                newDy.set("template_id", newtemplate.get("id"));
                toSaveList.add(newDy);
            }
        }
        SaveServiceHelper.save(toSaveList.toArray(new DynamicObject[] {}));
        SaveServiceHelper.save(toSaveList1.toArray(new DynamicObject[] {}));
    }

    /**
     * Gathers filter dimension members for the existence checks and returns the filter dimension
     * numbers. Plain members replace any member set already recorded for that dimension. Custom
     * members give property and value numbers, which are recorded only when the filter dimension
     * has no plain members.
     */
    private List<String> collectDimAndMemForFilterDim(TemplateModel template,
                                                      Map<String, Set<String>> dimensionAndMembers, Map<String, Set<String>> propertys,
                                                      Map<String, Set<String>> propertyvalue) {
        List<String> filterDims = new ArrayList<>(16);
        template.getFilterDimensionEntries().forEach(filterDimensionEntry -> {
            String dimNumber = filterDimensionEntry.getDimension().getNumber();
            Set<String> propertyset = new HashSet<>(16);
            Set<String> dimMembers = new HashSet<>(16);
            Set<String> propertyvalueset = new HashSet<>(16);
            filterDims.add(dimNumber);
            filterDimensionEntry.getMembers().forEach(filterDimMember -> {
                if (filterDimMember.isCustom()) {
                    MembProperty membProperty = filterDimMember.getMembProperty();
                    CustomProperty customProperty = membProperty.getCustomProperty();
                    propertyset.add(customProperty.getNumber());
                    propertyvalueset.add(membProperty.getNumber());
                } else {
                    dimMembers.add(filterDimMember.getNumber());
                }
            });

            if (!dimMembers.isEmpty()) {
                dimensionAndMembers.put(dimNumber, dimMembers);
            } else if (!propertyset.isEmpty() && !propertyvalueset.isEmpty()) {
                propertys.put(dimNumber, propertyset);
                propertyvalue.put(dimNumber, propertyvalueset);
            }
        });
        return filterDims;
    }

    /**
     * Records view point and page dimension members, one set per dimension. A later put replaces
     * an earlier one. A page property entry sets an empty member set for its dimension, which
     * marks the dimension as used, and records its property and value numbers.
     */
    private void collectDimAndMemForPageAndView(TemplateModel template,
                                                Map<String, Set<String>> dimensionAndMembers, Map<String, Set<String>> propertys,
                                                Map<String, Set<String>> propertyvalue) {
        // 读取视点维成员
        template.getViewPointDimensionEntries().forEach(v -> {
            Set<String> dimMembers = new HashSet<>(16);
            dimMembers.add(v.getMember().getNumber());
            String dimNum = v.getDimension().getNumber();
            dimensionAndMembers.put(dimNum, dimMembers);
        });
        // 读取页面维成员
        template.getPageDimensionEntries().forEach(p -> {
            Set<String> dimMembers = new HashSet<>(16);
            p.getMembers().forEach(member -> dimMembers.add(member.getNumber()));
            String dimNum = p.getDimension().getNumber();
            dimensionAndMembers.put(dimNum, dimMembers);
        });
        // 读取页面扩展属性
        template.getPagePropEntries().forEach(p -> {
            Set<String> propertyset = new HashSet<>(16);
            String dimNum = p.getDimension().getNumber();
            dimensionAndMembers.put(dimNum, new HashSet<>(16));

            p.getCustomProperties().forEach(custom -> {
                propertyset.add(custom.getNumber());
            });
            propertys.put(dimNum, propertyset);
            Set<String>  propertyvalueset = new HashSet<>(16);
            p.getAllMembProperties().forEach(membproperty -> {
                propertyvalueset.add(membproperty.getNumber());
            });
            propertyvalue.put(dimNum, propertyvalueset);
        });
    }

    /**
     * Adds row or column members to the dimension's existing set, because one dimension can appear
     * in several areas, rows and columns.
     */
    private void collectDimAndMemForRowCol(MembSettingBaseDetail msbd, Map<String, Set<String>> dimensionAndMembers,
                                           List<String> filterDims) {
        String dimNum = msbd.getDimension().getNumber();
        Set<String> dimMembers;
        if (dimensionAndMembers.get(dimNum) != null) {
            dimMembers = dimensionAndMembers.get(dimNum);
        } else {
            // 分行列汇总保存时，同一维度汇总使用多次，这里需要将多次的成员关联使用
            dimMembers = new HashSet<>(16);
        }
        if (msbd.getMembers() != null) {
            msbd.getMembers().forEach(member -> {
                String memNum = member.getNumber();
                // 过滤维中的当前期间(CURRENT)成员不需要判断是否存在
                if (!filterDims.contains(dimNum) || !SystemVarsEnum.CURRENT.getNumber().equals(memNum)) {
                    dimMembers.add(memNum);
                }
            });
        }
        dimensionAndMembers.put(dimNum, dimMembers);
    }

    /**
     * Collects every dimension, member, property and property value the template uses and checks
     * each against the current model. Any problem is appended to one message that is stored in the
     * failure maps, and false is returned.
     */
    private boolean checkDimensionAndMemberNumber(TemplateModel template,
                                                  Map<String, String> nopassedTemplates, Map<String, String> nopassedLog) {
        Map<String, Set<String>> dimensionAndMembers = new HashMap<>(16);
        Map<String, Set<String>> propertys = new HashMap<>(16);
        Map<String, Set<String>> propertyvalue = new HashMap<>(16);
        List<String> moreExitDims = new ArrayList<>(16);
        long modelId = (Long) getFormCustomParam("modelid");
        String modelNum = MemberReader.findModelNumberById(modelId);
        Map<String, String> shortNumber2NumberMap = MemberReader.getDimensionShortNumber2NumberMap(modelNum);
        // Starts with every dimension of the model. Removing the used ones below leaves the model
        // dimensions the template does not use.
        Set<String> notExitDims = new HashSet<>(shortNumber2NumberMap.values());

        // 校验页面维、视点维
        collectDimAndMemForPageAndView(template, dimensionAndMembers, propertys, propertyvalue);
        // 列出所有的过滤维
        List<String> filterDims = collectDimAndMemForFilterDim(template, dimensionAndMembers, propertys, propertyvalue);

        template.getAreaRangeEntries().forEach(area -> {
            // 校验列维度成员
            area.getColDimEntries().forEach(c -> collectDimAndMemForRowCol(c, dimensionAndMembers, filterDims));
            // 校验行维度成员
            area.getRowDimEntries().forEach(c -> collectDimAndMemForRowCol(c, dimensionAndMembers, filterDims));
        });

        // 扩展模板没有设置行列范围维度则取消检查
        boolean notSetRcDimForExtTemplate = this.isNotSetRcDimForExtTemplate(template);

        StringBuilder nopassedMessage = new StringBuilder();
        // 不存在的维度
        Set<String> dimensions = dimensionAndMembers.keySet();
        dimensions.forEach(dim -> {
            // A used dimension that cannot be removed does not exist in the model and is listed as
            // unknown.
            if (!notExitDims.remove(dim)) {
                moreExitDims.add(dim);
            }
        });
        // 检查维度是否缺失
        boolean isNeedCheckDims = template.isSaveByDim() && !notSetRcDimForExtTemplate;
        if (!notExitDims.isEmpty() && isNeedCheckDims) {
            nopassedMessage.append(
                    String.format(ResManager.loadKDString("导入模板缺少维度：%s；", "TemplateImportPlugin_12",
                                    "fi-bcm-formplugin", new Object[0]),
                            notExitDims.toString()));
        }
        // 存在体系不存在的维度
        if (!moreExitDims.isEmpty() && isNeedCheckDims) {
            nopassedMessage.append(String.format(ResManager.loadKDString("当前体系不存在维度：%s；", "TemplateImportPlugin_13",
                            "fi-bcm-formplugin", new Object[0]),
                    moreExitDims.toString()));
        }
        // 校验维度成员是否存在
        for (Map.Entry<String, Set<String>> entry : dimensionAndMembers.entrySet()) {
            String k = entry.getKey();
            Set<String> value = entry.getValue();
            if (moreExitDims.contains(k)) {
                continue;
            }
            // Removes the members that are found, so each set ends up holding only the missing
            // ones. This changes the collected sets in place. Dimensions unknown to the model are
            // skipped.
            value.removeIf(v -> {
                IDNumberTreeNode memberByNumber = MemberReader.findMemberByNumber(modelNum, k, v);
                return memberByNumber != IDNumberTreeNode.NotFoundTreeNode;
            });
            if (CollectionUtils.isNotEmpty(value)) {
                nopassedMessage.append(String.format(ResManager.loadKDString("当前体系维度【%1$s】不存在维度成员%2$s；",
                                "TemplateImportPlugin_14", "fi-bcm-formplugin", new Object[0]), k,
                        value));
            }
        }

        // 校验维度自定义属性是否存在
        if (!propertys.isEmpty()) {
            // hasProp turns true once any used dimension has custom properties. If none does, one
            // general message replaces the per-dimension ones.
            boolean hasProp = false;
            for (Map.Entry<String, Set<String>> entry : propertys.entrySet()) {
                String k = entry.getKey();
                Set<String> value = entry.getValue();
                if (moreExitDims.contains(k)) {
                    continue;
                }
                Set<String> dimensionProp = cacheDimensionCustomProperty(modelNum, k);
                if (CollectionUtils.isNotEmpty(dimensionProp)) {
                    hasProp = true;
                    if (!dimensionProp.containsAll(value)) {
                        nopassedMessage.append(String.format(ResManager.loadKDString(
                                        "当前体系维度【%1$s】不存在自定义属性%2$s；", "TemplateImportPlugin_15",
                                        "fi-bcm-formplugin", new Object[0]), k,
                                CollectionUtils.subtract(value, dimensionProp)));
                    }

                }
            }
            if (!hasProp) {
                nopassedMessage.append(ResManager.loadKDString("当前体系不存在自定义属性；",
                        "TemplateImportPlugin_17", "fi-bcm-formplugin", new Object[0]));
            }
        }
        // 校验维度自定义属性值是否存在
        if (!propertyvalue.isEmpty()) {
            boolean hasProp = false;
            for (Map.Entry<String, Set<String>> entry : propertyvalue.entrySet()) {
                String k = entry.getKey();
                Set<String> value = entry.getValue();
                // Looks up the dimension's property value numbers from the per-thread map.
                // Dimensions unknown to the model are not skipped here.
                List<String> members = cacheDimensionCustomPropertyMember(modelNum, k);
                if (CollectionUtils.isNotEmpty(members)) {
                    hasProp = true;
                    if(!members.containsAll(value)) {
                        nopassedMessage.append(String.format(ResManager.loadKDString("当前体系维度【%1$s】不存在自定义属性值%2$s；",
                                        "TemplateImportPlugin_18", "fi-bcm-formplugin", new Object[0]), k,
                                CollectionUtils.subtract(value, members)));
                    }
                }
            }
            if (!hasProp) {
                nopassedMessage.append(ResManager.loadKDString("当前体系不存在自定义属性值；",
                        "TemplateImportPlugin_19", "fi-bcm-formplugin", new Object[0]));
            }
        }

        if (nopassedMessage.length() > 0) {
            // The last full-width semicolon is replaced by a full stop to end the message.
            int index = nopassedMessage.lastIndexOf("；");
            if (index > -1) {
                nopassedMessage.deleteCharAt(index);
                nopassedMessage.append("。");
            }
            nopassedTemplates.put(template.getNumber(), nopassedMessage.toString());
            nopassedLog.put(template.getNumber(), template.getName());
            return false;
        }
        return true;
    }

    /**
     * Builds the model that is saved: a fresh id, the current model and user, member ids resolved
     * in the target model, and a version number that continues the stored or already imported
     * versions of the same number. It also records the new state in tmplNeedFields and maxversion
     * so that later versions of the same number chain on.
     */
    private TemplateModel replaceTemplateModel(TemplateModel templateModel,
                                               Map<String, Map<String, Object>> tmplNeedFields, Map<String, BigDecimal> maxversion,
                                               Set<String> adjustEffectivedateTmpl, Map<String, DynamicObject> propertymap,
                                               Map<String, DynamicObject> propertyValueDynamicObj, Map<String, Long> newGroupId,
                                               Map<String, Map<String, Map<String, List<IDimMember>>>> notExitMember) {
        TemplateModel newTemplateModel = new TemplateModel();
        String number = templateModel.getNumber();
        Map<String, Object> currentlist = tmplNeedFields.get(number);
        // No history means neither a stored row nor an earlier entry of this import has the
        // number.
        boolean nohistryTemplate = (currentlist == null);
        newTemplateModel.setId(GlobalIdUtil.genGlobalLongId());
        newTemplateModel.setModelId((Long) this.getFormCustomParam("modelid"));
        newTemplateModel.setNumber(templateModel.getNumber());
        newTemplateModel.setName(templateModel.getName());
        newTemplateModel.setSpreadJson(templateModel.getSpreadJson());
        // 只读或查询模板不用于编制
        boolean isForWeave = !TemplateExtendModelRefUtil.isOnlyReadOrQueryTm(templateModel);
        // Design data collects missing float members for the user message. Report data is
        // converted without collecting them.
        newTemplateModel.setData(
                this.getData(templateModel.getData(), notExitMember, templateModel.getNumber(), isForWeave));
        newTemplateModel.setRptData(
                this.getData(templateModel.getRptData(), null, templateModel.getNumber(), isForWeave));
        newTemplateModel.setRptSpreadJson(templateModel.getRptSpreadJson());
        newTemplateModel.setCreateOrgId(getOrgId());
        newTemplateModel.setUsage(templateModel.getUsage());
        newTemplateModel.setDataUnit(templateModel.getDataUnit());
        newTemplateModel.setIsOnlyRead(templateModel.getIsOnlyRead());
        newTemplateModel.setTemplateType(templateModel.getTemplateType());
        newTemplateModel.setVarBase(templateModel.getVarBase());
        newTemplateModel.setVarJson(templateModel.getVarJson());
        newTemplateModel.setIsOldTemplate(templateModel.isOldTemplate());
        newTemplateModel.setIsFinTemplate(templateModel.isFinTemplate());
        newTemplateModel.setCreateTime(TimeServiceHelper.now());
        newTemplateModel.setCreatorId(getUserId());
        newTemplateModel.setModifierId(getUserId());
        newTemplateModel.setModifyTime(TimeServiceHelper.now());
        newTemplateModel.setVersionStatus(templateModel.getVersionStatus());
        newTemplateModel.setDescription(templateModel.getDescription());
        newTemplateModel.setSaveByDim(templateModel.isSaveByDim());
        // A new number takes the catalog passed as a string form parameter. A new version keeps
        // the catalog of the stored or earlier entry.
        newTemplateModel.setTemplateCatalog(nohistryTemplate
                ? getTmplCatalog(Long.valueOf((String) this.getFormCustomParam("templatecatalog")))
                : this.getTmplCatalog((Long) currentlist.get("templatecatalog")));
        // Only a brand-new number starts at the model's begin date. New versions get no effective
        // date and are listed for the user to maintain.
        newTemplateModel
                .setEffectiveDate(nohistryTemplate ? EntityVersioningUtil.getModelBeginDate((Long) getFormCustomParam("modelid")) : null);
        if (!nohistryTemplate) {
            // New versions reuse the smallest stored sequence. New numbers keep the file's
            // sequence, or 0 when it has none.
            newTemplateModel.setSequence((Integer) currentlist.get("sequence"));
            adjustEffectivedateTmpl.add(templateModel.getNumber());
        } else {
            newTemplateModel.setSequence(templateModel.getSequence() == null ? 0 : templateModel.getSequence().intValue());
        }
        BigDecimal max = maxversion.get(templateModel.getNumber());
        // A new number starts at 1. Otherwise the next version follows the running maximum, or the
        // stored maximum when none exists. For example, stored maximum 4 and two imported versions
        // give 5 and then 6.
        BigDecimal versionnumber = nohistryTemplate ? new BigDecimal(1)
                : max == null ? ((BigDecimal) currentlist.get("versionnumber")).add(new BigDecimal(1))
                : max.add(new BigDecimal(1));
        maxversion.put(templateModel.getNumber(), versionnumber);
        newTemplateModel.setVersionNumber(versionnumber);
        // The group id is chosen once per number: a new id for a new number, the stored group
        // otherwise.
        if (newGroupId.get(templateModel.getNumber()) == null) {
            newGroupId.put(templateModel.getNumber(), nohistryTemplate ? Long.valueOf(GlobalIdUtil.genGlobalLongId())
                    : (Long) currentlist.get("group"));
        }
        newTemplateModel.setGroup(newGroupId.get(templateModel.getNumber()).longValue());
        newTemplateModel.setStatus("0");
        newTemplateModel
                .setVersionDescription(String.format(ResManager.loadKDString("导入生成。%s", "TemplateImportPlugin_20",
                                "fi-bcm-formplugin", new Object[0]),
                        templateModel.get("versiondescription") == null ? ""
                                : templateModel.get("versiondescription")));
        newTemplateModel.setExpiringDate(null);
        // Saves the first new version's version, catalog, group and sequence, without isExit, so a
        // second version in the file is treated as a new version and not as a new template.
        if (currentlist == null) {
            currentlist = new HashMap<>(16);
            currentlist.put("versionnumber", newTemplateModel.getVersionNumber());
            currentlist.put("templatecatalog", newTemplateModel.getTemplateCatalog().getId());
            currentlist.put("group", newTemplateModel.getGroup());
            currentlist.put("sequence", newTemplateModel.getSequence());
            tmplNeedFields.put(number, currentlist);
        } else {
            currentlist.put("versionnumber", newTemplateModel.getVersionNumber());
        }
        // Dimension settings are rebuilt against the target model, not copied.
        this.intPageAndViewDimension(templateModel, newTemplateModel, propertymap, propertyValueDynamicObj);
        this.initRowColDimension(templateModel, newTemplateModel);
        newTemplateModel.setPermClass(templateModel.getPermClass());
        newTemplateModel.setAllowaddic(templateModel.isAllowaddic());
        newTemplateModel.setAutoCalculate(templateModel.isAutoCalculate());
        newTemplateModel.setAccountreclass(templateModel.getAccountreclass());
        // 状态校验及例外组织
        boolean isCheckStatus = templateModel.getIsCheckStatus();
        if (isCheckStatus) {
            newTemplateModel.setIsCheckStatus(isCheckStatus);
            newTemplateModel.setUnCheckEntity(templateModel.getUnCheckEntity());
        } else {
            newTemplateModel.setIsCheckStatus(false);
        }
        return newTemplateModel;
    }

    /**
     * 构建行列的维度。绑定维度和单据。
     */
    private void initRowColDimension(TemplateModel templateModel, TemplateModel newTemplateModel) {
        long modelId = (Long) getFormCustomParam("modelid");
        String modelNum = MemberReader.findModelNumberById(modelId);
        List<AreaRangeEntry> areaRangeEntryList = templateModel.getAreaRangeEntries();
        for (AreaRangeEntry area : areaRangeEntryList) {
            AreaRangeEntry newAreaRangeEntry = new AreaRangeEntry(newTemplateModel);
            newAreaRangeEntry.setAreaRange(area.getAreaRange());
            newAreaRangeEntry.setStartPosition(area.getStartPosition());
            newAreaRangeEntry.setSeq(area.getSeq());
            List<ColDimensionEntry> colDimensionEntryList = area.getColDimEntries();
            DynamicObjectCollection colsEntry = new DynamicObjectCollection();
            for (ColDimensionEntry colEntry : colDimensionEntryList) {
                List<Member> members = colEntry.getMembers();

                // The sequence restarts at 1 for each column entry. Each member row copies the
                // group, header, index and display-children settings of its entry.
                AtomicInteger incrementer = new AtomicInteger(1);
                // 表头信息和分组信息
                DynamicObject col = colEntry.genDynamicObject();
                DynamicObject dimDy = cacheDimDy(modelId, colEntry.getDimension().getNumber());
                //如果没有成员
                if (members.size() == 0) {
                    DynamicObject entryrow = new DynamicObject(col.getDynamicObjectType());
                    entryrow.set("colmembid", "");
                    entryrow.set("coldimension", dimDy);
                    entryrow.set("seq", incrementer.getAndIncrement());
                    entryrow.set("colgroup", col.get("colgroup"));
                    entryrow.set("header", col.get("header"));
                    entryrow.set("colindex", col.get("colindex"));
                    entryrow.set("displaychild", col.get("displaychild"));
                    colsEntry.add(entryrow);
                } else if (dimDy == null) {
                    continue;
                } else {
                    for (Member member : members) {
                        DynamicObject entryrow = new DynamicObject(col.getDynamicObjectType());
                        entryrow.set("coldimension", dimDy);
                        entryrow.set("colmembid",
                                cacheDimensionMemberNode(modelNum, dimDy.getString("number"), member.getNumber()).getId());
                        entryrow.set("seq", incrementer.getAndIncrement());
                        entryrow.set("colgroup", col.get("colgroup"));
                        entryrow.set("header", col.get("header"));
                        entryrow.set("colindex", col.get("colindex"));
                        entryrow.set("displaychild", col.get("displaychild"));
                        colsEntry.add(entryrow);
                    }
                }
            }
            // loadDynaObject turns the collected rows back into entry objects bound to the new
            // area.
            newAreaRangeEntry.getColDimEntries()
                    .addAll(new ColDimensionEntry(newAreaRangeEntry).loadDynaObject(colsEntry, () -> newAreaRangeEntry));

            List<RowDimensionEntry> rowDimensionEntryList = area.getRowDimEntries();
            DynamicObjectCollection rowsEntry = new DynamicObjectCollection();
            for (RowDimensionEntry rowEntry : rowDimensionEntryList) {
                List<Member> members = rowEntry.getMembers();
                // Row entries follow the same pattern. The member scope comes from each member, or
                // from the entry when it has no members.
                AtomicInteger incrementer = new AtomicInteger(1);
                DynamicObject row = rowEntry.genDynamicObject();
                DynamicObject rowDimDy = cacheDimDy(modelId, rowEntry.getDimension().getNumber());
                if (members.size() == 0) {
                    DynamicObject entryrow = new DynamicObject(row.getDynamicObjectType());
                    entryrow.set("rowmembid", "");
                    entryrow.set("rowdimension", rowDimDy);
                    entryrow.set("seq", incrementer.getAndIncrement());
                    entryrow.set("rowmembscope", row.get("rowmembscope"));
                    rowsEntry.add(entryrow);
                } else if (rowDimDy == null) {
                    continue;
                } else {
                    for (Member member : members) {
                        DynamicObject entryrow = new DynamicObject(row.getDynamicObjectType());
                        entryrow.set("rowdimension", rowDimDy);
                        entryrow.set("rowmembid",
                                cacheDimensionMemberNode(modelNum, rowDimDy.getString("number"), member.getNumber()).getId());
                        entryrow.set("seq", incrementer.getAndIncrement());
                        entryrow.set("rowmembscope", member.get("scope"));
                        rowsEntry.add(entryrow);
                    }
                }
            }
            newAreaRangeEntry.getRowDimEntries()
                    .addAll(new RowDimensionEntry(newAreaRangeEntry).loadDynaObject(rowsEntry, () -> newAreaRangeEntry));
            newTemplateModel.getAreaRangeEntries().add(newAreaRangeEntry);
        }
    }

    /**
     * Cached for the current thread under "model|dimension|member", because the same members
     * repeat across entries and templates.
     */
    private IDNumberTreeNode cacheDimensionMemberNode(String modelNum, String dimNum, String memberNum) {
        return ThreadCache.get(String.format("%s|%s|%s", modelNum, dimNum, memberNum),
                () -> MemberReader.findMemberByNumber(modelNum, dimNum, memberNum));
    }

    private DynamicObject cacheDimDy(long modelId, String dimNum) {
        // Cached under "modelId|dimension". The loader yields null when the dimension number is
        // not in the model, and callers skip such entries.
        return ThreadCache.get(String.format("%s|%s", modelId, dimNum), () -> {
            Long dimId = MemberReader.getDimensionIdByNum(modelId, dimNum);
            if (dimId == null) {
                return null;
            }
            return MemberReader.getDimensionDynById(dimId);
        });
    }

    @SuppressWarnings("unchecked")
    private Set<String> cacheDimensionCustomProperty(String modelNum, String dimNum) {
        // The "Custom" prefix keeps this key apart from the member and dimension keys that use the
        // same separator.
        return ThreadCache.get(String.format("%s|%s|%s", "Custom", modelNum, dimNum),
                () -> MemberReader.getDimensionProp(modelNum, dimNum));
    }

    @SuppressWarnings("unchecked")
    private List<String> cacheDimensionCustomPropertyMember(String modelNum, String dimNum) {
        // Builds, once per thread and model, a map from dimension number to all of its property
        // value numbers, then returns the list for one dimension, or null. The combiner is used
        // only by parallel streams, and this stream is sequential.
        return (ThreadCache.get(String.format("%s|%s|%s", "CustomMember", modelNum, dimNum), () -> {
            Collection<IDNumberTreeNode> values =
                    MemberReader.getAllNodeFromCache("bcm_definedpropertyvalue", modelNum).values();
            Map<String, List<String>> dimNum2PropertyMember = values
                    .stream()
                    .collect(HashMap::new,
                            (map, node) -> map.computeIfAbsent(node.getDimNumber(), key -> new ArrayList<>())
                                    .add(node.getNumber()),
                            (map1, map2) -> map1.forEach((k, v) -> {
                                if (map2.containsKey(k)) {
                                    v.addAll(map2.get(k));
                                }
                            }));
            return dimNum2PropertyMember;
        })).get(dimNum);
    }

    /**
     * Templates saved by dimension get view point, page, page property and filter rows rebuilt
     * with target-model ids. Other templates get their dimension settings filled through
     * TemplateDimSettingUtil from the current application.
     */
    private void intPageAndViewDimension(TemplateModel templateModel, TemplateModel newTemplateModel,
                                         Map<String, DynamicObject> propertymap, Map<String, DynamicObject> propertyValueDynamicObj) {
        Long modelId = (Long) getFormCustomParam("modelid");
        String modelNum = MemberReader.findModelNumberById(modelId);
        if (templateModel.isSaveByDim()) {
            // 视点维度
            List<ViewPointDimensionEntry> viewpointMembEntryList = templateModel
                    .getViewPointDimensionEntries();
            DynamicObjectCollection viewPointDimensionEntry = new DynamicObjectCollection();
            for (ViewPointDimensionEntry entry : viewpointMembEntryList) {
                DynamicObject dyn = entry.genDynamicObject();
                DynamicObject entryRow = new DynamicObject(dyn.getDynamicObjectType());
                DynamicObject dimDy = cacheDimDy(modelId, entry.getDimension().getNumber());
                // A view point whose dimension is not in the model is dropped.
                if (dimDy != null) {
                    entryRow.set("viewmembid",
                            cacheDimensionMemberNode(modelNum, dimDy.getString("number"), entry.getMember().getNumber())
                                    .getId());
                    entryRow.set("viewdimension", dimDy);
                    entryRow.set("seq", dyn.get("seq"));
                    viewPointDimensionEntry.add(entryRow);
                }
            }
            newTemplateModel.getViewPointDimensionEntries().addAll(new ViewPointDimensionEntry(newTemplateModel)
                    .loadDynaObject(viewPointDimensionEntry, () -> newTemplateModel));

            // 页面维度
            List<PageDimensionEntry> pageMembEntryList = templateModel.getPageDimensionEntries();
            DynamicObjectCollection pageMembEntry = new DynamicObjectCollection();
            for (PageDimensionEntry entry : pageMembEntryList) {
                List<Member> members = entry.getMembers();
                DynamicObject dyn = entry.genDynamicObject();
                DynamicObject dimDy = cacheDimDy(modelId, entry.getDimension().getNumber());
                // One row per page member, taking the member's scope. With no members there is one
                // row with an empty member id and the entry's own bound.
                if (members.size() > 0) {
                    if (dimDy != null) {
                        for (Member member : members) {
                            DynamicObject entryRow = new DynamicObject(dyn.getDynamicObjectType());
                            entryRow.set("pagedimension", dimDy);
                            entryRow.set("pagemembid",
                                    cacheDimensionMemberNode(modelNum, dimDy.getString("number"), member.getNumber()).getId());
                            entryRow.set("seq", dyn.get("seq"));
                            entryRow.set("membbound", member.get("scope"));
                            pageMembEntry.add(entryRow);
                        }
                    }
                } else {
                    DynamicObject entryRow = new DynamicObject(dyn.getDynamicObjectType());
                    if (dimDy != null) {
                        entryRow.set("pagedimension", dimDy);
                        entryRow.set("pagemembid", "");
                        entryRow.set("seq", dyn.get("seq"));
                        entryRow.set("membbound", dyn.get("membbound"));
                        pageMembEntry.add(entryRow);
                    }
                }
            }
            newTemplateModel.getPageDimensionEntries().addAll(
                    new PageDimensionEntry(newTemplateModel).loadDynaObject(pageMembEntry, () -> newTemplateModel));

            // 页面扩展
            List<PageDimPropEntry> pageDimPropEntryList = templateModel.getPagePropEntries();
            DynamicObjectCollection pageProEntry = new DynamicObjectCollection();
            for (PageDimPropEntry entry : pageDimPropEntryList) {
                DynamicObject dyn = entry.genDynamicObject();
                AtomicInteger incrementer = new AtomicInteger(1);
                String dimNum = entry.getDimension().getNumber();
                DynamicObject dimDy = cacheDimDy(modelId, dimNum);
                List<MembProperty> membproperties = entry.getAllMembProperties();
                // Each property value becomes a row that looks up its property and value by
                // "number!dimension". Missing ones leave the field null. The sequence restarts at
                // 1 for each entry.
                if (membproperties.size() > 0) {
                    for (MembProperty membproperty : membproperties) {
                        if (dimDy != null) {
                            DynamicObject entryRow = new DynamicObject(dyn.getDynamicObjectType());
                            entryRow.set("pagepropdim", dimDy);
                            entryRow.set("property",
                                    propertymap.get(this.getDefinePropertyKey(membproperty.getCustomProperty().getNumber(), dimNum)));
                            entryRow.set("seq", incrementer.getAndIncrement());
                            entryRow.set("membprop",
                                    propertyValueDynamicObj.get(this.getDefinePropertyKey(membproperty.getNumber(), dimNum)));
                            entryRow.set("propbound", membproperty.getScope());
                            pageProEntry.add(entryRow);
                        }
                    }
                }
            }
            // Page property entries are added only when at least one row was built.
            if (!pageProEntry.isEmpty()) {
                newTemplateModel.getPagePropEntries().addAll(
                        new PageDimPropEntry(newTemplateModel).loadDynaObject(pageProEntry, () -> newTemplateModel));
            }

            List<FilterDimensionEntry> filterDimensionEntries = templateModel.getFilterDimensionEntries();
            if (!filterDimensionEntries.isEmpty()) {
                DynamicObjectCollection filterDimEntry = new DynamicObjectCollection();
                filterDimensionEntries.forEach(filterDimensionEntry -> {
                    String dimNumber = filterDimensionEntry.getDimension().getNumber();
                    DynamicObject dyn = filterDimensionEntry.genDynamicObject();
                    List<FilterDimMember> filterDimMemberList = filterDimensionEntry.getMembers();
                    // One row per filter member whose dimension exists. A custom member gets its
                    // ids only when both the property value and the property exist in the model. A
                    // plain member gets its id only when found. Otherwise the row keeps only its
                    // dimension and sequence.
                    filterDimMemberList.forEach(filterDimMember -> {
                        DynamicObject dimDy = cacheDimDy(modelId, dimNumber);
                        if (dimDy != null) {
                            DynamicObject entryRow = new DynamicObject(dyn.getDynamicObjectType());
                            entryRow.set("filterdimension", dimDy);
                            entryRow.set("seq", dyn.get("seq"));
                            if (filterDimMember.isCustom()) {
                                MembProperty membProperty = filterDimMember.getMembProperty();
                                if(membProperty != null) {
                                    DynamicObject dyo = propertyValueDynamicObj
                                            .get(getDefinePropertyKey(membProperty.getNumber(), dimNumber));
                                    String definePropertyKey =
                                            getDefinePropertyKey(membProperty.getCustomProperty().getNumber(), dimNumber);
                                    if (Objects.nonNull(dyo) && propertymap.get(definePropertyKey) != null) {
                                        entryRow.set("filtermembid", dyo.getLong("id"));
                                        entryRow.set("filtermembound", membProperty.getScope());
                                        entryRow.set("filtermemproperty", propertymap.get(definePropertyKey));
                                    }
                                }
                            } else {
                                IDNumberTreeNode dimensionMemberNode =
                                        cacheDimensionMemberNode(modelNum, dimNumber, filterDimMember.getNumber());
                                if (dimensionMemberNode != IDNumberTreeNode.NotFoundTreeNode) {
                                    entryRow.set("filtermembid", dimensionMemberNode.getId());
                                    entryRow.set("filtermembound", filterDimMember.getScope());
                                    entryRow.set("filtermemproperty", null);
                                }
                            }
                            filterDimEntry.add(entryRow);
                        }
                    });
                });
                if (!filterDimEntry.isEmpty()) {
                    // The filter entries are set as a whole, not appended.
                    newTemplateModel.setTemplateFilterDimensionEntry(new FilterDimensionEntry(newTemplateModel)
                            .loadDynaObject(filterDimEntry, () -> newTemplateModel));
                }
            }
        } else {
            TemplateDimSettingUtil.fillBack2TemplateModelForImport(newTemplateModel, ModelUtil.queryApp(this.getView()),
                    getBizAppId());
        }
    }

    /**
     * Rewrites a serialized spread model so that every member reference carries the target model's
     * id. Unresolved dynamic scopes are dropped, and unresolved single members become null.
     * Extended areas are also validated.
     */
    private String getData(String data, Map<String, Map<String, Map<String, List<IDimMember>>>> notExitMember,
                           String templateNumber, boolean isForWeave) {
        SpreadManager sm = JsonSerializerUtil.toSpreadManager(data);
        for (PositionInfo e : sm.getAreaManager().getPostionInfoSet()) {
            List<BasePointInfo> basepoints = e.getBasePoints();
            for (BasePointInfo basepoint : basepoints) {
                String floatRange = basepoint.getDynaRange();
                List<BasePointInnerLineInfo> lines = basepoint.getBasePointInnerLineInfo();
                lines.forEach(line -> {
                    if (!line.getDynaMembScopes().isEmpty()) {
                        // The sign "floatmemtext" or "unfloatmem" tags where a missing member is
                        // reported, by whether the line floats. The base point's range locates the
                        // report.
                        line.setDynaMembScopes(tranIdForDynaMembScopes(line.getDynaMembScopes(), notExitMember,
                                templateNumber, line.isFloated() ? "floatmemtext" : "unfloatmem", floatRange));
                    }
                    // The member added to a line is resolved the same way and tagged "newmembas".
                    IDimMember memberAddOf = line.getMemberAddOf(false);
                    if (memberAddOf != null) {
                        line.setMemberAddOf(tranIdForIDimMember(memberAddOf, notExitMember, templateNumber, floatRange,
                                "newmembas", false));
                    }
                });
            }
            if (e.getExtendInfo() != null) {
                // Extended area settings are checked first, and then the members of their float
                // dimensions are resolved.
                this.checkExtendInfo(e.getExtendInfo(), isForWeave);
                this.tranIdForFloatDimInfos(e.getExtendInfo().getFloatdims(), notExitMember, templateNumber,
                        e.getAreaRange());
            }
        }
        return JsonSerializerUtil.toJson(sm);
    }

    /**
     * Returns a new list with resolved members only. The range id and custom flag of each kept
     * scope are carried over.
     */
    private List<DynaMembScopeInfo> tranIdForDynaMembScopes(List<DynaMembScopeInfo> dynaMembScopes,
                                                            Map<String, Map<String, Map<String, List<IDimMember>>>> notExitMember, String templateNumber, String sign,
                                                            String extRange) {
        List<DynaMembScopeInfo> newscopes = new ArrayList<>(dynaMembScopes.size());
        dynaMembScopes.forEach(e -> {
            IDimMember member = this.tranIdForIDimMember(e.getMember(), notExitMember, templateNumber, extRange, sign,
                    e.isCustom());
            if (member != null) {
                newscopes.add(new DynaMembScopeInfo(member, e.getRangeId(), e.isCustom()));
            }
        });
        return newscopes;
    }

    /**
     * Builds a copy of the member with the target model's id, or returns null. Custom members
     * numbered "property:value", such as "P1:V01", are resolved by the part after the colon.
     * PR_NONE and CURRENT map to their fixed system ids. Only plain members that are not found are
     * recorded in notExitMember.
     */
    private IDimMember tranIdForIDimMember(IDimMember member,
                                           Map<String, Map<String, Map<String, List<IDimMember>>>> notExitMember, String templateNumber,
                                           String areaRange, String sign, boolean isCustom) {
        String dimNum = member.getDimension().getNumber();
        String memNum = member.getNumber();
        Long modelId = (Long) getFormCustomParam("modelid");
        String modelNum = MemberReader.findModelNumberById(modelId);
        boolean flag = false;
        IDimMember fMember = null;
        if (member != null) {
            fMember = getSimpleIDimMember(member);
            if (isCustom) {
                String[] split = memNum.split(":");
                if (split.length == 2) {
                    memNum = split[1];
                    IDNumberTreeNode customPropertyValueNode =
                            TemplateUtil.getCustomPropertyValueByNumber(dimNum, memNum, modelNum);
                    if (customPropertyValueNode != IDNumberTreeNode.NotFoundTreeNode) {
                        fMember.setId(customPropertyValueNode.getId());
                        flag = true;
                    }
                } else if (SystemVarsEnum.PR_NONE.getNumber().equals(memNum)) {
                    fMember.setId(LongUtil.toLong(SystemVarsEnum.PR_NONE.getId()));
                    flag = true;
                }
            } else {
                if (SystemVarsEnum.CURRENT.getNumber().equals(memNum)) {
                    fMember.setId(LongUtil.toLong(SystemVarsEnum.CURRENT.getId()));
                    flag = true;
                } else {
                    IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, dimNum, memNum);
                    if (node != IDNumberTreeNode.NotFoundTreeNode) {
                        fMember.setId(node.getId());
                        flag = true;
                    } else {
                        TemplateFloatUtil.collectNotExitMemForFLoat(areaRange, member, sign, notExitMember, templateNumber);
                    }
                }
            }
        }
        return flag ? fMember : null;
    }

    /**
     * The copy holds the source member's name and number, with the target dimension's name and
     * member model. Its id is left for the caller to set.
     */
    private IDimMember getSimpleIDimMember(IDimMember member) {
        String dimNum = member.getDimension().getNumber();
        DynamicObject dimensionDyn = MemberReader.getDimensionDynById(
                MemberReader.getDimensionIdByNum((Long) getFormCustomParam("modelid"), dimNum));
        Dimension dimension = new Dimension(dimensionDyn.getString("name"), dimNum,
                dimensionDyn.getString("membermodel"));
        return new DimMember(member.getName(), member.getNumber(), null, dimension);
    }

    /**
     * A fixed member is replaced by its resolved copy, or by null. Otherwise the dynamic scopes
     * are filtered as in tranIdForDynaMembScopes.
     */
    private void tranIdForFloatDimInfos(List<FloatDimInfo> floatDimInfos,
                                        Map<String, Map<String, Map<String, List<IDimMember>>>> notExitMember,
                                        String templateNumber, String extRange) {
        if (!floatDimInfos.isEmpty()) {
            floatDimInfos.forEach(floatDimInfo -> {
                if (floatDimInfo.isFixMember()) {
                    floatDimInfo.setMember(tranIdForIDimMember(floatDimInfo.getMember(), notExitMember, templateNumber,
                            extRange, "unfloatmem", false));
                } else if (!floatDimInfo.getDynaMembScopes().isEmpty()) {
                    floatDimInfo
                            .setDynaMembScopes(tranIdForDynaMembScopes(floatDimInfo.getDynaMembScopes(), notExitMember,
                                    templateNumber, "floatmemtext", extRange));
                }
            });
        }
    }

    /**
     * Looks up the extended data model named by the area in the current model and runs the top
     * setting and calculation setting checks when those are present. updateEnumMemRange always
     * runs. The extended model is null when the name is not in the model.
     */
    private void checkExtendInfo(ExtendInfo extendInfo, boolean isForWeave) {
        Long modelId = (Long) getFormCustomParam("modelid");
        Map<String, Long> allExtendDataModel = TemplateExtendModelRefUtil.getAllExtendDataModel(modelId);
        Map<Long, ExtendsModel> extendsModelMap = TemplateExtendModelRefUtil
                .batchGetExtendsModels(allExtendDataModel.values().stream().collect(Collectors.toSet()));
        ExtendsModel extendsModel = extendsModelMap.get(allExtendDataModel.get(extendInfo.getExtModelNumber()));
        if (extendInfo.hasTopSetting()) {
            TemplateExtendModelRefUtil.checkTopSettingBeforeSave(extendInfo, extendsModel, isForWeave);
        }
        if (!extendInfo.getCalculateInfos().isEmpty()) {
            TemplateExtendModelRefUtil.checkExtCalSetting(extendInfo, extendsModel);
        }
        TemplateExtendModelRefUtil.updateEnumMemRange(extendInfo, extendsModel);

    }

    /**
     * Custom properties of the model, keyed like getDefinePropertyKey, such as "P1!Entity".
     */
    private Map<String, DynamicObject> getSysProperty(Long modelid) {
        QFilter qf = new QFilter("model", "=", modelid);
        QFilter[] qfs = {qf};
        DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_definedproperty", "id, number, name, dimension.number", qfs);
        Map<String, DynamicObject> map = new HashMap<>();
        dcs.forEach(p -> map.put(this.getDefinePropertyKey(p.getString("number"), p.getString("dimension.number")), p));
        return map;
    }

    private String getDefinePropertyKey(String proNum, String dimNum) {
        // Because proNum is a String, the char is appended as text: ("P1", "Entity") gives
        // "P1!Entity".
        return proNum + '!' + dimNum;
    }

    /**
     * Property values of the model under the same key form, read by page and filter property rows.
     */
    private Map<String, DynamicObject> getPropertyValueDynamicObj(Long modelid) {
        Map<String, DynamicObject> propertyValues = new HashMap<>();
        QFilter qf = new QFilter("model", "=", modelid);
        QFilter[] qfs = {qf};
        DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_definedpropertyvalue", "id, number, name, dimension.number", qfs);
        dcs.forEach(dyn -> propertyValues.put(this.getDefinePropertyKey(dyn.getString("number"), dyn.getString("dimension.number")), dyn));
        return propertyValues;
    }

    /**
     * Only the id and name of the stored catalog are copied into the model.
     */
    private TemplateCatalog getTmplCatalog(Long templatecatalogid) {
        TemplateCatalog catalog = new TemplateCatalog();
        DynamicObject dyna = BusinessDataServiceHelper.loadSingle(templatecatalogid, "bcm_templatecatalog");
        catalog.setId(dyna.getLong("id"));
        catalog.setName(dyna.getString("name"));
        return catalog;
    }

    /**
     * Summarizes the stored common templates of the model that share numbers with the import. Per
     * number it keeps the highest version and that version's id, the smallest sequence, and the
     * group and catalog of the first row read. For example, T01 v1 with sequence 3 and v2 with
     * sequence 1 gives version 2, v2's id and sequence 1.
     */
    private Map<String, Map<String, Object>> getNeedExchangeFields(long modelid, TemplateModel[] templateModels) {
        String[] templatesNumber = new String[templateModels.length];
        for (int i = 0; i < templateModels.length; i++) {
            templatesNumber[i] = templateModels[i].getNumber();
        }
        QFilter qfnumber = new QFilter("number", "in", templatesNumber);
        QFilter modelFilter = new QFilter("model", "=", modelid);
        QFilter templatetype = new QFilter("templatetype", "in", TemplateTypeEnum.getCommonTemplateType());
        DynamicObjectCollection numberCol = QueryServiceHelper.query("bcm_templateentity",
                "id, number, versionnumber, group, templatecatalog,sequence", new QFilter[]{qfnumber, modelFilter, templatetype});
        Map<String, Map<String, Object>> needExchangeFields = new HashMap<>();
        numberCol.forEach(e -> {
            int sequence = (e.get("sequence") == null) ? 0 : e.getInt("sequence");
            if (needExchangeFields.get(e.getString("number")) == null) {
                Map<String, Object> map = new HashMap<>();
                map.put("versionnumber", e.get("versionnumber"));
                map.put("group", e.get("group"));
                map.put("templatecatalog", e.get("templatecatalog"));
                map.put("id", e.get("id"));
                // Marks the number as stored in the database, which setImportTemplatesDistribution
                // uses to tell it apart from entries added during the import.
                map.put("isExit", "true");
                map.put("sequence", sequence);
                needExchangeFields.put(e.getString("number"), map);
            } else {
                if (
                        (e.getBigDecimal("versionnumber")
                                .compareTo((BigDecimal) needExchangeFields.get(e.getString("number")).get("versionnumber"))) > 0) {
                    needExchangeFields.get(e.getString("number")).put("versionnumber", e.get("versionnumber"));
                    needExchangeFields.get(e.getString("number")).put("id", e.get("id"));
                }
                if (
                        sequence < (Integer) needExchangeFields.get(e.getString("number")).get("sequence")) {
                    needExchangeFields.get(e.getString("number")).put("sequence", sequence);
                }
            }
        });
        return needExchangeFields;
    }

    @Override
    public void afterUpload(final UploadEvent evt) {
        // Each uploaded entry overwrites the cached URL and type, so the last file of the event is
        // the one imported.
        for (Object url : evt.getUrls()) {
            this.getPageCache().put(CACHEKEY_FILE_URL, (String) ((Map<?, ?>) url).get("url"));
            this.getPageCache().put(CACHEKEY_FILE_TYPE, (String) ((Map<?, ?>) url).get("type"));
        }
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        // Removing the file clears both keys, so click then reports that nothing was uploaded.
        this.getPageCache().remove(CACHEKEY_FILE_URL);
        this.getPageCache().remove(CACHEKEY_FILE_TYPE);
    }
}
