/*
 * Gives silent members on float report lines a temporary place in the sheet, then turns them into
 * saved members. setTempMember builds a temporary member with a number from the code rule and
 * attaches it to a cell. Later, checkAndSaveMember scans sheet 0 for those temporary members and
 * works out the parent each one should go under. It also merges members that share a name under
 * one parent, then saves each parent's group through FloatLogicImpl.saveMember.
 */
package kd.fi.bcm.formplugin.report.floatreport;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.MembAddPositionEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.formplugin.util.CodeRuleUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

public class FloatSilentMemImpl {

    private static String TEMPSIGN = "tempM";

    /**
     * Puts a temporary member, numbered by the code rule, into the cell.
     *
     * @param bn
     * @param cell
     * @param dimMsg
     * @param input
     * @return false when the line has no member to add to
     */
    public static boolean setTempMember(BasePointInnerLineInfo bn, Cell cell, Pair<String, String> dimMsg, String input){
        // The member the float line adds to; without one there is nothing to number against, so no
        // temporary member is made.
        DimMember addtomember = (DimMember) bn.getMemberAddOf();
        if(addtomember == null){
            return false;
        }
        // dimMsg.p2 is a dimension number, mapped to its entity so the code rule of that dimension
        // gives the next number.
        String number = CodeRuleUtil.getCodeRuleNumberWithDim(DimEntityNumEnum.getEntieyNumByNumber(dimMsg.p2),
                "createtime", addtomember);

        IDimension dim = new Dimension(dimMsg.p1, dimMsg.p2, null);
        // The typed input is used both as the name and as the third constructor argument.
        IDimMember memb = new DimMember(input, number, input, dim);
        // The temp flag is the marker checkAndSaveMember looks for; the member is only in the cell
        // until then.
        memb.setTemp(true);
        cell.addDim2UserObject(memb);
        return true;
    }

    public static void checkAndSaveMember(long modelID, SpreadManager sm) {
        // With the global silent-member switch off, temporary members are left unsaved and stay
        // temp.
        if(!ConfigServiceHelper.getGlobalBoolParam(ConfigEnum.IS_SILENTMEM.getNumber()))return;

        // Caches the parent id per float line, so the member tree is looked up once per line, not
        // once per cell.
        Map<BasePointInnerLineInfo, Long> parentids = new HashMap<>();
        // Row is the parent id, column the member name, value the member number.
        Table<Long, String, String> memberMsgs = HashBasedTable.create();
        Map<Long, String> idToDim = new HashMap<>();
        // The add position is kept per parent, taken from the float line that gave the parent.
        Map<String, Integer> poMap = new HashMap<>(1);

        sm.getBook().getSheet(0).iteratorCells(cell -> {
            if(cell.getMemberFromUserObject() != null){
                cell.getMemberFromUserObject().forEach(m -> {
                    if(m.isTemp()){
                        // A cell covered by no float line, or by several, is skipped and its
                        // members keep the temp flag.
                        BasePointInnerLineInfo[] in = TemplateFloatUtil.findInnerInfoFromFolatSetting(sm,cell.getRow(),cell.getCol());
                        if(in.length == 1){
                            BasePointInnerLineInfo bpn = in[0];
                            long parentid;
                            if(parentids.containsKey(bpn)){
                                parentid = parentids.get(bpn);
                            } else {
                                IDimMember addof= bpn.getMemberAddOf();
                                // A DirectChild line adds under the add-of member itself; any
                                // other position adds beside it, under its parent, which is read
                                // from the model's member tree.
                                if(bpn.getAddPositionEnum() == MembAddPositionEnum.DirectChild){
                                    parentid = addof.getId();
                                }else{
                                    parentid = MemberReader.findMemberById(modelID,
                                            DimEntityNumEnum.getEntieyNumByNumber(addof.getDimension().getNumber()),
                                            addof.getId()).getParent().getId();
                                }
                                parentids.put(bpn, parentid);
                                idToDim.put(parentid,addof.getDimension().getNumber());
                                // remember the add position of the float line
                                poMap.put(String.valueOf(parentid), bpn.getAddPositionEnum().getVal());
                            }
                            // Two cells under parent 100 holding "Cash" with numbers N1 and N2 end
                            // up both with N1, so they are saved as one member.
                            if(memberMsgs.contains(parentid,m.getName())){
                                m.setNumber(memberMsgs.get(parentid,m.getName()));
                            }else {
                                memberMsgs.put(parentid,m.getName(),m.getNumber());

                            }
                            // Cleared so a later scan does not save the member again.
                            m.setTemp(false);
                        }
                    }
                });
            }
        });

        memberMsgs.rowKeySet().forEach(r -> {
            // save the tempmember list
            Map<String, String> ms = memberMsgs.row(r);
            Map<String, String> numToName = new HashMap<>();
            Integer position = poMap.get(String.valueOf(r));
            // saveMember takes number-to-name, so the name-keyed row is inverted.
            ms.forEach((name, num) -> numToName.put(num,name));
            FloatLogicImpl.saveMember(modelID,idToDim.get(r),numToName,r,position);
        });
    }
}
