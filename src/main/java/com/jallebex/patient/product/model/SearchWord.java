/*
 * Read-only holder for a single search keyword.
 */
package com.jallebex.patient.product.model;

/**
 * 搜索词
 */
public class SearchWord {
    private String keyword;

    public String getKeyword() {
        return keyword;
    }
}
