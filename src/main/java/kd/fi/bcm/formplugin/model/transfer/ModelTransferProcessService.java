/*
 * Runs model transfers between consolidation models: export to a downloadable zip, copy within
 * this site, push to a remote site, or import a received package. transferOnLocal writes the
 * source model's relational data into a temp directory while a background task dumps its OLAP
 * cube. It then zips and uploads the result, imports it locally, or uploads it and asks the remote
 * site to import it. transferOnRemote unpacks a package and replays it through
 * importModelDataByBatch and the OLAP import. Both write a bcm_transfermodel_log row first, update
 * it on success, cancel or failure, and cache percent-and-message progress in the view, with -1
 * meaning error.
 */
package kd.fi.bcm.formplugin.model.transfer;

import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.FileNameUtils;
import kd.bos.util.StringUtils;
import kd.bos.zip.ZipFile;
import kd.fi.bcm.business.dimension.util.ModelDataClearUtils;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.common.util.ZipFileUtil;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.EntityPropertyParseHelper;
import kd.fi.bcm.formplugin.model.transfer.core.ModelCheckInfo;
import kd.fi.bcm.formplugin.model.transfer.core.ModelTransferServiceHelper;
import kd.fi.bcm.formplugin.model.transfer.core.ModelTransferType;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;
import kd.fi.bcm.formplugin.model.transfer.core.TransferMsgUtils;
import kd.fi.bcm.formplugin.model.transfer.core.TransferSerializeUtils;
import kd.fi.bcm.formplugin.model.transfer.core.service.IModelTransferService;
import kd.fi.bcm.formplugin.model.transfer.core.service.ModelInitHelper;
import kd.fi.bcm.formplugin.model.transfer.core.service.ModelTransferServiceImpl;
import kd.fi.bcm.formplugin.model.transfer.core.service.ModelTransferServiceValidator;
import kd.fi.bcm.formplugin.util.ThirdPartyDataCenterUtil;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.NotImplementedException;

/**
 * Holds only static entry points and helpers; working state lives in method locals, the transfer
 * log row and the view's page cache.
 */
public class ModelTransferProcessService {
    /**
     * Name of the metadata file inside a package directory; importModelDataByBatch reads the
     * entity names and their serialized property lists from it.
     */
    public static final String META_FILE_NAME = "model.meta";
    protected static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(ModelTransferProcessService.class);
    /**
     * Shared by export and import: the dumped cube file is named "<cube>_<serial>.olap.data", and
     * on import any unzipped file ending with this suffix is taken as the OLAP data.
     */
    private static final String OLAP_FILE_SUFFIX = "olap.data";

