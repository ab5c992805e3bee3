/*
 * Shows the connected reader's name, serial numbers, firmware versions, clock and battery level,
 * and lets the user email those details to support. Values come from a DeviceStatusModel that must
 * be supplied through setModel before onResume runs. onResume gives the model a handler, redraws,
 * and asks for fresh status. The model then posts notification messages that redraw single groups
 * of fields, until a completion message clears the "please wait" toast, informs the host activity
 * and redraws everything. Whenever the commander is missing or not connected, each field shows a
 * placeholder instead of the model's value.
 */
package com.uk.tsl.rfid.tagfinder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.uk.tsl.rfid.FragmentBase;
import com.uk.tsl.rfid.asciiprotocol.AsciiCommander;
import com.uk.tsl.rfid.asciiprotocol.commands.BatteryStatusCommand;
import com.uk.tsl.rfid.asciiprotocol.commands.DateTimeCommand;
import com.uk.tsl.rfid.asciiprotocol.commands.VersionInformationCommand;
import com.uk.tsl.rfid.findatag.R;
import com.uk.tsl.rfid.tagfinder.devicestatusmodel.DeviceStatusModel;
import com.uk.tsl.util.WeakRefHandler;

import java.text.SimpleDateFormat;

public class DeviceFragment extends FragmentBase
{

    /**
     * Callbacks the host activity has to implement; onAttach casts the activity to this type and
     * rejects hosts that do not.
     */
    public static interface DeviceStatusFragmentListener
    {
        void onStatusUpdated();
        void onDeviceStatusFragmentStopped();
    }

    /**
     * Taken from the host activity in onAttach; told when a full status refresh completes and when
     * this fragment stops.
     */
    private DeviceStatusFragmentListener mDeviceStatusFragmentListener;
    /**
     * Holds the version, date/time and battery results; onResume and the update methods use it
     * without a null check, so setModel must be called first.
     */
    private DeviceStatusModel mModel;
    /**
     * The last toast shown by this fragment, kept so clearRefreshMessage can cancel it before it
     * times out.
     */
    private Toast mToast;
    /**
     * Obtained from the FindActivity host in onCreateView; getDisplayValue and the update methods
     * treat a null commander as not connected.
     */
    private AsciiCommander mCommander;
    private ImageView mDeviceImageView;
    private TextView mDeviceNameTextView;
    private TextView mSerialNumberTextView;
    private TextView mRadioSerialNumberTextView;
    private TextView mAntennaSerialNumberTextView;
    private TextView mFirmwareTextView;
    private TextView mBootloaderTextView;
    private TextView mRadioFirmwareTextView;
    private TextView mRadioBootloaderTextView;
    private TextView mDateTextView;
    private TextView mTimeTextView;
    private TextView mBatteryTextView;

    private Button mSupportEmailButton;

    protected DeviceStatusModel getModel()
    {
        return mModel;
    }

    /**
     * @param model the model to set
     */
    protected void setModel(DeviceStatusModel model)
    {
        this.mModel = model;
    }

    /**
     * Ensure that any displayed "please wait" message is removed
     */
    private void clearRefreshMessage()
    {
        // Nulling the field after cancelling lets every update method call this repeatedly without
        // effect, so the toast goes as soon as any status value arrives.
        if (null != mToast)
        {
            mToast.cancel();
            mToast = null;
        }
    }

    private String getDisplayValue(final String strValue)
    {
        return getDisplayValue(strValue, getString(R.string.default_empty_value_text));
    }

    /**
     * Returns the default unless the value is non-null and the reader is connected, so values the
     * model still holds from an earlier connection are hidden; for example "1234" while
     * disconnected is shown as the default text.
     */
    private String getDisplayValue(final String strValue, final String defaultValue)
    {
        String result = defaultValue;
        boolean connected = (mCommander != null) && mCommander.isConnected();
        if (null == strValue || !connected)
        {
            // Use the passed in default value
        }
        else
        {
            result = strValue;
        }
        return result;
    }

