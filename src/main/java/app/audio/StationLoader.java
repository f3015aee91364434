/*
 * Function applied to an ExoPlayer. It builds media metadata from the station JSON, sets one media
 * item with the stream URL and a start position, picks the playback speed, then prepares and
 * plays. It reads these keys: n for the title, sub for the artist line, f for the artwork URL, u
 * for the required stream URL, start in milliseconds, live, and speed. The result is Unit.
 */
package app.audio;

import android.net.Uri;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import app.checks.LambdaBase;
import app.checks.NullChecks;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

/** Carga una emisora descrita en JSON en el reproductor y la pone a sonar. */
public final class StationLoader extends LambdaBase implements Function1 {
    public final JSONObject station;

    public StationLoader(JSONObject station) {
        this.station = station;
    }

    @Override
    public final Object invoke(Object obj) {
        try {
            Player player = (ExoPlayer) obj;
            NullChecks.checkNotNullParameter("p", player);
            MediaMetadata.Builder builder = new MediaMetadata.Builder();
            JSONObject json = this.station;
            // A missing sub falls back to "Radio en vivo". A missing n gives an empty title,
            // because optString returns an empty string by default.
            MediaMetadata.Builder metadataBuilder = builder.setTitle(json.optString("n")).setArtist(json.optString("sub", "Radio en vivo"));
            String artworkUrl = json.optString("f");
            NullChecks.checkNotNull(artworkUrl);
            // An empty f means no artwork URI is set.
            if (artworkUrl.length() > 0) {
                metadataBuilder.setArtworkUri(Uri.parse(artworkUrl));
            }
            MediaMetadata metadata = metadataBuilder.build();
            NullChecks.checkNotNullExpressionValue("build(...)", metadata);
            // getString throws JSONException when u is absent, unlike the opt getters. start
            // defaults to 0.
            player.setMediaItem(new MediaItem.Builder().setUri(json.getString("u")).setMediaMetadata(metadata).build(), json.optLong("start", 0));
            float speed = 1.0f;
            // Stations marked live, or with no live key, always play at 1.0. Only live false reads
            // speed, so live false with speed 1.5 plays at 1.5x.
            if (!json.optBoolean("live", true)) {
                speed = (float) json.optDouble("speed", 1.0d);
            }
            player.setPlaybackSpeed(speed);
            player.prepare();
            player.play();
            return Unit.INSTANCE;
        } catch (Throwable thrown) {
            // Every throwable, including the checked JSONException, leaves unchanged through
            // rethrow.
            throw rethrow(thrown);
        }
    }

    /** Relanza la excepción sin declararla (getString puede lanzar JSONException). */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original exception propagates without being
        // wrapped or declared.
        throw (T) thrown;
    }
}
