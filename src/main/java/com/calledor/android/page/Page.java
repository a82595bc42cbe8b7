/*
 * Contract for a page that handles activity results, back presses and incoming intents.
 */
package com.calledor.android.page;

import android.content.Intent;

public interface Page {
    public void onActivityResult(int requestCode, int resultCode, Intent data);

    public void onBackPressed();

    public void onNewIntent(Intent intent);
}
