/*
 * All the icon lookups go through one clamping helper. The host and rich gray icons share one
 * array, and the vip array starts at level 1, so the vip level is shifted down by one.
 */
package com.welvidor.natives.ivp.util;

import air.ivp.qq.R;

/** The icons of the host, rich and vip levels; a level outside their range takes the nearest. */
public class UserLevelUtils {
	private static final int[] HOST = { R.drawable.a_host_level_0, R.drawable.a_host_level_1,
			R.drawable.a_host_level_2, R.drawable.a_host_level_3 };
	private static final int[] RICH = { R.drawable.a_rich_level_0, R.drawable.a_rich_level_1,
			R.drawable.a_rich_level_2, R.drawable.a_rich_level_3 };
	private static final int[] GRAY = { R.drawable.a_level_gray_0, R.drawable.a_level_gray_1,
			R.drawable.a_level_gray_2, R.drawable.a_level_gray_3 };
	private static final int[] VIP = { R.drawable.a_vip_level_1, R.drawable.a_vip_level_2, R.drawable.a_vip_level_3 };

	/**
	 * Clamps the index into the array. For example, level 9 in a four-entry array gives min(9, 3)
	 * = 3, and level -2 gives max(0, -2) = 0.
	 */
	private static int icon(int[] icons, int index) {
		return icons[Math.max(0, Math.min(index, icons.length - 1))];
	}

	public static int getHostLevelDrawableID(int level) {
		return icon(HOST, level);
	}

	public static int getRichLevelDrawableID(int level) {
		return icon(RICH, level);
	}

	public static int getHostGrayLevelDrawableID(int level) {
		return icon(GRAY, level);
	}

	public static int getRichGrayLevelDrawableID(int level) {
		return icon(GRAY, level);
	}

	/**
	 * vip 1 maps to index 0. vip 0 gives -1, which also clamps to 0, so it shows the level 1 icon.
	 */
	public static int getVipLevelDrawableID(int vip) {
		return icon(VIP, vip - 1);
	}
}
