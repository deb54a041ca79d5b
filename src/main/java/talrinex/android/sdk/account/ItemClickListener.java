/*
 * Forwards a row-button tap to the fragment's handleItemAction, using the Integer position tag
 * that GameViewHolder set on the button.
 */
package talrinex.android.sdk.account;

import android.view.View;

final class ItemClickListener
  implements View.OnClickListener
{
  final GameListFragment fragment;

  ItemClickListener(GameListFragment fragment)
  {
    this.fragment = fragment;
  }

  @Override
  public final void onClick(View view)
  {
    int position = (Integer) view.getTag();
    this.fragment.handleItemAction(position);
  }
}
