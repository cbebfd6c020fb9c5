/*
 * Gives the current transfer service version by reading @TransferServiceVersionInfo on
 * ModelTransferServiceImpl. It throws if that annotation is absent.
 */
package kd.fi.bcm.formplugin.model.transfer.core;

import java.util.Objects;

import kd.fi.bcm.formplugin.model.transfer.core.service.ModelTransferServiceImpl;

/**
 * 模型迁移服务版本工具类
 */
public class ModelTransferServiceHelper {

    private ModelTransferServiceHelper() {
    }

    public static double getCurrentServiceVersion() {
        TransferServiceVersionInfo versionInfo = ModelTransferServiceImpl.class.getAnnotation(TransferServiceVersionInfo.class);
        if (Objects.isNull(versionInfo)) {
            throw new IllegalArgumentException("no version info on " + ModelTransferServiceImpl.class.getName());
        }
        return versionInfo.version();
    }
}
