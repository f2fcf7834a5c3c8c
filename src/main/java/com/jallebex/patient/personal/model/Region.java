/*
 * Read-only record carrying only a region name, with no setter.
 */
package com.jallebex.patient.personal.model;

/**
 * 区域（省/市下级区域），只用到名称。
 */
public class Region {
    private String name;

    public String getName() {
        return name;
    }
}
