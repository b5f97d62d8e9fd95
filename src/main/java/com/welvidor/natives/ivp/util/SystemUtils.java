package com.welvidor.natives.ivp.util;

public class SystemUtils {
	/** The id of a string resource of this app; the ids of R are its own. */
	public static int getStringResourceId(int id) {
		return id;
	}
}
