public interface ExpiryListener
{
	/**
	 * Receives the value passed as ph to DelayTimer.setCountdown.
	 */
	void onExpired(int phraseIndex);
}
