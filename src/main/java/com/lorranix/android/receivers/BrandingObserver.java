/*
 * Offers one shared Observable whose updateValue marks it changed and passes the given data to
 * each registered observer.
 */
package com.lorranix.android.receivers;

import java.util.Observable;

public class BrandingObserver extends Observable {
    private static BrandingObserver ourInstance = new BrandingObserver();

    public static BrandingObserver getInstance() {
        return ourInstance;
    }

    private BrandingObserver() {
    }

    public void updateValue(Object data) {
        synchronized (this) {
            setChanged();
            notifyObservers(data);
        }
    }

}
