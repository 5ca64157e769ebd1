import com.nokia.mid.ui.DirectGraphics;

/** 玩家与分区规则：玩家状态、移动、射击、精灵，以及分区的固体方块、道具和视线 */
class Stage {
    // 玩家状态 (zone-local pixels, the top left of the 16 x 19 sprite)
    static int playerX;
    static int playerY;
    static int health;
    static int[] ammo = new int[4];
    /** Current weapon, 0..2; it indexes ammo and the weapon tables of GameCanvas. */
    static int weapon;
    /** Direction the player faces, 0..7 as in GameCanvas.directions. */
    static int facing;
    /** Direction held down, -1 for none. */
    static int moveDir = -1;
    /** Frames during which enemy bullets pass through the player. */
    static int hitCooldown;
    /** Steps walked, which pick the walking frames. */
    static int walkStep;
    // Where the last move in isBlocked ended and the direction it took.
    static int resolvedX;
    static int resolvedY;
    static int resolvedDir;
    // 固体方块
    static int obstacleCount;
    /**
     * A zone holds at most 300 boxes; a 301st add throws ArrayIndexOutOfBoundsException.
     */
    static short[] obstacleX = new short[300];
    static short[] obstacleY = new short[300];
    static short[] obstacleW = new short[300];
    static short[] obstacleH = new short[300];
    // 道具：GameCanvas prop index and its box
    static int propCount;
    /**
     * At most 50 props. The index is kept as a byte, so values above 127 would read back negative
     * from propAt.
     */
    static byte[] propIndex = new byte[50];
    static short[] propX = new short[50];
    static short[] propY = new short[50];
    static short[] propW = new short[50];
    static short[] propH = new short[50];
    /** Pixels the player walks in one frame. */
    static final int SPEED = 3;
    // The body is the feet part of the 16 x 19 sprite: what walls stop and what stands on props.
    static final int BODY_X = 2;
    static final int BODY_Y = 10;
    static final int BODY_W = 12;
    static final int BODY_H = 9;
    /** The zone is a 192 x 192 sector. */
    static final int ZONE = 192;

    static void reset() {
        // Only the counts are cleared; stale entries beyond them are never read, since every loop
        // stops at the count.
        obstacleCount = 0;
        propCount = 0;
    }

    static void addObstacle(int x, int y, int w, int h) {
        // Stored as shorts: values outside -32768..32767 would wrap, far beyond the 192-pixel
        // zone.
        obstacleX[obstacleCount] = (short) x;
        obstacleY[obstacleCount] = (short) y;
        obstacleW[obstacleCount] = (short) w;
        obstacleH[obstacleCount] = (short) h;
        obstacleCount++;
    }

    /** Gives the box at (x, y) its new size, or adds it when the spot had none. */
    static void replaceObstacle(int x, int y, int w, int h) {
        for (int i = 0; i < obstacleCount; i++) {
            // Only the top-left corner identifies a box; with two boxes at one corner only the
            // first found is resized.
            if (obstacleX[i] == x && obstacleY[i] == y) {
                obstacleW[i] = (short) w;
                obstacleH[i] = (short) h;
                return;
            }
        }
        addObstacle(x, y, w, h);
    }

    static void addProp(int index, int x, int y, int w, int h) {
        propIndex[propCount] = (byte) index;
        propX[propCount] = (short) x;
        propY[propCount] = (short) y;
        propW[propCount] = (short) w;
        propH[propCount] = (short) h;
        propCount++;
    }

    /** The prop under the body of a player standing at (x, y), 63 for none. */
    static int propAt(int x, int y) {
        // Props are tested in the order added, so where two overlap the earlier one wins.
        for (int i = 0; i < propCount; i++) {
            if (overlaps(x + BODY_X, y + BODY_Y, BODY_W, BODY_H,
                    propX[i], propY[i], propW[i], propH[i])) {
                return propIndex[i];
            }
        }
        return 63;
    }

    private static boolean overlaps(int x, int y, int w, int h, int x2, int y2, int w2, int h2) {
        // Strict tests: boxes that only touch do not overlap, e.g. x 0 width 10 against x2 10, and
        // a box of width or height 0 overlaps nothing.
        return x < x2 + w2 && x2 < x + w && y < y2 + h2 && y2 < y + h;
    }

