/*
 * 16.16 fixed-point helpers for multiply, divide, square root and sine, with 65536 as 1.0.
 */
package game2;

public final class FixedMath {


    public static int mulFixed(int a, int b) {
        // The product is taken in 64 bits before the shift, so 131072*196608 (2.0*3.0) gives
        // 393216.
        return (int) ((a*(long)b) >> 16);
    }

    public static int divFixed(int a, int b) {
        // A b of zero throws ArithmeticException. For example, 65536 divided by 131072 gives
        // 32768.
        return (int) (((long) a << 32) / b >> 16);
    }

    // Newton iteration on a 16.16 fixed-point value
    public static int sqrtFixed(long n) {
        long x,
                rt;
        // For n = 262144 (4.0) the estimate starts at 640, then goes to 524 and 512, and the
        // method returns 131072.
        x = (n >> 8);
        n += 65536L;
        n >>= 1;
        rt = (n >> 8);
        for (int i = 8; i != 0; i--) {
            rt = (int) ((rt + ((x << 16) / rt >> 8)) >> 1);
        }
        return ((int) (rt << 8));
    }

    // Polynomial sine approximation; angle and result are 16.16 fixed-point
    public static int sin(int x) {
        boolean neg = (x %= 411774) < 0;
        if (neg) {
            x = -x;
        }
        // Folds the angle into 0..102943 by mirroring or shifting, and flips the sign in the last
        // two cases. An input of 102943 yields 65530.
        if (x >= 102943) {
            if (x < 205887) {
                x = 205887 - x;
            } else if (x < 308830) {
                x -= 205887;
                neg = !neg;
            } else {
                x = 411774 - x;
                neg = !neg;
            }
        }
        int xs = (int)((x*(long) x) >> 16);
        int ans = (int) (x * ((1L << 16) + (((xs * ((xs * 498L >> 16) - 10881L)) >> 16))) >> 16);
        if (neg) {
            return -ans;
        }
        return ans;
    }
}
