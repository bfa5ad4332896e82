/*
 * Shows and edits the signed-in user's profile and notification settings, and offers contact
 * invitations and sign-out. On each resume a LoadProfileTask is started with this fragment as its
 * handler, and onLoadProfileSucceed fills the fields, the eight notification flags and their
 * icons, then reveals the containers. Text edits and gender clicks set the saveProfile flag, and
 * onPause sends one UpdateProfileTask when that flag is set. A click on a notification icon flips
 * its flag and at once sends all eight flags in one UpdateNotificationParametersTask. Mail
 * invitations load phone contacts in a background task and then open a selection dialog, while
 * Facebook invitations open a request dialog.
 */
package com.valvilor.android.edeally;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valvilor.android.edeally.model.PhoneContact;
import com.valvilor.android.edeally.model.User;
import com.valvilor.android.edeally.servercom.HandleInviteContact;
import com.valvilor.android.edeally.servercom.HandleLoadProfile;
import com.valvilor.android.edeally.servercom.HandleUpdateNotificationParameters;
import com.valvilor.android.edeally.servercom.HandleUpdateProfile;
import com.valvilor.android.edeally.servercom.LoadProfileTask;
import com.valvilor.android.edeally.servercom.UpdateNotificationParametersTask;
import com.valvilor.android.edeally.servercom.UpdateProfileTask;
import com.valvilor.android.edeally.user.SessionManager;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;

import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the handler for its own background tasks (profile load, phone contacts, invitations), as
 * the text watcher that marks the profile as edited, and as the click listener for the
 * notification icons and both invite buttons.
 */
