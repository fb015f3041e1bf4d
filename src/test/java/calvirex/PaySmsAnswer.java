package calvirex;

/** Lets a test, and only a test, make the SMS billing stand-in answer paid ("2") or unpaid ("3") */
public final class PaySmsAnswer {

	private PaySmsAnswer() {
	}

	/**
	 * Later billing requests get this answer: "2" paid, "3" unpaid.
	 */
	public static void set(String answer) {
		bwPaySMS.answer = answer;
	}
}
