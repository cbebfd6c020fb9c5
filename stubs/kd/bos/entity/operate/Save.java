// Stand-in for the host platform: the save operation of a form or list (the source of operation events).
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;

public class Save {
    private final String operateKey;
    private final String entityId;
    private OperateOption option = OperateOption.create();

    public Save(String operateKey, String entityId) {
        this.operateKey = operateKey;
        this.entityId = entityId;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getEntityId() {
        return entityId;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }
}
