/*
 * Finds the EPC format of tags read by the shared reader connection and saves matching search
 * settings to the default shared preferences. onResume subscribes to commander state broadcasts
 * and adds an inventory responder, and it sends a fixed setup configuration when the reader is
 * connected. For each inventory response, the first tag is matched against the recognisers in
 * order. A match is stored in mEpcRecogniser, written to preferences and shown through a Handler
 * post. The result stays RESULT_CANCELED until a tag is recognised, and onPause removes the
 * responder and the broadcast subscription.
 */
package com.uk.tsl.rfid.tagfinder;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.uk.tsl.rfid.asciiprotocol.AsciiCommander;
import com.uk.tsl.rfid.asciiprotocol.commands.InventoryCommand;
import com.uk.tsl.rfid.asciiprotocol.commands.SwitchActionCommand;
import com.uk.tsl.rfid.asciiprotocol.device.ConnectionState;
import com.uk.tsl.rfid.asciiprotocol.enumerations.QAlgorithm;
import com.uk.tsl.rfid.asciiprotocol.enumerations.TriState;
import com.uk.tsl.rfid.asciiprotocol.responders.ICommandResponseLifecycleDelegate;
import com.uk.tsl.rfid.asciiprotocol.responders.ITransponderReceivedDelegate;
import com.uk.tsl.rfid.asciiprotocol.responders.TransponderData;
import com.uk.tsl.rfid.findatag.R;
import com.uk.tsl.rfid.tagfinder.findmodel.EncodingType;
import com.uk.tsl.rfid.tagfinder.findmodel.InputRecognisers.AbstractTagEpcRecogniser;
import com.uk.tsl.rfid.tagfinder.findmodel.InputRecognisers.AsciiTagEpcRecogniser;
import com.uk.tsl.rfid.tagfinder.findmodel.InputRecognisers.GraiTagEpcRecogniser;
import com.uk.tsl.rfid.tagfinder.findmodel.InputRecognisers.HexTagEpcRecogniser;
import com.uk.tsl.rfid.tagfinder.findmodel.InputRecognisers.SgtinTagEpcRecogniser;
import com.uk.tsl.rfid.tagfinder.findmodel.TargetIdentifiers.IGs1CompanyPrefixProvider;
import com.uk.tsl.rfid.tagfinder.findmodel.TargetIdentifiers.IGs1TagEpcInformationProvider;
import com.uk.tsl.util.BackgroundExecutor;

/*
	Activity for automatically determining the encoding type of the tags being read so that Settings can be updated appropriately
*/
public class AutoConfigActivity extends AppCompatActivity
{

