/*
 * Holds one step of an order's progress: its name, the time it happened and a flag for its state.
 */
package com.jallebex.patient.order.model;

import java.io.Serializable;

public class ProcessStepsModel implements Serializable {
    //节点名称
    private String stepName="";
    //操作时间
    private String processTime="";
    //已完成/未完成/未来可能的流程节点
    private String flag="";

    public String getStepName() {
        // Reading a step named "已付款" returns "已收货" and also rewrites the stored name, so later
        // reads and serialized copies carry the new text.
        if(stepName.equals("已付款")){
            stepName="已收货";
        }
        return stepName;
    }

    public void setStepName(String stepName) {
        this.stepName = stepName;
    }

    public String getProcessTime() {
        return processTime;
    }

    public void setProcessTime(String processTime) {
        this.processTime = processTime;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }
}
