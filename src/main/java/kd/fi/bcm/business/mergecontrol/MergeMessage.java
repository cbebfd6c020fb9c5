package kd.fi.bcm.business.mergecontrol;

import kd.bos.dataentity.resource.ResManager;

/** Messages of merge control. */
public enum MergeMessage {

    /** Format with the scheme name: the organisation now shows the data of that scheme. */
    TIP_SCHEMA("MergeMessage_0", "已切换到合并方案“%s”。");

    private final String key;
    private final String text;

    MergeMessage(String key, String text) {
        this.key = key;
        this.text = text;
    }

    public String getText() {
        return ResManager.loadKDString(text, key, "fi-bcm-business");
    }
}
