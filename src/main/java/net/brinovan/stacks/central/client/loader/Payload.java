/*
 * A string-to-string map with a key id, where every value is kept as text. The typed getters parse
 * the stored string and fall back to the default when the key is missing or does not parse. put
 * and the typed put methods remove the key instead of storing null.
 */
package net.brinovan.stacks.central.client.loader;

import java.util.HashMap;

public class Payload extends HashMap<String, String> {

	private static final long serialVersionUID = 1L;
	public int keyId;

	public String getString(String key, String def) {
		String s = get(key);
		return s != null ? s : def;
	}
	public int getInt(String key, int def) {
		String s = getString(key, String.valueOf(def));
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return def;
		}
	}
	public long getLong(String key, long def) {
		String s = getString(key, String.valueOf(def));
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			return def;
		}
	}
	/**
	 * Any text other than true, in any case, reads as false, e.g. "yes" gives false even with def
	 * true.
	 */
	public boolean getBoolean(String key, boolean def) {
		return Boolean.parseBoolean(getString(key, String.valueOf(def)));
	}
	@Override
	public String put(String key, String value) {
		// Blank values such as "  " count as absent, so the key is removed and its previous value
		// returned.
		if (value == null || value.trim().length() == 0) {
			return super.remove(key);
		} else {
			return super.put(key, value);
		}
	}
	public String putBoolean(String key, Boolean b) {
		if (b == null) {
			return super.remove(key);
		} else {
			return super.put(key, b.toString());
		}
	}
	public String putLong(String key, Long l) {
		if (l == null) {
			return super.remove(key);
		} else {
			return super.put(key, l.toString());
		}
	}
	public String putInt(String key, Integer i) {
		if (i == null) {
			return super.remove(key);
		} else {
			return super.put(key, i.toString());
		}
	}
	
	@Override
	public String toString() {
		return "Payload" + super.toString() + "[keyId=" + keyId + "]";
	}
	
}
