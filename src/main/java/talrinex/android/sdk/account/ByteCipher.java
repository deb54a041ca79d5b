/*
 * Static helpers: AES in CBC mode with PKCS5 padding, folders under <external storage>/talrinex,
 * the device's ANDROID_ID and a two-button confirm dialog. encrypt and decrypt differ only in the
 * mode they pass to crypt, which builds a new Cipher on each call.
 */
package talrinex.android.sdk.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class ByteCipher {

	private static byte[] crypt(int mode, byte[] data, byte[] key, byte[] iv) throws Exception {
		// A new Cipher per call shares no state between threads; init throws unless the key has
		// 16, 24 or 32 bytes and the IV has 16.
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return cipher.doFinal(data);
	}

	public static byte[] encrypt(byte[] data, byte[] key, byte[] iv) throws Exception {
		return crypt(Cipher.ENCRYPT_MODE, data, key, iv);
	}

	public static byte[] decrypt(byte[] data, byte[] key, byte[] iv) throws Exception {
		return crypt(Cipher.DECRYPT_MODE, data, key, iv);
	}

	/** A file under <external storage>/talrinex (the folder is made). */
	public static File getFile(String name) {
		File root = new File(Environment.getExternalStorageDirectory(), "talrinex");
		// The result of mkdirs is not checked: it is false when the folder already exists, which
		// is the normal case after the first call.
		root.mkdirs();
		return new File(root, name);
	}

	/** A folder under <external storage>/talrinex, made if missing. */
	public static File getStorageDir(String name) {
		File dir = getFile(name);
		// getFile made only the talrinex root; this makes the named folder itself.
		dir.mkdirs();
		return dir;
	}

	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/** text1 answers android.R.id.button1, text2 android.R.id.button2. */
	public static void showConfirmDialog(Activity activity, String msg, String text1, String text2,
			final DialogInterface.OnClickListener l) {
		DialogInterface.OnClickListener relay = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The positive button maps to android.R.id.button1 and the negative to button2, so
				// callers compare against the same ids they use for view clicks.
				l.onClick(dialog, which == DialogInterface.BUTTON_POSITIVE ? android.R.id.button1 : android.R.id.button2);
			}
		};
		new AlertDialog.Builder(activity).setMessage(msg).setPositiveButton(text1, relay).setNegativeButton(text2, relay).show();
	}
}
