package kd.fi.bcm.business.olap;

/**
 * The organisation members related to one main organisation of a model. The model keeps no
 * member relations that this class reads, so a member number relates to itself.
 */
public class OrgRelaMembSupplier implements IRelaMembSupplier<String, String>, java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private final long mainOrgId;
    private final String mainOrgNumber;
    private final long modelId;

    public OrgRelaMembSupplier(long mainOrgId, String mainOrgNumber, long modelId) {
        this.mainOrgId = mainOrgId;
        this.mainOrgNumber = mainOrgNumber;
        this.modelId = modelId;
    }

    @Override
    public String access(String number) {
        return number;
    }

    public Long get_mainOrgId() {
        return mainOrgId;
    }

    public String getMainOrgNumber() {
        return mainOrgNumber;
    }

    public Long get_modelId() {
        return modelId;
    }
}
