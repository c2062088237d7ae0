/*
 * Shows a profile form that serves both first-time sign-up and later editing, chosen in onCreate
 * by whether a stored "user_name" exists. In edit mode the HttpInfo task fetches the current
 * profile and fills the form. In sign-up mode the agreement checkboxes are shown and the HttpCheck
 * task queries the server, which may close the app. A photo comes back from Photo2Manager through
 * onActivityResult into talk_image and flagPrePhoto. saveProcess validates the form, then
 * HttpWrite posts it and copies the returned user fields into member storage. All three tasks
 * share the json, success, message and progressDialog fields.
 */
package kr.solderia.app.activi;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kr.solderia.app.MainAc;
import kr.solderia.app.R;
import kr.solderia.app.tool.App2Function;
import kr.solderia.app.tool.App2Http;
import kr.solderia.app.tool.AppProgress2Dialog;
import kr.solderia.app.tool.BitmapBorder2Trans;
import kr.solderia.app.tool.DeviceUuid2Factory;
import kr.solderia.app.tool.YourObjectSpinner2Adapter;

import org.json.JSONException;
import org.json.JSONObject;

public class Profile2Ac extends Base2Ac {
    private TextView txtGps, txtPrivacy, txtTerms;
    private EditText edtName, edtSubject;
    private Spinner spnAge;
    private RadioButton radioSexM, radioSexF;
    private LinearLayout layTerm, layInfo;
    private ImageView user_photo;
    private CheckBox chkTerms, chkPrivacy, chkGps;
    private Button btnSave;
    /**
     * age, name, subject and sex are filled by saveProcess on the UI thread before HttpWrite reads
     * them in the background. user_sex is the stored value that sexUpdate applies. talk_image is
     * the photo value posted on save, and is empty when there is no photo.
     */
    private String age, name, subject, user_sex, sex, talk_image, message;
    /**
     * Status code from the most recent response. All three tasks write it in doInBackground and
     * read it in onPostExecute, so only one task should run at a time.
     */
    private int success;
    private JSONObject json;
    /**
     * PHOTO_ID is the request code passed to startActivityForResult and matched in
     * onActivityResult.
     */
    private static final int PICK_IMAGE_ID = 789, PHOTO_ID = 472;
    /**
     * flagJoin is true when a profile already exists, which is edit mode. flagPrePhoto is true
     * while a photo is set, and it makes selectImage offer a menu instead of opening the picker
     * directly.
     */
    private Boolean flagJoin = false, flagPrePhoto;
    private AppProgress2Dialog progressDialog;
    private ProgressDialog ringProgressDialog;
    /**
     * Static reference to the current instance, assigned in onCreate and used by the tasks and
     * dialogs to reach member storage and build dialogs.
     */
    public static Context context;

