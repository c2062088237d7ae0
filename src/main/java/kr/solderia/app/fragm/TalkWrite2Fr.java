/*
 * Fetches the stored talk to fill the form, lets the user replace or delete its photo through
 * Photo2Manager, validates the text and posts it. State is passed through fields: talk_image,
 * flagPrePhoto, content and consul are set on the main thread before HttpWrite reads them in the
 * background, while json, success and message are filled in doInBackground and read in
 * onPostExecute. Both tasks share the one progressDialog field, and onDestroy dismisses whatever
 * dialog is still showing.
 */
package kr.solderia.app.fragm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kr.solderia.app.MainAc;
import kr.solderia.app.R;
import kr.solderia.app.activi.Photo2Manager;
import kr.solderia.app.tool.App2Function;
import kr.solderia.app.tool.App2Http;
import kr.solderia.app.tool.AppProgress2Dialog;
import kr.solderia.app.tool.BitmapBorder2Trans;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Page 0 of TalkWrite2Multi: the talk-writing form of Talk2Write as a fragment. Loads the user's
 * saved talk, lets the user edit the text and photo, and posts it.
 */
public class TalkWrite2Fr extends Fragment {

    /**
     * Static and set to the host activity in onCreateView. Dialogs, the picker intent and both
     * requests use it, and it keeps pointing at the last activity that created this fragment.
     */
    public static Context context;
    /**
     * Request code matched in onActivityResult to recognise Photo2Manager's reply.
     */
    private static final int PHOTO_ID = 5589;
    private ImageView user_photo;
    private EditText txtContents;
    private CheckBox togNever;
    private Button btnSubmit;

    /**
     * Shared by HttpInfo and HttpWrite; each task overwrites it in onPreExecute.
     */
    private AppProgress2Dialog progressDialog;

    /**
     * Photo id sent as talk_image. It comes from talk_only, from Photo2Manager's photo_image
     * extra, or is reset to empty.
     */
    private String talk_image;
    /**
     * content and consul are captured in saveProcess on the main thread and read by HttpWrite in
     * the background.
     */
    private String content;
    private String consul;

    /**
     * Holds the result of whichever request ran last. When the reply lacks the key, it keeps its
     * previous value, because the JSONException is only logged.
     */
    private int success;
    private String message;
    /**
     * null when the request failed, which both onPostExecute methods report as a network error.
     */
    private JSONObject json;

    // true when a photo is already attached
    private Boolean flagPrePhoto;

    /**
     * Dismisses a dialog still shown by a running task so it does not outlive the fragment. The
     * field is cleared, so a later onPostExecute skips its own dismiss.
     */
    public void onDestroy() {
        super.onDestroy();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.talk_write, container, false);

        // talk_write.xml is Talk2Write's too; here TalkWrite2Multi's title bar is the only one.
        ((View) rootView.findViewById(R.id.lay_back).getParent()).setVisibility(View.GONE);

        // Must run before any listener or task uses the static context.
        context = getActivity();
        // An empty talk_image means no photo. It is sent to the server as is.
        talk_image = "";
        // The form starts with no photo until HttpInfo or Photo2Manager reports one.
        flagPrePhoto = false;

        txtContents = (EditText) rootView.findViewById(R.id.txt_contents);
        user_photo = (ImageView) rootView.findViewById(R.id.user_photo);

        togNever = (CheckBox) rootView.findViewById(R.id.togNever);

