/*
 * Plays each job through key presses on the canvas the MIDlet built. GameTest keeps the event
 * thread blocked, so each test drives the loop one tick at a time and then checks the screen,
 * subState, pet fields, bags or record store. Most tests begin with newGame or toTitleMenu. The
 * splash and rename tests release the gate so the loop runs on its own, then hold it again before
 * they check anything. Some tests put a fixed Random on the canvas so direction picks and
 * hand-game rounds come out the same on every run.
 */
package selritia;

import static org.junit.Assert.*;
import static selritia.PetCanvas.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test for each job in JOBS.md, played by keys. */
public class JobsTest extends GameTest {

	@Test
	public void startShowsBothSplashesThenTheTitleAndAnyKeyOpensTheMenu() throws Exception {
		assertSame(this.game, this.midlet.display.getCurrent());
		// A second startApp must keep the same canvas, because startApp only builds one while
		// canvas is null.
		this.midlet.startApp();
		assertSame(this.game, this.midlet.canvas);
		// Releasing the gate lets the real loop run on its own timer, so the splash time is
		// measured in wall-clock time and not in test ticks.
		this.release();
		long l2 = 0;
		long deadline = System.currentTimeMillis() + 15000;
		while (this.game.screen != 2 && System.currentTimeMillis() < deadline) {
			// l2 records when subState first reads 2 during the splashes.
			if (l2 == 0 && this.game.subState == 2) {
				l2 = System.currentTimeMillis();
			}
			Thread.sleep(5);
		}
		long l2Shown = System.currentTimeMillis() - l2;
		// Hold again before asserting, so the loop cannot leave the title screen while the test
		// checks it.
		this.hold();
		assertEquals(2, this.game.screen);
		// Six ticks of 300 ms make 1800 ms, so the 1700 ms lower bound leaves some slack for
		// polling.
		assertTrue("l2 stays 6 ticks of 300 ms: " + l2Shown, l2 > 0 && l2Shown >= 1700 && l2Shown < 8000);
		// The first tick on the title screen opens its menu at entry 1, and KEY_DOWN then moves it
		// to 2.
		this.tick();
		assertEquals(1, this.game.subState);
		this.press(KEY_DOWN);
		assertEquals(2, this.game.subState);
	}

	@Test
	public void newGameCreatesThePetAndShowsItWalkingOnTheMainScreen() {
		// A fixed Random makes the first direction pick come out the same each time; the test
		// expects it to be right (3).
		this.game.random = fixed(6);
		this.newGame();
		assertEquals(3, this.game.screen);
		assertTrue(this.pet.created);
		assertEquals("酷鼠宝贝", this.pet.name);
		assertEquals(1000, this.pet.money);
		// A new pet's hunger of 1800 equals UPPER_BOUND, which decayByMood counts as outside the
		// healthy band. With mood 599 in group 5, though, the first decay step takes 2 hunger
		// before that check and leaves 1798, inside the band.
		assertEquals(1800, this.pet.hunger);
		assertEquals(3000, this.pet.cleanliness);
		assertEquals(599, this.pet.health);
		assertEquals(599, this.pet.mood);
		assertEquals(1, this.pet.level);
		// The pet stands still until its tick counter reaches 25, so 30 ticks cover the first pick
		// and a few steps away from the constructor's posX of 66.
		this.ticks(30);
		assertEquals(3, this.pet.direction);
		assertTrue(this.pet.posX > 66);
	}

