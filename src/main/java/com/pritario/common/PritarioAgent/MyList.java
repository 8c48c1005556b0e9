package com.pritario.common.PritarioAgent;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The packages installed on the device besides the system's, as reported in "[mylist]".
 */
public class MyList implements Serializable {

	private static final long serialVersionUID = -6407127283659187306L;

	public ArrayList<String> mList = new ArrayList<String>();

	public MyList(Context context) {
		PackageManager pm = context.getPackageManager();
		for (ApplicationInfo info : pm.getInstalledApplications(0)) {
			if ((info.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
				mList.add(info.packageName);
			}
		}
		// Sorted, so equals in isDifferent does not depend on the order PackageManager returns.
		Collections.sort(mList);
	}

	public boolean isDifferent(Context context, MyList oldlist) {
		// Equal only when both hold the same names in the same sorted order.
		return oldlist == null || !mList.equals(oldlist.mList);
	}

	/**
	 * The whole list when oldlist is null ("app: " lines), else what was added ("add: ") and
	 * removed ("del: ") since oldlist.
	 */
	public String toText(Context context, MyList oldlist) {
		StringBuilder text = new StringBuilder();
		if (oldlist == null) {
			for (String name : mList) {
				text.append("app: ").append(name).append('\n');
			}
			return text.toString();
		}
		// Adds come before deletes, each in sorted order; an unchanged list gives an empty string.
		for (String name : mList) {
			if (!oldlist.mList.contains(name)) {
				text.append("add: ").append(name).append('\n');
			}
		}
		for (String name : oldlist.mList) {
			if (!mList.contains(name)) {
				text.append("del: ").append(name).append('\n');
			}
		}
		return text.toString();
	}
}
