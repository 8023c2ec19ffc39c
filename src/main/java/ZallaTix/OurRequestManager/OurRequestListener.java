package ZallaTix.OurRequestManager;

/**
 * Older listener form of a step: added to the request's step list, it runs as a step, so
 * onRequestStateChanged() is called on every state change of the request.
 */
public abstract class OurRequestListener extends RequestStep {

    public abstract void onRequestStateChanged();

    @Override
    public void execute() {
        onRequestStateChanged();
    }
}
