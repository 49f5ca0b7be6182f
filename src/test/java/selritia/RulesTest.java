/*
 * Checks one rule at a time, mostly by setting canvas or pet fields directly and then ticking,
 * rather than playing to that point. The rules cover bag stacking, shop and hospital refusals, job
 * tiers, item effects, decay by mood group, growth, the hand-game cycle, walking at the screen
 * edge, and pausing on the title screen.
 */
package selritia;

import static org.junit.Assert.*;
import static selritia.PetCanvas.*;

import org.junit.Test;

/** The rules the jobs rest on, each group through the canvas and pet that the MIDlet made. */
public class RulesTest extends GameTest {

	@Test
	public void bagsStackToTenSpillIntoTheNextSlotAndFill() {
		// A slot holds 10, so the eleventh unit spills into slot 1.
		for (int i = 0; i < 11; ++i) {
			assertTrue(this.game.addToBag(0));
		}
		assertArrayEquals(new byte[] {1, 10}, this.game.foodBag[0]);
		assertArrayEquals(new byte[] {1, 1}, this.game.foodBag[1]);
		// Ids 7 and 8 alternate, so each fills two slots of ten. The test expects four slots in
		// the item bag, so it is full after 40 units.
		for (int i = 0; i < 40; ++i) {
			assertTrue(this.game.addToBag(6 + i % 2));
		}
		assertFalse(this.game.addToBag(6));
		assertArrayEquals(new byte[] {8, 10}, this.game.itemBag[3]);

		this.game.foodBag[1][1] = 0;
		// Using up a slot whose count is already 0 clears the id as well.
		this.game.consumeSlot(1, BAG_FOOD);
		assertArrayEquals(new byte[] {0, 0}, this.game.foodBag[1]);
	}

	@Test
	public void theShopRefusesWhenGoldIsShortOrTheBagIsFull() {
		this.newGame();
		this.openAction(5);
		// 9 gold is short of the 10 price, so subState 2 appears, nothing is bought, and FIRE
		// dismisses it.
		this.pet.money = 9;
		this.press(KEY_FIRE);
		assertEquals(2, this.game.subState);
		assertEquals(0, this.game.foodBag[0][0]);
		this.press(KEY_FIRE);
		assertEquals(0, this.game.subState);
		this.pet.money = 1000;
		// Eight slots of ten fill the food bag, so subState 3 refuses and no gold is taken.
		for (int i = 0; i < 8; ++i) {
			this.game.foodBag[i][0] = 2;
			this.game.foodBag[i][1] = 10;
		}
		this.press(KEY_FIRE);
		assertEquals(3, this.game.subState);
		assertEquals(1000, this.pet.money);
	}

	@Test
	public void hospitalTellsAHealthyPetSoAndRefusesWithoutTheFee() {
		this.newGame();
		this.openAction(4);
		// 49 gold is under the 50 fee and is refused. 50 gold pays the fee down to 0, and a
		// healthy pet gets subState 3 with no treatment.
		this.pet.money = 49;
		this.press(KEY_FIRE);
		assertEquals(4, this.game.subState);
		this.press(KEY_FIRE);
		assertEquals(0, this.game.subState);
		this.pet.money = 50;
		this.press(KEY_FIRE);
		assertEquals(3, this.game.subState);
		assertEquals(0, this.pet.money);
		assertEquals(599, this.pet.health);
	}

	@Test
	public void onlyTheJobOfThePetsTierIsTakenAndPaysBasePlusLevel() {
		this.newGame();
		this.pet.level = 12;
		this.openAction(6);
		this.press(KEY_DOWN);
		this.press(KEY_FIRE);
		// The test expects level 12 to offer jobs 5 to 8. The first of them is refused, and the
		// second pays its base of 10 plus the level.
		assertArrayEquals(new byte[] {5, 6, 7, 8}, this.game.jobChoices);
		this.press(KEY_FIRE);
		assertEquals(1, this.game.subState);
		assertEquals(1, this.pet.state);
		this.press(KEY_DOWN);
		this.press(KEY_FIRE);
		assertEquals(2, this.pet.state);
		assertEquals(1000 + 10 + 12, this.pet.money);
	}

