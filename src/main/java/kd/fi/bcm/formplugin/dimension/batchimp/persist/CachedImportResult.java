/*
 * Holds the result of a dimension import in a form that can be stored and restored: model,
 * dimension, member entity, import start time and the member objects. serialize turns the whole
 * object into a Base64 string through SerializationUtils, and deserialize reverses it. buildKey
 * makes the lookup key used to register stores per user and dimension.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.persist;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;

public class CachedImportResult implements Serializable {

    private long modelId;

    private long dimensionId;

    private String memberEntityId;

    private Date importBeginTime;
    final List<DynamicObject> allMembers;

    public CachedImportResult(long modelId, long dimensionId, String memberEntityId, Date importBeginTime, Collection<DynamicObject> allMembers) {
        this.modelId = modelId;
        this.dimensionId = dimensionId;
        this.memberEntityId = memberEntityId;
        this.importBeginTime = importBeginTime;
        // Copies the incoming collection, so later changes to the caller's collection do not
        // change this result.
        this.allMembers = new ArrayList<>(allMembers);
    }

    public String serialize() {
        return SerializationUtils.serializeToBase64(this);
    }

    /**
     * The cast throws ClassCastException if the string holds an object of another type.
     */
    public static CachedImportResult deserialize(String serializeStr) {
        return (CachedImportResult) SerializationUtils.deSerializeFromBase64(serializeStr);
    }

    public long getModelId() {
        return modelId;
    }

    public long getDimensionId() {
        return dimensionId;
    }

    public String getMemberEntityId() {
        return memberEntityId;
    }

    public Date getImportBeginTime() {
        return importBeginTime;
    }

    public Collection<DynamicObject> getAllMembers() {
        return allMembers;
    }

    /**
     * The key includes the current request's user id, so one model, dimension and entity pair
     * gives a different key per user. For example, user 10, model 1, dimension 2 and entity e give
     * "uid: 10|modelid:1|dimensionid:2|entity:e".
     */
    public static String buildKey(long modelId,
                                  long dimensionId,
                                  String memberEntityName) {
        return String.format("uid: %s|modelid:%s|dimensionid:%s|entity:%s",
                RequestContext.getOrCreate().getUserId(),
                modelId, dimensionId, memberEntityName);
    }


}