	@Test
	public void renameTakesANameRefusesAnEmptyOneAndBackKeepsTheName() throws Exception {
		this.toTitleMenu();
		this.press(KEY_FIRE);
		this.press(KEY_SOFT_RIGHT);
		TextBox box = this.game.nameInput;
		// The display cannot switch to the text box while the event thread is blocked, so the gate
		// is opened until the box shows.
		this.release();
		while (this.midlet.display.getCurrent() != box) {
			Thread.sleep(10);
		}
		assertTrue(this.game.running);
		box.setString("");
		// An empty name is refused and petName keeps the default.
		this.game.commandAction(this.game.okCommand, box);
		assertEquals("酷鼠宝贝", this.game.petName);
		box.setString("小白");
		this.game.commandAction(this.game.okCommand, box);
		// Hold again once OK has taken the name and the canvas is back.
		this.hold();
		assertEquals("小白", this.game.petName);
		assertEquals(3, this.game.subState);

		this.press(KEY_SOFT_RIGHT);
		box = this.game.nameInput;
		box.setString("");
		this.game.commandAction(this.game.okCommand, box);
		// Back after a refused empty name leaves "小白" in place, and the new pet made by FIRE takes
		// it.
		this.game.commandAction(this.game.backCommand, box);
		this.tick();
		assertEquals(3, this.game.subState);
		this.press(KEY_FIRE);
		assertEquals("小白", this.pet.name);
	}

	@Test
	public void helpTurnsPagesDownAndUpAndRightSoftReturns() {
		this.toTitleMenu();
		this.press(KEY_DOWN);
		this.press(KEY_DOWN);
		this.press(KEY_FIRE);
		assertEquals(4, this.game.subState);
		// Ceiling division, so for example 25 lines at 10 a page give (25 + 9) / 10 = 3 pages.
		int pages = (this.game.helpLines.length + this.game.linesPerPage - 1) / this.game.linesPerPage;
		assertTrue(pages > 1);
		// One press more than the page count checks that paging stops at the last page.
		for (int i = 0; i < pages + 1; ++i) {
			this.press(KEY_DOWN);
		}
		assertEquals(pages, this.game.page);
		this.press(KEY_UP);
		assertEquals(pages - 1, this.game.page);
		this.press(KEY_SOFT_RIGHT);
		assertEquals(2, this.game.subState);
		// Leaving help resets the page to 1 for the next visit.
		assertEquals(1, this.game.page);
	}

	@Test
	public void aboutShowsItsPageAndRightSoftReturns() {
		this.toTitleMenu();
		for (int i = 0; i < 3; ++i) {
			this.press(KEY_DOWN);
		}
		this.press(KEY_FIRE);
		assertEquals(5, this.game.subState);
		// About has one page, so KEY_DOWN keeps it at 1.
		this.press(KEY_DOWN);
		assertEquals(1, this.game.page);
		this.press(KEY_SOFT_RIGHT);
		assertEquals(2, this.game.subState);
	}

	@Test
	public void quitEndsTheMidlet() {
		this.toTitleMenu();
		// Five presses reach the sixth menu entry, quit, and a destroyed MIDlet has no context.
		for (int i = 0; i < 5; ++i) {
			this.press(KEY_DOWN);
		}
		assertNotNull(MIDletBridge.getMIDletContext(this.midlet));
		this.press(KEY_FIRE);
		assertNull(MIDletBridge.getMIDletContext(this.midlet));
	}