    /**
     * 按传输类型执行导出、本地复制或远程复制
     */
    public static Optional<File> transferOnLocal(ModelTransferParam param, IFormView view) {
        // The start time feeds the cost log in the outer finally. The log row is created before
        // validation, so even a rejected request leaves a record.
        long tick = System.currentTimeMillis();
        new ModelTransferProgress(0, ResManager.loadKDString("开始执行...", "ModelTransferProcessService_0", "fi-bcm-formplugin", new Object[0])).cache(view);
        String requestSerialId = buildRequestSerializeId(param.getSourceModelId(), param.getTransferType());
        LOG.info(String.format("model_transfer_start: %s", requestSerialId));
        DynamicObject logDy = createLocalOpLog(param, requestSerialId);
        // Validation runs outside the try below, so a failure marks the log as cancelled rather
        // than failed and skips the dirty-data cleanup; the first error message goes to both the
        // progress cache and the exception.
        ModelTransferServiceValidator validator = new ModelTransferServiceValidator(param.getTransferType(), param.getTargetModelNumber(), null);
        ModelCheckInfo checkInfo = validator.validateRepeatVersion();
        if (!checkInfo.getErrors().isEmpty()) {
            updateTransferLog(logDy.getLong("id"), true, Optional.empty());
            new ModelTransferProgress(-1, checkInfo.getErrors().get(0)).cache(view);
            throw new KDBizException(checkInfo.getErrors().get(0));
        }
        try {

            TransferContext.Builder transferContextBuilder = new TransferContext.Builder();
            transferContextBuilder.setModelId(param.getSourceModelId())
                    .setTargetModelShowNumber(param.getTargetModelNumber())
                    .setTargetModelName(param.getTargetModelName())
                    .setTransferSerializeId(requestSerialId)
                    .setTransferType(param.getTransferType())
                    .setTransferEntities(param.getTransferEntities())
                    .setIsTransferOLAPData(param.isTransferOLAPData())
                    .setFilterEntityNums(param.getFilterEntityNums())
                    .setDim2Ids(param.getDim2Ids());
            // The source model's number is used as its OLAP cube name, both for the dump and in
            // the temp file name.
            DynamicObject modelDy = QueryServiceHelper.queryOne("bcm_model", "number", new QFilter("id", "=", param.getSourceModelId()).toArray());
            String sourceCubeName = modelDy.getString("number");

            File olapDataFile = new File(FileUtils.getTempDirectory(), String.format("%s_%s.%s", sourceCubeName, requestSerialId, OLAP_FILE_SUFFIX));
            // OLAP数据导出为olap.data文件，与关系库数据的序列化并行执行
            CountDownLatch downLatch = new CountDownLatch(param.isTransferOLAPData() ? 1 : 0);
            if (param.isTransferOLAPData()) {//async dumping
                BatchProcessHelper.handleAsync(() -> {
                    try {
                        LOG.info("model_transfer_dumping olap data. ");
                        long dumpTick = System.currentTimeMillis();
                        OlapServiceHelper.backupCube(modelDy.getString("number"), olapDataFile);
                        LOG.info("model_transfer_dumping olap data success : " + (System.currentTimeMillis() - dumpTick));
                    } catch (IOException e) {
                        LOG.error("olap_dump_failed: " + e.getMessage(), e);
                    } finally {
                        downLatch.countDown();
                    }
                });
            }

            // The same context drives serialization, the local import and the OLAP import, so its
            // target number and name must be set before build.
            TransferContext transferContext = transferContextBuilder.build();
            IModelTransferService transferService = new ModelTransferServiceImpl(transferContext);
            File serializedFilesDir = null;
            File zipDataFile = null;
            try {
                // Relational serialization runs on this thread while the cube dump proceeds; the
                // await below is the join point, so olapDataFile is not read before the dump has
                // finished.
                serializedFilesDir = transferService.serializeAllModelData(requestSerialId, view);
                new ModelTransferProgress(25, ResManager.loadKDString("导出关系数据库成功。", "ModelTransferProcessService_2", "fi-bcm-formplugin", new Object[0])).cache(view);
                try {
                    downLatch.await();
                } catch (InterruptedException e) {
                    LOG.error(e);
                    throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode(e.getMessage()));
                }
                new ModelTransferProgress(50, ResManager.loadKDString("导出OLAP数据成功。", "ModelTransferProcessService_1", "fi-bcm-formplugin", new Object[0])).cache(view);
                // OLAP data requested but no file means the dump failed; a missing file when OLAP
                // data was not requested is normal.
                if (!olapDataFile.exists() && param.isTransferOLAPData()) {
                    throw new KDBizException(TransferMsgUtils.noOlapData());
                }

                // Only packages that leave this process need the cube file inside the directory
                // that gets zipped; a local copy reads olapDataFile from its temp location.
                boolean isNeedPackageOlapData = ModelTransferType.EXPORT == param.getTransferType()
                        || ModelTransferType.REMOTE_COPY == param.getTransferType();
                if (olapDataFile.exists() && isNeedPackageOlapData) {
                    FileUtils.moveToDirectory(olapDataFile, serializedFilesDir, false);
                }

                if (ModelTransferType.EXPORT == param.getTransferType()) {
                    //压缩文件并返回下载链接地址，更新日志记录，完成。
                    zipDataFile = zipSerializedFilesByPwd(requestSerialId, param.getSecretkey(), serializedFilesDir);
                    new ModelTransferProgress(90, ResManager.loadKDString("导出关系数据库成功。", "ModelTransferProcessService_2", "fi-bcm-formplugin", new Object[0])).cache(view);
                    updateTransferLog(logDy.getLong("id"), false, Optional.empty());
                    // The zip is uploaded because the local temp zip is removed in the finally
                    // block; the client reaches it through the download action and the page cache.
                    String url = getUrl(zipDataFile);
                    if (StringUtils.isNotEmpty(url)) {
                        view.getService(IClientViewProxy.class).addAction("download", url);
                    }
                    // The URL is cached even when empty; only the download action requires a
                    // non-empty URL.
                    view.getPageCache().put("ModelExportUrl", url);
                    new ModelTransferProgress(100, ResManager.loadKDString("导出关系数据库成功。", "ModelTransferProcessService_2", "fi-bcm-formplugin", new Object[0])).cache(view);
                    return Optional.of(zipDataFile);
                }
                if (ModelTransferType.LOCAL_COPY == param.getTransferType()) {
                    // Local copy never forces metadata consistency, so the missing-entity check in
                    // importModelDataByBatch is skipped. The new model is looked up by target show
                    // number because the import creates it under a new id.
                    importModelDataByBatch(transferService, serializedFilesDir, false, view);
                    long newModelId = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter("shownumber", "=", transferContext.getTargetModelShowNumber()).toArray()).getLong("id");
                    ModelInitHelper.initModelFunctionPermission(newModelId, false);
                    new ModelTransferProgress(80, ResManager.loadKDString("导入体系关系库数据成功。", "ModelTransferProcessService_3", "fi-bcm-formplugin", new Object[0])).cache(view);
                    // The cube file is passed only when the dump produced one, so
                    // importModelOLAPData gets an empty Optional when OLAP data was not requested.
                    transferService.importModelOLAPData(transferContext, Optional.ofNullable(olapDataFile.exists() ? olapDataFile : null));
                    new ModelTransferProgress(99, ResManager.loadKDString("导入体系OLAP数据成功。", "ModelTransferProcessService_4", "fi-bcm-formplugin", new Object[0])).cache(view);
                    updateTransferLog(logDy.getLong("id"), false, Optional.empty());
                    new ModelTransferProgress(100, ResManager.loadKDString("复制完成", "ModelTransferProcessService_5", "fi-bcm-formplugin", new Object[0])).cache(view);
                    return Optional.empty();
                }

                // Any type other than export, local copy or remote copy stops here, before any
                // remote call.
                if (ModelTransferType.REMOTE_COPY != param.getTransferType()) {
                    throw new NotImplementedException(param.getTransferType() + " does not implement. ");
                }
                // The token obtained with the decrypted app password is reused for both the upload
                // and the remote import call.
                String remoteLoginToken = ModelTransferHelper.getLoginToken(param.getRemoteSiteUrl(), param.getRemoteAccountId(),
                        param.getRemoteLoginUserMobile(), param.getPassword(), param.getAppId(), ThirdPartyDataCenterUtil.decrypterPwd(param.getAppPwd()));
                // Remote copy zips without a password via zipSerializedFiles, which also deletes
                // serializedFilesDir after zipping.
                zipDataFile = zipSerializedFiles(requestSerialId, param.getSecretkey(), serializedFilesDir);
                String remoteFileId = ModelTransferHelper.uploadFileToRemoteApp(param.getRemoteSiteUrl(), remoteLoginToken, zipDataFile, false);
                new ModelTransferProgress(60, ResManager.loadKDString("上传数据文件到目标服务器成功。", "ModelTransferProcessService_6", "fi-bcm-formplugin", new Object[0])).cache(view);
                // The uploaded file id becomes the remote import's data URL, and the same serial
                // id travels with it so both sites' logs share one bill number.
                ModelImportParam importParam = new ModelImportParam();
                importParam.setTargetModelNumber(param.getTargetModelNumber());
                importParam.setTargetModelName(param.getTargetModelName());
                importParam.setDataURL(remoteFileId);
                importParam.setRequestSerializeID(requestSerialId);
                // 源文件版本
                importParam.setSourceServiceVersion(String.valueOf(ModelTransferServiceHelper.getCurrentServiceVersion()));
                // 元数据属性强制一致
                importParam.setIsForceMetaConsistent(param.getIsForceMetaConsistent());
                ModelTransferHelper.executeRemoteImportModel(param.getRemoteSiteUrl(), importParam, remoteLoginToken);
                new ModelTransferProgress(99, ResManager.loadKDString("远程导入体系数据成功。", "ModelTransferProcessService_7", "fi-bcm-formplugin", new Object[0])).cache(view);
                updateTransferLog(logDy.getLong("id"), false, Optional.empty());
                new ModelTransferProgress(100, ResManager.loadKDString("迁移完成。", "ModelTransferProcessService_16", "fi-bcm-formplugin", new Object[0])).cache(view);
                return Optional.empty();
            } finally {
                try {
                    // Cleanup runs on every exit from the inner try, including the export return;
                    // deleteQuietly also copes with a cube file that was already moved into the
                    // package directory.
                    FileUtils.deleteQuietly(olapDataFile);
                    if (Objects.nonNull(serializedFilesDir)) {
                        FileUtils.deleteDirectory(serializedFilesDir);
                    }
                    if (zipDataFile != null && zipDataFile.exists()) {
                        FileUtils.forceDelete(zipDataFile);
                    }
                } catch (IOException e) {
                    // A failed delete is logged and not rethrown, so a cleanup problem does not
                    // replace the result or the original exception.
                    String zipPath = zipDataFile != null && zipDataFile.exists() ? zipDataFile.getAbsolutePath() : "";
                    LOG.error("failed to delete data file serializedFilesDir: " + serializedFilesDir.getAbsolutePath() + "---zipDataFile：" + zipPath + " on " + e.getMessage(), e);
                }
            }
        } catch (Exception e) {
            // Any failure after validation, including the interruption and missing-OLAP exceptions
            // above, lands here: progress becomes -1, the log is marked failed with the exception
            // text, and the partly built target model is removed.
            new ModelTransferProgress(-1, e.getMessage()).cache(view);
            LOG.error("model_transfer_error:" + e.getMessage(), e);
            updateTransferLog(logDy.getLong("id"), false, Optional.of(e));
            String targetModelNumber = param.getTargetModelNumber();
            // Remote copy creates its target on the other site, so there is nothing local to
            // clear; an empty target number also skips cleanup, since no model could be found by
            // it.
            if (ModelTransferType.REMOTE_COPY != param.getTransferType() && org.apache.commons.lang3.StringUtils.isNotEmpty(targetModelNumber)) {
                clearSavedDirtyData(targetModelNumber);
            }
            throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode(TransferMsgUtils.systemError(e.getMessage())));
        } finally {
            LOG.info("model_transfer cost time: " + (System.currentTimeMillis() - tick));
        }
    }

    /**
     * 远程导入
     *
     * @param param
     */
    public static void transferOnRemote(ModelImportParam param, IFormView view) {
        // Imports a package produced by an export or a remote copy into a new model named by
        // param.
        new ModelTransferProgress(0, ResManager.loadKDString("开始执行...", "ModelTransferProcessService_0", "fi-bcm-formplugin", new Object[0])).cache(view);
        String targetModelNumber = param.getTargetModelNumber();
        String dataURL = param.getDataURL();
        ModelTransferType transferType = ModelTransferType.IMPORT;
        //传入了请求流水号时，按导入类型重新生成。
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(param.getRequestSerializeID())) {
            String dateTag = DateTimeUtils.format(new Date(), "yyyyMMddHHmmss");
            param.setRequestSerializeID(String.format("%s-%s-%s", transferType, targetModelNumber.substring(0, Math.min(20, targetModelNumber.length())), dateTag));
        }
        String requestSerialId = param.getRequestSerializeID();
        // The log records source model 0 and no OLAP flag because the source model lives
        // elsewhere.
        DynamicObject logDy = createRemoteOpLog(param, requestSerialId, transferType);
        File unzipDir = null;
        File localZipFile = null;
        try {
            new ModelTransferProgress(10, ResManager.loadKDString("元数据版本校验完成。", "ModelTransferProcessService_10", "fi-bcm-formplugin", new Object[0])).cache(view);
            // 本地路径存在时直接使用，否则按url下载文件
            localZipFile = new File(dataURL).exists() ? new File(dataURL) : ModelTransferHelper.downloadFile(dataURL);
            unzipDir = new File(FileUtils.getTempDirectory(), String.format("model_transfer_unzip_%s", requestSerialId));
            ZipFile zipFile = new ZipFile(localZipFile.getCanonicalPath());
            // Encrypted packages are opened with the cypher from param; a non-empty message from
            // unzipByPwd ends the import as cancelled and shows that message as the error, while
            // finally still removes the temp files.
            if (zipFile.isEncrypted()) {
                String cypher = param.getCypher();
                String msg = ZipFileUtil.unzipByPwd(unzipDir.getCanonicalPath(), zipFile,cypher);
                if (org.apache.commons.lang3.StringUtils.isNotEmpty(msg)) {
                    new ModelTransferProgress(-1, msg).cache(view);
                    updateTransferLog(logDy.getLong("id"), true, Optional.empty());
                    return;
                }
            } else
                ZipFileUtil.unzipOfApa(localZipFile.getCanonicalPath(), unzipDir.getCanonicalPath());
            new ModelTransferProgress(20, ResManager.loadKDString("解压压缩文件成功。", "ModelTransferProcessService_8", "fi-bcm-formplugin", new Object[0])).cache(view);
            HashMap<String, Long> olapSource = new HashMap<>();
                // A data source id, when given, reaches the OLAP import through the context
                // parameter map under the key "olapsource".
                if(param.getDataSourceId() != null){
                    Long sourceId = param.getDataSourceId();
                    olapSource.put("olapsource",sourceId);
                }
            File[] olapDataFile = unzipDir.listFiles((dir, name) -> name.endsWith(OLAP_FILE_SUFFIX));
            // OLAP import is switched on only when the package holds a file with the cube suffix.
            boolean isTransferOLAPData = ArrayUtils.isNotEmpty(olapDataFile) ? Boolean.TRUE : Boolean.FALSE;
            TransferContext transferContext = new TransferContext.Builder()
                    .setTransferType(ModelTransferType.IMPORT)
                    .setTransferSerializeId(requestSerialId)
                    .setTargetModelShowNumber(param.getTargetModelNumber())
                    .setTargetModelName(param.getTargetModelName())
                    .setIsTransferOLAPData(isTransferOLAPData)
                    .setParam(olapSource)
                    .build();
            IModelTransferService transferService = new ModelTransferServiceImpl(transferContext);
            // importModelDataByBatch reports a missing-entity failure only by caching progress -1
            // and returning, so the check below reads the cache back to tell that apart from
            // success. Without a view this check does not run.
            importModelDataByBatch(transferService, unzipDir, param.getIsForceMetaConsistent(), view);
            if (view != null) {
                ModelTransferProgress progressData = ModelTransferProgress.fromCache(view);
                if (Objects.nonNull(progressData)) {
                    int percent = progressData.getPercent();
                    if (percent == -1) {
                        updateTransferLog(logDy.getLong("id"), true, Optional.empty());
                        return;
                    }
                }
            }
            new ModelTransferProgress(70, ResManager.loadKDString("导入体系关系库数据成功。", "ModelTransferProcessService_3", "fi-bcm-formplugin", new Object[0])).cache(view);
            long newModelId = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter("shownumber", "=", transferContext.getTargetModelShowNumber()).toArray()).getLong("id");
            // The unit-test flag from param goes to the permission init, whereas a local copy
            // always passes false.
            ModelInitHelper.initModelFunctionPermission(newModelId, param.getUnitTestFlag());
            new ModelTransferProgress(72, ResManager.loadKDString("初始化体系管理员功能权限成功。", "ModelTransferProcessService_9", "fi-bcm-formplugin", new Object[0])).cache(view);
            // When several files match the suffix, only the first one listed is imported.
            transferService.importModelOLAPData(transferContext, Optional.ofNullable(ArrayUtils.isNotEmpty(olapDataFile) ? olapDataFile[0] : null));
            new ModelTransferProgress(90, ResManager.loadKDString("导入体系OLAP数据成功。", "ModelTransferProcessService_4", "fi-bcm-formplugin", new Object[0])).cache(view);
            updateTransferLog(logDy.getLong("id"), false, Optional.empty());
            // Post-import fixes run after the log is already marked successful; an exception from
            // them still reaches the catch, which rewrites the log as failed.
            afterImport(newModelId);
            LOG.info("model_transfer_import end");
            new ModelTransferProgress(100, ResManager.loadKDString("导入完成", "ModelTransferProcessService_17", "fi-bcm-formplugin", new Object[0])).cache(view);
        } catch (Throwable e) {
            updateTransferLog(logDy.getLong("id"), false, Optional.of(e));
            String errorMsg = ThrowableHelper.toString(e);
            new ModelTransferProgress(-1, errorMsg).cache(view);
            LOG.error("model_transfer_import_error:" + errorMsg);
            BatchProcessHelper.handleAsync(() -> clearSavedDirtyData(param.getTargetModelNumber()));
            throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode(TransferMsgUtils.systemError(errorMsg)));
        } finally {
            try {
                // The null checks cover failures before the temp directory or zip file was
                // assigned.
                if (Objects.nonNull(unzipDir)) {
                    FileUtils.deleteDirectory(unzipDir);
                }
                if (Objects.nonNull(localZipFile)) {
                    FileUtils.forceDelete(localZipFile);
                }
            } catch (IOException e) {
                LOG.error("failed to delete data file unzipDir: " + unzipDir.getAbsolutePath() + "---localZipFile：" + localZipFile.getAbsolutePath() + " on " + e.getMessage(), e);
            }
        }
    }

    /**
     * Removes a model left by a failed transfer. It finds the model by show number, clears its
     * relational data through ModelDataClearUtils, and drops the cube schemes if a cube with the
     * model number exists. Nothing happens when no model has that show number, as when the failure
     * came before the model row was saved.
     */
    private static void clearSavedDirtyData(String modelNumber) {
        DynamicObject newModel = QueryServiceHelper.queryOne("bcm_model", "id,number", new QFilter("shownumber", "=", modelNumber).toArray());
        if (newModel != null) {
            Object[] ids = new Object[]{newModel.getLong("id")};
            ModelDataClearUtils.clearModels(ids);
            String number = newModel.getString("number");
            if (OlapServiceHelper.isExistCube(number)) {
                OlapServiceHelper.dropCubeSchemes(number);
            }
        }
    }

    /**
     * 按照文件批量导入模型数据
     */
    private static void importModelDataByBatch(IModelTransferService transferService, File filePath, boolean force, IFormView view) {
        // The meta file lists each entity name, main entity plus entry tables, with the property
        // names serialized for it.
        File metaFile = new File(filePath, META_FILE_NAME);
        Map<EntityName, List<String>> entityNameGroup = TransferSerializeUtils.buildEntityNameFromMetaFile(metaFile);
        // Under force, any entity unknown here or missing a listed property stops the whole import
        // before any row is written; the caller learns of it only through progress -1.
        if (force) {
            Set<String> missEntityNames = checkMetaPropExists(entityNameGroup);
            if (!missEntityNames.isEmpty()) {
                new ModelTransferProgress(-1, TransferMsgUtils.missingEntityNames(missEntityNames)).cache(view);
                return;
            }
        }
        // Every CSV file is scanned for primary keys first, so the exchanger is built from the
        // keys of all entities before the first import; the key map is not used again, so it is
        // cleared.
        List<File> fileList = Lists.newArrayList(filePath.listFiles((dir, name) -> name.endsWith(".csv")));
        Map<EntityName, Set<String>> entityPkMap = TransferSerializeUtils.batchExtractPkFromFile(fileList);
        new ModelTransferProgress(25, "").cache(view);
        PKExchanger pkExchanger = transferService.buildPkExchanger(entityPkMap);
        entityPkMap.clear();
        new ModelTransferProgress(30, "").cache(view);
        // 按主实体名字逐个导入
        // metafile包含的实体名称和csv文件名称不同，后者有多个分录文件
        Set<String> entityNames = entityNameGroup.keySet().stream().map(x -> x.getMainEntityName()).collect(Collectors.toSet());
        List<String> metaFileList = new LinkedList<>(entityNames);
        // Set order is arbitrary; modifyMetaOrder pins the few entities whose position is fixed.
        modifyMetaOrder(metaFileList);
        int percent = 35;
        new ModelTransferProgress(percent, "").cache(view);
        Map<String, List<File>> fileMap = new HashMap<>(128);
        // Files are grouped by the main entity parsed from the name without extension, so a main
        // table and its entry tables go through one batchImportModel call.
        fileList.forEach(x -> {
            String fileName = x.getName().substring(0, x.getName().lastIndexOf("."));
            EntityName entityName = EntityName.parseFrom(fileName);
            fileMap.computeIfAbsent(entityName.getMainEntityName(), f -> new ArrayList<>(16)).add(x);
        });
        // 进度更新间隔，至少为1
        int progressStep = Math.max(1, metaFileList.size() / 35);
        for (int i = 0; i < metaFileList.size(); i++) {
            String entityName = metaFileList.get(i);
            LOG.info("batch import model current entity:" + entityName + " current:" + (i + 1) + "/" + metaFileList.size());
            List<File> files = fileMap.get(entityName);
            // Names without CSV files are skipped, including bcm_model or bcm_dimension when
            // modifyMetaOrder inserted them without a matching file.
            if (CollectionUtils.isNotEmpty(files)) {
                batchImportModel(files, false, transferService, pkExchanger);
            }
            // Example: 70 entities give a step of 2, so progress is cached at i = 0, 2, …, 68,
            // posting 35 through 69; 10 entities give a step of 1 and post 35 through 44. It stays
            // below 70 because the callers post 70 or 80 next.
            if (i % progressStep == 0 && percent < 70) {
                new ModelTransferProgress(percent++, "").cache(view);
            }
        }
    }

    /**
     * 根据元数据调整顺序
     */
    private static void modifyMetaOrder(List<String> mainEntityNameList) {
        // bcm_model表在最前
        mainEntityNameList.remove("bcm_model");
        // bcm_model and bcm_dimension are inserted even when the list lacks them. Example: [a,
        // bcm_reportentity, bcm_dimension, bcm_model] becomes [bcm_model, a, bcm_reportentity,
        // bcm_dimension], then [bcm_model, a, bcm_dimension, bcm_reportentity], then [bcm_model,
        // bcm_dimension, a, bcm_reportentity]. The dimension move comes last so its insert at
        // index 1 leaves the report entity at the end.
        mainEntityNameList.add(0, "bcm_model");
        // 报表本体在最后
        if (mainEntityNameList.contains("bcm_reportentity")) {
            mainEntityNameList.remove("bcm_reportentity");
            mainEntityNameList.add("bcm_reportentity");
        }
        // 维度在第二
        mainEntityNameList.remove("bcm_dimension");
        mainEntityNameList.add(1, "bcm_dimension");
    }

    /**
     * Returns the main entity name of every meta entry whose entity type is not found here or
     * lacks any listed property; checking an entry stops at its first missing property. An empty
     * set means the package matches this site's metadata.
     */
    private static Set<String> checkMetaPropExists(Map<EntityName, List<String>> entityNamePropGroup) {
        Set<String> invalidEntityNames = new HashSet<>(8);
        for (Map.Entry<EntityName, List<String>> entry : entityNamePropGroup.entrySet()) {
            EntityName entityName = entry.getKey();
            if (!EntityPropertyParseHelper.isExist(entityName)) {
                invalidEntityNames.add(entityName.getMainEntityName());
                continue;
            }
            EntityType entityType = TransferSerializeUtils.getEntityTypeByEntityName(entityName);
            for (String prop : entry.getValue()) {
                if (!entityType.getProperties().containsKey(prop)) {
                    LOG.info(String.format("model_transfer_missing_entity_prop: %s on %s", prop, entityName));
                    invalidEntityNames.add(entityName.getMainEntityName());
                    break;
                }
            }
        }
        return invalidEntityNames;
    }


    /**
     * Status is success when there is neither a cancel flag nor an exception, and cancel whenever
     * isCancel is true, even with an exception; otherwise failed. Error text is cut to 2000
     * characters, and costtime is milliseconds since the row's createtime. The row must already
     * have been saved by createLocalOpLog or createRemoteOpLog.
     */
    private static void updateTransferLog(long logId, boolean isCancel, Optional<Throwable> e) {
        DynamicObject logExistDy = BusinessDataServiceHelper.loadSingle(logId, "bcm_transfermodel_log", "actionstatus,errmsg,costtime,createtime");
        if (!isCancel && !e.isPresent()) {
            logExistDy.set("actionstatus", 2);//success
        } else if (isCancel) {
            logExistDy.set("actionstatus", 0);//cancel
        } else if (e.isPresent()) {
            logExistDy.set("actionstatus", 3);//failed
        }
        if (e.isPresent()) {
            String errMsg = ModelTransferHelper.buildExceptionMsg(e.get(), 20, true);
            logExistDy.set("errmsg", errMsg.substring(0, Math.min(errMsg.length(), 2000)));
        }
        logExistDy.set("costtime", System.currentTimeMillis() - logExistDy.getDate("createtime").getTime());
        SaveServiceHelper.save(new DynamicObject[]{logExistDy});
    }

    /**
     * Zips the package directory without a password into "model_<serial>[<account
     * id>][V<version>].zip" in the temp directory, then deletes the directory; a failed delete is
     * only logged, because the zip already holds the data.
     */
    private static File zipSerializedFiles(String requestSerialId, String secretkey, File dataFileDir) {
        File zipFile = new File(FileUtils.getTempDirectory(), String.format("model_%s[%s][V%s].zip", requestSerialId, RequestContext.get().getAccountId(),
                TransferSerializeUtils.getVersionOfConstellation()));
        ZipFileUtil.zip(dataFileDir.getPath(), zipFile.getAbsolutePath());
        LOG.info(String.format("model_transfer: %s build data file: %s", requestSerialId, zipFile.getPath()));
        try {
            FileUtils.deleteDirectory(dataFileDir);
        } catch (IOException e) {
            LOG.error("failed to delete data file dir: " + dataFileDir.getAbsolutePath() + " on " + e.getMessage(), e);
        }
        return zipFile;
    }
    /**
     * Same naming and cleanup as zipSerializedFiles, but zipByPwd encrypts with secretkey and its
     * returned file replaces the planned one.
     */
    private static File zipSerializedFilesByPwd(String requestSerialId, String secretkey, File dataFileDir) {
        File zipFile = new File(FileUtils.getTempDirectory(), String.format("model_%s[%s][V%s].zip", requestSerialId, RequestContext.get().getAccountId(),
                TransferSerializeUtils.getVersionOfConstellation()));
        zipFile = ZipFileUtil.zipByPwd(dataFileDir.getPath(), zipFile.getAbsolutePath(),secretkey);
        LOG.info(String.format("model_transfer: %s build data file: %s", requestSerialId, zipFile.getPath()));
        try {
            FileUtils.deleteDirectory(dataFileDir);
        } catch (IOException e) {
            LOG.error("failed to delete data file dir: " + dataFileDir.getAbsolutePath() + " on " + e.getMessage(), e);
        }
        return zipFile;
    }

    /**
     * Files are sorted by name in descending order and merged into one map keyed by entity name,
     * so a key read from two files keeps the later file's rows. In finally, every file is
     * scheduled for deletion at JVM exit, even when the import throws.
     */
    private static void batchImportModel(List<File> files, boolean force, IModelTransferService service, PKExchanger pkExchanger) {
        try {
            files.sort(Comparator.comparing(File::getName).reversed());
            Map<EntityName, List<DynamicObjWrap>> entityMap = new HashMap<>(16);
            // 同一主实体的父子表文件一次性读入后统一导入
            for (File file : files) {
                entityMap.putAll(TransferSerializeUtils.createDynamicFromFile(file, force));
            }
            service.importModel(entityMap, pkExchanger);
            entityMap.clear();
        } finally {
            files.forEach(x -> {
                try {
                    FileUtils.forceDeleteOnExit(x);
                } catch (IOException e) {
                    LOG.error("delete file failed: " + x.getAbsolutePath() + " on :" + e.getMessage(), e);
                }
            });
        }
    }

    /**
     * Builds the log bill number and temp-name tag from the lower-cased type name, the show number
     * cut to 20 characters and a 14-digit timestamp. Example: LOCAL_COPY with show number
     * "GROUP01" gives "local_copy-GROUP01-" followed by the timestamp.
     */
    private static String buildRequestSerializeId(long sourceModelId, ModelTransferType transferType) {
        QFilter qf = new QFilter("id", "=", sourceModelId);
        DynamicObject modelDy = QueryServiceHelper.queryOne("bcm_model", "shownumber", qf.toArray());
        String dateTag = DateTimeUtils.format(new Date(), "yyyyMMddHHmmss");
        String modelNumber = modelDy.getString("shownumber");
        return String.format("%s-%s-%s", transferType.name().toLowerCase(Locale.ENGLISH), modelNumber.substring(0, Math.min(20, modelNumber.length())), dateTag);
    }

    /**
     * Status 1 marks the row as running until updateTransferLog sets its final state; createtime
     * is the base for costtime, and the request param is stored as JSON.
     */
    private static DynamicObject createLocalOpLog(ModelTransferParam param, String requestSerialId) {
        DynamicObject logDy = BusinessDataServiceHelper.newDynamicObject("bcm_transfermodel_log");
        logDy.set("billno", requestSerialId);
        logDy.set("sourcemodel_id", param.getSourceModelId());
        logDy.set("requestparam", JacksonUtils.toJson(param));
        logDy.set("actiontype", param.getTransferType().getCode());
        logDy.set("targetmodelshownum", param.getTargetModelNumber());
        logDy.set("targetmodelname", param.getTargetModelName());
        logDy.set("actionstatus", 1);//executing
        logDy.set("includedata", param.isTransferOLAPData());
        logDy.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{logDy});
        return logDy;
    }

    /**
     * Differs from createLocalOpLog only in fields an import cannot know: source model 0 and an
     * unset OLAP flag; the action type comes from the caller.
     */
    private static DynamicObject createRemoteOpLog(ModelImportParam param, String requestSerialId, ModelTransferType transferType) {
        DynamicObject logDy = BusinessDataServiceHelper.newDynamicObject("bcm_transfermodel_log");
        logDy.set("billno", requestSerialId);
        logDy.set("sourcemodel_id", 0L);
        logDy.set("requestparam", JacksonUtils.toJson(param));
        logDy.set("actiontype", transferType.getCode());
        logDy.set("targetmodelshownum", param.getTargetModelNumber());
        logDy.set("targetmodelname", param.getTargetModelName());
        logDy.set("actionstatus", 1);//executing
        logDy.set("includedata", null);
        logDy.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{logDy});
        return logDy;
    }


    /**
     * Uploads the file to the attachment file service under an export name built from tenant,
     * account, "cm", a random UUID and the file name, and returns the URL from upload; the input
     * stream is closed by try-with-resources.
     */
    private static String getUrl(File file) throws Exception {
        String url = "";
        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            FileService service = FileServiceFactory.getAttachmentFileService();
            RequestContext rc = RequestContext.getOrCreate();
            String tempFilePath = FileNameUtils.getExportFileName(rc.getTenantId(), rc.getAccountId(), "cm", UUID.randomUUID().toString(), file.getName());
            url = service.upload(new FileItem(file.getName(), tempFilePath, fileInputStream));
        }
        return url;
    }

    /**
     * Reads reporttype from the first bcm_model row of the imported data, maps it to an
     * application through ApplicationTypeEnum, and compares that application's number with appId.
     */
    private static boolean checkAppTypeOfModel(Map<EntityName, List<DynamicObjWrap>> entityGroupData, String appId) {
        List<DynamicObjWrap> dynamicObjWraps = entityGroupData.get(new EntityName("bcm_model"));
        String reporttype = dynamicObjWraps.get(0).getValue().getString("reporttype");
        String appNum = ApplicationTypeEnum.getEnumByIndex(reporttype).getAppnum();
        return appId.equals(appNum);
    }

    /**
     * Period values are set before the upgrade step runs on the new model.
     */
    private static void afterImport(long newModelId) {
        //设置上期数
        setPeriodLastperiodValue(newModelId);
        //升级补救
        ImportAfterUpgradeHelper.upgradeAfterImportModel(newModelId);
    }

    /**
     * 设置上期数
     *
     * @param newModelId
     */
    private static void setPeriodLastperiodValue(long newModelId) {
        // Only members matching the pattern "M_M%" whose last period is empty are changed. Members
        // in SPECIAL_MONTH_PERIOD get related number M_M12 and the adjust flag. Other standard
        // months take the entry just before them in STANDARD_MONTH_PERIOD, and M_M01 is excluded,
        // so it gets no previous period. All loaded rows are written back, changed or not.
        QFilter qf = new QFilter("model", "=", newModelId).and(new QFilter("number","like","M_M%"));
        DynamicObject[] periodMems = BusinessDataServiceHelper.load("bcm_periodmembertree", "id, number, isadjust, lastperiod, relatednumber", qf.toArray());
        if (periodMems == null || periodMems.length == 0) {
            return;
        }
        Arrays.asList(periodMems).forEach(x -> {
            String lastperiod = x.getString("lastperiod");
            if (org.apache.commons.lang3.StringUtils.isEmpty(lastperiod)) {
                String number = x.getString("number");
                if (PeriodUtils.SPECIAL_MONTH_PERIOD.contains(number)) {
                    x.set("relatednumber", "M_M12");
                    x.set("isadjust", "1");
                } else if (!number.equals("M_M01") && PeriodUtils.STANDARD_MONTH_PERIOD.contains(number)) {
                    int index = PeriodUtils.STANDARD_MONTH_PERIOD.indexOf(number);
                    x.set("lastperiod", PeriodUtils.STANDARD_MONTH_PERIOD.get(index - 1));
                }
            }
        });
        SaveServiceHelper.update(periodMems);
    }
}
