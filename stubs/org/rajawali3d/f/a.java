package org.rajawali3d.f;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for a sorter class of the modified Rajawali build the SDK was written against (Rajawali
 * 1.1.970 lacks it), under the name the SDK imports: sorts a list in place by a comparator.
 */
public class a<T> {

    public void a(List<T> list, Comparator<? super T> comparator) {
        Collections.sort(list, comparator);
    }
}