	@Test
	public void itemsWorkByCategoryWithCapsAndMedicineMatchesTheHealthLevel() {
		this.newGame();
		this.pet.hunger = 2950;
		this.pet.applyItem(1);
		assertEquals(3000, this.pet.hunger);
		this.pet.cleanliness = 2950;
		this.pet.applyItem(7);
		assertEquals(3000, this.pet.cleanliness);

		// Health 150 is hundreds group 1. Item 17 matches that group, and this Random makes
		// randomRange return 2, which restores MAX_HEALTH. Item 11 does not match and costs 1
		// health.
		this.game.random = fixed(2);
		this.pet.health = 150;
		this.pet.applyItem(17);
		assertEquals(599, this.pet.health);
		this.pet.health = 150;
		this.pet.applyItem(11);
		assertEquals(149, this.pet.health);
		this.game.random = fixed(0);
		this.pet.applyItem(17);
		assertEquals(148, this.pet.health);

		// Medicine triggers death at 0 health, while decay only triggers it below zero.
		this.pet.health = 1;
		this.pet.applyItem(11);
		assertEquals(0, this.pet.health);
		this.tick();
		assertEquals(11, this.game.screen);
	}

	@Test
	public void decayFollowsTheMoodGroupAndHealthFallsOutsideTheHungerBand() {
		this.newGame();
		// Groups 0, 1, 2 and 4 take 0, 4, 3 + 4 = 7 and 2 hunger, and hunger 1000 stays inside the
		// band, so health does not change.
		int[] moods = {50, 150, 250, 450};
		int[] hungerLost = {0, 4, 7, 2};
		for (int i = 0; i < moods.length; ++i) {
			this.pet.mood = moods[i];
			this.pet.hunger = 1000;
			this.pet.decayTimer = 300;
			this.tick();
			assertEquals(1000 - hungerLost[i], this.pet.hunger);
		}
		assertEquals(599, this.pet.health);
		// Hunger 1900 is at least UPPER_BOUND and costs 1 health.
		this.pet.hunger = 1900;
		this.pet.decayTimer = 300;
		this.tick();
		assertEquals(598, this.pet.health);
		// Hunger 700 is at most LOWER_BOUND with cleanliness under MID_BOUND, which costs 1 + 3 =
		// 4 health.
		this.pet.hunger = 700;
		this.pet.cleanliness = 1000;
		this.pet.decayTimer = 300;
		this.tick();
		assertEquals(594, this.pet.health);
	}

	@Test
	public void growthFollowsMoodAndALevelNeedsTwiceItsSquarePlusItPlusOne() {
		this.newGame();
		this.pet.level = 2;
		this.pet.mood = 350;
		this.pet.growth = 8;
		// An ageTimer above 1800 makes the next tick age the pet and call updateExperience.
		this.pet.ageTimer = 1801;
		this.tick();
		// Level 2 needs 2 * 4 + 2 + 1 = 11. Mood 350 adds 2 (8 becomes 10, no level-up), then mood
		// 450 adds 3 and reaches 13.
		assertEquals(10, this.pet.growth);
		assertEquals(2, this.pet.level);
		this.pet.mood = 450;
		this.pet.ageTimer = 1801;
		this.tick();
		assertEquals(13, this.pet.growth);
		assertEquals(3, this.pet.level);
	}

	@Test
	public void theHandGameIsCyclic() {
		this.newGame();
		this.openAction(1);
		for (int hand = 0; hand < 3; ++hand) {
			for (int pick = 0; pick < 3; ++pick) {
				PetCanvas.cursor = hand;
				this.game.random = fixed(pick * 2);
				this.game.subState = 1;
				// Setting subState 1 and animCounter to 20 skips the reveal, so two ticks settle
				// the round.
				PetCanvas.animCounter = 20;
				this.tick();
				this.tick();
				// A tie gives 5, a pick one step after the hand gives 4, and any other pick gives
				// 3.
				int expected = pick == hand ? 5 : pick == (hand + 1) % 3 ? 4 : 3;
				assertEquals(hand + " against " + pick, expected, this.game.subState);
			}
		}
	}

	@Test
	public void thePetWalksInADirectionDrawnAtRandomAndStopsAtTheEdge() {
		this.newGame();
		this.game.random = fixed(2);
		// Walking down from 140 meets screenHeight - 65 = 155 on a 220-pixel screen, where it
		// clamps and stops.
		this.pet.posY = 140;
		this.ticks(40);
		assertEquals(1, this.pet.direction);
		assertEquals(220 - 65, this.pet.posY);
		assertFalse(this.pet.walking);
	}

	@Test
	public void theTitleScreenDoesNotPause() {
		this.toTitleMenu();
		this.game.hideNotify();
		assertTrue(this.game.running);
	}
}
