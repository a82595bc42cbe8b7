/*
 * Inflates h5_activity and keeps its root together with the BridgeWebView found under the id
 * webview, so callers reach the web view as a field instead of looking it up.
 */
package com.belretra.facesdk.databinding;

import android.view.LayoutInflater;
import android.view.View;

import com.belretra.facesdk.jsbridge.BridgeWebView;
import com.calledor.android.R;

/**
 * The view binding of layout h5_activity, written out as the build tool would generate it.
 */
public final class H5ActivityBinding {
    private final View rootView;
    public final BridgeWebView webview;

    private H5ActivityBinding(View rootView, BridgeWebView webview) {
        this.rootView = rootView;
        this.webview = webview;
    }

    public View getRoot() {
        return rootView;
    }

    public static H5ActivityBinding inflate(LayoutInflater inflater) {
        // With a null parent, the root's own layout attributes produce no LayoutParams; the
        // container it is later placed in supplies them.
        View root = inflater.inflate(R.layout.h5_activity, null, false);
        return new H5ActivityBinding(root, root.findViewById(R.id.webview));
    }
}
