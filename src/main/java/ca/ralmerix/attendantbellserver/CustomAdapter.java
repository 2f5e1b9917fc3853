package ca.ralmerix.attendantbellserver;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * The list of the rings dialogs: each row of the layout, a TextView, shows its entry's time text.
 */
public class CustomAdapter extends ArrayAdapter<LogEntry>
{
	public CustomAdapter(Context context, List<LogEntry> entries, int layout)
	{
		super(context, layout, entries);
	}
}
