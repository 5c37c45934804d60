/*
 * Queries, under Robolectric, the PackageManager built from the app's manifest. It checks that
 * exactly one input method service and exactly one launcher activity are declared, and that they
 * are the expected classes.
 */
package ru.rl.android.spkey;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.rl.android.spkey.is.SphereInputMethodService;

/**
 * The host finds the keyboard and the settings app through the manifest.
 */
@RunWith(RobolectricTestRunner.class)
public class ManifestTest {
	@Test
	public void hostFindsInputMethodAndLauncher() throws Exception {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();

		List<ResolveInfo> services = pm.queryIntentServices(new Intent("android.view.InputMethod"), PackageManager.GET_META_DATA);
		assertEquals(1, services.size());
		ServiceInfo service = services.get(0).serviceInfo;
		assertEquals(SphereInputMethodService.class.getName(), service.name);
		// The service must require BIND_INPUT_METHOD, and its android.view.im meta-data must name
		// the method XML resource, as Android expects of an input method.
		assertEquals("android.permission.BIND_INPUT_METHOD", service.permission);
		assertEquals(R.xml.method, service.metaData.getInt("android.view.im"));

		// Limiting the query to this package keeps other packages' launchers out of the count.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> activities = pm.queryIntentActivities(launcher, 0);
		assertEquals(1, activities.size());
		assertEquals(SphereSettingActivity.class.getName(), activities.get(0).activityInfo.name);
	}
}
