/*
 * Stand-in for the SMS sender of the billing service, which is not part of this project and is
 * not rebuilt here. It sends nothing and ends every send as not sent.
 */
package unnamed;

final class WorkerThread extends Thread {
    private final MenuPanelState state;

    WorkerThread(MenuPanelState state) {
        this.state = state;
    }

    public void run() {
        finish(false);
    }

    /** Publishes the result for GameScreen's state-2 poll; only a test may pass true. */
    void finish(boolean sent) {
        state.sendSucceeded = sent;
        state.sendDone = true;
    }
}
