/*
 * Holds one order as read from the server and maps its state text to the State enum, which gives a
 * label and a colour for each status. getOrderState upper-cases state and looks it up by constant
 * name. When no constant matches, the result is ERROR. Each constant overrides the label text, and
 * some also override the colour; any constant without its own override uses the defaults at the
 * end of the enum.
 */
package com.jallebex.patient.order.model;

import android.graphics.Color;

import java.util.List;

public class Order {
    private String patientNamed;//患者
    private String actualAmount;//订单金额
    private String detail;//处方详情
    private String orderNo;//订单号
    private String department;
    private String hospitalName;
    private String statusN;//订单状态
    private String doctorName;

    private List<LineItem> line_items;
    private String state;//订单状态

    public String getPatientNamed() {
        return patientNamed;
    }

    public void setPatientNamed(String patientNamed) {
        this.patientNamed = patientNamed;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getHospitalName() {
        return hospitalName;
    }

    public void setHospitalName(String hospitalName) {
        this.hospitalName = hospitalName;
    }

    public String getStatusN() {
        // Returns "" in place of null, so callers can compare or show the value without a null
        // check.
        return statusN==null?"":statusN;
    }

    public void setStatusN(String statusN) {
        this.statusN = statusN;
    }

    public String getDoctorName() {
        return doctorName;
    }

    public void setDoctorName(String doctorName) {
        this.doctorName = doctorName;
    }

    public String getActualAmount() {
        return actualAmount;
    }

    public void setActualAmount(String actualAmount) {
        this.actualAmount = actualAmount;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public List<LineItem> getLine_items() {
        return line_items;
    }

    public void setLine_items(List<LineItem> line_items) {
        this.line_items = line_items;
    }

    /**
     * Looks the constant up by name after upper-casing in the default locale, so "paid" gives
     * PAID. A null state throws inside the try, and so does any name with no matching constant;
     * both end as ERROR.
     */
    public State getOrderState() {
        State s = null;
        try {
            s = State.valueOf(state.toUpperCase());
        } catch (Exception e) {
            e.printStackTrace();
            s = State.ERROR;
        }
        return s;
    }

    /**
     * Constants that override only getTipsText are drawn in the default black.
     */
    public enum State {

        ALL {
            @Override
            public String getTipsText() {
                return "全部";
            }
        },

        UNAPPROVED {
            @Override
            public String getTipsText() {
                return "待审核";
            }

            @Override
            public int getTipsColor() {
                return Color.rgb(196, 164, 53);
            }
        },
        UNAPPROVEDFAIL {
            @Override
            public String getTipsText() {
                return "审核不通过";
            }

            @Override
            public int getTipsColor() {
                return Color.rgb(196, 164, 53);
            }
        },
        IN_PROGRESS {
            @Override
            public String getTipsText() {
                return "待确认";
            }
        },
        PROGRESSFAIL {
            @Override
            public String getTipsText() {
                return "确认被拒";
            }
        },
        EBSFIAL {
            @Override
            public String getTipsText() {
                return "下发EBS失败";
            }
        },
        CONFIRM {
            @Override
            public String getTipsText() {
                return "待收货";
            }
        },
        PAID {
            @Override
            public String getTipsText() {
                return "已完成";
            }

            @Override
            public int getTipsColor() {
                return Color.rgb(106, 151, 59);
            }
        },
        USERCANCELED {
            @Override
            public String getTipsText() {
                return "用户取消";
            }
        },
        PHARYCANCELED {
            @Override
            public String getTipsText() {
                return "药店取消";
            }
        },
        USERREFUND {
            @Override
            public String getTipsText() {
                return "用户已退货";
            }
        },
        USERREFUSE {
            @Override
            public String getTipsText() {
                return "用户拒绝收货";
            }
        },

        /**
         * ERROR keeps the default label text and is the only constant shown in red.
         */
        ERROR {
            @Override
            public int getTipsColor() {
                return Color.RED;
            }
        };


        /**
         * Default label; ERROR is the only constant that does not replace it.
         */
        public String getTipsText() {
            return "未知";
        }

        /**
         * Default colour, used by every constant that does not override getTipsColor.
         */
        public int getTipsColor() {
            return Color.BLACK;
        }
    }
}
