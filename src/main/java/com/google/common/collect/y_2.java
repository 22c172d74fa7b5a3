/*
 * Map helpers: equality by entry sets, a {k=v, ...} string form, and two shared functions that
 * take the key or the value from a Map.Entry.
 */
package com.google.common.collect;

import java.util.Map;
import java.util.Set;

public abstract class y_2 {
  /**
   * Each constant's apply casts its argument to Map.Entry, so any other input throws
   * ClassCastException.
   */
  private enum a_2 implements r3.c_2 {
    KEY {
      public Object j(Map.Entry entry) {
        return entry.getKey();
      }

      @Override
      public Object apply(Object object) {
        return j((Map.Entry) object);
      }
    },
    VALUE {
      public Object j(Map.Entry entry) {
        return entry.getValue();
      }

      @Override
      public Object apply(Object object) {
        return j((Map.Entry) object);
      }
    };
  }

  static boolean a(Map map, Object object) {
    // Identical references are equal at once. Otherwise only another Map with an equal entry set
    // matches.
    if (map == object) {
      return true;
    }
    if (object instanceof Map) {
      Map o = (Map) object;
      return map.entrySet().equals(o.entrySet());
    }
    return false;
  }

  static r3.c_2 b() {
    return a_2.KEY;
  }

  /**
   * Joins the entries in the map's iteration order with a comma and space. A map with a=1 and b=2
   * gives {a=1, b=2}, and an empty map gives {}.
   */
  static String c(Map map) {
    StringBuilder sb = g_2.a(map.size()).append('{');
    boolean first = true;
    for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
      if (!first) {
        sb.append(", ");
      }
      first = false;
      sb.append(entry.getKey()).append('=').append(entry.getValue());
    }
    return sb.append('}').toString();
  }

  static r3.c_2 d() {
    return a_2.VALUE;
  }
}
