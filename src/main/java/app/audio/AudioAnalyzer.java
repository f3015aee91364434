/*
 * Turns interleaved 16-bit PCM into a periodic classifier score and uses it to drive the shared
 * PlayerState counters. feed mixes the input to mono and averages it down to 16 kHz. pushFrame
 * analyses each 512-sample frame at a 256-sample hop and writes per-frame measures into 125-slot
 * circular histories. Roughly once a second, computeFeatures reduces the last 125 frames to 13
 * features, scores them with a standardised logistic model and smooths the result. Each score is
 * posted to PlaybackController.handler as a JsCallTask, and a second task is posted when a long
 * enough run of high scores is seen.
 */
package app.audio;

import android.os.Handler;

import java.util.Locale;

public final class AudioAnalyzer {
    public final BundleFactory factory;
    /**
     * Standardisation means, scales and model weights taken from AlarmScheduler; computeFeatures
     * reads indices 0 to 12 of each, in the order of its features array.
     */
    public final double[] meanVector;
    public final double[] scaleVector;
    public final double[] weightVector;
    public final double bias;

    public int sampleRate;
    /**
     * Resampler state in input-sample units, with sampleRate at -1 until the first feed call.
     * frameDuration is input samples per 16 kHz output sample, resampleStep is where the current
     * output span ends, resamplePos is how far it is filled and resampleAcc is its weighted sum so
     * far.
     */
    public double resampleStep;
    public double resampleAcc;
    public double resamplePos;
    public long sampleCount;
    public double frameDuration;

    public final float[] ringBuffer = new float[4096];
    public int ringPos = 0;
    public final float[] frameBuffer = new float[512];

    private static final int HISTORY_LEN = 125;
    /**
     * Circular histories: the frame with running number n goes to slot n % 125, so each history
     * holds the last 125 frames, about 2 s at the 16 ms hop.
     */
    public final double[] rmsHistory = new double[125];
    public final double[] zcrHistory = new double[125];
    public final double[] centroidHistory = new double[125];
    public final double[] fluxHistory = new double[125];
    public final double[] tiltHistory = new double[125];
    public final double[] dominantFreqHistory = new double[125];
    public final double[] peakHistory = new double[125];
    public final double[] flatnessHistory = new double[125];
    public final double[][] melHistory = new double[16][125];
    public long frameCount = 0;
    /**
     * Sum-normalised spectrum of the last frame; it is null before the first frame, which
     * therefore gets a flux of 0.
     */
    public double[] previousSpectrum = null;

    /**
     * fftSmall serves both the frame spectrum and, later in the same pushFrame call, the envelope
     * spectrum in computeFeatures. Results are read back from the arrays passed in.
     */
    public final FastFourierTransform fftSmall = new FastFourierTransform(512);
    public final FastFourierTransform fftLarge = new FastFourierTransform(1024);
    public final double[] fftReal = new double[1024];
    public final double[] fftImag = new double[1024];
    public final double[] magnitude = new double[257];

    public static final double[] hammingWindow512 = new double[512];
    public static final double[] hannWindow125 = new double[125];
    public static final double[][] melFilterBank = new double[16][256];

