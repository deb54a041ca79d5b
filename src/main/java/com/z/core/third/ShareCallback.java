package com.z.core.third;

public abstract interface ShareCallback
{
  public abstract void onAccountReady(ThirdPartyAccount paramThirdPartyAccount);
  
  public abstract void onError(String paramString);
}
