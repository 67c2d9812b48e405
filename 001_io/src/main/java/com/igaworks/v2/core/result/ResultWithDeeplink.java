/*
 * Holds a context and a deeplink that subclasses fill in their constructors. Outside the package
 * and subclasses, only the getters reach them.
 */
package com.igaworks.v2.core.result;

import android.content.Context;

/**
 * Base of the results handed to the app together with a deeplink (deferred deeplink, push
 * clicks).
 */
public class ResultWithDeeplink {
    protected Context context;
    protected String deeplink;

    public Context getContext() {
        return context;
    }

    public String getDeeplink() {
        return deeplink;
    }
}
