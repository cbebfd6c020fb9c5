package kd.fi.bcm.business.integration.util;

/** The data types (member field "datatype") of the members of one dimension of a model, read when first asked for and kept. */
public class DataTypeCacheInfo {

    /** member number -> data type index ("" when the member sets none). */
    final java.util.Map<String, String> numberToIndex = new java.util.concurrent.ConcurrentHashMap<>();
}
