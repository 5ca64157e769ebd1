/*
 * Plays the three missions through Game's headless emulator, moving by setting the player's place
 * with Game.place and reading GameCanvas and Stage fields to check each goal: freeing hostages,
 * defusing bombs, shooting guards, taking a zone's door and finishing. Coordinates are zone-local
 * pixels of the sprite's top left, picked so the body lands on a prop or faces a guard. defuse,
 * takeDoor and finish wait on fields that change over several frames, and finish steps through the
 * end screens back to mission select (state 3). Tests that win a mission then read the R6 record
 * store to check what was saved.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The three missions' data played through: start, hostages, bombs, zones and the end. */
public class MissionTest {
    /**
     * missionFlags keeps a bit for each open goal. In mission 1 it starts at 11 = 8 | 2 | 1; bit 2
     * clears when all enemies are down and bit 1 when the intel is found.
     */
    static int flags() throws Exception {
        return Game.num("GameCanvas", "missionFlags");
    }

    /** Holds 0 beside a bomb timer until it is defused. */
    static void defuse(int x, int y) throws Exception {
        // Read before the hold: the wait below ends once bombLeft drops under this count.
        int left = Game.num("GameCanvas", "bombLeft");
        Game.place(x, y, 0);
        Game.press('0');
        // The prompt shows that the hold was taken beside a timer before waiting on bombLeft.
        Game.waitFor(() -> Game.message() != null && Game.message().startsWith("Keep 0 pressed - 5"));
        Game.waitFor(() -> Game.num("GameCanvas", "bombLeft") < left);
        Game.release('0');
    }

    /** Walks up through the door at the top of the zone and waits for the next zone's play. */
    static void takeDoor() throws Exception {
        // Set at the top of the zone by its door; UP is held only until fadeState shows the change
        // began, then released so the player does not keep walking in the next zone.
        Game.place(88, 14, 0);
        int zone = Game.num("GameCanvas", "currentZone");
        Game.press(Game.UP);
        Game.waitFor(() -> Game.num("GameCanvas", "fadeState") > 0);
        Game.release(Game.UP);
        Game.waitFor(() -> Game.num("GameCanvas", "currentZone") != zone);
        // destinationEntity back at 255 marks the move into the zone as over.
        Game.waitFor(() -> Game.num("GameCanvas", "destinationEntity") == 255);
    }

    /** From the end of play: Mission Complete, the debriefing, the medals, then mission select. */
    static void finish() throws Exception {
        // State 19 is Mission Complete; 5 opens the debriefing pages, which return to 81, the
        // medals.
        Game.waitState(19);
        Game.key('5');
        assertEquals(17, Game.state());
        assertEquals(81, Game.num("GameCanvas", "returnState"));
        while (Game.state() == 17) {
            Game.key(Game.DOWN);
        }
        // The medals screen is left with RIGHT_SOFT only when paging ended on it.
        if (Game.state() == 81) {
            Game.key(Game.RIGHT_SOFT);
        }
        assertEquals(3, Game.state());
    }

    @Test
    public void aMissionStartsWithBriefingAreaIntroAndItsMessage() throws Exception {
        Game.start();
        Game.choose(1);
        // The cursor starts on mission 1, so 5 starts it; the briefing begins at textOffsets[2].
        Game.key('5');
        Game.waitState(17);
        short[] offsets = (short[]) Game.get("GameCanvas", "textOffsets");
        assertEquals(offsets[2], Game.num("GameCanvas", "textPos"));
        Game.key(Game.DOWN);
        assertTrue(Game.num("GameCanvas", "textPos") > offsets[2]);
        Game.key(Game.UP);
        assertEquals(offsets[2], Game.num("GameCanvas", "textPos"));
        // Two DOWNs from the first page end the briefing and reach the area intro, state 71.
        Game.key(Game.DOWN);
        Game.key(Game.DOWN);
        assertEquals(71, Game.state());
        // As in Game.play, ten frames pass before 5 ends the intro.
        Game.frames(10);
        Game.key('5');
        Game.waitState(6);
        assertEquals("Free the hostages", Game.message());
        assertEquals(2, Game.num("GameCanvas", "zoneCount"));
        // 11 is 8 | 2 | 1: hostages, enemies and intel all open.
        assertEquals(11, flags());
        assertEquals(2, Game.num("GameCanvas", "enemyAliveCount"));
        assertEquals(2, Game.num("GameCanvas", "hostagesLeft"));
    }