    private void sendSupportEmail()
    {
        // Without a connected reader, a long toast asks for a device instead of composing an
        // email.
        if (mCommander.isConnected())
        {
            PackageManager packageManager = getActivity().getApplicationContext().getPackageManager();
            ApplicationInfo applicationInfo = null;
            PackageInfo packageInfo = null;
            // Failures looking up the package are ignored; the label then falls back to a fixed
            // name and the version to "(unknown)".
            try
            {
                ApplicationInfo info = packageManager.getApplicationInfo(getActivity().getPackageName(), 0);
                packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                applicationInfo = info;
            }
            catch (Exception e)
            { // Ignore - continue anyway
            }
            final String applicationName = (String) ((applicationInfo != null) ? packageManager.getApplicationLabel(applicationInfo) : "RFTF App");
            final String version = (packageInfo != null) ? packageInfo.versionName : "(unknown)";

            // Add the app and device version details
            final VersionInformationCommand versionStatus = mModel.getVersionStatus();
            final DateTimeCommand dateTimeStatus = mModel.getDateTimeStatus();
            final BatteryStatusCommand batteryStatus = mModel.getBatteryStatus();

            // The subject and each body line pass through getDisplayValue, so a missing value
            // appears as the placeholder text rather than "null".
            String subject = getString(R.string.device_setup_tsl_support_email_subject_text) + getDisplayValue(versionStatus.getSerialNumber());
            String body = "App: " + applicationName + " v " + version + "\n\n";
            body += "Serial Number: " + getDisplayValue(versionStatus.getSerialNumber()) + "\n";
            body += "Radio Serial Number: " + getDisplayValue(versionStatus.getRadioSerialNumber()) + "\n";
            body += "Antenna Serial Number: " + getDisplayValue(versionStatus.getAntennaSerialNumber()) + "\n";
            body += "\n";
            body += "Firmware: " + getDisplayValue(versionStatus.getFirmwareVersion()) + "\n";
            body += "Bootloader: " + getDisplayValue(versionStatus.getBootloaderVersion()) + "\n";
            body += "Radio Firmware: " + getDisplayValue(versionStatus.getRadioFirmwareVersion()) + "\n";
            body += "Radio Bootloader: " + getDisplayValue(versionStatus.getRadioBootloaderVersion()) + "\n";
            body += "\n";
            // The reader clock is split into date and time using the device's default locale
            // formats; dashes stand in when the model has no clock reading.
            if (dateTimeStatus.getValue() != null)
            {
                String datePart = SimpleDateFormat.getDateInstance().format(dateTimeStatus.getValue());
                String timePart = SimpleDateFormat.getTimeInstance().format(dateTimeStatus.getValue());
                body += "Reader Clock Date: " + datePart + "\n";
                body += "Reader Clock Time: " + timePart + "\n";
            }
            else
            {
                body += "Reader Clock Date: " + "---" + "\n";
                body += "Reader Clock Time: " + "---" + "\n";
            }
            // A negative battery level is treated as no reading; a level of 57 is formatted as
            // "57%", where "%%" produces the literal percent sign.
            body += "Battery Level: " + ((batteryStatus.getBatteryLevel() >= 0) ? String.format("%d%%", batteryStatus.getBatteryLevel()) : getString(R.string.default_empty_value_text)) + "\n";
            body += "\n\n\n";
            body += "Enter any additional information below the line:\n";
            body += "---------------------------------------\n";

            // The message/rfc822 type asks for apps that handle mail, and the chooser lets the
            // user pick one of them.
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.device_setup_tsl_support_email_address) });
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(Intent.EXTRA_TEXT, body);
            emailIntent.setType("message/rfc822");
            startActivity(Intent.createChooser(emailIntent, "Choose an Email client :"));
        }
        else
        {
            mToast = Toast.makeText(getActivity().getApplicationContext(), getString(R.string.device_setup_tsl_support_no_device_text), Toast.LENGTH_LONG);
            mToast.show();
        }
    }

    /**
     * Picks a device picture from the serial number prefix; the first match wins, so "2128P",
     * "2128L" and "IH21L" are tested before the shorter "2128" and "IH21". For example "2128L..."
     * gives device_2128l, while a null or unmatched serial keeps the logo.
     */
    private void setImageForSerialNumber(String serialNumber)
    {
        int deviceImageResourceId = R.drawable.tsl_logo;

        if (serialNumber != null)
        {
            if (serialNumber.startsWith("1128"))
            {
                deviceImageResourceId = R.drawable.device_1128;
            }
            else if (serialNumber.startsWith("1153"))
            {
                deviceImageResourceId = R.drawable.device_1153;
            }
            else if (serialNumber.startsWith("1166"))
            {
                deviceImageResourceId = R.drawable.device_1166;
            }
            else if (serialNumber.startsWith("2166"))
            {
                deviceImageResourceId = R.drawable.device_2166;
            }
            else if (serialNumber.startsWith("2128P"))
            {
                deviceImageResourceId = R.drawable.device_2128p;
            }
            else if (serialNumber.startsWith("2128L"))
            {
                deviceImageResourceId = R.drawable.device_2128l;
            }
            else if (serialNumber.startsWith("2128"))
            {
                deviceImageResourceId = R.drawable.device_2128;
            }
            else if (serialNumber.startsWith("2173"))
            {
                deviceImageResourceId = R.drawable.device_2173;
            }
            else if (serialNumber.startsWith("IH21L"))
            {
                deviceImageResourceId = R.drawable.device_ih21l;
            }
            else if (serialNumber.startsWith("IH21"))
            {
                deviceImageResourceId = R.drawable.device_ih21;
            }
        }

        mDeviceImageView.setImageResource(deviceImageResourceId);

    }

    /**
     * Shows the battery level only while connected and when the level is not negative, then
     * cancels the refresh toast because a result has arrived.
     */
    private void updateBatteryInfo()
    {
        boolean connected = (mCommander != null) && mCommander.isConnected();

        String batteryDisplay = getString(R.string.default_empty_value_text);
        final BatteryStatusCommand batteryStatus = mModel.getBatteryStatus();

        if (connected)
        {
            // Battery Level
            batteryDisplay = (batteryStatus.getBatteryLevel() >= 0) ? String.format("%d%%", batteryStatus.getBatteryLevel()) : batteryDisplay;
        }
        mBatteryTextView.setText(batteryDisplay);

        clearRefreshMessage();
    }

    private void updateDateTimeInfo()
    {
        boolean connected = (mCommander != null) && mCommander.isConnected();

        String dateTimeDisplay = getString(R.string.default_empty_value_text);
        final DateTimeCommand dateTimeStatus = mModel.getDateTimeStatus();

        // Both date and time fall back to the placeholder when disconnected or when the model has
        // no clock value.
        if (connected && dateTimeStatus.getValue() != null)
        {
            dateTimeDisplay = SimpleDateFormat.getDateInstance().format(dateTimeStatus.getValue());
            mDateTextView.setText(dateTimeDisplay);

            dateTimeDisplay = SimpleDateFormat.getTimeInstance().format(dateTimeStatus.getValue());
            mTimeTextView.setText(dateTimeDisplay);
        }
        else
        {
            mDateTextView.setText(dateTimeDisplay);
            mTimeTextView.setText(dateTimeDisplay);
        }
    }

    private void updateVersionInfo()
    {
        // The device name falls back to the connect-reader instruction rather than the generic
        // placeholder.
        mDeviceNameTextView.setText(getDisplayValue(mCommander.getConnectedDeviceName(), getString(R.string.instruction_connect_reader_text)));
        final VersionInformationCommand versionStatus = mModel.getVersionStatus();

        // The image is chosen from the raw serial number, which is not filtered by connection
        // state the way the text fields are.
        setImageForSerialNumber(versionStatus.getSerialNumber());
        mSerialNumberTextView.setText(getDisplayValue(versionStatus.getSerialNumber()));
        mRadioSerialNumberTextView.setText(getDisplayValue(versionStatus.getRadioSerialNumber()));
        mAntennaSerialNumberTextView.setText(getDisplayValue(versionStatus.getAntennaSerialNumber()));
        mFirmwareTextView.setText(getDisplayValue(versionStatus.getFirmwareVersion()));
        mBootloaderTextView.setText(getDisplayValue(versionStatus.getBootloaderVersion()));
        mRadioFirmwareTextView.setText(getDisplayValue(versionStatus.getRadioFirmwareVersion()));
        mRadioBootloaderTextView.setText(getDisplayValue(versionStatus.getRadioBootloaderVersion()));
    }

    /**
     * Battery info is drawn last, so each full redraw ends by cancelling the refresh toast.
     */
    private void updateView()
    {
        updateVersionInfo();
        updateDateTimeInfo();
        updateBatteryInfo();
    }

    /**
     * Receives the model's notifications and redraws only the affected fields. It calls the
     * enclosing fragment's methods directly rather than using the fragment argument. Any exception
     * during a redraw is swallowed, so a failure leaves the view partly updated instead of
     * escaping from the message loop.
     */
    private final WeakRefHandler<DeviceFragment> mDeviceStatusModelHandler = new WeakRefHandler<DeviceFragment>(this)
    {
        @Override
        public void handleMessage(final Message msg, DeviceFragment fragment)
        {
            try
            {
                switch (msg.what)
                {
                    case DeviceStatusModel.BATTERY_VALUE_CHANGED_NOTIFICATION:
                        {
                            updateBatteryInfo();
                            break;
                        }
                    case DeviceStatusModel.VERSION_STATUS_CHANGED_NOTIFICATION:
                        {
                            updateVersionInfo();
                            break;
                        }
                    case DeviceStatusModel.DATE_STATUS_CHANGED_NOTIFICATION:
                        {
                            updateDateTimeInfo();
                            break;
                        }
                    // On completion the toast is cleared and the host notified before the whole
                    // view is redrawn.
                    case DeviceStatusModel.STATUS_UPDATE_COMPLETE_NOTIFICATION:
                        {
                            clearRefreshMessage();
                            if (mDeviceStatusFragmentListener != null)
                            {
                                mDeviceStatusFragmentListener.onStatusUpdated();
                            }
                            updateView();
                            break;
                        }
                    default:
                        // Do nothing
                        break;
                }
            }
            catch (Exception e)
            {
                // Ignore
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            // A host that does not implement the listener interface fails immediately here with a
            // ClassCastException carrying the activity's description.
            mDeviceStatusFragmentListener = (DeviceStatusFragmentListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement OnStatusUpdatedListener");
        }
    }

    @Override
    public void onCommanderMessageReceived(Context context, Intent intent)
    {
        super.onCommanderMessageReceived(context, intent);
        // Any commander message passed on by the base class redraws the current values first and
        // then requests fresh status from the reader.
        updateView();
        refreshStatus();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_device_status, container, false);
        // Each view reference is cached once here; the update methods use them directly, so they
        // must not run before this method has completed.
        mDeviceImageView = view.findViewById(R.id.deviceImageView);
        mDeviceNameTextView = view.findViewById(R.id.tagListHeaderView);
        mSerialNumberTextView = view.findViewById(R.id.deviceSerialNumberTextView);
        mRadioSerialNumberTextView = view.findViewById(R.id.deviceRadioSerialNumberTextView);
        mAntennaSerialNumberTextView = view.findViewById(R.id.deviceAntennaSerialNumberTextView);
        mFirmwareTextView = view.findViewById(R.id.deviceFirmwareTextView);
        mBootloaderTextView = view.findViewById(R.id.deviceBootloaderTextView);
        mRadioFirmwareTextView = view.findViewById(R.id.deviceRadioFirmwareTextView);
        mRadioBootloaderTextView = view.findViewById(R.id.deviceRadioBootloaderTextView);
        mDateTextView = view.findViewById(R.id.deviceDateTextView);
        mTimeTextView = view.findViewById(R.id.deviceTimeTextView);
        mBatteryTextView = view.findViewById(R.id.deviceBatteryTextView);

        mSupportEmailButton = view.findViewById(R.id.reportToManufacturerButton);
        // The button always invokes sendSupportEmail, which itself decides between composing the
        // email and showing the no-device toast.
        mSupportEmailButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                sendSupportEmail();
            }
        });

        // Assumes the host is a FindActivity; any other host makes this cast throw.
        mCommander = ((FindActivity) getActivity()).getCommander();
        return view;
    }

    @Override
    public synchronized void onPause()
    {
        super.onPause();
    }

    @Override
    public synchronized void onResume()
    {
        super.onResume();
        // The handler is attached on every resume so notifications reach this fragment's views.
        // updateView runs before refreshStatus, otherwise its call to clearRefreshMessage would
        // cancel the new toast at once.
        mModel.setHandler(mDeviceStatusModelHandler);
        updateView();
        refreshStatus();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Informs the host whenever the fragment stops.
        if (mDeviceStatusFragmentListener != null)
        {
            mDeviceStatusFragmentListener.onDeviceStatusFragmentStopped();
        }
    }

    /**
     * Gather all the appropriate status from the connected reader
     */
    public void refreshStatus()
    {
        // Replacing mToast drops the reference to any earlier toast; the new one is cancelled by
        // clearRefreshMessage when results arrive, or expires after the short duration.
        mToast = Toast.makeText(getActivity().getApplicationContext(), getString(R.string.device_status_update_text), Toast.LENGTH_SHORT);
        mToast.show();
        // Results arrive later as handler messages, not as a return value, so the view is redrawn
        // by mDeviceStatusModelHandler.
        mModel.updateStatus();
    }

}
