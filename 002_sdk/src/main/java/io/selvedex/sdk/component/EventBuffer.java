/*
 * Collects SessionRequest items into batches of ten and hands each full batch, wrapped as an
 * EventPackage, to an EventQueue. Depending on its flag, add either pushes only a full batch or
 * pushes everything and asks the queue to send. flush instead packages any partial batch and asks
 * the queue to persist itself. As an IObserver, the buffer flushes and sends on each notification;
 * this is how the upload timer's ticks reach the queue.
 */
package io.selvedex.sdk.component;

import io.selvedex.sdk.domain.model.EventPackage;
import io.selvedex.sdk.domain.model.SessionRequest;

import java.util.ArrayList;

public final class EventBuffer implements IObserver {

  private int batchSize = 10;

  private ArrayList<SessionRequest> pendingEvents = null;

  public EventQueue listener = null;

  public static final class EventBufferException extends Exception {

  }


  public EventBuffer(EventQueue listener) throws EventBufferException {

    this.listener = listener;
  }

  public synchronized final void add(SessionRequest session, boolean forceSendNow) {


    if (pendingEvents == null) {
      pendingEvents = new ArrayList<>(batchSize);//초기화를 한다.
    } else {
      flushIfFull(); //기존 볼륨이 차면 flush 한다.
    }

    pendingEvents.add(session);

    // forceSendNow also sends every package already waiting in the queue, rather than waiting for
    // ten items or the next timer tick.
    if (forceSendNow)
      flushAll();
    else
      flushIfFull();

  }

  public final void flush() {

    if (pendingEvents == null) {
      pendingEvents = new ArrayList<>(batchSize);//초기화 한다.
    }

    if (pendingEvents.size() > 0) {
      // The current list goes into the package and a new list replaces it, so later adds never
      // touch a package that has already been queued.
      listener.enqueue(new EventPackage(pendingEvents));
      listener.save();
      pendingEvents = new ArrayList<>(batchSize);
    } else {
      // save runs even when nothing is buffered, so each flush call persists the queue.
      listener.save();
    }
  }


  public synchronized final void flushAll() {


    // Before the first add, nothing is packaged and sendAll is not called either, so packages
    // loaded from storage wait for a later call.
    if (pendingEvents == null)
      return;

    synchronized (pendingEvents) {
      if (pendingEvents.size() > 0) {
        listener.enqueue(new EventPackage(pendingEvents));
        listener.sendAll();
        pendingEvents = new ArrayList<>(batchSize); //초기화를 한다.
      } else {
        listener.sendAll();
      }
    }

  }

  private void flushIfFull() {

    if (pendingEvents == null)
      return;


    synchronized (pendingEvents) {
      if (pendingEvents.size() >= batchSize) {
        listener.enqueue(new EventPackage(pendingEvents));
        pendingEvents = new ArrayList<>(batchSize); //초기화를 한다.
      }
    }

  }

  @Override
  public final void update(Object o) {
    this.flushAll();
  }

}
