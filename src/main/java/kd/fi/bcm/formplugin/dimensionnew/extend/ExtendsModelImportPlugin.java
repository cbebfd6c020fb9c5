/*
 * Imports extension data models into the current model from an uploaded JSON file. An upload
 * stores the file's URL in the page cache, and the OK button reads that temporary file, parses it
 * as an array of models, and resolves each model's group, extension fields and dimensions against
 * the current model's base data. If any parsed model number already exists, the whole list is
 * serialized into the page cache and a Yes/No confirm is shown, and the callback resumes saving.
 * Saving validates each model, writes each model that passes in its own transaction, and returns a
 * success flag, a summary and the per-number errors to the parent form before closing.
 */
package kd.fi.bcm.formplugin.dimensionnew.extend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.extdata.model.DimFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtField;
import kd.fi.bcm.business.extdata.model.ExtFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.model.FieldEntry;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.dimension.FieldTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.UserUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

import org.apache.commons.io.IOUtils;

public class ExtendsModelImportPlugin extends AbstractBaseFormPlugin implements UploadListener {

    /**
     * Resource project name passed to every ResManager.loadKDString call, so each message here is
     * looked up under this project.
     */
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";

    /**
     * Keys read from each top-level JSON object of the imported array; they describe the model
     * itself.
     */
    private static final String NUMBER = "XDMCode";
    private static final String NAME = "XDMName";
    private static final String GROUP = "XGroup";
    private static final String DESCRIPTION = "Description";
    private static final String STATUS = "Status";

    /**
     * Key of the per-model column array and the keys read from each column object in it.
     */
    private static final String FIELD_ENTRIES = "Columns";
    private static final String FIELD_NUMBER = "ColCode";
    private static final String FIELD_TYPE = "ColType";

    /**
     * Column flags; only the text "Y", in any case, counts as true, and any other value counts as
     * false.
     */
    private static final String IS_NECESARRY = "NotNull";
    private static final String UNIQUE_CHECK = "IsUnique";

