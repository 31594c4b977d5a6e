/*
 * Stand-in for SDL's Java activity (SDL's Java part is not served by any registry). It only loads
 * the native libraries that getLibraries() names; it has no surface and no renderer.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;

public class SDLActivity extends Activity
{
    /** The native libraries to load, in order, without "lib" and ".so". */
    protected String[] getLibraries() {
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (String library : getLibraries()) {
            System.loadLibrary(library);
        }
    }
}
