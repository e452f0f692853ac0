/*
 * When run, it calls TunerFragment.hideCoachmarkIfShown for the fragment it holds. Its purpose is
 * to be posted or scheduled as a Runnable.
 */
package app.strobe;

public final class AutoRunnable implements Runnable {
    public final TunerFragment owner;

    public AutoRunnable(TunerFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        TunerFragment.hideCoachmarkIfShown(this.owner);
    }
}