	@Test
	public void loadRestoresThePetAndBagsOrSaysThereIsNoRecord() {
		this.toTitleMenu();
		this.press(KEY_DOWN);
		// With no record in store, load shows subState 8, and the right soft key returns to the
		// menu.
		this.press(KEY_FIRE);
		assertEquals(8, this.game.subState);
		this.press(KEY_SOFT_RIGHT);
		assertEquals(2, this.game.subState);

		this.press(KEY_UP);
		this.press(KEY_FIRE);
		this.press(KEY_FIRE);
		this.tick();
		// The eleven values follow the order used by setStats and by the assertion below.
		int[] saved = {7, 3, 12, 4, 1234, 1500, 2100, 345, 456, 8, 9};
		this.setStats(saved);
		// The bags are expected to store the index plus one as the id, so these calls put ids 3
		// and 9 in the bags.
		this.game.addToBag(2);
		this.game.addToBag(8);
		this.openAction(7);
		this.press(KEY_FIRE);
		// Zeroing the stats and changing the bags after saving means only loading can bring the
		// saved values back.
		this.setStats(new int[11]);
		this.game.foodBag[0][1] = 5;
		this.game.itemBag[0][0] = 0;
		// FIRE dismisses the saved notice, DOWN and FIRE return to the title menu, and DOWN and
		// FIRE there choose load, which passes through the loading screen.
		this.press(KEY_FIRE);
		this.press(KEY_DOWN);
		this.press(KEY_FIRE);
		this.press(KEY_DOWN);
		this.press(KEY_FIRE);
		this.tick();
		assertEquals(3, this.game.screen);
		assertArrayEquals(saved, new int[] {this.pet.age, this.pet.level, this.pet.growth, this.pet.discipline, this.pet.money,
				this.pet.hunger, this.pet.cleanliness, this.pet.health, this.pet.mood, this.pet.playCount, this.pet.workCount});
		assertArrayEquals(new byte[] {3, 1}, this.game.foodBag[0]);
		assertArrayEquals(new byte[] {9, 1}, this.game.itemBag[0]);
	}

	void setStats(int[] stats) {
		this.pet.age = stats[0];
		this.pet.level = stats[1];
		this.pet.growth = stats[2];
		this.pet.discipline = stats[3];
		this.pet.money = stats[4];
		this.pet.hunger = stats[5];
		this.pet.cleanliness = stats[6];
		this.pet.health = stats[7];
		this.pet.mood = stats[8];
		this.pet.playCount = stats[9];
		this.pet.workCount = stats[10];
	}

	@Test
	public void saveWritesRecordOneOfDataThenReplacesIt() throws Exception {
		this.newGame();
		this.openAction(7);
		this.press(KEY_FIRE);
		assertTrue(this.game.saved);
		assertEquals(1000, this.savedMoney());
		// A second FIRE clears the saved notice, and the third saves again. savedMoney then checks
		// that the store still holds one record, so the record is replaced and not added.
		this.press(KEY_FIRE);
		assertFalse(this.game.saved);
		this.pet.money = 77;
		this.press(KEY_FIRE);
		assertEquals(77, this.savedMoney());
	}

	/** Reads record 1 of "data", which must be the store's only record, up to the gold. */
	int savedMoney() throws Exception {
		RecordStore store = RecordStore.openRecordStore("data", false);
		assertEquals(1, store.getNumRecords());
		// The record starts with the created flag and the name as UTF, and 16 bytes come before
		// the gold.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		store.closeRecordStore();
		assertTrue(in.readBoolean());
		assertEquals("酷鼠宝贝", in.readUTF());
		in.skipBytes(16);
		return in.readInt();
	}

	@Test
	public void backToTitleKeepsThePet() {
		this.newGame();
		this.pet.money = 4321;
		this.openAction(7);
		this.press(KEY_DOWN);
		this.press(KEY_FIRE);
		assertEquals(2, this.game.screen);
		assertEquals(2, this.game.subState);
		assertSame(this.pet, this.game.pet);
		assertTrue(this.pet.created);
		assertEquals(4321, this.pet.money);
	}

	@Test
	public void actionBarWrapsAndOpensEachScreenThatRightSoftLeaves() {
		this.newGame();
		// menuCursor is static and survives from one test to the next, so it is set to 0 here.
		PetCanvas.menuCursor = 0;
		// The bar wraps: LEFT from 0 goes to 7, and RIGHT from 7 goes back to 0.
		this.press(KEY_LEFT);
		assertEquals(7, PetCanvas.menuCursor);
		this.press(KEY_RIGHT);
		assertEquals(0, PetCanvas.menuCursor);
		for (int action = 0; action < ACTION_SCREENS.length; ++action) {
			while (PetCanvas.menuCursor != action) {
				this.press(KEY_RIGHT);
			}
			this.press(KEY_FIRE);
			// Screen 13 comes between the bar and each action screen, and one tick moves on to the
			// screen listed in ACTION_SCREENS.
			assertEquals(13, this.game.screen);
			this.tick();
			assertEquals(ACTION_SCREENS[action], this.game.screen);
			this.press(KEY_SOFT_RIGHT);
			this.tick();
			assertEquals(3, this.game.screen);
		}
	}