public class ParametersFragment extends Fragment implements TextWatcher, HandleLoadProfile,
        HandleGetPhoneContacts, View.OnClickListener, HandleInviteContact {

    /**
     * Log tag used for load failures and Facebook dialog results.
     */
    public static final String TAG = "Parameters fragment";
    private EditText lastnameEdit;
    private EditText firstnameEdit;
    private EditText addressEdit;
    private EditText postalCodeEdit;
    private EditText townEdit;
    private EditText leftDateOfBirthEdit;
    private EditText middleDateOfBirthEdit;
    private EditText rightDateOfBirthEdit;
    private ImageView favouriteDealExpirationMailPush;
    private ImageView favouriteDealExpirationTelPush;
    private ImageView favouriteDealStockExhaustedMailPush;
    private ImageView favouriteDealStockExhaustedTelPush;
    private ImageView favouriteShopDealExpirationMailPush;
    private ImageView favouriteShopDealExpirationTelPush;
    private ImageView favouriteShopDealStockExhaustedMailPush;
    private ImageView favouriteShopDealStockExhaustedTelPush;
    private ImageView inviteContactByMailButton;
    private ImageView inviteContactByFacebookButton;
    private TextView maleTextView;
    private TextView femaleTextView;

    /**
     * Edited flag. Text changes and gender clicks set it, sign-out clears it, and onPause reads it
     * to decide whether to send the profile, then clears it.
     */
    private boolean saveProfile = false;
    /**
     * Selected gender, sent as "0" when true and "1" when false, and set from the loaded profile's
     * gender code.
     */
    private boolean isMale = true;

    /**
     * These eight flags hold the local copy of each notification setting, one per event type and
     * channel. onLoadProfileSucceed fills them, onClick toggles them, and every toggle sends all
     * eight together.
     */
    private boolean favouriteShopDealEndParam_tel = false;
    private boolean favouriteShopDealEndParam_mail = false;
    private boolean favouriteShopDealExhaustedParam_tel = false;
    private boolean favouriteShopDealExhaustedParam_mail = false;
    private boolean favouriteDealEndParam_tel = false;
    private boolean favouriteDealEndParam_mail = false;
    private boolean favouriteDealExhaustedParam_tel = false;
    private boolean favouriteDealExhaustedParam_mail = false;

    /**
     * Created on first focus of a date field and reused after that, with its date reset through
     * updateDate before each show.
     */
    private DatePickerDialog dateOfBirthPicker;

    /**
     * Each running task is kept in a field so that a newer run, or onDetach, can cancel the one
     * before it.
     */
    private LoadProfileTask loadProfileTask = null;
    private UpdateProfileTask updateProfileTask = null;
    private UpdateNotificationParametersTask updateNotificationParametersTask = null;
    private GetPhoneContactsTask getPhoneContactsTask = null;

    /**
     * Inflates the layout, keeps references to every field and icon, and wires the listeners. The
     * text watchers are not added here but in onLoadProfileSucceed, after the loaded values are
     * written.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_parameters, container, false);

        // Profile fields
        lastnameEdit                    = (EditText) view.findViewById(R.id.lastnameEdit);
        firstnameEdit                   = (EditText) view.findViewById(R.id.firstnameEdit);
        addressEdit                     = (EditText) view.findViewById(R.id.addressEdit);
        postalCodeEdit                  = (EditText) view.findViewById(R.id.postalCodeEdit);
        townEdit                        = (EditText) view.findViewById(R.id.townEdit);
        leftDateOfBirthEdit             = (EditText) view.findViewById(R.id.leftDateOfBirthEdit);
        middleDateOfBirthEdit           = (EditText) view.findViewById(R.id.middleDateOfBirthEdit);
        rightDateOfBirthEdit            = (EditText) view.findViewById(R.id.rightDateOfBirthEdit);
        maleTextView                    = (TextView) view.findViewById(R.id.maleRadio);
        femaleTextView                  = (TextView) view.findViewById(R.id.femaleRadio);

        // Push fields
        favouriteShopDealExpirationTelPush          = (ImageView) view.findViewById(R.id.param_push_deal_favourite_shop_expiration_tel_image);
        favouriteShopDealExpirationMailPush         = (ImageView) view.findViewById(R.id.param_push_deal_favourite_shop_expiration_mail_image);
        favouriteShopDealStockExhaustedTelPush      = (ImageView) view.findViewById(R.id.param_push_deal_favourite_shop_stock_exhausted_tel_image);
        favouriteShopDealStockExhaustedMailPush     = (ImageView) view.findViewById(R.id.param_push_deal_favourite_shop_stock_exhausted_mail_image);
        favouriteDealExpirationTelPush              = (ImageView) view.findViewById(R.id.param_push_favorite_deal_expiration_tel_image);
        favouriteDealExpirationMailPush             = (ImageView) view.findViewById(R.id.param_push_favorite_deal_expiration_mail_image);
        favouriteDealStockExhaustedTelPush          = (ImageView) view.findViewById(R.id.param_push_favorite_deal_stock_exhausted_tel_image);
        favouriteDealStockExhaustedMailPush         = (ImageView) view.findViewById(R.id.param_push_favorite_deal_stock_exhausted_mail_image);

        // All eight icons share this fragment as listener, and onClick tells them apart by
        // comparing the clicked view with each field.
        favouriteShopDealExpirationTelPush.setOnClickListener(this);
        favouriteShopDealExpirationMailPush.setOnClickListener(this);
        favouriteShopDealStockExhaustedTelPush.setOnClickListener(this);
        favouriteShopDealStockExhaustedMailPush.setOnClickListener(this);
        favouriteDealExpirationTelPush.setOnClickListener(this);
        favouriteDealExpirationMailPush.setOnClickListener(this);
        favouriteDealStockExhaustedTelPush.setOnClickListener(this);
        favouriteDealStockExhaustedMailPush.setOnClickListener(this);

        // Invite contact
        inviteContactByMailButton = (ImageView) view.findViewById(R.id.invite_contacts_by_mail_button);
        inviteContactByFacebookButton = (ImageView) view.findViewById(R.id.invite_contacts_by_facebook_button);
        inviteContactByMailButton.setOnClickListener(this);
        // The Facebook invite button is shown and wired only for a Facebook session. For any other
        // session type it is hidden and never gets a listener.
        if (SessionManager.getInstance(getActivity()).getSessionType() != SessionManager.SESSION_TYPE.FACEBOOK) {
            inviteContactByFacebookButton.setVisibility(View.GONE);
        } else {
            inviteContactByFacebookButton.setVisibility(View.VISIBLE);
            inviteContactByFacebookButton.setOnClickListener(this);
        }

        // About
        TextView appVersion_TextView = (TextView) view.findViewById(R.id.app_version);
        String versionName = null;
        // If the package lookup fails, versionName stays null and the version label keeps the
        // visibility the layout gives it.
        try {
            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (versionName != null) {
            appVersion_TextView.setText("edeally\n" + versionName);
            appVersion_TextView.setVisibility(View.VISIBLE);
        }
        ImageView aboutButton = (ImageView) view.findViewById(R.id.about_button);
        aboutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getActivity(), "Bientôt disponible", Toast.LENGTH_SHORT).show();
            }
        });

        // Sign Out
        ImageView signOutButton = (ImageView) view.findViewById(R.id.signout_button);
        signOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the edited flag before signOut keeps onPause, which runs as the
                // fragment leaves, from sending a profile update for the user who is signing out.
                if (getActivity() instanceof HomeActivity) {
                    setProfileToBeSaved(false);
                    HomeActivity homeActivity = (HomeActivity) getActivity();
                    homeActivity.signOut();
                } else {
                    Toast.makeText(getActivity(), R.string.APPLICATION_ERROR, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Event listeners :
        View.OnFocusChangeListener dateOfBirthListener = new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    onDateOfBirthEditFocused(v);
                }
            }
        };
        leftDateOfBirthEdit.setOnFocusChangeListener(dateOfBirthListener);
        middleDateOfBirthEdit.setOnFocusChangeListener(dateOfBirthListener);
        rightDateOfBirthEdit.setOnFocusChangeListener(dateOfBirthListener);

        // A gender click changes the selection and marks the profile for saving, as a text edit
        // does.
        maleTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setGender(true);
                setProfileToBeSaved(true);
            }
        });

        femaleTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setGender(false);
                setProfileToBeSaved(true);
            }
        });

        return view;
    }


    /*
     * Push notifs parameters buttons utils methods
     */

    public void setFavouriteShopDealExpirationPushParam(boolean tel, boolean mail) {
        if (tel) {
            favouriteShopDealExpirationTelPush.setImageDrawable(getResources().getDrawable(R.drawable.picto_tel_active));
        } else {
            favouriteShopDealExpirationTelPush.setImageDrawable(getResources().getDrawable(R.drawable.picto_tel_default));
        }
        if (mail) {
            favouriteShopDealExpirationMailPush.setImageDrawable(getResources().getDrawable(R.drawable.picto_mail_active));
        } else {
            favouriteShopDealExpirationMailPush.setImageDrawable(getResources().getDrawable(R.drawable.picto_mail_default));
        }
    }

    /**
     * Same icon switch as above, for the shop-deal stock-exhausted setting.
     */
    public void setFavouriteShopDealStockExhaustedPushParam(boolean tel, boolean mail) {
        if (tel) {
            favouriteShopDealStockExhaustedTelPush.setImageDrawable(getResources().getDrawable(R.drawable.picto_tel_active));
        } else {
            favouriteShopDealStockExhaustedTelPush.setImageDrawable(getResources().getDrawable(R.drawable.picto_tel_default));
        }
        if (mail) {
            favouriteShopDealStockExhaustedMailPush.setImageDrawable(getResources().getDrawable(R.drawable.picto_mail_active));
        } else {
            favouriteShopDealStockExhaustedMailPush.setImageDrawable(getResources().getDrawable(R.drawable.picto_mail_default));
        }
    }

    /**
     * Same icon switch, for the setting whose server type is DEAL_ENDS_IN_WALLET.
     */
    public void setFavouriteDealExpirationPushParam(boolean tel, boolean mail) {
        if (tel) {
            favouriteDealExpirationTelPush.setImageDrawable(getResources().getDrawable(R.drawable.picto_tel_active));
        } else {
            favouriteDealExpirationTelPush.setImageDrawable(getResources().getDrawable(R.drawable.picto_tel_default));
        }
        if (mail) {
            favouriteDealExpirationMailPush.setImageDrawable(getResources().getDrawable(R.drawable.picto_mail_active));
        } else {
            favouriteDealExpirationMailPush.setImageDrawable(getResources().getDrawable(R.drawable.picto_mail_default));
        }
    }

    /**
     * Same icon switch, for the setting whose server type is DEAL_STOCK_EXHAUSTED_IN_WALLET.
     */
    public void setFavouriteDealStockExhaustedPushParam(boolean tel, boolean mail) {
        if (tel) {
            favouriteDealStockExhaustedTelPush.setImageDrawable(getResources().getDrawable(R.drawable.picto_tel_active));
        } else {
            favouriteDealStockExhaustedTelPush.setImageDrawable(getResources().getDrawable(R.drawable.picto_tel_default));
        }
        if (mail) {
            favouriteDealStockExhaustedMailPush.setImageDrawable(getResources().getDrawable(R.drawable.picto_mail_active));
        } else {
            favouriteDealStockExhaustedMailPush.setImageDrawable(getResources().getDrawable(R.drawable.picto_mail_default));
        }
    }


    /**
     * Stores the gender and highlights the chosen label with white text on the rounded red
     * background, while the other label turns gray with no background. The whole update, the
     * stored flag included, is skipped while the fragment is detached.
     */
    public void setGender(boolean male) {
        if (!this.isDetached()) {
            isMale = male;
            if (isMale) {
                maleTextView.setTextColor(getResources().getColor(R.color.white));
                maleTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_red_background));
                femaleTextView.setTextColor(getResources().getColor(R.color.darker_gray));
                femaleTextView.setBackgroundDrawable(null);
            } else {
                femaleTextView.setTextColor(getResources().getColor(R.color.white));
                femaleTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_red_background));
                maleTextView.setTextColor(getResources().getColor(R.color.darker_gray));
                maleTextView.setBackgroundDrawable(null);
            }
        }
    }

    public void setProfileToBeSaved(boolean save) {
        saveProfile = save;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * Sets the parameters title bar image, then reloads the profile on every resume. Any earlier
     * load still running is cancelled so that only the newest result fills the fields.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Set titlebar
        ImageView titleBarImage = (ImageView) getActivity().findViewById(R.id.titlebar_image);
        if (titleBarImage != null) {
            titleBarImage.setImageResource(R.drawable.titlebar_parameters);
        }
        if (loadProfileTask != null) {
            loadProfileTask.cancel(true);
        }
        loadProfileTask = new LoadProfileTask(getActivity(), this);
        loadProfileTask.execute();
    }


    /**
     * Restores the logo title bar image. If the profile was edited, it builds a User from the
     * fields and sends it before the fragment pauses.
     */
    @Override
    public void onPause() {
        // Reset title bar:
        ImageView titleBarImage = (ImageView) getActivity().findViewById(R.id.titlebar_image);
        if (titleBarImage != null) {
            titleBarImage.setImageResource(R.drawable.titlebar_logo);
        }
        if (saveProfile) {
            // Update profile:
            String firstname = firstnameEdit.getText().toString();
            String lastname = lastnameEdit.getText().toString();
            // "0" for male, "1" for female
            String gender = isMale ? "0" : "1";
            // Joins the three date parts with slashes, for example "12", "03" and "1990" give
            // "12/03/1990". The unfilled placeholder text "jj/mm/yyyy" is sent as an empty string.
            String dateOfBirth = leftDateOfBirthEdit.getText().toString() + "/" + middleDateOfBirthEdit.getText().toString() + "/" + rightDateOfBirthEdit.getText().toString();
            if (dateOfBirth.equals("jj/mm/yyyy")) {
                dateOfBirth = "";
            }
            String address = addressEdit.getText().toString();
            String postalCode = postalCodeEdit.getText().toString();
            String town = townEdit.getText().toString();
            // Only names, gender, birth date and address fields come from the form. The other
            // constructor arguments are fixed zero, empty or null values.
            User user = new User(0L, "", firstname, lastname, gender, dateOfBirth, address, postalCode, town, 0, 0f, null);

            if (updateProfileTask != null) {
                updateProfileTask.cancel(true);
            }
            // The result goes to the hosting activity, which must implement HandleUpdateProfile or
            // this cast throws.
            updateProfileTask = new UpdateProfileTask(user, getActivity(), (HandleUpdateProfile) getActivity());
            updateProfileTask.execute();
            // Cleared after sending, so a later pause with no new edits sends nothing.
            setProfileToBeSaved(false);
        }
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    /**
     * A date picked listener
     */
    private class DatePicked implements DatePickerDialog.OnDateSetListener {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

            String day;
            // Pads single digits, so day 7 becomes "07".
            if (dayOfMonth < 10) {
                day = "0" + dayOfMonth;
            } else {
                day = "" + dayOfMonth;
            }
            String month;
            // The picker gives a zero-based month, so January arrives as 0 and is written as "01",
            // and November arrives as 10 and is written as "11".
            if ((monthOfYear + 1) < 10) {
                month = "0" + (monthOfYear + 1);
            } else {
                month = "" + (monthOfYear + 1);
            }

            // The fields are looked up through the activity's view tree, not through the
            // fragment's own references.
            EditText leftDateOfBirthEdit = (EditText) getActivity().findViewById(R.id.leftDateOfBirthEdit);
            EditText middleDateOfBirthEdit = (EditText) getActivity().findViewById(R.id.middleDateOfBirthEdit);
            EditText rightDateOfBirthEdit = (EditText) getActivity().findViewById(R.id.rightDateOfBirthEdit);
            // The day field has this fragment as text watcher once the profile has loaded, so
            // writing the day here also marks the profile for saving.
            leftDateOfBirthEdit.setText(day);
            middleDateOfBirthEdit.setText(month);
            rightDateOfBirthEdit.setText(String.valueOf(year));

            if (day.isEmpty()) {
                leftDateOfBirthEdit.setText("jj");
                middleDateOfBirthEdit.setText("mm");
                rightDateOfBirthEdit.setText("yyyy");
            }

        }

    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * This is the only one of the three TextWatcher callbacks with code. Any change in a watched
     * field marks the profile for saving.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        setProfileToBeSaved(true);
        Log.d("Parameters", "on text changed");
    }

    /**
     * Fills the form from the loaded user and ends the loading state. The isAdded check skips all
     * of it when the result arrives after the fragment has left its activity.
     */
    @Override
    public void onLoadProfileSucceed(User user) {
        if (isAdded()) {
            // Fill in fields
            if (user.getLastname() != null) {
                lastnameEdit.setText(user.getLastname());
            }
            if (user.getFirstname() != null) {
                firstnameEdit.setText(user.getFirstname());
            }
            if (user.getAddress() != null) {
                addressEdit.setText(user.getAddress());
            }
            if (user.getPostalCode() != null) {
                postalCodeEdit.setText(user.getPostalCode());
            }
            if (user.getTown() != null) {
                townEdit.setText(user.getTown());
            }
            if (user.getGender() != null) {
                // Only the code "0" means male, and any other non-null code selects female.
                isMale = user.getGender().equals("0");
                setGender(isMale);
            }
            if (user.getBirthday() != null) {
                // The birthday is used only when it splits into exactly three parts, for example
                // "12/03/1990" into "12", "03" and "1990". Any other shape leaves the date fields
                // unchanged.
                String[] separatedDate = user.getBirthday().split("/");
                if (separatedDate.length == 3) {
                    leftDateOfBirthEdit.setText(separatedDate[0]);
                    middleDateOfBirthEdit.setText(separatedDate[1]);
                    rightDateOfBirthEdit.setText(separatedDate[2]);
                }
            }

            // Push parameters
            if (user.getNotificationParameters() != null) {
                JSONArray notificationParameters = user.getNotificationParameters();
                // Each entry carries a type, a push_on value and an email_on value. Only the value
                // 1 counts as on. An entry whose type matches none of the four known types is
                // ignored. A JSONException skips only that entry and keeps the others.
                for (int i = 0; i < notificationParameters.length(); ++i) {
                    try {
                        JSONObject obj = notificationParameters.getJSONObject(i);
                        String type = obj.getString("type");
                        boolean tel;
                        if (obj.getInt("push_on") == 1) {
                            tel = true;
                        } else {
                            tel = false;
                        }
                        boolean mail;
                        if (obj.getInt("email_on") == 1) {
                            mail = true;
                        } else {
                            mail = false;
                        }

                        if (type.equals("DEAL_ENDS_FOR_FAVORITE_SHOP")) {
                            favouriteShopDealEndParam_tel = tel;
                            favouriteShopDealEndParam_mail = mail;
                            setFavouriteShopDealExpirationPushParam(tel, mail);
                        } else if (type.equals("DEAL_ENDS_IN_WALLET")) {
                            favouriteDealEndParam_tel = tel;
                            favouriteDealEndParam_mail = mail;
                            setFavouriteDealExpirationPushParam(tel, mail);
                        } else if (type.equals("DEAL_STOCK_EXHAUSTED_FOR_FAVORITE_SHOP")) {
                            favouriteShopDealExhaustedParam_tel = tel;
                            favouriteShopDealExhaustedParam_mail = mail;
                            setFavouriteShopDealStockExhaustedPushParam(tel, mail);
                        } else if (type.equals("DEAL_STOCK_EXHAUSTED_IN_WALLET")) {
                            favouriteDealExhaustedParam_tel = tel;
                            favouriteDealExhaustedParam_mail = mail;
                            setFavouriteDealStockExhaustedPushParam(tel, mail);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Listeners, removed first so that a later load does not add them twice
            lastnameEdit.removeTextChangedListener(this);
            firstnameEdit.removeTextChangedListener(this);
            addressEdit.removeTextChangedListener(this);
            postalCodeEdit.removeTextChangedListener(this);
            townEdit.removeTextChangedListener(this);
            leftDateOfBirthEdit.removeTextChangedListener(this);
            lastnameEdit.addTextChangedListener(this);
            firstnameEdit.addTextChangedListener(this);
            addressEdit.addTextChangedListener(this);
            postalCodeEdit.addTextChangedListener(this);
            townEdit.addTextChangedListener(this);
            leftDateOfBirthEdit.addTextChangedListener(this);

            // The profile and notification sections become visible only once a load has succeeded.
            getActivity().findViewById(R.id.me_progressbar).setVisibility(View.GONE);
            getActivity().findViewById(R.id.me_container).setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.push_progressbar).setVisibility(View.GONE);
            getActivity().findViewById(R.id.push_container).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the error text and hides only the profile progress bar. The containers keep their
     * visibility, so the loaded sections do not appear.
     */
    @Override
    public void onLoadProfileFailed(String error) {
        Log.d(TAG, "load profile failed : " + error);
        Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
        getActivity().findViewById(R.id.me_progressbar).setVisibility(View.GONE);
    }

    /**
     * Opens the date picker, starting on the date already written when all three parts are digits.
     */
    public void onDateOfBirthEditFocused(View edit) {
        EditText leftDateOfBirthEdit = (EditText) getActivity().findViewById(R.id.leftDateOfBirthEdit);
        EditText middleDateOfBirthEdit = (EditText) getActivity().findViewById(R.id.middleDateOfBirthEdit);
        EditText rightDateOfBirthEdit = (EditText) getActivity().findViewById(R.id.rightDateOfBirthEdit);
        String preExistingDate = leftDateOfBirthEdit.getText().toString() + "/" + middleDateOfBirthEdit.getText().toString() + "/" + rightDateOfBirthEdit.getText().toString();
        // Only three numbers open the picker on the written date.
        if (preExistingDate.matches("\\d+/\\d+/\\d+")) {
            String initialDate = leftDateOfBirthEdit.getText().toString();
            String initialMonth = middleDateOfBirthEdit.getText().toString();
            String initialYear = rightDateOfBirthEdit.getText().toString();

            // The dialog is built once with this start date. Later calls reuse it and only move it
            // with updateDate.
            if (dateOfBirthPicker == null) {
                dateOfBirthPicker = new DatePickerDialog(edit.getContext(), new DatePicked(), Integer.parseInt(initialYear), Integer.parseInt(initialMonth) - 1, Integer.parseInt(initialDate));
            }
            dateOfBirthPicker.updateDate(Integer.parseInt(initialYear), Integer.parseInt(initialMonth) - 1, Integer.parseInt(initialDate));
        } else {
            // If a date field is empty or holds letters, the picker opens on today's date.
            Calendar today = Calendar.getInstance();
            if (dateOfBirthPicker == null) {
                dateOfBirthPicker = new DatePickerDialog(edit.getContext(), new DatePicked(), today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
            }
            dateOfBirthPicker.updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        }

        // Create popup date selector:
        dateOfBirthPicker.show();
    }

    private void displayPushToastMessage(boolean isActivated) {
        if (isActivated) {
            Toast.makeText(getActivity(), "Les notifications push sont activées", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getActivity(), "Les notifications push sont désactivées", Toast.LENGTH_SHORT).show();
        }

    }

    private void displayMailToastMessage(boolean isActivated) {
        if (isActivated) {
            Toast.makeText(getActivity(), "Les notifications par e-mail sont activées", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getActivity(), "Les notifications e-mail sont désactivées", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles the eight notification icons and the two invite buttons. A notification click flips
     * one flag, shows a toast for its new state, refreshes the icon pair, and then sends the full
     * set of eight flags. A click on any other view returns at once and sends nothing.
     */
    @Override
    public void onClick(View view) {
        boolean isNotificationClick = true;
        if (view.equals(favouriteShopDealExpirationTelPush)) {
            favouriteShopDealEndParam_tel = !favouriteShopDealEndParam_tel;
            displayPushToastMessage(favouriteShopDealEndParam_tel);
            setFavouriteShopDealExpirationPushParam(favouriteShopDealEndParam_tel, favouriteShopDealEndParam_mail);
        } else if (view.equals(favouriteShopDealExpirationMailPush)) {
            favouriteShopDealEndParam_mail = !favouriteShopDealEndParam_mail;
            displayMailToastMessage(favouriteShopDealEndParam_mail);
            setFavouriteShopDealExpirationPushParam(favouriteShopDealEndParam_tel, favouriteShopDealEndParam_mail);
        } else if (view.equals(favouriteShopDealStockExhaustedTelPush)) {
            favouriteShopDealExhaustedParam_tel = !favouriteShopDealExhaustedParam_tel;
            displayPushToastMessage(favouriteShopDealExhaustedParam_tel);
            setFavouriteShopDealStockExhaustedPushParam(favouriteShopDealExhaustedParam_tel, favouriteShopDealExhaustedParam_mail);
        } else if (view.equals(favouriteShopDealStockExhaustedMailPush)) {
            favouriteShopDealExhaustedParam_mail = !favouriteShopDealExhaustedParam_mail;
            displayMailToastMessage(favouriteShopDealExhaustedParam_mail);
            setFavouriteShopDealStockExhaustedPushParam(favouriteShopDealExhaustedParam_tel, favouriteShopDealExhaustedParam_mail);
        } else if (view.equals(favouriteDealExpirationTelPush)) {
            favouriteDealEndParam_tel = !favouriteDealEndParam_tel;
            displayPushToastMessage(favouriteDealEndParam_tel);
            setFavouriteDealExpirationPushParam(favouriteDealEndParam_tel, favouriteDealEndParam_mail);
        } else if (view.equals(favouriteDealExpirationMailPush)) {
            favouriteDealEndParam_mail = !favouriteDealEndParam_mail;
            displayMailToastMessage(favouriteDealEndParam_mail);
            setFavouriteDealExpirationPushParam(favouriteDealEndParam_tel, favouriteDealEndParam_mail);
        } else if (view.equals(favouriteDealStockExhaustedTelPush)) {
            favouriteDealExhaustedParam_tel = !favouriteDealExhaustedParam_tel;
            displayPushToastMessage(favouriteDealExhaustedParam_tel);
            setFavouriteDealStockExhaustedPushParam(favouriteDealExhaustedParam_tel, favouriteDealExhaustedParam_mail);
        } else if (view.equals(favouriteDealStockExhaustedMailPush)) {
            favouriteDealExhaustedParam_mail = !favouriteDealExhaustedParam_mail;
            displayMailToastMessage(favouriteDealExhaustedParam_mail);
            setFavouriteDealStockExhaustedPushParam(favouriteDealExhaustedParam_tel, favouriteDealExhaustedParam_mail);
        } else if (view.equals(inviteContactByMailButton)) {
            // The invite buttons clear isNotificationClick so that no notification update is sent
            // for them.
            isNotificationClick = false;
            HomeActivity homeActivity = (HomeActivity) getActivity();
            // The progress dialog is stored on the host activity, and the contacts callbacks
            // dismiss it there. This cast needs the host to be a HomeActivity.
            homeActivity.progress = new ProgressDialog(homeActivity);
            homeActivity.progress.setCancelable(false);
            homeActivity.progress.setMessage(homeActivity.getString(R.string.getcontacts_wait));
            homeActivity.progress.show();

            // A contacts load still running from an earlier click is cancelled before a new one
            // starts.
            if (getPhoneContactsTask != null) {
                getPhoneContactsTask.cancel(true);
            }
            getPhoneContactsTask = new GetPhoneContactsTask(getActivity(), this, getActivity().getContentResolver());
            getPhoneContactsTask.execute();

        } else if (view.equals(inviteContactByFacebookButton)) {
            isNotificationClick = false;
            showInviteContactDialog();
        } else {
            return;
        }
        if (isNotificationClick) {
            // Save push parameters:
            updateNotificationParametersTask = new UpdateNotificationParametersTask(favouriteShopDealEndParam_tel,
                    favouriteShopDealEndParam_mail, favouriteShopDealExhaustedParam_tel, favouriteShopDealExhaustedParam_mail,
                    favouriteDealEndParam_tel, favouriteDealEndParam_mail, favouriteDealExhaustedParam_tel,
                    favouriteDealExhaustedParam_mail, getActivity(), (HandleUpdateNotificationParameters) getActivity());
            updateNotificationParametersTask.execute();
        }
    }

    /**
     * Opens the Facebook request dialog for the active session with a fixed message. A cancelled
     * dialog is silent, any other error shows the network error toast, and success is only logged.
     */
    private void showInviteContactDialog() {
        Bundle params = new Bundle();
        params.putString("message", "Hi, this is a test invitation for a future application");
        WebDialog dialog = new WebDialog.Builder(getActivity(), Session.getActiveSession(), "apprequests", params)
                .setOnCompleteListener(new WebDialog.OnCompleteListener() {
                    public void onComplete(Bundle values, FacebookException error) {
                        if (error != null) {
                            if (error instanceof FacebookOperationCanceledException) {
                                // User cancelled the dialog, doing nothing here
                            } else {
                                Toast.makeText(getActivity(), getResources().getString(R.string.network_error),
                                        Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Log.d(TAG, "showDialog finished with success");
                        }
                    }
                })
                .build();
        // The window is set to full screen before the dialog is shown.
        Window dialog_window = dialog.getWindow();
        dialog_window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.show();
    }

    /**
     * Closes the wait dialog opened in onClick and shows the contact selection dialog. That dialog
     * gets this fragment, which implements HandleInviteContact, so the invitation result comes
     * back through onInviteContactSucceed or onInviteContactFailed.
     */
    @Override
    public void onGetPhoneContactsSucceed(List<PhoneContact> contacts) {
        ((HomeActivity)getActivity()).progress.dismiss();
        MailInvitationDialogFragment dialog = new MailInvitationDialogFragment(contacts, this);
        dialog.show(getActivity().getSupportFragmentManager(), "dialog");
    }

    @Override
    public void onGetPhoneContactsFailed(String error) {
        ((HomeActivity)getActivity()).progress.dismiss();
        Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onInviteContactSucceed() {
        Toast.makeText(getActivity(), "Les invitations ont été envoyées", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onInviteContactFailed(String error) {
        Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
    }

    /**
     * Cancels the profile load and the contacts load when the fragment leaves its activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if(loadProfileTask != null) {
            loadProfileTask.cancel(true);
        }
        if(getPhoneContactsTask != null) {
            getPhoneContactsTask.cancel(true);
        }
    }
}
