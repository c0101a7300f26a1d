public interface ExpiryListener
{
	/**
	 * Receives the id passed to DelayTimer.setCountdown.
	 */
	void onExpired(int id);
}
