package kd.fi.bcm.business.util;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Turns the organisation and currency of a data address into the members the data is stored
 * under: the relative currencies EC and DC (the organisation's own currency) and PC (the currency
 * of the organisation's parent) become the actual currency numbers.
 */
public class TransMemberUtil {

    public static final String EC = "EC";
    public static final String DC = "DC";
    public static final String PC = "PC";

    private TransMemberUtil() {
    }

    /**
     * Organisation number and actual currency number of the organisation with the given id in the
     * model (given by id or number); yearId and periodId are not needed for the currency (0 for
     * none). An unknown organisation keeps the currency as given and has a null number.
     */
    public static Pair<String, String> transOrgAndCurbyOrgId(Object model, Long orgId, String processNumber,
            String currencyNumber, long yearId, long periodId) {
        String modelNumber = model instanceof String ? (String) model
                : MemberReader.findModelNumberById(((Number) model).longValue());
        IDNumberTreeNode org = orgId == null ? null : MemberReader.findEntityMemberById(modelNumber, orgId);
        if (org == null || org == IDNumberTreeNode.NotFoundTreeNode) {
            return Pair.onePair(null, currencyNumber);
        }
        return Pair.onePair(org.getNumber(), actualCurrency(org, currencyNumber));
    }

    /** As transOrgAndCurbyOrgId, for an organisation node at hand. */
    public static Pair<String, String> getTransOrgAndCurbyOrgId(IDNumberTreeNode org, Object modelId,
            String processNumber, String currencyNumber) {
        if (org == null || org == IDNumberTreeNode.NotFoundTreeNode) {
            return Pair.onePair(null, currencyNumber);
        }
        return Pair.onePair(org.getNumber(), actualCurrency(org, currencyNumber));
    }

    private static String actualCurrency(IDNumberTreeNode org, String currencyNumber) {
        if (EC.equalsIgnoreCase(currencyNumber) || DC.equalsIgnoreCase(currencyNumber)) {
            return org.getCurrency() == null ? currencyNumber : org.getCurrency();
        }
        if (PC.equalsIgnoreCase(currencyNumber)) {
            IDNumberTreeNode parent = org.getParent();
            return parent == null || parent.getCurrency() == null ? currencyNumber : parent.getCurrency();
        }
        return currencyNumber;
    }

    /**
     * The process number as the data trace reads it: the process of the data itself. Trace reads
     * address stored data, so the number is passed on as it is.
     */
    public static String toNEProcess(String processNumber) {
        return processNumber;
    }
}
