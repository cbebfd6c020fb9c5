/*
 * Collects sheet positions together with member ids, so their display text can be resolved later
 * in one pass against a MemberMsgCache. Each entry is a map with r, c, id and entity, plus sign
 * for cells that hold several members.
 */
package kd.fi.bcm.formplugin.intergration.membermap.handel;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.dimension.data.MemberMsgCache;

public class RebuildNameModel {

	private List<Map<String,Object>> list = new ArrayList<>();

	/**
	 * Adds a single-member entry with no sign key; getName and getValue use that missing key to
	 * tell it apart from a list.
	 */
	public void putId(int r,int c,long id,String entity){
		Map<String,Object> map = new HashMap<>();
		map.put("r", r);
		map.put("c", c);
		map.put("id", id);
		map.put("entity", entity);
		list.add(map);
	}
	public void putids(int r,int c,List<Long> ids,String sign,String entity){
		Map<String,Object> map = new HashMap<>();
		map.put("r", r);
		map.put("c", c);
		map.put("id", ids);
		map.put("sign", sign);
		map.put("entity", entity);
		list.add(map);
	}
	/**
	 * A single id gives "number|name"; a list gives one such pair per id, joined by the stored
	 * sign, e.g. sign "," and two ids give "n1|a,n2|b".
	 */
	public String getName(Map<String,Object> map,MemberMsgCache mems){
		Object type = map.get("sign");
		String entity = (String) map.get("entity");
		if(type == null){
			long mid = (long)map.get("id");
			return MapSheetUtil.getShowName(mems.getMsg(entity, mid, "number").toString(), mems.getMsg(entity, mid, "name").toString());
		}
		List<Long> ids = (List<Long>) map.get("id");
		List<String> names = new ArrayList<>(10);
		for(long id:ids){
			names.add(MapSheetUtil.getShowName(mems.getMsg(entity, id, "number").toString(), mems.getMsg(entity, id, "name").toString()));
		}
		return Joiner.on(type.toString()).join(names);
	}
	/**
	 * Works like getName, except that a single id yields only the number; lists still yield
	 * number|name pairs.
	 */
	public String getValue(Map<String,Object> map,MemberMsgCache mems){
		Object type = map.get("sign");
		String entity = (String) map.get("entity");
		if(type == null){
			long mid = (long)map.get("id");
			return mems.getMsg(entity, mid, "number").toString();
		}
		List<Long> ids = (List<Long>) map.get("id");
		List<String> names = new ArrayList<>(10);
		for(long id:ids){
			names.add(MapSheetUtil.getShowName(mems.getMsg(entity, id, "number").toString(), mems.getMsg(entity, id, "name").toString()));
		}
		return Joiner.on(type.toString()).join(names);
	}

	/**
	 * Returns the live list, so callers also see entries added afterwards.
	 */
	public List<Map<String,Object>> getList(){
		return list;
	}


}
