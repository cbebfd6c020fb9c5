package kd.fi.bcm.business.olap;

/**
 * The currency an organisation of a model keeps its entity-currency (EC) data under: its own
 * currency member (null when it has none).
 */
public class OrgECTranSupplier implements IRelaMembSupplier<String, String>, java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private final long modelId;

    public OrgECTranSupplier(long modelId) {
        this.modelId = modelId;
    }

    @Override
    public String access(String orgNumber) {
        return kd.fi.bcm.common.cache.MemberReader.findEntityMemberByNum(kd.fi.bcm.common.cache.MemberReader.findModelNumberById(modelId), orgNumber).getCurrency();
    }

    public long getModelId() {
        return modelId;
    }
}
