/*
 * Robolectric tests for the photo album screen `Photo2Manager`, run against the in-process test
 * server. The album is opened from a photo slot in the talk writer or the profile. Photos are
 * added from the gallery or the camera, and the test answers the app's chooser or camera intents
 * by hand. Each photo row shows a review state, and the tests check whether a photo in that state
 * can be picked into a slot. The helpers `open`, `row`, `alert` and `page` come from other test
 * classes. The helpers here seed photos into the server's `Db` under its lock and reuse its
 * `man5.png` bytes as the image.
 */
package kr.solderia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;

import kr.solderia.app.activi.Photo2Manager;
import kr.solderia.app.activi.Profile2Ac;
import kr.solderia.app.activi.TalkWrite2Multi;
import kr.solderia.app.fragm.TalkCoin2Fr;
import kr.solderia.app.fragm.TalkWrite2Fr;
import kr.solderia.app.tool.Image2Picker;
import server.Db;

import static kr.solderia.app.TalkListTest.alert;
import static kr.solderia.app.TalkListTest.open;
import static kr.solderia.app.TalkListTest.row;
import static kr.solderia.app.TalkWriteTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The photo album: listing, uploading from gallery or camera, deleting, picking for a caller. */
@RunWith(RobolectricTestRunner.class)
public class PhotoAlbumTest {

    private final AppHost host = new AppHost().withServer();
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * `me` is set by each test before the helpers that read it (`photo`) are called.
     */
    private Db.Member me;

    @After
    public void tearDown() { host.close(); }

    @Test
    public void galleryPhotoIsUploadedAndPickedForTheTalk() {
        me = host.member("나", "M", "30");
        Photo2Manager album = emptyAlbum();
        fromGallery(album);
        // With the server's default settings a new upload is labelled "승인" at once; the camera
        // test turns `photoAutoApprove` off to see the other label.
        assertEquals("승인", label(0));
        int sno;
        synchronized (host.server.db) {
            // The upload is the only photo on the server, so the first value is it.
            Db.Photo p = host.server.db.photos.values().iterator().next();
            assertEquals(me.sno, p.user);
            // Uploaded files are stored under `photo/<member serial>/<name>`.
            assertTrue(host.server.db.files.containsKey("photo/" + me.sno + "/" + p.name));
            sno = p.sno;
        }

        // Tapping an approved photo picks it and goes back to the talk writer.
        row(host, 0).findViewById(R.id.imgFile).performClick();
        View page = page(host, TalkWrite2Fr.class);
        ((EditText) page.findViewById(R.id.txt_contents)).setText("사진 올렸어요");
        page.findViewById(R.id.bt_submit).performClick();
        host.waitFor(MainAc.class);
        // The first photo slot of the member's ordinary talk (`false`; the coin talk uses `true`)
        // holds the uploaded photo's serial.
        synchronized (host.server.db) { assertEquals(sno, host.server.db.talkOf(me.sno, false).photos[0]); }
    }

    @Test
    public void refusedUploadPutsThePlaceholderBackInThePreview() {
        me = host.member("나", "M", "30");
        Photo2Manager album = emptyAlbum();
        // Marking the member as `out` makes the server refuse the upload with `AUTH_FAIL`.
        synchronized (host.server.db) { me.out = true; }
        fromGallery(album);
        assertTrue(host.settleUntil(() -> server.ChatServer.AUTH_FAIL.equals(String.valueOf(shadowOf(alert(host)).getMessage())), 10000));
        Drawable shown = ((ImageView) album.findViewById(R.id.user_photo)).getDrawable();
        // After the refusal the preview must not be showing a bitmap that has been recycled.
        assertFalse(shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap().isRecycled());
    }

    /** Opens the album from the talk writer; it shows that it is empty. */
    private Photo2Manager emptyAlbum() {
        open(host);
        host.click(R.id.tab99);
        page(host, TalkWrite2Fr.class).findViewById(R.id.user_photo).performClick();
        Photo2Manager album = host.waitFor(Photo2Manager.class);
        // A visible `lay_info` is the album's empty notice.
        assertTrue(host.settleUntil(() -> album.findViewById(R.id.lay_info).getVisibility() == View.VISIBLE, 10000));
        return album;
    }

    /** Picks a photo from the gallery, which the album uploads at once. */
    private void fromGallery(Photo2Manager album) {
        host.click(R.id.btnEdit);
        shadowOf(alert(host)).clickOnItem(0); // gallery
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The content resolver is given bytes for the picked URI, so the app can read the gallery
        // image.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(image()));
        // The chooser intent that the app started is answered with the picked URI, as a gallery
        // app would.
        shadowOf(album).receiveResult(started(album, Intent.ACTION_CHOOSER), Activity.RESULT_OK, new Intent().setData(picked));
    }

