/*
 * Integer division and remainder rounded toward negative infinity: floorDiv(-7, 3) gives -3 and
 * floorMod(-7, 3) gives 2.
 */
package xyz.evnera.wastedtime.animations;

public class Math2 {

    public static int floorMod(int x, int y) {
        if (x <= 0 && y <= 0 || x >= 0 && y >= 0 || x % y == 0) {
            return x % y;
        } else {
            return x % y + y;
        }
    }

    public static int floorDiv(int x, int y) {
        int z = x / y;

        if ((x < 0) != (y < 0) && x % y != 0) z -= 1;

        return z;
    }

}
