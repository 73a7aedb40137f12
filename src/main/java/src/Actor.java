/*
 * An animated sprite that also stores a destination map, an entrance and a span value.
 */
package src;

public final class Actor extends AnimatedSprite {
   
   byte destMap;
   byte destEntrance;
   byte span;
   
   public Actor(GameCanvas gc) {
      super(gc);
   }
   
}
