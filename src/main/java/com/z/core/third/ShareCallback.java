/*
 * Receives the outcome of an authorization: either the ready account or an error message.
 */
package com.z.core.third;

public abstract interface ShareCallback
{
  public abstract void onAccountReady(ThirdPartyAccount account);
  
  public abstract void onError(String message);
}
