/*
 * Marker interface that declares no methods of its own.
 */
package talrinex.android.sdk.config;

public interface ConfigCallback {
}
