package com.jallebex.patient.home.model;

/**
 * 消息列表服务（HomeService）的实体类型，代码只用作类型标记。
 */
public class MessageData {
}
