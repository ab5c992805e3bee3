/*
 * Lets the user pick a reader from the shared ReaderManager list and returns its index with an
 * action code. onCreate resolves the current reader from the incoming index and subscribes to the
 * list's add, update and remove events. Every event, resume and tap ends in refreshList, which
 * replaces the mReaders snapshot that both the adapter and the click handler read. The observers
 * are removed in onDestroy because the shared list outlives the activity. Reader discovery runs
 * only between onResume and onPause.
 */
package com.uk.tsl.rfid;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.util.Observable;
import app.util.Observable.Observer;

import com.uk.tsl.rfid.asciiprotocol.device.Reader;
import com.uk.tsl.rfid.asciiprotocol.device.ReaderManager;
import com.uk.tsl.rfid.findatag.R;

import java.util.ArrayList;

/**
 * Lists the known readers and returns the one the user taps.
 *
 * In: {@link #EXTRA_DEVICE_INDEX} (optional) - the index of the current reader in the
 * ReaderManager's reader list.
 * Out (RESULT_OK): {@link #EXTRA_DEVICE_INDEX} - the index of the tapped reader in that list, and
 * {@link #EXTRA_DEVICE_ACTION} - {@link #DEVICE_CONNECT} when there is no current reader,
 * {@link #DEVICE_CHANGE} when another reader was tapped or {@link #DEVICE_DISCONNECT} when the
 * current one was tapped. Back gives RESULT_CANCELED.
 * The caller connects or disconnects the reader itself.
 */
public class DeviceListActivity extends AppCompatActivity
{
	/**
	 * Int extra: the index of a reader in ReaderManager.sharedInstance().getReaderList().list()
	 */
	public static final String EXTRA_DEVICE_INDEX = "com.uk.tsl.rfid.DeviceListActivity.EXTRA_DEVICE_INDEX";
	/**
	 * Int extra of the result: one of DEVICE_CONNECT, DEVICE_CHANGE or DEVICE_DISCONNECT
	 */
	public static final String EXTRA_DEVICE_ACTION = "com.uk.tsl.rfid.DeviceListActivity.EXTRA_DEVICE_ACTION";

	/** Connect to the chosen reader (there is no current one) */
	public static final int DEVICE_CONNECT = 1;
	/** Disconnect the current reader and connect to the chosen one */
	public static final int DEVICE_CHANGE = 2;
	/** Disconnect the current reader (it was chosen) */
	public static final int DEVICE_DISCONNECT = 3;

	private ListView mReaderListView;
	private TextView mEmptyTextView;
	private ReaderListAdapter mAdapter;

	/** The readers shown, a copy of the reader list taken on the UI thread */
	private ArrayList<Reader> mReaders = new ArrayList<Reader>();