  // Message received from the AsciiCommander
  private BroadcastReceiver mAsciiCommanderMessageReceiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // Only a CONNECTED state leads to action; any other state change broadcast is ignored here
      // and does not refresh the view.
      if (getCommander().getConnectionState() == ConnectionState.CONNECTED)
      {
        configureDevice();
      }
    }
  };

  /**
   * Builds the setup commands and sends them on the BackgroundExecutor instead of the calling
   * thread; it does nothing if the commander is not connected when called.
   */
  private void configureDevice()
  {
    if (getCommander().isConnected())
    {
      // Set the reader configuration to known values

      BackgroundExecutor.getInstance().execute(new Runnable()
      {
        @Override
        public void run()
        {
          boolean deviceConfigured = false;

          // The loop makes one pass either way: success sets the flag, and an exception breaks out
          // with it still false.
          while (deviceConfigured == false)
          {
            try
            {
              // Configure with a known, usable configuration
              InventoryCommand setupCommand = new InventoryCommand();

              // Resetting parameters first makes the values set below apply on top of the reader's
              // defaults rather than on whatever an earlier screen left configured.
              setupCommand.setResetParameters(TriState.YES);

              setupCommand.setTakeNoAction(TriState.YES);
              setupCommand.setOutputPower(2);
              // With a fixed Q of 3, the Gen2 anticollision scheme uses 2^3 = 8 slots per
              // inventory round.
              setupCommand.setQAlgorithm(QAlgorithm.FIXED);
              setupCommand.setQValue(3);

              getCommander().executeCommand(setupCommand);

              // Also reset the switch actions
              SwitchActionCommand switchOnCommand = new SwitchActionCommand();
              switchOnCommand.setResetParameters(TriState.YES);
              getCommander().executeCommand(switchOnCommand);

              // Reached only when both commands run without throwing. An exception ends the
              // attempt, and the failure is logged below.
              deviceConfigured = true;
            }
            catch (Exception e)
            {
              // The exception itself is not logged; only the message below is.
              break;
            }
          }

          if (!deviceConfigured)
          {
            Log.e("AutoConfigActivity", "Unable to configure device for scanning!!!");
          }
        }
      });
    }
  }

  /**
   * Created in onCreate, so it posts to the thread that ran onCreate, which is the main thread.
   * Responder callbacks use it to touch views.
   */
  private Handler mHandler;


  /**
   * Added to the commander in onResume and removed in onPause, so tag callbacks only arrive while
   * this screen is in the foreground.
   */
  private InventoryCommand mInventoryResponder;

  // The recogniser used on the last read tag
  private AbstractTagEpcRecogniser mEpcRecogniser;

  private TextView mMessageTextView;
  private LinearLayout mEncodingTypeRow;
  private TextView mEncodingTypeTextView;
  private LinearLayout mCompanyPrefixRow;
  private TextView mCompanyPrefixTextView;
  private LinearLayout mEpcFilterRow;
  private TextView mEpcFilterTextView;
  /**
   * Replaced by updateFilterTypes each time before it is indexed, because SGTIN, GRAI and other
   * encodings use different title arrays.
   */
  private String[] mFilterTypes;
  /**
   * Reset when each inventory response begins and set after its first transponder, so only one tag
   * per response is examined.
   */
  private boolean mTagSeen;
  private boolean mWasTagSeen;


  // Support for multiple EPC formats
  private static final AbstractTagEpcRecogniser[] sTagRecognisers = new AbstractTagEpcRecogniser[]{new SgtinTagEpcRecogniser(), new GraiTagEpcRecogniser(), new AsciiTagEpcRecogniser(), new HexTagEpcRecogniser()};

  /**
   * Get the first recogniser that works on the specified EPC
   *
   * @param epcValue a string representing the EPC
   * @return the recogniser to use for this format of EPC
   */
  private AbstractTagEpcRecogniser recogniseTagEpc(String epcValue)
  {
    // Stays null when no recogniser accepts the EPC; the caller then keeps whatever recogniser was
    // set before.
    AbstractTagEpcRecogniser result = null;
    for (AbstractTagEpcRecogniser recogniser : sTagRecognisers)
    {
      if (recogniser.isRecognised(epcValue))
      {
        result = recogniser;
        break;
      }
    }
    return result;
  }


  /**
   * Touches views, so it runs on the main thread, either directly from onResume or posted by
   * updateViewOnUIThread. Message priority: not connected wins, then no tag yet, then updated. For
   * example, a connected reader with no recognised tag shows the no-tag text.
   */
  private void updateEncodingView()
  {
    int messageId;

    if (getCommander().isConnected())
    {
      if (mEpcRecogniser == null)
      {
        messageId = R.string.instructions_auto_config_no_tag_text;
        this.mMessageTextView.setText(getString(messageId));
      }
      else
      {
        messageId = R.string.instructions_auto_config_updated_text;
        this.mMessageTextView.setText(getString(messageId));
      }

    }
    else
    {
      messageId = R.string.instructions_auto_config_not_connected_text;
      this.mMessageTextView.setText(getString(messageId));
    }

    this.mEncodingTypeTextView.setText(mEpcRecogniser == null? getString(R.string.default_empty_value_text): mEpcRecogniser.encodingType().getDescription());

    final boolean showFilterType = mEpcRecogniser instanceof IGs1TagEpcInformationProvider;
    // INVISIBLE rather than GONE keeps the row's space in the layout when the recogniser has no
    // GS1 filter value.
    mEpcFilterRow.setVisibility(showFilterType ? View.VISIBLE : View.INVISIBLE);
    if (showFilterType)
    {

      // Set the appropriate filter type names
      final IGs1TagEpcInformationProvider specialisedRecogniser = (IGs1TagEpcInformationProvider) mEpcRecogniser;
      // Must come before the lookup below so that the index refers to the title array for this
      // encoding type.
      updateFilterTypes(mEpcRecogniser.encodingType());
      // filterValue must be a decimal string within the array's bounds; for example, "3" shows
      // mFilterTypes[3].
      final int filterIndex = Integer.parseInt(specialisedRecogniser.filterValue());
      mEpcFilterTextView.setText(mFilterTypes[filterIndex]);
    }

    final boolean showCompanyPrefix = mEpcRecogniser instanceof IGs1CompanyPrefixProvider;
    mCompanyPrefixRow.setVisibility(showCompanyPrefix ? View.VISIBLE : View.INVISIBLE);
    if (showCompanyPrefix)
    {
      final IGs1CompanyPrefixProvider specialisedRecogniser = (IGs1CompanyPrefixProvider) mEpcRecogniser;
      mCompanyPrefixTextView.setText(specialisedRecogniser.gs1CompanyPrefix());
    }
  }

  /**
   * Update the filter preference values for the EncodingType provided
   */
  private void updateFilterTypes(EncodingType encodingType)
  {
    final Resources resources = getResources();

    // SGTIN_96 and GRAI_96 each have their own filter titles; every other encoding uses the
    // generic list.
    if (encodingType.equals(EncodingType.SGTIN_96))
    {
      mFilterTypes = resources.getStringArray(R.array.pref_epc_filter_sgtin_titles);
    }
    else if (encodingType.equals(EncodingType.GRAI_96))
    {
      mFilterTypes = resources.getStringArray(R.array.pref_epc_filter_grai_titles);
    }
    else
    {
      mFilterTypes = resources.getStringArray(R.array.pref_epc_filter_titles);
    }
  }

  /**
   * Runs on the thread that delivers transponder callbacks, once for every recognised tag, so a
   * later tag overwrites settings saved from an earlier one. Keys for filter and company prefix
   * are only written when the recogniser provides them, leaving older values in place otherwise.
   */
  private void updatePreferences()
  {
    if (mEpcRecogniser != null)
    {
      SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();

      prefsEditor.putString("identifier_type_v1.3", mEpcRecogniser.encodingType().getDescription());

      prefsEditor.putInt("pref_key_search_type", mEpcRecogniser.defaultSearchType().getIndex());

      // Specialised recognisers may need to set filter values
      if (mEpcRecogniser instanceof IGs1TagEpcInformationProvider)
      {
        IGs1TagEpcInformationProvider specialisedRecogniser = (IGs1TagEpcInformationProvider) mEpcRecogniser;
        prefsEditor.putString("pref_key_epc_filter", specialisedRecogniser.filterValue());
      }
      // GS1 company prefix
      if (mEpcRecogniser instanceof IGs1CompanyPrefixProvider)
      {
        IGs1CompanyPrefixProvider specialisedRecogniser = (IGs1CompanyPrefixProvider) mEpcRecogniser;
        prefsEditor.putString("pref_key_gs1_company_prefix", specialisedRecogniser.gs1CompanyPrefix());
      }

      // commit writes synchronously and returns a success flag, which is ignored here.
      prefsEditor.commit();

      // Only reached after a recognised tag, so the caller sees RESULT_OK only if at least one
      // tag's format was identified.
      setResult(Activity.RESULT_OK);
    }
  }

  private void updateViewOnUIThread()
  {
    // Posting moves the view update off the callback thread onto the Handler's thread.
    mHandler.post(new Runnable()
    {
      @Override
      public void run()
      {
        updateEncodingView();
      }
    });
  }

  // ===========================================================================
  // Shared Methods
  // ===========================================================================

  /**
   * Get the shared instance of the AsciiCommander
   *
   * @return the shared instance
   */
  protected AsciiCommander getCommander()
  {
    // Every call returns the same shared commander, so the responder and the broadcast receiver
    // both deal with one connection.
    return AsciiCommander.sharedInstance();
  }


  // ===========================================================================
  // Lifecycle Methods
  // ===========================================================================

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_auto_config);

    // Set up the action bar
    ActionBar ab = this.getSupportActionBar();
    if (ab != null)
    {
      ab.hide();
    }

    // Default is failure
    setResult(Activity.RESULT_CANCELED);

    // Must be created before the responder delegates can fire, since they post through it.
    mHandler = new Handler();

    mMessageTextView = this.findViewById(R.id.auto_config_message);
    mEncodingTypeRow = this.findViewById(R.id.auto_config_encoding_type_row);
    mEncodingTypeTextView = this.findViewById(R.id.auto_config_encoding_type_value);
    mCompanyPrefixRow = this.findViewById(R.id.auto_config_company_prefix_row);
    mCompanyPrefixTextView = this.findViewById(R.id.auto_config_company_prefix_value);
    mEpcFilterRow = this.findViewById(R.id.auto_config_filter_row);
    mEpcFilterTextView = this.findViewById(R.id.auto_config_filter_value);

    // Create a inventory command responder that takes over the processing of UHF tags
    mInventoryResponder = new InventoryCommand();
    // Lets this responder handle inventory responses to commands that were not sent through it.
    mInventoryResponder.setCaptureNonLibraryResponses(true);

    // Opportunity to update the screen once the inventory response has arrived
    mInventoryResponder.setResponseLifecycleDelegate(new ICommandResponseLifecycleDelegate()
    {

      @Override
      public void responseBegan()
      {
        // Clearing the flag per response means the first tag of each new response is examined
        // again.
        mTagSeen = false;
      }

      @Override
      public void responseEnded()
      {
        // When a response had no tags, the view is still refreshed. When a tag was seen but not
        // recognised, no refresh happens at all.
        if (!mTagSeen)
        {
          updateViewOnUIThread();
        }
      }
    });

    mInventoryResponder.setTransponderReceivedDelegate(new ITransponderReceivedDelegate()
    {
      @Override
      public void transponderReceived(TransponderData t, boolean moreAvailable)
      {
        // Only the first tag of each response is used

        if (!mTagSeen)
        {
          String epcValue = t.getEpc();

          AbstractTagEpcRecogniser newRecogniser = recogniseTagEpc(epcValue);
          if (newRecogniser != null)
          {
            mEpcRecogniser = newRecogniser;
            updatePreferences();
            updateViewOnUIThread();
          }
          // Set even for an unrecognised EPC, so the remaining tags in the same response are
          // skipped.
          mTagSeen = true;
        }
      }
    });

    // Clear the encoding type until the first Tag is read to trigger this change
    mEpcRecogniser = null;
  }

  @SuppressWarnings("deprecation")
  @Override
  public synchronized void onPause()
  {
    super.onPause();

    // Removing the responder stops tag handling and preference writes while the screen is paused.
    getCommander().removeResponder(mInventoryResponder);

    // Stop listening for commander state changes
    LocalBroadcastManager.getInstance(this).unregisterReceiver(this.mAsciiCommanderMessageReceiver);
  }

  @SuppressWarnings("deprecation")
  @Override
  public synchronized void onResume()
  {
    super.onResume();

    // Listen for commander state changes
    LocalBroadcastManager.getInstance(this).registerReceiver(mAsciiCommanderMessageReceiver, new IntentFilter("TSLAsciiCommanderStateChangedNotification"));

    // Enable tag responses
    getCommander().addResponder(mInventoryResponder);

    // The state broadcast only arrives on later changes, so an already connected reader must be
    // configured here.
    if (getCommander().getConnectionState() == ConnectionState.CONNECTED)
    {
      configureDevice();
    }

    // Refreshes the message so that it reflects the connection state at the time the screen
    // resumes.
    updateEncodingView();

  }

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    // Only calls super; mEpcRecogniser is not saved, so a recreated activity starts again with no
    // recognised format.
    super.onSaveInstanceState(outState);
  }
}