    @Test
    public void theInMissionOptionsEachDoWhatTheySay() throws Exception {
        Game.start();
        Game.play(1);
        Game.choose(0);
        assertFalse((Boolean) Game.get("GameCanvas", "optionsOpen"));
        Game.choose(4);
        assertFalse((Boolean) Game.get("GameCanvas", "soundOn"));
        // Item 5 shows the briefing again from textOffsets[4], and 5 goes back to play.
        Game.choose(5);
        assertEquals(17, Game.state());
        short[] offsets = (short[]) Game.get("GameCanvas", "textOffsets");
        assertEquals(offsets[4], Game.num("GameCanvas", "textPos"));
        Game.key('5');
        assertEquals(6, Game.state());
        Game.choose(6);
        assertEquals(0, Game.num("GameCanvas", "textPos"));
        Game.key(Game.LEFT_SOFT);
        assertEquals(6, Game.state());
        Game.place(60, 60, 2);
        // Item 2 restarts the mission: the briefing again and the player back at x 24 from 60.
        Game.choose(2);
        Game.waitState(17);
        assertEquals("started again", 24, Game.num("Stage", "playerX"));
        while (Game.state() == 17) {
            Game.key(Game.DOWN);
        }
        // Marked modal by a leading '1', the mission-start message waits for 5 after the area intro.
        byte[] start = ((byte[][]) Game.get("GameCanvas", "briefingText"))[((short[]) Game.get("GameCanvas", "messageIndex"))[3]];
        // Bytes from index 3 move up one place, dropping the last byte, and '1' goes in at 3; byte
        // 2 gains one along with it.
        System.arraycopy(start, 3, start, 4, start.length - 4);
        start[3] = '1';
        start[2]++;
        Game.frames(10);
        Game.key('5');
        // The modal message holds state 53 until 5 returns to play.
        assertEquals(53, Game.state());
        assertEquals("Free the hostages", Game.message());
        Game.key('5');
        assertEquals(6, Game.state());
        // Item 8 leaves the mission for the title.
        Game.choose(8);
        assertEquals(2, Game.state());
        Game.play(1);
        Game.point(7);
        Game.press('5');
        Game.waitFor(() -> !(Boolean) Game.get("GameCanvas", "running"));
    }

    @Test
    public void aFreedHostageCountsAndACaptorWhoSpotsThePlayerExecutesHisOwn() throws Exception {
        Game.start();
        Game.play(1);
        takeDoor();
        // Standing on the hostage frees it: the message counts 1 of 2 and guard slot 2 takes type
        // 101.
        Game.place(36, 110, 0);
        assertEquals("Hostage freed    1/2", Game.message());
        assertEquals(101, (short) (Short) Game.guard(2, "type"));
        // At (130, 130) a captor spots the player, which fails the mission (state 25) with reason
        // 1 and then goes back to mission select.
        Game.place(130, 130, 0);
        Game.waitFor(() -> "Detected hostage".equals(Game.message()));
        Game.waitState(25);
        assertEquals("Hostage executed", 1, Game.num("GameCanvas", "failReason"));
        Game.waitState(3);
    }

    @Test
    public void bombsDefuseByHoldingZeroAndASwitchSetsOffItsCharge() throws Exception {
        Game.start();
        ((boolean[]) Game.get("GameCanvas", "missionUnlocked"))[2] = true;
        Game.play(2);
        defuse(28, 150);
        assertEquals("Bomb defused    1/2", Game.message());
        // At (52, 56) the 5 key works the switch, so no bullet is fired.
        Game.place(52, 56, 0);
        Game.key('5');
        assertEquals("nothing fired", 0, Game.num("GameCanvas", "totalShots"));
        Game.waitFor(() -> ((byte[]) Game.get("GameCanvas", "bombState"))[0] == 5);
        // The charge's solid box is made smaller: (104, 74) is now open while (104, 66) still
        // blocks.
        assertFalse("the charge shrank", (Boolean) Game.call("Stage", "isBlocked", 104, 74));
        assertTrue((Boolean) Game.call("Stage", "isBlocked", 104, 66));
        Game.place(100, 20, 0);
        // Zone point (108, 64) less the camera offset gives its screen pixel, which turns red.
        Game.waitFor(() -> Game.pixel(108 - Game.num("GameCanvas", "cameraX"),
                64 - Game.num("GameCanvas", "cameraY")) == 0xFF0000);
        Game.place(130, 125, 0);
        Game.waitFor(() -> "Bomb armed".equals(Game.message()));
        Game.place(20, 20, 0);
        int[] countdown = (int[]) Game.get("GameCanvas", "timerTicks");
        // The armed bomb counts down, so its timer is below 109 ticks.
        assertTrue(countdown[0] < 109);
        Game.waitState(25);
        assertEquals("Bomb detonated", 0, Game.num("GameCanvas", "failReason"));
    }

