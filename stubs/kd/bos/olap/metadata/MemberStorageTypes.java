// Stand-in for the host platform: how the multidimensional store keeps a member's values.
package kd.bos.olap.metadata;

public enum MemberStorageTypes {
    /** Values are stored. */
    Stored,
    /** Values are computed when read, never stored. */
    DynamicCalc
}
