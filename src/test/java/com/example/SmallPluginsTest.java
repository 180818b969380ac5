/*
 * Checks two small helpers against Robolectric shadows. The headphone check reads the output
 * devices a test installs on the shadow AudioManager. The gallery saver copies a file into
 * MediaStore through the shadow ContentResolver and then reports back to Unity. Each test gets a
 * fresh host activity from UnityHost.start in setUp, and the Unity messages are read back through
 * UnityHost.received.
 */
package com.example;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.provider.MediaStore;

import com.example.audiochecker.AudioDeviceChecker;
import com.example.unityvideoencoder.GallerySaver;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowContentResolver;

import testhost.UnityHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** AudioDeviceChecker and GallerySaver. */
@RunWith(RobolectricTestRunner.class)
public class SmallPluginsTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private Activity activity;

    @Before
    public void setUp() {
        activity = UnityHost.start();
    }

    /**
     * Replaces the shadow's output device list with one fake device per given type, then asks the
     * checker about that list. Each call starts from a new list, so earlier calls leave nothing
     * behind; with no types the list is empty.
     */
    private boolean headphonesWith(int... types) {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        List<AudioDeviceInfo> devices = new java.util.ArrayList<>();
        for (int type : types) devices.add(AudioDeviceInfoBuilder.newBuilder().setType(type).build());
        shadowOf(audio).setOutputDevices(devices);
        return AudioDeviceChecker.isHeadphonesConnected(activity);
    }

    @Test
    public void headphonesAreWiredBluetoothOrUsbOutputs() {
        assertFalse(headphonesWith(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER));
        // A speaker next to a wired headset still counts, so one headphone-type device anywhere in
        // the list is enough.
        assertTrue(headphonesWith(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_WIRED_HEADSET));
        assertTrue(headphonesWith(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP));
        assertTrue(headphonesWith(AudioDeviceInfo.TYPE_USB_HEADSET));
    }

    @Test
    public void saveImageWritesTheFileToTheGalleryAndTellsUnity() throws Exception {
        File image = folder.newFile("shot.png");
        Files.write(image.toPath(), new byte[] {9, 8, 7});
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // With the next insert id at 0, the row the saver inserts is expected to get id 1. That is
        // why the output stream is registered on that URI, and the bytes written there are checked
        // below.
        resolver.setNextDatabaseIdForInserts(0);
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), written);
        assertTrue(GallerySaver.isAndroid10OrAbove());
        assertTrue(GallerySaver.saveImage(activity, image.getPath(), "Gallery", "OnSaved"));
        ContentValues row = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("shot.png", row.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertEquals("DCIM/buremai", row.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        assertArrayEquals(new byte[] {9, 8, 7}, written.toByteArray());
        // The message is the game object and method joined by a dot, then the image path.
        assertEquals(List.of("Gallery.OnSaved: " + image.getPath()), UnityHost.received());
    }

    @Test
    public void aMissingImageIsNotSavedButUnityIsStillTold() {
        String missing = new File(folder.getRoot(), "none.png").getPath();
        // A path in the temporary folder that was never created makes the save fail, yet the same
        // callback message still goes to Unity.
        assertFalse(GallerySaver.saveImage(activity, missing, "Gallery", "OnSaved"));
        assertEquals(List.of("Gallery.OnSaved: " + missing), UnityHost.received());
    }
}
