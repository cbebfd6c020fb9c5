package kd.fi.bcm.formplugin.model.transfer.core.service;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.form.IFormView;
import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

/**
 * Contract for moving a model: it exposes the transfer context, serializes a model's data to a
 * file for export, builds a primary key exchanger from per-entity key sets, and imports entity
 * data through that exchanger. It also imports the multidimensional data, optionally from a backup
 * file. importModel needs the exchanger that buildPkExchanger produces.
 */
public interface IModelTransferService {

    /**
     * 获取上下文信息
     * @return
     */
    TransferContext getContext();


    /**
     *
     *
     * @param modelShowNumber
     * @param view
     * @return 导出文件
     */
    java.io.File serializeAllModelData(String modelShowNumber, IFormView view);

    /**
     *
     * 构建ID转换器
     * @param modelEntityPks
     * @return
     */
    PKExchanger buildPkExchanger(Map<EntityName,Set<String>> modelEntityPks);

    /**
     *
     * 导入模型
     * @param entityDataMap
     * @param exchanger
     */
    void importModel(Map<EntityName,List<DynamicObjWrap>> entityDataMap, PKExchanger exchanger);


    /**
     * 导入模型时，多维模型的导入
     * @param context
     * @param backupFile
     */
    void importModelOLAPData(TransferContext context,Optional<File> backupFile);

}
