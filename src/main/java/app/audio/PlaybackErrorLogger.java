/*
 * Analytics listener that turns two ExoPlayer events into remote log entries through RemoteLogger,
 * with its shared extra info attached. Audio underruns are rate-limited by a timestamp kept on the
 * radio service. Stream load errors are logged only when not cancelled, with the exception type, a
 * shortened message and the host of the failing URI.
 */
package app.audio;

import android.net.Uri;

import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;

import app.checks.NullChecks;
import app.text.Strings;

import java.io.IOException;

import lat.nrh.radios.RadioService;

/** Reporta lo que falla (streams cortados). */
public final class PlaybackErrorLogger implements AnalyticsListener {
    public final RadioService service;

    public PlaybackErrorLogger(RadioService radioService) {
        this.service = radioService;
    }

    @Override
    public final void onAudioUnderrun(AnalyticsListener.EventTime eventTime, int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
        NullChecks.checkNotNullParameter("eventTime", eventTime);
        // Worked example: if the last entry was at 10 000 ms, an underrun at 14 000 ms is dropped
        // because the gap is 4 000. One at 15 001 ms is logged and becomes the new mark. The gap
        // must be strictly greater than 5000.
        long currentTimeMillis = System.currentTimeMillis();
        RadioService radioService = this.service;
        // Logs at most one underrun every 5 s. The time of the last one lives on the service.
        if (currentTimeMillis - radioService.lastUnderrunLog > 5000) {
            radioService.lastUnderrunLog = currentTimeMillis;
            // The message reports elapsedSinceLastFeedMs as the milliseconds the output went
            // without data.
            RemoteLogger.log("W", "buffer", "el audio se entrecortó (underrun " + elapsedSinceLastFeedMs + " ms sin datos)", RemoteLogger.extraInfo);
        }
    }

    @Override
    public final void onLoadError(AnalyticsListener.EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException iOException, boolean wasCanceled) {
        NullChecks.checkNotNullParameter("eventTime", eventTime);
        NullChecks.checkNotNullParameter("loadEventInfo", loadEventInfo);
        NullChecks.checkNotNullParameter("mediaLoadData", mediaLoadData);
        NullChecks.checkNotNullParameter("error", iOException);
        // Cancelled loads are skipped, so only loads that actually failed are reported.
        if (!wasCanceled) {
            String simpleName = iOException.getClass().getSimpleName();
            String message = iOException.getMessage();
            // A null message becomes empty, so the log text never contains the word null.
            if (message == null) {
                message = "";
            }
            // The message is passed through Strings.truncate with a limit of 100 before it is
            // joined into the entry.
            String truncate = Strings.truncate(100, message);
            String str = "";
            StringBuilder builder = new StringBuilder();
            builder.append("error al cargar la transmisión: ");
            builder.append(simpleName);
            builder.append(" ");
            builder.append(truncate);
            // The host stays empty when the URI or its host is null. In that case the extra field
            // starts with the separator.
            Uri uri = loadEventInfo.uri;
            if (uri != null) {
                String host = uri.getHost();
                if (host != null) {
                    str = host;
                }
            }
            // Worked example: a load from a URI with host h gives the extra field "h · " followed
            // by RemoteLogger.extraInfo.
            RemoteLogger.log("W", "red", builder.toString(), str + " \u00b7 " + RemoteLogger.extraInfo);
        }
    }
}
