/*
 * Lets the member write or edit a single chat talk made of text, an optional photo and a yes/no
 * flag from a checkbox. On creation it fetches the member's stored talk with HttpInfo and fills
 * the form; the photo is picked through Photo2Manager and comes back in onActivityResult. Both
 * save buttons go through saveProcess, which checks length and connectivity before HttpWrite posts
 * the form. The tasks and the activity share state through fields: talk_image, content and consul
 * carry the form, while json, success and message carry each response from the background step to
 * onPostExecute.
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
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

import org.json.JSONException;
import org.json.JSONObject;

public class Talk2Write extends Base2Ac {

    /**
     * Set to this activity in onCreate; the tasks, dialogs and Photo2Manager intents read it
     * instead of the enclosing instance.
     */
    public static Context context;
    /**
     * Request code passed to startActivityForResult so onActivityResult can pick out the
     * Photo2Manager result.
     */
    private static final int PHOTO_ID = 5589;
    private ImageView user_photo;
    private EditText txtContents;
    private CheckBox togNever;
    private Button btnSubmit;
    private ProgressDialog ringProgressDialog;

    private AppProgress2Dialog progressDialog;

    /**
     * Image identifier sent to the server; an empty string means no photo, and it is kept in step
     * with flagPrePhoto.
     */
    private String talk_image;
    private String content;
    /**
     * "Y" when the checkbox is ticked and "N" otherwise, set just before each save.
     */
    private String consul;

    /**
     * Written in a task's doInBackground and read in its onPostExecute; json is overwritten by
     * every request, while success and message change only when parsing succeeds.
     */
    private int success;
    private String message;
    private JSONObject json;

    // true when a photo is already attached
    private Boolean flagPrePhoto;

    private int count = 0;
    /**
     * Dismisses whichever progress dialogs are still showing so none outlives the activity's
     * window, then clears the references.
     */
    public void onDestroy()
    {
        super.onDestroy();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if(ringProgressDialog != null)
        {
            ringProgressDialog.dismiss();
            ringProgressDialog = null;
        }
    }

    /**
     * MainAc.another is true only while this screen is resumed; onResume sets it again.
     */
    @Override
    protected void onPause() {
        super.onPause();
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
        setContentView(R.layout.talk_write);

        TextView txt_page_title = (TextView) findViewById(R.id.txt_page_title);
        txt_page_title.setText("토크 쓰기");

        RelativeLayout lay_back = (RelativeLayout) findViewById(R.id.lay_back);
        lay_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The header button and bt_submit both call saveProcess, so the two save paths share the
        // same checks.
        Button rightBtn = (Button) findViewById(R.id.btnRight);
        rightBtn.setText("저장");
        rightBtn.setVisibility(View.VISIBLE);
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProcess();
            }
        });

        // Must be assigned before HttpInfo runs below, since its onPreExecute shows a dialog on
        // this context.
        context = this;
        // Start with no photo; HttpInfo replaces these if the stored talk has an image.
        talk_image = "";
        flagPrePhoto = false;

        txtContents = (EditText) findViewById(R.id.txt_contents);
        user_photo = (ImageView) findViewById(R.id.user_photo);

        togNever = (CheckBox) findViewById(R.id.togNever);

        btnSubmit = (Button) findViewById(R.id.bt_submit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProcess();
            }
        });

        // Both the edit button and the photo itself open selectImage, which receives flagPrePhoto
        // as it is at click time to choose between the menu and the picker.
        ImageButton btnEdit = (ImageButton) findViewById(R.id.btnEdit);
        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage(flagPrePhoto);
            }
        });

        user_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage(flagPrePhoto);
            }
        });

        // The stored talk is fetched only when online; otherwise confirming the alert closes the
        // screen without loading anything.
        if (App2Function.jbIsOnline(this)) {
            new HttpInfo().execute();
        } else {
            new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
                    .setTitle(R.string.infor)
                    .setMessage(R.string.internet)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case PHOTO_ID:
                // Only a non-null result is used: photo_image becomes the value sent on save,
                // while photo_url is just the address Picasso shows. A null intent leaves the
                // current photo and flags as they were.
                if(data != null) {
                    talk_image = data.getStringExtra("photo_image");
                    flagPrePhoto = true;
                    // Same 200 by 200 center crop and border as blankImage and HttpInfo, so every
                    // photo state looks alike in the frame.
                    Picasso
                            .with(this)
                            .load(data.getStringExtra("photo_url"))
                            .resize(200, 200)
                            .centerCrop()
                            .transform(new BitmapBorder2Trans(0, 16, Color.parseColor("#46C97E")))
                            .into(user_photo);
                }
                break;
            // Other request codes are left to the superclass.
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Shows the placeholder profile image from the "image" server; it changes only the view, so
     * callers reset talk_image and flagPrePhoto themselves.
     */
    private void blankImage() {
        Picasso
                .with(this)
                .load(App2Function.getServerUrl(context, "image") + "/files/profile_no2.png")
                .resize(200, 200)
                .centerCrop()
                .transform(new BitmapBorder2Trans(0, 16, Color.parseColor("#46C97E")))
                .into(user_photo);
    }

    /**
     * With a photo attached, offers a two-item menu; without one, opens Photo2Manager directly.
     * Choosing delete shows the placeholder, empties talk_image and sets flagPrePhoto false, so
     * the next tap goes straight to the picker.
     */
    private void selectImage(Boolean hasPhoto) {

        if (hasPhoto) {
            List<String> items = new ArrayList<String>();
            items.add(getString(R.string.photo_album_open));
            items.add(getString(R.string.del_photo));

            // The order of items fixes the indexes tested below: 0 opens the album, 1 deletes the
            // photo.
            CharSequence[] info = items.toArray(new CharSequence[items.size()]);
            AlertDialog.Builder builder = new AlertDialog.Builder(this,
                    AlertDialog.THEME_HOLO_LIGHT);
            builder.setItems(info, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    if (item == 0) {
                        Intent intent = new Intent(Talk2Write.context, Photo2Manager.class);
                        startActivityForResult(intent, PHOTO_ID);
                    } else if (item == 1) {
                        blankImage();
                        talk_image = "";
                        flagPrePhoto = false;
                        dialog.dismiss();
                    }
                }
            });
            builder.show();
        } else {
            Intent intent = new Intent(Talk2Write.context, Photo2Manager.class);
            startActivityForResult(intent, PHOTO_ID);
        }
    }

    /**
     * Validates the text, reads the checkbox, then starts HttpWrite; every failed check shows an
     * alert and returns before any request is made.
     */
    private void saveProcess()
    {
        content = txtContents.getText().toString();
        // Fewer than two characters is rejected: "a" (1) fails, "ab" (2) passes; confirming puts
        // the focus back in the text box.
        if (content.length() < 2) {
            new AlertDialog.Builder(Talk2Write.context, AlertDialog.THEME_HOLO_LIGHT)
                    .setTitle(R.string.infor)
                    .setMessage(R.string.send_2)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            txtContents.requestFocus();
                        }
                    })
                    .show();
            return;
        }

        // The upper bound of 150 characters is inclusive: 150 passes, 151 fails and the message
        // appends the current length, here 151, through the now_length format.
        if (content.length() > 150) {
            new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
                    .setTitle(R.string.infor)
                    .setMessage(
                            getString(R.string.info_150)
                                    + String.format(getString(R.string.now_length),
                                    Integer.toString(txtContents.length())))
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
            return;
        }


        // consul is recomputed on every save so the latest checkbox state is sent.
        if (togNever.isChecked()) {
            consul = "Y";
        } else {
            consul = "N";
        }

        // Offline, this alert only informs; unlike onCreate the screen stays open so the typed
        // text is kept.
        if (App2Function.jbIsOnline(this)) {
            new HttpWrite().execute();
        } else {
            new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
                    .setTitle(R.string.infor)
                    .setMessage(R.string.internet)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
        }
    }

    /**
     * Loads the member's existing talk. doInBackground posts the member id and uuid with fixed
     * device and app code values and only stores the reply; all view changes happen in
     * onPostExecute on the main thread.
     */
    private class HttpInfo extends AsyncTask<String, String, String> {
        @Override protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = AppProgress2Dialog.show(Talk2Write.context, true);
        }
        @Override protected String doInBackground(String... params) {
            HashMap<String, String> hash = new HashMap<String, String>();
            hash.put("user_sno", App2Function.getMember(Talk2Write.context, "user_sno"));
            hash.put("user_uuid", App2Function.getMember(Talk2Write.context, "user_uuid"));
            hash.put("user_device", "A");
            hash.put("user_app_code", "CM2");
            json = App2Http.httpRequest(
                    App2Function.getServerUrl(context, "app1") + "/chat/talk_get.php", hash);
            if (json != null) {
                try {
                    // A JSONException is only printed, leaving success at its earlier value.
                    success = json.getInt("success");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
        @Override protected void onPostExecute(String result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // A null json means no usable reply, shown as a toast; the form stays empty.
            if (json == null) {
                App2Function.Toast(Talk2Write.this, getString(R.string.internet_nogood));

            } else {
                // success 1 fills the form; any other value shows the placeholder and leaves the
                // text blank.
                if (success == 1) {
                    try {
                        JSONObject talk = json.getJSONObject("talk");
                        txtContents.setText(talk.getString("talk_memo"));
                        // An empty talk_only means the stored talk has no photo. Otherwise the
                        // thumbnail from talk_thum is displayed, but talk_only is what goes into
                        // talk_image, so saving without changes resubmits the stored image
                        // identifier.
                        if (talk.getString("talk_only").equals("")) {
                            blankImage();
                            flagPrePhoto  = false;
                            talk_image = "";
                        } else {
                            Picasso
                                    .with(Talk2Write.this)
                                    .load(talk.getString("talk_thum"))
                                    .resize(200, 200)
                                    .centerCrop()
                                    .transform(new BitmapBorder2Trans(0, 16, Color.parseColor("#46C97E")))
                                    .into(user_photo);
                            flagPrePhoto  = true;
                            talk_image = talk.getString("talk_only");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    blankImage();
                }
            }
        }
    }

    /**
     * Posts the form: talk_image, consul and content come from the fields set by saveProcess and
     * selectImage, plus the same member and device values as HttpInfo.
     */
    private class HttpWrite extends AsyncTask<String, String, String> {
        @Override protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = AppProgress2Dialog.show(Talk2Write.context, true);
        }
        @Override protected String doInBackground(String... params) {
            HashMap<String, String> hash = new HashMap<String, String>();
            hash.put("user_sno", App2Function.getMember(Talk2Write.context, "user_sno"));
            hash.put("user_uuid", App2Function.getMember(Talk2Write.context, "user_uuid"));
            hash.put("talk_image", talk_image);
            hash.put("consul", consul);
            hash.put("content", content);
            hash.put("user_device", "A");
            hash.put("user_app_code", "CM2");
            json = App2Http.httpRequest(
                    App2Function.getServerUrl(context, "app1") + "/chat/talk_write.php", hash);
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
        @Override protected void onPostExecute(String result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (json == null) {
                App2Function.Toast(Talk2Write.this, getString(R.string.internet_nogood));
            } else {
                // Only success 0 counts as failure and shows the server message in an alert; any
                // other value is treated as saved.
                if (success == 0) {
                    new AlertDialog.Builder(Talk2Write.context, AlertDialog.THEME_HOLO_LIGHT)
                            .setTitle(R.string.fail)
                            .setMessage(message)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
                } else {
                    // An empty server message falls back to the talk_write_ok string.
                    if(message.equals("")) {
                        App2Function.JBToast(Talk2Write.this, getString(R.string.talk_write_ok));
                    } else {
                        App2Function.JBToast(Talk2Write.this, message);
                    }
                    // Switches MainAc to its fragment index 0 before this screen closes.
                    MainAc.fragmentReplace(0);
                    finish();
                }
            }
        }
    }
}
