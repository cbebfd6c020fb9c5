/*
 * Converts dimension and member data from business models, dynamic objects, tree nodes and member
 * numbers into the spreadsheet model types IDimension and IDimMember, and into Member. Conversions
 * from tree nodes reuse one DimMember per dimension and member number within the current thread,
 * so the name seen first for a key is the one returned afterwards.
 */
package kd.fi.bcm.formplugin.util;

import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.scheme.SimpleIDNumberTreeNode;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

public class ObjectConvertUtils {

    /**
     * 将业务维度数据转换为IDimension
     *
     * @param d
     * @return
     */
    public static IDimension toIDimension(Dimension d) {
        // The short number is carried over only in this overload; the other IDimension conversions
        // pass null.
        return new kd.fi.bcm.spread.model.Dimension(d.getName(), d.getNumber(), d.getShortNumber());
    }

    public static IDimMember toDimMember(Member m, IDimension dim) {
        return new DimMember(m.getName(), m.getNumber(), null, dim);
    }

    /**
     * IDNumberTreeNode转换为IDimMember，按维度与成员编码在线程缓存中复用
     *
     * @param m
     * @param dim
     * @return
     */
    public static IDimMember toDimMember(IDNumberTreeNode m, IDimension dim) {
        // Cached under "dimNumber->memberNumber"; both tree-node overloads use this key format, so
        // nodes of either type with the same numbers share one instance within a thread.
        return ThreadCache.get(dim.getNumber() + "->" + m.getNumber(), () -> new DimMember(m.getName(), m.getNumber(), null, dim));
    }

    public static IDimMember toDimMember(SimpleIDNumberTreeNode m, IDimension dim) {
        return ThreadCache.get(dim.getNumber() + "->" + m.getNumber(), () -> new DimMember(m.getName(), m.getNumber(), null, dim));
    }

    /**
     * 动态对象类型转换 IDimension
     *
     * @param dimDyna
     * @return
     */
    public static IDimension toIDimension(DynamicObject dimDyna) {

        // Prefers the dimension.name and dimension.number properties when the object's type
        // defines them, else its own name and number.
        String name = dimDyna.getDynamicObjectType().getProperties().containsKey("dimension.name")
                ? dimDyna.getString("dimension.name") : dimDyna.getString("name");

        String number = dimDyna.getDynamicObjectType().getProperties().containsKey("dimension.number")
                ? dimDyna.getString("dimension.number") : dimDyna.getString("number");

        return new kd.fi.bcm.spread.model.Dimension(name, number, null);
    }

    public static IDimension toIDimension(SimpleIDNumberTreeNode member) {
        String number = member.getDimNum();
        // The dimension name comes from the model's number-to-name map; an unknown number gives a
        // null name.
        Map<String, String> map = MemberReader.getDimNumberMapNameById(member.getModelId());
        return new kd.fi.bcm.spread.model.Dimension(map.get(number), number, null);
    }


    /**
     * 动态对象类型转换 IDimMember
     *
     * @param m
     * @param dim
     * @return
     */
    public static IDimMember toDimMember(DynamicObject m, IDimension dim) {
        // simplename is read only when the entity type defines it, else null is passed.
        return new DimMember(m.getString("name"), m.getString("number"), m.getDataEntityType().getProperties().containsKey("simplename") ? m.getString("simplename") : null, dim);
    }

    public static Member toMember(DynamicObject m) {
        Member mr = new Member();
        mr.setId(m.getLong("id"));
        mr.setName(m.getString("name"));
        mr.setNumber(m.getString("number"));
        return mr;
    }

    public static Member toMember(IDNumberTreeNode m) {
        Member mr = new Member();
        mr.setId(m.getId());
        mr.setName(m.getName());
        mr.setNumber(m.getNumber());
        return mr;
    }

    public static IDimMember toDimMember(String memNum, long modelId, IDimension dimension) {
        IDNumberTreeNode node = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelId), dimension.getNumber(), memNum);
        // The node is looked up with the full number, but the simple-name map is keyed by the part
        // after a single colon: "A:B" looks up "B", while a number with no colon or several colons
        // is used whole.
        if(memNum.split(":").length == 2){
            memNum = memNum.split(":")[1];
        }
        String simpleName = MemberReader.getMemberNumber2SimpleNameMap(modelId, dimension.getNumber()).get(memNum);
        return new DimMember(node.getName(), node.getNumber(), simpleName, dimension);
    }
}
