package com.cyvavia.media.util.aspectratio;

public class AspectRatio {
    protected final int width;
    protected final int height;
    
    protected AspectRatio(int width, int height) {
        this.width = width;
        this.height = height;
    }
    
    /**
     * create(0, 0) gets a divisor of 0 and throws ArithmeticException on the division, while
     * create(0, 5) yields 0:1.
     */
    public static AspectRatio create(int width, int height) {
        int gcd = findGreatestCommonDivisor(width, height);
        width = width/gcd;
        height = height/gcd;
        return new AspectRatio(width, height);
    }
    
    /**
     * Euclid's algorithm, e.g. (1920,1080) goes to (1080,840), (840,240), (240,120), (120,0),
     * returning 120.
     */
    public static int findGreatestCommonDivisor(int a, int b) {
        while (b != 0) {
            int temp = b;
            b = a % b;
            a = temp;
        }
        return a;
    }
    
    /**
     * Same remainder steps as the loop above, expressed as recursion until the second argument is
     * 0.
     */
    public static int findGreatestCommonDivisorRecursive(int a, int b) {
        if (b == 0) {
            return a;
        }
        return findGreatestCommonDivisorRecursive(b, a % b);
    }    
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        Class<?> clazz = obj.getClass();
        // Requires the exact class, so an instance of a subclass is never equal to an AspectRatio.
        if (AspectRatio.class != clazz) {
            return false;
        }
        AspectRatio other = (AspectRatio)obj;
        if (this.height != other.getHeight()) {
            return false;
        }
        if (this.width != other.getWidth()) {
            return false;
        }
        return true;
    }
    
    /**
     * Binary gcd: shared factors of two are removed and counted, then odd values are subtracted
     * until b reaches 0. For example (12,18) gives shift 1 with (6,9), a becomes 3, b goes 9 to 6
     * to 3 to 0, and the result is 3<<1 = 6.
     */
    public int findGreatestCommonDivisorSteins(int a, int b) {
        if (a == 0) {
            return b;
        }
        if (b == 0) {
            return a;
        }
        int shift = 0;
        while (((a|b) & 1) == 0) {
            a >>= 1;
            b >>= 1;
            ++shift;
        }
        while ((a & 1) == 0) {
            a >>= 1;
        }
        while (true) {
            while ((b & 1) == 0) {
                b >>= 1;
            }
            if (a <= b) {
                b = b - a;
                if (b == 0) {
                    return (a << shift);
                }
            }
            else {
                int temp = a;
                a = b;
                b = temp - b;
            }
        }
    }
    
    public int getHeight() {
        return height;
    }
    
    public int getWidth() {
        return width;
    }

    @Override
    public int hashCode() {
        int hash = 5;
        hash = 61 * hash + this.width;
        hash = 61 * hash + this.height;
        return hash;
    }
    
    /**
     * A zero height gives Infinity or NaN rather than an exception, since the division is in
     * floating point.
     */
    public double toDouble() {
        return ((double)width / (double)height);
    }

    public float toFloat() {
        return ((float)width / (float)height);
    }
}
