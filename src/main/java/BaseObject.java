/**
 * Empty abstract base with only a protected constructor, which SpriteFrame extends.
 */
public abstract class BaseObject {
   protected BaseObject() {
   }
}
