/*
 * Holds the settings for one model transfer in one of three kinds: export, local copy or remote
 * copy. Instances come only from the static factories, which build on one another.
 * buildForRemoteCopy calls buildForLocalCopy, which calls buildForExport, and each layer validates
 * and adds its own fields and then overwrites transferType. appId, appPwd and dim2Ids stay
 * settable after building.
 */
package kd.fi.bcm.formplugin.model.transfer;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.model.transfer.core.ModelTransferType;

public class ModelTransferParam {

    private long sourceModelId;
    private String targetModelNumber;
    private String targetModelName;
    private String remoteSiteUrl;
    private String remoteAccountId;
    private String remoteLoginUserMobile;
    private String password;
    /**
     * Defaults to false; only buildForRemoteCopy sets it.
     */
    private boolean isTransferOLAPData;
    private boolean isForceMetaConsistent = false;
    private ModelTransferType transferType;
    /**
     * Set from the argument for an export; local and remote copies store an empty string.
     */
    private String secretkey;
    /**
     * Starts as an empty map, but buildForExport replaces it with whatever map is passed in, which
     * may be null.
     */
    private Map<String, Set<Long>> transferEntities = new HashMap<>(8);
    private String filterEntityNums;

    private String appId;

    private String appPwd;

    private Map<String, Set<Long>> dim2Ids;

    /**
     * Private, so the only way to get an instance is through the factory methods and their checks.
     */
    private ModelTransferParam() {
    }


    /**
     * The only check here is that sourceModelId is positive; otherwise it throws an
     * IllegalArgumentException with no message. The entity, filter and dim2Ids arguments are
     * stored by reference without validation, and the target and remote fields stay null.
     */
    public static ModelTransferParam buildForExport(long sourceModelId,
                                                    boolean isTransferOLAPData,
                                                    Map<String, Set<Long>> transferEntities,
                                                    String secretkey,
                                                    String filterEntityNum,
                                                    Map<String,Set<Long>> dim2Ids) {
        if (sourceModelId <= 0) {
            throw new IllegalArgumentException();
        }
        ModelTransferParam param = new ModelTransferParam();
        param.sourceModelId = sourceModelId;
        param.isTransferOLAPData = isTransferOLAPData;
        param.transferEntities = transferEntities;
        param.filterEntityNums = filterEntityNum;
        param.transferType = ModelTransferType.EXPORT;
        param.secretkey = secretkey;
        param.dim2Ids = dim2Ids;
        return param;
    }

    public static ModelTransferParam buildForLocalCopy(long sourceModelId,
                                                       String targetModelNumber,
                                                       String targetModelName,
                                                       boolean isTransferOLAPData,
                                                       Map<String, Set<Long>> transferEntities,
                                                       String filterEntityNum,
                                                       Map<String,Set<Long>> dim2Ids){
        // Reuses the export checks with an empty secret key; transferType is replaced below.
        ModelTransferParam param = buildForExport(sourceModelId, isTransferOLAPData, transferEntities,"",filterEntityNum,dim2Ids);
        // Both the target number and the target name must be non-empty.
        final boolean hasTargetInfo = StringUtils.isNotEmpty(targetModelNumber) && StringUtils.isNotEmpty(targetModelName);
        if (!hasTargetInfo) {
            throw new IllegalArgumentException("param targetModelNumber/targetModelName is empty");
        }
        param.targetModelNumber = targetModelNumber;
        param.targetModelName = targetModelName;
        param.transferType = ModelTransferType.LOCAL_COPY;
        return param;
    }

    public static ModelTransferParam buildForRemoteCopy(long sourceModelId,
                                                        String targetModelNumber,
                                                        String targetModelName,
                                                        boolean isTransferOLAPData,
                                                        String remoteSiteUrl,
                                                        String remoteAccountId,
                                                        String remoteLoginUserMobile,
                                                        String password,
                                                        Map<String, Set<Long>> transferEntities,
                                                        boolean isForceMetaConsistent,
                                                        String filterEntityNum,
                                                        String appId,
                                                        String appPwd,
                                                        Map<String, Set<Long>> dim2Ids) {

        // Layering on the local copy means a remote copy also needs a positive source id and a
        // target number and name.
        ModelTransferParam param = buildForLocalCopy(sourceModelId,
                targetModelNumber,
                targetModelName,
                isTransferOLAPData,
                transferEntities,
                filterEntityNum,
                dim2Ids);

        // The password is required as well, although the exception message names only the other
        // three fields. appId and appPwd are stored without any check.
        final boolean hasRemoteInfo = StringUtils.isNotEmpty(remoteSiteUrl)
                && StringUtils.isNotEmpty(remoteAccountId)
                && StringUtils.isNotEmpty(remoteLoginUserMobile)
                && StringUtils.isNotEmpty(password);
        if (!hasRemoteInfo) {
            throw new IllegalArgumentException("param remoteSiteUrl/remoteAccountId/remoteLoginUserMobile is empty");
        }
        param.remoteSiteUrl = remoteSiteUrl;
        param.remoteAccountId = remoteAccountId;
        param.remoteLoginUserMobile = remoteLoginUserMobile;
        param.isForceMetaConsistent = isForceMetaConsistent;
        param.password = password;
        param.transferType = ModelTransferType.REMOTE_COPY;
        param.appId = appId;
        param.appPwd = appPwd;
        return param;
    }

    public long getSourceModelId() {
        return sourceModelId;
    }

    public String getTargetModelNumber() {
        return targetModelNumber;
    }

    public String getTargetModelName() {
        return targetModelName;
    }

    public String getRemoteSiteUrl() {
        return remoteSiteUrl;
    }

    public String getRemoteAccountId() {
        return remoteAccountId;
    }

    public String getRemoteLoginUserMobile() {
        return remoteLoginUserMobile;
    }

    public String getPassword() {
        return password;
    }

    public boolean isTransferOLAPData() {
        return isTransferOLAPData;
    }

    public Map<String, Set<Long>> getTransferEntities() {
        return transferEntities;
    }

    public ModelTransferType getTransferType() {
        return transferType;
    }

    /**
     * Getter for the flag that only remote copies set; it is false for the other kinds.
     */
    public boolean getIsForceMetaConsistent(){
        return this.isForceMetaConsistent;
    }

    public String getSecretkey(){return this.secretkey;}

    public String getFilterEntityNums() {
        return filterEntityNums;
    }


    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppPwd() {
        return appPwd;
    }

    public void setAppPwd(String appPwd) {
        this.appPwd = appPwd;
    }

    public Map<String, Set<Long>> getDim2Ids() {
        return dim2Ids;
    }

    public void setDim2Ids(Map<String, Set<Long>> dim2Ids) {
        this.dim2Ids = dim2Ids;
    }
}
