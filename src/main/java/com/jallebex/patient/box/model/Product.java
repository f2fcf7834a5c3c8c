/*
 * Product-list item reused as is, plus a lower-case getmanufacturer that delegates to
 * getManufacturer.
 */
package com.jallebex.patient.box.model;

/**
 * 药箱中的商品（已购买 / 已关注），与商品列表项同一结构
 */
public class Product extends com.jallebex.patient.product.model.Product {

	public String getmanufacturer() {
		return getManufacturer();
	}
}
