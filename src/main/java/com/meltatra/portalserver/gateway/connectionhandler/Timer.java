package com.meltatra.portalserver.gateway.connectionhandler;

/**
 * Class used to sleep for a client.
 */
public class Timer extends Thread {

  long _duration = 0;
  TimerClient _client = null;
  boolean _active = false;

  /**
    * Creates and starts this timer.
    * @param client Callback to be invoked when the sleep duration is over.
    * @param duration Duration of this sleep cycle in milliseconds.
    */
  public Timer(TimerClient client, long duration) {
    _client = client;
    _duration = duration;
    _active = true;
    setDaemon(true);
    start();
  }

  /**
   * Checks if timer is active ?
   */
  public boolean isActive() {
      return _active;
  }

  /**
   * Overrides the <code>Thread</code> <code>run</code> method.
   */
  public void run() {
    if (_active) {
        try {
            Thread.sleep(_duration);
        } catch (InterruptedException e) {
            _active = false;
        }
    }
    _active = false;
    if (_client != null) {
      _client.timeOut();
    }
  }

  /**
   * Stops this timer.
   */
  public void stopTimer() {
      _active = false;
      interrupt();
  }
}
