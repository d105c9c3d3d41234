/*
 * Static file utilities for MD5 checksums in lowercase hex, write-to-temp-then-rename writes,
 * directory creation and whole-file reads through commons-io FileUtils. The atomic writers share
 * one scheme with renameOrReplace: content goes to a sibling file with a .tmp suffix, which is
 * then renamed over the target. matchesChecksumSuffix links a file's name to its content by
 * comparing one dot-separated piece of the name with computeMd5 of that file.
 */
package com.belrozo.android.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public final class FileHelper {

	/**
	 * Maps 0–15 to one lowercase hex digit: 9 gives '9', 10 gives 'a' and 15 gives 'f'.
	 */
	private static char toHexChar(int i) {
		if (i > 9)
			return ((char) (('a' + i) - 10));
		else
			return ((char) ('0' + i));
	}

	private static String getFileName(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * Each byte becomes two digits, high nibble first. Masking with 0xF after the shift drops sign
	 * extension, so the byte -85 (0xAB) gives "ab" and a 16-byte MD5 digest gives 32 characters.
	 */
	private static String toHex(byte[] buffer) {
		char[] ret = new char[buffer.length << 1];
		int i = 0;
		for (int x = 0; x < buffer.length; x++) {
			ret[(i++)] = toHexChar(buffer[x] >> 4 & 0xF);
			ret[(i++)] = toHexChar(buffer[x] & 0xF);
		}
		return new String(ret);
	}

	/**
	 * Splits on every occurrence of delim and keeps empty pieces, moving one character past each
	 * match; for example, "." over "a..b." gives [a, , b, ].
	 */
	private static List splitString(String delim, String sentence) {
		List list = new ArrayList();
		int i = 0;
		int old;
		for (;;) {
			old = i;
			i = sentence.indexOf(delim, i);
			if (i < 0) {
				break;
			}
			list.add(sentence.substring(old, i));
			++i;
		}

		list.add(sentence.substring(old));
		return list;
	}

	public static void ensureDirectory(File dir) throws IOException {
		if (!(dir.exists()) && (!(dir.mkdirs())))
			throw new IOException("Unable to mkdirs for " + dir.getAbsolutePath());
	}

	/**
	 * Tries a plain rename first. If that fails, it deletes dest and renames once more, throwing
	 * IOException if the second attempt also fails.
	 */
	public static void renameOrReplace(File src, File dest) throws IOException {
		if (src.renameTo(dest))
			return;
		else {
			dest.delete();
			if (!(src.renameTo(dest))) {
				throw new IOException("rename " + src + " to " + dest + " fail");
			}
		}
	}

	/**
	 * Writes text to a .tmp sibling using FileUtils' default-charset overload, then renames it
	 * over file, so file is replaced only after the write has finished.
	 */
	public static void writeStringAtomically(File file, String text) throws IOException {
		File tempFile = new File(file.getAbsolutePath() + ".tmp");
		FileUtils.writeStringToFile(tempFile, text);
		renameOrReplace(tempFile, file);
	}

	private static void writeBytesAtomically(File file, byte[] buffer) throws IOException {
		File tempFile = new File(file.getAbsolutePath() + ".tmp");
		FileUtils.writeByteArrayToFile(tempFile, buffer);
		renameOrReplace(tempFile, file);
	}

	/**
	 * Splits the name on '.' as splitString does, takes the piece versionFileNamingStyle places
	 * from the end and compares it case-insensitively with the file's MD5. For example, with style
	 * 2, lib.<hash>.so gives [lib, <hash>, so] and checks <hash>. A name with fewer pieces returns
	 * false without hashing.
	 */
	private static boolean matchesChecksumSuffix(File file, int versionFileNamingStyle)
			throws IOException, NoSuchAlgorithmException {
		String name = file.getName();
		List list = new ArrayList();
		int i = 0;
		int old;
		for (;;) {
			old = i;
			i = name.indexOf(".", i);
			if (i < 0) {
				break;
			}
			list.add(name.substring(old, i));
			++i;
		}

		list.add(name.substring(old));
		if (list.size() < versionFileNamingStyle)
			return false;

		return ((String) list.get(list.size() - versionFileNamingStyle)).equalsIgnoreCase(computeMd5(file));
	}

	public static String readString(File file) throws IOException {
		return FileUtils.readFileToString(file);
	}

	private static boolean fileExists(String filePath) {
		return new File(filePath).exists();
	}

	private static void ensureDirectoryPath(String dirPath) throws IOException {
		ensureDirectory(new File(dirPath));
	}

	public static byte[] readBytes(File file) throws IOException {
		return FileUtils.readFileToByteArray(file);
	}

	public static String computeMd5(File file) throws IOException, NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		FileInputStream fis = new FileInputStream(file);
		byte[] buffer = new byte[4096];
		int readed = 0;
		try {
			while ((readed = fis.read(buffer)) > 0)
				digest.update(buffer, 0, readed);
		} finally {
			fis.close();
		}

		return toHex(digest.digest());
	}

	private static String readStringByPath(String filePath) throws IOException {
		return readString(new File(filePath));
	}

	private static boolean matchesChecksumSuffixAt2(File file) throws IOException, NoSuchAlgorithmException {
		return matchesChecksumSuffix(file, 2);
	}

	private static byte[] readBytesByPath(String filePath) throws IOException {
		return readBytes(new File(filePath));
	}

	private static void deleteFileIfExists(String filePath) {
		File file = new File(filePath);
		if (file.exists()) {
			file.delete();
		}
	}

	private static boolean matchesChecksumSuffixAt3(File file) throws IOException, NoSuchAlgorithmException {
		return matchesChecksumSuffix(file, 3);
	}
}
