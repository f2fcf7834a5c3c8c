/*
 * Read-only name and description of one pharmacy service; it must stay serializable because a
 * Pharmacy passed in an Intent serialises its list of these.
 */
package com.jallebex.patient.home.model;

import java.io.Serializable;

/**
 * 药店提供的一项服务（药店数据中 "sellerServiceModels" 数组的一项），由 Gson 填充。
 */
public class SellerServiceModel implements Serializable {
    private static final long serialVersionUID = 1L;
    private String serviceName;//服务名称
    private String serviceDescription;//服务说明

    public String getServiceName() {
        return serviceName;
    }

    public String getServiceDescription() {
        return serviceDescription;
    }
}
