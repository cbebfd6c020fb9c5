/*
 * Carries one base-data member loaded for import, plus its parent number. getId reads the "id"
 * entry and yields 0 when absent, which the validator treats as unresolved.
 */
package kd.fi.bcm.formplugin.impexport;

import kd.fi.bcm.business.template.model.DynaEntityObject;

/**
 * 基础资料维度加载数据模型
 */
public class ImpBaseDataModel extends DynaEntityObject {

    /**
     * 父节点编码
     */
    private String parentNum;

    public String getParentNum() {
        return parentNum;
    }

    public void setParentNum(String parentNum) {
        this.parentNum = parentNum;
    }

    @Override
    public long getId() {
        return (Long) this.getOrDefault("id", 0L);
    }
}
