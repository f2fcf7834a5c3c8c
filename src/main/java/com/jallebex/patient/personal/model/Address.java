/*
 * Holds one delivery address as plain fields that are read through getters. isDefault is the only
 * field that can change after the object is built. For Parcelable support, all twelve fields are
 * written to a Parcel in a fixed order, and CREATOR reads them back in that same order, so the
 * rebuilt copy matches the original field by field.
 */
package com.jallebex.patient.personal.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 收货地址。idex 为地址 id，isDefault 为 1 时是默认地址，fullAddress 为省市区加详细地址（可含 html）。
 * 经 Bundle 传给编辑页，所以实现 Parcelable。
 */
public class Address implements Parcelable {
    private String idex;
    private String name;
    private String mobile;
    private String provinceCode;
    private String provinceName;
    private String cityCode;
    private String cityName;
    private String districtCode;
    private String districtName;
    private String address;
    private String fullAddress;
    private int isDefault;

    public String getIdex() {
        return idex;
    }

    public String getName() {
        return name;
    }

    public String getMobile() {
        return mobile;
    }

    public String getProvinceCode() {
        return provinceCode;
    }

    public String getProvinceName() {
        return provinceName;
    }

    public String getCityCode() {
        return cityCode;
    }

    public String getCityName() {
        return cityName;
    }

    public String getDistrictCode() {
        return districtCode;
    }

    public String getDistrictName() {
        return districtName;
    }

    public String getAddress() {
        return address;
    }

    public String getFullAddress() {
        return fullAddress;
    }

    public int getIsDefault() {
        return isDefault;
    }

    /**
     * This is the only setter, so a caller can flip the default flag on an existing instance, for
     * example to 1, without rebuilding the address.
     */
    public void setIsDefault(int isDefault) {
        this.isDefault = isDefault;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor or other special object.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the wire format: createFromParcel reads eleven strings then one int
        // in the same sequence. Adding, removing or reordering a field must be done in both
        // places, or every later field shifts by one.
        dest.writeString(idex);
        dest.writeString(name);
        dest.writeString(mobile);
        dest.writeString(provinceCode);
        dest.writeString(provinceName);
        dest.writeString(cityCode);
        dest.writeString(cityName);
        dest.writeString(districtCode);
        dest.writeString(districtName);
        dest.writeString(address);
        dest.writeString(fullAddress);
        dest.writeInt(isDefault);
    }

    public static final Parcelable.Creator<Address> CREATOR = new Parcelable.Creator<Address>() {
        @Override
        public Address createFromParcel(Parcel source) {
            // Fields are assigned directly because only isDefault has a setter; each read must
            // mirror the matching write in writeToParcel.
            Address addr = new Address();
            addr.idex = source.readString();
            addr.name = source.readString();
            addr.mobile = source.readString();
            addr.provinceCode = source.readString();
            addr.provinceName = source.readString();
            addr.cityCode = source.readString();
            addr.cityName = source.readString();
            addr.districtCode = source.readString();
            addr.districtName = source.readString();
            addr.address = source.readString();
            addr.fullAddress = source.readString();
            addr.isDefault = source.readInt();
            return addr;
        }

        @Override
        public Address[] newArray(int size) {
            // Parcelable needs this to create typed arrays; every slot starts as null.
            return new Address[size];
        }
    };
}
