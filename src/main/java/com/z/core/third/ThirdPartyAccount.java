/*
 * Stores a linked third-party login. toString serializes the account with Gson, encrypts it with
 * ByteCipher using the ApiUrls key and IV, and Base64-encodes the result. persist writes that text
 * to the "third_party" preferences under the type id and, when external storage is writable, to a
 * file with the same name. loadAll reads both places back, keeps the newest copy of each matching
 * account and returns them newest first.
 */
package com.z.core.third;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.z.core.Base64Util;

import talrinex.android.sdk.account.ApiUrls;
import talrinex.android.sdk.account.ByteCipher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ThirdPartyAccount {

    

    private static final String STORE_NAME = "third_party";
    /**
     * The account type; it is also the preference key and the file name, so each type has one
     * stored entry.
     */
    @SerializedName("third") public int thirdId;
    @SerializedName("validTime") public long expireTime;
    @SerializedName("id") public String openId;
    @SerializedName("token") public String accessToken;
    @SerializedName("picture") public String pictureUrl;
    /**
     * The save time, in units of ten seconds, set by toString; the sort and the merge in loadAll
     * compare it.
     */
    @SerializedName("time") public int timestamp;
    @SerializedName("name") public String nickname;

    /**
     * Returns the first match in loadAll's newest-first order, or null when nothing is stored or
     * no account has this type.
     */
    public static ThirdPartyAccount findById(Context context, int thirdId) {
        ThirdPartyAccount[] allRegAccount = loadAll(context);
        if (allRegAccount != null) {
            for (ThirdPartyAccount account : allRegAccount) {
                if (thirdId == account.thirdId) {
                    return account;
                }
            }
        }
        return null;
    }



    private static ThirdPartyAccount readFromFile(File file) {
        ThirdPartyAccount thirdPartyAccount = null;
        try {
            byte[] data = new byte[(int) file.length()];
            FileInputStream fis = new FileInputStream(file);
            fis.read(data);
            fis.close();
            byte[] bts = Base64.decode(data, Base64.DEFAULT);
            thirdPartyAccount = decodeEncrypted(bts);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return thirdPartyAccount;
    }

    private static ThirdPartyAccount parseJson(String json) {
        return !TextUtils.isEmpty(json) ? new Gson().fromJson(json, ThirdPartyAccount.class) : null;
    }

    private static ThirdPartyAccount decodeEncrypted(byte[] data) {
        ThirdPartyAccount account = null;
        try {
            if (data != null && data.length > 0) {
                byte[] bts = null;
                try {
                    // Uses the same key and IV that toString encrypts with; trim removes
                    // surrounding whitespace before the JSON is parsed.
                    bts = ByteCipher.decrypt(data, Base64Util.decode(ApiUrls.CIPHER_KEY), Base64Util.decode(ApiUrls.CIPHER_IV));
                    if (bts != null && bts.length > 0) {
                        account = parseJson(new String(bts).trim());
                    }
                } catch (Exception e) {
                    // If decryption throws, the bytes are parsed as plain JSON so unencrypted
                    // entries still load; if that also throws, the outer catch returns null.
                    account = parseJson(new String(data));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return account;
    }

    private static final void sortByTime(List<ThirdPartyAccount> list) {
        if (list.size() > 0) {
            Collections.sort(list, new AccountTimeComparator());
        }
    }

    /**
     * Replaces the first entry of the same type only when the given account is strictly newer. An
     * equal or newer stored entry, or no matching entry, leaves the list unchanged, so this never
     * adds a type.
     */
    private static void replaceIfNewer(List<ThirdPartyAccount> accounts, ThirdPartyAccount account) {
        ThirdPartyAccount olderAccount = null;
        for (ThirdPartyAccount a : accounts) {
            if (a.thirdId == account.thirdId) {
                if (a.timestamp >= account.timestamp) {
                    olderAccount = null;
                } else {
                    olderAccount = a;
                }
                break;
            }
        }
        if (olderAccount != null) {
            accounts.remove(olderAccount);
            accounts.add(account);
        }
    }

    public static List<ThirdPartyAccount> loadAllFromSdCard() {
        List<ThirdPartyAccount> accountList = new ArrayList<ThirdPartyAccount>();

        String state = Environment.getExternalStorageState();

        // Reading also accepts read-only media, unlike persist, which needs writable storage.
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            File path = ByteCipher.getStorageDir(STORE_NAME);
            if (path.exists()) {
                File[] files = path.listFiles();
                ThirdPartyAccount account;
                // listFiles() returns null when the directory cannot be read
                if (files != null) {
                    for (File f : files) {
                        account = readFromFile(f);
                        if (account != null) {
                            accountList.add(account);
                        }
                    }
                }

            }
        }

        sortByTime(accountList);
        return accountList;
    }

    public static ThirdPartyAccount[] loadAll(Context context) {
        List<ThirdPartyAccount> accountList = new ArrayList<ThirdPartyAccount>();
        // 首先读取shareprefrence
        SharedPreferences sp = context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);

        // Only types 1 and 2 are read from preferences; accounts of other types load only from
        // storage files.
        String[] keys = new String[] { "1", "2" };
        String key;
        ThirdPartyAccount account = null;
        for (int i = 0; i < keys.length; i++) {
            key = keys[i];
            if (sp.contains(key)) {
                String encryptedData = sp.getString(key, "");
                byte[] bts = Base64.decode(encryptedData, Base64.DEFAULT);
                account = decodeEncrypted(bts);
                if (account != null) {
                    accountList.add(account);
                }
            }
        }
        sortByTime(accountList);
        // 从sd卡裏面读取
        List<ThirdPartyAccount> fromSdCards = loadAllFromSdCard();
        // Preference entries come before storage entries, so when timestamps are equal the
        // preference copy is the one kept.
        accountList.addAll(fromSdCards);
        List<ThirdPartyAccount> resultList = new ArrayList<ThirdPartyAccount>(accountList.size() + fromSdCards.size());
        for (ThirdPartyAccount a : accountList) {
            ThirdPartyAccount sameAccount = (ThirdPartyAccount) Base64Util.findEqual(resultList, a);
            // An account already kept is replaced only by a strictly newer match. With a
            // preference copy of type 2 at 100, a file copy at 90 is dropped, while a file copy at
            // 110 replaces it.
            if (sameAccount != null && sameAccount.timestamp >= a.timestamp) {
                continue;
            }
            if (sameAccount != null) {
                resultList.remove(sameAccount);
            }
            resultList.add(a);
        }
        sortByTime(resultList);
        // Returns null rather than an empty array when nothing loads; findById checks for this.
        return !resultList.isEmpty() ? resultList.toArray(new ThirdPartyAccount[resultList.size()]) : null;
    }

    /**
     * The same preference read as the first phase of loadAll, without the storage merge.
     */
    private static List<ThirdPartyAccount> loadFromPrefs(Context context) {
        List<ThirdPartyAccount> accountList = new ArrayList<ThirdPartyAccount>();
        // 首先读取shareprefrence
        SharedPreferences sp = context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);

        String[] keys = new String[] { "1", "2" };
        String key;
        ThirdPartyAccount account = null;
        for (int i = 0; i < keys.length; i++) {
            key = keys[i];
            if (sp.contains(key)) {
                String encryptedData = sp.getString(key, "");
                byte[] bts = Base64.decode(encryptedData, Base64.DEFAULT);
                account = decodeEncrypted(bts);
                if (account != null) {
                    accountList.add(account);
                }
            }
        }
        sortByTime(accountList);
        return accountList;
    }

    public final String getDisplayName() {
        // Falls back to the open id when the nickname is null or empty.
        return !TextUtils.isEmpty(nickname) ? nickname : openId;
    }

    public final void persist(Context context) {
        persist(context, true);
    }

    public final void persist(Context context, boolean deleteStorePersist) {
        // toString also sets timestamp to the current time, so each persist marks this account as
        // the newest.
        String encryptedData = toString();
        // 存储
        SharedPreferences.Editor editor = context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE).edit();
        String keyString = String.valueOf(thirdId);
        editor.putString(keyString, encryptedData);
        editor.commit();
        // 保存到sdcard裏面
        String state = Environment.getExternalStorageState();

        // The file copy is written only to writable media; the preference copy has already been
        // committed either way.
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            File path = ByteCipher.getStorageDir(STORE_NAME);
            // A regular file sitting where the directory should be is deleted so that mkdir can
            // create the directory.
            if (!path.exists() || path.isFile()) {
                path.delete();
                path.mkdir();
            }
            try {
                File file = new File(path, keyString);
                FileOutputStream fos = new FileOutputStream(file);
                try {
                    fos.write(encryptedData.getBytes());
                    fos.flush();
                } finally {
                    fos.close();
                }
            } catch (Exception e) {
                // A file write failure is only printed; the preference copy stays in place.
                e.printStackTrace();
            }
        }

        if (deleteStorePersist) {
            editor = context.getSharedPreferences("cetting", Context.MODE_PRIVATE).edit();
            editor.clear();
            editor.commit();
        }
    }

    public final String toString() {
        // Every call changes timestamp to the current milliseconds divided by 10000, so 25,000 ms
        // gives 2, and merely printing the object updates it.
        timestamp = (int) (System.currentTimeMillis() / 10000);
        String jsonString = new Gson().toJson(this);
        try {
            byte[] bts = ByteCipher.encrypt(jsonString.getBytes(), Base64Util.decode(ApiUrls.CIPHER_KEY), Base64Util.decode(ApiUrls.CIPHER_IV));
            jsonString = new String(Base64.encode(bts, Base64.DEFAULT));
        } catch (Exception e) {
            // If encryption throws, the plain JSON is returned and stored, and decodeEncrypted's
            // fallback can still read it.
            e.printStackTrace();
        }
        return jsonString;
    }

    public final boolean equals(Object o) {
        boolean flag = true;
        // Null or an object of another type falls back to Object.equals. Two accounts are equal
        // whenever their type ids match, whatever their tokens or names.
        if (o == null || !ThirdPartyAccount.class.isInstance(o)) {
            flag = super.equals(o);
        } else {
            ThirdPartyAccount from = (ThirdPartyAccount) o;
            if (thirdId != from.thirdId) {
                return false;
            }
        }
        return flag;
    }
}
