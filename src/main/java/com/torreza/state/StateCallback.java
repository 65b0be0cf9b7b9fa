/*
 * A callback that receives new states through apply and refresh requests through refresh. States
 * holds integer codes read through getters on its single INSTANCE: -1 unknown, 0 idle, 1 enabled,
 * 2 disabled and 3 failed.
 */
package com.torreza.state;

public interface StateCallback {

    /**
     * Passes a new state to the callback.
     *
     * @param state the new state.
     */
    void apply(State state);

    /**
     * Requests a refresh.
     */
    void refresh();

    final class States {
        public static final States INSTANCE = new States();

        private static int UNKNOWN = -1;
        private static int IDLE = 0;
        private static int ENABLED = 1;
        private static int DISABLED = 2;
        private static int FAILED = 3;
        private static int PENDING = 4;

        private States() {
        }

        public int getUnknown() {
            return UNKNOWN;
        }

        public int getIdle() {
            return IDLE;
        }

        public int getEnabled() {
            return ENABLED;
        }

        public int getDisabled() {
            return DISABLED;
        }

        public int getFailed() {
            return FAILED;
        }
    }
}
