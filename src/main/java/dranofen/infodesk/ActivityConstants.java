package dranofen.infodesk;

/**
 * Marker interface of the app's activities (MainActivity, WebViewActivity). The request and result
 * codes stay numeric literals in the code, so it holds no members.
 */
public interface ActivityConstants {
}
