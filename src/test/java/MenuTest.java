/*
 * Drives the game through Game's headless emulator to check start-up, the options menu, saved
 * progress in the R6 record store, mission select and pausing. Each test begins with Game.start,
 * which deletes the saved store and waits for the title (state 2), so no test sees another's
 * progress. Keys go in through Game.key, and results are read back from GameCanvas and Stage
 * fields by reflection. Some tests set fields such as armorUnlocked or missionUnlocked directly,
 * to reach locked paths without playing a mission.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Start-up, the options menu, saved progress, mission select and pausing. */
public class MenuTest {
    @Test
    public void startShowsLogoNoticeLoadingThenTitle() throws Exception {
        // start clears saved progress; launch then ends that MIDlet and starts a new one, so the
        // loop sees the new one's states from the first.
        Game.start();
        Game.launch();
        List<Integer> seen = new ArrayList<Integer>();
        while (Game.state() != 2) {
            // A state is added only when it differs from the last one added, so each state counts
            // once however many 20 ms polls it lasts.
            if (seen.isEmpty() || seen.get(seen.size() - 1) != Game.state()) {
                seen.add(Game.state());
            }
            Thread.sleep(20);
        }
        // The title state 2 ends the loop, so it is not in the list.
        assertEquals(Arrays.asList(208, 209, 100, 101, 102, 103, 104, 105), seen);
        // showTitle sets state 2 before it loads the title picture in the same frame.
        Game.frames(1);
        Object[] resources = (Object[]) Game.get("GameCanvas", "resources");
        assertNotNull("blinking prompt", resources[0]);
        // Slot 0x14 of resources holds the title picture; slot 0 holds the blinking prompt.
        assertNotNull("title picture", resources[0x14]);
        assertEquals(13, ((byte[][]) Game.get("GameCanvas", "soundData")).length);
    }

    @Test
    public void optionsScrollSkillSkipsLockedLevelsAndSoundToggles() throws Exception {
        Game.start();
        Game.key(Game.RIGHT_SOFT);
        assertTrue((Boolean) Game.get("GameCanvas", "optionsOpen"));
        // From item 0, DOWN gives 1, and two UPs go from 1 past 0 around to 6, so the cursor wraps
        // over items 0..6.
        Game.key(Game.DOWN);
        assertEquals(1, Game.num("GameCanvas", "menuCursor"));
        Game.key(Game.UP);
        Game.key(Game.UP);
        assertEquals(6, Game.num("GameCanvas", "menuCursor"));
        // Item 11 is the skill option. With nothing unlocked past the first level, a step comes
        // back around to 0.
        Game.choose(11);
        assertEquals("veteran and elite are locked", 0, Game.num("GameCanvas", "difficulty"));
        // With armorUnlocked the step reaches 1; the next step skips the locked elite level and
        // wraps to 0.
        Game.set("GameCanvas", "armorUnlocked", true);
        Game.key('5');
        assertEquals(1, Game.num("GameCanvas", "difficulty"));
        Game.key('5');
        assertEquals("elite is locked", 0, Game.num("GameCanvas", "difficulty"));
        assertTrue("a toggle keeps the menu open", (Boolean) Game.get("GameCanvas", "optionsOpen"));
        Game.choose(4);
        assertFalse((Boolean) Game.get("GameCanvas", "soundOn"));
        // After the toggle, the same slot holds item 3 in place of 4.
        assertEquals(3, Game.menuId());
        Game.choose(9);
        assertFalse((Boolean) Game.get("GameCanvas", "optionsOpen"));
    }

    @Test
    public void helpAndAboutPageAndLeave() throws Exception {
        Game.start();
        // Item 6 opens help as text pages (state 17); DOWN pages forward, UP pages back to
        // position 0.
        Game.choose(6);
        assertEquals(17, Game.state());
        assertEquals(0, Game.num("GameCanvas", "textPos"));
        Game.key(Game.DOWN);
        int second = Game.num("GameCanvas", "textPos");
        assertTrue(second > 0);
        Game.key(Game.UP);
        assertEquals(0, Game.num("GameCanvas", "textPos"));
        Game.key(Game.RIGHT_SOFT);
        assertEquals(2, Game.state());
        // Item 10 shows centred text with one page, so DOWN past its end goes back to the title.
        Game.choose(10);
        assertEquals(17, Game.state());
        assertTrue((Boolean) Game.get("GameCanvas", "centeredText"));
        Game.key(Game.DOWN);
        assertEquals("paging past the end leaves", 2, Game.state());
    }