    @Override
    public void onBackPressed() {
        // An empty stored user_sex means no profile has been saved yet. The dialog then asks
        // before leaving: join_end closes this screen and the main activity, and join_ahead only
        // closes the dialog.
        if (App2Function.getMember(this, "user_sex").equals("")) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
            alertDialog.setTitle(R.string.confirm);
            alertDialog.setMessage(R.string.join_info);
            alertDialog.setPositiveButton(R.string.join_end, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                    MainAc.mainFinish();
                }
            }).setNegativeButton(R.string.join_ahead, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alertDialog.show();
        } else super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // The tasks may still be showing progress when the activity is destroyed, so both dialogs
        // are dismissed here to keep them from outliving their window.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (ringProgressDialog != null) {
            ringProgressDialog.dismiss();
            ringProgressDialog = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // MainAc.another is true only while this screen is in the foreground and is cleared again
        // here.
        MainAc.another = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        MainAc.another = true;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile);
        // Must be assigned before the getMember call below and before any task starts, because
        // they all read this static field.
        context = Profile2Ac.this;

        talk_image = "";
        flagPrePhoto = false;

        String user_name = App2Function.getMember(context, "user_name");
        // A stored user_name means a profile was saved earlier, so the screen runs in edit mode.
        // Otherwise it runs in sign-up mode.
        if (user_name.equals("")) flagJoin = false;
        else flagJoin = true;

        TextView page_title = (TextView) findViewById(R.id.txt_page_title);
        page_title.setText(R.string.profile);

        RelativeLayout lay_back = (RelativeLayout) findViewById(R.id.lay_back);
        lay_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The header button and the bottom btnSave both run the same saveProcess validation and
        // submit.
        Button btnRight = (Button) findViewById(R.id.btnRight);
        btnRight.setText(R.string.save);
        btnRight.setVisibility(View.VISIBLE);
        btnRight.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveProcess();
            }
        });

        layTerm = (LinearLayout) findViewById(R.id.layTerm);
        layInfo = (LinearLayout) findViewById(R.id.layInfo);

        edtName = (EditText) findViewById(R.id.edtName);
        edtSubject = (EditText) findViewById(R.id.edtSubject);
        btnSave = (Button) findViewById(R.id.btnSave);

        radioSexM = (RadioButton) findViewById(R.id.radioSexM);
        radioSexF = (RadioButton) findViewById(R.id.radioSexF);

        user_photo = (ImageView) findViewById(R.id.user_photo);
        ImageButton img_photoEdit = (ImageButton) findViewById(R.id.btnEdit);
        // The edit button and the photo itself both open selectImage, which branches on whether a
        // photo is currently set.
        img_photoEdit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectImage(flagPrePhoto);
            }
        });
        user_photo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectImage(flagPrePhoto);
            }
        });

        chkTerms = (CheckBox) findViewById(R.id.chkTerms);
        txtTerms = (TextView) findViewById(R.id.txtTerms);
        chkPrivacy = (CheckBox) findViewById(R.id.chkPrivacy);
        txtPrivacy = (TextView) findViewById(R.id.txtPrivacy);
        chkGps = (CheckBox) findViewById(R.id.chkGps);
        txtGps = (TextView) findViewById(R.id.txtGps);

        // Each agreement label opens Terms2Ac with an index (0 service terms, 1 privacy, 2 GPS)
        // telling it which text to show.
        txtTerms.setText(Html.fromHtml(getString(R.string.agree_service)));
        txtTerms.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Profile2Ac.this, Terms2Ac.class);
                intent.putExtra("index", 0);
                startActivity(intent);
            }
        });

        txtPrivacy.setText(Html.fromHtml(getString(R.string.agree_private)));
        txtPrivacy.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Profile2Ac.this, Terms2Ac.class);
                intent.putExtra("index", 1);
                startActivity(intent);
            }
        });

        txtGps.setText(Html.fromHtml(getString(R.string.agree_gps)));
        txtGps.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Profile2Ac.this, Terms2Ac.class);
                intent.putExtra("index", 2);
                startActivity(intent);
            }
        });

        // Item 0 is a placeholder prompt followed by ages 17 through 70, which is 54 entries
        // because the loop stops before 71. So "17" sits at position 1, and saveProcess rejects a
        // selection equal to item 0.
        YourObjectSpinner2Adapter adapter = new YourObjectSpinner2Adapter(this);
        adapter.addItems(getString(R.string.join_select));
        for (int s = 17; s < 71; s++) adapter.addItems(Integer.toString(s));
        spnAge = (Spinner) findViewById(R.id.spn_age);
        spnAge.setAdapter(adapter);

        btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveProcess();
            }
        });

        // Edit mode reveals the info section, shows the stored sex and loads the rest of the
        // profile from the server.
        if (flagJoin) {
            layInfo.setVisibility(View.VISIBLE);
            user_sex = App2Function.getMember(context, "user_sex");
            sexUpdate();

            // Clicking either button calls sexUpdate, which re-checks the stored value, and a
            // toast explains, so sex cannot be changed after sign-up.
            radioSexM.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    sexUpdate();
                    App2Function.Toast(Profile2Ac.this, getString(R.string.join_sex_old));
                }
            });

            radioSexF.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    sexUpdate();
                    App2Function.Toast(Profile2Ac.this, getString(R.string.join_sex_old));
                }
            });

            // Without a connection, a non-cancelable dialog closes the screen, and the return
            // skips starting the fetch.
            if (!App2Function.jbIsOnline(this)) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
                alertDialog.setTitle(R.string.infor).setMessage(R.string.internet).setCancelable(false).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).show();
                return;
            } else new HttpInfo().execute();
        } else {
            // Sign-up mode shows the agreement section and the default image, and defaults sex to
            // male so one radio button is always checked.
            layTerm.setVisibility(View.VISIBLE);
            blankImage();
            radioSexM.setChecked(true);

            // The same offline handling applies here, but an online device runs HttpCheck instead
            // of HttpInfo.
            if (!App2Function.jbIsOnline(this)) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
                alertDialog.setTitle(R.string.infor).setMessage(R.string.internet).setCancelable(false).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).show();
                return;
            } else new HttpCheck().execute();
        }
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        // Any result for PHOTO_ID that carries data is taken as a new photo, whatever resultCode
        // is. "photo_image" is the value posted on save; "photo_url" is used only for the preview.
        switch (reqCode) {
            case PHOTO_ID:
                if (data != null) {
                    talk_image = data.getStringExtra("photo_image");
                    flagPrePhoto = true;
                    // The preview is resized to 200x200, center-cropped and given the green border
                    // transform, the same treatment used everywhere in this screen for the photo.
                    Picasso.with(this).load(data.getStringExtra("photo_url")).resize(200, 200).centerCrop().transform(new BitmapBorder2Trans(0, 16, Color.parseColor("#46C97E"))).into(user_photo);
                }
                break;
            default:
                super.onActivityResult(reqCode, resultCode, data);
        }
    }

    /**
     * Loads the default profile image from the server's image base URL. It does not touch
     * talk_image or flagPrePhoto, so callers reset those themselves when needed.
     */
    private void blankImage() {
        Picasso.with(this).load(App2Function.getServerUrl(context, "image") + "/files/profile_no2.png").resize(200, 200).centerCrop().transform(new BitmapBorder2Trans(0, 16, Color.parseColor("#46C97E"))).into(user_photo);
    }

    /**
     * With a photo set, a two-item menu appears: item 0 opens the picker and item 1 clears the
     * photo back to the default image. Without a photo, the picker opens directly.
     */
    private void selectImage(Boolean flag) {
        if (flag) {
            List<String> nameList = new ArrayList<String>();
            nameList.add(getString(R.string.photo_album_open));
            nameList.add(getString(R.string.del_photo));

            CharSequence[] cs = nameList.toArray(new CharSequence[nameList.size()]);
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
            alertDialog.setItems(cs, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        Intent intent = new Intent(context, Photo2Manager.class);
                        startActivityForResult(intent, PHOTO_ID);
                    } else if (which == 1) {
                        // Clearing empties talk_image, so the next save posts an empty photo
                        // value, and resets flagPrePhoto so the next tap goes straight to the
                        // picker.
                        blankImage();
                        talk_image = "";
                        flagPrePhoto = false;
                        dialog.dismiss();
                    }
                }
            });
            alertDialog.show();
        } else {
            Intent intent = new Intent(context, Photo2Manager.class);
            startActivityForResult(intent, PHOTO_ID);
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure, which shows a dialog and focuses
     * the offending field. Only when every check passes are the values captured and HttpWrite
     * started.
     */
    private void saveProcess() {
        if (!(radioSexM.isChecked()) && !(radioSexF.isChecked())) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
            alertDialog.setTitle(R.string.infor).setMessage(R.string.select_sex).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    radioSexM.requestFocus();
                }
            }).show();
            return;
        }

        if (edtName.getText().toString().trim().length() == 0) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
            alertDialog.setTitle(R.string.infor).setMessage(R.string.join_nick).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    edtName.requestFocus();
                }
            }).show();
            return;
        }

        // The trimmed nickname must be 2 to 15 characters. " a " trims to one character and is
        // rejected, "ab" passes, and a 16-character name is rejected.
        if (edtName.getText().toString().trim().length() < 2 || edtName.getText().toString().trim().length() > 15) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
            alertDialog.setTitle(R.string.infor).setMessage(R.string.join_215).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    edtName.requestFocus();
                }
            }).show();
            return;
        }

        age = String.valueOf(spnAge.getSelectedItem());
        // The age is compared with the placeholder text at position 0, so leaving the spinner
        // untouched fails here.
        if (String.valueOf(spnAge.getItemAtPosition(0)).equals(age)) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
            alertDialog.setTitle(R.string.infor).setMessage(R.string.join_age).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    spnAge.requestFocus();
                }
            }).show();
            return;
        }

        // The trimmed status text must be 2 to 36 characters, so an empty subject also fails this
        // check.
        if (edtSubject.getText().toString().trim().length() < 2 || edtSubject.getText().toString().trim().length() > 36) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
            alertDialog.setTitle(R.string.infor).setMessage(R.string.join_subject).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    edtSubject.requestFocus();
                }
            }).show();
            return;
        }

        // The three agreement checkboxes are required only in sign-up mode, because in edit mode
        // their section is never shown.
        if (!flagJoin) {
            if (!chkTerms.isChecked()) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
                alertDialog.setTitle(R.string.infor).setMessage(R.string.join_a_terms).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        chkTerms.requestFocus();
                    }
                }).show();
                return;
            }

            if (!chkPrivacy.isChecked()) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
                alertDialog.setTitle(R.string.infor).setMessage(R.string.join_a_private).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        chkPrivacy.requestFocus();
                    }
                }).show();
                return;
            }

            if (!chkGps.isChecked()) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
                alertDialog.setTitle(R.string.infor).setMessage(R.string.join_a_gps).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        chkGps.requestFocus();
                    }
                }).show();
                return;
            }
        }

        // The earlier check guarantees one button is checked, so anything not male is sent as "F".
        sex = "";
        if (radioSexM.isChecked()) sex = "M";
        else sex = "F";

        // Values are read on the UI thread here because HttpWrite's doInBackground must not touch
        // the views.
        name = edtName.getText().toString().trim();
        subject = edtSubject.getText().toString().trim();

        // Offline, a plain dialog appears and nothing is sent. The form stays as entered so the
        // user can retry.
        if (App2Function.jbIsOnline(this)) {
            new HttpWrite().execute();
        } else {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
            alertDialog.setTitle(R.string.infor).setMessage(R.string.internet).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            }).show();
        }
    }

    /**
     * "F" checks the female button, and any other stored value, including an empty string, checks
     * male.
     */
    private void sexUpdate() {
        if (user_sex.equals("F")) radioSexF.setChecked(true);
        else radioSexM.setChecked(true);
    }

    /**
     * Runs only in sign-up mode. It posts the stored user_sno, a device UUID from
     * DeviceUuid2Factory and two fixed codes. A success of 2 or 3 shows the server's message in a
     * non-cancelable dialog whose button closes this screen and the main activity. Any other value
     * leaves the form open.
     */
    private class HttpCheck extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = AppProgress2Dialog.show(Profile2Ac.this, true);
        }

        @Override
        protected String doInBackground(String... params) {
            HashMap<String, String> postDataParams = new HashMap<String, String>();
            postDataParams.put("user_sno", App2Function.getMember(context, "user_sno"));
            postDataParams.put("user_uuid", new DeviceUuid2Factory(context).getDeviceUuid().toString());
            postDataParams.put("user_device", "A");
            postDataParams.put("user_app_code", "CM2");

            // A null response leaves success and message unchanged, so onPostExecute acts on
            // whatever values the fields held before.
            json = App2Http.httpRequest(App2Function.getServerUrl(context, "app1") + "/chat/profile_check.php", postDataParams);
            if (json != null) {
                try {
                    success = json.getInt("success");
                    message = json.getString("message");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (success == 2) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(Profile2Ac.this, AlertDialog.THEME_HOLO_LIGHT);
                alertDialog.setTitle(R.string.infor).setMessage(message).setCancelable(false).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                        MainAc.mainFinish();
                    }
                }).show();
            } else if (success == 3) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(Profile2Ac.this, AlertDialog.THEME_HOLO_LIGHT);
                alertDialog.setTitle(R.string.infor).setMessage(message).setCancelable(false).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                        MainAc.mainFinish();
                    }
                }).show();
            }
            // The progress dialog is dismissed whatever the outcome, after any result dialog has
            // been shown.
            if (progressDialog != null) progressDialog.dismiss();
        }
    }

    /**
     * Posts the validated form together with talk_image, the stored user_sno and user_uuid, the
     * jbPhone and jbEmail values and the same fixed device and app codes used by the other tasks.
     */
    private class HttpWrite extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = AppProgress2Dialog.show(context, true);
        }

        @Override
        protected String doInBackground(String... params) {
            HashMap<String, String> postDataParams = new HashMap<String, String>();
            postDataParams.put("user_sno", App2Function.getMember(context, "user_sno"));
            postDataParams.put("user_uuid", App2Function.getMember(context, "user_uuid"));
            postDataParams.put("talk_image", talk_image);
            postDataParams.put("user_name", name);
            postDataParams.put("user_age", age);
            postDataParams.put("user_sex", sex);
            postDataParams.put("user_subject", subject);
            postDataParams.put("pp", App2Function.jbPhone(Profile2Ac.this));
            postDataParams.put("pe", App2Function.jbEmail(Profile2Ac.this));
            postDataParams.put("user_device", "A");
            postDataParams.put("user_app_code", "CM2");

            json = App2Http.httpRequest(App2Function.getServerUrl(context, "app1") + "/chat/profile_save_new.php", postDataParams);
            if (json != null) {
                try {
                    success = json.getInt("success");
                    message = json.getString("message");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Progress is dismissed first so the result dialog or toast is not hidden behind it.
            if (progressDialog != null) progressDialog.dismiss();

            // A null response means the request failed. A toast is shown and the form stays open
            // with its input for another try.
            if (json == null) {
                App2Function.Toast(Profile2Ac.this, getString(R.string.internet_nogood));
                return;
            }

            // A success of 0 means the server refused the data, and its message is shown while the
            // form stays editable. Any other value is treated as saved.
            if (success == 0) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
                alertDialog.setTitle(R.string.infor).setMessage(message).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
            } else {
                try {
                    // Each field of the returned user object is copied into member storage, with
                    // user_point stored as an int. A missing key throws, which skips finish(), and
                    // the fields written before it stay stored.
                    JSONObject profile = json.getJSONObject("user");
                    App2Function.setMember(context, "user_sno", profile.getString("user_sno"));
                    App2Function.setMember(context, "user_uuid", profile.getString("user_uuid"));
                    App2Function.setMember(context, "user_name", profile.getString("user_name"));
                    App2Function.setMember(context, "user_age", profile.getString("user_age"));
                    App2Function.setMember(context, "user_sex", profile.getString("user_sex"));
                    App2Function.setMember(context, "user_subject", profile.getString("user_subject"));
                    App2Function.setMember(context, "user_push", profile.getString("user_push"));
                    App2Function.setMember(context, "user_bell", profile.getString("user_bell"));
                    App2Function.setMember(context, "user_vib", profile.getString("user_vib"));
                    App2Function.setMember(context, "user_video", profile.getString("user_video"));
                    App2Function.setMember(context, "user_asset_view", profile.getString("user_asset_view"));
                    App2Function.setMemberInt(context, "user_point", profile.getInt("user_point"));
                    App2Function.setMember(context, "user_auth", profile.getString("user_auth"));

                    // Marks the main activity as logged in once the profile fields have been
                    // stored.
                    MainAc.flagLogin = true;

                    // An empty server message gives the standard join_ok toast. Otherwise the
                    // server's message is shown centered for a long duration. Both paths then
                    // close the screen.
                    if (message.equals("")) {
                        App2Function.JBToast(Profile2Ac.this, getString(R.string.join_ok));
                        finish();
                    } else {
                        Toast toast = Toast.makeText(Profile2Ac.this, message, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs only in edit mode and fetches the saved profile using the stored user_sno and
     * user_uuid. Only success is read from the response, because the user object is parsed on the
     * UI thread in onPostExecute.
     */
    private class HttpInfo extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = AppProgress2Dialog.show(Profile2Ac.this, true);
        }

        @Override
        protected String doInBackground(String... params) {
            HashMap<String, String> postDataParams = new HashMap<String, String>();
            postDataParams.put("user_sno", App2Function.getMember(context, "user_sno"));
            postDataParams.put("user_uuid", App2Function.getMember(context, "user_uuid"));
            postDataParams.put("user_device", "A");
            postDataParams.put("user_app_code", "CM2");

            json = App2Http.httpRequest(App2Function.getServerUrl(context, "app1") + "/chat/profile_get.php", postDataParams);
            if (json != null) {
                try {
                    success = json.getInt("success");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (progressDialog != null) progressDialog.dismiss();

            // On a failed request only a toast appears, so the form keeps its empty fields and no
            // photo is loaded.
            if (json == null) {
                App2Function.Toast(Profile2Ac.this, getString(R.string.internet_nogood));
                return;
            }

            // A success of 1 fills the name, subject and age. App2Function.selectValue picks the
            // spinner entry matching the stored age, so an age of "25" selects the entry at
            // position 9.
            if (success == 1) {
                try {
                    JSONObject profile = json.getJSONObject("user");
                    edtName.setText(profile.getString("user_name"));
                    edtSubject.setText(profile.getString("user_subject"));
                    App2Function.selectValue(spnAge, profile.getString("user_age"));
                    // An empty user_only means no photo. Otherwise the thumbnail URL is shown and
                    // user_only becomes talk_image, so saving without changing the photo posts the
                    // existing value back.
                    if (profile.getString("user_only").equals("")) {
                        blankImage();
                        flagPrePhoto = false;
                        talk_image = "";
                    } else {
                        Picasso.with(Profile2Ac.this).load(profile.getString("user_thum")).resize(200, 200).centerCrop().transform(new BitmapBorder2Trans(0, 16, Color.parseColor("#46C97E"))).into(user_photo);
                        flagPrePhoto = true;
                        talk_image = profile.getString("user_only");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Any success other than 1 shows the default image and leaves the text fields
                // empty.
                blankImage();
            }
        }
    }
}
