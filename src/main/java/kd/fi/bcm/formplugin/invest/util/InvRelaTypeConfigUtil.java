/*
 * Collects the static relation types of one model into a map keyed by type number. The helper
 * calls the callback once for each type, and each value holds the number, the name in the current
 * locale and the in-use flag.
 */
package kd.fi.bcm.formplugin.invest.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.fi.bcm.business.invest.helper.InvRelationTypeHelper;

public class InvRelaTypeConfigUtil {

	

	private String type;
	
	private String desc;
	
	private Boolean inUse;
	
	
	public static Map<String, InvRelaTypeConfigUtil> getInvRelaTypeConfig(Long modelId){
		Map<String, InvRelaTypeConfigUtil> map = new HashMap<>(16);
		
		// A repeated number replaces the earlier entry, so the last call for that number wins.
		InvRelationTypeHelper.consumeStaticRelationsType(modelId, (String number, ILocaleString name, Boolean isUse)->{
		InvRelaTypeConfigUtil util= map.put(number,new InvRelaTypeConfigUtil(number,name.getLocaleValue(),isUse));

		});
		
		return map;
	}

	public String getType() {
		return type;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public Boolean getInUse() {
		return inUse;
	}

	public void setInUse(Boolean inUse) {
		this.inUse = inUse;
	}

	public InvRelaTypeConfigUtil(String type, String desc, Boolean inUse) {
		super();
		this.type = type;
		this.desc = desc;
		this.inUse = inUse;
	}
	
	

	
}
