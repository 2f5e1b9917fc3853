package ca.ralmerix.attendantbellserver;

/**
 * Receives a result by code: IabAsyncTask reports 0 with its result map, -1 with an exception, and
 * MainActivity.check_upgrade reports 34 with the upgrade state.
 */
public interface CallbackInterface
{
	boolean callback(int code, Object data);
}
