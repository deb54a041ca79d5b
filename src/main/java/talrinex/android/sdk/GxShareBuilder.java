package talrinex.android.sdk;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.widget.EditText;

import com.z.core.ShareImageView;
import com.z.core.third.ShareChannel;

import java.io.Serializable;
import java.util.HashMap;

/** What the game shares: a bit set of share types, the text, a local picture and the third keys. */
public class GxShareBuilder implements Serializable {
	private final int types;
	private final String text;
	private final String imagePath;
	private final HashMap<Integer, String[]> keys = new HashMap<Integer, String[]>();
	private int selected;

	public GxShareBuilder(int types, String text, String imagePath) {
		this.types = types;
		this.text = text;
		this.imagePath = imagePath;
	}

	public GxShareBuilder setThird(int type, String key, String secret) {
		keys.put(type, new String[] { key, secret });
		return this;
	}

	public boolean has(int type) {
		return (types & type) != 0;
	}

	public void setSelected(int type) {
		selected = type;
	}

	public String getThirdKey() {
		String[] k = keys.get(selected);
		return k == null ? null : k[0];
	}

	public String getThirdSecret() {
		String[] k = keys.get(selected);
		return k == null ? null : k[1];
	}

	public void writeTo(Intent intent) {
		intent.putExtra("gx_share_builder", this);
	}

	public static GxShareBuilder readFromIntent(Intent intent) {
		return (GxShareBuilder) intent.getSerializableExtra("gx_share_builder");
	}

	public void writeToShare(ShareChannel channel) {
		channel.setImagePath(imagePath);
		if (imagePath != null)
			channel.setImage(BitmapFactory.decodeFile(imagePath));
	}

	// The view gets its own bitmap: the channel's one is recycled by reset().
	public void buildUIShow(EditText message, ShareImageView image) {
		message.setText(text);
		if (imagePath != null)
			image.setImageBitmap(BitmapFactory.decodeFile(imagePath));
	}
}
