/*
 * Input transfer component for bcm_chkformulasetting that remaps ids after the inherited key and
 * property handling. For the memberrange entry it replaces memberid with the key returned by the
 * PKExchanger. On the bill head it checks the left and right formulas for Xdm sub-formulas.
 * transferId rewrites the member and custom property value ids inside each one's
 * extendsmdfieldvalue condition. The rebuilt formula is then stored both in the formula field and
 * in its temp copy.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.input;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkFormulaServiceHelper;
import kd.fi.bcm.business.script.CommonFormulaModel;
import kd.fi.bcm.business.script.XdmExpressionGenerator;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.RecordLocator;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

import org.apache.commons.collections.CollectionUtils;

/**
 * 校验公式设置
 */
@TransferComponent(entityNumber = "bcm_chkformulasetting")
public class CHKFormulaInputComponent extends CommonBillInputComponent {

    public CHKFormulaInputComponent(TransferContext transferContext, EntityName entityName, PKExchanger pkExchanger, List<DynamicObjWrap> billOrEntries) {
        super(transferContext, entityName, pkExchanger, billOrEntries);
    }

    @Override
    public void updateEntityReferPK() {
        super.updateEntityReferPK();
        // Only the memberrange entry is remapped here, after the base class has already updated
        // the primary and reference keys.
        if("memberrange".equals(entityName.getEntryName())){
            iteratorBatchProcess(obj -> {
                DynamicObject x=obj;
                // The locator is this row with its primary key; Optional.empty() names no target
                // entity for the member id lookup.
                x.set("memberid",pkExchanger.getNewPK(new RecordLocator(entityName,"id",x.getPkValue()),Optional.empty(),x.getString("memberId"),true));
            });
        }
    }

    @Override
    public void updateEntityNonPKProps() {
        super.updateEntityNonPKProps();
        // Formulas are held on the bill head, so entry instances skip this step.
        if (!entityName.isBillEntry()){
            iteratorBatchProcess(obj -> {
                DynamicObject x=obj;
                // A formula the helper finds no Xdm part in is left unchanged; only formulas it
                // recognizes go through transferId.
                if(ChkFormulaServiceHelper.hasXdmFormula(x.getString("leftformula"))){
                    String leftFormula = x.getString("leftformula");
                    String newFormula = transferId(leftFormula);
                    x.set("leftformula",newFormula);
                    // The temp field receives the same rewritten text so it matches leftformula;
                    // the right side below does the same with rformulatemp.
                    x.set("lformulatemp", newFormula);
                }
                if(ChkFormulaServiceHelper.hasXdmFormula(x.getString("rightformula"))){
                    String rightFormula = x.getString("rightformula");
                    String newFormula = transferId(rightFormula);
                    x.set("rightformula",newFormula);
                    x.set("rformulatemp", newFormula);
                }
            });
        }
    }

    /**
     * 替换公式中扩展维度属性值引用的成员ID和自定义属性值ID
     */
    private String transferId(String originalFormula){
        // Each Xdm sub-expression is parsed on its own, and its rebuilt text is swapped into the
        // running result with String.replace, so a sub-expression that occurs twice is replaced in
        // both places at once.
        List<String> xList = ChkFormulaServiceHelper.getXList(originalFormula);
        String newFormula = originalFormula;
        if(!xList.isEmpty()){
            for(String f : xList) {
                CommonFormulaModel xdmFormulaBuilder = ChkFormulaServiceHelper.parseXdmFormulaModel(f);
                // The condition is treated as a list of triples: p1 holds the dimension number
                // prefixed with mdfieldpanel, p2 is copied unchanged, and p3 holds a JSON array of
                // selected items.
                List<Tuple<String, String, String>> extendMdFieldValue = (List<Tuple<String, String, String>>) xdmFormulaBuilder.getCondition("extendsmdfieldvalue");
                if(CollectionUtils.isNotEmpty(extendMdFieldValue)){
                    List<Tuple<String, String, String>> newExMDFieldValue = new ArrayList<>(extendMdFieldValue.size());
                    for(Tuple tuple : extendMdFieldValue){
                        // A triple with no item list has nothing to remap and is carried over as
                        // it is.
                        if(tuple.p3 == null){
                            newExMDFieldValue.add(tuple);
                        } else {
                            // Removing mdfieldpanel from p1 leaves the dimension number, which
                            // DimEntityNumEnum turns into the member entity used as the lookup
                            // locator.
                            String dimNumber = tuple.p1.toString().replace("mdfieldpanel", "");
                            EntityName memberEntityName = new EntityName(DimEntityNumEnum.getEntieyNumByNumber(dimNumber));
                            EntityName customPropEntityName = new EntityName("bcm_definedpropertyvalue");
                            JSONArray jsonArray = JSONArray.parseArray(tuple.p3.toString());
                            for(Object o : jsonArray){
                                JSONObject json = (JSONObject)o;
                                // An item with a missing or empty pid has its id remapped against
                                // the dimension's member entity; an item with a pid has only its
                                // pid remapped, against bcm_definedpropertyvalue.
                                if(json.get("pid") == null || "".equals(json.get("pid").toString())){
                                    Object oldPK = json.get("id");
                                    Object id = pkExchanger.getNewPK(new RecordLocator(memberEntityName, "id", oldPK), Optional.empty(), oldPK.toString(), true);
                                    json.put("id", id);
                                } else {
                                    Object oldPK = json.get("pid");
                                    Object id = pkExchanger.getNewPK(new RecordLocator(customPropEntityName, "id", oldPK), Optional.empty(), oldPK.toString(), true);
                                    json.put("pid", id);
                                }
                            }
                            // The JSON items were changed in place, so serializing the array gives
                            // the remapped item list for the new triple.
                            Tuple newTuple = Tuple.create(tuple.p1.toString(), tuple.p2.toString(), jsonArray.toString());
                            newExMDFieldValue.add(newTuple);
                        }
                    }

                    // Setting the new condition and regenerating the expression yields text for
                    // this sub-formula alone, which then replaces its old text in the whole
                    // formula.
                    xdmFormulaBuilder.addCondition("extendsmdfieldvalue", newExMDFieldValue);
                    String newF = XdmExpressionGenerator.generateFormulaFunction(xdmFormulaBuilder);
                    newFormula = newFormula.replace(f, newF);
                }
            }
        }
        return newFormula;
    }

}
