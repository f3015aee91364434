/*
 * Computes an in-place forward discrete Fourier transform of one fixed size. The constructor
 * precomputes the twiddle factors and the bit-reversal permutation once, and transform reuses them
 * on every call.
 */
package app.audio;

/**
 * Radix-2 iterative Fast Fourier Transform with precomputed twiddle factors.
 */
public final class FastFourierTransform {
    public final int size;
    public final double[] cosTable;
    public final double[] sinTable;
    public final int[] bitReverse;

    public FastFourierTransform(int n) {
        this.size = n;
        cosTable = new double[n / 2];
        sinTable = new double[n / 2];
        bitReverse = new int[n];

        // n must be a power of two, since the bit count comes from trailing zeros; 8 gives 3.
        int bits = Integer.numberOfTrailingZeros(n);
        for (int i = 0; i < n / 2; i++) {
            double angle = 2 * Math.PI * i / n;
            cosTable[i] = Math.cos(angle);
            // The negated sine gives the forward sign e^(-2πik/n). The output is not divided by n.
            sinTable[i] = -Math.sin(angle);
        }
        for (int i = 0; i < n; i++) {
            // For n = 8, index 1 (001) maps to 4 (100).
            bitReverse[i] = Integer.reverse(i) >>> (32 - bits);
        }
    }

    /** In-place transform of the real (re) and imaginary (im) components. */
    public void transform(double[] re, double[] im) {
        for (int i = 0; i < size; i++) {
            int j = bitReverse[i];
            // Swapping only when j > i moves each pair once; a second swap would undo it.
            if (j > i) {
                double tempRe = re[i]; re[i] = re[j]; re[j] = tempRe;
                double tempIm = im[i]; im[i] = im[j]; im[j] = tempIm;
            }
        }
        for (int len = 2; len <= size; len <<= 1) {
            int half = len >> 1;
            // One half-size table serves every stage. For n = 8 and len = 4, step 2 picks entries
            // 0 and 2, at angles 0 and π/2.
            int step = size / len;
            for (int i = 0; i < size; i += len) {
                for (int k = 0; k < half; k++) {
                    int index = k * step;
                    double wr = cosTable[index];
                    double wi = sinTable[index];
                    int evenIdx = i + k;
                    int oddIdx = evenIdx + half;
                    double oddRe = re[oddIdx];
                    double oddIm = im[oddIdx];
                    double tempRe = oddRe * wr - oddIm * wi;
                    double tempIm = oddRe * wi + oddIm * wr;
                    re[oddIdx] = re[evenIdx] - tempRe;
                    im[oddIdx] = im[evenIdx] - tempIm;
                    re[evenIdx] += tempRe;
                    im[evenIdx] += tempIm;
                }
            }
        }
    }
}
