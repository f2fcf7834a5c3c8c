/*
 * Read-only record for one region-table entry: every field has a getter and none has a setter.
 * isSale is an int, while treeId, parentId and isDirect are strings and must be compared as text.
 */
package com.jallebex.patient.personal.model;

/**
 * 城市表中的一项（见 Test 中的样例）：treeId 为层级（"1" 省，"2" 市），parentId 为上级的 code（省为 "0"），
 * isSale 为 1 时可售，isDirect 为 1 表示直辖市，否则为 null。
 */
public class City {
    private String treeId;
    private String parentId;
    private int isSale;
    private String code;
    private String isDirect;
    private String name;

    public String getTreeId() {
        return treeId;
    }

    public String getParentId() {
        return parentId;
    }

    public int getIsSale() {
        return isSale;
    }

    public String getCode() {
        return code;
    }

    public String getIsDirect() {
        return isDirect;
    }

    public String getName() {
        return name;
    }
}
