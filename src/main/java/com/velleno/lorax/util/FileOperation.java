package com.velleno.lorax.util;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Line files in the app's private storage.
 */
public class FileOperation {

	/**
	 * Prefix of the per-account push subscription file; each line is "did&1".
	 */
	public static final String SubFile = "sub_";

	/**
	 * The whole file, "" when it does not exist.
	 */
	public static String readFromFile(Context context, String name) {
		StringBuilder sb = new StringBuilder();
		try (FileInputStream in = context.openFileInput(name);
			 Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			char[] buf = new char[1024];
			int n;
			while ((n = reader.read(buf)) != -1) {
				sb.append(buf, 0, n);
			}
		} catch (IOException e) {
			return "";
		}
		return sb.toString();
	}

	/**
	 * Appends the line.
	 */
	public static void writeToFile(Context context, String name, String line) {
		write(context, name, line + "\n", Context.MODE_APPEND);
	}

	/**
	 * Drops every line that starts with prefix.
	 */
	public static void delete2File2(Context context, String name, String prefix) {
		StringBuilder kept = new StringBuilder();
		for (String line : readFromFile(context, name).split("\n")) {
			if (line.length() > 0 && !line.startsWith(prefix)) {
				kept.append(line).append("\n");
			}
		}
		write(context, name, kept.toString(), Context.MODE_PRIVATE);
	}

	private static void write(Context context, String name, String text, int mode) {
		try (FileOutputStream out = context.openFileOutput(name, mode)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			LogManager.e("FileOperation", "cannot write " + name + ": " + e.getMessage());
		}
	}
}
