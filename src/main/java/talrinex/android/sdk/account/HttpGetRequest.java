/*
 * Builds an Apache HttpGet from a stored URL and copies the inherited header map onto it.
 */
package talrinex.android.sdk.account;

import android.text.TextUtils;

import java.net.URL;
import java.util.HashMap;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public final class HttpGetRequest extends ApiRequest {

    private URL url;
    private HttpGetRequest(URL url) {
        this.url = url;
    }

    @Override
    public final HttpUriRequest buildRequest() {
        HttpGet httpRequest = null;
        try {
            httpRequest = new HttpGet(url.toString());
            HashMap<String,String> httpHeaders = headers;
            // Entries with empty keys are skipped, and the map is cleared after copying, so a
            // second buildRequest call sends no headers.
            if (httpHeaders != null && !httpHeaders.isEmpty()) {
                for (String key : httpHeaders.keySet()) {
                    if (!TextUtils.isEmpty(key)) {
                        httpRequest.setHeader(key, httpHeaders.get(key));
                    }
                }
                httpHeaders.clear();
            }
        } catch (Exception e) {
            // ignore
        }
        // Returns null if the HttpGet constructor throws, for example on a null url, or the
        // request built so far if a later step throws.
        return httpRequest;
    }
}
