package ZallaTix.OurRequestManager;

/**
 * Older listener form of a step: added to the request's step list, it runs as a step, so
 * onStateChanged() is called on every state change of the request.
 */
public abstract class RequestStateListener extends RequestStep {

    public abstract void onStateChanged();

    @Override
    public void execute() {
        onStateChanged();
    }
}
