// Stand-in for Stetho (com.facebook.stetho), a debugging bridge no registry here serves.
// Only the member the app calls; it sets up nothing.
package com.facebook.stetho;

import android.content.Context;

public final class Stetho {
    private Stetho() {
    }

    public static void initializeWithDefaults(Context context) {
    }
}
