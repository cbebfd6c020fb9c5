/*
 * Tests the three factory methods of ModelTransferParam. Each sets its own transfer type and
 * rejects incomplete input with IllegalArgumentException. Export needs a source model id above
 * zero, local copy a target number and name, and remote copy also needs the remote site, account,
 * user and password.
 */
package kd.fi.bcm.formplugin.model.transfer;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Set;

import org.junit.Test;

import kd.fi.bcm.formplugin.model.transfer.core.ModelTransferType;

public class ModelTransferParamTest {

    /**
     * A shared empty map passed for every map argument these tests leave unused.
     */
    private static final HashMap<String, Set<Long>> NONE = new HashMap<>();

    // ---- export: a real source model is required

    @Test
    public void exportNeedsAPositiveSourceModel() {
        // 5 is any positive id; the other arguments are given neutral values.
        assertEquals(ModelTransferType.EXPORT, ModelTransferParam.buildForExport(5L, false, NONE, "key", "", NONE).getTransferType());
    }

    @Test(expected = IllegalArgumentException.class)
    public void exportOfModelZeroIsRejected() {
        // 0 is the boundary: the source id must be strictly positive.
        ModelTransferParam.buildForExport(0L, false, NONE, "key", "", NONE);
    }

    // ---- local copy: target number and name are required

    @Test
    public void localCopyCarriesTheTarget() {
        ModelTransferParam p = ModelTransferParam.buildForLocalCopy(5L, "M2", "Model two", true, NONE, "", NONE);
        assertEquals(ModelTransferType.LOCAL_COPY, p.getTransferType());
        assertEquals("M2", p.getTargetModelNumber());
        assertEquals("Model two", p.getTargetModelName());
    }

    @Test(expected = IllegalArgumentException.class)
    public void localCopyWithoutTargetNameIsRejected() {
        // An empty target name is rejected just as a missing one would be.
        ModelTransferParam.buildForLocalCopy(5L, "M2", "", true, NONE, "", NONE);
    }

    // ---- remote copy: site, account, user and password are required too

    @Test
    public void remoteCopyCarriesTheRemoteSite() {
        ModelTransferParam p = ModelTransferParam.buildForRemoteCopy(5L, "M2", "Model two", false,
                "https://remote", "acct", "13800000000", "pw", NONE, true, "", "app", "apppw", NONE);
        assertEquals(ModelTransferType.REMOTE_COPY, p.getTransferType());
        assertEquals("https://remote", p.getRemoteSiteUrl());
    }

    @Test(expected = IllegalArgumentException.class)
    public void remoteCopyWithoutPasswordIsRejected() {
        // The same call as the passing one above except for an empty password.
        ModelTransferParam.buildForRemoteCopy(5L, "M2", "Model two", false,
                "https://remote", "acct", "13800000000", "", NONE, true, "", "app", "apppw", NONE);
    }
}
