/*
 * Checks both launcher branches. With no uid stored, the default of -1 sends it to the login
 * screen with fromWhere 0. After uid 10001 is stored through CommonData on the application
 * context, which reads the same preferences file, it opens My profile. Each time it finishes
 * itself.
 */
package com.welvidor.natives.ivp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IvpMain3ActivityTest {
	@Test
	public void opensLoginWithNobodyLoggedInAndProfileOtherwise() {
		IvpMain3Activity main = Robolectric.buildActivity(IvpMain3Activity.class).setup().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(IvpUserLoginActivity.class.getName(), next.getComponent().getClassName());
		// The default of -1 tells a missing extra apart from a passed 0.
		assertEquals(0, next.getIntExtra("fromWhere", -1));
		assertTrue(main.isFinishing());

		CommonData.setUserInfoUid(RuntimeEnvironment.getApplication(), 10001);
		main = Robolectric.buildActivity(IvpMain3Activity.class).setup().get();
		assertEquals(IvpMyProfileActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}
}
