package com.z.core;

import android.content.Context;
import android.os.Environment;
import android.util.Base64;

import com.google.gson.Gson;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import talrinex.android.sdk.data.model.DownloadTask;

public final class Base64Util {

	public static String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public static byte[] decode(String text) {
		return Base64.decode(text, Base64.DEFAULT);
	}

	public static Object findEqual(List<?> list, Object o) {
		for (Object e : list)
			if (o.equals(e))
				return e;
		return null;
	}

	/** External storage mounted (or, when not writable is asked, mounted read-only). */
	public static boolean isStorageReady(boolean writable) {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) || !writable && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	public static boolean checkSdCard(boolean writable) {
		return isStorageReady(writable);
	}

	public static byte[] readBytes(File file) throws IOException {
		byte[] data = new byte[(int) file.length()];
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try {
			in.readFully(data);
		} finally {
			in.close();
		}
		return data;
	}

	public static void writeBytes(File file, byte[] data, boolean append) throws IOException {
		FileOutputStream out = new FileOutputStream(file, append);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	public static void writeObject(File file, Object o) throws IOException {
		writeBytes(file, new Gson().toJson(o).getBytes("UTF-8"), false);
	}

	public static <T> T readObject(File file, Class<T> type) throws IOException {
		return new Gson().fromJson(new String(readBytes(file), "UTF-8"), type);
	}

	public static int getViewId(Context context, String name) {
		return context.getResources().getIdentifier(name, "id", context.getPackageName());
	}

	public static void removeDownload(List<DownloadTask> tasks, long downloadId) {
		tasks.remove(DownloadTask.find(tasks, Long.valueOf(downloadId)));
	}
}
