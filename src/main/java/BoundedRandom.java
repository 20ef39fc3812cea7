import java.util.Random;

//
//
//  Subclase de java.util.Random con un número aleatorio acotado a [0, n).
//
public final class BoundedRandom extends Random {

    final public int nextBounded(int n) {
        if (n <= 0)
            throw new IllegalArgumentException("n must be positive");

        // For a power of two, the top bits are taken by scaling. Example: n = 8 maps the 31-bit
        // value to 0..7.
        if ((n & -n) == n)
            return (int) ((n * (long) next(31)) >> 31);

        int bits, val;
        do {
            bits = next(31);
            val = bits % n;
        } while (bits - val + (n - 1) < 0);
        return val;
    }
}
