package ZallaTix.Common;

public class CommonUtil {

    public static void init() {
        // Nothing to set up: the shared utilities here keep no state that needs initialising.
    }
}
