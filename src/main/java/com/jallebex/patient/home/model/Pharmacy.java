/*
 * Pharmacy bean that is filled by deserialisation and passed between screens whole. Its Java field
 * name differs from the JSON key for the service list, so automatic parsing leaves
 * sellerServiceModelList null; callers must parse that array themselves and attach it with the
 * setter before reading it.
 */
package com.jallebex.patient.home.model;

import java.io.Serializable;
import java.util.List;

/**
 * 药店（queryNearSeller 的 data 对象或药店列表中的一项），由 Gson 填充，并以 "item" 放入 Intent。
 * 服务列表在 JSON 中名为 "sellerServiceModels"，由调用方单独解析后 setSellerServiceModelList。
 */
public class Pharmacy implements Serializable {
    private static final long serialVersionUID = 1L;
    private String sellerName;//药店名称
    private String fullAddress;//完整地址
    private String officeTel;//电话
    private String thumbnailPath;//图片地址
    private String serviceTime;//营业时间
    /**
     * Coordinates are strings, so map code must parse them and handle a null or malformed value
     * itself.
     */
    private String latitude;//纬度
    private String longitude;//经度
    private List<SellerServiceModel> sellerServiceModelList;

    public String getSellerName() {
        return sellerName;
    }

    public String getFullAddress() {
        return fullAddress;
    }

    public String getOfficeTel() {
        return officeTel;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public String getServiceTime() {
        return serviceTime;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public List<SellerServiceModel> getSellerServiceModelList() {
        return sellerServiceModelList;
    }

    public void setSellerServiceModelList(List<SellerServiceModel> sellerServiceModelList) {
        this.sellerServiceModelList = sellerServiceModelList;
    }
}
