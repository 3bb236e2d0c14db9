/**
 * A growing list of objects.
 */
public class EntityList {
    public Object[] elements = new Object[4];
    public int count = 0;

    /**
     * When the array is full it doubles before the element is stored, so the capacity goes 4, 8,
     * 16.
     */
    public void add(Object element) {
	if (count == elements.length) {
	    Object[] grown = new Object[count * 2];
	    BattleUtil.copyArray(elements, 0, grown, 0, count);
	    elements = grown;
	}
	elements[count++] = element;
    }

    /**
     * The later elements shift down one and the freed last slot is cleared; index must be below
     * count.
     */
    public void remove(int index) {
	BattleUtil.copyArray(elements, index + 1, elements, index, count - index - 1);
	elements[--count] = null;
    }
}
