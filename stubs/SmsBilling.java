/**
 * Stand-in for the SMS billing service behind BattleUtil.hasFlag: no operator can be reached here,
 * so every payment answers unpaid. Only a test's own call may set paid.
 */
public class SmsBilling {
    static boolean paid = false;

    public static boolean pay(int code) {
	return paid;
    }
}
