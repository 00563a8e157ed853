/*
 * Static helpers, most of which forward one call to an Android view, resources or file API, taking
 * the receiver as the first argument and returning whatever that call returns; the two no-argument
 * void methods do nothing, and no state is kept between calls.
 */
package com.unity3d.player;

import android.content.res.loader.ResourcesLoader;
import android.view.ViewStructure;
import android.view.autofill.AutofillId;

import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.navigation.NavigationBarItemView;
import com.google.android.material.textfield.TextInputLayout;

import java.nio.file.FileSystemException;

public final /* synthetic */ class v$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ void m_2()
    {
    }

    public static /* synthetic */ void m(NavigationBarItemView navigationBarItemView, boolean z)
    {
        navigationBarItemView.setDefaultFocusHighlightEnabled(z);
    }

    public static /* synthetic */ void m$1()
    {
    }

    public static /* synthetic */ void m(BottomAppBar bottomAppBar, int i)
    {
        // The int is a packed ARGB color for the ambient shadow; m$1 below sets the spot shadow
        // instead.
        bottomAppBar.setOutlineAmbientShadowColor(i);
    }

    public static /* synthetic */ void m$1(BottomAppBar bottomAppBar, int i)
    {
        bottomAppBar.setOutlineSpotShadowColor(i);
    }

    public static AutofillId m(TextInputLayout textInputLayout) {
        return textInputLayout.getAutofillId();
    }
    /**
     * Fills the structure for the view's virtual children, using the given flags, unlike m, which
     * fills the view's own node.
     */
    public static void m$1(TextInputLayout textInputLayout, ViewStructure viewStructure, int i) {
        textInputLayout.onProvideAutofillVirtualStructure(viewStructure, i);
    }
    public static void m(TextInputLayout textInputLayout, ViewStructure viewStructure, int i) {
                textInputLayout.onProvideAutofillStructure(viewStructure, i);
    }

    /**
     * Creates a loader that has no resources providers yet.
     */
    public static ResourcesLoader m() {
        return new ResourcesLoader();
    }

    /**
     * The string is stored as the file name the exception reports.
     */
    public static FileSystemException m(String str) {
        return new FileSystemException(str);
    }
}
