/*
 * Runnable that calls flushPending on its queue, so pending packages can be sent from whichever
 * thread runs it.
 */
package io.selvedex.sdk.component;

public final class PackageQueue$1 implements Runnable {
    final PackageQueue queue;

    public PackageQueue$1(PackageQueue queue) {
        this.queue = queue;
    }

    @Override
    public final void run() {
        queue.flushPending();
    }

}
