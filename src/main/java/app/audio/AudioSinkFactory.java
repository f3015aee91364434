/*
 * Renderer factory whose audio sink passes decoded audio through the shared processor from
 * PlayerState.
 */
package app.audio;

import android.content.Context;

import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;

import app.checks.NullChecks;

public final class AudioSinkFactory extends DefaultRenderersFactory {
    public AudioSinkFactory(Context context) {
        super(context);
    }

    @Override
    public final AudioSink buildAudioSink(Context context, boolean enableFloatOutput, boolean enableAudioTrackPlaybackParams) {
        NullChecks.checkNotNullParameter("context", context);
        // Float output is forced off whatever the caller asks. The processor therefore receives
        // 16-bit PCM, the only encoding it accepts.
        DefaultAudioSink defaultAudioSink = new DefaultAudioSink.Builder(context).setEnableFloatOutput(false).setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams).setAudioProcessors(new AudioProcessor[] {PlayerState.processor}).build();
        NullChecks.checkNotNullExpressionValue("build(...)", defaultAudioSink);
        return defaultAudioSink;
    }
}
