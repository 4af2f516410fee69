/*
 * Exposes Build's brand and product strings, read once when the class loads.
 */
package com.talvaren.util;

import android.os.Build;

public class PhoneInfo {

	public static final String BRAND = Build.BRAND;
	public static final String Product = Build.PRODUCT;
}
