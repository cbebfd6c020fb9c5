package kd.fi.bcm.business.util;

import java.util.List;
import java.util.Set;

public class EffectCombChecker {
    private List<Object> atCWPNums;
    private Set<String> atInputNums;

    public EffectCombChecker(long modelId) {
        // modelId
    }

    public boolean checkCWP(String bpNum, String atNum) {
        // PENDING formplugin/report/style/LockSheetLogic.java:109
        return false;
    }

    public boolean checkWPforRpt(String bpNum, String atNum) {
        // PENDING formplugin/report/style/LockSheetLogic.java:112
        return false;
    }

    public List<Object> getAtCWPNums() {
        return atCWPNums;
    }

    public boolean checkBpCanWrite(boolean isLeaf, String bpNum) {
        // PENDING formplugin/report/style/LockSheetLogic.java:120
        return false;
    }

    public boolean checkAtCanWrite(String atNum) {
        // PENDING formplugin/report/style/LockSheetLogic.java:121
        return false;
    }

    public Set<String> getAtInputNums() {
        return atInputNums;
    }

}
