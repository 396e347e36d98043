// Stand-in for the modified Volley library's Volley factory (the library is not served).
package com.android.volley.toolbox;

import android.content.Context;

import com.android.volley.RequestQueue;

import java.io.File;

public class Volley {

    /**
     * A queue with threadPoolSize workers whose disk cache lives in the app's cache directory
     * under cacheDirName. The two flags of the original are not used by this stand-in.
     */
    public static RequestQueue newRequestQueue(Context context, String cacheDirName, int threadPoolSize,
            boolean flag1, boolean flag2) {
        return new RequestQueue(new File(context.getCacheDir(), cacheDirName), threadPoolSize);
    }
}
