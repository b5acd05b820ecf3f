package com.belribex.taskkiller;

import java.lang.reflect.Constructor;
import java.util.Map;

import org.robolectric.util.ReflectionHelpers;

/**
 * Test host fix: appcompat 23.2.1's TintResources load drawable classes with the system class loader, which under
 * Robolectric finds android-all's classes outside the sandbox, so an AppCompat screen's spinner (ProgressDialog,
 * title progress) would get a drawable that is no sandbox Drawable. Registers the sandbox's class instead.
 */
public class ProgressBars {

	public static void allow() throws Exception {
		String name = "com.android.internal.graphics.drawable.AnimationScaleListDrawable";
		Map<String, Constructor<?>> constructors = ReflectionHelpers.getStaticField(
				Class.forName("android.graphics.drawable.DrawableInflater"), "CONSTRUCTOR_MAP");
		constructors.put(name, Class.forName(name).getConstructor());
	}
}
