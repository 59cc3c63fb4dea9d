package navihelper;

/**
 * Help for the Brilabex callbacks; the service holds no instance of it.
 */
public class CallbackHelper {
}
