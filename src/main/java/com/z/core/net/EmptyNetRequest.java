/*
 * A do-nothing NetRequest. Its getters return null or zero, except getTimeout, which returns the
 * shared default, and prepare and reset have no effect, so callers must handle a null URL, null
 * body and null headers.
 */
package com.z.core.net;

import com.z.core.RequestConfig;

import java.net.URL;
import java.util.HashMap;

public final class EmptyNetRequest
  implements NetRequest
{
  public final RequestConfig getConfig()
  {
    return null;
  }
  
  public final int getRetryCount()
  {
    return 0;
  }
  
  public final int getTimeout()
  {
    return DEFAULT_TIMEOUT;
  }
  
  public final URL getUrl()
  {
    return null;
  }
  
  public final byte[] getBytes()
  {
    return null;
  }
  
  public final Object getPayload()
  {
    return null;
  }
  
  public final HashMap<String, String> getHeaders()
  {
    return null;
  }
  
  public final void reset() {}
  
  public final void prepare() {}
}
