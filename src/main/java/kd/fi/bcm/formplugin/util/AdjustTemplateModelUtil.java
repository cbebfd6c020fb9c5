/*
 * Fills an adjustment template with default dimension settings by splitting the model's dimensions
 * into a common set and a spread set. If the template's spreaddim string is empty, it derives that
 * string and writes it back. The common and spread member entries are then seeded with one row per
 * dimension, but only when an entry has no rows. Dimensions are loaded from cache, sorted by dseq,
 * and indexed by number so that the entry rows can reference the dimension objects.
 */
package kd.fi.bcm.formplugin.util;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;

public class AdjustTemplateModelUtil {
    public static void setDefaultCommonAndSpreadDim(DynamicObject adjustTemplate, long modelId){
        Map<Object, DynamicObject> allDim = BusinessDataServiceHelper.loadFromCache("bcm_dimension", "id,number,name,membermodel,fieldmapped", new QFilter[]{new QFilter("model", "=", Long.valueOf(modelId))},"dseq");
        // The default common set is scenario, year, period, process and currency, plus audit trail
        // when the model has that dimension; it is used only when spreaddim is empty.
        List<String> comNumList = Lists.newArrayList(
                DimTypesEnum.SCENARIO.getNumber(),
                DimTypesEnum.YEAR.getNumber(),
                DimTypesEnum.PERIOD.getNumber(),
                DimTypesEnum.PROCESS.getNumber(),
                DimTypesEnum.CURRENCY.getNumber()
        );
        if(MemberReader.isExistAuditTrailDimension(MemberReader.findModelNumberById(Long.valueOf(modelId)))){
            comNumList.add(DimTypesEnum.AUDITTRIAL.getNumber());
        }
        String spreadDim = adjustTemplate.getString("spreaddim");
        Map<String,DynamicObject> allDimMap = new HashMap<>(16);
        List<String> spreadNumList;
        // A non-empty spreaddim is taken as given, and every other dimension of the model becomes
        // common, replacing the default list; e.g. spreaddim "Entity;Account" makes all remaining
        // dimensions common.
        if(StringUtils.isNotEmpty(spreadDim)) {
            spreadNumList = Arrays.asList(spreadDim.split(";"));
            comNumList = new ArrayList<>();
            for(DynamicObject obj:allDim.values()){
                String number = obj.getString("number");
                if(!spreadNumList.contains(number)){
                    comNumList.add(number);
                }
                allDimMap.put(number, obj);
            }
        }else{
            // Otherwise each model dimension missing from the default common set becomes spread,
            // and the list is joined with ";" and saved back; e.g. spread dimensions Entity and
            // Account give "Entity;Account".
            spreadNumList = new ArrayList<>();
            for(DynamicObject obj:allDim.values()){
                String number = obj.getString("number");
                if(!comNumList.contains(number)){
                    spreadNumList.add(number);
                }
                allDimMap.put(number, obj);
            }
            spreadDim = String.join(";",spreadNumList);
            adjustTemplate.set("spreaddim", spreadDim);
        }

        DynamicObjectCollection commonMemberEntry =adjustTemplate.getDynamicObjectCollection("commembentry");
        // Rows are added only to an empty entry, so existing rows are never changed or topped up.
        // Each row gets member id 0 and a 1-based seq in list order. A number that is not among
        // the model's dimensions gets a null dimension.
        if(commonMemberEntry.size() == 0){
            for(int i=0;i<comNumList.size();i++){
                String dimNumber = comNumList.get(i);
                DynamicObject dimDy = allDimMap.get(dimNumber);
                DynamicObject dimItem = new DynamicObject(commonMemberEntry.getDynamicObjectType());
                dimItem.set("comdimension", dimDy);
                dimItem.set("commembid", 0l);
                dimItem.set("seq", i+1);
                commonMemberEntry.add(dimItem);
            }
        }

        DynamicObjectCollection spreadMemberEntry =adjustTemplate.getDynamicObjectCollection("spreadmembentry");
        // Seeded the same way as the common entry, using the spread list; a spreaddim number that
        // the model lacks yields a row whose dimension is null.
        if(spreadMemberEntry.size() == 0){
            for(int i=0;i<spreadNumList.size();i++){
                String dimNumber = spreadNumList.get(i);
                DynamicObject dimDy = allDimMap.get(dimNumber);
                DynamicObject dimItem = new DynamicObject(spreadMemberEntry.getDynamicObjectType());
                dimItem.set("spreaddimension", dimDy);
                dimItem.set("spreadmembid", 0l);
                dimItem.set("seq", i+1);
                spreadMemberEntry.add(dimItem);
            }
        }
    }
}