	/** The reader that was current when the list opened, or null */
	private Reader mCurrentReader = null;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_device_list );

		// Back (or any other way out) gives no reader
		setResult( RESULT_CANCELED );

		// The default is -1 when the extra is absent. Any index outside the list, e.g. 5 for a
		// list of three readers, leaves mCurrentReader null, so a tap then yields DEVICE_CONNECT.
		int currentIndex = getIntent().getIntExtra( EXTRA_DEVICE_INDEX, -1 );
		ArrayList<Reader> readers = ReaderManager.sharedInstance().getReaderList().list();
		if( currentIndex >= 0 && currentIndex < readers.size() )
		{
			// The reader object is kept rather than the index, because positions shift as readers
			// come and go.
			mCurrentReader = readers.get( currentIndex );
		}

		mEmptyTextView = findViewById( R.id.device_list_empty );
		mReaderListView = findViewById( R.id.device_list );
		// The ListView shows this view by itself whenever the adapter reports zero rows.
		mReaderListView.setEmptyView( mEmptyTextView );
		mAdapter = new ReaderListAdapter();
		mReaderListView.setAdapter( mAdapter );
		mReaderListView.setOnItemClickListener( mReaderClickListener );

		// Subscribed before the first refreshList, so a change arriving after this point still
		// triggers a redraw.
		ReaderManager.sharedInstance().getReaderList().readerAddedEvent().addObserver( mReaderListObserver );
		ReaderManager.sharedInstance().getReaderList().readerUpdatedEvent().addObserver( mReaderListObserver );
		ReaderManager.sharedInstance().getReaderList().readerRemovedEvent().addObserver( mReaderListObserver );

		refreshList();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Without these calls the shared list would keep referencing this finished activity and
		// keep posting refreshes to it.
		ReaderManager.sharedInstance().getReaderList().readerAddedEvent().deleteObserver( mReaderListObserver );
		ReaderManager.sharedInstance().getReaderList().readerUpdatedEvent().deleteObserver( mReaderListObserver );
		ReaderManager.sharedInstance().getReaderList().readerRemovedEvent().deleteObserver( mReaderListObserver );
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Look for readers while the list is shown (the calling activity stopped that when it paused)
		ReaderManager.sharedInstance().onResume();
		// refreshList shows at once whatever is already known; readers discovered later arrive
		// through mReaderListObserver.
		ReaderManager.sharedInstance().updateList();
		refreshList();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		ReaderManager.sharedInstance().onPause();
	}

	/**
	 * Copies the reader list and redraws. Runs on the UI thread.
	 */
	private void refreshList()
	{
		// Working on a copy keeps adapter positions stable between redraws while the shared list
		// changes; taps are mapped back to the live list by reader identity.
		mReaders = new ArrayList<Reader>( ReaderManager.sharedInstance().getReaderList().list() );
		mAdapter.notifyDataSetChanged();

		// Mark the current reader
		mReaderListView.clearChoices();
		int currentPosition = mReaders.indexOf( mCurrentReader );
		if( currentPosition >= 0 )
		{
			mReaderListView.setItemChecked( currentPosition, true );
		}
	}

	/**
	 * Readers are added, updated and removed from other threads, so the list is redrawn on the UI thread
	 */
	private Observer<Reader> mReaderListObserver = new Observer<Reader>()
	{
		@Override
		public void update( Observable<? extends Reader> observable, Reader reader )
		{
			// update may be called on any thread, and views may only be touched on the UI thread,
			// so the redraw is posted there.
			runOnUiThread( new Runnable()
			{
				@Override
				public void run()
				{
					refreshList();
				}
			});
		}
	};

	private AdapterView.OnItemClickListener mReaderClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick( AdapterView<?> parent, View view, int position, long id )
		{
			// position indexes the snapshot, which is the list the user actually saw.
			Reader chosenReader = mReaders.get( position );
			// The caller looks the reader up by its index in the live list
			int index = ReaderManager.sharedInstance().getReaderList().list().indexOf( chosenReader );
			// The reader left the live list after the last redraw. The tap is ignored and the list
			// redrawn, so no stale index is returned.
			if( index < 0 )
			{
				// The reader has just gone
				refreshList();
				return;
			}

			int action;
			// Worked example with current reader A: tapping A gives DEVICE_DISCONNECT (3) and
			// tapping B gives DEVICE_CHANGE (2). With no current reader, any tap gives
			// DEVICE_CONNECT (1). The comparison is by identity.
			if( mCurrentReader == null )
			{
				action = DEVICE_CONNECT;
			}
			else if( chosenReader == mCurrentReader )
			{
				action = DEVICE_DISCONNECT;
			}
			else
			{
				action = DEVICE_CHANGE;
			}

			Intent result = new Intent();
			// This index belongs to the live list at the moment of the tap, so it only stays
			// meaningful while that list is unchanged.
			result.putExtra( EXTRA_DEVICE_INDEX, index );
			result.putExtra( EXTRA_DEVICE_ACTION, action );
			setResult( RESULT_OK, result );
			finish();
		}
	};

	/**
	 * One row per reader: its name, its info line and whether it is connected
	 */
	private class ReaderListAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return mReaders.size();
		}

		@Override
		public Object getItem( int position )
		{
			return mReaders.get( position );
		}

		@Override
		public long getItemId( int position )
		{
			// The position doubles as the id, so ids are not stable across refreshes.
			return position;
		}

		@Override
		public View getView( int position, View convertView, ViewGroup parent )
		{
			// A recycled row is reused when offered. Every text field is set below, so no text
			// from a previous reader remains.
			View row = convertView;
			if( row == null )
			{
				row = LayoutInflater.from( DeviceListActivity.this ).inflate( R.layout.device_list_row, parent, false );
			}

			Reader reader = mReaders.get( position );

			TextView nameTextView = row.findViewById( R.id.device_list_row_name );
			TextView infoTextView = row.findViewById( R.id.device_list_row_info );
			TextView statusTextView = row.findViewById( R.id.device_list_row_status );

			nameTextView.setText( reader.getDisplayName() );
			String info = reader.getDisplayInfoLine();
			String transport = reader.getDisplayTransportLine();
			// Joins the two lines. Info "A" and transport "B" give "A", a newline, then "B". An
			// empty info gives just "B", and an empty transport leaves the info unchanged.
			if( transport.length() != 0 )
			{
				info = info.length() != 0 ? info + "\n" + transport : transport;
			}
			infoTextView.setText( info );

			String status = getString( reader.isConnected() ? R.string.dl_reader_connected : R.string.dl_reader_not_connected );
			// Identity comparison, the same way the click handler tells the current reader apart.
			if( reader == mCurrentReader )
			{
				// dl_reader_current is a format string that takes the connected or not-connected
				// text as its argument.
				status = getString( R.string.dl_reader_current, status );
			}
			statusTextView.setText( status );

			return row;
		}
	}
}