    private static boolean solid(int x, int y, int w, int h) {
        for (int i = 0; i < obstacleCount; i++) {
            if (overlaps(x, y, w, h, obstacleX[i], obstacleY[i], obstacleW[i], obstacleH[i])) {
                return true;
            }
        }
        return false;
    }

    /** Whether a point is inside a solid box or outside the zone. */
    static boolean isBlocked(int x, int y) {
        // ZONE is exclusive: points run 0..191 on each axis.
        return x < 0 || y < 0 || x >= ZONE || y >= ZONE || solid(x, y, 1, 1);
    }

    /** Whether the body box of something at (x, y), or with body false its point, meets a solid box. */
    private static boolean inWall(int x, int y, boolean body) {
        return body ? solid(x + BODY_X, y + BODY_Y, BODY_W, BODY_H) : solid(x, y, 1, 1);
    }

    /** Like inWall, and also true when that box or point leaves the zone. */
    private static boolean isBlocked(int x, int y, boolean body) {
        if (!body) {
            return isBlocked(x, y);
        }
        // The body may touch the far edge: x may run from -2 to 178 and y from -10 to 173, e.g.
        // 178 + 2 + 12 = 192 is still inside.
        return x + BODY_X < 0 || y + BODY_Y < 0 || x + BODY_X + BODY_W > ZONE
                || y + BODY_Y + BODY_H > ZONE || inWall(x, y, true);
    }

    /**
     * Tries a move of speed pixels along (stepX, stepY). A blocked step is tried shorter, and a
     * blocked diagonal slides along the wall on one axis. Returns true when no move is possible;
     * otherwise the place reached is left in resolvedX and resolvedY and the direction taken in
     * resolvedDir.
     */
    static boolean isBlocked(int x, int y, int stepX, int stepY, int speed, int dir, boolean body) {
        // Every option at one length is tried before the next shorter one, so a wall 2 pixels away
        // is reached by a 2-pixel step.
        for (int s = speed; s > 0; s--) {
            // && binds tighter than ||, so the single-axis slides are tried only for a diagonal, x
            // before y.
            if (tryMove(x, y, stepX * s, stepY * s, dir, body)
                    || stepX != 0 && stepY != 0
                    && (tryMove(x, y, stepX * s, 0, dir, body) || tryMove(x, y, 0, stepY * s, dir, body))) {
                return false;
            }
        }
        return true;
    }

    private static boolean tryMove(int x, int y, int dx, int dy, int dir, boolean body) {
        if (isBlocked(x + dx, y + dy, body)) {
            return false;
        }
        resolvedX = x + dx;
        resolvedY = y + dy;
        // Taken from the step actually made, so a diagonal that slid along a wall reports the axis
        // it slid on; signs only, no angle test.
        resolvedDir = directionOf(dir, dx, dy, false);
        return true;
    }

    /**
     * The first step along (dx, dy) from (x, y) at which a solid box is met, so one can go that
     * many pixels less one. 16384 when the zone's edge comes first.
     */
    static int distanceToWall(int x, int y, int dx, int dy, boolean body) {
        // Needs dx or dy non-zero: the zone's edge then always ends the loop, but with both zero
        // and a free start it never ends.
        for (int n = 1; ; n++) {
            int px = x + dx * n;
            int py = y + dy * n;
            if (isBlocked(px, py, body)) {
                // A step both outside the zone and inside a box counts as a wall.
                return inWall(px, py, body) ? n : 16384;
            }
        }
    }

