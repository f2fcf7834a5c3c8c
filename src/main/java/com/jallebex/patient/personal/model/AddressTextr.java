/*
 * Bundles an address record into eight string fields, all assigned once in the single constructor.
 */
package com.jallebex.patient.personal.model;

public class AddressTextr {

    private String provinceCode;
    private String cityCode;
    private String districtCode;
    private String address;
    private String zipcode;
    private String name;
    private String mobile;
    private String id;

    /**
     * Arguments are positional: the fourth becomes address and the last becomes id, so callers
     * pass province, city and district codes before the street text.
     */
    public AddressTextr(String provinceCode, String cityCode, String districtCode, String adress, String zipcode, String name, String mobile, String idex) {
        this.address = adress;
        this.provinceCode = provinceCode;
        this.cityCode = cityCode;

        this.zipcode = zipcode;
        this.name = name;
        this.mobile = mobile;
        this.id = idex;
        this.districtCode = districtCode;
    }


}
