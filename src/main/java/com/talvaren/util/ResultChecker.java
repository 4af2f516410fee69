/*
 * Decides whether an Alipay answer carries a signed order and whether that order's RSA signature
 * verifies. The constructor stores the answer. checkSign cuts out the result={...} part, splits it
 * into the signed text and the sign, and verifies with SHA1withRSA. It reports one of three
 * RESULT_ codes.
 */
package com.talvaren.util;

import android.content.Context;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/** Checks the signature of the order data in the Alipay service's answer against Alipay's public key. */
public class ResultChecker {

	public static final int RESULT_NO_ORDER = 0;
	public static final int RESULT_CHECK_SIGN_FAILED = 1;
	public static final int RESULT_CHECK_SIGN_SUCCEED = 2;

	/** Alipay's RSA public key (Base64 X.509) for the merchant's account; none is set, so no signed order verifies. */
	public static final String ALIPAY_PUBLIC_KEY = "";

	private String content;
	private Context context;

	public ResultChecker(String content, Context context) {
		this.content = content;
		this.context = context;
	}

	/**
	 * Example: result={partner="p1"&sign_type="RSA"&sign="AAAA"} gives the signed text
	 * partner="p1" (everything before &sign_type=) and the sign AAAA. An answer without result={
	 * or without &sign_type= returns RESULT_NO_ORDER.
	 */
	public int checkSign() {
		// The result ends at the first "}" after "result={", so a brace inside the order text
		// would cut it short.
		String result = field(content, "result={", "}");
		int signType = result == null ? -1 : result.indexOf("&sign_type=");
		if (signType < 0) {
			return RESULT_NO_ORDER;
		}
		// sign is null when &sign=" is absent. The decode below then throws and the method ends as
		// RESULT_CHECK_SIGN_FAILED.
		String sign = field(result, "&sign=\"", "\"");
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(ALIPAY_PUBLIC_KEY, Base64.DEFAULT)));
			Signature signature = Signature.getInstance("SHA1WithRSA");
			signature.initVerify(key);
			// Only the bytes before &sign_type=, encoded as UTF-8, are verified.
			signature.update(result.substring(0, signType).getBytes("UTF-8"));
			if (signature.verify(Base64.decode(sign, Base64.DEFAULT))) {
				return RESULT_CHECK_SIGN_SUCCEED;
			}
		} catch (Exception e) {
			// no key, or a key or sign that is not well formed: the order does not verify
		}
		return RESULT_CHECK_SIGN_FAILED;
	}

	/**
	 * Returns the text between the first start and the next end after it, or null when either is
	 * missing; the text itself must not be null.
	 */
	private static String field(String text, String start, String end) {
		int from = text.indexOf(start);
		if (from < 0) {
			return null;
		}
		from += start.length();
		int to = text.indexOf(end, from);
		return to < 0 ? null : text.substring(from, to);
	}
}
