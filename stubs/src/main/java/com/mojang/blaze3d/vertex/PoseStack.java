// Stand-in for the game's PoseStack: a stack of 2D transforms (only the scale is kept).
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {
    private final Deque<float[]> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.push(new float[]{1.0F, 1.0F, 0.0F, 0.0F});
    }

    public void pushPose() {
        poses.push(poses.peek().clone());
    }

    public void popPose() {
        poses.pop();
    }

    /**
     * z is ignored, unlike the game's three-axis scale.
     */
    public void scale(float x, float y, float z) {
        poses.peek()[0] *= x;
        poses.peek()[1] *= y;
    }

    public void translate(float x, float y, float z) {
        poses.peek()[2] += x * poses.peek()[0];
        poses.peek()[3] += y * poses.peek()[1];
    }

    public void translate(double x, double y, double z) {
        translate((float) x, (float) y, (float) z);
    }

    /** Where a point drawn at (x, y) lands on the screen. */
    public int[] apply(int x, int y) {
        float[] pose = poses.peek();
        return new int[]{Math.round(pose[2] + x * pose[0]), Math.round(pose[3] + y * pose[1])};
    }
}
