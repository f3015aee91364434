/*
 * Pass-through processor that copies each 16-bit PCM buffer unchanged to its output. While
 * analysis is enabled and not paused, it also hands the samples to the shared analyzer.
 */
package app.audio;

import androidx.media3.common.C;
import androidx.media3.common.audio.BaseAudioProcessor;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import app.checks.NullChecks;

public final class VisualizerAudioProcessor extends BaseAudioProcessor {
    @Override
    public final AudioFormat onConfigure(AudioFormat f) throws UnhandledAudioFormatException {
        NullChecks.checkNotNullParameter("f", f);
        // Only 16-bit PCM is accepted, which is why samples are read as shorts below.
        if (f.encoding != C.ENCODING_PCM_16BIT) throw new UnhandledAudioFormatException(f);
        return f;
    }

    @Override
    public final void queueInput(ByteBuffer b) {
        NullChecks.checkNotNullParameter("b", b);
        int remaining = b.remaining();
        if (remaining == 0) return;
        if (PlayerState.enabled && !PlayerState.paused) {
            // Analysis errors are swallowed so that audio output continues.
            try {
                // Reading a duplicate leaves b's position in place for the copy below.
                ByteBuffer input = b.duplicate().order(ByteOrder.LITTLE_ENDIAN);
                // Each sample takes two bytes and samples stay interleaved across channels, so
                // 4096 bytes give 2048 shorts.
                int sampleCount = remaining / 2;
                short[] samples = new short[sampleCount];
                input.asShortBuffer().get(samples);
                PlayerState.analyzer.feed(samples, sampleCount, inputAudioFormat.channelCount, inputAudioFormat.sampleRate);
            } catch (final Throwable unused) {}
        }
        // put consumes all of b, and flip then makes the output readable.
        ByteBuffer replaceOutputBuffer = replaceOutputBuffer(remaining);
        NullChecks.checkNotNullExpressionValue("replaceOutputBuffer(...)", replaceOutputBuffer);
        replaceOutputBuffer.put(b);
        ((Buffer) replaceOutputBuffer).flip();
    }
}