        btnSubmit = (Button) rootView.findViewById(R.id.bt_submit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All validation and the online check happen in saveProcess; nothing is sent from
                // here directly.
                saveProcess();
            }
        });

        ImageButton btnEdit = (ImageButton) rootView.findViewById(R.id.btnEdit);
        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The choice offered depends on flagPrePhoto at the moment of the tap, not at view
                // creation.
                selectImage(flagPrePhoto);
            }
        });

        // Tapping the photo opens the same choice as the edit button.
        user_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage(flagPrePhoto);
            }
        });

        // When offline, the saved talk is never loaded, and confirming the dialog closes the
        // host activity.
        if (App2Function.jbIsOnline(getActivity())) {
            // Runs once per view creation, so recreating the view fetches again and replaces any
            // unsaved text.
            HttpInfo task = new HttpInfo();
            task.execute();
        } else {
            new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT)
                    .setTitle(R.string.infor)
                    .setMessage(R.string.internet)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().finish();
                        }
                    })
                    .show();
        }

        return rootView;
    }

    /**
     * Only PHOTO_ID is handled here. resultCode is not read; a non-null data intent alone counts
     * as a new choice.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PHOTO_ID:
                // data is null when the user backs out of Photo2Manager; the current photo is kept.
                if (data != null) {
                    // photo_image is the id sent to the server, while photo_url is used only for
                    // the preview.
                    talk_image = data.getStringExtra("photo_image");
                    flagPrePhoto = true;
                    // Cropped to 200x200 with the same border as blankImage and HttpInfo, so every
                    // photo state looks alike.
                    Picasso
                            .with(getActivity())
                            .load(data.getStringExtra("photo_url"))
                            .resize(200, 200)
                            .centerCrop()
                            .transform(new BitmapBorder2Trans(0, 16, Color.parseColor("#46C97E")))
                            .into(user_photo);
                }
                break;
            default:
                // Other request codes go to the default handling.
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Shows the placeholder picture from the image server in the shared 200x200 bordered style. It
     * leaves talk_image and flagPrePhoto alone, so callers reset those themselves.
     */
    private void blankImage() {
        Picasso
                .with(getActivity())
                .load(App2Function.getServerUrl(context, "image") + "/files/profile_no2.png")
                .resize(200, 200)
                .centerCrop()
                .transform(new BitmapBorder2Trans(0, 16, Color.parseColor("#46C97E")))
                .into(user_photo);
    }

    /**
     * When a photo is attached, the menu offers to pick a new one or delete it. Otherwise the
     * picker opens straight away.
     */
    private void selectImage(Boolean hasPhoto) {

        if (hasPhoto) {
            List<String> items = new ArrayList<String>();
            items.add(getString(R.string.photo_album_open));
            items.add(getString(R.string.del_photo));

            // Positions matter: 0 opens the picker and 1 deletes, matching the checks in the click
            // handler.
            CharSequence[] info = items.toArray(new CharSequence[items.size()]);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                    AlertDialog.THEME_HOLO_LIGHT);
            builder.setItems(info, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    if (item == 0) {
                        Intent intent = new Intent(TalkWrite2Fr.context, Photo2Manager.class);
                        // Started from the fragment so the result returns to this fragment's
                        // onActivityResult.
                        startActivityForResult(intent, PHOTO_ID);
                    } else if (item == 1) {
                        // Deleting only changes local state. The server learns of it when the talk
                        // is next posted with an empty talk_image.
                        blankImage();
                        talk_image = "";
                        flagPrePhoto = false;
                        dialog.dismiss();
                    }
                }
            });
            builder.show();
        } else {
            Intent intent = new Intent(TalkWrite2Fr.context, Photo2Manager.class);
            startActivityForResult(intent, PHOTO_ID);
        }
    }

    private void saveProcess() {
        // Captured here so that HttpWrite later sends exactly the text that passed the checks
        // below.
        content = txtContents.getText().toString();
        // Only lengths from 2 to 150 characters reach the server.
        if (content.length() < 2) {
            // Under 2 characters, e.g. "a", the dialog puts focus back on the text box and nothing
            // is sent.
            new AlertDialog.Builder(TalkWrite2Fr.context, AlertDialog.THEME_HOLO_LIGHT)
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

        // Over 150 characters, e.g. 151, the message appends the current length formatted into
        // now_length, and nothing is sent.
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

        // The checkbox maps to "Y" or "N" in the consul field of the write request.
        if (togNever.isChecked()) {
            consul = "Y";
        } else {
            consul = "N";
        }

        // Connectivity is checked again at submit time rather than reusing the onCreateView
        // result. Offline, the form stays open with its contents.
        if (App2Function.jbIsOnline(getActivity())) {
            HttpWrite task = new HttpWrite();
            task.execute();
        } else {
            new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT)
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
     * Fetches the user's current talk to pre-fill the form. When success is not 1, only the
     * placeholder image is shown and the text stays empty.
     */
    private class HttpInfo extends AsyncTask<String, String, String> {
        @Override protected void onPreExecute() {
            super.onPreExecute();
            // Shown on the main thread before the request; onPostExecute or onDestroy dismisses
            // it.
            progressDialog = AppProgress2Dialog.show(TalkWrite2Fr.context, true);
        }
        @Override protected String doInBackground(String... params) {
            // Identifies the member by the stored user_sno and user_uuid; both read "" when no
            // member is saved.
            HashMap<String, String> hash = new HashMap<String, String>();
            hash.put("user_sno", App2Function.getMember(TalkWrite2Fr.context, "user_sno"));
            hash.put("user_uuid", App2Function.getMember(TalkWrite2Fr.context, "user_uuid"));
            hash.put("user_device", "A");
            hash.put("user_app_code", "CM2");
            // A null json means the request failed; anything else is parsed below.
            json = App2Http.httpRequest(
                    App2Function.getServerUrl(context, "app1") + "/chat/talk_get.php", hash);
            if (json != null) {
                try {
                    // Only success is read in the background; the talk fields are parsed on the
                    // main thread in onPostExecute.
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
            // A failed request shows a toast and leaves the text empty and the photo view as the
            // layout left it.
            if (json == null) {
                App2Function.Toast(getActivity(), getString(R.string.internet_nogood));

            } else {
                if (success == 1) {
                    try {
                        JSONObject talk = json.getJSONObject("talk");
                        // The text box is filled first, so it keeps the stored text even if a
                        // later key is missing.
                        txtContents.setText(talk.getString("talk_memo"));
                        // An empty talk_only means no stored photo. Otherwise its value becomes
                        // talk_image, while talk_thum is used only for the preview.
                        if (talk.getString("talk_only").equals("")) {
                            blankImage();
                            flagPrePhoto = false;
                            talk_image = "";
                        } else {
                            Picasso
                                    .with(getActivity())
                                    .load(talk.getString("talk_thum"))
                                    .resize(200, 200)
                                    .centerCrop()
                                    .transform(new BitmapBorder2Trans(0, 16, Color.parseColor("#46C97E")))
                                    .into(user_photo);
                            flagPrePhoto = true;
                            talk_image = talk.getString("talk_only");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Any success other than 1 shows only the placeholder; talk_image and
                    // flagPrePhoto keep their starting values.
                    blankImage();
                }
            }
        }
    }

    /**
     * Posts the text, photo id and consul flag. A success of 0 shows the server's message as a
     * failure; any other value counts as saved.
     */
    private class HttpWrite extends AsyncTask<String, String, String> {
        @Override protected void onPreExecute() {
            super.onPreExecute();
            // Reuses the shared field, and the dialog stays up until the reply is handled.
            progressDialog = AppProgress2Dialog.show(TalkWrite2Fr.context, true);
        }
        @Override protected String doInBackground(String... params) {
            HashMap<String, String> hash = new HashMap<String, String>();
            hash.put("user_sno", App2Function.getMember(TalkWrite2Fr.context, "user_sno"));
            hash.put("user_uuid", App2Function.getMember(TalkWrite2Fr.context, "user_uuid"));
            // Empty when there is no photo or the photo was deleted.
            hash.put("talk_image", talk_image);
            hash.put("consul", consul);
            hash.put("content", content);
            hash.put("user_device", "A");
            hash.put("user_app_code", "CM2");
            json = App2Http.httpRequest(
                    App2Function.getServerUrl(context, "app1") + "/chat/talk_write.php", hash);
            if (json != null) {
                try {
                    // success is read before message. If success parses but message is missing,
                    // message keeps its previous value.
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
                App2Function.Toast(getActivity(), getString(R.string.internet_nogood));
            } else {
                // Only 0 counts as a failure; e.g. a success of 1 or 2 is treated as saved.
                if (success == 0) {
                    new AlertDialog.Builder(TalkWrite2Fr.context, AlertDialog.THEME_HOLO_LIGHT)
                            .setTitle(R.string.fail)
                            .setMessage(message)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
                } else {
                    // An empty server message falls back to the local talk_write_ok text.
                    if (message.equals("")) {
                        App2Function.JBToast(getActivity(), getString(R.string.talk_write_ok));
                    } else {
                        App2Function.JBToast(getActivity(), message);
                    }
                    // Switches the main screen to index 0 before closing the host activity.
                    MainAc.fragmentReplace(MainAc.FRAGMENT_0);
                    // Closes the host activity, so the form is not left open after a successful
                    // post.
                    getActivity().finish();
                }
            }
        }
    }
}
