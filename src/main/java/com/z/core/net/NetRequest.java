/*
 * Describes one network request: its URL, body bytes or payload, headers, timeout and retry count,
 * with prepare and reset hooks. DEFAULT_TIMEOUT is the value EmptyNetRequest reports.
 */
package com.z.core.net;

import com.z.core.RequestConfig;

import java.net.URL;
import java.util.HashMap;

public abstract interface NetRequest
{
  public static final int DEFAULT_TIMEOUT = 20000;
  
  public abstract RequestConfig getConfig();
  
  public abstract int getRetryCount();
  
  public abstract int getTimeout();
  
  public abstract URL getUrl();
  
  public abstract byte[] getBytes();
  
  public abstract Object getPayload();
  
  public abstract HashMap<String, String> getHeaders();
  
  public abstract void prepare();
  
  public abstract void reset();
}
