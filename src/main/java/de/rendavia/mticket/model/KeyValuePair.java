/*
 * Holds one string key and value; the not-graphic checks return true for null and for text without
 * any visible character, such as an empty or all-whitespace string.
 */
package de.rendavia.mticket.model;

import android.text.TextUtils;

public final class KeyValuePair {

	private String key;
	private String value;
	
	public KeyValuePair() {}
	
	public KeyValuePair(String key, String value) {
		this.key = key;
		this.value = value;
	}
	
	public final String getKey() {
		return key;
	}
	
	public final boolean isKeyNotGraphic() {
		return this.key == null || !TextUtils.isGraphic(this.key);
	}

	public final String getValue() {
		return value;
	}
	
	public final boolean isValueNotGraphic() {
		return this.value == null || !TextUtils.isGraphic(this.value);
	}

	@Override
	public final String toString() {
		return "key=" + key + ", value=" + value;
	}
	
}
