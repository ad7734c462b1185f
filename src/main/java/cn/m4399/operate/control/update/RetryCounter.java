package cn.m4399.operate.control.update;

/**
 * Retry counter, count each activity, and decide whether to retry.
 * 
 */
public class RetryCounter {

	private final int maxRetries;
	private int retryCount;

	public RetryCounter(int maxRetries) {
		this.maxRetries = maxRetries;
	}

	public RetryCounter() {
		this(20);
	}

	public boolean canRetry() {
		return retryCount <= maxRetries;
	}

	public void incrementRetry() {
		retryCount++;
	}
}