	@Test
	public void shopSellsForGoldIntoTheRightBag() {
		this.newGame();
		this.openAction(5);
		// The cursor stays put after a purchase, so the first buy is entry 0 at 10 gold, six DOWNs
		// reach entry 6 at 10 gold, and four more reach entry 10 at 20 gold.
		this.press(KEY_FIRE);
		for (int i = 0; i < 6; ++i) {
			this.press(KEY_DOWN);
		}
		this.press(KEY_FIRE);
		for (int i = 0; i < 4; ++i) {
			this.press(KEY_DOWN);
		}
		this.press(KEY_FIRE);
		assertEquals(1000 - 10 - 10 - 20, this.pet.money);
		assertArrayEquals(new byte[] {1, 1}, this.game.foodBag[0]);
		assertArrayEquals(new byte[] {11, 1}, this.game.foodBag[1]);
		assertArrayEquals(new byte[] {7, 1}, this.game.itemBag[0]);
		// Eight presses from entry 10 stop at 17, so the cursor does not run past the last entry.
		for (int i = 0; i < 8; ++i) {
			this.press(KEY_DOWN);
		}
		assertEquals(17, PetCanvas.cursor);
	}

	@Test
	public void feedingUsesOneUnitAndAddsHunger() {
		this.newGame();
		this.game.addToBag(1);
		this.game.addToBag(1);
		this.pet.hunger = 1000;
		this.openAction(0);
		this.press(KEY_FIRE);
		// One unit of this food adds 180 hunger, so 1000 becomes 1180, and the stack of two drops
		// to one.
		assertEquals(1180, this.pet.hunger);
		assertEquals(1, this.game.foodBag[0][1]);
		assertTrue(this.game.showGain);
	}

	@Test
	public void bathUsesAnItemAndAddsCleanliness() {
		this.newGame();
		this.game.addToBag(7);
		this.pet.cleanliness = 1000;
		this.openAction(3);
		this.press(KEY_FIRE);
		assertEquals(1180, this.pet.cleanliness);
		assertEquals(0, this.game.itemBag[0][1]);
	}

	@Test
	public void aWonRoundOfTheHandGameAddsMood() {
		this.newGame();
		this.pet.mood = 300;
		// openAction(0) opens feeding first, and the right soft key leaves it, before the hand
		// game is played.
		this.game.random = fixed(0);
		this.openAction(0);
		this.ticks(5);
		this.press(KEY_SOFT_RIGHT);
		this.tick();
		this.openAction(1);
		this.press(KEY_FIRE);
		this.press(KEY_RIGHT);
		this.ticks(20);
		assertEquals(2, this.game.subState);
		this.tick();
		assertEquals(3, this.game.subState);
		this.ticks(11);
		assertEquals(0, this.game.subState);
		// A won round, subState 3, raises mood by 20.
		assertEquals(320, this.pet.mood);
	}

	@Test
	public void statusKeysChangeGoldCleanlinessAndHunger() {
		this.newGame();
		this.openAction(2);
		// Key codes 35, 42, 48 and 56 are the MIDP codes for '#', '*', '0' and '8'. They add 100
		// gold up to a cap of 100000, take 100 cleanliness, take 100 hunger, and add hunger up to
		// MAX_STAT.
		this.press(35);
		assertEquals(1100, this.pet.money);
		this.pet.money = 99950;
		this.press(35);
		assertEquals(100000, this.pet.money);
		this.press(42);
		assertEquals(2900, this.pet.cleanliness);
		this.press(48);
		assertEquals(1700, this.pet.hunger);
		this.pet.hunger = 2950;
		this.press(56);
		assertEquals(3000, this.pet.hunger);
	}

