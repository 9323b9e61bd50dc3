/*
 * Encrypts text with AES in CBC mode, using the SHA-256 digest of a client secret as the key, and
 * returns the result as Base64. The constructor builds the cipher, key and IV once, and each
 * resultHash call reuses them. The nested helpers do two other jobs: they log purchase and
 * registration events through the Facebook app-events logger, and they build MD5 hex signatures by
 * joining sorted parameter values and appending a key.
 */
package com.dorroria.ui.HashEncode;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;

import com.facebook.appevents.AppEventsLogger;
import com.dorroria.ui.twutils.ShenyuUtils;

import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DesHashUtils {
	private Cipher cipher;
	private SecretKeySpec key;
	private AlgorithmParameterSpec spec;

	public DesHashUtils() throws Exception {
		String clientGameKey = getClientGameKey();
		// AES key is the SHA-256 digest of the client secret
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		digest.update(clientGameKey.getBytes("UTF-8"));
		byte[] short32String = new byte[32];
		// A SHA-256 digest is exactly 32 bytes, so the copy fills the whole array and gives a
		// 256-bit AES key.
		System.arraycopy(digest.digest(), 0, short32String, 0, 32);
		this.cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
		key = new SecretKeySpec(short32String, "AES");
		spec = getIV();
	}

	public String getClientGameKey() {
		return  ShenyuUtils.shenTWInstance().CLIENT_SECRET;
	}

	/**
	 * Returns a new 16-byte IV, matching the AES block size, and every encryption uses these same
	 * bytes.
	 */
	public AlgorithmParameterSpec getIV() {
		byte[] iv = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
				0x00, 0x00};
		IvParameterSpec ivParameterSpec;
		ivParameterSpec = new IvParameterSpec(iv);
		return ivParameterSpec;
	}

	public String resultHash(String text) throws Exception {
		String result = "";
		// Null or empty input returns the empty string without touching the cipher.
		if (text != null && !"".equals(text)) {
			// The cipher is initialised again before each doFinal, so every call starts CBC
			// chaining from the same IV.
			cipher.init(Cipher.ENCRYPT_MODE, key, spec);
			byte[] theCipher = cipher.doFinal(text.getBytes("UTF-8"));
			// Base64.DEFAULT adds line breaks, including a trailing newline, to the encoded text.
			result = new String(Base64.encode(theCipher, Base64.DEFAULT), "UTF-8");
		}
		return result;
	}

	public static class FBPayEventStatusUtils {
		private static FBPayEventStatusUtils instance;
		private static Activity mActivity;

		/**
		 * The activity is stored on every call, even when the singleton already exists, and the
		 * instance itself is created only once under double-checked locking.
		 */
		public static FBPayEventStatusUtils InitializeFB(Activity activity) {
			mActivity = activity;
			if (instance == null) {
				synchronized (FBPayEventStatusUtils.class) {
					if (instance == null) {
						instance = new FBPayEventStatusUtils(activity);
					}
				}
			}
			return instance;
		}

		public static FBPayEventStatusUtils getInstance() {
			if (instance == null) {
				synchronized (FBPayEventStatusUtils.class) {
					if (instance == null) {
						instance = InitializeFB(mActivity);
					}
				}
			}
			return instance;
		}

		public FBPayEventStatusUtils(Activity mContext) {
			mActivity = mContext;
		}

		public void payMoneyEvent(Context context, String revenueValue) {
			ShenyuUtils.LogUIUtils.e("payTrack===" + revenueValue);
			AppEventsLogger logger = AppEventsLogger.newLogger(context);
			// revenueValue must parse as a decimal, such as "4.99", or new BigDecimal throws
			// NumberFormatException; the amount is always logged in US dollars.
			logger.logPurchase(new BigDecimal(revenueValue), Currency.getInstance("USD"));
		}

		public void fbRegStatus(Context context, String userId) {
			ShenyuUtils.LogUIUtils.e("appflyer注册name=" + userId);
			AppEventsLogger logger = AppEventsLogger.newLogger(context);
			logger.logEvent("fb_mobile_complete_registration");
		}
	}


	public static class HashSignUtils {
		public static String mapSortValue(Map<String, String> paramMap, String key) {
			// For {"b":"2","a":" 1 ","Sign":"x"} and key "k", the string hashed is "12k".
			String signstr = ConvertValue(paramMap) + key;
			ShenyuUtils.LogUIUtils.d("signstr===" + ConvertValue(paramMap));
			return hashStrParams(signstr);
		}

		public static String hashStrParams(String str) {
			String result = new String();
			try {
				MessageDigest msgDigest = MessageDigest.getInstance("MD5");
				msgDigest.update(str.getBytes());
				byte[] bytes = msgDigest.digest();
				StringBuffer sbuff = new StringBuffer("");
				for (int i = 0; i < bytes.length; i++) {
					// Masking gives 0 to 255, and values below 16 get a leading zero, so the
					// digest always becomes 32 hex characters.
					int c = bytes[i] & 0xff;
					if (c < 0)
						c += 256;
					if (c < 16)
						sbuff.append("0");
					sbuff.append(Integer.toHexString(c));
				}
				result = sbuff.toString();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			return result;
		}

		// Concatenates the trimmed non-empty values in key order, skipping "Sign"
		public static String ConvertValue(Map<String, String> params) {
			StringBuffer stringbuffer = new StringBuffer();
			List<String> keys = new ArrayList<String>(params.keySet());
			// Natural String order is case-sensitive, so uppercase keys sort before lowercase
			// ones.
			Collections.sort(keys);
			for (int i = 0; i < keys.size(); i++) {
				String key = keys.get(i);
				if (key.equals("Sign")) {
					continue;
				}
				String value = params.get(key);
				if (value != null)
					value = value.trim();
				if (value != null && value.length() > 0) {
					stringbuffer.append(value);
				}
			}
			return stringbuffer.toString();
		}
	}
}
