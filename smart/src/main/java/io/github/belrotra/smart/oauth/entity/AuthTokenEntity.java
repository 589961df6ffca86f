/*
 * Three independent String fields, all null until set. Which ones a request fills depends on the
 * login kind, and none is checked here.
 */
package io.github.belrotra.smart.oauth.entity;

import java.io.Serializable;

/**
 * 验证token的请求参数：本系统登录时为token，SSO登录时为票据和部门号
 */
public class AuthTokenEntity implements Serializable{

	private String token;

	private String ticket;

	private String officeCode;

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getTicket() {
		return ticket;
	}

	public void setTicket(String ticket) {
		this.ticket = ticket;
	}

	public String getOfficeCode() {
		return officeCode;
	}

	public void setOfficeCode(String officeCode) {
		this.officeCode = officeCode;
	}
}
