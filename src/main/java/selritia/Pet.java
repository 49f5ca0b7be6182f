package selritia;

import javax.microedition.lcdui.Graphics;

public class Pet {

  static final short MAX_STAT = 3000; //hunger and cleanliness
  static final short UPPER_BOUND = 1800; //upper bound of healthy hunger
  static final short LOWER_BOUND = 720; //lower bound of healthy hunger
  static final short MID_BOUND = 1080; //cleanliness below which health drops faster
  static final short MIN_STAT = 720;
  static final short MAX_HEALTH = 599; //maximum health

  static final int STATE_IDLE = 1;
  static final int STATE_WORKING = 2;
  static final int STATE_SICK = 3;

  //these hold which animation cells to use, and in what order
  static final byte[] WALK_LEFT_FRAMES   = {0,1,0,2};
  static final byte[] WALK_RIGHT_FRAMES  = {6,7,6,8};
  static final byte[] toolFrames        = {4,5};
  static final byte[] bodyFrames    = {0,0,3,3,1,1,2,2,4,4,5,5};

  static final byte[] headFrames      = {0,1,2,1};
  /**
   * Rows are indexed by direction (0 up, 1 down, 2 left, 3 right). A negative cell is drawn
   * mirrored, using its absolute value.
   */
  public static final int[][] FRAME_SEQUENCES = {{6,7,6,8}, {0,1,0,2}, {-3,-4,-3,-5}, {3,4,3,5}};

  private static final int FRAME_DELAY = 4;
  
  int decayTimer; //timer for stat decay
  int counter;
  int workTime; //timer for the current state
  PetCanvas world;
  String name = "酷鼠宝贝";
  int age;
  int level;
  int growth;//exptolevelup = 2 * level^2 + level + 1
  int experienceToNext;
  
  //attributes
  int money;
  int hunger;
  int cleanliness;
  int health;//when 0 state lower than required or overfull for too long pet dies
  int mood;
  int discipline;
  int playCount;
  int workCount;

  int ageTimer; //timer for age
  int frameIndex;
  int state;
  boolean created;

  int lastFrame = -1;
  int posX, posY, spare;
  private int frameCounter;
  private int tickCounter;
  int reserve;
  int direction;
  int extra;

  int pending;
  boolean paused;
  boolean walking;

  public Pet(PetCanvas owner) {
    world = owner;
    state = STATE_IDLE;
    direction = 1;
    frameIndex = 0;
    posX = 66;
    posY = 50;
  }

  public void update() {
    // The pet stands still for ticks 11 to 24, then picks a new direction.
    if ((tickCounter > 10) && (tickCounter < 25))
      walking = false;

    if ((tickCounter >= 25) && (!walking)) {
      direction = world.randomBelow(4);
      walking = true;
      tickCounter = 0;
    }
    tickCounter++;

    stepMovement();
  }

  public void move(int dX, int dY) {
    posX += dX;
    posY += dY;
  }

  public void stepMovement() {
    int dX = 0;
    int dY = 0;

    if (walking) {
      if (posX == -2)
        posX = 0;
      else if (posX >= world.screenWidth-43)
        posX = world.screenWidth-43;

      switch (direction) {
        case 0: { dY = -2; } break; // up
        case 1: { dY = 2;  } break; // down
        case 2: { dX = -2; } break; // left
        case 3: { dX = 2;  } break; // right
      }

      // 43 is the sprite size. Hitting an edge clamps the position and stops walking until the
      // next direction pick.
      if ((posX < 0) || (posX > world.screenWidth-43) || (posY < 20) || (posY > world.screenHeight-65))
        {
          if (posY >= world.screenHeight-65) posY = world.screenHeight-65;
          else if (posY <= 20) posY = 21;
          else if (posX >= world.screenWidth-43) posX = world.screenWidth-43;
          else if (posX <= 0) posX = 0;
          walking = false;
        }
      else move(dX, dY);

      // After the first frame, the frame advances every FRAME_DELAY calls.
      if (frameCounter == FRAME_DELAY) {
        frameCounter = 0;
        frameIndex++;
        frameIndex %= FRAME_SEQUENCES[direction].length;
      }
      frameCounter++;
    }
    else frameIndex = 0;
  }

  public int currentFrame() {
    return FRAME_SEQUENCES[direction][frameIndex];
  }

  void init(int X, int Y, String givenName, int givenLevel, int givenAge,
                 int givenMood, int givenHunger, int givenCleanliness, int givenHealth,
                 int givenMoney, int givenState, boolean givenCreated)
  {
    posX = X;
    posY = Y;
    name = givenName;
    level = givenLevel;
    age = givenAge;
    mood = givenMood;
    hunger = givenHunger;
    cleanliness = givenCleanliness;
    health = givenHealth;
    money = givenMoney;
    state = givenState;
    created = givenCreated;
  }

