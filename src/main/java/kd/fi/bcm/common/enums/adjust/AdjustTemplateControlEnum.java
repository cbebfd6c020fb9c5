/*
 * Names the input controls of the adjustment template by field key and display name. It turns them
 * into a plain key list or into list-view columns, both in declaration order.
 */
package kd.fi.bcm.common.enums.adjust;

import java.util.ArrayList;
import java.util.List;

public enum AdjustTemplateControlEnum {
    BUSSINESS_TYPE("bussnesstype", "业务类型"),
    BALANCE_TYPE("balancetype", "平衡类型"),
    LINK_CREATE_TYPE("linkcreatetype", "联动生成类型"),
    MULTIPLE_CURRENCY("multiplecurrency", "多币种预算"),
    EXECUTEORDER("executeorder", "执行顺序");

    public final String number;
    public final String name;

    AdjustTemplateControlEnum(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    /** The input controls of the adjustment template. */
    public static List<String> getNumbers() {
        List<String> list = new ArrayList<>();
        for (AdjustTemplateControlEnum e : values()) {
            // Builds a new list on each call, so callers may change it without affecting the enum.
            list.add(e.number);
        }
        return list;
    }

    /** The list columns for the controls, keyed by field (the execution order a decimal column). */
    public static List<kd.bos.list.ListColumn> getListColumn() {
        List<kd.bos.list.ListColumn> columns = new ArrayList<>();
        for (AdjustTemplateControlEnum e : values()) {
            // Only the execution order gets a decimal column; the other four keep the plain type.
            // Key and list field key are both set to the field number, so each column binds to the
            // field of the same name.
            kd.bos.list.ListColumn column = e == EXECUTEORDER ? new kd.bos.list.DecimalListColumn() : new kd.bos.list.ListColumn();
            column.setKey(e.number);
            column.setListFieldKey(e.number);
            column.setCaption(new kd.bos.dataentity.entity.LocaleString(e.name));
            columns.add(column);
        }
        return columns;
    }
}
