package kd.fi.bcm.formplugin.report.cache;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;

/**
 * The data types of the members of one dimension of a model (member field "datatype"), read when
 * first asked for and kept.
 */
public class DataTypeAcctCacheInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private long modelId;
    private String entityName;
    private String dimNumber;
    private final Map<String, String> numberToIndex = new HashMap<>();

    public DataTypeAcctCacheInfo() {
    }

    public DataTypeAcctCacheInfo(long modelId, String entityName, String dimNumber) {
        this.modelId = modelId;
        this.entityName = entityName;
        this.dimNumber = dimNumber;
    }

    /** The data type of the member (null when the member sets none). */
    public DataTypeEnum getMemberDataTypeEnum(String memberNumber, String modelNumber) {
        if (memberNumber == null) {
            return null;
        }
        String index = numberToIndex.computeIfAbsent(memberNumber, n -> {
            String model = modelNumber != null ? modelNumber : MemberReader.findModelNumberById(modelId);
            IDNumberTreeNode node = MemberReader.findMemberByNumber(model, dimNumber, n);
            Object v = node == IDNumberTreeNode.NotFoundTreeNode ? null : node.getProperty("datatype");
            return v == null ? "" : v.toString();
        });
        return index.isEmpty() ? null : DataTypeEnum.getDataTypeEnumByIndex(index);
    }

    public String getEntityName() {
        return entityName;
    }
}
