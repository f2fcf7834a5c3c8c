/*
 * Maps order status codes to display names and to the app tab that lists them. The three static
 * lookups scan values() in declaration order and stop at the first match.
 */
package com.jallebex.patient.order.model;

//订单选项卡代码
public enum OrderTabCode {
    /**
     * The third argument is the tab number; -1 marks statuses with no tab of their own, so several
     * constants share it.
     */
    STATUS_ALL("-1","全部订单",4),
    STATUS_01("01","待审核",-1),
    STATUS_02("02","审核不通过",-1),
    STATUS_05("05","待确认",1),
    STATUS_10("10","待收货",2),
    STATUS_20("20","待评价",3),
    STATUS_30("30","已评价",-1),
    STATUS_40("40","已取消",-1);

    private String code;
    public String getCode() {
        return code;
    }
    private String name;
    public String getName(){
        return name;
    }
    private int tabNo;
    public int getTabNo(){return tabNo;}

    private OrderTabCode(String pcode,String pname,int tabNo){
        code = pcode;
        name = pname;
        this.tabNo=tabNo;
    }
    //通过订单状态找到订单状态名称
    public static String getStatusName(String statusCode){
        // A null statusCode throws NullPointerException at equals. An unknown code yields an empty
        // name here, and -1 from getTabNo.
        String statusName="";
        for(OrderTabCode orderTabCode: OrderTabCode.values()){
            if(statusCode.equals(orderTabCode.getCode())){
                statusName = orderTabCode.getName();
                break;
            }
        }
        return statusName;
    }
    //通过订单状态看所属的选项卡
    public static int getTabNo(String statusCode){
        int tabNo=-1;
        for(OrderTabCode orderTabCode: OrderTabCode.values()){
            if(statusCode.equals(orderTabCode.getCode())){
                tabNo = orderTabCode.getTabNo();
                break;
            }
        }
        return tabNo;
    }
    //通过选项卡-找到订单状态code
    public static String getCode(int tabNo){
        // Returns the first constant with a matching tab, so getCode(2) gives "10" and getCode(-1)
        // gives "01" because STATUS_01 is the first constant with -1. An unknown tab gives an
        // empty string.
        String code="";
        for(OrderTabCode orderTabCode: OrderTabCode.values()){
            if(tabNo==orderTabCode.getTabNo()){
                code = orderTabCode.getCode();
                break;
            }
        }
        return code;
    }
}
