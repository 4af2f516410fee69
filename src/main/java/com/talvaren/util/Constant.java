/*
 * Holds the base address and page names that RequestParams joins into login and pay URLs.
 */
package com.talvaren.util;

public class Constant {

	public static final String DIALOG_BASE_URL = "https://sdk.example:8010/paysdk/";
	public static final String MEMBER_LOGIN_URL = "login.jsp";
	public static final String MEMBER_PAY_URL = "pay.jsp" ;
	
}
