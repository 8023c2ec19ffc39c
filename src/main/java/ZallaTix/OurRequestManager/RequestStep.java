/*
 * Listener step that RequestManager runs at enqueue and on every update; a background step runs on
 * an AsyncTask once the request is done.
 */
package ZallaTix.OurRequestManager;

public abstract class RequestStep {

    private boolean background;
    public boolean isBackground() {
        return background;
    }

    public RequestStep() {
        this(false);
    }

    public RequestStep(boolean runInBackground) {
        this.background = runInBackground;
    }

    public abstract void execute();
}
