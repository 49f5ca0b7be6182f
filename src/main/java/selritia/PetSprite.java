package selritia;

import javax.microedition.lcdui.Graphics;

public class PetSprite {

  static final short MAX_STAT = 3000; //fullness and energy
  static final short UPPER_BOUND = 1800; //upper bound of healthy fullness
  static final short LOWER_BOUND = 720; //lower bound of healthy fullness
  static final short MID_BOUND = 1080; //energy below which health drops faster
  static final short MIN_STAT = 720;
  static final short MAX_COUNTER = 599; //maximum health

  static final int ACTION_IDLE = 1;
  static final int ACTION_PLAY = 2;
  static final int ACTION_EAT = 3;

  //these hold which animation cells to use, and in what order
  static final byte[] WALK_LEFT_FRAMES   = {0,1,0,2};
  static final byte[] WALK_RIGHT_FRAMES  = {6,7,6,8};
  static final byte[] JUMP_FRAMES        = {4,5};
  static final byte[] ANIMATION_CYCLE    = {0,0,3,3,1,1,2,2,4,4,5,5};

  static final byte[] BLINK_FRAMES      = {0,1,2,1};
  /**
   * Rows are indexed by direction (0 up, 1 down, 2 left, 3 right). A negative cell is drawn
   * mirrored, using its absolute value.
   */
  public static final int[][] FRAME_SEQUENCES = {{6,7,6,8}, {0,1,0,2}, {-3,-4,-3,-5}, {3,4,3,5}};

  private static final int FRAME_DELAY = 4;
  
  int decayTimer; //timer for stat decay
  int counter;
  int stateTimer; //timer for the current state
  SelriTiaCanvas world;
  String title = "酷鼠宝贝";
  int age;
  int level;
  int experience;//exptolevelup = 2 * level^2 + level + 1
  int experienceToNext;
  
  //attributes
  int pose;
  int fullness;
  int energy;
  int health;//when 0 state lower than required or overfull for too long pet dies
  int lastAction;

  int ageTimer; //timer for age
  int frameIndex;
  int state;
  boolean flipped;

  int lastFrame = -1;
  int posX, posY, spare;
  private int frameCounter;
  private int tickCounter;
  int reserve;
  int direction;
  int extra;

  int pending;
  boolean paused;
  boolean needsUpdate;

  public PetSprite(SelriTiaCanvas owner) {
    world = owner;
    state = ACTION_IDLE;
    direction = 1;
    frameIndex = 0;
    posX = 66;
    posY = 50;
  }

  public void update() {
    // The pet stands still for ticks 11 to 24, then picks a new direction.
    if ((tickCounter > 10) && (tickCounter < 25))
      needsUpdate = false;

    if ((tickCounter >= 25) && (!needsUpdate)) {
      direction = world.randomInt(4);
      needsUpdate = true;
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

    if (needsUpdate) {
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
          needsUpdate = false;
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

  void loadState(int X, int Y, String givenTitle, int givenLevel, int givenAge,
                 int givenLastAction, int givenFullness, int givenEnergy, int givenHealth,
                 int givenPose, int givenState, boolean givenFlip)
  {
    posX = X;
    posY = Y;
    title = givenTitle;
    level = givenLevel;
    age = givenAge;
    lastAction = givenLastAction;
    fullness = givenFullness;
    energy = givenEnergy;
    health = givenHealth;
    pose = givenPose;
    state = givenState;
    flipped = givenFlip;
  }

  void applyItemEffects(int itemId) {
    // The loop does not stop at a match, so an id listed twice applies twice. Column 1 picks the
    // effect and column 6 holds the amount.
    for (int i = 0; i < world.itemTable.length; i++) {
      if (world.itemTable[i][0] == itemId) {
        if (world.itemTable[i][1] == 1) {
          fullness += world.itemTable[i][6];
          if (fullness >= MAX_STAT)
            fullness = MAX_STAT;
        }
        else if (world.itemTable[i][1] == 2) {
          energy += world.itemTable[i][6];
          if (energy >= MAX_STAT)
            energy = MAX_STAT;
        }
        else if (world.itemTable[i][1] == 3) {
          // Column 7 is compared with health in hundreds, from 0 to 5 for health up to
          // MAX_COUNTER.
          if (world.itemTable[i][7] == (health/100)) {
            if (world.randomRange(1, 4) == 2) health = MAX_COUNTER;
            else health--;
          }
          else
          health--;
          if (health <= 0) {
            health = 0;
            world.state = 13;
            world.nextState = 11;
          }
        }
      }
    }
  }

  void decayByAction(int action) {
    // Actions are grouped by hundreds, so 399 falls under case 3. Cases 2 and 3 fall through into
    // case 1, which makes those actions cost 3 + 4 = 7 fullness per decay step.
    switch (action/100) { //caused by last action
      case 2:
      case 3:
                              fullness -= 3;
                              if (fullness <= 0)
                                fullness = 0;
      case 1:
                fullness -= 4;
                if (fullness <= 0)
                  fullness = 0;
                break;
      case 4:
      case 5:
                fullness -= 2;
                if (fullness <= 0)
                  fullness = 0;
                break;
    }
    // Fullness outside the healthy band costs 1 health per decay step, or 4 when energy is also
    // below MID_BOUND. Here death triggers only below zero, while item effects trigger it at zero.
    if ((fullness <= LOWER_BOUND) || (fullness >= UPPER_BOUND)) {
      health--;
      if (energy < MID_BOUND)
        health -=3;
      if (health < 0) {
        health = 0;
        world.state = 13;
        world.nextState = 11;
      }
    }
  }

  void decayEnergy(int stat) {
    switch (stat) { //energy decay by state
      case 1: //idle
                energy -= 2;
                break;
      case 2: //play
                energy -= 3;
    }
    // States other than 1 and 2 do not drain energy, but the clamp still runs.
    if (energy <= 0) energy = 0;
  }

  void updateExperience(int level) {
    // For example, level 2 needs 2*4 + 2 + 1 = 11 experience.
    int expToNext = 2 * level * level + level + 1;
    if (lastAction/100 == 5 || lastAction/100 == 4)
      experience += 3;
    else if (lastAction/100 == 3)
      experience += 2;
    else
      experience ++;
    if (experience >= expToNext)
      this.level++;//next level
    experienceToNext = expToNext - experience;
    if (experienceToNext <= 0) //if overflow
      experienceToNext = 2 * (level + 1) * (level + 1) + (level + 1) + 1 - experience;
  }

  void updateState() {
    update();
    switch (state) {
      case 2: 
                // While playing, lastAction is forced into the 300 group, so each decay step takes
                // 7 fullness.
                lastAction = 399;
                if (stateTimer > 1800) {
                  stateTimer = 0;
                  state = 1;
                }
                      else stateTimer++;break;
    }
    if (decayTimer >= 300){
      decayByAction(lastAction);
      decayEnergy(state);
      decayTimer = 0;}
    else decayTimer++;

    if (ageTimer > 1800){
      ageTimer = 0;
      age++;
      updateExperience(level);
    }
    else ageTimer++;
  }

  public void draw(Graphics g) {
    try {
      if (currentFrame() >= 0)
        world.drawSprite(g, posX, posY, 43, 43, currentFrame(), world.actorImage);
      else
        world.drawMirroredSprite(g, posX, posY, 43, 43, Math.abs(currentFrame()), world.actorImage);
    }
    catch (Exception ex) {
      System.out.println("Err:" + ex + ":" + Math.abs(currentFrame()));
    }
  }
}