	@Test
	public void hospitalChargesTheFeeThenTreatsBySickness() {
		this.newGame();
		this.pet.health = 250;
		this.openAction(4);
		// At health 250 the fee of 50 comes first, then a treatment of 160 restores MAX_HEALTH.
		this.press(KEY_FIRE);
		assertEquals(1, this.game.subState);
		assertEquals(950, this.pet.money);
		this.press(KEY_FIRE);
		assertEquals(2, this.game.subState);
		assertEquals(790, this.pet.money);
		assertEquals(599, this.pet.health);
		this.press(KEY_FIRE);
		this.tick();
		assertEquals(3, this.game.screen);
		this.pet.health = 150;
		this.pet.money = 340;
		this.openAction(4);
		this.press(KEY_FIRE);
		// At health 150 the treatment costs more than the 290 gold left after the fee, so subState
		// 4 leaves health unchanged.
		this.press(KEY_FIRE);
		assertEquals(4, this.game.subState);
		assertEquals(290, this.pet.money);
		assertEquals(150, this.pet.health);
	}

	@Test
	public void workPaysTheJobOfTheTierAndEndsByItself() {
		this.newGame();
		this.openAction(6);
		this.press(KEY_FIRE);
		assertEquals(1, this.game.subState);
		this.press(KEY_FIRE);
		assertEquals(2, this.pet.state);
		// The pay is the job's base of 5 plus level 1.
		assertEquals(1000 + 5 + 1, this.pet.money);
		this.tick();
		this.openAction(6);
		// Opening work while the pet is working shows screen 7, and DOWN leaves it.
		assertEquals(7, this.game.screen);
		this.press(KEY_DOWN);
		this.tick();
		assertEquals(3, this.game.screen);
		int ticks = this.pet.workTime;
		while (this.pet.state == 2) {
			this.game.update();
			++ticks;
		}
		// workTime rises on each tick from 0 to 1801, and the tick that finds 1801 ends the work,
		// so 1802 ticks pass from the start.
		assertEquals(1802, ticks);
	}

	@Test
	public void thePetsStatsDecayItAgesAndGrowsAndDiesAtNoHealth() {
		this.newGame();
		this.pet.mood = 150;
		this.pet.hunger = 900;
		this.pet.growth = 3;
		this.ticks(1801);
		// Mood 150 is group 1, so each decay step takes 4 hunger, and 900 stays inside the band so
		// health does not drop. The test expects five steps, each 301 ticks apart, within 1801
		// ticks.
		assertEquals(900 - 5 * 4, this.pet.hunger);
		assertEquals(3000 - 5 * 2, this.pet.cleanliness);
		assertEquals(1, this.pet.age);
		assertEquals(4, this.pet.growth);
		// Growth goes from 3 to 4 with mood group 1, which meets level 1's need of 2 + 1 + 1 = 4.
		assertEquals(2, this.pet.level);
		this.pet.health = 0;
		this.pet.hunger = 0;
		// Hunger 0 is below LOWER_BOUND, so the next decay step takes health from 0 to below zero
		// and opens the death screen 11.
		this.ticks(301);
		assertEquals(11, this.game.screen);
	}

	@Test
	public void hidingTheCanvasPausesUntilKeyFive() {
		this.newGame();
		this.game.hideNotify();
		assertFalse(this.game.running);
		int walked = this.pet.decayTimer;
		this.press(KEY_FIRE);
		assertFalse(this.game.running);
		// An unchanged decayTimer shows the pet was not ticked while the game was paused; key 53
		// is '5'.
		assertEquals(walked, this.pet.decayTimer);
		this.press(53);
		assertTrue(this.game.running);
	}
}
