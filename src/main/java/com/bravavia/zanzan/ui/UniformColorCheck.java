/*
 * Compares each sampled pixel with the one at (0,0) and returns false on the first mismatch; a
 * zero or negative width or height counts as uniform.
 */
package com.bravavia.zanzan.ui;

import java.util.function.IntBinaryOperator;

/** 判断一张图是否整张同色（如空白占位图），按 17×17 的网格取点比较。 */
public final class UniformColorCheck {
    private static final int STEPS = 16;

    public static boolean isUniform(int width, int height, IntBinaryOperator pixel) {
        if (width <= 0 || height <= 0) return true;
        int first = pixel.applyAsInt(0, 0);
        for (int i = 0; i <= STEPS; i++) {
            // The long cast keeps (width - 1) * i from overflowing; for width 1000 and i 8 this
            // gives 999 * 8 / 16 = 499, and i 16 reaches the last column.
            int x = (int) ((long) (width - 1) * i / STEPS);
            for (int j = 0; j <= STEPS; j++) {
                int y = (int) ((long) (height - 1) * j / STEPS);
                if (pixel.applyAsInt(x, y) != first) return false;
            }
        }
        return true;
    }
}
