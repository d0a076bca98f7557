package com.meltatra.portalserver.gateway.connectionhandler;

public interface TimerClient {
    /**
    * Callback method when the client needs to be notified (as a timeout).
    */
    public void timeOut();
}