    /**
     * Whether no solid box lies on the line between the two points. The squared distance between
     * them is left in GameCanvas.sightDistanceSq for the range checks.
     */
    static boolean hasLineOfSight(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        // Set before the walk, so it holds even when sight is blocked.
        GameCanvas.sightDistanceSq = dx * dx + dy * dy;
        int steps = Math.max(Math.abs(dx), Math.abs(dy));
        // Only points strictly between the ends are tested; the ends may lie inside boxes, and
        // points 0 or 1 step apart always see each other. From (0, 0) to (10, 4), i = 5 tests (5,
        // 2), division truncating.
        for (int i = 1; i < steps; i++) {
            if (solid(x1 + dx * i / steps, y1 + dy * i / steps, 1, 1)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The direction 0..7 that points along (dx, dy), current when both are 0. With byAngle each
     * direction covers 45 degrees, so (10, 3) is east; without it only the signs count, so (10, 3)
     * is south-east.
     */
    static int directionOf(int current, int dx, int dy, boolean byAngle) {
        if (dx == 0 && dy == 0) {
            return current;
        }
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        // tan(22.5 degrees) is about 0.4: a component under 0.4 of the other counts as none.
        if (byAngle && 5 * ax < 2 * ay) {
            dx = 0;
        }
        if (byAngle && 5 * ay < 2 * ax) {
            dy = 0;
        }
        int sx = dx > 0 ? 1 : dx < 0 ? -1 : 0;
        int sy = dy > 0 ? 1 : dy < 0 ? -1 : 0;
        // Falls back to current if directions holds no entry with these signs.
        for (int d = 0; d < 8; d++) {
            if (GameCanvas.directions[d][0] == sx && GameCanvas.directions[d][1] == sy) {
                return d;
            }
        }
        return current;
    }

    /** One frame of play: a step along moveDir unless scout mode pans the camera instead. */
    static void updatePlayer() {
        // The cooldown runs down every frame, also while standing still or scouting.
        if (hitCooldown > 0) {
            hitCooldown--;
        }
        if (moveDir < 0 || GameCanvas.scoutMode) {
            return;
        }
        // facing goes in only as the fallback direction and is never changed here; walkStep
        // advances only when a move succeeds.
        if (!isBlocked(playerX, playerY, GameCanvas.directions[moveDir][0],
                GameCanvas.directions[moveDir][1], SPEED, facing, true)) {
            playerX = resolvedX;
            playerY = resolvedY;
            walkStep++;
        }
    }

    /**
     * Fires the current weapon at the guard the player faces (Enemy.findTarget leaves it in
     * aimedGuard and its aim point in aimX, aimY), else straight along facing.
     */
    static void fire() {
        // An empty weapon does nothing: no ammo spent, no shot counted.
        if (ammo[weapon] <= 0) {
            return;
        }
        ammo[weapon]--;
        GameCanvas.totalShots++;
        // Centre of the 16 x 19 sprite, 9 being 19 / 2 rounded down.
        int centreX = playerX + 8;
        int centreY = playerY + 9;
        int dx = GameCanvas.directions[facing][0];
        int dy = GameCanvas.directions[facing][1];
        // 255 means no guard is aimed at.
        if (GameCanvas.aimedGuard != 255) {
            dx = GameCanvas.aimX - centreX;
            dy = GameCanvas.aimY - centreY;
        }
        // Like Enemy.fire: |dx| + |dy| comes to about 10 pixels a frame.
        int d = Math.abs(dx) + Math.abs(dy);
        // d is 0 only when the aim point is the centre; 1 avoids dividing by zero and leaves the
        // bullet still.
        if (d == 0) {
            d = 1;
        }
        // Row 0 of the muzzle tables is the player's; rows 1..3 are the guard types.
        int startX = playerX + GameCanvas.muzzleX[0][facing];
        int startY = playerY + GameCanvas.muzzleY[0][facing];
        // For an aim offset of (30, -10), d = 40 and the velocity is (7, -2), truncated toward
        // zero; a facing of (1, 1) gives (5, 5).
        GameCanvas.spawnBullet(startX, startY, centreY - startY, 10 * dx / d, 10 * dy / d, 255);
    }

    /** Draws the player as Enemy.draw draws a patrolling guard: legs (slot 1) and body (slot 2). */
    static void drawPlayer() {
        int param = facing;
        int transform = 0;
        // Directions 5..7 mirror 3..1.
        if (param > 4) {
            transform = DirectGraphics.FLIP_HORIZONTAL;
            param = 8 - param;
        }
        int x = playerX - GameCanvas.cameraX;
        int y = playerY - GameCanvas.cameraY;
        // Walking follows the held key, not the move: a blocked player keeps a walking frame,
        // frozen since walkStep stops.
        boolean walking = moveDir >= 0 && !GameCanvas.scoutMode;
        // Legs go 11 pixels down; standing uses frame 5 * param, walking cycles 5 * param + 1..4,
        // e.g. param 2 at walkStep 6 gives 13.
        GameCanvas.drawSprite(GameCanvas.screenGraphics, 1, x, y + 11,
                walking ? 5 * param + 1 + (walkStep & 3) : 5 * param, transform, 25);
        GameCanvas.drawSprite(GameCanvas.screenGraphics, 2, x, y, param, transform, 5);
    }
}
