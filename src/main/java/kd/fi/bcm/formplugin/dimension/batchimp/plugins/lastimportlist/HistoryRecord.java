/*
 * Holds one import-history entry as six string fields with getters and setters. Equality and hash
 * code both cover all six fields, including time, so two records match only when every field
 * matches. Serializable lets a whole record be stored.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.plugins.lastimportlist;

import java.io.Serializable;
import java.util.Objects;

/** One dimension import in the import history: model, dimension, user, file and time; equal records are one. */
public class HistoryRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private String modelId;
    private String dimensionName;
    private String dimensionId;
    private String userId;
    private String fileName;
    private String time;

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getDimensionName() {
        return dimensionName;
    }

    public void setDimensionName(String dimensionName) {
        this.dimensionName = dimensionName;
    }

    public String getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(String dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    /**
     * Any field may be null: Objects.equals treats two nulls as equal, so records with the same
     * missing fields still match. Instances of subclasses pass the instanceof check as well.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof HistoryRecord)) {
            return false;
        }
        HistoryRecord other = (HistoryRecord) o;
        return Objects.equals(modelId, other.modelId)
                && Objects.equals(dimensionName, other.dimensionName)
                && Objects.equals(dimensionId, other.dimensionId)
                && Objects.equals(userId, other.userId)
                && Objects.equals(fileName, other.fileName)
                && Objects.equals(time, other.time);
    }

    /**
     * Hashes exactly the fields equals compares, so equal records land in the same bucket. A
     * record whose field is changed after it is put into a hash set or map key can no longer be
     * found there.
     */
    @Override
    public int hashCode() {
        return Objects.hash(modelId, dimensionName, dimensionId, userId, fileName, time);
    }
}
