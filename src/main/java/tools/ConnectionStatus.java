package tools;

/**
 * The state of the device's connections; the states after NET_OK are problems, the later the worse.
 */
public class ConnectionStatus {

    public enum State { NET_OK, SOAP_NO_CONTACT_SHORT, SOAP_NO_CONTACT_LONG }

    private static final ConnectionStatus instance = new ConnectionStatus();

    public State currentState = State.NET_OK;

    public static ConnectionStatus getInstance() {
        return instance;
    }

    public static void reportProblem(State problem) {
        // Only raises: a milder problem never replaces a worse one.
        if (problem.ordinal() > instance.currentState.ordinal())
            instance.currentState = problem;
    }

    /** the problem and any worse one of the same kind are over */
    public static void clearProblem(State problem) {
        // Clearing SOAP_NO_CONTACT_SHORT also ends a LONG; clearing LONG leaves a SHORT in place.
        if (instance.currentState.ordinal() >= problem.ordinal())
            instance.currentState = State.NET_OK;
    }
}