    @Test
    public void exitSavesAndClosesTheMidlet() throws Exception {
        Game.start();
        // point only moves the cursor; the key is pressed and never released, because the MIDlet
        // closes under it.
        Game.point(7);
        Game.press('5');
        Game.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Game.midlet);
        assertFalse((Boolean) Game.get("GameCanvas", "running"));
        RecordStore store = RecordStore.openRecordStore("R6", false);
        // The progress record is written once on exit.
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
    }

    @Test
    public void progressIsSavedOnEachChangeAndReadAtStart() throws Exception {
        Game.start();
        Game.set("GameCanvas", "armorUnlocked", true);
        Game.set("GameCanvas", "medals", new byte[] { 14, 2, 0 });
        ((boolean[]) Game.get("GameCanvas", "missionUnlocked"))[2] = true;
        // Difficulty goes to 1 because armor is unlocked; choose(4) then turns sound off, and each
        // change saves.
        Game.choose(11);
        Game.choose(4);
        RecordStore store = RecordStore.openRecordStore("R6", false);
        // Byte 0 holds the unlock bits (1 for mission 2, 4 for armor), bytes 1..3 the medals as
        // set, byte 4 is 0 for sound off and byte 5 is difficulty 1.
        assertArrayEquals(new byte[] { 1 | 4, 14, 2, 0, 0, 1 }, store.getRecord(1));
        store.closeRecordStore();
        Game.restart();
        assertEquals(1, Game.num("GameCanvas", "difficulty"));
        assertFalse((Boolean) Game.get("GameCanvas", "soundOn"));
        assertTrue((Boolean) Game.get("GameCanvas", "armorUnlocked"));
        assertFalse((Boolean) Game.get("GameCanvas", "eliteUnlocked"));
        assertTrue(((boolean[]) Game.get("GameCanvas", "missionUnlocked"))[2]);
        assertArrayEquals(new byte[] { 14, 2, 0 }, (byte[]) Game.get("GameCanvas", "medals"));
        Game.key(Game.LEFT_SOFT);
        // The skill item's id follows the difficulty: 11 at level 0, 12 at level 1.
        assertEquals("Skill: veteran", 12, ((byte[][]) Game.get("GameCanvas", "menuItemIds"))[0][1]);
    }

    @Test
    public void missionSelectMovesAmongUnlockedMissions() throws Exception {
        Game.start();
        Game.choose(1);
        assertEquals(3, Game.state());
        // Mission 2 is locked, so the cursor stays on mission 1.
        Game.key(Game.DOWN);
        assertEquals("mission 2 is locked", 1, Game.num("GameCanvas", "selectedMission"));
        Game.key(Game.LEFT_SOFT);
        assertEquals(2, Game.state());
        ((boolean[]) Game.get("GameCanvas", "missionUnlocked"))[2] = true;
        Game.choose(1);
        Game.key(Game.DOWN);
        assertEquals(2, Game.num("GameCanvas", "selectedMission"));
        // Mission 3 is still locked, so DOWN stays on 2.
        Game.key(Game.DOWN);
        assertEquals(2, Game.num("GameCanvas", "selectedMission"));
        Game.key(Game.UP);
        Game.key(Game.DOWN);
        Game.key(Game.RIGHT_SOFT);
        Game.waitState(17);
        assertEquals(2, Game.num("GameCanvas", "missionNumber"));
        // The briefing (state 17) leads on to the area intro, state 71.
        assertEquals(71, Game.num("GameCanvas", "returnState"));
    }

    @Test
    public void hidingPausesIntoOptionsAndStartAppResumes() throws Exception {
        Game.start();
        // Showing another Displayable hides the canvas; the game pauses into options and frameTick
        // stops.
        Display.getDisplay(Game.midlet).setCurrent(new Form("call"));
        Game.waitFor(() -> (Boolean) Game.get("GameCanvas", "paused"));
        assertTrue((Boolean) Game.get("GameCanvas", "optionsOpen"));
        int tick = Game.num("GameCanvas", "frameTick");
        Thread.sleep(400);
        assertEquals(tick, Game.num("GameCanvas", "frameTick"));
        // startApp on the running MIDlet goes to canvas.checkResume, which ends the pause but
        // leaves options open.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        Game.frames(3);
        assertFalse((Boolean) Game.get("GameCanvas", "paused"));
        assertTrue((Boolean) Game.get("GameCanvas", "optionsOpen"));
    }

    @Test
    public void pauseAndStartAppWhileTheCanvasStaysCurrentGoesOnPlaying() throws Exception {
        Game.start();
        Game.play(1);
        // With the canvas never hidden, a pause and resume leaves play running, so held keys still
        // move the player.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        Thread.sleep(300);
        Game.frames(3);
        int x = Game.num("Stage", "playerX");
        Game.hold(Game.RIGHT, 5);
        assertTrue(Game.num("Stage", "playerX") > x);
    }
}
