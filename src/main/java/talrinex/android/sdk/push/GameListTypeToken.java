/*
 * Captures the generic type DownloadStatus<GameInfo> so Gson can deserialize a game list with its
 * element type.
 */
package talrinex.android.sdk.push;

import com.google.gson.reflect.TypeToken;

import talrinex.android.sdk.data.model.DownloadStatus;
import talrinex.android.sdk.data.model.GameInfo;

public class GameListTypeToken extends TypeToken<DownloadStatus<GameInfo>> {
}
