package com.uk.tsl.rfid.tagfinder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.uk.tsl.graphics.RssiBarView;
import com.uk.tsl.rfid.FragmentBase;
import com.uk.tsl.rfid.findatag.R;
import com.uk.tsl.rfid.tagfinder.findmodel.EncodingType;
import com.uk.tsl.rfid.tagfinder.findmodel.FindModel;
import com.uk.tsl.rfid.tagfinder.findmodel.ScanState;
import com.uk.tsl.rfid.tagfinder.findmodel.SearchType;
import com.uk.tsl.rfid.tagfinder.findmodel.TargetIdentifiers.AbstractGs1TargetIdentifier;
import com.uk.tsl.rfid.tagfinder.findmodel.TargetIdentifiers.ITargetIdentifier;
import com.uk.tsl.rfid.tagfinder.findmodel.TargetIdentifiers.TargetIdentifierFactory;
import com.uk.tsl.util.EditTextBackEvent;
import com.uk.tsl.util.ImeBackListener;
import com.uk.tsl.util.WeakRefHandler;

import java.util.Date;

/**
 * Find tag fragment, part of {@link FindActivity} Provides the user with instructions, search settings, and visual feedback for tag RSSI values.
 */

public class FindFragment extends FragmentBase {
    @SuppressWarnings("unused")
    private static final boolean D = false;
    @SuppressWarnings("unused")
    private static final String TAG = "FindFragment";

    private LinearLayout mRootLayout;
    private EditTextBackEvent mTargetIdentifierEditText;
    private TextView mUserPromptLabel;
    private TextView mRssiValueTextView;
    private RssiBarView mRssiBarView;
    private FindModel mModel;
    private TextView mDebugTextView;
    private Spinner mSearchTypeSpinner;
    private CustomSpinnerAdapter mSearchTypeAdapter;
    private TextView mSearchTypeDetailedDescription;
    private String[] mSearchTypeDetailedDescriptions;
    /**
     * Static and replaced on every onCreateView. It reaches the fragment only through its weak
     * reference.
     */
    private static FindModelHandler mFindModelHandler;
    private TransponderReading mCurrentReading;
    private TextView mMultipleTargetsDetectedTextView;
    private TextView mTargetIdentifierLabelTextView;
    private String mDefaultTargetIdentifier = null;
    private TextView mGs1CompanyNumberTextView;
    private TextView mEpcFilterTextView;
    private TextView mGs1MessageTextView;
    private String[] mGs1CompanyNumberValidityDescriptions;
    private String[] mEpcFilterValidityDescriptions;
    private String[] mIdentifierTypeValues;
    private String[] mEpcFilterDescriptions;
    private Button mGoToInventoryButton;
    private RelativeLayout mGs1Layout;

    private EncodingType mCurrentIdentifierType = EncodingType.HEX;

    private boolean mAllParametersValid;

    private boolean mGs1ParametersRequired;

    private boolean mGs1ParametersValid;

    /**
     * Used to inform the parent activity of key events
     */
    public interface FindFragmentListener {
        /** initialisation of the device failed */
        void onDeviceInitialisationFailure();

        /** a new target identifier has been requested */
        void onRequestTargetChange();
    }

    public FindFragmentListener mFindFragmentListener;

    private AdapterView.OnItemSelectedListener mSearchTypeSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The update will turn off the model prompting a full update
            FindFragment.this.disableModel();

            SearchType selectedSearchType = SearchType.getValueForIndex(position);
            // The position is saved only when it maps to a search type.
            if (selectedSearchType != null) {
                // Update the preferences
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(FindFragment.this.getActivity());
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("pref_key_search_type", position);
                // commit writes synchronously, so configureModel reads the new value on the next
                // resume.
                editor.commit();
            }