    static {
        for (int index = 0; index < 512; index++) {
            hammingWindow512[index] = 0.54 - 0.46 * Math.cos(2.0 * Math.PI * index / 511.0);
        }
        for (int index = 0; index < 125; index++) {
            hannWindow125[index] = 0.5 - 0.5 * Math.cos(2.0 * Math.PI * index / 124.0);
        }
        // Eighteen points evenly spaced on the mel scale between 100 and 7000 Hz define 16
        // overlapping triangles: filter i rises from point i to 1 at point i + 1 and falls to 0 at
        // point i + 2.
        double minHz = 100.0;
        double maxHz = 7000.0;
        double sampleRateFixed = 16000.0;
        int numFilters = 16;
        int filterLen = 256;

        double[] melPoints = new double[numFilters + 2];
        double melMin = 2595.0 * Math.log10(1.0 + minHz / 700.0);
        double melMax = 2595.0 * Math.log10(1.0 + maxHz / 700.0);
        for (int index = 0; index < numFilters + 2; index++) {
            double mel = melMin + (melMax - melMin) * index / (numFilters + 1);
            melPoints[index] = 700.0 * (Math.pow(10.0, mel / 2595.0) - 1.0);
        }
        for (int filterIndex = 0; filterIndex < numFilters; filterIndex++) {
            // Bins 1 to 256 (31.25 Hz to 8 kHz) are stored at index bin - 1, so DC never
            // contributes; values outside a triangle clamp to 0.
            for (int bin = 1; bin <= filterLen; bin++) {
                double freq = bin * sampleRateFixed / 512.0;
                double lower = melPoints[filterIndex];
                double center = melPoints[filterIndex + 1];
                double upper = melPoints[filterIndex + 2];
                melFilterBank[filterIndex][bin - 1] = Math.max(0.0,
                    Math.min((freq - lower) / (center - lower), (upper - freq) / (upper - center)));
            }
        }
    }

    public double smoothedProb = 0;
    public boolean hasPrediction = false;

    public AudioAnalyzer(BundleFactory factory) {
        this.factory = factory;
        // Parámetros del modelo: media, escala, coeficientes e intercepto.
        this.meanVector = AlarmScheduler.featureMeans;
        this.scaleVector = AlarmScheduler.featureScales;
        this.weightVector = AlarmScheduler.featureWeights;
        this.bias = -0.4486492755013587;
        this.sampleRate = -1;
    }

    public static double mean(double[] values) {
        double s = 0;
        for (double v : values) s += v;
        return s / values.length;
    }

    public static double stdDev(double[] values) {
        double m = mean(values);
        double var = 0;
        for (double v : values) { var += (v - m) * (v - m); }
        return Math.sqrt(var / values.length);
    }

    /**
     * length counts shorts, so a trailing partial frame is ignored. Channels are averaged and
     * scaled from 16-bit to [-1, 1); at or below 16 kHz samples go straight to pushFrame without
     * upsampling.
     */
    public final void feed(short[] samples, int length, int channels, int sampleRate) {
        // A rate change restarts only the resampler; the ring buffer, histories and smoothed score
        // are kept.
        if (sampleRate != this.sampleRate) {
            this.sampleRate = sampleRate;
            frameDuration = sampleRate / 16000.0;
            resampleAcc = 0;
            resamplePos = 0;
            sampleCount = 0;
            resampleStep = frameDuration;
        }
        int totalFrames = length / channels;
        for (int frame = 0; frame < totalFrames; frame++) {
            double sum = 0;
            for (int ch = 0; ch < channels; ch++) {
                sum += samples[frame * channels + ch];
            }
            double sample = sum / (channels * 32768.0);
            if (frameDuration <= 1.0) {
                pushFrame((float) sample);
                continue;
            }
            double current = sampleCount;
            double nextSample = current + 1.0;
            // Input sample k spans [k, k + 1). The loop adds its overlap to the current output
            // and, on reaching resampleStep, emits the average and opens the next span. At 44.1
            // kHz, frameDuration is 2.75625: inputs 0 and 1 add fully, 0.75625 of input 2 closes
            // output 0, and its remaining 0.24375 opens output 1.
            while (resamplePos < nextSample - 1e-9) {
                double segmentEnd = Math.min(nextSample, resampleStep);
                resampleAcc += (segmentEnd - resamplePos) * sample;
                resamplePos = segmentEnd;
                if (segmentEnd < resampleStep - 1e-9) break;
                pushFrame((float) (resampleAcc / frameDuration));
                resampleAcc = 0.0;
                resampleStep += frameDuration;
            }
            sampleCount++;
        }
    }

