// Stand-in for the game's Direction: the six block faces.
package net.minecraft.core;

public enum Direction {
    DOWN(0, -1, 0), UP(0, 1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), WEST(-1, 0, 0), EAST(1, 0, 0);

    private final int stepX;
    private final int stepY;
    private final int stepZ;

    Direction(int stepX, int stepY, int stepZ) {
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
    }

    public int getStepX() {
        return stepX;
    }

    public int getStepY() {
        return stepY;
    }

    public int getStepZ() {
        return stepZ;
    }

    public Direction getOpposite() {
        return switch (this) {
            case DOWN -> UP;
            case UP -> DOWN;
            case NORTH -> SOUTH;
            case SOUTH -> NORTH;
            case WEST -> EAST;
            case EAST -> WEST;
        };
    }

    public Direction getClockWise() {
        return switch (this) {
            case NORTH -> EAST;
            case EAST -> SOUTH;
            case SOUTH -> WEST;
            case WEST -> NORTH;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }

    /**
     * For UP or DOWN the exception names the Y-rotated facing, as getClockWise throws it; the
     * game's own message names the CCW facing.
     */
    public Direction getCounterClockWise() {
        return getClockWise().getOpposite();
    }

    /** The horizontal direction a yaw in degrees looks at. */
    public static Direction fromYRot(double yRot) {
        int index = (int) Math.floor(yRot / 90.0D + 0.5D) & 3;
        return new Direction[]{SOUTH, WEST, NORTH, EAST}[index];
    }

    public String getName() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }
}