    @Test
    public void aDoorLeadsToTheOtherZoneWhereBodiesAndFreedHostagesStay() throws Exception {
        Game.start();
        Game.play(1);
        // Zone 0 has no solid box at (100, 50); zone 1 has one, so the boxes are set up again on
        // each change.
        assertFalse((Boolean) Game.call("Stage", "isBlocked", 100, 50));
        takeDoor();
        assertEquals(1, Game.num("GameCanvas", "currentZone"));
        assertEquals(88, Game.num("Stage", "playerX"));
        // Placed at y 14 in zone 0, the player comes into zone 1 at (88, 8).
        assertEquals(8, Game.num("Stage", "playerY"));
        assertTrue("zone 1's wall", (Boolean) Game.call("Stage", "isBlocked", 100, 50));
        assertEquals(3, Game.num("GameCanvas", "guardTotal"));
        Game.shoot(1, 70, 146, 2);
        Game.place(36, 110, 0);
        takeDoor();
        assertEquals(0, Game.num("GameCanvas", "currentZone"));
        // Back in zone 0 the guard count drops from 3 to 1.
        assertEquals(1, Game.num("GameCanvas", "guardTotal"));
        takeDoor();
        assertEquals(1, Game.num("GameCanvas", "currentZone"));
        // Zone 1 then holds 2 guards, refilled from slot 0: the body in slot 1 with type 100, and
        // so the hostage in slot 0 with type 4.
        assertEquals("a hostage and a body", 2, Game.num("GameCanvas", "guardTotal"));
        assertEquals(100, (short) (Short) Game.guard(1, "type"));
        assertEquals(4, (short) (Short) Game.guard(0, "type"));
    }

    @Test
    public void aPatrolWalksItsLinkedNodes() throws Exception {
        Game.start();
        Game.play(1);
        // Patrol guard 0 reaches (40, 40), then goes on to y 72 with x still 40.
        Game.waitFor(() -> (Short) Game.guard(0, "x") == 40 && (Short) Game.guard(0, "y") == 40);
        Game.waitFor(() -> (Short) Game.guard(0, "y") == 72);
        assertEquals(40, (short) (Short) Game.guard(0, "x"));
    }

    @Test
    public void missionOneWonClearsEachGoalBitThenCompletesAndUnlocksTheNext() throws Exception {
        Game.start();
        Game.play(1);
        // The enemy in zone 1 is still up, so the flags stay at 11.
        Game.shoot(0, 156, 36, 6);
        assertEquals("enemies remain", 11, flags());
        takeDoor();
        Game.shoot(1, 70, 146, 2);
        assertEquals("All enemies down", Game.message());
        // Bit 2 clears, from 11 to 9.
        assertEquals(9, flags());
        Game.place(154, 22, 0);
        // At (154, 22) the intel shows as a modal message (state 53); closing it clears bit 1,
        // leaving 8.
        Game.waitState(53);
        assertEquals("Intel found:", ((String[]) Game.get("GameCanvas", "messageLines"))[0]);
        Game.key('5');
        assertEquals(6, Game.state());
        assertEquals(8, flags());
        Game.place(36, 110, 0);
        // The two hostages are freed one after the other, at (36, 110) and (142, 140).
        Game.place(142, 140, 0);
        assertEquals("All hostages freed", Game.message());
        finish();
        assertTrue(((boolean[]) Game.get("GameCanvas", "missionUnlocked"))[2]);
        // Mission 1 won at difficulty 0 gives medals[0] the value 2, and the unlock of mission 2
        // saves as bit 1.
        assertEquals(2, ((byte[]) Game.get("GameCanvas", "medals"))[0]);
        RecordStore store = RecordStore.openRecordStore("R6", false);
        assertEquals(1, store.getRecord(1)[0]);
        store.closeRecordStore();
    }

    @Test
    public void missionsTwoAndThreeCanBeWonAndTheThirdMedalGivesArmor() throws Exception {
        Game.start();
        // Mission 1's medal is already given, as if it had been won.
        Game.set("GameCanvas", "medals", new byte[] { 2, 0, 0 });
        ((boolean[]) Game.get("GameCanvas", "missionUnlocked"))[2] = true;
        Game.play(2);
        Game.shoot(0, 70, 146, 2);
        assertEquals("All enemies down", Game.message());
        defuse(146, 140);
        defuse(28, 150);
        assertEquals("All bombs defused", Game.message());
        finish();
        assertTrue(((boolean[]) Game.get("GameCanvas", "missionUnlocked"))[3]);
        // play starts from mission select here, with missions 1 to 3 open, so two DOWNs reach
        // mission 3.
        Game.play(3);
        Game.shoot(1, 100, 120, 0);
        // The two places complete mission 3's other goals.
        Game.place(156, 20, 0);
        Game.place(24, 18, 0);
        finish();
        assertTrue((Boolean) Game.get("GameCanvas", "armorUnlocked"));
        RecordStore store = RecordStore.openRecordStore("R6", false);
        // Byte 0 gives 1 | 2 | 4 for missions 2 and 3 and armor; medals[0] goes from 2 to 14 = 2 |
        // 4 | 8; sound stays on (1) and difficulty 0.
        assertArrayEquals(new byte[] { 1 | 2 | 4, 14, 0, 0, 1, 0 }, store.getRecord(1));
        store.closeRecordStore();
    }
}
