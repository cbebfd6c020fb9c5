/*
 * The tasks of a merge, each a lower-case code with a display text: report calculation,
 * translation, merge summary, contribution and one-key merge.
 */
package kd.fi.bcm.common.enums;

public enum MergeTaskTypeEnum {
    Calculate("calculate", "报表计算"),
    Convert("convert", "折算"),
    MergeSum("mergesum", "合并汇总"),
    Contribution("contribution", "贡献"),
    OneKeyMerge("onekeymerge", "一键合并");

    public final String code;
    public final String text;

    MergeTaskTypeEnum(String code, String text) {
        this.code = code;
        this.text = text;
    }

    public String getCode() {
        return code;
    }

    public String getText() {
        return text;
    }
}
