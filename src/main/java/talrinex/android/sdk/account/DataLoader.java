/*
 * Runs on the thread started by loadData. It reads recorded downloads into the fragment when
 * long-press is supported, then requests the game list, whose result arrives through the
 * fragment's main-looper handler.
 */
package talrinex.android.sdk.account;

import talrinex.android.sdk.push.PushUtils;

final class DataLoader
  implements Runnable
{
  final GameListFragment fragment;

  DataLoader(GameListFragment fragment)
  {
    this.fragment = fragment;
  }

  @Override
  public final void run()
  {
    if (this.fragment.longClickSupported)
    this.fragment.pendingLocalInfo = PushUtils.loadDownloads(this.fragment.activity);
    PushUtils.requestGames(this.fragment.activity, this.fragment.activity.getSdkSession(), this.fragment.pendingLocalInfo, this.fragment.handler);
  }
}