    /**
     * Buffers one sample and, at 512, analyses the frame, fills slot frameCount % 125 of every
     * history and may score the window. It then keeps the newest 256 samples so that frames
     * overlap by half.
     */
    public final void pushFrame(float sample) {
        int pos = ringPos;
        if (pos >= ringBuffer.length) ringPos = 0;
        ringBuffer[ringPos] = sample;
        ringPos++;
        if (ringPos < 512) return;

        System.arraycopy(ringBuffer, 0, frameBuffer, 0, 512);
        int idx = (int) (frameCount % HISTORY_LEN);

        double previousSign = 0;
        double signChange = 0;
        double energy = 0;
        double lowEnergy = 0;
        double highEnergy = 0;
        double weightedFreqSum = 0;
        double magnitudeSum = 0;

        for (int index = 0; index < 512; index++) {
            double signVal = frameBuffer[index];
            energy += signVal * signVal;
            // Signs are -1, 0 or +1, so stepping onto or off an exact zero also counts; zcr
            // divides by the 511 adjacent pairs.
            double signToken = signVal > 0 ? 1.0 : (signVal < 0 ? -1.0 : 0.0);
            if (index > 0 && signToken != previousSign) signChange += 1;
            previousSign = signToken;
        }
        double rms = Math.sqrt(energy / 512.0 + 1e-12);
        double zcr = signChange / 511.0;

        for (int index = 0; index < 512; index++) {
            fftReal[index] = frameBuffer[index] * hammingWindow512[index];
            fftImag[index] = 0.0;
        }
        fftSmall.transform(fftReal, fftImag);

        // Centroid is the magnitude-weighted mean frequency; tilt is log10 of 80–1000 Hz magnitude
        // over 2000–6000 Hz magnitude. The epsilons make a silent frame give 0 rather than NaN.
        for (int bin = 0; bin <= 256; bin++) {
            magnitude[bin] = Math.sqrt(fftReal[bin] * fftReal[bin] + fftImag[bin] * fftImag[bin]);
            double freq = bin * 16000.0 / 512.0;
            double mag = magnitude[bin];
            magnitudeSum += mag;
            weightedFreqSum += freq * mag;
            if (freq >= 80 && freq < 1000) lowEnergy += mag;
            if (freq >= 2000 && freq < 6000) highEnergy += mag;
        }
        double spectralSum = magnitudeSum + 1e-9;
        double centroid = weightedFreqSum / spectralSum;
        double spectralTilt = Math.log10((lowEnergy + 1e-6) / (highEnergy + 1e-6));

        // Normalising by the sum makes flux track changes of spectral shape rather than loudness.
        // A new array is needed each frame because previousSpectrum keeps the reference.
        double[] normalizedSpectrum = new double[257];
        double flux = 0;
        for (int bin = 0; bin <= 256; bin++) {
            normalizedSpectrum[bin] = magnitude[bin] / spectralSum;
            if (previousSpectrum != null) {
                double diff = normalizedSpectrum[bin] - previousSpectrum[bin];
                flux += diff * diff;
            }
        }
        flux = (previousSpectrum == null) ? 0.0 : Math.sqrt(flux);
        previousSpectrum = normalizedSpectrum;

        double logSum = 0;
        double linearSum = 0;
        int voicedBinCount = 0;
        // Bins 3 to 191 (93.75 to 5968.75 Hz, 189 bins) qualify, so the count is never zero.
        // Flatness is the geometric over the arithmetic mean of power, near 1 for noise-like
        // frames.
        for (int bin = 0; bin <= 256; bin++) {
            double freq = bin * 16000.0 / 512.0;
            if (freq >= 80 && freq < 6000) {
                voicedBinCount++;
                double power = magnitude[bin] * magnitude[bin] + 1e-10;
                logSum += Math.log(power);
                linearSum += power;
            }
        }
        double flatness = Math.exp(logSum / voicedBinCount) / (linearSum / voicedBinCount);

        for (int filterIndex = 0; filterIndex < 16; filterIndex++) {
            double energySum = 0;
            for (int bin = 1; bin <= 256; bin++) {
                energySum += magnitude[bin] * melFilterBank[filterIndex][bin - 1];
            }
            melHistory[filterIndex][idx] = Math.log10(energySum + 1e-6);
        }

        // The frame is windowed again because the first transform overwrote the arrays.
        // Zero-padding to 1024 keeps lags below 512 free of circular wrap-around.
        for (int index = 0; index < 512; index++) {
            fftReal[index] = frameBuffer[index] * hammingWindow512[index];
            fftImag[index] = 0.0;
        }
        for (int index = 512; index < 1024; index++) {
            fftReal[index] = 0.0;
            fftImag[index] = 0.0;
        }
        fftLarge.transform(fftReal, fftImag);
        // The power spectrum is real and even, so transforming it again is read as the
        // autocorrelation scaled by 1024 (Wiener–Khinchin); index 0 is the frame energy.
        for (int index = 0; index < 1024; index++) {
            fftReal[index] = fftReal[index] * fftReal[index] + fftImag[index] * fftImag[index];
            fftImag[index] = 0.0;
        }
        fftLarge.transform(fftReal, fftImag);

        // Dividing by the zero-lag value makes peaks near 1 mean strongly periodic frames. Lags 40
        // to 227 span 400 Hz down to about 70.5 Hz; lag 80 gives 16000 / 80 = 200 Hz.
        double zeroLag = fftReal[0] / 1024.0 + 1e-9;
        double maxPeak = -1e9;
        int peakLag = 40;
        for (int lag = 40; lag < 228; lag++) {
            double peak = (fftReal[lag] / 1024.0) / zeroLag;
            if (peak > maxPeak) {
                maxPeak = peak;
                peakLag = lag;
            }
        }
        double dominantFrequency = 16000.0 / peakLag;

        rmsHistory[idx] = rms;
        zcrHistory[idx] = zcr;
        centroidHistory[idx] = centroid;
        fluxHistory[idx] = flux;
        tiltHistory[idx] = spectralTilt;
        dominantFreqHistory[idx] = dominantFrequency;
        peakHistory[idx] = maxPeak;
        flatnessHistory[idx] = flatness;

        frameCount++;
        // Scores once 125 frames exist and then every 62 frames (125 / 2 in integer division),
        // about 0.99 s: at frameCount 125, 187, 249 and so on.
        if (frameCount >= HISTORY_LEN && (frameCount - HISTORY_LEN) % (HISTORY_LEN / 2) == 0) {
            computeFeatures();
        }

        // ringPos is 512 here, so the newest 256 samples move to the front and ringPos becomes
        // 256.
        System.arraycopy(ringBuffer, 256, ringBuffer, 0, ringPos - 256);
        ringPos -= 256;
    }

