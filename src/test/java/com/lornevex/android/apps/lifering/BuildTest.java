package com.lornevex.android.apps.lifering;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import org.robolectric.RuntimeEnvironment;
import com.lornevex.android.apps.lifering.groupdistress.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The build, the resources and the manifest hold together. */
@RunWith(RobolectricTestRunner.class)
public class BuildTest {
	@Test
	public void manifestAndResourcesLoad() {
		Application app = RuntimeEnvironment.getApplication();
		assertEquals("com.lornevex.android.apps.lifering.groupdistress", app.getPackageName());
		assertEquals("LifeRing", app.getString(R.string.app_name));
	}
}
