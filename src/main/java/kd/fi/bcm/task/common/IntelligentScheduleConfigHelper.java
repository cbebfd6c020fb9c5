/*
 * Registers schedule plan operators by dispatch type number. At class load, each OperatorConfig
 * constant is turned into a triple of localized name, config form id and operator supplier.
 * Callers look up a type to get a fresh operator, its config form id or its display name. Types
 * that are not registered yield null for the operator and form id and false from isUpdated. For
 * their name, the lookup falls back to DispatchTypeEnum, or to an empty string.
 */
package kd.fi.bcm.task.common;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import kd.fi.bcm.common.enums.DispatchTypeEnum;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;
import kd.fi.bcm.task.integration.DataIntegrationOperator;

import org.apache.commons.lang3.tuple.Triple;

/**
 * Registry of schedule plan operators by dispatch type.
 * <p>
 * Please register the extension strategy class here when adding an extension strategy.
 */
public class IntelligentScheduleConfigHelper {

    /**
     * Keyed by each constant's number. The left name is loaded once, in the language current at
     * class load. If two constants share a number, the later one overwrites the earlier.
     */
    private static final Map<String, Triple<String, String, Supplier<ISchedulePlanOperator>>>
            DISPATCH_TYPE_TO_OPERATOR = new HashMap<>(16);

    static {
        for (OperatorConfig operatorConfig : OperatorConfig.values()) {
            DISPATCH_TYPE_TO_OPERATOR.put(operatorConfig.number, Triple.of(operatorConfig.name.loadKDString(),
                    operatorConfig.fromId, operatorConfig.operatorSupplier));
        }
    }

    public static ISchedulePlanOperator getStrategyNew(String operatorType) {
        Triple<String, String, Supplier<ISchedulePlanOperator>> triple = DISPATCH_TYPE_TO_OPERATOR.get(operatorType);
        // The supplier runs on every call. For INTEGRATION, each call builds a new anonymous
        // DataIntegrationOperator subclass, so callers never share an operator instance.
        return triple == null ? null : triple.getRight().get();
    }

    /**
     * True only for types registered from OperatorConfig. A type known only to DispatchTypeEnum
     * returns false.
     */
    public static boolean isUpdated(String operatorType) {
        return DISPATCH_TYPE_TO_OPERATOR.containsKey(operatorType);
    }

    /**
     * get operator name
     *
     * @param operatorType operator number
     * @return the localization name of operator
     */
    public static String getOperatorName(String operatorType) {
        Triple<String, String, Supplier<ISchedulePlanOperator>> triple = DISPATCH_TYPE_TO_OPERATOR.get(operatorType);
        if (triple != null) {
            // Resolve the localized name per call so it follows the current user's language.
            for (OperatorConfig operatorConfig : OperatorConfig.values()) {
                if (operatorConfig.number.equals(operatorType)) {
                    return operatorConfig.name.loadKDString();
                }
            }
        }
        // An unregistered type falls back to DispatchTypeEnum's name, and to an empty string when
        // that lookup gives null.
        return triple != null ? triple.getLeft()
                : Optional.ofNullable(DispatchTypeEnum.getDispatchTypeEnum(operatorType))
                .map(DispatchTypeEnum::getName).orElseGet(() -> "");
    }

    public static String getConfigFormId(String operatorType) {
        Triple<String, String, Supplier<ISchedulePlanOperator>> triple = DISPATCH_TYPE_TO_OPERATOR.get(operatorType);
        // For example, the INTEGRATION dispatch value maps to "bcm_scheduleintegration".
        // Unregistered types give null.
        return triple == null ? null : triple.getMiddle();
    }

    /**
     * Adding a constant here is enough to register a new operator, because the static block walks
     * values().
     */
    enum OperatorConfig {
        /**
         * integration operator
         */
        INTEGRATION(DispatchTypeEnum.INTEGRATION.getValue(), DispatchTypeEnum.INTEGRATION.getNameBridge(), "bcm_scheduleintegration", () -> new DataIntegrationOperator() {
        });

        private final String number;
        private final MultiLangEnumBridge name;
        private final String fromId;
        private final Supplier<ISchedulePlanOperator> operatorSupplier;

        OperatorConfig(String number, MultiLangEnumBridge name, String fromId, Supplier<ISchedulePlanOperator> operatorSupplier) {
            this.number = number;
            this.name = name;
            this.fromId = fromId;
            this.operatorSupplier = operatorSupplier;
        }
    }
}
