/*
 * Tests that drive the running game through the Game helper: each test starts it, usually enters
 * level 1 with play(1), then sends keys, moves the player with place, steps frames and reads or
 * writes named fields of Stage and GameCanvas. The last test calls Stage's methods directly to pin
 * down collision, sight and direction results on a single obstacle. Waits use waitFor and
 * waitState, so a slow game makes a test time out rather than fail an assertion early.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The player's moves and shots, the guards' sight, and the zone's rules beneath them. */
public class StageTest {
    static int playerX() throws Exception {
        return Game.num("Stage", "playerX");
    }

    static int playerY() throws Exception {
        return Game.num("Stage", "playerY");
    }

    /**
     * True as soon as any entry of the bulletOriginX array is above zero; an empty array gives
     * false.
     */
    static boolean anyBullet() throws Exception {
        for (short life : (short[]) Game.get("GameCanvas", "bulletOriginX")) {
            if (life > 0) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void walkingKeysMoveTheCameraAndWallsStop() throws Exception {
        Game.start();
        Game.play(1);
        assertEquals(24, playerX());
        assertEquals(160, playerY());
        Game.hold(Game.RIGHT, 5);
        int x = playerX();
        assertTrue(x > 30);
        // The '9' key moves diagonally, so both coordinates must grow.
        Game.hold('9', 2);
        assertTrue(playerX() > x && playerY() > 160);
        Game.place(60, 140, 0);
        Game.hold('2', 20);
        // The feet start 10 below the body's y, so a body at 102 puts its feet on the wall's edge
        // at 112.
        assertEquals("the wall's bottom edge at 112 stops the feet", 102, playerY());
        assertEquals(60, playerX());
        Game.frames(6);
        assertTrue("the camera follows", Game.num("GameCanvas", "cameraY") < 80);
        Game.hold(Game.LEFT, 30);
        // The feet start 2 to the right of x, so -2 puts them at the zone's left edge, 0.
        assertEquals("the zone's edge stops him", -2, playerX());
    }

    @Test
    public void scoutModePansTheCameraWhileThePlayerStays() throws Exception {
        Game.start();
        Game.play(1);
        Game.key('#');
        assertTrue((Boolean) Game.get("GameCanvas", "scoutMode"));
        int cameraY = Game.num("GameCanvas", "targetCameraY");
        Game.hold(Game.UP, 3);
        assertTrue(Game.num("GameCanvas", "targetCameraY") < cameraY);
        assertEquals(160, playerY());
        // Holding UP in scout mode must not turn the player, so facing stays at 2.
        assertEquals("facing is kept", 2, Game.num("Stage", "facing"));
        Game.key('#');
        assertFalse((Boolean) Game.get("GameCanvas", "scoutMode"));
        assertEquals("back on the player", 80, Game.num("GameCanvas", "targetCameraY"));
    }

    @Test
    public void firingSpendsAmmoBulletsStopAtWallsAndRangeAndStarChangesWeapon() throws Exception {
        Game.start();
        Game.play(1);
        Game.place(24, 160, 2);
        Game.key('5');
        assertEquals(33, ((int[]) Game.get("Stage", "ammo"))[0]);
        assertEquals(1, Game.num("GameCanvas", "totalShots"));
        assertTrue(anyBullet());
        Game.waitFor(() -> !anyBullet());
        // The bullet starts 18 to the right of the player placed at x 24.
        int travelled = ((short[]) Game.get("GameCanvas", "bulletX"))[0] - (24 + 18);
        assertTrue("pistol range is 50: " + travelled, travelled > 45 && travelled <= 62);
        Game.place(60, 120, 0);
        Game.key('5');
        Game.waitFor(() -> !anyBullet());
        assertTrue("stopped in the wall", ((short[]) Game.get("GameCanvas", "bulletY"))[0] >= 96);
        ((int[]) Game.get("Stage", "ammo"))[0] = 0;
        Game.key('5');
        // The two earlier shots gave 2, so a press with an empty magazine is not counted.
        assertEquals(2, Game.num("GameCanvas", "totalShots"));
        Game.key('*');
        assertEquals("the sniper rifle is locked", 1, Game.num("Stage", "weapon"));
        Game.key('*');
        Game.set("GameCanvas", "sniperUnlocked", true);
        Game.key('*');
        // With the lock lifted, a further press reaches weapon 2.
        assertEquals(2, Game.num("Stage", "weapon"));
    }

    @Test
    public void anAimedShotDropsTheFacedGuardWhoShowsOnlyDuringHisFall() throws Exception {
        Game.start();
        Game.play(1);
        Game.shoot(0, 156, 36, 6);
        assertEquals("Enemies:    1", Game.message());
        // World position plus an offset into the sprite, minus the camera, gives the screen pixel
        // to sample.
        int x = (Short) Game.guard(0, "x") + 8 - Game.num("GameCanvas", "cameraX");
        int y = (Short) Game.guard(0, "y") + 4 - Game.num("GameCanvas", "cameraY");
        Game.waitFor(() -> Game.pixel(x, y) == 0x552222);
        Game.frames(40);
        assertNotEquals("no longer drawn after the fall", 0x552222, Game.pixel(x, y));
        assertEquals(100, (short) (Short) Game.guard(0, "type"));
        // A kill the guard never saw leaves detection off.
        assertFalse((Boolean) Game.get("GameCanvas", "detected"));
    }

    @Test
    public void guardsSeeOnlyInFrontInRangeWithClearSightThenShootUntilFailed() throws Exception {
        Game.start();
        Game.play(1);
        Game.place(88, 68, 0);
        Game.frames(10);
        // The three places test, in turn, a crate in the way, distance, and finally a clear view.
        assertFalse("a crate hides him", (Boolean) Game.get("GameCanvas", "detected"));
        Game.place(60, 30, 0);
        Game.frames(10);
        assertFalse("out of range", (Boolean) Game.get("GameCanvas", "detected"));
        Game.place(84, 36, 0);
        // Low health makes the guard's shots end the run within the wait.
        Game.set("Stage", "health", 9);
        Game.waitFor(() -> (Boolean) Game.get("GameCanvas", "detected"));
        assertEquals(3, Game.num("GameCanvas", "alarmState"));
        Game.waitFor(() -> Game.num("Stage", "health") < 9);
        Game.waitState(25);
        assertEquals(0, Game.num("Stage", "health"));
        assertEquals("Operative killed", 2, Game.num("GameCanvas", "failReason"));
        Game.waitState(3);
    }

    @Test
    public void blockingSightAndDirectionRules() throws Exception {
        Game.start();
        // reset leaves only the obstacles added below, so every result rests on the one box.
        Game.call("Stage", "reset");
        Game.call("Stage", "addObstacle", 50, 50, 20, 10);
        // The box covers x 50..69 and y 50..59; y 60 is just past it, so its far edge is not
        // blocked.
        assertTrue((Boolean) Game.call("Stage", "isBlocked", 55, 55));
        assertFalse((Boolean) Game.call("Stage", "isBlocked", 55, 60));
        assertTrue("outside the zone", (Boolean) Game.call("Stage", "isBlocked", 192, 5));
        // A body at (36, 40) has its feet at 38..49 x 50..58, touching the box: a step right is
        // blocked, a step down-right slides down, and speed 3 towards the box stops at contact.
        assertTrue((Boolean) Game.call("Stage", "isBlocked", 36, 40, 1, 0, 1, 2, true));
        // The right step is refused but the down step is kept: x stays 36, y goes 40 + 3 = 43,
        // with the direction set to 4.
        assertFalse((Boolean) Game.call("Stage", "isBlocked", 36, 40, 1, 1, 3, 3, true));
        assertEquals(36, Game.num("Stage", "resolvedX"));
        assertEquals(43, Game.num("Stage", "resolvedY"));
        assertEquals(4, Game.num("Stage", "resolvedDir"));
        // At speed 3 from 34 the body stops at 36, where the feet's right end, 49, meets the box
        // at 50.
        assertFalse((Boolean) Game.call("Stage", "isBlocked", 34, 40, 1, 0, 3, 2, true));
        assertEquals(36, Game.num("Stage", "resolvedX"));
        // From x 20 the box starts 30 away; with nothing to the left the result is 16384.
        assertEquals(30, Game.call("Stage", "distanceToWall", 20, 55, 1, 0, false));
        assertEquals(16384, Game.call("Stage", "distanceToWall", 20, 55, -1, 0, false));
        // The line at y 55 crosses the box; 1600 is 40 squared, the distance between the two
        // points.
        assertFalse((Boolean) Game.call("Stage", "hasLineOfSight", 40, 55, 80, 55));
        assertEquals(1600L, Game.get("GameCanvas", "sightDistanceSq"));
        // At y 45 the line runs above the box, which starts at 50.
        assertTrue((Boolean) Game.call("Stage", "hasLineOfSight", 40, 45, 80, 45));
        assertEquals(2, Game.call("Stage", "directionOf", 5, 10, 3, true));
        assertEquals(3, Game.call("Stage", "directionOf", 5, 10, 3, false));
        assertEquals(7, Game.call("Stage", "directionOf", 5, -6, -5, true));
        assertEquals(5, Game.call("Stage", "directionOf", 5, 0, 0, true));
        // A height of 4 makes the box end at 53, so (55, 55) is free.
        Game.call("Stage", "replaceObstacle", 50, 50, 20, 4);
        assertFalse((Boolean) Game.call("Stage", "isBlocked", 55, 55));
        Game.call("Stage", "addProp", 7, 100, 100, 8, 8);
        // A point 8 up and left of the prop at (100, 100) gives 7; moving 12 further up gives 63.
        assertEquals(7, Game.call("Stage", "propAt", 92, 92));
        assertEquals(63, Game.call("Stage", "propAt", 92, 80));
    }
}
