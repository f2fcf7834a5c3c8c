/*
 * Maps three card kinds to integer codes and display names. Static helpers pick a card type from
 * whichever number is present, read the matching number off a UsrIdentificationModel, and find a
 * model by identification id.
 */
package com.jallebex.patient.personal.model;

import com.jallebex.base.utils.StringUtils;

import java.util.List;

public enum AuthenticationCardType {

    STATUS_IDCARD(1, "身份证"),
    STATUS_SOCAIL(2, "社保卡"),
    STATUS_MEDICAL(3, "医保卡");

    private int code;
    private String name;

    public int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    AuthenticationCardType(int code, String name) {
        this.code = code;
        this.name = name;
    }

    /**
     * Scans the constants in order; an unknown code yields an empty string rather than null.
     */
    public static String getCardName(int code) {
        for (AuthenticationCardType e : AuthenticationCardType.values()) {
            if (code == e.getCode()) {
                return e.getName();
            }
        }
        return "";
    }

    /**
     * Checks in fixed priority: ID card before social card before medical card. For example, an
     * empty ID number and a filled social number give 2, and all three empty give -1.
     */
    public static int getCardType(String idcardNo, String socialNo, String medicalNo) {
        if (!StringUtils.isEmpty(idcardNo)) {
            return STATUS_IDCARD.getCode();
        } else if (!StringUtils.isEmpty(socialNo)) {
            return STATUS_SOCAIL.getCode();
        } else if (!StringUtils.isEmpty(medicalNo)) {
            return STATUS_MEDICAL.getCode();
        } else {
            return -1;
        }
    }

    /**
     * Code 3 and unknown codes both return an empty string; only codes 1 and 2 read a number from
     * realName.
     */
    public static String getCardNo(UsrIdentificationModel realName, int cardType) {
        if (STATUS_IDCARD.getCode() == cardType) {
            return realName.getIdCard();
        } else if (STATUS_SOCAIL.getCode() == cardType) {
            return realName.getSocialSecurityCard();
        } else if (STATUS_MEDICAL.getCode() == cardType) {
            return "";
        } else {
            return "";
        }

    }

    /**
     * Returns the first model whose identification id equals id, or null when none match.
     * realNames must not be null, and a model whose identification id is null throws.
     */
    public static UsrIdentificationModel getRealName(List<UsrIdentificationModel> realNames, String id) {
        if (!realNames.isEmpty()) {
            for (UsrIdentificationModel realName : realNames) {
                if (realName.getIdentificationId().equals(id)) {
                    return realName;
                }
            }
        }
        return null;
    }
}
