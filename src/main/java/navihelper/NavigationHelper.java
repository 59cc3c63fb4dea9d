package navihelper;

/**
 * Help for the Brilabex hand-off; the service holds no instance of it.
 */
public class NavigationHelper {
}
