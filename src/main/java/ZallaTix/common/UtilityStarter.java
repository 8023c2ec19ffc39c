package ZallaTix.common;

public class UtilityStarter {

    public static void init() {
        // Nothing to start: each RequestManager calls this when built, and no utility needs starting.
    }
}
