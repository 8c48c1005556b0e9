/*
 * Persists four agent objects (GlobalVariables, the SessionInfo list, DeviceInfo and MyList) with
 * Java serialization, each in its own fixed file in the app's private files folder. Each typed
 * loader casts what load returns and builds a fresh object when load gives null, so a missing or
 * unreadable file yields defaults. Each save replaces the whole file. load and save are both
 * static synchronized, so they share one class lock and never overlap within the process. Failures
 * are logged through TempUtil and otherwise swallowed.
 */
package com.pritario.common.PritarioAgent;

import android.content.Context;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * Saves and loads the agent's state as serialized files in the app's private files folder. A
 * file that can't be read gives a new object, as when it is missing.
 */
public class FileUtil {

	/**
	 * Names are relative to the private files folder. GlobalVariables checks SESSION_FILE's size
	 * directly, so renaming it changes that check too.
	 */
	static final String GLOBALVAR_FILE = ".appsteragent_globalvar.dat";
	static final String SESSION_FILE = ".appsteragent_session.dat";
	static final String INFO_FILE = ".appsteragent_info.dat";
	static final String MYLIST_FILE = ".appsteragent_mylist.dat";

	/**
	 * True only if the file exists; it does not check that the file can be deserialized.
	 */
	public static boolean checkFile(Context context, String name) {
		return context.getFileStreamPath(name).exists();
	}

	public static GlobalVariables loadGlobalVarFile(Context context) {
		GlobalVariables vars = (GlobalVariables) load(context, GLOBALVAR_FILE);
		return vars != null ? vars : new GlobalVariables();
	}

	public static void saveGalbalVarFile(Context context, GlobalVariables vars) {
		save(context, GLOBALVAR_FILE, vars);
	}

	@SuppressWarnings("unchecked")
	public static ArrayList<SessionInfo> loadSessionListFile(Context context) {
		ArrayList<SessionInfo> list = (ArrayList<SessionInfo>) load(context, SESSION_FILE);
		return list != null ? list : new ArrayList<SessionInfo>();
	}

	public static void saveSessionListFile(Context context, ArrayList<SessionInfo> list) {
		save(context, SESSION_FILE, list);
	}

	public static DeviceInfo loadInfoFile(Context context) {
		DeviceInfo info = (DeviceInfo) load(context, INFO_FILE);
		return info != null ? info : new DeviceInfo(null);
	}

	public static void saveInfoFile(Context context, DeviceInfo info) {
		save(context, INFO_FILE, info);
	}

	public static MyList loadMyListFile(Context context) {
		MyList list = (MyList) load(context, MYLIST_FILE);
		return list != null ? list : new MyList(context);
	}

	public static void saveMyListFile(Context context, MyList list) {
		save(context, MYLIST_FILE, list);
	}

	/**
	 * Returns null on any exception, such as a missing file or a class that no longer matches,
	 * which makes the typed loaders fall back to new objects.
	 */
	private static synchronized Object load(Context context, String name) {
		try {
			ObjectInputStream in = new ObjectInputStream(context.openFileInput(name));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			TempUtil.e("", TempUtil.getMethodName(), "fail to load " + name, true);
			return null;
		}
	}

	/**
	 * MODE_PRIVATE truncates and rewrites the file. A failed write is only logged, and a partly
	 * written file then makes the next load return null.
	 */
	private static synchronized void save(Context context, String name, Object object) {
		try {
			ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(name,
					Context.MODE_PRIVATE));
			try {
				out.writeObject(object);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			TempUtil.e("", TempUtil.getMethodName(), "fail to save " + name, true);
		}
	}
}
