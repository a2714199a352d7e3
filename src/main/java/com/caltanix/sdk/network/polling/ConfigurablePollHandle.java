/*
 * Holds only the Operations interface, a polling handle whose interval can be read and changed and
 * which can be stopped.
 */
package com.caltanix.sdk.network.polling;

public final class ConfigurablePollHandle {
    private ConfigurablePollHandle() {
    }

    /**
     * 可中途调整间隔或停止的轮询句柄。
     */
    public interface Operations {

        void stop();

        boolean isStopped();

        long getIntervalMs();

        void setIntervalMs(long newIntervalMillis);
    }
}
