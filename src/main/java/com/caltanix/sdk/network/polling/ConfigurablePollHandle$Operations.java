package com.caltanix.sdk.network.polling;

/**
 * 可中途调整间隔或停止的轮询句柄。
 */
public interface ConfigurablePollHandle$Operations {

    void stop();

    boolean isStopped();

    long getIntervalMs();

    /**
     * Takes milliseconds, the same unit getIntervalMs returns.
     */
    void setIntervalMs(long newIntervalMillis);
}
