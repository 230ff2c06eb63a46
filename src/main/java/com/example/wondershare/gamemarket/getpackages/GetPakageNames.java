/*
 * Returns the names of all installed packages in the order the PackageManager reports them; flag 0
 * asks for no extra package details.
 */
package com.example.wondershare.gamemarket.getpackages;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 获取已安装应用的包名
 */
public class GetPakageNames {

	private Context context;

	public GetPakageNames(Context context) {
		this.context = context;
	}

	public List<String> getInstallPakages() {
		List<String> names = new ArrayList<String>();
		for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
			names.add(info.packageName);
		}
		return names;
	}
}
