/*
 * Server reply envelope; data stays raw JSON text for each caller to parse into its own type.
 */
package com.jallebex.patient.common.model;

import java.io.Serializable;

/**
 * 服务器统一返回格式：{"status":"ok"|…,"msg":…,"token":…,"data":…}
 */
public class ReturnData implements Serializable {

	private static final long serialVersionUID = 1L;

	private String status;

	private String msg;

	private String data;

	private String token;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	// status 为 "ok" 时表示成功
	public boolean isOk() {
		// Constant-first equals treats a null status as failure instead of throwing; any other
		// value, even "OK" in capitals, also counts as failure.
		return "ok".equals(status);
	}
}
