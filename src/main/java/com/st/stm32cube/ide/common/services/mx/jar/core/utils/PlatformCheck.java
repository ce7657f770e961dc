package com.st.stm32cube.ide.common.services.mx.jar.core.utils;

import java.util.Locale;

/**
 * Tells the operating system and the CPU architecture that the JVM runs on.
 */
public class PlatformCheck {

	public enum OSType {
		Windows, Unix, MacOS
	}

	public enum ArchType {
		x86_64, aarch64
	}

	/**
	 * @return The operating system type from "os.name", Linux and the other Unix-likes being
	 *         Unix, or null when unknown
	 */
	public static OSType getOperatingSystemType() {
		final String osName = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
		if (osName.startsWith("windows")) {
			return OSType.Windows;
		} else if (osName.startsWith("mac")) {
			return OSType.MacOS;
		} else if (osName.matches(".*(nux|nix|bsd|sunos|solaris|aix|hp-ux).*")) {
			return OSType.Unix;
		}
		return null;
	}

	/**
	 * @return The architecture type from "os.arch", or null when unknown
	 */
	public static ArchType getOperatingSystemArchitectureType() {
		switch (System.getProperty("os.arch", "").toLowerCase(Locale.ROOT)) {
		case "amd64":
		case "x86_64":
			return ArchType.x86_64;
		case "aarch64":
		case "arm64":
			return ArchType.aarch64;
		default:
			return null;
		}
	}
}
