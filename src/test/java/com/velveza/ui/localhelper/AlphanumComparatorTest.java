/*
 * Sorts LocalFilesItem names with AlphanumComparator and checks the natural order: digit runs
 * compare by value, so 2 precedes 10, letter case is ignored, and names starting with digits come
 * first. The expected list also fixes where equal-valued runs like 2 and 002 go.
 */
package com.velveza.ui.localhelper;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class AlphanumComparatorTest {

    @Test
    public void namesWithNumbersSortInNaturalOrderIgnoringCase() {
        ArrayList<LocalFilesItem> items = new ArrayList<LocalFilesItem>();
        for (String name : new String[]{"img10.jpg", "Img2b.jpg", "DCIM", "img2.jpg", "IMG1.jpg", "img002.jpg", "2019", "100"}) {
            LocalFilesItem item = new LocalFilesItem();
            item.setName(name);
            items.add(item);
        }
        Collections.sort(items, new AlphanumComparator());
        List<String> names = new ArrayList<String>();
        for (LocalFilesItem item : items) {
            names.add(item.getName());
        }
        assertEquals(Arrays.asList("100", "2019", "DCIM", "IMG1.jpg", "img2.jpg", "Img2b.jpg", "img002.jpg", "img10.jpg"), names);
    }
}
