package ca.ralmerix.attendantbellserver;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: Robolectric hosts the app as Android would. It opens the main screen, taps the button,
 * runs the service that the tap starts, and keeps the main looper turning for bell.seconds, printing
 * what the app shows as it changes. Run by the README's start command; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	private String shown = "";

	private void show(String what)
	{
		if (!what.equals(shown))
			System.out.println(what);
		shown = what;
	}

	@Test
	public void run() throws Exception
	{
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Button b = main.findViewById(R.id.thatbutton);
		b.performClick();
		ServiceController<ServerService> service = Bell.run(Bell.started());
		long end = System.currentTimeMillis() + 1000L * Long.getLong("bell.seconds", 120);
		int toasts = 0;
		AlertDialog dialog = null;
		while (System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Notification note = shadowOf(service.get()).getLastForegroundNotification();
			show("title: " + main.getTitle() + " | button: " + b.getText()
				+ " | notification: " + note.extras.getCharSequence(Notification.EXTRA_TEXT));
			if (ShadowToast.shownToastCount() > toasts)
			{
				toasts = ShadowToast.shownToastCount();
				System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
			}
			if (ShadowAlertDialog.getLatestAlertDialog() != dialog)
			{
				dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
				ListView list = dialog.findViewById(R.id.popthis);
				ListAdapter items = (list != null ? list : dialog.getListView()).getAdapter();
				for (int i = 0; i < items.getCount(); i++)
					System.out.println("dialog: " + items.getItem(i));
			}
			Thread.sleep(100);
		}
		b.performClick();
		service.destroy();
	}
}
