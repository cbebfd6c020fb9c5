/*
 * Holds, for one model, the mapping from a base data type number to the dimension configuration
 * entries that import data of that type. addEntry builds the map lazily and groups entries by
 * number, and the getters expose the map and its key set to the import helper.
 */
package kd.fi.bcm.formplugin.eventcenter;

import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 基础资料映射配置对象
 */
public class BaseDataConfig {

  /**
   * Stays null until the first valid addEntry call, so getTypeDim can return null.
   */
  private Map<String, Set<ConfigEntry>> typeDim;

  public void addEntry(String
                               number, ConfigEntry entry) {
    // Empty numbers and null entries are ignored, which keeps every key and set member non-null.
    if (StringUtils.isEmpty(number) || entry == null) {
      return;
    }
    if (typeDim == null) {
      typeDim = new HashMap<>(16);
    }
    // Looks up the existing set or starts a new one; the put stores it either way, so entries with
    // the same number share one set.
    Set<ConfigEntry> entrySet = typeDim.getOrDefault(number, new HashSet<>(10));
    // ConfigEntry does not override equals or hashCode, so two entries with identical values are
    // both kept.
    entrySet.add(entry);
    typeDim.put(number, entrySet);
  }

  public Map<String, Set<ConfigEntry>> getTypeDim() {
    return typeDim;
  }

  public Set<String> getBaseDataType(){
    if (typeDim != null && ! typeDim.isEmpty()) {
      // Returns the live key set of the map when it has entries, and otherwise a new empty set.
      return typeDim.keySet();
    } else {
      return Sets.newHashSet();
    }

  }


  /**
   * One mapping line: the base data type number, the dimension id, the scheme id and the member
   * string read from a mapping entry row.
   */
  public static class ConfigEntry {
    private String type;
    private long dimension;
    private long cslscheme;
    private String member;

    public ConfigEntry(String type, long dimension, long cslscheme, String member) {
      this.type = type;
      this.dimension = dimension;
      this.cslscheme = cslscheme;
      this.member = member;
    }

    public String getType() {
      return type;
    }

    public long getDimension() {
      return dimension;
    }

    public long getCslscheme() {
      return cslscheme;
    }

    public String getMember() {
      return member;
    }
  }
}
