package src;

/**
 * Adds only three byte fields, and all behavior comes from AnimatedSprite.
 */
public final class Actor extends AnimatedSprite {
   
   byte state;
   byte substate;
   byte layer2;
   
   public Actor(GameCanvas gc) {
      super(gc);
   }
   
}