    /**
     * Model numbers that checkSaveStatus always rejects with the "preset model cannot be imported"
     * message, whatever else the model contains.
     */
    private final List<String> INTR = Lists.newArrayList(
            "INTR_SALE", "INTR_PURCHASE", "INTR_CONSOL", "INVEST"
    );


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // btnok starts the import in click; the upload listener lets upload record the file URL
        // before OK is pressed.
        this.addClickListeners("btnok");
        AttachmentPanel attach = getControl("attachmentpanelap");
        attach.addUploadListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Button btnClick = (Button) evt.getSource();
        if ("btnok".equals(btnClick.getKey())) {
            // 文件流解析，逻辑处理
            TempFileCacheDownloadable fileCache = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
            try {
                // Set by upload; without a prior upload the key is absent and the user is told to
                // upload first.
                String file_url = this.getPageCache().get("file_url");

                if (file_url == null) {
                    throw new KDBizException(ResManager.loadKDString("请先上传导入数据。", "ExtendsModelImportPlugin_0", FI_BCM_FORMPLUGIN));
                }
                // The URL query is split at '&' and then at '=', keeping the first two parts as
                // key and value; for example "configKey=a&id=b" gives {configKey=a, id=b}.
                String[] reqParams = new URL(file_url).getQuery().split("&");
                Map<String, String> map = new HashMap<>(reqParams.length);
                for (String param : reqParams) {
                    String[] p = param.split("=");
                    map.put(p[0], p[1]);
                }
                TempFileCacheDownloadable.Content content;
                // A failed cache lookup and a null result both produce the same "upload first"
                // message, so an expired or missing temporary file looks to the user like no
                // upload at all.
                try {
                    content = fileCache.get(map.get("configKey"), map.get("id"));
                } catch (Exception e1) {
                    throw new KDBizException(ResManager.loadKDString("请先上传导入数据。", "ExtendsModelImportPlugin_0", FI_BCM_FORMPLUGIN));
                }
                if (content == null) {
                    throw new KDBizException(ResManager.loadKDString("请先上传导入数据。", "ExtendsModelImportPlugin_0", FI_BCM_FORMPLUGIN));
                }
                String jsonString;
                // try-with-resources closes the cache stream once the text has been read, before
                // parsing starts.
                try (InputStream inputStream = content.getInputStream()) {
                    jsonString = getStringFromInputStream(inputStream);
                }

                handleInputStream(jsonString);
            } catch (Exception e) {
                log.error("error", e);
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * 解析导入的json文件
     */
    private void handleInputStream(String jsonString) {
        // 解析过程
        JSONArray jsonArray;
        try {
            // The cast requires the top level to be a JSON array; a single object causes a
            // ClassCastException, which is caught and reported the same way as a syntax error.
            jsonArray = (JSONArray) JSON.parse(jsonString);
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("json文件解析失败，请上传格式正确的文件。", "ExtendsModelImportPlugin_20", FI_BCM_FORMPLUGIN));
        }

        List<ExtendsModel> extendsModelList = Lists.newArrayListWithExpectedSize(16);

        // 遍历模型
        for (Object model : jsonArray) {
            JSONObject modelObj = (JSONObject) model;
            ExtendsModel extendsModel = new ExtendsModel();
            // Number, name, group and status are trimmed; description is stored as given.
            extendsModel.setNumber(modelObj.getString(NUMBER).trim());
            extendsModel.setName(modelObj.getString(NAME).trim());
            String groupNumber = modelObj.getString(GROUP).trim();
            // Every lookup in this loop is limited to the current model by getModelId, so groups,
            // fields and dimensions from other models never match.
            QFilter modelQf = new QFilter("model", "=", getModelId());
            QFilter qf1 = new QFilter("number", "=", groupNumber);
            DynamicObject group = QueryServiceHelper.queryOne("bcm_structofextend", "id,number,grouptype", new QFilter[]{modelQf, qf1});
            // An unknown group number aborts the whole import, so no model in the file is saved.
            if (group == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("“%1$s”模型不存在有效的拓展业务分组:“%2$s”。", "ExtendsModelImportPlugin_13", FI_BCM_FORMPLUGIN), extendsModel.getNumber(), groupNumber));
            }
            extendsModel.setExtendsGroup(group.getLong("id"));
            extendsModel.setDescription(modelObj.getString(DESCRIPTION));
            //模型状态
            extendsModel.setEnable((modelObj.getString(STATUS).trim().equalsIgnoreCase("Valid") ? "1" : "0"));
            //修改者
            extendsModel.setModifier(UserUtils.getUserId());
            extendsModel.setModifytime(new Date());
            //设置extendsModel的业务分组类型
            extendsModel.setExtendsGroupType(group.getString("grouptype"));
            // Group type "3" forces the model to be non-convertible whatever the file says; for
            // other types CanTrans must equal "True" ignoring case, so a missing key yields false.
            if ("3".equals(group.getString("grouptype"))) {
                extendsModel.setIsConvert(false);
            } else {
                extendsModel.setIsConvert("True".equalsIgnoreCase(modelObj.getString("CanTrans")));
            }
            // 遍历维度 / 拓展维度成员
            JSONArray fieldEntries = modelObj.getJSONArray(FIELD_ENTRIES);

            // 获取所有拓展维度成员编码、维度编码
            Set<String> extNumbers = fieldEntries.stream().filter(o -> ((JSONObject) o).getString(FIELD_TYPE).trim().equalsIgnoreCase(FieldTypeEnum.EXT_FIELD.getNumber())).map(o -> ((JSONObject) o).getString(FIELD_NUMBER).trim()).collect(Collectors.toSet());
            Set<String> dimNumbers = fieldEntries.stream().filter(o -> ((JSONObject) o).getString(FIELD_TYPE).trim().equalsIgnoreCase(FieldTypeEnum.DIM_FIELD.getNumber())).map(o -> ((JSONObject) o).getString(FIELD_NUMBER).trim()).collect(Collectors.toSet());

            // 根据编码获取基础资料
            QFilter qf2 = new QFilter("number", "in", extNumbers);
            QFilter qf3 = new QFilter("number", "in", dimNumbers);

            Map<String, DynamicObject> extDimsMap = Maps.newHashMapWithExpectedSize(16);
            Map<String, DynamicObject> dimsMap = Maps.newHashMapWithExpectedSize(16);

            // A model with no extension-field columns is rejected before any query is made, and
            // the exception ends the whole import.
            if (CollectionUtils.isEmpty(extNumbers)) {
                throw new KDBizException(String.format(ResManager.loadKDString("“%s”模型不存在有效拓展维度字段。", "ExtendsModelImportPlugin_14", FI_BCM_FORMPLUGIN), extendsModel.getNumber()));
            }
            // Extension fields are read from the same bcm_structofextend entity as the groups and
            // indexed by number; if only some codes match, the missing ones are caught per column
            // further down.
            DynamicObjectCollection extDims = QueryServiceHelper.query("bcm_structofextend", "id,number,name", new QFilter[]{modelQf, qf2});
            if (extDims == null || extDims.size() == 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("“%s”模型不存在有效拓展维度字段。", "ExtendsModelImportPlugin_14", FI_BCM_FORMPLUGIN), extendsModel.getNumber()));
            }
            for (DynamicObject extDim : extDims) {
                extDimsMap.put(extDim.getString("number"), extDim);
            }

            // The dimension query runs only when at least one dimension column exists; otherwise
            // dimsMap stays empty.
            if (!CollectionUtils.isEmpty(dimNumbers)) {
                DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension", "id,number,name", new QFilter[]{modelQf, qf3});
                for (DynamicObject dim : dims) {
                    dimsMap.put(dim.getString("number"), dim);
                }
            }

            List<FieldEntry> fieldEntryList = Lists.newArrayListWithExpectedSize(16);
            // columns组织，区分维度字段、拓展维度字段
            int index = 0;
            for (Object obj : fieldEntries) {
                JSONObject jsonObj = (JSONObject) obj;
                FieldEntry fieldEntry = new FieldEntry();
                fieldEntry.setNumber(jsonObj.getString(FIELD_NUMBER).trim());
                fieldEntry.setFieldType(FieldTypeEnum.getTypeByNumber(jsonObj.getString(FIELD_TYPE)));
                // A column whose type is neither the extension nor the dimension code is still
                // added to the list, but with no extension field or dimension attached.
                if (jsonObj.getString(FIELD_TYPE).trim().equalsIgnoreCase(FieldTypeEnum.EXT_FIELD.getNumber())) {
                    // 拓展维度字段
                    DynamicObject extDim = extDimsMap.get(jsonObj.getString(FIELD_NUMBER).trim());
                    // An extension code not found in this model aborts the whole import with the
                    // code named in the message.
                    if (extDim == null) {
                        throw new KDBizException(String.format(ResManager.loadKDString("该体系不存在拓展维度“%s”。", "ExtendsModelImportPlugin_16", FI_BCM_FORMPLUGIN), jsonObj.getString(FIELD_NUMBER).trim()));
                    }
                    ExtField extField = new ExtField();
                    extField.setNumber(extDim.getString("number"));
                    extField.setName(extDim.getString("name"));
                    extField.setId(extDim.getLong("id"));
                    fieldEntry.setExtField(extField);
                } else if (jsonObj.getString(FIELD_TYPE).trim().equalsIgnoreCase(FieldTypeEnum.DIM_FIELD.getNumber())) {
                    // 维度字段
                    DynamicObject dim = dimsMap.get(jsonObj.getString(FIELD_NUMBER).trim());
                    // Same rule for dimension codes: an unmatched code stops the import.
                    if (dim == null) {
                        throw new KDBizException(String.format(ResManager.loadKDString("该体系不存在“%s”维度。", "ExtendsModelImportPlugin_15", FI_BCM_FORMPLUGIN), jsonObj.getString(FIELD_NUMBER).trim()));
                    }
                    fieldEntry.setDimension(generateDimension(dim.getLong("id"), dim.getString("number"), dim.getString("name")));
                }

                fieldEntry.setSeq(index);
                fieldEntry.setIsNecessary(jsonObj.getString(IS_NECESARRY).trim().equalsIgnoreCase("Y"));
                fieldEntry.setUniqueCheck(jsonObj.getString(UNIQUE_CHECK).trim().equalsIgnoreCase("Y"));

                fieldEntryList.add(fieldEntry);
                index++;
            }

            extendsModel.setFieldEntry(fieldEntryList);

            extendsModelList.add(extendsModel);
        }

        // After every model has been parsed, the existing models of the current model are queried
        // once for all parsed numbers together.
        Set<String> collect = extendsModelList.stream().map(o -> o.getNumber()).collect(Collectors.toSet());
        QFilter modelQf = new QFilter("model", "=", getModelId());
        QFilter qFilter = new QFilter("number", "in", collect);
        DynamicObjectCollection objects = QueryServiceHelper.query("bcm_extendsmodel", "name, number", new QFilter[]{modelQf, qFilter});
        // If even one number already exists, the whole batch waits for confirmation, including
        // models that are new.
        if (objects != null && objects.size() > 0) {
            // 检查是否存在同名模型
            StringBuilder sb = new StringBuilder();
            for (DynamicObject object : objects) {
                // The message lists each existing model as "number|name" followed by a space.
                sb.append(object.getString("number")).append('|').append(object.getString("name")).append(' ');
            }
            // The parsed list is cached because the confirm answer arrives in a later request;
            // confirmCallBack reads it back under the same key.
            this.getPageCache().put("extendsModelList", toByteSerialized(extendsModelList));
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("hasSameModel");
            this.getView().showConfirm(String.format(ResManager.loadKDString("已存在“%s”拓展维模型，是否覆盖已有模型？", "ExtendsModelImportPlugin_17", FI_BCM_FORMPLUGIN), sb.toString()), MessageBoxOptions.YesNo, confirmCallBacks);
        } else {
            // 保存到数据库
            saveExtendsModel(extendsModelList);
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        // Only a Yes answer to the overwrite confirm saves; on No nothing is written and the
        // cached list stays in the page cache.
        if ("hasSameModel".equals(callBackId) && MessageBoxResult.Yes.equals(evt.getResult())) {
            List<ExtendsModel> extendsModelList = (List<ExtendsModel>) deSerializedBytes(this.getPageCache().get("extendsModelList"));
            saveExtendsModel(extendsModelList);
            // The cached list is removed only after saving, which closes the view.
            this.getPageCache().remove("extendsModelList");
        }
    }

    private void saveExtendsModel(List<ExtendsModel> extendsModelList) {
        // p1 holds the models that passed validation, p2 those that failed and p3 the failure
        // messages keyed by model number; saving adds its own failures to p2 and p3.
        Tuple<List<ExtendsModel>, List<ExtendsModel>, Map<String, String>> checkResult = checkSaveStatus(extendsModelList);
        if (checkResult.p1.size() > 0) {
            for (ExtendsModel extendsModel : checkResult.p1) {
                // 在一个事务中完成对拓展模型所有数据的操作
                try (TXHandle tx = TX.required()) {
                    try {
                        //检查模型存在相同编码、删除存的实体
                        DynamicObject extmodel = BusinessDataServiceHelper.newDynamicObject("bcm_extendsmodel");
                        QFilter modelQf = new QFilter("model", "=", getModelId());
                        QFilter qf1 = new QFilter("number", "=", extendsModel.getNumber());
                        // The existence check is repeated here, inside the transaction, so the
                        // save acts on the stored row as it is now.
                        DynamicObject object = QueryServiceHelper.queryOne("bcm_extendsmodel", "id", new QFilter[]{modelQf, qf1});
                        if (object != null && object.getLong("id") != 0) {
                            // Loading the existing entity makes the later save update that row in
                            // place and keep its id, instead of inserting a second model with the
                            // same number.
                            extmodel = BusinessDataServiceHelper.loadSingle(object.getLong("id"), "bcm_extendsmodel");
                            //查询所有参照表的数据，并删除
                            QFBuilder qb = new QFBuilder("extmodelid", "=", object.getLong("id"));
                            // Both child tables link to the model through extmodelid; their old
                            // rows are deleted first so the new field lists replace them instead
                            // of adding to them.
                            DynamicObjectCollection extmodelfield = QueryServiceHelper.query("bcm_extmodelfield", "id", qb.toArray());
                            DynamicObjectCollection extmodeldim = QueryServiceHelper.query("bcm_extmodeldim", "id", qb.toArray());
                            if (!CollectionUtils.isEmpty(extmodelfield)) {
                                List<Long> fieldids = extmodelfield.stream()
                                        .map(o -> o.getLong("id"))
                                        .collect(Collectors.toList());
                                DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_extmodelfield");
                                //删除扩展维度字段
                                DeleteServiceHelper.delete(dy.getDynamicObjectType(), fieldids.toArray());
                            }
                            if (!CollectionUtils.isEmpty(extmodeldim)) {
                                List<Long> dimids = extmodeldim.stream()
                                        .map(o -> o.getLong("id"))
                                        .collect(Collectors.toList());
                                DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_extmodeldim");
                                //删除维度字段
                                DeleteServiceHelper.delete(dy.getDynamicObjectType(), dimids.toArray());
                            }
                        }
                        extmodel.set("model", getModelId());
                        extmodel.set("number", extendsModel.getNumber());
                        extmodel.set("name", extendsModel.getName());
                        extmodel.set("extendsgroup", extendsModel.getExtendsGroup());
                        extmodel.set("description", extendsModel.getDescription());
                        // The status is always written as "C"; enable falls back to "1" when the
                        // model carries none.
                        extmodel.set("status", "C");
                        extmodel.set("enable", StringUtils.isEmpty(extendsModel.getEnable()) ? "1" : extendsModel.getEnable());
                        // Creator and create time come from the model when set, otherwise from the
                        // current user and the current time; modifier and modify time are always
                        // the current user and time.
                        extmodel.set("creator", null == extendsModel.getCreator() ? UserUtils.getUserId() : extendsModel.getCreator());
                        extmodel.set("modifier", UserUtils.getUserId());
                        extmodel.set("createtime", null == extendsModel.getCreatetime() ? new Date() : extendsModel.getCreatetime());
                        extmodel.set("modifytime", new Date());
                        extmodel.set("isconvert", extendsModel.getIsConvert());
                        Object[] result = BusinessDataWriter.save(extmodel.getDynamicObjectType(), new Object[]{extmodel});
                        // The id returned by the header save becomes the extmodelid of every field
                        // and dimension row written below.
                        long extmodelid = ((DynamicObject) result[0]).getLong("id");
                        List<DynamicObject> extfields = Lists.newArrayListWithExpectedSize(16);
                        for (ExtFieldEntry extFieldEntry : extendsModel.getExtFieldEntry()) {
                            DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_extmodelfield");
                            dy.set("extfield", extFieldEntry.getExtField().getId());
                            dy.set("sequence", extFieldEntry.getSeq());
                            dy.set("isnecessary", extFieldEntry.getIsNecessary());
                            dy.set("uniquecheck", extFieldEntry.getUniqueCheck());
                            dy.set("extmodelid", extmodelid);
                            extfields.add(dy);
                        }
                        // The row type is taken from the first element, so the batch save runs
                        // only when the list is not empty; the same holds for the dimension rows.
                        if (!CollectionUtils.isEmpty(extfields)) {
                            BusinessDataWriter.save(extfields.get(0).getDynamicObjectType(), extfields.toArray());
                        }
                        List<DynamicObject> dimensions = Lists.newArrayListWithExpectedSize(16);
                        for (DimFieldEntry dimFieldEntry : extendsModel.getDimFieldEntry()) {
                            DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_extmodeldim");
                            dy.set("dimension", dimFieldEntry.getDimension().getId());
                            dy.set("sequence", dimFieldEntry.getSeq());
                            dy.set("isnecessary", dimFieldEntry.getIsNecessary());
                            dy.set("uniquecheck", dimFieldEntry.getUniqueCheck());
                            dy.set("extmodelid", extmodelid);
                            dimensions.add(dy);
                        }
                        if (!CollectionUtils.isEmpty(dimensions)) {
                            BusinessDataWriter.save(dimensions.get(0).getDynamicObjectType(), dimensions.toArray());
                        }
                    } catch (Exception e) {
                        // The failed model stays in p1 as well; gengrateMessage removes p2 from p1
                        // before counting successes.
                        tx.markRollback();
                        //存入失败的模型
                        checkResult.p2.add(extendsModel);
                        checkResult.p3.put(extendsModel.getNumber(), e.getMessage());
                    }
                }
            }
        }
        // The parent receives a tuple of success flag, summary text and, only when something
        // failed, the map of model number to error message.
        returnDataToParent(gengrateMessage(checkResult));
        getView().close();
    }

    /**
     * 生成导入信息
     */
    private Tuple<Boolean, String, Map<String, String>> gengrateMessage(Tuple<List<ExtendsModel>, List<ExtendsModel>, Map<String, String>> checkResult) {
        // 存入成功的模型数量
        checkResult.p1.removeAll(checkResult.p2);
        int passSize = checkResult.p1.size();
        // 失败
        int failSize = checkResult.p2.size();
        //判断是否存在导入失败的对象
        if (failSize == 0) {
            return Tuple.create(Boolean.TRUE, String.format(ResManager.loadKDString("拓展数据模型导入成功%1s条，导入失败%2s条。", "ExtendsModelImportPlugin_18", FI_BCM_FORMPLUGIN), passSize, failSize), null);
        }
        return Tuple.create(Boolean.FALSE, String.format(ResManager.loadKDString("拓展数据模型导入成功%1$s条，导入失败%2$s条，点击查看详细信息下载错误日志。", "ExtendsModelImportPlugin_19", FI_BCM_FORMPLUGIN), passSize, failSize), checkResult.p3);
    }

    /**
     * 校验模型状态
     */
    private Tuple<List<ExtendsModel>, List<ExtendsModel>, Map<String, String>> checkSaveStatus(List<ExtendsModel> extendsModelList) {
        // Checks run in a fixed order, and the first one that fails records one message and skips
        // the rest, so each model gets at most one message; the map is keyed by number, so a
        // repeated number keeps only its last message.
        Map<String, String> messageMap = Maps.newHashMapWithExpectedSize(16);
        List<ExtendsModel> fails = Lists.newArrayListWithExpectedSize(16);
        List<ExtendsModel> passes = Lists.newArrayListWithExpectedSize(16);
        QFilter modelQf = new QFilter("model", "=", getModelId());
        for (ExtendsModel extendsModel : extendsModelList) {
            String number = extendsModel.getNumber();
            if (INTR.contains(number)) {
                messageMap.put(number, ResManager.loadKDString("预置拓展模型无法导入。", "ExtendsModelImportPlugin_2", FI_BCM_FORMPLUGIN));
                fails.add(extendsModel);
                continue;
            }

            QFilter qf1 = new QFilter("number", "=", number);
            DynamicObject object = QueryServiceHelper.queryOne("bcm_extendsmodel", "id", new QFilter[]{modelQf, qf1});
            boolean isEdit = false;
            // The stored id is set on the model before the format checks, so even a model rejected
            // later carries the id of the row it matches.
            if (object != null && object.getLong("id") != 0) {
                isEdit = true;
                extendsModel.setId(object.getLong("id"));
            }

            // 模型编码只能包含字母、数字、'.'、'-'、'_'，不能以'.'或'-'开头，'.'不能连续
            String regEx = "^[-a-zA-Z0-9._]+$";
            Pattern pattern = Pattern.compile(regEx);
            Matcher matcher = pattern.matcher(number);
            if (!matcher.matches() || number.contains("..") || number.startsWith(".") || number.startsWith("-")) {
                messageMap.put(number, ResManager.loadKDString("拓展模型编码只可包含半角数字、半角字母、半角小数点、半角横线，不可以小数点、半角横线开头，小数点不可连续，请修改后重试。", "ExtendsModelImportPlugin_3", FI_BCM_FORMPLUGIN));
                fails.add(extendsModel);
                continue;
            }

            // 校验拓展字段不能为空
            generateDimExtEntry(extendsModel);
            if (extendsModel.getExtFieldEntry() == null || extendsModel.getExtFieldEntry().size() == 0) {
                messageMap.put(number, ResManager.loadKDString("请添加拓展字段成员。", "ExtendsModelImportPlugin_5", FI_BCM_FORMPLUGIN));
                fails.add(extendsModel);
                continue;
            }

            // Duplicates are found by comparing list and set sizes: extension ids [10, 11, 10]
            // give a list of 3 and a set of 2, so the model is rejected.
            List<Long> extFieldIdList = extendsModel.getExtFieldEntry().stream().map(o -> o.getExtField().getId()).collect(Collectors.toList());
            Set<Long> extFieldIdSet = extendsModel.getExtFieldEntry().stream().map(o -> o.getExtField().getId()).collect(Collectors.toSet());
            if (extFieldIdList.size() != extFieldIdSet.size()) {
                messageMap.put(number, ResManager.loadKDString("相同拓展字段成员不允许重复添加。", "ExtendsModelImportPlugin_8", FI_BCM_FORMPLUGIN));
                fails.add(extendsModel);
                continue;
            }

            //维度必填
            Boolean necessaryFlag = true;
            // Every dimension column must be marked as required; a model with no dimension columns
            // passes this check.
            for (DimFieldEntry dimFieldEntry : extendsModel.getDimFieldEntry()) {
                if (!dimFieldEntry.getIsNecessary()) {
                    necessaryFlag = false;
                    break;
                }
            }
            if (!necessaryFlag) {
                messageMap.put(number, ResManager.loadKDString("必录项设置要求包含所有多维字段及至少一个拓展字段。", "ExtendsModelPlugin_21", FI_BCM_FORMPLUGIN));
                fails.add(extendsModel);
                continue;
            }

            int count = 0;
            // Outside group type "3", at least one extension field must be required; the loop
            // stops at the first required one.
            if (!"3".equals(extendsModel.getExtendsGroupType())) {
                // 至少一个拓展维度必填
                for (ExtFieldEntry extFieldEntry : extendsModel.getExtFieldEntry()) {
                    if (extFieldEntry.getIsNecessary()) {
                        count = ++count;
                        break;
                    }
                }
                if (count == 0) {
                    messageMap.put(number, ResManager.loadKDString("必录项设置要求包含所有多维字段及至少一个拓展字段。", "ExtendsModelPlugin_21", FI_BCM_FORMPLUGIN));
                    fails.add(extendsModel);
                    continue;
                }
            }
            // The reference and existing-data checks apply only to models that overwrite a stored
            // model.
            if (isEdit) {
                // 模型被引用：不可导入
                boolean isUsed = getIsUsed(extendsModel.getId());
                if (isUsed) {
                    messageMap.put(number, ResManager.loadKDString("当前拓展数据模型已被报表模板或权益抵销底稿模板引用，不能导入。", "ExtendsModelImportPlugin_10", FI_BCM_FORMPLUGIN));
                    fails.add(extendsModel);
                    continue;
                }

                // 拓展模型下存在数据：不可导入
                ExtendsModel extendsModelOri = new ExtendsModel(extendsModel.getId());
                // The group type passed to the data checks is reloaded from bcm_structofextend
                // using the model's group id.
                String grouptype = BusinessDataServiceHelper.loadSingle(extendsModel.getExtendsGroup(), "bcm_structofextend").getString("grouptype");
                List<Long> oriExtFieldId = extendsModelOri.getExtFieldEntry().stream().map(o -> o.getExtField().getId()).collect(Collectors.toList());
                // Each data check runs only when its list is not empty, and a positive result from
                // either check rejects the model.
                if (!CollectionUtils.isEmpty(oriExtFieldId)
                        && ExtDataServiceHelper.isExistDataOfExtMemSpecific(getModelShowNumber(), number, oriExtFieldId, grouptype)) {
                    messageMap.put(number, ResManager.loadKDString("当前拓展数据模型已有数据，不能导入。", "ExtendsModelImportPlugin_11", FI_BCM_FORMPLUGIN));
                    fails.add(extendsModel);
                    continue;
                }
                List<String> oriDimFieldNum = extendsModelOri.getDimFieldEntry().stream().map(o -> o.getDimension().getNumber()).collect(Collectors.toList());
                if (!CollectionUtils.isEmpty(oriDimFieldNum)
                        && ExtDataServiceHelper.isExistDataOfDimMemSpecific(getModelShowNumber(), number, oriDimFieldNum, grouptype)) {
                    messageMap.put(number, ResManager.loadKDString("当前拓展数据模型已有数据，不能导入。", "ExtendsModelImportPlugin_11", FI_BCM_FORMPLUGIN));
                    fails.add(extendsModel);
                    continue;
                }
            }
            passes.add(extendsModel);
        }

        return Tuple.create(passes, fails, messageMap);
    }

    /**
     * 判断拓展模型是否被引用
     */
    private boolean getIsUsed(Long id) {
        // The id is wrapped in a one-element list for the batch reference check, scoped to the
        // current model.
        return ExtDataServiceHelper.isExtModelUsed(getModelId(), Lists.newArrayList(id));
    }

    private String getModelShowNumber() {
        // Reads the current model's shownumber, which the data checks use to identify the model;
        // it is reloaded on each call.
        return BusinessDataServiceHelper.loadSingle(getModelId(), "bcm_model").getString("shownumber");
    }

    /**
     * 生成多维、拓展维度的字段
     */
    private void generateDimExtEntry(ExtendsModel extendsModel) {
        // Both lists are rebuilt from the combined entries on every call and replace any lists the
        // model already had.
        List<DimFieldEntry> dimFieldEntries = Lists.newArrayListWithExpectedSize(16);
        List<ExtFieldEntry> extFieldEntries = Lists.newArrayListWithExpectedSize(16);
        for (FieldEntry fieldEntry : extendsModel.getFieldEntry()) {
            // Sequence, id and flags are copied unchanged, so each entry keeps its position from
            // the file; entries of any other type are dropped.
            if (FieldTypeEnum.DIM_FIELD.getType() == fieldEntry.getFieldType()) {
                DimFieldEntry dimFieldEntry = new DimFieldEntry();
                dimFieldEntry.setDimension(fieldEntry.getDimension());
                dimFieldEntry.setSeq(fieldEntry.getSeq());
                dimFieldEntry.setId(fieldEntry.getId());
                dimFieldEntry.setIsNecessary(fieldEntry.getIsNecessary());
                dimFieldEntry.setUniqueCheck(fieldEntry.getUniqueCheck());
                dimFieldEntries.add(dimFieldEntry);
            } else if (FieldTypeEnum.EXT_FIELD.getType() == fieldEntry.getFieldType()) {
                ExtFieldEntry extFieldEntry = new ExtFieldEntry();
                extFieldEntry.setExtField(fieldEntry.getExtField());
                extFieldEntry.setSeq(fieldEntry.getSeq());
                extFieldEntry.setId(fieldEntry.getId());
                extFieldEntry.setIsNecessary(fieldEntry.getIsNecessary());
                extFieldEntry.setUniqueCheck(fieldEntry.getUniqueCheck());
                extFieldEntries.add(extFieldEntry);
            }
        }
        extendsModel.setDimFieldEntry(dimFieldEntries);
        extendsModel.setExtFieldEntry(extFieldEntries);
    }


    /**
     * 生成 Dimension类。
     *
     * @param id     维度id
     * @param number 维度编码
     * @param name   维度名称
     */
    private Dimension generateDimension(long id, String number, String name) {
        Dimension dimension = new Dimension();
        dimension.setId(id);
        dimension.setModelId(String.valueOf(getModelId()));
        dimension.setNumber(number);
        dimension.setName(name);


        // The member entity number is looked up from the dimension number through
        // DimEntityNumEnum.
        dimension.setMemberEntityNumber(DimEntityNumEnum.getEntieyNumByNumber(number));

        return dimension;
    }


    /**
     * 从InputStream中获取String
     */
    private String getStringFromInputStream(InputStream inputStream) {
        StringWriter writer = new StringWriter();
        try {
            // The content is decoded as UTF-8; the caller closes the stream.
            IOUtils.copy(inputStream, writer, StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            // An IOException is logged and replaced by a localized KDBizException, which click's
            // catch rethrows with the same message.
            log.error("io error", e);
            throw new KDBizException(ResManager.loadKDString("IO异常。", "ExtendsModelImportPlugin_12", FI_BCM_FORMPLUGIN));
        }
        return writer.toString();
    }

    @Override
    public void upload(UploadEvent evt) {
        // Every URL from the event is written under the same key, so when several files arrive
        // only the last one is imported.
        for (Object url : evt.getUrls()) {
            this.getPageCache().put("file_url", (String) ((Map) url).get("url"));
        }
    }

}
