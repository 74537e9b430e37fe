/* Stands in for the volume manager's API. */
package com.sshtools.volman.core;

public final class Sizes {
	private Sizes() {
	}

	/** A number of bytes with an optional K, M, G or T suffix in powers of 1024, such as 4096, 512M or 2G. */
	public static long parseSize(String size) {
		int power = "KMGT".indexOf(Character.toUpperCase(size.charAt(size.length() - 1))) + 1;
		String number = power == 0 ? size : size.substring(0, size.length() - 1);
		return Math.multiplyExact(Long.parseLong(number), 1L << (10 * power));
	}
}
