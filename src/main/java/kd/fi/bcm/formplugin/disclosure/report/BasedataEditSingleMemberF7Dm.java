/*
 * Single-member F7 picker for the form fidm_singlemember; on the fidm_disc_variable view's
 * membervalue field it lists the current dimension entity instead of the inherited base entity.
 */
package kd.fi.bcm.formplugin.disclosure.report;

import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;

public class BasedataEditSingleMemberF7Dm  extends BasedataEditSingleMemberF7{

    @Override
    public String getFormId() {
        return "fidm_singlemember";
    }

    @Override
    public String getBaseEntityId() {

        // 披露变量的成员值字段直接使用当前维度实体
        if ("membervalue".equals(getFieldKey()) && "fidm_disc_variable".equals(view.getEntityId())){
            return this.entity;
        }

        return super.getBaseEntityId();
    }
}
