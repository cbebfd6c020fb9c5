/*
 * Serves a map of grouped rows page by page. currentIndex remembers how far the caller has read,
 * so each call returns the next block of keys in the order captured from the map at construction.
 */
package kd.fi.bcm.formplugin.report.floatreport;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.sql.MemberGroupKey;
import kd.fi.bcm.business.sql.Row;

public class ResultPage implements Serializable {
	private static final long serialVersionUID = -392038235856288403L;
	int currentIndex = 0;
	String keyIndex;
     int size;
	 Map<MemberGroupKey,List<Row>> rowMap;
	 List<MemberGroupKey> keys = new ArrayList<>(16);
	
	 public ResultPage(Map<MemberGroupKey,List<Row>> rowMap) {
		 this.rowMap = rowMap;
		 this.size = rowMap.size();
		 this.keys.addAll(rowMap.keySet());
	 }
	 
	 public Map<MemberGroupKey,List<Row>> getNextPageRowMap(int pageSize) {
		 // Page size is clamped: a negative value means all keys, and a value past the unread
		 // count shrinks to it. For example, size 10, currentIndex 8 and pageSize 5 yield 2 keys,
		 // then empty maps.
		 int noPopRowsize = size - currentIndex;
		 if(pageSize < 0) {
			 pageSize = keys.size();
		 }
		 if(pageSize > noPopRowsize) {
			 pageSize = noPopRowsize;
		 }
		 
		 Map<MemberGroupKey,List<Row>> pageRowMap = new LinkedHashMap<>(pageSize);
		 for (int i=0;i<pageSize;i++) {
			 MemberGroupKey groupKey = keys.get(currentIndex+i);
			 pageRowMap.put(groupKey, rowMap.get(groupKey));
		 } 
		 currentIndex = currentIndex + pageSize;
		return pageRowMap;
	}
	 
	 
	 public Map<MemberGroupKey,List<Row>> getRowMap(){
		 return rowMap;
	 }

}
