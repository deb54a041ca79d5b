/*
 * Base for requests that build an Apache HttpUriRequest, with a header map for subclasses.
 */
package talrinex.android.sdk.account;

import java.util.HashMap;

import org.apache.http.client.methods.HttpUriRequest;

abstract class ApiRequest {

	protected HashMap<String, String> headers;

	public abstract HttpUriRequest buildRequest();
}