  void applyItem(int itemId) {
    // The loop does not stop at a match, so an id listed twice applies twice. Column 1 picks the
    // effect and column 6 holds the amount.
    for (int i = 0; i < world.shopItems.length; i++) {
      if (world.shopItems[i][0] == itemId) {
        if (world.shopItems[i][1] == 1) {
          hunger += world.shopItems[i][6];
          if (hunger >= MAX_STAT)
            hunger = MAX_STAT;
        }
        else if (world.shopItems[i][1] == 2) {
          cleanliness += world.shopItems[i][6];
          if (cleanliness >= MAX_STAT)
            cleanliness = MAX_STAT;
        }
        else if (world.shopItems[i][1] == 3) {
          // Column 7 is compared with health in hundreds, from 0 to 5 for health up to
          // MAX_HEALTH.
          if (world.shopItems[i][7] == (health/100)) {
            if (world.randomRange(1, 4) == 2) health = MAX_HEALTH;
            else health--;
          }
          else
          health--;
          if (health <= 0) {
            health = 0;
            world.screen = PetCanvas.SCREEN_LOADING;
            world.nextScreen = PetCanvas.SCREEN_DEAD;
          }
        }
      }
    }
  }

  void decayByMood(int mood) {
    // Mood is grouped by hundreds, so 399 falls under case 3. Cases 2 and 3 fall through into
    // case 1, which makes those moods cost 3 + 4 = 7 hunger per decay step.
    switch (mood/100) { //caused by mood
      case 2:
      case 3:
                              hunger -= 3;
                              if (hunger <= 0)
                                hunger = 0;
      case 1:
                hunger -= 4;
                if (hunger <= 0)
                  hunger = 0;
                break;
      case 4:
      case 5:
                hunger -= 2;
                if (hunger <= 0)
                  hunger = 0;
                break;
    }
    // Fullness outside the healthy band costs 1 health per decay step, or 4 when cleanliness is also
    // below MID_BOUND. Here death triggers only below zero, while item effects trigger it at zero.
    if ((hunger <= LOWER_BOUND) || (hunger >= UPPER_BOUND)) {
      health--;
      if (cleanliness < MID_BOUND)
        health -=3;
      if (health < 0) {
        health = 0;
        world.screen = PetCanvas.SCREEN_LOADING;
        world.nextScreen = PetCanvas.SCREEN_DEAD;
      }
    }
  }

  void decayCleanliness(int state) {
    switch (state) { //cleanliness decay by state
      case STATE_IDLE:
                cleanliness -= 2;
                break;
      case STATE_WORKING:
                cleanliness -= 3;
    }
    // States other than 1 and 2 do not drain cleanliness, but the clamp still runs.
    if (cleanliness <= 0) cleanliness = 0;
  }

  void updateExperience(int level) {
    // For example, level 2 needs 2*4 + 2 + 1 = 11 growth.
    int expToNext = 2 * level * level + level + 1;
    if (mood/100 == 5 || mood/100 == 4)
      growth += 3;
    else if (mood/100 == 3)
      growth += 2;
    else
      growth ++;
    if (growth >= expToNext)
      this.level++;//next level
    experienceToNext = expToNext - growth;
    if (experienceToNext <= 0) //if overflow
      experienceToNext = 2 * (level + 1) * (level + 1) + (level + 1) + 1 - growth;
  }

  void tick() {
    update();
    switch (state) {
      case STATE_WORKING:
                // While working, mood is forced into the 300 group, so each decay step takes
                // 7 hunger.
                mood = 399;
                if (workTime > 1800) {
                  workTime = 0;
                  state = 1;
                }
                      else workTime++;break;
    }
    if (decayTimer >= 300){
      decayByMood(mood);
      decayCleanliness(state);
      decayTimer = 0;}
    else decayTimer++;

    if (ageTimer > 1800){
      ageTimer = 0;
      age++;
      updateExperience(level);
    }
    else ageTimer++;
  }

  public void drawPet(Graphics g) {
    try {
      if (currentFrame() >= 0)
        world.drawSprite(g, posX, posY, 43, 43, currentFrame(), world.actorImage);
      else
        world.drawSpriteMirrored(g, posX, posY, 43, 43, Math.abs(currentFrame()), world.actorImage);
    }
    catch (Exception ex) {
      System.out.println("Err:" + ex + ":" + Math.abs(currentFrame()));
    }
  }
}
