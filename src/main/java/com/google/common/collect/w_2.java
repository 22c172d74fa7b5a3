/*
 * Static helpers implementing List equality, first- and last-index search, and ArrayList creation
 * for lists of any implementation. Lists marked RandomAccess are walked by index. Other lists use
 * iterators, so a linked list is not scanned with repeated get calls.
 */
package com.google.common.collect;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;

public abstract class w_2 {
  /**
   * Returns false for a non-List or a size mismatch before any element comparison. Elements are
   * compared pairwise with r3.f_2.a, by index when both lists are RandomAccess and otherwise by
   * passing both iterators to v_2.b.
   */
  static boolean a(List list, Object object) {
    if (object == r3.h_2.i(list)) {
      return true;
    }
    if (!(object instanceof List)) {
      return false;
    }
    List that = (List) object;

    int size = list.size();
    if (size != that.size()) {
      return false;
    }

    if (list instanceof RandomAccess && that instanceof RandomAccess) {
      for (int i = 0; i < size; i++) {
        if (!r3.f_2.a(list.get(i), that.get(i))) {
          return false;
        }
      }
      return true;
    } else {
      return v_2.b(list.iterator(), that.iterator());
    }
  }

  static int b(List list, Object element) {
    if (list instanceof RandomAccess) {
      return c(list, element);
    } else {
      // After next returns the match, previousIndex is its position. For [x, y, z] searching for
      // y, that is 1.
      ListIterator listIterator = list.listIterator();
      while (listIterator.hasNext()) {
        if (r3.f_2.a(element, listIterator.next())) {
          return listIterator.previousIndex();
        }
      }
      return -1;
    }
  }

  /**
   * Compares null with == and anything else with the searched element's equals, so a null search
   * never calls equals.
   */
  private static int c(List list, Object element) {
    int size = list.size();
    if (element == null) {
      for (int i = 0; i < size; i++) {
        if (list.get(i) == null) {
          return i;
        }
      }
    } else {
      for (int i = 0; i < size; i++) {
        if (element.equals(list.get(i))) {
          return i;
        }
      }
    }
    return -1;
  }

  static int d(List list, Object element) {
    if (list instanceof RandomAccess) {
      return e(list, element);
    } else {
      // Starts past the last element and walks back. After previous returns a match, nextIndex is
      // its position, which gives the last occurrence.
      ListIterator listIterator = list.listIterator(list.size());
      while (listIterator.hasPrevious()) {
        if (r3.f_2.a(element, listIterator.previous())) {
          return listIterator.nextIndex();
        }
      }
      return -1;
    }
  }

  private static int e(List list, Object element) {
    if (element == null) {
      for (int i = list.size() - 1; i >= 0; i--) {
        if (list.get(i) == null) {
          return i;
        }
      }
    } else {
      for (int i = list.size() - 1; i >= 0; i--) {
        if (element.equals(list.get(i))) {
          return i;
        }
      }
    }
    return -1;
  }

  public static ArrayList f() {
    return new ArrayList<Object>();
  }

  /**
   * Creates an empty ArrayList and passes it to v_2.a together with the iterator.
   */
  public static ArrayList g(Iterator elements) {
    ArrayList list = f();
    v_2.a(list, elements);
    return list;
  }
}
