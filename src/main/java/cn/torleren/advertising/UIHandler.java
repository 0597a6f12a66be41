/*
 * A main-thread Handler that holds its target only through a weak reference.
 */
package cn.torleren.advertising;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

public class UIHandler<T> extends Handler {

    protected WeakReference<T> ref;

    public UIHandler(T ref) {
        super(Looper.getMainLooper());
        this.ref = new WeakReference<>(ref);
    }
}
