/*
 * Gives the fixed numbers of a model's preset dimensions as string constants, and the preset
 * members of the rule dimension. It has only static fields and a private constructor, so it is
 * never instantiated.
 */
package kd.fi.bcm.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Numbers of the preset dimensions of a model.
 */
public class PresetConstant {

    public static final String ENTITY_DIM = "Entity";
    public static final String PERIOD_DIM = "Period";
    public static final String FY_DIM = "Year";
    public static final String CURRENCY_DIM = "Currency";
    public static final String SCENE_DIM = "Scenario";
    public static final String PROCESS_DIM = "Process";
    public static final String MYCOMPANY_DIM = "MyCompany";
    public static final String AUDITTRIAL_DIM = "AuditTrail";
    public static final String INTERNALCOMPANY_DIM = "InternalCompany";
    public static final String CHANGETYPE_DIM = "ChangeType";
    public static final String ACCOUNT_DIM = "Account";
    /**
     * The rule dimension's number is "MultiGAAP". RULE_MEMS uses this constant as its first
     * member, so changing it changes that list too.
     */
    public static final String RULE_DIM = "MultiGAAP";
    public static final String DATASORT_DIM = "DataSort";
    public static final String DATATYPE_DIM = "DataType";

    /** Preset members of the rule dimension: its root, then the default rule. */
    public static final List<String> RULE_MEMS = Collections.unmodifiableList(Arrays.asList(RULE_DIM, "PRCGAAP"));

    private PresetConstant() {
    }
}
