/*
 * Routes a system back gesture. While a session is active and the user is signed in, the page goes
 * first through a script that closes an open sidebar or dialog or calls a page back hook, and
 * JsResultCallback receives the boolean it returns. Otherwise the activity's own handleBack runs.
 */
package app.media;

import android.window.OnBackInvokedCallback;

import com.solvilix.mobile.MainActivity;

public final class BackInvokedCallback implements OnBackInvokedCallback {
    public final MainActivity activity;
    public BackInvokedCallback(MainActivity act) {
        this.activity = act;
    }
    @Override
    public final void onBackInvoked() {
        if (activity.sessionActive && activity.loggedIn) {
            activity.webView.evaluateJavascript("(()=>{try{if(document.body.classList.contains('sidebar-open')){document.querySelector('.sidebar-close')?.click();return true;}const d=document.querySelector('dialog[open]');if(d){d.close();return true;}return !!window.SolviLixBack?.()}catch(e){return false}})()", new JsResultCallback(activity));
        } else {
            activity.handleBack();
        }
    }
}