    @Test
    public void approvedPhotoComesBackToTheProfileAndCoinTalkSlots() {
        me = host.member("민수", "M", "30");
        // The photo is seeded as "Y", approved, so it can be picked straight away.
        int sno = photo("Y");
        MainAc main = open(host);
        main.findViewById(R.id.imgProfile).performClick();
        Profile2Ac profile = host.waitFor(Profile2Ac.class);
        host.settle(500);
        pick(profile.findViewById(R.id.user_photo));
        host.waitFor(Profile2Ac.class);
        host.click(R.id.btnSave);
        host.waitFor(MainAc.class);
        synchronized (host.server.db) { assertEquals(sno, me.photo); }

        // `tab99` opens the multi-page writer, and `tab_1` switches to the coin talk page.
        host.click(R.id.tab99);
        host.waitFor(TalkWrite2Multi.class);
        host.click(R.id.tab_1);
        // The photo goes into the third slot, so the talk saves it at index 2 and leaves index 0
        // as 0.
        pick(page(host, TalkCoin2Fr.class).findViewById(R.id.user_photo3));
        View page = page(host, TalkCoin2Fr.class);
        ((EditText) page.findViewById(R.id.txt_contents)).setText("코인 토크 사진");
        page.findViewById(R.id.bt_submit).performClick();
        host.waitFor(MainAc.class);
        synchronized (host.server.db) {
            int[] photos = host.server.db.talkOf(me.sno, true).photos;
            assertEquals(0, photos[0]);
            assertEquals(sno, photos[2]);
        }
    }

    @Test
    public void cameraPhotoAwaitsReviewRefusedOnesSaySoAndDeleteRemoves() throws Exception {
        me = host.member("나", "M", "30");
        // With auto-approval off, a new upload waits for review.
        host.server.photoAutoApprove = false;
        // A refused photo ("R") is seeded; it is labelled "반려" while it is the only row.
        int refused = photo("R");
        open(host);
        host.click(R.id.tab99);
        page(host, TalkWrite2Fr.class).findViewById(R.id.user_photo).performClick();
        Photo2Manager album = host.waitFor(Photo2Manager.class);
        assertEquals("반려", label(0));

        host.click(R.id.btnEdit);
        shadowOf(alert(host)).clickOnItem(1); // camera
        Intent camera = started(album, MediaStore.ACTION_IMAGE_CAPTURE);
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera is told to write into a URI from the app's own file provider.
        assertEquals("kr.solderia.app.fileprovider", out.getAuthority());
        // The camera is not real, so the test writes the image into the temp file that the app
        // reads after the camera returns.
        try (FileOutputStream f = new FileOutputStream(Image2Picker.getTempFile(app))) { f.write(image()); }
        // The camera result carries no data; the app takes the photo from the temp file.
        shadowOf(album).receiveResult(camera, Activity.RESULT_OK, null);
        assertTrue(host.settleUntil(() -> "사진이 등록되었습니다. 심사 후 사용하실 수 있습니다.".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // The new photo is now row 0, and the refused one has moved to row 1.
        assertEquals("심사중", label(0));

        // Tapping a photo under review shows `photo_ing` and picks nothing.
        row(host, 0).findViewById(R.id.imgFile).performClick();
        assertEquals(app.getString(R.string.photo_ing), shadowOf(alert(host)).getMessage().toString());
        alert(host).dismiss();
        row(host, 1).findViewById(R.id.imgFile).performClick();
        assertEquals(app.getString(R.string.photo_no), shadowOf(alert(host)).getMessage().toString());
        alert(host).dismiss();
        // Neither tap closed the album, which shows that neither photo was picked.
        assertTrue(host.top() instanceof Photo2Manager);

        // The refused photo in row 1 is deleted after the confirm button is pressed.
        row(host, 1).findViewById(R.id.btnDel).performClick();
        alert(host).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(host.settleUntil(() -> album.findViewById(R.id.list) != null
                && ((android.widget.AbsListView) album.findViewById(R.id.list)).getAdapter().getCount() == 1, 10000));
        synchronized (host.server.db) { assertNull(host.server.db.photos.get(refused)); }
    }

    /** Taps a photo slot and picks the album's first photo. */
    private void pick(View slot) {
        slot.performClick();
        host.waitFor(Photo2Manager.class);
        // `label(0)` is called only for its wait until the first row exists.
        label(0);
        row(host, 0).findViewById(R.id.imgFile).performClick();
        host.settle(500);
    }

    /** The state label of row i of the album, once the album shows it. */
    private String label(int i) {
        // The result of the wait is ignored; on a timeout the `row` lookup below fails instead.
        host.settleUntil(() -> {
            android.widget.AbsListView l = host.top().findViewById(R.id.list);
            return l != null && l.getAdapter() != null && l.getAdapter().getCount() > i;
        }, 10000);
        // The state label is shown in the row's `btnChat` view.
        return ((TextView) row(host, i).findViewById(R.id.btnChat)).getText().toString();
    }

    /** A photo of the member already on the server, in state ok. */
    private int photo(String ok) {
        synchronized (host.server.db) {
            Db.Photo p = new Db.Photo();
            p.sno = host.server.db.next(); p.user = me.sno; p.name = "p" + p.sno + ".jpg"; p.ok = ok;
            // Only the thumbnail, with the `thum_` prefix, is stored for a seeded photo.
            host.server.db.files.put("photo/" + me.sno + "/thum_" + p.name, image());
            host.server.db.photos.put(p.sno, p);
            return p.sno;
        }
    }

    private byte[] image() {
        // The server's `man5.png` file is reused as the image bytes for uploads and seeded photos.
        synchronized (host.server.db) { return host.server.db.files.get("man5.png"); }
    }

    /** The intent with this action the activity started for a result. */
    private static Intent started(Activity a, String action) {
        ShadowActivity.IntentForResult r;
        while ((r = shadowOf(a).getNextStartedActivityForResult()) != null) if (action.equals(r.intent.getAction())) return r.intent;
        throw new AssertionError("not started: " + action);
    }
}