            // Apply them to the model
            FindFragment.this.mModel.setSearchType(selectedSearchType);
            updateModelEnabledState();
            updateUIState();
            updateView();
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
            // Nothing
        }
    };

    /** a little inner class to provide an adapter for the spinner which can cope with our own styles */
    private class CustomSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {
        String[] values;
        Context context;

        public CustomSpinnerAdapter(Context context, String[] items) {
            this.values = items;
            this.context = context;
        }

        @Override
        public int getCount() {
            return values.length;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) View.inflate(context, android.R.layout.simple_list_item_1, null);
            view.setText(values[position]);
            return view;
        }

        @Override
        public Object getItem(int position) {
            return values[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) View.inflate(context, android.R.layout.simple_spinner_item, null);
            view.setText(values[position]);
            return view;
        }

    }

    /**
     * Sub-class of {@link WeakRefHandler} to allow the FindModel to message the FindFragment.
     * 
     * Adopts the convention that ALL exceptions are caught here i.e. it is expected that no exceptions will be thrown from any of the
     * methods in the FindFragment.
     */
    private static class FindModelHandler extends WeakRefHandler<FindFragment> {
        public FindModelHandler(FindFragment fragment) {
            super(fragment);
        }

        @Override
        public void handleMessage(Message msg, FindFragment owner) {
            // Any exception ends handling of the current message silently, and any steps after the
            // failing one in that case are skipped.
            try {
                switch (msg.what) {
                // Stores the reading before displaying it, because displayRssiValue reads
                // mCurrentReading.
                case FindModel.READING_NOTIFICATION:
                    // A new reading is available
                    owner.mCurrentReading = (TransponderReading) msg.obj;
                    owner.displayRssiValue();

                    // Show the current read rate
                    owner.displayDebugValue(Integer.toString(owner.mModel.getTranspondersReadInLastSecond()));
                    break;
                case FindModel.MULTIPLE_TRANSPONDERS_NOTIFICATION:
                    owner.updateMultipleTargetView();
                    break;
                case FindModel.SCAN_STATE_NOTIFICATION:
                    owner.updateScanMessage();
                    owner.updateMultipleTargetView();
                    break;
                // The model is switched off and the valid flag cleared before the barcode is
                // copied into the edit box, so no search runs against the old target while the
                // text changes. updateModelEnabledState then re-reads the new text and enables the
                // model only if it is valid and the reader is connected.
                case FindModel.BARCODE_NOTIFICATION:
                    // A barcode was read - update the model and user interface
                    owner.mModel.setEnabled(false);
                    owner.mAllParametersValid = false;
                    owner.updateView();
                    owner.mTargetIdentifierEditText.setText(owner.mModel.getBarcodeValue());
                    owner.updateModelEnabledState();
                    owner.updateView();
                    break;
                // Passed straight to the host, which must have been attached by onAttach.
                case FindModel.DEVICE_INITIALISATION_FAILED_NOTIFICATION:
                    owner.mFindFragmentListener.onDeviceInitialisationFailure();
                    break;
                default:
                    break;
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Stored only. The target is applied on the next onStart, if the model exists by then.
     */
    public void changeDefaultTarget(String newTarget) {
        this.mDefaultTargetIdentifier = newTarget;
    }

    public void changeTarget(String newTarget) {
        // Update the identifier to search for
        mTargetIdentifierEditText.setText(newTarget);
        // Use the value to update the model and UI
        this.updateModelEnabledState();
        this.updateUIState();
        updateView();
    }

    /**
     * configures the tag finder model
     */
    public void configureModel() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Read preferences to create the correct target identifier type
        this.mCurrentIdentifierType = EncodingType.typeFromDescription(preferences.getString("identifier_type_v1.3", EncodingType.HEX.getDescription()));

        // Set the search type
        int defaultSearchTypeIndex = SearchType.UNIQUE.getIndex();
        int selectedSearchType = preferences.getInt("pref_key_search_type", defaultSearchTypeIndex);
        // Restores the saved search type. A changed selection fires mSearchTypeSelectedListener,
        // which disables the model, saves the position and reapplies the state.
        this.mSearchTypeSpinner.setSelection(selectedSearchType);

        // Get the previous value
        if (this.mModel != null) {
            ITargetIdentifier existingIdentifier = this.mModel.getTargetIdentifier();

            // Set the type on the model using the new type if necessary, using the same value and trying to set it as the new type
            ITargetIdentifier newIdentifier = TargetIdentifierFactory.createInstance(this.mCurrentIdentifierType);

            if (newIdentifier instanceof AbstractGs1TargetIdentifier) {
                ((AbstractGs1TargetIdentifier) newIdentifier).setGs1CompanyPrefix(preferences.getString("pref_key_gs1_company_prefix", null));
                ((AbstractGs1TargetIdentifier) newIdentifier).setEpcFilter(preferences.getString("pref_key_epc_filter", "0"));
                // GS1 identifiers are entered as digits, so a numeric keyboard is requested.
                mTargetIdentifierEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
            } else {
                mTargetIdentifierEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            }

            // The previous value is carried over to the new identifier type. If there is no
            // previous identifier, null is passed.
            newIdentifier.setValue(existingIdentifier != null ? existingIdentifier.value() : null);
            this.mModel.setTargetIdentifier(newIdentifier);

            // If the commander is connected enable / disable the model
            if (this.mModel.getCommander().isConnected()) {
                this.updateModelEnabledState();
            }

            // The device is capable of reading barcodes
            this.mModel.setBarcodeEnabled(true);

            // Set the tone volume
            this.mModel.setToneVolume(preferences.getInt("pref_key_audio_find_tone_volume", 100) / 100.0);

            updateRssiDisplayConfiguration();
        }
        this.updateUIState();
        updateView();

        // Update the UI
        if (this.mCurrentIdentifierType.equals(EncodingType.HEX) || this.mCurrentIdentifierType.equals(EncodingType.ASCII)) {
            mGoToInventoryButton.setVisibility(View.VISIBLE);
            mGs1Layout.setVisibility(View.GONE);
        } else {
            mGoToInventoryButton.setVisibility(View.GONE);
            mGs1Layout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Disables the find model
     */
    public void disableModel() {
        // Clearing the valid flag also makes the scan message stop offering to start a scan.
        this.mAllParametersValid = false;
        if (this.mModel != null) {
            this.mModel.setEnabled(false);
        }
    }

    /**
     * Displays a debug value (e.g. the current read rate)
     * 
     * @param text
     */
    public void displayDebugValue(String text) {
        this.mDebugTextView.setText(text);
    }

    /**
     * Display either the raw RSSI value, or a default message for the color coded state
     */
    public void displayRssiValue() {

        // A disabled model shows the placeholder text and an empty bar, whatever the last reading
        // was.
        if (this.mModel.isEnabled()) {
            // See if the currentRssi is either invalid, or definitely a different target in range
            if (this.mModel.isTransponderInRange(mCurrentReading.getAdjustedRssi())) {
                this.updateRssiViewWithColor(Color.BLACK);
            } else {
                if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("pref_key_display_always_show_signal_value", false)) {
                    this.updateRssiViewWithColor(Color.GRAY);
                } else {
                    this.mRssiValueTextView.setText(getString(R.string.default_empty_value_text));
                    this.mRssiValueTextView.setTextColor(Color.GRAY);
                }
            }
            if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("pref_key_display_use_bargraph", true)) {
                this.mRssiBarView.setColumnHeight((float) mCurrentReading.getAdjustedNormalisedRssi());
            } else {
                // In on/off mode, any positive signal fills the whole bar, and zero or below
                // empties it.
                this.mRssiBarView.setColumnHeight((float) mCurrentReading.getAdjustedNormalisedRssi() > 0.0f ? 1.0f : 0.0f);
            }
            this.setPowerBarColour();
        } else {
            this.mRssiValueTextView.setText(getString(R.string.default_empty_value_text));
            this.mRssiBarView.setColumnHeight(0.0f);
        }
    }

    /**
     * @return the find model
     */
    protected FindModel getModel() {
        return this.mModel;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Verify that the host activity implements the callback interface
        try {
            // Keep the listener so we can send events to the host
            mFindFragmentListener = (FindFragmentListener) activity;
        } catch (ClassCastException e) {
            // The hosting activity does not implement the interface
            throw new ClassCastException(activity.toString() + " must implement FindFragmentListener");
        }
    }

    @Override
    public void onCommanderMessageReceived(Context context, Intent intent) {
        super.onCommanderMessageReceived(context, intent);
        if (this.mModel != null) {
            if (this.mModel.getCommander().isConnected()) {

                // Initialisation runs on every commander message received while connected.
                this.mModel.initialiseDevice();

                // reset the default target
                if (this.mDefaultTargetIdentifier != null) {
                    this.mDefaultTargetIdentifier = null;
                }
            }
            // Update whether the model is enabled
            this.updateModelEnabledState();
        }
        updateUIState();
        updateView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout that provides the UI for this fragment
        View lView = inflater.inflate(R.layout.fragment_find, container, false);

        // Access the resources
        Resources r = getResources();

        this.mRootLayout = lView.findViewById(R.id.root);

        // associate object with the controls
        mTargetIdentifierEditText = lView.findViewById(R.id.identifierEditText);
        this.mTargetIdentifierEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // catch the done action which occurs when pressing the "enter" key on the soft keyboard
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Done hides the keyboard and applies the typed identifier.
                    FindFragment.this.postEditUpdateHidingKeyboard(true);
                    handled = true;
                }
                return handled;
            }
        });
        this.mTargetIdentifierEditText.setOnEditTextImeBackListener(new ImeBackListener() {
            @Override
            public void onImeBack(EditTextBackEvent ctrl, String text) {
                // Back closes the keyboard itself, so the edit is applied without hiding it again.
                FindFragment.this.postEditUpdateHidingKeyboard(false);
            }
        });
        mMultipleTargetsDetectedTextView = lView.findViewById(R.id.multipleTargetsDetectedTextView);
        mTargetIdentifierLabelTextView = lView.findViewById(R.id.identifierLabelTextView);
        this.mTargetIdentifierEditText.addTextChangedListener(new TextWatcher() {

            String previousText = FindFragment.this.mTargetIdentifierEditText.getText().toString();

            @Override
            public void afterTextChanged(Editable arg0) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Ignore
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit, even one that is not applied yet, clears the valid flag, so the scan
                // message stops offering to start a scan.
                FindFragment.this.mAllParametersValid = false;
                // Only an edit that adds more than one character at once is applied immediately.
                // For example, pasting 12 characters over nothing gives 12 - 0 = 12. Typing one
                // character gives 1 and waits for Done or Back, so partial input never reaches the
                // model.
                if (count - before > 1) {
                    // probably it was a paste so pretend it is the end of typing
                    if (!previousText.contentEquals(s)) {
                        FindFragment.this.disableModel();
                        updateModelEnabledState();
                        updateUIState();
                        updateView();
                        previousText = s.toString();
                    }
                }

            }

        });

        mUserPromptLabel = lView.findViewById(R.id.instructionMessageTextView);
        mRssiValueTextView = lView.findViewById(R.id.rssiValueTextView);
        mRssiBarView = lView.findViewById(R.id.rssiBarView);

        // create the adapter for the spinner
        String[] searchTypeDescriptions = r.getStringArray(R.array.search_type_descriptions);
        this.mSearchTypeAdapter = new CustomSpinnerAdapter(getActivity(), searchTypeDescriptions);

        this.mSearchTypeSpinner = lView.findViewById(R.id.searchTypeSpinner);
        this.mSearchTypeSpinner.setOnItemSelectedListener(this.mSearchTypeSelectedListener);
        this.mSearchTypeSpinner.setAdapter(this.mSearchTypeAdapter);
        // Temporary selection until configureModel restores the saved search type on resume.
        this.mSearchTypeSpinner.setSelection(0);

        this.mSearchTypeDetailedDescriptions = r.getStringArray(R.array.search_type_detailed_descriptions);
        this.mSearchTypeDetailedDescription = lView.findViewById(R.id.searchTypeDetailTextView);

        // Access the special function button.
        this.mGoToInventoryButton = lView.findViewById(R.id.goToInventoryButton);

        // Add functionality to the button if it is available on the display
        if (this.mGoToInventoryButton != null) {
            this.mGoToInventoryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hide the keyboard if it is shown
                    InputMethodManager imm = (InputMethodManager) FindFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard is hidden before the host is asked to change the target.
                    imm.hideSoftInputFromWindow(FindFragment.this.mTargetIdentifierEditText.getWindowToken(), 0);
                    FindFragment.this.mFindFragmentListener.onRequestTargetChange();
                }
            });
        }

        // Related to the GS1 company prefix and filter code
        mGs1Layout = lView.findViewById(R.id.gs1CompanyPrefixLayout);
        mGs1CompanyNumberTextView = lView.findViewById(R.id.gs1CompanyPrefixTextView);
        mEpcFilterTextView = lView.findViewById(R.id.epcFilterTextView);
        mGs1MessageTextView = lView.findViewById(R.id.gs1MessageTextView);
        mGs1CompanyNumberValidityDescriptions = r.getStringArray(R.array.gs1_company_prefix_validity_descriptions);
        mEpcFilterValidityDescriptions = r.getStringArray(R.array.epc_filter_validity_descriptions);
        mIdentifierTypeValues = r.getStringArray(R.array.pref_identifier_type_list_values);

        // Show the debug value
        mDebugTextView = lView.findViewById(R.id.debugTextView);

        // Create expected tag handler
        mCurrentReading = new TransponderReading(new Date(), -999.0);
        mFindModelHandler = new FindModelHandler(this);

        // Do some work here that does not need to be repeated
        if (this.mModel == null) {
            // The Model needs to know about the Lifecycle
            this.mModel = new FindModel();
            this.mModel.setLifecycle(getLifecycle());

            // We need to provide the model with a Commander (abstracting the interface to the reader).
            this.mModel.setCommander(((FindActivity) getActivity()).getCommander());

            // We need to provide the model with a handler in order to send message back to us
            this.mModel.setHandler(mFindModelHandler);

            // Initialise the model
            this.mModel.initialise();

            // We need to set the preferences so that the model configures itself
            this.mModel.setPreferences(PreferenceManager.getDefaultSharedPreferences(getActivity()));
        }

        return lView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (this.mModel != null) {
            // The model is stopped only when the fragment is destroyed. Stopping the fragment
            // merely disables it.
            this.mModel.stop();
        }
    }

    @Override
    public synchronized void onPause() {
        super.onPause();
        // Refreshes the display so it reflects the current model state when the fragment pauses.
        updateView();
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        // Rereads all preferences on every resume, so changes made in settings take effect.
        configureModel();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (this.mModel != null) {
            // A default target is applied only after the model exists. changeTarget then enables
            // the model if the target is valid and the reader is connected.
            if (this.mDefaultTargetIdentifier != null) {
                // This sets the target and hence enables the model
                this.changeTarget(mDefaultTargetIdentifier);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The model must be switched back off
        disableModel();
    }

    /**
     * Explicitly sets the encoding type (e.g. from an external control)
     */
    public void setEncoding(String newValue) {
        // Convert the String to an encoding type value
        EncodingType newType = EncodingType.typeFromDescription(newValue);
        // A description that maps to no encoding type is ignored and nothing is saved.
        if (newType != null) {
            this.mCurrentIdentifierType = newType;
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("identifier_type_v1.3", newValue);
            editor.commit();
        }
    }

    /**
     * Explicitly set the GS1 company number (e.g. from an external control) and validates it
     */
    public void setGs1CompanyNumber(String newValue) {
        // Does nothing unless the current encoding type is a GS1 type.
        ITargetIdentifier newIdentifier = TargetIdentifierFactory.createInstance(this.mCurrentIdentifierType);
        if (newIdentifier instanceof AbstractGs1TargetIdentifier) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            ((AbstractGs1TargetIdentifier) newIdentifier).setGs1CompanyPrefix(newValue);
            ((AbstractGs1TargetIdentifier) newIdentifier).setEpcFilter(preferences.getString("pref_key_epc_filter", "0"));
            // The prefix is saved only when the identifier accepts it as valid. Otherwise the
            // stored value is left unchanged.
            if (((AbstractGs1TargetIdentifier) newIdentifier).isGs1CompanyPrefixValid()) {
                // The value is valid so save it
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("pref_key_gs1_company_prefix", newValue);
                editor.commit();
            }
        }
    }

    /**
     * Explicitly set the EPC filter code (e.g. from an external control) and validates it
     * 
     * @param newValue
     */
    public void setGs1EpcFilter(String newValue) {
        ITargetIdentifier newIdentifier = TargetIdentifierFactory.createInstance(this.mCurrentIdentifierType);
        if (newIdentifier instanceof AbstractGs1TargetIdentifier) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            ((AbstractGs1TargetIdentifier) newIdentifier).setGs1CompanyPrefix(preferences.getString("pref_key_gs1_company_prefix", ""));
            ((AbstractGs1TargetIdentifier) newIdentifier).setEpcFilter(newValue);
            if (((AbstractGs1TargetIdentifier) newIdentifier).isEpcFilterValid()) {
                // The value is valid so save it
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("pref_key_epc_filter", newValue);
                editor.commit();
            }
        }
    }

    /**
     * Sets the model associated with the fragment
     * 
     * @param model
     */
    protected void setModel(FindModel model) {
        this.mModel = model;
    }

    /**
     * Updates the currently available filter descriptions
     * 
     * @param identifier
     */
    public void updateFilterDescriptions(AbstractGs1TargetIdentifier identifier) {
        // SGTIN-96 and GRAI-96 have their own filter titles. Every other type uses the general
        // list.
        EncodingType identifierType = identifier.encodingType();
        if (identifierType.equals(EncodingType.SGTIN_96)) {
            mEpcFilterDescriptions = getResources().getStringArray(R.array.pref_epc_filter_sgtin_titles);
        } else if (identifierType.equals(EncodingType.GRAI_96)) {
            mEpcFilterDescriptions = getResources().getStringArray(R.array.pref_epc_filter_grai_titles);
        } else {
            mEpcFilterDescriptions = getResources().getStringArray(R.array.pref_epc_filter_titles);
        }
    }

    /**
     * Update the enabled state of the model based on the current enablers
     */
    public void updateModelEnabledState() {

        // Make sure all parameters are set on the model
        this.mAllParametersValid = this.extractParametersFromUI();
        // Enabled only when every parameter is valid and the reader is connected. Otherwise the
        // model is explicitly disabled.
        this.mModel.setEnabled(this.mAllParametersValid && this.mModel.getCommander().isConnected());
    }

    /**
     * Updates the view from the current state of the model
     */
    public void updateView() {

        this.displayRssiValue();

        int selectedIndex = this.mSearchTypeSpinner.getSelectedItemPosition();
        // A position of -1 means nothing is selected and shows the placeholder. Otherwise the
        // detailed descriptions must line up with the spinner entries.
        this.mSearchTypeDetailedDescription.setText(selectedIndex >= 0 ? this.mSearchTypeDetailedDescriptions[selectedIndex]
                : getString(R.string.default_empty_value_text));

        if (this.mModel != null) {
            // get the target identifier from the model
            ITargetIdentifier identifier = this.mModel.getTargetIdentifier();
            if (identifier instanceof AbstractGs1TargetIdentifier) {
                // dealing with a GS1 encoding set the relevant fields first
                AbstractGs1TargetIdentifier gs1Identifier = (AbstractGs1TargetIdentifier) identifier;
                // When the prefix is invalid, its validity code indexes the description array, so
                // the codes and the array entries must stay in step.
                String gs1CompanyPrefixText = gs1Identifier.isGs1CompanyPrefixValid() ? gs1Identifier.gs1CompanyPrefix()
                        : this.mGs1CompanyNumberValidityDescriptions[gs1Identifier.gs1CompanyPrefixValidityCode()];
                mGs1CompanyNumberTextView.setText(gs1CompanyPrefixText);
                int color = gs1Identifier.isGs1CompanyPrefixValid() ? R.color.text_label : R.color.text_invalid;
                mGs1CompanyNumberTextView.setTextColor(getResources().getColor(color));

                // Update the filter descriptions in case the encoding has changed
                this.updateFilterDescriptions(gs1Identifier);
                // The stored filter string is parsed as a number and used directly as an index
                // into the filter titles. A non-numeric or out-of-range value throws here.
                int filterCode = Integer.parseInt(gs1Identifier.epcFilter());
                mEpcFilterTextView.setText(mEpcFilterDescriptions[filterCode]);
                String message = "";
                if (!gs1Identifier.isEpcFilterValid() || !gs1Identifier.isGs1CompanyPrefixValid()) {
                    message = getString(R.string.gs1_invalid_parameters_text);
                }
                mGs1MessageTextView.setText(message);
            }
            // An empty value shows the normal label rather than the validity message, so a blank
            // box is not flagged as an error.
            mTargetIdentifierLabelTextView.setText(identifier.isValueValid() || identifier.value().length() == 0 ? getString(R.string.identifier_label_format_text,
                    this.mModel.getTargetIdentifier().encodingType().getDescription()) : identifier.valueValidityMessage());
            int color = identifier.isValueValid() || identifier.value().length() == 0 ? R.color.text_label : R.color.text_invalid;
            mTargetIdentifierLabelTextView.setTextColor(getResources().getColor(color));
        }

        // update the label indicating the current scanning mode
        this.updateScanMessage();

        // update the display of the number of transponders in range
        this.updateMultipleTargetView();
    }

    /**
     * Get the available parameters from the UI
     */
    private boolean extractParametersFromUI() {
        this.mModel.getTargetIdentifier();

        boolean valid = false;
        try {
            ITargetIdentifier newIdentifier = TargetIdentifierFactory.createInstance(this.mCurrentIdentifierType);

            boolean identifierValid = true;
            if (newIdentifier instanceof AbstractGs1TargetIdentifier) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                ((AbstractGs1TargetIdentifier) newIdentifier).setGs1CompanyPrefix(preferences.getString("pref_key_gs1_company_prefix", null));
                ((AbstractGs1TargetIdentifier) newIdentifier).setEpcFilter(preferences.getString("pref_key_epc_filter", "0"));
                identifierValid = ((AbstractGs1TargetIdentifier) newIdentifier).isGs1CompanyPrefixValid();
            }
            String proposedValue = mTargetIdentifierEditText.getText().toString();
            newIdentifier.setValue(proposedValue);
            this.mModel.setTargetIdentifier(newIdentifier);
            // The identifier may reformat the value it is given. Only a change in length is
            // written back to the edit box, and that write fires the text watcher again.
            if (newIdentifier.value().length() != proposedValue.length()) {
                // The identifier adjusted the value so set it back in the UI
                mTargetIdentifierEditText.setText(newIdentifier.value());
            }
            // For non-GS1 types identifierValid stays true, so only the value itself decides. GS1
            // types also need a valid company prefix.
            valid = newIdentifier.isValueValid() && identifierValid;
        } catch (Exception e) {
        }

        return valid;
    }

    /**
     * hide the keyboard to see the target rssi label
     * 
     * @param hideKeyboard
     */
    private void postEditUpdateHidingKeyboard(boolean hideKeyboard) {
        // Hide the keyboard
        if (hideKeyboard) {
            InputMethodManager imm = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.getView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        // Remove the focus from the target identifier EditText control
        mRootLayout.requestFocus();

        // Update the model, buttons and labels
        this.updateModelEnabledState();
        this.updateUIState();
        this.updateView();
    }

    /**
     * set the color of the power bar
     */
    private void setPowerBarColour() {
        if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("pref_key_display_use_bargraph", true)) {
            this.mRssiBarView.setBarHighColor(Color.argb(230, 242, 0, 0));
            this.mRssiBarView.setBarMediumColor(Color.argb(230, 190, 190, 0));
            this.mRssiBarView.setBarLowColor(Color.argb(230, 0, 130, 0));
        } else {
            // Set the bar to a single red or green colour
            this.mRssiBarView.setBarHighColor(mCurrentReading.getAdjustedNormalisedRssi() > 0.8 ? Color.argb(230, 224, 0, 0) : Color.argb(230, 0, 192, 0));
            this.mRssiBarView.setBarMediumColor(this.mRssiBarView.getBarHighColor());
            this.mRssiBarView.setBarLowColor(this.mRssiBarView.getBarHighColor());
        }
    }

    /**
     * Show or clear the multiple transponder warning/informational message
     */
    private void updateMultipleTargetView() {
        int newVisibility = View.INVISIBLE;
        // The warning shows only when several transponders are in range, the reader is connected
        // and scanning has not stopped.
        if (this.mModel != null && this.mModel.areMultipleTranspondersInRange()) {
            if (this.mModel.getCommander().isConnected() && this.mModel.getScanState() != ScanState.STOPPED) {
                newVisibility = View.VISIBLE;
            }
        }

        // Visibility is set only when it actually changes.
        if (mMultipleTargetsDetectedTextView.getVisibility() != newVisibility) {
            mMultipleTargetsDetectedTextView.setVisibility(newVisibility);
        }
    }

    private void updateRssiDisplayConfiguration() {
        boolean useBarGraph = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("pref_key_display_use_bargraph", true);

        // Set the display options
        this.mRssiBarView.setShowAxis(useBarGraph);
        this.mRssiBarView.setBarWidthScale(useBarGraph ? 0.8f : 1.0f);

        // And adjust the margins to get it look to right
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mRssiBarView.getLayoutParams();
        // Margins are in pixels: 80 on each side with the bar graph, 40 without.
        lp.leftMargin = (useBarGraph ? 80 : 40);
        lp.rightMargin = (useBarGraph ? 80 : 40);
    }

    private void updateRssiViewWithColor(int color) {
        // Show the normalised RSSI value
        this.mRssiValueTextView.setText(String.format("%4.0f%%", mCurrentReading.getNormalisedRssi() * 100));
        this.mRssiValueTextView.setTextColor(color);
    }

    /**
     * updates the scanning message according to the current state
     */
    private void updateScanMessage() {
        TextView tv = mUserPromptLabel;
        String message = null;
        if (this.mModel.getCommander().isConnected()) {
            // The messages are checked in priority order: scanning first, then ready to scan, then
            // a prompt for the identifier, and finally a request for GS1 configuration when the
            // prefix is missing or invalid.
            if (this.mModel.getScanState() == ScanState.SCANNING) {
                message = getString(R.string.instruction_scanning_hex_text);
            } else if (this.mAllParametersValid) {
                message = getString(R.string.instruction_start_scan_text);
            } else if (!this.mGs1ParametersRequired || this.mGs1ParametersValid) {
                message = getString(R.string.instruction_enter_identifier_format_text, this.mModel.getTargetIdentifier().encodingType().getDescription());
            } else {
                message = getString(R.string.instruction_configuration_required_text);
            }
        } else {
            message = getString(R.string.instruction_connect_reader_text);
        }
        tv.setText(message);
    }

    /**
     * Update the enabled state of the controls based on whether the device is connected or not
     */
    private void updateUIState() {
        // Every control stays disabled until the reader is connected.
        boolean isConnected = this.mModel.getCommander().isConnected();

        // Enable the target identifier edit box
        this.mGs1ParametersRequired = this.mModel.getTargetIdentifier() instanceof AbstractGs1TargetIdentifier;
        this.mGs1ParametersValid = false;
        if (this.mGs1ParametersRequired) {
            this.mGs1ParametersValid = ((AbstractGs1TargetIdentifier) this.mModel.getTargetIdentifier()).isGs1CompanyPrefixValid();
        }
        // The identifier cannot be edited until the reader is connected and, for GS1 types, a
        // valid company prefix is stored.
        this.mTargetIdentifierEditText.setEnabled(isConnected && (!this.mGs1ParametersRequired || this.mGs1ParametersValid));

        // Enable the search type control
        this.mSearchTypeSpinner.setEnabled(isConnected);

        // Enable the button accessing the special functionality if it is available
        if (this.mGoToInventoryButton != null) {
            this.mGoToInventoryButton.setEnabled(isConnected);
        }
    }
}
