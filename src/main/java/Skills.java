/**
 * Keeps three skill values, each starting at 1 after reset. addValue raises a value but never
 * above 10, while setValue stores any number, and total sums all three. reset and restoreValues
 * both refresh savedValues with a snapshot of the current values. restoreValues first copies
 * restoreSource into values, so restoreSource must hold at least three entries before it is
 * called.
 */
class Skills implements GameSounds {
   int bonusC;
   int[] values;
   int bonusB;
   int[] restoreSource;
   int bonusA;
   int bonusE;
   int bonusD;
   int level;
   boolean winner;
   GameCanvas2 owner;
   int[] savedValues;

	Skills(GameCanvas2 owner) {
      this.owner = owner;
      this.values = new int[3];
      this.reset();
   }

	void setAll(int first, int second, int third) {
      this.setValue(0, first);
      this.setValue(1, second);
      this.setValue(2, third);
   }

	void setValue(int index, int value) {
      this.values[index] = value;
   }

	void addValue(int index, int amount) {
      this.values[index] = Math.min(10, this.values[index] + amount);
   }

	void reset() {
      this.setAll(1, 1, 1);
      this.savedValues = this.copyValues();
   }

	int total() {
      int sum = 0;

      for(int i = 0; i < 3; ++i) {
         sum += this.values[i];
      }

      return sum;
   }

	int[] copyValues() {
      int[] copy = new int[3];
      System.arraycopy(this.values, 0, copy, 0, 3);
      return copy;
   }

	void restoreValues() {
      System.arraycopy(this.restoreSource, 0, this.values, 0, 3);
      this.savedValues = this.copyValues();
   }
}
