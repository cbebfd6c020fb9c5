package kd.fi.bcm.business.dimension.basedata;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.template.model.FilterDimMember;
import kd.fi.bcm.business.template.model.MembProperty;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;

public class MultiF7Results {
    private String showText;
    private List<MultiF7Result> list;
    private String memberSettingForMDQA;

    public MultiF7Results() {
    }

    public static kd.fi.bcm.business.dimension.basedata.MultiF7Results buildMultiF7Results(DynamicObjectCollection arg0, long arg1) {
        // TODO behaviour
        return null;
    }

    public static kd.fi.bcm.business.dimension.basedata.MultiF7Results buildMultiF7Results(String[] arg0, long arg1, String arg2) {
        // TODO behaviour
        return null;
    }

    public static kd.fi.bcm.business.dimension.basedata.MultiF7Results buildParam(DynamicObjectCollection arg0) {
        // TODO behaviour
        return null;
    }

    public static kd.fi.bcm.business.dimension.basedata.MultiF7Results buildParam(DynamicObjectCollection arg0, long arg1) {
        // TODO behaviour
        return null;
    }

    public static kd.fi.bcm.business.dimension.basedata.MultiF7Results buildParam(List<Member> arg0, long arg1) {
        // TODO behaviour
        return null;
    }

    public static kd.fi.bcm.business.dimension.basedata.MultiF7Results buildParam(long arg0, List<DynaMembScopeInfo> arg1) {
        // TODO behaviour
        return null;
    }

    public static kd.fi.bcm.business.dimension.basedata.MultiF7Results buildParam(List<MembProperty> arg0, long arg1, boolean arg2) {
        // TODO behaviour
        return null;
    }

    public static kd.fi.bcm.business.dimension.basedata.MultiF7Results buildParamForFd(List<FilterDimMember> arg0, long arg1) {
        // TODO behaviour
        return null;
    }

    public List<MultiF7Result> getList() {
        return list;
    }

    public String getMemberSettingForMDQA() {
        return memberSettingForMDQA;
    }

    public String getShowText() {
        return showText;
    }

    public String getShowText(boolean arg0) {
        // TODO behaviour
        return null;
    }

    public List<Map<String,String>> toList() {
        // TODO behaviour
        return null;
    }
}
