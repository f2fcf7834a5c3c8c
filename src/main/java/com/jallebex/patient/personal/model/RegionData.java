/*
 * Keeps a map from first-level region names to lists of Region and exposes name lists for a
 * two-level picker, plus a helper that finds an item's index.
 */
package com.jallebex.patient.personal.model;

import com.jallebex.patient.common.model.BaseData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 区域对象
 */
public class RegionData extends BaseData {

    // 一级区域对象，可以取到二级区域
    private Map<String, List<Region>> area;

    /**
     * One list is shared by every empty result, so callers must not add to it.
     */
    private static List<String> empty_array = new ArrayList<>(0);

    /**
     * 默认返回一级区域集合
     */
    public List<String> getProvices() {
        // Copies the keys into a new list on each call; their order follows the iteration order of
        // whatever Map the field holds.
        return area == null ? empty_array : new ArrayList<>(area.keySet());
    }

    /**
     * 根据一级区域获取二级区域
     */
    public List<String> getSubRegions(String provice) {
        if (area == null) {
            return empty_array;
        } else {
            // An unknown province gives the shared empty list; a known one gives a new list of
            // Region names in stored order.
            List<Region> regs = area.get(provice);
            if (regs == null) {
                return empty_array;
            }
            List<String> values = new ArrayList<>();
            for (Region reg : regs) {
                values.add(reg.getName());
            }
            return values;
        }
    }

    /**
     * 获取索引
     */
    public static int postion(List<String> list, String item) {
        // Returns 0 both for null input and for no match, so 0 cannot tell a first-position hit
        // from a miss; for example, list [A, B] with item C gives 0.
        if (list == null || item == null) {
            return 0;
        }
        for (int i = 0; i < list.size(); i++) {
            if (item.equals(list.get(i))) {
                return i;
            }
        }
        return 0;
    }
}
