/*
 * Binds one not-installed game row: its name, an icon loaded through the adapter, and an action
 * button. The button's tag is the row's adapter position, which the listener passed to initViews
 * reads back. The button reads 安装 (install) for a downloaded game and 取消 (cancel) for one
 * downloading, and is hidden otherwise.
 */
package talrinex.android.sdk.account;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.z.core.ItemViewHolder;
import com.z.core.ViewHolderAdapter;

import talrinex.android.sdk.data.model.DownloadStatus;
import talrinex.android.sdk.data.model.GameInfo;

public final class GameViewHolder extends ItemViewHolder
{
  private TextView name;
  private ImageView icon;
  private Button actionButton;

  @Override
  public final void initViews(View view, View.OnClickListener listener)
  {
    this.name = ((TextView)view.findViewById(android.R.id.message));
    this.icon = ((ImageView)view.findViewById(android.R.id.icon));
    this.actionButton = ((Button)view.findViewById(android.R.id.button1));
    this.actionButton.setOnClickListener(listener);
  }

  @Override
  public final void bindItem(ViewHolderAdapter<?> adapter, int position)
  {
    GameInfo item = (GameInfo)adapter.getItem(position);
    this.name.setText(item.getName());
    adapter.loadImage(this.icon, item.getIconUrl(), true);
    this.actionButton.setTag(Integer.valueOf(position));
    if (item.state == DownloadStatus.STATE_DOWNLOADED)
    {
      this.actionButton.setVisibility(View.VISIBLE);
      this.actionButton.setText("安装");
    }
    else if (item.state == DownloadStatus.STATE_DOWNLOADING)
    {
      this.actionButton.setVisibility(View.VISIBLE);
      this.actionButton.setText("取消");
    }
    else
    {
      // Rows are recycled, so every branch sets visibility; without GONE here, a reused row would
      // keep a stale button.
      this.actionButton.setVisibility(View.GONE);
    }
  }
}
