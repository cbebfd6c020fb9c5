/*
 * Holds a list of dynamic list columns. Subclasses fill it in their constructors by passing
 * caption and field pairs to createListColumn and appending each result.
 */
package kd.fi.bcm.formplugin.dimension.vo;

import java.util.ArrayList;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;

/**
 * Description 基类Columns 动态混合列实现
 */
public class BaseColumns extends ArrayList<IListColumn> {
    private static final long serialVersionUID = 1L;

    /**
     * Expects arr[0] as the caption and arr[1] as the field name, which also becomes the list
     * field key. The key is "key" plus the field, so "aggoprt" gives "keyaggoprt". Only a field
     * named "number" gets a hyperlink.
     */
    protected ListColumn createListColumn(String[] arr) {
        ListColumn listColumn = new ListColumn();
        listColumn.setCaption(new LocaleString(arr[0]));
        listColumn.setClassName("className");
        listColumn.setFieldName(arr[1]);
        listColumn.setKey("key" + arr[1]);
        listColumn.setListFieldKey(arr[1]);
        listColumn.setSeq(2);
        listColumn.setVisible(11);
        if ("number".equals(listColumn.getFieldName())) {
            listColumn.setHyperlink(true);
        }
        return listColumn;
    }
}
