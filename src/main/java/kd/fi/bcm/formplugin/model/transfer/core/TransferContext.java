/*
 * Holds the settings for one model transfer: the source model id, target model number and name,
 * serialize id, transfer type, entity and dimension id maps, filter string, OLAP-data flag and a
 * parameter map. It is built only through Builder, whose constructor copies every field. No field
 * has a setter, but the maps are shared by reference with whoever passed them in.
 */
package kd.fi.bcm.formplugin.model.transfer.core;

import java.util.Map;
import java.util.Set;

public class TransferContext {
    private final long modelId;
    private final String targetModelShowNumber, targetModelName;
    private final String transferSerializeId;
    private final ModelTransferType transferType;
    private final Map<String, Set<Long>> transferEntities;
    private final String filterEntityNums;
    private final Map<String, Set<Long>> dim2Ids;
    /**
     * Not final, but nothing in this class changes it after construction.
     */
    private boolean isTransferOLAPData;
    private final Map<String, Long> param;

    /**
     * Copies references only: changing the builder later does not affect this context, but
     * changing a map passed in earlier does.
     */
    private TransferContext(Builder builder) {
        this.modelId = builder.modelId;
        this.targetModelShowNumber = builder.targetModelShowNumber;
        this.targetModelName = builder.targetModelName;
        this.transferSerializeId = builder.transferSerializeId;
        this.transferType = builder.transferType;
        this.transferEntities = builder.transferEntities;
        this.isTransferOLAPData = builder.isTransferOLAPData;
        this.filterEntityNums = builder.filterEntityNums;
        this.dim2Ids = builder.dim2Ids;
        this.param = builder.param;
    }

    public long getModelId() {
        return modelId;
    }

    public ModelTransferType getTransferType() {
        return transferType;
    }

    public String getTransferSerializeId() {
        return transferSerializeId;
    }

    public Map<String, Set<Long>> getTransferEntities() {
        return transferEntities;
    }

    public String getTargetModelShowNumber() {
        return targetModelShowNumber;
    }

    public String getTargetModelName() {
        return targetModelName;
    }

    public boolean isTransferOLAPData() {
        return isTransferOLAPData;
    }

    public String getFilterEntityNums() {
        return filterEntityNums;
    }

    public Map<String, Long> getParam() {
        return param;
    }

    public Map<String, Set<Long>> getDim2Ids() {
        return dim2Ids;
    }

    public static class Builder {
        private long modelId;
        private String targetModelShowNumber, targetModelName;
        private String transferSerializeId;
        private ModelTransferType transferType;
        private Map<String, Set<Long>> transferEntities;
        private boolean isTransferOLAPData;
        private Map<String, Long> param;
        private String filterEntityNums;
        private Map<String, Set<Long>> dim2Ids;

        /**
         * Does no validation. An unset modelId stays 0 and unset references stay null.
         */
        public TransferContext build() {
            return new TransferContext(this);
        }

        public TransferContext.Builder setModelId(long modelId) {
            // Rejects zero and negative ids alike, even though the message only mentions 0.
            if (modelId <= 0) {
                throw new IllegalArgumentException("param modelId is 0");
            }
            this.modelId = modelId;
            return this;
        }

        public TransferContext.Builder setTargetModelShowNumber(String targetModelShowNumber) {
            this.targetModelShowNumber = targetModelShowNumber;
            return this;
        }

        public TransferContext.Builder setTargetModelName(String targetModelName) {
            this.targetModelName = targetModelName;
            return this;
        }

        public TransferContext.Builder setTransferSerializeId(String transferSerializeId) {
            this.transferSerializeId = transferSerializeId;
            return this;
        }

        public TransferContext.Builder setTransferType(ModelTransferType transferType) {
            this.transferType = transferType;
            return this;
        }

        public TransferContext.Builder setTransferEntities(Map<String, Set<Long>> transferEntities) {
            this.transferEntities = transferEntities;
            return this;
        }

        public TransferContext.Builder setIsTransferOLAPData(boolean isTransferOLAPData) {
            this.isTransferOLAPData = isTransferOLAPData;
            return this;
        }

        public TransferContext.Builder setFilterEntityNums(String filterEntityNums) {
            this.filterEntityNums = filterEntityNums;
            return this;
        }

        public TransferContext.Builder setParam(Map<String, Long> param) {
            this.param = param;
            return this;
        }

        /**
         * This setter returns nothing, so it cannot be chained. It must be called as its own
         * statement before build.
         */
        public void setDim2Ids(Map<String, Set<Long>> dim2Ids) {
            this.dim2Ids = dim2Ids;
        }
    }


}