    /**
     * Returns a copy ordered oldest to newest, since slot frameCount % 125 is the next to be
     * overwritten. At frameCount 130, result[0] is slot 5 (frame 5) and result[124] is slot 4
     * (frame 129).
     */
    public final double[] rotateHistory(double[] history) {
        double[] result = new double[125];
        int start = (int) (frameCount % 125);
        for (int index = 0; index < 125; index++) {
            result[index] = history[(start + index) % 125];
        }
        return result;
    }

    private void computeFeatures() {
        double[] rms = rotateHistory(rmsHistory);
        double[] zcr = rotateHistory(zcrHistory);
        double[] centroid = rotateHistory(centroidHistory);
        double[] flux = rotateHistory(fluxHistory);
        double[] tilt = rotateHistory(tiltHistory);
        double[] dominantFreq = rotateHistory(dominantFreqHistory);
        double[] peak = rotateHistory(peakHistory);
        double[] flatness = rotateHistory(flatnessHistory);

        double meanRms = mean(rms) + 1e-9;
        // Near-silent windows (mean RMS below 0.003) are skipped entirely. No prediction is made
        // and the PlayerState counters stay as they are.
        if (meanRms - 1e-9 < 0.003) return;

        // A frame is voiced when its autocorrelation peak exceeds 0.45 and its RMS is above a
        // quarter of the window mean; energetic needs only the RMS test.
        double averageRms = mean(rms);
        boolean[] voicedMask = new boolean[125];
        boolean[] energeticMask = new boolean[125];
        for (int index = 0; index < 125; index++) {
            voicedMask[index] = peak[index] > 0.45 && rms[index] > averageRms * 0.25;
            energeticMask[index] = rms[index] > meanRms * 0.25;
        }

        double quietRatio = 0;
        for (int index = 0; index < 125; index++) {
            if (rms[index] < meanRms * 0.5) quietRatio++;
        }
        quietRatio /= 125;
        double zcrStd = stdDev(zcr);

        // The mean-removed, Hann-windowed RMS envelope is zero-padded to 512. Frames arrive at
        // 62.5 Hz, so bins are about 0.122 Hz apart; the ratio is the share of 0.5–20 Hz envelope
        // power lying in 2.5–6.5 Hz.
        double[] detrendedRms = new double[512];
        for (int index = 0; index < 125; index++) {
            detrendedRms[index] = (rms[index] - averageRms) * hannWindow125[index];
        }
        double[] spectrumImag = new double[512];
        fftSmall.transform(detrendedRms, spectrumImag);
        double rhythmEnergy = 0;
        double rhythmTotal = 0;
        for (int bin = 0; bin <= 256; bin++) {
            double freq = bin * 62.5 / 512.0;
            double power = detrendedRms[bin] * detrendedRms[bin] + spectrumImag[bin] * spectrumImag[bin];
            if (freq >= 2.5 && freq <= 6.5) rhythmEnergy += power;
            if (freq >= 0.5 && freq <= 20) rhythmTotal += power;
        }
        double rhythmPeakRatio = rhythmEnergy / (rhythmTotal + 1e-9);

        double fluxMean = mean(flux);
        double fluxCV = stdDev(flux) / (fluxMean + 1e-9);
        double centroidCV = stdDev(centroid) / (mean(centroid) + 1e-9);

        int voicedCount = 0;
        for (int index = 0; index < 125; index++) if (voicedMask[index]) voicedCount++;
        int harmonicMatches = 0;
        // For adjacent voiced frames, the pitch change is 12 · log2(f1 / f0) semitones; the / 100
        // terms cancel. 200 to 205 Hz is about 0.43 semitone and matches; 200 to 210 Hz is about
        // 0.84 and does not.
        for (int index = 1; index < 125; index++) {
            if (voicedMask[index] && voicedMask[index - 1]) {
                double semitoneDiff = Math.log(Math.max(dominantFreq[index], 1.0) / 100.0) * 12.0 / Math.log(2.0)
                        - Math.log(Math.max(dominantFreq[index - 1], 1.0) / 100.0) * 12.0 / Math.log(2.0);
                if (Math.abs(semitoneDiff) < 0.7) harmonicMatches++;
            }
        }
        double harmonicRatio = harmonicMatches / (double) Math.max(1, voicedCount);
        double meanTilt = mean(tilt);

        double voicedPeakSum = 0;
        int voicedN = 0;
        // Averages the autocorrelation peak over energetic frames, not voiced ones; the result is
        // 0 when there are none.
        for (int index = 0; index < 125; index++) {
            if (energeticMask[index]) { voicedPeakSum += peak[index]; voicedN++; }
        }
        double voicedPeakMean = voicedN > 0 ? voicedPeakSum / voicedN : 0;

        double voicedRatio = voicedCount / 125.0;

        // Flux deviations are correlated at lags 16 to 46 frames, about 0.26 to 0.74 s. Each lag
        // divides by the full-window energy, so longer lags, which have fewer terms, score lower.
        double[] fluxAc = new double[125];
        for (int index = 0; index < 125; index++) fluxAc[index] = flux[index] - fluxMean;
        double fluxVar = 0;
        for (int index = 0; index < 125; index++) fluxVar += fluxAc[index] * fluxAc[index];
        fluxVar += 1e-9;
        double phraseRhythm = -1e9;
        for (int lag = 16; lag < 47; lag++) {
            double correlation = 0;
            for (int index = 0; index < 125 - lag; index++) correlation += fluxAc[index] * fluxAc[index + lag];
            phraseRhythm = Math.max(phraseRhythm, correlation / fluxVar);
        }

        double flatnessMean = mean(flatness);
        double melVarMean = 0;
        for (int filterIndex = 0; filterIndex < 16; filterIndex++) {
            melVarMean += stdDev(rotateHistory(melHistory[filterIndex]));
        }
        melVarMean /= 16;

        // Order must match the parameter arrays index for index.
        double[] features = {
            quietRatio, zcrStd, rhythmPeakRatio, fluxMean, fluxCV, centroidCV,
            harmonicRatio, meanTilt, voicedPeakMean, voicedRatio, phraseRhythm,
            flatnessMean, melVarMean
        };
        // Each feature is standardised as (x - mean) / scale, weighted and summed with the bias,
        // and the logistic maps the sum into (0, 1).
        double linearOutput = bias;
        for (int index = 0; index < 13; index++)
            linearOutput += weightVector[index] * (features[index] - meanVector[index]) / scaleVector[index];
        double probability = 1.0 / (1.0 + Math.exp(-linearOutput));

        // The first score is taken as is. Otherwise, a previous 0.50 and a new 0.90 give 0.65 ×
        // 0.50 + 0.35 × 0.90 = 0.64.
        double smoothedProbability = hasPrediction ? 0.65 * smoothedProb + 0.35 * probability : probability;
        smoothedProb = smoothedProbability;
        hasPrediction = true;

        // With a null factory, the score is still computed and smoothed, but nothing is posted and
        // PlayerState is untouched.
        if (factory != null) {
            if (probability > PlayerState.peak) PlayerState.peak = probability;
            Handler handler = PlaybackController.handler;
            handler.post(new JsCallTask(0, smoothedProbability));

            // Before PlayerState.adHintUntil, both the threshold and the run length needed are
            // lowered.
            boolean icyHintPresent = System.currentTimeMillis() < PlayerState.adHintUntil;
            double musicProbabilityThreshold = icyHintPresent ? 0.45 : 0.6;
            int secondsNeeded = icyHintPresent ? 6 : (PlayerState.useShortRun ? PlayerState.levelMin : PlayerState.levelMax);

            // speechSeconds counts consecutive predictions (about 1 s each) above the threshold,
            // which is why the log reports it in seconds.
            if (smoothedProbability > musicProbabilityThreshold) {
                PlayerState.speechSeconds++;
            } else {
                PlayerState.speechSeconds = 0;
                PlayerState.started = false;
            }
            // started latches once the task fires, so one unbroken run posts kind 1 only once; it
            // clears only when a score is at or below the threshold. The counter keeps growing
            // while disabled or paused, so the first qualifying score after resuming can fire at
            // once. With the hint active, six scores above 0.45 fire on the sixth.
            if (PlayerState.enabled && !PlayerState.paused && !PlayerState.started && PlayerState.speechSeconds >= secondsNeeded) {
                PlayerState.started = true;
                long secondsSinceLastReset = (System.currentTimeMillis() - PlayerState.lastResetTime) / 1000L;
                RemoteLogger.log("I", "habla", "habla sostenida " + PlayerState.speechSeconds + " s (prob " + String.format(Locale.US, "%.2f", smoothedProbability) + (icyHintPresent ? ", pista ICY" : "") + ") tras " + secondsSinceLastReset + " s en la emisora → siguiente", RemoteLogger.extraInfo);
                handler.post(new JsCallTask(1, smoothedProbability));
            }
        }
    }
}
