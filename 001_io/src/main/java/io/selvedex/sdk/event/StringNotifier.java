/*
 * Shared list of string observers, reached through the nested holder's instance; notifyObservers
 * hands the same string to each registered observer in list order, on the caller's thread.
 */
package io.selvedex.sdk.event;

import io.selvedex.sdk.component.IObserver;

import java.util.ArrayList;
import java.util.List;

public class StringNotifier {
    public List<IObserver<String>> observers = new ArrayList<>();

    public static class InstanceHolder {
        public final static StringNotifier instance = new StringNotifier();
    }

    public void notifyObservers(String data) {
        for(IObserver<String> observer : observers) {
            observer.update(data);
        }
    }
}
