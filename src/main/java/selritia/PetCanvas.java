/*
 * Runs a virtual pet game on a full-screen canvas, driven by its own thread that ticks every 300
 * ms. Each tick moves the latest key press into keyBuffer, lets Pet advance, runs the update
 * method for the current screen and then repaints through the matching draw method. Each screen
 * keeps its phase in subState and shares the cursor, the counters and the two bags held in fields.
 * Screen changes go through SCREEN_LOADING, where update releases the per-screen images and
 * enterScreen loads the next set. Static tables supply the shop items, hospital prices, jobs and
 * texts. Pet's stats and both bags are written to, and read back from, record 1 of a record store.
 */
package selritia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Canvas that also serves as the game thread's Runnable and as the command listener for the naming
 * TextBox; all game state apart from Pet's stats lives in its fields.
 */
public class PetCanvas extends Canvas
implements Runnable, CommandListener {
	/**
	 * Owner used to switch the current Displayable, return to the game and quit.
	 */
	SelriTiaMidlet midlet;
	/**
	 * Built anew by showNameInput each time; commandAction reads its text when okCommand fires.
	 */
	TextBox nameInput;
	Command okCommand;
	Command backCommand;
	/**
	 * Cleared by hideNotify on any screen but the title. While it is false, update only waits for
	 * key 5 and paint shows the pause panel.
	 */
	boolean running;
	/**
	 * One row per shop item: [0] item id (row index plus one, the value stored in the bags), [1]
	 * kind, where 1 and 3 go to foodBag and 2 to itemBag, [2] icon frame in the food sheet, [3]
	 * itemNames index, [4] statusLabels index drawn beside it, [5] price in gold and [6] the
	 * amount shown as the '+' gain.
	 */
	static final int[][] shopItems = {
		{1,1,0,0,0,10,90},
		{2,1,1,1,0,20,180},
		{3,1,2,2,0,30,360},
		{4,1,3,3,0,40,720},
		{5,1,4,4,0,50,900},
		{6,1,5,5,0,60,1080},
		{7,2,6,6,1,10,90},
		{8,2,7,7,1,20,180},
		{9,2,8,8,1,25,360},
		{10,2,9,9,1,35,720},
		{11,3,10,10,6,20,0,4},
		{12,3,11,11,6,20,0,4},
		{13,3,12,12,5,60,0,3},
		{14,3,13,13,5,60,0,3},
		{15,3,14,14,4,120,0,2},
		{16,3,15,15,4,120,0,2},
		{17,3,16,16,3,200,0,1},
		{18,3,17,17,3,400,0,1}
	};
	/**
	 * Indexed by shopItems column 3, which runs 0 to 17 in row order.
	 */
	static final String[] itemNames = {
		"麦 圈","苹 果","香 蕉","西 瓜","猕猴桃","葡 萄","浴 球","香 皂","浴 巾","沐浴露",
		"板蓝根","消食片","甘草剂","止痛片","龙胆草","退烧药","何首乌","还魂丹"
	};
	/**
	 * Entries 2 to 7 are picked by health/100 plus 2, and 8 to 13 by mood/100 plus 8. Entries from
	 * 14 are picked by pet state plus 13. Shop column 4 also indexes entries 0, 1 and 3 to 6.
	 */
	static final String[] statusLabels = {
		"饥饿","清洁","(死亡)","(绝症)","(重病)","(小病)","(不舒服)","(健康)","(及差)","(很差)",
		"(郁闷)","(一般)","(好)","(很好)","成长中……","打工中……","生病了……"
	};
	/**
	 * Left-hand labels of the archive screen, one per drawn row.
	 */
	static final String[] statLabels = {
		"昵 称：","年 龄：","等 级：","成 长：","饥 饿：","清 洁：","健 康：","心 情：","状 态："
	};
	/**
	 * Indexed by priceTable column 1.
	 */
	static final String[] conditionNames = {
		"死  亡","不舒服","小  病","重  病","绝  症","健  康"
	};
	/**
	 * Hospital rows, one per condition: [0] condition as health/100, [1] conditionNames index, [2]
	 * prescription fee, [3] treatment cost, [4] dialogLines index. Row 0 is never read, because
	 * every loop starts at row 1 and the only direct index is row 1.
	 */
	static final int[][] priceTable = {
		{0, 0,0,0,0},
		{1,1,50,300,1},
		{2,2,50,160,2},
		{3,3,50,80,3},
		{4,4,50,20,4},
		{5,5,50,0,5}
	};
	/**
	 * Doctor's speech, split by hand into screen-wide pieces. Rows 1 to 4 follow the condition
	 * through priceTable column 4; row 5 is the greeting, row 6 the reply for a healthy pet and
	 * row 7 the cured message.
	 */
	static final String[][] dialogLines = {
		{""},
		{"哎哟！问题很严重，","不过我也不是个庸医","，是可以治好的。"},
		{"怎么拖了这么久才来","看病呢，还是好好治","疗一下吧！"},
		{"是工作累的吧！吃点","药就会好的。"},
		{"没事的！是小感冒！"},
		{"你的宠物生病了吗？","别担心，让我给它开","个处方，你就知道怎","么医治它了！"},
		{"你的宠物很健康不需","要治疗，请回吧！"},
		{"您的宠物的病好了，","可以健康的成长了！"}
	};
	/**
	 * [0] job id (row index plus one), [1] jobPlaces index, [2] jobTitles index, [3] base pay, [4]
	 * level tier 10, 20, 30 or 40. Each place has exactly four rows, one per tier in rising order,
	 * which is why jobChoices holds four ids.
	 */
	static final int[][] jobTable = {
		{1,0,0,5,10},
		{2,0,1,7,20},
		{3,0,2,10,30},
		{4,0,3,15,40},
		{5,1,4,8,10},
		{6,1,5,10,20},
		{7,1,6,13,30},
		{8,1,7,15,40},
		{9,2,8,6,10},
		{10,2,9,9,20},
		{11,2,10,12,30},
		{12,2,11,15,40},
		{13,3,12,7,10},
		{14,3,13,9,20},
		{15,3,14,11,30},
		{16,3,15,14,40},
		{17,4,16,5,10},
		{18,4,17,7,20},
		{19,4,18,10,30},
		{20,4,19,15,40},
		{21,5,20,6,10},
		{22,5,21,9,20},
		{23,5,22,12,30},
		{24,5,23,15,40},
		{25,6,24,7,10},
		{26,6,25,9,20},
		{27,6,26,11,30},
		{28,6,27,14,40},
		{29,7,28,8,10},
		{30,7,29,10,20},
		{31,7,30,13,30},
		{32,7,31,15,40}
	};
	/**
	 * Indexed by jobTable column 1 and by the place cursor.
	 */
	static final String[] jobPlaces = {
		"街道办事处","建筑工地","百合大酒店","艺术剧院","宠物电视台","潮流造型屋","宠物报社","公益社区"
	};
	/**
	 * Indexed by jobTable column 2, which equals the job id minus one.
	 */
	static final String[] jobTitles = {
		"清洁工","街道管理员","街道民警","街道主任","运输司机","扛沙袋","油漆工",
		"建筑工程师","服务生","洗碗工","厨师","餐厅经理","电影演员","歌手","舞蹈家",
		"指挥家","主持人","电台策划","摄像师","灯光师","小工","发型师","美容师",
		"服装设计师","摄影师","新闻记者","撰稿人","主编","环保研究员","环保志愿者","社区管理员",
		"环卫工人"
	};
	/**
	 * updateTitle acts on cursor 0 to 4 in this order: new game, load, help, about, quit.
	 */
	static final String[] mainMenuItems = {
		"新的游戏","加载进度","游戏帮助","游戏关于","退出游戏"
	};
	/**
	 * menuCursor indexes this bar, and the same index picks the icon frame in menuIcons.
	 */
	static final String[] actionMenuItems = {
		"喂食","游戏","状态","洗澡","看病","商店","打工","系统"
	};

	static final int FIRST_INDEX = 1;
	/**
	 * Job ids of the selected place, filled by updateWork in jobTable order, so entry k is that
	 * place's job of tier (k+1)*10.
	 */
	byte[] jobChoices = new byte[4];
	/**
	 * Set by enterScreen from the pet's level; only a job whose tier equals this can be taken.
	 */
	byte jobLevel;
	static final int MENU_ROWS = 5;
	Thread gameThread;
	Random random;
	static int screenWidth;
	static int screenHeight;
	/**
	 * Pet's choice, 0 to 2, in the play round.
	 */
	byte randomIndex;
	Pet pet;
	Font font;
	RecordStore store;
	/**
	 * Help and about paging: rows per page, derived from the font height, and the 1-based page on
	 * show.
	 */
	byte linesPerPage;
	byte page;
	String[] helpLines;
	String[] aboutLines;
	/**
	 * Per-screen slots filled by enterScreen and emptied by releaseImages on every pass through
	 * SCREEN_LOADING; what each index holds depends on the screen.
	 */
	Image images[] = new Image[7];
	/**
	 * These shared images are loaded once by loadImages; releaseImages does not touch them, nor
	 * menuIcons, selectionFrame and foodIcon, which enterScreen sets.
	 */
	Image dialogFrame;
	Image digitsImage;
	Image barEmpty;
	Image barFull;
	Image barCap;
	Image menuIcons;
	Image selectionFrame;
	Image foodIcon;
	Image happyImage;
	Image headImage;
	Image actorImage;
	Image levelIcon;
	/**
	 * Eight slots of {item id, count}. Id 0 marks an empty slot, and addToBag stops a stack at 10.
	 * Medicine (kind 3) shares these slots with food.
	 */
	byte[][] foodBag = new byte[8][2];
	/**
	 * Four bath-item slots in the same {id, count} form.
	 */
	byte[][] itemBag = new byte[4][2];
	// [0] press handled this tick, [1] key held this tick, [2] pending press, [3] key held down
	byte[] keyBuffer = new byte[4];
	/**
	 * Position 0 to 7 on the main action bar, with wrap; no screen change resets it, unlike
	 * cursor.
	 */
	static int menuCursor;
	/**
	 * Position in the list shown by the current screen; most screen changes set it back to 0.
	 */
	static int cursor;
	/**
	 * Current screen id, and the screen to enter once SCREEN_LOADING has shown; nextScreen drops
	 * to 0 after the switch.
	 */
	byte screen;
	byte nextScreen;
	/**
	 * Tick counter for the splash delays and the play countdown.
	 */
	static int animCounter;
	/**
	 * Ticks for the rising gain text in feed and bath (reset at 5) and for the result pause in
	 * play (ends at 10).
	 */
	static int gainTimer;
	/**
	 * Default name until the TextBox supplies one of 1 to 10 characters; passed to Pet.init on
	 * confirmation.
	 */
	String petName = "酷鼠宝贝";
	/**
	 * Flipped between 0 and 1 by the draw methods on each paint to blink prompts.
	 */
	byte blinkFrame;
	/**
	 * Frame index into Pet's animation tables. Draw methods advance it for looping animations, and
	 * updatePlay advances it for the one-shot tool animation.
	 */
	byte animFrame;
	/**
	 * Set when an item is used; the gain text shows until gainTimer reaches 5.
	 */
	boolean showGain;
	boolean loaded;
	/**
	 * Key codes given names here; the switch statements compare the same literal values, and 53 is
	 * the code of the 5 key.
	 */
	static final int KEY_DOWN = -2;
	static final int KEY_LEFT = -3;
	static final int KEY_RIGHT = -4;
	static final int KEY_SOFT_LEFT = -6;
	static final int KEY_SOFT_RIGHT = -7;
	static final int KEY_FIRE = -5;
	static final int KEY_UP = -1;
	/**
	 * Set after a successful saveGame; the next key on the system screen clears it and hides the
	 * notice.
	 */
	boolean saved;
	/**
	 * Place chosen on the work screen, used for the job list's heading.
	 */
	byte selectedPlace;
	/**
	 * Phase inside the current screen. Each update and draw method gives it its own meaning, and
	 * enterScreen or the caller resets it on a switch.
	 */
	byte subState;
	static final int BAG_FOOD = 1;
	static final int BAG_ITEMS = 2;
	static final int SCREEN_SPLASH = 1;
	static final int SCREEN_TITLE = 2;
	static final int SCREEN_MAIN_MENU = 3;
	static final int SCREEN_FEED = 4;
	static final int SCREEN_SHOP = 5;
	static final int SCREEN_ARCHIVE = 6;
	static final int SCREEN_WORK = 7;
	static final int SCREEN_HOSPITAL = 8;
	static final int SCREEN_SYSTEM = 9;
	static final int SCREEN_BATH = 10;
	static final int SCREEN_DEAD = 11;
	static final int SCREEN_LOADING = 13;
	static final int SCREEN_PLAY = 14;

	public PetCanvas(SelriTiaMidlet midlet) {
		super();
		this.running = true;
		this.helpLines = new String[]{"                帮  助", "介绍：", "虽然它是一只精灵，", "生活在跟人类完全不", "一样的空间里，父亲", "的野心……鼠类的世", "态炎凉没有一样东西", "让它感受到一丝温暖", "和幸福。然而它却向", "往平凡的人间生活…", "…人类虽然有时可爱", "，可恨，可是他们之", "间的感情却是无法取", "代的，它偷偷的跑到", "人间，来感受痛苦、", "快乐的生活。它又随", "时面临着死亡的危机", "……它的一生注定要", "有许多波折，相反它", "的一生还会遇到许多", "机遇，努力的学习，", "拼命的工作，都将为", "它辉煌的人生写出绚", "烂的篇章。", "游戏规则：游戏开始", "后玩家要给宠物起一", "个名字，然后进入游", "戏，玩家要合理的安", "排工作休息，要合理", "的饮食，生病的时候", "要及时去医院。最终", "目的是玩家将它培养", "长大。屏幕下方的状", "态依次是“喂食”、", "“游戏”、“状态”、", "“洗澡”、“看病”、", "“商店”、“打工”、", "“系统”；屏幕上方的", "进度条分别代表宠物", "的饥饿值和心情值。", "游戏操作方法：游戏", "过程中方向键分别选", "择上下左右的菜单选", "项，左软键确定，右", "软键返回。", "客服电话：", "000-00000000", "客服EMAIL：", "support@publisher", "       .example"};
		this.aboutLines = new String[]{"               关  于", "星云：酷鼠宝贝", "发行：星云无线", "代理发行", "发行商网站：", "http：//www.publisher", "        .example", "制作：百合软件 ", "www.developer.example", "客服电话：", "000-00000000"};
		this.setFullScreenMode(true);
		this.midlet = midlet;
		this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// Layout uses this fixed 176 by 220 size, not the canvas's real size.
		screenWidth = 176;
		screenHeight = 220;
		this.random = new Random();
		// The pet object exists from the start; pet.created tells whether a game has begun, and it
		// gates pet.tick and drawing the pet.
		if (this.pet == null) {
			this.pet = new Pet(this);
		}

		this.page = 1;
		// With a 15-pixel font, for example, this gives (220 - 10) / 15 = 14 rows per page.
		this.linesPerPage = (byte)((screenHeight - 10) / this.font.getHeight());
		this.subState = 0;
		this.nextScreen = SCREEN_SPLASH;
		this.screen = SCREEN_SPLASH;
		cursor = 0;
		gainTimer = 0;
		// Shared images go first. enterScreen then loads the splash logos and sets subState 1, so
		// the first tick starts the splash timer.
		this.loadImages();
		this.enterScreen(this.screen);
	}

	void loadImages() {
		this.dialogFrame = this.loadImage("dia");
		this.digitsImage = this.loadImage("num");
		this.barEmpty = this.loadImage("x1");
		this.barFull = this.loadImage("x2");
		this.levelIcon = this.loadImage("lv");
		this.barCap = this.loadImage("hh");
		this.headImage = this.loadImage("head");
		this.happyImage = this.loadImage("happy");
		this.actorImage = this.loadImage("actor");
	}

	/**
	 * Resources come from /res/<name>.png; on an I/O failure this logs and returns null.
	 */
	Image loadImage(String name) {
		try {
			return Image.createImage("/res/" + name + ".png");
		} catch (IOException e) {
			System.err.println("image err" + e + name);
			return null;
		}
	}

	/**
	 * Only the per-screen array is emptied, not the shared images. System.gc asks for the freed
	 * images to be reclaimed before enterScreen loads the next set.
	 */
	void releaseImages() {
		for (int i = 0; i < this.images.length; ++i) {
			if (this.images[i] != null) {
				this.images[i] = null;
			}
		}
		System.gc();
	}

	/**
	 * Besides drawing, the draw methods advance animFrame and blinkFrame, so animation speed
	 * follows the repaint rate of one paint per tick.
	 */
	protected void paint(Graphics g) {
		g.setFont(this.font);
		if (this.running) {
			switch(this.screen) {
			case SCREEN_SPLASH:
				this.drawSplash(g);
				break;
			case SCREEN_TITLE:
				this.drawTitleScreen(g);
				break;
			case SCREEN_MAIN_MENU:
				this.drawMainMenu(g);
				if (this.pet.created) {
					this.pet.drawPet(g);
				}
				break;
			case SCREEN_FEED:
				this.drawFeedScreen(g);
				break;
			case SCREEN_SHOP:
				this.drawShop(g);
				break;
			case SCREEN_ARCHIVE:
				this.drawArchive(g);
				break;
			case SCREEN_WORK:
				this.drawWorkScreen(g);
				break;
			case SCREEN_HOSPITAL:
				this.drawHospital(g);
				break;
			case SCREEN_SYSTEM:
				this.drawSystemScreen(g);
				break;
			case SCREEN_BATH:
				this.drawBathScreen(g);
				break;
			case SCREEN_DEAD:
			// Screen 11 and unknown ids draw nothing.
			case 12:
			default:
				break;
			// Shown for the one tick between a screen asking to switch and update entering the
			// target.
			case SCREEN_LOADING:
				g.setColor(14217464);
				g.fillRect(0, 0, screenWidth, screenHeight);
				this.drawShadowText(g, "游戏加载中……", 20592, 13684944, screenWidth / 2 + 5, screenHeight / 2, 17, this.font);
				break;
			case SCREEN_PLAY:
				this.drawPlayScreen(g);
			}
		} else {
			g.setColor(14217464);
			g.fillRect(0, 0, screenWidth, screenHeight);
			this.drawShadowText(g, "游戏暂停中", 20592, 13684944, screenWidth / 2, screenHeight / 2 - 10, 17, this.font);
			this.drawShadowText(g, "按5键继续", 20592, 13684944, screenWidth / 2, screenHeight / 2 + 5, 17, this.font);
		}
	}

	/**
	 * Same layout as the feed screen, but for the four bath slots. It draws the background, the
	 * slot bar with counts and the selection frame, then the status header, the looping pet
	 * animation and, while showGain is set, the selected item's gain.
	 */
	void drawBathScreen(Graphics g) {
		g.setFont(this.font);
		g.drawImage(this.images[0], 0, 0, 20);
		g.setColor(16767999);
		g.fillRect(0, screenHeight - 25, screenWidth, 25);
		g.setColor(16739754);
		g.drawLine(0, screenHeight - 25, screenWidth, screenHeight - 25);

		for (int slot = 0; slot < this.itemBag.length; ++slot) {
			g.setColor(16739754);
			// Slots are 20 pixels wide on a 21-pixel pitch from x 5, so slot 3 starts at x 68.
			g.fillRect(slot * 21 + 5, screenHeight - 21, 20, 20);
			if (this.itemBag[slot][0] != 0 && this.itemBag[slot][1] != 0) {
				// Ids are row index plus one, so id minus 1 finds the item's shopItems row and its
				// icon frame.
				drawSprite(g, slot * 21 + 7, screenHeight - 18, 15, 15, shopItems[this.itemBag[slot][0] - 1][2], this.foodIcon);
				this.drawNumber(g, this.itemBag[slot][1], slot * 21 + 7, screenHeight - 10, 7, 10, this.digitsImage);
			}

			if (slot == cursor) {
				g.drawImage(this.selectionFrame, slot * 21 + 5, screenHeight - 21, 20);
			}
		}

		this.drawStatus(g, this.pet.level);
		this.drawStatus(g, this.pet.level);
		int x = (screenWidth - 43) / 2;
		int y = (screenHeight - 53) / 2;
		drawSprite(g, x, y, 43, 53, Pet.bodyFrames[this.animFrame], this.happyImage);
		// Wraps to frame 0 after the last entry of Pet.bodyFrames, so the animation loops.
		if (this.animFrame >= Pet.bodyFrames.length - 1) {
			this.animFrame = 0;
		} else {
			++this.animFrame;
		}

		// Finds the gain by the id in the selected slot. The text starts 30 pixels above the
		// centre and climbs one pixel per gainTimer tick.
		if (this.showGain) {
			for (int i = 0; i < shopItems.length; ++i) {
				if (shopItems[i][0] == this.itemBag[cursor][0]) {
					this.drawShadowText(g, "+" + shopItems[i][6], 20592, 13684944, screenWidth / 2, screenHeight / 2 - 30 - gainTimer, 17, this.font);
				}
			}
		}
	}

	/**
	 * Names of 1 to 10 characters are accepted; otherwise the TextBox stays up. Both commands go
	 * back to the naming phase (subState 3) of the title screen; OK leaves cursor at 1 and back
	 * leaves it at 0.
	 */
	public void commandAction(Command command, Displayable displayable) {
		if (command == this.okCommand) {
			String name = this.nameInput.getString();
			if (name.length() == 0 || name.length() >= 11) {
				return;
			}

			// updateTitle passes this to Pet.init when the name is confirmed.
			this.petName = name;

			this.midlet.showGame();
			cursor = 1;
			this.subState = 3;
		} else if (command == this.backCommand) {
			this.subState = 3;
			this.midlet.showGame();
			cursor = 0;
		}
	}

	/**
	 * TextBox capped at 6 characters, with constraint 0 (any text) and prefilled with the default
	 * name. Command types 4 and 2 are OK and BACK.
	 */
	void showNameInput() {
		this.nameInput = new TextBox("输入宠物的名字：", "酷鼠宝贝", 6, 0);
		this.okCommand = new Command("确定", 4, 1);
		this.backCommand = new Command("返回", 2, 1);
		this.nameInput.addCommand(this.okCommand);
		this.nameInput.addCommand(this.backCommand);
		this.nameInput.setCommandListener(this);
		this.midlet.display.setCurrent(this.nameInput);
	}

	/**
	 * Fire or left soft uses the selected food and right soft returns to the main menu. Left and
	 * right move the slot cursor without wrap.
	 */
	void updateFeed() {
		switch(this.keyBuffer[0]) {
		case -7:
			this.screen = SCREEN_LOADING;
			this.nextScreen = SCREEN_MAIN_MENU;
			cursor = 0;
			this.subState = 0;
			break;
		case -6:
		case -5:
			// consumeSlot runs before applyItem reads the slot id. It clears the id only when the
			// count was already 0, so the id of the item just eaten is still there.
			if (this.foodBag[cursor][0] != 0) {
				this.consumeSlot(cursor, 1);
				this.pet.applyItem(this.foodBag[cursor][0]);
				gainTimer = 0;
				this.showGain = true;
			}
			break;
		case -4:
			this.moveCursorDown(this.foodBag.length - 1);
			break;
		case -3:
			this.moveCursorUp(0);
		// -3 falls through to the empty -2 case, so up and down do nothing here.
		case -2:
		default:
			break;
		}

		// gainTimer counts on every tick whether or not a gain is showing. After a use it goes 1,
		// 2, 3, 4, 5, then the text hides, about five ticks later.
		if (gainTimer == 5) {
			this.showGain = false;
			gainTimer = 0;
		} else {
			++gainTimer;
		}
	}

	void updateMainMenu() {
		switch(this.keyBuffer[0]) {
		case -6:
		case -5:
			// Menu slots in actionMenuItems order map to feed, play, archive, bath, hospital, shop,
			// work and system screens. All pass through the loading screen.
			switch(menuCursor) {
			case 0:
				this.screen = SCREEN_LOADING;
				this.nextScreen = SCREEN_FEED;
				cursor = 0;
				this.subState = 0;
				break;
			case 1:
				this.screen = SCREEN_LOADING;
				this.nextScreen = SCREEN_PLAY;
				animCounter = 0;
				cursor = 0;
				this.subState = 0;
				break;
			case 2:
				this.screen = SCREEN_LOADING;
				this.nextScreen = SCREEN_ARCHIVE;
				cursor = 0;
				this.subState = 0;
				break;
			case 3:
				this.screen = SCREEN_LOADING;
				this.nextScreen = SCREEN_BATH;
				cursor = 0;
				this.subState = 0;
				break;
			case 4:
				this.screen = SCREEN_LOADING;
				this.nextScreen = SCREEN_HOSPITAL;
				cursor = 0;
				this.subState = 0;
				break;
			case 5:
				this.screen = SCREEN_LOADING;
				this.nextScreen = SCREEN_SHOP;
				cursor = 0;
				this.subState = 0;
				break;
			case 6:
				this.screen = SCREEN_LOADING;
				this.nextScreen = SCREEN_WORK;
				cursor = 0;
				this.subState = 0;
				break;
			case 7:
				this.screen = SCREEN_LOADING;
				this.nextScreen = SCREEN_SYSTEM;
				cursor = 0;
				this.subState = 0;
			}
			break;
		// Left and right wrap around the eight actions.
		case -4:
			this.moveMenuRight(actionMenuItems.length - 1, 0);
			break;
		case -3:
			this.moveMenuLeft(0, actionMenuItems.length - 1);
		// -3 falls into the empty -2 case; up and down have no effect on this bar.
		case -2:
		}
	}

	/**
	 * Phases: 0 greeting with the prescription fee, 1 prescription with the treatment cost, 2
	 * cured, 3 healthy, 4 not enough gold. Key code 53 confirms like fire and left soft.
	 */
	void updateHospital() {
		// Health tops out at 599, so the condition runs 0 to 5; for example, health 250 gives 2,
		// the row whose treatment costs 160.
		int condition = this.pet.health / 100;
		switch(this.subState) {
		case 0:
			if (this.keyBuffer[0] == -6 || this.keyBuffer[0] == -5 || this.keyBuffer[0] == 53) {
				// The check uses row 1's fee, which equals the 50 fee of every row.
				if (this.pet.money < priceTable[1][2]) {
					this.subState = 4;
				} else {
					// Condition 0 matches no row from 1 up, so no fee is taken; it then goes to
					// the prescription phase like conditions 1 to 4.
					for (int row = 1; row < priceTable.length; ++row) {
						if (priceTable[row][0] == condition) {
							this.pet.money -= priceTable[row][2];
						}
					}

					// Condition 5, a healthy pet, pays the fee and then gets the no-treatment
					// reply.
					if (condition <= 4) {
						this.subState = 1;
					} else {
						this.subState = 3;
					}
				}
			} else if (this.keyBuffer[0] == -7) {
				this.screen = SCREEN_LOADING;
				this.nextScreen = SCREEN_MAIN_MENU;
				cursor = 0;
				this.subState = 0;
			}
			break;
		case 1:
			if (this.keyBuffer[0] != -6 && this.keyBuffer[0] != -5 && this.keyBuffer[0] != 53) {
				if (this.keyBuffer[0] == -7) {
					this.screen = SCREEN_LOADING;
					this.nextScreen = SCREEN_MAIN_MENU;
					cursor = 0;
					this.subState = 0;
				}
			} else {
				// Treatment charges the row's cost and restores health to its 599 maximum; short of
				// the cost, it shows not enough gold.
				for (int row = 1; row < priceTable.length; ++row) {
					if (priceTable[row][0] == condition) {
						if (this.pet.money < priceTable[row][3]) {
							this.subState = 4;
							return;
						}

						this.pet.money -= priceTable[row][3];
						this.pet.health = 599;
					}
				}

				// A condition with no matching row, 0 here, reaches this message without paying
				// and without a change to health.
				this.subState = 2;
			}
			break;
		case 2:
		case 3:
			if (this.keyBuffer[0] == -6 || this.keyBuffer[0] == -5 || this.keyBuffer[0] == 53) {
				this.screen = SCREEN_LOADING;
				this.nextScreen = SCREEN_MAIN_MENU;
				cursor = 0;
				this.subState = 0;
			}
			break;
		// A confirm key clears the not-enough-gold notice back to the greeting; other keys leave
		// it up.
		case 4:
			if (this.keyBuffer[0] == -6 || this.keyBuffer[0] == -5 || this.keyBuffer[0] == 53) {
				this.subState = 0;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Each logo shows for six ticks: the counter climbs 0 to 5, and the tick that finds 5 resets
	 * it and moves on. The second logo switches straight to the title without SCREEN_LOADING, so
	 * enterScreen overwrites images[] instead of releasing it.
	 */
	void updateSplash() {
		if (this.subState == 1) {
			if (animCounter < 5) {
				++animCounter;
			} else {
				animCounter = 0;
				this.subState = 2;
			}
		} else if (this.subState == 2) {
			if (animCounter < 5) {
				++animCounter;
			} else {
				animCounter = 0;
				this.nextScreen = SCREEN_TITLE;
				this.screen = SCREEN_TITLE;
				this.enterScreen(this.nextScreen);
			}
		}
	}

	/**
	 * Phases: 1 press-any-key, 2 main menu, 3 naming, 4 help, 5 about, 8 no-save notice.
	 */
	void updateTitle() {
		switch(this.subState) {
		case 1:
			if (this.keyBuffer[0] != 0) {
				this.subState = 2;
			}
			break;
		case 2:
			if (this.keyBuffer[0] == -1) {
				this.moveCursorUp(0);
			} else if (this.keyBuffer[0] == -2) {
				this.moveCursorDown(mainMenuItems.length - 1);
			} else if (this.keyBuffer[0] == -6 || this.keyBuffer[0] == -5) {
				if (cursor == 0) {
					this.subState = 3;
				} else if (cursor == 1) {
					try {
						// Opening with create set to false throws when no save exists, which
						// brings up the no-save notice instead of loading.
						RecordStore.openRecordStore("data", false).closeRecordStore();
					} catch (RecordStoreException e) {
						this.subState = 8;
						return;
					}

					this.loadGame();
					cursor = 0;
					this.screen = SCREEN_LOADING;
					this.nextScreen = SCREEN_MAIN_MENU;
				} else if (cursor == 2) {
					this.subState = 4;
					cursor = 0;
				} else if (cursor == 3) {
					this.subState = 5;
					cursor = 0;
				} else if (cursor == 4) {
					// Quitting goes through the midlet.
					this.midlet.quit();
				}
			}
			break;
		case 3:
			// Confirm starts a new pet under petName and enters the main menu; right soft opens
			// the TextBox to change the name.
			if (this.keyBuffer[0] == -6 || this.keyBuffer[0] == -5) {
				this.pet.init(66, 82, this.petName, 1, 0, 599, 1800, 3000, 599, 1000, 1, true);
				this.screen = SCREEN_LOADING;
				this.nextScreen = SCREEN_MAIN_MENU;
				cursor = 0;
			} else if (this.keyBuffer[0] == -7) {
				this.showNameInput();
			}
			break;
		case 4:
		case 5:
			String[] lines = null;
			if (this.subState == 4) {
				lines = this.helpLines;
			} else if (this.subState == 5) {
				lines = this.aboutLines;
			}

			if (this.keyBuffer[0] == -1) {
				if (this.page > 1) {
					--this.page;
				}
			} else if (this.keyBuffer[0] == -2) {
				// The page count is the line count rounded up to whole pages. For example, 50 help
				// lines at 14 per page give 3 full pages plus 8 lines, so 4 pages, and down stops
				// at page 4.
				if (this.page >= (lines.length % this.linesPerPage != 0 ? lines.length / this.linesPerPage + 1 : lines.length / this.linesPerPage)) {
					break;
				}

				++this.page;
			} else if (this.keyBuffer[0] == -7) {
				// Back resets the pager, so help and about open at page 1 the next time.
				this.subState = 2;
				this.page = 1;
				cursor = 0;
			}
			break;
		case 6:
		case 7:
		default:
			break;
		case 8:
			if (this.keyBuffer[0] == -7) {
				this.subState = 2;
				cursor = 0;
			}
		}
	}

	/**
	 * Phases: 0 invitation, 1 choosing with a countdown, 2 reveal, 3 to 5 outcome display before
	 * returning to 0.
	 */
	void updatePlay() {
		switch(this.subState) {
		case 0:
			if (this.keyBuffer[0] == -6 || this.keyBuffer[0] == -5) {
				this.subState = 1;
				animCounter = 0;
				cursor = 0;
			} else if (this.keyBuffer[0] == -7) {
				this.screen = SCREEN_LOADING;
				this.nextScreen = SCREEN_MAIN_MENU;
				cursor = 0;
				this.subState = 0;
			}
			break;
		case 1:
			switch(this.keyBuffer[0]) {
			case -4:
				this.moveCursorDown(2);
				break;
			case -3:
				this.moveCursorUp(0);
				break;
			default:
				break;
			}

			// The counter climbs for 20 ticks, about 6 seconds at 300 ms, while left and right
			// pick among the three hands. On the next tick the choice is frozen and the pet picks
			// 0 to 2 at random.
			if (animCounter >= 20) {
				this.subState = 2;
				animCounter = 0;
				this.randomIndex = (byte)this.randomBelow(3);
				System.out.println("index:" + this.randomIndex);
			} else {
				++animCounter;
			}
			break;
		case 2:
			// The reveal frame painted at the end of the previous tick stays on screen while this
			// blocks the game thread for 1.5 seconds.
			try {
				Thread.sleep(1500L);
			} catch (Exception e) {
			}

			// Equal picks go to phase 5. Otherwise the result follows a cycle: a pet pick of
			// (cursor+1)%3 gives 4, and (cursor+2)%3 gives 3; for example, cursor 2 against 0
			// gives 4.
			if (cursor == this.randomIndex) {
				this.subState = 5;
				this.animFrame = 0;
			} else {
				switch(cursor) {
				case 0:
					if (this.randomIndex == 1) {
						this.subState = 4;
					} else if (this.randomIndex == 2) {
						this.subState = 3;
					}
					break;
				case 1:
					if (this.randomIndex == 2) {
						this.subState = 4;
					} else if (this.randomIndex == 0) {
						this.subState = 3;
					}
					break;
				case 2:
					if (this.randomIndex == 0) {
						this.subState = 4;
					} else if (this.randomIndex == 1) {
						this.subState = 3;
					}
				}

				this.animFrame = 0;
				gainTimer = 0;
			}
			break;
		case 3:
		case 5:
			// Phases 3 and 5 hold for 11 ticks, then add 20 mood capped at 599. Phase 4 plays the
			// tool animation once and adds nothing.
			if (gainTimer == 10) {
				this.subState = 0;
				this.animFrame = 0;
				this.pet.mood += 20;
				if (this.pet.mood > 599) {
					this.pet.mood = 599;
				}

				gainTimer = 0;
			} else {
				++gainTimer;
			}
			break;
		case 4:
			if (this.animFrame < Pet.toolFrames.length - 1) {
				++this.animFrame;
			} else {
				this.animFrame = 0;
				this.subState = 0;
			}
		}
	}

	/**
	 * Up and down walk the 18 items without wrap. Buying needs enough gold and room in the bag,
	 * and money is taken only after addToBag succeeds; otherwise phase 2 (not enough gold) or 3
	 * (bag full) shows until any key.
	 */
	void updateShop() {
		if (this.subState == 0) {
			switch(this.keyBuffer[0]) {
			case -7:
				this.screen = SCREEN_LOADING;
				this.nextScreen = SCREEN_MAIN_MENU;
				cursor = 0;
				this.subState = 0;
				break;
			case -6:
			case -5:
				if (this.pet.money >= shopItems[cursor][5]) {
					if (this.addToBag(cursor)) {
						this.pet.money -= shopItems[cursor][5];
					} else {
						this.subState = 3;
					}
				} else {
					this.subState = 2;
				}
				break;
			case -4:
			case -3:
			default:
				break;
			case -2:
				this.moveCursorDown(shopItems.length - 1);
				break;
			case -1:
				this.moveCursorUp(0);
			}
		} else if (this.subState == 2) {
			if (this.keyBuffer[0] != 0) {
				this.subState = 0;
			}
		} else if (this.subState == 3 && this.keyBuffer[0] != 0) {
			this.subState = 0;
		}
	}

	/**
	 * Scans slots in order and stops at the first slot that holds the same id with fewer than 10,
	 * or that is empty. A stack of 10 is passed over, so the item can start another stack in a
	 * later empty slot, and an empty slot ahead of a matching one also gets a new stack. Returns
	 * false when nothing fits or the kind is unknown.
	 */
	boolean addToBag(int item) {
		int slot;
		switch(shopItems[item][1]) {
		case 1:
		case 3:
			for (slot = 0; slot < this.foodBag.length; ++slot) {
				if (this.foodBag[slot][0] == shopItems[item][0]) {
					if (this.foodBag[slot][1] < 10) {
						++this.foodBag[slot][1];
						return true;
					}
				} else if (this.foodBag[slot][0] == 0) {
					this.foodBag[slot][0] = (byte)shopItems[item][0];
					++this.foodBag[slot][1];
					return true;
				}
			}
			break;
		case 2:
			for (slot = 0; slot < this.itemBag.length; ++slot) {
				if (this.itemBag[slot][0] == shopItems[item][0]) {
					if (this.itemBag[slot][1] < 10) {
						++this.itemBag[slot][1];
						return true;
					}
				} else if (this.itemBag[slot][0] == 0) {
					this.itemBag[slot][0] = (byte)shopItems[item][0];
					++this.itemBag[slot][1];
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Phases: 0 place list, 1 job list for the chosen place, 2 idle. The place list is the default
	 * branch, so any other value acts like 0.
	 */
	void updateWork() {
		switch(this.subState) {
		case 1:
			switch(this.keyBuffer[0]) {
			case -7:
				cursor = 0;
				this.subState = 0;
				break;
			case -6:
			case -5:
				for (int job = 0; job < jobTable.length; ++job) {
					// Only a job whose tier equals jobLevel is taken, and its pay, base plus
					// level, is added at once. For example, level 15 gives tier 20, so at the
					// first place only job 2 (base 7) qualifies and earns 22.
					if (this.jobLevel == jobTable[job][4] && jobTable[job][0] == this.jobChoices[cursor]) {
						this.pet.state = Pet.STATE_WORKING;
						this.pet.workTime = 0;
						this.pet.money += jobTable[job][3] + this.pet.level;
						this.screen = SCREEN_LOADING;
						this.nextScreen = SCREEN_MAIN_MENU;
						cursor = 0;
						this.subState = 0;
					}
				}
				break;
			case -2:
				this.moveCursorDown(this.jobChoices.length - 1);
				break;
			case -1:
				this.moveCursorUp(0);
				break;
			default:
				break;
			}
			break;
		case 2:
			break;
		default:
			// Places can be chosen only when the pet is neither working nor sick.
			if (this.pet.state != Pet.STATE_WORKING && this.pet.state != Pet.STATE_SICK) {
				switch(this.keyBuffer[0]) {
				case -7:
					this.screen = SCREEN_LOADING;
					this.nextScreen = SCREEN_MAIN_MENU;
					cursor = 0;
					this.subState = 0;
					break;
				case -6:
				case -5:
					// Collects the chosen place's four job ids; count stops at four because each
					// place has four rows.
					int count = 0;
					for (int job = 0; job < jobTable.length; ++job) {
						if (jobTable[job][1] == cursor) {
							this.jobChoices[count] = (byte)jobTable[job][0];
							++count;
						}
					}
					this.selectedPlace = (byte)cursor;
					this.subState = 1;
					cursor = 0;
					break;
				case -2:
					this.moveCursorDown(jobPlaces.length - 1);
					break;
				case -1:
					this.moveCursorUp(0);
					break;
				default:
					break;
				}
				break;
			}

			// Working or sick: any key leaves the job screen
			if (this.keyBuffer[0] != 0) {
				this.screen = SCREEN_LOADING;
				this.nextScreen = SCREEN_MAIN_MENU;
				cursor = 0;
				this.subState = 0;
			}
			break;
		}
	}

	/**
	 * Framed page with the hospital heading; the body depends on the phase kept in subState by
	 * updateHospital.
	 */
	void drawHospital(Graphics g) {
		this.drawPanel(g, 0, 0, screenWidth, screenHeight, 16, 16, this.dialogFrame);
		g.setColor(20592);
		g.drawLine(10, 25, screenWidth - 10, 25);
		this.drawShadowText(g, "宠物医院", 20592, 13684944, screenWidth / 2, 5, 17, this.font);
		switch(this.subState) {
		case 0:
			for (int line = 0; line < dialogLines[5].length; ++line) {
				this.drawShadowText(g, dialogLines[5][line], 16731648, 13684944, screenWidth / 2, line * 17 + 28, 17, this.font);
			}

			// Lists conditions 1 to 4 with their column-2 fee; the healthy row is left out.
			for (int row = 1; row < priceTable.length - 1; ++row) {
				this.drawShadowText(g, conditionNames[priceTable[row][1]] + " 价钱：" + priceTable[row][2], 20592, 13684944, screenWidth / 2, row * 20 + 90, 17, this.font);
			}

			this.drawShadowText(g, "开处方", 20592, 13684944, 15, screenHeight - 25, 20, this.font);
			this.drawShadowText(g, "返回", 20592, 13684944, screenWidth - 45, screenHeight - 25, 20, this.font);
			break;
		case 1:
			for (int row = 1; row < priceTable.length - 1; ++row) {
				// The row whose condition matches the pet's gives the dialog, through column 4,
				// and the treatment cost shown mid-screen.
				if (priceTable[row][0] == this.pet.health / 100) {
					for (int line = 0; line < dialogLines[row].length; ++line) {
						this.drawShadowText(g, dialogLines[priceTable[row][4]][line], 16731648, 13684944, screenWidth / 2, line * 17 + 28, 17, this.font);
					}

					this.drawShadowText(g, "医药费：" + priceTable[row][3], 20592, 13684944, screenWidth / 2, screenHeight / 2, 17, this.font);
				}
			}

			this.drawShadowText(g, "治疗", 20592, 13684944, 15, screenHeight - 25, 20, this.font);
			this.drawShadowText(g, "离开", 20592, 13684944, screenWidth - 45, screenHeight - 25, 20, this.font);
			break;
		case 2:
			for (int line = 0; line < dialogLines[7].length; ++line) {
				this.drawShadowText(g, dialogLines[7][line], 16731648, 13684944, screenWidth / 2, line * 17 + 30, 17, this.font);
			}

			this.drawShadowText(g, "确定", 20592, 13684944, 15, screenHeight - 25, 20, this.font);
			break;
		case 3:
			for (int line = 0; line < dialogLines[6].length; ++line) {
				this.drawShadowText(g, dialogLines[6][line], 16731648, 13684944, screenWidth / 2, line * 17 + 30, 17, this.font);
			}

			this.drawShadowText(g, "确定", 20592, 13684944, 15, screenHeight - 25, 20, this.font);
			break;
		case 4:
			for (int line = 0; line < dialogLines[5].length; ++line) {
				this.drawShadowText(g, dialogLines[5][line], 16731648, 13684944, screenWidth / 2, line * 15 + 30, 17, this.font);
			}

			for (int row = 1; row < priceTable.length - 1; ++row) {
				this.drawShadowText(g, conditionNames[priceTable[row][1]] + " 价钱：" + priceTable[row][2], 20592, 13684944, screenWidth / 2, row * 20 + 75, 17, this.font);
			}

			this.drawShadowText(g, "开处方", 20592, 13684944, 15, screenHeight - 25, 20, this.font);
			this.drawShadowText(g, "返回", 20592, 13684944, screenWidth - 45, screenHeight - 25, 20, this.font);
			// The not-enough-gold notice is a small panel drawn over the greeting page.
			this.drawPanel(g, screenWidth / 2 - 40, screenHeight / 2 - 15, 80, 40, 16, 16, this.dialogFrame);
			this.drawShadowText(g, "金币不足", 20592, 13684944, screenWidth / 2, screenHeight / 2, 17, this.font);
			break;
		default:
			break;
		}
	}

	/**
	 * Archive page of stats: name, age in hours, level, growth, hunger and cleanliness with bars,
	 * health and mood as a 0 to 5 digit with a word and a bar, and the pet's state.
	 */
	void drawArchive(Graphics g) {
		this.drawPanel(g, 0, 0, screenWidth, screenHeight, 16, 16, this.dialogFrame);
		g.setColor(20592);
		g.drawLine(10, 25, screenWidth - 10, 25);
		this.drawShadowText(g, "宠物小档案", 20592, 13684944, screenWidth / 2, 5, 17, this.font);

		// Rows 0 to 6 sit 18 pixels apart from y 30. Rows 7 and 8 (mood and state) move to 163 and
		// 188, leaving room for the bars under health and mood.
		for (int row = 0; row < statLabels.length; ++row) {
			if (row < 7) {
				this.drawShadowText(g, statLabels[row], 20592, 13684944, 10, row * 18 + 30, 20, this.font);
			} else {
				this.drawShadowText(g, statLabels[row], 20592, 13684944, 10, row * 25 - 12, 20, this.font);
			}
		}

		this.drawShadowText(g, this.pet.name, 20592, 13684944, 55, 30, 20, this.font);
		this.drawNumber(g, this.pet.age, 55, 51, 7, 10, this.digitsImage);
		// The unit text follows the age digits at 9 pixels per digit.
		this.drawShadowText(g, "小时", 20592, 13684944, 55 + String.valueOf(this.pet.age).length() * 9, 50, 20, this.font);
		this.drawNumber(g, this.pet.level, 55, 69, 7, 10, this.digitsImage);
		this.drawNumber(g, this.pet.growth, 55, 87, 7, 10, this.digitsImage);
		this.drawNumber(g, this.pet.hunger, 55, 105, 7, 10, this.digitsImage);
		// Fill is value*50/3000, so hunger 1800 fills 30 of 50. The full image is used only
		// between 720 and 1800, and a hunger of exactly 3000 draws the empty image whole.
		if (this.pet.hunger == 3000) {
			g.drawImage(this.barEmpty, 105, 105, 20);
		} else if (this.pet.hunger >= 720 && this.pet.hunger <= 1800) {
			this.drawBar(g, 105, 105, this.pet.hunger * 50 / 3000, this.barFull);
		} else {
			this.drawBar(g, 105, 105, this.pet.hunger * 50 / 3000, this.barEmpty);
		}

		this.drawNumber(g, this.pet.cleanliness, 55, 123, 7, 10, this.digitsImage);
		if (this.pet.cleanliness == 3000) {
			g.drawImage(this.barFull, 105, 123, 20);
		} else if (this.pet.cleanliness >= 1080) {
			this.drawBar(g, 105, 123, this.pet.cleanliness * 50 / 3000, this.barFull);
		} else {
			this.drawBar(g, 105, 123, this.pet.cleanliness * 50 / 3000, this.barEmpty);
		}

		// health/100 gives 0 to 5, shown as a digit and as statusLabels entries 2 to 7.
		int healthLevel = this.pet.health / 100;
		this.drawNumber(g, healthLevel, 54, 141, 7, 10, this.digitsImage);
		this.drawShadowText(g, statusLabels[healthLevel + 2], 20592, 13684944, 80, 139, 20, this.font);
		if (this.pet.health == 599) {
			g.drawImage(this.barFull, 15, 155, 20);
		} else if (this.pet.health <= 599 / 2) {
			this.drawBar(g, 15, 155, this.pet.health * 50 / 599, this.barEmpty);
		} else {
			this.drawBar(g, 15, 155, this.pet.health * 50 / 599, this.barFull);
		}

		// mood/100 gives 0 to 5, shown through statusLabels entries 8 to 13.
		int moodLevel = this.pet.mood / 100;
		this.drawNumber(g, moodLevel, 54, 165, 7, 10, this.digitsImage);
		this.drawShadowText(g, statusLabels[moodLevel + 8], 20592, 13684944, 80, 162, 20, this.font);
		if (this.pet.mood == 599) {
			g.drawImage(this.barFull, 15, 180, 20);
		} else if (this.pet.mood <= 599 / 2) {
			this.drawBar(g, 15, 180, this.pet.mood * 50 / 599, this.barEmpty);
		} else {
			this.drawBar(g, 15, 180, this.pet.mood * 50 / 599, this.barFull);
		}

		// State plus 13 must stay within the 17 labels.
		this.drawShadowText(g, statusLabels[this.pet.state + 13], 20592, 13684944, 55, 188, 20, this.font);
	}

	/**
	 * Phase 1 lists the four jobs of the chosen place with their pay; phase 0 lists the eight
	 * places, with an overlay when the pet is working or sick.
	 */
	void drawWorkScreen(Graphics g) {
		int color = 20592;
		byte first = 0;
		byte row = 0;
		byte pageEnd = 8;
		switch(this.subState) {
		case 1: {
			this.drawPanel(g, 0, 0, screenWidth, screenHeight, 16, 16, this.dialogFrame);
			g.setColor(20592);

			for (int line = 0; line < 5; ++line) {
				g.drawLine(10, line * 35 + 25, screenWidth - 10, line * 35 + 25);
			}

			this.drawShadowText(g, jobPlaces[this.selectedPlace], 20592, 13684944, screenWidth / 2, 4, 17, this.font);
			byte jobEnd = 4;
			byte selected = (byte)cursor;
			// Jobs are paged in fours; with four choices the cursor stays within 0 to 3, so this
			// is the first page.
			byte pageStart = (byte)(cursor / jobEnd * jobEnd);
			if (selected >= pageStart) {
				selected -= pageStart;
				first = pageStart;
				jobEnd += pageStart;
				if (jobEnd > this.jobChoices.length) {
					jobEnd = (byte)this.jobChoices.length;
				}
			}

			drawSprite(g, 10, selected * 35 + 30, 16, 16, 2, this.dialogFrame);

			while (first < jobEnd) {
				if (this.jobLevel == jobTable[first][4]) {
					color = 20592;
				} else {
					color = 9474192;
				}

				// Ids are row index plus one, so id minus 1 finds the title and base pay. The pay
				// shown adds the level, as updateWork does when paying.
				this.drawShadowText(g, jobTitles[this.jobChoices[row] - 1] + "：+" + (jobTable[this.jobChoices[row] - 1][3] + this.pet.level), color, 13684944, 25, row * 35 + 31, 20, this.font);
				++first;
				++row;
			}

			this.drawShadowText(g, "元/小时", color, 13684944, screenWidth - 70, screenHeight - 50, 20, this.font);
			this.drawShadowText(g, "打工", 20592, 13684944, 15, screenHeight - 25, 20, this.font);
			this.drawShadowText(g, "返回", 20592, 13684944, screenWidth - 45, screenHeight - 25, 20, this.font);
			break;
		}
		case 2:
			break;
		default: {
			byte selected = (byte)cursor;
			// The eight places fill one page of eight rows, so pageStart stays 0.
			byte pageStart = (byte)(cursor / pageEnd * pageEnd);
			if (selected >= pageStart) {
				selected -= pageStart;
				first = pageStart;
				pageEnd += pageStart;
				if (pageEnd > jobPlaces.length) {
					pageEnd = (byte)jobPlaces.length;
				}
			}

			this.drawPanel(g, 0, 0, screenWidth, screenHeight, 16, 16, this.dialogFrame);
			g.setColor(20592);

			for (int line = 0; line < 9; ++line) {
				g.drawLine(10, line * 20 + 25, screenWidth - 10, line * 20 + 25);
			}

			this.drawShadowText(g, "宠物打工场", 20592, 13684944, screenWidth / 2, 4, 17, this.font);
			drawSprite(g, 30, selected * 20 + 30, 16, 16, 2, this.dialogFrame);

			while (first < pageEnd) {
				// Matches the place against the list to draw its name centred on its row.
				for (int place = 0; place < jobPlaces.length; ++place) {
					if (jobPlaces[first] == jobPlaces[place]) {
						this.drawShadowText(g, jobPlaces[place], 20592, 13684944, screenWidth / 2, row * 20 + 26, 17, this.font);
					}
				}

				++first;
				++row;
			}

			this.drawShadowText(g, "选择", 20592, 13684944, 15, screenHeight - 25, 20, this.font);
			this.drawShadowText(g, "返回", 20592, 13684944, screenWidth - 45, screenHeight - 25, 20, this.font);
			if (this.pet.state == Pet.STATE_WORKING) {
				this.drawPanel(g, (screenWidth - 150) / 2, (screenHeight - 50) / 2, 150, 50, 16, 16, this.dialogFrame);
				this.drawShadowText(g, "宠物已经在打工中！", 20592, 13684944, screenWidth / 2, (screenHeight - 50) / 2 + 20, 17, this.font);
			}

			if (this.pet.state == Pet.STATE_SICK) {
				this.drawPanel(g, (screenWidth - 150) / 2, (screenHeight - 50) / 2, 150, 50, 16, 16, this.dialogFrame);
				this.drawShadowText(g, "生病了不能打工了！", 20592, 13684944, screenWidth / 2, (screenHeight - 50) / 2 + 20, 17, this.font);
			}
			break;
		}
		}
	}

	/**
	 * Draws the rock-style hand game by phase, using the images loaded for SCREEN_PLAY: 0 hand
	 * sheet, 1 player hands, 2 pet hands, 3 pet head, 4 background, 6 tool animation.
	 */
	void drawPlayScreen(Graphics g) {
		g.setFont(this.font);
		g.drawImage(this.images[4], 0, 0, 20);
		this.drawStatus(g, this.pet.level);
		switch(this.subState) {
		case 0: {
			this.drawShadowText(g, "我们一起做游戏吧！", 20592, 13684944, screenWidth / 2, (screenHeight - 43) / 2 - 20, 17, this.font);
			int x = (screenWidth - 43) / 2;
			int y = screenHeight - 120;
			// Looping head animation while the round is offered.
			drawSprite(g, x, y, 43, 43, Pet.headFrames[this.animFrame], this.images[3]);
			if (this.animFrame >= Pet.headFrames.length - 1) {
				this.animFrame = 0;
			} else {
				++this.animFrame;
			}

			this.drawShadowText(g, "开始", 20592, 13684944, 15, screenHeight - 20, 20, this.font);
			this.drawShadowText(g, "返回", 20592, 13684944, screenWidth - 40, screenHeight - 20, 20, this.font);
			break;
		}
		case 1:
			drawSprite(g, (screenWidth / 2 - 54) / 2, (screenHeight - 50 - 56) / 2, 54, 56, 0, this.images[1]);
			drawSprite(g, (screenWidth / 2 - 43) / 2 + screenWidth / 2, (screenHeight - 50 - 43) / 2, 43, 43, 0, this.images[3]);
			// Countdown 3-2-1 before the round is decided
			if (animCounter <= 10) {
				this.drawNumber(g, 3, (screenWidth - 7) / 2, (screenHeight - 10) / 2, 7, 10, this.digitsImage);
			} else if (animCounter <= 15) {
				this.drawNumber(g, 2, (screenWidth - 7) / 2, (screenHeight - 10) / 2, 7, 10, this.digitsImage);
			} else {
				this.drawNumber(g, 1, (screenWidth - 7) / 2, (screenHeight - 10) / 2, 7, 10, this.digitsImage);
			}

			this.drawPanel(g, 0, screenHeight - 50, screenWidth, 50, 16, 16, this.dialogFrame);
			g.setColor(6123415);
			// The highlight box is 33 pixels wide, one pixel wider on each side than the 31-pixel
			// choice icon at choice*52+21.
			g.fillRect(cursor * 52 + 20, screenHeight - 41, 33, 33);

			for (int choice = 0; choice < 3; ++choice) {
				drawSprite(g, choice * 52 + 21, screenHeight - 40, 31, 31, choice, this.images[0]);
				this.drawNumber(g, choice + 1, choice * 52 + 21, screenHeight - 15, 7, 10, this.digitsImage);
			}
			break;
		case 2:
			// Reveal: the player's hand frame is cursor plus 1 and the pet's is randomIndex, drawn
			// beside a mirrored pet head.
			drawSprite(g, (screenWidth / 2 - 54) / 2, (screenHeight - 50 - 56) / 2, 54, 56, cursor + 1, this.images[1]);
			this.drawPanel(g, 0, screenHeight - 50, screenWidth, 50, 16, 16, this.dialogFrame);
			drawSprite(g, (screenWidth / 2 - 43) / 2 + screenWidth / 2 - 35, (screenHeight - 93) / 2, 34, 32, this.randomIndex, this.images[2]);
			drawSpriteMirrored(g, (screenWidth / 2 - 43) / 2 + screenWidth / 2, (screenHeight - 50 - 43) / 2, 43, 43, 3, this.images[3]);
			for (int choice = 0; choice < 3; ++choice) {
				drawSprite(g, choice * 52 + 21, screenHeight - 40, 31, 31, choice, this.images[0]);
				this.drawNumber(g, choice + 1, choice * 52 + 21, screenHeight - 15, 7, 10, this.digitsImage);
			}
			break;
		case 3: {
			drawSprite(g, (screenWidth / 2 - 54) / 2, (screenHeight - 50 - 56) / 2, 54, 56, 0, this.images[1]);
			int x = (screenWidth / 2 - 43) / 2 + screenWidth / 2;
			int y = (screenHeight - 50 - 43) / 2;
			drawSprite(g, x, y, 43, 53, Pet.bodyFrames[this.animFrame], this.happyImage);
			if (this.animFrame >= Pet.bodyFrames.length - 1) {
				this.animFrame = 0;
			} else {
				++this.animFrame;
			}
			break;
		}
		case 4: {
			drawSprite(g, (screenWidth / 2 - 54) / 2, (screenHeight - 106) / 2, 54, 56, 0, this.images[1]);
			int x = (screenWidth / 2 - 63) / 2 + screenWidth / 2;
			int y = (screenHeight - 97) / 2;
			// animFrame here is advanced by updatePlay, not by this method, so the tool animation
			// plays once.
			drawSprite(g, x, y, 63, 47, Pet.toolFrames[this.animFrame], this.images[6]);
			break;
		}
		case 5:
			drawSprite(g, (screenWidth / 2 - 54) / 2, (screenHeight - 106) / 2, 54, 56, 0, this.images[1]);
			drawSprite(g, (screenWidth / 2 - 43) / 2 + screenWidth / 2, (screenHeight - 50 - 56) / 2, 43, 43, 0, this.images[3]);
			break;
		default:
			break;
		}
	}

	/**
	 * White screen with the first or second logo centred, by splash phase.
	 */
	void drawSplash(Graphics g) {
		g.setColor(16777215);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (this.subState == 1) {
			g.drawImage(this.images[0], (screenWidth - this.images[0].getWidth()) / 2, (screenHeight - this.images[0].getHeight()) / 2, 20);
		} else if (this.subState == 2) {
			g.drawImage(this.images[1], (screenWidth - this.images[1].getWidth()) / 2, (screenHeight - this.images[1].getHeight()) / 2, 20);
		}
	}

	/**
	 * Phases 2 and 3 draw only a small notice panel; otherwise the item list with the gold total
	 * is drawn.
	 */
	void drawShop(Graphics g) {
		g.setFont(this.font);
		byte first = 0;
		byte row = 0;
		byte pageEnd = 4;
		switch(this.subState) {
		case 2:
			this.drawPanel(g, screenWidth / 2 - 40, screenHeight / 2 - 15, 80, 40, 16, 16, this.dialogFrame);
			this.drawShadowText(g, "金币不足", 20592, 13684944, screenWidth / 2, screenHeight / 2 - 3, 17, this.font);
			break;
		case 3:
			this.drawPanel(g, screenWidth / 2 - 40, screenHeight / 2 - 15, 80, 40, 16, 16, this.dialogFrame);
			this.drawShadowText(g, "包满了", 20592, 13684944, screenWidth / 2, screenHeight / 2 - 3, 17, this.font);
			break;
		default: {
			this.drawPanel(g, 0, 0, screenWidth, screenHeight, 16, 16, this.dialogFrame);
			g.setColor(20592);

			for (int line = 0; line < 5; ++line) {
				g.drawLine(10, line * 40 + 25, screenWidth - 10, line * 40 + 25);
			}

			this.drawShadowText(g, "宠物商店", 20592, 13684944, screenWidth / 2, 5, 17, this.font);
			this.drawShadowText(g, "金币：", 20592, 13684944, screenWidth - 105, screenHeight - 25, 20, this.font);
			this.drawNumber(g, this.pet.money, screenWidth - 55, screenHeight - 18 - 3, 7, 10, this.digitsImage);
			byte selected = (byte)cursor;
			// Four items per page: cursor 9 gives pageStart 8, the marker on row 1 and items 8 to
			// 11. The last page holds items 16 and 17 after the end is capped at 18.
			byte pageStart = (byte)(cursor / pageEnd * pageEnd);
			if (selected >= pageStart) {
				selected -= pageStart;
				first = pageStart;
				pageEnd += pageStart;
				if (pageEnd > shopItems.length) {
					pageEnd = (byte)shopItems.length;
				}
			}

			drawSprite(g, 10, selected * 40 + 30, 16, 16, 2, this.dialogFrame);

			while (first < pageEnd) {
				for (int item = 0; item < shopItems.length; ++item) {
					if (shopItems[first][0] == shopItems[item][0]) {
						drawSprite(g, 35, row * 40 + 48, 15, 15, shopItems[item][2], this.foodIcon);
						this.drawShadowText(g, itemNames[shopItems[item][3]], 20592, 13684944, 30, row * 40 + 29, 20, this.font);
						this.drawShadowText(g, "价格：", 20592, 13684944, 75, row * 40 + 29, 20, this.font);
						this.drawNumber(g, shopItems[item][5], 120, row * 40 + 30, 7, 10, this.digitsImage);
						// Items whose column 4 is 6 show the label without ':+'.
						if (shopItems[item][4] != 6) {
							this.drawShadowText(g, statusLabels[shopItems[item][4]] + ":+", 20592, 13684944, 65, row * 40 + 46, 20, this.font);
						} else {
							this.drawShadowText(g, statusLabels[shopItems[item][4]], 20592, 13684944, 65, row * 40 + 46, 20, this.font);
						}

						// The gain in column 6 is drawn on the second line of the item.
						this.drawNumber(g, shopItems[item][6], 134, row * 40 + 50, 7, 10, this.digitsImage);
					}
				}

				++first;
				++row;
			}
			break;
		}
		}
	}

	/**
	 * Save and return-to-title options with the marker at cursor, plus the saved notice while
	 * saved is set.
	 */
	void drawSystemScreen(Graphics g) {
		String[] options = new String[]{"存  档", "返回主菜单"};
		this.drawPanel(g, 0, 0, screenWidth, screenHeight, 16, 16, this.dialogFrame);
		g.setColor(20592);
		g.drawLine(10, 25, screenWidth - 10, 25);
		this.drawShadowText(g, "系统信息", 20592, 13684944, screenWidth / 2, 8, 17, this.font);
		drawSprite(g, 33, cursor * 20 + 80, 16, 16, 2, this.dialogFrame);

		for (byte option = 0; option < options.length; ++option) {
			this.drawShadowText(g, options[option], 20592, 13684944, screenWidth / 2, option * 20 + 80, 17, this.font);
		}

		if (this.saved) {
			this.drawPanel(g, screenWidth / 2 - 55, screenHeight / 2 - 30, 100, 40, 16, 16, this.dialogFrame);
			this.drawShadowText(g, "存档成功！", 20592, 13684944, screenWidth / 2, screenHeight / 2 - this.font.getHeight(), 17, this.font);
		}

		this.drawShadowText(g, "确定", 20592, 13684944, 15, screenHeight - 25, 20, this.font);
		this.drawShadowText(g, "返回", 20592, 13684944, screenWidth - 45, screenHeight - 25, 20, this.font);
	}

	/**
	 * Title visuals by phase: press-any-key with a blinking prompt, the main menu, the naming
	 * page, the paged help or about text, and the no-save notice.
	 */
	void drawTitleScreen(Graphics g) {
		g.setFont(this.font);
		switch(this.subState) {
		case 1:
			g.drawImage(this.images[0], (screenWidth - this.images[0].getWidth()) / 2, (screenHeight - this.images[0].getHeight()) / 2, 20);
			// blinkFrame flips each paint, so the prompt shows on every other frame.
			this.blinkFrame = (byte)(this.blinkFrame == 1 ? 0 : this.blinkFrame + 1);
			if (this.blinkFrame != 0) {
				this.drawShadowText(g, "按任意键进入", 0, 13684944, screenWidth / 2 + 3, screenHeight - 30 + 3, 17, this.font);
			}
			break;
		case 2:
			g.drawImage(this.images[0], (screenWidth - this.images[0].getWidth()) / 2, (screenHeight - this.images[0].getHeight()) / 2, 20);
			this.drawPanel(g, (screenWidth - 110) / 2, 80, 110, 100, 16, 16, this.dialogFrame);

			for (int item = 0; item < mainMenuItems.length; ++item) {
				if (item == cursor) {
					drawSprite(g, (screenWidth - 110) / 2 + 8, item * 17 + 90, 16, 16, 2, this.dialogFrame);
					this.drawShadowText(g, mainMenuItems[item], 248, 13684944, screenWidth / 2, item * 17 + 88, 17, this.font);
				} else {
					this.drawShadowText(g, mainMenuItems[item], 20592, 13684944, screenWidth / 2, item * 17 + 88, 17, this.font);
				}
			}
			break;
		case 3:
			this.drawPanel(g, 0, 0, screenWidth, screenHeight, 16, 16, this.dialogFrame);
			this.drawShadowText(g, "请给您的宠物起名字！", 20592, 13684944, screenWidth / 2, 25, 17, this.font);
			this.drawShadowText(g, "宠物呢称：", 20592, 13684944, screenWidth / 2, 55, 17, this.font);
			this.drawShadowText(g, this.petName, 20592, 13684944, screenWidth / 2, 77, 17, this.font);
			g.drawLine(10, screenHeight / 2, screenWidth - 10, screenHeight / 2);
			int x = (screenWidth - 43) / 2;
			int y = screenHeight - 80;
			drawSprite(g, x, y, 43, 43, Pet.headFrames[this.animFrame], this.images[1]);
			if (this.animFrame >= Pet.headFrames.length - 1) {
				this.animFrame = 0;
			} else {
				++this.animFrame;
			}

			this.drawShadowText(g, "确定", 20592, 13684944, 15, screenHeight - 25, 20, this.font);
			this.drawShadowText(g, "更改", 20592, 13684944, screenWidth - 45, screenHeight - 25, 20, this.font);
			break;
		case 4:
		case 5:
			String[] lines = null;
			if (this.subState == 4) {
				lines = this.helpLines;
			} else if (this.subState == 5) {
				lines = this.aboutLines;
			}

			this.drawPanel(g, 0, 0, screenWidth, screenHeight, 16, 16, this.dialogFrame);

			for (int line = this.page * this.linesPerPage - this.linesPerPage; line < (this.page * this.linesPerPage > lines.length ? lines.length : this.page * this.linesPerPage); ++line) {
				int lineOnPage = line >= this.linesPerPage ? line - this.linesPerPage * (line / this.linesPerPage) : line;
				this.drawShadowText(g, lines[line], 20592, 13684944, 15, lineOnPage * this.font.getHeight() + 6, 20, this.font);
			}

			// A blinking triangle marks more pages; the last page shows the back label instead.
			if (this.page < (lines.length % this.linesPerPage != 0 ? lines.length / this.linesPerPage + 1 : lines.length / this.linesPerPage)) {
				if (this.blinkFrame == 0) {
					this.drawTriangle(g, screenWidth / 2 - 5, screenHeight - 8);
				}

				this.blinkFrame = (byte)(this.blinkFrame == 1 ? 0 : this.blinkFrame + 1);
			} else {
				this.drawShadowText(g, "返回", 20592, 13684944, screenWidth - 45, screenHeight - 25, 20, this.font);
			}
			break;
		case 6:
		case 7:
		default:
			break;
		case 8:
			this.drawPanel(g, 0, 0, screenWidth, screenHeight, 16, 16, this.dialogFrame);
			this.drawShadowText(g, "没有存储记录！", 20592, 13684944, screenWidth / 2, screenHeight / 2, 17, this.font);
			this.drawShadowText(g, "返回", 20592, 13684944, screenWidth - 45, screenHeight - this.font.getHeight() - 5, 20, this.font);
		}
	}

	/**
	 * Same layout as the bath screen, for the eight food slots, with the pet 30 pixels lower and
	 * the gain text rising from the centre.
	 */
	void drawFeedScreen(Graphics g) {
		g.setFont(this.font);
		g.drawImage(this.images[0], 0, 0, 20);
		g.setColor(16767999);
		g.fillRect(0, screenHeight - 25, screenWidth, 25);
		g.setColor(16739754);
		g.drawLine(0, screenHeight - 25, screenWidth, screenHeight - 25);

		for (int slot = 0; slot < this.foodBag.length; ++slot) {
			g.setColor(16739754);
			g.fillRect(slot * 21 + 5, screenHeight - 21, 20, 20);
			if (this.foodBag[slot][0] != 0 && this.foodBag[slot][1] != 0) {
				drawSprite(g, slot * 21 + 7, screenHeight - 18, 15, 15, shopItems[this.foodBag[slot][0] - 1][2], this.foodIcon);
				this.drawNumber(g, this.foodBag[slot][1], slot * 21 + 7, screenHeight - 10, 7, 10, this.digitsImage);
			}

			if (slot == cursor) {
				g.drawImage(this.selectionFrame, slot * 21 + 5, screenHeight - 21, 20);
			}
		}

		this.drawStatus(g, this.pet.level);
		int x = (screenWidth - 43) / 2;
		int y = (screenHeight - 53) / 2 + 30;
		drawSprite(g, x, y, 43, 53, Pet.bodyFrames[this.animFrame], this.happyImage);
		if (this.animFrame >= Pet.bodyFrames.length - 1) {
			this.animFrame = 0;
		} else {
			++this.animFrame;
		}

		if (this.showGain) {
			for (int i = 0; i < shopItems.length; ++i) {
				if (shopItems[i][0] == this.foodBag[cursor][0]) {
					this.drawShadowText(g, "+" + shopItems[i][6], 20592, 13684944, screenWidth / 2, screenHeight / 2 - gainTimer, 17, this.font);
				}
			}
		}
	}

	/**
	 * Takes one from the slot's count; bag 1 is foodBag and bag 2 is itemBag. The id is cleared
	 * only when the count is already 0, so a slot used down to 0 keeps its id, and is not drawn,
	 * until it is used once more.
	 */
	void consumeSlot(int slot, int bag) {
		switch(bag) {
		case 1:
			if (this.foodBag[slot][1] > 0) {
				--this.foodBag[slot][1];
			} else {
				this.foodBag[slot][0] = 0;
				this.foodBag[slot][1] = 0;
			}
			break;
		case 2:
			if (this.itemBag[slot][1] > 0) {
				--this.itemBag[slot][1];
			} else {
				this.itemBag[slot][0] = 0;
				this.itemBag[slot][1] = 0;
			}
		}
	}

	/**
	 * Draws each decimal digit as its own frame of the digit sheet, stepping digitWidth+1; for
	 * example, 305 at x 55 puts its digits at 55, 63 and 71. A minus sign would make
	 * Integer.parseInt throw, so value must not be negative.
	 */
	void drawNumber(Graphics g, int value, int x, int y, int digitWidth, int digitHeight, Image digits) {
		int length = String.valueOf(value).length();
		String text = String.valueOf(value);
		String[] chars = new String[length];

		for (int i = 0; i < chars.length; ++i) {
			chars[i] = text.substring(i, i + 1);
			drawSprite(g, i * (digitWidth + 1) + x, y, digitWidth, digitHeight, Integer.parseInt(chars[i]), digits);
		}
	}

	/**
	 * >>> 1 clears the sign bit, so the remainder is 0 to bound-1; bound must be positive.
	 */
	int randomBelow(int bound) {
		return (this.random.nextInt() >>> 1) % bound;
	}

	/**
	 * Same approach over max-min values, with min included and max excluded; for example, (3, 7)
	 * gives 3 to 6.
	 */
	int randomRange(int min, int max) {
		return (this.random.nextInt() >>> 1) % (max - min) + min;
	}

	/**
	 * Shared header: gold at top left, the head image, level icons beside it, and the hunger and
	 * mood bars at top right.
	 */
	void drawStatus(Graphics g, int level) {
		this.drawShadowText(g, "金币：", 20592, 13684944, 5, 1, 20, this.font);
		// Digits start after the three-character label at 12 pixels per character: 5 + 36 + 5 =
		// 46.
		this.drawNumber(g, this.pet.money, 5 + "金币：".length() * 12 + 5, 4, 7, 10, this.digitsImage);
		g.drawImage(this.headImage, 4, 20, 20);
		if (level > 64) {
			level = 64;
		}

		// Level shown as big (16), medium (4) and small (1) icons
		int big = level / 16;
		// For example, level 23 gives 1 big, (23-16)/4 = 1 medium and 7%4 = 3 small icons, at x
		// 25, 41 and 57 to 89. The cap of 64 shows 4 big icons.
		int medium = (level - big * 16) / 4;
		int small = (level - big * 16) % 4;
		if (big != 0) {
			for (int i = 0; i < big; ++i) {
				drawSprite(g, 25 + i * 16, 23, 15, 15, 0, this.levelIcon);
			}
		}

		if (medium != 0) {
			for (int i = 0; i < medium; ++i) {
				drawSprite(g, 25 + i * 16 + big * 16, 23, 15, 15, 1, this.levelIcon);
			}
		}

		if (small != 0) {
			for (int i = 0; i < small; ++i) {
				drawSprite(g, 25 + i * 16 + big * 16 + medium * 16, 23, 15, 15, 2, this.levelIcon);
			}
		}

		// Frames 0 and 1 of the cap sheet label the hunger and mood bars.
		drawSprite(g, screenWidth - 78, 3, 16, 6, 0, this.barCap);
		if (this.pet.hunger == 3000) {
			g.drawImage(this.barEmpty, screenWidth - 60, 3, 20);
		} else if (this.pet.hunger >= 720 && this.pet.hunger <= 1800) {
			this.drawBar(g, screenWidth - 60, 3, this.pet.hunger * 50 / 3000, this.barFull);
		} else {
			this.drawBar(g, screenWidth - 60, 3, this.pet.hunger * 50 / 3000, this.barEmpty);
		}

		drawSprite(g, screenWidth - 78, 12, 16, 6, 1, this.barCap);
		// Mood fill is mood*50/599; for example, 300 fills 25. The full image is used above 299.
		if (this.pet.mood == 599) {
			g.drawImage(this.barFull, screenWidth - 60, 12, 20);
		} else if (this.pet.mood <= 599 / 2) {
			this.drawBar(g, screenWidth - 60, 12, this.pet.mood * 50 / 599, this.barEmpty);
		} else {
			this.drawBar(g, screenWidth - 60, 12, this.pet.mood * 50 / 599, this.barFull);
		}
	}

	/**
	 * Background, the eight-icon action bar with a frame at menuCursor, and the status header;
	 * paint adds the pet on top once one exists.
	 */
	void drawMainMenu(Graphics g) {
		g.setFont(this.font);
		g.drawImage(this.images[0], 0, 0, 20);
		g.setColor(16767999);
		g.fillRect(0, screenHeight - 22, screenWidth, 22);
		g.setColor(16739754);
		g.drawLine(0, screenHeight - 22, screenWidth, screenHeight - 22);

		for (int item = 0; item < actionMenuItems.length; ++item) {
			drawSprite(g, item * 21 + 7, screenHeight - 18, 15, 15, item, this.menuIcons);
			if (item == menuCursor) {
				g.drawImage(this.selectionFrame, item * 21 + 5, screenHeight - 21, 20);
			}
		}

		this.drawStatus(g, this.pet.level);
	}

	/**
	 * Steps left, jumping to wrapTo when already at first.
	 */
	public void moveMenuLeft(int first, int wrapTo) {
		menuCursor = menuCursor != first ? --menuCursor : wrapTo;
	}

	/**
	 * Steps right, jumping to wrapTo when already at last.
	 */
	public void moveMenuRight(int last, int wrapTo) {
		menuCursor = menuCursor != last ? ++menuCursor : wrapTo;
	}

	/**
	 * Steps back, stopping at first with no wrap.
	 */
	void moveCursorUp(int first) {
		cursor = cursor != first ? --cursor : cursor;
	}

	/**
	 * Steps forward, stopping at last with no wrap.
	 */
	void moveCursorDown(int last) {
		cursor = cursor != last ? ++cursor : cursor;
	}

	/**
	 * The title screen keeps running when hidden, so the naming TextBox can cover the canvas
	 * without pausing the game.
	 */
	public void hideNotify() {
		if (this.screen != SCREEN_TITLE) {
			this.running = false;
		}
	}

	/**
	 * pet.tick runs on every tick once a pet exists, on any screen, the loading screen included.
	 */
	void update() {
		if (this.running) {
			if (this.pet.created) {
				this.pet.tick();
			}

			switch(this.screen) {
			case SCREEN_SPLASH:
				this.updateSplash();
				break;
			case SCREEN_TITLE:
				this.updateTitle();
				break;
			case SCREEN_MAIN_MENU:
				this.updateMainMenu();
				break;
			case SCREEN_FEED:
				this.updateFeed();
				break;
			case SCREEN_SHOP:
				this.updateShop();
				break;
			case SCREEN_ARCHIVE:
				this.updateArchive();
				break;
			case SCREEN_WORK:
				this.updateWork();
				break;
			case SCREEN_HOSPITAL:
				this.updateHospital();
				break;
			case SCREEN_SYSTEM:
				this.updateSystem();
				break;
			case SCREEN_BATH:
				this.updateBath();
				break;
			case SCREEN_DEAD:
			case 12:
			default:
				break;
			case SCREEN_LOADING:
				// The switch happens here rather than in the key handlers, so the loading text is
				// painted for a tick first. Releasing first frees the old screen's images before
				// enterScreen loads the new ones.
				if (this.nextScreen != this.screen) {
					this.releaseImages();
					this.enterScreen(this.nextScreen);
					this.screen = this.nextScreen;
					this.nextScreen = 0;
				}
				break;
			case SCREEN_PLAY:
				this.updatePlay();
			}
		} else if (this.keyBuffer[0] == 53) {
			this.running = true;
		}
	}

	/**
	 * While the saved notice is up, any key only dismisses it. Otherwise confirm saves (cursor 0)
	 * or goes straight back to the title menu (cursor 1), and right soft returns to the main menu.
	 */
	void updateSystem() {
		if (this.saved) {
			if (this.keyBuffer[0] != 0) {
				this.saved = false;
			}
		} else {
			switch(this.keyBuffer[0]) {
			case -7:
				this.screen = SCREEN_LOADING;
				this.nextScreen = SCREEN_MAIN_MENU;
				cursor = 0;
				break;
			case -6:
			case -5:
				if (cursor == 0) {
					if (this.saveGame()) {
						this.saved = true;
					}
				} else if (cursor == 1) {
					// The return to the title skips SCREEN_LOADING, so images are released and
					// reloaded here, then the press-any-key phase is skipped by setting subState
					// 2.
					this.releaseImages();
					this.screen = SCREEN_TITLE;
					this.enterScreen(this.screen);
					this.subState = 2;
					cursor = 0;
				}
				break;
			case -4:
			case -3:
			default:
				break;
			case -2:
				this.moveCursorDown(1);
				break;
			case -1:
				this.moveCursorUp(0);
			}
		}
	}

	/**
	 * Same handling as updateFeed, for the four bath slots in itemBag.
	 */
	void updateBath() {
		switch(this.keyBuffer[0]) {
		case -7:
			this.screen = SCREEN_LOADING;
			this.nextScreen = SCREEN_MAIN_MENU;
			cursor = 0;
			this.subState = 0;
			break;
		case -6:
		case -5:
			// consumeSlot runs first but leaves the id in place for applyItem unless the count was
			// already 0.
			if (this.itemBag[cursor][0] != 0) {
				this.consumeSlot(cursor, 2);
				this.pet.applyItem(this.itemBag[cursor][0]);
				gainTimer = 0;
				this.showGain = true;
			}
			break;
		case -4:
			this.moveCursorDown(this.itemBag.length - 1);
			break;
		case -3:
			this.moveCursorUp(0);
		case -2:
		default:
			break;
		}

		if (gainTimer == 5) {
			this.showGain = false;
			gainTimer = 0;
		} else {
			++gainTimer;
		}
	}

	/**
	 * Besides back, key codes 35 (#), 42 (*), 48 (0) and 56 (8) change stats in steps of 100: gold
	 * up to a cap of 100000, cleanliness down to 0, and hunger down to 0 or up to 3000.
	 */
	void updateArchive() {
		if (this.keyBuffer[0] == -7) {
			this.screen = SCREEN_LOADING;
			this.nextScreen = SCREEN_MAIN_MENU;
			cursor = 0;
			this.subState = 0;
		} else if (this.keyBuffer[0] == 35) {
			System.out.println("#");
			this.pet.money += 100;
			if (this.pet.money >= 100000) {
				this.pet.money = 100000;
			}
		} else if (this.keyBuffer[0] == 42) {
			System.out.println("*");
			this.pet.cleanliness -= 100;
			if (this.pet.cleanliness <= 0) {
				this.pet.cleanliness = 0;
			}
		} else if (this.keyBuffer[0] == 48) {
			System.out.println("-hunger");
			this.pet.hunger -= 100;
			if (this.pet.hunger <= 0) {
				this.pet.hunger = 0;
			}
		} else if (this.keyBuffer[0] == 56) {
			System.out.println("+hunger");
			this.pet.hunger += 100;
			if (this.pet.hunger >= 3000) {
				this.pet.hunger = 3000;
			}
		}
	}

	/**
	 * Called once per tick before update, so a press seen by keyPressed is handled in exactly one
	 * tick and then cleared. A press and release between ticks still counts, but of two presses in
	 * one tick only the later is kept.
	 */
	public void shiftKeyState() {
		this.keyBuffer[0] = this.keyBuffer[2];
		this.keyBuffer[1] = this.keyBuffer[3];
		this.keyBuffer[2] = 0;
	}

	/**
	 * Runs on the event thread. Storing the code as a byte keeps the small negative navigation
	 * codes and the digit and symbol codes compared in the update methods.
	 */
	public void keyPressed(int keyCode) {
		this.keyBuffer[3] = this.keyBuffer[2] = (byte)keyCode;
	}

	/**
	 * Clears only the held state; a pending press in [2] still reaches the next tick.
	 */
	public void keyReleased(int keyCode) {
		this.keyBuffer[3] = 0;
	}

	/**
	 * Starts the loop once while gameThread is set; run has no exit condition.
	 */
	void startThread() {
		if (this.gameThread == null) {
			this.gameThread = new Thread(this);
			this.gameThread.start();
		}
	}

	/**
	 * Loads the images each screen needs and resets its phase. SCREEN_MAIN_MENU only loads images,
	 * so callers set subState themselves.
	 */
	void enterScreen(int target) {
		switch(target) {
		case SCREEN_SPLASH:
			this.images[0] = this.loadImage("l1");
			this.images[1] = this.loadImage("l2");
			this.subState = 1;
			animCounter = 0;
			break;
		case SCREEN_TITLE:
			this.images[0] = this.loadImage("open");
			this.images[1] = this.loadImage("actor");
			this.subState = 1;
			this.animFrame = 0;
			cursor = 0;
			break;
		case SCREEN_MAIN_MENU:
			this.images[0] = this.loadImage("bg");
			this.images[1] = this.loadImage("happy");
			this.menuIcons = this.loadImage("menu");
			this.selectionFrame = this.loadImage("select");
			break;
		case SCREEN_FEED:
			this.foodIcon = this.loadImage("food");
			this.images[0] = this.loadImage("eat");
			this.subState = 0;
			break;
		case SCREEN_SHOP:
			this.foodIcon = this.loadImage("food");
			this.subState = 0;
			break;
		case SCREEN_ARCHIVE:
			this.subState = 0;
			break;
		case SCREEN_WORK:
			// For example, level 15 gives tier 20 and level 31 gives 40.
			if (this.pet.level <= 10) {
				this.jobLevel = 10;
			} else if (this.pet.level > 10 && this.pet.level <= 20) {
				this.jobLevel = 20;
			} else if (this.pet.level > 20 && this.pet.level <= 30) {
				this.jobLevel = 30;
			} else if (this.pet.level > 30) {
				this.jobLevel = 40;
			}

			this.subState = 0;
			break;
		case SCREEN_BATH:
			this.foodIcon = this.loadImage("food");
			this.images[0] = this.loadImage("xi");
			this.subState = 0;
			break;
		case SCREEN_PLAY:
			this.images[0] = this.loadImage("handmenu");
			this.images[1] = this.loadImage("hand");
			this.images[2] = this.loadImage("petHand");
			this.images[3] = this.loadImage("actor");
			this.images[4] = this.loadImage("play");
			this.images[5] = this.loadImage("happy");
			this.images[6] = this.loadImage("dao");
			this.subState = 0;
			this.animFrame = 0;
			break;
		default:
			break;
		}
	}

	/**
	 * Reads record 1 field by field, in the same order saveGame writes them. Any exception, a
	 * missing store included, returns false, and fields already read stay set.
	 */
	public boolean loadGame() {
		try {
			this.store = RecordStore.openRecordStore("data", false);
			if (this.store == null) {
				return false;
			} else {
				ByteArrayInputStream bytes = new ByteArrayInputStream(this.store.getRecord(1));
				DataInputStream in = new DataInputStream(bytes);
				this.pet.created = in.readBoolean();
				System.out.println("sss" + this.pet.created);
				this.pet.name = in.readUTF();
				this.pet.age = in.readInt();
				this.pet.level = in.readInt();
				this.pet.growth = in.readInt();
				this.pet.discipline = in.readInt();
				this.pet.money = in.readInt();
				this.pet.hunger = in.readInt();
				this.pet.cleanliness = in.readInt();
				this.pet.health = in.readInt();
				this.pet.mood = in.readInt();
				this.pet.playCount = in.readInt();
				this.pet.workCount = in.readInt();

				// Bags are read in full slot order, id then count, matching the byte layout that
				// saveGame writes.
				for (byte slot = 0; slot < this.foodBag.length; ++slot) {
					for (byte field = 0; field < this.foodBag[0].length; ++field) {
						this.foodBag[slot][field] = in.readByte();
					}
				}

				for (byte slot = 0; slot < this.itemBag.length; ++slot) {
					for (byte field = 0; field < this.itemBag[0].length; ++field) {
						this.itemBag[slot][field] = in.readByte();
					}
				}

				bytes.close();
				in.close();
				this.store.closeRecordStore();
			}
		} catch (Exception e) {
			System.err.println("E: " + e);
			return false;
		}

		System.out.println("load ok!");
		return true;
	}

	/**
	 * Writes Pet's fields and both bags, then stores them as record 1. The record is added when
	 * the store is empty (the first record added gets id 1) and replaced otherwise. Any exception
	 * returns false.
	 */
	public boolean saveGame() {
		boolean result;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeBoolean(this.pet.created);
			out.writeUTF(this.pet.name);
			out.writeInt(this.pet.age);
			out.writeInt(this.pet.level);
			out.writeInt(this.pet.growth);
			out.writeInt(this.pet.discipline);
			out.writeInt(this.pet.money);
			out.writeInt(this.pet.hunger);
			out.writeInt(this.pet.cleanliness);
			out.writeInt(this.pet.health);
			out.writeInt(this.pet.mood);
			out.writeInt(this.pet.playCount);
			out.writeInt(this.pet.workCount);

			for (byte slot = 0; slot < this.foodBag.length; ++slot) {
				for (byte field = 0; field < this.foodBag[0].length; ++field) {
					out.writeByte(this.foodBag[slot][field]);
				}
			}

			for (byte slot = 0; slot < this.itemBag.length; ++slot) {
				for (byte field = 0; field < this.itemBag[0].length; ++field) {
					out.writeByte(this.itemBag[slot][field]);
				}
			}

			byte[] data = bytes.toByteArray();
			bytes.close();
			out.close();
			RecordStore recordStore = RecordStore.openRecordStore("data", true);
			try {
				if (recordStore.getNumRecords() == 0) {
					recordStore.addRecord(data, 0, data.length);
				} else {
					recordStore.setRecord(1, data, 0, data.length);
				}
			} finally {
				// finally closes the store even when the write throws.
				recordStore.closeRecordStore();
			}

			result = true;
		} catch (Exception e) {
			System.out.println(e);
			result = false;
		}

		System.out.println("save ok!");
		return result;
	}

	/**
	 * Each pass moves keys, updates, then repaints; serviceRepaints makes paint finish before the
	 * next tick changes state. Exceptions are logged so one bad tick does not end the loop, then
	 * the thread sleeps 300 ms.
	 */
	public void run() {
		while(true) {
			try {
				this.shiftKeyState();
				this.update();
				this.repaint();
				this.serviceRepaints();
			} catch (Exception e) {
				System.err.println("run error:" + e);
			}

			try {
				Thread.sleep(300L);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Frames are numbered row by row across the sheet. For example, a 48-pixel sheet of 16-pixel
	 * frames has 3 columns, so frame 4 is column 1, row 1, and the sheet is drawn at (x-16, y-16)
	 * clipped to the frame. Anchor 20 is TOP|LEFT. The clip is reset to the full screen
	 * afterwards.
	 */
	static void drawSprite(Graphics g, int x, int y, int width, int height, int frame, Image image) {
		int columns = image.getWidth() / width;
		g.setClip(x, y, width, height);
		g.drawImage(image, x - frame % columns * width, y - frame / columns * height, 20);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Draws the frame one pixel column at a time into a one-pixel clip. Column c of the frame
	 * lands at x+width-1-c, which mirrors it left to right.
	 */
	static void drawSpriteMirrored(Graphics g, int x, int y, int width, int height, int frame, Image image) {
		int columns = image.getWidth() / width;
		int imageX = x - frame % columns * width;
		int imageY = y - frame / columns * height;

		// Draws the frame flipped horizontally, one pixel column at a time
		for (int column = 0; column < width; ++column) {
			g.setClip(x + width - column - 1, y, 1, height);
			g.drawImage(image, imageX + width - column * 2 - 1, imageY, 20);
		}

		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Draws the bar image, then grey lines over the part past fill, from x+52 back to x+fill+3.
	 * For example, fill 30 covers x+33 to x+52.
	 */
	void drawBar(Graphics g, int x, int y, int fill, Image image) {
		int right = 56;
		g.drawImage(image, x, y, 20);
		g.setColor(8092539);
		g.drawLine(x + right - 4, y + 1, x + fill + 3, y + 1);
		g.drawLine(x + right - 4, y + 4, x + fill + 3, y + 4);
		g.setColor(10263708);
		g.drawLine(x + right - 4, y + 2, x + fill + 3, y + 2);
		g.setColor(6974058);
		g.drawLine(x + right - 4, y + 3, x + fill + 3, y + 3);
	}

	/**
	 * Fills the panel background, draws the four corners from frames 0 (top) and 1 (bottom), with
	 * the right-hand corners mirrored, then a three-colour double border along each edge between
	 * the corners.
	 */
	void drawPanel(Graphics g, int x, int y, int width, int height, int cornerWidth, int cornerHeight, Image frame) {
		int innerLeft = x + cornerWidth;
		int innerTop = y + cornerHeight;
		int innerBottom = y + height - cornerHeight - 1;
		int innerRight = x + width - cornerWidth - 1;
		g.setColor(14217464);
		g.fillRect(x, y, width, height);
		drawSprite(g, x, y, cornerWidth, cornerHeight, 0, frame);
		drawSpriteMirrored(g, x + width - cornerWidth, y, cornerWidth, cornerHeight, 0, frame);
		drawSprite(g, x, y + height - cornerHeight, cornerWidth, cornerHeight, 1, frame);
		drawSpriteMirrored(g, x + width - cornerWidth, y + height - cornerHeight, cornerWidth, cornerHeight, 1, frame);
		g.setColor(12118264);
		g.drawLine(innerLeft, y + 5, innerRight, y + 5);
		g.drawLine(innerLeft, y + 2, innerRight, y + 2);
		g.drawLine(x + 5, innerTop, x + 5, innerBottom);
		g.drawLine(x + 2, innerTop, x + 2, innerBottom);
		g.drawLine(x + width - 6, innerTop, x + width - 6, innerBottom);
		g.drawLine(x + width - 3, innerTop, x + width - 3, innerBottom);
		g.drawLine(innerLeft, y + height - 6, innerRight, y + height - 6);
		g.drawLine(innerLeft, y + height - 3, innerRight, y + height - 3);
		g.setColor(6340832);
		g.drawLine(innerLeft, y + 4, innerRight, y + 4);
		g.drawLine(innerLeft, y + 1, innerRight, y + 1);
		g.drawLine(x + 4, innerTop, x + 4, innerBottom);
		g.drawLine(x + 1, innerTop, x + 1, innerBottom);
		g.drawLine(x + width - 5, innerTop, x + width - 5, innerBottom);
		g.drawLine(x + width - 2, innerTop, x + width - 2, innerBottom);
		g.drawLine(innerLeft, y + height - 5, innerRight, y + height - 5);
		g.drawLine(innerLeft, y + height - 2, innerRight, y + height - 2);
		g.setColor(20592);
		g.drawLine(innerLeft, y + 3, innerRight, y + 3);
		g.drawLine(innerLeft, y, innerRight, y);
		g.drawLine(x + 3, innerTop, x + 3, innerBottom);
		g.drawLine(x, innerTop, x, innerBottom);
		g.drawLine(x + width - 4, innerTop, x + width - 4, innerBottom);
		g.drawLine(x + width - 1, innerTop, x + width - 1, innerBottom);
		g.drawLine(innerLeft, y + height - 4, innerRight, y + height - 4);
		g.drawLine(innerLeft, y + height - 1, innerRight, y + height - 1);
	}

	/**
	 * Splits text into chunks of lineLength characters, drawn 15 pixels apart and centred on x
	 * (anchor 17 is TOP|HCENTER).
	 */
	void drawWrappedText(Graphics g, String text, int lineLength, int x, int y) {
		int lines = text.length() / lineLength;

		for (int line = 0; line < lines + 1; ++line) {
			if (lines == 0) {
				g.drawString(text.substring(line, text.length()), x, y, 17);
			} else {
				g.drawString(text.substring(line * lineLength, line * lineLength + lineLength), x, line * 15 + y, 17);
			}
		}

		g.drawString(text.substring(lines * lineLength + 1, lineLength - lines * lineLength), x, lines * 15 + y, 17);
	}

	/**
	 * Right-pointing arrow 11 pixels tall: white fill inside a dark outline.
	 */
	public void drawArrowRight(Graphics g, int x, int y) {
		g.setColor(16777215);
		g.drawLine(x + 1, y + 1, x + 1, y + 9);
		g.drawLine(x + 2, y + 2, x + 2, y + 8);
		g.drawLine(x + 3, y + 3, x + 3, y + 7);
		g.drawLine(x + 4, y + 4, x + 4, y + 6);
		g.setColor(4210752);
		g.drawLine(x, y, x, y + 10);
		g.drawLine(x, y, x + 5, y + 5);
		g.drawLine(x, y + 10, x + 5, y + 5);
	}

	/**
	 * Downward triangle, 7 pixels wide and 4 rows tall, in the current colour; marks that more
	 * pages follow.
	 */
	public void drawTriangle(Graphics g, int x, int y) {
		g.drawLine(x, y, x + 6, y);
		g.drawLine(x + 1, y + 1, x + 5, y + 1);
		g.drawLine(x + 2, y + 2, x + 4, y + 2);
		g.drawLine(x + 3, y + 3, x + 3, y + 3);
	}

	/**
	 * The shadow is drawn one pixel right and one pixel down before the text in its colour. Anchor
	 * 17 centres on x and 20 left-aligns, both from the top.
	 */
	void drawShadowText(Graphics g, String text, int color, int shadowColor, int x, int y, int anchor, Font textFont) {
		g.setFont(textFont);
		g.setColor(shadowColor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}
}
