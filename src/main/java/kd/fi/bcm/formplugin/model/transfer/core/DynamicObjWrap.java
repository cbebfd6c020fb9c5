/*
 * Wraps a DynamicObject together with extra values stored beside it. These are the parent record's
 * key, kept for non-root entity rows, and the id lists of multi-select basedata properties keyed
 * by property.
 */
package kd.fi.bcm.formplugin.model.transfer.core;

import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.util.CollectionUtils;

/**
 * 包装动态对象，增加需要存储的结构属性值。
 *
 */
public class DynamicObjWrap {

    /*
     * 数据对象，存储普通属性
     */
    private DynamicObject value;

    /*
     * 只适用于非根实体，保存父实体的主键
     */
    private String parentPk = null;

    /*
     * 用于辅助存储多选基础资料的属性值
     */
    private Map<MulBasedataProp, List<String>> mulBasedataIds = new HashMap<>(2);

    public DynamicObjWrap(DynamicObject value) {
        this.value = value;
    }

    public DynamicObjWrap(DynamicObject value, String parentPk) {
        this.value = value;
        this.parentPk = parentPk;
    }

    public DynamicObject getValue() {
        return value;
    }

    public void setValue(DynamicObject value) {
        this.value = value;
    }

    public String getParentPk() {
        return parentPk;
    }

    public void setParentPk(String parentPk) {
        this.parentPk = parentPk;
    }

    /**
     * Returns the live map, so callers see entries added later and can change it directly.
     */
    public Map<MulBasedataProp, List<String>> getMulBasedataIds() {
        return mulBasedataIds;
    }

    public void addMultiPropEntry(MulBasedataProp prop, List<String> baseDataIds) {
        // Rejects a null property or an empty id list with IllegalStateException; adding the same
        // property again replaces its earlier list.
        Preconditions.checkState(Objects.nonNull(prop) && !CollectionUtils.isEmpty(baseDataIds));
        mulBasedataIds.put(prop, baseDataIds);
    }
}
