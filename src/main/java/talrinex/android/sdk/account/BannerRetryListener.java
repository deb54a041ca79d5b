/*
 * Click listener that reruns the fragment's loadData; it serves as the retry action of the
 * progress/error view.
 */
package talrinex.android.sdk.account;

import android.view.View;

final class BannerRetryListener implements View.OnClickListener
{
  final GameListFragment fragment;

  BannerRetryListener(GameListFragment fragment)
  {
    this.fragment = fragment;
  }

  @Override
  public final void onClick(View view)
  {
    this.fragment.loadData();
  }
}
