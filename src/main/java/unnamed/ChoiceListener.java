package unnamed;

/**
 * Receives the result of an SMS send from SmsSender: true when the message was sent.
 */
public interface ChoiceListener {
	void onChoice(boolean confirmed);
}
